/*
 * Plays the real game from the title through GameDriver and checks the stages of a game in
 * progress: the new-game path through prologue, day banner and story slides, the battle, the night
 * Castle Store, saving and continuing, pausing, game over, the tutorial, boss days and the ending.
 * Each test starts from a fresh run with every record store wiped. newGame and toBattle reach the
 * fight, and toNight reaches the store by holding the castle at full health until the day ends.
 * State that keys cannot reach, such as gold or the day number, is set through run on the event
 * thread, so each write lands between two frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The jobs of a game in progress, played from the title as a player would. */
public class GameTest {
	GameScreen w;

	/**
	 * fresh waits for the title menu (menuIndex 6). w is read only after that wait, because a
	 * restart builds a new canvas and world() reads the world from the current canvas.
	 */
	@Before
	public void setUp() throws Exception {
		GameDriver.fresh();
		w = GameDriver.world();
	}

	/**
	 * onGame rethrows whatever r throws, so a failed assert inside r still fails the test.
	 */
	void run(Runnable r) throws Exception {
		GameDriver.onGame(r);
	}

	@Test
	public void newGamePlaysPrologueDayBannerAndStorySlides() throws Exception {
		// Play, then New Game. choose counts options from the top, so Rookie is option 1 of the
		// menu that follows.
		GameDriver.choose(0);
		GameDriver.choose(0);
		assertTrue(GameDriver.shows("Rookie\n"));
		GameDriver.choose(1);
		// 300 ms of game time lets the prologue come up before screen() paints a frame.
		GameDriver.advance(300);
		assertTrue(GameDriver.shows("Prologue\n"));
		// The left soft key skips the prologue. The banner then draws the day and its title on two
		// lines.
		GameDriver.press(-6);
		GameDriver.advance(300);
		String s = GameDriver.screen();
		assertTrue(s, s.indexOf("DAY 1\n- Dark Days Cometh -\n") >= 0);
		// The banner is waited out, for up to 10 s of game time, until the first story slide
		// shows.
		GameDriver.advanceUntil(10000, new GameDriver.Check() {
			boolean done() {
				return w.storyActive;
			}
		});
		s = GameDriver.screen();
		assertTrue(s, s.indexOf("ArcherMaster Delara\n") >= 0 && s.indexOf("Archer, take your") >= 0);
		// 53 is the code of key 5. During the story it turns to the next slide, from the first
		// speaker's line to the second's.
		GameDriver.press(53);
		s = GameDriver.screen();
		assertTrue(s, s.indexOf("Commander Hye\n") >= 0 && s.indexOf("Whatever comes") >= 0);
	}

	/** Moves the clock on until check is done, the castle kept whole as a good archer would. */
	boolean holdOut(int ms, GameDriver.Check check) throws Exception {
		// The clock moves in 1 s slices, and the castle is refilled to maxHealth before each
		// slice, so strikes never end the game early. The check is tried every 20 ms frame within
		// a slice. With ms at 90000 that is at most 90 slices.
		for (int t = 0; t < ms; t += 1000) {
			run(new Runnable() {
				public void run() {
					GameScreen.baseHealth = GameScreen.maxHealth;
				}
			});
			if (GameDriver.advanceUntil(1000, check)) {
				return true;
			}
		}
		return false;
	}

	/** Plays a rookie day 1 up to the night's Castle Store. */
	void toNight() throws Exception {
		// Rookie mode. holdOut must see dayOver within 90 s of game time, or the assert fails.
		GameDriver.newGame(1);
		GameDriver.toBattle();
		assertTrue(holdOut(90000, new GameDriver.Check() {
			boolean done() {
				return GameScreen.dayOver;
			}
		}));
	}

	void setGold(final int gold) throws Exception {
		run(new Runnable() {
			public void run() {
				w.gold = gold;
			}
		});
	}

