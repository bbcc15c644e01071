/*
 * Runs a two-round, turn-based throwing game in which a key-driven side and an automated side
 * share eight bodies per round, then scores the side with the bodies nearest a target point. An
 * integer state drives everything. tick advances timers, the flight animation and a fixed-step
 * simulation. renderScreen paints each state and, in states 1 and 28, also moves the game on.
 * onKeyEvent edits the aim or steers the sliding body. All state changes pass through
 * advanceState. Bodies live in baseBodies as fixed-point rows; the automated side replays
 * candidate shots on scratchBodies and keeps the best angle and power.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShotGameCanvas extends GameScreen {
    /**
     * Length of one simulation step in milliseconds. moveStones moves a body by velocity *
     * timeStep / 1000, so velocities are fixed-point units per second and simulate runs one step
     * per 10 ms of elapsed time.
     */
    private static int timeStep = 10;
    /**
     * Screen y of the ground line, set by layoutScene: 109 in the aim view, otherwise the screen
     * height minus the ground sprite height. It is static, so every instance shares it.
     */
    private static int groundY;
    /**
     * Key being auto-repeated while it is held, or 0 when none is. pendingKeyTime holds
     * elapsedTime at the start of the hold and sets the repeat rate in tick.
     */
    private int pendingKey;
    private int pendingKeyTime;
    /**
     * States 0 and 1 start up and 9 announces a round. States 10–13 set angle, spin and power and
     * then confirm. States 20–22 animate, simulate and show a keyed shot; 28 and 30–32 do the same
     * for the automated shot. State 40 is the in-game pause and 41 the results table.
     */
    private int state = 0;
    /**
     * State that togglePause returns to when it leaves state 40.
     */
    private int previousState;
    /**
     * Index 0–7 of the body being thrown this round. Rows above it have not been thrown, and
     * moveStones and the collision loops leave them alone.
     */
    private int shotIndex;
    /**
     * 0 in the first round and 1 in the second. Its parity decides which side throws first, which
     * body parity belongs to which side, and which sprite frames each side gets.
     */
    private int round;
    /**
     * Kept in -20..20 while set by keys in state 10. In state 30 it holds bestAngle instead.
     */
    private int aimAngle;
    /**
     * Kept in 20..60 while set by keys, starting at 40. State 30 overwrites it with bestPower.
     */
    private int power;
    /**
     * Kept in -20..20 by state 11. On entering state 20, advanceState maps it into element 5 of
     * the thrown row.
     */
    private int spin;
    // per body: x, y, vx, vy, status (1 = in play, 2 = out), spin
    private int[][] bodies;
    /**
     * The live rows for all eight bodies. mirrorLayout flips these rows, whichever array bodies
     * currently points to.
     */
    private int[][] baseBodies = new int[8][6];
    /**
     * Working copy on which aimShot replays a candidate shot. copyBodies refills it from
     * baseBodies before each trial.
     */
    private int[][] scratchBodies = new int[8][6];
    /**
     * Body indices sorted by ascending y after each simulate pass. Painting walks it forward in
     * the follow view and backward in the aim view.
     */
    private int[] drawOrder = new int[8];
    /**
     * Working arrays for rankBodies: the squared distance of each body and the body indices sorted
     * by that distance.
     */
    private int[] rankDistance = new int[8];
    private int[] rankIndex = new int[8];
    /**
     * Projection scales read back by layoutScene. paintBody maps a body's scale to an 8-step frame
     * column between leftSlot and rightSlot. paintAimer and paintPreview map it to 5 steps between
     * highSlot and lowSlot.
     */
    private int leftSlot;
    private int rightSlot;
    private int highSlot;
    private int lowSlot;
    /**
     * Time up to which the simulation has been stepped. simulate adds timeStep until it reaches
     * elapsedTime.
     */
    private int simTime;
    /**
     * elapsedTime when the current state began. Inside updateFlight it marks the start of the
     * current phase.
     */
    private int stateStartTime;
    /**
     * Time already spent in a flight state when the in-game pause began. togglePause uses it so
     * the animation resumes where it stopped.
     */
    private int pauseElapsed;
    /**
     * Set once the thrown body passes the stop height and the view has switched to the follow
     * layout. Steering keys in state 21 act only while it is set.
     */
    private boolean finished;
    /**
     * True while the aim-view projection is active. layoutScene compares it with the requested
     * mode to decide whether the rows must be mirrored.
     */
    private boolean mirrored;
    /**
     * Flag for each pair, first index below the second, that has already been bounced while
     * overlapping. It stops resolveCollision from bouncing the same contact again on the next
     * step.
     */
    private boolean[][] collided = new boolean[8][8];
    /**
     * Latest result of rankBodies. A positive value counts scoring bodies whose parity matches
     * round's; a negative value counts those of the other side.
     */
    private int scoreDelta;
    /**
     * Counts of the two sides for each round. 1000 marks a round not yet scored. Totals are summed
     * modulo 1000, so an unscored round adds nothing.
     */
    private int[][] roundScores = new int[2][2];
    /**
     * Tells aimShot that its next call builds the candidate-angle table instead of running a
     * trial.
     */
    private boolean pendingReset;
    /**
     * Candidate aim angles -60..60, stored at index angle + 60.
     */
    private boolean[] angleValid = new boolean[121];
    /**
     * Next angle aimShot will try. Stepping past 60 ends the search.
     */
    private int angleIndex;
    /**
     * Best trial that evaluateShot has found so far. bestScore is reset to Integer.MIN_VALUE on
     * entering state 28, so the first evaluation always wins.
     */
    private int bestAngle;
    private int bestPower;
    private int bestScore;
    /**
     * Curve constant for the flight animation. computeLaunch sets it from the launch speed, and
     * every phase of updateFlight uses it.
     */
    private int gravityK;
    /**
     * Launch velocity components, kept for paintPreview after the row's velocity has changed.
     */
    private int launchVx;
    private int launchVy;
    /**
     * Which of the four phases of updateFlight is running. computeLaunch resets it to 0.
     */
    private int flightPhase;
    /**
     * x reached at the end of phase 2, added to x throughout phase 3.
     */
    private int phaseOneCarry;
    /**
     * Position where the flight animation hands over to the simulation. paintPreview measures the
     * marker from here.
     */
    private int carryX;
    private int carryY;
    /**
     * Set by the skip soft key in states 30 and 31. It makes simulate run to the end without
     * waiting for real time, and it mutes collision sounds.
     */
    private boolean shotDone;
    /**
     * Set when any collision is resolved. In state 21 it disables the steering keys and hides the
     * meter, marker and hints.
     */
    private boolean collisionFound;
    /**
     * Two markers that bounce inside paintPowerMeter. updateAim moves each by direction * speed *
     * frame time, and the steering keys change the speeds.
     */
    private int aimX;
    private int aimXSpeed;
    private int aimXDir;
    private int aimY;
    private int aimYSpeed;
    private int aimYDir;
    /**
     * Cycles through 0–3 to rotate the message shown while the automated shot is being searched.
     */
    private int frameIndex;
    /**
     * Total length of system pauses, which elapsedTime subtracts. pauseStart holds the moment the
     * current pause began.
     */
    private int pausedTotal;
    private int pauseStart;
    private Sprite groundSprite = null;
    private ArrowSprite ballSprite = null;
    private ArrowSprite blockSprite = null;
    private ArrowSprite aimSprite = null;
    private Sprite panelSprite = null;
    private ArrowSprite digitSprite = null;
    private Sprite gaugeSprite = null;
    private Sprite needleSprite = null;
    private ArrowSprite edgeSprite = null;
    private Sprite resultSprite = null;
    private ArrowSprite arcSprite = null;
    private ArrowSprite powerSprite = null;
    private Sprite barSprite = null;
    private Sprite tickSprite = null;
    /**
     * Counts trial steps after the trial body has reached y 412 units. Every tenth step triggers
     * evaluateShot.
     */
    private int collisionCounter = 0;
    /**
     * Padding added to the font height to get barHeight. barPercent then makes barWidth 150% of
     * barHeight.
     */
    private static int labelGap = 5;
    private static int barPercent = 150;
    private static int panelX = 200;
    private static int panelY = 45;
    private static int panelBottomY = 436;
    /**
     * Result that the debug key in onKeyEvent reports directly.
     */
    private static int cheatScore = 2;
    private static int cheatOpponentScore = 1;
    private static int cheatPoints = 1950;
    /**
     * Cap on the y velocity when steering key 4096 raises it by 3%.
     */
    private static int maxForce = 45000;
    /**
     * Shift for the sideways nudge of the steering keys. 1 << 6 is 64 fixed-point units, a
     * sixteenth of a whole unit.
     */
    private static int spinShift = 6;
    /**
     * The stop height is 42 * 286 / 100 + 126 = 120 + 126 = 246 whole units. When the thrown
     * body's y passes it, the view switches.
     */
    private static int stopHeightScale = 42;
    /**
     * Positions and velocities carry 10 fractional bits, so value >> 10 gives whole units. In v >>
     * fixedShift2 / 2 the division binds first, so the shift is 5.
     */
    private static int fixedShift2 = 10;
    private static int skyColor = 5329233;
    private static int groundColor = 8400686;
    private static int leftActiveColor = 16711680;
    private static int leftIdleColor = 8912896;
    private static int rightIdleColor = 2237183;
    private static int rightActiveColor = 136;
    private static int panelColor = 1388923;
    private static int dialogColor = 7829367;
    private static int hintOffset = 11;
    /**
     * Fraction 28/95 of the panel height where paintTargets puts the target centre.
     */
    private static int targetOffsetNumerator = 28;
    private static int targetOffsetDenominator = 95;
    /**
     * Placement of the power bar in state 12: x 3, width 5, and a 2-pixel gap above the bottom
     * bar.
     */
    private static int powerBarX = 3;
    private static int powerBarWidth = 5;
    private static int powerBarMargin = 2;
    /**
     * Centre y of the spin gauge drawn by paintStatusBars.
     */
    private static int spinGaugeY = 149;
    private static int arcPositiveColor = 16711680;
    private static int arcNegativeColor = 255;
    /**
     * The final game score is 1800 + 150 * (first total - second total). For example, 5 to 2 gives
     * 2250.
     */
    private static int resultBaseScore = 1800;
    private static int resultScoreFactor = 150;
    public ShotGameCanvas(){
        init();
    }

    /**
     * Creates the sprites, sizes the score bar, fills the round table with the 1000 marker and
     * starts in the aim layout. mirrored is set to true before layoutScene(true), so the rows are
     * not flipped at startup.
     */
    private void init() {
        GameScreen.collectGarbage();
        createSprites();
        // For example, a 12-pixel font gives barHeight 17 and barWidth 17 * 150 / 100 = 25.
        barHeight = MathUtil.fontHeight(0) + labelGap;
        barWidth = barHeight * barPercent / 100;
        for(int b = 0; b < 8; b++){
            drawOrder[b] = b;
        }
        roundScores[0][0] = 1000;
        roundScores[0][1] = 1000;
        roundScores[1][0] = 1000;
        roundScores[1][1] = 1000;
        bodies = baseBodies;
        mirrored = true;
        layoutScene(mirrored);
    }
    /**
     * Creates each sprite by resource number. digitSprite is created only once, but every call
     * sets its frame again from GameScreen.opponentIndex.
     */
    private void createSprites(){
        groundSprite = new ArrowSprite(11);
        ballSprite = new ArrowSprite(14);
        blockSprite = new ArrowSprite(15);
        aimSprite = new ArrowSprite(9);
        panelSprite = new ArrowSprite(10);
        gaugeSprite = new ArrowSprite(8);
        needleSprite = new ArrowSprite(7);
        edgeSprite = new ArrowSprite(5);
        resultSprite = new ArrowSprite(32);
        arcSprite = new ArrowSprite(16);
        powerSprite = new ArrowSprite(6);
        barSprite = new ArrowSprite(13);
        tickSprite = new ArrowSprite(12);
        if (digitSprite == null){
            digitSprite = new ArrowSprite(4);
        }
        digitSprite.currentFrame = GameScreen.opponentIndex;
    }

    /**
     * Both views set up the projection with the same screen values but swap the depth arguments
     * 538 and 0. They then project y 0 and 538, so leftSlot and rightSlot hold the scales at those
     * two points. The aim view also records the scales at y 9 and 126 for the marker.
     */
    private void layoutScene(boolean aimMode) {
        if (aimMode){
            groundY = 109;
            setupProjection(panelX, panelY, groundY, panelBottomY, groundY + 165, 96, 538, 96, 0);
            projectPoint(0, 0, 0, 0);
            projectPoint(1, 0, 0, 538);
            leftSlot = getScale(0);
            rightSlot = getScale(1);
            projectPoint(0, 0, 0, 9);
            projectPoint(1, 0, 0, 126);
            highSlot = getScale(0);
            lowSlot = getScale(1);
        }
        else{
            // In the follow view the ground sprite, drawn at groundY, ends at the bottom of the
            // screen.
            groundY = GameScreen.screenHeight - groundSprite.height;
            setupProjection(panelX, panelY, groundY, panelBottomY, groundY + 165, 96, 0, 96, 538);
            projectPoint(0, 0, 0, 538);
            projectPoint(1, 0, 0, 0);
            leftSlot = getScale(0);
            rightSlot = getScale(1);
        }
        // Changing mode negates x, x velocity and spin of every row in baseBodies. Asking for the
        // current mode leaves the rows as they are.
        if (mirrored != aimMode){
            mirrorLayout();
        }
        mirrored = aimMode;
    }

    /**
     * Pointer events go straight to the inherited handleDpad.
     */
    public final void onPointerEvent(int i, int i2) {
        handleDpad(i, i2);
    }

    /**
     * A press may first start auto-repeat. The system pause and the in-game pause are checked
     * next, and the key is then applied to the current state. A release stops auto-repeat.
     */
    public final void onKeyEvent(int keyCode, boolean pressed) {
        if (pressed) {
            // In debug mode, key 2048 ends the game at once with the fixed result in cheatScore,
            // cheatOpponentScore and cheatPoints.
            if (GameScreen.debugMode && keyCode == 2048) {
                GameScreen.setResult(cheatScore, cheatOpponentScore, cheatPoints);
                GameScreen.switchScreen(0);
            }
            else{
                int continuous = keyCode;
                // Auto-repeat starts only when no key is repeating already, and only for keys 64,
                // 4096, 256 and 1024. In states 10–12 the first repeat comes after 166 ms and tick
                // speeds it up. In state 21 it repeats every 50 ms.
                if (pendingKey == 0) {
                    if (state == 12 || state == 10 || state == 11){
                        if (keyCode == 64 || keyCode == 4096 || keyCode == 256 || keyCode == 1024){
                            GameScreen.startTimer(1, 166);
                            pendingKey = continuous;
                            pendingKeyTime = elapsedTime();
                        }
                    }
                    else if (state == 21){
                        if (keyCode == 64 || keyCode == 4096 || keyCode == 256 || keyCode == 1024) {
                            GameScreen.startTimer(1, 50);
                            pendingKey = continuous;
                            pendingKeyTime = elapsedTime();
                        }
                    }
                }
                // Outside the dialog states 22 and 32, the soft key opposite the skip key opens
                // the system pause. GameScreen.softKeysSwapped decides which code that is.
                if (state != 22 && state != 32){
                    if (GameScreen.softKeysSwapped){
                        if (keyCode == 4194304){
                            GameScreen.setPaused(true);
                            return;
                        }
                    }
                    else if (keyCode == 2097152) {
                        GameScreen.setPaused(true);
                        return;
                    }
                }
                // Key 16 toggles the in-game pause state 40 from any state after the intro except
                // the results table.
                if (state > 1 && keyCode == 16 && state != 41){
                    togglePause();
                    return;
                }
                if (keyCode == 16384){
                    rankBodies();
                }
                // In every aim state, keys 512 and 65536 confirm. In states 11, 12 and 13, keys
                // 8192 and 33554432 step back to the previous aim step.
                switch(state){
                    case 9:
                        advanceState();
                        break;
                    case 10:
                        switch(keyCode){
                            case 256:
                                // Each press moves the value by one and clamps it, so a repeating
                                // key stops at the limit.
                                aimAngle = Math.max(aimAngle - 1, -20);
                                break;
                            case 512:
                            case 65536:
                                advanceState();
                                break;
                            case 1024:
                                aimAngle = Math.min(aimAngle + 1, 20);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        switch(keyCode) {
                            case 256:
                                spin = Math.max(spin - 1, -20);
                                break;
                            case 512:
                            case 65536:
                                advanceState();
                                break;
                            case 1024:
                                spin = Math.min(spin + 1, 20);
                                break;
                            case 8192:
                            case 33554432:
                                state = 10;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 12:
                        switch(keyCode) {
                            case 64:
                                power = Math.min(power + 1, 60);
                                break;
                            case 512:
                            case 65536:
                                advanceState();
                                break;
                            case 4096:
                                power = Math.max(power - 1, 20);
                                break;
                            case 8192:
                            case 33554432:
                                state = 11;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 13:
                        switch(keyCode) {
                            case 512:
                            case 65536:
                                advanceState();
                                break;
                            case 8192:
                            case 33554432:
                                state = 12;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 21:
                        // Steering works only after the view has switched and before the first
                        // collision.
                        if (!collisionFound && finished){
                            switch(keyCode) {
                                case 64:
                                    // Key 64 cuts the y velocity by 3% and slows both markers to
                                    // speed 1. For example, 30000 becomes 29100.
                                    bodies[shotIndex][3] = bodies[shotIndex][3] * 97 / 100;
                                    aimXSpeed = 1;
                                    aimYSpeed = 1;
                                    break;
                                case 256:
                                    // Keys 256 and 1024 move the body sideways by 64 fixed-point
                                    // units and give the two markers unequal speeds.
                                    bodies[shotIndex][0] += -1 << spinShift;
                                    aimXSpeed = 48;
                                    aimYSpeed = 16;
                                    break;
                                case 1024:
                                    bodies[shotIndex][0] += 1 << spinShift;
                                    aimXSpeed = 16;
                                    aimYSpeed = 48;
                                    break;
                                case 4096:
                                    // Key 4096 adds 3% to the y velocity, capped at maxForce. For
                                    // example, 44000 would become 45320 and is clamped to 45000.
                                    bodies[shotIndex][3] = bodies[shotIndex][3] * 103 / 100;
                                    aimXSpeed = 48;
                                    aimYSpeed = 48;
                                    if (bodies[shotIndex][3] > maxForce) {
                                        bodies[shotIndex][3] = maxForce;
                                    }
                                default:
                                    break;
                            }
                        }
                        break;
                    case 22:
                        advanceState();
                        break;
                    case 30:
                        if (GameScreen.softKeysSwapped){
                            if (keyCode == 2097152){
                                // The skip key throws the automated shot at once from the chosen
                                // angle and power. launchBall(true) moves to state 31 and runs the
                                // body up to the stop height; shotDone then lets simulate finish
                                // the rest in one go.
                                bodies[shotIndex][3] = power * cosine(aimAngle) / 10000;
                                bodies[shotIndex][2] = power * sine(aimAngle) / 10000;
                                launchBall(true);
                                shotDone = true;
                            }
                        }
                        else if (keyCode == 4194304){
                            bodies[shotIndex][3] = power * cosine(aimAngle) / 10000;
                            bodies[shotIndex][2] = power * sine(aimAngle) / 10000;
                            launchBall(true);
                            shotDone = true;
                        }
                        break;
                    case 31:
                        // In state 31 the same key only sets shotDone, so the next simulate runs
                        // to the end.
                        if (GameScreen.softKeysSwapped){
                            if (keyCode == 2097152){
                                shotDone = true;
                            }
                        }else if (keyCode == 4194304){
                            shotDone = true;
                        }
                        break;
                    case 32:
                        advanceState();
                        break;
                    case 40:
                        // Only the confirm keys leave the pause state.
                        if (keyCode == 512 || keyCode == 65536){
                            togglePause();
                        }else{
                            break;
                        }
                        break;
                    case 41:
                        advanceState();
                        break;
                    default:
                        break;
                }
            }
        }
        else {
            // Releasing any key restores the normal marker speed in state 21 and cancels
            // auto-repeat.
            if (state == 21){
                aimXSpeed = 16;
                aimYSpeed = 16;
            }
            GameScreen.resetTimer(1);
            pendingKey = 0;
        }
    }

    /**
     * Pausing records the start and resets the marker speeds. Resuming adds the pause length to
     * pausedTotal, so elapsedTime leaves the pause out.
     */
    public final void onPause(boolean paused) {
        if (paused) {
            aimXSpeed = 16;
            aimYSpeed = 16;
            pauseStart = GameScreen.nowMillis();
            return;
        }
        pausedTotal += GameScreen.nowMillis() - pauseStart;
    }

    /**
     * Runs once per frame for the current state and returns true in every case.
     */
    public final boolean tick() {
        switch(state){
            case 0:
                // State 0 only starts the one-second intro timer and moves to state 1. paintIntro
                // advances from there when the timer runs out.
                GameScreen.startTimer(0, 1000);
                advanceState();
                break;
            case 9:
                if (GameScreen.isTimerExpired(0)){
                    advanceState();
                }
                break;
            case 10:
            case 11:
            case 12:
                if (GameScreen.isTimerExpired(1) && pendingKey != 0){
                    // The repeat interval shrinks the longer the key is held: 1000 / (6 + heldMs /
                    // 25). Held 166 ms gives 1000 / 12 = 83 ms; held 500 ms gives 1000 / 26 = 38
                    // ms.
                    int _interval = 1000 / (6 + (elapsedTime() - pendingKeyTime) / 25);
                    onKeyEvent(pendingKey, true);
                    GameScreen.startTimer(1, _interval);
                }
                break;
            case 20:
                updateFlight();
                break;
            case 21:
                if (GameScreen.isTimerExpired(1) && pendingKey != 0) {
                    onKeyEvent(pendingKey, true);
                    GameScreen.startTimer(1, 50);
                }
                simulate();
                updateAim();
                // Evaluates to 246 whole units. The first time the thrown body's y exceeds it, the
                // view switches to the follow layout and finished is set.
                int stopHeight = stopHeightScale * 286 / 100 + 0 + 126;
                if (!finished && bodies[shotIndex][1] >> fixedShift2 > stopHeight) {
                    layoutScene(false);
                    finished = true;
                }
                break;
            case 30:
                updateFlight();
                break;
            case 31:
                simulate();
                int _stopHeight = stopHeightScale * 286 / 100 + 0 + 126;
                if (!finished && bodies[shotIndex][1] >> fixedShift2 > _stopHeight) {
                    layoutScene(false);
                    finished = true;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Some branches also change the game. State 1 advances through paintIntro, state 28 runs one
     * trial of the automated search, and paintTargets can take bodies out of play.
     */
    public final void renderScreen(Graphics graphics) {
        switch(state){
            case 1:
                paintIntro(graphics);
                break;
            case 9:
                paintBackground(graphics);
                paintHud(graphics);
                // Writes the round number into the banner text as a character: round + 49 gives
                // '1' or '2'. Its position in the text depends on the language id.
                int aimRound = MathUtil.textOffset(112, 243);
                if (GameScreen.languageIds[GameScreen.languageIndex] == 110){
                    GameScreen.textBuffer[aimRound] = (byte) (round + 49);
                }else if (GameScreen.languageIds[GameScreen.languageIndex] == 108){
                    GameScreen.textBuffer[aimRound + 7] = (byte) (round + 49);
                }else{
                    GameScreen.textBuffer[aimRound + 6] = (byte) (round + 49);
                }
                GameScreen.drawDialog(graphics, GameScreen.offsetX, GameScreen.offsetY, 243, 0, 1);
                break;
            case 10:
            case 11:
            case 12:
                paintBackground(graphics);
                paintHud(graphics);
                paintStatusBars(graphics);
                break;
            case 13:
                paintBackground(graphics);
                paintHud(graphics);
                int str = 0;
                GameScreen.drawDialog(graphics, GameScreen.offsetX, 121, 228 + str, 230, 1);
                break;
            case 20:
                paintBackground(graphics);
                paintHud(graphics);
                paintAimer(graphics);
                break;
            case 21:
                paintBackground(graphics);
                paintHud(graphics);
                // Once a collision has happened, neither meter nor marker is drawn. Before that,
                // the aim view shows the landing marker and the follow view shows the moving
                // meter.
                if (collisionFound){

                }else if (mirrored){
                    paintPreview(graphics);
                }else{
                    paintPowerMeter(graphics);
                }
                if (!collisionFound && !mirrored && GameScreen.hintsEnabled) {
                    int zHeight = MathUtil.fontHeight(1);
                    drawCentered(graphics, 1, 82, 238);
                    drawCentered(graphics, 1, 82 + zHeight, 239);
                }
                break;
            case 22:
                paintBackground(graphics);
                paintHud(graphics);
                GameScreen.drawDialog(graphics, GameScreen.offsetX, 82, 210, 0, 1);
                break;
            case 28:
                // State 28 paints from baseBodies. aimShot then switches to scratchBodies for one
                // trial and back, so each frame advances the search by one candidate angle.
                bodies = baseBodies;
                paintBackground(graphics);
                paintHud(graphics);
                aimShot();
                // The message cycles through text ids 244 to 247, one per frame.
                drawCentered(graphics, 1, 82, 244 + frameIndex);
                frameIndex = (frameIndex + 1) % 4;
                break;
            case 30:
                paintBackground(graphics);
                paintHud(graphics);
                paintAimer(graphics);
                // The skip sprite goes to the bottom-left corner when the soft keys are swapped
                // and to the bottom-right otherwise.
                if (GameScreen.softKeysSwapped){
                    resultSprite.setPosition(0, GameScreen.screenHeight - resultSprite.height);
                }
                else{
                    resultSprite.setPosition(GameScreen.screenWidth - resultSprite.width, GameScreen.screenHeight - resultSprite.height);
                }
                resultSprite.paint(graphics);
                break;
            case 31:
                // Once the skip key is pressed, state 31 paints only the bottom bar while simulate
                // finishes.
                if (!shotDone){
                    paintBackground(graphics);
                    paintHud(graphics);
                    if (mirrored){
                        paintPreview(graphics);
                    }
                    if (GameScreen.softKeysSwapped){
                        resultSprite.setPosition(0, GameScreen.screenHeight - resultSprite.height);
                    }
                    else{
                        resultSprite.setPosition(GameScreen.screenWidth - resultSprite.width, GameScreen.screenHeight - resultSprite.height);
                    }
                    resultSprite.paint(graphics);
                }
                break;
            case 32:
                paintBackground(graphics);
                paintHud(graphics);
                GameScreen.drawDialog(graphics, GameScreen.offsetX, 82, 210, 0, 1);
                break;
            case 40:
            case 41:
                paintBackground(graphics);
                paintHud(graphics);
                paintResults(graphics);
                break;
            default:
                break;
        }
        // The dialog states 22 and 32 are drawn without the bottom bar.
        if (state != 22 && state != 32){
            GameScreen.paintBottomBar(graphics, state == 1, 1000 + GameScreen.timerElapsed(0), 1000);
        }
    }

    /**
     * Steps the physics in 10 ms slices until simTime reaches elapsedTime, or without a time limit
     * while shotDone is set. Each step moves the bodies, bounces each pair of thrown bodies and
     * takes out those that left the area. When moveStones reports the end, the state advances and
     * the loop stops.
     */
    private void simulate() {
        boolean _boolean = false;
        int screenTime = elapsedTime();
        while(simTime < screenTime || shotDone){
            boolean done = moveStones();
            // The outer loop runs i only below shotIndex, so the current shot is checked after it.
            for(int i = 0; i < shotIndex; i++){
                for(int j = i + 1; j <= shotIndex; j++){
                    if (bodies[i][4] == 1 && bodies[j][4] == 1) {
                        resolveCollision(i, j);
                    }
                }
                markOutOfPlay(i);
            }
            markOutOfPlay(shotIndex);
            if (done) {
                advanceState();
                break;
            }
            simTime += timeStep;
        }

        // Sorts drawOrder by ascending y with pairwise swaps. For example, order 0,1 becomes 1,0
        // when body 0 has the larger y.
        for(int i = 0; i < 7; i++){
            for(int j = i + 1; j < 8; j++){
                orderByHeight(i, j);
            }
        }
    }

    /**
     * Bounces two bodies whose centres are less than 5 whole units apart; a box test rejects
     * distant pairs first. Each velocity becomes a speed and an angle, is rotated onto the axis
     * between the centres, swaps one component with the other body, and is rotated back.
     */
    private void resolveCollision(int firstIndex, int secondIndex) {
        int deltaX = Math.abs(bodies[firstIndex][0] - bodies[secondIndex][0]) >> fixedShift2;
        int deltaY = Math.abs(bodies[firstIndex][1] - bodies[secondIndex][1]) >> fixedShift2;
        if (deltaX > 5 || deltaY > 5){

        }
        else if (MathUtil.distance(deltaX, deltaY) < 5) {
            if (collided[firstIndex][secondIndex]) {
                return;
            }
            collided[firstIndex][secondIndex] = true;
            // Division binds before the shift, so velocities are shifted down 5 bits here and up 5
            // bits at the end, which keeps the squared sums small.
            int velocityX = bodies[firstIndex][2] >> fixedShift2 / 2;
            int velocityY = bodies[firstIndex][3] >> fixedShift2 / 2;
            int speedA = MathUtil.sqrt(velocityX * velocityX + velocityY * velocityY);
            int angleA = angleBetween(0, 0, velocityX, -velocityY);
            int velocityX2 = bodies[secondIndex][2] >> fixedShift2 / 2;
            int velocityY2 = bodies[secondIndex][3] >> fixedShift2 / 2;
            int speedB = MathUtil.sqrt(velocityX2 * velocityX2 + velocityY2 * velocityY2);
            int angleB = angleBetween(0, 0, velocityX2, -velocityY2);
            int deltaX2 = bodies[firstIndex][0] >> fixedShift2;
            // Positions, like the velocities above, use negated y, so the axis angle and the
            // velocity angles share one convention.
            int deltaY2 = -bodies[firstIndex][1] >> fixedShift2;
            int deltaX3 = bodies[secondIndex][0] >> fixedShift2;
            int deltaY3 = -bodies[secondIndex][1] >> fixedShift2;
            int axis = angleBetween(deltaX2, deltaY2, deltaX3, deltaY3);
            int directionA = angleA - axis;
            int directionB = angleB - axis;
            int newVelocityX = speedA * sinLookup(directionA) / 10000;
            int newVelocityY = speedA * cosAt(directionA) / 10000;
            int newVelocityX2 = speedB * sinLookup(directionB) / 10000;
            int newVelocityY2 = speedB * cosAt(directionB) / 10000;
            // exchange the cross components of the two bodies
            int swapVelocityY = newVelocityY2;
            int swapVelocityY2 = newVelocityY;
            newVelocityY2 = swapVelocityY2;
            int factorA = MathUtil.sqrt(newVelocityX * newVelocityX + swapVelocityY * swapVelocityY);
            int factorB = MathUtil.sqrt(newVelocityX2 * newVelocityX2 + newVelocityY2 * newVelocityY2);
            // Each vector's angle is taken with its components swapped and one negated. axis is
            // then added back, and GameScreen.wrapIndex normalises the result before the table
            // lookups.
            int angleA2 = angleBetween(0, 0, swapVelocityY, -newVelocityX);
            int angleB2 = angleBetween(0, 0, newVelocityY2, -newVelocityX2);
            angleA2 += axis;
            angleA2 = GameScreen.wrapIndex(angleA2, -180, 360);
            angleB2 += axis;
            angleB2 = GameScreen.wrapIndex(angleB2, -180, 360);
            int targetVx1 = factorA * cosAt(angleA2) / 10000;
            int targetVy1 = factorA * sinLookup(angleA2) / 10000;
            int targetVx2 = factorB * cosAt(angleB2) / 10000;
            int targetVy2 = factorB * sinLookup(angleB2) / 10000;
            bodies[firstIndex][2] = targetVx1 << fixedShift2 / 2;
            bodies[firstIndex][3] = targetVy1 << fixedShift2 / 2;
            bodies[secondIndex][2] = targetVx2 << fixedShift2 / 2;
            bodies[secondIndex][3] = targetVy2 << fixedShift2 / 2;
            // The hit sound plays only for real shots, not for trials in state 28 or skipped
            // simulations.
            if (GameScreen.soundPresent && state != 28 && !shotDone){
                GameScreen.playSound(GameScreen.backSoundId, false);
            }

            collisionFound = true;
        }
        else {
            // The pair is inside the box but apart again, so the next contact bounces anew. A pair
            // that separates beyond the box keeps its flag until clearCollisionFlags runs.
            collided[firstIndex][secondIndex] = false;
        }
    }

    /**
     * Moves every thrown, in-play body by one step and applies friction. It returns true when no
     * body is still moving above the threshold, or when every moving body ended outside the area;
     * simulate and the trials use this to detect the end.
     */
    private boolean moveStones() {
        boolean allStopped = true;
        boolean allOut = true;
        for(int i = 0; i <= shotIndex; i++){
            if (bodies[i][4] == 1){
                if (bodies[i][2] == 0 && bodies[i][3] == 0) {

                }
                else{
                    // Speed is measured on halved components. The threshold is 1500 * 10 / 1000 >>
                    // 1 = 7, because the shift binds last.
                    int speed = MathUtil.sqrt((bodies[i][2] >> 1) * (bodies[i][2] >> 1) + (bodies[i][3] >> 1) * (bodies[i][3] >> 1));
                    int maxSpeed = 1500 * timeStep / 1000 >> 1;
                    if (speed > maxSpeed){
                        allStopped = false;
                        int overSpeed = speed - maxSpeed;
                        int oldVelocityY = bodies[i][3];
                        // Friction scales the velocity so its halved length drops by 7 each step.
                        // For example, vy 2000 with vx 0 gives speed 1000 and becomes 993 * 2000 /
                        // 1000 = 1986.
                        bodies[i][2] = overSpeed * bodies[i][2] / speed;
                        bodies[i][3] = overSpeed * bodies[i][3] / speed;
                        if (bodies[i][3] < 0 && oldVelocityY > 0){
                            bodies[i][3] = oldVelocityY;
                        }
                        // Spin in element 5 adds a sideways drift to the x step. The drift grows
                        // with speed times spin, in whole units, and is divided by 1 plus the gap
                        // between twice the speed and the spin.
                        int elasticPowerError = Math.abs((speed << 1) - bodies[i][5]) >> fixedShift2;
                        int elasticPower = ((speed << 1) * bodies[i][5] >> fixedShift2) * 1000 / ((1 + elasticPowerError) * 10);
                        bodies[i][0] += (bodies[i][2] + elasticPower) * timeStep / 1000;
                        bodies[i][1] += bodies[i][3] * timeStep / 1000;
                        // The same bounds as markOutOfPlay: x within ±48 and y within 0..564 whole
                        // units.
                        if (bodies[i][0] > -48 << fixedShift2 && bodies[i][0] < 48 << fixedShift2 && bodies[i][1] > 0 << fixedShift2 && bodies[i][1] < 564 << fixedShift2){
                            allOut = false;
                        }
                    }
                    else{
                        // A body at or below the threshold stops dead and no longer counts as
                        // moving.
                        bodies[i][2] = 0;
                        bodies[i][3] = 0;
                    }
                }
            }
        }
        if (allStopped || allOut){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Sets an in-play body to status 2 when it leaves the bounds, or when it has no y velocity
     * while still short of y 412 units.
     */
    private void markOutOfPlay(int index) {
        if (bodies[index][4] == 1){
            if (bodies[index][0] < -48 << fixedShift2 || bodies[index][0] > 48 << fixedShift2 || bodies[index][1] < 0 << fixedShift2|| bodies[index][1] > 564 << fixedShift2){
                bodies[index][4] = 2;
            }
            if (bodies[index][3] == 0 && bodies[index][1] < 412 << fixedShift2){
                bodies[index][4] = 2;
            }
        }
    }

    /**
     * Swaps positions a and b of drawOrder when the body at a has the larger y.
     */
    private void orderByHeight(int a, int b) {
        int ai = drawOrder[a];
        int bi = drawOrder[b];
        if (bodies[ai][1] > bodies[bi][1]) {
            drawOrder[a] = bi;
            drawOrder[b] = ai;
        }
    }

    /**
     * Negates x, x velocity and spin in all eight rows of baseBodies. y stays as it is, so
     * applying it twice restores the rows.
     */
    private void mirrorLayout() {
        for(int i = 0; i < 8; i++){
            baseBodies[i][0] = -baseBodies[i][0];
            baseBodies[i][2] = -baseBodies[i][2];
            baseBodies[i][5] = -baseBodies[i][5];
        }
    }

    /**
     * Paints the scene and moves on once the intro timer from state 0 expires, so the change of
     * state happens during painting.
     */
    private void paintIntro(Graphics graphics) {
        paintBackground(graphics);
        paintHud(graphics);
        if (GameScreen.isTimerExpired(0)){
            advanceState();
        }
    }

    /**
     * Fills the sky and a 15-pixel band above the ground line, and draws the ground and both edge
     * sprites. It then draws the in-play bodies in drawOrder, backwards in the aim view.
     */
    private void paintBackground(Graphics graphics) {
        int groundY = computeScale(this.groundY);
        graphics.setColor(skyColor);
        graphics.fillRect(0, 0, GameScreen.screenWidth, groundY - 15);
        graphics.setColor(groundColor);
        graphics.fillRect(0, groundY - 15, GameScreen.screenWidth, 15);
        groundSprite.setPosition(0, groundY);
        groundSprite.paint(graphics);
        edgeSprite.currentFrame = 2;
        edgeSprite.setPosition(0, groundY - 15 - edgeSprite.height);
        edgeSprite.paint(graphics);
        edgeSprite.setPosition(GameScreen.screenWidth - edgeSprite.width - 0, groundY - 15 - edgeSprite.height);
        edgeSprite.paint(graphics);

        for(int i = 0; i < 8; i++){
            int b;
            if (mirrored){
                b = drawOrder[8 - i - 1];
            }
            else{
                b = drawOrder[i];
            }
            if (bodies[b][4] == 1){
                paintBody(graphics, b);
            }
        }
    }

    /**
     * Puts the thrown body at y 126 units on the line from the origin along its velocity (x = 126
     * units * vx / vy), marks it in play, and steps the physics. A trial (force false) stops at y
     * 407 units. A real shot advances the state first, then stops past the stop height and
     * switches to the follow view.
     */
    private void launchBall(boolean force) {
        int ballLeft = 0;
        int y = 126 << fixedShift2;
        ballLeft = (126 << fixedShift2) * bodies[shotIndex][2] / bodies[shotIndex][3];
        bodies[shotIndex][0] = ballLeft;
        bodies[shotIndex][1] = y;
        bodies[shotIndex][4] = 1;
        if (force){
            advanceState();
        }
        int stopHeight = stopHeightScale * 286 / 100 + 0 + 126;
        while(true){
            moveStones();
            if (!force){
                if (bodies[shotIndex][1] >= 407 << fixedShift2){
                    return;
                }
            }
            else{
                if (bodies[shotIndex][1] >> fixedShift2 > stopHeight) {
                    layoutScene(false);
                    finished = true;
                    return;
                }
            }
        }
    }

    /**
     * Draws the body centred on its projected x, with its bottom on the projected y. The frame
     * column is the body's scale between leftSlot and rightSlot, cut into 8 steps and clamped to
     * 0..7. Bodies whose parity differs from round's add 8, so each side keeps its own frame set
     * in both rounds.
     */
    private void paintBody(Graphics graphics, int body) {
        projectPoint(0, bodies[body][0] >> fixedShift2, 0, bodies[body][1] >> fixedShift2);
        int x = computeScaleX(GameScreen.getScreenX(0)) - ballSprite.width / 2;
        int y = computeScale(GameScreen.getScreenY(0)) - ballSprite.height;
        ballSprite.setPosition(x, y);
        // For example, slots 100 and 20 give a range of 81. A scale of 60 gives column 40, and 40
        // * 8 / 81 = 3.
        int range = Math.abs(leftSlot - rightSlot) + 1;
        int high = Math.max(leftSlot, rightSlot);
        int column = high - getScale(0);
        int col = column * 8 / range;
        int s = Math.min(col, 7);
        int columnIdx = Math.max(s, 0);
        int sfIdx = 0;
        if (round % 2 == 0){
            if (body % 2 == 0){
                sfIdx = columnIdx;
            }
            else{
                sfIdx = columnIdx + 8;
            }
        }
        else{
            if (body % 2 == 0){
                sfIdx = columnIdx + 8;
            }
            else{
                sfIdx = columnIdx;
            }
        }
        ballSprite.currentFrame = sfIdx;
        ballSprite.paint(graphics);
    }

    /**
     * Draws the target panel, the remaining-shot icons of both sides, both side icons and the
     * score boxes. The box of the side whose turn it is gets the active colour.
     */
    private void paintHud(Graphics graphics) {
        Sprite aimerSprite = GameScreen.playerIcon();
        int playerX = (GameScreen.screenWidth - panelSprite.width) / 2;
        // The vertical space left above y 67 after the icon, ball and score bar is split into four
        // equal gaps.
        int y = 67 - aimerSprite.height - ballSprite.height - barHeight;
        int avaliabeBounds = y / 4;
        int arrowX = playerX - 8;
        int arrowY = avaliabeBounds;
        // The long sum cancels to 8 + arrowX / 2, the mirror of rightNameX.
        int leftNameX = playerX - 8 + arrowX / 2 - arrowX + 8 + arrowX / 2 - arrowX / 2 + arrowX / 2 - arrowX / 2 + arrowX / 2 - arrowX / 2 + 8 - 8 + 8 - 8 + arrowX / 2 - arrowX / 2;
        int rightNameX = GameScreen.screenWidth - 8 - arrowX / 2;
        int bodyY = 0;
        paintTargets(graphics);
        int panel1X = 6 - ballSprite.width / 2;
        int panel1Y = 2 - ballSprite.height / 2;
        int panel1Mask = 0;
        if (round % 2 == 0){
            panel1Mask = -1;
        }
        // Counts the shots thrown. After the current body has been released (states 21–22, 31–32
        // and 41) it includes that body.
        int panel1Index = shotIndex;
        if (state >= 21 && state <= 22 || state >= 31 && state <= 32 || state == 41){
            panel1Index++;
        }
        ballSprite.currentFrame = 6;
        // Each side shows up to four icons, and the side whose mask is -1 loses each one a shot
        // earlier. In round 0 at shotIndex 0, the left rows test 0 < 7, 5, 3, 1 and all four show.
        // After the first throw, 1 < 1 fails and the left side shows three, while the right still
        // shows four.
        if (panel1Index < 8 + panel1Mask){
            ballSprite.setPosition(panel1X, 5 + panel1Y);
            ballSprite.paint(graphics);
        }
        if (panel1Index < 6 + panel1Mask){
            ballSprite.setPosition(panel1X, 19 + panel1Y);
            ballSprite.paint(graphics);
        }
        if (panel1Index < 4 + panel1Mask){
            ballSprite.setPosition(panel1X, 33 + panel1Y);
            ballSprite.paint(graphics);
        }
        if (panel1Index < 2 + panel1Mask){
            ballSprite.setPosition(panel1X, 47 + panel1Y);
            ballSprite.paint(graphics);
        }
        ballSprite.currentFrame = 14;
        int panel2X = GameScreen.screenWidth - 3 - 3 - ballSprite.width / 2;
        int panel2Y = 2 - ballSprite.height / 2;
        int panel2Mask = -1;
        if (round % 2 == 0){
            panel2Mask = 0;
        }
        if (panel1Index < 8 + panel2Mask){
            ballSprite.setPosition(panel2X, 5 + panel2Y);
            ballSprite.paint(graphics);
        }
        if (panel1Index < 6 + panel2Mask){
            ballSprite.setPosition(panel2X, 19 + panel2Y);
            ballSprite.paint(graphics);
        }
        if (panel1Index < 4 + panel2Mask){
            ballSprite.setPosition(panel2X, 33 + panel2Y);
            ballSprite.paint(graphics);
        }
        if (panel1Index < 2 + panel2Mask){
            ballSprite.setPosition(panel2X, 47 + panel2Y);
            ballSprite.paint(graphics);
        }
        aimerSprite.setPosition(leftNameX - aimerSprite.width / 2, avaliabeBounds);
        aimerSprite.paint(graphics);
        digitSprite.setPosition(rightNameX - aimerSprite.width / 2, avaliabeBounds);
        digitSprite.paint(graphics);
        arrowY = avaliabeBounds + (aimerSprite.height + arrowY);
        ballSprite.currentFrame = 0;
        ballSprite.setPosition(leftNameX - ballSprite.width / 2, arrowY);
        ballSprite.paint(graphics);
        ballSprite.currentFrame = 8;
        ballSprite.setPosition(rightNameX - ballSprite.width / 2, arrowY);
        ballSprite.paint(graphics);
        bodyY = arrowY + (ballSprite.height + avaliabeBounds);
        graphics.setColor(GameScreen.panelFill);
        graphics.fillRect(leftNameX - barWidth / 2, bodyY, barWidth, barHeight);
        graphics.fillRect(rightNameX - barWidth / 2, bodyY, barWidth, barHeight);
        if (isFirstPlayerTurn()){
            graphics.setColor(leftActiveColor);
        }else{
            graphics.setColor(leftIdleColor);
        }
        graphics.drawRect(leftNameX - barWidth / 2, bodyY, barWidth, barHeight);
        if (!isFirstPlayerTurn()){
            graphics.setColor(rightIdleColor);
        }
        else{
            graphics.setColor(rightActiveColor);
        }
        graphics.drawRect(rightNameX - barWidth / 2, bodyY, barWidth, barHeight);
        int leftScore = 0;
        int rightScore = 0;
        // Only the side with a positive count shows it; the other side shows 0.
        if (scoreDelta > 0){
            leftScore = scoreDelta;
        }
        else{
            rightScore = -scoreDelta;
        }
        int zstr = MathUtil.textOffset(112, 213);
        GameScreen.textBuffer[zstr + 1] = 0;
        MathUtil.setFont(0);
        bodyY += barHeight / 2 - MathUtil.fontHeight(0) / 2 + 3;
        // 48 + count gives the digit character. The count stays below 10 because at most 8 bodies
        // can score.
        GameScreen.textBuffer[zstr + 0] = (byte) (48 + leftScore);
        MathUtil.drawText(graphics, zstr, leftNameX - MathUtil.textWidth(zstr) / 2, bodyY, 20);
        GameScreen.textBuffer[zstr + 0] = (byte) (48 + rightScore);
        MathUtil.drawText(graphics, zstr, rightNameX - MathUtil.textWidth(zstr) / 2, bodyY, 20);
    }

    /**
     * Keeps aimX bouncing between 9 and 18 units and aimY between 16 and 24, reversing at each
     * bound. The first call finds both at 0 with direction 0, clamps them to the lower bounds and
     * sets direction 1.
     */
    private void updateAim() {
        if (aimX < 9 << fixedShift2){
            aimX = 9 << fixedShift2;
            aimXDir = 1;
        }
        if (aimX > 18 << fixedShift2){
            aimX = 18 << fixedShift2;
            aimXDir = -1;
        }
        if (aimY < 16 << fixedShift2){
            aimY = 16 << fixedShift2;
            aimYDir = 1;
        }
        if (aimY > 24 << fixedShift2){
            aimY = 24 << fixedShift2;
            aimYDir = -1;
        }
        aimX += aimXDir * aimXSpeed * MathUtil.frameTime;
        aimY += aimYDir * aimYSpeed * MathUtil.frameTime;
    }

    /**
     * Draws the follow-view meter: a tick strip scrolled by the thrown body's y inside a clipped
     * 30 x 43 window, then the bar sprite and the two bouncing markers. The clip is reset to the
     * full screen at the end.
     */
    private void paintPowerMeter(Graphics graphics) {
        int barY = 0;
        int bodyX = 0;
        int bodyY = 0;
        bodyX = (34 - barSprite.width) / 2;
        bodyY = 43 - barSprite.height - powerSprite.height * 2 - 1;
        int gaugeEdgeY = bodyY / 3;
        graphics.setColor(panelColor);
        graphics.fillRect(0, 74, 34, 47);
        MathUtil.setClip(graphics, 2, 76, 30, 43);
        // The scroll offset is bar height * y / 5 in whole units, modulo the strip height. When
        // the strip ends inside the 43-pixel window, a second copy is drawn right below it.
        bodyY = barSprite.height * bodies[shotIndex][1] / 5 >> fixedShift2;
        barY = bodyY % tickSprite.height;
        tickSprite.setPosition(2, 76 - barY);
        tickSprite.paint(graphics);
        if (tickSprite.height - barY < 43){
            tickSprite.setPosition(2, 76 - barY + tickSprite.height);
            tickSprite.paint(graphics);
        }
        barSprite.setPosition(0 + bodyX, 76 + gaugeEdgeY);
        barSprite.paint(graphics);
        bodyY = 119 - gaugeEdgeY - powerSprite.height;
        powerSprite.currentFrame = 0;
        powerSprite.setPosition(0 + (aimX >> fixedShift2) - powerSprite.width, bodyY);
        powerSprite.paint(graphics);
        bodyY = 119 - gaugeEdgeY * 2 - powerSprite.height * 2;
        powerSprite.currentFrame = 1;
        powerSprite.setPosition(0 + (aimY >> fixedShift2), bodyY);
        powerSprite.paint(graphics);
        MathUtil.setClip(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Lays out a 3-row table with columns for labels, round 1, round 2 and totals. Cells of an
     * unscored round (1000) stay blank. Totals add both rounds modulo 1000, so the marker drops
     * out: 3 and 1000 give 1003 % 1000 = 3.
     */
    private void paintResults(Graphics graphics) {
        int bodyX = 0;
        int bodyY = 0;
        bodyX += roundScores[0][0];
        bodyY += roundScores[0][1];
        bodyX += roundScores[1][0];
        bodyY += roundScores[1][1];
        bodyX %= 1000;
        bodyY %= 1000;
        MathUtil.setFont(0);
        int fontHeight = MathUtil.fontHeight(0);
        int itemHeight = Math.max(fontHeight, digitSprite.height) + 1;
        itemHeight += 5;
        int labelIndex = MathUtil.textOffset(112, 226);
        int labelIndex2 = MathUtil.textOffset(112, 227);
        // Formatting 88 only measures the width of a two-digit number for the score columns.
        int zIndex = formatTwoDigits(88);
        int labelWidth = MathUtil.textWidth(labelIndex);
        int labelWidth2 = MathUtil.textWidth(labelIndex2);
        int nameColumnWidth = Math.max(labelWidth, digitSprite.width) + 3;
        int zWidth = MathUtil.textWidth(zIndex) + 2;
        int totalColumnWidth = labelWidth2 + 2;
        int dialogWidth = nameColumnWidth + zWidth * 2 + totalColumnWidth + 16;
        int dialogHeight = itemHeight * 3;
        int dialogX = GameScreen.offsetX - dialogWidth / 2;
        int dialogY = GameScreen.offsetY - dialogHeight / 2 - 10;
        graphics.setColor(dialogColor);
        graphics.fillRect(dialogX, dialogY, dialogWidth, dialogHeight + 1);
        graphics.setColor(GameScreen.panelFill);
        int bodyHeight = itemHeight - 1;
        dialogX++;
        dialogY++;
        // player column: header and the two player icons
        int cellX = dialogX;
        int cellY = dialogY;
        int cellWidth = nameColumnWidth - 2 + 4;
        graphics.fillRect(cellX, cellY, cellWidth, bodyHeight);
        MathUtil.drawText(graphics, labelIndex, cellX + (cellWidth - labelWidth) / 2, cellY + (bodyHeight - fontHeight) / 2 + 2, 20);
        graphics.setColor(GameScreen.panelFill);
        cellY += itemHeight;
        graphics.fillRect(cellX, cellY, cellWidth, bodyHeight);
        int iconX = cellX + (cellWidth - GameScreen.playerIcon().width) / 2;
        int iconY = cellY + (bodyHeight - GameScreen.playerIcon().height) / 2;
        GameScreen.playerIcon().setPosition(iconX, iconY);
        GameScreen.playerIcon().paint(graphics);
        cellY += itemHeight;
        graphics.fillRect(cellX, cellY, cellWidth, bodyHeight);
        digitSprite.setPosition(cellX + (cellWidth - digitSprite.width) / 2, cellY + (bodyHeight - digitSprite.height) / 2);
        digitSprite.paint(graphics);
        // first round column
        cellX = dialogX + (nameColumnWidth - 1 + 4);
        cellY = dialogY;
        int entryWidth = zWidth - 1 + 4;
        graphics.fillRect(cellX, cellY, entryWidth, bodyHeight);
        int number = formatTwoDigits(1);
        MathUtil.drawText(graphics, number, cellX + (entryWidth - MathUtil.textWidth(number)) / 2, cellY + (bodyHeight - fontHeight) / 2 + 2, 20);
        graphics.setColor(GameScreen.panelFill);
        cellY += itemHeight;
        graphics.fillRect(cellX, cellY, entryWidth, bodyHeight);
        if (roundScores[0][0] != 1000){
            number = formatTwoDigits(roundScores[0][0]);
            MathUtil.drawText(graphics, number, cellX + (entryWidth - MathUtil.textWidth(number)) / 2, cellY + (bodyHeight - fontHeight) / 2 + 2, 20);
            graphics.setColor(GameScreen.panelFill);
        }
        cellY += itemHeight;
        graphics.fillRect(cellX, cellY, entryWidth, bodyHeight);
        if (roundScores[0][1] != 1000){
            number = formatTwoDigits(roundScores[0][1]);
            MathUtil.drawText(graphics, number, cellX + (entryWidth - MathUtil.textWidth(number)) / 2, cellY + (bodyHeight - fontHeight) / 2 + 2, 20);
            graphics.setColor(GameScreen.panelFill);
        }
        // second round column
        cellX += zWidth + 4;
        cellY = dialogY;
        graphics.fillRect(cellX, cellY, entryWidth, bodyHeight);
        number = formatTwoDigits(2);
        MathUtil.drawText(graphics, number, cellX + (entryWidth - MathUtil.textWidth(number)) / 2, cellY + (bodyHeight - fontHeight) / 2 + 2, 20);
        graphics.setColor(GameScreen.panelFill);
        cellY += itemHeight;
        graphics.fillRect(cellX, cellY, entryWidth, bodyHeight);
        if (roundScores[1][0] != 1000){
            number = formatTwoDigits(roundScores[1][0]);
            MathUtil.drawText(graphics, number, cellX + (entryWidth - MathUtil.textWidth(number)) / 2, cellY + (bodyHeight - fontHeight) / 2 + 2, 20);
            graphics.setColor(GameScreen.panelFill);
        }
        cellY += itemHeight;
        graphics.fillRect(cellX, cellY, entryWidth, bodyHeight);
        if (roundScores[1][1] != 1000) {
            number = formatTwoDigits(roundScores[1][1]);
            MathUtil.drawText(graphics, number, cellX + (entryWidth - MathUtil.textWidth(number)) / 2, cellY + (bodyHeight - fontHeight) / 2 + 2, 20);
            graphics.setColor(GameScreen.panelFill);
        }
        // total column
        cellX += zWidth + 4;
        cellY = dialogY;
        int totalWidth = totalColumnWidth - 1 + 4;
        graphics.fillRect(cellX, cellY, totalWidth, bodyHeight);
        MathUtil.drawText(graphics, labelIndex2, cellX + (totalWidth - labelWidth2) / 2, cellY + (bodyHeight - fontHeight) / 2 + 2, 20);
        graphics.setColor(GameScreen.panelFill);
        cellY += itemHeight;
        graphics.fillRect(cellX, cellY, totalWidth, bodyHeight);
        number = formatTwoDigits(bodyX);
        MathUtil.drawText(graphics, number, cellX + (totalWidth - MathUtil.textWidth(number)) / 2, cellY + (bodyHeight - fontHeight) / 2 + 2, 20);
        graphics.setColor(GameScreen.panelFill);
        cellY += itemHeight;
        graphics.fillRect(cellX, cellY, totalWidth, bodyHeight);
        number = formatTwoDigits(bodyY);
        MathUtil.drawText(graphics, number, cellX + (totalWidth - MathUtil.textWidth(number)) / 2, cellY + (bodyHeight - fontHeight) / 2 + 2, 20);
        if (state == 41){
            // In state 41, dialog text 210 is drawn below the table.
            GameScreen.drawDialog(graphics, GameScreen.offsetX, cellY + itemHeight + hintOffset, 210, 0, 1);
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private static int computeScaleX(int i) {
        return i;
    }

    // writes a two-digit number into the text buffer and returns its offset
    private static int formatTwoDigits(int r) {
        // Valid for 0..99. Below 10 the returned offset skips the leading zero, so 7 is written as
        // "07" and read back as "7".
        int r_zstr = MathUtil.textOffset(112, 213);
        GameScreen.textBuffer[r_zstr + 0] = (byte) (48 + r / 10);
        GameScreen.textBuffer[r_zstr + 1] = (byte) (48 + r % 10);
        GameScreen.textBuffer[r_zstr + 2] = 0;
        if (r < 10){
            return r_zstr + 1;
        }
        else{
            return r_zstr;
        }
    }
    /**
     * Gives each in-play body its squared distance from (0, 502) in whole units and all others
     * 100000, then sorts by distance. The side owning the closest body scores one point per body
     * of its own ahead of the first opposing body or the first one more than 38 units away. The
     * result is positive when that side's parity matches round's, negative otherwise, and 0 when
     * no body is in play.
     */
    private int rankBodies() {
        int p = round % 2;
        boolean anyInPlay = false;
        int dis;
        for(int i = 0; i < 8; i++){
            dis = 100000;
            if (bodies[i][4] == 1){
                anyInPlay = true;
                dis = bodies[i][0] >> fixedShift2;
                // The 216 terms cancel, leaving y - 502.
                int disY = 216 + (bodies[i][1] >> fixedShift2) - 502 - 216;
                dis = dis * dis + disY * disY;
            }
            rankDistance[i] = dis;
            rankIndex[i] = i;
        }
        if (!anyInPlay){
            return 0;
        }
        for(int i = 0; i < 7; i++){
            for(int j = i + 1; j < 8; j++){
                int ai = rankIndex[i];
                int bi = rankIndex[j];
                if (rankDistance[ai] > rankDistance[bi]){
                    rankIndex[i] = bi;
                    rankIndex[j] = ai;
                }
                else if (rankDistance[ai] == rankDistance[bi]){
                    // On equal distances, the body whose parity matches round's goes first.
                    if (bi % 2 == p){
                        rankIndex[i] = bi;
                        rankIndex[j] = ai;
                    }
                }
            }
        }

        int p2 = rankIndex[0] % 2;
        int score = 0;
        for(int i = 0; i < 8; i++){
            int winner = rankIndex[i];
            if (winner % 2 == p2){
                // 38 * 38 = 1444. For example, two even bodies within range followed by an odd one
                // give 2, returned as 2 in round 0 and -2 in round 1.
                if (rankDistance[winner] <= 38 * 38){
                    score++;
                }
                else{
                    break;
                }
            }
            else{
                break;
            }
        }

        if (p2 == p){
            return score;
        }
        else{
            return -score;
        }
    }
    /**
     * Draws the overview panel at the top centre, clipped above the ground line, with one marker
     * per in-play body. Offsets are scaled by 55/72 around the point at 28/95 of the panel height.
     * x is negated in the follow view, where mirrorLayout has flipped the rows.
     */
    private void paintTargets(Graphics graphics) {
        panelSprite.setPosition(GameScreen.offsetX - panelSprite.width / 2, -1);
        MathUtil.setClip(graphics, panelSprite.x, 0, panelSprite.width, computeScale(groundY) - 1);
        panelSprite.paint(graphics);
        for(int i = 0; i < 8; i++){
            int b = drawOrder[8 - i - 1];
            if (bodies[b][4] == 1){
                // For example, a body at y 430 and x 36 units gives relY 72 and relX 36, drawn 55
                // and 27 pixels from the centre point.
                int relY = 502 - (bodies[b][1] >> fixedShift2);
                int relX = mirrored ? bodies[b][0] : -bodies[b][0];
                relX >>= fixedShift2;
                int imgY = relY * 55 / 72;
                int imgX = relX * 55 / 72;
                int imgA = 0;
                if (round % 2 == 0){
                    if (b % 2 == 0){
                        imgA = 0;
                    }
                    else{
                        imgA = 1;
                    }
                }
                else{
                    if (b % 2 == 0){
                        imgA = 1;
                    }
                    else{
                        imgA = 0;
                    }
                }
                blockSprite.currentFrame = imgA;
                int imgXx = panelSprite.x + panelSprite.width / 2 + imgX - blockSprite.width / 2;
                int imgYy = panelSprite.y + panelSprite.height * targetOffsetNumerator / targetOffsetDenominator + imgY - blockSprite.height / 2;
                blockSprite.setPosition(imgXx, imgYy);
                blockSprite.paint(graphics);
                // A marker pushed wholly above the top of the screen also takes its body out of
                // play, so painting can change the game.
                if (imgYy + blockSprite.height < 0){
                    bodies[b][4] = 2;
                }
            }
        }
        MathUtil.setClip(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
    /**
     * With hints on, shows the help text for the current aim step, then draws the meters of that
     * step and the earlier ones.
     */
    private void paintStatusBars(Graphics graphics) {
        int langMode = 0;
        if (GameScreen.hintsEnabled){
            int langIndex = 0;
            if (state == 11){
                langIndex = 236;
            }
            else if (state == 12){
                langIndex = 234;
            }
            else{
                langIndex = 232;
            }
            GameScreen.drawDialog(graphics, GameScreen.offsetX, 121, langIndex + 0, 241, 1);
        }
        MathUtil.fontHeight(0);
        // each later step also shows the controls of the earlier ones
        switch(state){
            case 12:
                // The power bar runs from just below the ground line down to powerBarMargin above
                // the bottom bar.
                drawTinted(graphics, powerBarX, 1 + computeScale(groundY), powerBarWidth, GameScreen.screenHeight - computeScale(groundY) - powerBarMargin - GameScreen.bottomBar.height, 20, power, 60);
            case 11:
                paintGauge(graphics, GameScreen.offsetX, spinGaugeY, -20, spin, 20);
            case 10:
                paintMeter(graphics, panelSprite.x + (panelSprite.width - gaugeSprite.width) / 2, panelSprite.y + panelSprite.height, -20, aimAngle, 20);
                break;
            default:
                break;
        }
    }

    /**
     * Puts the needle at the value's share of the gauge width minus 4 pixels. For -20..20 and
     * value 0 on an 84-pixel gauge, that is 20 * 80 / 40 = 40 pixels in, less half the needle
     * width, plus a 2-pixel inset.
     */
    private void paintMeter(Graphics graphics, int centerX, int centerY, int min, int value, int max) {
        gaugeSprite.setPosition(centerX, centerY);
        gaugeSprite.paint(graphics);
        int barX = 0;
        int barY = 0;
        barX = (value - min) * (gaugeSprite.width - 4) / (max - min);
        barX = centerX + barX - needleSprite.width / 2;
        barY = centerY + gaugeSprite.height / 2;
        needleSprite.setPosition(barX + 2, barY);
        needleSprite.paint(graphics);
    }

    /**
     * Draws the power gauge with the value converted by GameScreen.mapRange from min..max to
     * 0..100.
     */
    private void drawTinted(Graphics graphics, int x, int y, int width, int height, int min, int value, int max) {
        GameScreen.drawGauge(graphics, x, y, width, height, GameScreen.mapRange(min, value, max, 0, 100));
    }
    /**
     * Draws two end sprites either side of the centre. For a non-zero value it also draws an arc
     * as long as the value's offset from the middle of a 180-degree sweep: on the ellipse right of
     * centre when positive, left when negative. For example, spin 10 on -20..20 gives sweep 135
     * and rotation 45, an arc from 135 to 180 degrees.
     */
    private void paintGauge(Graphics graphics, int baseX, int baseY, int min, int value, int max) {
        int centerX = baseX;
        int centerY = baseY;
        int angleStart = 180;
        int sweep = (value - min) * angleStart / (max - min);
        int rotation = sweep - angleStart / 2;
        arcSprite.currentFrame = 0;
        arcSprite.setPosition(centerX - 3 - arcSprite.width + 1, centerY - 3);
        arcSprite.paint(graphics);
        arcSprite.currentFrame = 1;
        arcSprite.setPosition(centerX + 3, centerY - 3);
        arcSprite.paint(graphics);

        if (value != 0){
            if (rotation > 0){
                graphics.setColor(arcPositiveColor);
                // On the platform equal to MathUtil.arcWorkaroundPlatform, the arc is trimmed by 2
                // degrees at each end, with a length of at least 2. Each set of three drawArc
                // calls shifts and shrinks the rectangle by a pixel to thicken the stroke.
                if (MathUtil.platform() == MathUtil.arcWorkaroundPlatform){
                    int arcStart = Math.min(angleStart - rotation + 2, 176);
                    int arcLength = Math.max(rotation - 4, 2);
                    graphics.drawArc(centerX + 3 + 1, centerY + 1, 58, 78, arcStart, arcLength);
                    graphics.drawArc(centerX + 3 + 1, centerY + 2, 58, 76, arcStart, arcLength);
                    graphics.drawArc(centerX + 3 + 2, centerY + 2, 56, 76, arcStart, arcLength);
                }
                else{
                    graphics.drawArc(centerX + 3 + 1, centerY + 1, 58, 78, 180 - rotation, rotation);
                    graphics.drawArc(centerX + 3 + 1, centerY + 2, 58, 76, 180 - rotation, rotation);
                    graphics.drawArc(centerX + 3 + 2, centerY + 2, 56, 76, 180 - rotation, rotation);
                }
            }
            else{
                graphics.setColor(arcNegativeColor);
                if (MathUtil.platform() == MathUtil.arcWorkaroundPlatform){
                    int arcLength = Math.max(-rotation - 4, 1);
                    graphics.drawArc(centerX - 60 - 3 + 0, centerY + 1, 58, 78, 2, arcLength);
                    graphics.drawArc(centerX - 60 - 3 + 0, centerY + 2, 58, 76, 2, arcLength);
                    graphics.drawArc(centerX - 60 - 3 + 1, centerY + 2, 56, 76, 2, arcLength);
                }
                else{
                    graphics.drawArc(centerX - 60 - 3 + 1, centerY + 1, 58, 78, 0, -rotation);
                    graphics.drawArc(centerX - 60 - 3 + 1, centerY + 2, 58, 76, 0, -rotation);
                    graphics.drawArc(centerX - 60 - 3 + 2, centerY + 2, 56, 76, 0, -rotation);
                }
            }
        }
    }
    /**
     * Draws the text centred on GameScreen.offsetX. Anchor 20 is Graphics.TOP | Graphics.LEFT, so
     * y is the top of the text.
     */
    private static void drawCentered(Graphics graphics, int langId, int y, int textId) {
        MathUtil.setFont(langId);
        int labelIndex = MathUtil.textOffset(112, textId);
        int width = MathUtil.textWidth(labelIndex);
        MathUtil.fontHeight(langId);
        MathUtil.drawText(graphics, labelIndex, GameScreen.offsetX - width / 2, y, 20);
    }
    /**
     * Animates the launch in four timed phases, each restarting the clock. Phases 0 and 1 lower y
     * from 36864 to 23040 and then 9216 with x held at 0. Phase 2 raises it back to 36864 while x
     * starts moving with vx. Phase 3 goes on until y passes 129024 (126 units); the row then
     * enters play with its simulation velocity and the state advances.
     */
    private void updateFlight() {
        int x = 0;
        int y = 0;
        int elapsedTime = elapsedTime() - stateStartTime;
        switch(flightPhase){
            case 0:
                x = 0;
                // 4000000 >> 10 is 3906. The y velocity stored here is where phase 1 starts.
                y = 36864 + elapsedTime * elapsedTime * (-gravityK) / (4000000 >> fixedShift2);
                bodies[shotIndex][3] = elapsedTime * (-(gravityK << fixedShift2)) / 2000;
                if (y <= 23040){
                    // Restarting the clock makes the next phase start at t = 0 on the next tick;
                    // this tick still writes the current phase's position.
                    stateStartTime = elapsedTime();
                    flightPhase = 1;
                }
                break;
            case 1:
                x = 0;
                y = 23040
                        + elapsedTime * bodies[shotIndex][3] / 1000
                        + elapsedTime * elapsedTime * (gravityK / 2 - 1) / (4000000 >> fixedShift2);
                // Phase 1 continues from phase 0's final y velocity with the weaker curve gravityK
                // / 2 - 1.
                if (y <= 9216){
                    stateStartTime = elapsedTime();
                    flightPhase = 2;
                }
                break;
            case 2:
                // Phase 2 starts the sideways motion and stores its rising y velocity for phase 3.
                x = (elapsedTime() - stateStartTime) * bodies[shotIndex][2] / 1000;
                y = 9216 + elapsedTime * elapsedTime * gravityK / (2000000 >> fixedShift2);
                bodies[shotIndex][3] = elapsedTime * (gravityK << fixedShift2) / 1000;
                if (y >= 36864){
                    phaseOneCarry = x;
                    stateStartTime = elapsedTime();
                    flightPhase = 3;
                }
                break;
            case 3:
                x = (elapsedTime() - stateStartTime) * bodies[shotIndex][2] / 1000 + phaseOneCarry;
                y = 36864
                        + elapsedTime * bodies[shotIndex][3] / 1000
                        + elapsedTime * elapsedTime * -12 / (2000000 >> fixedShift2);
                // Phase 3 slows by 12 per the same formula paintPreview uses, up to 126 units, the
                // height where launchBall also starts. The hand-over point goes to carryX and
                // carryY.
                if (y > 129024){
                    bodies[shotIndex][3] = launchVy * cosine(aimAngle) / 10000;
                    bodies[shotIndex][4] = 1;
                    carryX = x;
                    carryY = y;
                    advanceState();
                }
                break;
            default:
                break;
        }
        bodies[shotIndex][0] = x;
        bodies[shotIndex][1] = y;
    }

    /**
     * Draws the thrown body with the aim marker beside it. The marker frame is the body's scale
     * between highSlot and lowSlot in 5 steps, plus 5 when isFirstPlayerTurn holds. Its position
     * is the ball corner plus a per-ball-frame offset minus a per-marker-frame offset, both read
     * as byte pairs from tables at MathUtil.getOffset(2724, 1) and (2724, 0).
     */
    private void paintAimer(Graphics graphics) {
        paintBody(graphics, shotIndex);
        projectPoint(0, bodies[shotIndex][0] >> fixedShift2, 0, bodies[shotIndex][1] >> fixedShift2);
        int range = Math.abs(highSlot - lowSlot) + 1;
        int high = Math.max(highSlot, lowSlot);
        int column = high - getScale(0);
        int col = column * 5 / range;
        int s = Math.min(col, 4);
        int columnIdx = Math.max(s, 0);
        int aimH = columnIdx;
        int aimV = ballSprite.currentFrame % 8;
        int listX = MathUtil.getOffset(2724, 0);
        int listY = MathUtil.getOffset(2724, 1);
        int cellX = GameScreen.textBuffer[listY + aimV * 2 + 0];
        int cellY = GameScreen.textBuffer[listY + aimV * 2 + 1];
        int centerX = ballSprite.x + cellX;
        int centerY = ballSprite.y + cellY;
        cellX = GameScreen.textBuffer[listX + aimH * 2 + 0];
        cellY = GameScreen.textBuffer[listX + aimH * 2 + 1];
        centerX -= cellX;
        centerY -= cellY;
        if (isFirstPlayerTurn()){
            aimH += 5;
        }
        aimSprite.currentFrame = aimH;
        aimSprite.setPosition(centerX, centerY);
        aimSprite.paint(graphics);
    }

    /**
     * Returns its argument unchanged.
     */
    private static int computeScale(int i) {
        return i;
    }

    /**
     * Moves the state machine one step and runs the entry actions of the new state. Every call
     * restarts the state clock and cancels auto-repeat, so a held key never carries into the next
     * state.
     */
    private void advanceState() {
        stateStartTime = elapsedTime();
        GameScreen.resetTimer(1);
        pendingKey = 0;
        switch(state){
            case 0:
                state = 1;
                break;
            case 1:
                state = 9;
                break;
            case 9:
                // Round 0 opens with the keyed aim steps and round 1 with the automated search, so
                // each side throws first once.
                if (round % 2 == 0){
                    state = 10;
                }else{
                    state = 28;
                }
                break;
            case 10:
                state = 11;
                break;
            case 11:
                state = 12;
                break;
            case 12:
                state = 13;
                break;
            case 13:
                state = 20;
                break;
            case 20:
                state = 21;
                break;
            case 21:
                state = 22;
                break;
            case 22:
                // After body 7, the round ends in the results table; otherwise the other side
                // takes the next body.
                if (shotIndex < 7){
                    shotIndex++;
                    state = 28;
                }
                else{
                    state = 41;
                }
                break;
            case 28:
                state = 30;
                break;
            case 30:
                state = 31;
                break;
            case 31:
                state = 32;
                break;
            case 32:
                if (shotIndex < 7){
                    shotIndex++;
                    state = 10;
                }
                else{
                    state = 41;
                }
                break;
            case 40:
                togglePause();
                break;
            case 41:
                // After the second round's table, the totals go to GameScreen.setResult and the
                // screen closes.
                if (round < 1){
                    round++;
                    state = 9;
                }
                else{
                    int scoreA2 = 0;
                    int scoreB2 = 0;
                    scoreA2 += roundScores[0][0];
                    scoreB2 += roundScores[0][1];
                    scoreA2 += roundScores[1][0];
                    scoreB2 += roundScores[1][1];
                    scoreA2 %= 1000;
                    scoreB2 %= 1000;
                    int gameScore = resultBaseScore + resultScoreFactor * (scoreA2 - scoreB2);
                    GameScreen.setResult(scoreA2, scoreB2, gameScore);
                    GameScreen.switchScreen(0);
                }
                break;
            default:
                break;
        }
        switch(state){
            case 9:
                shotIndex = 0;
                scoreDelta = 0;
                // Status 0 marks every body as not yet thrown, so none is drawn or ranked.
                for(int i = 0; i < 8; i++){
                    bodies[i][4] = 0;
                }
                GameScreen.startTimer(0, 2000);
                break;
            case 10:
                layoutScene(true);
                aimAngle = 0;
                power = 40;
                spin = 0;
                break;
            case 20:
                shotDone = false;
                // The key inputs become launch values: power 20..60 maps to 29696..36864, angle
                // -20..20 to -60..60, and spin stays in -20..20. The y velocity takes the cosine
                // part and the x velocity the sine part.
                int effectivePower = GameScreen.mapRange(20, power, 60, 29696, 36864);
                int effectiveAngle = GameScreen.mapRange(-20, aimAngle, 20, -60, 60);
                int effectiveSpin = GameScreen.mapRange(-20, spin, 20, -20, 20);
                bodies[shotIndex][3] = effectivePower * cosine(effectiveAngle) / 10000;
                bodies[shotIndex][2] = effectivePower * sine(effectiveAngle) / 10000;
                bodies[shotIndex][5] = effectiveSpin;
                layoutScene(true);
                finished = false;
                computeLaunch();
                break;
            case 21:
                collisionFound = false;
                aimXSpeed = 16;
                aimYSpeed = 16;
                // The simulation clock starts at this state's start, so earlier time is not
                // replayed.
                simTime = stateStartTime;
                clearCollisionFlags();
                break;
            case 22:
                // The ranking is refreshed after each real shot and feeds the HUD, the results and
                // the automated search.
                scoreDelta = rankBodies();
                break;
            case 28:
                pendingReset = true;
                frameIndex = 0;
                bestScore = Integer.MIN_VALUE;
                break;
            case 30:
                shotDone = false;
                // Makes sure bodies points at the live rows before the automated throw.
                bodies = baseBodies;
                layoutScene(true);
                aimAngle = bestAngle;
                power = bestPower;
                bodies[shotIndex][3] = power * cosine(aimAngle) / 10000;
                bodies[shotIndex][2] = power * sine(aimAngle) / 10000;
                // The automated shot has no spin.
                bodies[shotIndex][5] = 0;
                finished = false;
                computeLaunch();
                break;
            case 31:
                simTime = stateStartTime;
                clearCollisionFlags();
                break;
            case 32:
                shotDone = false;
                scoreDelta = rankBodies();
                break;
            case 40:
                break;
            case 41:
                int scoreA2 = 0;
                int scoreB2 = 0;
                if (scoreDelta > 0){
                    scoreA2 = scoreDelta;
                    scoreB2 = 0;
                }
                else{
                    scoreA2 = 0;
                    scoreB2 = -scoreDelta;
                }
                // Stores this round's counts as (matching-parity side, other side); one of the two
                // is always 0.
                roundScores[round][0] = scoreA2;
                roundScores[round][1] = scoreB2;
                if (GameScreen.soundPresent){
                    scoreA2 = 0;
                    scoreB2 = 0;
                    scoreA2 += roundScores[0][0];
                    scoreB2 += roundScores[0][1];
                    scoreA2 += roundScores[1][0];
                    scoreB2 += roundScores[1][1];
                    scoreA2 %= 1000;
                    scoreB2 %= 1000;
                    if (scoreB2 < scoreA2){
                        GameScreen.playSound(GameScreen.beepSoundId, false);
                    }
                    else{
                        GameScreen.playSound(GameScreen.moveSoundId, false);
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * launchVelocity is sqrt(v² + 2211840) shifted up 5 bits, with v = vy >> 5, since -24 * (36864
     * - 129024) = 2211840. vy is raised by the largest multiple of 12 that stays within the gap to
     * launchVelocity. gravityK is that result, shifted down 5 bits, squared and divided by 55296.
     * The flight restarts at phase 0.
     */
    private void computeLaunch() {
        int velocityY = bodies[shotIndex][3] >> (fixedShift2 / 2);
        int launchVelocity = MathUtil.sqrt(velocityY * velocityY + -24 * (36864 - (126 << fixedShift2))) << (fixedShift2 / 2);
        int velocityX = (bodies[shotIndex][3]) - -12 * ((-(bodies[shotIndex][3]) + launchVelocity) / 12);
        velocityY = (velocityX) >> (fixedShift2 / 2);
        gravityK = (velocityY) * (velocityY) / 55296;
        launchVx = bodies[shotIndex][2];
        launchVy = bodies[shotIndex][3];
        flightPhase = 0;
    }

    /**
     * Flight states save the time already flown and restore stateStartTime from it on resume.
     * Simulation states restart simTime at the present, so the paused span is not stepped through
     * on resume.
     */
    private void togglePause() {
        if (state == 40) {
            state = previousState;
            if (state == 20 || state == 30) {
                stateStartTime = elapsedTime() - pauseElapsed;
            } else if (state == 21 || state == 31) {
                simTime = elapsedTime();
            }
        } else {
            if (state == 20 || state == 30) {
                pauseElapsed = elapsedTime() - stateStartTime;
            }
            previousState = state;
            state = 40;
        }
    }

    /**
     * Clears only the flags above the diagonal, which are all resolveCollision uses because its
     * first index is always the smaller one.
     */
    private void clearCollisionFlags() {
        for(int i = 0; i < 7; i++){
            for(int j = i + 1; j < 8; j++){
                collided[i][j] = false;
            }
        }
    }

    /**
     * Moves the aim marker along the launch direction for as long as the predicted speed lasts,
     * then leaves it where it stopped. It is projected and offset like paintAimer, but with ball
     * frame 7.
     */
    private void paintPreview(Graphics graphics) {
        int passedTime = elapsedTime() - stateStartTime;
        int velocity = MathUtil.sqrt(launchVx * launchVx + launchVy * launchVy);
        // The distance is v t / 1000 - 12 t² / 1953 (2000000 >> 10), floored at 0. It is computed
        // only while 12 t / 1000 stays below v in whole units.
        if (12 * passedTime / 1000 < velocity >> fixedShift2){
            int velocityX = 0;
            int velocityY = 0;
            int fixedPassedTime = velocity * passedTime / 1000 + passedTime * passedTime * -12 / (2000000 >> fixedShift2);
            if (fixedPassedTime < 0){
                fixedPassedTime = 0;
            }
            int z = launchVx;
            velocityX = fixedPassedTime >> fixedShift2 / 2;
            // The distance is split in the ratio of launchVx and launchVy over |launchVx| +
            // |launchVy|, then added to the hand-over point.
            velocityX = velocityX * z / (Math.abs(launchVx) + Math.abs(launchVy));
            z = launchVy;
            velocityY = fixedPassedTime >> fixedShift2 / 2;
            velocityY = velocityY * z / (Math.abs(launchVx) + Math.abs(launchVy));
            velocityX = carryX + (velocityX << fixedShift2 / 2);
            velocityY = carryY + (velocityY << fixedShift2 / 2);
            projectPoint(0, velocityX >> fixedShift2, 0, velocityY >> fixedShift2);
            int range = Math.abs(highSlot - lowSlot) + 1;
            int high = Math.max(highSlot, lowSlot);
            int column = high - getScale(0);
            int col = column * 5 / range;
            int s = Math.min(col, 4);
            int columnIdx = Math.max(s, 0);
            int aimH = columnIdx;
            int listX = MathUtil.getOffset(2724, 0);
            int listY = MathUtil.getOffset(2724, 1);
            int cellX = computeScaleX(GameScreen.getScreenX(0)) - ballSprite.width / 2;
            int cellY = computeScale(GameScreen.getScreenY(0)) - ballSprite.height;
            cellX += GameScreen.textBuffer[listY + 7 * 2 + 0];
            cellY += GameScreen.textBuffer[listY + 7 * 2 + 1];
            cellX -= GameScreen.textBuffer[listX + aimH * 2 + 0];
            cellY -= GameScreen.textBuffer[listX + aimH * 2 + 1];
            if (isFirstPlayerTurn()){
                aimH += 5;
            }
            aimSprite.currentFrame = aimH;
            aimSprite.setPosition(cellX, cellY);
        }
        // Painted on every call; when the speed has run out, the marker stays at its last
        // position.
        aimSprite.paint(graphics);
    }

    /**
     * True when shotIndex has the same parity as round, which are exactly the shots aimed through
     * states 10–13 in both rounds.
     */
    private boolean isFirstPlayerTurn() {
        if (round % 2 == 0){
            if (shotIndex % 2 == 0){
                return true;
            }
            else{
                return false;
            }
        }
        else{
            if (shotIndex % 2 == 1){
                return true;
            }
            else{
                return false;
            }
        }
    }
    /**
     * Searches for the automated shot, one step per call from renderScreen. The first call after
     * entering state 28 lists candidate angles. Each later call replays the next candidate on a
     * fresh copy of the live rows, runs it to the end and scores it at intervals. When the
     * candidates run out, the state moves to 30.
     */
    private void aimShot() {
        if (pendingReset){
            for(int i = 0; i < angleValid.length; i++){
                angleValid[i] = false;
            }
            // Angle 0 is always tried.
            angleValid[0 + 60] = true;
            for(int i = 0; i < 8; i++){
                if (bodies[i][4] == 1){
                    int dx = bodies[i][0];
                    int dy = bodies[i][1];
                    // For each in-play body, the slopes -(x ± 5 units) / y become angles through
                    // GameScreen.angleForSlope. The range is widened by 5 each way and clamped to
                    // ±60.
                    int min = -(dx + (5 << fixedShift2)) * 10000 / dy;
                    int max = -(dx - (5 << fixedShift2)) * 10000 / dy;
                    min = GameScreen.angleForSlope(min);
                    max = GameScreen.angleForSlope(max);
                    min = Math.max(-60, min - 5);
                    max = Math.min(60, max + 5);
                    for(int k = min; k <= max; k++){
                        angleValid[k + 60] = true;
                    }
                }
            }
            pendingReset = false;
            angleIndex = -60;
            collisionCounter = 0;
        }
        else{
            bodies = scratchBodies;
            try{
                // Skips unmarked angles; once angleIndex passes 60, this lookup throws.
                while(!angleValid[angleIndex + 60]){
                    angleIndex++;
                }
                copyBodies();
                // Every trial uses full strength 36864 and no spin, and its x velocity uses the
                // negated angle.
                bodies[shotIndex][3] = 36864 * cosine(angleIndex) / 10000;
                bodies[shotIndex][2] = 36864 * sine(-angleIndex) / 10000;
                bodies[shotIndex][5] = 0;
                launchBall(false);
                boolean done = false;
                while(!done){
                    done = moveStones();
                    for(int i = 0; i < shotIndex; i++){
                        for(int j = i + 1; j <= shotIndex; j++){
                            if (bodies[i][4] == 1 && bodies[j][4] == 1){
                                resolveCollision(i, j);
                            }
                        }
                        markOutOfPlay(i);
                    }
                    // Once the trial body reaches y 412 units, every tenth step is scored, so a
                    // trial is judged at several moments while it slides.
                    if (bodies[shotIndex][1] >= 412 << fixedShift2){
                        collisionCounter++;
                        if (collisionCounter % 10 == 0){
                            evaluateShot();
                        }
                    }
                }
                collisionCounter = 0;
                angleIndex++;
            }
            catch(ArrayIndexOutOfBoundsException e){
                // every candidate angle has been tried
                advanceState();
            }

            // The live rows are restored however the trial ended.
            bodies = baseBodies;
        }
    }

    /**
     * Copies all six values of all eight rows from baseBodies into scratchBodies.
     */
    private void copyBodies() {
        for(int i = 0; i < 8; i++){
            scratchBodies[i][0] = baseBodies[i][0];
            scratchBodies[i][1] = baseBodies[i][1];
            scratchBodies[i][2] = baseBodies[i][2];
            scratchBodies[i][3] = baseBodies[i][3];
            scratchBodies[i][4] = baseBodies[i][4];
            scratchBodies[i][5] = baseBodies[i][5];
        }
    }

    /**
     * Each in-play body adds 10 * (96 - its distance from (0, 502)) when its parity differs from
     * round's and subtracts it otherwise; an automated-side body at distance 16 adds 800. The
     * score then moves by 1000 per point rankBodies has shifted from scoreDelta: down toward the
     * keyed side, up away from it.
     */
    private void evaluateShot() {
        int score = 0;
        boolean _boolean = false;

        for(int i = 0; i < 8; i++){
            if (bodies[i][4] == 1){
                int dx = bodies[i][0] >> fixedShift2;
                int dy = bodies[i][1] >> fixedShift2;
                dy -= 82 + 420;
                int dis = MathUtil.sqrt(dx * dx + dy * dy);
                int coefficient = 1;
                if (round % 2 == 0){
                    if (i % 2 == 0){
                        coefficient = -1;
                    }
                    else{
                        coefficient = 1;
                    }
                }
                else{
                    if (i % 2 == 0){
                        coefficient = 1;
                    }
                    else{
                        coefficient = -1;
                    }
                }
                score += 10 * coefficient * (96 - dis);
                if (dx == 0){
                    _boolean = true;
                }
            }
        }
        int rank = rankBodies();
        int delta = rank - scoreDelta;
        if (delta < 0){
            score += -delta * 1000 - 0;
        }
        else{
            score += -delta * 1000 - 0;
        }
        if (score > bestScore){
            int totalVelocityX = 0;
            int totalVelocityY = 0;
            for(int i = 0; i < 8; i++){
                if (bodies[i][4] == 1){
                    totalVelocityX += bodies[i][2];
                    totalVelocityY += bodies[i][3];
                }
            }
            int factor = MathUtil.sqrt(totalVelocityX * totalVelocityX + totalVelocityY * totalVelocityY);
            // 1358954496 is 36864 squared, so a summed velocity of 0 gives power 36864, and more
            // leftover motion gives less.
            bestPower = MathUtil.sqrt(1358954496 - factor * factor);
            bestAngle = angleIndex;
            bestScore = score;
            // When angle 0 wins and some in-play body sits at x 0 in whole units, the angle is
            // jittered by Random.nextInt() % 5. That lies in -4..4 because Java's remainder keeps
            // the sign.
            if (bestAngle == 0 && _boolean){
                bestAngle = MathUtil.random.nextInt() % 5;
            }
        }
    }

    /**
     * Milliseconds without the system pauses recorded by onPause. The state clock, simulation,
     * flight and repeat timing all read it.
     */
    private int elapsedTime() {
        return GameScreen.nowMillis() - pausedTotal;
    }

    /**
     * Score bar size shared by the HUD, set in init from the font height.
     */
    private static int barHeight;
    private static int barWidth;

}
