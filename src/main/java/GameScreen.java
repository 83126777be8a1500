import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Linked to its canvas both ways: the constructor stores canvas here and sets canvas.world to this
 * instance, and update and updateSky read lastEventTime, elapsedTime and timeScale back through
 * canvas.world.
 */
class GameScreen {

	/**
	 * While zero, drawCutscene returns at once and update, spawnEnemies and handleSelect behave
	 * normally; any other value is read as the gameTime at which the ending began, and every
	 * ending phase is timed from it.
	 */
	static long endingStartTime = 0L;

	/**
	 * Gold doubles as the score: recordScore stores it in highScores, and every shop purchase
	 * checks it against the price before deducting.
	 */
	int gold;

	/**
	 * Capped at maxHealth by addHealth and by repairs; takeDamage pins it at 0 and sets defeated
	 * the first time it falls to zero or below.
	 */
	static int baseHealth;

	/**
	 * Starts at 1000 and grows by 50 or 100 per upgrade, up to 2000; updateCosts compares it with
	 * upgradeCosts to count repair price steps.
	 */
	static int maxHealth;

	/**
	 * Overwritten from the engine's totalElapsed at the top of every update, so the shifts
	 * setupDay makes to it last only until the next frame.
	 */
	static int gameTime;

	int spawnCount; // number of units spawned so far

	int enemyCount;

	/**
	 * Length of a day in elapsedTime milliseconds: once elapsedTime reaches it, the next event
	 * check calls startNight, and updateSky sweeps the sun angle through 135 over this span.
	 */
	final int timeScale = 80000;

	int skyIndex; // index of current color to transition from

	/**
	 * Zero means no colour blend is running; updateSky counts it up by one per frame from 1 and
	 * sets it back to zero when it reaches 170.
	 */
	int skyTransition;

	/**
	 * RGB rows: updateSky blends among the first four, cycling 0 to 3, and adds bonusLevel, which
	 * is 4 on every tenth day, to use the second four instead.
	 */
	final short skyColors[][] = { { 238, 170, 91 }, { 0, 151, 255 }, { 26, 62, 143 }, { 183, 19, 19 }, { 238, 170, 91 },
			{ 255, 151, 0 }, { 143, 62, 26 }, { 183, 19, 19 }, };

	GameCanvas canvas;

	/**
	 * Fixed pool of maxArrows arrows; spawnArrow and the raining-arrows special take the first
	 * inactive entry, and nothing spawns while all are active.
	 */
	LineArt[] arrows;

	/**
	 * Only one enemy projectile exists; spawnProjectile refuses to launch while it is active.
	 */
	Sprite projectile;

	/**
	 * Slot 0 holds the player's tower (kind 9), the last slot the allied unit, and the slots
	 * between are enemies.
	 */
	static Unit[] units;

	Point sunPosition;

	/**
	 * Three cloud positions in fixed point; resetSky places them and updateSky drifts and wraps
	 * them.
	 */
	Point[] clouds;

	/**
	 * Milliseconds since lastEventTime, refreshed each update; it ends the day at timeScale,
	 * places the sun, delays the boss spawn and times the tutorial steps.
	 */
	int elapsedTime;

	/**
	 * resetTimers sets this 20000 ms before the current time, less any extra delay, so elapsedTime
	 * restarts at 20000; updateTutorial subtracts that 20000 again when timing its steps.
	 */
	int lastEventTime;

	int nextEventTime; // time at which the sky starts its next transition

	int lastSpawn;

	int nextSpawnTime; // time at which next unit is spawned

	boolean waiting;

	int allyCount;

	/** fixed point cursor position */
	int cursorX;

	int cursorY;

	int cursorSpeed; // horizontal speed of cursor

	/**
	 * Barracks purchases store selected + 6, giving 6, 7 or 8; zero means nothing pending, and
	 * deployAlly turns the value into a unit and clears it.
	 */
	int special; // pending allied unit type

	/**
	 * Holds the absolute gameTime at which the active special ends, not a remaining time;
	 * activateSpecial and tutorial step 20 set it, and update compares it with gameTime each
	 * frame.
	 */
	int specialDuration; // time until special expires

	boolean specialActive; // whether special is active

	/**
	 * 0 means no special is held; 1 to 4 follow the order of the power-up menu, and update resets
	 * it to 0 when the special expires, so each purchase is used once.
	 */
	int specialType; // currently bought special power

	/**
	 * Absolute gameTime of the next raining arrow; update moves it on by 120 ms for each arrow.
	 */
	int specialTimer; // timer for raining arrows

	/**
	 * Non-zero after a barracks purchase, which blocks a second purchase until startNight clears
	 * it.
	 */
	int specialCount; // number of barracks purchases this night

	/**
	 * Engine time 2000 ms after the castle fell; update calls finishDay once gameTime passes it,
	 * leaving the Game Over text on screen until then.
	 */
	int bannerEnd;

	int allySlot;

	/**
	 * Set by the store's Done option; after the save it makes update call setupDay for the next
	 * day, while a false value sends update to finishDay instead. setupDay clears it.
	 */
	static boolean nextDayRequested = false;

	Font smallFont;

	Font largeFont;

	Point gravity = new Point();

	Image[] unitImages;

	Image specialImage;

	Image backgroundImage;

	Image[] powerImages; // images of special power ups

	Image facesImage;

	Image cursorImage;

	/**
	 * Holds at most one player: playMidi stops the previous track before creating the next.
	 */
	static Player musicPlayer;

	/**
	 * Saved and restored with the game record and toggled in the Options menu; the constructor
	 * forces it off when the media API is missing.
	 */
	static boolean soundOn = true;

	/**
	 * Set by the constructor's probe for the media Player class; playMidi and stopMusic do nothing
	 * while it is false.
	 */
	static boolean soundSupported = false;

	/**
	 * Entry n is added to tutorialTime after tutorial step n runs, in units of 100 ms of
	 * elapsedTime; step 0 fires once elapsedTime passes 20000, and step 1 fires 40 units, or 4000
	 * ms, later.
	 */
	final byte stepDelays[] = { 40, 40, 5, 20, 10, 60, 60, 40, 10, 10, 40, 20, 10, 40, 40, 10, 40, 90, 40, 10, 10, 20,
			60, 30, 10, 10 };

	/**
	 * Compared as 100 * tutorialTime against elapsedTime - 20000; both tutorial entry points in
	 * selectMenuItem reset it to 0.
	 */
	int tutorialTime = stepDelays[0]; // time at which next tutorial action fires

	int tutorialStep; // current tutorial action

	/**
	 * Next enemy slot used by tutorial steps 3 and 4, which spawn into slots 1 and 2.
	 */
	int tutorialSlot;

	/**
	 * paint clears the whole screen and redraws the HUD only while this is true, then clears it;
	 * addGold, takeDamage, addHealth and menu changes set it.
	 */
	boolean needsRedraw;

	/**
	 * Replaced by the first nine values of the balance file; the built-in values remain if that
	 * file cannot be read.
	 */
	static short killRewards[] = { 10, 15, 25, 30, 35, 120, 0, 0, 0 };

	/**
	 * One row per difficulty, indexed by the difficulty field (0 rookie, 1 veteran);
	 * loadBalanceData overwrites all twelve values.
	 */
	static short strikeDamage[][] = { { 5, 10, 12, 0, 20, 20 }, // rookie stats
			{ 10, 15, 20, 0, 40, 15 }, // veteran stats
	};

	/**
	 * Ten hit-point values per difficulty row; loadBalanceData reads both rows as bytes.
	 */
	static byte unitHitPoints[][] = { { 1, 3, 2, 1, 2, 25, 1, 1, 1, 3 }, // rookie mode
			{ 1, 4, 4, 2, 3, 50, 1, 1, 1, 3 }, // veteran mode
	};

	static byte unitSpeeds[] = { 10, 7, 15, 10, 10, 10, 10, 10, 15 };

	static short strikeDelays[] = { 1, 2, 2, 2, 2, 5 };

	static byte rangePercents[] = { 0, 0, 0, 90, 80, 75 };

	static short fireDelays[] = { 0, 0, 0, 2, 4, 3 };

	final static byte shiftTable[] = { 0, 0, 0, 11, 5, 11 };

	final static byte yShiftTable[] = { 0, 0, 0, -18, -12, -30 };

	final static byte unitWeights[] = { 1, 2, 3, 3, 3, 3 };

	static final String storyFile = "/siege.tome";

	static String storyText = "";

	/**
	 * paint uses entry 6 as the width of each cursor animation frame.
	 */
	static final byte frameWidths[] = {
			24, 39, 32, 19, 23, 39,
			42, 21, 35, 21
	};

	/**
	 * Per-kind spawn limit checked against unitCounts in spawnEnemies; a kind at its cap is
	 * swapped for a random kind 0 to 2, and that replacement is not checked again.
	 */
	final byte unitCaps[] = {
			9, 9, 9, 1, 1, 1,
			1, 1, 1
	};

	final static int lastDayLimit = 30;

	/**
	 * These are maxHealth levels, not prices: updateCosts counts how many the current maximum
	 * exceeds and adds one repair price step per level passed.
	 */
	static short upgradeCosts[] = { 1300, 1500, 1700, 2000 };

	/**
	 * Repair price step per level passed, one value per difficulty.
	 */
	static short repairCosts[] = { 150, 500 };

	/**
	 * Added once per upgrade level in the upgrade price, then multiplied by difficulty + 1.
	 */
	static short baseReward = 250;

	/**
	 * Base upgrade prices; loadBalanceData copies them from the upgrade row of costTable.
	 */
	static short[] towerCosts = { 600, 1200 };

