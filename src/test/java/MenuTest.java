/*
 * Checks the title screen and each main-menu option from a fresh start with no record stores: the
 * splash giving way to the title, moving the highlight, Controls, High scores kept across
 * restarts, Credits paging by time, the Sound option written into the save record, and quitting,
 * which starts over from the splash. Menus are read from the texts one paint draws, and state set
 * directly is set on the event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the title and its menus. */
public class MenuTest {
	GameScreen w;

	@Before
	public void setUp() throws Exception {
		GameDriver.fresh();
		w = GameDriver.world();
	}

	@Test
	public void splashThenTitleWithTheMainMenu() throws Exception {
		assertTrue(GameDriver.canvas().phase < 0);
		assertTrue(GameDriver.shows("Play\nPlay\nControls\nControls\nHigh scores\nHigh scores\nCredits\nCredits\nOptions\nOptions\n"));
	}

	@Test
	public void upDownMoveTheHighlightSoftKeysSelectAndGoBack() throws Exception {
		assertTrue(GameDriver.shows("Select\nQuit\n"));
		// Down twice and up once leave option 1, Controls, highlighted. Selecting it opens menu 8,
		// and the right soft key goes back to the title (6).
		GameDriver.press(-2);
		GameDriver.press(-2);
		GameDriver.press(-1);
		assertEquals(1, w.menuItems[6].selected);
		GameDriver.press(-6);
		assertEquals(8, w.menuIndex);
		assertTrue(GameDriver.shows("Tutorial\nBack\n"));
		GameDriver.press(-7);
		assertEquals(6, w.menuIndex);
	}

	@Test
	public void controlsListTheKeys() throws Exception {
		GameDriver.choose(1);
		String s = GameDriver.screen();
		assertTrue(s, s.indexOf("Controls\n") >= 0 && s.indexOf("5 to fire arrows\n") >= 0
				&& s.indexOf("8 uses special ability\n") >= 0);
	}

	@Test
	public void highScoresShowFiveRowsKeptAcrossRuns() throws Exception {
		GameDriver.onGame(new Runnable() {
			public void run() {
				// Day 7 with 999 gold goes to the top row, and syncHighScores(false) writes the
				// table out, so it outlives the restart. The fifth row keeps its starting entry,
				// 200 at day 1.
				GameScreen.dayNumber = 7;
				w.gold = 999;
				w.recordScore();
				w.syncHighScores(false);
			}
		});
		GameDriver.restart();
		GameDriver.choose(2);
		String s = GameDriver.screen();
		assertTrue(s, s.indexOf("Rank\nScore\nDay \n") >= 0);
		assertTrue(s, s.indexOf("1\n999\n7\n") >= 0 && s.indexOf("5\n200\n1\n") >= 0);
		GameDriver.press(-6);
		assertEquals(6, GameDriver.world().menuIndex);
	}

	@Test
	public void creditsPanThroughThePagesThenTheTitleAndBackLeavesEarly() throws Exception {
		GameDriver.choose(3);
		assertTrue(GameDriver.shows("Directed by\n"));
		GameDriver.press(-6);
		assertEquals(6, w.menuIndex);
		assertEquals(-1, w.creditIndex);
		GameDriver.choose(3);
		// For each page: wait until it has panned in (creditScroll 0), set lastSwitchTime back 4 s
		// to see it start panning out, then set it back more than 5 s so the next page comes.
		// After the last page the title returns.
		for (int page = 0; page != w.creditLines.length; page++) {
			assertTrue(GameDriver.advanceUntil(1000, new GameDriver.Check() {
				boolean done() {
					return w.creditScroll == 0; // panned in
				}
			}));
			assertTrue(GameDriver.shows(w.creditLines[page][0] + "\n"));
			GameDriver.onGame(new Runnable() {
				public void run() {
					w.lastSwitchTime = System.currentTimeMillis() - 4000;
				}
			});
			GameDriver.advance(100);
			assertTrue(w.creditScroll > 1); // panning out
			GameDriver.onGame(new Runnable() {
				public void run() {
					w.lastSwitchTime = System.currentTimeMillis() - 5001;
				}
			});
			GameDriver.advance(100);
		}
		assertEquals(6, w.menuIndex);
		assertEquals(-1, w.creditIndex);
	}

	@Test
	public void optionsToggleTheSoundAndSaveIt() throws Exception {
		// With a game lost at day 3 and no save, toggling the sound saves a new day-1 game with
		// sound 0. After the restart, toggling at day 5 changes only the sound byte.
		loseADay(3);
		GameDriver.choose(4);
		assertTrue(GameDriver.shows("Sound on\n"));
		GameDriver.press(-6);
		assertTrue(GameDriver.shows("Sound off\n"));
		// with no saved game, a new game's day 1 is saved with the setting
		assertSaved(1, 0);
		GameDriver.restart();
		GameDriver.choose(4);
		assertTrue(GameDriver.shows("Options\nSound off\n"));
		// the saved game stays as it was
		loseADay(5);
		GameDriver.press(-6);
		assertSaved(1, 1);
	}

	/** Leaves the state that a game lost at the given day leaves at the title. */
	void loseADay(final int day) throws Exception {
		GameDriver.onGame(new Runnable() {
			public void run() {
				GameScreen.dayNumber = day;
				GameScreen.baseHealth = 0;
			}
		});
	}

	void assertSaved(int day, int sound) throws Exception {
		RecordStore store = RecordStore.openRecordStore("SaveGame", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		// Byte 4 is the day, bytes 5 and 6 hold a big-endian 1000, and the last byte is the sound
		// flag.
		assertEquals(day, saved[4]);
		assertEquals(1000, (saved[5] & 0xFF) << 8 | saved[6] & 0xFF);
		assertEquals(sound, saved[saved.length - 1]);
	}

	@Test
	public void quitAtTheTitleAsksThenRestartsFromTheSplash() throws Exception {
		GameDriver.press(-7);
		assertTrue(GameDriver.shows("Are You Sure ?\nYes\nNo\n"));
		GameDriver.press(-7);
		assertEquals(6, w.menuIndex);
		GameCanvas before = GameDriver.canvas();
		// The right soft key then the left soft key mean Quit, Yes. That stops the old canvas's
		// loop and starts a new canvas from the splash.
		GameDriver.press(-7);
		GameDriver.press(-6);
		assertNotSame(before, GameDriver.canvas());
		assertTrue(!before.running);
		GameDriver.awaitTitle();
	}
}
