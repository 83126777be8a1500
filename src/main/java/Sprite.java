/**
 * Moves a body in fixed point: position holds fixed-point coordinates and screenPos their
 * whole-unit copy, which setScreenPos() and setWorldPos() keep in step. setSpeed() turns an angle
 * and a speed into a velocity, and move() advances position by that velocity scaled by the
 * engine's frameDelta. overlaps() tests box collision from center and extent. update() runs
 * beforeUpdate(), move() and afterUpdate() on active sprites so subclasses can hook in around the
 * move. Each construction copies the host's world into the static field, so that world must exist
 * first.
 */
class Sprite {
	static GameScreen world;
	Point position = new Point();
	Point screenPos = new Point();
	Point size = new Point();
	Point halfSize = new Point();
	Point velocity = new Point();
	Point accum = new Point();
	Point center = new Point();
	Point extent = new Point();
	int speed;
	short angle;
	boolean moving;
	boolean active;
	boolean paused;
	boolean started;
	boolean dirty;
	boolean visible;

	Sprite(GameCanvas host) {
		world = host.world;
		active = false;
		moving = false;
		paused = false;
		visible = false;
		init();
	}

	void init() {
		accum.x = 0;
		accum.y = 0;
		setSpeed(0, 0);
	}

	void activate() {
		active = true;
		visible = true;
	}

	void update() {
		if (active) {
			beforeUpdate();
			move();
			afterUpdate();
		}
	}

	void beforeUpdate() {
	}

	void afterUpdate() {
	}

	void setScreenPos(int xPos, int yPos) {
		position.x = xPos;
		position.y = yPos;
		screenPos.x = GameTimerMath.fromFixed(position.x);
		screenPos.y = GameTimerMath.fromFixed(position.y);
	}

	/**
	 * Takes whole units and stores their fixed-point form, where setScreenPos() takes fixed point.
	 */
	void setWorldPos(int xPos, int yPos) {
		position.x = GameTimerMath.toFixed(xPos);
		position.y = GameTimerMath.toFixed(yPos);
		screenPos.x = xPos;
		screenPos.y = yPos;
	}

	void setSize(int w, int h) {
		size.x = GameTimerMath.toFixed(w);
		size.y = GameTimerMath.toFixed(h);
		halfSize.x = size.x >> 1;
		halfSize.y = size.y >> 1;
	}

	void setSizeRaw(int w, int h) {
		size.x = w;
		size.y = h;
		halfSize.x = size.x >> 1;
		halfSize.y = size.y >> 1;
	}

	void setBounds(int l, int r, int t, int b) {
		// Stores the box as a centre offset and half-sizes, e.g. l -6 and r 2 give center.x -2 and
		// extent.x 4.
		center.x = (r + l) / 2;
		center.y = (t + b) / 2;
		extent.x = GameTimerMath.abs(l - r) / 2;
		extent.y = GameTimerMath.abs(t - b) / 2;
	}

	void setSpeed(int dir, int value) {
		// dir is fixed point and truncates to whole degrees; a value of 0 zeroes the velocity and
		// clears moving.
		short angle = (short)GameTimerMath.fromFixed(dir);
		if (value == 0) {
			velocity.x = 0;
			velocity.y = 0;
			moving = false;
		}
		else {
			velocity.x = GameTimerMath.scaleBySin(value, angle);
			velocity.y = GameTimerMath.scaleByCos(value, angle);
			moving = true;
		}
		this.angle = angle;
		speed = value;
	}

	void setHeading(short deg, int value) {
		setSpeed(GameTimerMath.toFixed(deg), value);
	}

	boolean overlaps(Sprite other) {
		boolean flag = false;
		if (visible) {
			// Only this sprite's visible flag is checked, and an equal distance counts as
			// touching.
			if (GameTimerMath.abs(position.x + center.x - (other.position.x + other.center.x)) <= extent.x + other.extent.x && GameTimerMath.abs(position.y + center.y - (other.position.y + other.center.y)) <= extent.y + other.extent.y) {
				flag = true;
			}
		}
		return flag;
	}

	void move() {
		Point p = new Point();
		if (active && !paused) {
			int k = world.canvas.engine.frameDelta;
			if (started) {
				// In started mode accum grows each frame by velocity times frameDelta, and y also
				// by gravity, so the step keeps growing. Otherwise accum is just the velocity, and
				// the step is scaled by the engine tile size.
				accum.y += (world.canvas.world.gravity.y + velocity.y) * k;
				accum.x += velocity.x * k;
			}
			else {
				accum.x = velocity.x;
				accum.y = velocity.y;
			}
			if ((accum.x | accum.y) != 0) {
				// fixed-point step scaled by the frame delta
				p.x = accum.x * k >> world.canvas.midlet.display.speedShift;
				p.y = accum.y * k >> world.canvas.midlet.display.speedShift;
				if (!started) {
					p.x = GameTimerMath.fixedMul(p.x, world.canvas.engine.tile.x);
					p.y = GameTimerMath.fixedMul(p.y, world.canvas.engine.tile.y);
				}
				setScreenPos(position.x + p.x, position.y + p.y);
				dirty = true;
			}
		}
	}
}
