/*
 * Runs one jump event on a MIDP canvas and paints it. A track profile of 860 points is built once.
 * For each attempt, the state field steps through waiting, countdown, in-run acceleration, a
 * take-off window where a held key builds a charge, flight with steering, landing and run-out.
 * tick catches up fixed 20 ms steering steps and 100 ms motion steps from stored timestamps, then
 * re-aims the camera; renderScreen draws the hill, shadow, player and HUD from the same shared
 * fields. Key handlers only set inputs and state, and pausing shifts the step timestamps. After
 * two attempts the combined score and a derived bonus go to setScore.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Relies on GameScreen for timers, projection slots (projectPoint with getScreenX, getScreenY and
 * getScale), dialogs, sounds and the text buffer; this class drives them but does not define them.
 */
public final class RunnerScreen extends GameScreen {

    public RunnerScreen() {
        // game initialisation
        init();
    }

    private ArrowSprite mountainSprite = null;
    private ArrowSprite arrowSprite = null;
    private ArrowSprite playerSprite = null;
    private ArrowSprite iconSprite = null;
    /**
     * Maps a pose number passed to drawPose to a player sprite frame. As filled it is the
     * identity, so pose 7 shows frame 7. Poses outside 0 to 13 would index past the array.
     */
    public int[] frameMap = new int[]{
            0,
            1,
            2,
            3,
            4,
            5,
            6,
            7,
            8,
            9,
            10,
            11,
            12,
            13
    };
    private ArrowSprite ballSprite = null;
    private ArrowSprite obstacleSprite = null;
    /**
     * Computed once when the class loads, from the current language's option layout row. It is
     * used as the flag frame count when picking firstJudgeFlag. It must be at least 6 so that the
     * remainder divisor in initJump is nonzero.
     */
    public static final int countryCount =
            optionLayouts[languageIndex][0].length;
    /**
     * Colour tables are RGB triples passed directly to Graphics.setColor. Two-row tables either
     * alternate between bands or give the start and end of a gradient.
     */
    public static final int[] horizonColor = new int[]{70, 114, 194};
    /**
     * Row 1 is the base fill below the horizon; row 0 paints the alternating landing-hill bands
     * and the side areas beside the in-run.
     */
    public static final int[][] roadColors = new int[][]{
            {218, 219, 233},
            {255, 255, 255}
    };
    public static final int[] shadowColor = new int[]{162, 162, 190};
    public static final int[] finishColor = new int[]{216, 55, 63};
    /**
     * Start and end colours of the scoreboard gradients, which are interpolated in 10-bit fixed
     * point.
     */
    public static final int[][] gradientColors = new int[][]{
            {34, 85, 153},
            {102, 170, 221}
    };
    /**
     * Colours of the in-run edge lines, alternating every 5 track points.
     */
    public static final int[][] trackColors = new int[][]{
            {176, 192, 240},
            {123, 140, 175}
    };
    /**
     * Used for the lines at track points 175 and 640 and for the short shoulder marks on the
     * landing hill.
     */
    public static final int[] alertColor = new int[]{255, 0, 0};
    /**
     * Topmost screen row reached by the in-run silhouette in the current frame. paintHill resets
     * it to twice the screen height, so the first updateSpan always lowers it. Later it decides
     * which landing-hill rows lie above the in-run and can be filled at full width.
     */
    public int clipTop = 0;
    /**
     * For each screen row, the left and right pixel columns covered by the in-run this frame. Rows
     * start as zero-width spans at offsetX, and updateSpan only ever widens them.
     */
    public int[][] spanBounds;
    public int horizonY = 0;
    /**
     * Width of the altitude label, measured on the first HUD draw after the intro timer; -1 means
     * not measured yet.
     */
    public int cachedTextWidth = -1;
    public int countdown = 3;
    /**
     * Counts the transitional flight poses from 4 down to 0, one step per 250 ms of timer 1,
     * before drawPlayer switches to lean-based poses.
     */
    public int poseIndex = 4;
    /**
     * During landing approach, the number of motion steps of current vertical speed by which the
     * touchdown trigger leads the surface. It starts at 10 and drops by 1 per step in state 5, so
     * the margin closes to zero.
     */
    public int slipFactor = 10;
    /**
     * Counts 100 ms motion steps in state 6; it drives the run-out animation, the HUD bar and the
     * timeout after a fall.
     */
    public int frameCount = 0;
    /**
     * 860 rows of two columns. Column 0 is compared with cameraZ / 10000; column 1 is the depth
     * passed to the camera and projection.
     */
    public int[][] trackPoints;
    /**
     * 40960 / offsetY, used by paintHill to estimate how far ahead the landing hill becomes
     * visible; for example, offsetY 80 gives 512.
     */
    private int pixelScale;
    /**
     * Index into trackPoints, normally distance / 30000. At or past 220 it gets 40 added, so
     * points 220 to 259 are never reached by the simulation.
     */
    public int segment = 0;
    /**
     * Along-track position; 30000 units make one track point, so the starting 300000 is point 10.
     */
    public int distance = 300000;
    /**
     * Player height in track column-0 units times 10000. Each motion step moves it by extraSpeed
     * in flight, or sets it from the track on the ground.
     */
    public int cameraZ = 0;
    /**
     * Sideways lean, clamped to -200..200. Steering and drift move it, the judges penalise its
     * magnitude, and a landing at 60 or more either way is a fall.
     */
    public int lateralOffset = 0;
    /**
     * Added to distance on every 100 ms motion step.
     */
    public int speed = 0;
    /**
     * Vertical velocity in flight. It starts at -chargeAmount * 1000 at take-off and gains accel
     * on each step.
     */
    public int extraSpeed = 0;
    /**
     * Fixed per round in initJump at -11..11, because the Java remainder keeps the sign of
     * nextInt. It is added each flight step and halved during landing.
     */
    public int steerDrift = 0;
    /**
     * Per-step speed change in flight, -100 - |lateralOffset|; it ranges from -100 to -300.
     */
    public int lateralDrag = 0;
    public int accel = 0;
    /**
     * Either -6, 0 or +6 as set by keys; it is added to lateralOffset on each 20 ms step.
     */
    public int steerInput = 0;
    /**
     * Segment at which the charge key was pressed; getCharge measures from it.
     */
    public int chargeStart = 0;
    /**
     * Charge locked in when the key is released or forced in state 3; 0 means no charge has been
     * taken yet, and only one charge is allowed per round.
     */
    public int chargeAmount = 0;
    public boolean chargeActive = false;
    /**
     * Timestamps up to which the steering and motion loops have been processed; onPause moves both
     * forward by the paused time.
     */
    public int lastStepTime = 0;
    public int lastSpeedTime = 0;
    /**
     * Set by the action key in state 5 while no charge is held. Without it, touchdown counts as a
     * fall.
     */
    public boolean telemarked = false;
    public boolean fell = false;
    public boolean finished = false;
    public int scoreTotal = 0;
    /**
     * Score of the previous attempt, copied in resetRound before scoreTotal is cleared; 0 during
     * the first attempt.
     */
    public int firstJumpScore = 0;
    /**
     * Distance past take-off, (distance - 6600000) / 10000 + 30. Distance 6600000 is exactly point
     * 220, so it reads 30 at the lip and gains 1 per 10000 distance.
     */
    public int altitude = 0;
    public int previousAltitude = 0;
    /**
     * Five judge scores, filled once per round by drawScoreboard.
     */
    public int[] sideScores;
    /**
     * Sum of the three middle judge scores.
     */
    public int bonusTotal = 0;
    public boolean bonusRolled = false;
    /**
     * Summed |lateralOffset| over steerSamples motion steps in flight and landing; their ratio
     * sets the judges' base score.
     */
    public int sumAbsSteer = 0;
    public int steerSamples = 0;
    /**
     * Flag frame of the first judge row; the five rows use this frame and the next four.
     */
    public int firstJudgeFlag = 0;
    /**
     * Incremented by every resetRound, so it is 1 during the first attempt and 2 during the
     * second.
     */
    public int attemptCount = 0;
    public int slopeAngle = 0;
    /**
     * Camera height, cameraZ / 10000 raised by slopeAngle plus 20, recomputed every tick.
     */
    public int playerY = 0;
    /**
     * While paused, the time the pause began; on resume, briefly the paused duration.
     */
    public int frameStart = 0;
    private boolean soundPlayed = false;
    /**
     * 0 waits for the start key, 1 counts down, 2 accelerates down the in-run, 3 is the take-off
     * window from point 175, 4 is flight, 5 is landing approach and 6 is touchdown and run-out.
     */
    public int state = 0;

