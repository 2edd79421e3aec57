/*
 * Drives the game end to end inside MicroEmulator's headless mode by pressing keys on its canvas
 * and polling the canvas's static fields until an expected screen, menu, timer value or pair of
 * cells appears. A class setup starts the MIDlet once. Each key goes through press, which runs
 * keyPressed and keyReleased together on the display's serial queue. openMenu, play and the other
 * helpers chain those presses with waits so that each step begins only after the game has settled.
 * The canvas statics and the "dating" record store carry over between tests, so every test must
 * end on the title, and the exit test relies on running last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real Midlet in MicroEmulator's headless mode, as the phone starts it, and presses
 * keys on its canvas. The MIDlet starts once per JVM, so the tests run in name order, each
 * from the title and back to it, and the exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlindDatingTest
{
	static Midlet midlet;
	static BlindDatingCanvas canvas;
	/**
	 * Start-up passes before any test runs, so the setup records it here for test01 to check.
	 */
	static String startStates;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		// With "--rms memory" the record store lives in memory, so each run starts without saved
		// records. With "--appclassloader system" the game classes come from the test's own
		// classpath, so the static fields read below belong to the same classes the emulator runs.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Midlet" });
		startStates = statesUntil(3);
		// Fetched only after state 3 is seen, when the canvas is already the current displayable;
		// the cast below depends on that.
		midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		canvas = (BlindDatingCanvas) Display.getDisplay(midlet).getCurrent();
	}

	@Before
	public void awaitTitle()
	{
		// Every test starts here, so the test before must have left the game on the settled title.
		await("title", () -> onTitle());
	}

	/** The screen states seen, from now until the last one, leaving out the initial 0. */
	static String statesUntil(int last) throws InterruptedException
	{
		List<Integer> states = new ArrayList<Integer>();
		// After 30 seconds the loop gives up and returns what it saw, so a failing comparison
		// prints the actual sequence.
		long end = System.currentTimeMillis() + 30000;
		int state = -1;
		while (state != last && System.currentTimeMillis() < end)
		{
			state = BlindDatingCanvas.screenState;
			// Zeros and repeats of the last entry are dropped: polled values 0, 1, 1, 2, 3 give
			// "[1, 2, 3]".
			if (state != 0 && (states.isEmpty() || states.get(states.size() - 1) != state))
			{
				states.add(state);
			}
			Thread.sleep(2);
		}
		return states.toString();
	}

	static void await(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			// The message names the condition that timed out; interrupts below are ignored so the
			// deadline still governs.
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** Runs the call on the emulator's event thread, between paints, as the phone delivers keys. */
	static void onEventThread(Runnable call)
	{
		CountDownLatch done = new CountDownLatch(1);
		// callSerially queues the call after pending paints and events, so it never runs in the
		// middle of the game's own event handling.
		Display.getDisplay(midlet).callSerially(() -> {
			call.run();
			done.countDown();
		});
		try
		{
			// Returns only once the call has finished, so the game's fields are up to date when
			// the next assert reads them; after 10 seconds the assert fails instead.
			assertTrue("event thread", done.await(10, TimeUnit.SECONDS));
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	static void press(int keyCode)
	{
		onEventThread(() -> {
			// Press and release share one serial call, so keyAction is already back to 0 when
			// press returns, as test17 shows for separate calls.
			canvas.keyPressed(keyCode);
			canvas.keyReleased(keyCode);
		});
	}

	static void game(int action)
	{
		// Turns a game action into this device's key code; number keys reach some of the same
		// actions, as test17 maps.
		press(canvas.getKeyCode(action));
	}

	static boolean onMenu(int menuState)
	{
		// Screen state 3 hosts every menu, and menuState tells which one: 0 title, 1 main menu, 7
		// scene select, 8 level grid.
		return BlindDatingCanvas.screenState == 3 && BlindDatingCanvas.menuState == menuState;
	}

	/** The title once the game thread has set it up; a key before that would slide into play. */
	static boolean onTitle()
	{
		return onMenu(0) && BlindDatingCanvas.menuActive && !BlindDatingCanvas.needsReset;
	}

	static void openMenu(int key, int menuState)
	{
		press(key);
		await("menu " + menuState, () -> onMenu(menuState));
	}

	/** Moves the cursor of the main or pause menu down to the row. */
	static void toRow(int row)
	{
		// Rows wrap from 4 back to 0 (test02), so DOWN alone reaches any row.
		while (BlindDatingCanvas.menuRow != row)
		{
			game(Canvas.DOWN);
		}
	}

	static void openMainRow(int row, int menuState)
	{
		// The right soft key opens the main menu from the title; the left soft key then selects
		// the row, which should lead to menuState. For example, openMainRow(2, 3) opens the sound
		// options.
		openMenu(BlindDatingCanvas.keyRightSoft, 1);
		toRow(row);
		openMenu(BlindDatingCanvas.keyLeftSoft, menuState);
	}

	/** From the title, through scene 1's level grid, into play on the level under the cursor. */
	static void play(int unlockedLevels)
	{
		// The level grid starts its cursor at index unlockedLevels, which is level unlockedLevels
		// + 1 on the first page: play(0) enters level 1 and play(5) enters level 6.
		BlindDatingCanvas.unlockedLevels = unlockedLevels;
		openMenu(BlindDatingCanvas.keyLeftSoft, 7);
		openMenu(BlindDatingCanvas.keyLeftSoft, 8);
		game(Canvas.FIRE);
		awaitIdle();
	}

	static void awaitIdle()
	{
		// Besides the play screen, both characters must be back in state 0 so that the previous
		// move has finished before the next key.
		await("play", () -> BlindDatingCanvas.screenState == 7 && !BlindDatingCanvas.needsReset && BlindDatingCanvas.playerState == 0
				&& BlindDatingCanvas.partnerState == 0);
	}

	static void move(int action)
	{
		game(action);
		awaitIdle();
	}

	static void assertCells(int playerX, int playerY, int partnerX, int partnerY)
	{
		// Comparing "x,y" strings reports both coordinates in one failure message.
		assertEquals("player", playerX + "," + playerY, BlindDatingCanvas.playerX + "," + BlindDatingCanvas.playerY);
		assertEquals("partner", partnerX + "," + partnerY, BlindDatingCanvas.partnerX + "," + BlindDatingCanvas.partnerY);
	}

	/** Wins the level in play: from the starts, RIGHT brings both onto the goal. */
	static void win()
	{
		// Needs a level whose goal lies one RIGHT move from both starts; the tests call it on
		// level 1.
		game(Canvas.RIGHT);
		await("win", () -> BlindDatingCanvas.screenState == 8);
		await("ending", () -> BlindDatingCanvas.screenState == 10);
		// The game leaves the win and ending screens by itself and returns to the level grid.
		await("level grid", () -> onMenu(8));
	}

	/** From the level grid, back through scene select and the main menu to the title. */
	static void gridToTitle()
	{
		// Each right soft key backs out one menu.
		openMenu(BlindDatingCanvas.keyRightSoft, 7);
		openMenu(BlindDatingCanvas.keyRightSoft, 1);
		openMenu(BlindDatingCanvas.keyRightSoft, 0);
	}

	static void awaitPauseMenu()
	{
		await("pause menu", () -> BlindDatingCanvas.screenState == 7 && BlindDatingCanvas.pausedMenu);
	}

	/** From the pause menu, through its last row, to the title. */
	static void pauseMenuToTitle()
	{
		// Row 4 is the pause menu's last row.
		toRow(4);
		game(Canvas.FIRE);
		await("title", () -> onTitle());
	}

	static void pauseToTitle()
	{
		// In play the right soft key opens the pause menu instead of backing out.
		press(BlindDatingCanvas.keyRightSoft);
		awaitPauseMenu();
		pauseMenuToTitle();
	}

	static byte storedRecord(int id) throws Exception
	{
		// Only the first byte of the record is read. Record 1 holds level 1's best time and record
		// 25 the music flag; the store is opened without creating it.
		return RecordStore.openRecordStore("dating", false).getRecord(id)[0];
	}

	@Test
	public void test01StartShowsSplashLoadingThenTitleWithNewRecords() throws Exception
	{
		assertEquals("[1, 2, 3]", startStates);
		assertEquals(0, BlindDatingCanvas.menuState);
		// The first start created all 26 records.
		assertEquals(26, RecordStore.openRecordStore("dating", false).getNumRecords());
		// Music starts switched on.
		assertEquals(1, BlindDatingCanvas.musicFlag);
	}

	@Test
	public void test02MainMenuRowsWrapAndBackReturnsToTitle()
	{
		openMenu(BlindDatingCanvas.keyRightSoft, 1);
		toRow(4);
		// DOWN on the last row wraps to row 0, and UP wraps back to 4.
		game(Canvas.DOWN);
		assertEquals(0, BlindDatingCanvas.menuRow);
		game(Canvas.UP);
		assertEquals(4, BlindDatingCanvas.menuRow);
		// Key 2 moves the row up like UP, though test17 shows its keyAction stays KEY_NUM2.
		press(Canvas.KEY_NUM2);
		assertEquals(3, BlindDatingCanvas.menuRow);
		openMenu(BlindDatingCanvas.keyRightSoft, 0);
	}

	@Test
	public void test03HelpPagesAreClampedToZeroAndSix()
	{
		openMainRow(1, 2);
		assertEquals(0, BlindDatingCanvas.helpPage);
		game(Canvas.LEFT);
		assertEquals(0, BlindDatingCanvas.helpPage);
		for (int i = 0; i < 8; i++)
		{
			// Eight RIGHT presses would pass page 6, but the count stops there.
			game(Canvas.RIGHT);
		}
		assertEquals(6, BlindDatingCanvas.helpPage);
		press(Canvas.KEY_STAR);
		assertEquals(5, BlindDatingCanvas.helpPage);
		press(Canvas.KEY_POUND);
		assertEquals(6, BlindDatingCanvas.helpPage);
		for (int i = 0; i < 6; i++)
		{
			// Six star presses bring page 6 back to 0.
			press(Canvas.KEY_STAR);
		}
		assertEquals(0, BlindDatingCanvas.helpPage);
		openMenu(BlindDatingCanvas.keyRightSoft, 1);
		openMenu(BlindDatingCanvas.keyRightSoft, 0);
	}

	@Test
	public void test04SoundOptionIsSavedOnlyBySelect()
	{
		openMainRow(2, 3);
		// LEFT and FIRE save sound off.
		game(Canvas.LEFT);
		game(Canvas.FIRE);
		assertEquals(0, BlindDatingCanvas.musicFlag);
		game(Canvas.RIGHT);
		// Leaving the row and returning drops the unsaved RIGHT: optionValue shows the stored 0
		// again.
		game(Canvas.DOWN);
		game(Canvas.UP);
		assertEquals(0, BlindDatingCanvas.musicFlag);
		assertEquals(0, BlindDatingCanvas.optionValue);
		game(Canvas.RIGHT);
		// The left soft key also selects, saving sound back on, which the exit test and fresh
		// starts assume.
		press(BlindDatingCanvas.keyLeftSoft);
		assertEquals(1, BlindDatingCanvas.musicFlag);
		openMenu(BlindDatingCanvas.keyRightSoft, 1);
		openMenu(BlindDatingCanvas.keyRightSoft, 0);
	}

	@Test
	public void test05DataResetAfterAWinClearsTimesAndKeysStillWork() throws Exception
	{
		play(0);
		// Winning level 1 raises unlockedLevels from 0 to 1, so the reset below has something to
		// clear.
		win();
		assertEquals(1, BlindDatingCanvas.unlockedLevels);
		gridToTitle();
		openMainRow(2, 3);
		// Row 1 of the options is the data reset, confirmed by RIGHT and FIRE.
		game(Canvas.DOWN);
		game(Canvas.RIGHT);
		game(Canvas.FIRE);
		// The reset has finished within the key's event call, and record 1 in the store is already
		// cleared.
		assertFalse(BlindDatingCanvas.recordsBusy);
		assertEquals(0, BlindDatingCanvas.unlockedLevels);
		assertEquals(0, BlindDatingCanvas.bestTimes[0]);
		assertEquals(0, storedRecord(1));
		openMenu(BlindDatingCanvas.keyRightSoft, 1);
		openMenu(BlindDatingCanvas.keyRightSoft, 0);
		openMenu(BlindDatingCanvas.keyLeftSoft, 7);
		openMenu(BlindDatingCanvas.keyLeftSoft, 8);
		// Best times are indexed by cursor plus six per page before the current one, with pages
		// counted from 1.
		assertEquals(0, BlindDatingCanvas.bestTimes[BlindDatingCanvas.levelCursor + (BlindDatingCanvas.pageIndex - 1) * 6]);
		gridToTitle();
	}

	@Test
	public void test06RecommendationIsLeftByKeyTwoOrBack()
	{
		openMainRow(3, 4);
		openMenu(BlindDatingCanvas.keyLeftSoft, 5);
		// Key 1 does not leave the recommendation; key 2 and the right soft key do.
		press(Canvas.KEY_NUM1);
		assertTrue(onMenu(5));
		openMenu(Canvas.KEY_NUM2, 4);
		openMenu(BlindDatingCanvas.keyLeftSoft, 5);
		openMenu(BlindDatingCanvas.keyRightSoft, 4);
		openMenu(BlindDatingCanvas.keyRightSoft, 1);
		openMenu(BlindDatingCanvas.keyRightSoft, 0);
	}

	@Test
	public void test07SceneSelectStaysWithinUnlockedScenes()
	{
		BlindDatingCanvas.unlockedLevels = 7;
		openMenu(BlindDatingCanvas.keyLeftSoft, 7);
		// With 7 levels unlocked only scenes 0 and 1 can be chosen, so further RIGHT and DOWN
		// presses stay on 1.
		game(Canvas.RIGHT);
		assertEquals(1, BlindDatingCanvas.selectedScene);
		game(Canvas.RIGHT);
		game(Canvas.DOWN);
		assertEquals(1, BlindDatingCanvas.selectedScene);
		game(Canvas.LEFT);
		game(Canvas.DOWN);
		game(Canvas.UP);
		assertEquals(0, BlindDatingCanvas.selectedScene);
		// The limit is checked on each key, so raising unlockedLevels while on the screen lets
		// DOWN reach scene 2 from scene 0.
		BlindDatingCanvas.unlockedLevels = 12;
		game(Canvas.DOWN);
		assertEquals(2, BlindDatingCanvas.selectedScene);
		openMenu(BlindDatingCanvas.keyRightSoft, 1);
		openMenu(BlindDatingCanvas.keyRightSoft, 0);
	}

	@Test
	public void test08LevelGridCursorStaysOnUnlockedLevelsAndLoadsTheChosenOne() throws Exception
	{
		BlindDatingCanvas.unlockedLevels = 3;
		openMenu(BlindDatingCanvas.keyLeftSoft, 7);
		openMenu(BlindDatingCanvas.keyLeftSoft, 8);
		// The cursor starts at index 3 and cannot move right or down past it.
		assertEquals(3, BlindDatingCanvas.levelCursor);
		game(Canvas.RIGHT);
		game(Canvas.DOWN);
		assertEquals(3, BlindDatingCanvas.levelCursor);
		game(Canvas.LEFT);
		game(Canvas.UP);
		game(Canvas.DOWN);
		assertEquals(2, BlindDatingCanvas.levelCursor);
		game(Canvas.FIRE);
		// Cursor index 2 loads level 3.
		assertEquals(3, BlindDatingCanvas.currentLevel);
		// Loading passes through screen states 5 and 6 before play.
		assertEquals("[3, 5, 6, 7]", statesUntil(7));
		awaitIdle();
		assertCells(5, 6, 7, 6);
		pauseToTitle();
	}

	@Test
	public void test09OneMoveIsOneCellMirroredAndWallsBlock()
	{
		play(0);
		// DOWN puts the player on a pad that sends it to 9,9, while the partner's mirrored step up
		// is blocked by a wall.
		move(Canvas.DOWN);
		assertEquals("partner held by the wall", "7,6", BlindDatingCanvas.partnerX + "," + BlindDatingCanvas.partnerY);
		move(Canvas.RIGHT);
		// Moves are mirrored: RIGHT takes the player from 9 to 10 and the partner from 7 to 6.
		assertCells(10, 9, 6, 6);
		press(Canvas.KEY_NUM8);
		awaitIdle();
		// Key 8 acts as DOWN: the player's y goes 9 to 10 and the partner's 6 to 5; key 2 reverses
		// both.
		assertCells(10, 10, 6, 5);
		press(Canvas.KEY_NUM2);
		awaitIdle();
		assertCells(10, 9, 6, 6);
		pauseToTitle();
	}

	@Test
	public void test10WinStoresTimeUnlocksAndSixthLevelShowsBanner()
	{
		play(5);
		assertEquals(6, BlindDatingCanvas.currentLevel);
		// The clock keeps running after timeLeft is set, so the stored time is checked only
		// against a lower bound.
		BlindDatingCanvas.timeLeft = 90;
		game(Canvas.RIGHT);
		await("win", () -> BlindDatingCanvas.screenState == 8);
		assertTrue(BlindDatingCanvas.bestTimes[5] >= 30);
		assertEquals(6, BlindDatingCanvas.unlockedLevels);
		await("ending", () -> BlindDatingCanvas.screenState == 10);
		// After a sixth win the grid shows an unlock banner, then moves on to scene select without
		// a key.
		await("banner", () -> onMenu(8) && BlindDatingCanvas.unlockBannerShown);
		await("scene select", () -> onMenu(7));
		openMenu(BlindDatingCanvas.keyRightSoft, 1);
		openMenu(BlindDatingCanvas.keyRightSoft, 0);
	}

	@Test
	public void test11LossInWaterOrHoleEndsAtTheRestartPrompt() throws Exception
	{
		play(0);
		// LEFT from the start loses the round; the left soft key at the prompt restarts the same
		// level at its start cells.
		game(Canvas.LEFT);
		assertEquals("[7, 9, 11, 13]", statesUntil(13));
		press(BlindDatingCanvas.keyLeftSoft);
		awaitIdle();
		assertEquals(1, BlindDatingCanvas.currentLevel);
		assertCells(5, 6, 7, 6);
		game(Canvas.UP);
		assertEquals("[7, 9, 11, 13]", statesUntil(13));
		// At the prompt the right soft key leads to the title.
		press(BlindDatingCanvas.keyRightSoft);
		await("title", () -> onTitle());
	}

	@Test
	public void test12TimeoutEndsAtTheRestartPrompt() throws Exception
	{
		play(0);
		BlindDatingCanvas.timeLeft = 0;
		// A timeout differs from a fall only in the third state, 12 instead of 11.
		assertEquals("[7, 9, 12, 13]", statesUntil(13));
		press(BlindDatingCanvas.keyRightSoft);
		await("title", () -> onTitle());
	}

	@Test
	public void test13TeleportLandsOnThePairedPadBothWays()
	{
		play(0);
		move(Canvas.DOWN);
		// The pad at 5,7 sends the player to 9,9.
		assertCells(9, 9, 7, 6);
		move(Canvas.LEFT);
		move(Canvas.RIGHT);
		// LEFT then RIGHT steps back onto 9,9, whose pad returns the player to 5,7; the partner's
		// mirrored steps cancel out.
		assertCells(5, 7, 7, 6);
		pauseToTitle();
	}

	@Test
	public void test14PauseMenuHoldsTheTimer() throws Exception
	{
		play(0);
		press(BlindDatingCanvas.keyRightSoft);
		awaitPauseMenu();
		int held = BlindDatingCanvas.timeLeft;
		// 2.5 seconds pass while paused without timeLeft changing.
		Thread.sleep(2500);
		assertEquals(held, BlindDatingCanvas.timeLeft);
		// Row 0 resumes play, after which the timer must fall below the held value.
		toRow(0);
		game(Canvas.FIRE);
		await("timer", () -> BlindDatingCanvas.screenState == 7 && BlindDatingCanvas.timeLeft < held);
		assertFalse(BlindDatingCanvas.pausedMenu);
		pauseToTitle();
	}

	@Test
	public void test15PhonePauseHoldsTheRoundInThePauseMenu()
	{
		play(0);
		// A pause from the phone brings up the in-game pause menu rather than leaving play.
		onEventThread(() -> midlet.pauseApp());
		awaitPauseMenu();
		onEventThread(() -> midlet.startApp());
		// Resuming keeps the canvas on screen, still in that menu.
		assertSame(canvas, Display.getDisplay(midlet).getCurrent());
		pauseMenuToTitle();
	}

	@Test
	public void test16WinTimeIsStoredAndShownInTheRecordBox() throws Exception
	{
		play(0);
		BlindDatingCanvas.timeLeft = 100;
		win();
		int time = BlindDatingCanvas.bestTimes[0];
		assertTrue(time >= 20);
		assertEquals(time, storedRecord(1));
		game(Canvas.LEFT);
		assertEquals(time, BlindDatingCanvas.bestTimes[BlindDatingCanvas.levelCursor + (BlindDatingCanvas.pageIndex - 1) * 6]);
		gridToTitle();
	}

	@Test
	public void test17KeysMapToActions()
	{
		int[][] keys = { { Canvas.KEY_NUM4, Canvas.LEFT }, { Canvas.KEY_NUM6, Canvas.RIGHT }, { Canvas.KEY_NUM8, Canvas.DOWN },
				{ Canvas.KEY_NUM2, Canvas.KEY_NUM2 }, { canvas.getKeyCode(Canvas.UP), Canvas.UP }, { Canvas.KEY_NUM1, Canvas.KEY_NUM1 },
				{ Canvas.KEY_STAR, Canvas.KEY_STAR }, { Canvas.KEY_POUND, Canvas.KEY_POUND } };
		for (int[] key : keys)
		{
			onEventThread(() -> canvas.keyPressed(key[0]));
			assertEquals("key " + key[0], key[1], BlindDatingCanvas.keyAction);
			onEventThread(() -> canvas.keyReleased(key[0]));
			assertEquals(0, BlindDatingCanvas.keyAction);
		}
		// Key 5 maps to FIRE, which from the title leads to the main menu.
		onEventThread(() -> canvas.keyPressed(Canvas.KEY_NUM5));
		assertEquals(Canvas.FIRE, BlindDatingCanvas.keyAction);
		onEventThread(() -> canvas.keyReleased(Canvas.KEY_NUM5));
		await("main menu", () -> onMenu(1));
		openMenu(BlindDatingCanvas.keyRightSoft, 0);
	}

	@Test
	public void test18StoredRecordsUnlockTheLeadingTimedLevels() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("dating", false);
		byte[][] values = { { 30 }, { 0 }, { 40 } };
		for (int i = 0; i < values.length; i++)
		{
			// Records 1 to 3 get times 30, 0 and 40.
			store.setRecord(i + 1, values[i], 0, 1);
		}
		store.setRecord(25, new byte[] { 0 }, 0, 1);
		store.setRecord(26, new byte[] { 1 }, 0, 1);
		BlindDatingCanvas.unlockedLevels = 0;
		canvas.loadRecords();
		// Only the leading run of non-zero times unlocks levels, so the zero at level 2 stops the
		// count at 1. Level 3's time is still loaded.
		assertEquals(1, BlindDatingCanvas.unlockedLevels);
		assertEquals(40, BlindDatingCanvas.bestTimes[2]);
		assertEquals(0, BlindDatingCanvas.musicFlag);
		assertEquals(1, BlindDatingCanvas.extraFlag);
	}

	@Test
	public void test99ExitSavesTheSoundFlagAndDestroysTheMidlet() throws Exception
	{
		// The flag is set to the opposite of the stored value, so the assert below proves that
		// exit wrote record 25.
		byte flag = (byte) (1 - storedRecord(25));
		BlindDatingCanvas.musicFlag = flag;
		openMenu(BlindDatingCanvas.keyRightSoft, 1);
		toRow(4);
		// Row 4 of the main menu exits and destroys the MIDlet, so this test must run last.
		game(Canvas.FIRE);
		assertEquals(flag, storedRecord(25));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
