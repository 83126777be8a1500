/*
 * Provides fixed-point arithmetic with 10 fractional bits, table-based sine and cosine in whole
 * degrees, quick distance and interpolation helpers, and a millisecond frame timer. updateTimer
 * adds wall-clock time to frameDelta and totalElapsed unless the timer is paused. resume moves
 * lastSample forward so the paused span never reaches frameDelta. setPoints derives source,
 * target, delta and tile points from a viewport and keeps pixel and fixed-point copies side by
 * side.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameTimerMath {
    final static int ONE      = 1024;
    final static int ONE_MASK = 1023;
    final static int NEG_ONE  = -1024;

    Point origin = new Point();
    Point target = new Point();
    Point delta = new Point();
    Point source = new Point();

    Point fixedSource = new Point();
    Point tile = new Point();
    Point sourceFixed = new Point();

    /**
     * The table has 91 entries, indexed 0 to 90, and sin folds every angle into that range.
     */
    static final short[] cosineTable = {
        32767, 32762, 32747, 32722, 32687, 32642, 32587, 32523,
        32448, 32364, 32269, 32165, 32051, 31927, 31794, 31650,
        31498, 31335, 31163, 30982, 30791, 30591, 30381, 30162,
        29934, 29697, 29451, 29196, 28931, 28659, 28377, 28087,
        27788, 27481, 27165, 26841, 26509, 26169, 25821, 25465,
        25101, 24729, 24350, 23964, 23570, 23170, 22762, 22347,
        21925, 21497, 21062, 20621, 20173, 19719, 19260, 18794,
        18323, 17846, 17364, 16876, 16383, 15885, 15383, 14876,
        14364, 13848, 13327, 12803, 12274, 11742, 11207, 10668,
        10125,  9580,  9031,  8480,  7927,  7371,  6812,  6252,
         5690,  5125,  4560,  3993,  3425,  2855,  2285,  1714,
         1143,   571,     0
    };

    int frameDelta;
    int lastSample;
    int totalElapsed;
    boolean paused;
    boolean running;
    boolean enabled = true;
    Random random;
    long nextTick;
    long startTime;
    int frameCount;
    int updateCount;
    final static int tickRate = 10;

    GameTimerMath(Canvas host) {
        this.startTime = this.currentTime();
        this.totalElapsed = 0;
        this.frameDelta = 0;
        this.lastSample = 0;

        this.updateTimer();

        this.paused = false;
        this.running = false;
        this.random = new Random(System.currentTimeMillis());
    }

    static int sin(short degrees) {
        // 359910 is a multiple of 360 plus 270, so the sum is positive for every short and the
        // angle is turned by 270 before folding. Degrees 0 gives deg 270 and reads
        // cosineTable[90]; degrees 90 gives deg 0 and reads cosineTable[0]. Each result is a table
        // entry doubled, with its sign set by the quadrant.
        int deg = (degrees + 359910) % 360;
        int result;
        if (deg >= 270) {
            result = cosineTable[360 - deg] * 2;
        } else if (deg >= 180) {
            result = -cosineTable[deg - 180] * 2;
        } else if (deg >= 90) {
            result = -cosineTable[180 - deg] * 2;
        } else {
            result = cosineTable[deg] * 2;
        }
        return result;
    }

    static int cos(short degrees) {
        return sin((short) (degrees - 90));
    }

    public static int scaleBySin(int value, short angle) {
        return fixedMul(value, sin(angle)) >> 6;
    }

    public static int scaleByCos(int value, short angle) {
        return fixedMul(value, cos(angle)) >> 6;
    }

    public static int multiplySin(int value, short angle) {
        return value * sin(angle) >> 6;
    }

    public static int multiplyCos(int value, short angle) {
        return value * cos(angle) >> 6;
    }

    public static int toFixed(int i) {
        return i << 10;
    }

    public static int fromFixed(int i) {
        return i >> 10;
    }

    public static int fixedMul(int value, int factor) {
        return value * factor >> 10;
    }

    public static int fixedDiv(int value, int divisor) {
        // value is shifted before dividing so the fraction bits survive: fixedDiv(1, 4) is 1024 /
        // 4 = 256. A value of magnitude 2^21 or more overflows the shift, and a divisor of zero
        // throws.
        return (value << 10) / divisor;
    }

    public static int fixedProduct(int value, int factor) {
        return value * factor >> 10;
    }

    public static int abs(int i) {
        return i >= 0 ? i : -i;
    }

    public static short mirrorAngleY(short angle) {
        // Equals (540 - angle) % 360, so 30 gives 150 and 180 gives 0.
        return (short) ((-(angle - 90) + 450) % 360);
    }

    public static short negateAngle(short angle) {
        return (short) ((-angle + 360) % 360);
    }

    public static int approxDistance(Point a, Point b) {
        return octagonalNorm(abs(a.x - b.x), abs(a.y - b.y));
    }

    /**
     * Approximates the Euclidean length as the larger component plus half the smaller: (3, 4)
     * gives 4 + 1 = 5.
     */
    public static int octagonalNorm(int a, int b) {
        int lo;
        int hi;
        if (a > b) {
            lo = b;
            hi = a;
        } else {
            lo = a;
            hi = b;
        }
        return hi + (lo >> 1);
    }

    public static int interpolate(int start, int end, int t, int duration) {
        // A t of 0 gives start and a t equal to duration gives end; from 0 to 100 at t 5 of 10
        // this gives 50. duration must be nonzero.
        return (end - start) * t / duration + start;
    }

    void setPoints(int x, int viewportH, int viewportW, int bottomMargin, int ox, int oy) {
        this.origin.x = ox;
        this.origin.y = oy;

        this.target.x = viewportW;
        this.target.y = bottomMargin;

        this.source.x = x;
        // source sits bottomMargin above the viewport bottom: a margin of 14 on a viewport 208
        // high gives source.y 194.
        this.source.y = viewportH - bottomMargin;

        this.sourceFixed.x = GameTimerMath.toFixed(this.source.x);
        this.sourceFixed.y = GameTimerMath.toFixed(this.source.y);

        this.delta.x = 0;
        this.delta.y = this.target.y;

        this.fixedSource.x = this.sourceFixed.x;
        this.fixedSource.y = this.sourceFixed.y;

        // Dividing a fixed-point value by 128 gives the pixel coordinate times 8, so pixel 10
        // becomes 10240 / 128 = 80.
        this.tile.x = this.sourceFixed.x / 128;
        this.tile.y = this.sourceFixed.y / 128;
    }

    void resetTimers() {
        this.updateCount = 0;
        this.frameCount = 0;
        this.nextTick = this.totalElapsed + 1000;
    }

    long currentTime() {
        return System.currentTimeMillis();
    }

    int elapsedSinceStart() {
        return (int)(this.currentTime() - this.startTime);
    }

    void updateTimer() {
        if (!this.paused) {
            // lastSample is the elapsed time at the previous call, so frameDelta is the time since
            // then.
            this.frameDelta = this.elapsedSinceStart() - this.lastSample;
            this.lastSample += this.frameDelta;
            this.totalElapsed += this.frameDelta;
        }
    }

    void pause() {
        if (!this.paused) {
            this.paused = true;
        }
    }

    void resume() {
        if (this.paused) {
            // Moving lastSample to now drops the paused interval, so the first frameDelta after
            // resuming covers only the time since resume.
            this.lastSample = this.elapsedSinceStart();
            this.paused = false;
        }
    }

    int nextRandom(int bound) {
        // Takes a random int's absolute value modulo bound, so bound must be nonzero.
        return abs(this.random.nextInt()) % bound;
    }

    void drawOutlinedText(Graphics g, String str, int x, int y, int colorR, int colorG, int colorB, int shadowGray, int anchor) {
        g.setGrayScale(shadowGray);
        // The shadow is drawn first, one pixel down and right, so the colored text drawn next
        // covers all of it except that offset edge.
        g.drawString(str, x + 1, y + 1, anchor);
        g.setColor(colorR, colorG, colorB);
        g.drawString(str, x, y, anchor);
    }
}