	@Test
	public void aimedArrowsKillEnemiesForGoldWhileEnemiesStrikeTheCastle() throws Exception {
		GameDriver.newGame(1);
		GameDriver.toBattle();
		// Key 6 (code 54) gives the aim cursor a speed of 720. Key 4 (code 52) gives the same
		// speed to the left.
		GameDriver.press(54);
		assertEquals(720, w.cursorSpeed);
		GameDriver.press(52);
		assertEquals(-720, w.cursorSpeed);
		// The sun's and first cloud's positions are noted here, to check further down that the sky
		// moved while the battle ran.
		int sunX = w.sunPosition.x;
		int cloudX = w.clouds[0].x;
		// a footman reaches the castle and strikes it
		assertTrue(GameDriver.advanceUntil(30000, new GameDriver.Check() {
			boolean done() {
				return GameScreen.baseHealth < 1000;
			}
		}));
		// Checked once a strike has landed, by which time some seconds of game time have passed.
		assertTrue(w.sunPosition.x != sunX && w.clouds[0].x != cloudX);
		// Up to 10 shots are taken, stopping at the first gold. Each shot aims at the last live
		// unit among 1 to 8, since unit 0 is the player's tower.
		for (int shot = 0; shot != 10 && w.gold == 0; shot++) {
			Unit target = null;
			for (int i = 1; i != 9; i++) {
				if (GameScreen.units[i].active && GameScreen.units[i].hitPoints > 0) {
					target = GameScreen.units[i];
				}
			}
			final int x = target.position.x;
			// wait for the sweeping aim to pass over the footman, then shoot
			GameDriver.advanceUntil(5000, new GameDriver.Check() {
				boolean done() {
					return Math.abs(w.cursorX - x) < 3000;
				}
			});
			GameDriver.press(53);
			// 1.5 s lets the arrow fly and land before the next target is picked.
			GameDriver.advance(1500);
		}
		// The loop stops at the first gold, so the gold equals exactly one reward of kind 0, the
		// footman kind, as the tutorial test reads type 0.
		assertEquals(GameScreen.killRewards[0], w.gold);
	}

	@Test
	public void enemyArchersShootAndTheSiegeBoltCosts200() throws Exception {
		GameDriver.newGame(1);
		GameDriver.toBattle();
		run(new Runnable() {
			public void run() {
				// Unit 1 becomes kind 3, the archer, and unit 2 kind 4, the siege engine.
				GameScreen.units[1].setKind(3);
				// the leftmost place an archer takes, from where its arrows fly over the tower
				GameScreen.units[1].setWorldPos(20, GameScreen.units[1].screenPos.y);
				GameScreen.units[2].setKind(4);
			}
		});
		// a bolt takes 200 HP at once
		final int[] last = { GameScreen.baseHealth };
		assertTrue(GameDriver.advanceUntil(10000, new GameDriver.Check() {
			boolean done() {
				boolean bolt = last[0] - GameScreen.baseHealth >= 200;
				last[0] = GameScreen.baseHealth;
				return bolt;
			}
		}));
		// the archer's arrows strike the player's tower and take an archer away
		assertTrue(holdOut(20000, new GameDriver.Check() {
			boolean done() {
				return GameScreen.units[0].hitPoints < 2;
			}
		}));
	}

	@Test
	public void nightStoreSellsRefusesAndMovesOnToTheNextDay() throws Exception {
		toNight();
		String s = GameDriver.screen();
		// Each store label is drawn twice in a row, as the title's labels are.
		assertTrue(s, s.indexOf("Castle Store\nRepair\nRepair\nUpgrade\nUpgrade\nArmoury\nArmoury\nBarracks\nBarracks\nDone\n") >= 0);
		// Option 0 opens Repair, whose cost is 500 at this point.
		GameDriver.choose(0);
		assertTrue(GameDriver.shows(" Cost: 500"));
		run(new Runnable() {
			public void run() {
				GameScreen.baseHealth = 950;
			}
		});
		GameDriver.choose(0);
		assertEquals(950, GameScreen.baseHealth); // too little gold
		setGold(2000);
		// With 2000 gold, the 500 repair fills the castle to 1000 and leaves 1500.
		GameDriver.choose(0);
		assertEquals(1000, GameScreen.baseHealth);
		assertEquals(1500, w.gold);
		GameDriver.choose(2);
		GameDriver.choose(2);
		assertEquals(1000, GameScreen.baseHealth);
		int gold = w.gold;
		// A repair at full health is refused, and no gold is taken.
		GameDriver.choose(0);
		assertEquals(gold, w.gold); // the castle is full
		// The right soft key backs out to the store, and Barracks is option 3.
		GameDriver.press(-7);
		GameDriver.choose(3);
		assertTrue(GameDriver.shows("Allied Units\n"));
		GameDriver.choose(3);
		assertEquals(2, w.powerLevel); // an extra archer
		// Done ends the night. 100 ms lets the next day's setup run.
		GameDriver.choose(4);
		GameDriver.advance(100);
		assertEquals(2, GameScreen.dayNumber);
		assertFalse(GameScreen.dayOver);
		// the next day each shot has one more arrow
		GameDriver.toBattle();
		GameDriver.press(53);
		// Only the first 15 arrows are counted, right after one press of 5. With powerLevel 2 the
		// shot puts two of them in flight.
		int arrows = 0;
		for (int i = 0; i != 15; i++) {
			arrows += w.arrows[i].active ? 1 : 0;
		}
		assertEquals(2, arrows);
	}