    /**
     * Order matters: initJump creates sideScores and trackPoints, which resetRound reads, and
     * resetRound raises attemptCount to 1 for the first jump.
     */
    private void init() {
        collectGarbage();
        initJump();
        resetRound();
    }

    private void initJump() {
        sideScores = new int[5];
        // Math.abs of the remainder gives 0 to countryCount - 6, so frames firstJudgeFlag to
        // firstJudgeFlag + 4 for the five judges stay below countryCount.
        firstJudgeFlag = Math.abs(MathUtil.random.nextInt() % (countryCount - 5));
        steerDrift = MathUtil.random.nextInt() % 12;
        createSprites();
        buildTrack();
        // Allocated once and reused on later calls; it holds one row per screen line.
        if (spanBounds == null) {
            spanBounds = new int[screenHeight][2];
        }
        setFocal(40);
        shiftBits = 4;
        pixelScale = 40960 / offsetY;
        // Dialogs and the scoreboard are placed relative to this row, two thirds of the way down
        // to offsetY.
        horizonY = offsetY * 2 / 3;
    }

    private void createSprites() {
        mountainSprite = new ArrowSprite(27);
        mountainSprite.currentFrame = 0;
        playerSprite = new ArrowSprite(20);
        playerSprite.currentFrame = 0;
        iconSprite = new ArrowSprite(21);
        arrowSprite = new ArrowSprite(19);
        ballSprite = new ArrowSprite(5);
        obstacleSprite = new ArrowSprite(22);
    }

    private void buildTrack() {
        if (trackPoints == null) {
            trackPoints = new int[860][2];
        }
        // In-run: column 0 follows 400 - cosAt(angle) * 400 / 10000 as the angle argument sweeps
        // from 0 to 180 over the 180 points. Column 1 steps by 3, so point 0 is at 3 and point 179
        // at 540.
        for (int i = 0; i < 180; i++) {
            trackPoints[i][0] = 400 - cosAt(i * 180 / 179) * 400 / 10000;
            trackPoints[i][1] = (i + 1) * 3;
        }
        // Take-off lip: points 180 to 219 repeat the last column-0 value while column 1 runs from
        // 543 to 660.
        for (int i = 180; i < 220; i++) {
            trackPoints[i][0] = trackPoints[i - 1][0];
            trackPoints[i][1] = (i + 1) * 3;
        }
        // Landing hill: column 1 restarts at 543 on point 220, repeating the range of points 180
        // to 219. The +40 applied to segment skips points 220 to 259, so point 260 at 663 follows
        // point 219 at 660 without a gap.
        for (int i = 0; i < 440; i++) {
            trackPoints[i + 220][0] = 1240 - cosAt(i * 180 / 439) * 400 / 10000;
            trackPoints[i + 220][1] = 540 + (i + 1) * 3;
        }
        // Run-out: points 660 to 859 hold the last column-0 value while column 1 runs from 1863 to
        // 2460.
        for (int i = 440; i < 640; i++) {
            trackPoints[i + 220][0] = trackPoints[i + 220 - 1][0];
            trackPoints[i + 220][1] = 540 + (i + 1) * 3;
        }
    }

    private void resetRound() {
        countdown = 3;
        distance = 300000;
        // Starts at point 10, which also keeps updateSlope's look-back of 5 points inside the
        // array.
        segment = distance / 30000;
        cameraZ = trackPoints[segment][0] * 10000;
        lateralOffset = 0;
        speed = 0;
        extraSpeed = 0;
        steerInput = 0;
        lateralDrag = 0;
        accel = 0;
        // Keeps the first attempt's distance before it is cleared, so the scoreboard can show both
        // attempts.
        previousAltitude = altitude;
        altitude = 0;
        chargeStart = 0;
        chargeAmount = 0;
        chargeActive = false;
        telemarked = fell = finished = false;
        lastStepTime = lastSpeedTime = 0;
        state = 0;
        poseIndex = 4;
        frameCount = 0;
        slipFactor = 10;
        // On the first round both values are 0; on the second round this keeps the first jump's
        // total for the final sum.
        firstJumpScore = scoreTotal;
        scoreTotal = 0;
        for (int i = 0; i < sideScores.length; i++) {
            sideScores[i] = 0;
        }
        bonusRolled = false;
        sumAbsSteer = steerSamples = bonusTotal = 0;
        attemptCount++;
        soundPlayed = false;
        // Timer 0 drives the 3-second HUD slide-in and the attempt dialog shown by drawHud in
        // state 0.
        startTimer(0, 3000);
    }

    public final void onPointerEvent(int nPointerX, int nPointerY) {
        handleDpad(nPointerX, nPointerY);
    }

    public final void onKeyEvent(int nKeyCode, boolean bPressed) {
        if (bPressed) {
            boolean processed = false;
            // The pause key code depends on softKeysSwapped. It is ignored in state 6, where key
            // presses go to the results screen.
            if (state != 6) {
                if (softKeysSwapped) {
                    if (nKeyCode == 4194304) {
                        setPaused(true);
                        processed = true;
                    }
                } else {
                    if (nKeyCode == 2097152) {
                        setPaused(true);
                        processed = true;
                    }
                }
            }
            if (!processed) {
                switch (state) {
                    case 0:
                        // Either action code starts the countdown, with one-second steps on timer
                        // 1.
                        if (nKeyCode == 512 || nKeyCode == 65536) {
                            state = 1;
                            startTimer(1, 1000);
                            if (soundPresent) playSound(winSoundId, false);
                        }
                        break;
                    case 3:
                        switch (nKeyCode) {
                            case 512:
                            case 65536:
                                // A charge can start only once per round (chargeAmount still 0),
                                // and only before the simulation reaches point 220.
                                if (!chargeActive && chargeAmount == 0 && segment < 220) {
                                    chargeActive = true;
                                    chargeStart = segment;
                                }
                                break;
                        }
                        break;
                    case 4:
                        switch (nKeyCode) {
                            case 256:
                                steerInput = -6;
                                break;
                            case 1024:
                                steerInput = 6;
                                break;
                        }
                        break;
                    case 5:
                        switch (nKeyCode) {
                            case 256:
                                steerInput = -6;
                                break;
                            case 512:
                            case 65536:
                                // Holding the charge key blocks the telemark press.
                                if (!chargeActive) telemarked = true;
                                break;
                            case 1024:
                                steerInput = 6;
                                break;
                        }
                        break;
                    case 6:
                        // Presses are ignored during run-out until finished is set.
                        if (finished) {
                            if (attemptCount < 2) {
                                // The first attempt leads straight into the second round on the
                                // same screen.
                                resetRound();
                            } else {
                                int newScore = scoreTotal + firstJumpScore;
                                // Linear map of the combined score, clamped to 600..3000: a score
                                // of 448 gives 600, 1828 gives 1800, and 3208 or more gives 3000.
                                int bonus = 600 + (newScore - 448) * 2400 / 2760;
                                if (bonus > 3000) bonus = 3000;
                                if (bonus < 600) bonus = 600;

                                setScore(newScore, bonus);

                                switchScreen(0);
                            }
                        }
                        break;
                }
            }
        } else {
            switch (state) {
                case 5:
                case 4:
                    // In the steering states, a release clears steering only for code 0 or for the
                    // direction currently held. Releasing one key while the other is held keeps
                    // the newer direction.
                    if (nKeyCode == 0
                            || (nKeyCode == 1024 && steerInput == 6)
                            || (nKeyCode == 256 && steerInput == -6)) {
                        steerInput = 0;
                    }
                    break;
                default:
                    steerInput = 0;
                    break;
            }
            // Any release while charging locks in the current charge. chargeStart is always
            // positive here, because charging starts at point 175 or later.
            if (chargeActive && chargeStart > 0 && chargeAmount == 0) chargeAmount = getCharge();
            chargeActive = false;
        }
    }

