/*
 * Checks the game's rules one at a time by calling GameScreen, Unit, LineArt and GameTimerMath
 * directly, inside a single rookie day-1 battle started once for the whole class. Bodies run on
 * the emulator's event thread through onGame, so they change state between frames. Because the
 * game is shared, tests that alter tables, health, menus, days or sound set them back at the end
 * for the tests that follow.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, each run on the game's own event thread inside a started game. */
public class RulesTest {
	static GameScreen w;

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.fresh();
		w = GameDriver.world();
		GameDriver.newGame(1);
		GameDriver.toBattle();
	}

	interface Body {
		void run() throws Exception;
	}

	/**
	 * Checked exceptions from a body, such as those from record store calls, are wrapped in
	 * RuntimeException so the Runnable can carry them, and GameDriver.onGame rethrows them on the
	 * test thread. Assert failures are Errors and are not caught here.
	 */
	static void onGame(final Body body) throws Exception {
		GameDriver.onGame(new Runnable() {
			public void run() {
				try {
					body.run();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Test
	public void recordScoreKeepsTheTableSortedByDay() throws Exception {
		onGame(new Body() {
			public void run() {
				w.highScoreDays = new int[] { 10, 8, 5, 3, 1 };
				w.highScores = new int[] { 50, 40, 30, 20, 10 };
				GameScreen.dayNumber = 6;
				w.gold = 99;
				// recordScore puts the current day and gold below every entry with an equal or
				// higher day, shifts the lower rows down, drops the last row and returns the row
				// index. Day 6 lands in row 2, between days 8 and 5, and pushes out the day-1 row.
				assertEquals(2, w.recordScore());
				assertArrayEquals(new int[] { 10, 8, 6, 5, 3 }, w.highScoreDays);
				assertArrayEquals(new int[] { 50, 40, 99, 30, 20 }, w.highScores);
				// a day that ties an entry goes below it
				GameScreen.dayNumber = 8;
				assertEquals(2, w.recordScore());
				assertArrayEquals(new int[] { 10, 8, 8, 6, 5 }, w.highScoreDays);
				// a day no higher than the last entry leaves the table alone
				GameScreen.dayNumber = 5;
				assertEquals(-1, w.recordScore());
				assertArrayEquals(new int[] { 10, 8, 8, 6, 5 }, w.highScoreDays);
			}
		});
	}

	@Test
	public void savedGameLoadsBackAndAMissingSaveAnswersFalse() throws Exception {
		onGame(new Body() {
			public void run() throws Exception {
				// Saving once makes sure the store exists, so deleting it cannot fail. Loading
				// with no store then returns false.
				w.saveOrLoadGame(true);
				RecordStore.deleteRecordStore("SaveGame");
				assertFalse(w.saveOrLoadGame(false));
				w.gold = 4321;
				GameScreen.dayNumber = 130; // saved as the last day, 100
				GameScreen.baseHealth = 700;
				GameScreen.maxHealth = 1100;
				w.powerLevel = 3;
				w.specialType = 4;
				w.special = 7;
				w.difficulty = 1;
				w.upgradeLevel = 2;
				GameScreen.soundOn = false;
				w.saveOrLoadGame(true);
				// Every field is zeroed between the save and the load, so each assert sees a
				// loaded value and not a leftover.
				w.gold = w.powerLevel = w.specialType = w.special = w.difficulty = w.upgradeLevel = 0;
				GameScreen.dayNumber = GameScreen.baseHealth = GameScreen.maxHealth = 0;
				GameScreen.soundOn = true;
				assertTrue(w.saveOrLoadGame(false));
				assertEquals(4321, w.gold);
				assertEquals(100, GameScreen.dayNumber);
				assertEquals(700, GameScreen.baseHealth);
				assertEquals(1100, GameScreen.maxHealth);
				assertEquals(3, w.powerLevel);
				assertEquals(4, w.specialType);
				assertEquals(7, w.special);
				assertEquals(1, w.difficulty);
				assertEquals(2, w.upgradeLevel);
				assertFalse(GameScreen.soundOn);
				// Sound is turned back on for the tests that share this game.
				GameScreen.soundOn = true;
			}
		});
	}

	@Test
	public void storyTextIsReadBySectionAndNothingPastTheLast() throws Exception {
		assertTrue(GameScreen.readStoryText(0).startsWith("Archer, take your place"));
		assertTrue(GameScreen.readStoryText(1).startsWith("Whatever comes"));
		assertTrue(GameScreen.readStoryText(235).startsWith("Lord Vesel fell"));
		// Sections count from 0, so 236 is past the last one.
		assertEquals("", GameScreen.readStoryText(236));
	}

	@Test
	public void balanceFileIsReadInTheOrderOfTheTables() throws Exception {
		onGame(new Body() {
			public void run() {
				short[][] shorts = { GameScreen.killRewards, GameScreen.strikeDamage[0], GameScreen.strikeDamage[1],
						GameScreen.strikeDelays, GameScreen.fireDelays, GameScreen.costTable[3], GameScreen.upgradeCosts,
						GameScreen.repairCosts };
				byte[][] bytes = { GameScreen.unitHitPoints[0], GameScreen.unitHitPoints[1], GameScreen.unitSpeeds,
						GameScreen.rangePercents, w.spawnPatterns[5], w.spawnPatterns[9], w.waveSequence, w.dayLengths };
				short[][] shortsBefore = new short[shorts.length][];
				byte[][] bytesBefore = new byte[bytes.length][];
				// Every table is filled with -1 first, so a table the load skipped would still
				// hold -1. Loading props.bal must restore each table to its value at startup.
				for (int i = 0; i != shorts.length; i++) {
					shortsBefore[i] = (short[]) shorts[i].clone();
					java.util.Arrays.fill(shorts[i], (short) -1);
				}
				for (int i = 0; i != bytes.length; i++) {
					bytesBefore[i] = (byte[]) bytes[i].clone();
					java.util.Arrays.fill(bytes[i], (byte) -1);
				}
				// a missing file leaves every table as it is
				w.loadBalanceData("/missing.bal");
				assertEquals(-1, GameScreen.killRewards[0]);
				w.loadBalanceData("/props.bal");
				for (int i = 0; i != shorts.length; i++) {
					assertArrayEquals(shortsBefore[i], shorts[i]);
				}
				for (int i = 0; i != bytes.length; i++) {
					assertArrayEquals(bytesBefore[i], bytes[i]);
				}
				// costTable[1] and the archer prices are checked against fixed values.
				assertArrayEquals(new short[] { 500, 1000, 2000 }, GameScreen.costTable[1]);
				// the archer prices follow the loaded price
				assertArrayEquals(new short[] { 600, 1400, 0 }, w.goldThresholds);
				assertEquals(250, GameScreen.baseReward);
			}
		});
	}

	@Test
	public void pricesGrowWithUpgradesDifficultyAndMaxHealth() throws Exception {
		onGame(new Body() {
			public void run() {
				// At difficulty 0, upgrade 0 and 1000 max HP, the upgrade costs are 750 and 1500
				// and costTable[1] starts at 500. At difficulty 1, upgrade 1 and 1600 max HP, the
				// first upgrade doubles to 1500 and costTable[1] triples to 1500, 3000, 6000. On
				// the title menu (6), currentCost is 0.
				w.menuIndex = 2;
				w.menuItems[2].selected = 1;
				w.difficulty = 0;
				w.upgradeLevel = 0;
				GameScreen.maxHealth = 1000;
				w.updateCosts();
				assertEquals(750, GameScreen.costTable[2][0]);
				assertEquals(1500, GameScreen.costTable[2][1]);
				assertEquals(500, GameScreen.costTable[1][0]);
				w.difficulty = 1;
				w.upgradeLevel = 1;
				GameScreen.maxHealth = 1600;
				w.updateCosts();
				assertEquals(1500, GameScreen.costTable[2][0]);
				assertArrayEquals(new short[] { 1500, 3000, 6000 }, GameScreen.costTable[1]);
				w.menuIndex = 6;
				w.updateCosts();
				assertEquals(0, w.currentCost);
				w.difficulty = 0;
				GameScreen.maxHealth = 1000;
				w.menuIndex = -1;
			}
		});
	}

	/** Buys option selected of store menu menu and answers whether gold was spent. */
	static boolean buy(int menu, int selected) {
		// updateCosts runs first so currentCost matches the chosen option, as it would once a key
		// has moved the highlight. A purchase shows only as a change in gold.
		w.menuIndex = menu;
		w.menuItems[menu].selected = selected;
		w.updateCosts();
		int gold = w.gold;
		w.selectMenuItem();
		return w.gold != gold;
	}

	@Test
	public void storeRefusesWhatCannotBeHeld() throws Exception {
		onGame(new Body() {
			public void run() {
				// With 100000 gold, each refusal must come from a rule and not from the price.
				w.gold = 100000;
				GameScreen.maxHealth = 2000;
				assertFalse(buy(2, 0)); // no upgrade past 2000 HP
				w.specialType = 1;
				assertFalse(buy(3, 0)); // one power at a time
				w.specialType = 0;
				assertTrue(buy(3, 0));
				w.specialCount = 0;
				w.special = 6;
				assertFalse(buy(4, 1)); // an ally is still waiting
				w.special = 0;
				assertTrue(buy(4, 1));
				assertFalse(buy(4, 2)); // one barracks purchase a night
				w.specialCount = 0;
				w.powerLevel = 3;
				assertFalse(buy(4, 3)); // no archer past the third
				w.powerLevel = 1;
				w.special = w.specialType = 0;
				GameScreen.maxHealth = 1000;
				w.menuIndex = -1;
			}
		});
	}

	@Test
	public void spawnDelayFollowsTheTenDayBlocks() throws Exception {
		// within a block, on a boss day, in the flat last block, on day 100
		final int[] days = { 15, 30, 95, 100 };
		final int[] delays = { 3400, 5000, 3000, 5000 };
		onGame(new Body() {
			public void run() {
				// dayLengths[2] is raised to 40 for this test and set back to 30 afterwards.
				w.dayLengths[2] = 40;
				for (int i = 0; i != days.length; i++) {
					GameScreen.dayNumber = days[i];
					w.setupDay();
					assertEquals("day " + days[i], delays[i], w.spawnDelay);
				}
				w.dayLengths[2] = 30;
			}
		});
	}

	@Test
	public void fixedPointAndAngleHelpers() {
		// Fixed point has 10 fraction bits (3 gives 3072), and fromFixed rounds down (-1025 gives
		// -2). sin of 90 degrees is 65534, -330 wraps to 30, scaleBySin(1000, 30) truncates to
		// 499, and interpolate(10, 20, 3, 4) gives 17 from 17.5.
		assertEquals(3072, GameTimerMath.toFixed(3));
		assertEquals(-2, GameTimerMath.fromFixed(-1025));
		assertEquals(1536, GameTimerMath.fixedMul(3072, 512));
		assertEquals(6144, GameTimerMath.fixedDiv(3072, 512));
		assertEquals(0, GameTimerMath.sin((short) 0));
		assertEquals(65534, GameTimerMath.sin((short) 90));
		assertEquals(-65534, GameTimerMath.sin((short) 270));
		assertEquals(-65534, GameTimerMath.cos((short) 0)); // heading 0 points up the screen
		assertEquals(GameTimerMath.sin((short) 30), GameTimerMath.sin((short) -330));
		assertEquals(499, GameTimerMath.scaleBySin(1000, (short) 30));
		assertEquals(10239, GameTimerMath.multiplySin(10, (short) 90));
		assertEquals(150, GameTimerMath.mirrorAngleY((short) 30));
		assertEquals(270, GameTimerMath.negateAngle((short) 90));
		assertEquals(5, GameTimerMath.octagonalNorm(4, 3));
		assertEquals(17, GameTimerMath.interpolate(10, 20, 3, 4));
	}

	@Test
	public void storyTextWrapsAtSpacesWithinTheBanner() throws Exception {
		onGame(new Body() {
			public void run() {
				w.storyIndex = 223;
				// Each line of section 223 must be narrower than the screen width less 30 and half
				// the text margin, and no line may start or end with a space. Joining the lines
				// with single spaces rebuilds the text, so nothing is dropped at a break.
				w.wrapStoryText();
				String text = GameScreen.readStoryText(223);
				int width = w.canvas.engine.source.x - 30 - w.textMargin / 2;
				assertTrue(w.lineCount > 2);
				String joined = "";
				for (int i = 0; i != w.lineCount; i++) {
					String line = w.pageLines[i];
					assertTrue(line, w.smallFont.stringWidth(line) < width);
					assertEquals(line.trim(), line);
					joined += (i > 0 ? " " : "") + line;
				}
				assertEquals(text, joined);
			}
		});
	}

	@Test
	public void unitsThatFallOrLeaveAreCounted() throws Exception {
		onGame(new Body() {
			public void run() {
				// each lethal hit on the player's tower takes an archer, down to the last
				Unit tower = GameScreen.units[0];
				// powerLevel 3 with the tower at 1 HP: three lethal hits bring powerLevel down to
				// 1, and the tower still has hit points afterwards.
				w.powerLevel = 3;
				tower.hitPoints = 1;
				for (int hit = 0; hit != 3; hit++) {
					tower.takeDamage(1);
				}
				assertEquals(1, w.powerLevel);
				assertTrue(tower.hitPoints > 0);
				// an ally that walks off the left edge leaves the count of allies
				Unit ally = GameScreen.units[9];
				// allyCount is read before setKind, and it must match again after one update has
				// carried the ally off the left edge.
				int allies = w.allyCount;
				ally.setKind(8);
				ally.setWorldPos(-100, ally.screenPos.y);
				ally.update();
				assertFalse(ally.active);
				assertEquals(allies, w.allyCount);
			}
		});
	}

	@Test
	public void arrowsStrikeOnlyTheOtherSide() throws Exception {
		onGame(new Body() {
			public void run() {
				Unit enemy = GameScreen.units[1];
				Unit ally = GameScreen.units[9];
				enemy.setKind(1);
				ally.setKind(7);
				LineArt arrow = w.arrows[0];
				// Arrow 0 is placed 1024 above each target and runs afterUpdate once. A player
				// arrow takes 1 HP from the enemy but not from the ally (kind 7), and an enemy
				// arrow does the reverse.
				boolean[] playerArrow = { true, true, false, false };
				Unit[] targets = { ally, enemy, enemy, ally };
				int[] damage = { 0, 1, 0, 1 };
				for (int i = 0; i != targets.length; i++) {
					int before = targets[i].hitPoints;
					arrow.friendly = playerArrow[i];
					arrow.setup(targets[i].position, 0, 0);
					arrow.setScreenPos(targets[i].position.x, targets[i].position.y - 1024);
					arrow.afterUpdate();
					assertEquals(i + ": ", before - damage[i], targets[i].hitPoints);
				}
			}
		});
	}
}
