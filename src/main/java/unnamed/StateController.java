/*
 * Drives the game's menu and flow screens as a state machine keyed by the integer from
 * MathUtil.getState(). onKeyEvent turns a pressed key into an action for the current state, often
 * by looking up the item id at selectedIndex, and then moves selectedIndex through the active item
 * list. tick runs each frame: it rebuilds the widget tree when MathUtil.isStateNew() holds, and
 * otherwise advances loading, saving and intro work one step at a time. renderScreen paints the
 * background, cursors, bars and bubbles, then the widget tree. Many flows pass through state 21,
 * which saves what nextState selects, or state 20, which blanks the screen; both then switch to
 * returnState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A single instance is shared through getInstance. Input, per-frame logic and painting all read
 * and write the same fields, so a state's handler in onKeyEvent, its builder called from tick and
 * its drawing branch in renderScreen have to agree on which widgets and item arrays are live.
 */
public final class StateController extends GameScreen {

    /**
     * Created on the first getInstance call. Its constructor loads the data pack, so that first
     * call also does resource work.
     */
    private static StateController instance;
    /**
     * Position in introSequence for the intro pages of states 2 and 3 and for the exit sequence of
     * state 4. buildExitSequence sets it to -1 so the first page is shown only once pack section 0
     * is loaded.
     */
    private int menuIndex = 0;
    /**
     * Image ids for the intro page sprites, shown in order every three seconds. A -1 entry would
     * show a page with no sprite; buildIntroPage and tick both check for it.
     */
    private static final int[] introSequence = {35, 36};
    /**
     * Wrapped line offsets per language, indexed by languageIndex. This array and the next one
     * stay null until prepareTexts runs in load step 6, so the about and confirm screens can only
     * be built after startup loading.
     */
    private int[][] aboutLines = null;
    private int[][] newTournamentLines = null;
    /**
     * Indexed [language][message group 0..5][line]. buildPlayerRank picks the group from the new
     * rank: group 0 for first place, 1 for second and third, 2 up to 15, 3 up to 30, 4 beyond
     * that, and 5 for no rank.
     */
    private int[][][] rankMessages = null;
    /**
     * Built in load step 4 for every language, not just the current one, so the intro page can
     * show the lines right after a language change without more wrapping.
     */
    private int[][] copyrightLines = null;
    /**
     * Holds two counters that never run at once. In state 3 it is the startup load step (0 to 9),
     * and renderScreen draws it as a ninths-of-the-width bar. In state 10 it counts loading ticks
     * for the level progress bar.
     */
    private int stepCounter = 0;
    /**
     * Not final, because loadStep removes id 28 in single-language builds and ids 29 and 30 when
     * there is no sound. Handlers therefore compare optionItems[selectedIndex] with an id rather
     * than relying on a fixed position.
     */
    public static int[] optionItems = {29, 30, 32, 28, 27, 26};
    /**
     * Also the level ids offered in state 11. Choosing one copies the id into currentLevel before
     * the table screen opens.
     */
    public static int[] scoreCategories = {41, 43, 44, 186};
    public static int[] mainMenuItems = {16, 17, 18, 19, 20, 23};
    public static final int[] playMenuItems = {35, 37, 36, 38};
    /**
     * Points to playMenuItems or to a copy without id 37. buildPlayMenu reassigns it each time
     * state 8 is entered, and onKeyEvent reads it to map selectedIndex to an action.
     */
    public static int[] currentItems = playMenuItems;
    public static final int[] instructionItems = {198, 41, 42, 43, 44};
    /**
     * Text ids for the rank, name and score cells of each table row, ten rows of three. The middle
     * column equals 71 plus the row index, which buildStandings and buildEventResults rely on when
     * they write names to 71 + i.
     */
    public static final int[][] slotOffsets = {{61, 71, 81}, {62, 72, 82}, {63, 73, 83}, {64, 74, 84}, {65, 75, 85},
            {66, 76, 86}, {67, 77, 87}, {68, 78, 88}, {69, 79, 89}, {70, 80, 90}};
    /**
     * Set by input handlers when something visible changed. tick lays the tree out again while it
     * is set, some builders refresh from it, and renderScreen clears it after every paint.
     */
    public boolean needsRepaint;
    /**
     * Becomes true once buildLoadingScreen sees the level pack loaded. Until then a key in state
     * 10 can only back out; afterwards any key starts the round.
     */
    public boolean roundDone;
    /**
     * When false, finishRound skips the saving screen and the score table shows soft key 12
     * instead of 13. Most states that begin a fresh round set it back to true.
     */
    public boolean saveResult;
    /**
     * True while a setup flow is running (name, flag, language, instructions before play). False
     * when the same screens are opened from the options or instructions menus, so their back and
     * confirm keys return to states 7 or 24 instead of moving on.
     */
    public boolean canContinue;
    /**
     * One-shot guard. A builder sets it before doing work that must not repeat if the same state
     * is entered again, for example after a pause, and the key handler that leaves the state
     * clears it. buildSavingScreen also uses it to split its work over ticks.
     */
    public boolean busy;
    /**
     * Tells buildSavingScreen what to write: 0 saves options, 2 saves the language, 1 only saves
     * the game when tournamentMode holds, and any other value is a level id whose high score table
     * is saved.
     */
    public int nextState;
    /**
     * Player indexes sorted by sortRanking, best first. Sized for the four players that
     * playerCount can reach.
     */
    public int[] order;
    /**
     * Fifteen decoration sprites that are recycled. A sprite whose y is at or below screenHeight
     * counts as free.
     */
    public ArrowSprite[] bubbles;
    public boolean hasBubbles;
    /**
     * Counts 0 to 6 and wraps, so a free sprite is respawned on only one of every seven bubble
     * updates.
     */
    public int bubbleTimer;
    /**
     * Flips on every bubble update, so sprite frames alternate on every second update.
     */
    public boolean bubbleDirection;
    /**
     * Divisor of the state 10 progress bar: the pack's load step count plus one, so it is never
     * zero once loading starts.
     */
    public int roundCount;
    public boolean singleLanguage;
    /**
     * Set when an option, name, flag or other saved setting changes. Leaving the options menu with
     * it set goes through the saving screen first.
     */
    public boolean dirty;
    /**
     * Makes the first key on the text input screen wipe the suggested name, so typing replaces it
     * instead of appending to it.
     */
    private boolean firstEdit;
    /**
     * Counts presses of key 16 on the rank screen while debugMode is on. At 2, the next key may
     * jump to a fixed rank.
     */
    public int pressCount;
    /**
     * Set in load step 4. Until then a pause does not redirect to the resume screen and
     * buildResumeScreen builds nothing.
     */
    private boolean hasDialog;
    /**
     * Set in load step 1. The storage error screen shows its message only when this is set;
     * otherwise it ends the MIDlet right away.
     */
    private boolean hasRecord;
    /**
     * These widget references point into the tree built for the current state. clearScreen nulls
     * them all whenever a new tree is made, so each one is valid only for the screen that set it.
     */
    public ListWidget listWidget;
    public Widget topLabel;
    public Widget screenRoot;
    public Widget focusedNode;
    public Widget bottomButton;
    public Widget softKey;
    /**
     * Height of the intro page root, nine tenths of the screen. The tenth below it stays free for
     * the startup progress bar that renderScreen draws in state 3.
     */
    public static int barHeight;
    /**
     * Ok-style prompt shown on the last intro page. tick opens it, a key press in state 3 sets
     * dialogConfirmed, and onPause(false) drops all three values.
     */
    public static Widget dialogRoot = null;
    public static boolean dialogShown = false;
    public static boolean dialogConfirmed = false;

    /**
     * Lazy singleton accessor. The first call also runs initResources through the constructor.
     */
    public static StateController getInstance() {
        if (instance == null) {
            instance = new StateController();
        }
        return instance;
    }

    /**
     * Gives every flag its starting value before the shared resources are loaded.
     */
    private StateController() {
        needsRepaint = false;
        roundDone = false;
        saveResult = true;
        canContinue = true;
        busy = false;
        order = new int[4];
        bubbles = new ArrowSprite[15];
        hasBubbles = false;
        bubbleTimer = 0;
        bubbleDirection = false;
        roundCount = 0;
        dirty = false;
        firstEdit = true;
        pressCount = 0;
        hasDialog = false;
        hasRecord = false;
        initResources();
    }

    /**
     * Loads pack 0 from the data file once, takes its bytes as the shared text buffer that every
     * text offset points into, and records the screen size and centre. It then seeds the random
     * source from the clock and enters state 1, the first loading state.
     */
    private static void initResources() {
        MathUtil.initPacks(1);
        if (!MathUtil.isPackLoaded(0)) {
            MathUtil.loadPack(0, "/data.bin");
        }
        textBuffer = MathUtil.getPackData(0);
        screenWidth = MathUtil.getScreenWidth();
        screenHeight = MathUtil.getScreenHeight();
        offsetX = screenWidth / 2;
        offsetY = screenHeight / 2;
        // For example, a 320 pixel high screen gives a bar height of 320 * 9 / 10 = 288, leaving
        // 32 pixels for the load bar.
        barHeight = screenHeight * 9 / 10;
        MathUtil.random.setSeed(nowMillis());
        MathUtil.setState(1);
    }

    /**
     * Called with true on pause and false on resume. A resume drops any half-shown intro dialog
     * and restores the saved timers. A pause moves the game to the resume screen, state 39, once
     * load step 4 has set hasDialog.
     */
    public final void onPause(boolean paused) {
        if (!paused) {
            dialogConfirmed = false;
            dialogShown = false;
            dialogRoot = null;
        }
        // Set in both branches so the next frame repaints the whole screen.
        needsRepaint = true;
        if (!paused) {
            restoreTimers();
            return;
        }
        // States 39 and 4 are excluded so that lastMenu never becomes the resume screen itself,
        // and so the exit sequence is not interrupted.
        if (MathUtil.getState() != 39 && MathUtil.getState() != 4 && hasDialog) {
            lastMenu = MathUtil.getState();
            MathUtil.setState(39);
        }
    }

