/*
 * Draws a moving shot as eight line segments between ten fixed-point vertices, turned to point
 * along its motion. setup picks a mode and sets the starting accum and velocity, the colour and
 * the damage per hit. It then derives the heading and activates the sprite, and beforeUpdate
 * derives the heading from accum again on every tick. draw rebuilds all ten screen points from
 * heading and position before stroking the segments. afterUpdate deactivates the shot below the
 * screen or on hitting a living unit of the other side, then either deals damage or, in mode 2,
 * shows a result effect.
 */
import javax.microedition.lcdui.Graphics;

class LineArt extends Sprite
{
    /**
     * Screen-space vertices, rebuilt by updatePoint on every draw; the constructor allocates all
     * ten.
     */
    Point[] points;
    final int scale = 2048; 
    /**
     * Model vertices in fixed point, where scale is one shape unit: 0 to 2 lie at the negative-y
     * end, 3, 4 and 7 run along x = 0, and 5, 6 and 8, 9 sit to either side of 4 and 7.
     */
    final int[] baseX = {0, -scale, scale, 0, 0, -scale, scale, 0, -scale, scale};
    final int[] baseY = {-scale, scale, scale, scale, 10240, 12288, 12288, 14336, 16384, 16384};
    /**
     * Each pair indexA[i], indexB[i] is one segment: 0-1, 1-2 and 2-0 close a triangle, 3-7 runs
     * along x = 0, and 4 and 7 each fan out to two side vertices.
     */
    final byte[] indexA = {0, 1, 2, 3, 4, 4, 7, 7};
    final byte[] indexB = {1, 2, 0, 7, 5, 6, 8, 9};
    
    short red;
    short green;
    short blue;
    /**
     * Degrees derived from accum by updateAngle; a value of 0 makes updatePoint skip rotation.
     */
    short heading;
    
    /**
     * Scratch references that draw repoints at entries of points.
     */
    Point pointA;
    Point pointB;
    
    boolean friendly;
    
    void init3()
    {
        // Resets shared drawing state; the heading of 0 leaves the outline unrotated until
        // updateAngle runs.
        pointA = new Point();
        pointB = new Point();
        heading = 0;
        dirty = true;
    }
    
    void draw(final Graphics g)
    {
        if(active)
        {
            // All ten points are recomputed before any segment is drawn, because segments share
            // vertices.
            for(short i = 9; i >= 0; --i)
                updatePoint(i);
            
            dirty = false;
            int dimX = world.canvas.engine.source.x;
            int dimY = world.canvas.engine.source.y;
            g.setColor(red, green, blue);
            
            for(short i = (short)(indexA.length - 1); i >= 0; --i)
            {
                byte a = indexA[i];
                byte b = indexB[i];

                pointA = points[a];
                pointB = points[b];

                int xA = pointA.x;
                int xB = pointB.x;
                
                int yA = pointA.y;
                int yB = pointB.y;

                // A segment is skipped only when both ends lie past the same edge, so one whose
                // ends lie past different edges is still drawn.
                if((xA < 0) && (xB < 0))
                    continue;
                
                if((xA >= dimX) && (xB >= dimX))
                    continue;

                if((yA < 0) && (yB < 0))
                    continue;

                if((yA >= dimY) && (yB >= dimY))
                    continue;

                g.drawLine(xA, yA, xB, yB);
            }
        }
    }
    
    void updatePoint(final short index)
    {
        int x = baseX[index];
        int y = baseY[index];

        if(heading != 0)
        {
            // The rotation uses heading + 90 degrees with both table values shifted right by 6,
            // giving x' = sin*x - cos*y and y' = cos*x + sin*y.
            short angle = (short)((heading + 90) % 360);
            int cosangle = GameTimerMath.cos(angle) >> 6;
            int sinangle = GameTimerMath.sin(angle) >> 6;

            int xtemp = GameTimerMath.fixedMul(sinangle, x) - GameTimerMath.fixedMul(cosangle, y);
            y = GameTimerMath.fixedMul(cosangle, x) + GameTimerMath.fixedMul(sinangle, y);
            x = xtemp; 
        }
        
        // Rotation is about the shape's own origin, before the position is added; only x is then
        // scaled by lineArtScale.x, and both are converted from fixed point.
        x += position.x;
        y += position.y;

        x = GameTimerMath.fixedMul(x, world.canvas.midlet.display.lineArtScale.x);
        x = GameTimerMath.fromFixed(x);
        y = GameTimerMath.fromFixed(y);
        
        points[index].x = x;
        points[index].y = y;
    }
    
    LineArt(final GameCanvas host)
    {
        super(host);
        
        init3();

        points = new Point[10];
        
        int i = 0; while(i != 10)
            points[i++] = new Point();

    }
    
