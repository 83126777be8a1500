import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The game itself runs in GameCanvas, which start() sets up on a
 * thread of its own, since start() waits for paint() on the thread that paints.
 */
public class Midlet extends MIDlet implements Runnable {
	Point screenSize = new Point();
	DisplayController display;
	Display lcdDisplay;
	GameCanvas canvas;

	protected void startApp() {
		// startApp runs again when the phone resumes the MIDlet, and the game is already running.
		if (canvas == null) {
			lcdDisplay = Display.getDisplay(this);
			display = new DisplayController();
			canvas = new GameCanvas();
			new Thread(this).start();
		}
	}

	public void run() {
		canvas.start(this);
	}

	/**
	 * Stops the running canvas loop and starts the game again from the splash.
	 */
	void restart() {
		canvas.running = false;
		canvas = new GameCanvas();
		new Thread(this).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