    public final void onPause(boolean paused) {
        if (paused) {
            steerInput = 0;
            // Pausing counts as releasing every key, so the charge is frozen at its current value.
            if (chargeActive && chargeStart > 0 && chargeAmount == 0) chargeAmount = getCharge();
            chargeActive = false;
            frameStart = nowMillis();
        } else {
            // Turns the stored start time into the paused duration and moves both step clocks
            // forward by it, so the catch-up loops do not replay the pause as game time.
            frameStart = nowMillis() - frameStart;
            lastStepTime += frameStart;
            lastSpeedTime += frameStart;
        }
    }

    public final boolean tick() {
        switch (state) {
            case 1:
                // One second per count: 3, 2, 1, then state 2.
                if (isTimerExpired(1)) {
                    countdown--;
                    if (countdown > 0) {
                        startTimer(1, 1000);
                    } else {
                        // Restarting timer 1 keeps the start dialog of drawHud's state 2 on screen
                        // for one more second.
                        startTimer(1, 1000);
                        state = 2;
                        startTimer(2, 100);
                        // The first motion step follows 100 ms after the start, not at once.
                        lastSpeedTime = nowMillis();
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                updateState();
                break;
        }
        // Runs in every state, including 0 and 1, so the camera always follows segment and
        // cameraZ.
        updateSlope();
        return true;
    }

    public final void renderScreen(Graphics g) {
        MathUtil.setClip(g, 0, 0, screenWidth, screenHeight);

        paintHill(g);

        drawShadow(g);
        drawPlayer(g);

        drawHud(g);
    }

    private void updateState() {
        // Steering applies only in flight and in landing approach before a telemark.
        if ((state == 4 || (state == 5 && !telemarked)) && isTimerExpired(3)) {
            int t = nowMillis();
            // Catch-up: each 20 ms since the last processed step applies steerInput once. For
            // example, 60 ms late with input 6 adds 18, then clamps to ±200.
            for (; lastStepTime < t; lastStepTime += 20) {
                lateralOffset += steerInput;
                if (lateralOffset < -200) {
                    lateralOffset = -200;
                } else if (lateralOffset > 200) {
                    lateralOffset = 200;
                }
            }
            startTimer(3, 20);
            lastStepTime = t;
        }
        // Each elapsed 100 ms runs one motion step for the current state. A state change inside
        // the loop takes effect on the next step of the same catch-up.
        if (isTimerExpired(2)) {
            int t = nowMillis();
            for (; lastSpeedTime < t; lastSpeedTime += 100) {
                switch (state) {
                    case 2: {
                        // Speed grows by 900 per step, so distance after n steps is 300000 + 450 *
                        // n * (n + 1). Point 175 (5250000) is reached at step 105, about 10.5 s.
                        speed += 900;
                        distance += speed;
                        segment = distance / 30000;
                        cameraZ = trackPoints[segment][0] * 10000;
                        if (segment >= 175) {
                            state = 3;
                        }
                        break;
                    }
                    case 3: {
                        // Reaching point 220 with no charge gives a plain take-off. A released
                        // charge takes off at 220 with upward speed charge * 1000 and extra
                        // forward speed charge * 300. A still-held charge is forced at raw index
                        // 226.
                        if (segment >= 220 && !chargeActive && chargeAmount == 0) {
                            state = 4;
                        } else if (chargeActive || chargeAmount != 0) {
                            if (!chargeActive && chargeAmount > 0 && segment >= 220) {
                                extraSpeed = -chargeAmount * 1000;
                                speed += chargeAmount * 300;
                                state = 4;
                            } else if (segment - 40 > 225 && chargeActive) {
                                chargeAmount = getCharge();
                                extraSpeed = -chargeAmount * 1000;
                                speed += chargeAmount * 300;
                                state = 4;
                            }
                        }

                        distance += speed;
                        segment = distance / 30000;
                        if (segment >= 220) {
                            segment += 40;
                            // Past the lip, the height stays at the last in-run point plus the
                            // take-off velocity, since points 220 to 259 are skipped.
                            cameraZ = trackPoints[219][0] * 10000 + extraSpeed;
                        } else {
                            cameraZ = trackPoints[segment][0] * 10000 + extraSpeed;
                        }

                        if (segment >= 220) {
                            altitude = (distance - 6600000) / 10000 + 30;
                        }
                        // Entering flight arms the 20 ms steering loop from now.
                        if (state == 4) {
                            startTimer(3, 20);
                            lastStepTime = nowMillis();
                        }
                        break;
                    }
                    case 4: {
                        // Every flight step adds the current lean to the style totals before drift
                        // is applied.
                        sumAbsSteer += Math.abs(lateralOffset);
                        steerSamples++;
                        lateralOffset += steerDrift;
                        if (lateralOffset < -200) {
                            lateralOffset = -200;
                        } else if (lateralOffset > 200) {
                            lateralOffset = 200;
                        }
                        // A lean of 50 gives -150, so forward speed falls faster the more the
                        // player leans.
                        lateralDrag = -100 - Math.abs(lateralOffset);
                        speed += lateralDrag;
                        if (speed < 0) {
                            speed = 0;
                        }
                        distance += speed;
                        segment = distance / 30000;
                        if (segment >= 220) {
                            segment += 40;
                        }
                        // Gravity: a charge of 45 starts extraSpeed at -45000; it goes positive
                        // after 30 steps, then the player drops faster and faster.
                        accel = 1500;
                        extraSpeed += accel;
                        cameraZ += extraSpeed;
                        altitude = (distance - 6600000) / 10000 + 30;

                        // Touchdown triggers slipFactor steps of vertical speed early. With
                        // extraSpeed 30000 and slipFactor 10, that is 300000 height units (30
                        // track units) before the surface, and the height is clamped to that line.
                        if (cameraZ >= trackPoints[segment][0] * 10000 - extraSpeed * slipFactor) {
                            state = 5;
                            cameraZ = trackPoints[segment][0] * 10000 - extraSpeed * slipFactor;
                        }

                        // Point 820 is the end of the usable track; reaching it in the air ends
                        // the flight.
                        if (segment >= 820) {
                            segment = 820;
                            state = 6;
                        }
                        break;
                    }
                    case 5: {
                        if (!telemarked) {
                            // Drift at half strength keeps pushing the lean until a telemark is
                            // pressed.
                            lateralOffset += steerDrift >> 1;
                            if (lateralOffset < -200) {
                                lateralOffset = -200;
                            } else if (lateralOffset > 200) {
                                lateralOffset = 200;
                            }
                            sumAbsSteer += Math.abs(lateralOffset);
                            steerSamples++;
                        }
                        distance += speed;
                        segment = distance / 30000;
                        if (segment >= 220) {
                            segment += 40;
                        }
                        cameraZ += extraSpeed;
                        altitude = (distance - 6600000) / 10000 + 30;

                        // Contact with the track ends the landing. A lean of 60 or more either
                        // way, or no telemark, marks a fall.
                        if (cameraZ >= trackPoints[segment][0] * 10000) {
                            cameraZ = trackPoints[segment][0] * 10000;
                            state = 6;
                            if (lateralOffset >= 60 || lateralOffset <= -60 || !telemarked) {
                                fell = true;
                            }
                        }
                        // Shrinks the landing margin by one step of vertical speed each step, so
                        // the height converges on the surface.
                        slipFactor--;
                        if (slipFactor < 0) {
                            slipFactor = 0;
                        }

                        if (segment >= 820) {
                            segment = 820;
                            state = 6;
                        }
                        break;
                    }
                    case 6: {
                        frameCount++;
                        if (!finished) {
                            if (fell) {
                                // A fall loses 5% of speed per step; a clean landing loses 2% per
                                // step within 100 points of 820.
                                speed = speed * 95 / 100;
                            } else if (820 - segment < 100) {
                                speed = speed * 98 / 100;
                            }
                            distance += speed;
                            segment = distance / 30000;
                            if (segment >= 220) {
                                segment += 40;
                            }
                            if (segment > 820) {
                                segment = 820;
                                finished = true;
                            }
                            cameraZ = trackPoints[segment][0] * 10000;
                            // A fall ends after 50 run-out steps (5 s); any landing ends once
                            // speed is 10000 or less.
                            if ((fell && frameCount > 50)
                                    || speed <= 10000) {
                                finished = true;
                            }
                        }
                        break;
                    }
                }
            }
            // Restarts the step timer and jumps the clock to now, dropping any fraction of a step
            // left after the loop.
            startTimer(2, 100);
            lastSpeedTime = t;
        }
    }

    private void updateSlope() {
        int dx = 0;
        int dy = 1;
        switch (state) {
            case 0:
            case 1:
            case 2:
                // Slope from the points 5 before and 5 after segment. For example, dx 10 and dy 30
                // gives 20 * 10 * 10000 / 30 = 66666, and / 10000 gives 6. States 0 to 2 keep
                // segment between 10 and about 175, so both indices are valid.
                dx = trackPoints[segment + 5][0] - trackPoints[segment - 5][0];
                dy = trackPoints[segment + 5][1] - trackPoints[segment - 5][1];
                slopeAngle = 20 * dx * 10000 / dy / 10000;
                if (slopeAngle < 0) {
                    slopeAngle = -slopeAngle;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                // Once airborne or past the take-off window the camera is level.
                dx = 0;
                dy = 1;
                slopeAngle = 0;
                break;
        }
        playerY = cameraZ / 10000 - slopeAngle - 20;
        setupCamera4(0, playerY, trackPoints[segment][1], 0, 1, dx, dy);
    }

    /**
     * Paints, in this order: the base ground, the in-run from near to far with its screen
     * silhouette recorded in spanBounds, the in-run side fill, the sky and mountain clipped above
     * the nearest hill, the finish area, then the landing-hill bands far to near with shoulder
     * marks and side sprites, hidden where the in-run silhouette covers them.
     */
    private void paintHill(Graphics g) {
        int innerX1 = 0;
        int innerX2 = 0;

        // The reset makes every row empty at offsetX and puts clipTop below the screen, so each
        // frame's silhouette is built from scratch.
        clipTop = screenHeight << 1;
        for (int row = 0; row < screenHeight; row++) {
            spanBounds[row][0] = offsetX;
            spanBounds[row][1] = offsetX;
        }
        g.setColor(roadColors[1][0], roadColors[1][1], roadColors[1][2]);
        g.fillRect(0, offsetY - slopeAngle, screenWidth, screenHeight);

        // Rounds back 10 points to a multiple of 5, so stripes stay fixed on the hill; for
        // example, segment 37 gives 25.
        int start = (segment - 10) / 5 * 5;
        // Four projection slots mark the outer and inner edges on both sides of the in-run at
        // lateral -30, -25, 25 and 30.
        projectPoint(0, -30, trackPoints[start][0], trackPoints[start][1]);
        projectPoint(1, -25, trackPoints[start][0], trackPoints[start][1]);
        projectPoint(2, 25, trackPoints[start][0], trackPoints[start][1]);
        projectPoint(3, 30, trackPoints[start][0], trackPoints[start][1]);

        int y_pre = getScreenY(0);
        int x1 = getScreenX(0);
        int innerPrev1 = getScreenX(1);
        int innerPrev2 = getScreenX(2);
        int x4 = getScreenX(3);
        if (start < 220) {
            g.setColor(trackColors[0][0], trackColors[0][1], trackColors[0][2]);
            g.drawLine(x1, y_pre, innerPrev1, y_pre);
            g.drawLine(innerPrev2, y_pre, x4, y_pre);
        }

        int y_max = screenHeight;
        boolean firstInnerSegment = true;
        boolean firstInnerSegmentHalf = true;
        int j = start - 1;
        int seg = start + 5 - 1;
        // Walks forward until the end of the in-run or 200 points beyond the player.
        while (seg < 220 && seg - segment <= 200) {
            // take-off line
            if (j <= 175 && 175 <= seg) {
                projectPoint(0, -30, trackPoints[175][0], trackPoints[175][1]);
                if (getScreenY(0) < screenHeight && segment < 220 && getScreenY(0) <= clipTop) {
                    g.setColor(alertColor[0], alertColor[1], alertColor[2]);
                    g.drawLine(getScreenX(0), getScreenY(0), screenWidth - getScreenX(0), getScreenY(0));
                }
            }
            projectPoint(0, -30, trackPoints[seg][0], trackPoints[seg][1]);
            int y = getScreenY(0);
            int x2 = getScreenX(0);
            int x3 = screenWidth - x2;

            // draw shoulder
            if (firstInnerSegment || firstInnerSegmentHalf) {
                // The inner edge sits 5 units in from the outer edge, scaled: getScale 256 gives
                // 10 pixels.
                int x1_pre = 5 * getScale(0) >> 7;
                innerX1 = x2 + x1_pre;
                innerX2 = x3 - x1_pre;
            }
            // Draws a step only if it is no lower on screen than the highest edge drawn so far.
            // Points hidden behind a crest, which drop back down, are skipped.
            if (y <= y_max && y < screenHeight) {
                int t = seg / 5 % 2;
                g.setColor(trackColors[t][0], trackColors[t][1], trackColors[t][2]);
                g.drawLine(x1, y_pre, x2, y);
                g.drawLine(x4, y_pre, x3, y);

                // Once perspective closes the gap between inner and outer edge, the inner lines
                // stop for the rest of the walk.
                if (firstInnerSegment && innerX1 - x2 <= 0) {
                    firstInnerSegment = firstInnerSegmentHalf = false;
                }
                if (firstInnerSegmentHalf && innerX1 - x2 <= 1) {
                    firstInnerSegmentHalf = false;
                }
                if (firstInnerSegment) {
                    g.drawLine(innerPrev1, y_pre, innerX1, y);
                    g.drawLine(innerPrev2, y_pre, innerX2, y);
                }
                if (firstInnerSegmentHalf) {
                    g.drawLine(x2, y, innerX1, y);
                    g.drawLine(innerX2, y, x3, y);
                }
                // The next point must be at or above the higher end of this step to count as
                // visible.
                y_max = Math.min(y, y_pre);
                updateSpan(x1, x4, y_pre, x2, x3, y);
            }
            x1 = x2;
            innerPrev1 = innerX1;
            innerPrev2 = innerX2;
            x4 = x3;
            y_pre = y;
            j = seg;

            // farther segments are sampled more coarsely
            if (seg - segment > 50 && seg + 10 < 219) {
                if (seg - segment <= 150 && seg + 20 < 219) {
                    seg += 20;
                    continue;
                }
                seg += 10;
                continue;
            }
            seg += 5;
        }
        // draw track line
        if (start < 220 && y_pre <= clipTop) {
            g.setColor(trackColors[0][0], trackColors[0][1], trackColors[0][2]);
            g.drawLine(x1, y_pre, x4, y_pre);
        }

        int t3 = clipTop;
        g.setColor(roadColors[0][0], roadColors[0][1], roadColors[0][2]);
        // Side fill beside the in-run, only while near its start: bands every 20 marks from 160
        // down, at depth mark * 3. Only even bands are painted, leaving the left and right of
        // spanBounds filled and the rest as base fill.
        if (start < 180) {
            projectPoint(0, 0, 840, 540);
            int t = getScreenY(0);
            int mark = 160;
            while (t < screenHeight && mark - segment <= 200) {
                projectPoint(0, 0, 840, mark * 3);
                int y = getScreenY(0);
                int l = Math.abs(mark / 20 % 2);
                if (t <= y && l == 0) {
                    int yEnd = Math.min(y, screenHeight);
                    // The band's side limits come from the silhouette at its lowest row. The row
                    // loop fills the remaining gaps and stops at the first row with a left bound
                    // of 0.
                    int x2 = spanBounds[yEnd - 1][0] - 1;
                    int x3 = spanBounds[yEnd - 1][1] + 2;
                    g.fillRect(0, t, x2, yEnd - t);
                    g.fillRect(x3, t, screenWidth - x3, yEnd - t);

                    for (int row = t; row < yEnd && spanBounds[row][0] > 0; row++) {
                        if (spanBounds[row][0] > 0) {
                            g.drawLine(x2, row, spanBounds[row][0] - 1, row);
                        }
                        if (spanBounds[row][1] < screenWidth - 1) {
                            g.drawLine(spanBounds[row][1] + 2, row, x3, row);
                        }
                    }
                }
                t = y;
                mark -= 20;
            }
        }

        // Estimates the first landing-hill point that shows on screen from the height gap between
        // track and camera; the result is rounded down to a multiple of 20 and kept at 220 or
        // more.
        int ahead = segment + (pixelScale * (trackPoints[segment][0] - playerY) >> 10) / 3;
        int t2 = (ahead - 40) / 20 * 20;
        if (t2 < 220 || segment < 220) {
            t2 = 220;
        }

        // Draws at most 240 points of landing hill: t2 = 220 gives 460, capped at the last point,
        // 859.
        int t1 = Math.min(859, 200 + t2 + 40);

        // draw horizon
        projectPoint(0, -160, trackPoints[t1][0], trackPoints[t1][1]);
        int top = getScreenY(0);
        // If the far end of the landing hill rises above the in-run, it sets the lower clip for
        // the mountain.
        if (t1 - 20 >= t2 && top < t3) {
            t3 = top;
        }
        // The mountain follows the camera slope, and sky is filled only above the sprite's top.
        int mountainBase = 160 - slopeAngle;
        g.setColor(horizonColor[0], horizonColor[1], horizonColor[2]);
        if (mountainBase - mountainSprite.height > 0) {
            g.fillRect(0, 0, screenWidth, mountainBase - mountainSprite.height);
        }
        MathUtil.setClip(g, 0, 0, screenWidth, t3);
        mountainSprite.setPosition(0, mountainBase - mountainSprite.height);
        mountainSprite.paint(g);
        MathUtil.setClip(g, 0, 0, screenWidth, screenHeight);

        projectPoint(0, -160, trackPoints[859][0], trackPoints[859][1]);
        projectPoint(1, 160, trackPoints[859][0], trackPoints[859][1]);

        // draw finish area
        if (top < clipTop && segment + 200 >= 859) {
            projectPoint(2, -480, trackPoints[859][0] - 30, trackPoints[859][1]);
            projectPoint(3, 480, trackPoints[859][0] - 30, trackPoints[859][1]);
            int finishWidth = getScreenX(3) - getScreenX(2);
            int finishHeight = getScreenY(0) - getScreenY(2);
            g.setColor(finishColor[0], finishColor[1], finishColor[2]);
            // At the end of the track, the band spans the full width, and the sprite alternates
            // two frames every 5 steps unless the player fell.
            if (finished && segment == 820) {
                g.fillRect(0, getScreenY(2), screenWidth, finishHeight);
                if (!fell) {
                    ballSprite.currentFrame = frameCount / 5 % 2;
                } else {
                    ballSprite.currentFrame = 0;
                }
            } else {
                g.fillRect(offsetX - finishWidth / 2, getScreenY(2), finishWidth, finishHeight);
                // Sprite frame from distance scale: getScale 24 gives 2, so frame 2; getScale 48
                // or more gives frame 0.
                int frame = getScale(0) / 12;
                if (frame > 4) {
                    frame = 4;
                }
                ballSprite.currentFrame = 4 - frame;
            }
            // Three ring shapes twice as wide as the finish height, centred and at a quarter of
            // the finish width either side.
            int circleWidth = finishHeight << 1;
            drawRings(g, offsetX - circleWidth / 2, getScreenY(2), circleWidth, finishHeight, true);
            int quarter = finishWidth >> 2;
            drawRings(g, offsetX - quarter - circleWidth / 2, getScreenY(2), circleWidth, finishHeight, true);
            drawRings(g, offsetX + quarter - circleWidth / 2, getScreenY(2), circleWidth, finishHeight, true);

            ballSprite.setPosition(0, getScreenY(2) - ballSprite.height);
            ballSprite.paint(g);
        }
        // Bands of 20 points, drawn far to near from t1 - 20; even bands get roadColors[0], and
        // top carries the previous band's screen row.
        for (int i = t1 - 20; i >= t2 - 1 && top < screenHeight; i -= 20) {
            projectPoint(0, -160, trackPoints[i][0], trackPoints[i][1]);
            int y = getScreenY(0);
            int x2 = getScreenX(0);
            int t = i / 20 % 2;
            g.setColor(roadColors[t][0], roadColors[t][1], roadColors[t][2]);
            if (top <= y && t == 0) {
                // A band wholly above the silhouette is filled edge to edge; otherwise only the
                // parts left and right of the in-run are filled, row by row.
                if (y < clipTop && top < clipTop) {
                    int yEnd = Math.min(y, screenHeight);
                    g.fillRect(0, top, screenWidth, yEnd - top);
                } else {
                    int yStart = Math.max(top, clipTop);
                    int yEnd = Math.min(y, screenHeight);
                    // fill in road
                    if (top < clipTop) {
                        g.fillRect(0, top, screenWidth, clipTop - top);
                    }
                    int x1_1 = spanBounds[yEnd - 1][0] - 1;
                    int y1_1 = spanBounds[yEnd - 1][1] + 1;
                    g.fillRect(0, top, x1_1, yEnd - top);
                    g.fillRect(y1_1, top, screenWidth - y1_1, yEnd - top);

                    for (int k = yStart; k < yEnd && spanBounds[k][0] > 0; k++) {
                        if (spanBounds[k][0] > 0) {
                            g.drawLine(x1_1, k, spanBounds[k][0] - 1, k);
                        }
                        if (spanBounds[k][1] < screenWidth - 1) {
                            g.drawLine(spanBounds[k][1] + 2, k, y1_1, k);
                        }
                    }
                }
            }

            // draw shoulder
            if (i / 20 % 2 == 0 && top <= y && y < screenHeight
                    && (y <= clipTop || x2 <= spanBounds[y][0])) {
                g.setColor(alertColor[0], alertColor[1], alertColor[2]);
                int x1_pre = 10 * getScale(0) >> 7;
                g.drawLine(x2 - x1_pre, y, x2, y);
                g.drawLine(screenWidth - x2, y, screenWidth - x2 + x1_pre, y);
            }

            // draw obstacles
            projectPoint(2, -160 - obstacleSprite.width * 2, trackPoints[i][0], trackPoints[i][1]);

            // Frame 0 is the largest sprite: getScale 18 gives 7 - 3 = 4, getScale 42 or more
            // gives 0, and below 6 the sprite is skipped.
            int i1 = 7 - getScale(2) / 6;
            if (i1 < 0) i1 = 0;
            if (i1 < 7) {
                int x1_1 = getScreenX(2);
                int y1_1 = screenWidth - x1_1;
                int x2_1 = getScreenY(2);
                int scaledHeight = obstacleSprite.height * (7 - i1) / 7;
                int r = obstacleSprite.width * (7 - i1) / 7;
                // Each sprite is drawn if above the silhouette, or if its inner edge lies clear of
                // the in-run span at its row (using the bottom row when its base is below the
                // screen). The right-hand test mirrors this one.
                if (x1_1 + r > 0 && (x2_1 <= clipTop || (x2_1 >= screenHeight && x2_1 - scaledHeight < screenHeight && x1_1 + r < spanBounds[screenHeight - 1][0]) || (x2_1 < screenHeight && x1_1 + r < spanBounds[x2_1][0]))) {
                    obstacleSprite.currentFrame = i1;
                    obstacleSprite.setPosition(x1_1 - obstacleSprite.width / 2, x2_1 - obstacleSprite.height);
                    obstacleSprite.paint(g);
                }
                if (y1_1 - r < screenWidth && (x2_1 <= clipTop || (x2_1 >= screenHeight && x2_1 - scaledHeight < screenHeight && y1_1 - r > spanBounds[screenHeight - 1][1]) || (x2_1 < screenHeight && y1_1 - r > spanBounds[x2_1][1]))) {
                    obstacleSprite.currentFrame = i1;
                    obstacleSprite.setPosition(y1_1 - obstacleSprite.width / 2, x2_1 - obstacleSprite.height);
                    obstacleSprite.paint(g);
                }
            }
            top = y;
        }
        // A marker line at point 640 when it falls within the drawn range.
        if (640 <= t1 && 640 >= t2) {
            projectPoint(0, -160, trackPoints[640][0], trackPoints[640][1]);
            if (getScreenY(0) < screenHeight) {
                g.setColor(alertColor[0], alertColor[1], alertColor[2]);
                g.drawLine(getScreenX(0), getScreenY(0), screenWidth - getScreenX(0), getScreenY(0));
            }
        }
    }

    /**
     * Scans one step of the in-run between two screen rows and widens spanBounds on every row to
     * cover from the left edge line to the right edge line. Columns are kept in 10-bit fixed
     * point, and each row adds the per-row slope.
     */
    private void updateSpan(int x11, int x12, int y11, int x21, int x22, int y22) {
        int i, y1, y2;
        int x1, x2;
        int dx1, dy1;
        int dx2 = 1;
        int dy2 = 1;
        if (y11 > y22) {
            y1 = y22;
            y2 = y11;
            x1 = x21 << 10;
            x2 = x22 << 10;
            dx1 = x11 - x21 << 10;
            dy1 = x12 - x22 << 10;
        } else {
            y1 = y11;
            y2 = y22;
            x1 = x11 << 10;
            x2 = x12 << 10;
            dx1 = x21 - x11 << 10;
            dy1 = x22 - x12 << 10;
        }
        // Only a step that reaches above the current silhouette top adds rows, and it lowers
        // clipTop to that row.
        if (y1 < clipTop) {
            clipTop = y1;
            // y = m*x + b
            if (y11 != y22) {
                // Per-row slopes; for a flat step (equal rows), the initial 1 is kept as a
                // negligible slope.
                dx2 = dx1 / (y2 - y1);
                dy2 = dy1 / (y2 - y1);
            }
            for (i = y1; i <= y2; i++) {
                // Rows off screen are skipped but still advance the edges, so the visible rows
                // stay correct.
                if (i >= 0 && i < screenHeight) {
                    if ((x1 >> 10) < spanBounds[i][0]) {
                        if ((x1 >> 10) < 0) {
                            spanBounds[i][0] = 0;
                        } else {
                            spanBounds[i][0] = x1 >> 10;
                        }
                    }
                    if ((x2 >> 10) > spanBounds[i][1]) {
                        if ((x2 >> 10) > screenWidth - 1) {
                            spanBounds[i][1] = screenWidth - 1;
                        } else {
                            spanBounds[i][1] = x2 >> 10;
                        }
                    }
                }
                x1 += dx2;
                x2 += dy2;
            }
        }
    }

    /**
     * Draws an ellipse 2r + 1 wide and 2r2 high, with size and position chosen by state, and only
     * if it starts on screen.
     */
    private void drawShadow(Graphics g) {
        int r;
        int r2 = r = playerSprite.width / 6;
        int x = 0;
        int y = 0;

        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
                if (state == 6 && fell) {
                    x = offsetX - r * 3 / 2;
                    y = offsetY + playerSprite.height * 3 / 4 - r2 * 3 / 2;
                } else if (state == 6) {
                    y = offsetY + playerSprite.height * 3 / 4 - r2 * 2 + 7;
                    if (finished) {
                        x = offsetX - r + 2;
                        y += 3;
                    } else {
                        x = offsetX - r - 2;
                    }
                } else {
                    // On the in-run the shadow is stretched with the slope: r2 = 10 at slopeAngle
                    // 20 becomes 15.
                    r2 += r2 * slopeAngle / 40;
                    x = offsetX - r - 1;
                    y = offsetY + playerSprite.height * 3 / 4 - r2 * 2;
                }
                break;
            case 4:
            case 5: {
                // Height above the track under the player; the shadow is placed 15 points ahead
                // and shrinks by 1 per 25 units of height.
                int x2 = trackPoints[segment][0] - cameraZ / 10000;
                projectPoint(0, 0, trackPoints[segment][0], trackPoints[segment + 15][1]);
                int y2 = getScreenY(0) + r2 * 3;
                r = r2 -= x2 / 25;
                y = y2 - r2;
                x = offsetX - r - 1;
                break;
            }
            default:
                break;
        }
        if (y <= screenHeight) {
            g.setColor(shadowColor[0], shadowColor[1], shadowColor[2]);
            g.fillArc(x, y, (r << 1) + 1, r2 << 1, 0, 360);
        }
    }

    private void drawPlayer(Graphics g) {
        int y, y2, y3;
        switch (state) {
            case 0:
            case 1:
            case 2:
                drawPose(13, 14, 0, g);
                break;
            case 3:
                // On the lip the pose changes at points 190 and 205.
                if (segment < 190) {
                    drawPose(13, 14, 0, g);
                } else if (segment >= 190 && segment < 205) {
                    drawPose(13, 14, 1, g);
                } else if (segment >= 205) {
                    drawPose(13, 14, 2, g);
                }
                break;
            case 4: {
                switch (poseIndex) {
                    case 1:
                        drawPose(3, 10, 4, g);
                        break;
                    case 2:
                        drawPose(2, 11, 3, g);
                        break;
                    case 3:
                        drawPose(1, 12, 3, g);
                        break;
                    case 4:
                        drawPose(0, 0, 2, g);
                        break;
                    default:
                        // Lean poses: leg frame = 4 + (offset - 21) / 60 with Java truncation, so
                        // lean 20 gives 4, 100 gives 5 and 200 gives 6. Negative leans mirror this
                        // on the other leg: -100 gives 8.
                        if (lateralOffset >= 20) {
                            drawPose(4 + (lateralOffset - 20 - 1) / 60, 10, 5, g);
                        } else if (lateralOffset <= -20) {
                            drawPose(3, 9 + (lateralOffset + 20 + 1) / 60, 5, g);
                        } else {
                            drawPose(3, 10, 4, g);
                        }
                        break;
                }
                // Timer 1 is reused here to step the take-off poses 4, 3, 2, 1, then 0, every 250
                // ms.
                if (isTimerExpired(1) && poseIndex > 0) {
                    startTimer(1, 250);
                    poseIndex--;
                }
                break;
            }
            case 5:
                if (telemarked) {
                    drawPose(13, 14, 7, g);
                } else {
                    y = 3;
                    if (lateralOffset >= 20) {
                        y2 = 4 + (lateralOffset - 20 - 1) / 60;
                        // Legs close up as slipFactor falls: at 10 the frames are 3 and 10, and at
                        // 0 they are 1 and 12.
                        y3 = 12 - (slipFactor << 1) / 10;
                        y = 5;
                    } else if (lateralOffset <= -20) {
                        y3 = 9 + (lateralOffset + 20 + 1) / 60;
                        y2 = 1 + (slipFactor << 1) / 10;
                        y = 5;
                    } else {
                        y2 = 1 + (slipFactor << 1) / 10;
                        y3 = 12 - (slipFactor << 1) / 10;
                    }
                    drawPose(y2, y3, y, g);
                }
                break;
            case 6:
                // A clean telemark shows pose 6 for 15 steps, then pose 7 until finished. After
                // finished and scoring, it shows the celebration poses 12 and 13 if the judges'
                // total is at least 450 and the distance is at least 1150, otherwise pose 11.
                if (telemarked && !fell) {
                    if (frameCount < 15) {
                        drawPose(13, 14, 6, g);
                    } else {
                        if (finished) {
                            if (bonusRolled) {
                                if (bonusTotal >= 450 && altitude >= 1150) {
                                    drawPose(13, 14, 12 + frameCount / 4 % 2, g);
                                    // soundPlayed limits each result sound to once per round;
                                    // resetRound clears it.
                                    if (!soundPlayed && soundPresent) {
                                        playSound(beepSoundId, false);
                                        soundPlayed = true;
                                    }
                                } else {
                                    drawPose(13, 14, 11, g);
                                    if (!soundPlayed && soundPresent) {
                                        playSound(moveSoundId, false);
                                        soundPlayed = true;
                                    }
                                }
                            } else drawPose(13, 14, 11, g);
                        } else drawPose(13, 14, 7, g);
                    }
                } else {
                    if (!finished) {
                        // A fall cycles poses 8, 9 and 10, changing every 6 steps, then rests on
                        // pose 10 when finished.
                        drawPose(-1, -1, 8 + frameCount / 6 % 3, g);
                    } else {
                        drawPose(-1, -1, 10, g);
                        if (!soundPlayed && soundPresent) {
                            playSound(moveSoundId, false);
                            soundPlayed = true;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Places two leg frames of iconSprite either side of offsetX with pose-specific offsets, then
     * the body sprite centred above. Poses 8 to 13 draw no legs, so their leg arguments are
     * unused, and poses 11 to 13 sit 10 pixels lower.
     */
    private void drawPose(int drawLegA, int drawLegB, int drawPose, Graphics g) {
        boolean drawLegs = true;
        int playerDrawY = offsetY;

        int drawLegAY = offsetY;
        int drawLegBY = offsetY;
        int drawLegAX = offsetX - iconSprite.width;

        int drawLegBX = offsetX;
        switch (drawPose) {
            case 0:
            case 1:
            case 2:
                drawLegAX += 14;
                drawLegBX -= 15;
                playerDrawY -= 10;
                break;
            case 3:
                drawLegAX += 0;
                drawLegBX--;
                playerDrawY -= 10;
                break;
            case 4:
            case 5:
                drawLegAX -= 4;
                drawLegBX += 3;
                playerDrawY -= 10;
                break;
            case 6:
            case 7:
                drawLegAX += 13;
                drawLegBX -= 16;
                drawLegBY += 7;
                playerDrawY -= 10;
                break;
            case 8:
            case 9:
            case 10:
                drawLegs = false;
                playerDrawY -= 10;
                break;
            case 11:
            case 12:
            case 13:
                drawLegs = false;
                break;
        }
        if (drawLegs) {
            iconSprite.currentFrame = drawLegA;
            iconSprite.setPosition(drawLegAX, drawLegAY);
            iconSprite.paint(g);

            iconSprite.currentFrame = drawLegB;
            iconSprite.setPosition(drawLegBX, drawLegBY);
            iconSprite.paint(g);
        }
        playerSprite.setPosition(offsetX - (playerSprite.width >> 1), playerDrawY);
        playerSprite.currentFrame = frameMap[drawPose];
        playerSprite.paint(g);
    }

    private void drawHud(Graphics g) {
        int dialogImage = -1;
        boolean drawGauge = false;
        boolean drawMeter = false;
        int x1;
        int i2;

        // While the intro timer runs, both bars slide in; afterwards they are drawn static, and
        // the label and distance appear.
        if (!isTimerExpired(0)) {
            paintTopBar(g, -1, -1, true,
                    3000 + timerElapsed(0), 3000);

            paintBottomBar(g, true,
                    3000 + timerElapsed(0), 3000);
        } else {
            paintTopBar(g, -1, -1, false, 1, 1);
            if (frameCount == 0) {
                paintBottomBar(g, false, 1, 1);
            } else {
                // In run-out the bottom bar animates from 1500 at frameCount 0 down to 0 at
                // frameCount 15.
                x1 = (15 - frameCount) * 100;
                if (x1 < 0) x1 = 0;
                paintBottomBar(g, true, x1, 3000);
            }

            MathUtil.setFont(0);
            MathUtil.drawText(g, MathUtil.textOffset(112, 253), 0, 5, 20);
            if (cachedTextWidth == -1) {
                cachedTextWidth = MathUtil.textWidth(MathUtil.textOffset(112, 253));
            }
            // No distance yet shows character code 45 followed by a 0 in place of the number.
            if (altitude > 0) {
                formatNumber(193, 0, altitude, 0, true);
            } else {
                i2 = MathUtil.textOffset(112, 193);
                textBuffer[i2] = 45;
                textBuffer[i2 + 1] = 0;
            }
            MathUtil.drawText(g, MathUtil.textOffset(112, 193), cachedTextWidth, 5, 20);
        }
        MathUtil.setFont(1);
        switch (state) {
            case 0:
                if (!isTimerExpired(0)) {
                    dialogImage = attemptCount == 1 ? 254 : 255;
                } else {
                    dialogImage = 214;
                }
                break;
            case 1: {
                i2 = MathUtil.textOffset(112, 193);
                // Writes the countdown digit into the shared text buffer for the dialog.
                textBuffer[i2] = (byte) ('0' + countdown);
                textBuffer[i2 + 1] = 0;
                dialogImage = 193;
                break;
            }
            case 2:
                // Timer 1 was restarted at the end of the countdown, so this dialog stays for one
                // second.
                if (!isTimerExpired(1)) {
                    dialogImage = 211;
                }
                break;
            case 3:
                // Past point 215 while still holding, the hint changes to release; before any
                // charge it prompts to start one.
                if (segment >= 215 && chargeActive) {
                    if (hintsEnabled) dialogImage = 250;
                } else if (!chargeActive && chargeAmount == 0 && hintsEnabled) {
                    dialogImage = 248;
                }
                drawMeter = true;
                break;
            case 4:
                drawGauge = true;
                drawMeter = true;
                if (chargeActive && hintsEnabled) {
                    dialogImage = 250;
                }
                break;
            case 5:
                if (!telemarked) {
                    drawGauge = true;
                    // The landing hint shows only while the lean is inside the ±60 that counts as
                    // a clean landing.
                    if (hintsEnabled && lateralOffset < 60 && lateralOffset > -60)
                        dialogImage = 251;
                }
                break;
            case 6:
                if (finished) {
                    drawScoreboard(g);
                    drawDialog(g, offsetX, horizonY - 30, 210, -1, 1);
                }
                break;
            default:
                break;
        }
        if (dialogImage != -1) {
            drawDialog(g, offsetX, horizonY, dialogImage, -1, 1);
        }
        if (drawMeter) {
            int charge = getCharge();
            // Charge as a percentage of the 45 maximum: 9 gives 20 and 45 gives 100.
            drawGauge(g, screenWidth - 8 - 1, offsetY >> 1, 8, offsetY, charge * 100 / 45);
        }
        if (drawGauge && hintsEnabled) {
            // Arrows appear when the lean passes ±6, at the side opposite to the lean.
            if (lateralOffset >= 6) {
                arrowSprite.currentFrame = 0;
                arrowSprite.setPosition(arrowSprite.width * 2, horizonY);
                arrowSprite.paint(g);
            } else if (lateralOffset <= -6) {
                arrowSprite.currentFrame = 1;
                arrowSprite.setPosition(screenWidth
                        - arrowSprite.width * 3, horizonY);
                arrowSprite.paint(g);
            }
        }
    }

    private void drawScoreboard(Graphics g) {
        // Scores are computed on the first draw after finishing and then reused on every later
        // frame via bonusRolled.
        if (!bonusRolled) {
            int maxScore = 200;
            if (fell) {
                maxScore -= 100;
            }
            // The base falls with the average lean. For maxScore 200 and a mean lean of 50 over 40
            // samples, 2000 * 40 / 8000 = 10, so (40 - 10) * 5 = 150.
            int base = (maxScore / 5 - sumAbsSteer * (maxScore / 5) / (steerSamples * 200)) * 5;
            int lowest = maxScore;
            int lowIndex = 0;
            int highest = 0;
            int highIndex = 4;
            for (int i = 0; i < 5; i++) {
                // Each judge varies from the base by -10 to +10 in steps of 5, since the remainder
                // keeps the sign of nextInt; the result is clamped to 0..maxScore.
                sideScores[i] = base + MathUtil.random.nextInt() % 3 * 5;
                if (sideScores[i] > maxScore) {
                    sideScores[i] = maxScore;
                } else if (sideScores[i] < 0) {
                    sideScores[i] = 0;
                }
                // The low pick is the first strictly lower score, and the high pick is the last
                // score at least equal. The two indices always differ, even when all five are
                // equal (0 and 4), so exactly three scores are summed.
                if (sideScores[i] < lowest) {
                    lowest = sideScores[i];
                    lowIndex = i;
                }
                if (sideScores[i] >= highest) {
                    highest = sideScores[i];
                    highIndex = i;
                }
            }
            // Distance part: 600 + 1.3 per unit over 1150, so a distance of 1200 gives 665, and
            // shorter jumps go below 600.
            scoreTotal = 600 + (altitude - 1150) * 13 / 10;
            bonusTotal = 0;
            // the lowest and highest scores are dropped
            for (int i = 0; i < 5; i++) {
                if (i != lowIndex && i != highIndex) {
                    bonusTotal += sideScores[i];
                }
            }
            scoreTotal += bonusTotal;

            bonusRolled = true;
        }
        // The sprite's frame is saved and restored, since the flag rows change it.
        ArrowSprite currentBar = playerIcon();
        int savedFrame = currentBar.currentFrame;
        int barWidth = currentBar.width;
        int rowHeight = Math.max(currentBar.height, MathUtil.fontHeight(0));

        MathUtil.setFont(0);
        int rowStep = Math.max(rowHeight, MathUtil.fontHeight(0));

        int y3 = horizonY + MathUtil.fontHeight(1);
        if (state == 6) y3 -= 30;
        rowStep += 2;

        int y2 = screenWidth - barWidth - 2;
        int frame = firstJudgeFlag;
        int lineHeight = rowHeight - 2;
        // A 32-column gradient left of the flags, stepping each channel by 1/32 of the difference
        // in 10-bit fixed point; red 34 to 102 moves 2176/1024 per column.
        int t = gradientColors[0][0] << 10;
        int t1 = gradientColors[0][1] << 10;
        int t2 = gradientColors[0][2] << 10;
        int dr = ((gradientColors[1][0] << 10) - t) / 32;
        int dg = ((gradientColors[1][1] << 10) - t1) / 32;
        int db = ((gradientColors[1][2] << 10) - t2) / 32;
        for (int col = y2 - 1; col >= y2 - 32; col--) {
            g.setColor(t >> 10, t1 >> 10, t2 >> 10);
            int y = y3 + 1;
            for (int i = 0; i < 5; i++) {
                g.drawLine(col, y, col, y + lineHeight);
                y += rowStep;
            }
            t += dr;
            t1 += dg;
            t2 += db;
        }
        // Each row clears the flag area, draws the next flag frame and right-aligns the judge
        // score against it.
        for (int i = 0; i < 5; i++) {
            // erase background
            g.setColor(gradientColors[0][0], gradientColors[0][1], gradientColors[0][2]);
            g.fillRect(y2, y3 + 1, barWidth + 2, lineHeight + 1);
            currentBar.currentFrame = frame;
            currentBar.setPosition(y2, y3 + (rowStep - currentBar.height) / 2);
            currentBar.paint(g);
            int y = y2 - 2;
            formatNumber(193, 0, sideScores[i], 0, false);
            y -= MathUtil.textWidth(MathUtil.textOffset(112, 193)) - 1;
            MathUtil.drawText(g, MathUtil.textOffset(112, 193), y, y3 + 2, 20);

            frame++;
            y3 += rowStep;
        }
        currentBar.currentFrame = savedFrame;

        int bandTop = screenHeight - MathUtil.fontHeight(0) - MathUtil.fontHeight(1) - 4;
        int bandBottom = bandTop + MathUtil.fontHeight(0) + 2;
        // The band is shaded from both edges toward its middle, so half the height plus one step
        // covers it.
        int steps = (bandBottom - bandTop >> 1) + 1;
        int i1_1 = gradientColors[0][0] << 10;
        int i2_1 = gradientColors[0][1] << 10;
        int i3_1 = gradientColors[0][2] << 10;
        int i4_1 = ((gradientColors[1][0] << 10) - i1_1) / steps;
        int i5_1 = ((gradientColors[1][1] << 10) - i2_1) / steps;
        int i6_1 = ((gradientColors[1][2] << 10) - i3_1) / steps;
        for (int i4 = 0; i4 < steps; i4++) {
            g.setColor(i1_1 >> 10, i2_1 >> 10, i3_1 >> 10);
            g.drawLine(0, bandTop + i4, screenWidth - 1, bandTop + i4);
            g.drawLine(0, bandBottom - i4, screenWidth - 1, bandBottom - i4);
            i1_1 += i4_1;
            i2_1 += i5_1;
            i3_1 += i6_1;
        }
        int total = scoreTotal;
        if (attemptCount == 1) {
            formatNumber(193, 0, altitude, attemptCount, true);
        } else {
            // After the second attempt, the total includes the first jump, and both distances are
            // shown, separated by three characters of code 32.
            total += firstJumpScore;
            int length = formatNumber(193, 0, previousAltitude, 1, true);
            int index = MathUtil.textOffset(112, 193) + length;
            textBuffer[index] = 32;
            textBuffer[index + 1] = 32;
            textBuffer[index + 2] = 32;
            length += 3;
            formatNumber(193, length, altitude, 2, true);
        }

        MathUtil.setFont(1);
        int textX = offsetX - MathUtil.textWidth(MathUtil.textOffset(112, 193)) / 2;
        MathUtil.drawText(g, MathUtil.textOffset(112, 193), textX, bandBottom + 2, 20);

        MathUtil.setFont(0);
        formatNumber(193, 0, total, attemptCount, false);
        int totalX = screenWidth - MathUtil.textWidth(MathUtil.textOffset(112, 193)) - 1;
        MathUtil.drawText(g, MathUtil.textOffset(112, 193), totalX, bandTop + 2, 20);

        currentBar.setPosition(2, bandTop - 1 + steps - currentBar.height / 2);
        currentBar.paint(g);

        // currentPlayer is 1-based here.
        putText(playerNames[currentPlayer - 1], 193);
        MathUtil.drawText(g, MathUtil.textOffset(112, 193), barWidth + 6, bandTop + 2, 20);
    }

    /**
     * Returns the locked charge if there is one. While charging, it rises with points travelled
     * since the press up to 220, then falls by one per raw point past 220, clamped to 0..45. From
     * a press at 190, segment 210 gives 20; segment 270 (raw 230) gives 30 - 10 = 20.
     */
    private int getCharge() {
        int charge = 0;
        if (chargeAmount > 0) {
            charge = chargeAmount;
        } else if (chargeActive) {
            // charging
            if (segment > 220) {
                int i = 220 - chargeStart;
                charge = i - (segment - 40 - 220);
            } else {
                charge = segment - chargeStart;
            }
            if (charge < 0) charge = 0;
            if (charge > 45) charge = 45;
        }
        return charge;
    }

}