	@Test
	public void quittingFromTheNightStoreSavesAndRecordsTheNextDayOnce() throws Exception {
		toNight();
		// 888 gold is set just before quitting from the store.
		setGold(888);
		GameDriver.press(-7);
		assertTrue(GameDriver.shows("Are You Sure ?\n"));
		// The left soft key answers Yes. After 100 ms the game is back at the title (menu 6).
		GameDriver.press(-6);
		GameDriver.advance(100);
		assertEquals(6, w.menuIndex);
		// Day 2, the day that comes next, tops the table, and the second row still reads day 1, so
		// the run went into the table only once.
		assertEquals(2, w.highScoreDays[0]);
		assertEquals(1, w.highScoreDays[1]);
		GameDriver.choose(0);
		assertTrue(GameDriver.shows("Saved Game Day 2\n"));
	}

	@Test
	public void boughtAllyAndPowerAreUsedWith2And8() throws Exception {
		toNight();
		setGold(5000);
		// Armoury option 1 sets the power (specialType 2), and Barracks option 2 sets the ally
		// (special 8).
		GameDriver.choose(2);
		GameDriver.choose(1);
		GameDriver.choose(3);
		GameDriver.choose(2);
		assertEquals(2, w.specialType);
		assertEquals(8, w.special);
		GameDriver.choose(4);
		GameDriver.toBattle();
		// Key 2 (code 50) sends the ally into unit 9 with type 8, the same value as special. Key 8
		// (code 56) sets off the power.
		GameDriver.press(50);
		assertTrue(GameScreen.units[9].active);
		assertEquals(8, GameScreen.units[9].type);
		GameDriver.press(56);
		assertTrue(w.specialActive);
	}

