/*
 * Models the units on the field: enemy kinds 0 to 5 advance to the hudX edge and strike, and some
 * of them also shoot; ally kinds 6 to 8 walk toward smaller x and act on enemies they touch; kind
 * 9 is a tower whose fire() sends arrows. setKind() picks the set-up path, and each frame update()
 * sends the unit to think(), attack() or checkTimeout(). All timers compare against the engine's
 * totalElapsed in milliseconds. state is both the behaviour phase and the frame that paintSprite()
 * draws. Units reach one another through the shared GameScreen.units array and keep
 * world.enemyCount, allyCount and unitCounts in step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Unit behaviour depends on type: types below 6 run think(), 6 to 8 run attack(), and 9 only times
 * out its firing frame. A unit with hitPoints of 0 or less is dying.
 */
class Unit extends Sprite {
	int type = 0;
	int hitPoints = 0;
	/**
	 * Frame drawn by paintSprite(). takeDamage() sets 4 on death, and the strike and shot logic
	 * uses 2 and 3.
	 */
	private int state;
	boolean entering;
	boolean engaged;
	/**
	 * Time after which think() or attack() removes a dead unit.
	 */
	private int resumeTime;
	/**
	 * 0 while an enemy advances; once it reaches the hudX edge, this is the time of its next
	 * strike.
	 */
	private int nextActionTime;
	/**
	 * Until this time an enemy neither moves nor strikes.
	 */
	private int alertTime;
	private int maxDistance;
	private int reloadTime;
	private int fireTime;
	private int phaseEndTime;
	boolean charging;
	boolean hasTarget;
	boolean friendly;
	/**
	 * Sum of unitWeights of the enemies a kind-7 unit holds; count is how many it holds.
	 */
	int hits;
	int count;
	int startTime;
	int lastIndex;
	int nextTime;
	int deadline;
	/**
	 * Time after which checkTimeout() returns the tower to frame 0.
	 */
	int expireTime;
	int nextFireTime;

	Unit(GameCanvas host) {
		super(host);
	}

	void setKind(int kind) {
		type = kind;
		if (type == 9) {
			begin();
		} else {
			hitPoints = GameScreen.unitHitPoints[world.difficulty][kind];
			state = 0;
			if (type < 6) {
				initEnemy();
			} else {
				enter();
			}
		}
		// Raised for every kind, but it is lowered again only when a non-friendly unit dies.
		world.unitCounts[type]++;
		activate();
	}		

	void update() {
		if (active) {
			if (type < 6) {
				think();
			} else if (type != 9) {
				attack();
			} else {
				checkTimeout();
			}
		}
	} 

	/**
	 * Only a living unit (hitPoints above 0) reacts. A hit that is not lethal has a side effect
	 * only for type 2, which stops for 1500ms.
	 */
	void takeDamage(int d) {
		if (hitPoints > 0) {
			hitPoints -= d;
			if (hitPoints <= 0) {
				// A dead unit stops and shows frame 4 for 1000 ms before think() or attack()
				// removes it.
				setHeading((short)0, 0);
				 state = 4;
				resumeTime = world.canvas.engine.totalElapsed + 1000;
				// Only units set up by initEnemy() have friendly false, so only they pay gold and
				// lower their count here.
				if (!friendly) {
					world.addGold(GameScreen.killRewards[type]);
					world.unitCounts[type]--;
				}
				switch (type) {
				case 4:
					// A kind-4 unit holds its projectile at speed 0 until release, so dying first
					// removes that projectile.
					if (world.projectile.active && world.projectile.speed == 0) {
						world.projectile.active = false;
					}
					break;
				case 5:
					world.canvas.midlet.display.vibrate(70, 100, GameScreen.gameTime);
					if (GameScreen.dayNumber == 100 && GameScreen.baseHealth > 0) {
						GameScreen.endingStartTime = GameScreen.gameTime;
						GameScreen.screenShake = 16;
						// These units are set to 0 directly rather than through takeDamage(), so
						// they pay no gold and skip the steps here.
						for (int i = 0; i < GameScreen.units.length; i++) {
							if (GameScreen.units[i].active) {
								GameScreen.units[i].hitPoints = 0;
							}
						}
						GameScreen.stopMusic();
					}
					break;
				case 7:
					// Sets engaged units in slots 1 to unitSlots - 2 walking again.
					for (int i = 1; i != world.canvas.midlet.display.unitSlots - 1; i++) {
						if (GameScreen.units[i].engaged) {
							GameScreen.units[i].reset();
						}
					}
					break;
				case 9:
					if (world.powerLevel > 1) {
						world.powerLevel--;
					}
					// An archer is lost while powerLevel can drop, and hitPoints goes back to 1 so
					// the unit stays alive for the next hit.
					hitPoints = 1;
					expireTime = GameScreen.gameTime + 200;
					break;
				}
				// Engaged units are counted on the unit at world.allySlot; when its count reaches
				// 0, that unit turns back to heading 270.
				if (engaged) {
					GameScreen.units[world.allySlot].count--;
					GameScreen.units[world.allySlot].hits -= GameScreen.unitWeights[type];
					if (GameScreen.units[world.allySlot].count == 0) {
						GameScreen.units[world.allySlot].setHeading((short)270, GameScreen.unitSpeeds[type] << world.canvas.midlet.display.speedShift);
					}
				}
			}
			else if (type == 2) {
				alertTime = world.canvas.engine.totalElapsed + 1500;
				state = 2;
			}
		}
	}

