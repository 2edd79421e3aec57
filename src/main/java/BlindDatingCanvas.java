/*
 * Runs a two-character grid puzzle on a 176 by 220 full-screen GameCanvas. One game thread loops
 * in run and switches on screenState through the splash, resource loading, animated menus, level
 * loading, play, and the win, collision and timeout ending scenes, sleeping and repainting between
 * ticks. paint draws whichever state is current from the same static fields. Key events arrive on
 * the UI thread and change those fields; screenState, menuState and the two character states
 * decide what each key does. During play a key moves the player one cell and the partner the
 * opposite way, and the tick loop slides both sprites, classifies the tile each reaches and ends
 * the round on goal, loss or timeout.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BlindDatingCanvas extends GameCanvas implements Runnable
{

	/*******************************************************************************
	 * User Global Definitions
	 ******************************************************************************/
	protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Set from smallFont on the first paint. fontHeight is that font's height plus one pixel and
	 * spaces the text lines of the main, help and recommend panels. cjkCharWidth is the width of
	 * one CJK glyph, which drawOptionsMenu uses to place its label columns.
	 */
	static Font currentFont = null;
	static int fontHeight = 0;
	static int cjkCharWidth = 0;
	static final int maxColor = 255;
	/**
	 * Serves as the per-tick step of a sliding sprite and as the tile pitch of the panel borders
	 * in drawPanel and drawWidePanel. A cell is gridSize (13) pixels, so two steps of 6 plus the
	 * one-pixel correction in animatePlayerMove cover exactly one cell.
	 */
	static final int tileSize = 6;
	/**
	 * The board origin comes from it (offsetX 3 from padding − 1, offsetY 4). It also moves
	 * several sprite y positions down by 4 pixels.
	 */
	static final int padding = 4;
	static final int borderWidth = 3;
	static final int playerStartCode = 44;
	static final int keyGap = 45;
	/**
	 * Cell of the code 99 tile, set by loadMap and read by drawGoalMarker.
	 */
	static int[] goalPosition = new int[2];
	/**
	 * Holds {playerX, playerY, partnerX, partnerY}, filled by loadMap from tile codes 44 and 45
	 * and copied into the character fields by resetGameState.
	 */
	static int[] startPositions = new int[4];
	/**
	 * Added to every y value in the ending-scene tables below. As a non-constant static it is read
	 * in textual order, so it has to stay declared above them.
	 */
	private static int baseOffset = 12;
	/**
	 * Seven points forming an arc across x 50 to 108. With baseOffset added, their y values run
	 * 173, 168, 163, 161, 163, 168, 173, so the apex is index 3. drawStaticHearts reveals them
	 * from left to right, and the collision scenes shake and drop them.
	 */
	static final int[][] heartPositions = { {
		50, 161 + baseOffset
	}, {
		58, 156 + baseOffset
	}, {
		66, 151 + baseOffset
	}, {
		78, 149 + baseOffset
	}, {
		90, 151 + baseOffset
	}, {
		100, 156 + baseOffset
	}, {
		108, 161 + baseOffset
	} };
	/**
	 * Walker baselines for the ending walks, one per animation frame; the 20-pixel sprite is drawn
	 * 20 above the value at x = frame × tileSize. The 13 entries give frames 0 to 12, and frame 12
	 * is the resting pose, e.g. x (12 − 1) × 6 + 8 = 74, y 166 − 20 = 146.
	 */
	static final int[] pathYOffsets = { 158 + baseOffset, 158 + baseOffset, 160 + baseOffset, 160 + baseOffset, 162 + baseOffset, 162 + baseOffset, 160 + baseOffset, 160 + baseOffset, 158 + baseOffset, 158 + baseOffset, 154 + baseOffset, 154 + baseOffset, 154 + baseOffset };
	/**
	 * Baselines for the 31-frame timeout walk. At frame 30, x = 30 × 6 = 180 lies past the
	 * 176-pixel canvas, so the walker leaves the screen on the right.
	 */
	static final int[] pathYOffsetsAlt = { 158 + baseOffset, 158 + baseOffset, 160 + baseOffset, 160 + baseOffset, 162 + baseOffset, 162 + baseOffset, 164 + baseOffset, 164 + baseOffset, 166 + baseOffset, 166 + baseOffset, 160 + baseOffset, 160 + baseOffset, 158 + baseOffset, 158 + baseOffset, 154 + baseOffset, 154 + baseOffset, 154 + baseOffset, 158 + baseOffset, 158 + baseOffset, 160 + baseOffset, 160 + baseOffset, 166 + baseOffset, 166 + baseOffset, 164 + baseOffset, 164 + baseOffset, 162 + baseOffset, 162 + baseOffset, 160 + baseOffset, 160 + baseOffset, 158 + baseOffset, 158 + baseOffset };
	/**
	 * Ten top-left points that zigzag between x 78 and 90 while rising from y 140 to 68.
	 * drawWinRise shows a 13 by 13 frame at them during the last win phase.
	 */
	static final int[][] linePoints = { new int[] {
		84, 140
	}, new int[] {
		90, 132
	}, new int[] {
		78, 124
	}, new int[] {
		90, 116
	}, new int[] {
		78, 108
	}, new int[] {
		90, 100
	}, new int[] {
		78, 92
	}, new int[] {
		90, 84
	}, new int[] {
		78, 76
	}, new int[] {
		90, 68
	} };
	/**
	 * Each row is {height, red, green, blue}. drawSkyGradient stacks the rows upward from y 176,
	 * so the 40-pixel near-white band fills y 136 to 175; the 11 heights total 208, and the top
	 * band extends above y 0. skyBands[10][0] (34) also sets the cloud heights in
	 * drawStageBackdrop.
	 */
	static final int[][] skyBands = { new int[] {
		40, 0xf8, 0xf8, 0xf8
	}, new int[] {
		11, 0xe8, 0xf8, 0xf8
	}, new int[] {
		11, 0xD8, 0xf8, 0xf8
	}, new int[] {
		11, 0xc8, 0xf8, 0xf8
	}, new int[] {
		11, 0xB0, 0xf8, 0xf8
	}, new int[] {
		11, 0x88, 0xf8, 0xf8
	}, new int[] {
		16, 0x60, 0xf0, 0xf8
	}, new int[] {
		18, 0x50, 0xe8, 0xf8
	}, new int[] {
		22, 0x48, 0xE0, 0xf8
	}, new int[] {
		23, 0x38, 0xd8, 0xf8
	}, new int[] {
		34, 0x08, 0xd0, 0xf8
	} };
	/**
	 * Rows are indexed by facing (0 down, 1 left, 2 up, 3 right, 4 before any move and in idle
	 * scenes) and hold two alternating frame numbers. A frame f is cut from a sheet five frames
	 * wide at srcX = f % 5 × 13, srcY = f / 5 × 10, so faceFrames[3][1] = 13 gives srcX 39, srcY
	 * 20.
	 */
	static final int[][] faceFrames = { new int[] {
		0, 10
	}, new int[] {
		1, 11
	}, new int[] {
		2, 12
	}, new int[] {
		3, 13
	}, new int[] {
		4, 14
	} };
	/**
	 * Frame columns of the 17-pixel-wide sinking sheet charImages[5]. drawPlayers uses entries 0
	 * and 1 for the player and, by adding 2 to partnerFrame, entries 2 and 3 for the partner.
	 */
	static final int[] frameIndexes = { 0, 1, 2, 3 };
	/**
	 * Identity map from a frame number to a 13-pixel column of charImages[0]. The board uses
	 * columns 8 and 9 for the blinking goal, 10 and 11 for tile codes 54 and 55, and lower columns
	 * for the teleport markers and effects.
	 */
	static final int[] spriteFrames = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
	/**
	 * Index of the only clip playSound repeats (loop count 255). The title setup, menu returns to
	 * the title and showNotify start it.
	 */
	static final int loopSoundId = 10;
	static final int cellCount = 13;
	static final int gridSize = 13;
	static final int gridWidth = 13;
	static final int boardSize = 13;
	static final int lastPathIndex = 11;
	static final int menuCols = 11;
	static final int stepSize = 1;
	static final int stepSizeAlt = 1;
	static int reserveCount;
	static int reserveTotal;
	/**
	 * Seconds on the clock at the start of a round. finishLevel stores the time used, 120 −
	 * timeLeft, in a byte; this fits because the value cannot exceed 120.
	 */
	static final int roundSeconds = 120;
	static final long secondMillis = 1000L;
	/**
	 * Four scenes of six levels. Record ids 1 to 24 hold the per-level best times, id 25 the sound
	 * flag and id 26 extraFlag.
	 */
	static final int saveSlotCount = 24;
	static int timeLeft;
	static long lastTickMillis;
	/**
	 * Rows 0 to 4 of the main menu, indexed by menuRow; handleSelect gives each row its action.
	 * drawMainMenu shows this list while menuActive and mainMenuItemsCont in the pause menu, whose
	 * first entry differs.
	 */
	static final String[] mainMenuItemsStart = {
	"\u5f00\u59cb", "\u5e2e\u52a9", "\u9009\u9879", "\u5173\u4e8e", "\u9000\u51fa"};
	static final String[] mainMenuItemsCont = {
	"\u7ee7\u7eed", "\u5e2e\u52a9", "\u9009\u9879", "\u5173\u4e8e", "\u9000\u51fa" };
	static final int menuItemCount = 7;
	static final int menuRows = 5;
	static int helpPage = 0;
	/**
	 * Read five lines per page starting at helpPage × 5, so pages 0 to 6 cover all 35 entries. The
	 * trailing empty strings fill out the last page, entries 30 to 34.
	 */
	static final String[] helpTextLines = {
	" [1]\u6e38\u620f\u80cc\u666f", //1
	"\u201c\u76f8\u4eb2\u7537\u5973\u201d\u662f", //2
	"\u4e00\u6b3e\u76ca\u667a\u7c7b\u6e38\u620f\u3002", //3
	"\u5728\u6e38\u620f\u4e2d\u73a9\u5bb6\u5c06", //4
	"\u8981\u626e\u6f14\u4e00\u540d\u5bc2\u5bde", //5
	"\u7684\u201c\u5b64\u7537\u201d\u6216\u201c", //6
	"\u5be1\u5973\u201d\uff0c\u7a81\u7834\u5c42", //7
	"\u5c42\u969c\u788d\u548c\u963b\u6320\uff0c", //8
	"\u6700\u7ec8\u5728\u4f20\u8bf4\u4e2d\u7684", //9
	"\u201c\u7231\u4e4b\u6865\u201d\u76f8\u805a\u3002", //10
	" [2]\u6e38\u620f\u89c4\u5219", //11
	"\u76ee\u7684\uff1a\u63a7\u5236\u7537\u5973", //12
	"\u89d2\u8272\u6700\u7ec8\u5728\u6865\u4e0a", //13
	"\u7684\u7ea2\u5fc3\u5904\u4f1a\u5408\u3002", //14
	"\u79fb\u52a8\uff1a\u7537\u89d2\u8272\u4e0e", //15
	"\u5973\u89d2\u8272\u7684\u79fb\u52a8\u65b9", //16
	"\u5411\u5b8c\u5168\u76f8\u53cd\u3002", //17
	"\u65f6\u95f4\uff1a\u6e38\u620f\u91c7\u7528", //18
	"\u5012\u8ba1\u65f6\uff0c\u65f6\u95f4\u7528", //19
	"\u5b8c\u6e38\u620f\u5c31\u7ed3\u675f\u3002", //20
	"\u6c34\u5751\uff1a\u4e0d\u614e\u6389\u5165", //21
	"\u5730\u56fe\u4e0a\u7684\u6c34\u5751\uff0c", //22
	"\u6e38\u620f\u4e5f\u4f1a\u7ed3\u675f\u3002", //23
	"\u4f20\u9001\uff1a\u53ef\u4ee5\u5728\u4f20", //24
	"\u9001\u70b9\u6765\u56de\u4f20\u9001\u3002", //25
	" [3]\u6e38\u620f\u64cd\u4f5c", //26
	"\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e", //27
	"2/4/6/8\uff1a", //28
	"\u63a7\u5236\u89d2\u8272\u79fb\u52a8\uff0c", //29
	"\u6bcf\u6b21\u6309\u952e\u4eba\u7269\u90fd", //30
	"\u4f1a\u79fb\u52a8\u4e00\u683c\u3002", //31
	"", //32
	"", //33
	"", //34
	"" //35
	};
	static final String emptyLabel = "";
	static final String menuLabel = "\u83dc\u5355";
	static final String startLabel = "\u5f00\u59cb";
	static final String selectLabel = "\u9009\u62e9";
	static final String changeLabel = "\u66f4\u6539";
	static final String backLabel = "\u8fd4\u56de";
	static final String yesLabel = "\u662f";
	static final String noLabel = "\u5426";
	static final String moreLabel = "\u66f4\u591a";
	/**
	 * Labels drawn in the bottom corners by drawSoftLabels. A side whose label is the emptyLabel
	 * object is not drawn.
	 */
	static String leftSoftKey = menuLabel;
	static String rightSoftKey = startLabel;
	/**
	 * Where the fail banner (state 9) goes next: 11 for the collision ending, 12 for the timeout
	 * ending.
	 */
	static int nextScreen;
	/**
	 * Drives both run and paint. The values are 1 splash, 2 resource load, 3 menu, 4 menu
	 * transition, 5 level load, 6 level label over the board, 7 play (the pause menu included), 8
	 * win banner, 9 fail banner, 10 win ending, 11 collision ending, 12 timeout ending and 13
	 * restart prompt. It stays 0 until run starts.
	 */
	static int screenState;
	/**
	 * The level page, 1 to 4, equal to selectedScene + 1. It picks the grid sprite pack and the
	 * banner image, and (pageIndex − 1) × 6 + 1 is the page's first level number.
	 */
	static int pageIndex;
	/**
	 * 1-based. Level L reads map block L − 1 and keeps its record in bestTimes[L − 1].
	 */
	static int currentLevel = 0;
	/**
	 * Counts the leading levels with a nonzero best time when records load; finishLevel raises it.
	 * It limits which scenes and level slots the selection menus can reach.
	 */
	static int unlockedLevels = 0;
	static long startMillis = 0L;
	static long elapsedMillis;
	static int prevPlayerX = -1;
	static int prevPlayerY = -1;
	static int prevPartnerX = -1;
	static int prevPartnerY = -1;
	/**
	 * Cell coordinates: x is the column and y the row of mapTiles. Pixel y is computed from y − 1
	 * and the 20-pixel sprite is drawn 6 below it, so its bottom lands on the bottom of the cell.
	 * For example, row 5 gives pixel y 52 and a sprite spanning 58 to 77, and row 5 covers 65 to
	 * 77.
	 */
	static int playerX = -1;
	static int playerY = -1;
	static int partnerX = -1;
	static int partnerY = -1;
	/**
	 * Drawn positions, which animatePlayerMove and animatePartnerMove step toward the cell
	 * position of the current cell.
	 */
	static int playerPixelX = -1;
	static int playerPixelY = -1;
	static int partnerPixelX = -1;
	static int partnerPixelY = -1;
	static int spareX = -1;
	static int spareY = -1;
	static int reserveState;
	/**
	 * 0 down, 1 left, 2 up, 3 right, and 4 before the first move of a round. The value chooses
	 * both the slide in animatePlayerMove and the faceFrames row used for drawing.
	 */
	static int playerDirection;
	static int partnerDirection;
	/**
	 * 0 idle and accepting keys, 1 sliding into a new cell, 6 arrived and waiting for
	 * applyTileEffect, 2 on a code 54 tile (drawn with the sinking sheet), 3 on a tile tileAt
	 * rates 0, 4 on the goal, 5 teleporting. States 2 and 3 end the round through updateMoves.
	 */
	static int playerState;
	static int partnerState;
	static int playerFrame = 0;
	static int partnerFrame = 0;
	static int reserveFrame;
	static int cursorFrame;
	/**
	 * Two small counters per character. Outside a teleport, advanceSpriteCounters flips them
	 * between 0 and 1 so the idle teleport markers blink. During a teleport, advanceTeleport runs
	 * them through 0 to 8 as the origin and destination effect frames.
	 */
	static int[] playerMoveState = new int[2];
	static int[] secondMoveState = new int[2];
	/**
	 * Set to 0 and 1 when a teleport starts: A selects the origin entries of playerMoveState and
	 * playerPath, and B the destination entries. secondIndexA and secondIndexB do the same for the
	 * partner.
	 */
	static int moveIndexA = 0;
	static int moveIndexB = 0;
	static int secondIndexA = 0;
	static int secondIndexB = 0;
	/**
	 * Asks the current screen's painter to rebuild the static backBuffer layer (sky or board) on
	 * its next paint; the painter clears the flag.
	 */
	static boolean needsRedraw = false;
	/**
	 * One-shot flag that tells the run-loop case for the new screenState to run its setup block
	 * first.
	 */
	static boolean needsReset = false;
	static boolean reserveFlag = false;
	/**
	 * True while the chosen level slot plays its opening animation. keyPressed ignores keys
	 * meanwhile, and the menu case of run calls startNewGame once per 200 ms tick.
	 */
	static boolean levelSelectActive = false;
	static boolean reserveSwitch = false;
	static boolean reserveToggle = false;
	static boolean reserveMarker = false;
	static boolean reserveSignal = false;
	static boolean reserveOption = false;
	static boolean reserveMode = false;
	static boolean reserveLatch = false;
	static boolean finishPending = false;
	static boolean inputLocked = false;
	static boolean mirrorVertically = false;
	static boolean showMessage = true;
	static boolean firstPairUsed = false;
	static boolean secondPairUsed = false;
	/**
	 * Tile codes indexed [x][y], filled by loadMap. tileAt turns a code into a movement rule and
	 * drawMapCell into a sheet column.
	 */
	static int[][] mapTiles = new int[boardSize][boardSize];
	/**
	 * Overlay frame for each cell, with 255 meaning none. It is drawn over the board and, near the
	 * characters, again over their sprites by drawFog.
	 */
	static int[][] mapOverlay = new int[boardSize][boardSize];
	/**
	 * The player's teleport endpoints: [0] is the cell entered and [1] the paired cell. A -1 in
	 * [0][0] means no teleport is running, and applyTileEffect requires that before it starts one.
	 * secondPath is the partner's copy.
	 */
	static int[][] playerPath = { {
		-1, -1
	}, {
		-1, -1
	} };
	static int[][] secondPath = { {
		-1, -1
	}, {
		-1, -1
	} };
	/**
	 * Up to four code 55 cells in loadMap's row-by-row scan order. Entries 0 and 1 form one pair
	 * and entries 2 and 3 the other; -1 marks a slot the map did not fill.
	 */
	static int[][] teleportPoints = new int[4][2];
	private Midlet midlet;
	/**
	 * Static layer the size of the screen. The sky or the board is drawn into it once per
	 * needsRedraw and copied to the screen on every paint, with the moving parts drawn on top.
	 */
	static Image backBuffer;
	Graphics backBufferGraphics;
	/**
	 * Board origin. The 169-pixel board (13 cells of 13) in the 176-pixel width gets x 3 and y 4.
	 */
	static int offsetX;
	static int offsetY;
	Thread gameThread;
	/**
	 * Soft-key codes that mapKeyCode passes through unchanged; any other negative code is
	 * converted with getGameAction.
	 */
	protected static final int keyLeftSoft = -6;
	protected static final int keyRightSoft = -7;
	protected static int spareKey = 0;
	/**
	 * The last mapped key. keyPressed sets it and keyReleased clears it to 0, and the key handlers
	 * read it instead of taking a parameter.
	 */
	static int keyAction;
	static int reserveAction;
	/**
	 * Tick counter reused by the level label screen (7 ticks), the win and fail banners (6 ticks
	 * of 250 ms) and the collision wait phase.
	 */
	static int stateCounter = 0;
	/**
	 * Width of the revealed part of the splash logo. run adds 8 to it every 40 ms and leaves the
	 * splash once it passes 298.
	 */
	static int introX = 0;
	/**
	 * Width in pixels of the load-bar fill. loadImageSet adds 3 per image and loadRecords adds 1;
	 * drawLoadScreen caps it at 100.
	 */
	static int loadProgress = 0;
	/**
	 * Step of the current ending scene. The advance methods move it forward, the scene painters
	 * switch on it, and run's ending cases act on the last step.
	 */
	static int scenePhase = 0;
	/**
	 * Index of the last heart drawStaticHearts shows, from -1 (none) to 6 (all seven).
	 */
	static int heartStep = 0;

	public static final int reserveWidth = 6;
	static final int reserveHeight = 4;
	static final int reserveMargin = 3;
	static final int reserveGap = 6;
	static final int cellSize = 36;
	final String[] recommendLines = {
	"\u67e5\u770b\u300a\u793a\u4f8b\u6e38\u620f\u300b\u63d0\u4f9b", //1
	"\u7684\u7ecf\u5178\u624b\u673a\u6e38\u620f\u3002\u9700\u8981", //2
	"\u7f51\u7edc\u8fde\u63a5\uff0c\u662f\u5426\u8fde\u63a5\uff1f", //3
	"\uff08\u53ea\u6536GPRS\u6570\u636e\u6d41\u91cf\u8d39\uff09", //4
	"1. \u662f       2. \u5426" }; //5
	/**
	 * x of the two cloud groups. scrollClouds moves each 2 pixels left per call and puts it back
	 * at 176 once it has fully passed the left edge.
	 */
	static int cloudX = 176;
	static int cloudX2 = 224;
	static final int reserveSpacing = 15;
	static final int centerColX = 57;
	static final int screenHeight = 119;
	/**
	 * Menu panels place their top at menuBaseY − 10 = 37, plus the transition yOffset and minus
	 * scrollOffset.
	 */
	static int menuBaseY = 47;
	static final int frameDelay = 6;
	static final int frameDelayAlt = 6;
	/**
	 * Vertical slide of the menu panels during a transition, moving between 0 and 220 in steps of
	 * 8. Forward transitions start at 0 and backward ones at 220.
	 */
	static int scrollOffset = 0;
	static final int pageHeight = 24;
	static final int rowSpacing = 18;
	/**
	 * Options menu row: 0 is sound and 1 is record reset. optionValue is the 0 or 1 shown for that
	 * row; loadOptionValue copies it from musicFlag or savedOptionValue.
	 */
	static int optionIndex = 0;
	static byte optionValue = 0;
	static byte savedOptionValue = 0;
	public static final int textColor = 0xc40037;
	public static final int whiteColor = 0xffffff;
	/**
	 * Number of cleared levels on the current page, 0 to 6. Slots from pageLevels on are drawn
	 * locked, and the cursor can reach slot pageLevels, the next level to play, but no further.
	 */
	public static int pageLevels;
	static final int pageTopMargin = 40;
	static final int listItemHeight = 24;
	/**
	 * Resource base names of the 13 MIDI clips. The array index is the id passed to playSound,
	 * e.g. 12 for the step clip that tryMove plays.
	 */
	static final String[] soundNames = {
	"SE_click", "SE_countdown", "SE_fail", "SE_failueMovie", "SE_fallout", "SE_girlImage", "SE_item", "SE_stage", "SE_success", "SE_successMovie", "SE_title", "SE_transport", "SE_walk" };
	private Player[] players = new Player[13];
	/**
	 * Index of the clip last started by playSound, or -1 after stopSound has stopped it.
	 */
	static int currentSound = -1;
	/**
	 * Loaded from mont.dat. Images 0 and 1 belong to the load screen and 2 and 3 to the splash; 2
	 * and 3 are released when loading starts.
	 */
	static Image[] bgImages = new Image[4];
	/**
	 * Menu and HUD images: 0 to 13 come from ttl_o.dat and 14 to 26 from ttl_c.dat. 14 to 22 are
	 * the panel pieces drawPanel assembles, 23 is placed at heartPositions, 25 is the player sheet
	 * and 4 is the bottom bar.
	 */
	static Image[] uiImages = new Image[27];
	/**
	 * From g.dat: 0 holds marker and effect frames, 1 the final win pose, 4 the timer digits and 5
	 * the sinking sheet. gridImages come from the page's g<pageIndex>.dat: 0 overlay, 1 partner
	 * sheet, 2 background, 3 tile sheet.
	 */
	static Image[] charImages = new Image[6];
	static Image[] gridImages = new Image[4];
	static Image bannerImage;
	static boolean dirtyFlag = false;
	static Image bottomImage;
	/**
	 * Tick divider shared by advanceAnimFrame and every ending advance method. Each ending case
	 * resets it on entry, so its first step gets a full interval.
	 */
	static int frameCounter = 0;
	static boolean partnerLost = false;
	/**
	 * menuState is the screen whose keys are handled, displayedMenuState the one shown before a
	 * slide, and targetMenuState the one a slide ends on. Ids: 0 title, 1 main, 2 help, 3 options,
	 * 4 about, 5 recommend, 7 scene select, 8 level grid. Whether a slide runs forward or backward
	 * depends only on the numeric order of the ids.
	 */
	static int menuState = 0;
	static int displayedMenuState = 0;
	static int targetMenuState = 0;
	/**
	 * Main or pause menu row, 0 to 4, wrapping at both ends.
	 */
	static int menuRow = 0;
	/**
	 * Scene 0 to 3 in a two-by-two grid, with scenes 0 and 1 on the top row.
	 */
	static int selectedScene = 0;
	/**
	 * Level slot 0 to 5 on the current page, three per row.
	 */
	static int levelCursor = 0;
	/**
	 * True while the menu flow owns the screen. runLoadSequence clears it; while it is false a
	 * transition returns to play (state 7) and paint skips state 4.
	 */
	static boolean menuActive = false;
	static boolean pauseFlag = false;
	/**
	 * Counts 0 to 10 during level loading, and drawLevelStart shows that many images.
	 */
	static int loadStep = 0;
	static int animFrame = 0;
	private Random random = new Random();
	/**
	 * Per-heart x shakes, each 0 to 3. advanceCollisionShake sets them afresh eight times, and the
	 * painters subtract 2, giving −2 to +1 pixels.
	 */
	static int[] jitterOffsets = new int[7];
	static final int jitterLength = 8;
	static int jitterCount;
	static int jitterStep;
	protected RecordStore recordStore;
	/**
	 * Best seconds per level, 0 for a level not yet cleared; mirrored in records 1 to 24.
	 */
	static byte[] bestTimes = new byte[saveSlotCount];
	/**
	 * Sound setting, 0 meaning off; playSound and stopSound do nothing while it is 0.
	 */
	static byte musicFlag;
	static byte extraFlag;
	/**
	 * Set while clearRecords rewrites the store; keyPressed drops every key while it is set.
	 */
	static boolean recordsBusy;
	/**
	 * Set when a win completes a page of six levels. It blocks keys, hides the level grid, and has
	 * the menu case of run show the banner for 2 seconds before going to scene selection.
	 */
	static boolean unlockBannerShown = false;
	/**
	 * True while the pause menu shows over the board. Play ticks stop, and keys go to
	 * handlePauseMenuKey.
	 */
	static boolean pausedMenu = false;
	InputStream mapStream;
	static String debugText = "play....";
	/**
	 * Scratch values shared by drawMapCell and drawOverlayCell for the cell being drawn.
	 */
	static int cellCode = 0;
	static int cellPixelX = 0;
	static int cellPixelY = 0;
	static int sceneCounter = 0;
	static int uiCounter = 0;
	static int reserveCounter = 0;

	/**
	 * Set by hideNotify when the app is hidden during level loading or the level label. The play
	 * case of run then opens the pause menu on its first tick.
	 */
	static boolean pendingMenuOpen = false;
	static int pendingSound = -1;

	static final int scoreLimit = 111;
	/**
	 * Cleared on every return to the title; while it is set, the title setup in run does not start
	 * the title music.
	 */
	static boolean skipIntro = false;

	/**
	 * Passing false to GameCanvas keeps key events enabled, so keyPressed receives them. The
	 * constructor allocates the back buffer, sets the board origin and leaves screenState 0 so
	 * that onResume starts the thread.
	 */
	public BlindDatingCanvas(Midlet inMidlet)
	{
		super(false);

		setFullScreenMode(true);
		midlet = inMidlet;

		backBuffer = Image.createImage(176, 220);
		backBufferGraphics = backBuffer.getGraphics();

		offsetX = padding - 1;
		offsetY = padding;

		screenState = 0;

	}

	public void idle()
	{
	}

	/**
	 * run sets screenState to 1 as soon as it starts, so only the first resume reaches
	 * startThread; startThread's null check also guards against repeated calls.
	 */
	public void onResume()
	{
		if (screenState == 0)
		{
			startThread();
		}
	}

	public void onPause()
	{
		// A paused app is left as hideNotify leaves it; the game thread goes on.
		hideNotify();
	}

	/**
	 * start thread
	 */
	public void startThread()
	{
		// gameThread is assigned only here, so a canvas runs at most one game thread.
		if (gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
	} // startThread

	/**
	 * Turns a raw key code into the value the handlers compare. Soft keys pass through, other
	 * negative codes go through getGameAction, and number keys 5, 8, 4 and 6 become FIRE, DOWN,
	 * LEFT and RIGHT. Number key 2 is not converted and comes back as KEY_NUM2, which is why every
	 * UP test also checks KEY_NUM2. A code matching none of these is returned unchanged.
	 */
	private int mapKeyCode(int inKeyCode)
	{
		int tempKeyPressed;

		if (inKeyCode == keyLeftSoft)
		{
			return keyLeftSoft;
		}
		else if (inKeyCode == keyRightSoft)
		{
			return keyRightSoft;
		}
		else if (inKeyCode < 0)
		{
			return getGameAction(inKeyCode);
		}

		if (inKeyCode == KEY_NUM5 || inKeyCode == FIRE)
		{
			tempKeyPressed = FIRE;
		}
		else if (inKeyCode == UP)
		{
			tempKeyPressed = UP;
		}
		else if (inKeyCode == KEY_NUM8 || inKeyCode == DOWN)
		{
			tempKeyPressed = DOWN;
		}
		else if (inKeyCode == KEY_NUM4 || inKeyCode == LEFT)
		{
			tempKeyPressed = LEFT;
		}
		else if (inKeyCode == KEY_NUM6 || inKeyCode == RIGHT)
		{
			tempKeyPressed = RIGHT;
		}
		else if (inKeyCode == KEY_STAR)
		{
			tempKeyPressed = KEY_STAR;
		}
		else if (inKeyCode == KEY_POUND)
		{
			tempKeyPressed = KEY_POUND;
		}
		else
		{
			tempKeyPressed = inKeyCode;
		}

		return tempKeyPressed;
	}

	/**
	 * Waits 500 ms, destroys the MIDlet, notifies the platform, then waits again. It runs on the
	 * UI thread, reached from keyPressed through handleSelect.
	 */
	public void exitGame()
	{
		sleepFor(500);
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
		sleepFor(500);
	}

	/**
	 * Acts on menuRow in the main menu and, when screenState is 7, in the pause menu, where rows 0
	 * and 4 mean resume and return to title instead of start and exit. Most rows only set
	 * targetMenuState and enter state 4, and the run loop then slides to the new panel.
	 */
	public void handleSelect()
	{
		switch (menuRow)
		{
		/* 开始或继续，恢复暂停状态 */
		case 0:
			// Resume from pause: menuActive is false and displayed and target ids are equal, so
			// the next state 4 pass goes straight back to play with scrollOffset 0.
			if (screenState == 7)
			{
				menuState = 1;
				displayedMenuState = menuState;
				targetMenuState = displayedMenuState;
				scrollOffset = 0;
				screenState = 4;
				pausedMenu = false;
				setSoftLabels(emptyLabel, menuLabel);
			}
			else
			{
				// Start leads to scene selection, beginning at scene 0.
				targetMenuState = 7;
				selectedScene = 0;
				screenState = 4;
			}
			break;
		case 1:
			targetMenuState = 2;
			screenState = 4;
			break;
		case 2:
			targetMenuState = 3;
			optionIndex = 0;
			// Row 0 of the options panel is active first, so the value shown is the current sound
			// flag.
			optionValue = musicFlag;
			screenState = 4;
			break;
		case 3:
			targetMenuState = 4;
			screenState = 4;

			break;
		case 4:
			if (screenState == 7)
			{
				// Return to title from pause. Game images are freed before the menu images reload,
				// and the state 3 setup then sets menuActive again and restarts the title music.
				unloadGameImages();
				loadMenuImages();

				screenState = 3;
				menuState = 0;
				displayedMenuState = 0;
				targetMenuState = 0;
				needsRedraw = true;
				needsReset = true;
				skipIntro = false;
				menuState = 0;
				menuRow = 0;
			}
			else
			{
				// Exit from the main menu stores the sound setting before the MIDlet is destroyed.
				menuState = 6;
				screenState = 4;
				saveRecords();
				exitGame();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Moves between the two option rows with wrap-around and reloads the shown value after each
	 * move. keyRightSoft starts a backward slide to the main menu.
	 */
	public void updateOptionInput()
	{
		if (keyAction == DOWN)
		{
			optionIndex++;
			if (optionIndex > 1)
			{
				optionIndex = 0;
			}
			loadOptionValue();
		}
		else if (keyAction == UP || keyAction == KEY_NUM2)
		{
			optionIndex--;
			if (optionIndex < 0)
			{
				optionIndex = 1;
			}
			loadOptionValue();
		}
		else if (keyAction == LEFT || keyAction == RIGHT)
		{
			// LEFT and RIGHT both toggle between 0 and 1. The value is stored only on keyLeftSoft
			// or FIRE, and moving to another row reloads it, dropping any unsaved change.
			optionValue++;
			optionValue %= 2;
		}
		else if (keyAction == keyLeftSoft || keyAction == FIRE)
		{
			saveOptionValue();
		}
		if (keyAction == keyRightSoft)
		{
			showMessage = false;
			scrollOffset = 220;
			targetMenuState = 1;
			screenState = 4;
		}
	}

	/**
	 * Pages are clamped to 0 through 6; keyRightSoft leaves for the main menu before any paging is
	 * tested.
	 */
	public void updateHelpScroll()
	{
		if (keyAction == keyRightSoft)
		{
			showMessage = false;
			scrollOffset = 220;
			targetMenuState = 1;
			screenState = 4;
			return;
		}
		if (keyAction == RIGHT || keyAction == KEY_POUND)
		{
			helpPage++;
			if (helpPage > 6)
			{
				helpPage = 6;
			}
		}
		else if (keyAction == LEFT || keyAction == KEY_STAR)
		{
			helpPage--;
			if (helpPage < 0)
			{
				helpPage = 0;
				return;
			}
		}
	}

	/**
	 * Key handler for the menu flow (screenState 3), switching on menuState. Transition cases set
	 * targetMenuState and screenState 4. scrollOffset 220 with a lower target starts a backward
	 * slide, and 0 with a higher target a forward one.
	 */
	private void handleMenuKey()
	{
		switch (menuState)
		{
		case 0:
			if (keyAction == keyRightSoft || keyAction == FIRE)
			{
				targetMenuState = 1;
				screenState = 4;
				playSound(0);
				return;
			}
			else if (keyAction == keyLeftSoft)
			{
				targetMenuState = 7;
				selectedScene = 0;
				screenState = 4;
				playSound(0);
				return;
			}
			break;
		case 1:
			if (keyAction == keyRightSoft)
			{
				// Back to the title. uiImages[1] may have been freed by unloadLevelImages, so it
				// is reloaded before the title panel draws it.
				loadTitleImages();
				skipIntro = false;
				scrollOffset = 220;
				targetMenuState = 0;
				screenState = 4;
				return;
			}
			else if (keyAction == keyLeftSoft || keyAction == FIRE)
			{
				showMessage = false;
				playSound(0);
				handleSelect();
				return;
			}
			else if (keyAction == UP || keyAction == KEY_NUM2)
			{
				if (menuRow > 0)
				{
					menuRow--;
					break;
				}
				else
				{
					menuRow = 4;
					break;
				}
			}
			else if (keyAction == DOWN)
			{
				if (menuRow >= 4)
				{
					menuRow = 0;
					break;
				}
				else
				{
					menuRow++;
					break;
				}

			}
			break;
		case 2:
			updateHelpScroll();
			break;
		case 3:
			updateOptionInput();
			break;
		case 4:
			if (keyAction == keyRightSoft)
			{
				showMessage = false;
				scrollOffset = 220;
				targetMenuState = 1;
				screenState = 4;
				return;
			}
			else if (keyAction == keyLeftSoft || keyAction == FIRE)
			{
				showMessage = false;
				scrollOffset = 0;
				targetMenuState = 5;
				screenState = 4;
				playSound(0);
				return;
			}
			break;
		case 5:
			if (keyAction != keyRightSoft && keyAction != KEY_NUM2)
			{
				if (keyAction == KEY_NUM1)
				{
					// Key 1 asks the platform to open the recommend page; any exception is ignored
					// and the menu stays as it is.
					try
					{
						midlet.platformRequest("http://games.example/recommend/index.asp");
					}
					catch (Exception _ex)
					{
					}
					return;
				}
				break;
			}
			showMessage = false;
			scrollOffset = 220;
			targetMenuState = 4;
			screenState = 4;
			return;
		case 7:
			if (keyAction == keyRightSoft)
			{
				unloadLevelImages();
				showMessage = false;
				scrollOffset = 220;
				targetMenuState = 1;
				screenState = 4;
				menuRow = 0;
				return;
			}
			else if (keyAction == keyLeftSoft || keyAction == FIRE)
			{
				scrollOffset = 0;
				targetMenuState = 8;
				// Page fill example: with unlockedLevels 8, scene 1 gives page 2, and 8 < 12, so
				// pageLevels is 2 and the cursor starts on slot 2 (level 9). Scene 0 gives 8 ≥ 6,
				// a full page and cursor 0.
				pageIndex = selectedScene + 1;
				if (unlockedLevels < pageIndex * 6)
				{
					pageLevels = unlockedLevels % 6;
					levelCursor = pageLevels;
				}
				else
				{
					pageLevels = 6;
					levelCursor = 0;
				}
				playSound(0);
				loadLevelBanner();
				screenState = 4;
				return;
			}
			else if (keyAction == RIGHT)
			{
				// RIGHT stops at scene unlockedLevels / 6 or at 3; with 13 unlocked levels, scenes
				// 0 to 2 are reachable.
				if (selectedScene >= unlockedLevels / 6 || selectedScene >= 3)
				{
					break;
				}
				selectedScene++;
				break;
			}
			else if (keyAction == LEFT)
			{
				if (selectedScene > 0)
				{
					selectedScene--;
					break;
				}
			}
			else if (keyAction == DOWN)
			{
				// DOWN moves two scenes, to the lower row, under the same limit as RIGHT.
				if (selectedScene + 2 >= unlockedLevels / 6 + 1 || selectedScene + 2 >= 4)
				{
					break;
				}
				selectedScene += 2;
				break;
			}
			else if ((keyAction == UP || keyAction == KEY_NUM2) && selectedScene - 2 > -1)
			{
				selectedScene -= 2;
				break;
			}
			break;
		case 8:
			if (keyAction == keyRightSoft)
			{
				scrollOffset = 220;
				targetMenuState = 7;
				screenState = 4;
				selectedScene = 0;
			}
			if (keyAction == keyLeftSoft || keyAction == FIRE)
			{
				// Starts the slot animation, and run calls startNewGame until it launches the
				// level. Level number example: page 2, slot 2 gives 2 + 1 + 6 = 9.
				levelSelectActive = true;
				cursorFrame = 0;
				currentLevel = levelCursor + 1 + (pageIndex - 1) * 6;

				playSound(0);
				return;
			}
			else if (keyAction == RIGHT)
			{
				// The cursor can go one slot past the cleared ones, to slot pageLevels (the level
				// to play next), but never past slot 5.
				if (levelCursor >= pageLevels || levelCursor >= 5)
				{
					break;
				}
				levelCursor++;
				break;
			}
			else if (keyAction == LEFT)
			{
				if (levelCursor > 0)
				{
					levelCursor--;
					break;
				}
			}
			else if (keyAction == UP || keyAction == KEY_NUM2)
			{
				if (levelCursor - 3 > -1)
				{
					levelCursor -= 3;
					break;
				}
			}
			else if (keyAction == DOWN && levelCursor + 3 < pageLevels && levelCursor < 6)
			{
				levelCursor += 3;
			}
			break;
		default:
			break;
		}
	}

	public void loadOptionValue()
	{
		switch (optionIndex)
		{
		case 0:
			optionValue = musicFlag;
			break;
		case 1:
			optionValue = savedOptionValue;
			break;
		default:
			break;
		}
	}

	/**
	 * Row 0 stores the sound setting in memory only; it reaches the record store through
	 * saveRecords on exit. The click plays after the store, so it sounds when sound is switched on
	 * and stays silent when switched off. Row 1 with value 1 wipes the best times, after which
	 * both values return to 0 so the row shows its default again.
	 */
	public void saveOptionValue()
	{
		switch (optionIndex)
		{
		case 0:
			musicFlag = optionValue;

			playSound(0);
			return;
		case 1:
			savedOptionValue = optionValue;
			if (savedOptionValue == 1)
			{
				clearRecords();
			}
			savedOptionValue = 0;
			optionValue = savedOptionValue;

			repaint();
			playSound(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Pause-menu counterpart of handleMenuKey. The submenus behave the same, but keyRightSoft on
	 * the main panel resumes play. With menuActive false, the state 4 loop finishes each slide
	 * within a few passes and without painting, so paused panels switch at once.
	 */
	private void handlePauseMenuKey()
	{
		switch (menuState)
		{
		case 1:
			if (keyAction == keyRightSoft)
			{
				menuState = 1;
				displayedMenuState = menuState;
				targetMenuState = displayedMenuState;
				scrollOffset = 0;
				screenState = 4;
				pausedMenu = false;
				setSoftLabels(emptyLabel, menuLabel);
				return;
			}
			else if (keyAction == keyLeftSoft || keyAction == FIRE)
			{
				handleSelect();
				return;
			}
			else if (keyAction == UP || keyAction == KEY_NUM2)
			{
				if (menuRow > 0)
				{
					menuRow--;
					break;
				}
				else
				{
					menuRow = 4;
					break;
				}
			}
			else if (keyAction == DOWN)
			{
				if (menuRow >= 4)
				{
					menuRow = 0;
					break;
				}
				else
				{
					menuRow++;
					break;
				}

			}
			break;
		case 2:
			updateHelpScroll();
			break;
		case 3:
			updateOptionInput();
			break;
		case 4:
			if (keyAction == keyRightSoft)
			{
				showMessage = false;
				scrollOffset = 220;
				targetMenuState = 1;
				screenState = 4;
				return;
			}
			else if (keyAction == keyLeftSoft || keyAction == FIRE)
			{
				showMessage = false;
				scrollOffset = 0;
				targetMenuState = 5;
				screenState = 4;
				playSound(0);
				return;
			}
			break;
		case 5:
			if (keyAction != keyRightSoft && keyAction != KEY_NUM2)
			{
				if (keyAction == KEY_NUM1)
				{
					try
					{
						midlet.platformRequest("http://games.example/recommend/index.asp");
					}
					catch (Exception _ex)
					{
					}
					return;
				}
				break;
			}
			showMessage = false;
			scrollOffset = 220;
			targetMenuState = 4;
			screenState = 4;
			break;
		default:
			break;
		}
	}

	/**
	 * keyPressed - Called when any key on the keypad is pressed and routes
	 * the key to the handler of the current screen.
	 * @param keyCode int - the ordinal value for that key pressed
	 */
	protected void keyPressed(int keyCode)
	{
		// Keys are dropped while records are being cleared, while a level slot animates and while
		// the unlock banner shows. Otherwise the key is mapped once into keyAction and routed by
		// screenState; states 4 and 5 ignore keys.
		if (recordsBusy)
		{
			return;
		}
		else if (levelSelectActive || unlockBannerShown)
		{
			return;
		}
		else
		{
			keyAction = mapKeyCode(keyCode);
			switch (screenState)
			{
			// Any key during the splash skips straight to loading.
			case 1:

				screenState = 2;
				break;
			case 3:
				handleMenuKey();
				break;
			case 4:
				break;
			case 5:
				break;
			case 7:
				// During play, keyRightSoft opens the pause menu and every other key is a move.
				// While paused, keys go to the menu handler.
				if (!pausedMenu)
				{
					if (keyAction == keyRightSoft)
					{
						pausedMenu = true;
						menuState = 1;
						displayedMenuState = menuState;
						targetMenuState = displayedMenuState;
						scrollOffset = 220;
						screenState = 4;
						setSoftLabels(selectLabel, backLabel);
						return;
					}
					else
					{
						movePlayerInput();
					}
				}
				else
				{
					handlePauseMenuKey();
				}
				break;
			// Restart prompt. keyRightSoft returns to the title, while keyLeftSoft or FIRE replays
			// the same level: the map arrays still hold it, so only images and state are reset
			// before the level label shows.
			case 13:
				if (keyAction == keyRightSoft)
				{
					unloadGameImages();
					screenState = 3;
					needsRedraw = true;
					needsReset = true;
					return;
				}
				if (keyAction == keyLeftSoft || keyAction == FIRE)
				{
					unloadMenuImages();
					loadGameImages();
					resetGameState();
					screenState = 6;
					stateCounter = 0;
					needsReset = true;
					return;
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * keyRepeated - Called when the user holds down any key on the keypad.
	 * Held keys are ignored.
	 * @param keyCode int - the ordinal value for that key pressed
	 */
	protected void keyRepeated(int keyCode)
	{}

	/**
	 * keyReleased - Called when the user lets go of any key on the keypad.
	 * Clears the current key.
	 * @param keyCode int - the ordinal value for that key pressed
	 */
	protected void keyReleased(int keyCode)
	{
		inputLocked = false;
		keyAction = 0;
	}

	/**
	 * movePlayerInput - Moves both characters one cell for the pressed key;
	 * the partner moves the opposite way.
	 */
	private void movePlayerInput()
	{
		// Ignores keys until both characters are idle, so every move starts from whole cells. A
		// move stays within cells 1 to 11 on each axis and never enters row or column 0 or 12.
		// Each character is tested separately, so when one is blocked the other still moves.
		if (playerState > 0 || partnerState > 0)
			return;

		switch (keyAction)
		{
		case UP:
		case KEY_NUM2:
			playerDirection = 2;
			if (playerY > 1)
			{
				if (tryMove(playerX, playerY - 1, 0))
				{
					prevPlayerX = playerX;
					prevPlayerY = playerY;
					playerY--;
				}
			}
			// resetGameState always sets mirrorVertically, so the partner mirrors the player
			// vertically; horizontally it always mirrors. The early returns only skip the break
			// after both moves were tried.
			if (mirrorVertically)
			{
				partnerDirection = 0;
				if (partnerY < 11 && tryMove(partnerX, partnerY + 1, 1))
				{
					prevPartnerX = partnerX;
					prevPartnerY = partnerY;
					partnerY++;
					return;
				}

			}
			else if (partnerY > 1)
			{
				if (tryMove(partnerX, partnerY - 1, 1))
				{
					prevPartnerX = partnerX;
					prevPartnerY = partnerY;
					partnerY--;
					return;
				}

			}
			break;
		case LEFT:
			playerDirection = 1;
			partnerDirection = 3;
			if (playerX > 1)
			{
				if (tryMove(playerX - 1, playerY, 0))
				{
					prevPlayerX = playerX;
					prevPlayerY = playerY;
					playerX--;
				}
			}
			if (partnerX < 11)
			{
				if (tryMove(partnerX + 1, partnerY, 1))
				{
					prevPartnerX = partnerX;
					prevPartnerY = partnerY;
					partnerX++;
					return;
				}
			}
			break;
		case RIGHT:
			playerDirection = 3;
			partnerDirection = 1;
			if (playerX < 11)
			{
				if (tryMove(playerX + 1, playerY, 0))
				{
					prevPlayerX = playerX;
					prevPlayerY = playerY;
					playerX++;
				}
			}
			if (partnerX > 1)
			{
				if (tryMove(partnerX - 1, partnerY, 1))
				{
					prevPartnerX = partnerX;
					prevPartnerY = partnerY;
					partnerX--;

				}
			}
			break;
		case DOWN:
			playerDirection = 0;
			if (playerY < 11)
			{
				if (tryMove(playerX, playerY + 1, 0))
				{
					prevPlayerX = playerX;
					prevPlayerY = playerY;
					playerY++;
				}
			}
			if (mirrorVertically)
			{
				partnerDirection = 2;
				if (partnerY > 1 && tryMove(partnerX, partnerY - 1, 1))
				{
					prevPartnerX = partnerX;
					prevPartnerY = partnerY;
					partnerY--;
					return;
				}

			}
			else if (partnerY < 11 && tryMove(partnerX, partnerY + 1, 1))
			{
				prevPartnerX = partnerX;
				prevPartnerY = partnerY;
				partnerY++;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Maps a tile code to a movement class. Codes below 1 and codes 3 to 39 block (1), codes 1 and
	 * 2 give 0, codes 54, 55 and 99 return themselves, and anything else is open ground (255). The
	 * start codes 44 and 45 fall into the last group, and a -1 from a short map read blocks.
	 */
	private int tileAt(int x, int y)
	{
		if (mapTiles[x][y] < 1)
		{
			return 1;
		}
		if (mapTiles[x][y] < 3)
		{
			return 0;
		}
		if (mapTiles[x][y] < 40)
		{
			return 1;
		}
		if (mapTiles[x][y] == 54)
		{
			return 54;
		}
		if (mapTiles[x][y] == 55)
		{
			return 55;
		}
		if (mapTiles[x][y] == 99)
		{
			return 99;
		}
		return 255;
	}

	/**
	 * Every class except 1 can be entered, including 0, so a character walks onto a tile that ends
	 * the round and applyTileEffect decides only after arrival. On success it plays the step clip
	 * and sets state 1; the caller then updates the cell.
	 */
	private boolean tryMove(int x, int y, int who)
	{

		switch (tileAt(x, y))
		{
		case 1:
			debugText = "block";
			if (who == 0)
			{
				playerState = 0;
			}
			else if (who == 1)
			{
				partnerState = 0;
			}
			return false;

		default:
			playSound(12);
			if (who == 0)
			{
				playerState = 1;
			}
			else if (who == 1)
			{
				partnerState = 1;
			}
			return true;
		}
	}

	/**
	 * finishByTimeout - Ends the round when the time has run out.
	 */
	private void finishByTimeout()
	{
		// Both loss paths show the fail banner (state 9) for 6 ticks of 250 ms, after which run
		// moves to nextScreen, here the timeout ending.
		clearScreenAction();
		playSound(4);
		screenState = 9;
		nextScreen = 12;

	}

	/**
	 * finishByCollision - Ends the round when a character stepped on a
	 * losing tile.
	 */
	private void finishByCollision()
	{
		clearScreenAction();
		playSound(4);
		screenState = 9;
		nextScreen = 11;
	}

	/**
	 * finishLevel - Ends the round as won when both characters reached the
	 * goal and stores the best time.
	 */
	private void finishLevel()
	{
		// A win needs both characters on the goal in the same tick. A lone arrival is put back to
		// state 0 so it can keep moving. The time used is 120 − timeLeft; with 75 seconds left, 45
		// is stored if it beats the record or no record exists.
		if (playerState == 4 && partnerState == 4)
		{
			playSound(8);
			finishPending = false;
			if (roundSeconds - timeLeft < bestTimes[currentLevel - 1] || bestTimes[currentLevel - 1] == 0)
			{
				bestTimes[currentLevel - 1] = (byte) (roundSeconds - timeLeft);
				saveBestTimes();
			}
			if (currentLevel > unlockedLevels)
			{
				unlockedLevels = currentLevel;
			}
			stateCounter = 0;
			screenState = 8;
			return;
		}
		else
		{
			if (playerState == 4)
			{
				playerState = 0;
			}
			if (partnerState == 4)
			{
				partnerState = 0;
			}
		}

	}

	/**
	 * One teleport step per play tick for each character in state 5. Ticks 1 to 3 raise origin
	 * counter A by 2 to 6 while destination counter B blinks between 0 and 1. Tick 4 sets B to 2
	 * and A to 8, which hides the origin effect. Ticks 5 and 6 raise B to 6, and tick 7 places the
	 * character on the paired cell, clears both paths and pair flags and returns it to state 0.
	 */
	private void advanceTeleport(int who)
	{
		if (playerState == 5)
		{
			if (playerMoveState[moveIndexA] < 6)
			{
				playerMoveState[moveIndexA] += 2;
				if (playerMoveState[moveIndexB] < 1)
				{
					playerMoveState[moveIndexB]++;
				}
				else
				{
					playerMoveState[moveIndexB] = 0;
				}
			}
			else if (playerMoveState[moveIndexB] < 2)
			{
				playerMoveState[moveIndexB] = 2;
				playerMoveState[moveIndexA] = 8;
			}
			else if (playerMoveState[moveIndexB] < 6)
			{
				playerMoveState[moveIndexB] += 2;
			}
			else
			{
				playerMoveState[moveIndexB] = 0;
				playerMoveState[moveIndexA] = 0;
				playerX = playerPath[moveIndexB][0];
				playerY = playerPath[moveIndexB][1];
				playerPath[0][0] = -1;
				playerPath[0][1] = -1;
				playerPath[1][0] = -1;
				playerPath[1][1] = -1;
				firstPairUsed = false;
				secondPairUsed = false;
				playerPixelX = cellToPixelX(playerX);
				playerPixelY = cellToPixelY(playerY - 1);
				playerState = 0;
			}
		}
		if (partnerState == 5)
		{
			if (secondMoveState[secondIndexA] < 6)
			{
				secondMoveState[secondIndexA] += 2;
				if (secondMoveState[secondIndexB] < 1)
				{
					secondMoveState[secondIndexB]++;
				}
				else
				{
					secondMoveState[secondIndexB] = 0;
				}
			}
			else if (secondMoveState[secondIndexB] < 2)
			{
				secondMoveState[secondIndexB] = 2;
				secondMoveState[secondIndexA] = 8;
			}
			else if (secondMoveState[secondIndexB] < 6)
			{
				secondMoveState[secondIndexB] += 2;
			}
			else
			{
				secondMoveState[secondIndexB] = 0;
				secondMoveState[secondIndexA] = 0;
				partnerX = secondPath[secondIndexB][0];
				partnerY = secondPath[secondIndexB][1];
				secondPath[0][0] = -1;
				secondPath[0][1] = -1;
				secondPath[1][0] = -1;
				secondPath[1][1] = -1;
				firstPairUsed = false;
				secondPairUsed = false;
				partnerPixelX = cellToPixelX(partnerX);
				partnerPixelY = cellToPixelY(partnerY - 1);
				partnerState = 0;
			}
		}
	}

	/**********************************************************
	 * Draws the splash logo that is revealed from left to right.
	 **********************************************************/
	public void drawSplash(Graphics g)
	{
		// introX grows by 8 per 40 ms tick. While it lies between 110 and 298, bgImages[2] is
		// drawn at (30, 70).
		g.setColor(whiteColor);
		g.fillRect(0, 0, 176, 220);
		if (introX >= 110 && introX <= 298)
		{
			if (introX == 298)
			{
				introX += 2;

				return;
			}

			g.translate(0, 0);
			g.setClip(0, 0, 176, 220);

			g.drawImage(bgImages[2], 30, 70, Graphics.TOP | Graphics.LEFT);
		}

		// Centres bgImages[3] horizontally below bgImages[2], with the pair centred vertically. A
		// clip introX wide reveals it from left to right.
		g.translate((176 - bgImages[3].getWidth()) / 2, (220 - bgImages[3].getHeight() - bgImages[2].getHeight()) / 2 + bgImages[2].getHeight() + padding);
		g.setClip(0, 0, introX, bgImages[3].getHeight());
		g.drawImage(bgImages[3], 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The bar outline is 101 pixels wide, so a fill of up to 100 fits inside it.
	 */
	public void drawLoadScreen(Graphics g)
	{
		g.setColor(whiteColor);
		g.fillRect(0, 0, 176, 220);
		if (bgImages[0] != null)
		{
			g.drawImage(bgImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (bgImages[1] != null)
		{
			g.drawImage(bgImages[1], 88, 110, Graphics.TOP | Graphics.HCENTER);
		}
		g.setColor(0);
		g.drawRect(38, 151, 101, 8);
		g.setColor(255, 162, 181);
		if (loadProgress > 100)
		{
			loadProgress = 100;
		}
		g.fillRect(39, 152, loadProgress, 7);
	}

	/**
	 * The font is set on the first paint, and fontHeight adds a one-pixel line gap. Each
	 * screenState has its own painter. State 4 draws only while menuActive, because a pause
	 * transition resolves without painting.
	 */
	public void paint(Graphics g)
	{
		if (currentFont == null)
		{
			currentFont = smallFont;
			fontHeight = currentFont.getHeight();
			fontHeight++;
			cjkCharWidth = currentFont.stringWidth("\u4eba");
		}

		g.setFont(currentFont);

		switch (screenState)
		{
		case 1:
			drawSplash(g);
			break;
		case 2:
			drawLoadScreen(g);
			break;
		case 3:
			drawMenuFrame(g);
			drawSoftLabels(g);
			break;
		case 4:
			if (menuActive)
			{
				drawMenuScreen(g);
				drawSoftLabels(g);
			}
			break;
		case 5:
			drawLevelStart(g);
			break;
		case 6:
			drawBoard(g);
			drawLevelLabel(g);
			break;
		case 7:
			drawBoard(g);
			if (pausedMenu)
			{
				drawMenuDispatch(g, 0);
			}
			drawSoftLabels(g);
			break;
		case 8:
			drawWin(g);
			break;
		case 9:
			drawGameFail(g);
			break;
		case 10:
			drawWinEnding(g);
			break;
		case 11:
			drawCollisionEnding(g);

			break;
		case 12:
			drawTimeoutEnding(g);

			break;
		case 13:
			drawRestartPrompt(g);
			drawSoftLabels(g);
			break;
		default:
			break;
		}
	}

	public void drawTitleBanner(Graphics g)
	{
		drawPanel(g, -8, 5, 13);
		g.drawImage(bannerImage, 88, padding, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * The sky goes into backBuffer only when needsRedraw is set. The scene painters add finished
	 * elements to it (all seven hearts at heartStep 6, the final walk pose), so later phases keep
	 * them without redrawing them.
	 */
	private void drawWinEnding(Graphics g)
	{
		g.setClip(0, 0, 176, 220);

		if (needsRedraw)
		{
			drawSkyGradient(backBufferGraphics);
			needsRedraw = false;
		}
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawStageBackdrop(g);
		drawWinScene(g);
		g.drawImage(uiImages[4], 88, 220, Graphics.BOTTOM | Graphics.HCENTER);

	}

	private void drawCollisionEnding(Graphics g)
	{
		g.setClip(0, 0, 176, 220);
		if (needsRedraw)
		{
			drawSkyGradient(backBufferGraphics);
			needsRedraw = false;
		}
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawStageBackdrop(g);
		drawCollisionScene(g);
		g.drawImage(uiImages[4], 88, 220, Graphics.BOTTOM | Graphics.HCENTER);
	}

	private void drawTimeoutEnding(Graphics g)
	{
		g.setClip(0, 0, 176, 220);
		if (needsRedraw)
		{
			drawSkyGradient(backBufferGraphics);
			needsRedraw = false;
		}
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawStageBackdrop(g);
		drawTimeoutScene(g);
		g.drawImage(uiImages[4], 88, 220, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * The character that caused the loss walks and falls, and the other stands at x 161. With
	 * partnerLost the walker uses the partner sheet gridImages[1] and the player sheet stands;
	 * otherwise it is the reverse.
	 */
	private void drawCollisionScene(Graphics g)
	{
		switch (scenePhase)
		{
		case 0:
			drawStaticHearts(g);
			break;
		case 1:
			drawCollisionWalk(g);
			break;
		case 2:
			drawCollisionShake(g);
			break;
		case 3:
			drawCollisionDrop(g);
			break;
		case 4:
			drawCollisionFall(g);
			break;
		default:
			break;
		}
		if (partnerLost)
		{
			drawSpriteFrame(g, 161, 220 - uiImages[4].getHeight() - 20 + padding, uiImages[25], faceFrames[4][animFrame % 2] % 5 * gridSize, faceFrames[4][animFrame % 2] / 5 * 10, gridSize, 20);
			return;
		}
		drawPartnerWaiting(g);
	}

	/**
	 * All seven hearts are redrawn every frame because the collision ending never stamps them into
	 * backBuffer. At frame 12 the walker switches to faceFrames[4] and stops at x 74.
	 */
	private void drawCollisionWalk(Graphics g)
	{
		g.drawImage(uiImages[23], heartPositions[0][0], heartPositions[0][1], Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[23], heartPositions[1][0], heartPositions[1][1], Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[23], heartPositions[2][0], heartPositions[2][1], Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[23], heartPositions[6][0], heartPositions[6][1], Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[23], heartPositions[5][0], heartPositions[5][1], Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[23], heartPositions[4][0], heartPositions[4][1], Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[23], heartPositions[3][0], heartPositions[3][1], Graphics.TOP | Graphics.LEFT);
		if (partnerLost)
		{
			if (animFrame < pathYOffsets.length - 1)
			{
				drawSpriteFrame(g, animFrame * tileSize, pathYOffsets[animFrame] - 20, gridImages[1], faceFrames[3][animFrame % 2] % 5 * gridSize, faceFrames[3][animFrame % 2] / 5 * 10, gridSize, 20);
				return;
			}
			drawSpriteFrame(g, (animFrame - 1) * tileSize + 8, pathYOffsets[animFrame] - 20, gridImages[1], faceFrames[4][animFrame % 2] % 5 * gridSize, faceFrames[4][animFrame % 2] / 5 * 10, gridSize, 20);
			return;
		}
		if (animFrame < pathYOffsets.length - 1)
		{
			drawSpriteFrame(g, animFrame * tileSize, pathYOffsets[animFrame] - 20, uiImages[25], faceFrames[3][animFrame % 2] % 5 * gridSize, faceFrames[3][animFrame % 2] / 5 * 10, gridSize, 20);
			return;
		}
		drawSpriteFrame(g, (animFrame - 1) * tileSize + 8, pathYOffsets[animFrame] - 20, uiImages[25], faceFrames[4][animFrame % 2] % 5 * gridSize, faceFrames[4][animFrame % 2] / 5 * 10, gridSize, 20);
	}

	/**
	 * Each heart is shifted by its jitterOffsets entry minus 2, so the arc shakes by −2 to +1
	 * pixels while the walker stays on the last baseline.
	 */
	private void drawCollisionShake(Graphics g)
	{
		g.drawImage(uiImages[23], heartPositions[0][0] - 2 + jitterOffsets[0], heartPositions[0][1], Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[23], heartPositions[1][0] - 2 + jitterOffsets[1], heartPositions[1][1], Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[23], heartPositions[2][0] - 2 + jitterOffsets[2], heartPositions[2][1], Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[23], heartPositions[6][0] - 2 + jitterOffsets[3], heartPositions[6][1], Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[23], heartPositions[5][0] - 2 + jitterOffsets[4], heartPositions[5][1], Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[23], heartPositions[4][0] - 2 + jitterOffsets[5], heartPositions[4][1], Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[23], heartPositions[3][0] - 2 + jitterOffsets[6], heartPositions[3][1], Graphics.TOP | Graphics.LEFT);
		if (partnerLost)
		{
			drawSpriteFrame(g, (pathYOffsets.length - 1) * tileSize + 8, pathYOffsets[pathYOffsets.length - 1] - 20, gridImages[1], faceFrames[4][animFrame % 2] % 5 * gridSize, faceFrames[4][animFrame % 2] / 5 * 10, gridSize, 20);
			return;
		}
		drawSpriteFrame(g, (pathYOffsets.length - 1) * tileSize + 8, pathYOffsets[pathYOffsets.length - 1] - 20, uiImages[25], faceFrames[4][animFrame % 2] % 5 * gridSize, faceFrames[4][animFrame % 2] / 5 * 10, gridSize, 20);
	}

	/**
	 * The hearts drop 4 pixels per jitterStep in three waves: the outer pair (0 and 6) from step
	 * 0, the next pair (1 and 5) after step 3, and the inner three with the walker after step 6.
	 * At step 10 the outer hearts are 40 pixels down, the next pair 28 and the inner group 16.
	 */
	private void drawCollisionDrop(Graphics g)
	{
		g.drawImage(uiImages[23], heartPositions[0][0] - 2 + jitterOffsets[0], heartPositions[0][1] + (jitterStep << 2), Graphics.TOP | Graphics.LEFT);
		if (jitterStep > 3)
		{
			g.drawImage(uiImages[23], heartPositions[1][0] - 2 + jitterOffsets[1], heartPositions[1][1] + ((jitterStep - 3) << 2), Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawImage(uiImages[23], heartPositions[1][0] - 2 + jitterOffsets[1], heartPositions[1][1], Graphics.TOP | Graphics.LEFT);
		}
		if (jitterStep > 6)
		{
			g.drawImage(uiImages[23], heartPositions[2][0] - 2 + jitterOffsets[2], heartPositions[2][1] + ((jitterStep - 6) << 2), Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawImage(uiImages[23], heartPositions[2][0] - 2 + jitterOffsets[2], heartPositions[2][1], Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(uiImages[23], heartPositions[6][0] - 2 + jitterOffsets[3], heartPositions[6][1] + (jitterStep << 2), Graphics.TOP | Graphics.LEFT);
		if (jitterStep > 3)
		{
			g.drawImage(uiImages[23], heartPositions[5][0] - 2 + jitterOffsets[4], heartPositions[5][1] + ((jitterStep - 3) << 2), Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawImage(uiImages[23], heartPositions[5][0] - 2 + jitterOffsets[4], heartPositions[5][1], Graphics.TOP | Graphics.LEFT);
		}
		if (jitterStep > 6)
		{
			g.drawImage(uiImages[23], heartPositions[4][0] - 2 + jitterOffsets[5], heartPositions[4][1] + ((jitterStep - 6) << 2), Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[3][0] - 2 + jitterOffsets[6], heartPositions[3][1] + ((jitterStep - 6) << 2), Graphics.TOP | Graphics.LEFT);
			if (partnerLost)
			{
				drawSpriteFrame(g, (pathYOffsets.length - 1) * tileSize + 8, pathYOffsets[pathYOffsets.length - 1] - 20 + ((jitterStep - 6) << 2), gridImages[1], faceFrames[4][animFrame % 2] % 5 * gridSize, faceFrames[4][animFrame % 2] / 5 * 10, gridSize, 20);
				return;
			}
			drawSpriteFrame(g, (pathYOffsets.length - 1) * tileSize + 8, pathYOffsets[pathYOffsets.length - 1] - 20 + ((jitterStep - 6) << 2), uiImages[25], faceFrames[4][animFrame % 2] % 5 * gridSize, faceFrames[4][animFrame % 2] / 5 * 10, gridSize, 20);
		}
		else
		{
			g.drawImage(uiImages[23], heartPositions[4][0] - 2 + jitterOffsets[5], heartPositions[4][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[3][0] - 2 + jitterOffsets[6], heartPositions[3][1], Graphics.TOP | Graphics.LEFT);
			if (partnerLost)
			{
				drawSpriteFrame(g, (pathYOffsets.length - 1) * tileSize + 8, pathYOffsets[pathYOffsets.length - 1] - 20, gridImages[1], faceFrames[4][animFrame % 2] % 5 * gridSize, faceFrames[4][animFrame % 2] / 5 * 10, gridSize, 20);
				return;
			}
			drawSpriteFrame(g, (pathYOffsets.length - 1) * tileSize + 8, pathYOffsets[pathYOffsets.length - 1] - 20, uiImages[25], faceFrames[4][animFrame % 2] % 5 * gridSize, faceFrames[4][animFrame % 2] / 5 * 10, gridSize, 20);
		}
	}

	/**
	 * The drop phase leaves jitterStep at 14, so the sinking sprite sits (14 − 6) × 4 = 32 pixels
	 * below the walker's last baseline, at x 76.
	 */
	private void drawCollisionFall(Graphics g)
	{
		if (partnerLost)
		{
			// With partnerLost, the frame pair comes from pageIndex: frames 2*pageIndex and
			// 2*pageIndex + 1, each 17 px wide. Page 2 gives srcX 68 and 85.
			drawSpriteFrame(g, (pathYOffsets.length - 1) * tileSize - 4 + 8, padding + pathYOffsets[pathYOffsets.length - 1] - 20 + ((jitterStep - 6) << 2), charImages[5], ((pageIndex << 1) + animFrame % 2) * 17, 0, 17, 14);
			return;
		}
		drawSpriteFrame(g, (pathYOffsets.length - 1) * tileSize - 4 + 8, padding + pathYOffsets[pathYOffsets.length - 1] - 20 + ((jitterStep - 6) << 2), charImages[5], animFrame % 2 * 17, 0, 17, 14);
	}

	private void drawWinScene(Graphics g)
	{
		switch (scenePhase)
		{
		case 0:
			drawStaticHearts(g);
			return;
		case 1:
			drawWinWalk(g);
			return;
		case 2:
			drawWinRise(g);
			break;
		default:
			break;
		}
	}

	private void drawTimeoutScene(Graphics g)
	{
		switch (scenePhase)
		{
		case 0:
			drawStaticHearts(g);
			drawPartnerWaiting(g);
			return;
		case 1:
			drawTimeoutLeave(g);
			return;
		case 2:
			drawTimeoutWalk(g);
			break;
		default:
			break;
		}
	}

	/**
	 * heartStep k draws hearts 0 to k, and -1 draws none. At 6 it also stamps all seven into
	 * backBuffer, except in the collision ending (state 11), whose hearts later move and so must
	 * be redrawn every frame.
	 */
	private void drawStaticHearts(Graphics g)
	{
		switch (heartStep)
		{
		case 0:
			g.drawImage(uiImages[23], heartPositions[0][0], heartPositions[0][1], Graphics.TOP | Graphics.LEFT);
			return;
		case 1:
			g.drawImage(uiImages[23], heartPositions[0][0], heartPositions[0][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[1][0], heartPositions[1][1], Graphics.TOP | Graphics.LEFT);
			return;
		case 2:
			g.drawImage(uiImages[23], heartPositions[0][0], heartPositions[0][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[1][0], heartPositions[1][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[2][0], heartPositions[2][1], Graphics.TOP | Graphics.LEFT);
			return;
		case 3:
			g.drawImage(uiImages[23], heartPositions[0][0], heartPositions[0][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[1][0], heartPositions[1][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[2][0], heartPositions[2][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[3][0], heartPositions[3][1], Graphics.TOP | Graphics.LEFT);
			return;
		case 4:
			g.drawImage(uiImages[23], heartPositions[0][0], heartPositions[0][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[1][0], heartPositions[1][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[2][0], heartPositions[2][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[4][0], heartPositions[4][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[3][0], heartPositions[3][1], Graphics.TOP | Graphics.LEFT);
			return;
		case 5:
			g.drawImage(uiImages[23], heartPositions[0][0], heartPositions[0][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[1][0], heartPositions[1][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[2][0], heartPositions[2][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[5][0], heartPositions[5][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[4][0], heartPositions[4][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[3][0], heartPositions[3][1], Graphics.TOP | Graphics.LEFT);
			return;
		case 6:
			g.drawImage(uiImages[23], heartPositions[0][0], heartPositions[0][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[1][0], heartPositions[1][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[2][0], heartPositions[2][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[6][0], heartPositions[6][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[5][0], heartPositions[5][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[4][0], heartPositions[4][1], Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[23], heartPositions[3][0], heartPositions[3][1], Graphics.TOP | Graphics.LEFT);
			if (screenState != 11)
			{
				backBufferGraphics.drawImage(uiImages[23], heartPositions[0][0], heartPositions[0][1], Graphics.TOP | Graphics.LEFT);
				backBufferGraphics.drawImage(uiImages[23], heartPositions[1][0], heartPositions[1][1], Graphics.TOP | Graphics.LEFT);
				backBufferGraphics.drawImage(uiImages[23], heartPositions[2][0], heartPositions[2][1], Graphics.TOP | Graphics.LEFT);
				backBufferGraphics.drawImage(uiImages[23], heartPositions[6][0], heartPositions[6][1], Graphics.TOP | Graphics.LEFT);
				backBufferGraphics.drawImage(uiImages[23], heartPositions[5][0], heartPositions[5][1], Graphics.TOP | Graphics.LEFT);
				backBufferGraphics.drawImage(uiImages[23], heartPositions[4][0], heartPositions[4][1], Graphics.TOP | Graphics.LEFT);
				backBufferGraphics.drawImage(uiImages[23], heartPositions[3][0], heartPositions[3][1], Graphics.TOP | Graphics.LEFT);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The walkers converge from both edges: left x = frame × 6, right x = 176 − frame × 6 − 13. At
	 * frame 12 the left one switches to the single pose image at x 80, and both are stamped into
	 * backBuffer so they stay during the rise phase, which draws only its moving frame.
	 */
	private void drawWinWalk(Graphics g)
	{
		if (animFrame < pathYOffsets.length - 1)
		{

			drawSpriteFrame(g, animFrame * tileSize, pathYOffsets[animFrame] - 20, uiImages[25], faceFrames[3][animFrame % 2] % 5 * gridSize, faceFrames[3][animFrame % 2] / 5 * 10, gridSize, 20);
			drawSpriteFrame(g, 176 - animFrame * tileSize - gridSize, pathYOffsets[animFrame] - 20, gridImages[1], faceFrames[1][animFrame % 2] % 5 * gridSize, faceFrames[1][animFrame % 2] / 5 * 10, gridSize, 20);
			return;
		}

		g.drawImage(charImages[1], animFrame * tileSize + 8, pathYOffsets[animFrame] - 20, Graphics.TOP | Graphics.LEFT);
		backBufferGraphics.drawImage(charImages[1], animFrame * tileSize + 8, pathYOffsets[animFrame] - 20, Graphics.TOP | Graphics.LEFT);
		drawSpriteFrame(g, 176 - animFrame * tileSize - gridSize, pathYOffsets[animFrame] - 20, gridImages[1], faceFrames[1][animFrame % 2] % 5 * gridSize, faceFrames[1][animFrame % 2] / 5 * 10, gridSize, 20);
		drawSpriteFrame(backBufferGraphics, 176 - animFrame * tileSize - gridSize, pathYOffsets[animFrame] - 20, gridImages[1], faceFrames[1][animFrame % 2] % 5 * gridSize, faceFrames[1][animFrame % 2] / 5 * 10, gridSize, 20);
	}

	/**
	 * Frames 0 to 3 stand at x 161, frames 4 to 7 step 2 pixels right from 163 to 169, and frame 8
	 * draws nothing.
	 */
	private void drawTimeoutLeave(Graphics g)
	{

		if (animFrame < 4)
		{

			drawSpriteFrame(g, 161, 220 - uiImages[4].getHeight() - 20 + padding, gridImages[1], faceFrames[4][animFrame % 2] % 5 * gridSize, faceFrames[4][animFrame % 2] / 5 * 10, gridSize, 20);
			return;
		}
		if (animFrame < 8)
		{
			drawSpriteFrame(g, 163 + (animFrame - 4 << 1), 220 - uiImages[4].getHeight() - 20 + padding, gridImages[1], faceFrames[3][animFrame % 2] % 5 * gridSize, faceFrames[3][animFrame % 2] / 5 * 10, gridSize, 20);
		}
	}

	private void drawPartnerWaiting(Graphics g)
	{
		drawSpriteFrame(g, 161, 220 - uiImages[4].getHeight() - 20 + padding, gridImages[1], faceFrames[4][animFrame % 2] % 5 * gridSize, faceFrames[4][animFrame % 2] / 5 * 10, gridSize, 20);
	}

	/**
	 * Draws up to frame 30, the last one advanceTimeoutWalk reaches before it changes phase.
	 */
	private void drawTimeoutWalk(Graphics g)
	{
		if (animFrame < pathYOffsetsAlt.length)
		{
			drawSpriteFrame(g, animFrame * tileSize, pathYOffsetsAlt[animFrame] - 20, uiImages[25], faceFrames[3][animFrame % 2] % 5 * gridSize, faceFrames[3][animFrame % 2] / 5 * 10, gridSize, 20);
		}
	}

	/**
	 * Shows the frame at the current and the previous linePoints entry, a two-point trail that
	 * climbs the zigzag.
	 */
	private void drawWinRise(Graphics g)
	{
		if (animFrame < linePoints.length)
		{
			drawSpriteFrame(g, linePoints[animFrame][0], linePoints[animFrame][1], charImages[0], spriteFrames[8] * gridSize, 0, gridSize, boardSize);
		}
		if (animFrame > 0)
		{
			drawSpriteFrame(g, linePoints[animFrame - 1][0], linePoints[animFrame - 1][1], charImages[0], spriteFrames[8] * gridSize, 0, gridSize, boardSize);
		}
	}

	private void drawLevelLabel(Graphics g)
	{
		g.setClip(0, 0, 176, 220);
		drawPanel(g, 66, 2, 3);
		g.setColor(whiteColor);
		g.drawString("第 " + Integer.toString(currentLevel) + " 关", 88, 86, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawRestartPrompt(Graphics g)
	{
		g.setClip(0, 0, 176, 220);
		if (needsRedraw)
		{
			drawSkyGradient(backBufferGraphics);
			backBufferGraphics.drawImage(uiImages[4], 88, 220, Graphics.BOTTOM | Graphics.HCENTER);
			needsRedraw = false;
		}
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawStageBackdrop(g);
		drawPanel(g, 66, 2, 3);
		g.setColor(whiteColor);
		g.drawString("重新游戏？", 88, 86, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawGameFail(Graphics g)
	{
		drawPanel(g, 66, 2, 3);
		g.setColor(whiteColor);
		g.drawString("游戏失败", 88, 86, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawWin(Graphics g)
	{
		drawPanel(g, 66, 2, 3);
		g.setColor(whiteColor);

		g.drawString("恭喜过关", 88, 86, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawMenuDispatch(Graphics g, int dummy)
	{
		drawMenuState(g);
	}

	/**
	 * One image per loadStep, 10 pixels apart from x 32, so the full count of 10 starts its last
	 * image at x 122.
	 */
	private void drawLevelStart(Graphics g)
	{
		fillWhite(g);
		drawPanel(g, 66, 2, 3);
		g.setColor(whiteColor);
		g.drawString("第 " + Integer.toString(currentLevel) + " 关", 88, 86, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < loadStep; i++)
		{
			g.drawImage(uiImages[23], 32 + i * 10, 126, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Same layout as the other menu panels; the recommend lines are centred at x 88, fontHeight
	 * apart, below the title.
	 */
	private void drawRecommendBox(Graphics g, int yOffset)
	{
		drawPanel(g, menuBaseY - 10 + yOffset - scrollOffset, 8, 20);
		g.drawImage(uiImages[12], 50, menuBaseY - 10 + 10 + yOffset - scrollOffset, 0);
		g.drawImage(uiImages[12], 125, menuBaseY - 10 + 10 + yOffset - scrollOffset, Graphics.TOP | Graphics.RIGHT);
		g.setColor(whiteColor);
		g.drawString("精彩推荐", 88, menuBaseY - 10 + 6 + yOffset - scrollOffset, Graphics.TOP | Graphics.HCENTER);
		g.setColor(textColor);
		for (int i = 0; i < recommendLines.length; i++)
		{
			g.drawString(recommendLines[i], 88, menuBaseY - 10 + 6 + yOffset - scrollOffset + fontHeight * (i + 1), Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * During a slide both panels are drawn: the lower-numbered menu at yOffset 0 and the higher
	 * one at 220, both moved up by scrollOffset. Forward slides raise scrollOffset, so the higher
	 * panel rises into view; backward slides lower it, so the higher panel drops away. Menus 2, 3,
	 * 5 and 8 appear only in the target or displayed lists, because the key handlers only ever
	 * make them the higher side of a slide.
	 */
	private void drawMenuTransition(Graphics g)
	{
		if (displayedMenuState < targetMenuState)
		{
			switch (displayedMenuState)
			{
			case 0:
				drawTitleMenu(g);
				break;
			case 1:
				drawMainMenu(g, 0);
				break;
			case 4:
				drawAboutMenu(g, 0);
				break;
			case 7:
				drawSceneSelect(g, 0);
				break;
			default:
				break;
			}
			switch (targetMenuState)
			{
			case 1:
				drawMainMenu(g, 220);
				break;
			case 2:
				drawHelpMenu(g, 220);
				break;
			case 3:
				drawOptionsMenu(g, 220);
				break;
			case 4:
				drawAboutMenu(g, 220);
				break;
			case 7:
				drawSceneSelect(g, 220);
				break;
			case 8:
				drawLevelGrid(g, 220);
				break;
			case 5:
				drawRecommendBox(g, 220);
			default:
				break;
			}
			return;
		}
		if (displayedMenuState > targetMenuState)
		{
			switch (targetMenuState)
			{
			case 0:
				drawTitleMenu(g);
				break;
			case 1:
				drawMainMenu(g, 0);
				break;
			case 4:
				drawAboutMenu(g, 0);
				break;
			case 7:
				drawSceneSelect(g, 0);
				break;
			default:
				break;
			}
			switch (displayedMenuState)
			{
			case 1:
				drawMainMenu(g, 220);
				break;
			case 2:
				drawHelpMenu(g, 220);
				break;
			case 3:
				drawOptionsMenu(g, 220);
				break;
			case 4:
				drawAboutMenu(g, 220);
				break;
			case 7:
				drawSceneSelect(g, 220);
				break;
			case 8:
				drawLevelGrid(g, 220);
				break;
			case 5:
				drawRecommendBox(g, 220);
			default:
				break;
			}

			return;
		}
		if (!menuActive)
			drawMainMenu(g, 0);
	}

	/**
	 * Same layers as drawMenuFrame, but the panels come from drawMenuTransition so both ends of a
	 * slide show. The idle characters at x 2 and 161 are drawn on menus numbered below 7.
	 */
	private void drawMenuScreen(Graphics g)
	{
		g.setClip(0, 0, 176, 220);
		if (needsRedraw)
		{
			drawSkyGradient(backBufferGraphics);
			needsRedraw = false;
		}
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawStageBackdrop(g);
		drawMenuTransition(g);
		g.drawImage(uiImages[4], 88, 220, Graphics.BOTTOM | Graphics.HCENTER);
		if (menuState < 1)
		{
			g.drawImage(uiImages[5], 88, 216, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (menuState < 7)
		{
			drawSpriteFrame(g, 2, 220 - uiImages[4].getHeight() - 20 + padding, uiImages[25], faceFrames[4][playerFrame] % 5 * gridSize, faceFrames[4][playerFrame] / 5 * 10, gridSize, 20);
			drawSpriteFrame(g, 161, 220 - uiImages[4].getHeight() - 20 + padding, uiImages[13], faceFrames[0][partnerFrame] % 5 * gridSize, faceFrames[0][partnerFrame] / 5 * 10, gridSize, 20);
		}
	}

	private void fillWhite(Graphics g)
	{
		g.setColor(255, 255, 255);
		g.setClip(0, 0, 176, 220);
		g.fillRect(0, 0, 176, 220);
	}

	/**
	 * bandHeight is a running total, so band i fills from y 176 minus the total so far. The first
	 * band covers y 136 to 175 and the second y 125 to 135.
	 */
	private void drawSkyGradient(Graphics g)
	{
		int bandHeight = 0;
		fillWhite(g);
		for (int i = 0; i < 11; i++)
		{
			bandHeight += skyBands[i][0];
			g.setColor(skyBands[i][1], skyBands[i][2], skyBands[i][3]);
			g.fillRect(0, 176 - bandHeight, 176, skyBands[i][0]);
		}
	}

	/**
	 * Each cloud group has three images at x, x + 6 and x + 48, placed at y 45, 53 and 49 from
	 * skyBands[10][0] = 34.
	 */
	private void drawStageBackdrop(Graphics g)
	{
		g.drawImage(uiImages[2], cloudX, skyBands[10][0] - 4 + 15, Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[3], cloudX + 6, skyBands[10][0] + 4 + 15, Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[2], cloudX + 48, skyBands[10][0] + 15, Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[2], cloudX2, skyBands[10][0] - 4 + 15, Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[3], cloudX2 + 6, skyBands[10][0] + 4 + 15, Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[3], cloudX2 + 48, skyBands[10][0] + 15, Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[0], 88, 0, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawMenuState(Graphics g)
	{

		switch (menuState)
		{
		case 0:
			drawTitleMenu(g);
			return;
		case 1:
			drawMainMenu(g, 0);
			return;
		case 2:
			drawHelpMenu(g, 0);
			return;
		case 3:
			drawOptionsMenu(g, 0);
			return;
		case 4:
			drawAboutMenu(g, 0);
			return;
		case 5:
			drawRecommendBox(g, 0);
			return;
		case 7:
			drawSceneSelect(g, 0);
			return;
		case 8:
			drawLevelGrid(g, 0);
			break;
		default:
			break;
		}
	}

	private void drawMenuFrame(Graphics g)
	{
		g.setClip(0, 0, 176, 220);
		if (needsRedraw)
		{
			drawSkyGradient(backBufferGraphics);
			needsRedraw = false;
		}
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawStageBackdrop(g);
		drawMenuState(g);
		g.drawImage(uiImages[4], 88, 220, Graphics.BOTTOM | Graphics.HCENTER);
		if (menuState < 1)
		{
			g.drawImage(uiImages[5], 88, 216, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (menuState < 7)
		{
			drawSpriteFrame(g, 2, 220 - uiImages[4].getHeight() - 20 + padding, uiImages[25], faceFrames[4][playerFrame] % 5 * gridSize, faceFrames[4][playerFrame] / 5 * 10, gridSize, 20);
			drawSpriteFrame(g, 161, 220 - uiImages[4].getHeight() - 20 + padding, uiImages[13], faceFrames[0][partnerFrame] % 5 * gridSize, faceFrames[0][partnerFrame] / 5 * 10, gridSize, 20);
		}
		if (menuState == 8 && !unlockBannerShown)
		{
			drawRecordBox(g);
		}
	}

	/**
	 * Builds a framed panel from tiles: the fill, a top ornament centred at x 88, and top edge
	 * tiles from 57 − 6 × halfW to 57 and from 119 to 119 + 6 × halfW. Corner and side pieces
	 * follow for h rows of 6 pixels, then the bottom corners and edge. For halfW 5 the left corner
	 * ends at x 27 and the right corner starts at 149.
	 */
	private void drawPanel(Graphics g, int top, int halfW, int h)
	{
		g.setColor(255, 162, 181);
		g.fillRect(centerColX - tileSize * halfW - uiImages[19].getWidth() / 2, top + 2, 62 + (tileSize * halfW << 1) + uiImages[19].getWidth() / 2, tileSize * (h - 1) + uiImages[16].getHeight());
		g.drawImage(uiImages[14], 88, top - 12, Graphics.TOP | Graphics.HCENTER);
		for (int i = centerColX - tileSize * halfW; i < centerColX; i += tileSize)
			g.drawImage(uiImages[17], i, top, Graphics.TOP | Graphics.LEFT);
		for (int j = 119; j < 119 + tileSize * halfW; j += tileSize)
			g.drawImage(uiImages[17], j, top, Graphics.TOP | Graphics.LEFT);

		g.drawImage(uiImages[19], centerColX - tileSize * halfW - uiImages[19].getWidth(), top, Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[20], 119 + tileSize * halfW, top, Graphics.TOP | Graphics.LEFT);
		for (int k = top + tileSize; k < top + tileSize * h; k += tileSize)
		{
			g.drawImage(uiImages[21], centerColX - tileSize * halfW - uiImages[19].getWidth(), k, Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[22], 119 + tileSize * halfW, k, Graphics.TOP | Graphics.LEFT);
		}

		g.drawImage(uiImages[15], centerColX - tileSize * halfW - uiImages[19].getWidth() - 9, top + tileSize * h, Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[16], 119 + tileSize * halfW - tileSize, top + tileSize * h, Graphics.TOP | Graphics.LEFT);
		for (int k = centerColX - tileSize * halfW - uiImages[19].getWidth() - 9
				+ uiImages[15].getWidth(); k < 119 + tileSize
				* halfW - tileSize; k += tileSize)
			g.drawImage(uiImages[18], k, (top + tileSize * h) + uiImages[16].getHeight() - tileSize, Graphics.TOP | Graphics.LEFT);
		g.setColor(196, 0, 55);

		// Two 2-pixel bars at x 62 and 112 run above the panel while both ends of a slide are
		// menus 1 to 7 and showMessage is set, and below it on screens before level loading
		// (screenState below 5).
		if (targetMenuState > 0 && displayedMenuState > 0 && targetMenuState < 8 && displayedMenuState < 8 && showMessage)
		{
			g.fillRect(62, 0, 2, top);
			g.fillRect(112, 0, 2, top);
		}
		if (screenState < 5)
		{
			g.fillRect(62, (top + tileSize * h) + uiImages[16].getHeight(), 2, 220 - top + tileSize * h + uiImages[16].getHeight());
			g.fillRect(112, (top + tileSize * h) + uiImages[16].getHeight(), 2, 220 - top + tileSize * h + uiImages[16].getHeight());
		}
	}

	private void drawTitleMenu(Graphics g)
	{
		drawPanel(g, menuBaseY - scrollOffset, 5, 14);

		g.drawImage(uiImages[1], 88, 48 - scrollOffset + 5, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Every row is drawn in red, then the selected row is redrawn in white one pixel to the right,
	 * between two uiImages[12] markers at x 64 and 112.
	 */
	private void drawMainMenu(Graphics g, int yOffset)
	{
		drawPanel(g, menuBaseY - 10 + yOffset - scrollOffset, 2, 16);
		g.setColor(0xff0000);
		g.drawString("主菜单", 88, menuBaseY - 10 + 6 - scrollOffset + yOffset, Graphics.TOP | Graphics.HCENTER);
		if (menuActive)
		{
			for (int i = 0; i < mainMenuItemsStart.length; i++)
			{
				g.drawString(mainMenuItemsStart[i], 88, menuBaseY - 10 + 6 + yOffset - scrollOffset + fontHeight * (i + 1), Graphics.TOP | Graphics.HCENTER);
			}
		}
		else
		{
			for (int i = 0; i < mainMenuItemsCont.length; i++)
			{
				g.drawString(mainMenuItemsCont[i], 88, menuBaseY
						- 10 + 6 + yOffset - scrollOffset + fontHeight * (i + 1), Graphics.TOP | Graphics.HCENTER);
			}
		}
		g.setColor(whiteColor);

		if (menuActive)
		{
			g.drawString(mainMenuItemsStart[menuRow], 89, menuBaseY - 10 + 6 + yOffset - scrollOffset + fontHeight * (menuRow + 1), Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			g.drawString(mainMenuItemsCont[menuRow], 89, menuBaseY - 10 + 6 + yOffset - scrollOffset + fontHeight * (menuRow + 1), Graphics.TOP | Graphics.HCENTER);
		}
		g.drawImage(uiImages[12], 64, menuBaseY - 10 - scrollOffset + 10 + yOffset + fontHeight * (menuRow + 1), Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[12], 112, menuBaseY - 10 - scrollOffset + 10 + yOffset + fontHeight * (menuRow + 1), Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Shows five lines from helpPage × 5. The left arrow, the left 10 pixels of uiImages[26],
	 * appears after page 0, and the right arrow, from x 11, appears before page 6.
	 */
	private void drawHelpMenu(Graphics g, int yOffset)
	{
		drawPanel(g, menuBaseY - 10 + yOffset - scrollOffset, 6, 18);
		drawText(g, "游戏帮助", 88, menuBaseY - 10 + 6 + yOffset - scrollOffset, Graphics.TOP | Graphics.HCENTER, whiteColor);
		g.drawImage(uiImages[12], 50, menuBaseY - 10 + 10 + yOffset - scrollOffset, 0);
		g.drawImage(uiImages[12], 125, menuBaseY - 10 + 10 + yOffset - scrollOffset, Graphics.TOP | Graphics.RIGHT);
		g.setColor(textColor);
		for (int i = 0; i < 5; i++)
		{
			g.drawString(helpTextLines[helpPage * 5 + i], 34, menuBaseY - 10 + 6 + yOffset - scrollOffset + fontHeight * (i + 1), Graphics.TOP | Graphics.LEFT);
		}
		if (helpPage > 0)
		{
			drawSpriteFrame(g, 54, menuBaseY - 10 + 6 + yOffset - scrollOffset + fontHeight * 6, uiImages[26], 0, 0, 10, 7);
		}
		if (helpPage < 6)
		{
			drawSpriteFrame(g, 112, menuBaseY - 10 + 6 + yOffset - scrollOffset + fontHeight * 6, uiImages[26], 11, 0, 10, 7);
		}
	}

	/**
	 * The selected scene's figure animates with partnerFrame; the others show frame 0 of their
	 * faceFrames row.
	 */
	private void drawSceneSelect(Graphics g, int yOffset)
	{
		drawPanel(g, menuBaseY - 10 + yOffset - scrollOffset, 3, 12);
		g.drawImage(uiImages[12], 50, menuBaseY - 10 + 10 + yOffset - scrollOffset, 0);
		g.drawImage(uiImages[12], 125, menuBaseY - 10 + 10 + yOffset - scrollOffset, Graphics.TOP | Graphics.RIGHT);
		g.setColor(whiteColor);
		g.drawString("场景选择", 88, menuBaseY - 10 + 6 + yOffset - scrollOffset, Graphics.TOP | Graphics.HCENTER);
		// The two images share one anchor point, one aligned right and one left, so they sit side
		// by side around x 68 + (scene % 2) × 39, y 64 + (scene / 2) × 30.
		if (selectedScene < 5)
		{
			g.drawImage(uiImages[23], 68 + selectedScene % 2 * 39, 64 + selectedScene / 2 * 30 + yOffset - scrollOffset, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(uiImages[23], 68 + selectedScene % 2 * 39, 64 + selectedScene / 2 * 30 + yOffset - scrollOffset, Graphics.TOP | Graphics.LEFT);
		}
		if (selectedScene == 0)
		{
			drawSpriteFrame(g, 62, 64 + yOffset - scrollOffset, uiImages[13], faceFrames[0][partnerFrame] % 5 * gridSize, faceFrames[0][partnerFrame] / 5 * 10, gridSize, 20);

		}
		else
		{
			drawSpriteFrame(g, 62, 64 + yOffset - scrollOffset, uiImages[13], faceFrames[0][0] % 5 * gridSize, faceFrames[0][0] / 5 * 10, gridSize, 20);
		}
		if (selectedScene == 1)
		{
			drawSpriteFrame(g, 101, 64 + yOffset - scrollOffset, uiImages[13], faceFrames[1][partnerFrame] % 5 * gridSize, faceFrames[1][partnerFrame] / 5 * 10, gridSize, 20);

		}
		else
		{
			drawSpriteFrame(g, 101, 64 + yOffset - scrollOffset, uiImages[13], faceFrames[1][0] % 5 * gridSize, faceFrames[1][0] / 5 * 10, gridSize, 20);
		}
		if (selectedScene == 2)
		{
			drawSpriteFrame(g, 62, 94 + yOffset - scrollOffset, uiImages[13], faceFrames[2][partnerFrame] % 5 * gridSize, faceFrames[2][partnerFrame] / 5 * 10, gridSize, 20);

		}
		else
		{
			drawSpriteFrame(g, 62, 94 + yOffset - scrollOffset, uiImages[13], faceFrames[2][0] % 5 * gridSize, faceFrames[2][0] / 5 * 10, gridSize, 20);
		}
		if (selectedScene == 3)
		{
			drawSpriteFrame(g, 101, 94 + yOffset - scrollOffset, uiImages[13], faceFrames[3][partnerFrame] % 5 * gridSize, faceFrames[3][partnerFrame] / 5 * 10, gridSize, 20);

		}
		else
		{
			drawSpriteFrame(g, 101, 94 + yOffset - scrollOffset, uiImages[13], faceFrames[3][0] % 5 * gridSize, faceFrames[3][0] / 5 * 10, gridSize, 20);
		}
	}

	public void drawText(Graphics g, String text, int x, int y, int anchor, int color)
	{
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Rows sit 18 and 54 pixels below the title. Both value pairs are first drawn in text colour,
	 * then the active row's halves are redrawn, the left half in white for value 1 and the right
	 * half for value 0.
	 */
	private void drawOptionsMenu(Graphics g, int yOffset)
	{
		drawPanel(g, menuBaseY - 10 + yOffset - scrollOffset, 5, 12);
		g.drawImage(uiImages[12], 64, menuBaseY - 10 + 10 + yOffset - scrollOffset, 0);
		g.drawImage(uiImages[12], 111, menuBaseY - 10 + 10 + yOffset - scrollOffset, Graphics.TOP | Graphics.RIGHT);
		drawText(g, "选项", 88, menuBaseY - 10 + 6 + yOffset - scrollOffset, Graphics.TOP | Graphics.HCENTER, whiteColor);
		g.setColor(196, 0, 55);

		drawText(g, "声音", 88 - cjkCharWidth, menuBaseY - 10 + 6 + yOffset - scrollOffset + 18, Graphics.TOP | Graphics.RIGHT, optionIndex == 0 ? whiteColor : textColor);

		drawText(g, "开/关", 88 + cjkCharWidth, menuBaseY - 10 + 6 + yOffset - scrollOffset + 18, Graphics.TOP | Graphics.LEFT, textColor);

		drawText(g, "数据重置", 88 - cjkCharWidth + cjkCharWidth * 3 / 2, menuBaseY - 10 + 6 + yOffset - scrollOffset + 54, Graphics.TOP | Graphics.RIGHT, optionIndex == 1 ? whiteColor : textColor);

		drawText(g, "是/否", 88 + cjkCharWidth, menuBaseY - 10 + 6 + yOffset - scrollOffset + 54, Graphics.TOP | Graphics.LEFT, textColor);
		switch (optionIndex)
		{
		case 0:
			drawText(g, "开/", 88 + cjkCharWidth, menuBaseY - 10 + 6 + yOffset - scrollOffset + 18, Graphics.TOP | Graphics.LEFT, optionValue == 1 ? whiteColor : textColor);

			drawText(g, "/关 ", 88 + cjkCharWidth + cjkCharWidth, menuBaseY - 10 + 6 + yOffset - scrollOffset + 18, Graphics.TOP | Graphics.LEFT, optionValue == 0 ? whiteColor : textColor);
			return;
		case 1:
			drawText(g, "/否", 88 + cjkCharWidth + cjkCharWidth, menuBaseY - 10 + 6 + yOffset - scrollOffset + 54, Graphics.TOP | Graphics.LEFT, optionValue == 0 ? whiteColor : textColor);

			drawText(g, "是/", 88 + cjkCharWidth, menuBaseY - 10 + 6 + yOffset - scrollOffset + 54, Graphics.TOP | Graphics.LEFT, optionValue == 1 ? whiteColor : textColor);
			break;
		default:
			break;
		}
	}

	private void drawAboutMenu(Graphics g, int yOffset)
	{
		drawPanel(g, menuBaseY - 10 + yOffset - scrollOffset, 3, 16);
		g.drawImage(uiImages[12], 64, menuBaseY - 10 + 10 + yOffset - scrollOffset, 0);
		g.drawImage(uiImages[12], 111, menuBaseY - 10 + 10 + yOffset - scrollOffset, Graphics.TOP | Graphics.RIGHT);
		g.setColor(whiteColor);
		g.drawString("关于", 88, menuBaseY - 10 + 6 + yOffset - scrollOffset, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(uiImages[24], 88, menuBaseY - 10 + 6 + yOffset - scrollOffset + 25, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Slots are laid out three per row, 40 pixels apart from x 28 and 45 pixels apart from y 44.
	 * While the unlock banner shows, only the panel and banner are drawn.
	 */
	private void drawLevelGrid(Graphics g, int yOffset)
	{
		drawPanel(g, yOffset - scrollOffset - 10 + 2 + 40 + 7, 5, 12);
		g.drawImage(bannerImage, 88, 44 + yOffset - scrollOffset, Graphics.TOP | Graphics.HCENTER);
		if (unlockBannerShown)
		{
			return;
		}

		// locked slots of this page
		for (int i = pageLevels; i < 6; i++)
		{
			// While a slot animates, its locked image is skipped so the animation frame replaces
			// it.
			if (levelSelectActive && i == levelCursor)
				i++;

			if (i < 6)
			{
				g.drawImage(uiImages[6], 28 + 40 * (i % 3), 44 + yOffset - scrollOffset + 45 * (i / 3), Graphics.TOP | Graphics.LEFT);
			}
		}

		for (int j = 0; j < 6; j++)
		{
			g.drawImage(uiImages[10], 28 + 40 * (j % 3), 44 + yOffset - scrollOffset + 45 * (j / 3), Graphics.TOP | Graphics.LEFT);
		}

		// cursorFrame 0 to 3 shows uiImages[6] to uiImages[9] over the chosen slot. At 4 nothing
		// is drawn, and startNewGame launches the level.
		if (levelSelectActive)
		{
			if (cursorFrame < 4)
			{
				g.drawImage(uiImages[6 + cursorFrame], 28 + 40 * (levelCursor % 3), 44 + yOffset - scrollOffset + 45 * (levelCursor / 3), Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			g.drawImage(uiImages[11], 28 + 40 * (levelCursor % 3), 44 + yOffset - scrollOffset + 45 * (levelCursor / 3), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Shows the level number and best time of the cursor slot; a slot without a record shows 0.
	 */
	private void drawRecordBox(Graphics g)
	{
		g.setColor(255, 162, 181);
		g.fillRoundRect(24, 138, 128, 16, 2, 2);
		g.setColor(255, 255, 255);
		g.drawString("第"
				+ Integer.toString(levelCursor + 1 + (pageIndex - 1) * 6) + "关", 30, 136, Graphics.TOP | Graphics.LEFT);

		g.drawString("记录:" + Integer.toString(bestTimes[levelCursor + (pageIndex - 1) * 6]) + "秒", 76, 136, Graphics.TOP | Graphics.LEFT);
	}

	private void sleepFor(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Creates one MIDI player per name from /name.mid. An exception stops the loop and leaves the
	 * later players null; playSound catches the exceptions that follow from that.
	 */
	protected void loadSounds()
	{
		InputStream is = null;

		try
		{
			for (int i = 0; i < 13; i++)
			{
				is = this.getClass().getResourceAsStream("/" + soundNames[i] + ".mid");
				players[i] = Manager.createPlayer(is, "audio/midi");
			}

			System.gc();
		}
		catch (Exception exception)
		{
		}
	}

	private void stopSound()
	{
		if (musicFlag != 0)
		{
			try
			{
				if (currentSound > -1 && players[currentSound] != null)
				{
					players[currentSound].stop();
					currentSound = -1;
				}
			}
			catch (Exception exception)
			{
			}
		}
	}

	/**
	 * Stops the current clip, then starts clip i once, or 255 times for the title clip. Nothing
	 * happens while sound is off.
	 */
	private void playSound(int i)
	{
		if (musicFlag != 0)
		{
			stopSound();
			currentSound = i;
			try
			{
				if (currentSound == loopSoundId)
				{
					players[currentSound].setLoopCount(255);
				}
				else
				{
					players[currentSound].setLoopCount(1);
				}
				players[currentSound].start();
			}
			catch (Exception exception)
			{

			}

		}
	}

	public void clearScreenAction()
	{}

	/**
	 * Reads images from a pack where each entry is a five digit length
	 * followed by the image data.
	 */
	protected void loadImageSet(String resourceName, Image[] dest, int startIndex, int count, int skipCount)
	{
		// skipCount entries are stepped over by their length, then count entries are decoded into
		// dest from startIndex. A header of 00512 means 512 data bytes follow. Each image adds 3
		// to the load bar and repaints; any exception ends the load quietly and leaves the
		// remaining slots as they were.
		byte[] buffer = new byte[5];
		try
		{
			DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(resourceName));
			for (int i = 0; i < skipCount; i++)
			{
				is.readFully(buffer);
				is.skip(Integer.parseInt(new String(buffer)));
			}

			int remaining = count;
			int index = startIndex;
			int length;
			while ((remaining--) > 0)
			{
				is.readFully(buffer);
				length = Integer.parseInt(new String(buffer));
				byte[] data = new byte[length];
				is.readFully(data);
				dest[index] = Image.createImage(data, 0, length);
				loadProgress += 3;
				repaint();
				sleepFor(10);
				index++;
			}
			is.close();
			System.gc();
		}
		catch (Exception exception)
		{
		}
	}

	public void loadIntroImages()
	{
		loadImageSet("mont.dat", bgImages, 0, bgImages.length, 0);
	}

	/**
	 * Frees uiImages[1] and the old banner before loading the page banner; loadImage returns null
	 * if the resource cannot be read.
	 */
	public void loadLevelBanner()
	{
		unloadLevelImages();
		bannerImage = loadImage("/beauty" + pageIndex + ".png");
	}

	private void loadGameImages()
	{
		loadImageSet("g.dat", charImages, 0, charImages.length, 0);
		loadImageSet("g" + pageIndex + ".dat", gridImages, 0, gridImages.length, 0);

		bottomImage = loadImage("/gb.png");
	}

	public void unloadLevelImages()
	{
		uiImages[1] = null;
		bannerImage = null;
		System.gc();
	}

	/**
	 * Keeps charImages 0, 1 and 5 and gridImages[1], the images the ending scenes draw (rise
	 * frames, final pose, sinking sheet, partner sheet), and frees the rest.
	 */
	public void unloadPartialImages()
	{
		charImages[2] = null;
		charImages[4] = null;
		charImages[3] = null;
		gridImages[2] = null;
		gridImages[3] = null;
		gridImages[0] = null;
		System.gc();
	}

	public void unloadGameImages()
	{
		charImages[0] = null;
		charImages[5] = null;
		charImages[1] = null;
		charImages[2] = null;
		charImages[4] = null;
		charImages[3] = null;
		gridImages[2] = null;
		gridImages[3] = null;
		gridImages[0] = null;
		gridImages[1] = null;
		System.gc();
	}

	/**
	 * The index jump skips uiImages[4]: i runs 1 to 4, then jumps from 5 to 6, then 7 to 12,
	 * clearing indexes 0 to 3 and 5 to 11. Entries 4 and 12, and the ttl_c set from 14 on, stay
	 * loaded for play.
	 */
	public void unloadMenuImages()
	{
		for (int i = 1; i < 13; i++)
		{
			if (i == 5)
			{
				i = 6;
			}
			uiImages[i - 1] = null;
		}
		bannerImage = null;
		uiImages[13] = null;
		System.gc();
	}

	/**
	 * Reloads only entry 1 of ttl_o.dat by skipping entry 0.
	 */
	public void loadTitleImages()
	{
		if (uiImages[1] == null)
		{
			loadImageSet("ttl_o.dat", uiImages, 1, 1, 1);
		}
	}

	/**
	 * The ttl_c set is read only during the first load (screenState 2), since unloadMenuImages
	 * never clears indexes 14 to 26.
	 */
	public void loadMenuImages()
	{
		loadImageSet("ttl_o.dat", uiImages, 0, 14, 0);
		if (screenState == 2)
		{
			loadImageSet("ttl_c.dat", uiImages, 14, 13, 0);
		}
	}

	/**
	 * Resets a group to 176 once its right part, 32 pixels plus the image width, has passed x 0.
	 */
	public void scrollClouds()
	{
		cloudX -= 2;
		if (cloudX + 32 + uiImages[2].getWidth() < 0)
		{
			cloudX = 176;
		}
		cloudX2 -= 2;
		if (cloudX2 + 32 + uiImages[3].getWidth() < 0)
		{
			cloudX2 = 176;
		}
	}

	/**
	 * Flips both idle frames every fifth call, which is every 250 ms at the 50 ms menu tick.
	 */
	public void advanceAnimFrame()
	{
		frameCounter++;
		if (frameCounter == 5)
		{
			frameCounter = 0;
			if (playerFrame < 1)
			{
				playerFrame++;
			}
			else
			{
				playerFrame = 0;
			}
			if (partnerFrame < 1)
			{
				partnerFrame++;
			}
			else
			{
				partnerFrame = 0;
			}
		}
	}

	/**
	 * Called every 200 ms while levelSelectActive. The first four calls raise cursorFrame from 0
	 * to 4; the fifth resets the menu ids and enters level loading (state 5).
	 */
	public void startNewGame()
	{
		if (cursorFrame < 4)
		{
			cursorFrame++;
		}
		else
		{
			levelSelectActive = false;
			menuState = 0;
			displayedMenuState = 0;
			targetMenuState = 0;
			screenState = 5;
		}
	}

	/**
	 * resetGameState starts it at 8, so the goal marker alternates between frames 8 and 9 every
	 * play tick.
	 */
	public void advanceGoalFrame()
	{
		if (cursorFrame < 9)
		{
			cursorFrame++;
		}
		else
		{
			cursorFrame = 8;
		}
	}

	/**
	 * A character's counters are left alone while it teleports, because advanceTeleport then uses
	 * them as effect steps.
	 */
	public void advanceSpriteCounters()
	{
		int i;

		if (playerState != 5)
		{
			for (i = 0; i < 2; i++)
			{
				if (playerMoveState[i] < 1)
				{
					playerMoveState[i]++;
				}
				else
				{
					playerMoveState[i] = 0;
				}
			}
		}
		if (partnerState != 5)
		{
			for (i = 0; i < 2; i++)
			{
				if (secondMoveState[i] < 1)
				{
					secondMoveState[i]++;
				}
				else
				{
					secondMoveState[i] = 0;
				}
			}
		}
	}

	/**
	 * Slides one tick toward the target cell and sets state 6 once it has arrived. Moving down
	 * from pixel y 0 to 13: 6, then 12, and since 12 + 1 equals 13 it is bumped to 13; the next
	 * tick finds 13 not below 13 and sets state 6. Three ticks at 150 ms make one move.
	 */
	public void animatePlayerMove()
	{
		if (playerState == 1)
		{
			switch (playerDirection)
			{
			case 0: //down
				if (playerPixelY < cellToPixelY(playerY - 1))
				{
					playerPixelY += tileSize;
					if (playerPixelY + 1 == cellToPixelY(playerY - 1))
					{
						playerPixelY++;
					}
				}
				else
				{
					playerState = 6;
				}
				break;
			case 1: //left
				if (playerPixelX > cellToPixelX(playerX))
				{
					playerPixelX -= tileSize;
					if (playerPixelX - 1 == cellToPixelX(playerX))
					{
						playerPixelX--;
					}
				}
				else
				{
					playerState = 6;
				}
				break;
			case 2: //up
				if (playerPixelY > cellToPixelY(playerY - 1))
				{
					playerPixelY -= tileSize;
					if (playerPixelY - 1 == cellToPixelY(playerY - 1))
					{
						playerPixelY--;
					}
				}
				else
				{
					playerState = 6;
				}
				break;
			case 3: //right
				if (playerPixelX < cellToPixelX(playerX))
				{
					playerPixelX += tileSize;
					if (playerPixelX + 1 == cellToPixelX(playerX))
					{
						playerPixelX++;
					}
				}
				else
				{
					playerState = 6;
				}
				break;
			default:
				break;
			}
		}
		// The walk frame toggles every tick except while sinking, where applyTileEffect fixed it
		// at 0.
		if (playerState != 2)
		{
			if (playerFrame < 1)
			{
				playerFrame++;
			}
			else
			{
				playerFrame = 0;
			}
		}
	}

	public void animatePartnerMove()
	{
		if (partnerState == 1)
		{
			switch (partnerDirection)
			{
			case 0: //down
				if (partnerPixelY < cellToPixelY(partnerY - 1))
				{
					partnerPixelY += tileSize;
					if (partnerPixelY + 1 == cellToPixelY(partnerY - 1))
					{
						partnerPixelY++;
					}
				}
				else
				{
					partnerState = 6;
				}
				break;
			case 1: //left
				if (partnerPixelX > cellToPixelX(partnerX))
				{
					partnerPixelX -= tileSize;
					if (partnerPixelX - 1 == cellToPixelX(partnerX))
					{
						partnerPixelX--;
					}
				}
				else
				{
					partnerState = 6;
				}
				break;
			case 2: //up
				if (partnerPixelY > cellToPixelY(partnerY - 1))
				{
					partnerPixelY -= tileSize;
					if (partnerPixelY - 1 == cellToPixelY(partnerY - 1))
					{
						partnerPixelY--;
					}
				}
				else
				{
					partnerState = 6;
				}
				break;
			case 3: //right
				if (partnerPixelX < cellToPixelX(partnerX))
				{
					partnerPixelX += tileSize;
					if (partnerPixelX + 1 == cellToPixelX(partnerX))
					{
						partnerPixelX++;
					}
				}
				else
				{
					partnerState = 6;
				}
				break;
			default:
				break;
			}
		}
		if (partnerState != 2)
			if (partnerFrame < 1)
			{
				partnerFrame++;
			}
			else
			{
				partnerFrame = 0;
			}
	}

	/**
	 * Runs only while a character has just arrived (state 6). The tile class decides the outcome:
	 * 0 sets state 3, 99 sets 4 (goal), 54 sets 2 (sinking), 55 starts a teleport, and anything
	 * else returns the character to idle.
	 */
	private void applyTileEffect(int x, int y, int who)
	{

		if (playerState == 6 || partnerState == 6)
		{
			switch (tileAt(x, y))
			{
			case 0:
				if (who == 0)
				{
					playerState = 3;
					break;
				}
				if (who == 1)
				{
					partnerState = 3;
				}
				break;
			case 99:
				if (who == 0)
				{
					playerState = 4;
					break;
				}
				if (who == 1)
				{
					partnerState = 4;
				}
				break;
			case 54:
				if (who == 0)
				{
					playerState = 2;
					playerFrame = 0;
					break;
				}
				if (who == 1)
				{
					partnerState = 2;
					partnerFrame = 0;
				}
				break;
			case 55:
				// teleport: the character moves to the paired point
				if (who == 0 && playerState == 6)
				{
					if (playerPath[0][0] == -1)
					{
						clearScreenAction();
						playSound(11);
						playerState = 5;
						if (teleportPoints[0][0] == playerX && teleportPoints[0][1] == playerY)
						{

							playerPath[0][0] = teleportPoints[0][0];
							playerPath[0][1] = teleportPoints[0][1];
							playerPath[1][0] = teleportPoints[1][0];
							playerPath[1][1] = teleportPoints[1][1];
							// firstPairUsed and secondPairUsed belong to the endpoint pairs 0-1
							// and 2-3, not to the characters. Either character using a pair sets
							// that pair's flag, which hides its idle markers.
							firstPairUsed = true;
						}
						else if (teleportPoints[1][0] == playerX && teleportPoints[1][1] == playerY)
						{
							playerPath[0][0] = teleportPoints[1][0];
							playerPath[0][1] = teleportPoints[1][1];
							playerPath[1][0] = teleportPoints[0][0];
							playerPath[1][1] = teleportPoints[0][1];
							firstPairUsed = true;
						}
						else if (teleportPoints[2][0] == playerX && teleportPoints[2][1] == playerY)
						{
							playerPath[0][0] = teleportPoints[2][0];
							playerPath[0][1] = teleportPoints[2][1];
							playerPath[1][0] = teleportPoints[3][0];
							playerPath[1][1] = teleportPoints[3][1];
							secondPairUsed = true;
						}
						else if (teleportPoints[3][0] == playerX && teleportPoints[3][1] == playerY)
						{
							playerPath[0][0] = teleportPoints[3][0];
							playerPath[0][1] = teleportPoints[3][1];
							playerPath[1][0] = teleportPoints[2][0];
							playerPath[1][1] = teleportPoints[2][1];
							secondPairUsed = true;
						}
						moveIndexA = 0;
						moveIndexB = 1;
						playerMoveState[moveIndexA] = 0;
						playerMoveState[moveIndexB] = 0;
					}

				}
				else if (who == 1 && partnerState == 6 && secondPath[0][0] == -1)
				{
					clearScreenAction();
					playSound(11);
					partnerState = 5;
					if (teleportPoints[0][0] == partnerX && teleportPoints[0][1] == partnerY)
					{
						secondPath[0][0] = teleportPoints[0][0];
						secondPath[0][1] = teleportPoints[0][1];
						secondPath[1][0] = teleportPoints[1][0];
						secondPath[1][1] = teleportPoints[1][1];
						firstPairUsed = true;
					}
					else if (teleportPoints[1][0] == partnerX && teleportPoints[1][1] == partnerY)
					{
						secondPath[0][0] = teleportPoints[1][0];
						secondPath[0][1] = teleportPoints[1][1];
						secondPath[1][0] = teleportPoints[0][0];
						secondPath[1][1] = teleportPoints[0][1];
						firstPairUsed = true;
					}
					else if (teleportPoints[2][0] == partnerX && teleportPoints[2][1] == partnerY)
					{
						secondPath[0][0] = teleportPoints[2][0];
						secondPath[0][1] = teleportPoints[2][1];
						secondPath[1][0] = teleportPoints[3][0];
						secondPath[1][1] = teleportPoints[3][1];
						secondPairUsed = true;
					}
					else if (teleportPoints[3][0] == partnerX && teleportPoints[3][1] == partnerY)
					{
						secondPath[0][0] = teleportPoints[3][0];
						secondPath[0][1] = teleportPoints[3][1];
						secondPath[1][0] = teleportPoints[2][0];
						secondPath[1][1] = teleportPoints[2][1];
						secondPairUsed = true;
					}
					secondIndexA = 0;
					secondIndexB = 1;
					secondMoveState[secondIndexA] = 0;
					secondMoveState[secondIndexB] = 0;
				}
				break;

			default:
				if (who == 0)
				{
					playerState = 0;
					break;
				}
				if (who == 1)
				{
					partnerState = 0;
				}
				break;
			}
		}
	}

	/**
	 * finishLevel runs first, so a goal result is settled before the loss checks. State 2 or 3 on
	 * either side ends the round as a collision.
	 */
	public void updateMoves()
	{

		if (playerState == 4 || partnerState == 4)
		{
			finishLevel();
		}
		switch (playerState)
		{
		case 2:
		case 3:
			finishByCollision();
			break;
		case 5:
			advanceTeleport(0);
		default:
			break;
		}
		switch (partnerState)
		{
		case 2:
		case 3:

			finishByCollision();
			// partnerLost records that the partner caused the loss. The ending scenes then draw
			// gridImages[1], the partner sprite in drawPlayers, instead of uiImages[25].
			partnerLost = true;
			break;
		case 5:
			advanceTeleport(1);
			break;
		default:
			break;
		}
	}

	private void setSoftLabels(String left, String right)
	{
		leftSoftKey = left;
		rightSoftKey = right;
	}

	/**
	 * A side whose label is the emptyLabel object is skipped; the test compares references.
	 */
	private void drawSoftLabels(Graphics g)
	{
		g.setColor(120, 80, 48);
		if (leftSoftKey != emptyLabel)
		{
			g.drawString(leftSoftKey, 1, 219, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightSoftKey != emptyLabel)
		{
			g.drawString(rightSoftKey, 175, 219, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Menu 8 has no case, so the level grid keeps the labels set before it.
	 */
	private void setMenuSoftKeys()
	{
		switch (menuState)
		{
		case 0:
			setSoftLabels(startLabel, menuLabel);
			return;
		case 1:
			setSoftLabels(selectLabel, backLabel);
			return;
		case 2:
			setSoftLabels(emptyLabel, backLabel);
			return;
		case 3:
			setSoftLabels(changeLabel, backLabel);
			return;
		case 4:
			setSoftLabels(moreLabel, backLabel);
			return;
		case 5:
			setSoftLabels(emptyLabel, backLabel);
			break;
		case 7:
			setSoftLabels(selectLabel, backLabel);
			break;
		default:
			break;
		}
	}

	/**
	 * Forward slides add 8 per 50 ms pass until scrollOffset reaches 220, then settle on the
	 * target. Backward slides start at 220 and subtract 8: after 28 passes scrollOffset is −4, and
	 * the next pass settles. On settling the soft keys are set and the title music restarts for
	 * menu 0; with menuActive false, play (state 7) resumes.
	 */
	private void updateMenuTransition()
	{
		if (!menuActive && displayedMenuState == targetMenuState)
		{
			if (levelSelectActive)
			{
				screenState = 7;
				scrollOffset = 0;

				return;
			}
			screenState = 7;
			scrollOffset = 0;
			return;
		}
		else if (displayedMenuState < targetMenuState)
		{
			if (scrollOffset < 220)
			{
				scrollOffset += 8;
				return;
			}
			else
			{

				if (menuActive)
				{
					screenState = 3;
				}
				else
				{
					screenState = 7;
				}
				menuState = targetMenuState;
				displayedMenuState = menuState;
				setMenuSoftKeys();
				scrollOffset = 0;
				showMessage = true;

				if (menuState == 0)
				{
					playSound(loopSoundId);
					return;
				}
			}
		}
		else
		{
			if (scrollOffset > 0)
			{
				scrollOffset -= 8;
				return;
			}
			else
			{

				if (menuActive)
				{
					screenState = 3;
				}
				else
				{
					screenState = 7;
				}
				menuState = targetMenuState;
				displayedMenuState = menuState;
				setMenuSoftKeys();
				scrollOffset = 0;
				showMessage = true;

				if (menuState == 0)
				{
					playSound(loopSoundId);
				}
				return;
			}
		}
	}

	/**
	 * The first call does all of the loading, raising loadStep to 5 with a repaint and 50 ms pause
	 * after each part. Later calls, one per 200 ms tick, count on to 10, and the call after that
	 * hands over to the level label (state 6).
	 */
	private void runLoadSequence()
	{
		if (loadStep == 0)
		{
			// resetPathArrays, loadMap and resetGameState must run in that order: the map supplies
			// the start cells and teleport slots that the reset reads.
			playSound(7);
			loadStep++;
			repaint();
			sleepFor(50);
			unloadMenuImages();
			loadStep++;
			repaint();
			sleepFor(50);
			// This must run before loadMap, which only fills the teleport slots it finds.
			// drawTeleports reads any remaining -1 as "no pair".
			resetPathArrays();
			loadMap(currentLevel);
			loadStep++;
			repaint();
			sleepFor(50);
			loadGameImages();
			loadStep++;
			repaint();
			sleepFor(50);
			resetGameState();
			loadStep++;
			repaint();
			sleepFor(50);
			return;
		}
		else if (loadStep < 10)
		{
			loadStep++;
			repaint();
			sleepFor(50);
			return;
		}
		else
		{
			loadStep = 0;
			stateCounter = 0;
			needsReset = true;
			menuActive = false;

			screenState = 6;

			return;
		}
	}

	/**
	 * At the 50 ms ending tick a heart appears every 150 ms. The third tick after heartStep
	 * reaches 6 starts the walk phase.
	 */
	private void advanceHearts()
	{
		frameCounter++;
		if (frameCounter == 3)
		{
			animFrame++;
			frameCounter = 0;
			// After needsReset, heartStep starts at -1, so the first tick shows no heart and each
			// later tick adds one, up to all seven.
			if (heartStep < heartPositions.length - 1)
			{
				heartStep++;
				return;
			}
			if (heartStep == heartPositions.length - 1)
			{
				animFrame = 0;
				scenePhase = 1;
			}
		}
	}

	/**
	 * animFrame steps 0 to 12 every 100 ms. stepSize 1 lets the equality test land exactly on 12.
	 */
	private void advanceWinWalk()
	{
		frameCounter++;
		if (frameCounter == 2)
		{
			frameCounter = 0;
			if (animFrame < pathYOffsets.length - 1)
			{
				animFrame += stepSize;
				return;
			}
			if (animFrame == pathYOffsets.length - 1)
			{
				animFrame = 0;
				scenePhase = 2;
			}
		}
	}

	/**
	 * Reaching scenePhase 3 makes the win case of run return to the level grid.
	 */
	private void advanceWinRise()
	{
		frameCounter++;
		if (frameCounter == 4)
		{
			frameCounter = 0;
			// Runs one past the last linePoints entry, where drawWinRise draws only the
			// trailing point.
			if (animFrame < linePoints.length)
			{
				animFrame += stepSize;
				return;
			}
			scenePhase = 3;
		}
	}

	/**
	 * animFrame runs 0 to 8 every 100 ms, then the walk phase starts from frame 0.
	 */
	public void advanceTimeoutLeave()
	{
		frameCounter++;
		if (frameCounter == 2)
		{
			frameCounter = 0;
			if (animFrame < 8)
			{
				animFrame += stepSize;
				return;
			}
			animFrame = 0;
			scenePhase = 2;

		}
	}

	/**
	 * animFrame runs 0 to 30, then phase 3 makes run open the restart prompt.
	 */
	public void advanceTimeoutWalk()
	{
		frameCounter++;
		if (frameCounter == 2)
		{
			frameCounter = 0;
			if (animFrame < pathYOffsetsAlt.length - 1)
			{
				animFrame += stepSize;
			}
			else
			{
				animFrame = 0;
				scenePhase = 3;

			}
		}
	}

	private void advanceCollisionWalk()
	{
		frameCounter++;
		if (frameCounter == 2)
		{
			frameCounter = 0;
			if (animFrame < pathYOffsets.length - 1)
			{
				animFrame += stepSize;
			}
			else
			{
				animFrame = 0;
				scenePhase = 2;
				// Sets eight shake frames for advanceCollisionShake to count down.
				jitterCount = jitterLength;

			}
		}
	}

	/**
	 * Returns low to high − 1 through the remainder of the absolute random value, e.g.
	 * randomRange(0, 4) gives 0 to 3. high must exceed low, or the remainder divides by zero.
	 */
	public int randomRange(int low, int high)
	{
		return Math.abs(random.nextInt()) % (high - low) + low;
	}

	/**
	 * Eight shakes, each with fresh offsets, every 150 ms; then the drop phase begins with
	 * jitterStep 0.
	 */
	public void advanceCollisionShake()
	{
		frameCounter++;
		if (frameCounter == 3)
		{
			animFrame++;

			frameCounter = 0;
			if (jitterCount > 0)
			{
				jitterCount--;
				for (int i = 0; i < jitterOffsets.length; i++)
				{
					jitterOffsets[i] = randomRange(0, 4);
				}
				return;
			}
			animFrame = 0;
			jitterStep = 0;
			scenePhase = 3;

		}
	}

	/**
	 * jitterStep grows from 0 to 14, one step per 150 ms, so the outer hearts end 56 pixels below
	 * their start.
	 */
	public void advanceCollisionDrop()
	{
		frameCounter++;
		if (frameCounter == 3)
		{
			animFrame++;
			frameCounter = 0;
			if (jitterStep < 14)
			{
				jitterStep += stepSize;
			}
			else
			{
				animFrame = 0;
				stateCounter = 0;
				scenePhase = 4;

			}
		}
	}

	/**
	 * stateCounter counts 0 to 10 every 150 ms; phase 5 then makes run open the restart prompt.
	 */
	public void advanceCollisionWait()
	{
		frameCounter++;
		if (frameCounter == 3)
		{
			animFrame++;

			frameCounter = 0;
			if (stateCounter < 10)
			{
				stateCounter += stepSize;
			}
			else
			{
				animFrame = 0;
				stateCounter = 0;
				scenePhase = 5;
			}
		}
	}

	/**
	 * A store with fewer than 26 records is filled with 24 zero times, sound 1 and extraFlag 1; a
	 * new store numbers records from 1, which matches the ids the other methods write. Otherwise
	 * records 1 to 24, 25 and 26 are read. Store errors are ignored, leaving the defaults.
	 */
	public void loadRecords()
	{
		try
		{
			recordStore = RecordStore.openRecordStore("dating", true);
			byte[] buffer = new byte[1];
			byte[] value = new byte[1];
			byte[] extraValue = new byte[1];

			if (recordStore.getNumRecords() < saveSlotCount + 2)
			{
				for (int i = 0; i < saveSlotCount; i++)
				{
					bestTimes[i] = 0;
					buffer[0] = bestTimes[i];
					recordStore.addRecord(buffer, 0, buffer.length);
				}

				value[0] = 1;
				recordStore.addRecord(value, 0, value.length);
				extraValue[0] = 1;
				recordStore.addRecord(extraValue, 0, extraValue.length);
			}
			else
			{
				int index;
				for (index = 0; index < saveSlotCount; index++)
				{
					buffer = recordStore.getRecord(index + 1);
					bestTimes[index] = buffer[0];
				}
				value = recordStore.getRecord(index + 1);
				extraValue = recordStore.getRecord(index + 2);
			}
			// Only the leading run of cleared levels counts: times 30, 45, 0, 50 give 2.
			for (int i = 0; i < saveSlotCount; i++)
			{
				if (bestTimes[i] > 0)
				{
					unlockedLevels++;
				}
				else
				{
					break;
				}
			}
			musicFlag = value[0];
			extraFlag = extraValue[0];
			loadProgress++;
			repaint();
			sleepFor(10);
		}
		catch (RecordStoreException _ex)
		{
		}
	}

	/**
	 * Zeroes and rewrites all 24 time records and resets unlockedLevels; keys stay blocked through
	 * recordsBusy while it runs.
	 */
	public void clearRecords()
	{
		recordsBusy = true;
		byte[] value = new byte[1];
		try
		{
			recordStore = RecordStore.openRecordStore("dating", true);
			for (int i = 0; i < saveSlotCount; i++)
			{
				bestTimes[i] = 0;
				value[0] = bestTimes[i];
				recordStore.setRecord(i + 1, value, 0, value.length);
			}
			recordStore.closeRecordStore();
			unlockedLevels = 0;
			recordsBusy = false;
		}
		catch (RecordStoreException _ex)
		{
		}
	}

	/**
	 * Writes all 24 times, not only the one that changed.
	 */
	public void saveBestTimes()
	{
		// player's best times
		try
		{
			recordStore = RecordStore.openRecordStore("dating", true);
			byte[] value = new byte[1];
			for (int i = 0; i < saveSlotCount; i++)
			{
				value[0] = bestTimes[i];
				recordStore.setRecord(i + 1, value, 0, value.length);
			}
			recordStore.closeRecordStore();
		}
		catch (RecordStoreException _ex)
		{
		}
	}

	public void saveRecords()
	{
		// sound setting and extra flag
		try
		{
			recordStore = RecordStore.openRecordStore("dating", true);
			byte[] musicValue = new byte[1];
			byte[] extraValue = new byte[1];
			musicValue[0] = musicFlag;
			// Record ids 25 and 26 are the slots loadRecords created after the 24 times.
			recordStore.setRecord(saveSlotCount + 1, musicValue, 0, musicValue.length);
			extraValue[0] = extraFlag;
			recordStore.setRecord(saveSlotCount + 2, extraValue, 0, extraValue.length);

			recordStore.closeRecordStore();
		}
		catch (RecordStoreException _ex)
		{
		}
	}

	/**
	 * Counts down one second once more than 1000 ms have passed since the last decrement. It is
	 * checked at the 150 ms play tick, so each second lasts a little over 1000 ms. At 30 seconds
	 * left the countdown clip plays, and once 0 is reached the next check ends the round.
	 */
	public void tickTimer()
	{
		if (System.currentTimeMillis() - lastTickMillis > secondMillis)
		{
			if (timeLeft > 0)
			{
				lastTickMillis = System.currentTimeMillis();
				timeLeft--;
				if (timeLeft == 30)
				{
					playSound(1);
				}
			}
			else
			{
				finishByTimeout();
			}
		}
	}

	public void stopStoryEffect()
	{
	}

	public void resetPathArrays()
	{
		for (int i = 0; i < 4; i++)
		{
			teleportPoints[i][0] = -1;
			teleportPoints[i][1] = -1;
		}
		for (int i = 0; i < 2; i++)
		{
			playerPath[i][0] = -1;
			playerPath[i][1] = -1;
			secondPath[i][0] = -1;
			secondPath[i][1] = -1;
		}
	}

	/***********************************************************
	 * public void run()
	 ***********************************************************/
	public void run()
	{

		// Game loop on the single game thread, started after only the splash and load-screen pack
		// has been read. Each pass handles one screenState; most cases then repaint, wait for the
		// paint with serviceRepaints and sleep: 40 ms splash, 50 ms menus and endings, 150 ms
		// play, 200 ms loading. An exception leaves the loop and ends the thread.
		loadIntroImages();

		screenState = 1;

		try
		{
			while (true)
			{
				startMillis = System.currentTimeMillis();
				switch (screenState)
				{
				case 1:
					if (introX > 298)
					{
						screenState = 2;
					}
					else
					{
						introX += 8;
						repaint();
						sleepFor(40);
					}
					break;
				// Frees the splash images, then reads menu images, sounds and records, and fills
				// the load bar before the title.
				case 2:
					bgImages[2] = null;
					bgImages[3] = null;
					System.gc();
					loadMenuImages();

					loadSounds();
					loadRecords();

					loadProgress = 100;
					repaint();
					sleepFor(20);
					screenState = 3;
					needsReset = true;
					break;
				case 3:
					if (needsReset)
					{
						// Initialize menu state
						menuActive = true;
						needsRedraw = true;
						menuState = 0;
						displayedMenuState = 0;
						targetMenuState = 0;
						needsReset = false;

						// Set soft key labels
						if (!unlockBannerShown)
							setSoftLabels(startLabel, menuLabel);
						// Play title music
						if (!skipIntro)
							playSound(loopSoundId);
					}
					// levelSelectActive runs the slot animation, and unlockBannerShown holds the
					// unlock banner; otherwise the title scene animates.
					if (levelSelectActive)
					{
						startNewGame();
					}
					else if (unlockBannerShown)
					{
						repaint();
						serviceRepaints();
						sleepFor(200 * 10); // Show the unlocked picture for 2 seconds

						// Then return to the scene selection
						scrollOffset = 220;
						targetMenuState = 7;
						screenState = 4;
						selectedScene = 0;
						unlockBannerShown = false;
					}
					else
					{
						scrollClouds();
						advanceAnimFrame();
					}
					repaint();
					serviceRepaints();
					if (levelSelectActive)

					{
						sleepFor(200);
					}
					else
					{
						sleepFor(50);
					}
					break;
				// With menuActive false (the pause menu) this case neither paints nor sleeps, so a
				// slide finishes within a few passes and play resumes at once.
				case 4:
					if (menuActive)
					{
						scrollClouds();
						updateMenuTransition();
						advanceAnimFrame();
						repaint();
						serviceRepaints();
						sleepFor(50);
					}
					else
						updateMenuTransition();
					break;
				case 5:
					runLoadSequence();
					repaint();
					sleepFor(200);
					break;
				// Shows the level label over the board for 7 ticks of 150 ms, then starts play.
				case 6:
					if (needsReset)
					{
						setSoftLabels(emptyLabel, menuLabel);
						needsReset = false;
						scrollOffset = 0;
					}
					if (stateCounter < 6)
					{
						stateCounter++;
					}
					else
					{
						stateCounter = 0;
						screenState = 7;
						needsReset = true;
					}
					repaint();
					serviceRepaints();
					sleepFor(150);
					break;
				case 7:
					// On the first play tick the board layer is rebuilt and the second timer
					// starts, so loading time is not counted.
					if (needsReset)
					{
						needsRedraw = true;
						needsReset = false;
						scrollOffset = 0;
						lastTickMillis = System.currentTimeMillis();
					}

					if (pendingMenuOpen)
					{
						pendingMenuOpen = false;
						pausedMenu = true;
						menuState = 1;
						displayedMenuState = menuState;
						targetMenuState = displayedMenuState;
						scrollOffset = 220;
						screenState = 4;
					}
					// Per-tick order: blink the goal, step the marker counters, slide both
					// sprites, resolve the tile of any sprite that just arrived, end the round if
					// needed, then count time.
					if (!pausedMenu)
					{
						advanceGoalFrame();
						advanceSpriteCounters();
						animatePlayerMove();
						animatePartnerMove();
						applyTileEffect(playerX, playerY, 0);
						applyTileEffect(partnerX, partnerY, 1);
						updateMoves();
						tickTimer();
					}
					repaint();
					serviceRepaints();
					sleepFor(150);
					break;
				// The win banner shows for 6 ticks of 250 ms. Then the game images the ending does
				// not use are freed and the menu images reloaded for the ending scene.
				case 8:
					if (stateCounter < 6)
					{
						stateCounter++;
						sleepFor(250);
						break;
					}
					playSound(9);
					unloadPartialImages();
					loadMenuImages();
					screenState = 10;
					needsReset = true;
					break;
				// Same banner timing as the win, after which the run goes to the collision or
				// timeout ending chosen in nextScreen.
				case 9:
					if (stateCounter < 6)
					{
						stateCounter++;
						sleepFor(250);
						break;
					}
					playSound(3);
					unloadPartialImages();
					loadMenuImages();
					screenState = nextScreen;
					needsReset = true;
					break;
				// Win ending: hearts, converging walk, rise; phase 3 returns to the level grid of
				// the current page.
				case 10:
					if (needsReset)
					{
						scenePhase = 0;
						heartStep = -1;
						needsRedraw = true;
						frameCounter = 0;
						needsReset = false;
					}
					scrollClouds();
					switch (scenePhase)
					{
					case 0:
						advanceHearts();
						break;
					case 1:
						advanceWinWalk();
						break;
					case 2:
						advanceWinRise();
						break;
					case 3:
						unloadGameImages();
						loadLevelBanner();
						screenState = 3;
						menuActive = true;
						menuState = 8;
						displayedMenuState = menuState;
						needsRedraw = true;
						if (unlockedLevels < pageIndex * 6)
						{
							pageLevels = unlockedLevels % 6;
							levelCursor = pageLevels;
						}
						else
						{
							pageLevels = 6;
							levelCursor = 0;
						}
						// A page just completed (unlocked count a multiple of 6) shows the page
						// banner without the grid for 2 seconds, with every key blocked by
						// unlockBannerShown, then returns to scene selection.
						if (unlockedLevels % 6 == 0)
						{
							playSound(5);
							unlockBannerShown = true;
						}
						if (unlockBannerShown)
							setSoftLabels("", "");
						else
							setSoftLabels(selectLabel, backLabel);
						break;
					default:
						break;
					}
					repaint();
					serviceRepaints();
					sleepFor(50);
					break;
				// Collision ending: hearts, walk, shake, drop and wait, then the restart prompt
				// with yes and no labels.
				case 11:
					if (needsReset)
					{
						if (partnerLost)
							stopStoryEffect();

						scenePhase = 0;
						heartStep = -1;
						needsRedraw = true;
						frameCounter = 0;
						needsReset = false;
					}
					scrollClouds();
					switch (scenePhase)
					{
					case 0:
						advanceHearts();
						break;
					case 1:
						advanceCollisionWalk();
						break;
					case 2:
						advanceCollisionShake();
						break;
					case 3:
						advanceCollisionDrop();
						break;
					case 4:
						advanceCollisionWait();
						break;
					case 5:
						screenState = 13;
						needsReset = true;
						if (partnerLost)
						{
							stopStoryEffect();
							partnerLost = false;
						}
						needsRedraw = true;
						setSoftLabels(yesLabel, noLabel);
						needsReset = false;
						scrollOffset = 0;
						sleepFor(200);
						break;
					default:
						break;
					}
					repaint();
					serviceRepaints();
					sleepFor(50);
					break;
				// Timeout ending: hearts, the partner leaving, the crossing walk, then the restart
				// prompt.
				case 12:
					if (needsReset)
					{
						scenePhase = 0;
						heartStep = -1;
						needsRedraw = true;
						frameCounter = 0;
						needsReset = false;
					}
					scrollClouds();
					switch (scenePhase)
					{
					case 0:
						advanceHearts();
						break;
					case 1:
						advanceTimeoutLeave();
						break;
					case 2:
						advanceTimeoutWalk();
						break;
					case 3:
						screenState = 13;
						needsReset = true;
						if (partnerLost)
						{
							stopStoryEffect();
							partnerLost = false;
						}
						needsRedraw = true;
						setSoftLabels(yesLabel, noLabel);
						needsReset = false;
						scrollOffset = 0;
						sleepFor(200);
						break;
					default:
						break;
					}
					repaint();
					serviceRepaints();
					sleepFor(50);
					break;
				// The prompt only repaints; keyPressed decides between replaying and the title.
				case 13:
					repaint();
					serviceRepaints();
					sleepFor(200);
					break;
				default:
					break;
				}
			}
		}
		catch (Exception _ex)
		{
		}
	}

	private void resetGameState()
	{

		needsRedraw = true;
		pausedMenu = false;
		playerDirection = 4;
		partnerDirection = 4;
		playerState = 0;
		partnerState = 0;
		playerFrame = 0;
		partnerFrame = 0;
		cursorFrame = 8;
		playerMoveState[0] = 0;
		playerMoveState[1] = 0;
		secondMoveState[0] = 0;
		secondMoveState[1] = 0;
		playerPath[0][0] = -1;
		playerPath[0][1] = -1;
		playerPath[1][0] = -1;
		playerPath[1][1] = -1;
		secondPath[0][0] = -1;
		secondPath[0][1] = -1;
		secondPath[1][0] = -1;
		secondPath[1][1] = -1;
		firstPairUsed = false;
		secondPairUsed = false;
		playerX = startPositions[0];
		playerY = startPositions[1];
		partnerX = startPositions[2];
		partnerY = startPositions[3];
		prevPlayerX = playerX;
		prevPlayerY = playerY;
		prevPartnerX = partnerX;
		prevPartnerY = partnerY;
		playerPixelX = cellToPixelX(playerX);
		playerPixelY = cellToPixelY(playerY - 1);
		partnerPixelX = cellToPixelX(partnerX);
		partnerPixelY = cellToPixelY(partnerY - 1);
		timeLeft = roundSeconds;
		mirrorVertically = true;
	}

	/**
	 * map.m holds 169-byte blocks, one per level, in the 13 by 13 order. Level L's tiles start at
	 * (L − 1) × 169. Returns false on any read error, leaving the arrays partly filled.
	 */
	private boolean loadMap(int level)
	{
		int i, j;
		try
		{
			int pathCounter = 0;
			mapStream = this.getClass().getResourceAsStream("/map.m");
			mapStream.skip((level - 1) * 169);
			for (j = 0; j < boardSize; j++)
			{
				for (i = 0; i < boardSize; i++)
				{
					// Codes are read row by row (j outer) and stored [x][y], so teleport slots
					// fill in that same row order.
					mapTiles[i][j] = mapStream.read();
					if (mapTiles[i][j] == 55 && pathCounter < 4)
					{
						teleportPoints[pathCounter][0] = i;
						teleportPoints[pathCounter][1] = j;
						pathCounter++;
					}
					// Code 44 (playerStartCode) marks the player's start and 45 the partner's. A
					// level lacking one leaves startPositions as it was.
					if (mapTiles[i][j] == playerStartCode)
					{
						startPositions[0] = i;
						startPositions[1] = j;
					}
					if (mapTiles[i][j] == 45)
					{
						startPositions[2] = i;
						startPositions[3] = j;
					}
					if (mapTiles[i][j] == 99)
					{
						goalPosition[0] = i;
						goalPosition[1] = j;
					}
				}
			}
			// 3887 is 23 × 169. After reading level L the stream is at L × 169, and the skip
			// reaches (L + 23) × 169, block 24 + L − 1: 24 tile blocks are followed by 24 overlay
			// blocks in the same level order.
			mapStream.skip(3887);
			for (j = 0; j < boardSize; j++)
			{
				for (i = 0; i < boardSize; i++)
				{
					mapOverlay[i][j] = mapStream.read();
				}
			}
			mapStream.close();
			mapStream = null;
			System.gc();
		}
		catch (Exception _ex)
		{
			return false;
		}

		return true;
	}

	/**
	 * Collects garbage first so the decode has as much heap as possible; it returns null when the
	 * resource cannot be read.
	 */
	private Image loadImage(String resource)
	{
		try
		{
			System.gc();
			return Image.createImage(resource);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * When needsRedraw is set, this paint only rebuilds the back buffer and returns. The moving
	 * layer appears from the next paint, one play tick later.
	 */
	private void drawBoard(Graphics g)
	{
		int i, j;

		if (needsRedraw)
		{
			backBufferGraphics.translate(offsetX, offsetY);
			backBufferGraphics.setClip(0, 0, 169, 169);
			for (j = 0; j < boardSize; j++)
			{
				// The background image is drawn at every second column of each row.
				for (i = 0; i < boardSize; i += 2)
					backBufferGraphics.drawImage(gridImages[2], i * boardSize, j * boardSize, Graphics.TOP | Graphics.LEFT);
			}
			for (j = 0; j < boardSize; j++)
			{
				for (i = 0; i < boardSize; i++)
					drawMapCell(backBufferGraphics, i, j, gridImages[3]);
			}
			for (j = 0; j < boardSize; j++)
			{
				for (i = 0; i < boardSize; i++)
					drawOverlayCell(backBufferGraphics, i, j, gridImages[0]);
			}
			backBufferGraphics.translate(-offsetX, -offsetY);

			backBufferGraphics.setClip(0, 0, 176, 220);

			backBufferGraphics.drawImage(bottomImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			needsRedraw = false;
			return;
		}

		g.setClip(0, 0, 176, 220);
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		g.translate(offsetX, offsetY);

		// Order matters: markers first, characters over them, then drawFog puts overlay cells back
		// over the characters, and the HUD comes last.
		drawGoalMarker(g);
		drawTeleports(g);
		drawPlayers(g);
		drawFog(g);

		g.translate(-offsetX, -offsetY);

		g.setClip(0, 0, 176, 220);
		g.drawImage(uiImages[4], 0, 220, Graphics.BOTTOM | Graphics.LEFT);

		drawTimer(g);
	}

	private void drawWidePanel(Graphics g, int top, int colWidth, int rows, int cx, int cxEnd)
	{
		g.setColor(255, 162, 181);
		g.fillRect(cx - tileSize * colWidth - uiImages[19].getWidth() / 2, top + 2, cxEnd - cx + (tileSize * colWidth << 1) + uiImages[19].getWidth() / 2, tileSize * (rows - 1) + uiImages[16].getHeight());

		for (int i = cx - tileSize * colWidth; i < cxEnd + tileSize * colWidth; i += tileSize)
			g.drawImage(uiImages[17], i, top, Graphics.TOP | Graphics.LEFT);

		g.drawImage(uiImages[19], cx - tileSize * colWidth - uiImages[19].getWidth(), top, Graphics.TOP | Graphics.LEFT);

		g.drawImage(uiImages[20], cxEnd + tileSize * colWidth, top, Graphics.TOP | Graphics.LEFT);

		for (int j = top + tileSize; j < top + tileSize * rows; j += tileSize)
		{
			g.drawImage(uiImages[21], cx - tileSize * colWidth - uiImages[19].getWidth(), j, Graphics.TOP | Graphics.LEFT);
			g.drawImage(uiImages[22], cxEnd + tileSize * colWidth, j, Graphics.TOP | Graphics.LEFT);
		}

		g.drawImage(uiImages[15], cx - tileSize * colWidth - uiImages[19].getWidth() - 9, top + tileSize * rows, Graphics.TOP | Graphics.LEFT);
		g.drawImage(uiImages[16], cxEnd + tileSize * colWidth - tileSize, top + tileSize * rows, Graphics.TOP | Graphics.LEFT);

		for (int k = cx - tileSize * colWidth - uiImages[19].getWidth() - 9
				+ uiImages[15].getWidth(); k < cxEnd + tileSize
				* colWidth - tileSize; k += tileSize)
			g.drawImage(uiImages[18], k, (top + tileSize * rows) + uiImages[16].getHeight() - tileSize, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Digits are cut 15 by 17 from charImages[4]. 120 draws 1, 2, 0 at x 66, 81, 96; 45 draws 4, 5
	 * at 73 and 88; 7 draws at 81.
	 */
	private void drawTimer(Graphics g)
	{
		drawWidePanel(g, 172, 5, 2, 88, 88);
		int hundreds = timeLeft / 100;
		int tens = timeLeft / 10 - hundreds * 10;
		int ones = timeLeft % 10;
		if (hundreds > 0)
		{
			drawSpriteFrame(g, 66, 184, charImages[4], hundreds * 15, 0, 15, 17);
			drawSpriteFrame(g, 81, 184, charImages[4], tens * 15, 0, 15, 17);
			drawSpriteFrame(g, 96, 184, charImages[4], ones * 15, 0, 15, 17);
		}
		else if (tens > 0)
		{
			drawSpriteFrame(g, 73, 184, charImages[4], tens * 15, 0, 15, 17);
			drawSpriteFrame(g, 88, 184, charImages[4], ones * 15, 0, 15, 17);
		}
		else
		{
			drawSpriteFrame(g, 81, 184, charImages[4], ones * 15, 0, 15, 17);
		}
	}

	private void drawGoalMarker(Graphics g)
	{
		drawSpriteFrame(g, cellToPixelX(goalPosition[0]), cellToPixelY(goalPosition[1]), charImages[0], spriteFrames[cursorFrame] * gridSize, 0, gridSize, gridSize);
	}

	/**
	 * The origin effect is a column of frames from row 0 down to the cell, using frame A + 1 (1,
	 * 3, 5, 7). The destination first blinks frames 0 and 1 while B is below 2, then shows the
	 * same column with frames B + 1 and frame B on the cell itself.
	 */
	private void drawTeleports(Graphics g)
	{
		if (partnerState == 5)
		{
			if (secondMoveState[secondIndexA] < 8)
			{
				for (int i = 0; i < secondPath[secondIndexA][1]; i++)
				{
					drawSpriteFrame(g, cellToPixelX(secondPath[secondIndexA][0]), cellToPixelY(i), charImages[0], spriteFrames[secondMoveState[secondIndexA] + 1] * gridSize, 0, gridSize, gridSize);
				}
				drawSpriteFrame(g, cellToPixelX(secondPath[secondIndexA][0]), cellToPixelY(secondPath[secondIndexA][1]), charImages[0], spriteFrames[secondMoveState[secondIndexA] + 1] * gridSize, 0, gridSize, gridSize);
			}
			if (secondMoveState[secondIndexB] < 2)
			{
				drawSpriteFrame(g, cellToPixelX(secondPath[secondIndexB][0]), cellToPixelY(secondPath[secondIndexB][1]), charImages[0], spriteFrames[secondMoveState[secondIndexB]] * gridSize, 0, gridSize, gridSize);
			}
			else if (secondMoveState[secondIndexB] < 8)
			{
				for (int i = 0; i < secondPath[secondIndexB][1]; i++)
				{
					drawSpriteFrame(g, cellToPixelX(secondPath[secondIndexB][0]), cellToPixelY(i), charImages[0], spriteFrames[secondMoveState[secondIndexB] + 1] * gridSize, 0, gridSize, gridSize);
				}
				drawSpriteFrame(g, cellToPixelX(secondPath[secondIndexB][0]), cellToPixelY(secondPath[secondIndexB][1]), charImages[0], spriteFrames[secondMoveState[secondIndexB]] * gridSize, 0, gridSize, gridSize);
			}
		}
		if (playerState == 5)
		{
			if (playerMoveState[moveIndexA] < 8)
			{
				for (int j = 0; j < playerPath[moveIndexA][1]; j++)
				{
					drawSpriteFrame(g, cellToPixelX(playerPath[moveIndexA][0]), cellToPixelY(j), charImages[0], spriteFrames[playerMoveState[moveIndexA] + 1] * gridSize, 0, gridSize, gridSize);
				}
				drawSpriteFrame(g, cellToPixelX(playerPath[moveIndexA][0]), cellToPixelY(playerPath[moveIndexA][1]), charImages[0], spriteFrames[playerMoveState[moveIndexA] + 1] * gridSize, 0, gridSize, gridSize);
			}
			if (playerMoveState[moveIndexB] < 2)
			{
				drawSpriteFrame(g, cellToPixelX(playerPath[moveIndexB][0]), cellToPixelY(playerPath[moveIndexB][1]), charImages[0], spriteFrames[playerMoveState[moveIndexB]] * gridSize, 0, gridSize, gridSize);
			}
			else if (playerMoveState[moveIndexB] < 8)
			{
				for (int i = 0; i < playerPath[moveIndexB][1]; i++)
				{
					drawSpriteFrame(g, cellToPixelX(playerPath[moveIndexB][0]), cellToPixelY(i), charImages[0], spriteFrames[playerMoveState[moveIndexB] + 1] * gridSize, 0, gridSize, gridSize);
				}
				drawSpriteFrame(g, cellToPixelX(playerPath[moveIndexB][0]), cellToPixelY(playerPath[moveIndexB][1]), charImages[0], spriteFrames[playerMoveState[moveIndexB]] * gridSize, 0, gridSize, gridSize);
			}
		}
		// Idle markers use the other character's counters: pair 0-1 follows secondMoveState and
		// pair 2-3 follows playerMoveState. A pair that was just used stays hidden until its
		// teleport ends.
		if (teleportPoints[0][0] > -1 && !firstPairUsed)
		{
			drawSpriteFrame(g, cellToPixelX(teleportPoints[0][0]), cellToPixelY(teleportPoints[0][1]), charImages[0], spriteFrames[secondMoveState[0]] * gridSize, 0, gridSize, gridSize);

			drawSpriteFrame(g, cellToPixelX(teleportPoints[1][0]), cellToPixelY(teleportPoints[1][1]), charImages[0], spriteFrames[secondMoveState[1]] * gridSize, 0, gridSize, gridSize);
		}
		if (teleportPoints[2][0] > -1 && !secondPairUsed)
		{
			drawSpriteFrame(g, cellToPixelX(teleportPoints[2][0]), cellToPixelY(teleportPoints[2][1]), charImages[0], spriteFrames[playerMoveState[0]] * gridSize, 0, gridSize, gridSize);

			drawSpriteFrame(g, cellToPixelX(teleportPoints[3][0]), cellToPixelY(teleportPoints[3][1]), charImages[0], spriteFrames[playerMoveState[1]] * gridSize, 0, gridSize, gridSize);
		}
	}

	/**
	 * The partner is drawn first, so the player overlaps it. A character in state 5 is not drawn,
	 * because the teleport effect stands in for it.
	 */
	private void drawPlayers(Graphics g)
	{
		switch (partnerState)
		{
		case 2:
			drawSpriteFrame(g, partnerPixelX - 3 + 6, partnerPixelY, charImages[5], frameIndexes[partnerFrame + 2] * 17, 0, 17, 14);
			break;
		case 5:
			break;
		default:
			drawSpriteFrame(g, partnerPixelX - stepSize, partnerPixelY + 6, gridImages[1], faceFrames[partnerDirection][partnerFrame] % 5 * gridSize, faceFrames[partnerDirection][partnerFrame] / 5 * 10, gridSize, 20);
			break;
		}
		switch (playerState)
		{
		case 2:
			drawSpriteFrame(g, playerPixelX - 3, playerPixelY + tileSize, charImages[5], frameIndexes[playerFrame] * 17, 0, 17, 14);
			break;
		case 5:
			break;
		default:
			drawSpriteFrame(g, playerPixelX - stepSize, playerPixelY + tileSize, uiImages[25], faceFrames[playerDirection][playerFrame] % 5 * gridSize, faceFrames[playerDirection][playerFrame] / 5 * 10, gridSize, 20);
			break;
		}
	}

	/**
	 * Redraws the overlay of each character's cell and the two cells above it over the sprite. The
	 * row checks keep the index from going below 0.
	 */
	public void drawFog(Graphics g)
	{
		if (mapOverlay[playerX][playerY] < 255)
		{
			drawOverlayCell(g, playerX, playerY, gridImages[0]);
		}
		if (playerY - 1 > -1 && mapOverlay[playerX][playerY - 1] < 255)
		{
			drawOverlayCell(g, playerX, playerY - 1, gridImages[0]);
		}
		if (playerY - 2 > -1 && mapOverlay[playerX][playerY - 2] < 255)
		{
			drawOverlayCell(g, playerX, playerY - 2, gridImages[0]);
		}
		if (mapOverlay[partnerX][partnerY] < 255)
		{
			drawOverlayCell(g, partnerX, partnerY, gridImages[0]);
		}
		if (partnerY - 1 > -1 && mapOverlay[partnerX][partnerY - 1] < 255)
		{
			drawOverlayCell(g, partnerX, partnerY - 1, gridImages[0]);
		}
		if (partnerY - 2 > -1 && mapOverlay[partnerX][partnerY - 2] < 255)
		{
			drawOverlayCell(g, partnerX, partnerY - 2, gridImages[0]);
		}
	}

	/**
	 * Codes of 99 and above draw nothing here; the goal is drawn by drawGoalMarker. Codes 54 and
	 * 55 use charImages[0], and any other code uses column code × 13 of the tile sheet, e.g. code
	 * 3 at srcX 39.
	 */
	private void drawMapCell(Graphics g, int x, int y, Image src)
	{

		cellPixelX = cellToPixelX(x);
		cellPixelY = cellToPixelY(y);
		cellCode = mapTiles[x][y];
		if (cellCode < 99)
		{
			if (cellCode == 54)
			{
				drawSpriteFrame(g, cellPixelX, cellPixelY, charImages[0], spriteFrames[10] * gridSize, 0, gridSize, gridSize);

				return;
			}
			if (cellCode == 55)
			{
				drawSpriteFrame(g, cellPixelX, cellPixelY, charImages[0], spriteFrames[11] * gridSize, 0, gridSize, gridSize);

				return;
			}
			drawSpriteFrame(g, cellPixelX, cellPixelY, src, cellCode * gridSize, 0, gridSize, gridSize);

		}
	}

	/**
	 * Overlay code 255 means the cell has no overlay; any other code selects column code × 13 of
	 * the overlay sheet.
	 */
	private void drawOverlayCell(Graphics g, int x, int y, Image src)
	{

		cellPixelX = cellToPixelX(x);
		cellPixelY = cellToPixelY(y);
		cellCode = mapOverlay[x][y];
		if (cellCode < 255)
		{
			drawSpriteFrame(g, cellPixelX, cellPixelY, src, cellCode * gridSize, 0, gridSize, gridSize);
		}
	}

	/**
	 * A 13-pixel cell pitch, so column 12 starts at 156 and the board spans 169 pixels.
	 */
	private int cellToPixelX(int x)
	{
		return x * gridSize;
	}

	private int cellToPixelY(int y)
	{
		return y * gridSize;
	}

	/**
	 * Clips to the destination rectangle and draws the whole sheet shifted by the source offset,
	 * so only the chosen frame shows. For srcX 39 at x 26 the sheet is drawn at x −13. The
	 * full-screen clip is restored afterwards.
	 */
	private void drawSpriteFrame(Graphics g, int x, int y, Image image, int srcX, int srcY, int width, int height)
	{

		g.setClip(x, y, width, height);

		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, 176, 220);
	}

	/**
	 * Restarts the title music when the app returns to the title screen.
	 */
	protected void showNotify()
	{
		if (screenState == 3 && menuState == 0)
		{
			playSound(loopSoundId);
		}
	}

	/**
	 * Stops sound. During play the pause menu opens at once; during level loading or the level
	 * label, run opens it later through pendingMenuOpen.
	 */
	protected void hideNotify()
	{
		stopSound();
		if (screenState == 5 || screenState == 6)
		{
			pendingMenuOpen = true;
		}
		if (screenState == 7 && !pausedMenu)
		{
			pausedMenu = true;
			menuState = 1;
			displayedMenuState = menuState;
			targetMenuState = displayedMenuState;
			scrollOffset = 220;
			screenState = 4;
			setSoftLabels(selectLabel, backLabel);
		}
	}
}
