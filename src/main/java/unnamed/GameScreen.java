/*
 * Holds the state and helpers that the game screens share. Key, pointer, update and paint calls go
 * either to currentScreen or, in MathUtil states 42 to 45, to a built-in pause menu, instructions
 * view, quit dialog or options-saving view, each built from Widget trees. Options, players,
 * events, high-score tables and records live in 43 RmsStore slots whose index is also the record
 * id; openSaves must fill them before any load or save method runs. It also provides fixed-point
 * trigonometry, a camera whose setup methods fill shared static rotation fields read by
 * projectPoint, zero-terminated text formatting into textBuffer, HUD drawing, pausable timers and
 * sound playback.
 */
package unnamed;

import humagade.WinterGames;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen {
	/** Progress through the key sequence that requests an exit. */
	private static int keySequenceState = 0;

	/*----------------------------------*/
	/*           TIMER BEGIN            */
	/*----------------------------------*/

	private static int[] timerStarts = new int[5];
	/**
	 * Five timers share these arrays by id 0 to 4: timerStarts holds the moment each one counts
	 * from, and timerDeltas the elapsed value measured at the last isTimerExpired call, which is
	 * negative while a started countdown is still running.
	 */
	private static int[] timerDeltas = new int[5];
	/**
	 * Elapsed time per timer captured by saveTimers, so restoreTimers can move each start forward
	 * by the length of a pause.
	 */
	private static int[] timerSaved = new int[5];

	/*----------------------------------*/
	/*          TIMER END           */
	/*----------------------------------*/

	/** sin(0..90 degrees) * 10000 */
	private static final int[] sinTable = { 0, 175, 349, 523, 698, 872, 1045, 1219,
			1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090,
			3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848,
			5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428,
			6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771,
			7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829,
			8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563,
			9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945,
			9962, 9976, 9986, 9994, 9998, 10000 };
	/** tan(0..90 degrees) * 10000 */
	private static final int[] angleTable = { 0, 175, 349, 524, 699, 875, 1051, 1228,
			1405, 1584, 1763, 1944, 2126, 2309, 2493, 2679, 2867, 3057, 3249,
			3443, 3640, 3839, 4040, 4245, 4452, 4663, 4877, 5095, 5317, 5543,
			5774, 6009, 6249, 6494, 6745, 7002, 7265, 7536, 7813, 8098, 8391,
			8693, 9004, 9325, 9657, 10000, 10355, 10724, 11106, 11504, 11918,
			12349, 12799, 13270, 13764, 14281, 14826, 15399, 16003, 16643,
			17321, 18040, 18807, 19626, 20503, 21445, 22460, 23559, 24751,
			26051, 27475, 29042, 30777, 32709, 34874, 37321, 40108, 43315,
			47046, 51446, 56713, 63138, 71154, 81443, 95144, 114301, 143007,
			190811, 286363, 572900, 1720000 };

	/**
	 * Fixed scale for world units; projectPoint divides by it when remapping depth, and the camera
	 * setups reset focalScale to it so that, with focalOffset 0, the remap leaves depth unchanged.
	 */
	public static int unitScale = 1000;
	/**
	 * Results of projectPoint for eight point slots; getScreenX, getScreenY and getScale read them
	 * back by the same index.
	 */
	private static int[] screenXs = new int[8];
	private static int[] screenYs = new int[8];
	private static int[] screenZs = new int[8];

	/**
	 * Camera position, subtracted from each point before rotation in projectPoint.
	 */
	private static int camX;
	private static int camY;
	private static int camZ;
	/**
	 * Rotation terms in fixed point with 1 << fixedShift (4096) as 1.0: rotA and rotB come from
	 * the tilt, rotE and rotF from the horizontal direction, and rotG, rotH, rotC, rotD are their
	 * products for the combined case.
	 */
	private static int rotA;
	private static int rotB;
	private static int rotE;
	private static int rotF;
	private static int rotG;
	private static int rotH;
	private static int rotC;
	private static int rotD;
	/**
	 * Linear remap applied to every input depth as z * focalScale / unitScale + focalOffset;
	 * setupProjection fits both values.
	 */
	private static int focalScale = unitScale;
	private static int focalOffset = 0;
	/**
	 * Distance from eye to screen plane; perspective multiplies by it, so doubling it doubles
	 * every projected offset.
	 */
	public static int focalLength;
	/**
	 * Extra precision bits used when building direction vectors and in the perspective factor;
	 * getScale shifts by shiftBits - 2, which is zero at the default of 2.
	 */
	public int shiftBits = 2;
	/**
	 * Selects the transform in projectPoint: 3 no rotation, 2 horizontal turn only, 1 tilt only, 0
	 * both; set by setupProjection and the two camera setups.
	 */
	private static int pp_proj;

	/**
	 * Sound data handed unchanged to SoundPlayer.load by initSounds.
	 */
	public byte[] soundBeepData = { 2, 74, 58, 64, 4, 0, 15, 28, -126, -48, 32, -62, -48, 73, 20, 0, 0 };
	public byte[] soundMoveData = { 2, 74, 58, 64, 4, 0, 11, 28, 89, -124, -104, -125, 72, 0 };
	public byte[] soundSelectData = { 2, 74, 58, 64, 4, 0, 9, 28, 89, -120, 52, -64, 0 };
	public byte[] soundBackData = {2, 74, 58, 64, 4, 0, 7, 28, -125, -120, 0};
	public byte[] soundStartData = {2, 74, 58, 64, 4, 0, 19, 28, -126, 49, 51, 18, 113, 55, 18, -79, 73, 22, 0, 0};
	public byte[] soundWinData = { 2, 74, 58, 64, 4, 0, 25, 28, -125, 16, 73, -122, -112, 65, -124, 16, 65, -124, 16, 66, -116, 16, 0 };
	public byte[] soundMusicData = {2, 74, 58, 64, 4, 0, -11, 28, 114, 5, 96, 86, 10, 35, 4, -107, -127, 88, 28, -127, 88, 28, -127, 88, 21, -126, -120, -63, 37, 96, 86, 7, 32, 86, 6, -96, 98, 6, -96, -94, -80, 39, 2, 48, 73, -56, 26, -127, -88, 19, -127, 56, 28, -127, 56, 19, -127, -88, 19, -127, -88, 19, -127, 56, 28, -127, 56, 19, -127, -88, 19, -127, -124, 23, 66, -119, -63, 39, 32, 114, 10, 43, 4, -100, -127, -56, 40, -100, 18, 114, 10, 39, 4, -100, -127, -56, 40, -84, 18, 114, 7, 32, -94, 112, 73, -56, 40, -116, 18, 114, 10, 35, 3, 16, 45, 2, -80, 39, 2, 48, 39, 4, -102, -127, -88, 40, -84, 18, 106, 6, -96, -94, 112, 73, -88, 40, -100, 18, 106, 6, -96, -94, -80, 73, -88, 26, -126, -119, -63, 38, -96, -93, -112, 49, 2, 108, 34, -124, 21, 32, 0};
	/**
	 * Player handles from SoundPlayer.load; -1 until initSounds loads them, and playSound skips
	 * negative ids, so an unloaded sound stays silent.
	 */
	public static int winSoundId = -1;
	public static int startSoundId = -1;
	public static int musicSoundId = -1;
	public static int backSoundId = -1;
	public static int moveSoundId = -1;
	public static int beepSoundId = -1;
	public static int selectSoundId = -1;

	/**
	 * Canvas size used by menus and bars; offsetX and offsetY are the screen point that projected
	 * coordinate 0 maps to.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int offsetX = 0;
	public static int offsetY = 0;

	/**
	 * Screen that receives input, ticks and painting outside the menu states; switchScreen
	 * replaces it.
	 */
	public static GameScreen currentScreen = null;
	/**
	 * Shared text storage: MathUtil.textOffset(112, id) gives where text id begins and the next
	 * id's offset bounds it, so each format method writes a zero-terminated string that must fit
	 * in that gap.
	 */
	public static byte[] textBuffer;
	/**
	 * Indexed by languageIndex, then getLevelIndex(); each inner array lists textBuffer offsets
	 * shown as instruction lines.
	 */
	public static int[][][] eventTexts = null;

	public static boolean soundOn;
	public static boolean musicOn;
	public static boolean hintsEnabled;
	public static int languageIndex = 0;

	/**
	 * currentPlayer is 1-based, so player arrays are indexed with currentPlayer - 1.
	 */
	public static int playerCount = 1;
	public static int currentPlayer = 1;
	/**
	 * One entry per player, up to four; saveGame stores playerScores in slot 17 and totalScores in
	 * slot 18, and setScore adds each round's delta to totalScores.
	 */
	public static int[] playerScores = { 200000, 200000, 200000, 200000 };
	public static int[] secondScores = { 0, 0, 0, 0 };
	public static int[] totalScores = { 0, 10000, 50000, 100000 };

	public static int lastDelta = 0;

	/**
	 * Filled by openSaves; the index of each slot is also the record id passed to its read and
	 * write calls, so every save or load method needs this array filled first.
	 */
	private static RmsStore[] saveSlots = null;
	/**
	 * True when the version record could not be opened or held the hash of different text.
	 */
	public static boolean firstRun = false;

	/**
	 * Per language, two rows of twelve numbers; randomIndices only uses the length of the first
	 * row, so generated table indices fall in 0 to 11.
	 */
	public static final int[][][] optionLayouts = {
			{{47, 58, 54, 52, 48, 53, 50, 56, 57, 49, 55, 51},
			 {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}},
			{{52, 47, 58, 56, 57, 51, 54, 48, 53, 50, 55, 49},
			 {3, 0, 1, 7, 8, 11, 2, 4, 5, 6, 10, 9}},
			{{58, 52, 54, 55, 48, 53, 47, 50, 49, 57, 56, 51},
			 {1, 3, 2, 10, 4, 5, 0, 6, 9, 8, 7, 11}},
			{{47, 58, 54, 52, 53, 48, 50, 55, 57, 51, 56, 49},
			 {0, 1, 2, 3, 5, 4, 6, 10, 8, 11, 7, 9}},
			{{52, 47, 58, 56, 57, 51, 54, 48, 53, 50, 55, 49},
			 {3, 0, 1, 7, 8, 11, 2, 4, 5, 6, 10, 9}}
	};
	public static final int[] languageIds = {
			109, 108, 110, 111, 112
	};

	/**
	 * First text id of each language; loadLanguage stores one less in textIdBase.
	 */
	public static final int[] firstTextIds = {
			1, 262, 523, 1045, 784
	};
	public static int textIdBase = 0;
	public static int currentLevel = 0;
	public static int lastLevel = 0;

	/**
	 * Fifty rows of [index, name, score] as strings, filled by loadScoreTable and parsed back to
	 * numbers by saveHighScores.
	 */
	public static String[][] highScoreTable = new String[50][3];
	public static String[] playerNames = new String[4];
	public static ArrowSprite[] playerFlags = new ArrowSprite[4];
	public static int[] tempFlags = null;
	public static ArrowSprite levelIcon;
	public static ArrowSprite bottomBar;
	public static ArrowSprite topBar;
	public static boolean fastMode;
	public static boolean skiJumpHelpDue;
	public static boolean curlingHelpDue;
	public static boolean bobsleighHelpDue;
	public static boolean slalomHelpDue;

	/**
	 * Event ids; slot 19 stores a position in this array, with levelIds.length (4) meaning no
	 * event, which loads as level 186.
	 */
	public static final int[] levelIds = { 41, 42, 43, 44 };
	public static ArrowSprite overlaySprite = null;
	public static int selectedIndex = 0;
	private static Widget rootContainer;
	public static Widget focusItem;
	/**
	 * Set to 8 by the quit dialog when options must be saved before leaving.
	 */
	public static int returnState = 5;
	public static int lastMenu = 0;
	/**
	 * Item ids; handleMenuKey makes 164 resume, 173 rebuild the current screen, 18 open
	 * instructions, 9 open the quit dialog, and 29, 30, 32 toggle sound, music and hints.
	 */
	public static int[] pauseMenuItems = { 164, 173, 18, 29, 30, 32, 9 };
	/**
	 * Items shown in the pause menu; buildPauseMenu drops 173 in tournaments or with more than one
	 * player.
	 */
	public static int[] menuItems = pauseMenuItems;
	/**
	 * Sprite section per event, looked up with getLevelIndex() - 1 when the quit dialog leaves the
	 * game.
	 */
	public static final int[] levelPacks = { 20, 26, 41, 49 };
	/**
	 * Set when a pause-menu toggle changes an option, so leaving the menu passes through the
	 * saving state 42 first.
	 */
	public static boolean itemChanged = false;

	/**
	 * Last value passed to switchScreen; item 173 rebuilds the screen for this value.
	 */
	public static int gameMode;
	public static boolean tournamentMode = false;
	public static final String[] playerNameList = {
		"Racer_01",
		"Racer_02",
		"Racer_03",
		"Racer_04",
		"Racer_05",
		"Racer_06",
		"Racer_07",
		"Racer_08",
		"Racer_09",
		"Racer_10",
		"Racer_11",
		"Racer_12",
		"Racer_13",
		"Racer_14",
		"Racer_15",
		"Racer_16",
		"Racer_17",
		"Racer_18",
		"Racer_19",
		"Racer_20",
		"Racer_21",
		"Racer_22",
		"Racer_23",
		"Racer_24",
		"Racer_25",
		"Racer_26",
		"Racer_27",
		"Racer_28",
		"Racer_29",
		"Racer_30",
		"Racer_31",
		"Racer_32",
		"Racer_33",
		"Racer_34",
		"Racer_35",
		"Racer_36",
		"Racer_37",
		"Racer_38",
		"Racer_39",
		"Racer_40",
		"Racer_41",
		"Racer_42",
		"Racer_43",
		"Racer_44",
		"Racer_45",
		"Racer_46",
		"Racer_47",
		"Racer_48",
		"Racer_49",
		"Racer_50",
		"Racer_51",
		"Racer_52",
		"Racer_53",
		"Racer_54",
		"Racer_55",
		"Racer_56",
		"Racer_57"};
	/**
	 * Sticky error flag: reads and writes OR in their slot's error, and nothing in this class sets
	 * it back to false, so hasSaveError reports any failure since startup.
	 */
	private static boolean saveDirtyFlag = false;

	/**
	 * Marks that no sound has been played; stopSounds skips stopping while lastSoundId holds it.
	 */
	public static int noSlot = -1;
	public static int lastSoundId = noSlot;
	/**
	 * alertShown lets dismissAlert return to the canvas; pausedFlag mirrors the last setPaused
	 * argument, and resumePending is set on every pause.
	 */
	public static boolean alertShown = false;
	public static boolean pausedFlag = false;
	public static boolean resumePending = false;
	public static ArrowSprite selectedCursor;
	public static ArrowSprite unselectedCursor;
	/** Row ids  */
	public static final int[] menuRowIds = {
		5, 6
	};

	/**
	 * Row widgets of the current menu, indexed like its item list; paintMenu draws a cursor beside
	 * each visible one.
	 */
	public static Widget[] itemsA;
	/**
	 * Scroll arrow sprites of the instructions view, or null when all lines fit.
	 */
	public static Widget[] itemsB;
	/**
	 * Value labels for option rows, null where a row has no value; handleMenuKey rewrites them
	 * when a toggle flips.
	 */
	public static Widget[] itemCells;
	public static int cursorX = 0;
	public static int opponentIndex = 0;
	/** 1-based rank of the last score inserted into a high-score table; 0 when not ranked. */
	public static int newRank = 0;

	/**
	 * Clock width measured once from a zero time and reused, so the gauge start does not move as
	 * digits change.
	 */
	private static int titleWidth = 0;

	public static boolean debugMode = false;
	public static boolean soundPresent = true;
	/**
	 * When true, each menu key handler swaps the two soft-key codes on entry, and the soft-key
	 * labels and bottom bar change sides.
	 */
	public static boolean softKeysSwapped = false;

	/**
	 * Colours as 0xRRGGBB ints shared by the gauge, checkers, rings and dialogs.
	 */
	public static int bgColor = 16777215;
	public static int lineColor = 0;
	public static int colorA = 3585508;
	public static int colorB = 16163929;
	public static int colorC = 4539717;
	public static int colorD = 2140514;
	public static int colorE = 15935515;
	public static int panelFill = 7006;
	/**
	 * Steps per degree taken by sine and cosine; with 10 their argument is in tenths of a degree.
	 */
	public static int sinStep = 10;
	/**
	 * Fixed-point bits for rotation terms, so 1.0 is 4096.
	 */
	public static int fixedShift = 12;
	/**
	 * Bits by which projectPoint raises coordinates before rotating; rotated products then drop
	 * fixedShift - scaleShift (5) bits to end at the same scale.
	 */
	public static int scaleShift = 7;
	/**
	 * Count of filled high-score rows; loadScoreTable sets it to 50.
	 */
	public static int entryCount = 0;

	/**
	 * In the four menu states a pointer move is treated as a direction and turned into a key by
	 * handleDpad; elsewhere the screen gets it.
	 */
	public final void onPointerMove(int arg0, int arg1) {
		int i = MathUtil.getState();
		if( i != 43 && i != 44 && i != 45 && i != 42 ) {
			currentScreen.onPointerEvent(arg0, arg1);
		} else {
			handleDpad(arg0, arg1);
		}
	}

	/**
	 * The exit key sequence is tracked for every press in every state, before dispatch.
	 */
	public final void onKey(int paramInt, boolean clicked) {
		if (clicked) {
			// Steps through codes 32768, 64, 16, 16, 512; a wrong code after the first step
			// restarts at 0, a wrong first code just waits, and the fifth press resets whether or
			// not it requested exit.
			switch (keySequenceState) {
			case 0:
				if (paramInt == 32768)
					keySequenceState++;
				break;
			case 1:
				if (paramInt == 64) {
					keySequenceState++;
				} else {
					keySequenceState = 0;
				}
				break;
			case 2:
			case 3:
				if (paramInt == 16) {
					keySequenceState++;
				} else {
					keySequenceState = 0;
				}
				break;
			case 4:
				if (paramInt == 512)
					MathUtil.requestExit();
				keySequenceState = 0;
				break;
			}
		}
		// Menu states consume keys here; state 42 drops them while options are being saved.
		switch (MathUtil.getState()) {
		case 43:
			handleMenuKey(paramInt, clicked);
			return;
		case 44:
			handleInstructionsKey(paramInt, clicked);
			return;
		case 45:
			handleQuitKey(paramInt, clicked);
			return;
		case 42:
			return;
		}
		currentScreen.onKeyEvent(paramInt, clicked);
	}

	/**
	 * The menu builders return true, so only states outside 42 to 45 report the screen's own tick
	 * result.
	 */
	public final boolean update() {
		boolean result;
		switch (MathUtil.getState()) {
		case 43:
			result = buildPauseMenu();
			break;
		case 44:
			result = buildPauseInstructions();
			break;
		case 45:
			result = buildQuitConfirm();
			break;
		case 42:
			result = buildOptionsSaving();
			break;
		default:
			result = currentScreen.tick();
			break;
		}
		return result;
	}

	/**
	 * States 42 to 45 all draw through paintMenu, whatever the builders laid out.
	 */
	public final void paint(Graphics arg0) {
		switch (MathUtil.getState()) {
		default:
			currentScreen.renderScreen(arg0);
			return;
		case 43:
		case 44:
		case 45:
		case 42:
			paintMenu(arg0);
			return;
		}
	}

	/**
	 * Opens or creates all 43 stores. Store 0 holds the hash of the text at textOffset(112, 0); a
	 * store that cannot be opened marks a first run, and a hash mismatch deletes every store and
	 * forces creation. On a first run with arg0 false nothing is created and saveSlots stays null.
	 * Returns false if any new store reported an error, which also sets the sticky flag.
	 */
	public static boolean openSaves(boolean arg0) {
		boolean allOk = true;
		if (saveSlots == null) {
			String name = new StringBuffer().append(MathUtil.getStoreName()).append(String.valueOf(0)).toString();
			RmsStore store = RmsStore.open(name, false);
			firstRun = !store.isOpen();
			if (!firstRun) {
				// Comparing against the hash of that text means saves made while it differed are
				// discarded.
				int hashCode = MathUtil.getText(MathUtil.textOffset(112, 0)).hashCode();
				if (store.readInt(0) != hashCode) {
					store.close();
					deleteSaves();
					firstRun = true;
					// Forces creation below even if the caller asked only to open existing saves.
					arg0 = true;
				}
			}
			if (!firstRun || arg0) {
				saveSlots = new RmsStore[43];
				int first = 0;
				// The opened store is reused for slot 0 but closed; only a first run makes a new
				// store 0.
				if (!firstRun) {
					saveSlots[0] = store;
					store.close();
					first++;
				}
				// Starts at 1 when slot 0 was reused, so allOk counts only the newly made stores.
				for (int i = first; i < 43; i++) {
					saveSlots[i] = new RmsStore(i);
					allOk &= !saveSlots[i].error;
				}
			}
		}
		collectGarbage();
		saveDirtyFlag |= !allOk;
		return allOk;
	}

	/**
	 * Deletes by name, store name plus index, so it reaches all 43 whether or not saveSlots
	 * exists.
	 */
	public static void deleteSaves() {
		for (int i = 0; i < 43; i++) {
			String name = new StringBuffer().append(MathUtil.getStoreName()).append(String.valueOf(i)).toString();
			RmsStore.delete(name);
		}
		collectGarbage();
	}

	/**
	 * Writes first-run values into the slots, which openSaves must have filled (a first run with
	 * arg0 true). The SOUNDDEFAULT property set to "Y" turns sound and music on by default.
	 */
	public static boolean writeDefaults() {
		boolean soundDefault = false;
		String value;
		if ((value = MathUtil.getProperty("SOUNDDEFAULT", null)) != null) {
			soundDefault = value.equals("Y");
		}
		int hashCode = MathUtil.getText(MathUtil.textOffset(112, 0)).hashCode();
		saveSlots[0].writeInt(0, hashCode);
		saveSlots[1].writeBoolean(1, true);
		saveSlots[2].writeBoolean(2, soundDefault);
		saveSlots[4].writeBoolean(4, soundDefault);
		saveSlots[5].writeBoolean(5, true);
		saveSlots[3].writeInt(3, languageIndex);
		// Eight zero bytes serve as an empty name for each player and for the packed names record.
		byte[] emptyName = new byte[8];
		emptyName[0] = 0;
		for (int i = 0; i < 4; i++) {
			saveSlots[6 + i].writeBytes(6 + i, emptyName, emptyName.length);
			saveSlots[10 + i].writeInt(10 + i, 0);
		}
		saveSlots[14].writeInt(14, 1);
		saveSlots[15].writeInt(15, 1);
		saveSlots[16].writeInt(16, 0);
		// Position 4 means no event in progress.
		saveSlots[19].writeInt(19, levelIds.length);
		int[] zero = new int[1];
		zero[0] = 0;
		saveSlots[17].writeInts(17, zero, 1);
		saveSlots[18].writeInts(18, zero, zero.length);
		saveSlots[20].writeBytes(20, emptyName, emptyName.length);
		saveSlots[21].writeInts(21, zero, zero.length);
		// Each of the four tables gets 50 random racer names (8 bytes each, 400 in all), random
		// indices and ramped scores; tables sit at 23-25 for level 186, 27-29 for 41, 32-34 for 44
		// and 36-38 for 43.
		saveSlots[23].writeBytes(23, randomNames(), 400);
		saveSlots[24].writeInts(24, randomIndices(), 50);
		// Example: rampScores(11000, 2800) descends by about 167 per row from 11000 to 2800.
		saveSlots[25].writeInts(25, rampScores(11000, 2800), 50);
		saveSlots[22].writeBoolean(22, true);
		saveSlots[30].writeBoolean(30, true);
		saveSlots[27].writeBytes(27, randomNames(), 400);
		saveSlots[28].writeInts(28, randomIndices(), 50);
		saveSlots[29].writeInts(29, rampScores(186120, 202220), 50);
		saveSlots[26].writeBoolean(26, true);
		saveSlots[32].writeBytes(32, randomNames(), 400);
		saveSlots[33].writeInts(33, randomIndices(), 50);
		saveSlots[34].writeInts(34, rampScores(90000, 110000), 50);
		saveSlots[31].writeBoolean(31, true);
		saveSlots[36].writeBytes(36, randomNames(), 400);
		saveSlots[37].writeInts(37, randomIndices(), 50);
		saveSlots[38].writeInts(38, rampScores(2763, 1588), 50);
		saveSlots[35].writeBoolean(35, true);
		// Start values for the split records in 39 and 40, which updateSplitRecords only lowers,
		// and for the two extra slots 41 and 42.
		saveSlots[39].writeInt(39, 67406);
		saveSlots[40].writeInt(40, 134813);
		saveSlots[41].writeInt(41, 18000);
		saveSlots[42].writeInt(42, 35000);
		collectGarbage();
		// Only this loop checks for null slots; the other methods index saveSlots directly.
		for (int i = 0; i < saveSlots.length; i++) {
			if (saveSlots[i] != null) {
				saveDirtyFlag |= saveSlots[i].error;
			}
		}
		// Returns false if any write failed now or earlier, since the flag is sticky.
		return !saveDirtyFlag;
	}

	/**
	 * Closes only the stores still open; saveSlots must be filled.
	 */
	public static void flushDirtySlots() {
		for (int i = 0; i < 43; i++) {
			if (saveSlots[i].isOpen()) {
				saveSlots[i].close();
			}
		}
	}

	public static void clearFirstRun() {
		saveSlots[1].writeBoolean(1, false);
		saveDirtyFlag |= saveSlots[1].error;
	}

	public static void loadFirstRun() {
		firstRun = saveSlots[1].readBoolean(1);
		saveDirtyFlag |= saveSlots[1].error;
	}

	/**
	 * arg0 0 reads slot 41 and 1 reads slot 42; other values fall outside the created slots.
	 */
	public static int getExtraSlot(int arg0) {
		int value = saveSlots[41 + arg0].readInt(41 + arg0);
		saveDirtyFlag |= saveSlots[41 + arg0].error;
		return value;
	}

	public static void setExtraSlot(int arg0, int arg1) {
		saveSlots[41 + arg0].writeInt(41 + arg0, arg1);
		saveDirtyFlag |= saveSlots[41 + arg0].error;
	}

	public static int readSplitRecord1() {
		int value = saveSlots[39].readInt(39);
		saveDirtyFlag |= saveSlots[39].error;
		return value;
	}

	public static int readSplitRecord2() {
		int value = saveSlots[40].readInt(40);
		saveDirtyFlag |= saveSlots[40].error;
		return value;
	}

	/** Stores each time only when it beats the stored one. */
	public static void updateSplitRecords(int arg0, int arg1) {
		// Lower is better: a value is stored only when strictly below the saved one, so equal
		// values are not rewritten. Errors from these reads are not added to the flag.
		if (arg0 < saveSlots[39].readInt(39)) {
			saveSlots[39].writeInt(39, arg0);
			saveDirtyFlag |= saveSlots[39].error;
		}
		if (arg1 < saveSlots[40].readInt(40)) {
			saveSlots[40].writeInt(40, arg1);
			saveDirtyFlag |= saveSlots[40].error;
		}
	}

	/**
	 * Writes the no-event position, so loadLastEvent and loadGame fall back to level 186.
	 */
	public static void resetCurrentLevel() {
		saveSlots[19].writeInt(19, levelIds.length);
		saveDirtyFlag |= saveSlots[19].error;
	}

	/**
	 * Stores player count, current player, opponent, the position of currentLevel in levelIds, and
	 * per-player arrays sized to playerCount; initBars must have filled playerFlags.
	 */
	public static void saveGame() {
		saveSlots[14].writeInt(14, playerCount);
		saveDirtyFlag |= saveSlots[14].error;
		saveSlots[15].writeInt(15, currentPlayer);
		saveDirtyFlag |= saveSlots[15].error;
		saveSlots[16].writeInt(16, opponentIndex);
		saveDirtyFlag |= saveSlots[16].error;
		// Stays 4 when currentLevel is not one of levelIds.
		int levelSlot = levelIds.length;
		for (int i = 0; i < levelIds.length; i++) {
			if (currentLevel == levelIds[i]) {
				levelSlot = i;
			}
		}
		saveSlots[19].writeInt(19, levelSlot);
		saveDirtyFlag |= saveSlots[19].error;
		int[] scores = new int[playerCount];
		// Each name takes eight bytes at i * 8; shorter names leave zero bytes after them.
		byte[] names = new byte[playerCount * 8];
		int[] frames = new int[playerCount];
		int[] times = new int[playerCount];
		for (int i = 0; i < playerCount; i++) {
			for (int j = 0; j < playerNames[i].length(); j++) {
				names[i * 8 + j] = (byte) playerNames[i].charAt(j);
			}
			frames[i] = playerFlags[i].currentFrame;
			scores[i] = playerScores[i];
			times[i] = totalScores[i];
		}
		saveSlots[17].writeInts(17, scores, scores.length);
		saveDirtyFlag |= saveSlots[17].error;
		saveSlots[18].writeInts(18, times, times.length);
		saveDirtyFlag |= saveSlots[18].error;
		saveSlots[20].writeBytes(20, names, names.length);
		saveDirtyFlag |= saveSlots[20].error;
		saveSlots[21].writeInts(21, frames, frames.length);
		saveDirtyFlag |= saveSlots[21].error;
	}

	/**
	 * Reverses saveGame; playerCount is read first because it sizes every array read after it.
	 * Names come back as 8-character substrings, so any zero padding stays in the string.
	 */
	public static void loadGame() {
		playerCount = saveSlots[14].readInt(14);
		saveDirtyFlag |= saveSlots[14].error;
		currentPlayer = saveSlots[15].readInt(15);
		saveDirtyFlag |= saveSlots[15].error;
		int levelSlot = saveSlots[19].readInt(19);
		saveDirtyFlag |= saveSlots[19].error;
		opponentIndex = saveSlots[16].readInt(16);
		saveDirtyFlag |= saveSlots[16].error;
		// A stored position of 4 or more means no event and selects level 186.
		if (levelSlot < levelIds.length) {
			currentLevel = levelIds[levelSlot];
		} else {
			currentLevel = 186;
		}
		lastLevel = currentLevel;
		int[] scores = new int[playerCount];
		int[] times = new int[playerCount];
		byte[] names = new byte[playerCount * 8];
		int[] frames = new int[playerCount];
		saveSlots[21].readInts(21, frames);
		saveDirtyFlag |= saveSlots[21].error;
		saveSlots[17].readInts(17, scores);
		saveDirtyFlag |= saveSlots[17].error;
		saveSlots[18].readInts(18, times);
		saveDirtyFlag |= saveSlots[18].error;
		saveSlots[20].readBytes(20, names);
		saveDirtyFlag |= saveSlots[20].error;
		String text = new String(names);
		for (int i = 0; i < playerCount; i++) {
			playerNames[i] = text.substring(i * 8, (i + 1) * 8);
			playerFlags[i].currentFrame = frames[i];
			playerScores[i] = scores[i];
			totalScores[i] = times[i];
		}
	}

	/**
	 * Unlike loadGame, a negative position is also rejected, and the fallback to 186 leaves
	 * lastLevel unchanged.
	 */
	public static void loadLastEvent() {
		int levelSlot = saveSlots[19].readInt(19);
		saveDirtyFlag |= saveSlots[19].error;
		if (levelSlot < levelIds.length && levelSlot > -1) {
			currentLevel = levelIds[levelSlot];
			lastLevel = currentLevel;
			return;
		}
		currentLevel = 186;
	}

	/**
	 * Each boolean has its own slot: 22 fast mode, 26 slalom, 30 curling, 31 bobsleigh, 35 ski
	 * jump.
	 */
	public static void loadLevelFlags() {
		fastMode = saveSlots[22].readBoolean(22);
		saveDirtyFlag |= saveSlots[22].error;
		curlingHelpDue = saveSlots[30].readBoolean(30);
		saveDirtyFlag |= saveSlots[30].error;
		slalomHelpDue = saveSlots[26].readBoolean(26);
		saveDirtyFlag |= saveSlots[26].error;
		skiJumpHelpDue = saveSlots[35].readBoolean(35);
		saveDirtyFlag |= saveSlots[35].error;
		bobsleighHelpDue = saveSlots[31].readBoolean(31);
		saveDirtyFlag |= saveSlots[31].error;
	}

	public static void saveLevelFlags() {
		saveSlots[22].writeBoolean(22, fastMode);
		saveDirtyFlag |= saveSlots[22].error;
		saveSlots[31].writeBoolean(31, bobsleighHelpDue);
		saveDirtyFlag |= saveSlots[31].error;
		saveSlots[30].writeBoolean(30, curlingHelpDue);
		saveDirtyFlag |= saveSlots[30].error;
		saveSlots[26].writeBoolean(26, slalomHelpDue);
		saveDirtyFlag |= saveSlots[26].error;
		saveSlots[35].writeBoolean(35, skiJumpHelpDue);
		saveDirtyFlag |= saveSlots[35].error;
	}

	/**
	 * Also writes all four player names and flag frames through savePlayerNames.
	 */
	public static void saveOptions() {
		saveSlots[2].writeBoolean(2, soundOn);
		saveDirtyFlag |= saveSlots[2].error;
		saveSlots[4].writeBoolean(4, musicOn);
		saveDirtyFlag |= saveSlots[4].error;
		saveSlots[5].writeBoolean(5, hintsEnabled);
		saveDirtyFlag |= saveSlots[5].error;
		saveSlots[3].writeInt(3, languageIndex);
		saveDirtyFlag |= saveSlots[3].error;
		savePlayerNames();
	}

	/**
	 * Example: languageIndex 1 gives textIdBase 261.
	 */
	public static void loadLanguage() {
		textIdBase = firstTextIds[languageIndex] - 1;
	}

	public static void saveLanguage() {
		saveSlots[3].writeInt(3, languageIndex);
		saveDirtyFlag |= saveSlots[3].error;
	}

	/**
	 * Reloads the language base only if the stored language differs from the current one, then
	 * reads all four names and flag frames; tempFlags starts out null and must hold four entries
	 * before this runs, since loadPlayerNames writes into it.
	 */
	public static void loadOptions() {
		soundOn = saveSlots[2].readBoolean(2);
		saveDirtyFlag |= saveSlots[2].error;
		musicOn = saveSlots[4].readBoolean(4);
		saveDirtyFlag |= saveSlots[4].error;
		hintsEnabled = saveSlots[5].readBoolean(5);
		saveDirtyFlag |= saveSlots[5].error;
		int previousLanguage = languageIndex;
		languageIndex = saveSlots[3].readInt(3);
		saveDirtyFlag |= saveSlots[3].error;
		if (previousLanguage != languageIndex) {
			loadLanguage();
		}
		loadPlayerNames();
	}

	/**
	 * Reads the table for currentLevel: 27-29 for 41, 36-38 for 43, 32-34 for 44, and 23-25 for
	 * any other level.
	 */
	public static void loadScoreTable() {
		byte[] names = new byte[400];
		int[] indices = new int[50];
		int[] scores = new int[50];
		int nameSlot = 23;
		int indexSlot = 24;
		int scoreSlot = 25;
		if (currentLevel == 41) {
			nameSlot = 27;
			indexSlot = 28;
			scoreSlot = 29;
		} else if (currentLevel == 43) {
			nameSlot = 36;
			indexSlot = 37;
			scoreSlot = 38;
		} else if (currentLevel == 44) {
			nameSlot = 32;
			indexSlot = 33;
			scoreSlot = 34;
		}
		saveSlots[nameSlot].readBytes(nameSlot, names);
		saveDirtyFlag |= saveSlots[nameSlot].error;
		saveSlots[indexSlot].readInts(indexSlot, indices);
		saveDirtyFlag |= saveSlots[indexSlot].error;
		saveSlots[scoreSlot].readInts(scoreSlot, scores);
		saveDirtyFlag |= saveSlots[scoreSlot].error;
		String text = new String(names);
		for (int i = 0; i < 50; i++) {
			highScoreTable[i][0] = String.valueOf(indices[i]);
			// Clamping to the text length keeps each 8-character substring in range even if fewer
			// bytes came back.
			highScoreTable[i][1] = text.substring(Math.min(i * 8, text.length()), Math.min((i + 1) * 8, text.length()));
			highScoreTable[i][2] = String.valueOf(scores[i]);
		}
		entryCount = 50;
		collectGarbage();
	}

	/**
	 * Names come back with any zero padding that savePlayerNames wrote.
	 */
	private static void loadPlayerNames() {
		byte[] name = new byte[8];
		for (int i = 0; i < 4; i++) {
			saveSlots[6 + i].readBytes(6 + i, name);
			saveDirtyFlag |= saveSlots[6 + i].error;
			tempFlags[i] = saveSlots[10 + i].readInt(10 + i);
			saveDirtyFlag |= saveSlots[10 + i].error;
			playerNames[i] = new String(name);
		}
	}

	/**
	 * Names are cut to eight bytes; a shorter name gets a zero byte right after it, and the fresh
	 * buffer leaves the rest zero.
	 */
	private static void savePlayerNames() {
		for (int i = 0; i < 4; i++) {
			saveSlots[10 + i].writeInt(10 + i, playerFlags[i].currentFrame);
			saveDirtyFlag |= saveSlots[10 + i].error;
			byte[] name = new byte[8];
			for (int j = 0; j < playerNames[i].length() && j < 8; j++) {
				name[j] = (byte) playerNames[i].charAt(j);
			}
			if (playerNames[i].length() < 8) {
				name[playerNames[i].length()] = 0;
			}
			saveSlots[6 + i].writeBytes(6 + i, name, name.length);
			saveDirtyFlag |= saveSlots[6 + i].error;
		}
	}

	/**
	 * arg0 is a level id: 41, 43, 44 and 186 map to their tables, and any other id writes nothing.
	 * Columns 0 and 2 of every row must hold numeric strings, or parseInt throws.
	 */
	public static void saveHighScores(int arg0) {
		byte[] names = new byte[400];
		int[] indices = new int[50];
		int[] scores = new int[50];
		int nameSlot = -1;
		int indexSlot = -1;
		int scoreSlot = -1;
		switch (arg0) {
		case 41:
			nameSlot = 27;
			indexSlot = 28;
			scoreSlot = 29;
			break;
		case 43:
			nameSlot = 36;
			indexSlot = 37;
			scoreSlot = 38;
			break;
		case 44:
			nameSlot = 32;
			indexSlot = 33;
			scoreSlot = 34;
			break;
		case 186:
			nameSlot = 23;
			indexSlot = 24;
			scoreSlot = 25;
			break;
		default:
			break;
		}
		if (nameSlot != -1) {
			for (int i = 0; i < 50; i++) {
				indices[i] = Integer.parseInt(highScoreTable[i][0]);
				for (int j = 0; j < highScoreTable[i][1].length(); j++) {
					names[i * 8 + j] = (byte) highScoreTable[i][1].charAt(j);
				}
				scores[i] = Integer.parseInt(highScoreTable[i][2]);
			}
			saveSlots[indexSlot].writeInts(indexSlot, indices, indices.length);
			saveDirtyFlag |= saveSlots[indexSlot].error;
			saveSlots[nameSlot].writeBytes(nameSlot, names, names.length);
			saveDirtyFlag |= saveSlots[nameSlot].error;
			saveSlots[scoreSlot].writeInts(scoreSlot, scores, scores.length);
			saveDirtyFlag |= saveSlots[scoreSlot].error;
		}
	}

	public static boolean hasSaveError() {
		return saveDirtyFlag;
	}

	/**
	 * Fifty picks from playerNameList with repeats allowed; each name is 8 characters, so it fills
	 * its 8-byte cell exactly.
	 */
	private static byte[] randomNames() {
		byte[] names = new byte[400];
		for (int i = 0; i < 50; i++) {
			// nextInt can be negative, so abs of the remainder gives 0 to 56.
			int pick = Math.abs(MathUtil.random.nextInt() % playerNameList.length);
			for (int j = 0; j < playerNameList[pick].length(); j++) {
				names[j + i * 8] = (byte) playerNameList[pick].charAt(j);
			}
		}
		return names;
	}

	private static int[] randomIndices() {
		int[] indices = new int[50];
		for (int i = 0; i < 50; i++) {
			indices[i] = Math.abs(MathUtil.random.nextInt() % optionLayouts[languageIndex][0].length);
		}
		return indices;
	}

	/** Scores spread from arg0 to arg1 with a little random noise. */
	private static int[] rampScores(int arg0, int arg1) {
		int[] scores = new int[50];
		for (int i = 0; i < 50; i++) {
			// Linear step: row i gets arg0 + (arg1 - arg0) * i / 49, so row 0 is arg0 and row 49
			// is arg1.
			scores[i] = arg0 + (arg1 - arg0) * i / 49;
			// Noise adds 0 to 4 tenths of one step in the ramp's direction; for 11000 to 2800 that
			// is 0 to 66 lower.
			scores[i] += (arg1 - arg0) * Math.abs(MathUtil.random.nextInt() % 5) / 49 / 10;
		}
		return scores;
	}

	/**
	 * Builds the widget tree only on the state's first frame; later frames reuse it, and the key
	 * handler changes it in place.
	 */
	private static boolean buildPauseMenu() {
		if (MathUtil.isStateNew()) {
			selectedCursor.visible = true;
			unselectedCursor.visible = true;
			selectedIndex = 0;
			Widget local_1 = createRootFrame();
			Widget.endGroup(local_1);
			focusItem = Widget.startGroup(local_1);
			focusItem.layout(1);
			Widget.endGroup(local_1);
			Widget local_2 = Widget.addLabel(focusItem, 10);
			local_2.setFontSlot(3);
			// Item 173 is offered only in single-player, non-tournament play.
			if (!tournamentMode && playerCount == 1) {
				menuItems = pauseMenuItems;
			} else {
				menuItems = removeItem(pauseMenuItems, 173);
			}
			layoutItems(focusItem, menuItems);
			Widget local_5 = Widget.addRow(local_1);
			Widget local_3;
			Widget local_4;
			// Label order follows softKeysSwapped, matching the code swap in handleMenuKey.
			if (softKeysSwapped) {
				local_3 = Widget.addLabel(local_5, 4);
				Widget.endGroup(local_5);
				local_4 = Widget.addLabel(local_5, 7);
			} else {
				local_3 = Widget.addLabel(local_5, 7);
				Widget.endGroup(local_5);
				local_4 = Widget.addLabel(local_5, 4);
			}
			local_3.setFontSlot(0);
			local_4.setFontSlot(0);
			rootContainer.layout();
		}
		return true;
	}

	private static void handleMenuKey(int keyCode, boolean keyDown) {
		if( !keyDown ) { return; }

		// Swapping the two soft-key codes first lets the rest of the handler assume one layout.
		if( softKeysSwapped ) {
			if( keyCode == 4194304 ) {
				keyCode = 2097152;
			} else {
				if( keyCode == 2097152 ) { keyCode = 4194304; }
			}
		}

		// 512 acts like the select soft key.
		if( keyCode == 512 ) {
			keyCode = 2097152;
		}

		int i = selectedIndex;
		keys: {
			// 64 and 4096 move the selection with wrap-around; 256 and 1024 go straight to the
			// toggle step; select runs the item's action and then also reaches the toggle step;
			// 4194304 leaves the menu.
			switch( keyCode ) {
				case 64:
					i = selectedIndex <= 0 ? menuItems.length - 1 : selectedIndex - 1;
					break keys;
				case 256:
				case 1024:
					break;
				case 4096:
					i = selectedIndex >= menuItems.length - 1 ? 0 : selectedIndex + 1;
					break keys;
				case 65536:
				case 2097152:
					// Resume and rebuild go through state 42 when options changed, so they are
					// saved first; otherwise onBack resumes at once.
					switch( menuItems[selectedIndex] ) {
						case 9:
							MathUtil.setState(45);
							break;
						case 18:
							MathUtil.setState(44);
							break;
						case 164:
							if( itemChanged ) {
								MathUtil.setState(42);
								break;
							}
							onBack();
							break;
						case 173:
							if( itemChanged ) {
								MathUtil.setState(42);
							} else {
								onBack();
							}
							// Runs after either branch, so the screen is rebuilt even while the
							// saving state is shown.
							switchScreen(gameMode);
							break;
						default:
							break;
					}
					break;
				// The back soft key behaves like choosing resume.
				case 4194304:
					if( itemChanged ) {
						MathUtil.setState(42);
						break keys;
					}
					onBack();
					break keys;
				default:
					break keys;
			}
			// Toggle items flip their setting on select and left/right
			switch( menuItems[selectedIndex] ) {
				case 29:
					soundOn = !soundOn;
					itemCells[selectedIndex].setTextId(112,
					soundOn ? 189 : 190);
					rootContainer.refresh();
					itemChanged = true;
					break;
				case 30:
					musicOn = !musicOn;
					itemCells[selectedIndex].setTextId(112,
					musicOn ? 189 : 190);
					rootContainer.refresh();
					itemChanged = true;
					break;
				case 32:
					hintsEnabled = !hintsEnabled;
					itemCells[selectedIndex].setTextId(112,
					hintsEnabled ? 189 : 190);
					rootContainer.refresh();
					itemChanged = true;
					break;
				default:
					break;
			}
		}
		// Only a changed index reaches updateItemFocus, which gets the old index to reset that
		// row's padding.
		if( i != selectedIndex ) {
			int local_1 = selectedIndex;
			selectedIndex = i;
			updateItemFocus(rootContainer, menuItems, local_1);
		}
	}

	/**
	 * Needs two ready frames when something changed: the first saves and clears itemChanged, the
	 * next takes the onBack branch and sets state 20.
	 */
	private static boolean buildOptionsSaving() {
		if (MathUtil.isStateNew()) {
			Widget local_1 = createRootFrame();
			Widget.endGroup(local_1);
			focusItem = Widget.addLabel(local_1, 171);
			focusItem.setFontSlot(3);

			Widget.endGroup(local_1);
			rootContainer.layout();
		}
		if (MathUtil.isReady()) {
			if (itemChanged) {
				saveOptions();
				itemChanged = false;
			} else {
				onBack();
			}
		}
		return true;
	}

	/**
	 * Shows at most four instruction lines from eventTexts for the language and event; arrows are
	 * added only when there are more lines, and the top arrow starts hidden because the view
	 * starts at the first line.
	 */
	private static boolean buildPauseInstructions() {
		if (MathUtil.isStateNew()) {

			selectedIndex = 0;
			Widget local_1 = createRootFrame();
			Widget.endGroup(local_1);
			focusItem = Widget.startGroup(local_1);
			focusItem.layout(1);

			Widget.endGroup(local_1);
			Widget local_2 = Widget.addLabel(focusItem, 197);

			local_2.setFontSlot(3);

			Widget local_3 = Widget.addRow(focusItem);
			Widget local_4 = Widget.startGroup(focusItem);
			local_4.layout(1);
			int[] playerOrder = eventTexts[languageIndex][getLevelIndex()];
			int cellCount = Math.min(4, playerOrder.length);
			if (cellCount < playerOrder.length) {
				itemsB = new Widget[2];
				ArrowSprite sprite;
				sprite = new ArrowSprite(25);

				sprite.currentFrame = 1;
				itemsB[0] = Widget.addSprite(local_4, sprite);
				itemsB[0].visible = false;
			} else {
				itemsB = null;
			}

			itemsA = new Widget[cellCount];
			for (int i = 0; i < cellCount; i++) {
				Widget local_5 = Widget.addRow(local_4);
				itemsA[i] = Widget.addLabel(local_5, 197);

				itemsA[i].setFontSlot(1);
				int player = playerOrder[i];
				// A zero byte at the offset marks empty text, so that row is hidden instead of
				// shown blank.
				if (textBuffer[player] == 0) {
					itemsA[i].visible = false;
				} else {
					itemsA[i].setTextOffset(player);
				}
				Widget.endGroup(local_5);
			}
			if (null != itemsB) {
				ArrowSprite sprite;
				sprite = new ArrowSprite(25);

				sprite.currentFrame = 0;
				itemsB[1] = Widget.addSprite(local_4, sprite);
			}

			Widget.endGroup(local_3);
			Widget local_5;
			Widget local_6 = Widget.addRow(local_1);
			// Places the single back label on the side that matches softKeysSwapped.
			if (softKeysSwapped) {
				local_5 = Widget.addLabel(local_6, 3);
				Widget.endGroup(local_6);
			} else {
				Widget.endGroup(local_6);
				local_5 = Widget.addLabel(local_6, 3);
			}
			local_5.setFontSlot(0);
			rootContainer.layout();
		}
		return true;
	}

	/**
	 * @param keyCode
	 * @param keyDown
	 */
	private static void handleInstructionsKey(int keyCode, boolean keyDown) {
		if (!keyDown) { return; }

		if (softKeysSwapped) {
			if (keyCode == 4194304) {
				keyCode = 2097152;
			} else {
				if (keyCode == 2097152)
					keyCode = 4194304;
			}
		}
		if (keyCode == 512) {
			keyCode = 2097152;
		}

		int i1 = selectedIndex;
		int[] playerOrder = eventTexts[languageIndex][getLevelIndex()];

		switch (keyCode) {
			case 64:
				i1 -= selectedIndex <= 0 ? 0 : 1;
				break;
			case 4096:
				i1 += selectedIndex >= playerOrder.length - 4 ? 0 : 1;
				break;
			case 4194304:
				MathUtil.setState(43);
				break;
			default:
				break;
		}

		// With four lines or fewer neither bound lets the index move, so this runs only when
		// itemsB was created.
		if( i1 != selectedIndex ) {
			itemsB[0].visible = true;
			itemsB[1].visible = true;
			if( i1 <= 0 ) {
				itemsB[0].visible = false;
			}
			if( i1 >= playerOrder.length - 4 ) {
				itemsB[1].visible = false;
			}
			for( int l = 0; l < 4 && l < itemsA.length; l++ ) {
				int k = playerOrder[l + i1];
				if( textBuffer[k] == 0 ) {
					itemsA[l].visible = false;
				} else {
					itemsA[l].visible = true;
					itemsA[l].setTextOffset(k);
				}
			}
			selectedIndex = i1;
			rootContainer.refresh();
		}
	}

	/**
	 * Builds the confirmation once per entry, with title 145 and rows for menuRowIds 5 and 6.
	 */
	private static boolean buildQuitConfirm() {
		if (MathUtil.isStateNew()) {
			selectedIndex = 0;

			Widget local_1 = createRootFrame();
			Widget.endGroup(local_1);
			focusItem = Widget.startGroup(local_1);
			focusItem.layout(1);

			Widget.endGroup(local_1);
			Widget local_2 = Widget.addLabel(focusItem, 145);
			local_2.setFontSlot(3);
			Widget.endGroup(focusItem);

			layoutItems(focusItem, menuRowIds);

			Widget local_5 = Widget.addRow(local_1);
			Widget local_3;
			Widget local_4;
			if (softKeysSwapped) {
				local_3 = Widget.addLabel(local_5, 3);
				Widget.endGroup(local_5);
				local_4 = Widget.addLabel(local_5, 7);
			} else {
				local_3 = Widget.addLabel(local_5, 7);
				Widget.endGroup(local_5);
				local_4 = Widget.addLabel(local_5, 3);
			}
			local_3.setFontSlot(0);
			local_4.setFontSlot(0);
			rootContainer.layout();
		}
		return true;
	}

	/**
	 * @param keyCode
	 * @param keyDown
	 */
	private static void handleQuitKey(int keyCode, boolean keyDown) {
		if( !keyDown ) { return; }

		if( softKeysSwapped ) {
			if( keyCode == 4194304 ) {
				keyCode = 2097152;
			} else {
				if( keyCode == 2097152 ) { keyCode = 4194304; }
			}
		}
		if( keyCode == 512 ) {
			keyCode = 2097152;
		}

		// 64 sets the step to -1 and falls into the 4096 case, so both share the wrap-around over
		// the two rows.
		int step = 1;
		int i = selectedIndex;
		switch( keyCode ) {
			case 64:
				step = -1;
			case 4096: {
				int local_1 = i + step;
				int local_2 = ( local_1 < 0 ) ? menuRowIds.length - 1 : local_1;
				i = ( local_2 >= menuRowIds.length ) ? 0 : local_2;
				break;
			}
			case 65536:
			case 2097152:
				// Row 5 leaves the game: through the saving state when options changed, then the
				// event's sprite section is released and screen 0 installed; getLevelIndex() must
				// be 1 to 4 here for the levelPacks lookup.
				if( menuRowIds[selectedIndex] == 5 ) {
					if( itemChanged ) {
						MathUtil.setState(42);
						returnState = 8;
					} else {
						MathUtil.setState(8);
					}
					releaseSection(levelPacks[getLevelIndex() - 1]);
					switchScreen(0);
				}
				// Row 6 returns to the pause menu.
				if( menuRowIds[selectedIndex] == 6 ) {
					MathUtil.setState(43);
				}
				break;
			case 4194304:
				MathUtil.setState(43);
				break;
			default:
				break;
		}

		if( i != selectedIndex ) {
			int i1 = selectedIndex;
			selectedIndex = i;
			updateItemFocus(rootContainer, menuRowIds, i1);
		}
	}

	/**
	 * @param Graphics
	 */
	private static void paintMenu(Graphics Graphics) {
		if (MathUtil.isStateNew())
			rootContainer.layout();

		if (null != overlaySprite) {
			overlaySprite.paint(Graphics);
		}

		// Fills a band behind focusItem from 2 pixels above it to its bottom, plus 5-pixel stripes
		// just above and below that band.
		if (null != focusItem) {
			Graphics.setColor(15595519);
			Graphics.fillRect(0, focusItem.y - 2, screenWidth, focusItem.height() + 2);
			Graphics.setColor(4289969);
			Graphics.fillRect(0, focusItem.y - 5 - 2, screenWidth, 5);
			Graphics.fillRect(0, focusItem.y + focusItem.height(), screenWidth,
					5);
		}

		// Cursors are skipped in the instructions state, where itemsA holds text lines rather than
		// choices; each cursor is centred vertically on its row.
		if (null != rootContainer && null != itemsA
				&& MathUtil.getState() != 44) {
			for (int i = 0; i < itemsA.length; i++) {
				if (itemsA[i].visible) {
					ArrowSprite local_1 = i == selectedIndex ? selectedCursor : unselectedCursor;
					local_1.setPosition(0, itemsA[i].y + itemsA[i].height()
							/ 2 - local_1.height / 2);
					local_1.paint(Graphics);
				}
			}
		}

		rootContainer.paint(Graphics);
	}

	/**
	 * Drops every static reference to the old tree and clears Widget before building, so handlers
	 * never reach widgets of an earlier menu. The root sits 4 pixels in from each side and spans
	 * the full height.
	 */
	private static Widget createRootFrame() {
		itemsA = null;
		itemsB = null;
		itemCells = null;
		focusItem = null;
		rootContainer = null;

		Widget.clear();

		rootContainer = Widget.createRoot(4, 0,
				screenWidth - 8, screenHeight);
		Widget local_3 = Widget.startGroup(rootContainer);
		local_3.layout(1);
		return local_3;
	}

	/**
	 * Builds one row per id, showing a three-row window when there are more than five. Example
	 * with seven items: selectedIndex 0 or 1 shows rows 0 to 2, 3 shows rows 2 to 4, and 5 or 6
	 * shows rows 4 to 6.
	 */
	public static void layoutItems(Widget arg0, int[] arg1) {
		itemCells = null;
		Widget local_1 = Widget.startGroup(arg0);
		local_1.layout(1);

		int local_2 = 0;
		int local_3 = arg1.length;
		// Long lists show a window of three rows with scroll arrows
		if (arg1.length > 5) {
			if (selectedIndex <= 1) {
				local_3 = 3;
			} else if (selectedIndex >= local_3 - 1 - 1) {
				local_2 = local_3 - 3;
			} else {
				local_2 = selectedIndex - 1;
				local_3 = selectedIndex + 1 + 1;
			}

			ArrowSprite local_4;
			local_4 = new ArrowSprite(25);

			local_4.currentFrame = 1;
			Widget.addSprite(local_1, local_4);
		}

		Widget local_4 = Widget.addRow(local_1);
		Widget local_5 = Widget.startGroup(local_4);
		itemsA = new Widget[arg1.length];
		for (int i = 0; i < arg1.length; i++) {
			Widget local_6 = Widget.addRow(local_5);
			itemsA[i] = Widget.addRow(local_6);
			Widget.endGroup(local_6);

			Widget local_7 = Widget.addRow(itemsA[i]);

			makeButton(local_7, arg1[i], 0, 1);

			itemsA[i].visible = false;
			itemsA[i].layout(1);
			if (i >= local_2 && i < local_3) {
				itemsA[i].visible = true;
				itemsA[i].layout(0);
			}

			// Every row gets 10 in the second padding position, and the selected row gets it in
			// the first position instead, which sets that row apart.
			itemsA[i].setPadding(0, 10, 0, 0);

			if (i == selectedIndex)
				itemsA[i].setPadding(10, 0, 0, 0);

			// Option rows get a value label between two arrow sprites: 189 or 190 by the current
			// setting for 29, 30 and 32, and fixed 192 for 38.
			int local_8 = -1;
			if (arg1[i] == 29)
				local_8 = soundOn ? 189 : 190;
			if (arg1[i] == 30)
				local_8 = musicOn ? 189 : 190;
			if (arg1[i] == 32)
				local_8 = hintsEnabled ? 189 : 190;
			if (arg1[i] == 38)
				local_8 = 192;
			if (local_8 != -1) {
				if (null == itemCells)
					itemCells = new Widget[arg1.length];

				ArrowSprite leftArrow;
				leftArrow = new ArrowSprite(25);

				leftArrow.currentFrame = 2;
				ArrowSprite rightArrow;
				rightArrow = new ArrowSprite(25);

				rightArrow.currentFrame = 3;
				Widget.addSprite(itemsA[i], leftArrow);
				itemCells[i] = Widget.addLabel(itemsA[i], local_8);
				Widget.addSprite(itemsA[i], rightArrow);
				itemCells[i].setFontSlot(0);

				itemCells[i].setPadding(0, 0, 2, 2);
			}
		}

		if (arg1.length > 5) {
			ArrowSprite local_7;
			local_7 = new ArrowSprite(25);

			local_7.currentFrame = 0;
			Widget.addSprite(local_1, local_7);
		}

		Widget.endGroup(local_4);
	}

	/**
	 * arg2 is the previously selected index. Long lists redo visibility and padding for every row
	 * with the same window rule as layoutItems; short lists only swap padding between the old and
	 * new rows.
	 */
	public static void updateItemFocus(Widget arg0, int[] arg1, int arg2) {
		arg0.refresh();

		int local_1 = 0;
		int local_2 = arg1.length;
		if (arg1.length > 5) {
			if (selectedIndex <= 1) {
				local_2 = 3;
			} else if (selectedIndex >= local_2 - 1 - 1) {
				local_1 = local_2 - 3;
			} else {
				local_1 = selectedIndex - 1;
				local_2 = selectedIndex + 1 + 1;
			}

			for (int i = 0; i < arg1.length; i++) {
				itemsA[i].visible = false;
				itemsA[i].layout(1);
				if (i >= local_1 && i < local_2) {
					itemsA[i].visible = true;
					itemsA[i].layout(0);
				}

				itemsA[i].setPadding(0, 10, 0, 0);

				if (i == selectedIndex)
					itemsA[i].setPadding(10, 0, 0, 0);
			}
		} else {
			itemsA[arg2].setPadding(0, 10, 0, 0);
			itemsA[selectedIndex].setPadding(10, 0, 0, 0);
		}

		arg0.layout();
	}

	/**
	 * Pauses 50 ms after requesting collection; an interrupted sleep is ignored.
	 */
	public static void collectGarbage() {
		System.gc();
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
	}

	/**
	 * Sound stays available unless the SOUNDPRESENT property is exactly "N".
	 */
	public static void readSoundPresent() {
		soundPresent = true;
		String value;
		if ((value = MathUtil.getProperty("SOUNDPRESENT", null)) != null) {
			soundPresent = !value.equals("N");
		}
	}

	/**
	 * Swapped only when SOFTKEYSWAP is exactly "Y".
	 */
	public static void readSoftKeySwap() {
		softKeysSwapped = false;
		String value;
		if ((value = MathUtil.getProperty("SOFTKEYSWAP", null)) != null) {
			softKeysSwapped = value.equals("Y");
		}
	}

	/**
	 * Turns a unit direction into one key press: (1,0) 1024, (-1,0) 256, (0,1) 4096, (0,-1) 64;
	 * (0,0) sends a release with code 0, and diagonal or larger values send nothing.
	 */
	public final void handleDpad(int arg0, int arg1) {
		if (arg0 == 1 && arg1 == 0) {
			onKey(1024, true);
		} else if (arg0 == -1 && arg1 == 0) {
			onKey(256, true);
		} else if (arg0 == 0 && arg1 == 1) {
			onKey(4096, true);
		} else if (arg0 == 0 && arg1 == -1) {
			onKey(64, true);
		}
		if (arg0 == 0 && arg1 == 0) {
			onKey(0, false);
		}
	}

	/**
	 * @param arg0
	 * @param arg1
	 */
	public static int[] removeItem(int[] arg0, int arg1) {
		int local_1 = 0;
		for (int i = 0; i < arg0.length; i++) {
			local_1 = arg0[i] == arg1 ? local_1 + 1 : local_1;
		}

		if (0 == local_1) { return arg0; }
		int[] result = new int[arg0.length - local_1];
		for (int i = 0, j = 0; i < arg0.length; i++) {
			if (arg0[i] != arg1) {
				result[j++] = arg0[i];
			}
		}

		return result;
	}

	/**
	 * @param arg0
	 * @param arg1
	 * @param arg2
	 * @param arg3
	 */
	public static Widget makeButton(Widget arg0, int arg1, int arg2, int arg3) {
		// Turns item id arg1 into its textBuffer offset with MathUtil.textOffset(112, arg1) before
		// building the cell.
		return makeLineLabel(arg0, MathUtil.textOffset(112, arg1), arg2, arg3);
	}

	/**
	 * @param arg0
	 * @param arg1
	 * @param arg2
	 * @param arg3
	 */
	public static Widget makeLineLabel(Widget arg0, int arg1, int arg2,
			int arg3) {
		// Stacks three labels with the same text in one cell: the first two in font slot arg3, the
		// last in slot arg2, each with different padding.
		Widget local_1 = Widget.addCell(arg0);
		Widget local_2 = Widget.addLabel(local_1, 13);
		local_2.setTextOffset(arg1);
		local_2.setFontSlot(arg3);
		local_2.setPadding(2, 0, 4, 0);
		local_2 = Widget.addLabel(local_1, 13);
		local_2.setTextOffset(arg1);
		local_2.setFontSlot(arg3);
		local_2.setPadding(2, 0, 0, 0);
		local_2 = Widget.addLabel(local_1, 13);

		local_2.setTextOffset(arg1);
		local_2.setFontSlot(arg2);

		local_2.setPadding(0, 0, 2, 0);
		return local_1;
	}

	/**
	 * Must run before anything that reads playerFlags, the bars or the cursors, such as saveGame,
	 * loadGame, savePlayerNames, buildPauseMenu or paintMenu.
	 */
	public static void initBars() {
		for( int i = 0; i < playerFlags.length; i++ ) {
			playerFlags[i] = new ArrowSprite(4);
		}
		levelIcon = new ArrowSprite(31);

		topBar = new ArrowSprite(18);
		topBar.currentFrame = 0;
		bottomBar = new ArrowSprite(29);
		bottomBar.currentFrame = 0;
		selectedCursor = new ArrowSprite(30);
		selectedCursor.currentFrame = 0;
		unselectedCursor = new ArrowSprite(28);
		unselectedCursor.currentFrame = 0;

	}

	public static ArrowSprite playerIcon() {
		return playerFlags[currentPlayer - 1];
	}

	/**
	 * Maps event ids 41 to 44 to 1 to 4 and anything else to 0; eventTexts uses the result
	 * directly, levelPacks uses it minus one.
	 */
	public static int getLevelIndex() {
		int result = 0;
		switch (currentLevel) {
		case 41:
			result = 1;
			break;
		case 42:
			result = 2;
			break;
		case 43:
			result = 3;
			break;
		case 44:
			result = 4;
			break;
		default:
			break;
		}
		return result;
	}

	public final int identity(int paramInt) {
		return paramInt;
	}

	/**
	 * Swallows any Throwable from setPaused, so a failure during pause handling never reaches the
	 * caller.
	 */
	public final void setPausedSafely(boolean paused) {
		try {
			setPaused(paused);
		} catch (Throwable localThrowable) {
		}
	}

	/**
	 * The cast throws unless an Alert is current, and getType throws when nothing is shown, so the
	 * canvas is restored only when an Alert is showing; otherwise alertShown stays set.
	 */
	public final void dismissAlert() {
		try {
			if (alertShown) {
				Alert localAlert = (Alert) Display.getDisplay(
						MathUtil.getMidlet()).getCurrent();
				localAlert.getType();
				Display.getDisplay(MathUtil.getMidlet()).setCurrent(
						WinterGames.canvas);
				alertShown = false;
			}
		} catch (Throwable localThrowable) {
		}
	}

	/**
	 * @param paused
	 */
	public static void setPaused(boolean paused) {
		// Pausing stops sounds; in states 4 to 42 except 39 it also notifies the screen, saves the
		// timers and, unless the screen is the StateController, opens the pause menu with no
		// pending option change. Unpausing only clears pausedFlag; onBack does the rest.
		pausedFlag = paused;
		if (paused) {
			resumePending = true;
			stopSounds();
			if (MathUtil.getState() > 3
					&& MathUtil.getState() < 43
					&& MathUtil.getState() != 39) {
				// inform the screen that the game is being paused
				currentScreen.onPause(paused);
				saveTimers();

				if (currentScreen != StateController.getInstance()) {
					itemChanged = false;
					MathUtil.setState(43);
				}
			}
		}
	}

	/**
	 * Restoring timers shifts their starts by the paused time, so time spent in the menu is not
	 * counted; then state 20 is set.
	 */
	private static void onBack() {
		currentScreen.onPause(false);
		restoreTimers();
		MathUtil.setState(20);
	}

	public abstract void onPause(boolean paused);

	public abstract boolean tick();

	public abstract void renderScreen(Graphics paramGraphics);

	public abstract void onKeyEvent(int paramInt, boolean paramBoolean);

	public abstract void onPointerEvent(int paramInt1, int paramInt2);

	/**
	 * Matches two-letter codes ignoring case; unknown codes give -1.
	 */
	private static int languageFromCode(String arg0) {
		int result = -1;
		String code;
		if ((code = arg0.toUpperCase()).equals("EN")) {
			result = 0;
		} else if (code.equals("FR")) {
			result = 1;
		} else if (code.equals("DE")) {
			result = 2;
		} else if (code.equals("ES")) {
			result = 3;
		} else if (code.equals("IT")) {
			result = 4;
		}
		return result;
	}

	/**
	 * Applies UNITYFORCELANGUAGE only when it names a known code and returns whether languageIndex
	 * was set; textIdBase is not updated here, so loadLanguage must follow.
	 */
	public static boolean applyForcedLanguage() {
		String value;
		if ((value = MathUtil.getProperty("UNITYFORCELANGUAGE", null)) != null) {
			int language;
			if ((language = languageFromCode(value)) == -1) {
				return false;
			}
			languageIndex = language;
			return true;
		}
		return false;
	}

	/**
	 * Collects garbage and stops sound before swapping; 0 reuses the StateController singleton, 1
	 * to 4 build new screens, and any other value keeps the current screen but still hands it to
	 * the canvas.
	 */
	public static void switchScreen(int newState) {
		collectGarbage();
		gameMode = newState;
		stopSounds();
		switch (newState) {
		case 0:
			currentScreen = StateController.getInstance();
			break;
		case 1:
			currentScreen = new RunnerScreen();
			break;
		case 2:
			currentScreen = new ShotGameCanvas();
			break;
		case 3:
			currentScreen = new Track();
			break;
		case 4:
			currentScreen = new RaceView();
			break;
		default:
			break;
		}
		WinterGames.canvas.activeScreen = currentScreen;
	}

	/**
	 * Writes both numbers as two digits, "NN-NN", using only the last two digits of each; example:
	 * 7 and 12 give "07-12". Needs room for five characters plus the terminator, or nothing is
	 * written.
	 */
	public static void formatPair(int arg0, int arg1, int arg2) {
		int i = MathUtil.textOffset(112, arg0);
		int j = MathUtil.textOffset(112, (arg0 + 1)) - i - 1;
		if (j < 5) {
			return;
		}
		textBuffer[i++] = (byte) (48 + arg1 / 10 % 10);
		textBuffer[i++] = (byte) (48 + arg1 % 10);
		textBuffer[i++] = (byte) '-';
		textBuffer[i++] = (byte) (48 + arg2 / 10 % 10);
		textBuffer[i++] = (byte) (48 + arg2 % 10);
		textBuffer[i++] = (byte) 0;
	}

	/** Writes a tenths value as "(rank) 12.3m"; returns the length or 0 if it does not fit. */
	public static int formatNumber(int arg0, int arg1, int arg2, int arg3, boolean arg4) {
		// arg1 offsets into text arg0, and l counts the characters: 3 for a digit, the point and
		// the tenth, one more each for hundreds and thousands, 4 for a rank prefix and 1 for the
		// unit. Example: 123 with rank 2 and unit gives "(2) 12.3m", length 9.
		int j = MathUtil.textOffset(112, arg0) + arg1;
		int k = 0;
		int l = 3;
		if (arg2 >= 1000)
			l = 5;
		else if (arg2 >= 100)
			l = 4;
		if (arg3 > 0)
			l += 4;
		if (arg4)
			l++;
		if (MathUtil.textOffset(112, (arg0 + 1)) - 1 - j < l)
			return 0;
		if (arg3 > 0) {
			textBuffer[j + k] = (byte) '(';
			k++;
			// The rank is written as one digit, so it must be 1 to 9.
			textBuffer[j + k] = (byte) (48 + arg3);
			k++;
			textBuffer[j + k] = (byte) ')';
			k++;
			textBuffer[j + k] = (byte) ' ';
			k++;
		}
		if (arg2 >= 1000) {
			textBuffer[j + k] = (byte) (48 + arg2 / 1000 % 10);
			k++;
		}
		if (arg2 >= 100) {
			textBuffer[j + k] = (byte) (48 + arg2 / 100 % 10);
			k++;
		}
		textBuffer[j + k] = (byte) (48 + arg2 / 10 % 10);
		k++;
		textBuffer[j + k] = (byte) '.';
		k++;
		textBuffer[j + k] = (byte) (48 + arg2 % 10);
		k++;
		if (arg4) {
			textBuffer[j + k] = (byte) 'm';
			k++;
		}
		textBuffer[j + k] = (byte) 0;

		return l;
	}

	/**
	 * Copies arg0 into text arg1 as single bytes, cut to fit before the terminator; null writes an
	 * empty text.
	 */
	public static void putText(String arg0, int arg1) {
		int length = MathUtil.textOffset(112, arg1);
		int j = 0;
		int k = 0;

		if (null != arg0)
			j = Math.min(arg0.length(), MathUtil.textOffset(112, (arg1 + 1)) - length - 1);

		for (k = 0; k < j; k++)
			textBuffer[length + k] = (byte) arg0.charAt(k);

		textBuffer[length + k] = (byte) 0;
	}

	/**
	 * @param arg0
	 */
	public static void releaseSection(int arg0) {
		// Walks section arg0 of table 0 until nextSectionEntry gives -1, releasing the sprite
		// whose id is the textBuffer byte at each positive position.
		int i = 0;

		for (MathUtil.beginSection(0, arg0); -1 != i;) {
			i = MathUtil.nextSectionEntry(0, arg0);
			if (i > 0)
				MathUtil.releaseSprite(textBuffer[i]);
		}

		GameScreen.collectGarbage();
	}

	/**
	 * @param arg0
	 * @param arg1
	 */
	public static void setScore(int arg0, int arg1) {
		// Replaces the current player's score with arg0 but adds arg1 to the running total and
		// keeps it in lastDelta.
		playerScores[currentPlayer - 1] = arg0;
		lastDelta = arg1;
		totalScores[currentPlayer - 1] += arg1;
	}

	/**
	 * @param arg0
	 * @param arg1
	 * @param arg2
	 */
	public static void setResult(int arg0, int arg1, int arg2) {
		setScore(arg0, arg2);
		secondScores[currentPlayer - 1] = arg1;
	}

	/**
	 * @param arg0 time in milliseconds
	 * @param arg1 text id
	 * @param arg2 whether to prefix a sign
	 */
	public static void formatClock(int arg0, int arg1, boolean arg2) {
		// The sign byte is written before the room check, so it stays even when the clock does not
		// fit; the clock needs seven characters plus the terminator, and times above 599999 are
		// clamped before abs.
		int i = MathUtil.textOffset(112, arg1);
		int j = 0;

		if (arg2)
			textBuffer[i + j++] = (byte) (arg0 < 0 ? 45 : 43);

		if (MathUtil.textOffset(112, (arg1 + 1)) - i - j - 1 < 7)
			return;

		writeClock(i + j, Math.abs(arg0 > 599999 ? 599999 : arg0));
	}

	/**
	 * @param arg0
	 * @param arg1
	 */
	public static void writeClock(int arg0, int arg1) {
		// Writes "M:SS:HH" with one minute digit and hundredths last; example: 83450 ms gives
		// "1:23:45".
		textBuffer[arg0++] = (byte) (48 + arg1 / 60000 % 10);
		textBuffer[arg0++] = (byte) ':';
		textBuffer[arg0++] = (byte) (48 + arg1 / 10000 % 6);
		textBuffer[arg0++] = (byte) (48 + arg1 / 1000 % 10);
		textBuffer[arg0++] = (byte) ':';
		textBuffer[arg0++] = (byte) (48 + arg1 / 100 % 10);
		textBuffer[arg0++] = (byte) (48 + arg1 / 10 % 10);
		textBuffer[arg0] = (byte) 0;
	}

	/**
	 * With arg3 set the bars slide in: arg4 out of ave is the progress, capped at ave. Example: a
	 * 20-pixel bar at half progress is drawn from y -10, so half of it shows.
	 */
	public static void paintTopBar(Graphics arg0, int arg1, int arg2, boolean arg3, int arg4, int ave) {
		int i = topBar.height;
		int j = topBar.height / 2 + 1;
		int k = 0;

		if (arg4 > ave)
			arg4 = ave;
		if (arg3 && arg4 < ave)
			i = i * arg4 / ave;

		topBar.setPosition(0, i - topBar.height);
		topBar.paint(arg0);

		// arg1 -1 hides the clock; otherwise it is formatted into text 194 and drawn, sliding in
		// from the left while animating.
		if (arg1 != -1) {
			MathUtil.setFont(0);
			int l = MathUtil.textOffset(112, 194);
			// Measured once from a zero time so the gauge starts at a fixed x.
			if (titleWidth == 0) {
				formatClock(0, 194, false);
				titleWidth = MathUtil.textWidth(l) + 10;
			}
			formatClock(arg1, 194, false);
			int m = MathUtil.fontHeight(0);
			int n = 5;
			if (arg3) {
				int i1 = MathUtil.textWidth(l) + 5;
				if (arg4 < ave)
					n = 5 - i1 + i1 * arg4 / ave;
			}
			MathUtil.drawText(arg0, l, n, j - m / 2 + 1,
					20);
			k = titleWidth;
		}

		// The player's icon rests 5 pixels from the right edge and slides in from beyond that edge
		// while animating.
		ArrowSprite ui_obj = playerIcon();

		int m = screenWidth - 5 - ui_obj.width;
		if (arg3) {
			int n = screenWidth - m;
			m += n;
			if (arg4 < ave)
				n = n * arg4 / ave;
			m -= n;
		}
		ui_obj.setPosition( m, j - ui_obj.height / 2 - 1);
		ui_obj.paint(arg0);

		// The gauge fills the space between the clock and the icon and is drawn only for arg2 from
		// 0 to 100.
		m = screenWidth - 10 - ui_obj.width;
		if (arg2 >= 0 && arg2 <= 100)
			drawGauge(arg0, k, i - (topBar.height + 7) / 2,
					m - k, 7, arg2);
	}

	/**
	 * Slides up with the same progress rule as the top bar; anchored right when soft keys are
	 * swapped, otherwise left and one pixel higher.
	 */
	public static void paintBottomBar(Graphics arg0, boolean arg1, int arg2, int arg3) {
		int i = bottomBar.height;
		if (arg1 && arg2 < arg3) {
			i = i * arg2 / arg3;
		}
		if (softKeysSwapped) {
			bottomBar.setPosition(screenWidth - bottomBar.width, screenHeight - i);
			bottomBar.paint(arg0);
			return;
		}
		i++;
		bottomBar.setPosition(0, screenHeight - i);
		bottomBar.paint(arg0);
	}

	/** Bar filled to arg5 percent, shading from red to yellow to green. */
	public static void drawGauge(Graphics arg0, int arg1, int arg2, int arg3,
			int arg4, int arg5) {
		// Clamps to 0..100. Green rises to 255 at 75 percent; red stays 255 until 75 percent, then
		// falls to 128 at 100. Example: 50 percent gives red 255, green 170.
		int percent = arg5 > 0 ? arg5 < 100 ? arg5 : 100 : 0;
		arg0.setColor(bgColor);
		arg0.fillRect(arg1, arg2, arg3, arg4);
		int green = percent > 75 ? 255 : 255 * percent / 75;
		arg0.setColor(percent < 75 ? 255 : 255 - 127 * (percent - 75) / 25, green, 0);
		// Gauges wider than tall fill from the left; taller ones fill upward from the bottom.
		int fillWidth = arg3 >= arg4 ? arg3 * percent / 100 : arg3;
		int fillHeight = arg3 < arg4 ? arg4 * percent / 100 : arg4;
		arg0.fillRect(arg1, arg2 - fillHeight + arg4, fillWidth, fillHeight);
		arg0.setColor(lineColor);
		arg0.drawRect(arg1, arg2, arg3, arg4);
	}

	public static void drawCheckers(Graphics arg0, int arg1, int arg2, int arg3,
			int arg4) {
		// Splits the width into eighths with a margin k on the left and an end block on the right
		// (one pixel wider for odd widths), and the height into thirds; the middle third inverts
		// the colours of the columns above it. Example: width 40, height 12 gives 5-pixel columns,
		// 5-pixel ends and 4-pixel rows.
		int i = arg3 / 8;
		int j = arg4 / 3;
		int k = (arg3 - i * 6) / 2;
		int l = k;
		if (arg3 % 2 != 0)
			l = k + 1;
		arg0.setColor(bgColor);
		arg0.fillRect(arg1 + k, arg2, i, arg4);
		arg0.fillRect(arg1 + k + i * 2, arg2, i, arg4);
		arg0.fillRect(arg1 + k + i * 4, arg2, i, arg4);
		arg0.fillRect(arg1 + k + i * 6, arg2, l, arg4);
		arg0.setColor(lineColor);
		arg0.fillRect(arg1, arg2, k, arg4);
		arg0.fillRect(arg1 + k + i * 1, arg2, i, arg4);
		arg0.fillRect(arg1 + k + i * 3, arg2, i, arg4);
		arg0.fillRect(arg1 + k + i * 5, arg2, i, arg4);
		arg0.fillRect(arg1, arg2 + j, arg3, j);
		arg0.setColor(bgColor);
		arg0.fillRect(arg1, arg2 + j, k, j);
		arg0.fillRect(arg1 + k + i * 1, arg2 + j, i, j);
		arg0.fillRect(arg1 + k + i * 3, arg2 + j, i, j);
		arg0.fillRect(arg1 + k + i * 5, arg2 + j, i, j);
	}

	/** Five interlocking rings in colorA..colorE. */
	public static void drawRings(Graphics arg0, int arg1, int arg2, int arg3, int arg4, boolean arg5) {
		// arg5 clears the area with bgColor first.
		if (arg5) {
			arg0.setColor(bgColor);
			arg0.fillRect(arg1, arg2, arg3, arg4);
		}
		// Rings are a third of the width wide and two thirds of the height tall; three sit along
		// the top at left, middle and right, two lower between them.
		int ringWidth = arg3 / 3 - 1;
		int halfWidth = ringWidth / 2;
		int ringHeight = arg4 * 2 / 3 - 1;
		arg0.setColor(colorA);
		arg0.drawArc(arg1, arg2, ringWidth, ringHeight, 0, 360);
		arg0.setColor(colorB);
		arg0.drawArc(arg1 + arg3 / 3 - halfWidth - 1, arg2 + arg4 - ringHeight - 1, ringWidth, ringHeight, 0, 360);
		arg0.setColor(colorC);
		arg0.drawArc(arg1 + arg3 / 2 - halfWidth - 1, arg2, ringWidth, ringHeight, 0, 360);
		arg0.setColor(colorD);
		arg0.drawArc(arg1 + arg3 * 2 / 3 - halfWidth - 1, arg2 + arg4 - ringHeight - 1, ringWidth, ringHeight, 0, 360);
		arg0.setColor(colorE);
		arg0.drawArc(arg1 + arg3 - ringWidth - 1, arg2, ringWidth, ringHeight, 0, 360);
	}

	/** Box centred on (arg1, arg2) holding one or two text lines. */
	public static void drawDialog(Graphics arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
		// A missing first line (id 0 or below) is replaced by the second; with neither, nothing is
		// drawn.
		if (arg3 <= 0) {
			if (arg4 <= 0) {
				return;
			}
			arg3 = arg4;
			arg4 = 0;
		}
		int border = lineColor;
		boolean framed;
		int fill;
		int font;
		// Style 0 draws a panelFill box without a frame in font 0; any other style draws a bgColor
		// box framed in panelFill with font 1.
		if (arg5 == 0) {
			framed = false;
			fill = panelFill;
			font = 0;
		} else {
			framed = true;
			border = panelFill;
			fill = bgColor;
			font = 1;
		}
		MathUtil.setFont(font);
		int firstText = MathUtil.textOffset(112, arg3);
		// Height is one line plus 6 pixels, plus one more line and 1 pixel for a second line;
		// width is the wider line plus 10.
		int height = MathUtil.fontHeight(font) + 10 - 4;
		int firstWidth = MathUtil.textWidth(firstText);
		int secondWidth = 0;
		int secondText = 0;
		if (arg4 > 0) {
			secondText = MathUtil.textOffset(112, arg4);
			height += MathUtil.fontHeight(font) + 5 - 4;
			secondWidth = MathUtil.textWidth(secondText);
		}
		int width = Math.max(firstWidth, secondWidth) + 10;
		int left = arg1 - width / 2;
		int top = arg2 - height / 2;
		arg0.setColor(fill);
		arg0.fillRect(left, top, width, height);
		if (framed) {
			arg0.setColor(border);
			arg0.drawRect(left, top, width, height);
		}
		MathUtil.drawText(arg0, firstText, arg1 - firstWidth / 2, top + 5, 20);
		if (arg4 > 0) {
			MathUtil.drawText(arg0, secondText, arg1 - secondWidth / 2, top + MathUtil.fontHeight(font) + 10 - 4, 20);
		}
	}

	/**
	 * @param timerId
	 * @param delta
	 */
	public static void startTimer(int timerId, int delta) {
		// Counts down: isTimerExpired turns true once delta ms have passed, and timerElapsed gives
		// -delta until the first check.
		timerDeltas[timerId] = -delta;
		timerStarts[timerId] = nowMillis() + delta;
	}

	public static void resetTimer(int timerId) {
		timerDeltas[timerId] = 0;
		timerStarts[timerId] = nowMillis();
	}

	/**
	 * Also stores the signed time since the start for timerElapsed, so callers must check before
	 * reading it.
	 */
	public static boolean isTimerExpired(int timerId) {
		timerDeltas[timerId] = nowMillis() - timerStarts[timerId];
		return timerDeltas[timerId] >= 0;
	}

	public static int nowMillis() {
		// Drops the sign bit so the clock stays non-negative; it wraps to 0 after
		// Integer.MAX_VALUE ms.
		return (int) (MathUtil.millis & Integer.MAX_VALUE);
	}

	public static int timerElapsed(int timerId) {
		return timerDeltas[timerId];
	}

	/**
	 * saveTimers and restoreTimers work in pairs around a pause, as setPaused and onBack use them.
	 */
	public static void saveTimers() {
		for( int i = 0; i < 5; i++ ) {
			timerSaved[i] = nowMillis() - timerStarts[i];
		}
	}

	public static void restoreTimers() {
		for (int i = 0; i < 5; i++)
			timerStarts[i] = nowMillis() - timerSaved[i];
	}

	/** Sine of an angle in 1/sinStep degrees, interpolated between table entries. */
	public final int sine(int arg0) {
		// Interpolates between whole degrees. Example with sinStep 10: 305 lies between 30 and 31
		// degrees, giving 5000 + 5 * 150 / 10 = 5075.
		int i = arg0 / sinStep;
		int j = i + 1;
		int k = sinLookup(i);
		int l = sinLookup(j);
		return mapRange(i * sinStep, arg0, j * sinStep, k, l);
	}

	public final int cosine(int arg0) {
		return sine(arg0 + 90 * sinStep);
	}

	/**
	 * Takes whole degrees and returns sine times 10000, folding the normalized angle into 0 to 90
	 * by quadrant. Example: 120 gives sinTable[60] = 8660, and -150 gives -sinTable[30] = -5000.
	 */
	public final int sinLookup(int arg0) {
		int angle;
		if ((angle = normalizeAngle(arg0)) <= -90) {
			return -sinTable[angle + 180];
		}
		if (angle <= 0) {
			return -sinTable[-angle];
		}
		if (angle <= 90) {
			return sinTable[angle];
		}
		return sinTable[180 - angle];
	}

	public final int cosAt(int arg0) {
		return sinLookup(arg0 + 90);
	}

	/**
	 * Same folding for tangent, with the sign flipped in the second and fourth quadrants. Example:
	 * 120 gives -17321; at 90 it returns the last table entry.
	 */
	private int tan(int arg0) {
		int angle;
		if ((angle = normalizeAngle(arg0)) <= -90) {
			return angleTable[angle + 180];
		}
		if (angle <= 0) {
			return -angleTable[-angle];
		}
		if (angle <= 90) {
			return angleTable[angle];
		}
		return -angleTable[180 - angle];
	}

	/** Arc tangent in degrees of a tangent scaled by 10000. */
	public static int atan(int arg0) {
		// Values at or beyond the last table entry saturate at 90 or -90.
		boolean positive = arg0 >= 0;
		int abs;
		if ((abs = Math.abs(arg0)) >= angleTable[90]) {
			if (positive) {
				return 90;
			}
			return -90;
		}
		int low = 0;
		int high = 90;
		// Binary search narrows low and high around abs until they are adjacent, then picks the
		// nearer degree. Example: 5000 lies between 4877 (26) and 5095 (27) and is nearer 27.
		while (high - low >= 2) {
			int mid = low + high >> 1;
			if (abs > angleTable[mid]) {
				low = mid;
			} else {
				high = mid;
			}
		}
		int result;
		if (angleTable[high] - abs < abs - angleTable[low]) {
			result = high;
		} else {
			result = low;
		}
		if (positive) {
			return result;
		}
		return -result;
	}

	/** Arc tangent in tenths of a degree of a tangent scaled by 10000, interpolated like sine. */
	public static int angleForSlope(int arg0) {
		// Finds the largest degree whose entry is not above abs, capped at 89, then interpolates
		// tenths. Example: 5000 gives degree 26 and 260 + 123 * 10 / 218 = 265.
		int abs = Math.min(Math.abs(arg0), angleTable[90]);
		int degree = 0;
		while (degree < 89 && angleTable[degree + 1] <= abs) {
			degree++;
		}
		int result = mapRange(angleTable[degree], abs, angleTable[degree + 1], degree * 10, degree * 10 + 10);
		return arg0 < 0 ? -result : result;
	}

	/**
	 * Angle from (arg0, arg1) to (arg2, arg3) in whole degrees with y growing downward, so a
	 * target straight above gives 90 and straight below 270. Example: (0,0) to (10,-10) gives 45.
	 */
	public final int angleBetween(int arg0, int arg1, int arg2, int arg3) {
		if (arg0 == arg2) {
			if (arg1 > arg3) {
				return 90;
			}
			return 270;
		}
		if (arg1 == arg3) {
			if (arg0 < arg2) {
				return 0;
			}
			return 180;
		}
		int angle = atan(-(arg1 - arg3) * 10000 / (arg0 - arg2));
		// Targets above the start land in 0 to 180; targets below land in 180 to 360.
		if (-arg1 < -arg3) {
			if (arg0 <= arg2) {
				return angle;
			}
			return 180 + angle;
		}
		if (arg0 < arg2) {
			return 360 + angle;
		}
		return 180 + angle;
	}

	/** Maps an angle to (-180, 180]. */
	private static int normalizeAngle(int arg0) {
		// Example: 540 becomes 180, -540 becomes 180, and 190 becomes -170.
		int turns = Math.abs(arg0 / 360);
		int angle;
		if (arg0 >= 0) {
			if ((angle = arg0 - turns * 360) > 180) {
				angle -= 360;
			}
		} else if ((angle = arg0 + turns * 360) <= -180) {
			angle += 360;
		}
		return angle;
	}

	/**
	 * Steps arg0 by arg2 into the range arg1 to arg1 + arg2, adding arg2 at least once; arg2 must
	 * be positive or the loops never end. Example with arg1 10 and arg2 4: 5 gives 13, 6 gives 10,
	 * 12 gives 12.
	 */
	public static int wrapIndex(int arg0, int arg1, int arg2) {
		for (; arg0 > arg1; arg0 -= arg2) {}
		while ((arg0 += arg2) < arg1) {}
		return arg0;
	}

	/** Fits a tilted camera so that two reference points land at the given screen rows. */
	public final void setupProjection(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {
		// Scales are size ratios times 100; screen rows relative to offsetY divided by them give
		// world heights, and focalLength divided by them gives depths, from which the tilt angle
		// follows. Both distances divide by the angle's sine, so the angle must not be 0.
		// focalScale and focalOffset are then fitted so depths arg6 and arg8 map onto those
		// distances, and the camera position is corrected along the tilt.
		focalLength = arg0;
		int farScale = arg3 * 100 / arg7;
		int nearScale = arg1 * 100 / arg5;
		int farY = (arg4 - offsetY) * 10000 / farScale;
		int nearY = (arg2 - offsetY) * 10000 / nearScale;
		int farDepth = focalLength * 10000 / farScale;
		int angle = atan((farY - nearY) * 100 / ((focalLength * 10000 / nearScale - farDepth) / 100));
		int farDistance = farY * 10000 / -sinLookup(angle);
		int nearDistance;
		focalScale = ((nearDistance = nearY * 10000 / -sinLookup(angle)) - farDistance) * 10 / (arg6 - arg8);
		focalOffset = (nearDistance * 10 - focalScale * arg6) / unitScale;
		camX = 0;
		camY = (0 - farDepth * sinLookup(angle) - Math.abs(farY) * cosAt(angle)) / 1000000;
		camZ = farDistance / 100 - (farDepth * cosAt(angle) - Math.abs(farY) * sinLookup(angle)) / 1000000;
		int shiftY = cosAt(angle) * (-camY * cosAt(angle) + camZ * sinLookup(angle)) / 10000;
		int shiftZ = -shiftY * tan(angle) / 10000;
		camY += shiftY / 10000;
		camZ += shiftZ / 10000;
		// Mode 1 reads only rotA and rotB, so the other rotation fields are left as they were.
		rotA = sinLookup(angle) * (1 << fixedShift) / 10000;
		rotB = cosAt(angle) * (1 << fixedShift) / 10000;
		pp_proj = 1;
	}

	/**
	 * Uses yaw, pitch and roll as the x, y and z of a look direction, not as angles: straight
	 * along +z needs no rotation (mode 3), zero y gives a turn only (mode 2), zero x a tilt only
	 * (mode 1), otherwise both (mode 0). Example: x 3, z 4 shift to 12 and 16 with length 20, so
	 * rotE = -2457 and rotF = 3276.
	 */
	public final void setupCamera3(int x, int y, int z, int yaw, int pitch, int roll) {
		focalScale = unitScale;
		focalOffset = 0;
		camX = x;
		camY = y;
		camZ = z;
		if (yaw == 0 && pitch == 0 && roll > 0) {
			pp_proj = 3;
			return;
		}
		if (pitch == 0) {
			// Shifting by shiftBits before the square root keeps more precision for small
			// direction components.
			int dx = yaw << shiftBits;
			int dz = roll << shiftBits;
			int length = MathUtil.sqrt(dx * dx + dz * dz);
			rotE = -(dx << fixedShift) / length;
			rotF = (dz << fixedShift) / length;
			pp_proj = 2;
			return;
		}
		if (yaw == 0) {
			int dy = pitch << shiftBits;
			int dz = roll << shiftBits;
			int length = MathUtil.sqrt(dy * dy + dz * dz);
			rotA = (dy << fixedShift) / length;
			rotB = (dz << fixedShift) / length;
			pp_proj = 1;
			return;
		}
		int dx = yaw << shiftBits;
		int dy = pitch << shiftBits;
		int dz = roll << shiftBits;
		int flat = MathUtil.sqrt(dx * dx + dz * dz);
		rotE = -(dx << fixedShift) / flat;
		rotF = (dz << fixedShift) / flat;
		int full = MathUtil.sqrt(dy * dy + flat * flat);
		rotA = (dy << fixedShift) / full;
		rotB = (flat << fixedShift) / full;
		rotG = rotE * rotA >> fixedShift;
		rotH = rotE * rotB >> fixedShift;
		rotC = rotF * rotA >> fixedShift;
		rotD = rotF * rotB >> fixedShift;
		pp_proj = 0;
	}

	public final void setupCamera4(int x, int y, int z, int yaw, int pitch, int roll, int yaw2) {
		focalScale = unitScale;
		focalOffset = 0;
		camX = x;
		camY = y;
		camZ = z;
		// Like setupCamera3, but the turn comes from yaw and pitch and the tilt from roll and yaw2
		// as separate pairs; mode 3 needs yaw and roll zero and pitch or yaw2 positive.
		if (yaw == 0 && roll == 0 && (pitch > 0 || yaw2 > 0)) {
			pp_proj = 3;
			return;
		}
		if (roll == 0) {
			int dx = yaw << shiftBits;
			int dz = pitch << shiftBits;
			int length = MathUtil.sqrt(dx * dx + dz * dz);
			rotE = -(dx << fixedShift) / length;
			rotF = (dz << fixedShift) / length;
			pp_proj = 2;
			return;
		}
		if (yaw == 0) {
			int dy = roll << shiftBits;
			int dz = yaw2 << shiftBits;
			int length = MathUtil.sqrt(dy * dy + dz * dz);
			rotA = (dy << fixedShift) / length;
			rotB = (dz << fixedShift) / length;
			pp_proj = 1;
			return;
		}
		int dx = yaw << shiftBits;
		int dz = pitch << shiftBits;
		int dy = roll << shiftBits;
		int dw = yaw2 << shiftBits;
		int flat = MathUtil.sqrt(dx * dx + dz * dz);
		rotE = -(dx << fixedShift) / flat;
		rotF = (dz << fixedShift) / flat;
		int tilt = MathUtil.sqrt(dy * dy + dw * dw);
		rotA = (dy << fixedShift) / tilt;
		rotB = (dw << fixedShift) / tilt;
		rotG = rotE * rotA >> fixedShift;
		rotH = rotE * rotB >> fixedShift;
		rotC = rotF * rotA >> fixedShift;
		rotD = rotF * rotB >> fixedShift;
		pp_proj = 0;
	}

	public static void setFocal(int length) {
		focalLength = length;
	}

	/** Projects a world point into slot index of the screen coordinate arrays. */
	public final void projectPoint(int index, int col_x, int col_y, int col_z) {
		int x;
		int y;
		int z;

		// Depth is remapped before the mode switch, so setupProjection's fit applies in every
		// mode.
		col_z = col_z * focalScale / unitScale + focalOffset;
		switch (pp_proj) {
		case 1:
			// Subtraction binds tighter than the shift, so the difference is raised by scaleShift;
			// in the rotated lines the shift is by fixedShift - scaleShift, leaving every mode at
			// the same scale.
			x = col_x - camX << scaleShift;
			y = (col_y - camY) * rotB + (-col_z + camZ) * rotA >> fixedShift
					- scaleShift;
			z = (col_y - camY) * rotA + (col_z - camZ) * rotB >> fixedShift
					- scaleShift;
			break;
		case 2:
			x = (col_x - camX) * rotF + (col_z - camZ) * rotE >> fixedShift
					- scaleShift;
			y = col_y - camY << scaleShift;
			z = (-col_x + camX) * rotE + (col_z - camZ) * rotF >> fixedShift
					- scaleShift;
			break;
		case 3:
			x = col_x - camX << scaleShift;
			y = col_y - camY << scaleShift;
			z = col_z - camZ << scaleShift;
			break;
		default:
			x = (col_x - camX) * rotF + (col_z - camZ) * rotE >> fixedShift
					- scaleShift;
			y = (col_x - camX) * rotG + (col_y - camY) * rotB
					+ (-col_z + camZ) * rotC >> fixedShift
					- scaleShift;
			z = (-col_x + camX) * rotH + (col_y - camY) * rotA
					+ (col_z - camZ) * rotD >> fixedShift
					- scaleShift;
			break;
		}

		// Screen offset is coordinate times factor shifted right by fixedShift + shiftBits, which
		// works out to offset * focalLength / depth. Example in mode 3 with focal 200, x offset 50
		// and depth 500: factor 51, and 6400 * 51 >> 14 = 19 pixels from offsetX.
		screenZs[index] = perspective(z);
		screenXs[index] = (x * screenZs[index] >> fixedShift + shiftBits)
				+ offsetX;

		screenYs[index] = (y * screenZs[index] >> fixedShift + shiftBits)
				+ offsetY;
	}

	/**
	 * Depth is clamped to 5 units after scaling, so points at or behind the camera never divide by
	 * zero and get the largest factor instead.
	 */
	private int perspective(int z) {
		if( z < 5 << scaleShift ) { z = 5 << scaleShift; }

		return ( focalLength << fixedShift + shiftBits ) / z;
	}

	public static int getScreenX(int index) {
		return screenXs[index];
	}

	public static int getScreenY(int index) {
		return screenYs[index];
	}

	public final int getScale(int index) {
		return screenZs[index] >> shiftBits - 2;
	}

	/**
	 * The second argument acts as lightness and the third as saturation: with the third at 0 the
	 * result is grey from the second alone. Hue is wrapped into 0..360 and the others clamped to
	 * 0..100. Example: hue 0, 50, 100 gives red 255, green 0, blue 0.
	 */
	public final int hslToRgb(int hue, int sat, int lum) {
		while( hue > 360 ) { hue -= 360; }
		while( hue < 0 ) { hue += 360; }
		if( sat < 0 ) {
			sat = 0;
		} else {
			if( sat > 100 ) { sat = 100; }
		}
		if( lum < 0 ) {
			lum = 0;
		} else {
			if( lum > 100 ) { lum = 100; }
		}
		int blue;
		int green;
		int red;
		if( lum == 0 ) {
			int grey = sat * 255 / 100;
			blue = grey;
			green = grey;
			red = grey;
		} else {
			// high and low bound every channel, and the three channels read the hue shifted by
			// +120, 0 and -120.
			int high = sat <= 50 ? sat * ( 100 + lum ) / 100 :
			sat + lum - sat * lum / 100;
			int low = 2 * sat - high;
			red = hueToChannel(low, high, hue + 120);
			green = hueToChannel(low, high, hue);
			blue = hueToChannel(low, high, hue - 120);
		}
		return ( red << 8 | green & 0xff ) << 8 | blue & 0xff;
	}

	/**
	 * Rises from light1 to light2 over 0 to 60, holds light2 until 180, falls back to light1 by
	 * 240 and stays there; the percent is then scaled to 0..255.
	 */
	private static int hueToChannel(int light1, int light2, int hue) {
		if( hue > 360 ) {
			hue -= 360;
		} else {
			if( hue < 0 ) { hue += 360; }
		}
		int value;
		if( hue < 60 ) {
			value = light1 + ( light2 - light1 ) * hue / 60;
		} else if( hue < 180 ) {
			value = light2;
		} else if( hue < 240 ) {
			value = light1 + ( light2 - light1 ) * ( 240 - hue ) / 60;
		} else {
			value = light1;
		}
		if( value < 0 ) { value = 0; }
		return value * 255 / 100;
	}

	/**
	 * Restarts the player with 7 and loads seven sounds; an exception stops the loading, leaving
	 * the remaining ids at their previous values.
	 */
	public final void initSounds() {
		if (soundPresent) {
			collectGarbage();
			try {
				loadSounds(7);
				winSoundId = SoundPlayer.load(soundWinData, 1, 1, true);
				backSoundId = SoundPlayer.load(soundBackData, 1, 1, true);
				startSoundId = SoundPlayer.load(soundStartData, 1, 1, true);
				musicSoundId = SoundPlayer.load(soundMusicData, 1, 1, true);
				moveSoundId = SoundPlayer.load(soundMoveData, 1, 1, true);
				beepSoundId = SoundPlayer.load(soundBeepData, 1, 1, true);
				selectSoundId = SoundPlayer.load(soundSelectData, 1, 1, true);
			} catch (Exception localException) {
			}
			collectGarbage();
		}
	}

	private static void loadSounds(int arg0) {
		if (soundPresent) {
			try {
				lastSoundId = noSlot;
				SoundPlayer.release();
				SoundPlayer.start(arg0);
			} catch (Exception localException) {
			}
		}
	}

	public static void playSound(int arg0, boolean arg1) {
		if (soundPresent) {
			// Effects follow soundOn and music (arg1 true) follows musicOn; negative ids are
			// skipped. Any playing sound is stopped first, then music plays with 1 and effects
			// with 0 as second argument, and the id is kept for stopSounds.
			boolean bool = ((soundOn ) && ( !arg1 )) || (musicOn ) && (arg1 );
			try {
				if (bool) {
					if( arg0 >= 0 ) {
						SoundPlayer.stop();
						if (arg1) {
							SoundPlayer.play(arg0, 1);
						} else {
							SoundPlayer.play(arg0, 0);
						}
						lastSoundId = arg0;
					}
				}
			} catch (Exception localException) {
			}
		}
	}

	/**
	 * Stops only the last started sound id.
	 */
	public static void stopSounds() {
		if (soundPresent) {
			try {
				if (lastSoundId != noSlot) {
					SoundPlayer.stop(lastSoundId);
				}
			} catch (Exception localException) {
			}
		}
	}

	/**
	 * Linear map of arg1 from the range arg0..arg2 onto arg3..arg4; arg0 and arg2 must differ.
	 * Example: mapRange(0, 5, 10, 100, 200) = 150.
	 */
	public static int mapRange(int arg0, int arg1, int arg2, int arg3, int arg4) {
		return arg3 + (arg1 - arg0) * (arg4 - arg3) / (arg2 - arg0);
	}
}