	void hide() {
		setSpeed(0, 0);
		engaged = true;
	} 

	void reset() {
		setHeading((short)90, GameScreen.unitSpeeds[type] << world.canvas.midlet.display.speedShift);
		engaged = false;
	}

	void paintSprite(Graphics g) {
		if (active) {
			// The image is a horizontal strip of frames, each frameWidths[type] pixels wide. The
			// clip shows one frame, and state moves the strip left by whole frames. Anchor 36 is
			// BOTTOM|LEFT, so screenPos is the unit's bottom centre.
			g.setClip(screenPos.x - (GameScreen.frameWidths[type] >> 1), screenPos.y - world.unitImages[type].getHeight(), GameScreen.frameWidths[type], world.unitImages[type].getHeight());
			// Narrows the clip to rows 0 to hudY, so units are cut off at that line.
			g.clipRect(0, 0, world.canvas.getWidth(), world.canvas.midlet.display.hudY);
			g.drawImage(world.unitImages[type], screenPos.x - (GameScreen.frameWidths[type] >> 1) - state * GameScreen.frameWidths[type], screenPos.y, 36);
		}
	}

	void initEnemy() {
		state = 0;
		friendly = false;
		nextActionTime = 0;
		alertTime = 0;
		engaged = false;
		// x position at which this unit stops advancing
		maxDistance = GameTimerMath.toFixed(world.canvas.engine.source.x * (100 - GameScreen.rangePercents[type])) / 100;
		int x;
		int y;
		int dir;
		int rate;
		switch (type) {
		case 0:
			// Kind 0 starts below the hudY line at a random x of 20 or more. Its rate rises by one
			// step per 10 days, e.g. 12 on day 25.
			x = 20 + world.canvas.engine.nextRandom(GameTimerMath.fromFixed(world.canvas.midlet.display.hudX / 2));
			y = world.canvas.midlet.display.hudY + world.unitImages[type].getHeight();
			dir = 0;
			rate = (10 + GameScreen.dayNumber / 10) << world.canvas.midlet.display.speedShift;
			entering = true;
			break;
		case 3:
			// Kind 3 takes state 4 and falls through to kind 4's set-up: both stand at hudY, leave
			// entering after 1000 ms and get a first shot after 7000 ms.
			state = 4;
		case 4:
			x = 20 + world.canvas.engine.nextRandom(GameTimerMath.fromFixed(world.canvas.midlet.display.hudX / 2));
			y = world.canvas.midlet.display.hudY;
			dir = 0;
			rate = 0;
			fireTime = reloadTime = world.canvas.engine.totalElapsed + 7000;
			phaseEndTime = world.canvas.engine.totalElapsed + 1000;
			entering = true;
			break;
		case 5:
			// Kind 5 sets its fire timers and then falls through to the walking set-up shared with
			// the other kinds.
			fireTime = reloadTime = world.canvas.engine.totalElapsed + 7000;
		default:
			x = -10;
			y = world.canvas.midlet.display.hudY;
			dir = 90;
			rate = GameScreen.unitSpeeds[type] << world.canvas.midlet.display.speedShift;
			entering = false;
			break;
		}
		setWorldPos(x, y);
		setHeading((short)dir, rate);
		// The image width holds five frames. The box reaches two thirds of a frame behind x, one
		// third ahead, and half the height up from the bottom.
		setSize(world.unitImages[type].getWidth() / 5, world.unitImages[type].getHeight());
		setBounds(-(size.x * 2 / 3), size.x / 3, -size.y * 2 / 4, 0);
		world.enemyCount++;
	}

