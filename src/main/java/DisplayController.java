/*
 * Holds screen-layout values and tuning constants, places the HUD and tower from the screen size,
 * limits how often the device vibrates, and turns key codes into GameScreen actions. layoutHud
 * needs the screen size to be known, because it sets the engine's reference points and then reads
 * them back. The key-hold and lifecycle hooks have empty bodies.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Font;

class DisplayController {
    int speedShift;
    final Point lineArtScale;
    boolean vibrationEnabled;
    int nextVibrateTime;
    int hudY;
    int hudX;
    int towerX;
    int towerY;
    final int unitSlots;
    int fontHeight;
    int cursorRate;
    int arrowLift;
    int flightTime;
    final int[] vibrationFrequencies;
    final int maxLevel;

    public DisplayController() {

        this.speedShift = 3;
        this.lineArtScale = new Point();
        this.unitSlots = 10;
        this.fontHeight = 16;
        this.cursorRate = 360;
        this.arrowLift = -700;
        this.flightTime = 168;
        this.vibrationFrequencies = new int[] {35, 45};
        this.maxLevel = 3;
        // x becomes ONE, which is 1.0 on the 10-bit fixed-point scale, and y stays zero.
        this.lineArtScale.x = GameTimerMath.ONE;
        this.lineArtScale.y = 0;
        this.nextVibrateTime = 0;
    }

    void layoutHud(GameCanvas g) {
        int w = g.midlet.screenSize.x;
        // The engine's points must be set before towerX and towerY read engine.source below, or
        // those two fields would come from the previous layout.
        g.engine.setPoints(w, g.midlet.screenSize.y, w, 14, 0, 0);
        this.hudY = g.midlet.screenSize.y - 28;
        // Stored in fixed point: on a 176-pixel-wide screen this is toFixed(143) = 146432.
        this.hudX = GameTimerMath.toFixed(g.midlet.screenSize.x - 48 + 15);
        this.towerX = g.engine.source.x - 30;
        this.towerY = g.engine.source.y - 65;
    }

    Font getSmallFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    Font getBoldFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    void vibrate(int intensity, int duration, int now) {
        if (this.vibrationEnabled && this.nextVibrateTime < now) {
            try {
                DeviceControl.startVibra(intensity, duration);
                // The wait covers the vibration plus one more second, so duration 200 at now 5000
                // blocks further calls until now passes 6200. If startVibra throws, this line is
                // skipped and the next call tries again.
                this.nextVibrateTime = 1000 + duration + now;
            } catch (Exception e) {
            }
        }
    }

    void handleKey(int key, GameScreen gs) {
        if (gs.storyActive) {
            // Any key during a story jumps gameTime to just past the current story slide, at 4000
            // per slide. For example, storyIndex 5 with 3 earlier slides gives 12000 +
            // storyStartTime + 1.
            int earlierSlides = gs.countSlidesBefore(GameScreen.dayNumber);
            int slideOffset = gs.storyIndex - earlierSlides;
            GameScreen.gameTime = gs.slideDuration * (slideOffset + 1) + gs.storyStartTime + 1;
            gs.updateStory();
        }

        // The story skip above does not consume the key, so a running canvas still dispatches it
        // here.
        if (gs.canvas.running) {
            switch (key) {
            case -1:
                gs.handleUp();
                break;
            case -2:
                gs.handleDown();
                break;
            case -7:
                gs.handleBack();
                break;
            case -6:
                gs.handleSelect();
                break;
            // 50, 52, 53, 54 and 56 match the MIDP KEY_NUM2, KEY_NUM4, KEY_NUM5, KEY_NUM6 and
            // KEY_NUM8 codes, so the keypad repeats the negative-coded keys.
            case -5:
            case 8:
            case 53:
                gs.fireArrows();
                break;
            case -4:
            case 54:
                gs.handleRight();
                break;
            case -3:
            case 52:
                gs.handleLeft();
                break;
            case 50:
                gs.deployAlly();
                break;
            case 56:
                gs.activateSpecial();
                break;
            }
        }
    }

    void onKeyHold(int key, GameScreen gs) {
    }

    void onStart() {
    }

    void onStop() {
    }

    void onReset() {
    }
}