    /**
     * Ignores key releases and any key arriving before MathUtil.isReady(). The per-state switch
     * below may rewrite key or change state, and the shared navigation code at the end then uses
     * the possibly rewritten key.
     */
    public final void onKeyEvent(int key, boolean pressed) {
        if (pressed && MathUtil.isReady()) {
            int screenId = MathUtil.getState();
            // Swap soft keys if needed
            if (softKeysSwapped) {
                // After this swap, handlers test only 2097152 for their confirm action and 4194304
                // for their back action, whichever physical soft key produced them.
                if (key == 4194304) {
                    key = 2097152;
                } else if (key == 2097152) {
                    key = 4194304;
                }
            }

            // DPAD adjustments
            if (key == 512 && screenId != 15 && screenId != 35) {
                key = 2097152;
            }
            if (key == 65536 && screenId != 10) {
                key = 2097152;
            }

            // A one-element list starting with -1 means the state has no focusable list:
            // navigation then wraps to the same index and no focus update happens.
            int[] items = {-1}; // Default item set

            // The label lets the nested switches in states 7 and 8 leave the state switch directly
            // and skip the toggle and counter code that follows them.
            keySwitch:
            switch (MathUtil.getState()) {
                case 3:
                    if (dialogShown) {
                        dialogConfirmed = true;
                    }
                    break;
                case 5:
                    items = mainMenuItems;
                    if (key == 2097152) {
                        // Actions are chosen by the item id at selectedIndex, not by position, so
                        // the list can be reordered without changing this switch.
                        switch (mainMenuItems[selectedIndex]) {
                            case 16:
                                MathUtil.setState(8);
                                break;
                            case 17:
                                tournamentMode = false;
                                MathUtil.setState(11);
                                break;
                            case 18:
                                MathUtil.setState(24);
                                break;
                            case 19:
                                dirty = false;
                                MathUtil.setState(7);
                                break;
                            case 20:
                                MathUtil.setState(25);
                                break;
                            case 23:
                                // State 6 sends a cancelled exit back to returnState, so the main
                                // menu records itself here.
                                returnState = 5;
                                MathUtil.setState(6);
                                break;
                            default:
                                break;
                        }
                    }
                    if (key == 4194304) {
                        busy = false;
                        returnState = 5;
                        MathUtil.setState(6);
                    }
                    break;
                case 6:
                    items = menuRowIds;
                    if (key == 2097152) {
                        // Only the row whose id is 5 confirms. Any other row is turned into the
                        // back key, so the check below handles both cases.
                        if (menuRowIds[selectedIndex] == 5) {
                            startExit();
                        } else {
                            key = 4194304;
                        }
                    }
                    if (key == 4194304) {
                        MathUtil.setState(returnState);
                    }
                    break;
                case 7: {
                    // Keys 256 and 1024 skip the inner switch and fall through to the toggle code
                    // below. Key 2097152 first tries the submenu ids and then also reaches the
                    // toggles.
                    items = optionItems;
                    switch (key) {
                        case 256:
                        case 1024:
                            break;
                        case 2097152:
                            // Submenus entered from here see canContinue false, so their keys
                            // return to state 7 instead of moving on through the setup flow.
                            canContinue = false;
                            currentPlayer = 1;
                            switch (optionItems[selectedIndex]) {
                                case 26:
                                    MathUtil.setState(15);
                                    break;
                                case 27:
                                    MathUtil.setState(14);
                                    break;
                                case 28:
                                    MathUtil.setState(16);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4194304:
                            // nextState 0 makes the saving screen store the options and then go to
                            // returnState 5, the main menu. With no changes the menu is left
                            // directly.
                            nextState = 0;
                            returnState = 5;
                            if (dirty) {
                                MathUtil.setState(21);
                                break keySwitch;
                            }
                            MathUtil.setState(returnState);
                            break keySwitch;
                        default:
                            break keySwitch;
                    }
                    // Keys 256, 1024 and 2097152 all flip the highlighted on/off option. Ids 26 to
                    // 28 reached with 2097152 have already changed state and do not match these
                    // ids.
                    if (items[selectedIndex] == 30) {
                        musicOn = !musicOn;
                        if (soundPresent) {
                            if (musicOn) {
                                playSound(musicSoundId, true);
                            } else {
                                stopSounds();
                            }
                        }
                        // Switches the cell's text between ids 189 and 190 to match the new flag,
                        // refreshes the tree and marks the options as needing a save.
                        itemCells[selectedIndex].setTextId(112, musicOn ? 189 : 190);
                        screenRoot.refresh();
                        dirty = true;
                        break;
                    }
                    if (items[selectedIndex] == 29) {
                        soundOn = !soundOn;
                        itemCells[selectedIndex].setTextId(112, soundOn ? 189 : 190);
                        screenRoot.refresh();
                        dirty = true;
                        break;
                    }
                    if (items[selectedIndex] == 32) {
                        hintsEnabled = !hintsEnabled;
                        itemCells[selectedIndex].setTextId(112, hintsEnabled ? 189 : 190);
                        screenRoot.refresh();
                        dirty = true;
                    }
                    break;
                }
                case 8: {
                    items = currentItems;
                    // Key 256 leaves the adjust block with step still -1, while 1024 and 2097152
                    // reach step = 1. So on the player count item, 256 decreases the count and the
                    // other two increase it.
                    int step = -1;
                    adjust: {
                        switch (key) {
                            case 256:
                                break adjust;
                            case 1024:
                                break;
                            case 2097152:
                                switch (currentItems[selectedIndex]) {
                                    case 35:
                                        tournamentMode = false;
                                        MathUtil.setState(9);
                                        break;
                                    case 36:
                                        // If the loaded level is anything but 186, ask for
                                        // confirmation in state 26 before discarding it; otherwise
                                        // start at once.
                                        loadLastEvent();
                                        if (currentLevel != 186) {
                                            MathUtil.setState(26);
                                            break;
                                        }
                                        startNewGame();
                                        break;
                                    case 37:
                                        // Continues only when loadLastEvent leaves a level other
                                        // than 186. Players still waiting for this level go to
                                        // loading (state 10); otherwise the next level is set up.
                                        loadLastEvent();
                                        if (currentLevel != 186) {
                                            needsRepaint = true;
                                            loadGame();
                                            tournamentMode = true;
                                            if (playerCount > currentPlayer) {
                                                MathUtil.setState(10);
                                            } else {
                                                MathUtil.setState(nextRoundState());
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4194304:
                                currentPlayer = 1;
                                MathUtil.setState(5);
                                break keySwitch;
                            default:
                                break keySwitch;
                        }
                        step = 1;
                    }
                    if (items[selectedIndex] == 38) {
                        playerCount += step;
                        // Wraps the count within 1..4. For example, 4 + 1 = 5 becomes 1, and 1 - 1
                        // = 0 becomes 4.
                        playerCount = playerCount > 4 ? 1 : playerCount < 1 ? 4 : playerCount;
                        // Overwrites the single byte of text 192 in place with the digit. This
                        // works only because the count is always one digit.
                        textBuffer[MathUtil.textOffset(112, 192)] = (byte) String.valueOf(playerCount).charAt(0);
                        needsRepaint = true;
                    }
                    break;
                }
                case 9:
                    items = levelIds;
                    if (key == 4194304) {
                        MathUtil.setState(8);
                    }
                    if (key == 2097152) {
                        // levelIds order matches selectedIndex, which buildEventChoice also uses
                        // as the level icon frame.
                        lastLevel = levelIds[selectedIndex];
                        currentLevel = lastLevel;
                        currentPlayer = 1;
                        if (currentLevel == 42) {
                            pickOpponent();
                        }
                        // Several players go through advanceRound to name entry. A single player
                        // sees the instructions first if they are due, then loading.
                        if (playerCount > 1) {
                            advanceRound();
                            break;
                        }
                        if (instructionsDue(false)) {
                            canContinue = true;
                            MathUtil.setState(23);
                            break;
                        }
                        MathUtil.setState(10);
                    }
                    break;
                case 10:
                    // Before loading finishes, back returns to the menu it came from and frees the
                    // level's pack section. getLevelIndex() is used 1-based here, hence the - 1.
                    if (key == 4194304 && !roundDone) {
                        busy = false;
                        if (tournamentMode) {
                            MathUtil.setState(8);
                        } else {
                            MathUtil.setState(9);
                        }
                        releaseSection(levelPacks[getLevelIndex() - 1]);
                        break;
                    }
                    // Once loading is done any key starts play: several players go to the
                    // next-player screen, while one player goes through blank state 20 to state
                    // 13, or to 27 when the level is 42.
                    if (roundDone) {
                        busy = false;
                        pausedFlag = false;
                        if (playerCount > 1) {
                            MathUtil.setState(19);
                            break;
                        }
                        returnState = 13;
                        if (lastLevel == 42) {
                            returnState = 27;
                        }
                        resetRoundState();
                        MathUtil.setState(20);
                    }
                    break;
                case 11:
                    items = scoreCategories;
                    if (key == 4194304) {
                        MathUtil.setState(5);
                        break;
                    }
                    if (key == 2097152) {
                        currentLevel = items[selectedIndex];
                        MathUtil.setState(12);
                    }
                    break;
                case 12: {
                    int count;
                    // With entries, the list becomes one slot per page of five so that up and down
                    // wrap across pages. For example, 12 entries give 12 / 5 + 1 = 3 pages. With
                    // no entries the default one-slot list stays.
                    if ((count = entryCount) > 0) {
                        (items = new int[count % 5 == 0 ? count / 5 : count / 5 + 1])[0] = -1;
                    }
                    if (key == 4194304) {
                        busy = false;
                        MathUtil.setState(11);
                    }
                    break;
                }
                case 13: {
                    // Pages of three entries, or a single page when there are at most five. For
                    // example, 10 entries give 10 / 3 + 1 = 4 pages, and selectedIndex is the page
                    // shown.
                    int count;
                    (items = new int[(count = entryCount) <= 5 ? 1 : count % 3 == 0 ? count / 3 : count / 3 + 1])[0] = -1;
                    if (debugMode) {
                        // Two presses of key 16 followed by a digit key jump to a fixed rank
                        if (pressCount == 2) {
                            // Any key outside the listed ones leaves rank equal to newRank and
                            // resets the sequence. A changed rank rebuilds this screen through
                            // state 20 with busy set, so buildPlayerRank shows the new rank
                            // without inserting the score again.
                            int rank = newRank;
                            switch (key) {
                                case 32:
                                    rank = 0;
                                    break;
                                case 64:
                                    rank = 31;
                                    break;
                                case 128:
                                    rank = 20;
                                    break;
                                case 256:
                                    rank = 5;
                                    break;
                                case 512:
                                    rank = 3;
                                    break;
                                case 1024:
                                    rank = 2;
                                    break;
                                case 2048:
                                    rank = 1;
                                    break;
                                default:
                                    break;
                            }
                            if (rank != newRank) {
                                newRank = rank;
                                busy = true;
                                returnState = 13;
                                MathUtil.setState(20);
                            } else {
                                pressCount = 0;
                            }
                        } else if (key == 16) {
                            pressCount++;
                        } else {
                            pressCount = 0;
                        }
                    }
                    // While a jump sequence is armed, confirm is reserved for it and does not
                    // leave the screen.
                    if (pressCount != 2 && key == 2097152) {
                        busy = false;
                        if (playerCount > 1) {
                            if (tournamentMode) {
                                returnState = 22;
                            } else {
                                returnState = 19;
                            }
                            // With several players the table for this level is saved first, and
                            // then the game moves to the summary (22) or the next player (19).
                            nextState = currentLevel;
                            MathUtil.setState(21);
                            break;
                        }
                        // A single tournament player frees the level pack here. finishRound then
                        // decides where to go and whether to save.
                        if (tournamentMode && currentLevel != 186) {
                            releaseSection(levelPacks[getLevelIndex() - 1]);
                        }
                        saveResult = true;
                        finishRound();
                    }
                    break;
                }
                case 14:
                    // Row labels come from entry 0 of the language's layout and flag frames from
                    // entry 1. A row with no frame entry selects frame 0.
                    items = optionLayouts[languageIndex][0];
                    // Back goes to name entry when several players are set up, or to options when
                    // opened from there. A single player in the setup flow has no back action.
                    if (key == 4194304 && playerCount > 1) {
                        MathUtil.setState(15);
                        break;
                    }
                    if (key == 4194304 && !canContinue) {
                        MathUtil.setState(7);
                        break;
                    }
                    if (key == 2097152) {
                        int frame = 0;
                        if (selectedIndex < optionLayouts[languageIndex][1].length) {
                            frame = optionLayouts[languageIndex][1][selectedIndex];
                        }
                        if (playerIcon().currentFrame != frame) {
                            dirty = true;
                            playerIcon().currentFrame = frame;
                        }
                        // On the very first run, choosing a flag saves the options and lands on
                        // the main menu.
                        if (firstRun) {
                            returnState = 5;
                            nextState = 0;
                            MathUtil.setState(21);
                            break;
                        }
                        if (canContinue) {
                            advanceRound();
                            break;
                        }
                        MathUtil.setState(7);
                    }
                    break;
                case 15:
                    if (key == 4194304) {
                        // Opened from options, back returns there. With several players, back from
                        // the first names returns to the event or play menu, and from later
                        // players to the previous player's flag screen.
                        if (!canContinue) {
                            MathUtil.setState(7);
                            break;
                        }
                        if (playerCount > 1) {
                            if (currentPlayer <= 2) {
                                if (tournamentMode) {
                                    MathUtil.setState(8);
                                    break;
                                }
                                MathUtil.setState(9);
                                break;
                            }
                            currentPlayer--;
                            MathUtil.setState(14);
                        }
                        break;
                    }
                    if (key == 2097152) {
                        String name;
                        // An empty name is refused: confirm does nothing until at least one
                        // character is present.
                        if ((name = MathUtil.getText(MathUtil.textOffset(112, 208))).length() >= 1) {
                            if (currentPlayer == 1) {
                                // debugMode is recomputed from player one's name on every confirm,
                                // so renaming that player clears it again.
                                debugMode = name.equals("Admj");
                            }
                            playerNames[currentPlayer - 1] = name;
                            dirty = true;
                            if (canContinue) {
                                MathUtil.setState(14);
                                break;
                            }
                            MathUtil.setState(7);
                        }
                        break;
                    }
                    // The first key wipes the suggested name by making its first byte 0, the
                    // string terminator in the text buffer. Later keys go straight to the list
                    // widget.
                    if (firstEdit) {
                        firstEdit = false;
                        textBuffer[MathUtil.textOffset(112, 208)] = 0;
                        screenRoot.refresh();
                    }
                    listWidget.setKey(key);
                    needsRepaint = true;
                    break;
                case 16:
                    items = languageIds;
                    if (key == 2097152) {
                        // After a language change the saving screen returns here, either to name
                        // entry during setup or to options otherwise.
                        if (canContinue) {
                            returnState = 15;
                        } else {
                            returnState = 7;
                        }
                        // Choosing a different language loads it at once and saves it through
                        // state 21 with nextState 2. Choosing the current one just moves on.
                        if (languageIndex != selectedIndex) {
                            nextState = 2;
                            languageIndex = selectedIndex;
                            loadLanguage();
                            MathUtil.setState(21);
                        } else {
                            MathUtil.setState(returnState);
                        }
                    }
                    if (key == 4194304 && !canContinue) {
                        MathUtil.setState(7);
                    }
                    break;
                case 17:
                    if (key == 2097152) {
                        busy = false;
                        // In tournament play the standings come next; otherwise the replay menu.
                        if (tournamentMode) {
                            MathUtil.setState(38);
                            break;
                        }
                        MathUtil.setState(18);
                    }
                    break;
                case 18:
                    items = menuRowIds;
                    if (key == 2097152) {
                        // Row id 5 replays the same level. Several players restart from
                        // currentPlayer 0, which the next-player screen raises to 1 before showing
                        // anyone.
                        if (menuRowIds[selectedIndex] == 5) {
                            if (playerCount > 1) {
                                currentPlayer = 0;
                                MathUtil.setState(19);
                                break;
                            }
                            returnState = 13;
                            if (lastLevel == 42) {
                                returnState = 27;
                            }
                            resetRoundState();
                            MathUtil.setState(20);
                            break;
                        }
                        // Any other row frees the level pack and returns to the play menu.
                        releaseSection(levelPacks[getLevelIndex() - 1]);
                        MathUtil.setState(8);
                    }
                    break;
                case 19:
                    if (key == 2097152) {
                        busy = false;
                        returnState = 13;
                        if (lastLevel == 42) {
                            returnState = 27;
                        }
                        // The state is set before resetRoundState, which only switches the game
                        // screen and clears the current player's score, so state 20 still leads on
                        // to returnState.
                        MathUtil.setState(20);
                        resetRoundState();
                    }
                    break;
                case 22:
                    // Back is possible only for a single player or before the last player, and it
                    // abandons the level for the play menu.
                    if (key == 4194304 && (playerCount == 1 || currentPlayer < playerCount)) {
                        releaseSection(levelPacks[getLevelIndex() - 1]);
                        busy = false;
                        MathUtil.setState(8);
                    }
                    if (key == 2097152) {
                        busy = false;
                        if (playerCount > 1) {
                            MathUtil.setState(19);
                            break;
                        }
                        // A single player moves on to the next level, or to the final rank screen
                        // after the last one.
                        MathUtil.setState(nextRoundState());
                    }
                    break;
                case 23:
                    items = eventTexts[languageIndex][getLevelIndex()];
                    // Confirm during setup marks the instructions as read, which saves the level
                    // flags, and then loads the level.
                    if (key == 2097152 && canContinue) {
                        instructionsDue(true);
                        MathUtil.setState(10);
                        break;
                    }
                    if (key == 4194304 && !canContinue) {
                        MathUtil.setState(24);
                        break;
                    }
                    if (key == 4194304 && canContinue && !tournamentMode) {
                        MathUtil.setState(9);
                        break;
                    }
                    if (key == 4194304 && canContinue && tournamentMode) {
                        MathUtil.setState(8);
                    }
                    break;
                case 24:
                    items = instructionItems;
                    returnState = 24;
                    // Back on this screen always returns to the main menu. Confirm opens the
                    // instructions for the chosen id, with 198 standing in for level 186.
                    if (key == 4194304) {
                        MathUtil.setState(5);
                    }
                    if (key == 2097152) {
                        // Instructions opened from this menu are read-only, so their keys return
                        // here instead of starting play.
                        canContinue = false;
                        currentLevel = instructionItems[selectedIndex];
                        if (currentLevel == 198) {
                            currentLevel = 186;
                        }
                        MathUtil.setState(23);
                    }
                    break;
                case 25:
                    items = aboutLines[languageIndex];
                    if (key == 4194304) {
                        MathUtil.setState(5);
                    }
                    break;
                case 26:
                    items = menuRowIds;
                    if (key == 2097152) {
                        // Row id 5 confirms a new tournament. Any other row is treated as back to
                        // the play menu.
                        if (menuRowIds[selectedIndex] == 5) {
                            startNewGame();
                        } else {
                            key = 4194304;
                        }
                    }
                    if (key == 4194304) {
                        MathUtil.setState(8);
                    }
                    break;
                case 27:
                    if (key == 2097152) {
                        busy = false;
                        // Several tournament players save the game (nextState 1) and continue to
                        // the summary. Several players outside a tournament go to the next player.
                        // One player finishes through finishRound.
                        if (playerCount > 1) {
                            if (tournamentMode) {
                                returnState = 22;
                                nextState = 1;
                                MathUtil.setState(21);
                                break;
                            }
                            MathUtil.setState(19);
                            break;
                        }
                        finishRound();
                        break;
                    }
                    // Back in a tournament saves the game and returns to the play menu.
                    if (key == 4194304 && tournamentMode) {
                        busy = false;
                        returnState = 8;
                        nextState = 1;
                        MathUtil.setState(21);
                    }
                    break;
                case 38:
                    // returnState doubles as a flag here: it stays 0 when no key applies. Back is
                    // allowed only while levels remain.
                    returnState = 0;
                    if (key == 4194304 && getLevelIndex() < levelIds.length) {
                        returnState = 8;
                    }
                    if (key == 2097152) {
                        // nextRoundState also moves currentLevel to the next level. That is why
                        // the index test below sees the level that follows.
                        returnState = nextRoundState();
                    }
                    if (returnState != 0) {
                        busy = false;
                        // When getLevelIndex() returns 0, every player's total is copied in and
                        // inserted into the high score table in turn. The table is then saved for
                        // currentLevel, and returnState from above is used after saving.
                        if (getLevelIndex() == 0) {
                            playerScores[0] = totalScores[0];
                            playerScores[1] = totalScores[1];
                            playerScores[2] = totalScores[2];
                            playerScores[3] = totalScores[3];
                            loadScoreTable();
                            currentPlayer = 1;
                            while (currentPlayer <= playerCount) {
                                insertScore();
                                currentPlayer++;
                            }
                            nextState = currentLevel;
                            MathUtil.setState(21);
                            break;
                        }
                        MathUtil.setState(returnState);
                    }
                    break;
                case 39:
                    if (key == 2097152) {
                        // onPause(false) drops any intro dialog and restores timers before going
                        // back to the state that was showing when the pause happened.
                        onPause(false);
                        MathUtil.setState(lastMenu);
                        collectGarbage();
                    }
                    break;
                case 40:
                    if (key == 2097152) {
                        MathUtil.getMidlet().notifyDestroyed();
                    }
                    break;
                default:
                    break;
            }

            // Navigate through menu items
            int next = selectedIndex;
            if (key == 64) { // Up
                next = selectedIndex <= 0 ? items.length - 1 : selectedIndex - 1;
            } else if (key == 4096) { // Down
                next = selectedIndex >= items.length - 1 ? 0 : selectedIndex + 1;
            }

            // If the selected index changed
            if (next != selectedIndex) {
                // States 23 and 25 scroll a four-line text window. Only single steps are accepted,
                // and only while at least four lines remain below the new top, so wrap-around
                // jumps are ignored.
                if (MathUtil.getState() == 23 || MathUtil.getState() == 25) {
                    if (Math.abs(next - selectedIndex) == 1 && next <= items.length - 4) {
                        selectedIndex = next;
                        updateScroll(items);
                        screenRoot.refresh();
                    }
                } else if (MathUtil.getState() == 13 || MathUtil.getState() == 12) {
                    selectedIndex = next;
                    refreshSlots();
                    screenRoot.refresh();
                } else if (items[0] != -1) {
                    int prev = selectedIndex;
                    selectedIndex = next;
                    updateItemFocus(screenRoot, items, prev);
                    screenRoot.refresh();
                }

                // Set whenever the index would move, even when a scroll step was rejected, so the
                // frame is painted again anyway.
                needsRepaint = true;
            }
        }
    }

    /**
     * Pointer input goes to handleDpad on every screen except text input, state 15.
     */
    public final void onPointerEvent(int x, int y) {
        if (MathUtil.getState() != 15) {
            handleDpad(x, y);
        }
    }

    /**
     * Runs once per frame and always returns true. The selected index is reset before the state's
     * builder runs, so builders that choose their own starting index, such as the language and
     * flag screens, overwrite it.
     */
    public final boolean tick() {
        int screenId = MathUtil.getState();
        if (MathUtil.isStateNew()) {
            selectedIndex = 0;
        }
        switch (screenId) {
            case 1:
                // The first tick requests three pack sections; busy stops the requests from
                // repeating. The splash moves on once section 0 is in and the game is not paused.
                if (!busy) {
                    busy = true;
                    MathUtil.openPack(0);
                    MathUtil.requestLoad(0, 0);
                    MathUtil.requestLoad(0, 3);
                    MathUtil.requestLoad(0, 6);
                }
                if (!pausedFlag && MathUtil.isLoaded(0, 0)) {
                    busy = false;
                    startTimer(0, 3000);
                    MathUtil.setState(2);
                }
                break;
            case 2:
                // Each intro page stays at least three seconds and waits for section 3.
                if (MathUtil.isStateNew()) {
                    menuIndex = 0;
                    buildIntroPage();
                    startTimer(0, 3000);
                }
                if (!pausedFlag && MathUtil.isLoaded(0, 3) && isTimerExpired(0)) {
                    busy = false;
                    MathUtil.setState(3);
                }
                break;
            case 3:
                // Re-entry with lastMenu set, as after a pause, only rebuilds the page. Otherwise
                // one load step runs per frame, except while paused or while the intro dialog
                // waits for a key.
                if (MathUtil.isStateNew() && lastMenu != 0) {
                    lastMenu = 0;
                    buildIntroPage();
                } else if (!pausedFlag && !dialogShown) {
                    loadStep();
                }
                // Leaves the intro only when every page has been shown, all nine load steps are
                // done, the page timer has run out and no resume is pending. A first run goes to
                // language choice, or straight to name entry when only one language exists.
                if (!resumePending && menuIndex >= introSequence.length - 1 && stepCounter >= 9 && isTimerExpired(0)) {
                    busy = false;
                    if (firstRun) {
                        if (!singleLanguage) {
                            MathUtil.setState(16);
                        } else {
                            MathUtil.setState(15);
                        }
                    } else {
                        MathUtil.setState(5);
                    }
                }
                // Advances through the intro pages on the three-second timer. The last page gets
                // no new timer, so the exit test above can pass once it runs out.
                if (menuIndex < introSequence.length - 1 && isTimerExpired(0)) {
                    menuIndex++;
                    if (introSequence[menuIndex] != -1) {
                        buildIntroPage();
                    }
                    if (menuIndex != introSequence.length - 1) {
                        startTimer(0, 3000);
                    } else {
                        Widget.endGroup(focusItem);
                    }
                }
                if (menuIndex == introSequence.length - 1 && stepCounter > 4 && itemsB == null) {
                    if (!dialogShown) {
                        dialogShown = true;
                        dialogConfirmed = false;
                        dialogRoot = Widget.endGroup(focusItem);
                        makeButton(dialogRoot, 210, 1, 0);
                        screenRoot.refresh();
                    } else if (dialogConfirmed) {
                        dialogConfirmed = false;
                        dialogShown = false;
                        if (dialogRoot != null) {
                            dialogRoot.close();
                            dialogRoot = null;
                        }
                        if (introSequence[menuIndex] == -1) {
                            clearScreen();
                            screenRoot = Widget.createRoot(0, 0, screenWidth, barHeight);
                            focusItem = Widget.startGroup(screenRoot);
                            makeButton(focusItem, 137, 1, 0);
                        }
                        itemsB = new Widget[this.copyrightLines[languageIndex].length];
                        for (int i = 0; i < itemsB.length; i++) {
                            itemsB[i] = makeLineLabel(focusItem, this.copyrightLines[languageIndex][i], 1, 0);
                        }
                        screenRoot.refresh();
                        startTimer(0, 3000);
                    }
                }
                // A resume that was pending while the intro ran is turned into a pause here.
                // onPause(true) moves the game to state 39 because hasDialog is set by now.
                if (resumePending && hasDialog) {
                    resumePending = false;
                    onPause(true);
                    saveTimers();
                }
                break;
            case 4:
                buildExitSequence();
                break;
            case 5:
                buildMainMenu();
                break;
            case 6:
                buildExitConfirm();
                break;
            case 7:
                buildOptionsMenu();
                break;
            case 8:
                buildPlayMenu();
                break;
            case 9:
                buildEventChoice();
                break;
            case 10:
                buildLoadingScreen();
                break;
            case 11:
                buildScoreCategories();
                break;
            case 12:
                buildScoreTable();
                break;
            case 13:
                buildPlayerRank();
                break;
            case 14:
                buildCountryChoice();
                break;
            case 15:
                buildTextInput();
                break;
            case 16:
                buildLanguageChoice();
                break;
            case 17:
                buildEventResults();
                break;
            case 18:
                buildReplayScreen();
                break;
            case 19:
                buildNextPlayer();
                break;
            case 20:
                // Blank transition state: the tree is cleared every frame until
                // MathUtil.isReady(), then the game switches to returnState.
                clearScreen();
                if (MathUtil.isReady()) {
                    MathUtil.setState(returnState);
                }
                break;
            case 21:
                buildSavingScreen();
                break;
            case 22:
                buildEventSummary();
                break;
            case 23:
                buildInstructions();
                break;
            case 24:
                buildInstructionsMenu();
                break;
            case 25:
                buildAboutScreen();
                break;
            case 26:
                buildNewTournamentConfirm();
                break;
            case 27:
                buildCurlingResult();
                break;
            case 38:
                buildStandings();
                break;
            case 39:
                buildResumeScreen();
                break;
            case 40:
                buildStorageError();
                break;
            default:
                break;
        }

        // Layout runs once for a fresh tree and again after any change that asked for a repaint.
        if ((MathUtil.isStateNew() || needsRepaint) && screenRoot != null) {
            screenRoot.layout();
        }

        // The high score screens, states 12 and 13, show no bubbles; renderScreen skips them in
        // the same way.
        if (hasBubbles && screenId != 12 && screenId != 13) {
            updateBubbles();
        }

        // On a save error, dirty slots are flushed and saves deleted once. Entering state 40 stops
        // this from repeating.
        if (hasSaveError() && MathUtil.getState() != 40) {
            flushDirtySlots();
            deleteSaves();
            MathUtil.setState(40);
        }
        return true;
    }

    /**
     * Paints in layers: the background, the cursor for a single highlighted widget, list cursors,
     * bubbles, per-state decorations and finally the widget tree, so the tree's text lands on top
     * of everything.
     */
    public final void renderScreen(Graphics g) {
        int screenId;

        // From state 5 onwards the overlay sprite is the background once load step 5 has created
        // it. Earlier states use one solid fill, and later states without the sprite use another.
        if ((screenId = MathUtil.getState()) >= 5 && overlaySprite != null) {
            overlaySprite.paint(g);
        } else if (screenId < 5) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            g.setColor(3828910);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        Widget mainWidget = null;
        Sprite mainSprite = null;

        switch (screenId) {
            case 3: {
                // The startup bar sits in the strip below the intro root, shortened when the logo
                // reaches into it, and ends 9 pixels above the screen bottom. For example, 320 -
                // 288 = 32, minus 9 gives a 23 pixel strip starting at y 297.
                int padTop = screenHeight - barHeight;
                if (focusedNode != null && padTop > screenHeight - focusedNode.height()) {
                    padTop = screenHeight - focusedNode.height() - focusedNode.y;
                }
                padTop -= 9;
                int top = screenHeight - padTop;
                // Full width after nine load steps. For example, step 3 on a 240 pixel screen
                // gives 3 * 240 / 9 = 80.
                int barLen = stepCounter * screenWidth / 9;
                g.setColor(6662099);
                g.fillRect(0, top + 1, barLen + 1, padTop);
                g.setColor(0);
                g.drawLine(0, top + 1, screenWidth, top + 1);
                break;
            }
            case 10:
                if (itemsB != null) {
                    mainWidget = itemsB[0];
                    mainSprite = unselectedCursor;
                }
                break;
            case 13:
                selectedCursor.paint(g);
                break;
            case 15:
                mainWidget = listWidget;
                mainSprite = selectedCursor;
                break;
            default:
                break;
        }

        // Centres the cursor sprite on the widget. For example, a widget at y 100 that is 20 high
        // with a 10 high sprite puts the sprite at 100 + (20 - 10) / 2 = 105.
        if (mainWidget != null && mainWidget.visible) {
            mainSprite.visible = true;
            mainSprite.setPosition(0, mainWidget.y + (mainWidget.height() - mainSprite.height) / 2);
            mainSprite.paint(g);
        }

        // Control hover
        if (itemsA != null && screenId != 12 && screenId != 13 && screenId != 10) {
            selectedCursor.visible = true;
            for (int j = 0; j < itemsA.length; j++) {
                if (itemsA[j] != null && itemsA[j].visible) {
                    Sprite back;
                    if (selectedIndex == j) {
                        back = selectedCursor;
                    } else {
                        back = unselectedCursor;
                    }
                    back.setPosition(0, itemsA[j].y + itemsA[j].height() / 2 - back.height / 2);
                    back.paint(g);
                }
            }
        }

        if (hasBubbles && screenId != 12 && screenId != 13) {
            paintBubbles(g);
        }

        switch (screenId) {
            case 10:
                if (roundCount > 0 && topLabel != null) {
                    g.setColor(16777215);
                    g.fillRect(5, topLabel.y, screenWidth - 10, 8);
                    int barLen = screenWidth - 10;
                    if (stepCounter > 0) {
                        g.setColor(13566464);
                        // Filled width grows with stepCounter against roundCount. For example,
                        // with 230 pixels, roundCount 5 and stepCounter 3: 230 * 2 / 5 - 1 = 91.
                        g.fillRect(6, topLabel.y + 1, barLen * (stepCounter - 1) / roundCount - 1, 7);
                    }
                    g.setColor(0);
                    g.drawRect(5, topLabel.y, barLen, 8);
                }
                break;
            case 13:
                if (screenRoot != null) {
                    g.setColor(3894446);
                    g.fillRect(0, 0, screenWidth, topLabel.height());
                }
                break;
            case 14:
                g.setColor(6724044);
                // Frames the flag sprite with a two-pixel margin on every side.
                g.fillRoundRect(focusedNode.x - 2, focusedNode.y - 2, focusedNode.width() + 4, focusedNode.height() + 4, 4, 4);
                break;
            case 22:
                if (screenRoot != null && focusedNode != null) {
                    g.setColor(4019579);
                    int divY = focusedNode.y + focusedNode.height() / 2;
                    g.drawLine(4, divY, screenWidth - 4, divY);
                }
                break;
            case 23:
            case 25:
                if (topLabel != null) {
                    g.setColor(15595519);
                    // A band behind the scrolling text with five-pixel strips above and below it,
                    // sized from topLabel after layout.
                    g.fillRect(0, topLabel.y - 5, screenWidth, topLabel.height() + 10);
                    g.setColor(89498);
                    g.fillRect(0, topLabel.y - 10, screenWidth, 5);
                    g.fillRect(0, topLabel.y + topLabel.height() + 5, screenWidth, 5);
                }
                break;
            default:
                break;
        }

        if (screenRoot != null) {
            screenRoot.paint(g);
        }
        // Cleared only after the paint, so a change made during this frame's tick is drawn before
        // the flag resets.
        needsRepaint = false;
    }

    /**
     * Starts with the current language highlighted. tick has already reset selectedIndex before
     * this runs.
     */
    private void buildLanguageChoice() {
        if (MathUtil.isStateNew()) {
            selectedIndex = languageIndex;
            Widget root;
            makeButton(root = createScreen(), 28, 2, 3);
            Widget.endGroup(root);
            layoutItems(root, languageIds);
            addButtons(root, 7, canContinue ? 13 : 3);
        }
    }

    /**
     * The first tick only shows the message. The next tick sets busy and does the save selected by
     * nextState. The tick after that clears busy and switches to returnState, so the message is
     * painted before the save starts.
     */
    private void buildSavingScreen() {
        if (MathUtil.isStateNew()) {
            Widget root;
            Widget.endGroup(root = createScreen());
            makeButton(root, 171, 0, 1);
            Widget.endGroup(root);
            return;
        }
        if (!busy) {
            busy = true;
            switch (nextState) {
                case 0:
                    saveOptions();
                    return;
                case 2:
                    saveLanguage();
                    return;
                default:
                    if (tournamentMode) {
                        saveGame();
                    }
                    // nextState 1 stops after the game save; any other value is a level id whose
                    // high score table is written.
                    if (nextState != 1) {
                        saveHighScores(nextState);
                        return;
                    }
                    break;
            }
        } else {
            busy = false;
            MathUtil.setState(returnState);
        }
    }

    private void buildEventSummary() {
        if (MathUtil.isStateNew()) {
            Widget root;
            Widget.endGroup(root = createScreen());
            // Languages 108 and 112 are laid out right to left
            if (languageIds[languageIndex] != 108 && languageIds[languageIndex] != 112) {
                makeButton(root, 36, 2, 3);
                makeButton(root, 135, 2, 3);
            } else {
                makeButton(root, 135, 2, 3);
                makeButton(root, 36, 2, 3);
            }
            Widget.endGroup(root);
            // Fills text 194 with this player's result in the level's format, 195 with the last
            // change and 196 with the running total before the rows that show them are built.
            changeScoreText(194, playerScores[currentPlayer - 1], secondScores[currentPlayer - 1]);
            putText(String.valueOf(lastDelta), 195);
            putText(String.valueOf(totalScores[currentPlayer - 1]), 196);
            Widget scoreRow = Widget.addRow(root);
            if (languageIds[languageIndex] != 108 && languageIds[languageIndex] != 112) {
                makeButton(scoreRow, 204, 0, 1);
                makeButton(scoreRow, 135, 0, 1);
            } else {
                makeButton(scoreRow, 135, 0, 1);
                makeButton(scoreRow, 204, 0, 1);
            }
            Widget.endGroup(scoreRow);
            makeButton(scoreRow, 194, 0, 1);
            Widget recordRow = Widget.addRow(root);
            if (languageIds[languageIndex] != 108 && languageIds[languageIndex] != 112) {
                makeButton(recordRow, 204, 0, 1);
                makeButton(recordRow, 205, 0, 1);
            } else {
                makeButton(recordRow, 205, 0, 1);
                makeButton(recordRow, 204, 0, 1);
            }
            Widget.endGroup(recordRow);
            makeButton(recordRow, 195, 0, 1);
            focusedNode = Widget.endGroup(root);
            Widget totalRow = Widget.addRow(root);
            if (languageIds[languageIndex] != 108 && languageIds[languageIndex] != 112) {
                makeButton(totalRow, 186, 0, 1);
                makeButton(totalRow, 227, 0, 1);
            } else {
                makeButton(totalRow, 227, 0, 1);
                makeButton(totalRow, 186, 0, 1);
            }
            Widget.endGroup(totalRow);
            makeButton(totalRow, 196, 0, 1);
            // The last of several players gets soft key 13; everyone else gets 9.
            addButtons(root, 7, playerCount != 1 && currentPlayer >= playerCount ? 13 : 9);
        }
    }

    private void buildStandings() {
        if (MathUtil.isStateNew()) {
            // Totals are copied and sorted only once per visit, so a rebuild after a pause keeps
            // the same order. The key handler for state 38 clears busy.
            if (!busy) {
                busy = true;
                playerScores[0] = totalScores[0];
                playerScores[1] = totalScores[1];
                playerScores[2] = totalScores[2];
                playerScores[3] = totalScores[3];
                sortRanking(false);
            }
            Widget root;
            Widget.endGroup(root = createScreen());
            makeButton(root, 36, 2, 3);
            makeButton(root, 176, 2, 3);
            Widget.endGroup(root);
            Widget table;
            Widget tableGroup = Widget.startGroup(table = Widget.addRow(root));
            Widget.endGroup(table);
            Widget rankColumn = Widget.startGroup(table);
            Widget.endGroup(table);
            Widget flagColumn = Widget.startGroup(table);
            Widget.endGroup(table);
            Widget nameColumn = Widget.startGroup(table);
            Widget.endGroup(table);
            Widget scoreColumn = Widget.startGroup(table);
            // Every row is as tall as the tallest of the two fonts and the two images, so text,
            // flags and medals line up.
            int rowHeight = Math.max(Math.max(Math.max(MathUtil.fontHeight(0), MathUtil.fontHeight(1)),
                    MathUtil.getImage(4).getHeight()), MathUtil.getImage(24).getHeight());
            for (int i = 0; i < playerCount; i++) {
                putText(String.valueOf(i + 1), slotOffsets[i][0]);
                Widget rankLabel;
                (rankLabel = Widget.addLabel(rankColumn, slotOffsets[i][0])).setFontSlot(0);
                int rankGap = rowHeight - MathUtil.fontHeight(0);
                int rankHalf = rankGap / 2;
                // Splits the spare height around the label, giving the odd pixel to the top. For
                // example, row height 15 and font 10 leave 5: 3 above, 2 below.
                rankLabel.setPadding(0, 0, rankHalf * 2 == rankGap ? rankHalf : rankHalf + 1, rankHalf);
                int flagGap = rowHeight - playerFlags[order[i]].height;
                int flagHalf = flagGap / 2;
                Widget.addSprite(flagColumn, playerFlags[order[i]]).setPadding(0, 0, flagHalf * 2 == flagGap ? flagHalf : flagHalf + 1, flagHalf);
                putText(playerNames[order[i]], 71 + i);
                Widget nameLabel;
                (nameLabel = Widget.addLabel(nameColumn, 71 + i)).setFontSlot(0);
                int textGap = rowHeight - MathUtil.fontHeight(0);
                int textHalf = textGap / 2;
                int textTop = textHalf * 2 == textGap ? textHalf : textHalf + 1;
                nameLabel.setPadding(0, 0, textTop, textHalf);
                putText(String.valueOf(playerScores[order[i]]), slotOffsets[i][2]);
                Widget scoreLabel;
                (scoreLabel = Widget.addLabel(scoreColumn, slotOffsets[i][2])).setFontSlot(0);
                scoreLabel.setPadding(0, 0, textTop, textHalf);
            }
            Widget.endGroup(tableGroup);
            // Soft key 9 while levels remain, 13 after the last one.
            addButtons(root, 7, getLevelIndex() < levelIds.length ? 9 : 13);
        }
    }

    private void buildAboutScreen() {
        if (MathUtil.isStateNew()) {
            Widget root;
            makeButton(root = createScreen(), 20, 2, 3);
            Widget.endGroup(root);
            // Shows four wrapped lines at a time, scrolled by the key handler through
            // updateScroll.
            buildItems(root, aboutLines[languageIndex], 4);
            addButtons(root, 13, 3);
        }
    }

    private void buildInstructions() {
        if (MathUtil.isStateNew()) {
            Widget root;
            Widget titleRow;
            makeButton(titleRow = Widget.addRow(root = createScreen()), 197, 2, 3);
            Widget.endGroup(titleRow);
            Widget levelRow = Widget.addRow(root);
            // Level 186 has no title text of its own, so text 198 is shown instead.
            if (currentLevel != 186) {
                makeButton(levelRow, currentLevel, 2, 3);
            } else {
                makeButton(levelRow, 198, 2, 3);
            }
            Widget.endGroup(levelRow);
            Widget.endGroup(root);
            buildItems(root, eventTexts[languageIndex][getLevelIndex()], 4);
            // During setup the first soft key is 7; when opened from the instructions menu it is
            // 13.
            addButtons(root, canContinue ? 7 : 13, 3);
        }
    }

    private void buildLoadingScreen() {
        if (MathUtil.isStateNew()) {
            // Progress is reset only on the first entry; a rebuild after a pause keeps it because
            // busy is still set. Level 42 skips loading the score table.
            if (!busy) {
                busy = true;
                newRank = 0;
                saveResult = true;
                pausedFlag = false;
                stepCounter = 0;
                roundCount = 1;
                if (currentLevel != 42) {
                    loadScoreTable();
                }
                roundDone = false;
            }
            Widget root;
            Widget.endGroup(root = createScreen());
            Widget.endGroup(root);
            makeButton(root, lastLevel, 2, 3);
            if (currentLevel != 42) {
                makeButton(root, 184, 0, 1);
                Widget.endGroup(root);
                buildRows(root, 1);
            }
            Widget.endGroup(root);
            Widget.endGroup(root);
            focusedNode = Widget.addLabel(root, roundDone ? 210 : 183);
            focusedNode.setFontSlot(1);
            focusedNode.setFontSlot(0);
            topLabel = Widget.addLabel(root, 13);
            Widget.endGroup(root);
            addButtons(root, 13, 8);
            // A rebuild after loading finished keeps the second soft key hidden, since any key now
            // starts the round.
            if (roundDone) {
                softKey.visible = false;
                return;
            }
        } else {
            int level = getLevelIndex() - 1;
            // The first later tick requests the level's pack section and sizes the bar. Each
            // following tick raises stepCounter until the section is loaded.
            if (stepCounter == 0) {
                MathUtil.requestLoad(0, levelPacks[level]);
                roundCount = MathUtil.loadSteps(0, levelPacks[level]) + 1;
                stepCounter++;
                return;
            }
            if (!roundDone && !pausedFlag) {
                if (MathUtil.isLoaded(0, levelPacks[level])) {
                    roundDone = true;
                    focusedNode.setTextId(112, 210);
                    softKey.visible = false;
                    screenRoot.refresh();
                    return;
                }
                stepCounter++;
            }
        }
    }

    private void buildTextInput() {
        if (MathUtil.isStateNew()) {
            Widget root;
            Widget.endGroup(root = createScreen());
            if (playerCount > 1 && canContinue) {
                Widget row;
                makeButton(row = Widget.addRow(root), 178, 2, 3);
                putText(String.valueOf(currentPlayer), 194);
                makeButton(row, 194, 2, 3);
            }
            makeButton(root, 179, 2, 3);
            listWidget = (ListWidget) ListWidget.create(root);
            listWidget.setPadding(5, 5, 5, 5);
            listWidget.setIndex(0);
            makeButton(root, 180, 0, 1);
            makeButton(root, 181, 0, 1);
            if (canContinue) {
                addButtons(root, 7, playerCount > 1 ? 3 : 13);
            } else {
                addButtons(root, 7, 3);
            }
            // A stored name whose first byte is 0 counts as empty and is replaced by text 178
            // followed by the player number, for example that text plus "2" for the second player.
            if (playerNames[currentPlayer - 1].getBytes()[0] == 0) {
                int id = currentPlayer;
                String prefix = MathUtil.getText(MathUtil.textOffset(112, 178));
                putText(new StringBuffer().append(prefix).append(id).toString(), 208);
            } else {
                putText(playerNames[currentPlayer - 1], 208);
            }
            firstEdit = true;
            needsRepaint = true;
        }
        // The confirm label is hidden while the name is empty, matching the key handler that
        // refuses empty names.
        if (needsRepaint) {
            needsRepaint = false;
            if (MathUtil.getText(MathUtil.textOffset(112, 208)).length() == 0) {
                bottomButton.visible = false;
                return;
            }
            bottomButton.visible = true;
        }
    }

    private void buildCountryChoice() {
        if (MathUtil.isStateNew()) {
            // Highlights the flag the player already has; if several entries match, the last one
            // wins, and 0 is kept when none does.
            selectedIndex = 0;
            int target = playerIcon().currentFrame;
            for (int i = 0; i < optionLayouts[languageIndex][1].length; i++) {
                if (target == optionLayouts[languageIndex][1][i]) {
                    selectedIndex = i;
                }
            }
            Widget root;
            Widget row;
            (row = Widget.addRow(root = createScreen())).setPadding(0, 0, 5, 0);
            putText(playerNames[currentPlayer - 1], 193);
            makeButton(row, 193, 2, 3);
            Widget.endGroup(row);
            ArrowSprite border;
            (border = new ArrowSprite(4)).currentFrame = optionLayouts[languageIndex][1][selectedIndex];
            focusedNode = Widget.addSprite(row, border);
            Widget subRow;
            makeButton(subRow = Widget.addRow(root), 132, 2, 3);
            Widget.endGroup(subRow);
            Widget.endGroup(root);
            layoutItems(root, optionLayouts[languageIndex][0]);
            if (playerCount > 1) {
                addButtons(root, 7, 3);
            } else {
                addButtons(root, 7, canContinue ? 13 : 3);
            }
        }
        // Each repaint shows the flag under the cursor in the large sprite, so it follows up and
        // down.
        if (needsRepaint) {
            focusedNode.sprite.currentFrame = optionLayouts[languageIndex][1][selectedIndex];
        }
    }

    private void buildNextPlayer() {
        if (MathUtil.isStateNew()) {
            // Moves to the next player once per visit. Callers set currentPlayer one below the
            // player to show, often 0 for the first.
            if (!busy) {
                busy = true;
                currentPlayer++;
            }
            Widget root = createScreen();
            if (currentPlayer <= playerCount) {
                Widget.endGroup(root);
                Widget.addSprite(root, playerIcon()).setPadding(0, 0, 2, 2);
                putText(playerNames[currentPlayer - 1], 193);
                Widget.addLabel(root, 193).setFontSlot(0);
                Widget.addLabel(root, 177).setFontSlot(0);
                addButtons(root, 7, 13);
                return;
            }
            // Past the last player the tree is dropped, and on the next tick the game moves to the
            // results, state 17.
            screenRoot = null;
            Widget.clear();
            return;
        }
        if (currentPlayer > playerCount) {
            busy = false;
            MathUtil.setState(17);
        }
    }

    private void buildScoreCategories() {
        if (MathUtil.isStateNew()) {
            saveResult = true;
            Widget root;
            Widget titleRow;
            makeButton(titleRow = Widget.addRow(Widget.endGroup(root = createScreen())), 17, 2, 3);
            Widget.endGroup(titleRow);
            layoutItems(root, scoreCategories);
            addButtons(root, 7, 3);
        }
    }

    private void buildPlayerRank() {
        if (MathUtil.isStateNew()) {
            // The current score is inserted into the loaded table only once per visit, so a
            // rebuild after a pause or a rank jump does not insert it twice. For level 186 the
            // player's total is ranked.
            if (!busy) {
                busy = true;
                if (currentLevel == 186) {
                    playerScores[currentPlayer - 1] = totalScores[currentPlayer - 1];
                } else if (currentPlayer == playerCount && tournamentMode) {
                    releaseSection(levelPacks[getLevelIndex() - 1]);
                }
                loadScoreTable();
                insertCurrentScore();
            }
            pressCount = 0;
            // Shows the page holding the new rank: pages of five when there are at most five
            // entries, otherwise three. For example, rank 8 with 20 entries gives (8 - 1) / 3 =
            // page 2. Rank 0 gives page 0.
            selectedIndex = (newRank - 1) / (entryCount <= 5 ? 5 : 3);
            // Ordinal suffix of the rank
            int suffix = 97;
            // Except in language 108, where every rank uses 96, numbers from 10 to 19 use 96 and
            // others follow the last digit. For example, 12 gives 96, 22 gives 94 and 31 gives 93.
            // The switch below forces ranks 0 to 3.
            if (newRank > 0) {
                if (languageIds[languageIndex] != 108) {
                    if (newRank / 10 == 1) {
                        suffix = 96;
                    } else {
                        switch (newRank % 10) {
                            case 1:
                                suffix = 93;
                                break;
                            case 2:
                                suffix = 94;
                                break;
                            case 3:
                                suffix = 95;
                                break;
                            default:
                                suffix = 96;
                                break;
                        }
                    }
                } else {
                    suffix = 96;
                }
            }
            int medal = 0;
            // Ranks up to 15 use group 2, up to 30 group 3 and higher ones group 4. Ranks 0 to 3
            // are overridden below and also get a medal.
            int lowGroup = newRank <= 30 ? 3 : 4;
            int group = newRank <= 15 ? 2 : lowGroup;
            switch (newRank) {
                case 0:
                    suffix = 97;
                    group = 5;
                    break;
                case 1:
                    suffix = 93;
                    group = 0;
                    medal = 1;
                    break;
                case 2:
                    suffix = 94;
                    group = 1;
                    medal = 2;
                    break;
                case 3:
                    suffix = 95;
                    group = 1;
                    medal = 3;
                    break;
                default:
                    break;
            }
            itemsA = null;
            Widget root = createScreen();
            topLabel = Widget.addRow(root);
            if (medal != 0) {
                ArrowSprite medalSprite;
                (medalSprite = new ArrowSprite(24)).currentFrame = medal - 1;
                Widget.addSprite(topLabel, medalSprite);
            }
            Widget textColumn;
            Widget rankRow = Widget.addRow(textColumn = Widget.startGroup(topLabel));
            if (newRank != 0) {
                putText(String.valueOf(newRank), 193);
                makeButton(rankRow, 193, 0, 1);
            }
            makeButton(rankRow, suffix, 0, 1);
            Widget.endGroup(rankRow);
            for (int i = 0; i < rankMessages[languageIndex][group].length; i++) {
                Widget lineRow;
                makeLineLabel(lineRow = Widget.addRow(textColumn), rankMessages[languageIndex][group][i], 0, 1);
                Widget.endGroup(lineRow);
            }
            Widget.endGroup(topLabel);
            if (entryCount <= 5) {
                buildRows(root, 5);
            } else {
                ArrowSprite upArrow;
                (upArrow = new ArrowSprite(25)).currentFrame = 1;
                Widget.addSprite(root, upArrow);
                buildRows(root, 3);
                ArrowSprite downArrow;
                (downArrow = new ArrowSprite(25)).currentFrame = 0;
                Widget.addSprite(root, downArrow);
            }
            addButtons(root, 7, 13);
            // Layout runs here so the rows have real positions before the cursor is placed on the
            // player's row.
            screenRoot.layout();
            int slot;
            // Row of the new rank within the page. For example, rank 8 on page 2 of 3 rows gives 8
            // - 6 - 1 = 1; a rank off this page leaves the cursor where it was.
            if ((slot = newRank - selectedIndex * itemsA.length - 1) >= 0 && slot < itemsA.length) {
                int gap = itemsA[slot].height() - MathUtil.getImage(30).getHeight();
                int cursorTop = itemsA[slot].y + gap / 2;
                selectedCursor.setPosition(0, cursorTop);
            }
        }
    }

    private void buildEventResults() {
        if (MathUtil.isStateNew()) {
            if (!busy) {
                busy = true;
                // Levels 41 and 44 rank lower scores first; the others rank higher scores first.
                sortRanking(currentLevel == 41 || currentLevel == 44);
            }
            Widget root;
            makeButton(root = createScreen(), 176, 2, 3);
            makeButton(root, currentLevel, 2, 3);
            Widget.endGroup(root);
            Widget table;
            Widget rankColumn = Widget.startGroup(table = Widget.addRow(root));
            Widget flagColumn = Widget.startGroup(table);
            Widget.endGroup(table);
            Widget nameColumn = Widget.startGroup(table);
            Widget.endGroup(table);
            Widget scoreColumn = Widget.startGroup(table);
            int rowHeight = Math.max(Math.max(MathUtil.fontHeight(0), MathUtil.fontHeight(1)), MathUtil.getImage(4).getHeight());
            for (int i = 0; i < playerCount; i++) {
                putText(String.valueOf(i + 1), slotOffsets[i][0]);
                Widget rankLabel;
                (rankLabel = Widget.addLabel(rankColumn, slotOffsets[i][0])).setFontSlot(0);
                int rankGap = rowHeight - MathUtil.fontHeight(0);
                int rankHalf = rankGap / 2;
                rankLabel.setPadding(0, 0, rankHalf * 2 == rankGap ? rankHalf : rankHalf + 1, rankHalf);
                int flagGap = rowHeight - playerFlags[order[i]].height;
                int flagHalf = flagGap / 2;
                Widget.addSprite(flagColumn, playerFlags[order[i]]).setPadding(0, 0, flagHalf * 2 == flagGap ? flagHalf : flagHalf + 1, flagHalf);
                putText(playerNames[order[i]], 71 + i);
                Widget nameLabel;
                (nameLabel = Widget.addLabel(nameColumn, 71 + i)).setFontSlot(0);
                int textGap = rowHeight - MathUtil.fontHeight(0);
                int textHalf = textGap / 2;
                int textTop = textHalf * 2 == textGap ? textHalf : textHalf + 1;
                nameLabel.setPadding(0, 0, textTop, textHalf);
                if (playerScores[order[i]] < 0 && playerScores[order[i]] == Integer.MAX_VALUE) {
                    playerScores[order[i]] = 599999;
                }
                changeScoreText(slotOffsets[i][2], playerScores[order[i]], secondScores[order[i]]);
                Widget scoreLabel;
                (scoreLabel = Widget.addLabel(scoreColumn, slotOffsets[i][2])).setFontSlot(0);
                scoreLabel.setPadding(0, 0, textTop, textHalf);
            }
            addButtons(root, 7, 13);
        }
    }

    private void buildScoreTable() {
        if (MathUtil.isStateNew()) {
            // A plain table view marks no row as new, so refreshSlots hides the cursor.
            newRank = 0;
            if (saveResult && !busy) {
                busy = true;
                loadScoreTable();
            }
            Widget root;
            Widget header;
            Widget headerColumn;
            Widget titleRow = Widget.addRow(headerColumn = Widget.startGroup(header = Widget.addRow(root = createScreen())));
            Widget levelRow = Widget.addRow(headerColumn);
            makeButton(titleRow, 17, 2, 3);
            makeButton(levelRow, currentLevel, 2, 3);
            Widget.endGroup(titleRow);
            Widget.endGroup(levelRow);
            Widget.endGroup(header);
            int icon;
            // Levels with a 1-based index show their icon; an index of 0 gives -1 and no icon.
            if ((icon = getLevelIndex() - 1) >= 0) {
                levelIcon.currentFrame = icon;
                Widget.addSprite(header, levelIcon);
            }
            Widget.endGroup(root);
            // Up to seven entries fit on one page; longer tables show five rows per page between
            // scroll arrows.
            if (entryCount <= 7) {
                buildRows(root, 7);
            } else {
                ArrowSprite upArrow;
                (upArrow = new ArrowSprite(25)).currentFrame = 1;
                Widget.addSprite(root, upArrow);
                buildRows(root, 5);
                ArrowSprite downArrow;
                (downArrow = new ArrowSprite(25)).currentFrame = 0;
                Widget.addSprite(root, downArrow);
            }
            addButtons(root, saveResult ? 13 : 12, 3);
        }
    }

    private void buildExitConfirm() {
        if (MathUtil.isStateNew()) {
            Widget root;
            Widget.endGroup(root = createScreen());
            Widget.addLabel(root, 182).setFontSlot(2);
            Widget.endGroup(root);
            layoutItems(root, menuRowIds);
            addButtons(root, 7, 3);
        }
    }

    private void buildResumeScreen() {
        // Builds nothing before load step 4 sets hasDialog, because a pause only leads here after
        // that.
        if (MathUtil.isStateNew() && hasDialog) {
            Widget root;
            Widget.endGroup(root = createScreen());
            makeButton(root, 174, 0, 1);
            Widget.endGroup(root);
            makeButton(root, 175, 0, 1);
            addButtons(root, 7, 13);
        }
    }

    private void buildStorageError() {
        if (MathUtil.isStateNew()) {
            // Without hasRecord the MIDlet is ended at once instead of showing the message.
            if (hasRecord) {
                Widget root;
                Widget.endGroup(root = createScreen());
                makeButton(root, 260, 0, 1);
                Widget.endGroup(root);
                makeButton(root, 261, 0, 1);
                addButtons(root, 11, 13);
                return;
            }
            MathUtil.getMidlet().notifyDestroyed();
        }
    }

    private void buildNewTournamentConfirm() {
        if (MathUtil.isStateNew()) {
            Widget root;
            Widget.endGroup(root = createScreen());
            for (int i = 0; i < newTournamentLines[languageIndex].length; i++) {
                makeLineLabel(root, newTournamentLines[languageIndex][i], 0, 1);
            }
            Widget.endGroup(root);
            layoutItems(root, menuRowIds);
            addButtons(root, 7, 8);
        }
    }

    private void buildCurlingResult() {
        if (MathUtil.isStateNew()) {
            if (!busy) {
                busy = true;
                if (playerCount > 1) {
                    pickOpponent();
                }
            }
            Widget root;
            Widget.endGroup(root = createScreen());
            // Chooses text 141 when the player's score beats the second score, 143 on a tie and
            // 142 otherwise.
            int verdict = 142;
            if (playerScores[currentPlayer - 1] > secondScores[currentPlayer - 1]) {
                verdict = 141;
            } else if (playerScores[currentPlayer - 1] == secondScores[currentPlayer - 1]) {
                verdict = 143;
            }
            makeButton(root, verdict, 2, 3);
            Widget.endGroup(root);
            formatPair(194, playerScores[currentPlayer - 1], secondScores[currentPlayer - 1]);
            makeButton(root, 194, 2, 3);
            addButtons(root, 7, tournamentMode ? 3 : 13);
        }
    }

    private void buildReplayScreen() {
        if (MathUtil.isStateNew()) {
            Widget root;
            Widget.endGroup(root = createScreen());
            makeButton(root, 173, 2, 3);
            Widget.endGroup(root);
            layoutItems(root, menuRowIds);
            addButtons(root, 7, 13);
        }
    }

    private void buildEventChoice() {
        if (MathUtil.isStateNew()) {
            Widget root;
            Widget titleRow;
            makeButton(titleRow = Widget.addRow(Widget.endGroup(root = createScreen())), 185, 2, 3);
            Widget.endGroup(titleRow);
            levelIcon.currentFrame = selectedIndex;
            Widget.addSprite(titleRow, levelIcon);
            layoutItems(root, levelIds);
            addButtons(root, 7, 3);
        }
        // The level icon frame follows the highlighted row, so icon frames share the order of
        // levelIds.
        if (needsRepaint) {
            levelIcon.currentFrame = selectedIndex;
        }
    }

    private void buildPlayMenu() {
        if (MathUtil.isStateNew()) {
            saveResult = true;
            Widget root;
            Widget titleRow;
            makeButton(titleRow = Widget.addRow(Widget.endGroup(root = createScreen())), 16, 2, 3);
            Widget.endGroup(titleRow);
            putText(String.valueOf(playerCount), 192);
            currentItems = playMenuItems;
            // Item 37 is dropped when the last saved level is 186, so its action cannot be chosen.
            loadLastEvent();
            if (currentLevel == 186) {
                currentItems = removeItem(playMenuItems, 37);
            }
            layoutItems(root, currentItems);
            addButtons(root, 7, 3);
        }
        // Rewrites text 192 after the counter key changed playerCount.
        if (needsRepaint) {
            screenRoot.refresh();
            putText(String.valueOf(playerCount), 192);
        }
    }

    private void buildOptionsMenu() {
        if (MathUtil.isStateNew()) {
            Widget root;
            makeButton(Widget.endGroup(root = createScreen()), 19, 2, 3).setSpacing(6);
            layoutItems(root, optionItems);
            addButtons(root, 7, 3);
        }
    }

    private void buildInstructionsMenu() {
        if (MathUtil.isStateNew()) {
            Widget root;
            makeButton(Widget.endGroup(root = createScreen()), 197, 2, 3).setSpacing(6);
            layoutItems(root, instructionItems);
            addButtons(root, 7, 3);
        }
    }

    private void buildMainMenu() {
        if (MathUtil.isStateNew()) {
            // Frees the intro section and starts the menu music. The first-run flag is cleared and
            // persisted here, so the setup flow does not run again.
            releaseSection(3);
            if (soundPresent) {
                playSound(musicSoundId, true);
            }
            if (firstRun) {
                firstRun = false;
                clearFirstRun();
            }
            Widget root;
            Widget.endGroup(root = createScreen());
            Widget.addImage(root, 23);
            Widget.endGroup(root);
            layoutItems(root, mainMenuItems);
            addButtons(root, 7, 11);
        }
    }

    /**
     * Mirrors the startup intro on exit: it shows a message, stops decoration, flushes saves and
     * reloads the intro sections, then shows each intro page for three seconds. After the last
     * page it frees the section and ends the MIDlet.
     */
    private void buildExitSequence() {
        if (MathUtil.isStateNew()) {
            clearScreen();
            screenRoot = Widget.createRoot(0, 0, screenWidth, barHeight);
            focusItem = Widget.startGroup(screenRoot);
            Widget.addLabel(focusItem, 171);
            overlaySprite = null;
            hasBubbles = false;
            busy = false;
            return;
        }
        // busy was cleared on the first tick, so this block runs once on the second tick and sets
        // menuIndex to -1 to wait for section 0.
        if (!busy) {
            busy = true;
            flushDirtySlots();
            releaseSection(6);
            MathUtil.openPack(0);
            MathUtil.requestLoad(0, 0);
            MathUtil.requestLoad(0, 3);
            menuIndex = -1;
        }
        switch (menuIndex) {
            case -1:
                if (MathUtil.isLoaded(0, 0)) {
                    menuIndex++;
                    buildIntroPage();
                    startTimer(0, 3000);
                    return;
                }
                break;
            case 0:
                if (MathUtil.isLoaded(0, 3) && isTimerExpired(0)) {
                    menuIndex++;
                    buildIntroPage();
                    startTimer(0, 3000);
                    releaseSection(0);
                    return;
                }
                break;
            default:
                if (isTimerExpired(0)) {
                    menuIndex++;
                    if (menuIndex >= introSequence.length) {
                        releaseSection(3);
                        MathUtil.getMidlet().notifyDestroyed();
                        return;
                    }
                    buildIntroPage();
                    startTimer(0, 3000);
                }
                break;
        }
    }

    private void buildIntroPage() {
        clearScreen();
        screenRoot = Widget.createRoot(0, 0, screenWidth, barHeight);
        focusItem = Widget.startGroup(screenRoot);
        if (introSequence[menuIndex] != -1) {
            ArrowSprite logo = new ArrowSprite(introSequence[menuIndex]);
            focusedNode = Widget.addSprite(focusItem, logo);
        }
        if (menuIndex == introSequence.length - 1 && stepCounter > 4) {
            if (introSequence[menuIndex] == -1) {
                makeButton(focusItem, 137, 1, 0);
            }
            itemsB = new Widget[copyrightLines[languageIndex].length];
            for (int i = 0; i < itemsB.length; i++) {
                itemsB[i] = makeLineLabel(focusItem, copyrightLines[languageIndex][i], 1, 0);
            }
        }
    }

    private static void startExit() {
        stopSounds();
        MathUtil.setState(4);
    }

    /**
     * Clears the saved level and every total, then starts a tournament at level 41 with player
     * one. With several players, advanceRound raises currentPlayer to 2 and opens name entry for
     * that player.
     */
    private void startNewGame() {
        resetCurrentLevel();
        totalScores[0] = 0;
        totalScores[1] = 0;
        totalScores[2] = 0;
        totalScores[3] = 0;
        lastLevel = 41;
        currentLevel = lastLevel;
        tournamentMode = true;
        currentPlayer = 1;
        if (playerCount <= 1) {
            pickOpponent();
            if (instructionsDue(false)) {
                canContinue = true;
                MathUtil.setState(23);
                return;
            }
            MathUtil.setState(10);
            return;
        }
        advanceRound();
    }

    /**
     * Formats a score into a text id by the current level's rule. Level 42 shows both values;
     * other levels ignore secondValue, and unknown levels leave the text unchanged.
     */
    private static void changeScoreText(int textId, int value, int secondValue) {
        switch (currentLevel) {
            case 41:
            case 44:
                formatClock(value, textId, false);
                return;
            case 42:
                formatPair(textId, value, secondValue);
                return;
            case 43:
                formatNumber(textId, 0, value, 0, false);
                return;
            case 186:
                putText(String.valueOf(value), textId);
                break;
            default:
                break;
        }
    }

    /**
     * Picks where to go after a round: the summary (22) in a tournament, or the next level for
     * level 186, and the replay menu (18) otherwise. A new high score is saved first, then a
     * tournament game.
     */
    private void finishRound() {
        if (tournamentMode) {
            returnState = 22;
            if (currentLevel != 186) {
                releaseSection(levelPacks[getLevelIndex() - 1]);
            } else {
                returnState = nextRoundState();
            }
        } else {
            returnState = 18;
        }
        if (saveResult) {
            if (newRank != 0) {
                nextState = currentLevel;
                MathUtil.setState(21);
                return;
            }
            if (tournamentMode) {
                nextState = 1;
                MathUtil.setState(21);
                return;
            }
            MathUtil.setState(returnState);
            return;
        }
        MathUtil.setState(returnState);
    }

    private void insertCurrentScore() {
        insertScore();
        // Sets the page from rank in rows of three. buildPlayerRank recomputes the page right
        // after this call using the page size it really shows.
        selectedIndex = (newRank - 1) / 3;
    }

    /**
     * Moves to the next player's name entry. After the last player, the opponent is picked using
     * player one's flag and currentPlayer becomes 0 for the next-player screen. Options are then
     * saved on the way to loading or to due instructions.
     */
    private void advanceRound() {
        currentPlayer++;
        if (currentPlayer <= playerCount) {
            canContinue = true;
            MathUtil.setState(15);
            return;
        }
        currentPlayer = 1;
        pickOpponent();
        currentPlayer = 0;
        returnState = 10;
        if (instructionsDue(false)) {
            canContinue = true;
            returnState = 23;
        }
        nextState = 0;
        MathUtil.setState(21);
    }

    // Inserts the current player's score into the 50-entry high score table
    private static void insertScore() {
        // Stays 0 when the score does not beat any entry.
        newRank = 0;
        // Levels 41 and 44 rank lower scores higher, so both sides are negated and one
        // greater-than test serves every level. For example, 5000 against a stored 6000 compares
        // -5000 > -6000 and is inserted above it.
        int sign = currentLevel != 41 && currentLevel != 44 ? 1 : -1;
        int score = playerScores[currentPlayer - 1] * sign;
        for (int i = 0; i < 50; i++) {
            // The comparison is strict, so a tie with a stored entry lands below it.
            if (score > Integer.parseInt(highScoreTable[i][2]) * sign) {
                // Shifts entries down from the bottom up so nothing is overwritten before it
                // moves; the 50th entry falls off.
                for (int j = 49; j > i; j--) {
                    highScoreTable[j][0] = highScoreTable[j - 1][0];
                    highScoreTable[j][1] = highScoreTable[j - 1][1];
                    highScoreTable[j][2] = highScoreTable[j - 1][2];
                }
                highScoreTable[i][0] = String.valueOf(playerIcon().currentFrame);
                highScoreTable[i][1] = playerNames[currentPlayer - 1];
                highScoreTable[i][2] = String.valueOf(playerScores[currentPlayer - 1]);
                newRank = i + 1;
                // Setting i to 50 ends the outer loop after the first insert.
                i = 50;
            }
        }
    }

    /**
     * Selection sort of the order array over player indexes, best first. Level 42 ranks by the
     * difference between the two scores; on an equal difference the player with the lower first
     * score wins. For example, values 300 and 200 with lowerIsBetter give order 1, 0.
     */
    private void sortRanking(boolean lowerIsBetter) {
        int sign = lowerIsBetter ? -1 : 1;
        int[] values = new int[playerCount];
        for (int i = 0; i < values.length; i++) {
            order[i] = i;
            if (lastLevel == 42) {
                values[i] = playerScores[i] - secondScores[i];
            } else {
                values[i] = playerScores[i];
            }
        }
        for (int i = 0; i < playerCount; i++) {
            int best = i;
            for (int j = i + 1; j < playerCount; j++) {
                if (values[order[best]] * sign < values[order[j]] * sign) {
                    best = j;
                }
                if (lastLevel == 42 && values[order[best]] == values[order[j]] && playerScores[order[best]] > playerScores[order[j]]) {
                    best = j;
                }
            }
            int swap = order[i];
            order[i] = order[best];
            order[best] = swap;
        }
    }

    /**
     * Writes one page of the loaded table into the prebuilt rows. Each row gets rank = page * rows
     * + row + 1; for example, page 2 with 3 rows starts at rank 7. Medals show for ranks 1 to 3,
     * and rows past the last entry are blanked.
     */
    private void refreshSlots() {
        String blank = " ";
        for (int n3 = 0; n3 < itemsA.length; n3++) {
            int rank = selectedIndex * itemsA.length + n3 + 1;
            putText(String.valueOf(rank), slotOffsets[n3][0]);
            if (rank <= entryCount) {
                putText(highScoreTable[rank - 1][1], slotOffsets[n3][1]);
                int flagFrame = Integer.parseInt(highScoreTable[rank - 1][0]);
                int score;
                // Entries with a negative score keep the row's previous text and sprites.
                if ((score = Integer.parseInt(highScoreTable[rank - 1][2])) >= 0) {
                    changeScoreText(slotOffsets[n3][2], score, 0);
                    if (rank < 4) {
                        itemsB[n3].sprite.currentFrame = rank - 1;
                        itemsB[n3].visible = true;
                    } else {
                        itemsB[n3].visible = false;
                    }
                    itemsA[n3].visible = true;
                    itemsA[n3].sprite.currentFrame = flagFrame;
                }
            } else if (itemsB.length > n3 && itemsB[n3] != null) {
                itemsB[n3].visible = false;
                itemsA[n3].visible = false;
                putText(blank, slotOffsets[n3][0]);
                putText(blank, slotOffsets[n3][1]);
                putText(blank, slotOffsets[n3][2]);
            }
        }
        // The cursor shows only when the new rank falls on this page.
        if (newRank > selectedIndex * itemsA.length && newRank <= (selectedIndex + 1) * itemsA.length) {
            selectedCursor.visible = true;
        } else {
            selectedCursor.visible = false;
        }
        screenRoot.refresh();
    }

    /**
     * Builds a five-column table of count rows: medal, rank, flag, name and score. Only as many
     * rows as there are entries are created; the arrays are sized count and the rest stay null.
     * refreshSlots fills the rows in.
     */
    private void buildRows(Widget root, int count) {
        itemsA = new Widget[count];
        itemsB = new Widget[count];
        Widget table;
        Widget medalColumn = Widget.startGroup(table = Widget.addRow(root));
        Widget rankColumn = Widget.startGroup(table);
        Widget flagColumn = Widget.startGroup(table);
        Widget.endGroup(table);
        Widget nameColumn = Widget.startGroup(table);
        Widget.endGroup(table);
        Widget scoreColumn = Widget.startGroup(table);
        int rowHeight = Math.max(Math.max(Math.max(MathUtil.fontHeight(0), MathUtil.fontHeight(1)),
                MathUtil.getImage(4).getHeight()), MathUtil.getImage(24).getHeight());
        for (int n5 = 0; n5 < count && n5 < entryCount; n5++) {
            Widget medalCell = Widget.addCell(medalColumn);
            ArrowSprite medal = new ArrowSprite(24);
            itemsB[n5] = Widget.addSprite(medalCell, medal);
            int medalGap = rowHeight - medal.height;
            int medalHalf = medalGap / 2;
            // The odd pixel of spare height goes on top, as in the other table builders.
            int medalTop = medalHalf * 2 == medalGap ? medalHalf : medalHalf + 1;
            itemsB[n5].setPadding(0, 0, medalTop, medalHalf);
            Widget rankLabel;
            (rankLabel = Widget.addLabel(rankColumn, slotOffsets[n5][0])).setFontSlot(0);
            int rankGap = rowHeight - MathUtil.fontHeight(0);
            int rankHalf = rankGap / 2;
            rankLabel.setPadding(2, 0, rankHalf * 2 == rankGap ? rankHalf : rankHalf + 1, rankHalf);
            ArrowSprite flag = new ArrowSprite(4);
            itemsA[n5] = Widget.addSprite(flagColumn, flag);
            int flagGap = rowHeight - flag.height;
            int flagHalf = flagGap / 2;
            int flagTop = flagHalf * 2 == flagGap ? flagHalf : flagHalf + 1;
            itemsA[n5].setPadding(2, 0, flagTop, flagHalf);
            Widget nameLabel;
            (nameLabel = Widget.addLabel(nameColumn, slotOffsets[n5][1])).setFontSlot(0);
            int textGap = rowHeight - MathUtil.fontHeight(0);
            int textHalf = textGap / 2;
            int textTop = textHalf * 2 == textGap ? textHalf : textHalf + 1;
            nameLabel.setPadding(0, 0, textTop, textHalf);
            Widget scoreLabel;
            (scoreLabel = Widget.addLabel(scoreColumn, slotOffsets[n5][2])).setFontSlot(0);
            scoreLabel.setPadding(0, 0, textTop, textHalf);
        }
        refreshSlots();
    }

    /**
     * Shows visibleRows lines of wrapped text starting at selectedIndex, with scroll arrows only
     * when the text is longer. A line whose first byte is 0 is an empty string and is hidden
     * instead of drawn.
     */
    private void buildItems(Widget root, int[] values, int visibleRows) {
        topLabel = Widget.startGroup(root);
        topLabel.layout(1);
        if (values.length > visibleRows) {
            itemsB = new Widget[2];
            ArrowSprite upArrow;
            (upArrow = new ArrowSprite(25)).currentFrame = 1;
            itemsB[0] = Widget.addSprite(topLabel, upArrow);
            itemsB[0].visible = false;
        } else {
            itemsB = null;
        }

        itemsA = new Widget[Math.min(visibleRows, values.length)];
        for (int i = 0; i < itemsA.length; i++) {
            Widget row = Widget.addRow(topLabel);
            itemsA[i] = Widget.addLabel(row, 197);
            if (textBuffer[values[i + selectedIndex]] == 0) {
                itemsA[i].visible = false;
            } else {
                itemsA[i].setTextOffset(values[i + selectedIndex]);
            }
            itemsA[i].setFontSlot(1);
            Widget.endGroup(row);
        }

        if (values.length > visibleRows) {
            ArrowSprite downArrow;
            (downArrow = new ArrowSprite(25)).currentFrame = 0;
            itemsB[1] = Widget.addSprite(topLabel, downArrow);
        }
    }

    /**
     * Shows the up arrow only when scrolled down and the down arrow only while lines remain below.
     * Each row is refilled for the new top, and rows past the end are hidden.
     */
    private static void updateScroll(int[] values) {
        if (itemsB != null) {
            itemsB[0].visible = true; // up
            if (selectedIndex <= 0) {
                itemsB[0].visible = false;
            }
            itemsB[1].visible = true; // down
            if (selectedIndex + itemsA.length >= values.length) {
                itemsB[1].visible = false;
            }
        }
        for (int i = 0; i < itemsA.length; i++) {
            if (i + selectedIndex >= values.length) {
                itemsA[i].visible = false;
            } else if (textBuffer[values[i + selectedIndex]] == 0) {
                itemsA[i].visible = false;
            } else {
                itemsA[i].visible = true;
                itemsA[i].setTextOffset(values[i + selectedIndex]);
            }
        }
    }

    /**
     * Advances through the fixed level order 41, 42, 43, 44 and then 186, returning the next
     * state: loading by default, the play menu for several players after 44, and the rank screen
     * for one player. Due instructions override the state with 23. currentPlayer restarts at 0 for
     * the next-player screen, or at 1.
     */
    private int nextRoundState() {
        int next = 10;
        currentPlayer = playerCount > 1 ? 0 : 1;
        switch (currentLevel) {
            case 41:
                lastLevel = 42;
                currentLevel = lastLevel;
                break;
            case 42:
                lastLevel = 43;
                currentLevel = lastLevel;
                break;
            case 43:
                lastLevel = 44;
                currentLevel = lastLevel;
                break;
            case 44:
                currentLevel = 186;
                if (playerCount > 1) {
                    next = 8;
                    break;
                }
                next = 13;
                break;
            default:
                next = 8;
                break;
        }
        if (instructionsDue(false)) {
            canContinue = true;
            next = 23;
        }
        return next;
    }

    /**
     * Needs currentPlayer to be at least 1, since it clears that player's score before switching
     * the game screen for the level. Other levels keep the current screen.
     */
    private void resetRoundState() {
        saveResult = true;
        playerScores[currentPlayer - 1] = 0;
        switch (lastLevel) {
            case 41:
                switchScreen(3);
                return;
            case 42:
                switchScreen(2);
                return;
            case 43:
                switchScreen(1);
                break;
            case 44:
                switchScreen(4);
                return;
            default:
                break;
        }
    }

    /**
     * Reports whether the current level's instructions are still due and, when clear is true,
     * marks them read. The level flags are saved whenever a due flag is found, even when clear is
     * false.
     */
    private static boolean instructionsDue(boolean clear) {
        boolean found = false;
        switch (lastLevel) {
            case 41:
                if (slalomHelpDue) {
                    if (clear) {
                        slalomHelpDue = false;
                    }
                    found = true;
                }
                break;
            case 42:
                if (curlingHelpDue) {
                    if (clear) {
                        curlingHelpDue = false;
                    }
                    found = true;
                }
                break;
            case 43:
                if (skiJumpHelpDue) {
                    if (clear) {
                        skiJumpHelpDue = false;
                    }
                    found = true;
                }
                break;
            case 44:
                if (bobsleighHelpDue) {
                    if (clear) {
                        bobsleighHelpDue = false;
                    }
                    found = true;
                }
                break;
            default:
                break;
        }
        if (found) {
            saveLevelFlags();
        }
        return found;
    }

    private void updateBubbles() {
        int bigHeight = MathUtil.getImage(33).getHeight();
        // Runs every 100 milliseconds on timer 0, which is also the intro and loading page timer.
        // Each on-screen sprite drifts left 0 to 2 pixels and down 1 to 4, and sprites not of the
        // first image's height drift once more.
        if (isTimerExpired(0)) {
            int free = -1;
            for (int i = 0; i < bubbles.length; i++) {
                if (bubbles[i].y < screenHeight) {
                    bubbles[i].setPosition(bubbles[i].x - Math.abs(MathUtil.random.nextInt() % 3),
                            bubbles[i].y + 1 + Math.abs(MathUtil.random.nextInt() % 4));
                    if (bubbleDirection) {
                        bubbles[i].currentFrame = bubbles[i].currentFrame == 0 ? 1 : 0;
                    }
                    if (bubbles[i].height != bigHeight) {
                        bubbles[i].setPosition(bubbles[i].x - Math.abs(MathUtil.random.nextInt() % 3),
                                bubbles[i].y + Math.abs(MathUtil.random.nextInt() % 4));
                    }
                    // A sprite that left through the left edge or the bottom is free; the last
                    // free index found is the one reused.
                    if (bubbles[i].x <= -bubbles[i].width || bubbles[i].y >= screenHeight) {
                        free = i;
                    }
                } else {
                    free = i;
                }
            }
            if (free != -1 && bubbleTimer == 0) {
                int image = MathUtil.random.nextInt() > 0 ? 33 : 34;
                bubbles[free].setFrame(image);
                int startX = screenWidth;
                int startY;
                // Start height is random in about -offsetY/2 to offsetY. For example, offsetY 160
                // gives (0..479 - 160) / 2 = -80..159. A negative start moves x left by half that
                // amount and clamps y to 0.
                if ((startY = (Math.abs(MathUtil.random.nextInt() % (offsetY * 3)) - offsetY) / 2) < 0) {
                    startX += startY / 2;
                    startY = 0;
                }
                // The sprite starts fully outside the top-right corner and drifts in.
                bubbles[free].setPosition(startX + bubbles[free].width, startY - bubbles[free].height);
            }
            bubbleTimer++;
            if (bubbleTimer > 6) {
                bubbleTimer = 0;
            }
            bubbleDirection = !bubbleDirection;
            startTimer(0, 100);
        }
    }

    /**
     * Two passes by sprite height draw every first-image sprite before any second-image sprite, so
     * the second kind always appears on top.
     */
    private void paintBubbles(Graphics g) {
        int currentHeight = MathUtil.getImage(33).getHeight();
        for (int i = 0; i < bubbles.length; i++) {
            if (bubbles[i].y < screenHeight && bubbles[i].height == currentHeight) {
                bubbles[i].paint(g);
            }
        }
        currentHeight = MathUtil.getImage(34).getHeight();
        for (int i = 0; i < bubbles.length; i++) {
            if (bubbles[i].y < screenHeight && bubbles[i].height == currentHeight) {
                bubbles[i].paint(g);
            }
        }
    }

    /**
     * Replaces the tree with a full-height root inset 4 pixels on each side, matching the width of
     * screenWidth - 8 used when wrapping text.
     */
    private Widget createScreen() {
        clearScreen();
        screenRoot = Widget.createRoot(4, 0, screenWidth - 8, screenHeight);
        Widget root;
        (root = Widget.startGroup(screenRoot)).layout(1);
        return root;
    }

    /**
     * Dropping these references keeps handlers and renderScreen from touching widgets of a
     * previous screen; with itemsA and itemsB null no list cursors are drawn.
     */
    private void clearScreen() {
        screenRoot = null;
        itemsA = null;
        itemsB = null;
        listWidget = null;
        topLabel = null;
        focusedNode = null;
        bottomButton = null;
        softKey = null;
        Widget.clear();
    }

    /**
     * Adds the two soft key labels in a bottom row. Their order flips when softKeysSwapped, but
     * bottomButton always holds softKeyA's label and softKey always holds softKeyB's.
     */
    private void addButtons(Widget root, int softKeyA, int softKeyB) {
        Widget softKeyRow;
        (softKeyRow = Widget.startGroup(root)).layout(1);
        Widget.endGroup(softKeyRow);

        if (softKeysSwapped) {
            Widget reverseRow = Widget.addRow(softKeyRow);
            softKey = Widget.addLabel(reverseRow, softKeyB);
            softKey.setFontSlot(0);
            Widget.endGroup(reverseRow);
            bottomButton = Widget.addLabel(reverseRow, softKeyA);
            bottomButton.setFontSlot(0);
        } else {
            Widget standardRow = Widget.addRow(softKeyRow);
            bottomButton = Widget.addLabel(standardRow, softKeyA);
            bottomButton.setFontSlot(0);
            Widget.endGroup(standardRow);
            softKey = Widget.addLabel(standardRow, softKeyB);
            softKey.setFontSlot(0);
        }
    }

    // Picks a random opponent flag different from the current player's
    private static void pickOpponent() {
        int current = playerIcon().currentFrame;
        // Draws random indexes until one differs from the current flag, so the loop can only end
        // when the list has at least two entries.
        do {
            opponentIndex = Math.abs(MathUtil.random.nextInt()) % optionLayouts[languageIndex][0].length;
        } while (opponentIndex == current);
    }

    // Performs one step of the startup loading sequence per frame
    private void loadStep() {
        // Each call does one step and advances stepCounter, spreading startup work over frames.
        // Step 5 waits until section 6 is loaded, and once stepCounter reaches 9 nothing more
        // happens.
        switch (stepCounter) {
            case 0:
                releaseSection(0);
                stepCounter++;
                return;
            case 1:
                setupFonts();
                hasRecord = true;
                stepCounter++;
                return;
            case 2:
                singleLanguage = applyForcedLanguage();
                if (singleLanguage) {
                    // With one language there is nothing to choose, so the language option is
                    // removed from the options menu.
                    optionItems = removeItem(optionItems, 28);
                }
                loadLanguage();
                stepCounter++;
                return;
            case 3: {
                boolean loaded = openSaves(true);
                // Default saves are written only on a first run, and only when the saves opened.
                if (firstRun && loaded) {
                    writeDefaults();
                }
                stepCounter++;
                return;
            }
            case 4: {
                // Filled before step 5, then copied into the player flags and dropped there.
                tempFlags = new int[4];
                loadOptions();
                hasDialog = true;
                loadLevelFlags();
                loadFirstRun();
                collectGarbage();
                int savedLanguage = languageIndex;
                copyrightLines = new int[languageIds.length][];
                languageIndex = 0;
                while (languageIndex < languageIds.length) {
                    loadLanguage();
                    copyrightLines[languageIndex] = wrapText(MathUtil.textOffset(112, 138), screenWidth - 8);
                    languageIndex++;
                }
                languageIndex = savedLanguage;
                loadLanguage();
                stepCounter++;
                return;
            }
            case 5:
                if (MathUtil.isLoaded(0, 6)) {
                    readSoftKeySwap();
                    overlaySprite = new ArrowSprite(26);
                    overlaySprite.setPosition(0, screenHeight - overlaySprite.height);
                    initBars();
                    hasBubbles = true;
                    for (int i = 0; i < bubbles.length; i++) {
                        bubbles[i] = new ArrowSprite(33);
                        // Placing every sprite below the screen marks it free, so updateBubbles
                        // spawns them gradually.
                        bubbles[i].setPosition(0, screenHeight + 1);
                    }
                    for (int i = 0; i < 4; i++) {
                        playerFlags[i].currentFrame = tempFlags[i];
                    }
                    tempFlags = null;
                    stepCounter++;
                    collectGarbage();
                    return;
                }
                break;
            case 6:
                prepareTexts();
                stepCounter++;
                return;
            case 7:
                readSoundPresent();
                if (soundPresent) {
                    initSounds();
                } else {
                    // Without sound the music and sound toggles are removed from both the pause
                    // and options menus.
                    pauseMenuItems = removeItem(pauseMenuItems, 30);
                    pauseMenuItems = removeItem(pauseMenuItems, 29);
                    optionItems = removeItem(optionItems, 30);
                    optionItems = removeItem(optionItems, 29);
                }
                stepCounter++;
                return;
            case 8:
                // Moves to step 9, the value tick waits for before leaving the intro.
                stepCounter++;
                break;
            default:
                break;
        }
    }

    /**
     * Sets up four font slots that differ in color and a size setting, then makes slot 0 current.
     */
    private static void setupFonts() {
        MathUtil.setFontStyle(0, 0, 8, 16777215, 0);
        MathUtil.setFontStyle(0, 0, 8, 4019579, 1);
        MathUtil.setFontStyle(0, 0, 0, 12180919, 2);
        MathUtil.setFontStyle(0, 0, 0, 4019579, 3);
        MathUtil.setFont(0);
    }

    /**
     * Wraps every text the menus show for each language, or only the current one in
     * single-language builds, using font 1, the font that buildItems shows these lines with.
     * Messages for groups 0 to 2 are wrapped narrower by a medal's width, leaving room for the
     * medal sprite beside them.
     */
    private void prepareTexts() {
        int savedLanguage = languageIndex;
        int languages = languageIds.length;
        MathUtil.setFont(1);
        int width = screenWidth - 8;
        int medalWidth = MathUtil.getImage(24).getWidth();
        newTournamentLines = new int[languages][];
        eventTexts = new int[languages][5][];
        aboutLines = new int[languages][];
        rankMessages = new int[languages][6][];
        int first = 0;
        int end = languageIds.length;
        if (singleLanguage) {
            first = languageIndex;
            end = languageIndex + 1;
        }
        languageIndex = first;
        while (languageIndex < end) {
            loadLanguage();
            int[] eventTextIds = {MathUtil.textOffset(112, 127), MathUtil.textOffset(112, 128), MathUtil.textOffset(112, 129),
                    MathUtil.textOffset(112, 130), MathUtil.textOffset(112, 131)};
            eventTexts[languageIndex] = wrapTexts(eventTextIds, width);
            newTournamentLines[languageIndex] = wrapText(MathUtil.textOffset(112, 170), width);
            aboutLines[languageIndex] = wrapText(MathUtil.textOffset(112, 207), width);
            rankMessages[languageIndex][0] = wrapText(MathUtil.textOffset(112, 100), width - medalWidth);
            rankMessages[languageIndex][1] = wrapText(MathUtil.textOffset(112, 101), width - medalWidth);
            rankMessages[languageIndex][2] = wrapText(MathUtil.textOffset(112, 102), width - medalWidth);
            rankMessages[languageIndex][3] = wrapText(MathUtil.textOffset(112, 103), width);
            rankMessages[languageIndex][4] = wrapText(MathUtil.textOffset(112, 104), width);
            rankMessages[languageIndex][5] = wrapText(MathUtil.textOffset(112, 105), width);
            languageIndex++;
        }
        languageIndex = savedLanguage;
        loadLanguage();
    }

    private int[][] wrapTexts(int[] textBases, int width) {
        int[][] wrapped = new int[textBases.length][];
        for (int i = 0; i < textBases.length; i++) {
            wrapped[i] = wrapText(textBases[i], width);
        }
        return wrapped;
    }

    // Expands "##" placeholders in the text buffer and splits the text into lines
    // that fit the given width; returns the buffer offsets where each line starts.
    private static int[] wrapText(int textBase, int width) {
        // The buffer is edited in place: each break becomes a 0 byte, so every returned offset
        // starts its own terminated line. Up to 500 lines are collected and then copied into an
        // array of exact size.
        int[] lines = new int[1];
        int[] lineStarts = new int[500];
        int lineCount = 0;
        int lineStart = textBase;
        int lastBreak = textBase;
        int pos = 0;
        boolean done = false;
        while (!done) {
            // A pair of marker bytes starts a placeholder; the three bytes after it choose the
            // replacement text, and the next marker byte ends it.
            if (textBuffer[lineStart + pos] == 35 && textBuffer[lineStart + pos + 1] == 35) {
                String replacement = null;
                if (textBuffer[lineStart + pos + 2] == 77 && textBuffer[lineStart + pos + 3] == 78 && textBuffer[lineStart + pos + 4] == 65) {
                    // These three cases read the application's properties, falling back to the
                    // given text when a property is absent.
                    replacement = MathUtil.getProperty("MIDlet-Name", "Name not available");
                }
                if (textBuffer[lineStart + pos + 2] == 77 && textBuffer[lineStart + pos + 3] == 86 && textBuffer[lineStart + pos + 4] == 69) {
                    replacement = MathUtil.getProperty("MIDlet-Version", "N/A");
                }
                if (textBuffer[lineStart + pos + 2] == 77 && textBuffer[lineStart + pos + 3] == 83 && textBuffer[lineStart + pos + 4] == 69) {
                    replacement = MathUtil.getProperty("MIDlet-Vendor", "N/A");
                }
                if (textBuffer[lineStart + pos + 2] == 76 && textBuffer[lineStart + pos + 3] == 83 && textBuffer[lineStart + pos + 4] == 75) {
                    // These two codes pick texts 148 and 149 in opposite order, and
                    // softKeysSwapped reverses both choices.
                    if (softKeysSwapped) {
                        replacement = MathUtil.getText(MathUtil.textOffset(112, 148));
                    } else {
                        replacement = MathUtil.getText(MathUtil.textOffset(112, 149));
                    }
                } else if (textBuffer[lineStart + pos + 2] == 82 && textBuffer[lineStart + pos + 3] == 83 && textBuffer[lineStart + pos + 4] == 75) {
                    if (softKeysSwapped) {
                        replacement = MathUtil.getText(MathUtil.textOffset(112, 149));
                    } else {
                        replacement = MathUtil.getText(MathUtil.textOffset(112, 148));
                    }
                } else if (textBuffer[lineStart + pos + 2] == 82 && textBuffer[lineStart + pos + 3] == 82) {
                    int textId = 0;
                    // The fifth byte picks one of several texts; any other byte leaves text id 0.
                    switch (textBuffer[lineStart + pos + 4]) {
                        case 48:
                            textId = 160;
                            break;
                        case 50:
                            textId = 152;
                            break;
                        case 52:
                            textId = 154;
                            break;
                        case 53:
                            textId = 150;
                            break;
                        case 54:
                            textId = 156;
                            break;
                        case 56:
                            textId = 158;
                            break;
                        case 57:
                            textId = 162;
                            break;
                        default:
                            break;
                    }
                    replacement = MathUtil.getText(MathUtil.textOffset(112, textId));
                }
                if (replacement != null) {
                    // The two opening markers are first overwritten with spaces, so only the
                    // closing marker stops the copy loop.
                    int at = lineStart + pos;
                    textBuffer[at] = 32;
                    textBuffer[at + 1] = 32;
                    int surplus = 0;
                    boolean end = false;
                    int k = 0;
                    // Writes the replacement over the placeholder up to and including the closing
                    // marker. A longer replacement is cut to the placeholder's length; a shorter
                    // one counts the unused bytes as surplus.
                    while (!end) {
                        end = textBuffer[at + k] == 35;
                        if (replacement.length() > k) {
                            textBuffer[at + k] = (byte) replacement.charAt(k);
                        } else {
                            surplus++;
                        }
                        k++;
                    }
                    if (surplus > 0) {
                        // Shifts the rest of the text left by surplus, terminator included. For
                        // example, a 6-byte placeholder replaced by 3 characters gives surplus 3,
                        // and every later byte moves 3 places left.
                        int tail = at + replacement.length();
                        for (int j = 0; textBuffer[tail + j + surplus - 1] != 0; j++) {
                            textBuffer[tail + j] = textBuffer[tail + j + surplus];
                        }
                    }
                }
            }
            // When the byte at pos is -85, or the byte after it is -69, both are stepped over
            // without being checked for breaks.
            if (textBuffer[lineStart + pos] == -85 || textBuffer[lineStart + pos + 1] == -69) {
                pos += 2;
            }
            if (textBuffer[lineStart + pos] == 0) {
                done = true;
                // At the end of the text the last line is measured once more and split at the last
                // break if it is wider than width - 4.
                if (MathUtil.textWidth(lineStart) > width - 4) {
                    textBuffer[lastBreak] = 0;
                    lineStarts[lineCount++] = lineStart;
                    lineStart = lastBreak + 1;
                    pos = 0;
                }
                lineStarts[lineCount++] = lineStart;
                lines = new int[lineCount];
                for (int j = 0; j < lineCount; j++) {
                    lines[j] = lineStarts[j];
                }
            } else if (textBuffer[lineStart + pos] == 32 || textBuffer[lineStart + pos] == 10) {
                int at = lineStart + pos;
                byte original = textBuffer[at];
                textBuffer[at] = 0;
                // lastBreak equal to lineStart - 1 means the line has no break yet, so a single
                // overlong word stays on one line.
                if (lastBreak != lineStart - 1 && MathUtil.textWidth(lineStart) > width - 4) {
                    textBuffer[at] = original;
                    textBuffer[lastBreak] = 0;
                    lineStarts[lineCount++] = lineStart;
                    lineStart = lastBreak + 1;
                    // pos is made relative to the new line start so that the scan continues from
                    // the same buffer position.
                    pos = at - lastBreak - 1;
                    lastBreak = at;
                } else {
                    textBuffer[at] = original;
                    lastBreak = at;
                }
                // A line feed always ends the line. pos is set to -1 so the increment below
                // resumes at the first byte of the next line.
                if (textBuffer[lineStart + pos] == 10) {
                    int newline = lineStart + pos;
                    textBuffer[newline] = 0;
                    lineStarts[lineCount++] = lineStart;
                    lineStart = newline + 1;
                    lastBreak = newline;
                    pos = -1;
                }
            }
            pos++;
        }
        return lines;
    }
}