    int step;
    int mode;
    void setup(final Point position, final int velx, final int mode)
    {
        byte[] steps = {1, 1, 2, 1};
        this.mode = mode;
        
        setScreenPos(position.x, position.y);
        
        setSize(3, 3);
        
        setBounds(-halfSize.x, halfSize.x, -halfSize.y, halfSize.y);
        
        // Mode 1 starts moving with velocity and accum set to (2*velx, 1000) and started false;
        // other modes set only accum and start with zero velocity and started true.
        if(this.mode == 1)
        {
            velocity.x = accum.x = velx << 1;
            velocity.y = accum.y = 1000;
            started = false;
        }
        else
        {
            accum.x = velx;
            
            // Example: velx = 96 gives -(96 * 24) / 96 = -24. The clamps are applied in order, so
            // the arrowLift bound wins if the two conflict.
            int max = -(velx*(velx / 4)) / 96;
            if(max > (world.canvas.midlet.display.arrowLift/2)) max = (world.canvas.midlet.display.arrowLift/2);
            if(max < world.canvas.midlet.display.arrowLift) max = world.canvas.midlet.display.arrowLift;
            
            // Non-friendly shots get double the clamped vertical value.
            if(friendly)
                accum.y = max;
            else
                accum.y = max*2;
            
            velocity.x = velocity.y = 0;
            started = true;
        }
        
        if(this.mode != 2)
        {
            red = green = blue = 0;
        }
        else
        {
            red = 220;
            green = 0;
            blue = 100;
        }
        
        // Mode 2 deals 2 per hit and modes 0, 1 and 3 deal 1; any other mode throws
        // ArrayIndexOutOfBoundsException here.
        step = steps[this.mode]; 
        
        // The heading must come from the new accum before the first draw.
        updateAngle();
        
        activate();
    }
    
    void beforeUpdate()
    {
        updateAngle();
    }
    
    void updateAngle()
    {
        int x = accum.x;
        int y = accum.y;
        
        // quadrant of the velocity vector
        int f = 0;
        if((x >= 0) && (y >= 0)){f = 0;}
        else if((x >= 0) && (y < 0)){f = 90;}
        else if((x < 0) && (y > 0)){f = 180;}
        else {f = 270;}
        
        // The search assumes cosineTable falls from index 0 to 89; ratios above entry 0 or at or
        // below entry 89 are clamped to angles 0 and 89.
        x = GameTimerMath.abs(x);
        y = GameTimerMath.abs(y);
        
        int sum = GameTimerMath.octagonalNorm(x, y);
        // Avoids dividing by zero; with both components zero, val is 0.
        if(sum == 0) sum = 1;
            
        int val = GameTimerMath.fixedDiv(y, sum);
        
        val <<= 5;
        
        int i = 0;

        // find the angle whose table entry brackets the ratio
        if((val >= GameTimerMath.cosineTable[0]))
        {
            i = 0;
        }
        else if((val > GameTimerMath.cosineTable[89]))
        {
            // Takes the lower index q of the first adjacent pair bracketing val; if no pair
            // matches, i stays 0.
            for(short q = 0; q != 89; ++q)
            {
                if((GameTimerMath.cosineTable[q] >= val) && (GameTimerMath.cosineTable[q+1] <= val))
                {
                    i = q;
                    break;
                }
            }
        }
        else
        {
            i = 89;
        }
        
        // Example with i = 30: f = 90 gives 150, flipped below to 30; f = 0 gives 30, flipped to
        // 150; f = 180 gives 210; f = 270 gives 330.
        if((f == 90)||(f == 270))
            heading = (short)((90 - i) + f); 
        else 
            heading = (short)(i + f);

        if(f < 180)
        {
            heading = (short)(180 - heading);
        }
        
        dirty = true;
    }
    
    void afterUpdate()
    {
        // Leaving the bottom deactivates the shot, but the unit scan below still runs in the same
        // tick.
        if(screenPos.y > world.canvas.engine.source.y)
        {
            active = false;

            if(mode == 2)
                showResult();
        }
        
        for(int i = 0; i != world.canvas.midlet.display.unitSlots; ++i)
        {
            if(!world.units[i].active)
                continue;
            
            // Only a unit of the other side can be hit: the player's friendly
            // arrows strike enemies, and enemy arrows strike the player's side.
            if(world.units[i].friendly == friendly)
                continue;
            
            if(world.units[i].hitPoints <= 0)
                continue;
            
            if(overlaps(world.units[i]))
            {
                // In modes other than 2, the first hit deals damage and ends the scan. In mode 2,
                // the first hit only shows the result, and units overlapped afterwards take
                // damage.
                if(mode != 2)
                {
                    // Outside mode 2 this also damages a unit when the shot already went inactive
                    // this tick by leaving the screen.
                    world.units[i].takeDamage(step);
                    active = false;
                    break;
                }
                else if(active)
                {
                    showResult();
                    active = false;
                    // rescan the units; the increment resumes at index 1
                    i = 0;
                }
                else
                    world.units[i].takeDamage(step);
            }
        }
    }
    
    void showResult()
    {
        int bounds = 30000;
        // Keeps the same x but moves the sprite to the HUD row.
        setWorldPos(screenPos.x, world.canvas.midlet.display.hudY);
        
        // Wide bounds keep the result overlapping units after it moves to the HUD row.
        setBounds(-bounds, bounds, -bounds, bounds);
        
        // Starts a shake and vibration, then anchors the cursor animation at screenPos from frame
        // 29, timed from the current gameTime.
        world.screenShake = 16;
        world.canvas.midlet.display.vibrate(50, 10, world.gameTime);
        
        world.animateCursor = true;
        world.cursor.x = screenPos.x;
        world.cursor.y = screenPos.y;
        world.animationFrame = 29;
        world.startCursor = world.gameTime;
        
        
    }
}
