/*
 * Runs the game on a full-screen canvas: start() shows the splash images, waits on the engine
 * clock, opens the title and then drives the frames. After that, each run() call queues the next
 * one through callSerially for as long as running is true. start() and paint() hand off through
 * the volatile phase field: 0 or 1 picks a splash image, and paint() sets it to -1 once it has
 * drawn. Painting and keys go to the shared GameScreen, while the show and hide callbacks pause or
 * resume the engine and the music.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas implements Runnable {
	Midlet midlet;
	GameTimerMath engine;
	GameScreen world;
	int frameCount;
	int startupTime;
	volatile int phase = 1;
	boolean pendingRedraw;
	boolean loaded;
	boolean running;
	boolean started = false;
	boolean ready;

	public void start(Midlet midlet) {
		this.midlet = midlet;
		midlet.screenSize.x = getWidth();
		midlet.screenSize.y = getHeight();
		midlet.display.onStart();
		engine = new GameTimerMath(this);
		midlet.display.layoutHud(this);
		engine.resetTimers();
		midlet.lcdDisplay.setCurrent(this);
		phase = 1;
		repaint();
		world = new GameScreen(this);
		// wait until the splash image has been painted
		while (phase >= 0) {}
		System.gc();
		engine.totalElapsed = 0;
		// Spins on the engine clock until 2500 ms have passed since totalElapsed was cleared, so
		// the splash stays up at least that long.
		do {
			engine.updateTimer();
		} while (engine.totalElapsed < 2500);
		world.returnToTitle();
		repaint();
		// phase is already -1 from the splash paint, so this wait ends at once unless
		// returnToTitle() put phase back to 0 or above.
		while (phase >= 0) {}
		frameCount = 0;
		running = true;
		started = true;
		startupTime = engine.totalElapsed + 2000;
		run();
	}

	public void quit() {
		if (!world.waiting) {
			running = false;
			midlet.display.onReset();
		}
	}

	public void togglePause() {
		if (engine.paused) {
			engine.resume();
		}
		else {
			engine.pause();
		}
	}

	public void run() {
		engine.updateTimer();
		frameCount++;
		// Once a second the number of world updates is copied to engine.frameCount and reset, e.g.
		// 25 updates between ticks leave frameCount at 25.
		if (engine.totalElapsed >= engine.nextTick) {
			engine.frameCount = engine.updateCount;
			engine.nextTick += 1000;
			engine.updateCount = 0;
		}
		if (!engine.paused) {
			world.update();
			engine.updateCount++;
		}
		if (engine.running) {
			repaint();
		}
		// When quit() clears running, this call is skipped and the frame loop ends.
		if (running) {
			midlet.lcdDisplay.callSerially(this);
		}
	}

	public void hideNotify() {
		engine.pause();
		try {
			if (world.soundSupported) {
				// Only a started player is stopped. Media errors are ignored.
				if (world.musicPlayer.getState() == Player.STARTED) {
					world.musicPlayer.stop();
				}
			}
		}
		catch (Exception e) {
		}
	}

	public void showNotify() {
		try {
			engine.resume();
			if (world.menuIndex < 0) {
				world.openMenu(true);
			}
			if (world.soundSupported) {
				if (world.musicPlayer != null) {
					// PREFETCHED is the state a stopped player returns to.
					if (world.musicPlayer.getState() == Player.PREFETCHED) {
						world.musicPlayer.start();
					}
				}
			}
		}
		catch (Exception e) {
		}
	}

	public void paint(Graphics g) {
		String imagePaths[] =  {
			"/gfx/title.png", "/gfx/5thcell.png"
		};
		if (phase == 0 || phase == 1) {
			try {
				System.gc();
				// phase indexes imagePaths, so the phase 1 set by start() shows the second path.
				Image image = Image.createImage(imagePaths[phase]);
				g.setGrayScale(255);
				g.fillRect(0, 0, midlet.screenSize.x, midlet.screenSize.y);
				g.drawImage(image, midlet.screenSize.x / 2, midlet.screenSize.y / 2, 3);
				pendingRedraw = true;
				image = null;
				System.gc();
			}
			catch (Exception e) {
			}
			// Set even when loading fails, so the wait loops in start() end after this paint.
			phase = -1;
		}
		if (started) {
			if (world.creditIndex >= 0) {
				world.drawCredits(g);
			}
			else if (world.highScoresShown) {
				world.drawHighScores(g);
			}
			else if (world.inPrologue) {
				if (GameScreen.dayNumber == 1) {
					world.drawPrologue(g);
				}
				else {
					world.paint(g);
				}
			}
			else {
				world.paint(g);
			}
			if (GameScreen.endingStartTime > 0 && world.menuActive) {
				world.drawCutscene(g);
			}
		}
	}

	protected void keyPressed(int keyCode) {
		midlet.display.handleKey(keyCode, world);
	}

	protected void keyReleased(int keyCode) {
		if (!world.tutorialMode && !world.battleActive && world.storyActive) {
			// offset is the time left in the current 3500 ms slide, and moving both times back by
			// it makes the next slide start now. E.g. storyStartTime 1000, the day's first slide
			// and gameTime 2000 give offset 2500, so the start becomes -1500 and slide two begins
			// at -1500 + 3500 = 2000.
			int offset = world.storyStartTime + (world.storyIndex + 1 - world.countSlidesBefore(GameScreen.dayNumber)) * 3500 - GameScreen.gameTime;
			world.storyStartTime -= offset;
			world.storyEndTime -= offset;
		}
	}
}