	/**
	 * Each row lists ten unit kinds, and spawnEnemies picks a column with a random 0 to 9, so
	 * repeated kinds set the odds; row 1, for example, yields kind 1 with a chance of 2 in 10.
	 * loadBalanceData rebuilds every row from run lengths.
	 */
	byte[][] spawnPatterns = {
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 1, 1 },
			{ 0, 0, 0, 0, 0, 0, 1, 1, 2, 2 },
			{ 0, 0, 0, 0, 1, 1, 2, 2, 3, 3 },
			{ 0, 0, 0, 0, 1, 1, 2, 2, 3, 4 },
			{ 0, 1, 2, 2, 2, 2, 2, 2, 2, 2 },
			{ 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 },
			{ 0, 1, 2, 3, 3, 3, 3, 3, 3, 3 },
			{ 0, 1, 1, 1, 1, 1, 1, 1, 1, 2 },
			{ 0, 0, 1, 2, 4, 4, 4, 4, 4, 4 },
	};

	// spawn pattern index for each day
	byte waveSequence[] = {
			0, 0, 1, 1, 5, 2, 3, 3, 3, 0,
			3, 4, 4, 4, 5, 4, 4, 4, 4, 1,
			4, 4, 4, 4, 5, 4, 4, 4, 4, 2,
			4, 4, 4, 4, 5, 4, 4, 4, 4, 3,
			4, 4, 4, 4, 4, 5, 4, 4, 4, 4,
			4, 4, 4, 4, 5, 4, 4, 4, 4, 4,
			4, 4, 6, 4, 4, 7, 4, 4, 4, 4,
			4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
			4, 4, 4, 4, 5, 4, 4, 4, 4, 4,
			4, 8, 4, 4, 5, 4, 6, 4, 4, 4
	};

	/**
	 * Only the length is read: loadBalanceData skips length - 2, that is 32, bytes of the balance
	 * file.
	 */
	short[] timeSteps = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 15, 20, 25, 30, 35, 37, 40, 46, 50, 60, 66, 69, 70, 77, 85, 92, 95, 97, 99, 100, 101, 9999 };

	/**
	 * Spawn delay in tenths of a second: the first ten entries apply to the blocks of ten days and
	 * the last to every tenth, boss, day; setupDay interpolates between them and multiplies by
	 * 100.
	 */
	byte[] dayLengths = { 30,
			30,
			30,
			30,
			30,
			30,
			30,
			30,
			30,
			30,
			50, // every 10th day
	};

	/**
	 * Menu 6 is the main menu; a loop count of -1 makes the theme repeat until it is stopped.
	 */
	void returnToTitle() {
		menuIndex = 6;
		menuActive = false;
		canvas.phase = 0;
		canvas.engine.resume();
		playMidi("/music/theme.mid", -1);
	}

	/**
	 * Records the score before unloadBattle runs, and writes the high-score store only when
	 * recordScore placed the day in the table.
	 */
	void finishDay() {
		returnToTitle();
		if (recordScore() >= 0)
			syncHighScores(false);
		unloadBattle();
		dayOver = false;
	}

	/**
	 * Images, clouds and unit pools must exist before setupDay resets the sky and clouds, hence
	 * this order. Arrows per shot then follow the day: 1 on day 1, 2 from day 2 and 3 from day 15.
	 */
	void startBattle(int day) {
		loadResources();
		createUnits();
		resetBattle(day);
		storyIndex = 0;
		// Skips every slide of earlier days so the story resumes at this day's first slide;
		// setupDay computes the same value again at its end.
		storyIndex = countSlidesBefore(dayNumber);
		setupDay();
		menuActive = true;

		if (day > 1) { // second shot for 2+ days after first
			powerLevel = 2;
		}

		if (day >= 15) {
			powerLevel = 3;
		}
	}

	/**
	 * Resets a new game's state for the given day; powerLevel and health return to their starting
	 * values, and startBattle raises powerLevel afterwards.
	 */
	void resetBattle(int day) {
		loadRequested = false;
		gold = 0;
		maxHealth = 1000;
		baseHealth = 1000;
		dayNumber = day;
		waiting = true;
		defeated = false;
		specialActive = false;
		specialType = 0;
		special = 0;
		powerLevel = 1;
		upgradeLevel = 0;
		storyActive = false;
		battleActive = false;
	}

	void nextDay() {
		dayNumber++;
		setupDay();
	}

	// delay between enemy spawns
	int spawnDelay;

	// number of allied units deployed
	int attackCount;

	int wavesSpawned;

	void setupDay() {

		// Past day 100 no day is set up and the game returns to the title.
		if (dayNumber > 100) {
			returnToTitle();
			return;
		}

		// game is paused until shop, etc.
		canvas.engine.running = false;

		needsRedraw = true;

		// Spawn caps start fresh each day.
		for (int i = 0; i != unitCounts.length; i++) {
			unitCounts[i] = 0;
		}

		// set times at which events take place
		resetTimers(0);

		resetSky();

		// Overrides the one-second delay resetTimers just set and holds spawns back; updateStory
		// calls resetTimers again when the day's story ends, and that call sets the real first
		// spawn time.
		nextSpawnTime = gameTime + 100000;

		// spawn delay is interpolated between the values for each block of ten days
		int i = dayNumber / 10;
		// Example: day 25 reads block 2 and moves towards block 3 by (5 - 1) / 10 of the
		// difference; with every built-in block at 30 the delay stays 30, or 3000 ms after
		// scaling.
		byte startLength = dayLengths[i];
		byte endLength;
		// Reached only on day 100, block 10, which uses the last entry directly; the boss check
		// below gives the same result.
		if (i + 1 == dayLengths.length) {
			spawnDelay = startLength; // day 100
		} else {
			endLength = dayLengths[i + 1];
			// For days 90 to 99 the following entry is the boss value, so their delay stays at the
			// block 9 value instead of blending towards it.
			if (i + 1 == dayLengths.length - 1) {
				endLength = dayLengths[i]; // days 90-99
			}

			// interpolate linearly for other days
			spawnDelay = startLength + ((((dayNumber % 10) - 1) * (endLength - startLength)) / 10);
		}

		// every 10th day is a boss level
		if (dayNumber % 10 == 0) {
			// Every tenth day uses the boss delay from the final entry, whatever its block.
			spawnDelay = dayLengths[dayLengths.length - 1];
		}

		spawnDelay *= 100;

		// two second delay
		gameTime += 2000;
		if (soundOn) {
			gameTime += 1000;
		}
		// gameTime is shifted by 2000 ms, or 3000 with sound, so that counted from the real time G
		// the story starts at G + 6000 and the day banner lasts until G + 4000, each 1000 ms later
		// with sound on; update reloads gameTime on the next frame.
		scheduleStory();

		dayEndTime = gameTime + 2000;
		gameTime -= 2000;

		dayOver = false;
		enemyCount = 0;
		allyCount = 0;
		spawnCount = 0;
		attackCount = 0;
		// -1 puts input into play mode rather than a menu.
		menuIndex = -1;
		animateCursor = false;

		// bonus round every 10th day
		bossWave = dayNumber % 10 == 0;
		// The boss flag lets spawnEnemies send the boss once; bonusLevel 4 selects the second half
		// of skyColors.
		if (bossWave) {
			bonusLevel = 4;
		} else {
			bonusLevel = 0;
		}

		screenShake = 0;

		// unpause game
		canvas.engine.running = true;

		// While this is false, a later save from the confirm menu leads update to finishDay rather
		// than to another day.
		nextDayRequested = false;

		if (!inPrologue)
			playMidi("/music/day.mid", 1);
		endingStartTime = 0L;
		prologueStart = 0L;
		// Recomputed after the sky and timers are set; countSlidesBefore(d) sums the slide counts
		// of days 1 to d - 1.
		storyIndex = countSlidesBefore(dayNumber);
	}

	// the day is over - all units are freed and the castle
	// may be managed using the shop
	void startNight() {
		// Night only begins for a castle still standing; a fallen one is left to the defeat banner
		// and finishDay.
		endingStartTime = 0L;

		if (baseHealth > 0) { // still alive?
			dayOver = true;
			wavesSpawned = 0;
			// Menu 0 is the store, opened on its first option.
			menuIndex = 0;

			menuItems[0].selected = 0;

			specialCount = 0;
			cursorShown = false;
			needsRedraw = true;

			battleActive = false;
		} else {
			return;
		}

		// reset shop cost
		currentCost = 0;
		// Picks the next extra-archer price from goldThresholds by how many archers remain: with a
		// maxLevel of 3, powerLevel 1 gives index 0, 2 gives index 1, and 3 gives index 2, the
		// zero entry.
		costTable[4][3] = goldThresholds[powerLevel + (2 - canvas.midlet.display.maxLevel)];

		for (int i = 0; i != maxArrows; i++) {
			arrows[i].active = false;
		}

		// Clears enemies and the ally but starts at 1, so the tower in slot 0 stays active.
		for (int i = 1; i != canvas.midlet.display.unitSlots; i++) {
			units[i].active = false;
		}

		// Night music is skipped while the credits run, which creditIndex >= 0 marks.
		projectile.active = false;

		// don't play sounds if credits running
		if (creditIndex < 0)
			playMidi("/music/night.mid", 1);
	}

	void addGold(int amount) {
		gold += amount;
		needsRedraw = true;
	}

	void takeDamage(int damage) {
		needsRedraw = true;
		if (baseHealth > 0) {

			baseHealth -= damage;

			// Example: 200 damage vibrates at strength 100 for 50; both values are capped at those
			// numbers whatever the damage.
			int amount = damage / 2;
			if (amount > 100)
				amount = 100;
			int duration = damage / 4;
			if (duration > 50)
				duration = 50;

			canvas.midlet.display.vibrate(amount, duration, gameTime);

			// The defeated flag makes this branch run once, even if more damage arrives before
			// finishDay.
			if (baseHealth <= 0 && !defeated) {
				// game is over
				baseHealth = 0;
				defeated = true;
				bannerEnd = canvas.engine.totalElapsed + 2000;
				battleActive = false;
			}
		}
	}

	/**
	 * Only the upper bound is enforced here.
	 */
	void addHealth(int change) {
		baseHealth += change;
		if (baseHealth > maxHealth)
			baseHealth = maxHealth;

		needsRedraw = true;
	}

	/** screen shake amount */
	static int screenShake;

	/**
	 * In play, sends the cursor left at twice the normal rate until update bounces it off an edge;
	 * on menu 7 with the day option selected, steps the start day back one threshold.
	 */
	void handleLeft() {
		if (menuIndex == -1) {
			if (battleActive)
				cursorSpeed = -(canvas.midlet.display.cursorRate * 2);
		} else {
			// scroll back through the start days
			if (menuItems[menuIndex].selected == 1) {
				if (menuItems[menuIndex].scroll > 0) {
					if (menuIndex == 7) { // just for day screen
						menuItems[menuIndex].scroll--;
						refreshDayOption();
					}
				}
			}
		}
	}

	/**
	 * Scrolling stops at length - 2 so refreshDayOption can still read the entry after the current
	 * one; on the day menu, a step to a day beyond the best day reached, highScoreDays[0], is
	 * undone.
	 */
	void handleRight() {
		if (menuIndex == -1) {
			if (battleActive)
				cursorSpeed = canvas.midlet.display.cursorRate * 2;
		} else {
			// scroll forward through the start days
			if (menuItems[menuIndex].selected == 1) {
				// make sure we don't go above the # of scoreThresholds
				if (menuItems[menuIndex].scroll < scoreThresholds.length - 2) {
					menuItems[menuIndex].scroll++;
				}

				if (menuIndex == 7) { // just for day screen
					if (menuItems[menuIndex].selected == 1) {
						// don't allow days not yet reached
						if (scoreThresholds[menuItems[menuIndex].scroll] > highScoreDays[0]) {
							menuItems[menuIndex].scroll--;
						}

						refreshDayOption();
					}
				}
			}
		}
	}

	/**
	 * Shows an arrow only on each side where scrolling is possible; scroll 2 with a best day of 30
	 * gives "<  Day 15  >". It then tries to load the saved game, which also copies the saved
	 * fields into this screen, and adds a third option naming the saved day only when that load
	 * succeeds.
	 */
	void refreshDayOption() {
		String prev = "   "; // prev/next arrows
		String next = "   ";
		int scroll = menuItems[7].scroll;

		if (scroll > 0)
			prev = "<  ";
		if (scoreThresholds[scroll + 1] > highScoreDays[0]) {
			next = "   ";
		} else {
			next = "  >";
		}

		// now set up text label
		String selection = dayPrefix + scoreThresholds[scroll];

		// update menu just for this one item
		menuItems[7].options[1] = prev + selection + next;
		if (!saveOrLoadGame(false)) {
			menuItems[7].count = 2;
		} else {
			menuItems[7].count = 3;
			menuItems[7].options[2] = savedGameText + dayNumber;
		}
	}

	void onPause() {
	}

	void handleDown() {
		if (menuIndex >= 0) {
			menuItems[menuIndex].selectNext();
			updateCosts();
		}
	}

	/**
	 * The tower fires only once the battle is live and 500 ms have passed since storyEndTime; in
	 * the tutorial, updateTutorial fires for the player.
	 */
	void fireArrows() {
		if (!tutorialMode) {
			if (battleActive && gameTime > storyEndTime + 500) {
				units[0].fire();
			} else {
				if (storyActive) {
				}
			}
		}
	}

	/**
	 * The up key doubles as fire during play and moves the selection in menus.
	 */
	void handleUp() {
		if (!tutorialMode) {
			if (menuIndex >= 0) {
				menuItems[menuIndex].selectPrevious();
				updateCosts();
			} else {
				fireArrows();
			}
		}
	}

	/**
	 * Back is ignored while the tutorial or prologue runs; in play it opens the pause menu.
	 */
	void handleBack() {
		if (!tutorialMode && !inPrologue) {
			// either go back a menu option or pause
			if (menuIndex >= 0) {
				backMenu();
			} else {
				openMenu(false);
			}
		}
	}

	void handleSelect() {

		// During the prologue, moving its start 40000 ms back makes the scroll value (time >> 7)
		// at least 312, past the 250 that ends it on the next draw.
		if (prologueStart != 0L) // fast forward
			prologueStart = gameTime - 40000;
		if (!tutorialMode && !inPrologue) {
			// select menu option or pause
			if (menuIndex >= 0) {
				selectMenuItem();
			} else {
				// Pausing is refused during the ending sequence.
				if (endingStartTime == 0L) {
					openMenu(true);
				}
			}
		}
	}

	void openMenu(boolean fired) {
		// Only pauses an engine that is running; menu 11 is the pause menu.
		if (!canvas.engine.paused) {
			canvas.engine.pause();
			menuIndex = 11; // pause menu
		}
	}

	void deployAlly() {
		if (!tutorialMode) {
			if (battleActive) {
				// The ally always goes into the last unit slot, and only when that slot is free;
				// otherwise the purchase stays pending.
				if (special > 0) {
					// deploy the bought allied unit
					int index = canvas.midlet.display.unitSlots - 1;
					if (!units[index].active) {
						units[index].setKind(special);
						allySlot = index;
						attackCount++;

						// cancel special, which has been used
						special = 0;
					}
				}
			}
		}
	}

	/**
	 * Activates the current pending special power up.
	 */
	void activateSpecial() {
		// Durations from now: type 1 lasts 12000 ms, type 2 4600 ms, type 3 10000 ms with its
		// first arrow after 100 ms, and type 4 heals 500 at once and shows for 2000 ms. No special
		// restarts while one is active, and other types do nothing.
		if (battleActive) {
			if (!specialActive) {

				switch (specialType) {
				case 1:
					specialDuration = gameTime + 7000 + 5000;
					specialActive = true;
					break;
				case 2:
					specialDuration = gameTime + 4600;
					specialActive = true;
					break;
				case 3:
					specialDuration = gameTime + 10000;
					specialTimer = gameTime + 100;
					specialActive = true;
					break;
				case 4:
					addHealth(500);
					specialDuration = gameTime + 2000;
					specialActive = true;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Row index equals menuIndex; the constructor wraps each row in an OptionPicker, and
	 * refreshDayOption and the options menu rewrite some labels at run time.
	 */
	static final String menuLabels[][] = {
			// 0: base location
			{ "Repair", "Upgrade", "Armoury", "Barracks", "Done" },

			// 1: repairs
			{ "Repair 100hp", "Repair 500hp", "Repair 1000hp" },

			// 2: upgrades
			{ "Extra 50hp", "Extra 100hp" },

			// 3: powerups
			{ "True shot", "Exploding arrows", "Raining arrows", "God Heal" },

			// 4: unit selection
			{ "Sapper", "Footman", "Knight", "Archer (adds arrow)" },

			// 5: quit game
			{ "No", "Yes" },

			// 6: main menu
			{ "Play", "Controls", "High scores", "Credits", "Options" },

			// 7: new game
			{ "New Game", "  Day 1 >", "" },

			// 8: controls
			{ "5 to fire arrows", "4/6 moves Left/Right", "(Soft Keys) to Pause", "2 deploys special unit",
					"8 uses special ability" },

			// 9: credits
			new String[] {},

			// 10: high scores
			{ "", "", "", "", "" },

			// 11: pause menu
			new String[] {},

			// 12: are you sure ?
			new String[] {},

			// 13: new game
			{ "Tutorial", "Rookie", "Veteran" },

			// 14: options
			{ "Sound" } };

	void updateCosts() {
		// refresh unit costs, etc.
		if (menuIndex < 5 && menuIndex >= 0) { // Store menu
			// Shop menus 0 to 4 show the price of the highlighted option; every other menu shows
			// none.
			currentCost = costTable[menuIndex][menuItems[menuIndex].selected];
		} else {
			currentCost = 0;
		}

		// calculate upgrade prices
		costTable[2][0] = (short) (towerCosts[0] + (baseReward * (upgradeLevel + 1)) * (difficulty + 1));
		// Example with the built-in values: a rookie at upgrade level 0 pays 600 + 250 × 1 × 1 =
		// 850 for +50 and 1700 for +100, while a veteran pays 600 + 250 × 2 = 1100 for +50.
		costTable[2][1] = (short) (costTable[2][0] * 2);

		// calculate repair prices
		int upgradeCount = 0;
		for (int i = 0; i != 4; i++) {
			if (maxHealth > upgradeCosts[i]) {
				upgradeCount++;
			}
		}

		// Example: a rookie whose maxHealth is 1600 has passed two levels, 1300 and 1500, so 500 +
		// 150 × 2 = 800 buys 100 hp, 1600 buys 500 and 3200 buys 1000.
		costTable[1][0] = (short) (500 + (repairCosts[difficulty] * upgradeCount));
		costTable[1][1] = (short) (costTable[1][0] * 2);
		costTable[1][2] = (short) (costTable[1][1] * 2);
	}

	/**
	 * Acts on the highlighted option of the current menu, mostly by changing menuIndex or setting
	 * flags that update handles; purchases check gold first and vibrate when refused.
	 */
	void selectMenuItem() {
		int selected = menuItems[menuIndex].selected;
		int previousMenu = menuIndex;

		switch (menuIndex) {
		case 0: // base menu
			switch (selected) {
			case 0: // repairs
			case 1: // upgrades
			case 2: // armoury
			case 3: // barracks
				// Store options 0 to 3 open menus 1 to 4.
				menuIndex = selected + 1;
				break;
			case 4: // done with base menu
				// Done advances the day and asks update to save; update then sees nextDayRequested
				// and calls setupDay. On day 100 the game returns to the title instead.
				if (dayNumber < 100) {
					dayNumber++;
					nextDayRequested = true;
					saveRequested = true;
					menuIndex = -1;
				} else
					returnToTitle();
				break;
			default:
				break;
			}

			break;
		case 1: // repairs
			short repairAmounts[] = { 100, 500, 1000 };

			// A repair needs both the price and missing health; the result is clamped to
			// maxHealth.
			if (gold >= costTable[menuIndex][selected] && baseHealth < maxHealth) {
				baseHealth += repairAmounts[selected];
				if (baseHealth > maxHealth)
					baseHealth = maxHealth;
				gold -= costTable[menuIndex][selected];
			} else {
				// vibrate to indicate invalid selection
				canvas.midlet.display.vibrate(50, 50, gameTime);
			}
			break;
		case 2: // upgrades
		{
			short upgradeAmounts[] = { 50, 100 };

			if (selected < upgradeAmounts.length) {
				// Upgrades stop once maxHealth reaches 2000; a castle at full health is raised
				// along with its maximum, so it stays full.
				if (gold >= costTable[menuIndex][selected] && maxHealth < 2000) {

					// a fully repaired castle stays fully repaired
					if (baseHealth == maxHealth) {
						baseHealth += upgradeAmounts[selected];
					}
					maxHealth += upgradeAmounts[selected];
					if (maxHealth > 2000) {
						maxHealth = 2000;
					}

					gold -= costTable[menuIndex][selected];
					upgradeLevel++;
					// Reprices at once, since the upgrade price depends on upgradeLevel.
					updateCosts();
				} else {
					canvas.midlet.display.vibrate(50, 50, gameTime);
				}
			}
		}
			break;
		case 3: // special powers
			// Only one special may be held at a time; after a purchase, nextMenu returns to the
			// store.
			if (gold >= costTable[menuIndex][selected] && specialType == 0) { // cannot be reselected
				specialType = selected + 1; // set up special type
				gold -= costTable[menuIndex][selected];
				// return to base menu
				menuIndex = nextMenu[menuIndex];
			} else {
				// vibrate to indicate invalid selection
				canvas.midlet.display.vibrate(50, 50, gameTime);
			}
			break;
		case 4: // barracks
		{
			boolean selectedItem = false;
			// One barracks purchase per night, paid with currentCost, which updateCosts set from
			// the highlighted option. Options 0 to 2 queue an ally only when none is pending;
			// option 3 adds an arrow per shot until maxLevel and reprices the next archer.
			if (gold >= currentCost && specialCount == 0) {
				if (selected < 3) { // select soldier to appear
					if (special == 0) {
						// set up unit to appear
						selectedItem = true;
						special = selected + 6;
					}
				} else if (powerLevel < canvas.midlet.display.maxLevel) {
					// extra archer adds an arrow
					powerLevel++;
					costTable[4][3] = goldThresholds[powerLevel + (2 - canvas.midlet.display.maxLevel)];
					selectedItem = true;
				}
			}

			if (selectedItem) {
				specialCount++;
				gold -= currentCost;
				menuIndex = nextMenu[menuIndex];
			} else {
				// vibrate to indicate invalid selection
				canvas.midlet.display.vibrate(50, 50, gameTime);
			}
		}
			break;
		case 5: // quit game yes/no ?
			// No resumes play; Yes clears waiting and quits through the canvas.
			if (selected == 0) {
				// continue playing
				canvas.engine.resume();
				menuIndex = -1;
			} else {
				// return to the main menu
				waiting = false;
				canvas.quit();
			}
			break;
		case 6: // main menu
			switch (selected) {
			case 0: // new game
				// Menu 7 lists new game, a start day and possibly a saved game; refreshDayOption
				// fills in its labels.
				menuIndex = 7;
				menuItems[menuIndex].selected = 0;
				refreshDayOption();
				break;
			case 1: // controls
				menuIndex = 8;
				break;
			case 2: // highscores
				highScoresShown = true;
				menuIndex = 10;
				break;
			case 3: // credits
				// The credits start with the first page panning in from the full offset.
				creditScroll = creditMaxScroll;
				creditDirection = 1;
				creditIndex = 0;
				lastSwitchTime = gameTime;
				menuIndex = 9;
				break;
			case 4: // options
				menuIndex = 14;
				break;
			default:
				break;
			}
			break;
		case 7: // new game - select a day or new/continue game
			// Option 1 starts the chosen day at veteran difficulty and option 2 continues the
			// saved game; either way update starts the battle on its next frame.
			pendingMenuAction = 0;
			switch (selected) {
			case 0: // 'new game' option
				menuIndex = 13;
				break;
			case 1:
				difficulty = 1;
				pendingMenuAction = scoreThresholds[menuItems[menuIndex].scroll]; // start specified day
				// Starting on day 1 plays the prologue first.
				if (pendingMenuAction == 1) {
					System.out.println("show intro, menu 7");
					inPrologue = true;
				}
				break;
			case 2:
				pendingMenuAction = 1; // continue saved game
				break;
			default:
				break;
			}

			if (pendingMenuAction > 0) {
				menuIndex = -1;
				canvas.phase = 0;
				canvas.loaded = true;
				loadRequested = true;
			}
			break;
		case 8: // start new game at tutorial
			// Selecting on the controls screen starts the tutorial at rookie difficulty.
			lastEventTime = gameTime;
			tutorialMode = true;
			tutorialStep = 0;
			tutorialTime = 0;
			difficulty = 0;
			pendingMenuAction = 1;
			canvas.phase = 0;
			canvas.loaded = true;
			loadRequested = true;
			menuIndex = -1;
			inPrologue = true;
			break;
		case 9: // credits
			menuIndex = 6;
			creditIndex = -1;
			canvas.phase = 0;
			menuActive = false;
			dayOver = false;
			playMidi("/music/theme.mid", -1);
			break;
		case 10: // high scores
			highScoresShown = false;
			menuIndex = nextMenu[menuIndex];
			break;
		case 11: // pause menu
			menuIndex = -1;
			canvas.engine.resume();
			break;
		case 12: // are you sure menu
			menuIndex = -1;
			// Outside a game the application restarts. At night the day advances and is saved, and
			// because nextDayRequested is false, update then ends the game through finishDay.
			// During a day the game ends at once.
			if (!menuActive) { // return to title screen
				canvas.midlet.restart();
			} else {
				if (dayOver) {
					dayNumber++;
					saveRequested = true;
				} else {
					finishDay();
				}
			}
			break;
		case 13: // play a new game
			switch (selected) {
			// The tutorial falls through to the rookie case for its difficulty and start day.
			case 0: // tutorial
				lastEventTime = gameTime;
				tutorialMode = true;
				tutorialStep = 0;
				tutorialTime = 0;
			case 1: // rookie mode
				difficulty = 0;
				pendingMenuAction = 1;
				break;
			case 2: // veteran mode
				difficulty = 1;
				pendingMenuAction = 1;
				break;
			default:
				break;
			}
			canvas.phase = 0;
			canvas.loaded = true;
			loadRequested = true;
			menuIndex = -1;
			System.out.println("show intro, menu 13");
			inPrologue = true;
			break;
		case 14: // sound menu
			if (soundSupported) {
				// The setting is saved with the saved game, so that game is loaded first and kept;
				// with none, a new game's day 1 is saved, not the state of a game just played.
				if (!saveOrLoadGame(false))
					resetBattle(1);
				// The flipped flag is written by the save below, together with the game fields
				// just loaded or reset.
				soundOn = !soundOn;
				if (!soundOn)
					stopMusic();
				else
					playMidi("/music/theme.mid", -1);
				menuItems[14].options[0] = "Sound " + (soundOn ? "on" : "off");
				// save out our new settings
				saveOrLoadGame(true);
			}
			break;
		default:
			break;
		}

		// Any menu still shown is redrawn with fresh prices; entering the main menu from outside a
		// game also resets canvas.phase.
		if (menuIndex >= 0) {
			if (previousMenu != menuIndex && !menuActive && menuIndex == 6) {
				canvas.phase = 0;
			}

			updateCosts();
			needsRedraw = true;
		}
	}

	/** day to start once the next frame is updated */
	int pendingMenuAction;

	void backMenu() {

		// Back from the store or the main menu asks for confirmation in menu 12; submenus return
		// through nextMenu; back from menu 12 returns to the store at night, resumes a running
		// day, or otherwise goes to the title menu.
		switch (menuIndex) {
		case 0: // base menu
		case 6: // main menu
			menuIndex = 12; // are you sure ?
			if (!menuActive) {
				canvas.phase = 0;
			}
			break;
		case 1: // repairs
		case 2: // upgrades
		case 3: // armoury
		case 4: // barracks
		case 7: // new game
		case 13: // new game
			menuIndex = nextMenu[menuIndex];
			if (!menuActive && menuIndex == 6) {
				canvas.phase = 0;
			}
			break;
		case 5: // quit yes/no ?
		case 8: // controls
			menuIndex = nextMenu[menuIndex];
			canvas.phase = 0;
			break;
		case 11: // pause menu
			menuIndex = 12; // are you sure ?
			break;
		case 12: // are you sure menu
			if (dayOver) {
				System.out.println("day finished");
				// return to base menu
				menuIndex = 0;
			} else if (menuActive) {
				System.out.println("game active");
				// resume the game
				menuIndex = -1;
				canvas.engine.resume();
			} else {
				System.out.println("back to title");
				menuIndex = 6;
				canvas.phase = 0;
			}
			break;
		case 14: // sound menu
			menuIndex = 6;
			canvas.phase = 0;
			break;
		default:
			break;
		}

		updateCosts();
	}

	void spawnArrow(Point spawnPos, boolean friendly, int target, int mode) {
		for (int i = 0; i != maxArrows; i++) {
			if (!arrows[i].active) {
				arrows[i].friendly = friendly;

				// Speed is the horizontal distance divided by flightTime, so the arrow reaches the
				// target in flightTime steps; a distance of 600 with a flightTime of 20 gives 30
				// per step.
				int speed = (target - spawnPos.x) / canvas.midlet.display.flightTime;

				arrows[i].setup(spawnPos, speed, mode);
				break;
			}
		}
	}

	void spawnProjectile(Point location, int power, short angle) {
		if (battleActive && !projectile.active) {
			// Launches 10 pixels, in fixed point, right of the given point, with power scaled up
			// by speedShift.
			int startX = location.x + GameTimerMath.toFixed(10); // starting offset
			projectile.setScreenPos(startX, location.y);
			projectile.setHeading(angle, power << canvas.midlet.display.speedShift);
			projectile.activate();
		}
	}

	void updateProjectile() {
		if (projectile.active) {
			projectile.move();

			// reached the castle
			if (projectile.position.x - 10 > canvas.midlet.display.hudX) {
				// Passing 10 beyond the HUD line counts as a hit on the castle.
				projectile.active = false;
				// A projectile that reaches the castle costs 200 health.
				takeDamage(200);
			}
		}
	}

	void drawProjectile(Graphics g) {
		if (projectile.active) {
			// Alternates between two 21-pixel frames every 64 ms of engine time.
			int frame = (canvas.engine.totalElapsed >> 6) & 1;
			g.setClip(projectile.screenPos.x - 10, projectile.screenPos.y - 5, 21, 11);
			// The clip shows one 21 × 11 window of the shared sprite sheet, whose projectile
			// frames start 38 pixels right and 48 down.
			g.drawImage(specialImage, projectile.screenPos.x - frame * 21 - 10 - 38,
					projectile.screenPos.y - 5 - 48, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** number of story slides of all days before the given day */
	int countSlidesBefore(int day) {
		// Days 0 and 1 both give 0; the result is the storyIndex of the given day's first slide.
		int total = 0;
		if (day == 0) {
			return 0;
		}
		for (int i = 0; i < day - 1; i++) {
			// storyIndex counts slides over all days, and the story file is indexed the same way.
			// countSlidesBefore(3) is 2 + 1 = 3.
			total += slideFaces[i].length;
		}
		return total;
	}

	/**
	 * One pair per menu index, passed as the second and third arguments of OptionPicker.setup in
	 * the constructor.
	 */
	final byte[][] menuParams = {
			{ 3, 8 }, { 2, 1 }, { 2, 1 }, { 2, 1 }, { 2, 1 }, { 3, 0 }, { 3, 5 }, { 3, 1 }, { 9, 1 }, { 1, 0 },
			{ 4, 0 }, { 4, 5 }, { 6, 7 }, { 3, 1 }, { 10, 1 } };

	final String menuTitles[] = {
			"Castle Store", "Repairs", "Upgrades", "Power Ups", "Allied Units", "Quit - Are you sure ?", "", "Play",
			"Controls", "Credits", "High Scores", "Paused", "Are You Sure ?", "New Game", "Options", };

	final String buttonLabels[] = {
			"", "Back", "Buy", "Select", "Continue", "Quit", "Yes", "No", "Quit Game", "Tutorial", "Toggle", };

	final String dayPrefix = "Day ";
	final String dayPrefixUpper = "DAY ";

	final String pausedText = "PAUSED";
	final String savingText = "Saving";
	final String savedGameText = "Saved Game Day ";
	final String costText = " Cost: ";
	final String rankText = "Rank";
	final String scoreText = "Score";
	final String highScoresText = "High Scores";
	final String backText = "Back";
	final String loadingText = "LOADING";
	final String maxHpText = "MAX HP : ";
	final String tutorialText = "Tutorial";
	final String gameOverText = "Game Over";

	final String[][] creditLines = {
			// 0
			{ "Directed by", "Alex Rivers" },
			// 1
			{ "Executive Producer", "Sam T Porter" },
			// 2
			{ "Programming", "Chris Hale", "Dana Weber" },
			// 3
			{ "Design", "Alex Rivers", "Sam T Porter" },
			// 4
			{ "Artwork", "Pixelworks Studio", "Lee Park" },
			// 5
			{ "Music", "Robin K Stone" },
			// 6
			{ "Quality Assurance", "Jamie Cole", "Pat Moreno" },
			// 7
			{ "An Original Concept by", "Alex Rivers" },
			// 8
			{ "", "Siege TM is a product of", "Example Games LLC", "Copyright 2004", "All rights reserved" },
			// 9
			{ "visit", "www.studio.example" }, };

	/**
	 * Saved as a byte and clamped to 1 to 100 on load; setupDay stops the game past 100.
	 */
	static int dayNumber;

	/**
	 * Arrows per shot, drawn over the tower when above 1; the barracks raises it up to maxLevel.
	 */
	int powerLevel;

	/** whether the cursor is shown in the tutorial */
	boolean cursorShown;

	/** whether the day is over and we should show the shop */
	static boolean dayOver;

	/** end time of the day banner */
	int dayEndTime;

	/** whether a game is in progress */
	boolean menuActive;

	/** whether the castle has been destroyed */
	boolean defeated;

	/**
	 * Start days offered on the day menu; handleRight never scrolls onto the final 9999, so
	 * refreshDayOption can always read one entry past the current one.
	 */
	final short scoreThresholds[] = { 1, 5, 15, 25, 35, 45, 55, 65, 75, 85, 95, 9999 };

	/** menu to return to from each menu */
	final byte nextMenu[] = { 0, 0, 0, 0, 0, 5, 6, 6, 6, 6, 6, 10, 10, 6, -1, 0 };

	/** whether we should reload the game world */
	boolean loadRequested;

	/**
	 * Scores matched by position with highScoreDays; recordScore keeps both sorted by day, highest
	 * first.
	 */
	int[] highScores = { 600, 400, 300, 200, 100 };

	/**
	 * Entry 0 is the best day reached, which limits the start days handleRight allows.
	 */
	int[] highScoreDays = { 1, 1, 1, 1, 1 };

	/**
	 * One row per store menu and one column per option; row 0 is zero, so the top store menu shows
	 * no price. Rows 1 to 4 come from the balance file, and updateCosts and the barracks rewrite
	 * rows 1 and 2 and entry [4][3] at run time.
	 */
	final static short costTable[][] = {
			{ 0, 0, 0, 0, 0, 0 },

			// repairs
			{ 500, 1000, 2000 },

			// upgrades
			{ 500, 1000 },

			// special power ups
			{ 800, 1200, 1200, 3000 },

			// allied units
			{ 400, 600, 2000, 600 },
	};

	/**
	 * Successive extra-archer prices ending in 0; loadBalanceData rebuilds them as costTable[4][3]
	 * and that value plus 800.
	 */
	short[] goldThresholds = { 1200, 2000, 0 };

	int difficulty;

	int upgradeLevel;

	/**
	 * Per-kind count of units this day, cleared in setupDay and checked against unitCaps.
	 */
	byte unitCounts[] = new byte[maxUnits];

	boolean paused;

	boolean saveRequested;

	boolean battleActive;

	boolean highScoresShown;

	/**
	 * A compile-time constant, so unitCounts above can size its array from it.
	 */
	static final int maxUnits = 10;

	final int maxArrows = 15;

	final int slideDuration = 4000;

	short currentCost;

	boolean animateCursor;

	int animationFrame;

	int startCursor;

	Point cursor = new Point();

	boolean bossWave;

	int bonusLevel;

	int menuIndex;

	int menuCount;

	OptionPicker[] menuItems;

	int lineHeight;

	/**
	 * Builds the arrow pool and projectile first, then one Unit per slot, with slot 0 made the
	 * tower.
	 */
	void createUnits() {
		arrows = new LineArt[maxArrows];

		projectile = new Sprite(canvas);

		for (int i = maxArrows - 1; i >= 0; i--) {
			arrows[i] = new LineArt(canvas);
		}

		// Slot 0 is the player's tower, slot unitSlots - 1 is the allied unit, and the slots
		// between are enemy units.
		units = new Unit[canvas.midlet.display.unitSlots];

		for (int i = canvas.midlet.display.unitSlots - 1; i >= 0; i--) {
			units[i] = new Unit(canvas);
		}

		// Kind 9 is the player's tower.
		units[0].setKind(9);
	}

	/** whether the tutorial is running */
	boolean tutorialMode;

	/** time at which the prologue started */
	long prologueStart = 0L;

	/** if we are playing the intro sequence */
	boolean inPrologue = false;

	/** the story of the game! */
	final String[] prologueLines = { "Castles and Kingdoms scatter", "the countryside of Nocea,",
			"offering protection for", "Peasants in times of danger.", "Kings and Commanders vie for",
			"power both internally and", "externally. Caught up in", "petty struggles, they ignore",
			"a dark cloud that is sweeping", "over the land. It is too late", "for some, but here, the men",
			"choose to make a stand", "against evil. This is the fall of", "a past, the rise of a hero,", "and the story of an epic Siege",

	};

	/** face shown for each story slide, per day */
	final byte[][] slideFaces = { { 2, 10 }, { 12 }, { 7, 0 }, { 8 }, { 2, 7 }, { 2, 12 }, { 2, 6 }, { 0, 12 }, { 16, 0 },
			{ 15, 2, 18 }, { 12, 5 }, { 6, 15 }, { 12, 8 }, { 7, 10 }, { 0, 5 }, { 17, 5 }, { 9, 6 }, { 8, 7, 10 },
			{ 0, 11, 12 }, { 11, 6, 14, 0, 18 }, { 9, 7, 15, 2 }, { 5, 12 }, { 5, 12 }, { 2, 14 }, { 2, 14 }, { 12, 0 },
			{ 7, 15, 6 }, { 12, 0 }, { 16, 12, 5 }, { 20, 2 }, { 5, 12, 7 }, { 0, 7 }, { 15, 7 }, { 6, 0 }, { 15, 6 },
			{ 17, 5 }, { 0, 5 }, { 15, 16 }, { 7, 2 }, { 2, 16, 18 }, { 15, 7, 0 }, { 15 }, { 5, 12 }, { 0, 17 },
			{ 6, 0 }, { 15, 6 }, { 12, 5 }, { 7, 13 }, { 15, 0 }, { 18, 14 }, { 12, 5 }, { 12, 17, 12 }, { 6 },
			{ 2, 15 }, { 6, 0 }, { 7, 0 }, { 16, 12 }, { 6, 0 }, { 2, 16, 0 }, { 20, 13 }, { 5, 17, 0 }, { 16, 0 },
			{ 6, 2 }, { 12, 7 }, { 5, 12, 7 }, { 7, 2 }, { 6, 17, 6 }, { 2, 17 }, { 15, 2 }, { 7, 15, 2, 7 },
			{ 13, 1 }, { 15, 1, 15 }, { 13 }, { 17, 12, 1 }, { 13, 17 }, { 17, 12 }, { 15, 17 }, { 12, 17 },
			{ 14, 17, 12 }, { 18 }, { 15, 17 }, { 13, 17 }, { 15, 17 }, { 17, 15 }, { 15, 17 }, { 17, 15 },
			{ 13, 17 }, { 12, 17 }, { 12, 17 }, { 17, 14, 20 }, { 15, 17 }, { 17, 0, 15 }, { 0, 14, 17 }, { 0, 12 },
			{ 0, 16 }, { 2 }, { 16, 0, 12 }, { 12, 2, 17 }, { 14, 17 }, { 17, 14, 0, 20 }, { 0 } };

	/**
	 * Speaker names, chosen through commanderIndex by face number.
	 */
	final String commanderNames[] = { "ArcherMaster Delara", "Commander Hye", "Captain Weldon", "Captain Xero", "Galdor", "Lord Vesel", };

	/** index into commander name by face */
	final int commanderIndex[] = { 0, 0, 0, 0, 0, 2, 2, 2, 1, 1, 1, 1, 3, 3, 3, 3, 4, 4, 5, 5, 5 };

	/**
	 * One title list per block of ten days, shown under the day banner on days 1, 11, 21 and so on
	 * up to 91.
	 */
	final String[][] dayTitles = {
			{ "Dark Days Cometh" },
			{ "Panic", "and then resolve" },
			{ "Fall of the Commander" },
			{ "Same struggle,", "new leader" },
			{ "And the archers", "fired on" },
			{ "Hold onto the Light" },
			{ "Falling further", "into darkness" },
			{ "A noble sacrifice,", "and the war continues" },
			{ "The peasant Galdor" },
			{ "One final volley" }, };

	/**
	 * Advances the game by one frame.
	 */
	void update() {
		// While canvas.phase is 0, the battle images, units and arrow entries are released each
		// frame.
		if (canvas.phase == 0) {
			releaseImages();
		}
		gameTime = canvas.engine.totalElapsed;
		// canvas.world is this screen, so this measures from its own lastEventTime.
		elapsedTime = canvas.engine.totalElapsed - canvas.world.lastEventTime;

		if (!canvas.engine.paused && endingStartTime == 0L) {
			// A pending start is consumed once, and startBattle sets up the chosen day before
			// anything else runs.
			if (pendingMenuAction > 0) {
				startBattle(pendingMenuAction);
				pendingMenuAction = 0;
				if (tutorialMode) {
					lastEventTime = gameTime;
				} else if (menuItems[7].selected == 2) {
					// continue the saved game
					saveOrLoadGame(false);
					// Continuing replaces the fresh state with the saved record, then sets up the
					// saved day and its story again.
					storyIndex = 0;
					storyIndex = countSlidesBefore(dayNumber);
					setupDay();
					storyIndex = countSlidesBefore(dayNumber);
					scheduleStory();
				}
			}

			// A requested save ends the frame: the game is written, the score may be recorded, and
			// the next day or the title follows.
			if (saveRequested) {
				saveRequested = false;
				saveOrLoadGame(true);
				if (nextDayRequested && recordScore() >= 0) {
					syncHighScores(false);
				}
				// nextDayRequested true comes from the store's Done option and sets up the next day.
				// Otherwise the game ends and returns to the title, and finishDay records the score.
				if (nextDayRequested) {
					setupDay();
				} else {
					finishDay();
				}
				return;
			}

			// The battle moves only while a game is active and the prologue has finished.
			if (menuActive && !inPrologue) {
				updateSky();
				updateProjectile();
				for (int i = 0; i != maxArrows; i++) {
					arrows[i].update();
				}
				for (int i = 0; i != canvas.midlet.display.unitSlots; i++) {
					units[i].update();
				}

				// Each time nextEventTime passes, a new sky blend starts and the next is due 20000
				// ms later; once elapsedTime reaches timeScale, night begins. Because
				// resetTimers(3000) leaves elapsedTime at 17000, the battle after the story lasts
				// about 63 seconds.
				if (!tutorialMode && !dayOver && nextEventTime < canvas.engine.totalElapsed) {
					if (elapsedTime < timeScale) {
						// start the next sky transition
						if (skyTransition == 0) {
							skyTransition = 1;
							nextEventTime += 20000;
						}
					} else {
						startNight();
					}
				}

				updateTutorial();
				updateStory();

				if (animateCursor) {
					// Steps the frame from 3 to 4 over 500 ms; the animation stops at frame 4.
					animationFrame = GameTimerMath.interpolate(3, 4, gameTime - startCursor, 500);
					if (animationFrame >= 4) {
						animateCursor = false;
					}
				}

				// After defeat nothing else updates; the Game Over text stays until bannerEnd,
				// then finishDay returns to the title.
				if (defeated) {
					if (bannerEnd < gameTime) {
						finishDay();
					}
					return;
				}

				// Shake alternates sign and shrinks by one every second frame, so 5 becomes -5, 4,
				// -4, 3 and on to 0; paint offsets the view by the value shifted right three bits.
				if (screenShake != 0) {
					if (screenShake < 0) {
						screenShake = -screenShake - 1;
					} else {
						screenShake *= -1;
					}
				}

				if (specialActive) {
					// Expiry clears the type too, which ends the special and lets the shop sell
					// another.
					if (specialDuration < gameTime) {
						specialActive = false;
						specialType = 0;
					} else if (specialType == 3 && specialTimer < gameTime) {
						// raining arrows
						specialTimer += 120;
						// Raining arrows: every 120 ms the first free arrow slot gets a friendly arrow
						// from y 0 at a random x from 20. Nothing spawns when all 15 slots are
						// busy.
						for (int i = 0; i != maxArrows; i++) {
							if (!arrows[i].active) {
								arrows[i].friendly = true;
								Point spawnPos = new Point();
								spawnPos.x = 20 + canvas.engine.nextRandom(canvas.midlet.display.hudX);
								spawnPos.y = 0;
								arrows[i].setup(spawnPos, 0, 1);
								break;
							}
						}
					}
				}

				// Scaling by frameDelta ties cursor speed to elapsed time rather than frame count.
				// The cursor bounces between -8 and hudX - 10 pixels in fixed point, and each
				// bounce resets the speed to the normal rate, ending any doubled speed from
				// handleLeft or handleRight.
				cursorX += cursorSpeed * canvas.engine.frameDelta >> canvas.midlet.display.speedShift;
				if (cursorX >= canvas.midlet.display.hudX - GameTimerMath.toFixed(10)) {
					cursorX = canvas.midlet.display.hudX - GameTimerMath.toFixed(10);
					cursorSpeed = -canvas.midlet.display.cursorRate;
				}
				if (cursorX <= GameTimerMath.toFixed(-8)) {
					cursorSpeed = canvas.midlet.display.cursorRate;
					if (cursorX < GameTimerMath.toFixed(-8)) {
						cursorX = GameTimerMath.toFixed(-8);
					}
				}

				// Spawning comes last, after the units have updated and the day-end check has run.
				spawnEnemies();
				return;
			}
			return;
		}
		elapsedTime = (int) (elapsedTime + (System.currentTimeMillis() - elapsedTime));
	}

	/**
	 * Draws currently visible entities and background.
	 * 
	 * @param g The graphics context.
	 */
	void paint(Graphics g) {
		// Layers from back to front: the HUD when marked, then the sky, the tower and its arrow
		// count, the background, the cursor, enemies and ally, arrows, the projectile and the ally
		// animation, then text overlays, the saving or loading notice, menus and the story banner.
		int sourceX = canvas.engine.source.x;
		int sourceY = canvas.engine.source.y;

		if (menuActive) {
			// The HUD is drawn at the engine origin, outside the shaken world view set below.
			g.translate(canvas.engine.origin.x - g.getTranslateX(), canvas.engine.origin.y - g.getTranslateY());

			g.setFont(smallFont);

			if (needsRedraw) {
				// clear the screen
				g.setColor(0);
				g.fillRect(0, 0, canvas.engine.target.x, canvas.engine.target.y);

				drawHud(g);

				needsRedraw = false;
			}

			// The world view follows the engine offset plus a sideways shake of screenShake >> 3
			// pixels, 1 pixel for a shake of 8.
			g.translate(canvas.engine.delta.x + (screenShake >> 3) - g.getTranslateX(), canvas.engine.delta.y
					- g.getTranslateY());

			// make sure we don't draw out of the world
			g.setClip(0, 0, sourceX, sourceY);

			drawSkyBackground(g);

			// The tower is hidden at night and after defeat.
			if (!dayOver && !defeated) {
				units[0].paintSprite(g);

				g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
				// show the number of arrows per shot
				if (powerLevel > 1) {
					g.setColor(255, 255, 255);
					g.setFont(smallFont);
					// Adding 48 turns powerLevel 2 or 3 into its digit character.
					g.drawChar((char) (powerLevel + 48), units[0].screenPos.x, units[0].screenPos.y - 25,
							Graphics.BOTTOM | Graphics.HCENTER);
				}
			}

			g.drawImage(backgroundImage, canvas.engine.source.x, canvas.engine.source.y, Graphics.BOTTOM | Graphics.RIGHT);

			if (battleActive || (tutorialMode && cursorShown && menuIndex == -1)) {
				// The cursor is a 15 × 16 window of the shared sprite sheet, 23 pixels right and
				// 48 down.
				g.setClip(GameTimerMath.fromFixed(cursorX), GameTimerMath.fromFixed(cursorY), 15, 16);
				g.drawImage(specialImage, GameTimerMath.fromFixed(cursorX) - 23, GameTimerMath.fromFixed(cursorY) - 48, Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(0, 0, sourceX, canvas.midlet.display.hudY);

			for (int i = 1; i != canvas.midlet.display.unitSlots; i++) {
				units[i].paintSprite(g);
			}

			g.setClip(0, 0, sourceX, canvas.midlet.display.hudY);

			for (int i = 0; i != maxArrows; i++) {
				arrows[i].draw(g);
			}

			g.setClip(0, 0, sourceX, canvas.midlet.display.hudY);
			drawProjectile(g);

			if (animateCursor) {
				// Shows frame animationFrame of unit image 6; with the built-in widths each frame
				// is 42 pixels wide.
				int frameHalf = frameWidths[6] >> 1;
				g.setClip(cursor.x, cursor.y - unitImages[6].getHeight(), frameHalf * 2,
						unitImages[6].getHeight());
				g.drawImage(unitImages[6], cursor.x - ((frameHalf * 2) * animationFrame), cursor.y,
						Graphics.BOTTOM | Graphics.LEFT);
			}

			g.setClip(0, 0, sourceX, sourceY);

			canvas.pendingRedraw = false;

			// A paused game shows the day number in large shadowed text at the top.
			if (canvas.engine.paused) {
				if (menuIndex < 0 || menuIndex == 11) // pause Menu
				{
					g.setFont(largeFont);

					g.setColor(0, 0, 0);
					g.drawString(dayPrefix + dayNumber, sourceX / 2 + 1, 5 + 1, Graphics.TOP | Graphics.HCENTER);
					g.setColor(255, 255, 255);
					g.drawString(dayPrefix + dayNumber, sourceX / 2, 5, Graphics.TOP | Graphics.HCENTER);
				}
			} else if (menuIndex == -1 && !tutorialMode) {
				g.setFont(largeFont);
				g.setColor(100, 100, 100);

				// While the day banner lasts, the day number is drawn at the centre, shadow first.
				if (dayEndTime > canvas.engine.totalElapsed) {
					g.drawString(dayPrefixUpper + dayNumber, sourceX / 2 + 1, sourceY / 2 + 1, Graphics.BASELINE | Graphics.HCENTER);
					g.setColor(220, 20, 20);
					g.drawString(dayPrefixUpper + dayNumber, sourceX / 2, sourceY / 2, Graphics.BASELINE
							| Graphics.HCENTER);

					// chapter title on the first day of each ten
					if (dayNumber % 10 == 1) {
						g.setColor(0x00);

						// Days past 90 have a dark sky, so day 91's title is drawn in white.
						if (dayNumber == 91) {
							g.setColor(0xffffff);
						}

						for (int i = 0; i < dayTitles[dayNumber / 10].length; ++i) {
							// The first line sits 30 pixels above the centre for each line of the
							// title, and later lines step down by the font height.
							g.drawString("- " + dayTitles[dayNumber / 10][i] + " -", sourceX / 2 + 1, (sourceY / 2)
									- (30 * dayTitles[dayNumber / 10].length) + (i * largeFont.getHeight()),
									Graphics.BASELINE | Graphics.HCENTER);
						}
					}
				} else if (defeated) {
					g.drawString(gameOverText, sourceX / 2 + 1, sourceY / 2 + 1, Graphics.BASELINE | Graphics.HCENTER);
					g.setColor(220, 20, 20);
					g.drawString(gameOverText, sourceX / 2, sourceY / 2, Graphics.BASELINE | Graphics.HCENTER);
				}

				/* show active special */
				if (specialActive) {
					// specialType 1 to 4 maps to powerImages 0 to 3; the last, the heal, also gets
					// a caption.
					int specialImageOffset = specialType - 1;
					g.drawImage(powerImages[specialImageOffset], 0, 10, Graphics.TOP | Graphics.LEFT);

					// last one, the heal
					if (specialImageOffset == powerImages.length - 1) {
						g.setGrayScale(0);
						g.setFont(canvas.midlet.display.getSmallFont());
						g.drawString("Heal us in our time of need", canvas.getWidth() / 2, 20
								+ powerImages[specialImageOffset].getHeight(), Graphics.TOP | Graphics.HCENTER);
					}

				}
			}

		}

		String text = "";

		// show saving message or level load
		int savingColor = 0;
		// Either flag stops the music and shows its notice; the loading text sits one small-font
		// line above where the saving text goes.
		if (saveRequested | loadRequested) {
			stopMusic();
			g.setFont(canvas.midlet.display.getBoldFont());
			g.setColor(savingColor, 0, 255);
			if (saveRequested) {
				text = savingText;
			} else {
				text = loadingText;
				g.drawString(text, sourceX / 2, sourceY - 1 - smallFont.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
			}

			if (saveRequested) {
				g.drawString(text, sourceX / 2, sourceY - 1, Graphics.BOTTOM | Graphics.HCENTER);
			}

			if (savingColor < 255) {
				savingColor += 15;
			}
		} else {
			savingColor = 0;
		}

		// menu items or current shop selection
		if (menuIndex >= 0) {
			if (menuItems[menuIndex].dimmed) {
				canvas.pendingRedraw = false;
			}
			menuItems[menuIndex].paint(g, largeFont, smallFont, canvas.pendingRedraw);

			switch (menuIndex) {
			case 1:
			case 2:
				canvas.engine.drawOutlinedText(g, "(" + maxHpText + maxHealth + ")", canvas.engine.source.x / 2,
						canvas.getHeight() - 35, 255, 255, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
				break;

			case 3:
			case 4:
				// Use hints show for power-ups and allies, but not on the barracks' extra-archer
				// option.
				if (menuItems[menuIndex].selected != 3 || menuIndex == 3) {
					text = "( Press 8 to use )";
					if (menuIndex == 4) {
						text = "( Press 2 to use )";
					}

					canvas.engine.drawOutlinedText(g, text, canvas.engine.source.x / 2, canvas.getHeight() - 35, 255,
							255, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
				}
				break;

			case 7:
				if (menuItems[7].selected > 0) {
					String difficultyMode = "( Rookie Mode )";
					// Option 1 always starts at veteran, matching selectMenuItem, so it is
					// labelled that way.
					if (menuItems[7].selected == 1 || difficulty == 1) {
						difficultyMode = "( Veteran Mode )";
					}

					canvas.engine.drawOutlinedText(g, difficultyMode, canvas.engine.source.x / 2,
							canvas.getHeight() - 30, 255, 255, 0, 150, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			default:
				break;
			}

			// draw cost of menu
			if (currentCost > 0) {
				// Yellow when affordable, red otherwise.
				if (currentCost <= gold) {
					g.setColor(0xFFFF00);
				} else {
					g.setColor(220, 20, 20);
				}

				g.drawString(costText + currentCost, canvas.engine.source.x / 2, canvas.engine.source.y - 2,
						Graphics.BOTTOM | Graphics.HCENTER);
			}

		}

		drawCommanderBanner(g);
	}

	void drawHud(Graphics g) {
		g.setColor(255, 255, 255);
		g.drawString("G: " + gold, 1, 3, Graphics.TOP | Graphics.LEFT);

		// The colour set here carries over to the HP text, so HP of 300 or less shows in red while
		// gold is always white.
		if (baseHealth < 301) {
			g.setColor(192, 0, 0);
		}

		g.drawString("HP: " + baseHealth, canvas.engine.source.x * 4 / 7, 3, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Loads all game-related graphics.
	 */
	void loadImages() {
		// Loads ten unit sheets named s0 to s9 plus the shared sheets; the first failure skips
		// every remaining load, leaving those images null.
		unitImages = new Image[10];

		try {
			for (int i = 0; i < 10; i++) {
				unitImages[i] = Image.createImage("/gfx/s" + i + ".png");
			}

			specialImage = Image.createImage("/gfx/special_s60.png");
			backgroundImage = Image.createImage("/gfx/bg.png");

			String powerImagePath[] = { "/gfx/putrueshot.png", "/gfx/puxplode.png", "/gfx/puraining.png",
					"/gfx/pugodhand.png", };

			// Drops the old power images and requests a collection before allocating new ones.
			powerImages = null;
			System.gc();
			powerImages = new Image[4];

			for (int i = 0; i < 4; i++) {
				powerImages[i] = Image.createImage(powerImagePath[i]);
			}

			facesImage = Image.createImage("/gfx/faces.png");
		} catch (Exception e) {
			System.out.println("LoadGraphics(): " + e.getMessage());
		}
	}

	void loadResources() {
		loadImages();
		createClouds();
	}

	/**
	 * Clears the story and drops images, clouds and the projectile; createUnits and loadResources
	 * must run again before another battle.
	 */
	void unloadBattle() {
		storyActive = false;
		releaseImages();
		releaseClouds();
		projectile = null;
		System.gc();
	}

	void releaseImages() {

		// Empties the pool entries but keeps the arrays themselves, then requests a collection.
		if (arrows != null) {
			for (int i = maxArrows - 1; i >= 0; i--) {
				arrows[i] = null;
			}
		}

		if (unitImages != null) {
			for (int i = 9; i >= 0; i--) {
				unitImages[i] = null;
			}
		}

		if (units != null) {
			for (int i = canvas.midlet.display.unitSlots - 1; i >= 0; i--) {
				units[i] = null;
			}
		}

		specialImage = null;
		backgroundImage = null;
		System.gc();
	}

	/**
	 * Sets up the sun and cloud objects
	 */
	void createClouds() {
		sunPosition = new Point();
		clouds = new Point[3];
		for (int i = 0; i != 3; i++) {
			clouds[i] = new Point();
		}
	}

	void releaseClouds() {
		sunPosition = null;
		for (int i = 0; i != 3; i++) {
			clouds[i] = null;
		}
		clouds = null;
	}

	void resetSky() {
		skyTransition = 0;
		skyIndex = 0;
		skyR = skyColors[skyIndex][0];
		skyG = skyColors[skyIndex][1];
		skyB = skyColors[skyIndex][2];
		// Starts the sky at the first colour row and places the clouds at random x below 128
		// fixed-point units, at heights of 15, 30 and 40 pixels.
		for (int i = 0; i != 3; i++) {
			final int height[] = { 15, 30, 40 };
			clouds[i].x = canvas.engine.nextRandom(128);
			clouds[i].y = GameTimerMath.toFixed(height[i]);
		}
	}

	/** current sky color */
	static short skyR, skyG, skyB;

	/**
	 * Updates the sky color, the clouds and the sun position.
	 */
	void updateSky() {
		// transition color
		if (skyTransition > 0) {
			// A blend lasts 170 frames, from colour skyIndex to the next of the four, wrapping
			// from 3 to 0.
			int transitionTime = 170;
			int targetIndex = skyIndex + 1;
			if (targetIndex >= 4) {
				targetIndex = 0;
			}

			skyR = (short) GameTimerMath.interpolate(skyColors[skyIndex + bonusLevel][0],
					skyColors[targetIndex + bonusLevel][0], skyTransition, transitionTime);
			skyG = (short) GameTimerMath.interpolate(skyColors[skyIndex + bonusLevel][1],
					skyColors[targetIndex + bonusLevel][1], skyTransition, transitionTime);
			skyB = (short) GameTimerMath.interpolate(skyColors[skyIndex + bonusLevel][2],
					skyColors[targetIndex + bonusLevel][2], skyTransition, transitionTime);

			skyTransition++;

			if (skyTransition >= transitionTime) {
				skyIndex++;
				if (skyIndex >= 4) {
					skyIndex = 0;
				}
				skyTransition = 0;
			}
		}

		// move clouds
		final int speed[] = { 10, 50, 30 };

		for (int i = 0; i != 3; i++) {
			clouds[i].x += speed[i];
			// A cloud whose left edge, x - 33, passes the right side moves back by the world width
			// plus 66 pixels and re-enters from the left.
			if (GameTimerMath.fromFixed(clouds[i].x) - 33 > canvas.engine.source.x) {
				clouds[i].x -= canvas.engine.sourceFixed.x + GameTimerMath.toFixed(66);
			}
		}

		// move the sun across the sky
		final int d = canvas.engine.source.x * 3 / 4;
		// The angle starts at 265 when elapsedTime is 0; at 20000 it is 265 + 33 = 298, and at
		// 80000 it is 400, which becomes 40 after the modulo below. The sun is then placed
		// relative to the bottom centre of the world, scaled by d, three quarters of its width.
		final int theta = 265 + canvas.world.elapsedTime * 135 / canvas.world.timeScale;
		sunPosition.x = GameTimerMath.fromFixed(GameTimerMath.multiplySin(d, (short) (theta % 360)))
				+ canvas.engine.source.x / 2;
		sunPosition.y = GameTimerMath.fromFixed(GameTimerMath.multiplyCos(d, (short) (theta % 360)))
				+ canvas.engine.source.y;
	}

	void drawSkyBackground(Graphics g) {
		int sourceX = canvas.engine.source.x;
		int sourceY = canvas.engine.source.y;

		// sky background rectangle
		if (dayNumber <= 90) {
			// Up to day 90 the blended colour is used; later days use a fixed dark colour, or a
			// light one while the ending runs.
			g.setColor(skyR, skyG, skyB);
		} else {
			if (endingStartTime == 0L) {
				g.setColor(20, 20, 80);
			} else {
				g.setColor(0x70C0FF);
			}
		}

		g.fillRect(0, 0, sourceX, sourceY);

		if (battleActive) {
			int sunOffset = 0;
			// After day 90, the sprite 23 pixels lower in the sheet replaces the usual sun, except
			// during the ending.
			if ((dayNumber > 90) && (endingStartTime == 0L)) {
				sunOffset = 23;
			}

			g.setClip(sunPosition.x - 10, sunPosition.y - 10, 23, 23);
			g.drawImage(specialImage, sunPosition.x - 10, sunPosition.y - 10 - 48 - sunOffset, Graphics.TOP
					| Graphics.LEFT);
		}

		// Each cloud has its own frame height and offset in the shared sheet.
		final int correction[] = { 18, 16, 14 };
		final int correctionOffset[] = { 0, 18, 34, };

		// draw clouds
		for (int i = 0; i != 3; i++) {
			g.setClip(GameTimerMath.fromFixed(clouds[i].x) - 33, GameTimerMath.fromFixed(clouds[i].y), 82,
					correction[i]);
			g.drawImage(specialImage, GameTimerMath.fromFixed(clouds[i].x) - 33, GameTimerMath.fromFixed(clouds[i].y)
					- correctionOffset[i], Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	/* music player */
	public static void playMidi(final String midiFile, int looping) {
		// use sound preference
		if (!soundOn || !soundSupported)
			return;

		// Does nothing with sound off or unsupported; any failure, such as a missing file, is
		// swallowed and leaves the music silent.
		try {
			stopMusic();
			musicPlayer = Manager.createPlayer(midiFile.getClass().getResourceAsStream(midiFile), "audio/midi");
			musicPlayer = Manager.createPlayer(new Object().getClass().getResourceAsStream(midiFile), "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			// The media API treats -1 as an endless loop and 1 as a single play.
			musicPlayer.setLoopCount(looping);
			musicPlayer.start();
		} catch (Exception e) {
		}
	}

	/* stop a track */
	public static void stopMusic() {
		if (!soundSupported)
			return;
		try {
			// The player is stopped and its resources released, but the reference is kept.
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.deallocate();
			}
		} catch (Exception e) {
		}
	}

	int storyIndex;

	boolean storyActive;

	int storyStartTime;

	int storyEndTime;

	/**
	 * Room for eight wrapped lines of the current slide.
	 */
	String[] pageLines = { "", "", "", "", "", "", "", "" };

	int textX;

	int textY;

	int textWidth;

	int textHeight;

	int textMargin;

	/**
	 * Number of pageLines filled by wrapStoryText and drawn by the banner.
	 */
	int lineCount;

	void scheduleStory() {
		// The story begins 4000 ms from now and gets 4000 ms per slide; day 10 has three slides
		// and so gets 12000 ms.
		storyStartTime = gameTime + 4000;
		storyEndTime = storyStartTime + slideDuration * slideFaces[dayNumber - 1].length;
	}

	void resetTimers(int extraTime) {
		// extraTime delays all three times: with 0 the first spawn is 1000 ms away and elapsedTime
		// starts at 20000, with 3000 it starts at 17000 and the spawn is 4000 ms away.
		lastEventTime = extraTime + gameTime - 20000;
		nextEventTime = extraTime + gameTime + 20000;
		nextSpawnTime = gameTime + 1000 + extraTime;

		// The cursor restarts at the right limit, moving at the normal rate.
		cursorX = canvas.midlet.display.hudX - GameTimerMath.toFixed(10);
		cursorY = GameTimerMath.toFixed(canvas.midlet.display.hudY);
		cursorSpeed = canvas.midlet.display.cursorRate;

		if (!tutorialMode)
			cursorShown = true;

		// Boss days switch to the battle track whenever the timers reset.
		if (dayNumber % 10 == 0) {
			playMidi("/music/battle.mid", 1);
		}
	}

	void updateStory() {
		// Slides show between storyStartTime and storyEndTime, and the battle starts when they run
		// out; in the tutorial, updateTutorial drives storyActive instead.
		if (!tutorialMode && gameTime > storyStartTime) {
			if (storyActive) {
				if (gameTime > storyEndTime) {
					storyIndex++;

					// Past this day's last slide, which is where the next day's first slide
					// begins.
					if (storyIndex >= countSlidesBefore(dayNumber + 1)) {
						storyActive = false;
						System.gc();
						resetTimers(0);
						battleActive = true;

						// no further slides
						storyStartTime = gameTime - 1;
						// Moving the window into the past keeps the story from starting again this
						// day.
						storyEndTime = storyStartTime;

						System.gc();
						// The second reset wins, leaving 3000 ms before elapsedTime counts and
						// 4000 ms before the first enemy.
						resetTimers(3000);
						battleActive = true;
					} else {
						storyActive = false;
						System.gc();
						resetTimers(0);
						battleActive = true;
					}
				} else {
					// update next story slide
					int firstSlide = countSlidesBefore(dayNumber);
					// Example: day 3 begins at slide 3, and slide 4 ends at storyStartTime + (4 -
					// 3 + 1) × 4000, that is 8000 ms in.
					int slideEnd = (storyIndex - firstSlide + 1) * slideDuration + storyStartTime;
					if (gameTime >= slideEnd) {
						storyIndex++;

						if (storyIndex - firstSlide >= slideFaces[dayNumber - 1].length) {
							storyActive = false;
							System.gc();
							resetTimers(0);
							battleActive = true;

							// no further slides
							storyStartTime = gameTime - 1;
							storyEndTime = storyStartTime;

							System.gc();
							resetTimers(3000);
							battleActive = true;
						} else {
							// next slide
							wrapStoryText();
						}
					}
				}
			} else {
				// Starts the first slide once storyStartTime has passed, provided the window has
				// not closed.
				if (gameTime < storyEndTime) {
					System.out.println("story start");
					wrapStoryText();
					storyActive = true;
				}
			}
		}
	}

	void wrapStoryText() {
		try {
			// Reads section storyIndex and wraps it into pageLines at spaces, recording lineCount
			// and the block size for drawCommanderBanner.
			textY = canvas.engine.source.y / 10;
			textMargin = canvas.engine.source.x / 64;

			// Lines wrap 30 pixels inside the right edge, less half the margin.
			int right = canvas.engine.source.x - 3 * 10;
			int wrapWidth = right - textMargin / 2;
			int startIndex = 0;

			// wrap text to fit in display
			storyText = GameScreen.readStoryText(storyIndex);

			int maxIndex = storyText.length();
			int height = 0;
			int maxWidth = 0;
			// An empty text throws at the first charAt; the catch then leaves lineCount at 0, so
			// the banner shows no lines.
			lineCount = 0;
			do {
				int lastIndex = startIndex;
				int remaining = wrapWidth;
				int lastSpaceIndex = startIndex;
				do {
					char nextChar = storyText.charAt(lastIndex);
					if (nextChar == ' ') {
						lastSpaceIndex = lastIndex;
					}
					remaining -= smallFont.charWidth(nextChar);
					lastIndex++;

					// a word longer than the line is not broken
					if (remaining <= 0 && lastSpaceIndex == startIndex) {
						// Adding the width back keeps the loop going until a space appears, so a
						// word wider than the line stays whole.
						remaining += smallFont.charWidth(nextChar);
					}
				} while (remaining > 0 && lastIndex < maxIndex);

				// A full line is cut back to its last space; the space starts the next line and
				// trim removes it.
				if (remaining <= 0) {
					lastIndex = lastSpaceIndex;
				}

				String line = storyText.substring(startIndex, lastIndex);
				pageLines[lineCount] = line.trim();
				int pageWidth = smallFont.stringWidth(pageLines[lineCount]);
				if (maxWidth < pageWidth) {
					maxWidth = pageWidth;
				}
				height += smallFont.getHeight();
				startIndex = lastIndex;
				lineCount++;
			} while (startIndex < maxIndex);
			textHeight = height;
			// The block is 30 pixels wider than its longest line.
			textWidth = maxWidth + 3 * 10;
			textX = 1 + textMargin;
		} catch (Exception e) {
		}
	}

	/**
	 * Draws a block of text wrapped to the given width, centred on the screen.
	 * 
	 * @param g The graphics context.
	 * @param s The string of text to draw.
	 * @param x The top left X-coordinate of the clip.
	 * @param y The top Y-coordinate.
	 * @param w The maximum width.
	 * @param h The maximum height.
	 * @param color The text color.
	 * @param delta Subtracted from the Y-coordinate of each line.
	 */
	void drawWrappedText(Graphics g, String s, int x, int y, int w, int h, int color, int delta) throws Exception {
		// Nothing is drawn for null, empty or single-space text; each line is centred on the
		// canvas, so x matters only to the clip.
		if (s == null || s.compareTo("") == 0 || s.compareTo(" ") == 0) {
			return;
		}

		g.setColor(color);

		// extra space below the box
		g.setClip(x, y, w, h + 15);

		canvas.midlet.display.getSmallFont();
		int startIndex = 0;

		String line;
		int maxIndex = s.length();

		do {
			int lastIndex = startIndex;
			int remaining = w;
			int lastSpaceIndex = startIndex;
			do {
				char nextChar = s.charAt(lastIndex);
				if (nextChar == ' ') {
					lastSpaceIndex = lastIndex;
				}
				remaining -= smallFont.charWidth(nextChar);
				lastIndex++;

				if (remaining <= 0 && lastSpaceIndex == startIndex) {
					remaining += smallFont.charWidth(nextChar);
				}
			} while (remaining > 0 && lastIndex < maxIndex);

			if (remaining <= 0) {
				lastIndex = lastSpaceIndex;
			}
			line = s.substring(startIndex, lastIndex);

			line = line.trim();
			// Lines start delta above y and step down by the small font height.
			g.drawString(line, canvas.getWidth() >> 1, y - delta, Graphics.TOP | Graphics.HCENTER);

			y += smallFont.getHeight();
			startIndex = lastIndex;
		} while (startIndex < maxIndex);

		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	static String readStoryText(int section) {
		String text = new String();
		try {
			// The file holds a count of sections, then each section as a length character followed
			// by that many characters, so a section is found by skipping every earlier one in
			// turn. For section 2 the code reads length 0, skips it, reads length 1, skips it,
			// reads length 2 and then that many characters.
			InputStreamReader reader = new InputStreamReader(text.getClass().getResourceAsStream(storyFile));

			if (reader == null)
				return "";

			// first value is the number of stories
			if (section >= reader.read()) {
				// A section at or past the count gives an empty string, as does any read error.
				reader.close();
				return "";
			}

			// skip to story given
			int length = reader.read();
			for (int i = 0; i < section; i++) {
				reader.skip(length);
				length = reader.read();
			}

			// read in story given
			for (int i = 0; i < length; i++) {
				char c = (char) reader.read();
				text += c;
			}

			reader.close();
			reader = null;
		} catch (Exception e) {
			return "";
		}

		System.gc();
		return text;
	}

	void loadBalanceData(String file) {

		String convert = new String();

		try {
			// The balance file is read strictly in this order: 9 kill rewards, 12 strike damages,
			// 20 hit points, 9 speeds, 6 strike delays, 6 range percents, 6 fire delays, 13 shop
			// prices, 4 upgrade steps, 2 repair steps, the upgrade step, 50 pattern counts, 100
			// day patterns, skipped bytes, then 11 delays. Any exception stops reading, and every
			// table not yet reached keeps its built-in values.
			DataInputStream reader = new DataInputStream(convert.getClass().getResourceAsStream(file));

			// read in kill rewards
			for (int i = 0; i < killRewards.length; i++) {
				killRewards[i] = reader.readShort();
			}

			// read in rookie and veteran strike damage
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 6; j++) {
					strikeDamage[i][j] = reader.readShort();
				}
			}

			// read in rookie and veteran hit points
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 10; j++) {
					unitHitPoints[i][j] = reader.readByte();
				}
			}

			// read unit speeds
			for (int i = 0; i < unitSpeeds.length; i++) {
				unitSpeeds[i] = reader.readByte();
			}

			// read strike delays
			for (int i = 0; i < strikeDelays.length; i++) {
				strikeDelays[i] = reader.readShort();
			}

			// read range percents
			for (int i = 0; i < rangePercents.length; i++) {
				rangePercents[i] = reader.readByte();
			}

			// read fire delays
			for (int i = 0; i < fireDelays.length; i++) {
				fireDelays[i] = reader.readShort();
			}

			// read cost table for repair, upgrades, special powers
			// and allied units
			for (int i = 1; i < 5; i++) {
				for (int j = 0; j < costTable[i].length; j++) {
					costTable[i][j] = reader.readShort();
				}
			}

			// compute prices for extra archers
			goldThresholds[0] = costTable[4][3];
			// The second extra archer costs 800 more than the first; the third entry, 0, is the
			// price shown once powerLevel reaches maxLevel.
			goldThresholds[1] = (short) (goldThresholds[0] + 800);
			goldThresholds[2] = 0;

			// base upgrade costs
			towerCosts[0] = costTable[2][0];
			// The base upgrade prices follow the upgrade row just read.
			towerCosts[1] = costTable[2][1];

			// max health steps that raise the repair cost
			for (int i = 0; i < upgradeCosts.length; i++) {
				upgradeCosts[i] = reader.readShort();
			}

			// repair cost step per difficulty
			for (int i = 0; i < repairCosts.length; i++) {
				repairCosts[i] = reader.readShort();
			}

			// upgrade cost step
			baseReward = reader.readShort();

			// spawn patterns: count of each unit kind per pattern
			int counter = 0;
			int startIndex = 0;
			byte readValue = 0;
			// Each of the ten patterns is five run lengths for kinds 0 to 4, so 6, 2, 2, 0, 0
			// fills 0,0,0,0,0,0,1,1,2,2. Runs adding up to more than ten overflow the row, and the
			// exception stops the reading.
			for (int i = 0; i < 10; i++) {
				startIndex = 0;
				counter = 0;

				while (counter < 5) {
					readValue = reader.readByte();

					// set value for spawned type
					for (int x = startIndex; x < startIndex + readValue; x++) {
						spawnPatterns[i][x] = (byte) counter;
					}
					startIndex += readValue;
					counter++;
				}
			}

			// pattern per day
			for (int i = 0; i < waveSequence.length; i++) {
				waveSequence[i] = reader.readByte();
			}

			// skip the time step values
			for (int i = 0; i < timeSteps.length - 2; i++) {
				// These bytes are read only to keep the stream aligned.
				reader.readByte();
			}

			// read in spawn delays
			for (int i = 0; i < dayLengths.length; i++) {
				dayLengths[i] = reader.readByte();
			}

			reader.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Each 128 ms scrolls the text up one pixel, starting 100 pixels below the top of the text
	 * area; past a scroll of 250, about 32 seconds, the prologue ends and setupDay starts the day.
	 */
	void drawPrologue(Graphics g) {
		if (!inPrologue) {
			return;
		}

		// The first draw stamps the start time.
		if (prologueStart == 0L) {
			prologueStart = gameTime;
		}

		g.setGrayScale(0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight()); // clear
		int prologueY = 15;
		g.setFont(canvas.midlet.display.getBoldFont());
		g.setGrayScale(255);
		g.drawString("Prologue", canvas.getWidth() >> 1, prologueY, Graphics.TOP | Graphics.HCENTER);

		int offsetY = 40;
		g.setFont(canvas.midlet.display.getSmallFont());
		String text = new String();
		int scroll = (int) (gameTime - prologueStart >> 7);

		// scroll the prologue text
		try {
			g.setGrayScale(255);
			// The clip keeps the text between the title and the Skip label.
			g.setClip(0, offsetY, canvas.getWidth(), canvas.getHeight() - offsetY - 30);
			for (int j = 0; j < prologueLines.length; j++) {
				g.drawString(prologueLines[j], (canvas.getWidth() >> 1), offsetY - scroll + 100 + j
						* smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
			}
			g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

			g.drawString("Skip", 5, canvas.getHeight() - 5, Graphics.LEFT | Graphics.BOTTOM);
		} catch (Exception ex) {
		}

		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

		if (scroll > 250) {
			// transition to day 1
			inPrologue = false;
			lastEventTime = gameTime;

			setupDay();
		}
	}

	/**
	 * Centre of the ending light beams, taken from the boss unit's position.
	 */
	int cutsceneX, cutsceneY;

	void drawCutscene(Graphics g) {
		if (endingStartTime == 0L) {
			return;
		}
		// Draws over a full game frame from paint, then one ending phase chosen by the time since
		// endingStartTime; any special is switched off first.
		specialActive = false;
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		elapsedTime += System.currentTimeMillis() - elapsedTime;

		// Ending sequence by time since endingStartTime: beams until 4 s, a white flash until 5 s,
		// story panels at 5, 19, 27, 35, 42 and 49 s, "The End" at 57 s, and credits from 60 s.
		long sequenceTime = gameTime - endingStartTime;

		if (screenShake != 0) {
			if (screenShake < 0) {
				screenShake = -screenShake - 1;
			} else {
				screenShake *= -1;
			}
		}

		g.translate(canvas.engine.delta.x + (screenShake >> 3) - g.getTranslateX(), canvas.engine.delta.y
				- g.getTranslateY());

		projectile.active = false;

		drawSkyBackground(g);

		paint(g);

		g.setGrayScale(255);
		if (sequenceTime < 4000L) {
			// restart music
			if (musicPlayer != null && musicPlayer.getState() != Player.STARTED) {
				playMidi("/music/theme.mid", 1);
			}

			cursorShown = false;
			// The first unit of kind 5 marks the beam centre, 15 pixels above its position, and
			// loses all its hit points.
			for (int i = 0; i < units.length; i++) {
				if (units[i].type != 5)
					continue;
				cutsceneX = units[i].screenPos.x;
				cutsceneY = units[i].screenPos.y - 15;
				units[i].hitPoints = 0;
				break;
			}
			// three rotating light beams
			short angle1 = (short) ((int) sequenceTime >> 2);
			// Three beams 120 apart, each a wedge 40 wide, turn one step every 4 ms.
			short angle2 = (short) (angle1 + 40);
			short angle3 = (short) (angle1 + 120);
			short angle4 = (short) (angle3 + 40);
			short angle5 = (short) (angle1 + 240);
			short angle6 = (short) (angle5 + 40);

			int y1 = GameTimerMath.fromFixed(GameTimerMath.sin(angle1));
			int x1 = GameTimerMath.fromFixed(GameTimerMath.cos(angle1));

			int y2 = GameTimerMath.fromFixed(GameTimerMath.sin(angle2));
			int x2 = GameTimerMath.fromFixed(GameTimerMath.cos(angle2));

			int y3 = GameTimerMath.fromFixed(GameTimerMath.sin(angle3));
			int x3 = GameTimerMath.fromFixed(GameTimerMath.cos(angle3));

			int y4 = GameTimerMath.fromFixed(GameTimerMath.sin(angle4));
			int x4 = GameTimerMath.fromFixed(GameTimerMath.cos(angle4));

			int y5 = GameTimerMath.fromFixed(GameTimerMath.sin(angle5));
			int x5 = GameTimerMath.fromFixed(GameTimerMath.cos(angle5));

			int y6 = GameTimerMath.fromFixed(GameTimerMath.sin(angle6));
			int x6 = GameTimerMath.fromFixed(GameTimerMath.cos(angle6));

			dg.fillTriangle(cutsceneX, cutsceneY, cutsceneX + 10 * x1, cutsceneY + 10 * y1, cutsceneX + 10 * x2, cutsceneY + 10 * y2, 0xFFFFFFFF);
			dg.fillTriangle(cutsceneX, cutsceneY, cutsceneX + 10 * x3, cutsceneY + 10 * y3, cutsceneX + 10 * x4, cutsceneY + 10 * y4, 0xFFFFFFFF);
			dg.fillTriangle(cutsceneX, cutsceneY, cutsceneX + 10 * x5, cutsceneY + 10 * y5, cutsceneX + 10 * x6, cutsceneY + 10 * y6, 0xFFFFFFFF);
			return;
		}
		if (sequenceTime >= 4000L && sequenceTime < 5000L) {
			// white flash
			g.setColor(0xFFFFFFFF);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		} else if (sequenceTime >= 5000L && sequenceTime < 19000L) {
			g.setGrayScale(255);
			int borderHeight = 130;
			g.fillRect(0, 35, canvas.getWidth(), borderHeight);
			g.setColor(0);
			g.drawRect(0, 35, canvas.getWidth(), borderHeight);
			g.setFont(canvas.midlet.display.getSmallFont());

			try {
				drawWrappedText(g, GameScreen.readStoryText(235), 0, 40, canvas.getWidth(), 100, 0, 0);
			} catch (Exception ea) {
			}
		} else if (sequenceTime >= 19000L && sequenceTime < 27000L) {
			g.setGrayScale(255);
			g.fillRect(0, 35, canvas.getWidth(), 100);
			g.setColor(0);
			g.drawRect(0, 35, canvas.getWidth(), 100);
			g.setFont(canvas.midlet.display.getSmallFont());

			String progenyStory = "ArcherMaster Delara and his wife settled down on a farm in the countryside and raised seven children!";
			try {
				drawWrappedText(g, progenyStory, 0, 70, canvas.getWidth(), 100, 0, 0);
			} catch (Exception ea) {
			}

			// The clip shows a 30 × 20 window of facesImage, and the y offset shifts the wanted
			// face into it.
			g.setClip(5, 40, 30, 20);
			g.drawImage(facesImage, 5, 40, Graphics.TOP | Graphics.LEFT);
			g.setClip(40, 40, 30, 20);
			g.drawImage(facesImage, 40, -40, Graphics.TOP | Graphics.LEFT);
		} else if (sequenceTime >= 27000L && sequenceTime < 35000L) {
			String promotionStory = "Captain Xero was promoted to Commander, and led the army that drove back the enemy forces";

			g.setGrayScale(255);
			g.fillRect(0, 35, canvas.getWidth(), 100);
			g.setColor(0);
			g.drawRect(0, 35, canvas.getWidth(), 100);
			g.setFont(canvas.midlet.display.getSmallFont());

			try {
				drawWrappedText(g, promotionStory, 0, 70, canvas.getWidth(), 100, 0, 0);
			} catch (Exception ea) {
			}
			g.setClip(5, 40, 30, 20);
			g.drawImage(facesImage, 5, -200, Graphics.TOP | Graphics.LEFT);
		} else if (sequenceTime >= 35000L && sequenceTime < 42000L) {
			String promotionStory = "Galdor marched with Captain Xero, acting as his second in command.";

			g.setGrayScale(255);
			g.fillRect(0, 50, canvas.getWidth(), 80);
			g.setColor(0);
			g.drawRect(0, 50, canvas.getWidth(), 80);
			g.setFont(canvas.midlet.display.getSmallFont());

			try {
				drawWrappedText(g, promotionStory, 0, 80, canvas.getWidth(), 100, 0, 0);
			} catch (Exception ea) {
			}
			g.setClip(5, 55, 30, 20);
			g.drawImage(facesImage, 5, -285, Graphics.TOP | Graphics.LEFT);
		} else if (sequenceTime >= 42000L && sequenceTime < 49000L) {
			String likenessStory = "A Memorial was built for Captain Weldon, and his body was placed in the Tomb of Kings.";

			g.setGrayScale(255);
			g.fillRect(0, 50, canvas.getWidth(), 80);
			g.setColor(0);
			g.drawRect(0, 50, canvas.getWidth(), 80);
			g.setFont(canvas.midlet.display.getSmallFont());

			try {
				drawWrappedText(g, likenessStory, 0, 80, canvas.getWidth(), 100, 0, 0);
			} catch (Exception ea) {
			}
			g.setClip(5, 55, 30, 20);
			g.drawImage(facesImage, 5, -45, Graphics.TOP | Graphics.LEFT);
		} else if (sequenceTime >= 49000L && sequenceTime < 57000L) {
			String likenessStory = "Commander Hye was honored at a grand ceremony celebrating the victory over darkness.  His body rests alongside other heroes in the Tomb of Kings";

			g.setGrayScale(255);
			g.fillRect(0, 50, canvas.getWidth(), 110);
			g.setColor(0);
			g.drawRect(0, 50, canvas.getWidth(), 110);
			g.setFont(canvas.midlet.display.getSmallFont());

			try {
				drawWrappedText(g, likenessStory, 0, 80, canvas.getWidth(), 110, 0, 0);
			} catch (Exception ea) {
			}
			g.setClip(5, 55, 30, 20);
			g.drawImage(facesImage, 5, -105, Graphics.TOP | Graphics.LEFT);
		} else if (sequenceTime >= 57000L && sequenceTime < 60000L) {
			String outroText = "The End..";

			g.setGrayScale(255);
			g.fillRect(0, 70, canvas.getWidth(), 20);
			g.setColor(0);
			g.drawRect(0, 70, canvas.getWidth(), 20);
			g.setFont(canvas.midlet.display.getSmallFont());

			g.drawString(outroText, canvas.getWidth() / 2, 75, Graphics.TOP | Graphics.HCENTER);
		} else if (sequenceTime >= 60000L) {
			// roll the credits
			creditIndex = 0;

			// startNight clears the battle, then the credits take over from the first page, and
			// clearing endingStartTime keeps the ending from running again.
			startNight();
			creditScroll = creditMaxScroll;
			creditDirection = 1;
			lastSwitchTime = gameTime;
			menuIndex = 9;
			endingStartTime = 0L;
			menuActive = false;
		}

	}

	void drawCommanderBanner(Graphics g) {
		// Drawn only while a story slide is active, during play or the tutorial; the box grows
		// with the wrapped text.
		if (!storyActive) {
			return;
		}

		// only shown during play or the tutorial
		if (!tutorialMode && menuIndex != -1) {
			return;
		}

		// banner size is based on text size
		int storyHeight = textHeight + textMargin * 2 + 30;
		if (storyHeight < 30)
			storyHeight = 35;

		g.setColor(255, 255, 255);
		g.fillRect(0, textY - textMargin, canvas.getWidth() - 1, storyHeight);
		g.setColor(0);
		g.drawRect(0, textY - textMargin, canvas.getWidth() - 1, storyHeight);

		int faceHeight = 21;
		int faceY = textY - textMargin + 5;

		g.setClip(textX - textMargin / 2, faceY, 30, faceHeight);
		int port;
		byte commander;

		if (tutorialMode) {
			commander = 8;
			port = commanderIndex[commander];
		} else {
			// The slide number within the day picks the face, and commanderIndex turns the face
			// into a speaker name; the tutorial always shows face 8.
			int slide = storyIndex - countSlidesBefore(dayNumber);
			port = commanderIndex[slideFaces[dayNumber - 1][slide]];
			commander = slideFaces[dayNumber - 1][slide];
		}

		// Faces lie 20 pixels apart vertically in facesImage, so face n is drawn n × 20 pixels
		// higher to land in the clip.
		g.drawImage(facesImage, textX - textMargin / 2 - 2, faceY - commander * 20, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

		// show speaker name and story text
		g.setFont(smallFont);
		g.setColor(0);

		String speakerTitle = commanderNames[port];

		canvas.engine.drawOutlinedText(g, speakerTitle, textX + textMargin + 30, faceY, 20, 20, 20, 20 * 5,
				Graphics.TOP | Graphics.LEFT);

		int storyAreaY = textY;
		// Text lines start below the speaker name, one small-font line apart.
		for (int i = 0; i != lineCount; i++) {
			g.drawString(pageLines[i], textX + textMargin + 30 - 2,
					storyAreaY + 2 + 10 + canvas.midlet.display.getSmallFont().getHeight(), Graphics.TOP
							| Graphics.LEFT);
			storyAreaY += smallFont.getHeight();
		}
	}

	/**
	 * Sends an enemy unit from off-screen to attack our castle.
	 */
	void spawnEnemies() {
		// Nothing spawns during the ending, the tutorial or the night, or before nextSpawnTime.
		if (endingStartTime != 0L) {
			return;
		}

		// Slot 0 is the player's tower and the last slot is kept for the allied unit, so enemies
		// use slots 1 to unitSlots - 2. At most one enemy spawns per call.
		if (!tutorialMode && nextSpawnTime < canvas.engine.totalElapsed && !dayOver) {
			// the last slot is reserved for the allied unit
			for (int i = 1; i != canvas.midlet.display.unitSlots - 1; i++) {
				if (units[i].active) {
					continue;
				}

				// Position within the block of ten days; 9 marks a boss day.
				int index = (dayNumber - 1) % 10;

				int waveValue = canvas.engine.nextRandom(10);

				// Day 9 sends kind 3 for its first ten spawns.
				if (dayNumber == 9 && spawnCount < 10) {
					waveValue = 3;
				} else if (index == 9) {
					// On a boss day the boss, kind 5, comes once after elapsedTime passes 40000;
					// other spawns that day use pattern row dayNumber / 20, capped at 4, so day 20
					// uses row 1.
					if (bossWave && elapsedTime > 40000) {
						waveValue = 5;
						bossWave = false;
					} else {
						int tierIndex = dayNumber / 20;
						if (tierIndex > 4) {
							tierIndex = 4;
						}
						waveValue = spawnPatterns[tierIndex][waveValue];
					}
				} else {
					// Other days take their pattern from waveSequence: day 25 reads entry 24,
					// pattern 5, where a random 3 gives kind 2.
					int tierIndex = dayNumber - 1;
					if (tierIndex > 99) {
						tierIndex = 99;
					}

					byte wave = waveSequence[tierIndex];
					waveValue = spawnPatterns[wave][waveValue];
				}

				// The timer restarts even when the chosen kind is replaced below.
				nextSpawnTime = gameTime + spawnDelay;

				if (unitCounts[waveValue] >= unitCaps[waveValue]) {
					// change to a random basic unit if the cap is reached
					waveValue = canvas.engine.nextRandom(3);
				}

				// At most one enemy spawns per call.
				units[i].setKind(waveValue);

				spawnCount++;
				break;
			}
		}
	}

	int recordScore() {
		// Inserts the day and gold into a table sorted by day, shifting lower entries down; a day
		// that beats none of them, or only ties one, returns -1 and changes nothing. Days 10, 8,
		// 5, 3, 1 with day 6 shift the last two down, giving 10, 8, 6, 5, 3 and returning index 2.
		int i = 4;
		while (i > 0 && highScoreDays[i - 1] < dayNumber) {
			highScores[i] = highScores[i - 1];
			highScoreDays[i] = highScoreDays[i - 1];

			i--;
		}

		if (highScoreDays[i] < dayNumber) {
			highScores[i] = gold;
			highScoreDays[i] = dayNumber;
			return i;
		}
		return -1;
	}

	void drawHighScores(Graphics g) {

		// Titles and rows are each drawn twice, one pixel apart, to give a shadow; the columns sit
		// at one sixth, one half and five sixths of the width.
		int draw_x = canvas.engine.source.x / 2;
		int draw_y = canvas.engine.source.y / 8;

		// fill entire screen with black
		g.setGrayScale(0);
		g.fillRect(0, 0, canvas.midlet.screenSize.x, canvas.midlet.screenSize.y);

		g.setFont(largeFont);
		g.setColor(120, 120, 120);
		g.drawString(highScoresText, draw_x, draw_y, Graphics.BASELINE | Graphics.HCENTER);
		g.setColor(0xFF, 0xFF, 0x00);
		g.drawString(highScoresText, draw_x + 1, draw_y + 1, Graphics.BASELINE | Graphics.HCENTER);

		int rank_x = canvas.engine.source.x / 6;
		int score_x = draw_x;
		int day_x = canvas.engine.source.x * 5 / 6;
		draw_y += largeFont.getHeight() + 2;

		g.setFont(smallFont);
		g.setColor(0xFF, 0x0A, 0x0A);
		g.drawString(rankText, rank_x, draw_y, Graphics.BASELINE | Graphics.HCENTER);
		g.drawString(scoreText, score_x, draw_y, Graphics.BASELINE | Graphics.HCENTER);
		g.drawString(dayPrefix, day_x, draw_y, Graphics.BASELINE | Graphics.HCENTER);

		g.setGrayScale(0xFF);
		g.drawString(rankText, rank_x + 1, draw_y + 1, Graphics.BASELINE | Graphics.HCENTER);
		g.drawString(scoreText, score_x + 1, draw_y + 1, Graphics.BASELINE | Graphics.HCENTER);
		g.drawString(dayPrefix, day_x + 1, draw_y + 1, Graphics.BASELINE | Graphics.HCENTER);

		for (int i = 0; i != 5; i++) {
			draw_y += largeFont.getHeight() - 1;

			g.setGrayScale(0x80);
			g.drawString("" + (i + 1), rank_x, draw_y, Graphics.BASELINE | Graphics.HCENTER);
			g.drawString("" + highScores[i], score_x, draw_y, Graphics.BASELINE | Graphics.HCENTER);
			g.drawString("" + highScoreDays[i], day_x, draw_y, Graphics.BASELINE | Graphics.HCENTER);

			g.setColor(0xFF, 0xFF, 0xFF);
			g.drawString("" + (i + 1), rank_x, draw_y + 1, Graphics.BASELINE | Graphics.HCENTER);
			g.drawString("" + highScores[i], score_x, draw_y + 1, Graphics.BASELINE | Graphics.HCENTER);
			g.drawString("" + highScoreDays[i], day_x, draw_y + 1, Graphics.BASELINE | Graphics.HCENTER);
		}

		g.setFont(smallFont);
		g.setColor(255, 255, 0);
		g.drawString(backText, 1, canvas.midlet.screenSize.y - 1, Graphics.BOTTOM | Graphics.LEFT);
	}

	void syncHighScores(boolean load) {
		try {
			// The store is created only when loading, so the constructor's load must run before
			// any save can succeed; a save with no store ends in the caught exception.
			RecordStore highScoreStore = RecordStore.openRecordStore("SiegeHS", load);
			int numRecords = highScoreStore.getNumRecords();
			int recordId = 1;

			if (!load) {
				// overwrite the existing ten records or add new ones
				for (int i = 0; i != 5; i++) {
					// Layout: ten records alternating score and day as decimal text, ids 1 to 10.
					// With exactly ten records they are overwritten; with any other count ten new
					// records are appended.
					byte[] values = Integer.toString(highScores[i]).getBytes();
					if (numRecords == 10) {
						highScoreStore.setRecord(recordId++, values, 0, values.length);
					} else {
						highScoreStore.addRecord(values, 0, values.length);
					}

					values = Integer.toString(highScoreDays[i]).getBytes();
					if (numRecords == 10) {
						highScoreStore.setRecord(recordId++, values, 0, values.length);
					} else {
						highScoreStore.addRecord(values, 0, values.length);
					}
				}
			} else if (numRecords == 10) {
				// Loading happens only with exactly ten records; otherwise the built-in table
				// stays.
				for (int i = 0; i != 5; i++) {
					String scoreText = new String(highScoreStore.getRecord(recordId++));
					highScores[i] = Integer.parseInt(scoreText);
					scoreText = new String(highScoreStore.getRecord(recordId++));
					highScoreDays[i] = Integer.parseInt(scoreText);
				}
			}
			highScoreStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}

		System.gc();
	}

	String saveName = "SaveGame";

	/**
	 * Saves or loads the game data.
	 */
	boolean saveOrLoadGame(boolean save) {
		// Loads or saves one record: gold as an int, the day as a byte, health and maximum as
		// shorts, then powerLevel, specialType, special, difficulty and upgradeLevel as bytes,
		// then the sound flag. Returns true only when a load read every field; a save returns
		// false.
		boolean hasRecords = false;
		try {
			// Created only when saving, so loading with no store fails into the catch and returns
			// false.
			RecordStore theStore = RecordStore.openRecordStore(saveName, save);
			int nextRecordIndex = theStore.getNumRecords();

			if (!save) {

				ByteArrayInputStream bais;
				DataInputStream input;

				// Record ids start at 1, so with one saved record this reads id 1; an empty store
				// throws and also returns false.
				bais = new ByteArrayInputStream(theStore.getRecord(nextRecordIndex));
				input = new DataInputStream(bais);
				try {

					gold = input.readInt();
					dayNumber = input.readByte();

					// A stored day is clamped to 1 to 100.
					if (dayNumber > 100) {
						dayNumber = 100;
					} else if (dayNumber < 1) {
						dayNumber = 1;
					}

					baseHealth = input.readShort();
					maxHealth = input.readShort();

					powerLevel = input.readByte();

					specialType = input.readByte();

					special = input.readByte();

					difficulty = input.readByte();

					upgradeLevel = input.readByte();

					soundOn = input.readBoolean();

					hasRecords = true;

					input.close();
				} catch (IOException e) {
				}

				// close the record store
				theStore.closeRecordStore();
			} else {
				ByteArrayOutputStream baos;
				DataOutputStream output;

				baos = new ByteArrayOutputStream();
				output = new DataOutputStream(baos);
				try {
					output.writeInt(gold);
					if (dayNumber > 100) {
						dayNumber = 100;
					}
					output.writeByte(dayNumber);
					output.writeShort(baseHealth);
					output.writeShort(maxHealth);

					output.writeByte(powerLevel);

					output.writeByte(specialType);

					output.writeByte(special);
					output.writeByte(difficulty);
					output.writeByte(upgradeLevel);
					output.writeBoolean(soundOn);

					output.close();
				} catch (Exception e) {
				}

				byte entry[] = baos.toByteArray();

				// add or replace the saved game
				if (nextRecordIndex == 0) {
					theStore.addRecord(entry, 0, entry.length);
				} else {
					// Every later save overwrites record 1.
					theStore.setRecord(1, entry, 0, entry.length);
				}

				theStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}

		System.gc();

		return hasRecords;
	}

	/**
	 * -1 while the credits are off; otherwise the page shown.
	 */
	int creditIndex = -1;

	/**
	 * Horizontal offset of the credit text.
	 */
	int creditScroll = 0;

	/** 1 = panning in, -1 = panning out */
	int creditDirection = 1;

	/**
	 * Starting offset when a page pans in.
	 */
	final int creditMaxScroll = 1024;

	/**
	 * Engine time at which the current page began.
	 */
	long lastSwitchTime = 0L;

	/**
	 * Draw credits panning in and out.
	 * 
	 * @param g The graphics context.
	 */
	void drawCredits(Graphics g) {

		// Each page lasts 5000 ms. The title sits at (width + creditScroll) / 2 and the names at
		// (width - creditScroll) / 2, so halving creditScroll from 1024 each frame slides them in
		// from opposite sides, reaching 0 after eleven frames.
		if (creditIndex < 0) {
			return;
		}

		g.setColor(0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

		long changeTimer = canvas.engine.currentTime() - lastSwitchTime;
		final long panOut = 3500;
		final long change = 5000;

		// A gap of more than 8000 ms, such as after a pause, restarts the page timer without
		// drawing any text.
		if (changeTimer > 8000L) {
			lastSwitchTime = canvas.engine.currentTime();
			return;
		}

		// start panning out
		if (changeTimer > panOut && creditScroll == 0)
		{
			// After 3500 ms the offset restarts at 1 and doubles each frame, panning the text out
			// until it is clamped at 1024.
			creditScroll = 1;
			creditDirection = -1;
		}

		if (changeTimer > change) {
			creditIndex++;
			lastSwitchTime = canvas.engine.currentTime();
			creditScroll = creditMaxScroll;
			creditDirection = 1;
		}

		// After the last page the credits close and the main menu returns with the theme.
		if (creditIndex >= creditLines.length) {
			// back to main menu
			menuIndex = 6;
			creditIndex = -1;
			canvas.phase = 0;
			menuActive = false;
			dayOver = false;
			playMidi("/music/theme.mid", -1);
			return;
		}

		g.setFont(canvas.midlet.display.getBoldFont());
		int top = 50;
		g.setColor(0xB00000);
		g.drawString(creditLines[creditIndex][0], creditScroll + canvas.getWidth() >> 1, top, Graphics.TOP
				| Graphics.HCENTER);

		// now show each credit line
		top += 20;
		g.setFont(canvas.midlet.display.getSmallFont());
		int lineHeight = canvas.midlet.display.getSmallFont().getHeight();
		g.setColor(0xFFFFFF);
		for (int i = 1; i < creditLines[creditIndex].length; i++) {
			g.drawString(creditLines[creditIndex][i], -creditScroll + canvas.getWidth() >> 1, top + lineHeight * (i - 1),
					Graphics.TOP | Graphics.HCENTER);
		}

		if (creditDirection > 0) {
			creditScroll >>= 1;
		} else {
			creditScroll <<= 1;
		}

		if (creditScroll > creditMaxScroll) {
			creditScroll = creditMaxScroll;
		} else if (creditScroll < -creditMaxScroll) {
			creditScroll = -creditMaxScroll;
		}

		g.setFont(canvas.midlet.display.getBoldFont());
		g.drawString(backText, 5, canvas.getHeight() - 5, Graphics.LEFT | Graphics.BOTTOM);
	}

	void updateTutorial() {
		// Steps 0 to 25 run in order, each once its accumulated delay has passed; steps not listed
		// only wait. The tutorial text starts at story section 223, and later steps move one
		// section forward.
		if (!tutorialMode)
			return;

		// fire automatically when an enemy is under the cursor
		if (tutorialStep == 5 || tutorialStep == 6) {
			// While steps 5 and 6 are pending, the tower fires by itself whenever enemy 1 or 2 is
			// 1 to 4 pixels from the cursor.
			for (int i = 1; i < 3; i++) {
				if (units[i].hitPoints > 0) {
					int diff = Math.abs(GameTimerMath.fromFixed(cursorX - units[i].position.x));
					if (diff > 0 && diff < 5) {
						units[0].fire();
					}
				}
			}
		}

		// wait until the next step is due
		if (elapsedTime - 20000 > 100 * tutorialTime) {
			switch (tutorialStep) {
			case 0:
				storyIndex = 223;
				System.out.println("Set storyi to 223");
				wrapStoryText();
				storyActive = true;
				break;
			case 1:
				cursorSpeed = canvas.midlet.display.cursorRate;
				cursorX = canvas.midlet.display.hudX;
				cursorShown = true;
				storyIndex++;
				wrapStoryText();
				break;
			case 2:
				storyActive = false;
				units[3].setKind(1);
				break;
			case 3:
				// Step 3 falls through to step 4, so together they spawn kind 0 in slot 1 at
				// mid-width and in slot 2 at x 0.
				tutorialSlot = 1;
			case 4: {
				units[tutorialSlot].setKind(0);
				int startX = (canvas.engine.source.x / 2) * (2 - tutorialSlot);
				units[tutorialSlot].setWorldPos(startX, units[tutorialSlot].screenPos.y);
				tutorialSlot++;
				break;
			}
			case 5:
				powerLevel = 1;
				break;
			case 7:
				storyIndex++;
				wrapStoryText();
				storyActive = true;
				break;
			case 9:
				storyActive = false;
				break;
			case 10:
				for (int i = 1; i != 4; i++) {
					units[i].active = false;
				}
				cursorShown = false;
				storyIndex++;
				wrapStoryText();
				storyActive = true;
				break;
			case 11: // show the shop
				storyActive = false;
				menuIndex = 0;
				menuItems[menuIndex].selected = 0;
				break;
			case 12:
				menuItems[menuIndex].selected++;
				break;
			case 13:
				storyIndex++;
				wrapStoryText();
				storyActive = true;
				break;
			case 14:
				storyIndex++;
				wrapStoryText();
				storyActive = true;
				menuItems[menuIndex].selected++;
				break;
			case 15:
				menuItems[menuIndex].selected++;
				break;
			case 16:
				storyActive = false;
				units[1].setKind(0);
				units[1].setWorldPos(0, units[tutorialSlot].screenPos.y);
				menuIndex = -1;
				break;
			case 17:
				units[canvas.midlet.display.unitSlots - 1].setKind(8);
				break;
			case 18:
				storyIndex++;
				wrapStoryText();
				storyActive = true;

				menuIndex = 0;
				menuItems[menuIndex].selected--;
				break;
			case 19:
				cursorShown = true;
				storyActive = false;
				menuIndex = -1;
				break;
			case 20:
				specialType = 2;
				specialDuration = gameTime + 10000;
				specialActive = true;
				break;
			case 21:
				units[0].fire();
				break;
			case 22:
				units[0].fire();
				specialActive = false;
				break;
			case 23:
				storyIndex++;
				wrapStoryText();
				storyActive = true;
				cursorShown = false;
				break;
			case 24:
				storyActive = false;
				storyIndex = 0;
				break;
			// Ending the tutorial starts a normal day 1, and the step counter is no longer
			// advanced.
			case 25: // end of tutorial
				tutorialMode = false;
				cursorShown = true;

				// day 1 starts now
				resetBattle(1);
				setupDay();
				break;
			default:
				break;
			}

			// advance next step
			if (tutorialMode) {
				// stepDelays has one entry per step, so the last index read is 24, before step 25
				// ends the tutorial.
				tutorialTime += stepDelays[tutorialStep];
				tutorialStep++;
			}
		}
	}

	/**
	 * Loads initial menu and prepares for activation.
	 */
	public GameScreen(GameCanvas canvas) {

		// Order matters: the high-score load creates its store, the saved game may set soundOn,
		// the menus are built, and the balance file replaces the tables. The sound probe runs
		// last, so a missing media API turns sound off whatever the saved setting.
		this.canvas = canvas;
		this.canvas.world = this;

		pendingMenuAction = 0;

		syncHighScores(true);

		gravity.x = 0;
		gravity.y = 2;

		smallFont = canvas.midlet.display.getSmallFont();

		largeFont = canvas.midlet.display.getBoldFont();

		saveOrLoadGame(false);

		// 1/3 of a line is the leading
		lineHeight = smallFont.getHeight() * 4 / 3;

		// Divisors of the world height, one per menu, giving each picker its threshold; a height
		// of 208 over 8 gives 26.
		final byte itemLength[] = { 8, 8, 8, 8, 8, 8, 3, 3, 4, 8, 4, 2, 2, 4, 2, 2 };

		boolean showMenuOptions[] = { true, true, true, true, true, true, true, true, false, false, false, false,
				false, true, true };

		// Inverted when passed to setup.
		boolean disableButtons[] = { true, true, true, true, true, true, true, false, false, false, false, true,
				true, false, false };

		menuCount = menuLabels.length;
		menuItems = new OptionPicker[menuCount];
		for (int i = 0; i != menuCount; i++) {
			int itemThreshold = this.canvas.engine.source.y / itemLength[i];
			menuItems[i] = new OptionPicker(menuLabels[i], menuTitles[i], showMenuOptions[i], this);
			menuItems[i].setup(itemThreshold, menuParams[i][0], menuParams[i][1], !disableButtons[i]);
		}

		this.canvas.engine.running = true;

		// Balance values load after the menus are built but before any price is shown.
		loadBalanceData("/props.bal");

		try {
			// detect MMAPI support
			Class.forName("javax.microedition.media.Player");
			soundSupported = true;
		} catch (Exception e) {
			soundSupported = false;
		}

		menuItems[14].options[0] = "Sound " + (soundOn ? "on" : "off");
		if (!soundSupported) {
			menuItems[14].options[0] = "Sound not available";
			soundOn = false;
		}
	}

}