	@Test
	public void doneSavesAndTheNewGameMenuContinuesTheSavedDay() throws Exception {
		toNight();
		setGold(777);
		// Done writes the save as the single record of the SaveGame store.
		GameDriver.choose(4);
		GameDriver.advance(100);
		RecordStore store = RecordStore.openRecordStore("SaveGame", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		// restart keeps the record stores, so the save survives it.
		GameDriver.restart();
		GameDriver.choose(0);
		assertTrue(GameDriver.shows("Saved Game Day 2\n"));
		// Option 2 of the Play menu continues the save. The game comes back at day 2 with the
		// saved gold and with a menu open.
		GameDriver.choose(2);
		GameDriver.advance(300);
		assertEquals(2, GameScreen.dayNumber);
		assertEquals(777, GameDriver.world().gold);
		assertTrue(GameDriver.world().menuActive);
	}

	@Test
	public void startDayStepsUpToTheHighestDayReached() throws Exception {
		run(new Runnable() {
			public void run() {
				// A best day of 20 lets the start-day line move past day 1.
				w.highScoreDays[0] = 20;
			}
		});
		GameDriver.choose(0);
		// Down moves to the start-day line. Key 6 steps through Day 5, then 10, then 15, and at 15
		// the right arrow is no longer drawn.
		GameDriver.press(-2);
		GameDriver.press(54);
		assertTrue(GameDriver.shows("<  Day 5  >\n"));
		GameDriver.press(54);
		GameDriver.press(54);
		assertTrue(GameDriver.shows("<  Day 15   \n"));
		// Key 4 steps back once and the left soft key starts the game. The result is day 5 at
		// difficulty 1.
		GameDriver.press(52);
		GameDriver.press(-6);
		GameDriver.advance(300);
		assertEquals(5, GameScreen.dayNumber);
		assertEquals(1, w.difficulty);
	}

	@Test
	public void pauseContinueQuitAndHiding() throws Exception {
		GameDriver.newGame(1);
		GameDriver.toBattle();
		// The left soft key pauses the engine and opens the pause menu. A second press picks
		// Continue.
		GameDriver.press(-6);
		assertTrue(GameDriver.shows("Paused\nContinue\nQuit\n"));
		assertTrue(GameDriver.canvas().engine.paused);
		GameDriver.press(-6);
		assertFalse(GameDriver.canvas().engine.paused);
		// Pause again, ask to quit, then answer No. The menu closes (menuIndex -1) and the engine
		// runs on.
		GameDriver.press(-6);
		GameDriver.press(-7);
		assertTrue(GameDriver.shows("Are You Sure ?\nYes\nNo\n"));
		GameDriver.press(-7);
		assertEquals(-1, w.menuIndex);
		assertFalse(GameDriver.canvas().engine.paused);
		// hideNotify pauses the engine. After showNotify the game stays paused with the pause menu
		// drawn.
		run(new Runnable() {
			public void run() {
				GameDriver.canvas().hideNotify();
			}
		});
		assertTrue(GameDriver.canvas().engine.paused);
		run(new Runnable() {
			public void run() {
				GameDriver.canvas().showNotify();
			}
		});
		assertTrue(GameDriver.shows("Paused\n"));
		run(new Runnable() {
			public void run() {
				// A zero day in the last row lets any run enter the table. Quit and Yes then
				// record 321 gold at day 1 there and return to the title.
				w.gold = 321;
				w.highScoreDays[4] = 0;
			}
		});
		GameDriver.press(-7);
		GameDriver.press(-6);
		assertEquals(6, w.menuIndex);
		assertFalse(w.menuActive);
		assertEquals(321, w.highScores[4]);
		assertEquals(1, w.highScoreDays[4]);
	}

	@Test
	public void destroyedCastleShowsGameOverAndRecordsTheScore() throws Exception {
		GameDriver.newGame(2);
		GameDriver.toBattle();
		run(new Runnable() {
			public void run() {
				w.gold = 55;
				w.highScoreDays[4] = 0;
				// Veteran mode. A single 1000 damage sets defeated at once.
				w.takeDamage(1000);
			}
		});
		assertTrue(w.defeated);
		GameDriver.advance(100);
		assertTrue(GameDriver.shows("Game Over\n"));
		// Game Over gives way to the title within 3 s of game time.
		assertTrue(GameDriver.advanceUntil(3000, new GameDriver.Check() {
			boolean done() {
				return w.menuIndex == 6;
			}
		}));
		assertEquals(55, w.highScores[4]);
		// SiegeHS keeps the scores as text. Record 9 holds the score just written to the last row,
		// as "55".
		RecordStore store = RecordStore.openRecordStore("SiegeHS", false);
		assertEquals("55", new String(store.getRecord(9)));
		store.closeRecordStore();
	}

	@Test
	public void tutorialRunsItsScriptedStepsThenDayOne() throws Exception {
		GameDriver.choose(1); // Controls
		GameDriver.press(-6); // Tutorial
		GameDriver.advance(300);
		GameDriver.press(-6);
		String texts = "";
		boolean footmen = false, shop = false, ally = false, power = false;
		// Samples every 200 ms of game time, for up to 100 s, while tutorialMode lasts. Each new
		// story page is kept once, by its first line, and the loop notes whether footmen, the
		// store, the type-8 ally and the type-2 power each showed up.
		for (int t = 0; t < 100000 && w.tutorialMode; t += 200) {
			GameDriver.advance(200);
			if (w.storyActive && texts.indexOf(w.pageLines[0]) < 0) {
				texts += GameDriver.screen();
			}
			footmen |= GameScreen.units[1].active && GameScreen.units[1].type == 0;
			shop |= w.menuIndex == 0;
			ally |= GameScreen.units[9].active && GameScreen.units[9].type == 8;
			power |= w.specialActive && w.specialType == 2;
		}
		assertTrue(footmen && shop && ally && power);
		// Story sections 223 to 230 must each have been on screen, matched by their first 20
		// characters.
		for (int i = 223; i != 231; i++) {
			assertTrue(i + " in " + texts, texts.indexOf(GameScreen.readStoryText(i).substring(0, 20)) >= 0);
		}
		// After the tutorial, day 1 starts with the same speaker as a new game, and the day banner
		// is up.
		assertTrue(texts.indexOf("Commander Hye\n") >= 0);
		assertFalse(w.tutorialMode);
		assertEquals(1, GameScreen.dayNumber);
		assertTrue(GameDriver.shows("DAY 1\n"));
	}

	/** Saves a game at the given day, as Done does, and continues it from the New Game menu. */
	void continueAt(final int day) throws Exception {
		// A full 1000 HP castle and one archer are saved at the given day. Then Play, option 2,
		// loads the save.
		run(new Runnable() {
			public void run() {
				GameScreen.dayNumber = day;
				GameScreen.baseHealth = GameScreen.maxHealth = 1000;
				w.powerLevel = 1;
				w.saveOrLoadGame(true);
			}
		});
		GameDriver.choose(0);
		GameDriver.choose(2);
		GameDriver.advance(300);
	}

	Unit waitForBoss() throws Exception {
		// The castle is held at full health for up to 60 s until unitCounts[5] shows a type-5
		// unit, the boss.
		assertTrue(holdOut(60000, new GameDriver.Check() {
			boolean done() {
				return w.unitCounts[5] > 0;
			}
		}));
		// The search starts at 1 because unit 0 is the tower. The loop has no bound and relies on
		// the count above for a match.
		for (int i = 1; ; i++) {
			if (GameScreen.units[i].type == 5) {
				return GameScreen.units[i];
			}
		}
	}

	@Test
	public void everyTenthDayBringsABossAndTheOtherSky() throws Exception {
		continueAt(10);
		GameDriver.toBattle();
		// On day 10, once the boss is on the field, the sky's red exceeds its blue.
		assertEquals(4, w.bonusLevel);
		waitForBoss();
		assertTrue(GameScreen.skyR > GameScreen.skyB);
		// fresh wipes the stores and builds a new canvas, so w must be read again before
		// continueAt.
		GameDriver.fresh();
		w = GameDriver.world();
		continueAt(11);
		assertTrue(GameDriver.shows("DAY 11\n- Panic -\n- and then resolve -\n"));
	}

	@Test
	public void killingTheLastBossPlaysTheEndingThenTheCredits() throws Exception {
		continueAt(100);
		GameDriver.toBattle();
		final Unit boss = waitForBoss();
		run(new Runnable() {
			public void run() {
				// Killing day 100's boss starts the ending at once, and the ending draws a
				// triangle.
				boss.takeDamage(boss.hitPoints);
			}
		});
		assertTrue(GameScreen.endingStartTime != 0L);
		assertTrue(GameDriver.shows("<triangle>\n"));
		// the story panel from 5 s, the end from 57 s, the credits from 60 s
		final int[] waits = { 5000, 52000, 3000 };
		String[] texts = { GameScreen.readStoryText(235).substring(0, 15), "The End..\n", "Directed by\n" };
		for (int i = 0; i != waits.length; i++) {
			final int wait = waits[i];
			// Moving startTime back by a whole wait jumps the game clock ahead without stepping
			// frames. advance(100) then runs five frames so the new stage is drawn.
			run(new Runnable() {
				public void run() {
					GameDriver.canvas().engine.startTime -= wait;
				}
			});
			GameDriver.advance(100);
			assertTrue(texts[i], GameDriver.shows(texts[i]));
		}
		// creditIndex 0 means the credits are on their first page.
		assertEquals(0, w.creditIndex);
	}
}
