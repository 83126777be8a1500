import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real Midlet in MicroEmulator without a display (memory record stores) and drives it as
 * a player would: key codes go through GameCanvas.keyPressed on the emulator's event thread, time
 * moves by setting the game's own clock forward, and the screen is read from what paint() draws.
 */
class GameDriver {
	static Midlet midlet;

	static GameCanvas canvas() {
		return midlet.canvas;
	}

	static GameScreen world() {
		return midlet.canvas.world;
	}

	/** Starts the game afresh, with no saved game or high scores, and waits for the title menu. */
	static void fresh() throws Exception {
		if (midlet != null) {
			String[] stores = RecordStore.listRecordStores();
			for (int i = 0; stores != null && i != stores.length; i++) {
				RecordStore.deleteRecordStore(stores[i]);
			}
		}
		restart();
	}

	/** Starts the game again from the splash, keeping the record stores, and waits for the title. */
	static void restart() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] { "--appclassloader", "system", "Midlet" });
			while (midlet == null) {
				Thread.sleep(20);
				midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
			}
		} else {
			onGame(new Runnable() {
				public void run() {
					midlet.restart();
				}
			});
		}
		awaitTitle();
	}

	/** Waits until the started game shows the title menu. */
	static void awaitTitle() throws Exception {
		waitFor("the title", new Check() {
			boolean done() {
				return canvas().started && world().menuIndex == 6;
			}
		});
	}

	abstract static class Check {
		abstract boolean done();
	}

	static void waitFor(String what, Check check) throws Exception {
		for (int i = 0; !check.done(); i++) {
			if (i == 1000) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** Runs r on the emulator's event thread, between two frames of the game loop. */
	static void onGame(final Runnable r) throws Exception {
		final Throwable[] failure = new Throwable[1];
		final boolean[] ran = new boolean[1];
		midlet.lcdDisplay.callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				synchronized (ran) {
					ran[0] = true;
					ran.notifyAll();
				}
			}
		});
		synchronized (ran) {
			long end = System.currentTimeMillis() + 10000;
			while (!ran[0] && System.currentTimeMillis() < end) {
				ran.wait(100);
			}
		}
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
		if (failure[0] != null) {
			throw (Exception) failure[0];
		}
		if (!ran[0]) {
			throw new AssertionError("the event thread is stuck");
		}
	}

	static void press(final int key) throws Exception {
		onGame(new Runnable() {
			public void run() {
				GameCanvas c = canvas();
				c.keyPressed(key);
				c.keyReleased(key);
			}
		});
	}

	/** Moves the game clock forward by ms, 20 ms a frame. */
	static void advance(int ms) throws Exception {
		advanceUntil(ms, null);
	}

	/** Moves the game clock forward, 20 ms a frame, until check is done between two frames. */
	static boolean advanceUntil(int ms, final Check check) throws Exception {
		final boolean[] done = new boolean[1];
		for (int t = 0; t < ms && !done[0]; t += 20) {
			onGame(new Runnable() {
				public void run() {
					done[0] = check != null && check.done();
					canvas().engine.startTime -= 20;
				}
			});
		}
		return done[0];
	}

	/** Picks option n of the menu shown, counted from the top, with the left soft key. */
	static void choose(int n) throws Exception {
		for (int i = 0; i != 5; i++) {
			press(-1);
		}
		for (int i = 0; i != n; i++) {
			press(-2);
		}
		press(-6);
	}

	/** From the title: Play, New Game, then Rookie (1) or Veteran (2); the prologue is skipped. */
	static void newGame(int mode) throws Exception {
		choose(0);
		choose(0);
		choose(mode);
		// the prologue's start is set again once the day is set up, so the skip waits for that
		advanceUntil(1000, new Check() {
			boolean done() {
				return world().prologueStart != 0L && world().pendingMenuAction == 0;
			}
		});
		press(-6);
	}

	/** Waits out the day banner and skips each story slide with a key, until the battle runs. */
	static void toBattle() throws Exception {
		assertTrue(advanceUntil(30000, new Check() {
			boolean done() {
				return world().storyActive || world().battleActive;
			}
		}));
		while (world().storyActive) {
			press(53);
		}
		assertTrue(advanceUntil(15000, new Check() {
			boolean done() {
				return world().battleActive && GameScreen.gameTime > world().storyEndTime + 500;
			}
		}));
	}

	static boolean shows(String text) throws Exception {
		return screen().indexOf(text) >= 0;
	}

	/** The texts that one paint of the canvas draws, one a line. */
	static String screen() throws Exception {
		final StringBuffer text = new StringBuffer();
		final Graphics g = new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				text.append(s).append('\n');
			}

			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
				text.append("<triangle>\n");
			}

			// The rest draws nothing here.
			public void setColor(int rgb) {
			}

			public int getColor() {
				return 0;
			}

			public void setFont(Font font) {
			}

			public void setClip(int x, int y, int w, int h) {
			}

			public void clipRect(int x, int y, int w, int h) {
			}

			public void fillRect(int x, int y, int w, int h) {
			}

			public void drawRect(int x, int y, int w, int h) {
			}

			public void drawLine(int x1, int y1, int x2, int y2) {
			}

			public void drawImage(Image img, int x, int y, int anchor) {
			}
		};
		onGame(new Runnable() {
			public void run() {
				canvas().paint(g);
			}
		});
		return text.toString();
	}
}