	void think() {
		int now = world.canvas.engine.totalElapsed;
		if (hitPoints > 0) {
			if (entering) {
				move();
				switch (type) {
				case 0:
					// Kind 0 moves until its y reaches hudY, then is snapped onto that line and
					// turned to heading 90.
					if (GameTimerMath.fromFixed(position.y) <= world.canvas.midlet.display.hudY) {
						setWorldPos(GameTimerMath.fromFixed(position.x), world.canvas.midlet.display.hudY);
						setHeading((short)90, GameScreen.unitSpeeds[type] << world.canvas.midlet.display.speedShift);
						entering = false;
					}
					break;
				case 3:
				case 4:
					// Kinds 3 and 4 wait 1000 ms from creation, then restart both fire timers from
					// fireDelays.
					if (now > phaseEndTime) {
						entering = false;
						fireTime = reloadTime = now + GameScreen.fireDelays[type];
					}
					break;
				}
			} 
			else if (nextActionTime == 0) {
				if (alertTime < now) {
					move();
					if (!engaged) {
						// While walking, the frame flips between 0 and 1 every 128 ms.
						state = (now >> 7) & 1;
					}
					// Past maxDistance the unit only stops, without setting nextActionTime.
					if (position.x > maxDistance) {
						setHeading((short)0, 0);
						state = 0;
					}
					if (position.x + halfSize.x >= world.canvas.midlet.display.hudX) {
						setHeading((short)0, 0);
						// At the hudX edge the unit stops, and its first strike starts
						// strikeDelays[type] ms later.
						nextActionTime = now + GameScreen.strikeDelays[type];
						state = 0;
					}
				}
			}
			else if (alertTime < now) {
				// t counts 128 ms steps since nextActionTime: steps 0 and 1 show frames 2 and 3,
				// and step 2 deals the strike and restarts the timer. E.g. with nextActionTime
				// 5000 it shows frame 2 at 5100, frame 3 at 5200 and strikes at 5300.
				int t = (now - nextActionTime) >> 7;
				if (t >= 0) {
					if (t > 1) {
						nextActionTime = now + GameScreen.strikeDelays[type];
						world.takeDamage(GameScreen.strikeDamage[world.difficulty][type]);
						state = 0;
					}
					else {
						state = t + 2;
					}
				}
			}
			// Only kinds with a positive fireDelays entry fire. reloadTime starts a shot and
			// fireTime releases it.
			if (GameScreen.fireDelays[type] > 0) {
				// A shot starts with frame 2 and an 800 ms pause. fireTime ends up at now + 200
				// because the later assignment wins, or at now + 750 for kind 4.
				if (reloadTime < now) {
					Point p = new Point();
					p.x = position.x + GameTimerMath.toFixed(GameScreen.shiftTable[type]);
					p.y = position.y + GameTimerMath.toFixed(GameScreen.yShiftTable[type]);
					alertTime = now + 800;
					fireTime = now + 500;
					reloadTime= now + 1000;
					state = 2;
					fireTime = now + 200;
					switch (type) {
					case 4:
						// Kind 4's projectile is made with speed 0 and only gets speed 50 at
						// release below.
						world.spawnProjectile(p, 0, (short)90);
						fireTime = now + 750;
						state = 3;
						break;
					}
				}
				if (fireTime < world.canvas.engine.totalElapsed) {
					Point p = new Point();
					p.x = position.x + GameTimerMath.toFixed(GameScreen.shiftTable[type]);
					p.y = position.y + GameTimerMath.toFixed(GameScreen.yShiftTable[type]);
					state = 3;
					int xTarget = world.canvas.midlet.display.hudX;
					switch (type) {
					case 5:
						state = 3;
						alertTime = now + 300;
						world.spawnProjectile(p, 80, (short)90);
						break;
					case 4:
						world.projectile.setHeading((short)90, 50 << world.canvas.midlet.display.speedShift);
						break;
					case 3:
						if (world.allyCount > 0) {
							// Type 3 leads the allied unit by 200 velocity steps when it is more
							// than 20000 fixed units behind it. Otherwise it aims 30000 past hudX.
							if (position.x < GameScreen.units[world.allySlot].position.x - 20000) {
								xTarget = GameScreen.units[world.allySlot].position.x + (GameScreen.units[world.allySlot].velocity.x * 200);
							}
							else {
								xTarget += 30000;
							}
						}
						else {
							xTarget += 30000;
						}
						int spread = 1;
						xTarget += world.canvas.engine.nextRandom(spread) - (spread / 2);
						world.spawnArrow(p, false, xTarget, 0);
						break;
					}
					// After a release, both timers wait fireDelays[type] before the next shot.
					fireTime = reloadTime = now + GameScreen.fireDelays[type];
				}
			}
		}
		else if (resumeTime < now) {
			// A dead enemy is removed once resumeTime has passed.
			active = false;
			world.enemyCount--;
		}
	}

