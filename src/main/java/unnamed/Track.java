/*
 * Runs a downhill race screen through five phases: waiting for a start key, a three-step
 * countdown, racing, a cool-down after the finish line and a result pause. Input handlers only set
 * phase and tiltInput. tick advances the phase and calls updatePhysics, which turns tilt into
 * speed, forward distance and lateral offset, walks SEGMENTS to charge missed gates and raise or
 * lower the road, and moves camera and car sprite. renderScreen then draws background, road,
 * gates, car, bars and status text from that shared state. Numbered GameScreen timers link the
 * parts: 0 for tilt steps and blinking, 1 for penalties, 2 for countdown, 3 for intro and
 * cool-down, 4 for splits and result.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Track extends GameScreen {
    /**
     * Vertical position of the status dialog, three quarters of the bar height.
     */
    public static final int STATUS_Y = StateController.barHeight * 3 / 4;
    /**
     * Centres one line of split-time text between the bottom of the top bar and STATUS_Y: half the
     * free gap, minus one font height, below the top bar.
     */
    public static final int SPLIT_Y = (STATUS_Y - GameScreen.topBar.height - MathUtil.fontHeight(0)) / 2 + GameScreen.topBar.height;
    // Per segment: right gate bound, left gate bound, gate colour (0 = no gate), slope (5 = flat)
    public static final int[][] SEGMENTS = new int[][]{
        new int[]{0, 0, 0, 5},
        new int[]{0, 0, 0, 6},
        new int[]{50, -50, 1255018, 7},
        new int[]{0, 0, 0, 6},
        new int[]{275, 125, 12582915, 7},
        new int[]{0, 0, 0, 6},
        new int[]{500, 350, 1255018, 5},
        new int[]{0, 0, 0, 5},
        new int[]{0, 0, 0, 5},
        new int[]{100, -100, 12582915, 5},
        new int[]{0, 0, 0, 5},
        new int[]{0, 0, 0, 9},
        new int[]{0, 0, 0, 7},
        new int[]{-250, -400, 1255018, 6},
        new int[]{0, 0, 0, 6},
        new int[]{100, -100, 12582915, 6},
        new int[]{0, 0, 0, 5},
        new int[]{-250, -400, 1255018, 5},
        new int[]{0, 0, 0, 5},
        new int[]{0, 0, 0, 5},
        new int[]{0, 0, 0, 5},
        new int[]{500, 350, 12582915, 6},
        new int[]{0, 0, 0, 6},
        new int[]{150, -50, 1255018, 7},
        new int[]{0, 0, 0, 6},
        new int[]{-100, -250, 12582915, 7},
        new int[]{0, 0, 0, 6},
        new int[]{0, 0, 0, 10},
        new int[]{0, 0, 0, 5},
        new int[]{-350, -500, 1255018, 5},
        new int[]{0, 0, 0, 5},
        new int[]{-100, -250, 12582915, 7},
        new int[]{0, 0, 0, 7},
        new int[]{-350, -500, 1255018, 7},
        new int[]{0, 0, 0, 7},
        new int[]{-100, -250, 12582915, 5},
        new int[]{0, 0, 0, 8},
        new int[]{0, 0, 0, 9},
        new int[]{0, 0, 0, 5},
        new int[]{-100, -250, 1255018, 6},
        new int[]{0, 0, 0, 6},
        new int[]{100, -50, 12582915, 7},
        new int[]{0, 0, 0, 7},
        new int[]{-100, -250, 1255018, 6},
        new int[]{0, 0, 0, 5},
        new int[]{100, -50, 12582915, 5},
        new int[]{0, 0, 0, 5},
        new int[]{300, 150, 1255018, 7},
        new int[]{0, 0, 0, 9},
        new int[]{0, 0, 0, 7},
        new int[]{350, 200, 12582915, 5},
        new int[]{200, 50, 1255018, 4},
        new int[]{350, 200, 12582915, 5},
        new int[]{0, 0, 0, 7},
        new int[]{0, 0, 0, 9},
        new int[]{0, 0, 0, 10},
        new int[]{0, 0, 0, 10},
        new int[]{0, 0, 0, 9},
        new int[]{0, 0, 0, 8},
        new int[]{100, -50, 1255018, 7},
        new int[]{0, 0, 0, 6},
        new int[]{300, 150, 12582915, 7},
        new int[]{0, 0, 0, 6},
        new int[]{0, 0, 0, 10},
        new int[]{100, -50, 1255018, 5},
        new int[]{0, 0, 0, 5},
        new int[]{300, 150, 12582915, 5},
        new int[]{0, 0, 0, 7},
        new int[]{100, 0, 1255018, 7},
        new int[]{0, -100, 12582915, 7},
        new int[]{100, 0, 1255018, 7},
        new int[]{0, 0, 0, 5},
        new int[]{300, 200, 12582915, 8},
        new int[]{0, 0, 0, 9},
        new int[]{200, 100, 1255018, 6},
        new int[]{0, 0, 0, 6},
        new int[]{50, -100, 12582915, 8},
        new int[]{0, 0, 0, 10},
        new int[]{0, 0, 0, 10},
        new int[]{0, 0, 0, 8},
        new int[]{0, 0, 0, 6},
        new int[]{-200, -350, 1255018, 7},
        new int[]{0, 0, 0, 6},
        new int[]{50, -100, 12582915, 5},
        new int[]{0, 0, 0, 7},
        new int[]{0, 0, 0, 7},
        new int[]{350, 200, 1255018, 5},
        new int[]{0, 0, 0, 9},
        new int[]{0, 0, 0, 7},
        new int[]{100, 0, 12582915, 6},
        new int[]{0, 0, 0, 6},
        new int[]{300, 200, 1255018, 6},
        new int[]{0, 0, 0, 5},
        new int[]{100, 0, 12582915, 5},
        new int[]{0, 0, 0, 5},
        new int[]{300, 200, 1255018, 5},
        new int[]{0, 0, 0, 6},
        new int[]{100, 0, 12582915, 7},
        new int[]{0, 0, 0, 6},
        new int[]{300, 200, 1255018, 7},
        new int[]{0, 0, 0, 6},
        new int[]{0, 0, 0, 10},
        new int[]{0, 0, 0, 5},
        new int[]{0, -100, 12582915, 5},
        new int[]{0, 0, 0, 5},
        new int[]{-200, -300, 1255018, 7},
        new int[]{0, 0, 0, 7},
        new int[]{0, -100, 12582915, 7},
        new int[]{0, 0, 0, 7},
        new int[]{0, 0, 0, 5},
        new int[]{-200, -300, 1255018, 8},
        new int[]{0, 0, 0, 9},
        new int[]{0, 0, 0, 5},
        new int[]{-100, -250, 12582915, 6},
        new int[]{0, 0, 0, 6},
        new int[]{0, 0, 0, 6},
        new int[]{250, 100, 1255018, 7},
        new int[]{0, 0, 0, 6},
        new int[]{0, 0, 0, 7},
        new int[]{-100, -250, 12582915, 6},
        new int[]{0, 0, 0, 6},
        new int[]{0, 0, 0, 5},
        new int[]{250, 100, 1255018, 5},
        new int[]{0, 0, 0, 6},
        new int[]{0, 0, 0, 5},
        new int[]{-100, -250, 12582915, 6},
        new int[]{0, 0, 0, 7},
        new int[]{0, 0, 0, 9},
        new int[]{0, 0, 0, 7},
        new int[]{100, 0, 1255018, 6},
        new int[]{0, 0, 0, 6},
        new int[]{300, 200, 12582915, 6},
        new int[]{0, 0, 0, 5},
        new int[]{0, 0, 0, 5},
        new int[]{0, 0, 0, 5},
        new int[]{0, 0, 0, 5},
        new int[]{-300, -500, 1255018, 6},
        new int[]{0, 0, 0, 8},
        new int[]{0, 0, 0, 10},
        new int[]{0, 0, 0, 10},
        new int[]{0, 0, 0, 7},
        new int[]{100, -100, 12582915, 8},
        new int[]{0, 0, 0, 10},
        new int[]{0, 0, 0, 7},
        new int[]{300, 200, 1255018, 5},
        new int[]{0, 0, 0, 5},
        new int[]{100, 0, 12582915, 7},
        new int[]{0, 0, 0, 7},
        new int[]{-50, -200, 1255018, 7},
        new int[]{0, 0, 0, 7},
        new int[]{50, -50, 12582915, 5},
        new int[]{0, 0, 0, 5},
        new int[]{0, 0, 0, 6}
    }; // the course's contour data, one row per segment
    /**
     * Each row covers 80 units of distance, so segmentIndex is distance / 80. With n rows, the
     * first checkpoint is at row n / 3 (rounded down) and the second at twice that.
     */
    public static final int CHECKPOINT_1 = SEGMENTS.length / 3;
    public static final int CHECKPOINT_2 = CHECKPOINT_1 * 2;
    /**
     * 0 waits for start, 1 counts down, 2 races, 3 coasts after the finish, 4 shows the result.
     */
    private int phase = 0; // State machine phase
    /**
     * Kept within -500..500 by updatePhysics; gate bounds in SEGMENTS use the same units.
     */
    public int offsetX3 = 0; // Lateral position of the car
    /**
     * Road height under the car, interpolated inside the current segment from trackY and the
     * slope.
     */
    public int carY = 0; // Game offset Y
    /**
     * Starts at 1, not 0, so the first projection is not made at the camera's own depth.
     */
    public int distance = 1; // Game distance
    public int segmentIndex = 0; // Current segment index
    /**
     * Changes by (slope - 5) * 40 for each segment passed, so a slope of 7 raises it by 80.
     */
    public int trackY = 0; // Road height at the current segment
    public int countdown = 3; // Countdown timer
    /**
     * Clamped to 500..2000 inside updatePhysics and set to 0 only once the car stops in phase 4.
     */
    public int speed = 1000; // Car speed
    public int pace = 500; // Current pace
    /**
     * Eases toward 100 * pace / 2000 by a third of the gap per step.
     */
    public int progress = 0; // Pace display value (0-100)
    /**
     * Terrain-damped tilt used for angle; it can lag tilt on steep segments.
     */
    public int lastTilt = 4; // Last target tilt
    /**
     * Range 0..8 with 4 upright; the car frame is 8 - tilt.
     */
    public int tilt = 4; // Current tilt
    /**
     * Always 180 * lastTilt / 8, so tilt 4 gives 90 and tilt 8 gives 180.
     */
    public int angle = 90; // Angle in degrees
    public int tiltInput = 0; // Tilt direction input (-1 left, 1 right)
    /**
     * Loaded from storage in init and compared with stopTimeA when the split is shown.
     */
    public int recordSplitA = -1; // Reference time for checkpoint 1
    public int recordSplitB = -1; // Reference time for checkpoint 2
    public int stopTimeA = 0; // Race time at checkpoint 1
    /**
     * A nonzero value tells drawStatus that the second checkpoint has been passed.
     */
    public int stopTimeB = 0; // Race time at checkpoint 2
    public int elapsed = 0; // Race time elapsed
    /**
     * Cleared again once the car moves back inside the edges with the offset and tiltInput of the
     * same sign.
     */
    public boolean penaltyApplied = false; // Flag to prevent repeated penalty
    private ArrowSprite car = null; // Player sprite
    private ArrowSprite wheel = null; // Sprite drawn along both track edges
    private ArrowSprite horizon = null; // Horizon background
    private ArrowSprite finish = null; // Sprite shown beyond the finish
    public boolean blinkOn = true; // Blinking effect toggle state
    /**
     * Ensures the result sound in phase 4 plays once.
     */
    public boolean soundPlayed;
    public boolean skipNextUpdate = false; // Flag to skip next update tick

    /** Initializes variables and loads resources. */
    public Track() {
        // The whole setup lives in init, so the constructor only delegates.
        init();
    }

    /** Sets up camera, sprites, reference times and the start timer. */
    private void init() {
        GameScreen.collectGarbage();
        GameScreen.setFocal(30);
        // The camera must be placed before createSprites, because the car position is found by
        // projecting through it.
        placeCamera();
        createSprites();
        recordSplitA = GameScreen.readSplitRecord1();
        recordSplitB = GameScreen.readSplitRecord2();
        // Timer 3 drives the intro animation of the top and bottom bars in drawTimer.
        GameScreen.startTimer(3, 3000);
    }

    /** Creates the sprites and places the car. */
    private void createSprites() {
        this.car = new ArrowSprite(17);
        this.car.currentFrame = 4;
        // Projects the car's world point into slot 0; the sprite is then placed with its bottom
        // centre on that point.
        projectPoint(0, this.offsetX3, this.carY, this.distance);
        this.car.setPosition(GameScreen.getScreenX(0) - this.car.width / 2, GameScreen.getScreenY(0) - this.car.height);
        this.wheel = new ArrowSprite(37);
        this.horizon = new ArrowSprite(27);
        this.finish = new ArrowSprite(5);
    }

    /** Places the camera behind and above the car. */
    private void placeCamera() {
        // The camera sits 100 units above and 30 units behind the car, at the same lateral offset.
        setupCamera3(this.offsetX3, this.carY - 100, this.distance - 30, 0, 0, 30);
    }

    /** Handle touch input for Track level */
    public final void onPointerEvent(int x, int y) {
        // Touch is routed through handleDpad, which is expected to turn it into key events.
        handleDpad(x, y);
    }

    /** Handle keys for Track level */
    public final void onKeyEvent(int keyCode, boolean isDown) {
        if (isDown) {
            // Only key presses reach this switch; releases are handled in the else branch below.
            switch (phase) {
                case 0:
                    // Either of two start keys begins the countdown; timer 2 then fires once per
                    // second in tick.
                    if (keyCode == 512 || keyCode == 65536) {
                        phase = 1; // Countdown
                        if (GameScreen.soundPresent) {
                            GameScreen.playSound(GameScreen.winSoundId, false);
                        }
                        GameScreen.startTimer(2, 1000);
                    }
                    break;
                case 1:
                case 2:
                    // Only the most recent direction is kept; pressing the other key simply
                    // overrides it.
                    if (keyCode == 1024) {
                        tiltInput = -1;
                    } else if (keyCode == 256) {
                        tiltInput = 1;
                    }
                    break;
                // Any key pressed on the result screen saves the split records, scores the run and
                // leaves the screen.
                case 4:
                    // end of game
                    GameScreen.updateSplitRecords(stopTimeA, stopTimeB);
                    {
                        // Times are in the same milliseconds as elapsed. At or below bonusEnd the
                        // full 3000 is given and at or above stopPoint the floor 600; between them
                        // the score falls in a straight line. Example: elapsed 194170, the
                        // midpoint, gives 600 + 8050 * 2400 / 16100 = 1800.
                        int stopPoint = 202220;
                        int bonusEnd = 186120;
                        int score;
                        if (elapsed >= stopPoint) {
                            score = 600;
                        } else if (elapsed <= bonusEnd) {
                            score = 3000;
                        } else {
                            score = 600 + ((stopPoint - elapsed) * 2400) / (stopPoint - bonusEnd);
                        }
                        GameScreen.setScore(elapsed, score);
                    }
                    GameScreen.switchScreen(0);
                    break;
                default:
                    break;
            }
            // Pause is offered only before and during the race. Which soft key pauses depends on
            // softKeysSwapped.
            if (phase <= 2) {
                if (GameScreen.softKeysSwapped) {
                    if (keyCode == 4194304) {
                        GameScreen.setPaused(true);
                    }
                } else if (keyCode == 2097152) {
                    GameScreen.setPaused(true);
                }
            }
        } else if (phase == 1 || phase == 2) {
            // Release of the held direction, or a release with code 0, clears input; releasing the
            // other direction leaves the current input in place.
            if (keyCode == 0 || (keyCode == 1024 && this.tiltInput == -1) || (keyCode == 256 && this.tiltInput == 1)) {
                this.tiltInput = 0;
            }
        }
    }

    /** Update screen state (countdown, timer, physics). */
    public final boolean tick() {
        // Skip one update after a visibility change
        if (this.skipNextUpdate) {
            // The tick after a pause or resume does nothing, so the frame time measured across the
            // gap is never applied.
            this.skipNextUpdate = false;
            return true;
        }
        switch (phase) {
            case 1:
                // Level beginning countdown
                if (GameScreen.isTimerExpired(2)) {
                    // Counts 3, 2, 1; at 0 the race starts, and timer 2 is restarted once more so
                    // drawStatus shows its start text for one more second.
                    countdown--;
                    if (countdown <= 0) {
                        phase = 2; // The race has started (racing phase)
                        // Timer 1 also marks the penalty message; resetting it here keeps that
                        // message hidden at the start.
                        GameScreen.resetTimer(1);
                    }
                    GameScreen.startTimer(2, 1000);
                }
                break;
            case 2:
                // In-game
                elapsed += MathUtil.frameTime;
                // The race is cut off after about ten minutes of race time.
                if (elapsed > 599999) {
                    phase = 4; // end of game
                }
                updatePhysics();
                break;
            case 3:
                // Cool-down after the finish
                int targetTilt = 4;
                if (this.offsetX3 > 10) {
                    targetTilt++;
                } else if (this.offsetX3 < -10) {
                    targetTilt--;
                } else {
                    this.offsetX3 = 0;
                }
                // correct the tilt a little (so that the car does not try to turn)
                this.tiltInput = (this.tilt > targetTilt) ? -1 : (this.tilt < targetTilt) ? 1 : 0;
                updatePhysics();
                // If the car moves too far forward, it ends
                if (this.segmentIndex > SEGMENTS.length + 6 - 1) {
                    phase = 4; // end of game
                }
                break;
            case 4:
                // end of game
                if (speed > 0 && elapsed < 599999) {
                    // gradually decelerate.
                    speed = (80 * (SEGMENTS.length + 6 + 1) - distance) * 1500 / 80 + 500;
                    updatePhysics();
                    // updatePhysics clamps speed to at least 500, so this test is what finally
                    // stops the car.
                    if (speed <= 500) {
                        speed = 0;
                        progress = 0;
                    }
                    // Restarted on each moving tick, so the two-second result pause counts from
                    // the moment the car stops.
                    GameScreen.startTimer(4, 2000);
                } else if (speed > 0) {
                    speed = speed / 2;
                    updatePhysics();
                    if (speed <= 500) {
                        speed = 0;
                        progress = 0;
                    }
                    GameScreen.startTimer(4, 2000);
                } else {
                    if (!GameScreen.isTimerExpired(4)) {
                        // Frame 9 is held for the two seconds after stopping; then the result
                        // frame is chosen.
                        car.currentFrame = 9;
                    } else {
                        // Result pose of the car
                        int grade = 12;
                        // A time under the bonus limit flashes between frames 11 and 10 with
                        // blinkOn and plays one sound; slower runs show frame 12 and play another.
                        if (elapsed < 186120) {
                            grade -= blinkOn ? 1 : 2;
                            if (!soundPlayed && GameScreen.soundPresent) {
                                soundPlayed = true;
                                GameScreen.playSound(GameScreen.beepSoundId, false);
                            }
                        } else {
                            if (!soundPlayed && GameScreen.soundPresent) {
                                soundPlayed = true;
                                GameScreen.playSound(GameScreen.moveSoundId, false);
                            }
                        }
                        car.currentFrame = grade;
                    }
                }
                break;
            default:
                break;
        }
        // Timer 0 is also the tilt-step timer. When updatePhysics has just restarted it this tick
        // it is not yet expired, so blinkOn mainly toggles in the phases without physics.
        if (GameScreen.isTimerExpired(0)) {
            blinkOn = !blinkOn;
            GameScreen.startTimer(0, 200);
        }
        return true;
    }

    /** Render Track screen elements */
    public final void renderScreen(Graphics g) {
        // Order sets the layering: background, road and gates, shadow, car, then the passed gate
        // over the car, then bars and text.
        drawBackground(g);
        drawTrack(g);
        drawShadow(g);
        this.car.paint(g);
        drawPreviousMarkers(g);
        drawTimer(g);
        drawStatus(g);
    }

    /** Clears the tilt input and skips the next update. */
    public final void onPause(boolean paused) {
        tiltInput = 0;
        skipNextUpdate = true;
    }

    /**
     * The main game step.
     */
    private void updatePhysics() {
        // May be null past the last row; each use below then treats the road as flat or skips the
        // step.
        int[] segmentData = segmentAt(segmentIndex);

        // Update the car tilt and pace
        if (GameScreen.debugMode || GameScreen.isTimerExpired(0)) {
            int input = this.tiltInput;

            // With no input while racing, tilt drifts one step per tick back toward 4.
            if (input == 0 && phase == 2) {
                if (tilt < 4 && phase <= 2) {
                    input = 1; // If the player does not operate, make the upright stance
                } else if (tilt > 4 && phase <= 2) {
                    input = -1;
                }
            }
            tilt += input;
            if (tilt < 0) {
                tilt = 0;
            } else if (tilt > 8) {
                tilt = 8;
            }
            // Each step lasts 50 ms when upright and up to 250 ms at tilt 0 or 8; on slopes 9 and
            // above it is tripled, so up to 750 ms.
            int duration = 50 * (Math.abs(tilt - 4) + 1);
            // Steep segments slow down tilt changes
            if (segmentData != null && segmentData[3] >= 9) {
                duration *= 3;
            }
            GameScreen.startTimer(0, duration);
        }
        // Sprite frame follows the tilt
        car.currentFrame = 8 - tilt;

        // Adjusting the tilt angle to suit the terrain.
        int terrainTilt = tilt;
        if (segmentData != null) {
            // Slope changes the speed
            speed += (segmentData[3] - 2) * 15 * MathUtil.frameTime / 200;
            // Slopes up to 5 let the tilt act at once; slopes 6 to 8 move lastTilt halfway toward
            // tilt; slopes 9 and above freeze it. Example: lastTilt 4, tilt 8 on slope 7 gives 4 -
            // (-4) / 2 = 6.
            int diff = 10 - segmentData[3];
            if (diff < 5 && diff > 1) {
                terrainTilt = lastTilt - (lastTilt - tilt) / 2;
            } else if (diff <= 1) {
                terrainTilt = lastTilt;
            }
        }
        // Keeps terrainTilt in 0..8 so angle stays within 0..180.
        terrainTilt = (terrainTilt >= 0) ? ((terrainTilt < 9) ? terrainTilt : 8) : 0;
        if (lastTilt != terrainTilt) {
            lastTilt = terrainTilt;
            angle = 180 * lastTilt / 8;
        }
        // Limiting Speed
        if (speed > 2000) {
            speed = 2000;
        } else if (speed < 500) {
            speed = 500;
        }
        // instantaneous velocity.
        pace = speed * (sinLookup(angle)) / 20000 + speed / 2;

        // change of the average speed
        int paceTarget = 100 * (pace) / 2000;
        // Moves a third of the way toward the target each step. Example: progress 30, target 60
        // gives 40. Values above 95 jump to 100 so the display can reach full.
        progress += (paceTarget - (progress)) / 3;
        progress = (progress < 0) ? 0 : progress;
        progress = (progress > 95) ? 100 : progress;

        // Movement during this frame
        int shiftAmount = speed * MathUtil.frameTime / 200;

        if (GameScreen.debugMode) {
            shiftAmount *= 10;
        }

        // Forward movement
        int forward = shiftAmount * (sinLookup(angle)) / 20000 + shiftAmount / 2;
        // Forward distance has 100 times the resolution of shiftAmount; the remainder of the
        // division is dropped each frame.
        distance += (forward) / 100;

        // Lateral movement
        shiftAmount = (shiftAmount * (cosAt(angle)) * 2) / 1000000;
        // A move that would leave -500..500 is refused. Instead the car is pinned to the edge on
        // the side of the move and loses half its speed, never below 500, only once until
        // penaltyApplied clears.
        if (shiftAmount + offsetX3 <= 500 && shiftAmount + offsetX3 >= -500) {
            offsetX3 += shiftAmount;
            if (offsetX3 * tiltInput > 0) {
                penaltyApplied = false;
            }
        } else {
            // Hitting the track edge halves the speed once
            if (!penaltyApplied) {
                speed = Math.max(speed / 2, 500);
                penaltyApplied = true;
            }
            offsetX3 = (shiftAmount < 0) ? -500 : 500;
        }

        // Every segment crossed this frame is processed in order, so a fast frame, as in debug
        // mode, still checks each gate and adds each height change.
        int newSegIdx = (distance) / 80;
        if (segmentIndex != newSegIdx) {
            for (int i = segmentIndex; i < newSegIdx; i++) {
                int[] prev = segmentAt(i);
                if (prev != null) {
                    // Missed gate
                    if (offsetX3 > prev[0] || offsetX3 < prev[1]) {
                        if (prev[2] != 0) {
                            // Time penalty
                            elapsed += 5000;
                            GameScreen.startTimer(1, 1000);
                            GameScreen.playSound(GameScreen.selectSoundId, false);
                        }
                    }
                    // Adjust the height of the road to match the topography.
                    trackY -= (5 - prev[3]) * 40;
                }
            }
            // Each checkpoint is recorded once, on the frame the car first crosses it, and timer 4
            // shows the split for two seconds.
            if (segmentIndex < CHECKPOINT_1 && newSegIdx >= CHECKPOINT_1) {
                if (GameScreen.soundPresent) {
                    GameScreen.playSound(GameScreen.startSoundId, false);
                }
                stopTimeA = elapsed;
                GameScreen.startTimer(4, 2000);
            }
            if (segmentIndex < CHECKPOINT_2 && newSegIdx >= CHECKPOINT_2) {
                if (GameScreen.soundPresent) {
                    GameScreen.playSound(GameScreen.startSoundId, false);
                }
                stopTimeB = elapsed;
                GameScreen.startTimer(4, 2000);
            }
            // Crossing past the last row during the race starts the cool-down. Timer 3 then drives
            // the bottom bar in drawTimer.
            if (newSegIdx >= SEGMENTS.length && phase <= 2) {
                phase = 3;
                // Cool-down timer
                GameScreen.startTimer(3, 3000);
            }
            segmentIndex = newSegIdx;
            // Re-read so the height interpolation below uses the new segment.
            segmentData = segmentAt(segmentIndex);
        }
        // Process according to the slope of the line.
        carY = trackY;
        // Interpolates the height inside a sloped segment. Example: slope 7 halfway through
        // (distance % 80 = 40) gives trackY + 40 * 2 * 40 / 80 = trackY + 40.
        if (segmentData != null && segmentData[3] != 5) {
            carY -= (distance % 80) * (5 - segmentData[3]) * 40 / 80;
        }

        // Camera follows the car
        placeCamera();
        projectPoint(0, offsetX3, carY, distance);
        car.setPosition(GameScreen.getScreenX(0) - car.width / 2, GameScreen.getScreenY(0) - car.height);
    }

    /**
     * Draws the car's shadow, shaped by tilt and slope.
     *
     * @param g Graphics
     */
    private void drawShadow(Graphics g) {
        // The shadow is an ellipse one third of the car width wide, with its top a quarter of the
        // car height below the sprite centre.
        int i0 = car.width / 3;
        int i2 = car.x + i0;
        int dy = car.height / 8;
        int i3 = car.getCenterY() + dy * 2;

        // Frames 0..8 are tilt frames. Leaning widens the shadow by a quarter per step from frame
        // 4, and frames below 4 also shift it left. Example: width 48 and frame 0 give width 32
        // and a left shift of 16.
        if (car.currentFrame < 9) {
            i2 += i0 * (Math.min(0, car.currentFrame - 4)) / 4;
            i0 += i0 * (Math.abs(car.currentFrame - 4)) / 4;
        }

        int dt = 80;
        // Distance past the middle of the current segment. Only in the second half are the two
        // slopes blended.
        int d = distance - (segmentIndex * dt + dt / 2);
        int[] ns = segmentAt(segmentIndex);
        int now = (ns != null) ? ns[3] : 5;
        ns = segmentAt(segmentIndex + 1);
        int next = (ns != null) ? ns[3] : 5;

        if (now != next && d > 0) {
            // Blends the slopes in tenths and rounds. Example: now 5, next 7, d 20 of 40 gives 25
            // + 35 = 60, so 6.
            int i = (now * 10 * ((dt / 2) - d) / (dt / 2) + next * 10 * d / (dt / 2));
            d = (i % 10) >= 5 ? i / 10 + 1 : i / 10;
        } else {
            d = now;
        }
        // Slopes below 5 count as flat. Otherwise d = 10 - slope, so slope 7 gives 3: the shadow
        // moves down 16 pixels and its height becomes 1 + dy * 3 / 5.
        d = (d < 5) ? 5 : 10 - d;
        if (d != 5) {
            i3 += 8 * (5 - d);
            dy = 1 + dy * d / 5;
        }

        g.setColor(0xa2a2be);
        g.fillArc(i2, i3, i0, dy, 0, 360);
    }

    /**
     * Draws the status text and the split times.
     *
     * @param g Graphics
     */
    private void drawStatus(Graphics g) {
        // -1 means no status dialog this frame; align 1 is the default and the penalty text uses
        // 0.
        int textId = -1;
        int align = 1;
        switch (phase) {
            case 0:
                textId = 214;
                break;
            case 1:
                // Writes the current countdown number into text slot 193 before the dialog shows
                // it.
                GameScreen.putText(String.valueOf(countdown), 193);
                textId = 193;
                break;
            case 2:
                // The in-game display
                if (!GameScreen.isTimerExpired(2)) {
                    textId = 211;
                } else if (!GameScreen.isTimerExpired(1)) {
                    textId = 216;
                    align = 0;
                }
                break;
            case 3:
                textId = 221;
                break;
            case 4:
                textId = 210;
                break;
            default:
                break;
        }
        if (textId != -1) {
            GameScreen.drawDialog(g, GameScreen.offsetX, STATUS_Y, textId, 0, align);
        }
        // Split time after passing a checkpoint
        if (phase == 2 && !GameScreen.isTimerExpired(4)) {
            int index = MathUtil.textOffset(112, 223) - 2;
            if (stopTimeB != 0) {
                GameScreen.textBuffer[index] = '2';
                GameScreen.formatClock(stopTimeB - recordSplitB, 194, true);
            } else {
                GameScreen.textBuffer[index] = '1';
                GameScreen.formatClock(stopTimeA - recordSplitA, 194, true);
            }
            GameScreen.drawDialog(g, GameScreen.offsetX, SPLIT_Y, 222, 194, 1);
        }
    }

    /**
     * Draw the remaining time.
     *
     * @param g Graphics
     */
    private void drawTimer(Graphics g) {
        // Timer 3 starts in init and again at the finish. While it runs before the finish both
        // bars animate; after the finish only the bottom bar does.
        if (GameScreen.isTimerExpired(3) || phase > 2) {
            GameScreen.paintTopBar(g, this.elapsed, this.progress, false, 1, 1);
            if (phase <= 2) {
                GameScreen.paintBottomBar(g, false, 1, 1);
            } else {
                // -timerElapsed(3) is clamped at 0, so the bar stops moving once timer 3 has
                // expired.
                GameScreen.paintBottomBar(g, true, Math.max(0, -GameScreen.timerElapsed(3)), 3000);
            }
        } else {
            // The bars take 3000 + timerElapsed(3) as the progress value out of 3000.
            GameScreen.paintTopBar(g, this.elapsed, this.progress, true, 3000 + GameScreen.timerElapsed(3), 3000);
            GameScreen.paintBottomBar(g, true, 3000 + GameScreen.timerElapsed(3), 3000);
        }
    }

    /**
     * Draws the background.
     */
    private void drawBackground(Graphics g) {
        // Half the course length in distance units, counting six rows past the last segment.
        int hh = (SEGMENTS.length + 6) / 2 * 80;
        // horizon line
        int hl = GameScreen.topBar.height - ((hh - Math.abs(hh - distance)) * 10 / 80);
        // The horizon never rises more than half the horizon sprite's height above the top bar.
        hl = Math.max(GameScreen.topBar.height - horizon.height / 2, hl);
        // draw the sky
        g.setColor(0x4672c2);
        // Sky above the horizon line and snow below it; the horizon sprite is drawn on top at that
        // line.
        g.fillRect(0, 0, GameScreen.screenWidth, hl);
        // snow
        g.setColor(0xffffff);
        g.fillRect(0, hl, GameScreen.screenWidth, GameScreen.screenHeight - hl);
        horizon.setPosition(0, hl);
        horizon.paint(g);
    }

    /**
     * Draw the track
     *
     * @param g Graphics
     */
    private void drawTrack(Graphics g) {
        int dt = 80;
        // Seven segments ahead of the car are drawn. This starting value is only a placeholder;
        // the first projection below uses its own far.
        int far = (segmentIndex + 7) - 1 + 2;
        int rt = trackY;
        int i2, i3;
        int[] ns;
        // Road height at the farthest visible segment
        for (int i = segmentIndex; i < segmentIndex + 7; i++) {
            ns = segmentAt(i);
            if (ns != null) {
                rt -= (5 - ns[3]) * 40;
            }
        }
        // Screen y of the farthest edge becomes the top of the first stripe.
        projectPoint(0, -500, rt, far * dt);
        i3 = 0;
        i2 = GameScreen.getScreenY(0);
        int now = 5;
        // Segments are drawn from far to near
        for (int i = segmentIndex + 7 - 1; i > segmentIndex - 2; i--) {
            ns = segmentAt(i);
            // At this point rt is the road height at z = far, where segment i ends.
            far = (i + 1) * dt;
            projectPoint(0, -500, rt, far);
            // Alternating ground stripes
            if (i2 < GameScreen.getScreenY(0)) {
                // Stripes alternate colour by segment parity. Each one fills from the previous
                // edge's screen y to this one's.
                g.setColor((i % 2 == 0) ? 0xdadbe9 : 0xffffff);
                g.fillRect(0, i2, GameScreen.screenWidth, GameScreen.getScreenY(0));
            }
            i2 = GameScreen.getScreenY(0);
            int midZ = far + dt / 2;
            // now holds the slope of segment i + 1 from the previous pass, or 5 on the first. Edge
            // sprites are placed at the middle and end of that segment, just outside the ±500
            // road.
            int midY = rt - 40 * (5 - now) / 2;
            int nearZ = far + dt;
            i3 = rt - 40 * (5 - now);
            projectPoint(0, -530, i3, nearZ);
            projectPoint(1, 530, i3, nearZ);
            projectPoint(2, -530, midY, midZ);
            projectPoint(3, 530, midY, midZ);

            // Sprites along both track edges, sized by distance
            int i0, jp;
            for (int j = 0; j < 2; j++) {
                // Edge sprite frames come from the projected scale: a scale of 6 or more gives
                // frame 0 and smaller scales give up to 5. The left edge uses frames 6 onward and
                // is anchored at its right side so it sits outside the road.
                i0 = getScale(j) * 6 / 64;
                jp = (i0 >= 6) ? 0 : (6 - i0) - 1;
                if (j == 0) {
                    i0 = wheel.width;
                } else {
                    i0 = 0;
                }
                wheel.setPosition(GameScreen.getScreenX(j) - i0, GameScreen.getScreenY(j) - wheel.height);
                if (j == 0) {
                    i0 = 6;
                } else {
                    i0 = 0;
                }
                wheel.currentFrame = jp + i0;
                wheel.paint(g);
                i0 = getScale(j + 2) * 6 / 64;
                jp = (i0 >= 6) ? 0 : (6 - i0) - 1;
                if (j == 0) {
                    i0 = wheel.width;
                } else {
                    i0 = 0;
                }
                wheel.setPosition(GameScreen.getScreenX(j + 2) - i0, GameScreen.getScreenY(j + 2) - wheel.height);
                if (j == 0) {
                    i0 = 6;
                } else {
                    i0 = 0;
                }
                wheel.currentFrame = jp + i0;
                wheel.paint(g);
            }

            now = (ns != null) ? ns[3] : 5;
            // Banners at the checkpoints and the finish
            if (i == SEGMENTS.length - 1 || i == CHECKPOINT_1 - 1 || i == CHECKPOINT_2 - 1) {
                projectPoint(1, -500, rt - 200, far);
                // Skipped when the top of the banner post projects to zero or above the screen
                // top.
                if (GameScreen.getScreenY(1) > 0) {
                    projectPoint(2, 500, rt, far);
                    projectPoint(3, 505, rt, far);
                    if (i == SEGMENTS.length - 1) {
                        // The finish gets dark posts with a checkered strip between them; the
                        // checkpoints below get posts and a solid strip in one colour.
                        projectPoint(0, -505, rt - 300, far);
                        g.setColor(0);
                        // Finish: posts and checkered banner
                        g.fillRect(
                                GameScreen.getScreenX(0),
                                GameScreen.getScreenY(0),
                                Math.max(
                                        1, GameScreen.getScreenX(1) - GameScreen.getScreenX(0)),
                                GameScreen.getScreenY(2) - GameScreen.getScreenY(0));
                        g.fillRect(
                                GameScreen.getScreenX(2),
                                GameScreen.getScreenY(0),
                                Math.max(
                                        1, GameScreen.getScreenX(3) - GameScreen.getScreenX(2)),
                                GameScreen.getScreenY(2) - GameScreen.getScreenY(0));
                        GameScreen.drawCheckers(
                                g,
                                GameScreen.getScreenX(1),
                                GameScreen.getScreenY(0),
                                GameScreen.getScreenX(2) - GameScreen.getScreenX(1),
                                GameScreen.getScreenY(1) - GameScreen.getScreenY(0));
                    } else {
                        projectPoint(0, -505, rt - 250, far);
                        g.setColor(0xD0A300);
                        g.fillRect(
                                GameScreen.getScreenX(0),
                                GameScreen.getScreenY(0),
                                Math.max(
                                        1, GameScreen.getScreenX(1) - GameScreen.getScreenX(0)),
                                GameScreen.getScreenY(2) - GameScreen.getScreenY(0));
                        g.fillRect(
                                GameScreen.getScreenX(2),
                                GameScreen.getScreenY(0),
                                Math.max(
                                        1, GameScreen.getScreenX(3) - GameScreen.getScreenX(2)),
                                GameScreen.getScreenY(2) - GameScreen.getScreenY(0));
                        g.fillRect(
                                GameScreen.getScreenX(1),
                                GameScreen.getScreenY(0),
                                GameScreen.getScreenX(2) - GameScreen.getScreenX(1),
                                GameScreen.getScreenY(1) - GameScreen.getScreenY(0));
                    }
                }
            }

            if (ns != null) {
                // Gate flags
                if (i >= segmentIndex && ns[2] != 0) {
                    g.setColor(ns[2]);
                    for (int j = 0; j < 2; j++) {
                        // Each gate bound gets a flag 16 units wide. When it would cross the ±500
                        // edge it is moved 8 units inward.
                        int left = ns[j] - 8;
                        int right = ns[j] + 8;
                        if (left < -500) {
                            left += 8;
                            right += 8;
                        } else if (right > 500) {
                            left -= 8;
                            right -= 8;
                        }
                        projectPoint(0, left, rt, far);
                        projectPoint(1, right, rt - 100, far);
                        i3 = GameScreen.getScreenY(0) - GameScreen.getScreenY(1);

                        i0 = GameScreen.getScreenX(0);
                        // The flag cloth starts a quarter of the way down from the pole top and is
                        // a third of the pole height.
                        jp = GameScreen.getScreenY(1) + i3 / 4;
                        g.fillRect(
                                i0,
                                jp,
                                GameScreen.getScreenX(1) - GameScreen.getScreenX(0),
                                i3 / 3);
                        g.drawLine(
                                GameScreen.getScreenX(0),
                                GameScreen.getScreenY(0),
                                GameScreen.getScreenX(0),
                                GameScreen.getScreenY(1));
                        g.drawLine(
                                GameScreen.getScreenX(1),
                                GameScreen.getScreenY(0),
                                GameScreen.getScreenX(1),
                                GameScreen.getScreenY(1));
                    }
                }
                // Undoes this segment's height change, so rt is the road height at the end of the
                // previous segment for the next pass.
                rt += (5 - ns[3]) * 40;
            }
            // The barrier sits seven rows past the last segment. It only comes into view once
            // segmentIndex is at least SEGMENTS.length + 1.
            if (i == SEGMENTS.length + 6 + 1) {
                // Barrier beyond the finish
                projectPoint(0, -1000, rt - 50, far);
                projectPoint(1, 1000, rt, far);
                int halfWidth = (GameScreen.getScreenX(1) - GameScreen.getScreenX(0)) / 2;
                i3 = (GameScreen.getScreenY(1) - GameScreen.getScreenY(0));

                // Three ring markers are spread across the barrier using its half width and
                // height.
                int gap = (halfWidth - i3) / 2 - i3;
                int circleWidth = i3 * 2;
                g.setColor(0xD8373F);

                g.fillRect(
                        GameScreen.getScreenX(0) - halfWidth, GameScreen.getScreenY(0), halfWidth * 4, i3);
                GameScreen.drawRings(
                        g,
                        GameScreen.getScreenX(0) + halfWidth - i3,
                        GameScreen.getScreenY(0),
                        circleWidth,
                        i3,
                        true);
                GameScreen.drawRings(
                        g,
                        GameScreen.getScreenX(0) + halfWidth + gap + i3,
                        GameScreen.getScreenY(0),
                        circleWidth,
                        i3,
                        true);
                GameScreen.drawRings(
                        g, GameScreen.getScreenX(0) + gap, GameScreen.getScreenY(0), circleWidth, i3, true);
                // The end sprite's frame depends on projected scale. Example: a scale of 16 gives
                // 4 - 2 - 1 = 1, so frame 2. Near enough, it blinks between frames 1 and 0.
                int prgs = 4 - ((getScale(0) * 4 * 2) / 64) - 1;
                if (prgs <= 0) {
                    prgs = (blinkOn) ? 0 : -1;
                }
                finish.currentFrame = prgs + 1;
                finish.setPosition(0, GameScreen.getScreenY(0) - finish.height);
                finish.paint(g);
            }
        }
    }

    /**
     * Draws the gate of the segment just passed
     *
     * @param g Graphics
     */
    private void drawPreviousMarkers(Graphics g) {
        // Handles the gate at the start of the current segment, which drawTrack leaves out once it
        // is behind the car.
        int[] ns = segmentAt(segmentIndex - 1);
        if (ns != null && ns[2] != 0) {
            // Drawn only while the gate line is still ahead of the camera, which sits 30 units
            // behind the car. It appears after the car in renderScreen, so it covers the car as
            // the car passes through.
            if (segmentIndex * 80 > (distance - 30)) {
                g.setColor(ns[2]);
                for (int j = 0; j < 2; j++) {
                    int i3 = ns[j] - 8;
                    int far = ns[j] + 8;
                    if (i3 < -500) {
                        i3 += 8;
                        far += 8;
                    } else if (far > 500) {
                        i3 -= 8;
                        far -= 8;
                    }
                    // Uses trackY, the height at the start of the current segment, the same line
                    // where the gate was checked.
                    projectPoint(0, i3, trackY, segmentIndex * 80);
                    projectPoint(1, far, trackY - 100, segmentIndex * 80);
                    g.fillRect(
                            GameScreen.getScreenX(0),
                            GameScreen.getScreenY(1)
                                    + (GameScreen.getScreenY(0) - GameScreen.getScreenY(1)) / 4,
                            GameScreen.getScreenX(1) - GameScreen.getScreenX(0),
                            (GameScreen.getScreenY(0) - GameScreen.getScreenY(1)) / 3);
                    g.drawLine(
                            GameScreen.getScreenX(1),
                            GameScreen.getScreenY(0),
                            GameScreen.getScreenX(1),
                            GameScreen.getScreenY(1));
                    g.drawLine(
                            GameScreen.getScreenX(0),
                            GameScreen.getScreenY(0),
                            GameScreen.getScreenX(0),
                            GameScreen.getScreenY(1));
                }
            }
        }
    }

    /**
     * Returns null outside the table. This lets callers look before the start and past the finish
     * without checking bounds, treating the road there as flat.
     */
    private static int[] segmentAt(int index) {
        if (index >= SEGMENTS.length || index < 0) {
            return null;
        }
        return SEGMENTS[index];
    }
}
