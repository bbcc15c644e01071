/*
 * Runs one race screen: a pseudo-3D track assembled from packed per-segment point data, a camera
 * that moves along that track, and a rider whose lean must be balanced against the slope ahead.
 * Each tick runs three steps in order: updateRace advances the fixed 100 ms physics steps,
 * updateHud places the sprites and moves the state machine, and updateMessage chooses the HUD
 * texts. renderScreen paints back to front: horizon and sky, five track segments from far to near,
 * rider, target marker, then the top and bottom bars. The integer state field drives all of it: 0
 * is the entry animation, 2 waits for the start, 3 and 4 are racing, 5 and 7 are timed endings,
 * and 6 shows the result, where a key either retries once or submits the score. Physics uses
 * integer fixed point and carries remainders between steps in stepFrac, fracX to fracZ and
 * turnFrac.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class RaceView extends GameScreen {

    /**
     * Offsets of packed segment blocks inside textBuffer. advanceTrack loads them in order each
     * time a block ends, and the final entry is reused once all of them have been consumed.
     */
    private static final int[] trackSegments = {37705, 32425, 39361, 34537, 36649, 33481, 39061, 35593, 37705, 32425, 34537, 33481, 35593, 37705, 32425, 34537, 33481, 39061, 35593, 37705, 38761};

    /**
     * Percent scale for the target lean, read at trackLevel - 1, which is the block most recently
     * loaded from trackSegments; 140 makes the target 1.4 times steeper.
     */
    private static final int[] segmentWeights = {100, 100, 100, 100, 140, 120, 100, 80, 100, 120, 120, 120, 100, 100, 80, 100, 120, 100, 100, 100, 100};

    /**
     * Steering direction of -1, 0 or 1, set by pointer and key events while racing; steer turns
     * steerAngle by 20 per step multiplied by this value.
     */
    private int pendingInput;

    /**
     * Camera position in track units; applyForces moves it in whole units and keeps the parts
     * below 1/1024 in fracX to fracZ.
     */
    private int camX2, camY, camZ2;

    /**
     * View direction from the camera toward the path point of segIndex + 3, passed to setupCamera3
     * on each tick.
     */
    private int relX, relY, relZ;

    /**
     * Low 10 bits of the forward step, carried into the next step so slow speeds still add up to
     * movement.
     */
    private int stepFrac;

    private int fracX, fracY, fracZ;

    /**
     * Kept paired as speedSq = (speed >> 5)², so speed is roughly sqrt(speedSq) << 5; the shift of
     * 5 is fixedShift3 / 2.
     */
    private int speed, speedSq;

    /**
     * Extra camera height; it is negative during the entry animation and 0 after it.
     */
    private int heightOffset;

    /**
     * turnRate is the lean rate of change; turnFrac holds the remainder modulo 1000 of its
     * integration.
     */
    private int turnFrac, turnRate;

    /**
     * 90 means neutral steering; steer keeps the value within 90 ± steerLimit.
     */
    private int steerAngle = 90;

    private int lean;

    /**
     * Lean limits beyond which the rider crashes; drawSegment recomputes both from the on-screen
     * edge angle of a near segment.
     */
    private int maxLean = 90;

    private int minLean = -90;

    private boolean crashed;

    /**
     * Sprite frame shown after a crash: maxLeanFrame when past maxLean, 0 when past minLean.
     */
    private int crashFrame;

    /**
     * Rider position on a circle of radius screenScaleX/screenScaleY around offsetX/offsetY, set
     * by the current lean.
     */
    private int screenX, screenY;

    /**
     * Message ids for drawDialog; updateMessage resets them to 0 on every tick before choosing new
     * ones.
     */
    private int hudMsgA = 0;

    private int hudMsgB = 0;

    private static int screenScaleX = 90;

    private static int screenScaleY = 90;

    /**
     * Largest rider screen y seen so far; updateHud compares it with markerY to detect that the
     * barrier has been passed.
     */
    private int maxScreenY = 0;

    private boolean turnRight, turnLeft;

    /**
     * elapsedTicks collects real frame time; elapsedMs lags it and moves forward in fixed steps,
     * one physics step each.
     */
    private int elapsedTicks;

    private int elapsedMs;

    private int state = 0;

    /**
     * World offset of the currently loaded segment block, increased by the block's end point
     * whenever segIndex wraps to 0.
     */
    private int offsetX2, offsetY2, offsetZ;

    /**
     * Segment under the camera, counted within the current block.
     */
    private int segIndex;

    /**
     * Scaled height from the previous updateSpeed call; the difference from it drives the energy
     * change.
     */
    private int prevSlope;

    private int trackOffset;

    private int trackLevel;

    private boolean markerDone;

    /**
     * Number of segments ahead of segIndex at which the barrier is drawn; advanceTrack lowers it
     * by one per segment, so the barrier stays on the same piece of track until it passes below
     * zero.
     */
    private int segsLeft = 6;

    /**
     * Screen y of the barrier line's middle point, written while drawing; -1 and 0 are the values
     * set when a barrier is armed.
     */
    private int markerY;

    /**
     * Sum of forward steps; once it exceeds 50 * 1024000, state 3 moves to 4.
     */
    private int distance;

    private int raceTime, lapTime;

    /**
     * Stored best split for the split just reached, read before that slot is overwritten, and used
     * for the plus or minus display.
     */
    private int bestLapAtIndex;

    /**
     * Drift penalty in percent, averaged over the steps since the last draw and then kept until
     * new steps run.
     */
    private int smoothedPenalty;

    private int frameCount;

    private int driftSum;

    private boolean hintShown;

    /**
     * Counts start presses in state 2; flag and lamp frames alternate based on it.
     */
    private int blinkCount;

    /**
     * Index into bestTimes of the latest split; starts at -1 and is incremented before each use.
     */
    private int bestIndex = -1;

    private int retries;

    /**
     * raceTime of the first run, added to the second run's time for the total score.
     */
    private int baseTime;

    /**
     * Lean the rider should match; only drawTarget writes it, and only while state is 3, and
     * applyForces reads it.
     */
    private int targetLean;

    private boolean markerFlash, markerWait;

    /**
     * startTicks marks the last steering input or the race start, and onPause shifts it by the
     * paused duration; pauseTicks holds the time the pause began.
     */
    private int startTicks;
    private int pauseTicks;

    /**
     * Best split times, loaded from and saved to extra slots 0 and 1.
     */
    private int[] bestTimes = new int[2];

    /**
     * Set once the 1200 ms timer for state 2 has been started, so it starts only once per entry
     * into that state.
     */
    private boolean finishFlag;

    /**
     * Set again by updateHud on each tick and read by drawCar.
     */
    private boolean drawPlayer = false;

    private boolean drawMarker = false;

    private ArrowSprite playerSprite = null;

    private ArrowSprite horizonSprite = null;

    private ArrowSprite lowerHorizonSprite = null;

    private ArrowSprite flagSprite = null;

    private ArrowSprite lampSprite = null;

    /**
     * Vertical gap between the upper and lower horizon strips.
     */
    private static int lowerHorizonDrop = 78;

    /**
     * Range of score / 10 that is mapped linearly onto the secondary score, from 3000 down to 600.
     */
    public static int lowerTime = 9000;

    public static int upperTime = 12000;

    public static int skyColor = 0x4672c2;

    public static int speedDivisor = 2;

    public static int bodyRadius = 3;

    public static int hueBase = 120;

    public static int satBase = 50;

    public static int valBase = 100;

    public static int scaleDivisor = 3;

    public static int penaltyBase = 50;

    public static int sightRange = 20;

    public static int nearThreshold = 5;

    public static int nearDivisor = 8;

    public static int steerLimit = 55;

    /**
     * Halved to 5 wherever it is used as a shift between speed and speedSq.
     */
    public static int fixedShift3 = 10;

    public static int timeDivisor = 8000;

    public static int segLength = 150;

    public static int dragFactor = 120;

    public static int maxLeanFrame = 18;

    public static int pushFrame = 20;

    public static int cheerFrame = 19;

    public static int turnDecay = 4;

    /**
     * Speeds below this are set to 0 by applyForces.
     */
    public static int minSpeed = 8192;

    /**
     * X value of a segment's point 0 that marks the end of a block.
     */
    public static int trackMarker = 1234;

    public static int colorGainA = 55;

    public static int colorGainB = 44;

    public static int colorGainC = 32;

    public static int colorGainD = 20;

    public static int colorGainE = 8;

    /**
     * Track colours grow linearly with distance: the gains scale one value and the deltas scale
     * the other hslToRgb argument, with the bases and offsets as their values at distance 0.
     */
    public static int colorBaseA = 35;

    public static int colorBaseB = 46;

    public static int colorBaseC = 58;

    public static int colorBaseD = 70;

    public static int colorBaseE = 82;

    public static int colorDeltaA = -11;

    public static int colorDeltaB = -9;

    public static int colorDeltaC = -7;

    public static int colorDeltaD = -5;

    public static int colorDeltaE = -3;

    public static int colorOffsetA = 34;

    public static int colorOffsetB = 32;

    public static int colorOffsetC = 30;

    public static int colorOffsetD = 28;

    public static int colorOffsetE = 26;

    public static int skyHue = 240;

    public static int outlineColor = 0x383838;

    public static int markerColorOff = 0xaa0000;

    public static int markerColorOn = 0xaaaaaa;

    public static int barrierColor = 0x444444;

    public RaceView() {
        init();
    }

    private void init() {

        collectGarbage();
        createSprites();

        // Equals the entry-animation formula evaluated at elapsedMs 0, so the first frame matches
        // the first animation step.
        heightOffset = atan(-20000) - atan(100000);

        resetCamera();

        resetTimer(1);
        resetTimer(2);

        offsetZ = 0;

        // Same block offset as the last trackSegments entry, used whenever no level has been
        // loaded yet.
        trackOffset = 38761;

        // Places the rider on its circle using the initial lean of 0.
        screenX = screenScaleX * sinLookup(lean) / 10000 + offsetX;
        screenY = screenScaleY * cosAt(lean) / 10000 + offsetY;

        // Restores the persisted split bests so later splits can be compared with them.
        bestTimes[0] = getExtraSlot(0);
        bestTimes[1] = getExtraSlot(1);
    }

    private void createSprites() {

        // Sprite arguments select the image set; horizonSprite's width also sets the tiling step
        // for both horizon strips.
        playerSprite = new ArrowSprite(0);

        horizonSprite = new ArrowSprite(27);

        lowerHorizonSprite = new ArrowSprite(1);

        flagSprite = new ArrowSprite(2);

        lampSprite = new ArrowSprite(3);

    }

    /**
     * Aims the camera straight along +z from its current position, lifted by 20 plus heightOffset.
     */
    private void resetCamera() {

        relX = 0;
        relY = 0;
        relZ = 1;

        setFocal(42);

        setupCamera3(camX2, camY + 20 + heightOffset, camZ2, relX, relY, relZ);

        atan(screenWidth * 5000 / 42);

    }

    /**
     * In state 2 a y of -1 acts like a press of key 64. In states 3 and 4, x sets the steering
     * direction and restarts startTicks, so the extra push in updatePhysics counts time since the
     * last input. In states 6 and 7, any non-zero movement goes to handleDpad.
     */
    public final void onPointerEvent(int x, int y) {
        pendingInput = 0;

        if (state == 2) {

            if (y == -1)
              onKeyEvent(64, true);
        }
        else if ((state >= 3) && (state <= 4)) {

            // Restarting here resets timeGain in updatePhysics to 0.
            startTicks = nowMillis();
            pendingInput = x;
            if (pendingInput == 0)
              return;
        }
        else if (((state == 7) || (state == 6)) && ((x != 0) || (y != 0))) {
            handleDpad(x, y);

        }
    }

    /**
     * Presses handle pause, start pushes, steering and end-of-run choices; releases stop steering.
     */
    public final void onKeyEvent(int keyCode, boolean isPress) {

        if (isPress) {

            if (state != 6) {

                // The pause soft key code depends on softKeysSwapped; in state 6 both codes fall
                // through to the switch.
                if (softKeysSwapped) {
                    if (keyCode == 4194304) {
                        setPaused(true);

                        return;
                    }

                } else if (keyCode == 2097152) {
                    setPaused(true);

                    return;
                }

            }

            switch (state) {

                default:
                break;

                case 2:
                if (!isTimerExpired(0)) resetTimer(0);
                if (keyCode == 64) {
                    // Each press adds 8192, which equals minSpeed, and rebuilds speedSq to match;
                    // for example, speed 16384 gives (16384 >> 5)² = 512² = 262144.
                    speed += 8192;
                    speedSq = (speed >> 5) * (speed >> 5);
                    blinkCount++;
                }
                break;

                case 3:
                case 4:
                if (keyCode == 256)
                    onPointerEvent(-1, 0); // left
                else if (keyCode == 1024) {
                    onPointerEvent(1, 0); // right
                }
                break;

                case 6:
                case 7:
                // Submits the score once a retry has been used, or when the run ended in a crash
                // before distance passed 51200000; any other case starts the single retry.
                if ((retries >= 1) || ((crashed) && (distance <= 51200000))) {

                    // Total time scaled by 0.75; baseTime is 0 before a retry.
                    int score = (raceTime + baseTime) * 75 / 100;

                    // Maps score / 10 linearly from lowerTime → 3000 to upperTime → 600, then
                    // clamps; for example, score 105000 gives 3000 - 1500 * 2400 / 3000 = 1800.
                    int score2 = 3000 - (score / 10 - lowerTime) * 2400 / (upperTime - lowerTime);
                    if (score2 < 600)
                        score2 = 600;
                    if (score2 > 3000)
                        score2 = 3000;

                    // Scores at the cap become Integer.MAX_VALUE before being stored.
                    if (score >= 599999)
                        score = Integer.MAX_VALUE;

                    setScore(score, score2);
                    setExtraSlot(0, bestTimes[0]);
                    setExtraSlot(1, bestTimes[1]);
                    switchScreen(0);

                } else {
                    // Keeps the first run's time in baseTime and resets the track, camera,
                    // physics, barrier and split index, returning to state 2 without the entry
                    // animation.
                    retries++;
                    baseTime = raceTime;

                    state = 2;
                    finishFlag = false;

                    trackOffset = 38761;
                    trackLevel = 0;

                    segIndex = 0;
                    heightOffset = 0;

                    stepFrac = 0;

                    fracX = 0;
                    fracY = 0;
                    fracZ = 0;

                    offsetX2 = 0;
                    offsetY2 = 0;
                    offsetZ = 0;

                    camX2 = 0;
                    camY = 0;
                    camZ2 = 0;

                    resetCamera();

                    speed = 0;
                    speedSq = 0;

                    elapsedTicks = 0;

                    raceTime = 0;
                    elapsedMs = 0;

                    distance = 0;

                    steerAngle = 90;
                    turnRate = 0;
                    turnFrac = 0;

                    lean = 0;

                    crashed = false;

                    heightOffset = 0;

                    screenX = screenScaleX * sinLookup(lean) / 10000 + offsetX;
                    screenY = screenScaleY * cosAt(lean) / 10000 + offsetY;

                    segsLeft = 6;
                    markerY = 0;
                    markerDone = false;

                    prevSlope = 0;
                    bestIndex = -1;
                }
                break;
            }

        }
        else if ((state == 3) || (state == 4)) {
            // On release while racing, steering clears only for key 0 or for the release of the
            // key matching the current direction; for example, releasing 1024 while pendingInput
            // is -1 keeps steering left.
            if ((keyCode != 0) && ((keyCode != 256) || (pendingInput != -1)) && ((keyCode != 1024) || (pendingInput != 1))) return;
            onPointerEvent(0, 0);

        } else {
            onPointerEvent(0, 0);
            return;
        }

    }

    /**
     * Order matters: physics moves the camera first, then sprites and state transitions follow
     * from the new position, then messages reflect the new state.
     */
    public final boolean tick() {

        updateRace();

        updateHud();

        updateMessage();

        return true;
    }

    /**
     * Later calls paint over earlier ones, so the track covers the horizon and the rider covers
     * the track.
     */
    public final void renderScreen(Graphics graphics) {

        drawBackground(graphics);

        drawTrack(graphics);

        drawCar(graphics);

        if (state == 3)
            drawTarget(graphics);

        drawSpeedGauge(graphics);

        drawFooter(graphics);

    }

    /**
     * Moves startTicks forward by the time spent paused, so the pause does not add to timeGain.
     */
    public final void onPause(boolean paused) {
        pendingInput = 0;
        if (paused) pauseTicks = nowMillis();
        else startTicks += nowMillis() - pauseTicks;
    }

    private void drawBackground(Graphics graphics) {
        // Horizon y: a quarter of the height drop between the path points of the current and next
        // segment, plus a fixed fraction of the screen height.
        int horizon = (hueToChannel(segIndex, 6, 1) - hueToChannel(segIndex + 1, 6, 1)) / 4 + (screenHeight * 10 / 208);
        int ang = angleBetween(0, 0, relX, relZ);
        // Scrolls one screen width per 60 degrees of heading.
        int xOffset = (-ang * screenWidth / 60);
        int s = horizonSprite.width;
        // Wraps xOffset into (-s, 0]; with s = 100, 250 becomes 250 - 3 * 100 = -50, and -250
        // becomes -250 + 2 * 100 = -50.
        int k = xOffset / s;
        k += xOffset <= 0 ? 0 : 1;
        xOffset -= k * s;
        horizonSprite.setPosition(xOffset, horizon);
        horizonSprite.paint(graphics);
        horizonSprite.setPosition(xOffset + horizonSprite.width, horizon);
        horizonSprite.paint(graphics);

        lowerHorizonSprite.setPosition(xOffset, horizon + lowerHorizonDrop);
        lowerHorizonSprite.paint(graphics);
        lowerHorizonSprite.setPosition(xOffset + horizonSprite.width, horizon + lowerHorizonDrop);
        lowerHorizonSprite.paint(graphics);

        // The sky is filled after the strips, so any part of them above the horizon is painted
        // over.
        graphics.setColor(skyColor);
        graphics.fillRect(0, 0, screenWidth, horizon);

    }

    private void updateRace() {

        elapsedTicks += MathUtil.frameTime;

        if (state == 3) {
            // Race time counts real frame time only in state 3, capped at 799998, the same value a
            // crash sets.
            raceTime += MathUtil.frameTime;

            int cap = 799998;

            if (raceTime > cap)
                raceTime = cap;
        }

        // Runs one physics step per 100 ms of elapsedMs until it catches up with elapsedTicks.
        while (elapsedMs + 100 <= elapsedTicks) {

            // In debugMode each step counts as 100 / speedDivisor ms, so more steps run per real
            // second and the simulation runs faster.
            if (debugMode)
                elapsedMs = elapsedMs + (100 / speedDivisor);
            else
                elapsedMs += 100;

            if (state == 0) { // Entry animation

                // Entry speed falls linearly from 100000 to 0 over 5000 ms; at 2500 ms it is
                // 50000.
                speed = 100000 * (5000 - elapsedMs) / 5000;
                if (speed < 0)
                    speed = 0;

                applyForces();

                // At elapsedMs 5000 the atan argument reaches 100000, so the offset returns to 0
                // there.
                heightOffset = atan(elapsedMs * 12 * 10000 / 5000 - 20000) - atan(100000);

                if ((elapsedMs > 5000) || (heightOffset > 0)) { // endAnim
                    state = 2;
                    finishFlag = false;
                    speed = 0;
                    heightOffset = 0;
                }

            } else {

                updateSpeed();

                steer();

                applyForces();

                updatePhysics();
            }

            frameCount++;
        }

        // The view aims at the path point three segments ahead, shifted by the block offset and
        // taken relative to the camera.
        relX = hueToChannel(segIndex + 3, 6, 0) + offsetX2 - camX2;
        relY = hueToChannel(segIndex + 3, 6, 1) + offsetY2 - camY;
        relZ = hueToChannel(segIndex + 3, 6, 2) + offsetZ - camZ2;

        setupCamera3(camX2 + 0, camY + 20 + heightOffset, camZ2, relX, relY, relZ);

    }

    private void drawTrack(Graphics graphics) {

        // Draws segIndex + 5 down to segIndex + 1, far to near, so nearer segments overdraw
        // farther ones; each call also uses the segment before it.
        int drawSeg0Idx = segIndex + 5;

        int previous = drawSeg0Idx - 1;
        drawSegment(graphics, drawSeg0Idx);
        drawSegment(graphics, previous);
        previous -= 1;
        drawSegment(graphics, previous);
        previous -= 1;
        drawSegment(graphics, previous);
        previous -= 1;
        drawSegment(graphics, previous);

    }

    private void drawTarget(Graphics graphics) {

        // Target lean comes from the slope ahead, the level weight and speed; for example, slope
        // 100, weight 100 and speed 600000 give 100 * 800 / 1000 * 600000 / 1200000 = 40.
        targetLean = (slopeAhead()) * (800 * segmentWeights[trackLevel - 1] / 100) / 1000 * speed / 1200000;

        // The marker sits on a circle a scaleDivisor-th the size of the rider's circle, at the
        // target angle.
        int targetX = screenScaleX / scaleDivisor * sinLookup(targetLean) / 10000 + offsetX;
        int targetY = screenScaleY / scaleDivisor * cosAt(targetLean) / 10000 + offsetY;

        graphics.setColor(0);
        graphics.drawArc(targetX - bodyRadius, targetY - bodyRadius, 2 * bodyRadius, 2 * bodyRadius, 0, 360);

        int diff = targetLean - lean;
        // Within 5 + |targetLean| / 8 of the target the marker uses hueBase; beyond that, its hue
        // falls by the lean error and stops at 0.
        if (Math.abs(diff) < (5 + Math.abs(targetLean) / 8))
            graphics.setColor(hslToRgb(hueBase, satBase, valBase));
        else
            graphics.setColor(hslToRgb(Math.max(0, penaltyBase - Math.abs(diff)), satBase, valBase));

        graphics.fillArc(targetX - (bodyRadius - 1), targetY - (bodyRadius - 1), 2 * bodyRadius - 1, 2 * bodyRadius - 1, 0, 360);

    }

    // Average height difference between the first and last point of the next four segments
    private int slopeAhead() {

        return (hueToChannel(segIndex + 0, 0, 1) - hueToChannel(segIndex + 0, 5, 1)
                + hueToChannel(segIndex + 1, 0, 1) - hueToChannel(segIndex + 1, 5, 1)
                + hueToChannel(segIndex + 2, 0, 1) - hueToChannel(segIndex + 2, 5, 1)
                + hueToChannel(segIndex + 3, 0, 1) - hueToChannel(segIndex + 3, 5, 1)
                ) / 4;
    }

    private void steer() {

        if (!crashed) {

            // While a direction is held in state 3, steering turns 20 per step; otherwise it
            // returns toward neutral.
            if ((state == 3) && (pendingInput != 0))
                steerAngle = steerAngle + 20 * pendingInput;

            else {

                // The clamp below keeps steerAngle within 55 of 90, so on release this resets it
                // to 90 in one step.
                if (Math.abs(90 - steerAngle) < 80)
                    steerAngle = 90;
                else
                    // Straighten yourself autonomously
                    steerAngle = steerAngle + (steerAngle >= 90 ? -80 : 80);

            }

            if (steerAngle < 90 - steerLimit)
                steerAngle = 90 - steerLimit;

            else if (steerAngle > 90 + steerLimit)
                steerAngle = 90 + steerLimit;

        } else {
            steerAngle = 90;
        }
    }

    private void updateSpeed() {
        // Height of the next path point, scaled by -5; rising track makes the value more negative.
        int slope = -(hueToChannel(segIndex + 1, 6, 1) + offsetY2) * 5;

        int slopeDelta = slope - prevSlope;
        prevSlope = slope; // previous slope after deltaL computation

        // Energy rule: each unit of height gained removes 20000 from speedSq, and each unit lost
        // adds 20000.
        speedSq += -20000 * slopeDelta; // v2 = v1 - 2gdH

        // While racing, speedSq never drops below 50625 = 225².
        if ((state >= 3) && (state <= 4) && (speedSq < 50625)) // no stuck
            speedSq = 50625;

        // The division binds before the shift, so this shifts by 5.
        speed = MathUtil.sqrt(speedSq) << fixedShift3 / 2; // speed = sqrt(v2)
    }

    private void updatePhysics() {

        int timeGain = 0;

        // Grows by 1 for every timeDivisor ms without steering input, strengthening the curve push
        // below.
        if (state == 3)
            timeGain = (nowMillis() - startTicks) / timeDivisor;

        // Path points of three consecutive segments give two legs; the curvature is measured
        // between them.
        int vV10 = hueToChannel(segIndex + 0, 6, 0);
        int vV20 = hueToChannel(segIndex + 1, 6, 0);
        int vV30 = hueToChannel(segIndex + 2, 6, 0);

        int vV11 = hueToChannel(segIndex + 0, 6, 2);
        int vV21 = hueToChannel(segIndex + 1, 6, 2);
        int vV31 = hueToChannel(segIndex + 2, 6, 2);

        int vdV1x = vV20 - vV10;
        int vdV1z = vV21 - vV11;

        int vV2 = vV30 - vV20;
        int vV1 = vV31 - vV21;

        int vlL1 = MathUtil.sqrt(vdV1x * vdV1x + vdV1z * vdV1z);
        int vlL2 = MathUtil.sqrt(vV2 * vV2 + vV1 * vV1);

        // Difference of the two leg directions, each scaled to length segLength; its length dc
        // grows with the sharpness of the bend.
        int dcX = segLength * vV2 / vlL2 - segLength * vdV1x / vlL1;
        int dcZ = segLength * vV1 / vlL2 - segLength * vdV1z / vlL1;

        int dc = MathUtil.sqrt(dcX * dcX + dcZ * dcZ);

        int vAng1 = angleBetween(vV10, vV11, vV20, vV21);
        int vAng2 = angleBetween(vV20, vV21, vV30, vV31);

        // Bends whose heading change is beyond 5 degrees either way set the turn flags used by
        // applyForces.
        turnLeft = wrapIndex(vAng2 - vAng1, -180, 360) < -5;
        turnRight = wrapIndex(vAng2 - vAng1, -180, 360) > 5;

        // Right-hand bends make the push negative.
        if (wrapIndex(vAng2 - vAng1, -180, 360) > 0)
            dc = -dc;

        // The variables are reused as force terms: the bend push scaled by speed and timeGain, its
        // share along the lean, the gravity pull toward upright, and a damping term; sines and
        // cosines are treated as scaled by 10000.
        vV1 = 250 * (5 + timeGain) * dc * (speed / 1000) / 200;
        vV21 = vV1 * cosAt(lean) / 10000;
        vV2 = 50000 * -sinLookup(lean) / 10000;
        vV30 = (50000 * cosAt(lean) + vV1 * Math.abs(sinLookup(lean))) / 10000;

        int Ft = vV2 + vV21;

        // Damping acts against the sign of turnRate and weakens as speed grows, through the 3 +
        // speed / 100000 divisor.
        if (speed != 0) {
            if (turnRate > 0)
                Ft = Ft - vV30 * 1 / (3 + speed / 100000);
            else
                Ft = Ft + vV30 * 1 / (3 + speed / 100000);

        }

        // Steering off neutral pushes the lean, more strongly at higher speed.
        Ft = Ft - (90 - steerAngle) * (speed / 1000 + dragFactor);
        // Integrates force into turnRate in thousandths, keeping the remainder; for example, Ft
        // 5000 with turnFrac 0 adds 2 and leaves 0.
        turnRate = turnRate + (Ft * 100 / 250 + turnFrac) / 1000;
        turnFrac = (Ft * 100 / 250 + turnFrac) % 1000;
        lean = lean + turnRate * 100 / 1000 + Ft * 10 / 500000;

        // Reaching either lean limit pins the lean, stops rotation and marks a crash once,
        // choosing the crash frame by side.
        if (lean > maxLean) {
            lean = maxLean;
            turnRate = 0;
            turnFrac = 0;
            if (!crashed) {
                crashed = true;
                crashFrame = maxLeanFrame;
            }

        } else if (lean < minLean) {
            lean = minLean;

            turnRate = 0;
            turnFrac = 0;

            if (!crashed) {
                crashed = true;
                crashFrame = 0;
            }

        }

        screenX = screenScaleX * sinLookup(lean) / 10000 + offsetX;
        screenY = screenScaleY * cosAt(lean) / 10000 + offsetY;
    }

    private void applyForces() {

        // Steering drag uses cos(90) inside ±30 degrees of neutral; divided by 10000 it is at most
        // 1 per step.
        int steerDrag = Math.abs(cosAt(Math.abs(steerAngle - 90) < 30 ? 90 : steerAngle)) / 10000;
        speed -= steerDrag;
        driftSum += Math.abs(steerDrag);

        if (state == 3) {

            // Matching the target lean gains speed: an error of 0 adds 600, an error of 30 removes
            // 300, and being within the tolerance adds 2500 more.
            int diff = Math.abs(targetLean - lean);
            speed += (sightRange - diff) * 30;
            if (diff < (nearThreshold + Math.abs(targetLean) / nearDivisor)) {
                speed += 2500;
            }

        }

        // After the race or after a crash, speed falls by 10000 per step and turnRate decays
        // toward 0, by turnDecay when crashed and still above 5.
        if ((state >= 5) || (crashed)) {

            speed -= 10000;

            if (!crashed || (Math.abs(turnRate) <= 5)) {

                if (turnRate > 0)
                    turnRate--;
                else if (turnRate < 0)
                    turnRate++;
            } else

            {
                if (turnRate > 0)
                    turnRate -= turnDecay;
                else if (turnRate < 0)
                    turnRate += turnDecay;
            }

        } else if ((state >= 3) && (state <= 4)) {
            // Racing speed is floored at 225.
            speed = Math.max(speed, 225 * 1);
        }
        // Below minSpeed the rider stops; a crashed rider that stops while racing ends the run in
        // state 7 with the capped time and a 3 s timer.
        if (speed < minSpeed) {
            speed = 0;

            if ((crashed) && (state == 3 || state == 4)) {
                resetTimer(2);
                state = 7;
                raceTime = 799998;
                startTimer(0, 3000);
            }
        }

        // Rebuilds speedSq from the adjusted speed so both stay paired.
        speedSq = (speed >> (fixedShift3 / 2)) * (speed >> (fixedShift3 / 2));

        // Sideways share of the speed from rotation; the forward part is sqrt(speedSq - thetaP²),
        // or 0 when the sideways share is larger.
        int thetaP = turnRate * speed / 15000;

        int speedProj;

        driftSum += Math.abs(thetaP) / 8;

        int precomputeAB = speedSq - thetaP * thetaP;

        if (precomputeAB < 0) {
            speedProj = 0;
        } else {
            speedProj = MathUtil.sqrt(precomputeAB) << (fixedShift3 / 2);
        }

        int speedStep = 0;

        // Forward progress with the carried fraction added, floored at 0.
        int compInt = speedProj * 100 + stepFrac;
        if (compInt < 0) {
            compInt = 0;
        }

        // In bends, leaning changes progress by lean / 800; for example, lean 80 adds 10% on a
        // right bend and removes 10% on a left one.
        int steerBoost = 0;
        if (turnRight)
            steerBoost = compInt * lean / 800;
        else if (turnLeft)
            steerBoost = -compInt * lean / 800;

        compInt += steerBoost;


        // dx/dt /1024=compInt/1024, get speed step as if a
        // pixel is 1024 units (integral part of d(pos)c/dt)
        stepFrac = compInt & 1023;
        // Steps are in units of 1/1024; compInt 5000 gives a step of 4 with 904 carried over.
        speedStep += compInt >> 10;


        // The camera moves toward the path point two segments ahead, and the step is split across
        // axes by that direction.
        int dV4x = hueToChannel(segIndex + 2, 6, 0) + offsetX2 - camX2;
        int dV4y = hueToChannel(segIndex + 2, 6, 1) + offsetY2 - camY;
        int dV4z = hueToChannel(segIndex + 2, 6, 2) + offsetZ - camZ2;

        int distToNext = MathUtil.sqrt(dV4x * dV4x + dV4y * dV4y + dV4z * dV4z);

        int timeStepX = speedStep * dV4x / distToNext;
        int timeStepY = speedStep * dV4y / distToNext;
        int timeStepZ = speedStep * dV4z / distToNext;

        // Java / and % both truncate toward zero, so each axis moves whole units and the signed
        // remainder carries to the next step.
        camX2 += (timeStepX + fracX) / 1024;
        camY += (timeStepY + fracY) / 1024;
        camZ2 += (timeStepZ + fracZ) / 1024;

        fracX = (timeStepX + fracX) % 1024;
        fracY = (timeStepY + fracY) % 1024;
        fracZ = (timeStepZ + fracZ) % 1024;

        distance += speedStep;

        // Past 50 * 1024000 units the race moves to state 4, arming the finish barrier five
        // segments ahead.
        if ((state == 3) && (distance > 50 * 1024000)) {
            segsLeft = 5;
            state = 4;
            markerY = 0;
            markerDone = false;
        }

        // Advances when the camera comes within 136 units of point 2 of the segment two ahead.
        dV4x = hueToChannel(segIndex + 2, 2, 0) + offsetX2 - camX2;
        dV4y = hueToChannel(segIndex + 2, 2, 1) + offsetY2 - camY;
        dV4z = hueToChannel(segIndex + 2, 2, 2) + offsetZ - camZ2;

        distToNext = MathUtil.sqrt(dV4x * dV4x + dV4y * dV4y + dV4z * dV4z);
        if (distToNext < 136)
            advanceTrack();

    }

    private void advanceTrack() {

        // Adds the height change between the old and new current path points to the stored slope.
        prevSlope += hueToChannel(segIndex, 6, 1) - hueToChannel(segIndex + 1, 6, 1);

        segIndex++;

        segsLeft--;

        // A marker at point 0 five segments ahead ends the block: the offsets move by the new
        // current segment's path point, and the index restarts at 0 in the next block.
        if (hueToChannel(segIndex + 5, 0, 0) == trackMarker) {

            offsetX2 += hueToChannel(segIndex, 6, 0);
            offsetY2 += hueToChannel(segIndex, 6, 1);
            offsetZ += hueToChannel(segIndex, 6, 2);

            segIndex = 0;

            if (state > 0) {

                // Once every level has been used, the last entry is loaded again.
                if (trackLevel == trackSegments.length)
                    trackLevel--;

                trackOffset = trackSegments[trackLevel++];

                // Every seventh block in state 3 arms a split barrier four segments ahead and
                // waits for it to be passed.
                if ((trackLevel % 7 == 0) && (state == 3)) {

                    markerFlash = true;

                    markerWait = true;
                    markerDone = false;
                    segsLeft = 4;
                    markerY = -1;

                }

            } else {
                trackOffset = 38761;
            }

        }

    }

    // Renders the whole track column
    private void drawSegment(Graphics graphics, int index) {

        // Projects the six cross-section points of this segment into screen coordinates through
        // projection slot 0.
        projectPoint(0, hueToChannel(index, 0, 0) + offsetX2, hueToChannel(index, 0, 1) + offsetY2, hueToChannel(index, 0, 2) + offsetZ);
        int d0x = getScreenX(0);
        int d0y = getScreenY(0);

        projectPoint(0, hueToChannel(index, 1, 0) + offsetX2, hueToChannel(index, 1, 1) + offsetY2, hueToChannel(index, 1, 2) + offsetZ);
        int d1x = getScreenX(0);
        int d1y = getScreenY(0);

        projectPoint(0, hueToChannel(index, 2, 0) + offsetX2, hueToChannel(index, 2, 1) + offsetY2, hueToChannel(index, 2, 2) + offsetZ);
        int d2x = getScreenX(0);
        int d2y = getScreenY(0);

        projectPoint(0, hueToChannel(index, 3, 0) + offsetX2, hueToChannel(index, 3, 1) + offsetY2, hueToChannel(index, 3, 2) + offsetZ);
        int d3x = getScreenX(0);
        int d3y = getScreenY(0);

        projectPoint(0, hueToChannel(index, 4, 0) + offsetX2, hueToChannel(index, 4, 1) + offsetY2, hueToChannel(index, 4, 2) + offsetZ);
        int d4x = getScreenX(0);
        int d4y = getScreenY(0);

        projectPoint(0, hueToChannel(index, 5, 0) + offsetX2, hueToChannel(index, 5, 1) + offsetY2, hueToChannel(index, 5, 2) + offsetZ);
        int d5x = getScreenX(0);
        int d5y = getScreenY(0);

        // The same six points of the previous segment form the near edge of the surfaces drawn
        // below.
        index--;

        projectPoint(0, hueToChannel(index, 0, 0) + offsetX2, hueToChannel(index, 0, 1) + offsetY2, hueToChannel(index, 0, 2) + offsetZ);
        int d0zx = getScreenX(0);
        int d0zy = getScreenY(0);

        projectPoint(0, hueToChannel(index, 1, 0) + offsetX2, hueToChannel(index, 1, 1) + offsetY2, hueToChannel(index, 1, 2) + offsetZ);
        int d1zx = getScreenX(0);
        int d1zy = getScreenY(0);

        projectPoint(0, hueToChannel(index, 2, 0) + offsetX2, hueToChannel(index, 2, 1) + offsetY2, hueToChannel(index, 2, 2) + offsetZ);
        int d2zx = getScreenX(0);
        int d2zy = getScreenY(0);

        projectPoint(0, hueToChannel(index, 3, 0) + offsetX2, hueToChannel(index, 3, 1) + offsetY2, hueToChannel(index, 3, 2) + offsetZ);
        int d3zx = getScreenX(0);
        int d3zy = getScreenY(0);

        projectPoint(0, hueToChannel(index, 4, 0) + offsetX2, hueToChannel(index, 4, 1) + offsetY2, hueToChannel(index, 4, 2) + offsetZ);
        int d4zx = getScreenX(0);
        int d4zy = getScreenY(0);

        projectPoint(0, hueToChannel(index, 5, 0) + offsetX2, hueToChannel(index, 5, 1) + offsetY2, hueToChannel(index, 5, 2) + offsetZ);
        int d5zx = getScreenX(0);
        int d5zy = getScreenY(0);

        // True when called for segIndex + 2; the screen angle of that segment's far edge sets the
        // crash limits, for example an edge of 10 gives a maximum of 100 and a minimum of -80.
        if (index == segIndex + 1) {

            int edgeAngle = angleBetween(d0x, d0y, d5x, d5y);

            maxLean = (edgeAngle + 90) % 360;
            minLean = (edgeAngle - 90 + 360) % 360 - 360;
        }

        // Horizontal distance from the camera, divided by 6, drives the distance-based colours.
        int dCamX = hueToChannel(index, 6, 0) + offsetX2 - camX2;
        int dCamZ = hueToChannel(index, 6, 2) + offsetZ - camZ2;

        int dccc = MathUtil.sqrt(dCamX * dCamX + dCamZ * dCamZ) / 6;

        /*
        * Brightness by distance, excluding height
        */

        int R = colorGainA * dccc / 100 + colorBaseA;
        int G = colorGainB * dccc / 100 + colorBaseB;
        int B = colorGainC * dccc / 100 + colorBaseC;
        int O = colorGainD * dccc / 100 + colorBaseD;
        int P = colorGainE * dccc / 100 + colorBaseE;

        int ARx = colorDeltaA * dccc / 100 + colorOffsetA;
        int ARy = colorDeltaB * dccc / 100 + colorOffsetB;
        int ARz = colorDeltaC * dccc / 100 + colorOffsetC;
        int ARw = colorDeltaD * dccc / 100 + colorOffsetD;
        int ARp = colorDeltaE * dccc / 100 + colorOffsetE;

        graphics.setColor(hslToRgb(skyHue, O, ARw));

        if (d0zy >= d0y) // If next up
            graphics.fillRect(0, d0y, Math.max(d0x, d0zx), d0zy - d0y);
        if (d5zy >= d5y) // If next down
            graphics.fillRect(Math.min(d5x, d5zx), d5y, screenWidth - Math.min(d5x, d5zx), d5zy - d5y);

        // The barrier is drawn before this segment's surfaces, so they overdraw it.
        if (!markerDone && (index == segIndex + segsLeft)) {
            drawBarrier(graphics, index + 1, !markerFlash);
        }

        // When the two end x values differ by exactly one pixel, the near end y shifts by 2 before
        // the angle is taken.
        if (d0x - d0zx == 1)
            d0zy += 2;
        else if (d0zx - d0x == 1)
            d0zy -= 2;

        int w2 = angleBetween(d0x, d0y, d0zx, d0zy);
        int a = 0;
        int b = 0;
        int alpha = 0;
        int zdistt = 0;
        int distt = 0;

        // The wedge at point 0 is filled only when this cross product is positive; otherwise its
        // sweep and radius values stay 0.
        if (((d1x - d0x) * (d0zy - d0y) - (d0zx - d0x) * (d1y - d0y)) > 0) {
            alpha = (angleBetween(d0x, d0y, d1x, d1y) + 360 - w2) % 360;
            b = d0x - d0zx;
            a = d0x - d1zx;
            distt = d0y - d0zy;
            zdistt = d0y - d1zy;
        }

        int w1 = angleBetween(d5x, d5y, d4x, d4y);
        int alpha2 = 0;

        int b2 = 0;

        int a2 = 0;

        int zdistt2 = 0;

        int distt2 = 0;

        if (((d5zx - d5x) * (d4y - d5y) - (d4x - d5x) * (d5zy - d5y)) > 0) {
            alpha2 = (angleBetween(d5x, d5y, d5zx, d5zy) + 360 - w1) % 360;
            b2 = d5x - d5zx;
            a2 = d5x - d4zx;
            distt2 = d5y - d5zy;
            zdistt2 = d5y - d4zy;
        }

        // Radius is the longer distance to the two near points, plus 1, capped at 200.
        int r1p = MathUtil.sqrt(b * b + distt * distt) + 1;
        int r1a = MathUtil.sqrt(a * a + zdistt * zdistt) + 1;

        int r2p = MathUtil.sqrt(b2 * b2 + distt2 * distt2) + 1;
        int r2a = MathUtil.sqrt(a2 * a2 + zdistt2 * zdistt2) + 1;

        r1p = Math.max(r1p, r1a);
        r2p = Math.max(r2p, r2a);

        r1p = (r1p <= 200) ? r1p : 200;
        r2p = (r2p <= 200) ? r2p : 200;

        graphics.setColor(hslToRgb(skyHue, R, ARx));
        drawWedge(graphics, d0x, d0y, r1p, w2, alpha);
        graphics.setColor(hslToRgb(skyHue, P, ARp));
        drawWedge(graphics, d5x, d5y, r2p, w1, alpha2);

        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        // Each band between cross-section points 1 to 4 is filled as two opaque triangles against
        // the previous segment; the first triangle of each band is also outlined.
        dg.fillTriangle(d1x, d1y, d2x, d2y, d1zx, d1zy, (255 << 24) | (hslToRgb(skyHue, G, ARy)));
        dg.drawTriangle(d1x, d1y, d2x, d2y, d1zx, d1zy, (255 << 24) | (hslToRgb(skyHue, G, ARy)));

        dg.fillTriangle(d2zx, d2zy, d2x, d2y, d1zx, d1zy, (255 << 24) | (hslToRgb(skyHue, G, ARy)));

        dg.fillTriangle(d2x, d2y, d3x, d3y, d2zx, d2zy, (255 << 24) | (hslToRgb(skyHue, B, ARz)));
        dg.drawTriangle(d2x, d2y, d3x, d3y, d2zx, d2zy, (255 << 24) | (hslToRgb(skyHue, B, ARz)));

        dg.fillTriangle(d3zx, d3zy, d3x, d3y, d2zx, d2zy, (255 << 24) | (hslToRgb(skyHue, B, ARz)));

        dg.fillTriangle(d3x, d3y, d4x, d4y, d3zx, d3zy, (255 << 24) | (hslToRgb(skyHue, O, ARw)));
        dg.drawTriangle(d3x, d3y, d4x, d4y, d3zx, d3zy, (255 << 24) | (hslToRgb(skyHue, O, ARw)));

        dg.fillTriangle(d4zx, d4zy, d4x, d4y, d3zx, d3zy, (255 << 24) | (hslToRgb(skyHue, O, ARw)));

        graphics.setColor(outlineColor);

        // Cross-section outlines are drawn only on odd segments, which makes the track striped.
        if ((index % 2) == 1) {
            graphics.drawLine(d0x, d0y, d1x, d1y);
            graphics.drawLine(d1x, d1y, d2x, d2y);
            graphics.drawLine(d2x, d2y, d3x, d3y);
            graphics.drawLine(d3x, d3y, d4x, d4y);
            graphics.drawLine(d4x, d4y, d5x, d5y);
        }

        graphics.drawLine(d0x, d0y, d0zx, d0zy);
        graphics.drawLine(d5x, d5y, d5zx, d5zy);

        // The barrier's own cross-section is redrawn in the marker colour and its middle y is
        // recorded; once segsLeft falls below 0, the marker is finished and flashing stops.
        if (!markerDone) {

            if ((index == segIndex + segsLeft)) {

                if (markerFlash)
                    graphics.setColor(markerColorOn);
                else
                    graphics.setColor(markerColorOff);

                graphics.drawLine(d0x, d0y, d1x, d1y);
                graphics.drawLine(d1x, d1y, d2x, d2y);
                graphics.drawLine(d2x, d2y, d3x, d3y);
                graphics.drawLine(d3x, d3y, d4x, d4y);
                graphics.drawLine(d4x, d4y, d5x, d5y);
                markerY = d2y;

            }

            else if (segsLeft < 0) {
                markerDone = true;
                markerFlash = false;
            }
        }
    }

    private static void drawWedge(Graphics g, int cx, int cy, int r, int w1, int alpha) {
        // Fills a sector of radius r around (cx, cy), starting at w1 degrees and sweeping alpha
        // degrees.
        g.fillArc(cx - r, cy - r, r * 2, r * 2, w1, alpha);
    }

    private void drawBarrier(Graphics g, int index, boolean on) {

        int x1 = hueToChannel(index, 0, 0) + offsetX2;
        int y1 = hueToChannel(index, 0, 1) + offsetY2;
        int z1 = hueToChannel(index, 0, 2) + offsetZ;

        int x2 = hueToChannel(index, 5, 0) + offsetX2;
        int y2 = hueToChannel(index, 5, 1) + offsetY2;
        int z2 = hueToChannel(index, 5, 2) + offsetZ;

        // Extends the segment's end-to-end line by a quarter past each end to find the two post
        // bases.
        int Xa = (x1 - x2) / 4 + x1;
        int Xb = (y1 - y2) / 4 + y1;
        int Xc = (z1 - z2) / 4 + z1;

        int Ya = (x2 - x1) / 4 + x2;
        int Yb = (y2 - y1) / 4 + y2;
        int Yc = (z2 - z1) / 4 + z2;

        // Uses projection slots 0 and 2 to 5 for post bases and heights; the panel spans between
        // the posts, from the average top down to the 50-unit mark.
        projectPoint(0, Xa, Xb, Xc);
        projectPoint(2, Xa, Xb - 80, Xc);

        projectPoint(3, Ya, Yb, Yc);
        projectPoint(4, Ya, Yb - 50, Yc);
        projectPoint(5, Ya, Yb - 80, Yc);

        int top = (getScreenY(2) + getScreenY(5)) / 2;
        int left = (getScreenX(0) + getScreenX(2)) / 2;
        int right = (getScreenX(3) + getScreenX(5)) / 2;

        if (on) {
            drawCheckers(g, left, top, right - left, getScreenY(4) - getScreenY(5));
        }

        else {
            g.setColor(barrierColor);
            g.fillRect(left, top, right - left, getScreenY(4) - getScreenY(5));
        }

        g.setColor(lineColor);

        g.drawLine(getScreenX(0), getScreenY(0), getScreenX(2), top);
        g.drawLine(getScreenX(3), getScreenY(3), getScreenX(5), top);

    }

    private void drawCar(Graphics graphics) {

        if (drawPlayer)
            playerSprite.paint(graphics);

        if (drawMarker) {
            flagSprite.paint(graphics);
            lampSprite.paint(graphics);
        }

    }

    private void drawSpeedGauge(Graphics graphics) {
        // Average drift per step as a percentage of 3000, recomputed only when steps have run
        // since the last draw, then cleared.
        int tInt = smoothedPenalty;

        if (frameCount > 0) {
            tInt = driftSum * 100 / (3000 * frameCount);
            smoothedPenalty = tInt;
            driftSum = 0;
            frameCount = 0;
        }

        int sV = 0;

        // Gauge value: speed reduced by the drift percent; for example, speed 600000 with penalty
        // 10 gives 45, capped at 100.
        if (state >= 2)
            sV = speed * Math.max(0, 100 - tInt) / 1200000;

        int score = raceTime * 75 / 100;

        paintTopBar(graphics, score, sV > 100 ? 100 : sV, state == 0, elapsedMs, 2500);

    }

    private void updateHud() {

        drawPlayer = false;
        drawMarker = false;

        if (state == 0) {

            // The rider appears halfway through 3333 ms and rises from the bottom edge, slowing
            // down as it goes.
            if (elapsedMs > 3333 / 2) {

                // Positions are scaled by 1000000; with these constants, drop at t = 3333 is about
                // scaledStart, so the sprite ends near its resting y.
                int scaledStart = (screenY - (playerSprite.height / 2) - screenHeight + 2) * 1000000;

                int accel = -2 * scaledStart / 11111111;
                int vel = 2 * scaledStart / 3333;


                int t = elapsedMs - 3333 / 2;
                int drop = vel * t + accel * t * t / 2;

                int fallY = screenHeight + drop / 1000000;

                playerSprite.currentFrame = pushFrame;
                playerSprite.setPosition(screenX - playerSprite.width / 2, fallY);
                drawPlayer = true;

                flagSprite.currentFrame = (blinkCount / 2) % 2;
                flagSprite.setPosition(playerSprite.x + playerSprite.width / 2 - flagSprite.width / 2 - 0, playerSprite.y + playerSprite.height / 2
                        - flagSprite.height / 2 + 10);

                lampSprite.currentFrame = ((blinkCount + 1) / 2) % 2;
                lampSprite.setPosition(playerSprite.x + playerSprite.width / 2 - lampSprite.width / 2 - -25, playerSprite.y + playerSprite.height
                        / 2 - lampSprite.height / 2 + 2);

                drawMarker = true;
                // During entry the code returns here, before any state transitions.
                return;
            }

        } else {

            int clampedLean = lean;

            if (clampedLean >= 120)
                clampedLean = 119;

            if (clampedLean <= -120)
                clampedLean = -119;

            // Maps lean to a frame: 0 gives 9, 60 gives 14, and the ±119 clamp gives 0 and 18.
            int frame = Math.min(Math.max(0, clampedLean / 12 + 9), maxLeanFrame);

            int score = (raceTime + baseTime) * 75 / 100;

            if (score > 599999)
                score = 599999;

            if (crashed)
                playerSprite.currentFrame = crashFrame;

            else if (state <= 2)
                playerSprite.currentFrame = pushFrame;

            else {

                // The result screen shows the cheer frame only after the retry, when the total is
                // under 88000.
                if (state == 6) {

                    if (score < 88000)

                        if (retries == 1)
                            frame = cheerFrame;

                }

                playerSprite.currentFrame = frame;
            }

            playerSprite.setPosition(screenX - playerSprite.width / 2, screenY - playerSprite.height / 2);
            drawPlayer = true;

            // While waiting to start, flag and lamp follow the rider and alternate with each start
            // press.
            if (state == 2) {

                flagSprite.currentFrame = (blinkCount / 2) % 2;
                flagSprite.setPosition(screenX - flagSprite.width / 2 - 0, screenY - flagSprite.height / 2 + 10);

                lampSprite.currentFrame = ((blinkCount + 1) / 2) % 2;
                lampSprite.setPosition(playerSprite.x + playerSprite.width / 2 - lampSprite.width / 2 - -25, playerSprite.y + playerSprite.height
                        / 2 - lampSprite.height / 2 + 2);

                drawMarker = true;

            }

            if (screenY > maxScreenY)
                maxScreenY = screenY;

            // State changes wait until the barrier's middle y is below the lowest rider y reached
            // so far, or the barrier has passed.
            if ((maxScreenY >= markerY) && (segsLeft >= 0))
                return;

            // The start barrier is passed: the race begins, input timing resets, and timer 0 runs
            // 3 s for the hint.
            if (state == 2) {
                state = 3; // running, go!
                startTicks = nowMillis();
                if (soundPresent)
                    playSound(startSoundId, false);
                startTimer(0, 3000);
            } else

            if ((state == 3) && (markerWait)) { // pass

                // Split passed: records the split time, shows the comparison for 3 s, and keeps
                // the faster value; a stored 0 counts as empty.
                markerWait = false;

                if (soundPresent)
                    playSound(startSoundId, false);

                startTimer(1, 3000);
                lapTime = raceTime;

                bestIndex++;
                bestLapAtIndex = bestTimes[bestIndex];
                int score2 = lapTime * 75 / 100;

                if ((score2 < bestLapAtIndex) || (bestLapAtIndex == 0))
                    bestTimes[bestIndex] = score2;

                return;
            } else

            if (state == 4) {
                // Finish passed: state 5 with a 3 s timer before the result.
                resetTimer(2);
                state = 5;
                startTimer(0, 3000);
            }

        }

    }

    private void drawFooter(Graphics graphics) {

        drawDialog(graphics, offsetX, screenHeight / 3 * 1, hudMsgB, hudMsgA, 1);

        isTimerExpired(2);

        // In ending states the bottom bar counts down from 2500 instead of up.
        if ((state == 6) || (state == 5) || (state == 7))
            paintBottomBar(graphics, true, 2500 - timerElapsed(2), 2500);
        else
            paintBottomBar(graphics, state == 0, timerElapsed(2), 2500);

    }

    private void updateMessage() {

        // Starts a 1200 ms timer once per entry into state 2.
        if ((state == 2) && (!finishFlag)) {
            startTimer(0, 1200);
            finishFlag = true;
        }

        hudMsgA = 0;
        hudMsgB = 0;

        switch (state) {

            default:
            break;

            case 2:
            // Chooses the state 2 message by whether timer 0 has expired and by whether this is
            // the retry.
            if (isTimerExpired(0))
                hudMsgA = 217;
            else if (retries == 0)
                hudMsgA = 219; // run
            else
                hudMsgA = 220; // retry
            break;

            case 3:
            // Once timer 0 expires, the hint stays hidden for the rest of the run.
            if ((isTimerExpired(0)) || (hintShown))
                hintShown = true;

            else {
                hudMsgA = 211;
            }

            // While timer 1 runs after a split, message 222 is shown.
            if (!isTimerExpired(1)) {
                int score = lapTime * 75 / 100;
                hudMsgB = 222;
                int ox = MathUtil.textOffset(112, hudMsgB);
                int dt = MathUtil.textLength(ox);
                // Replaces the last character of message 222 with the split number, '1' +
                // bestIndex.
                textBuffer[ox + dt - 1] = (byte) (49 + bestIndex);

                // With an earlier best, writes the signed difference into message 213 as two
                // digits, a colon and two digits; for example, 12345 gives "+12:34", ended by a 0
                // byte.
                if (bestLapAtIndex != 0) {
                    int deltaTime = score - bestLapAtIndex;
                    int xo = MathUtil.textOffset(112, 213);

                    if (deltaTime < 0) {
                        textBuffer[xo++] = (byte) '-';
                        deltaTime = -deltaTime;
                    } else
                        textBuffer[xo++] = (byte) '+';

                    textBuffer[xo++] = (byte) (48 + (deltaTime / 10000) % 6);
                    textBuffer[xo++] = (byte) (48 + (deltaTime / 1000) % 10);
                    textBuffer[xo++] = (byte) ':';
                    textBuffer[xo++] = (byte) (48 + (deltaTime / 100) % 10);
                    textBuffer[xo++] = (byte) (48 + (deltaTime / 10) % 10);
                    textBuffer[xo++] = 0;

                    hudMsgA = 213;
                    return;
                }
            }
            break;

            case 7:
            case 5:
            // When the 3 s timer ends, the result shows; after the retry, one of two sounds plays
            // depending on whether the total is under 88000.
            if (isTimerExpired(0)) {
                state = 6; // endRun

                if (retries == 1) {
                    int score = (raceTime + baseTime) * 75 / 100;
                    if (score > 599999)
                        score = 599999;

                    if (score < 88000) {
                        if (soundPresent)
                            playSound(beepSoundId, false);
                    } else {
                        if (soundPresent)
                            playSound(moveSoundId, false);
                    }
                }

            } else {
                if (state == 7)
                    hudMsgA = 223;
                else
                    hudMsgA = 221;

            }
            break;

            case 6:
            // After the retry, the capped total time is written into message 224 starting at
            // character 7.
            if (retries >= 1) {
                hudMsgB = 224;
                int ox = MathUtil.textOffset(112, hudMsgB);
                int score = (raceTime + baseTime) * 75 / 100;
                if (score > 599999)
                    score = 599999;

                writeClock(ox + 7, score);
            }

            hudMsgA = 210;
            break;

        }

    }

    // Reads one coordinate of a track point from the packed track data
    private int hueToChannel(int segment, int point, int axis) {
        // Each segment holds 21 shorts: 7 points with 3 axes each. Points 0 to 5 form the
        // cross-section and point 6 is the one the camera follows; for example, segment 2, point
        // 6, axis 1 reads index 2 * 21 + 18 + 1 = 61.
        return MathUtil.readShort(textBuffer, trackOffset, segment * 21 + point * 3 + axis);
    }

}