	void enter() {
		// allyCount counts live units of types 6 to 8 and is lowered when one is removed.
		world.allyCount++;
		friendly = true;
		hitPoints = 1;
		charging = false;
		hasTarget = false;
		hits = 0;
		count = 0;
		lastIndex = -1;
		setSize(GameScreen.frameWidths[type], world.unitImages[type].getHeight());
		// Allies appear one frame width right of the engine's source x, on the hudY line, heading
		// 270 toward smaller x.
		setScreenPos(world.canvas.engine.sourceFixed.x + size.x, GameTimerMath.toFixed(world.canvas.midlet.display.hudY));
		setHeading((short)270, GameScreen.unitSpeeds[type] << world.canvas.midlet.display.speedShift);
		int t = world.canvas.engine.totalElapsed;
		if (type == 7) {
			// Both branches give a box a quarter of the frame wide on each side and the full
			// height up.
			setBounds(-halfSize.x / 2, halfSize.x / 2, -size.y, 0);
		}
		else {
			setBounds(-halfSize.x / 2, halfSize.x / 2, -size.y, 0);
		}
		switch (type) {
		case 8:
			deadline = t + 20000;
			break;
		}
	}

	void attack() {
		int now = world.canvas.engine.totalElapsed;
		if (hitPoints > 0) {
			if (charging) {
				// Once charging, kind 6 shows frames 2 and 3 for 200 ms each and is removed when
				// the frame reaches 4. E.g. startTime 1000 gives frame 3 at 1250 and removal at
				// 1400.
				state = 2 + ((now - startTime) / 200);
				if (state >= 4) {
					world.allyCount--;
					active = false;
				}
				return;
			}
			move();
			if (speed > 0) {
				state = (now >> 7) & 1;
			}
			// An ally leaves once its right edge passes below x 0.
			if (position.x + halfSize.x < 0) {
				world.allyCount--;
				active = false;
			}
			if (type == 7 && moving && position.x < (world.canvas.engine.sourceFixed.x * 2 / 3)) {
				setHeading((short)0, 0);
			}
			// State 2 follows a kind-8 strike, and once nextTime passes the unit walks on.
			if (state == 2 && nextTime < now) {
				setHeading((short)270, GameScreen.unitSpeeds[type] << world.canvas.midlet.display.speedShift);
			}
			// Scans slots from 1 for living, non-friendly units that touch this one.
			for (int i = 1; i != world.canvas.midlet.display.unitSlots; i++) {
				if (GameScreen.units[i].active && GameScreen.units[i].hitPoints > 0 && !GameScreen.units[i].friendly) {
					if (overlaps(GameScreen.units[i])) {
						switch (type) {
						case 8:
							// Kind 8 stops in frame 3 on a contact made in frame 0 and strikes
							// once nextTime passes. After the strike, frame 2 lets the check above
							// set it walking again 200 ms later, and the next contact in frame 0
							// repeats the cycle. The table deals 1 damage to kinds 0 to 4 and 0 to
							// kind 5.
							if (state == 0) {
								setHeading((short)0, 0);
								state = 3;
								nextTime  = now + 100;
							}
							else {
								byte damage[] =  {1, 1, 1, 1, 1, 0};
								if (nextTime < now && state == 3) {
									nextTime = now + 200;
									state = 2;
									GameScreen.units[i].takeDamage(damage[GameScreen.units[i].type]);
								}
							}
							break;
						case 6:
							if (!charging) {
								// On first contact the box of kind 6 widens to a full frame width
								// on each side and upward, so the restarted scan reaches more
								// units.
								startTime = now;
								charging = true;
								int k = size.x;
								setBounds(-k, k, -k, 0);
								GameScreen.screenShake = 16;
								world.canvas.midlet.display.vibrate(30, 100, GameScreen.gameTime);
								// restart the scan so every overlapping unit gets hit
								i = -1;
							}
							else {
								// While charging, later frames return early, so these hits of 4
								// land only during the restarted scan.
								GameScreen.units[i].takeDamage(4);
							}
							break;
						case 7:
							// Kind 7 acts only on moving enemies of kinds 0 to 2.
							if (GameScreen.units[i].moving && GameScreen.units[i].type < 3) {
								if (count >= 0) {
									setHeading((short)0, 0);
									state = 0;
								}
								if (!GameScreen.units[i].entering) {
									hits += GameScreen.unitWeights[GameScreen.units[i].type];
									// At 3 held points the unit releases every held unit and
									// takes the 1 damage that kills it, since hitPoints starts at
									// 1.
									if (hits >= 3) {
										for (int j = 1; j != world.canvas.midlet.display.unitSlots; j++) {
											if (GameScreen.units[j].active && GameScreen.units[j].engaged) {
												GameScreen.units[j].reset();
											}
										}
										takeDamage(1);
										// Replaces the 1000 ms set by takeDamage(), so the unit
										// waits 1500 ms before removal.
										resumeTime = now + 1500;
										break;
									}
									// The held enemy stops and stays engaged until reset() sets it
									// walking again.
									GameScreen.units[i].hide();
									count++;
								}
							}
							break;
						}
					}
				}
			}
		}
		else if (resumeTime <= now) {
			// A dead ally is removed once resumeTime has passed.
			world.allyCount--;
			active = false;
		}
	}

	void begin() {
		state = 0;
		setWorldPos(world.canvas.midlet.display.towerX, world.canvas.midlet.display.towerY);
		// The tower's box reaches 5000 on each side and 15000 up, in fixed units.
		setBounds(-5000, 5000, -15000, 0);
		nextFireTime = world.canvas.engine.totalElapsed;
		friendly = true;
		// With 2 hit points, a first hit of 1 only lowers it. After that, each hit of 1 reaches 0
		// and takes the kind-9 path in takeDamage(), which sets it back to 1.
		hitPoints = 2;
	}
	
	void checkTimeout() {
		// Returns the tower to frame 0 once its shot or hit frame has run its time.
		if (state != 0 && expireTime < world.canvas.engine.totalElapsed) {
			state = 0;
		}
	}

	void fire() {
		int kind = 0;
		// Special kinds above 3 are not passed on, and the default kind is 0.
		if (world.specialActive && world.specialType <= 3) {
			kind = world.specialType;
		}
		if (nextFireTime < world.canvas.engine.totalElapsed) {
			Point p = new Point();
			// Arrows start from the tower position offset by -8572 in x and -14560 in y.
			p.x = position.x - 20572 + 12000;
			p.y = position.y - 26560 + 12000;
			// E.g. cursorX 50000 with powerLevel 3 aims arrows at 43000, 35000 and 27000.
			int xOffset = world.cursorX - 7000;
			// One arrow per archer, each landing 8000 further left.
			for (int i = 0; i < world.powerLevel; i++) {
				world.spawnArrow(p, true, xOffset, kind);
				xOffset = xOffset - 8000;
			}
			state = 1;
			expireTime = world.canvas.engine.totalElapsed + 300;
			// More archers fire faster: powerLevel 3 gives a shot every 333 ms.
			nextFireTime = world.canvas.engine.totalElapsed + 1000 / world.powerLevel;
			if (world.powerLevel > 0) {
				nextFireTime = world.canvas.engine.totalElapsed + 1000 / world.powerLevel;
			}
		}
	}
}
