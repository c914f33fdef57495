/*
 * Holds one battle's state in static fields and advances it in fixed 25 ms steps. handleKey turns
 * key presses into flags and selections; updateGame reads them on its next step, moves the board
 * and the boss pieces, and returns fadeFrames so the caller knows when a level or run has ended.
 * Renderer events are packed into eventQueue by queueEvent, and flushEvents delivers them once per
 * step. The reset methods each clear a different scope: per-run tallies, per-session score and
 * attempts, or per-level flags. initScene must run before a paused updateGame or handleKey,
 * because both then call gameScreen.
 *
 * Advances a brick-and-paddle game by a given number of milliseconds, keeping all game data in
 * static fields that other classes read and write. updateState moves the shared stateTimer toward
 * stateDuration, eases viewX back to zero and then branches on the numeric state. State 4 is live
 * play: it activates a stored power-up, collects capsules, resolves paddle and loss collisions,
 * moves paddles, balls and capsules, runs hit tests and timers of active power-ups, awards timed
 * score and finishes a pending screen change. The other states chain screen scrolls through
 * scrollState, nextState and transitionTimer, and save progress when their timers run out. A state
 * change always sets state, stateDuration and stateTimer together, because the next frame's cases
 * compare stateTimer with stateDuration to decide they are done.
 *
 * Holds a battle's whole state in static fields and runs a round through it. resetRound resets
 * per-round counters and difficulty settings. setUpRound lays out lanes and the first wave,
 * then enters state 3, and startLevel moves play to state 4. During play, handleBallContact decodes a
 * packed slot event and either changes ball flags and the game state or passes the hit to
 * attackCell. attackCell damages or destroys a cell, scores it with a combo multiplier and detects
 * a cleared level, while endRound applies the time and life penalties of a lost round.
 *
 * Runs a field of sprites held as static int arrays that share one slot layout: 0 type, 1 state, 2
 * kind, 3 age, 4 x, 5 y, 6 and 7 velocity, 9 a saved x, 13 radius, 14 width, 15 height and 16 a
 * contact marker. Three types are used: 4096 for the two steerable rows in paddles, 4097 for the
 * three moving sprites in balls and 4098 for the capsules. initStage clears
 * counters and timers, resetEntities lays out fresh sprites, and updateSprite advances each one by
 * an elapsed amount. dropCapsule takes its kind from pickCapsuleKind, and the hit tests all go
 * through rectOverlaps. Every field is static, so all callers share one field state.
 *
 * Keeps one game field's state in static fields and moves objects through it, resolving collisions
 * against a grid of cells or another object's box. slideAgainstWalls projects a moving state
 * record forward and casts three probe segments, either through findPath or against the other
 * object's rectangle. It keeps the nearest hit in slots 16 to 23 of that record. findPath walks
 * grid-line crossings and asks findCellAt what lies at each one, writing the hit into a shared int
 * record. currentIndex, which selectGroup sets, chooses the group of cells in cellInfo and
 * cellData that every lookup reads. Timed effects, boss and event counters, and one-time dialog
 * messages share the same static state.
 *
 * Keeps static battle state: it loads a level's tile grid from a binary resource into cell records
 * and a per-row summary, builds a sine lookup and spawn weights, and sets up and runs a timed
 * scene. The scene lives in an Object[] list. initSceneSlots allocates slots 0, 2, 4, 7, 10 and 11,
 * initScene resets the timers and fills slots 1, 3, 5, 6, 8 and 9, and updateGame reads and writes
 * those slots each tick. initSineTable must run before sine or cosine. updateGame returns -1 while
 * the scene runs and -2 once its clock reaches 25000.
 *
 * Plays a timed 3D cut-scene and tracks achievement progress from shared static game counters.
 * interpolateCurve is called once per frame with a state array: it converts the elapsed
 * milliseconds in state[7][0] to seconds, poses 26 objects from per-object keyframe tracks, and
 * draws glows, pulses, a banner, the HUD panel and letterbox bars. Keyframe tracks use the format
 * read by loadAnimation and readShort and rescaled by convertKeys, and interpolateSplines writes
 * each blended pose into state[0]. checkAchievements compares the static counters with each
 * definition's target, marks newly reached ones and queues their indices in messageQueue.
 *
 * Drives the achievements screen, the statistics page, the hint screen and the item layouts of a
 * play field, all through static state shared by every method. The achievement screen is built by
 * refreshMenu, which either shows the entry picked by browsing or pops the next index from a queue
 * of newly earned ones; handleKey moves through the entries and stores a result code that
 * handleEvent returns each frame, and paint draws a rotating 3D model with the three boxes on top.
 * fillStats and the hint methods turn counters into text through formatNumber. setupLayout loads a
 * group of items, sets their types, values and regions, and counts the targets that allTargetsDone
 * checks.
 *
 * Holds the static state and logic of a level-progress screen: it measures the player's total
 * score against the ascending bands in thresholds, then either lets the player browse levels or
 * plays an animation that counts newly earned points into the current band. The band is drawn as a
 * lit path of cells read from packed bitmaps. A second screen lists newly unlocked items, and a
 * set of helpers pack sprite flags and positions into small per-cell arrays. Call buildBitmaps and
 * init before drawing, and rebuildScreens before tick or paintRanks, because those calls create
 * pathBitmaps, pathBatch, pathCells, menu and overlay.
 *
 * Runs a timed message screen. startMessage picks a text by message type and subtype, fills it
 * with game statistics, wraps it into lines and sets up a 3D scene. updateAndGetEvent then plays a
 * 500 ms intro phase and a typewriter reveal, and turns the input register into an event code.
 * paintMessage draws either the intro shapes or the 3D frame with text and a tiled image, while onEvent
 * fills the input register. All of these share one Object[]: scene in slot 0, floats in 1, image
 * in 2, wrapped lines in 3, and an int[10] control buffer in 4, which initBuffers and
 * ensureResources must fill before startMessage runs.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public final class BattleField {

    /**
     * Zeroes the kill, pickup and progress tallies only; score, state, attempts and the board are
     * reset by resetSession and startLevel instead.
     */
    public static final void resetStats() {

        killCount = 0;
        plainBricksBroken = 0;

        toughBricksBroken = 0;
        armouredBricksBroken = 0;
        steelBricksBroken = 0;

        capsulesCollected = 0;
        stagesCleared = 0;
        shockWaves = 0;
        goalCount = 0;
        bonusScreensCleared = 0;
        penaltyCount = 0;
        progressCount = 0;
        streakCount = 0;
        extraLivesCollected = 0;
    }

    /**
     * Per-level reset: stores the screen size, clears the end-of-level flags and the step timers,
     * and calls clearKeys so held-key flags from the previous level don't keep steering.
     */
    public static final void startLevel(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        inputLocked = false;
        boardDirty = false;
        flagFired = false;
        // Restarting tickCounter makes the first 250 ms quarterSecondTick pulse fall on the tenth step
        // after the level starts.
        tickCounter = 0;
        state = 1;
        comboStreak = 1;
        exitCode = -1;
        clearKeys();
    }

    /**
     * Session-wide reset: five attempts, and score, armor, distance and stun cleared.
     * Screen size and keys are left to startLevel.
     */
    public static void resetSession() {
        state = 1;
        attemptsLeft = 5;
        scoreTotal += currentScore;
        currentScore = 0;
        specialBricksBroken = 0;
        elapsedDistance = 0;
        previousScore = 0;
        stunTimer = 0;
    }

    /**
     * Reads the screen size from Device and builds gameScreen. gameScreen must exist before
     * updateGame or handleKey run while paused.
     */
    public static void initScene() {
        screenWidth = Device.screenWidth();
        screenHeight = Device.screenHeight();

        gameScreen = new GameScreen();
        gameScreen.init(1, 1, 3);
        gameScreen.setMode(2);
        unlockMenu = new GameScreen();
        DisplayManager.reset();
    }

    /**
     * Stores the old score and restarts scoreTimer, so updateGame rolls displayScore from
     * previousScore up to the new total. The total is capped at 999999999, so the score never
     * needs more than nine digits.
     */
    private static void addScore(int points) {
        previousScore = currentScore;
        scoreTimer = 0;
        currentScore = Math.min(currentScore + points, 999999999);

        // Tells the renderer to flash the score display and counts one more update.
        GameRenderer.comboTimer = 6000;
        GameRenderer.comboCount++;
    }

    /**
     * Total of every session's score, the running one included; the rank path and score board 0
     * measure it. resetSession moves the finished session's score into scoreTotal.
     */
    public static int getTotalScore() {
        return scoreTotal + currentScore;
    }

    /**
     * Each call advances the game by exactly one 25 ms step. It returns fadeFrames, which this
     * method sets to 5, 6 or 7 when a run or level ends and handleKey sets to 4; the caller reads
     * it to switch screens.
     */
    public static final int updateGame(int ticks) {
        // While paused, only gameScreen animates, and stunTimer is cleared so a stun never
        // outlasts a pause.
        if (paused) {
            gameScreen.update(25);
            stunTimer = 0;
        } else {
            advanceScene();
            // stunTimer counts down and stops at 0. While it is positive the scene and timers
            // still run, but all board logic below is skipped.
            stunTimer = Math.max(0, stunTimer - 25);
            scoreTimer += 25;

            noHitTimer += 25;
            timeSinceLoss += 25;

            if (stunTimer <= 0) {
                if (gameMode == 3) {
                    // elapsedMillis only counts in gameMode 3, and only on steps without a stun.
                    elapsedMillis += 25;
                }

                // noHitTimer is held at 0 while cellInfo[currentIndex][2] is zero, so the timed
                // shot below needs 8000 ms in a row with a non-zero count.
                if (cellInfo[currentIndex][2] == 0) {
                    noHitTimer = 0;
                }
                // noHitTimer grows by 25 per step and must pass 8000, so the shot comes on the
                // 321st such step (8025 ms). It uses bank 4 and the same spawn points as the fire
                // key, without the player selecting that bank.
                if (noHitTimer > 8000 && enabledAttacks[4]) {
                    noHitTimer = 0;
                    dropCapsule(adjustY(currentIndex, 20 * cellSize / 2, true),
                            adjustY(currentIndex, cellHeight, false), 4);
                }

                // the shown score rolls towards the real one over 500 ms
                if (scoreTimer < 500) {
                    // Multiplying before dividing keeps the step precise. For example,
                    // previousScore 1200, currentScore 2200 and scoreTimer 250 give 1200 + 1000 *
                    // 250 / 500 = 1700.
                    displayScore = previousScore + (currentScore - previousScore) * scoreTimer / 500;
                } else {
                    displayScore = currentScore;
                }

                // Subtracting 250 instead of zeroing keeps the remainder, so quarterSecondTick is true on
                // exactly one step in every ten.
                tickCounter += 25;
                if (tickCounter >= 250) {
                    tickCounter -= 250;
                    quarterSecondTick = true;
                } else {
                    quarterSecondTick = false;
                }

                // States 14, 15 and 16 freeze board animation and boss movement. updateState,
                // event delivery and the end-of-level checks below still run.
                if (state != 14 && state != 15 && state != 16) {

                    phaseOffset += 25;

                    if (quarterSecondTick) {
                        // In this document cellInfo rows give the first cellData index at [7] and
                        // the number of elements at [1]. The element range of the current cell is
                        // [first, first + count).
                        int first = cellInfo[currentIndex][7];
                        int count = cellInfo[currentIndex][1];
                        for (int i = first; i < first + count; i++) {
                            Object[] element = null;
                            if (isVisible(element = cellData[i])) {
                                int direction = getDirection(element);
                                // Bits 15 to 19 of the element's header word hold a 5-bit counter.
                                // It drops by one on each 250 ms pulse and floors at 0. A field of
                                // 3 gives 2, then 1, then 0. expired is true once the result is 0,
                                // so an element whose field is already 0 reports expired on every
                                // pulse.
                                int counter = Math.max((((int[]) element[0])[0] >> 15 & 0x1f) - 1, 0);
                                boolean expired = counter == 0;
                                setGroup(element, counter);
                                // Direction 1 turns into 2 on the pulse where the counter expires.
                                // Direction 2 turns into 0 on the next pulse. Other directions are
                                // left as they are.
                                switch (direction) {
                                    case 1: {
                                        if (expired) {
                                            setDirection(element, 2);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        setDirection(element, 0);
                                    }
                                    default: {
                                    }
                                }
                                // Writes the element back into its slot after the header update.
                                cellData[i] = element;
                            }
                        }
                    }

                    // Control modes 0 and 3 shuffle pieces. Mode 1 moves the boss pieces according
                    // to layoutType. Any other mode does nothing here.
                    switch (controlMode) {
                        case 0:
                        case 3: {

                            // swap two random pieces of the same kind
                            if (animating) {
                                // This runs on every 25 ms step while animating is set, not only
                                // on pulses, and needs more than three placed pieces. The first
                                // pass counts the visible pieces of kinds 1 to 3, leaving out
                                // frame 2. The second pass applies the same filter, so the pick
                                // numbers refer to the same pieces.
                                if (placedCount > 3) {
                                    int[] kindCounts = new int[3];
                                    int first = cellInfo[currentIndex][7];
                                    int count = cellInfo[currentIndex][1];
                                    for (int i = first; i < first + count; i++) {
                                        Object[] element = null;
                                        if (isVisible(element = cellData[i])
                                                && getFrame(element) != 2) {
                                            int kind = getKind(element);
                                            switch (kind) {
                                                case 1: {
                                                    kindCounts[0]++;
                                                    break;
                                                }
                                                case 2: {
                                                    kindCounts[1]++;
                                                    break;
                                                }
                                                case 3: {
                                                    kindCounts[2]++;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Builds a random order of the three kinds. secondKind is 1 or
                                    // 2 away from firstKind, so the two differ. Because 0 + 1 + 2
                                    // = 3, their sum identifies the missing kind. For example,
                                    // firstKind 2 with step 2 gives secondKind 1, sum 3, thirdKind
                                    // 0, and the order {3, 2, 1}.
                                    int firstKind = Math.abs(rng.nextInt()) % 3;
                                    int kindStep = Math.abs(rng.nextInt()) % 2 + 1;
                                    int secondKind = (firstKind + kindStep) % 3;
                                    int thirdKind;
                                    if (firstKind + secondKind == 3) {
                                        thirdKind = 0;
                                    } else if (firstKind + secondKind == 2) {
                                        thirdKind = 1;
                                    } else {
                                        thirdKind = 2;
                                    }
                                    int[] kindOrder = {firstKind + 1, secondKind + 1, thirdKind + 1};
                                    // The first kind in that order with more than two pieces gets
                                    // a swap, and the break stops after it, so there is at most
                                    // one swap per step.
                                    for (int i = 0; i < kindOrder.length; i++) {
                                        if (kindCounts[kindOrder[i] - 1] > 2) {
                                            int kindCount = kindCounts[kindOrder[i] - 1];
                                            // pickStep runs from 1 to kindCount - 2, so secondPick
                                            // always differs from firstPick. The modulo needs
                                            // kindCount - 2 to be at least 1, which the > 2 test
                                            // guarantees. Example: kindCount 4, firstPick 3, step
                                            // 2 gives secondPick 1.
                                            int firstPick = Math.abs(rng.nextInt()) % kindCount;
                                            int pickStep = Math.abs(rng.nextInt()) % (kindCount - 2) + 1;
                                            int secondPick = (firstPick + pickStep) % kindCount;
                                            int firstIndex = 0;
                                            int secondIndex = 0;
                                            int seen = 0;
                                            // Turns the two pick numbers into cellData indexes by
                                            // counting the matching pieces in scan order.
                                            for (int j = first; j < first + count; j++) {
                                                Object[] element = null;
                                                if (isVisible(element = cellData[j])
                                                        && getFrame(element) != 2) {
                                                    int kind = getKind(element);
                                                    if (kind == kindOrder[i]) {
                                                        if (firstPick == seen) {
                                                            firstIndex = j;
                                                        } else if (secondPick == seen) {
                                                            secondIndex = j;
                                                        }
                                                        seen++;
                                                    }
                                                }
                                            }
                                            // Swaps the two pieces' positions. Each piece gets the
                                            // other's getX through setX and the other's getY
                                            // through setY.
                                            int firstX = getX(cellData[firstIndex]);
                                            int firstY = getY(cellData[firstIndex]);
                                            int secondX = getX(cellData[secondIndex]);
                                            int secondY = getY(cellData[secondIndex]);
                                            setX(cellData[firstIndex], secondX);
                                            setY(cellData[firstIndex], secondY);
                                            setX(cellData[secondIndex], firstX);
                                            setY(cellData[secondIndex], firstY);
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 1: {

                            // Boss movement pauses in states 9 and 7, and stops entirely once
                            // allTargetsDone() returns true.
                            if (state != 9 && state != 7) {

                                if (!allTargetsDone()) {
                                    switch (layoutType) {
                                        case 0: {
                                            // When stepSlide reports that the current slide is
                                            // done, a random point is picked. groupBox[4] and [5]
                                            // are the area's origin, and [6] and [7] its size
                                            // minus the box's own size [2] and [3]. With box[4] =
                                            // 10, box[6] = 100 and box[2] = 20, newX falls in 10
                                            // to 89. maxX must exceed minX, or the modulo divides
                                            // by zero.
                                            if (stepSlide(targetBox, 25)) {
                                                int minX = groupBox[4];
                                                int minY = groupBox[5];
                                                int maxX = groupBox[4] + groupBox[6] - groupBox[2];
                                                int maxY = groupBox[5] + groupBox[7] - groupBox[3];
                                                int newX = minX + nextRandom() % (maxX - minX);
                                                int newY = minY + nextRandom() % (maxY - minY);
                                                startSlide(targetBox, newX, newY, moveSpeed);
                                            }
                                            // The box follows the slide position held in
                                            // targetBox[4] and [5]. The same delta goes to
                                            // shiftSprites, so the attached sprites move with it.
                                            int dx = targetBox[4] - groupBox[0];
                                            int dy = targetBox[5] - groupBox[1];
                                            groupBox[0] += dx;
                                            groupBox[1] += dy;
                                            shiftSprites(0, itemCount, dx, dy);
                                            break;
                                        }
                                        case 1: {
                                            // Variant 1 slides the box only sideways and keeps its
                                            // current y.
                                            if (stepSlide(targetBox, 25)) {
                                                int minX = groupBox[4];
                                                int maxX = groupBox[4] + groupBox[6] - groupBox[2];
                                                int newX = minX + nextRandom() % (maxX - minX);
                                                startSlide(targetBox, newX, groupBox[1], moveSpeed);
                                            }
                                            int dx = targetBox[4] - groupBox[0];
                                            groupBox[0] += dx;
                                            shiftSprites(0, firstLaneItem, dx, 0);

                                            // Each of three lanes owns laneSize consecutive
                                            // cellData slots, starting at firstLaneItem + lane *
                                            // laneSize. Active lanes slide up and down on their
                                            // own.
                                            for (int lane = 0; lane < 3; lane++) {
                                                Actor actor = actors[lane];
                                                int laneStart = firstLaneItem + lane * laneSize;
                                                if (actor.active) {
                                                    if (stepSlide(actor.target, 25)) {
                                                        int minY = actor.box[5];
                                                        int maxY = actor.box[5] + actor.box[7] - actor.box[3];
                                                        int newY = minY + nextRandom() % (maxY - minY);
                                                        startSlide(actor.target, actor.box[0], newY, moveSpeed);
                                                    }

                                                    // Header slot [2] is the vertical coordinate here.
                                                    // Each element in the lane is moved by the actor's
                                                    // vertical delta.
                                                    int dy = actor.target[5] - actor.box[1];
                                                    actor.box[1] += dy;
                                                    for (int i = laneStart; i < laneStart + laneSize; i++) {
                                                        Object[] element = cellData[i];
                                                        ((int[]) element[0])[2] = ((int[]) element[0])[2] + dy;
                                                    }
                                                } else {
                                                    // An inactive lane waits 3000 ms (120 steps). It
                                                    // then becomes active again, and each of its
                                                    // elements is reactivated and counted in
                                                    // cellInfo[currentIndex][2] and placedCount.
                                                    actor.timer += 25;
                                                    if (actor.timer >= 3000) {
                                                        actor.timer = 0;
                                                        actor.active = true;
                                                        for (int i = laneStart; i < laneStart + laneSize; i++) {
                                                            showCell(cellData[i]);
                                                            cellInfo[currentIndex][2]++;
                                                            placedCount++;
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        case 2: {
                                            // amplitude swings between plus and minus 2 *
                                            // cellHeight every 20000 ms. period moves between 12
                                            // and 18 every 40000 ms. At waveTime 5000 these are 2
                                            // * cellHeight and about 16.24.
                                            waveTime += 25;
                                            float amplitude = 2 * cellHeight
                                                    * (float) Math.sin(3.141592653589793 * waveTime / 10000.0);
                                            float period = 12.0f + 6.0f * (float) Math.sin(3.141592653589793 * waveTime
                                                    / 20000.0);
                                            for (int column = 0; column < columnCount; column++) {
                                                // Each column's phase is shifted by column << 8,
                                                // which is 256 ms, so the columns ripple one after
                                                // another.
                                                int offset = (int) (amplitude * 2.0f * Math.sin(3.141592653589793
                                                        * (waveTime + (column << 8)) / (512.0f * period)));
                                                // The shift binds more loosely than the multiply, so
                                                // the first limit is 34 * cellHeight. Rows are
                                                // visited from 3 up to 0, and each visible element
                                                // lowers limit to one cellHeight above itself, which
                                                // stacks the falling rows.
                                                int limit = 17 * cellHeight << 1;
                                                for (int row = 3; row >= 0; row--) {
                                                    int index = row * columnCount + column;
                                                    Object[] element = cellData[index];
                                                    // Odd rows ride the wave at waveBaseY + offset + row *
                                                    // cellHeight. Invisible elements skip the rest of
                                                    // the loop body and leave limit unchanged.
                                                    if (row % 2 == 1) {
                                                        if (isVisible(element)) {
                                                            int newY = waveBaseY + offset + row * cellHeight;
                                                            ((int[]) element[0])[2] = newY;
                                                        } else {
                                                            continue;
                                                        }
                                                    } else {
                                                        if (isVisible(element)) {
                                                            // Even rows fall 78 units per step but never below
                                                            // limit. Row 2 snaps straight to limit when rows 1
                                                            // and 3 of its column are both visible.
                                                            int lowered = ((int[]) element[0])[2] + 78;
                                                            if (row == 2 && isVisible(cellData[columnCount + column])
                                                                    && isVisible(cellData[3 * columnCount + column])) {
                                                                ((int[]) element[0])[2] = limit;
                                                            } else if (lowered > limit) {
                                                                ((int[]) element[0])[2] = limit;
                                                            } else {
                                                                ((int[]) element[0])[2] = lowered;
                                                            }
                                                        } else {
                                                            continue;
                                                        }
                                                        // An even-row element that has fallen past 17 *
                                                        // cellHeight is hit with attackCell.
                                                        if (((int[]) element[0])[2] > 17 * cellHeight) {
                                                            attackCell(5, index, 5, true);
                                                        }
                                                        // If the element overlaps paddles[0], the round
                                                        // ends. That element and every visible layer-2
                                                        // element lower than 13 * cellHeight are then
                                                        // attacked.
                                                        if (rectOverlaps(paddles[0], false, 0, ((int[]) element[0])[1],
                                                                ((int[]) element[0])[2], widthOf(element), heightOf(element))) {
                                                            endRound();
                                                            attackCell(5, index, 5, true);
                                                            for (int i = 0; i < itemCount; i++) {
                                                                Object[] other = null;
                                                                if (isVisible(other = cellData[i])
                                                                        && getLayer(other) == 2) {
                                                                    int otherY = ((int[]) other[0])[2];
                                                                    if (otherY > 13 * cellHeight) {
                                                                        attackCell(5, i, 5, true);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    limit = ((int[]) element[0])[2] - cellHeight;
                                                }
                                            }
                                            break;
                                        }
                                        case 3: {
                                            // walk the box corners in turn
                                            if (stepSlide(targetBox, 25)) {
                                                // The corners are visited in the order (min, min),
                                                // (min, max), (max, max), (max, min), then back. A
                                                // slide that ended anywhere else restarts at (min,
                                                // min).
                                                int minX = groupBox[4];
                                                int minY = groupBox[5];
                                                int maxX = groupBox[4] + groupBox[6] - groupBox[2];
                                                int maxY = groupBox[5] + groupBox[7] - groupBox[3];
                                                int newX, newY;
                                                if (targetBox[4] == minX && targetBox[5] == minY) {
                                                    newX = minX;
                                                    newY = maxY;
                                                } else if (targetBox[4] == minX && targetBox[5] == maxY) {
                                                    newX = maxX;
                                                    newY = maxY;
                                                } else if (targetBox[4] == maxX && targetBox[5] == maxY) {
                                                    newX = maxX;
                                                    newY = minY;
                                                } else {
                                                    newX = minX;
                                                    newY = minY;
                                                }
                                                startSlide(targetBox, newX, newY, moveSpeed);
                                            }
                                            int dx = targetBox[4] - groupBox[0];
                                            int dy = targetBox[5] - groupBox[1];
                                            groupBox[0] += dx;
                                            groupBox[1] += dy;
                                            shiftSprites(0, itemCount, dx, dy);
                                            break;
                                        }
                                        case 4: {
                                            // Variant 4 bounces between the left and right bounds
                                            // and keeps the box's current y.
                                            if (stepSlide(targetBox, 25)) {
                                                int minX = groupBox[4];
                                                int maxX = groupBox[4] + groupBox[6] - groupBox[2];
                                                int currentY = groupBox[1];
                                                int newX;
                                                if (targetBox[4] == minX) {
                                                    newX = maxX;
                                                } else {
                                                    newX = minX;
                                                }
                                                startSlide(targetBox, newX, currentY, moveSpeed);
                                            }
                                            int dx = targetBox[4] - groupBox[0];
                                            int dy = targetBox[5] - groupBox[1];
                                            groupBox[0] += dx;
                                            groupBox[1] += dy;
                                            shiftSprites(0, itemCount, dx, dy);
                                            break;
                                        }
                                        case 5: {
                                            // Lanes slide sideways between 2 * cellSize and 18 *
                                            // cellSize minus the lane box width. A lane whose
                                            // target is left of 10 * cellSize heads right. With
                                            // cellSize 12, a target at x = 24 sends it to 216 -
                                            // box[2].
                                            for (int lane = 0; lane < 3; lane++) {
                                                Actor actor = actors[lane];
                                                int laneStart = firstLaneItem + lane * laneSize;
                                                if (actor.active) {
                                                    if (stepSlide(actor.target, 25)) {
                                                        int newX;
                                                        if (actor.target[4] < 10 * cellSize) {
                                                            newX = 18 * cellSize - actor.box[2];
                                                        } else {
                                                            newX = 2 * cellSize;
                                                        }
                                                        startSlide(actor.target, newX, actor.box[1], moveSpeed);
                                                    }

                                                    int dx = actor.target[4] - actor.box[0];
                                                    actor.box[0] += dx;
                                                    for (int i = laneStart; i < laneStart + laneSize; i++) {
                                                        Object[] element = cellData[i];
                                                        ((int[]) element[0])[1] = ((int[]) element[0])[1] + dx;
                                                    }
                                                } else {
                                                    actor.timer += 25;
                                                    if (actor.timer >= 3000) {
                                                        actor.timer = 0;
                                                        actor.active = true;
                                                        for (int i = laneStart; i < laneStart + laneSize; i++) {
                                                            showCell(cellData[i]);
                                                            cellInfo[currentIndex][2]++;
                                                            placedCount++;
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        case 6: {
                                            // Elements in frame 5 with a cooldown left count down
                                            // 25 ms per step. A cooldown of 100 ends on the fourth
                                            // step. The element's defense is then restored from
                                            // defenseFor(5), and it is reactivated and counted
                                            // again.
                                            for (int i = 0; i < itemCount; i++) {
                                                int frame = getFrame(cellData[i]);
                                                if (frame == 5 && cooldowns[i] > 0) {
                                                    cooldowns[i] -= 25;
                                                    if (cooldowns[i] <= 0) {
                                                        cooldowns[i] = 0;
                                                        Object[] element = cellData[i];
                                                        setDefense(element, defenseFor(frame));
                                                        showCell(cellData[i]);
                                                        cellInfo[currentIndex][2]++;
                                                        placedCount++;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }

                // Order matters here. updateState runs first, then flushEvents delivers the events
                // queued during this step in the same step, and only then does the renderer
                // update.
                updateState(25);

                flushEvents();

                GameRenderer.updateEffectsTimer(25);

                // boardDirty means the board is finished. Modes 1, 3 and 4 rebuild the stage, add
                // 5 to elapsedDistance and return to cell 0. Mode 1 then ends with fadeFrames 5,
                // while modes 3 and 4 clear boardDirty and carry on. Every other mode advances
                // bestLevel and awards 1000 points.
                if (boardDirty) {
                    // The third argument is true only for modes 1 and 2.
                    initStage(true, false, gameMode == 1 || gameMode == 2);
                    if (gameMode == 1 || gameMode == 3 || gameMode == 4) {
                        elapsedDistance += 5;
                        currentIndex = 0;
                        if (gameMode == 1) {
                            bestDistance = elapsedDistance;
                            flagFired = true;
                            fadeFrames = 5;
                        } else {
                            boardDirty = false;
                        }
                    } else {
                        bestLevel++;
                        progressCount++;
                        addScore(1000);
                        // Below level 60 only a new scene is requested. Reaching 60 also sets
                        // fadeFrames 6. Reaching 61 computes the result and sets fadeFrames 7.
                        if (bestLevel < 60) {
                            pendingScene = 1;
                        } else {
                            if (bestLevel == 60) {
                                fadeFrames = 6;
                                pendingScene = 1;
                            } else if (bestLevel == 61) {
                                resultScore = getTotalScore() - progress;
                                fadeFrames = 7;
                                Game.screenState = 0;
                            }
                        }
                    }
                }

                // inputLocked ends the run: the stage is rebuilt, resultScore becomes getTotalScore()
                // minus progress, mode 1 records its distance in quality, and the step returns 5.
                if (inputLocked) {
                    initStage(true, false, true);
                    flagFired = false;

                    resultScore = getTotalScore() - progress;
                    if (gameMode == 1) {
                        quality = elapsedDistance;
                    }

                    fadeFrames = 5;
                }

                // firePressed and eventArmed are cleared at the end of every step that ran the board
                // logic, so a single press is seen for exactly one step.
                firePressed = false;
                eventArmed = false;
            }
        }
        return fadeFrames;
    }

    /**
     * As used here, action 0 is a press, 1 a release and 3 a separate kind of key event. Gameplay
     * keys are matched on Device.getKeyCode values.
     */
    public static final void handleKey(int key, int action) {
        if (paused) {
            // While paused, only action 3 with key 1, or a press of code 53, resumes. That path
            // releases keys, resets the soft keys and calls updateTimer. Every other key goes to
            // gameScreen, and the early return keeps gameplay keys from acting.
            if (action == 3 && key == 1 || action == 0 && Device.getKeyCode(key) == 53) {
                paused = false;
                Device.releaseKeys();
                Device.addCommand(9, 0);
                updateTimer();
            } else {
                gameScreen.handleKey(key, action);
            }
            return;
        }

        int code = Device.getKeyCode(key);
        if (action == 3) {
            // Key 9 sets fadeFrames 4, which updateGame returns on its next call.
            if (key == 9) {
                fadeFrames = 4;
                return;
            }
        } else if (action == 0) {
            // Presses are ignored while stunned. Releases are still handled, so the held-key flags
            // can clear.
            if (stunTimer > 0) {
                return;
            }

            switch (code) {
                case 49: {
                    // Code 49 changes state only while active and in gameMode 2.
                    if (active && gameMode == 2) {
                        state = 8;
                    }
                    break;
                }
                case 50: {
                    // Steps selectedPowerUp backwards with wraparound among countStoredPowerUps()
                    // entries. With 3 slots and index 0, it becomes 2. scrollOffset -500 marks the
                    // direction for scrolling.
                    int slotCount = countStoredPowerUps();
                    if (slotCount > 1) {
                        selectedPowerUp--;
                        scrollOffset = -500;
                        if (selectedPowerUp < 0) {
                            selectedPowerUp = slotCount - 1;
                        }
                    }
                    break;
                }
                case 52: {
                    // The held flags stay set across steps until the matching release below clears
                    // them.
                    leftHeld = true;
                    break;
                }
                case 54: {
                    rightHeld = true;
                    break;
                }
                case 55: {
                    // Moves to the next enabled bank, wrapping to 0 and never landing on bank 22.
                    // At least one bank other than 22 must be enabled for the loop to stop.
                    if (active) {
                        do {
                            selectedCapsuleKind++;
                            if (selectedCapsuleKind >= enabledAttacks.length) {
                                selectedCapsuleKind = 0;
                            }
                        } while (!enabledAttacks[selectedCapsuleKind]
                                || selectedCapsuleKind == 22);
                        GameRenderer.showStatus(selectedCapsuleKind);
                    }
                    break;
                }
                case 56: {
                    int slotCount = countStoredPowerUps();
                    // Steps forward with wraparound. With 3 slots, index 2 becomes 0.
                    if (slotCount > 1) {
                        selectedPowerUp++;
                        scrollOffset = 500;
                        if (selectedPowerUp >= slotCount) {
                            selectedPowerUp = 0;
                        }
                    }
                    break;
                }
                case 57: {
                    if (active) {
                        // Fires the selected bank from the same spawn points as the timed shot in
                        // updateGame.
                        dropCapsule(adjustY(currentIndex, 20 * cellSize / 2, true),
                                adjustY(currentIndex, cellHeight, false), selectedCapsuleKind);
                    }
                    break;
                }
                case 53: {
                    // Only sets the flag. updateGame clears it at the end of the step.
                    firePressed = true;
                    break;
                }
            }
        } else if (action == 1) {
            switch (code) {
                case 52: {
                    leftHeld = false;
                    break;
                }
                case 54: {
                    rightHeld = false;
                    break;
                }
            }
        }
    }

    /**
     * Clears every held-key and one-step input flag.
     */
    public static final void clearKeys() {
        leftHeld = false;
        rightHeld = false;
        firePressed = false;
    }

    // packs an event with its two arguments into the queue
    private static void queueEvent(int event, int arg1, int arg2) {
        // Once 147 or more entries are pending, the queue is delivered and emptied before this
        // event is added.
        if (eventCount >= 147) {
            (new StringBuffer()).append("NOTE: event queue is full and will be cleared ")
                    .append(event).toString();
            flushEvents();
        }

        // Most events take one int: the code in bits 24 to 31, one argument's low byte in bits 16
        // to 23 and the other's low 16 bits below. Example: event 30 with arg1 300 and arg2 2
        // gives 30 << 24 | 2 << 16 | 300. Event 10 takes three slots. flushEvents must use the
        // same code lists to unpack.
        switch (event & 0xff) {
            case 10: {
                eventQueue[eventCount++] = event << 24 | event >> 8;
                eventQueue[eventCount++] = arg1;
                eventQueue[eventCount] = arg2;
                break;
            }

            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 37:
            case 71:
            case 74:
            case 76:
            case 77:
            case 78:
            case 79:
            case 83:
            case 84:
            case 85: {
                // This group stores arg2 in the byte and arg1 in the low half.
                eventQueue[eventCount] = event << 24 | (arg2 & 0xff) << 16 | arg1 & 0xffff;
                break;
            }
            case 11:
            case 12:
            case 13:
            case 15:
            case 35:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44: {
                // This group stores them the other way round: arg1 in the byte and arg2 in the low
                // half.
                eventQueue[eventCount] = event << 24 | (arg1 & 0xff) << 16 | arg2 & 0xffff;
                break;
            }
        }
        eventCount++;
    }

    // unpacks the queued events and hands them to the renderer
    private static void flushEvents() {
        // Calls GameRenderer.handleEvent once per queued event, in queue order. It then empties
        // the queue, so each event is delivered only once.
        int arg1 = 0;
        int arg2 = 0;

        for (int i = 0; i < eventCount; i++) {
            // The arithmetic shift reads the code back unchanged only because all the listed codes
            // are below 128.
            int event = eventQueue[i] >> 24;
            switch (event) {
                case 10: {
                    // Event 10 takes three slots, so the loop index moves past all of them.
                    event |= eventQueue[i++] << 8;
                    arg1 = eventQueue[i++];
                    arg2 = eventQueue[i];
                    break;
                }
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 37:
                case 71:
                case 74:
                case 76:
                case 77:
                case 78:
                case 79:
                case 83:
                case 84:
                case 85: {
                    // The masks make both arguments come back unsigned. arg1 runs from 0 to 65535
                    // and arg2 from 0 to 255, so a packed -1 arrives as 65535.
                    arg1 = eventQueue[i] & 0xffff;
                    arg2 = eventQueue[i] >> 16 & 0xff;
                    break;
                }
                case 11:
                case 12:
                case 13:
                case 15:
                case 35:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44: {
                    arg1 = eventQueue[i] >> 16 & 0xff;
                    arg2 = eventQueue[i] & 0xffff;
                    break;
                }
            }

            GameRenderer.handleEvent(event, arg1, arg2);
        }

        eventCount = 0;
    }

    /**
     * Builds the level and the renderer in a fixed order: reset, spawn, music, prepare, then
     * camera and refresh. It then picks a hint for the mode. Mode 1 shows hint 1 only when
     * bonusTimer is 0, mode 2 shows hint 0 only when startColumn is 0, modes 3 and 4 always show
     * 26 and 27, and other modes show none.
     */
    public static void buildBoard() {
        GameRenderer.setEffectState(2);
        defaultFlags = -1;
        nextScreen = -1;
        resetRound();
        GameRenderer.reset();
        setUpRound();
        GameRenderer.playMusic(musicId);
        initSelection();
        GameRenderer.applyViewport();
        GameRenderer.updateCamera(0);
        GameRenderer.applyCamera();
        int hint = -1;
        switch (gameMode) {
            case 1: {
                if (bonusTimer == 0) {
                    hint = 1;
                }
                break;
            }
            case 2: {
                if (startColumn == 0) {
                    hint = 0;
                }
                break;
            }
            case 3: {
                hint = 26;
                break;
            }
            case 4: {
                hint = 27;
                break;
            }
        }

        if (hint != -1) {
            showMessage(hint, false);
        }
    }

    /**
     * Horizontal unit: spawn points use 20 * cellSize / 2, and lane slides use 2 to 18 cellSize.
     * Horizontal grid step; the playfield is 20 cells wide, so x values are checked against
     * cellSize * 20.
     * The playing field is 20 * cellSize wide; every horizontal clamp below uses that width.
     * Width of one cell; the field is 20 cells wide, as isBlocked and findCellAt test.
     */
    public static final int cellSize;

    /**
     * Vertical unit for the spawn height, the wave rows and their fall limits.
     * Vertical grid step; a screen's paddle row is 16 cells below the screen's y offset held in
     * cellInfo[..][4].
     * Height of one cell; the field is 17 rows tall below the current group's y offset.
     * This is the scale factor setY applies to stored offsets.
     */
    public static final int cellHeight;

    /**
     * Milliseconds toward the next 250 ms quarterSecondTick pulse.
     */
    private static int tickCounter;

    /**
     * paddles[0] is the rectangle that falling wave pieces are tested against.
     * One row per paddle (index 0 and 1): [1] nonzero means present, [4] and [5] are the top-left
     * corner, [14] and [15] width and height.
     * Holds two rows. Row 0 is steered by the held keys. Row 1 copies row 0's x and velocity on
     * each update.
     * Rows are int records: slot 4 is x, 14 is width, 0 is compared with 4096 in
     * slideAgainstWalls, and slots 1 and 3 are set when a start point is pushed out of a box.
     */
    public static int[][] paddles;

    public static int difficulty;

    public static int bestLevel;

    /**
     * Positions [0] and [1] move with the slide. [2] and [3] are the box size, and [4] to [7] are
     * the area it may move in.
     * Eight ints: 0 to 3 are filled by measure from the item positions, 4 to 7 are a second region
     * set per layout type as x, y, width, height in pixels.
     */
    private static int[] groupBox;

    /**
     * Slide state used by stepSlide and startSlide. The box copies its current position from [4]
     * and [5].
     */
    private static int[] targetBox;

    private static int selectedCapsuleKind;

    private static boolean eventArmed;

    /**
     * Set to plus or minus 500 to record the direction of the last slot change.
     */
    public static int scrollOffset;

    /**
     * True on one step out of every ten.
     */
    private static boolean quarterSecondTick;

    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean firePressed;
    /**
     * Values 7, 8, 9, 14, 15 and 16 are tested or set in this class.
     * Current numeric state read by updateState; states 1 and 2 are the only ones that fall
     * through to setUpRound.
     */
    public static int state;
    private static int defaultFlags;
    /**
     * Value returned by updateGame to the caller.
     */
    public static int fadeFrames;
    public static int nextScreen;
    private static int previousScore;
    /**
     * Scores of the sessions before the running one.
     */
    static int scoreTotal;
    /**
     * Milliseconds since the last addScore. From 500 on, displayScore equals currentScore.
     */
    private static int scoreTimer;
    public static int currentIndex;
    private static int exitCode;
    public static GameScreen gameScreen;
    /**
     * Remaining stun in milliseconds. While it is positive, presses and board logic are skipped.
     */
    public static int stunTimer;
    
    
    public static boolean active;
    public static boolean paused;
    /**
     * Reset to 0 by endRound and set to 100000 at spawn; a low value at the end of a round makes
     * the time penalty larger.
     */
    
    private static int timeSinceLoss;
    public static int displayScore;
    /**
     * One actor per lane, three in all, used by boss variants 1 and 5.
     * Three extra item rows, used only by layout types 1 and 5; each lane holds its own rect and
     * path.
     */
    private static Actor[] actors;
    static boolean flagFired;
    public static int extraLivesCollected;
    public static int streakCount;
    
    /**
     * Points earned since progress was stored, and still waiting to be counted into the path.
     */
    
    private static int resultScore;
    private static int eventCount;
    /**
     * Packed renderer events. eventCount counts used slots.
     */
    private static int[] eventQueue;
    public static int bestDistance;
    private static char emptyMarker;
    public static int plainBricksBroken;

    public static int killCount;
    public static int steelBricksBroken;
    public static int toughBricksBroken;
    public static int armouredBricksBroken;
    public static int stagesCleared;
    public static int shockWaves;
    public static int goalCount;
    public static boolean boardDirty;
    public static int curGem;
    public static int targetGem;
    public static int bonusScreensCleared;
    public static int penaltyCount;
    public static int progressCount;
    public static int screenWidth;
    public static int screenHeight;
    public static int gameMode;
    public static int specialBricksBroken;
    public static int currentScore;
    public static int startColumn;
    public static boolean inputLocked;
    public static int targetScore;
    public static int bonusTimer;
    /**
     * Indexed by bank. Bank 4 also fires on a timer, and bank 22 can never be selected with the
     * cycle key.
     * Filter indexed by attack id read from the resource; every id read must be below its length.
     */
    private static boolean[] enabledAttacks;
    /**
     * One row per cell index: [1] is the element count, [2] the reactivated count and [7] the
     * first cellData index.
     * One row per screen: [1] is the number of bricks, [7] the index of its first brick in bricks,
     * [4] its y offset in world units.
     * Per group: slot 0 control mode, 1 cell count, 2 placed count, 3 a packed blocked rectangle,
     * 4 the group's y offset, 7 the first index into cellData.
     */
    public static int[][] cellInfo;
    /**
     * Element slot 0 is an int header: [0] holds flag bits, including the 5-bit counter, [1] is x
     * and [2] is y.
     * Each brick is an Object[] whose element 0 is an int[] with the left edge at [1] and the top
     * edge at [2].
     * Each cell is an Object[] whose element 0 is an int[] with x in slot 1 and y in slot 2.
     * Each entry is a cell: slot 0 is an int[4] holding packed flags, x pixels, y pixels and one
     * more int, and slot 1 is a boolean[2].
     */
    public static Object[][] cellData;
    /**
     * Must exceed 3 before pieces are shuffled. Lane and cooldown reactivation add to it.
     * Destructible cells left in the current group; reaching 0 ends the group in the non-boss
     * control modes.
     */
    private static int placedCount;
    private static GameScreen unlockMenu;
    public static final int[] bonusSteps;
    private static final int[] stepOffsets;

    /**
     * Total score already shown on the path; the animation adds resultScore to it once the
     * count-up ends.
     */
    
    private static int progress;
    /**
     * Columns of the four-row wave grid. Element index is row * columnCount + column.
     */
    private static int columnCount;
    /**
     * Upper bound passed to shiftSprites and for scans over all cellData entries.
     */
    private static int itemCount;
    /**
     * Vertical base that the wave's odd rows are placed from.
     */
    private static int waveBaseY;
    /**
     * First cellData index of lane 0.
     * Number of main items before the lane items are appended, so targets are counted only among
     * them.
     */
    private static int firstLaneItem;
    private static int laneSize;
    /**
     * Passed to every startSlide call.
     */
    private static int moveSpeed;
    public static int elapsedMillis;
    /**
     * The type 1 messages show this value plus one, and divided by five plus one. Plus
     * currentIndex plus one, it is the mode 4 score.
     */
    
    public static int elapsedDistance;
    private static boolean animating;
    /**
     * Per-element milliseconds left before a frame-5 element is restored.
     */
    private static int[] cooldowns;
    /**
     * Consecutive direct hits on the same layer, capped at 20, used as a score multiplier;
     * endRound resets it to 1.
     */
    
    private static int comboStreak;
    public static int selectedPowerUp;
    /**
     * Wave clock in milliseconds. It drives both sine terms.
     */
    private static int waveTime;
    public static Random rng;

    private static Transform transform;
    /**
     * Selects boss movement 0 to 6 in control mode 1.
     */
    private static int layoutType;
    public static int controlMode;
    public static int quality;
    public static int attemptsLeft;
    /**
     * Milliseconds toward the timed bank-4 shot.
     */
    private static int noHitTimer;
    public static int capsulesCollected;
    /**
     * Set by hasLoneTarget to the last visible cell that it counted.
     */
    
    public static Object[] loneTarget;
    public static int musicId;
    /**
     * Grows by 25 each step outside states 14 to 16.
     * Added to each cell's own offset in computeDepth, so changing it moves the phase of every
     * cell together.
     */
    private static int phaseOffset;
    public static boolean menuVisible;
    /**
     * Set to 1 when a level ends and another follows.
     * 0 means nothing is pending and 1 asks advanceScene to rebuild the scene; requestSceneReset
     * sets it and advanceScene clears it.
     */
    private static int pendingScene;

    public static boolean initialized;
    private static int paddleGrowCount;
    public static int frameCounter;
    private static int scoreTickTimer;
    private static int scoreBonusTimer;
    public static int viewX;
    private static int messageTimer;
    public static Object[] objectList;
    public static int transitionTimer;
    public static int bonusCount;
    public static int blockedTimer;
    public static int catchTimer;
    public static int catchMode;
    private static int fadeTimer;
    public static float fadeAlpha;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int stageNumber;
    private static boolean bonusAnnounced;
    public static int roundCount;
    public static int totalTime;
    public static int uiState;
    public static int unlockedLevel;
    public static int actionCount;
    private static int[] eventFlags;
    /**
     * Speed cap unit: the normalisation in state 4 never lets a ball's target speed exceed 8 *
     * SPEED_UNIT * 20.
     */
    public static final int SPEED_UNIT;
    public static int lossCount;
    public static int winCount;
    public static int scoreBonus;
    /**
     * Three ball rows: [1] is the status (0 inactive, 16 for a ball spawned by a capsule, 17 and
     * 18 treated as held), [4] and [5] the position, [6] and [7] the velocity, [9] an offset
     * clamped to the paddle width.
     * State 16 moves freely, state 17 rides row 0 at a saved offset and state 18 waits beside row
     * 0 for firePressed.
     * Three ball records; slot 1 nonzero marks an active ball, and slots 4 and 5 hold its
     * position.
     */
    public static int[][] balls;
    /**
     * Capsule rows, scanned up to capsuleSlots: [1] == 1 means falling, [2] the power-up kind (21
     * is replaced by a weighted pick), [4] and [5] the centre, [14] and [15] the size.
     */
    public static int[][] capsules;
    private static boolean stateJustEntered;
    /**
     * Previous frame's state, so event 40 is queued only once for each change.
     */
    private static int previousState;
    public static int stateDuration;
    /**
     * Counts up to stateDuration and is clamped there, so several states treat an exact match as
     * finished.
     */
    public static int stateTimer;
    /**
     * State and duration entered when state 11 expires; afterwards they fall back to state 4 with
     * duration 0.
     */
    private static int nextState;
    private static int nextStateDuration;
    /**
     * Multiplied by baseBallSpeed to give the target ball speed; capsule kinds 0 and 1 set it, and a
     * scroll parks it at 1 while savedSpeed holds the old value.
     */
    private static int ballSpeedFactor;
    public static int baseBallSpeed;
    private static int savedSpeed;
    /**
     * dropCapsule and clearCapsules scan only the first capsuleSlots rows, while resetEntities
     * initialises maxSprites rows.
     */
    
    public static int capsuleSlots;
    public static int timeReserve;
    private static int furthestScreen;
    /**
     * Added to timeReserve on the next play frame and then cleared, so a bonus granted during a
     * screen change lands once.
     * In game mode 3 bonuses add to it and a lost round's penalty takes from it; a round is lost
     * for good when timeReserve plus this value drops to zero or below.
     */
    private static int pendingTimeBonus;
    private static int screenTimeBonus;
    /**
     * Indexed by capsule kind; on each pickup every entry grows by one and the collected kind
     * returns to 0, so an entry counts pickups since that kind was last taken.
     * Age used by storedPowerUpAt to rank the kinds; a smaller age ranks earlier.
     */
    private static int[] capsuleAges;
    /**
     * Row 0 carries the latest hit: [7] packs the brick index in the upper 16 bits and a damage
     * type in the lower 16, and [2] holds the hit y.
     */
    private static int[][] hitInfo;
    private static boolean levelComing;
    /**
     * Stored power-ups indexed by capsule kind: collecting sets a flag, and activating it in state
     * 4 clears it.
     */
    public static boolean[] storedPowerUps;
    private static boolean gunsActive;
    public static int gunCharge;
    public static int shotCount;
    /**
     * Shot rows: [0] and [1] position, [2] direction, [3] status where 1 is flying and 2 is spent;
     * shotCount is the next free row and stops at 35.
     * Slot 2 is the bullet's angle, read by bulletDx and bulletDy; resetGuns zeroes slot 3 of
     * every bullet.
     */
    public static int[][] shots;
    private static int[] shotTimers;
    private static int[] shotElapsed;
    /**
     * State of power-up 4 in row 0: [0] active, [1] beam x, [2] beam start y, [3] beam end y, [4]
     * new-target flag, [5] hitting flag, [6] remaining hold time in ms, [7] targeted brick index.
     */
    public static int[][] beamState;
    private static int beamTimeLeft;
    private static int cannonGravity;
    /**
     * State of power-up 5 in row 0: [0] active, [1] previous x, [2] current x, [3] y, [4]
     * horizontal velocity, [5] done flag, [6] hit brick index or -1.
     */
    public static int[][] cannonState;
    private static int eventActive;
    /**
     * Countdown for the running event; updateEventPhase derives eventPhase from it as 1600 minus
     * the remaining delay.
     */
    
    private static int eventDelay;
    public static int eventPhase;
    private static int freezeState;
    private static int targetBrick;
    public static int rampState;
    public static int rampTimer;
    /**
     * Positions of held balls, copied each frame while power-up 12 is stored but not yet running.
     */
    private static int[][] heldBallPositions;
    public static boolean[] ballHeld;
    private static int dropSpeed;
    /**
     * State of power-up 11 in row 0: [0] active, [1] x, [2] previous y, [3] current y, [4]
     * vertical velocity, [5] remaining lifetime in ms, [6] phase (1 moving, 3 finished), [7] hit
     * brick index or -1.
     */
    public static int[][] dropState;
    public static int splashTimer;
    public static int slowTimer;
    public static boolean blocked;
    private static boolean blinkOn;
    private static int blinkTimer;
    public static int sizeTimer;
    private static int sizeFactor;
    private static int ghostTimer;
    private static int listLength;
    public static int scrollState;
    public static int playerMode;
    public static int resultState;
    private static int savedIndex;
    private static char lastKey;
    private static int resultVariant;
    /**
     * Per-level score tick settings, all indexed by difficulty - 1, so difficulty must be at
     * least 1 while state 4 runs outside mode 2.
     */
    private static int[] tickStart;
    private static int[] tickInterval;
    private static int[] tickBonus;
    private static int[] tickLimit;
    public static final int[] LEVEL_TABLE;

    /**
     * Runs one frame of elapsedTime milliseconds. States 14 and 15 call it again with 1 ms so that
     * state 5 applies the screen change in the same frame, and the recursion ends because state 5
     * always returns after switching to state 4.
     */
    private static void updateState(int elapsedTime) {
        // True on any frame where the timer is still at zero, which lets state 7 run its one-time
        // setup only on entry.
        stateJustEntered = stateTimer == 0;
        // Clamping keeps exact equality usable: with duration 1000, timer 990 and elapsed 33 the
        // timer becomes 1000, not 1023.
        stateTimer = Math.min(stateTimer + elapsedTime, stateDuration);
        // viewX moves toward zero by elapsed ms and never crosses it: -50 with elapsed 33 becomes
        // -17, and on the next frame 0.
        if (viewX != 0) {
            if (viewX > 0) {
                viewX = Math.max(0, viewX - elapsedTime);
            } else {
                viewX = Math.min(0, viewX + elapsedTime);
            }
        }
        // Changes made inside this switch are reported on the next frame, since previousState is
        // updated before the switch runs.
        if (state != previousState) {
            queueEvent(40, state, stateDuration);
        }
        previousState = state;
        switch (state) {
            case 1:
                resetRound();
                break;
            case 2:
                break;
            case 3:
                startLevel();
                return;
            case 4: {
                // Keeps the selection inside the stored slots; with no slots the inner min yields
                // -1 and the outer max turns it into 0.
                selectedPowerUp = Math.max(0, Math.min(countStoredPowerUps() - 1, selectedPowerUp));
                messageTimer = Math.max(0, messageTimer - elapsedTime);
                // A ball with status 17 or 18 blocks activation, so a stored power-up cannot start
                // while a ball is held.
                boolean noBallHeld = true;
                for (int ball = 0; ball < 3; ball++) {
                    if (balls[ball][1] == 18 || balls[ball][1] == 17) {
                        noBallHeld = false;
                    }
                }
                // activate the selected stored power-up
                if (noBallHeld && firePressed) {
                    levelComing = true;
                    if (countStoredPowerUps() > 0) {
                        // The item kind matches both the switch cases below and the indices of
                        // storedPowerUps.
                        int item = storedPowerUpAt(selectedPowerUp);
                        // The body runs once; the break below leaves only this loop, not the
                        // surrounding switch.
                        for (int attempt = 0; attempt < 1; attempt++) {
                            if (levelComing) {
                                boolean continueLoop = true;
                                switch (item) {
                                    case 4:
                                        // Activation needs the stored flag and a beam that is not
                                        // running; beamTimeLeft then serves as the beam's remaining
                                        // lifetime, 3000 ms, counted down in the advance pass.
                                        if (storedPowerUps[4] && levelComing && beamState[0][0] == 0) {
                                            storedPowerUps[4] = false;
                                            resetGuns();
                                            beamTimeLeft = 3000;
                                            beamState[0][0] = 1;
                                            GameRenderer.shakeVal = 1200;
                                            GameRenderer.tintBoost = 1500;
                                        }
                                        break;
                                    case 5:
                                        // The shot starts at the paddle centre one cell above its
                                        // top, with previous and current x equal so the first
                                        // sweep tests a single cell and no velocity yet.
                                        if (storedPowerUps[5] && levelComing && cannonState[0][0] == 0) {
                                            storedPowerUps[5] = false;
                                            cannonState[0][0] = 1;
                                            cannonState[0][5] = 0;
                                            cannonState[0][1] = paddles[0][4] + paddles[0][14] / 2;
                                            cannonState[0][3] = paddles[0][5] - cellHeight;
                                            cannonState[0][2] = cannonState[0][1];
                                            cannonState[0][4] = 0;
                                            cannonState[0][6] = 0;
                                            continueLoop = false;
                                        }
                                        break;
                                    case 6:
                                        if (storedPowerUps[6] && levelComing) {
                                            storedPowerUps[6] = false;
                                            // The stored flag is consumed even when a wave is
                                            // already active; a new wave, the difficulty step and
                                            // achievement 6 happen only when eventActive was 0.
                                            if (eventActive == 0) {
                                                eventActive = 1;
                                                eventDelay = 1600;
                                                eventPhase = 0;
                                                shockWaves++;
                                                checkAchievementAndNotify(6);
                                            }
                                        }
                                        break;
                                    case 11:
                                        // Launches from the paddle centre one cell above its top
                                        // with dropSpeed as initial vertical velocity, a 3000 ms
                                        // lifetime and phase 1; [7] is reset to 0 until a hit
                                        // replaces it.
                                        if (storedPowerUps[11] && levelComing && dropState[0][0] == 0) {
                                            storedPowerUps[11] = false;
                                            dropState[0][0] = 1;
                                            dropState[0][6] = 1;
                                            dropState[0][1] = paddles[0][4] + paddles[0][14] / 2;
                                            dropState[0][2] = paddles[0][5] - cellHeight;
                                            dropState[0][3] = dropState[0][2];
                                            dropState[0][4] = dropSpeed;
                                            dropState[0][5] = 3000;
                                            dropState[0][7] = 0;
                                            continueLoop = false;
                                        }
                                        break;
                                    case 12:
                                        // Starts a 2000 ms countdown; the advance pass moves
                                        // rampState to 2 when it runs out and the hit-test pass
                                        // then fires the effect and returns it to 0.
                                        if (storedPowerUps[12] && levelComing && rampState == 0) {
                                            storedPowerUps[12] = false;
                                            rampState = 1;
                                            rampTimer = 2000;
                                        }
                                        break;
                                    case 13:
                                        // Needs the meter fully drained (gunCharge == 0), so
                                        // shooting cannot restart until the previous run has
                                        // emptied it.
                                        if (storedPowerUps[13] && levelComing && gunCharge == 0) {
                                            armGuns();
                                            gunsActive = true;
                                            storedPowerUps[13] = false;
                                        }
                                        break;
                                    case 23:
                                        // While blockedTimer stays above 100 the paddle collision
                                        // test below is skipped for every ball.
                                        if (storedPowerUps[23] && levelComing && blockedTimer <= 0) {
                                            storedPowerUps[23] = false;
                                            blockedTimer = 1000;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (!continueLoop) {
                                    break;
                                }
                            }
                        }
                    }
                }
                // collect capsules touching the paddle
                for (int c = 0; c < capsuleSlots; c++) {
                    if (capsules[c][1] == 1) {
                        int[] paddle = paddles[0];
                        int[] capsule = capsules[c];
                        boolean touching;
                        if (paddle != null && capsule != null) {
                            int left = paddle[4];
                            int top = paddle[5];
                            int right = paddle[14] + left;
                            int bottom = paddle[15] + top;
                            int capsuleLeft = capsule[4] - capsule[14] / 2;
                            int capsuleTop = capsule[5] - capsule[15] / 2;
                            int capsuleRight = capsule[14] + capsuleLeft;
                            int capsuleBottom = capsule[15] + capsuleTop;
                            touching = capsuleLeft <= right && capsuleRight >= left
                                    && capsuleTop <= bottom && capsuleBottom >= top;
                        } else {
                            touching = false;
                        }
                        if (touching) {
                            boolean wasRandom = false;
                            // Kind 21 is swapped for a weighted pick before applying it; wasRandom
                            // keeps the sound cue of kind 21 below.
                            if (capsules[c][2] == 21) {
                                capsules[c][2] = pickCapsuleKind(false);
                                wasRandom = true;
                            }
                            int kind = capsules[c][2];
                            switch (kind) {
                                case 0:
                                    // Kinds 0 and 1 only change the base speed; the normalisation
                                    // loop later in this frame rescales every ball to it.
                                    ballSpeedFactor = 6;
                                    break;
                                case 1:
                                    ballSpeedFactor = 12;
                                    break;
                                case 2: {
                                    // The first active ball's slot is left alone (slot 0 if none
                                    // is active); each other free slot gets a new ball at the
                                    // paddle's right edge, 330 units above the paddle top.
                                    int firstBall = 0;
                                    for (int b = 0; b < 3; b++) {
                                        if (balls[b][1] != 0) {
                                            firstBall = b;
                                            break;
                                        }
                                    }
                                    int spawned = 0;
                                    for (int b = 0; b < 3; b++) {
                                        if (b != firstBall && balls[b][1] == 0) {
                                            balls[b][4] = paddles[0][4] + paddles[0][14];
                                            balls[b][5] = paddles[0][5] - 330;
                                            // Keeps the new ball at least 195 units inside both
                                            // side walls of the 20-cell field.
                                            if (balls[b][4] - 195 < 0) {
                                                System.out.println("safety check");
                                                balls[b][4] = 196;
                                            } else if (balls[b][4] + 195 >= cellSize * 20) {
                                                System.out.println("safety check");
                                                balls[b][4] = cellSize * 20 - 195 - 1;
                                            }
                                            // The angle steps by 128 for each spawned ball, so the
                                            // first gets -64 and the second 64, giving two balls
                                            // that leave in mirrored directions.
                                            int angle = -64 + (spawned << 7);
                                            int dx = cosine(angle) << 4 >> 8;
                                            int dy = -sine(angle) << 4 >> 8;
                                            balls[b][1] = 16;
                                            // Components are scaled by baseBallSpeed * ballSpeedFactor and
                                            // shifted right by 11; the speed pass later in this
                                            // frame then rescales them to the exact target speed.
                                            balls[b][6] = dx * baseBallSpeed * ballSpeedFactor >> 11;
                                            balls[b][7] = dy * baseBallSpeed * ballSpeedFactor >> 11;
                                            ballHeld[b] = false;
                                            spawned++;
                                        }
                                    }
                                    break;
                                }
                                case 3:
                                    blocked = true;
                                    break;
                                case 4:
                                    storedPowerUps[4] = true;
                                    break;
                                case 5:
                                    storedPowerUps[5] = true;
                                    break;
                                case 6:
                                    storedPowerUps[6] = true;
                                    break;
                                case 7:
                                    // Freeze starts at 1; the hit-test pass for power 7 fires once
                                    // freezeState has reached 2 and resets it to 0.
                                    freezeState = 1;
                                    break;
                                case 10:
                                    slowTimer = 5000;
                                    break;
                                case 11:
                                    storedPowerUps[11] = true;
                                    break;
                                case 12:
                                    // Only the first pickup while not stored marks a ball held,
                                    // and only the lowest-index active ball.
                                    if (!storedPowerUps[12]) {
                                        storedPowerUps[12] = true;
                                        for (int b = 0; b < 3; b++) {
                                            if (balls[b][1] != 0) {
                                                ballHeld[b] = true;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case 13:
                                    storedPowerUps[13] = true;
                                    break;
                                case 14:
                                    blinkTimer = 6000;
                                    break;
                                case 15:
                                    // Kinds 15 and 16 share sizeTimer; sizeFactor returns to 1
                                    // when the 10000 ms run out, and a later pickup of either kind
                                    // replaces the factor and restarts the time.
                                    sizeFactor = 2;
                                    sizeTimer = 10000;
                                    break;
                                case 16:
                                    sizeFactor = 4;
                                    sizeTimer = 10000;
                                    break;
                                case 17:
                                    // At most four growth steps, each adding 20% of 1380 (276):
                                    // step 1 gives width 1656, step 4 gives 2484. Paddle 0 moves
                                    // left by 138, half a step, so its centre stays put; shift is
                                    // taken from the old width, e.g. 1380 gives 420.
                                    if (paddleGrowCount < 4) {
                                        paddleGrowCount++;
                                        int shift = (2220 - paddles[0][14]) / 2;
                                        paddles[0][4] -= 138;
                                        paddles[0][14] = 1380 + paddleGrowCount * 1380 * 20 / 100;
                                        paddles[1][4] -= shift;
                                        paddles[1][14] = paddles[0][14];
                                    }
                                    break;
                                case 18: {
                                    // Shrinks both paddles to 820 and moves them right by half the
                                    // lost width, keeping their centres: width 1656 gives a shift
                                    // of 418.
                                    int shift = (paddles[0][14] - 820) / 2;
                                    paddles[0][4] += shift;
                                    paddles[0][14] = 820;
                                    paddles[1][4] += shift;
                                    paddles[1][14] = 820;
                                    for (int b = 0; b < 3; b++) {
                                        // Held balls keep their offset [9] clamped to 0..820 so
                                        // they stay on the narrower paddle.
                                        if (balls[b][1] == 17 || balls[b][1] == 18) {
                                            if (balls[b][9] < 0) {
                                                balls[b][9] = 0;
                                            }
                                            if (balls[b][9] > 820) {
                                                balls[b][9] = 820;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 19:
                                    attemptsLeft++;
                                    extraLivesCollected++;
                                    checkAchievementAndNotify(3);
                                    break;
                                case 20:
                                    ghostTimer = 10000;
                                    break;
                                case 23:
                                    storedPowerUps[23] = true;
                                    break;
                                case 24:
                                    catchTimer = 8000;
                                    catchMode = 1;
                                    break;
                                case 25:
                                    fadeTimer = 8000;
                                    break;
                                case 26:
                                    splashTimer = 15000;
                                    break;
                                default:
                                    break;
                            }
                            // capsuleAges must be longer than the largest collected kind, since it
                            // is indexed directly by kind.
                            for (int n = 0; n < capsuleAges.length; n++) {
                                capsuleAges[n]++;
                            }
                            capsuleAges[kind] = 0;
                            // Low byte 0xa marks a pickup and the kind sits above it: kind 17
                            // gives 0x110a, with the capsule's centre as arguments.
                            queueEvent(0xa | capsules[c][2] << 8, capsules[c][4], capsules[c][5]);
                            capsulesCollected++;
                            // The capsule slot is freed here, so the same capsule cannot be
                            // collected again on a later frame.
                            capsules[c][1] = 0;
                            int cue = 0;
                            if (wasRandom) {
                                kind = 21;
                            }
                            // Maps the kind to a sound cue; kinds with no entry (8, 9 and 22)
                            // leave cue at 0.
                            switch (kind) {
                                case 0:
                                    cue = 7;
                                    break;
                                case 1:
                                    cue = 8;
                                    break;
                                case 2:
                                    cue = 28;
                                    break;
                                case 3:
                                    cue = 11;
                                    break;
                                case 4:
                                    cue = 2;
                                    break;
                                case 5:
                                    cue = 6;
                                    break;
                                case 6:
                                    cue = 3;
                                    break;
                                case 7:
                                    cue = 5;
                                    break;
                                case 10:
                                    cue = 4;
                                    break;
                                case 11:
                                    cue = 9;
                                    break;
                                case 12:
                                    cue = 13;
                                    break;
                                case 13:
                                    cue = 14;
                                    break;
                                case 14:
                                    cue = 15;
                                    break;
                                case 15:
                                    cue = 16;
                                    break;
                                case 16:
                                    cue = 17;
                                    break;
                                case 17:
                                    cue = 18;
                                    break;
                                case 18:
                                    cue = 19;
                                    break;
                                case 19:
                                    cue = 21;
                                    break;
                                case 20:
                                    cue = 22;
                                    break;
                                case 21:
                                    cue = 23;
                                    break;
                                case 23:
                                    cue = 29;
                                    break;
                                case 24:
                                    cue = 30;
                                    break;
                                case 25:
                                    cue = 31;
                                    break;
                                case 26:
                                    cue = 32;
                                    break;
                                default:
                                    break;
                            }
                            showMessage(cue, true);
                        }
                    }
                }
                // Requested every frame while two or more power-ups are stored.
                if (countStoredPowerUps() >= 2) {
                    showMessage(40, true);
                }
                // Paddle hits are tested before anything moves this frame and reported as event 12
                // with the ball and paddle index; balls with status 17 are excluded.
                for (int ball = 0; ball < 3; ball++) {
                    if (balls[ball][1] != 0) {
                        for (int p = 0; p < 2; p++) {
                            if (paddles[p][1] != 0 && blockedTimer <= 100 && balls[ball][1] != 17
                                    && slideAgainstWalls(balls[ball], paddles[p], elapsedTime, false)) {
                                queueEvent(12, ball, p);
                            }
                        }
                    }
                }
                // The null-target check reports a lost ball; ballOut records whether any ball was
                // lost before movement.
                boolean ballOut = false;
                for (int ball = 0; ball < 3; ball++) {
                    if (balls[ball][1] != 0 && balls[ball][1] != 17
                            && slideAgainstWalls(balls[ball], null, elapsedTime, true)) {
                        ballOut = true;
                        handleBallContact(ball);
                    }
                }
                // Paddles move first, so balls and capsules move against this frame's paddle
                // positions.
                for (int p = 0; p < 2; p++) {
                    updateSprite(paddles[p], p, elapsedTime);
                }
                // keep every ball at the current speed, with a minimum vertical component
                for (int ball = 0; ball < 3; ball++) {
                    if (balls[ball][1] != 0) {
                        // Rescales each active ball's velocity to the target speed. Example:
                        // velocity (300, 400) has length 500; with speed 4000 each component
                        // becomes 4000 * v / 500 >> 3, giving (300, 400) again.
                        int lengthSquared = balls[ball][6] * balls[ball][6] + balls[ball][7] * balls[ball][7];
                        int length = isqrt(lengthSquared);
                        int speed;
                        // The cap limits ballSpeedFactor * baseBallSpeed to 160 * SPEED_UNIT.
                        if ((speed = ballSpeedFactor * baseBallSpeed) > 8 * SPEED_UNIT * 20) {
                            speed = 8 * SPEED_UNIT * 20;
                        }
                        // A zero velocity is left as it is, since dividing by a zero length is not
                        // possible.
                        if (length != 0) {
                            balls[ball][6] = speed * balls[ball][6] / length >> 3;
                            balls[ball][7] = speed * balls[ball][7] / length >> 3;
                        }
                        // A vertical component under 250 is raised to 250 with its sign kept, so
                        // the ball cannot settle into near-horizontal motion: -100 becomes -250,
                        // and 0 is first set to 1 and becomes 250.
                        if (Math.abs(balls[ball][7]) < 250) {
                            if (balls[ball][7] == 0) {
                                balls[ball][7] = 1;
                            }
                            balls[ball][7] = 250 * (balls[ball][7] / Math.abs(balls[ball][7]));
                        }
                    }
                }
                for (int ball = 0; ball < 3; ball++) {
                    updateSprite(balls[ball], ball, elapsedTime);
                }
                for (int c = 0; c < capsuleSlots; c++) {
                    updateSprite(capsules[c], c, elapsedTime);
                }
                // A second loss check after movement runs only when resultState is 1 and no ball
                // was lost earlier this frame.
                if (resultState == 1 && !ballOut) {
                    for (int ball = 0; ball < 3; ball++) {
                        if (balls[ball][1] != 0 && balls[ball][1] != 17
                                && slideAgainstWalls(balls[ball], null, elapsedTime, true)) {
                            handleBallContact(ball);
                        }
                    }
                }
                // This runs inside state 4, so the test only matters when a call earlier in this
                // frame has moved state to 9 or 7.
                if (state != 9 && state != 7) {
                    // hit tests of the running power-up effects
                    for (int power = 0; power < 27; power++) {
                        for (int slot = 0; slot < 1; slot++) {
                            boolean triggered = false;
                            switch (power) {
                                case 4:
                                    // The beam runs up from the paddle centre's top to y = 1 in
                                    // player mode 1, or to player 1's top otherwise.
                                    if (beamState[slot][0] == 1) {
                                        beamState[slot][1] = paddles[0][4] + (paddles[0][14] >> 1);
                                        beamState[slot][2] = paddles[0][5];
                                        if (playerMode == 1) {
                                            beamState[slot][3] = 1;
                                        } else {
                                            beamState[slot][3] = paddles[1][5];
                                        }
                                        int halfWidth = (int) (GameRenderer.arrowLength / 2.0F);
                                        int first = cellInfo[currentIndex][7];
                                        int count = cellInfo[currentIndex][1];
                                        int hitBrick = -1;
                                        int hitBottom = 0;
                                        // Only bricks of the current screen are scanned. For each
                                        // one, vertical lines spread over the view width at steps
                                        // of 4/5 of a cell are tested against the brick's bottom
                                        // edge, and the brick with the largest bottom wins, which
                                        // is the one closest to the paddle.
                                        for (int index = first; index < first + count; index++) {
                                            Object[] brick;
                                            if (isVisible(brick = cellData[index])) {
                                                int left = ((int[]) brick[0])[1];
                                                int top = ((int[]) brick[0])[2];
                                                int right = left + widthOf(brick);
                                                int bottom = top + heightOf(brick);
                                                int x = beamState[slot][1] - halfWidth;
                                                do {
                                                    if (segmentCrossesY(left, bottom, right, bottom, x,
                                                            beamState[slot][3], beamState[slot][2])
                                                            && bottom > hitBottom) {
                                                        hitBottom = bottom;
                                                        hitBrick = index;
                                                    }
                                                } while ((x += (cellSize << 2) / 5) < beamState[slot][1] + halfWidth);
                                            }
                                        }
                                        if (hitBrick != -1) {
                                            triggered = true;
                                            // Damage type 5 is packed into the low bits, with the
                                            // brick index above them.
                                            hitInfo[0][7] = hitBrick << 16 | 5;
                                            hitInfo[0][2] = hitBottom;
                                        }
                                        // On a hit the beam is shortened to the brick's bottom and
                                        // marked as hitting; without one the hitting flag is
                                        // cleared.
                                        if (triggered) {
                                            beamState[slot][3] = hitInfo[0][2];
                                            beamState[slot][5] = 1;
                                            break;
                                        }
                                        beamState[slot][5] = 0;
                                    }
                                    break;
                                case 5:
                                    // The sweep walks from the previous to the new x one cell at a
                                    // time along the shot's row. A cell packs its type in the low
                                    // 16 bits and a brick index in the high 16, and the first type
                                    // above 2 stops the shot. Example with cellSize 100 from 450
                                    // to 720: x 450, 550 and 650 are tested, and on reaching 720
                                    // the loop ends without testing it.
                                    if (cannonState[slot][0] == 1 && cannonState[slot][5] != 1) {
                                        int from = cannonState[slot][1];
                                        int to = cannonState[slot][2];
                                        int step = cellSize;
                                        int direction = to > from ? 1 : -1;
                                        int x = from;
                                        while (true) {
                                            int cell = cellAt(x / cellSize,
                                                    (cannonState[slot][3] - cellInfo[currentIndex][4]) / cellHeight);
                                            int cellType;
                                            if ((cellType = cell & 0xffff) > 2) {
                                                cannonState[slot][0] = 0;
                                                cannonState[slot][5] = 1;
                                                // Types 3 and 4 stop the shot without a brick (-1);
                                                // from type 5 on the brick index is kept for the
                                                // trigger step.
                                                cannonState[slot][6] = cellType < 5 ? -1 : cell >> 16 & 0xffff;
                                                triggered = true;
                                            } else {
                                                int next = x + direction * step;
                                                if ((x = direction == 1 ? Math.min(next, to) : Math.max(next, to)) != to) {
                                                    continue;
                                                }
                                            }
                                            // On a hit the shot's x is left at the blocking cell.
                                            if (triggered) {
                                                cannonState[slot][2] = x;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                case 7:
                                    if (freezeState == 2) {
                                        freezeState = 0;
                                        triggered = true;
                                    }
                                    break;
                                case 11: {
                                    // While the drop is not running but is stored and selected
                                    // next, its path is previewed from the paddle centre up to one
                                    // paddle height and one cell past the screen top, shortened to
                                    // the raycast's hit y.
                                    boolean inFlight = dropState[0][0] == 1;
                                    int phase = dropState[0][6];
                                    if (!inFlight && storedPowerUps[11] && storedPowerUpAt(selectedPowerUp) == 11) {
                                        dropState[slot][1] = paddles[0][4] + paddles[0][14] / 2;
                                        dropState[slot][2] = paddles[0][5] - 1;
                                        dropState[slot][3] = cellInfo[currentIndex][4] + cellHeight + paddles[0][15] + 1;
                                        if (findPath(hitInfo[0], dropState[slot][1], dropState[slot][2],
                                                dropState[slot][1], dropState[slot][3], false)) {
                                            dropState[slot][3] = hitInfo[0][2];
                                        }
                                    }
                                    // While moving, cells are scanned from one cell below the
                                    // previous y upward toward the new y, stopping at the first
                                    // type above 4; the end y itself is not tested, as in the
                                    // cannon sweep.
                                    if (phase == 1) {
                                        int startY = dropState[slot][2];
                                        int endY = dropState[slot][3];
                                        int step = -cellHeight;
                                        int y = startY + cellHeight;
                                        while (true) {
                                            int cell = findCellAt(dropState[slot][1], y - cellInfo[currentIndex][4]);
                                            int cellType;
                                            if ((cellType = cell & 0xffff) != 0 && cellType > 4) {
                                                dropState[slot][6] = 3;
                                                dropState[slot][0] = 0;
                                                dropState[slot][7] = cellType < 5 ? -1 : cell >> 16 & 0xffff;
                                                triggered = true;
                                            } else if ((y = Math.max(y + step, endY)) != endY) {
                                                continue;
                                            }
                                            if (triggered) {
                                                dropState[slot][3] = y;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 12:
                                    // Fires the ramp effect once, on the frame after its countdown
                                    // ended.
                                    if (rampState == 2) {
                                        rampState = 0;
                                        triggered = true;
                                    }
                                    break;
                                case 13:
                                    // The previous shot position is rebuilt from its per-ms
                                    // velocity, so the segment covers this frame's motion. Shots
                                    // outside the field's width or above y = 0 are spent.
                                    for (int s = 0; s < shots.length; s++) {
                                        if (shots[s][3] == 1) {
                                            int x = shots[s][0];
                                            int y = shots[s][1];
                                            int prevX = shots[s][0] - bulletDx(s) * elapsedTime;
                                            int prevY = shots[s][1] - bulletDy(s) * elapsedTime;
                                            if (x > 0 && x < 20 * cellSize && y > 0) {
                                                int first = cellInfo[currentIndex][7];
                                                int count = cellInfo[currentIndex][1];
                                                for (int index = first; index < first + count; index++) {
                                                    Object[] brick;
                                                    if (isVisible(brick = cellData[index])) {
                                                        int left = ((int[]) brick[0])[1];
                                                        int top = ((int[]) brick[0])[2];
                                                        int right = left + widthOf(brick);
                                                        int bottom = top + heightOf(brick);
                                                        // A hit is a crossing of the brick's left or right
                                                        // edge, or else of its bottom edge.
                                                        if (!segmentCrossesY(x, y, prevX, prevY, left, top, bottom)
                                                                && !segmentCrossesY(x, y, prevX, prevY, right, top, bottom)) {
                                                            // does the shot cross the brick's bottom edge?
                                                            int minY = Math.min(y, prevY);
                                                            int maxY = Math.max(y, prevY);
                                                            boolean crossesBottom = false;
                                                            if (maxY > bottom && minY < bottom && minY != maxY) {
                                                                // Interpolates where the path crosses the bottom
                                                                // edge: x 500, y 1000, previous 520, 1100 and bottom
                                                                // 1050 give crossX = 500 + 20 * 50 / 100 = 510.
                                                                int crossX = x + (prevX - x) * (bottom - y) / (prevY - y);
                                                                crossesBottom = crossX > Math.min(left, right)
                                                                        && crossX < Math.max(left, right);
                                                            }
                                                            if (!crossesBottom) {
                                                                continue;
                                                            }
                                                        }
                                                        // The shot is marked spent but the brick loop
                                                        // continues, so one shot can damage several bricks
                                                        // in the frame it hits; bricks of type 2 take no
                                                        // damage.
                                                        shots[s][3] = 2;
                                                        if (getFrame(cellData[index]) != 2) {
                                                            attackCell(5, index, 6, false);
                                                        }
                                                    }
                                                }
                                            } else {
                                                shots[s][3] = 2;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (triggered) {
                                switch (power) {
                                    // A beam on a new brick sets it as target and raises [4] so
                                    // the advance pass loads the hold time. The same brick is
                                    // damaged only once that hold time has reached 0, after which
                                    // the target is cleared.
                                    case 4: {
                                        int[] hit = hitInfo[0];
                                        boolean destroy = false;
                                        int brickIndex;
                                        if ((brickIndex = hit[7] >> 16 & 0xffff) == beamState[slot][7]) {
                                            if (beamState[slot][6] == 0) {
                                                beamState[slot][5] = 0;
                                                beamState[slot][7] = -1;
                                                destroy = true;
                                            }
                                        } else {
                                            beamState[slot][4] = 1;
                                            beamState[slot][5] = 1;
                                            beamState[slot][7] = brickIndex;
                                        }
                                        if (destroy) {
                                            attackCell(hitInfo[0][7] & 0xffff, hitInfo[0][7] >> 16 & 0xffff, 2, true);
                                        }
                                        break;
                                    }
                                    case 5: {
                                        int brickIndex;
                                        // A stopped cannon shot damages the grid cell of the brick
                                        // it hit; -1 from a non-brick block is skipped.
                                        if ((brickIndex = cannonState[slot][6]) >= 0 && brickIndex < cellData.length) {
                                            attackArea(getX(cellData[brickIndex]), getY(cellData[brickIndex]), 2, true);
                                        }
                                        break;
                                    }
                                    case 7: {
                                        Object[] target;
                                        // Every active brick of the current screen that shares the
                                        // group and type of cellData[targetBrick] is damaged.
                                        int group = getLayer(target = cellData[targetBrick]);
                                        int type = getFrame(target);
                                        int first = cellInfo[currentIndex][7];
                                        int count = cellInfo[currentIndex][1];
                                        for (int index = first; index < count + first; index++) {
                                            Object[] brick;
                                            if (isVisible(brick = cellData[index]) && getLayer(brick) == group
                                                    && getFrame(brick) == type) {
                                                attackCell(5, index, 4, false);
                                            }
                                        }
                                        break;
                                    }
                                    case 11: {
                                        int brickIndex;
                                        // Working upward from one row below the hit brick's top, a
                                        // two-cell-wide column is scanned up to just above the
                                        // screen top.
                                        if ((brickIndex = dropState[slot][7]) < cellData.length) {
                                            Object[] brick = cellData[brickIndex];
                                            int left = ((int[]) brick[0])[1];
                                            int top = ((int[]) cellData[brickIndex][0])[2];
                                            int offsetX = 0;
                                            int spanX = 2 * cellSize;
                                            int startY;
                                            // bricks above the hit one fall apart row by row
                                            for (int y = startY = top + cellHeight; y > -cellHeight; y -= cellHeight) {
                                                for (int dx = offsetX; dx < spanX; dx += cellSize) {
                                                    int cell = findCellAt(dx + left, y);
                                                    int cellType;
                                                    if ((cellType = cell & 0xffff) > 4) {
                                                        // Distance counts in steps of three rows: with
                                                        // cellHeight 50 a cell 160 above the start gives
                                                        // 160 / 150 = 1. Distance 0 is damaged now; the
                                                        // others get state 1 and a timer capped at 20, and
                                                        // the state-2 sweep at the end of this pass later
                                                        // damages them.
                                                        int distance = (startY - y) / (cellHeight * 3);
                                                        int delay = Math.min(20, distance);
                                                        int hitIndex = cell >> 16 & 0xffff;
                                                        Object[] hitBrick;
                                                        if (getFrame(hitBrick = cellData[hitIndex]) != 2) {
                                                            if (distance == 0) {
                                                                attackCell(cellType, hitIndex, 5, true);
                                                            } else {
                                                                setDirection(hitBrick, 1);
                                                                setGroup(hitBrick, delay);
                                                                cellData[hitIndex] = hitBrick;
                                                            }
                                                        } else {
                                                            // A type 2 brick sets offsetX to the span, so the
                                                            // inner loop is skipped for all later rows and the
                                                            // collapse stops there.
                                                            offsetX = spanX;
                                                        }
                                                    }
                                                }
                                            }
                                            GameRenderer.tintBoost = 500;
                                            GameRenderer.shakeVal = 500;
                                            GameRenderer.addLight(1, (int) GameRenderer.rawToUnits(dropState[0][1]), 0,
                                                    (int) GameRenderer.rawToUnits(dropState[0][3]), 1);
                                        }
                                        break;
                                    }
                                    case 12:
                                        // Every held active ball damages the cell under it with
                                        // type 4 and spawns an effect there.
                                        for (int b = 0; b < 3; b++) {
                                            if (balls[b][1] != 0 && ballHeld[b]) {
                                                attackArea(heldBallX(b) / cellSize, heldBallY(b) / cellHeight, 4, true);
                                                GameRenderer.addLight(1, (int) GameRenderer.rawToUnits(heldBallX(b)), 0,
                                                        (int) GameRenderer.rawToUnitsAlt(heldBallY(b)), 1);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // advance the running power-up effects
                    for (int power = 0; power < 27; power++) {
                        for (int slot = 0; slot < 1; slot++) {
                            switch (power) {
                                // A fresh target loads its hold time (2000 ms for type 2 bricks,
                                // 250 otherwise); later frames count it down to 0, which lets the
                                // trigger step damage the brick.
                                case 4: {
                                    if (beamState[slot][0] == 1) {
                                        int hitting = beamState[slot][5];
                                        if (hitting == 1) {
                                            if (beamState[slot][4] == 1) {
                                                Object[] brick = cellData[beamState[slot][7]];
                                                int type = getFrame(brick);
                                                beamState[slot][6] = type == 2 ? 2000 : 250;
                                            } else {
                                                beamState[slot][6] = Math.max(0, beamState[slot][6] - elapsedTime);
                                            }
                                            beamState[slot][4] = 0;
                                        }
                                        if (slot == 0) {
                                            beamTimeLeft -= elapsedTime;
                                        }
                                    }
                                    // The beam ends when its beamTimeLeft lifetime runs out; the check
                                    // also runs while inactive, which only clears an already-zero
                                    // flag.
                                    if (beamTimeLeft <= 0) {
                                        beamState[slot][0] = 0;
                                    }
                                    break;
                                }
                                // Each frame saves the old x, moves x by velocity * dt >> 10 and y
                                // by cannonGravity * dt >> 10. Velocity is pulled toward the
                                // paddle centre by the square of the offset in cells: offset 2
                                // with dt 16 gives (512 * 2 * 16) >> 10 = 16, subtracted since
                                // offset is positive.
                                case 5: {
                                    boolean inFlight = cannonState[slot][0] == 1;
                                    int done = cannonState[slot][5];
                                    if (inFlight && done == 0) {
                                        cannonState[slot][1] = cannonState[slot][2];
                                        cannonState[slot][2] += cannonState[slot][4] * elapsedTime >> 10;
                                        cannonState[slot][3] += cannonGravity * elapsedTime >> 10;
                                        int offset = (cannonState[slot][1] - (paddles[0][4] + paddles[0][14] / 2)) / cellSize;
                                        cannonState[slot][4] += (offset > 0 ? -1 : 1) * ((offset << 8) * offset * elapsedTime >> 10);
                                    }
                                    break;
                                }
                                // Runs the wave effects every play frame, whether or not a wave is
                                // active.
                                case 6:
                                    updateEventPhase(elapsedTime);
                                    break;
                                case 10:
                                    slowTimer = Math.max(0, slowTimer - elapsedTime);
                                    break;
                                // Saves the previous y, moves y by its velocity and lowers
                                // velocity by 5000 * dt >> 10 per frame (78 at dt 16). When the
                                // lifetime goes negative the phase becomes 3 and it stops.
                                case 11: {
                                    if (dropState[slot][0] == 1) {
                                        int phase = dropState[slot][6];
                                        if (phase == 1) {
                                            dropState[slot][2] = dropState[slot][3];
                                            dropState[slot][3] += dropState[slot][4] * elapsedTime >> 10;
                                            dropState[slot][4] += elapsedTime * -5000 >> 10;
                                            dropState[slot][5] -= elapsedTime;
                                            if (dropState[slot][5] < 0) {
                                                dropState[slot][6] = 3;
                                                dropState[slot][0] = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                // With no held active ball the stored flag is dropped. While
                                // stored but not started, held positions are recorded and the
                                // timer step is skipped.
                                case 12: {
                                    int previousRamp = rampState;
                                    boolean anyHeld = false;
                                    for (int b = 0; b < 3; b++) {
                                        if (balls[b][1] != 0 && ballHeld[b]) {
                                            anyHeld = true;
                                            break;
                                        }
                                    }
                                    if (!anyHeld) {
                                        storedPowerUps[12] = false;
                                    }
                                    if (storedPowerUps[12] && rampState == 0) {
                                        for (int b = 0; b < 3; b++) {
                                            if (balls[b][1] != 0 && ballHeld[b]) {
                                                heldBallPositions[b][0] = balls[b][4];
                                                heldBallPositions[b][1] = balls[b][5];
                                            }
                                        }
                                        break;
                                    }
                                    // Short-circuiting means rampTimer only counts down while
                                    // rampState is 1.
                                    if (previousRamp == 1 && (rampTimer -= elapsedTime) < 0) {
                                        rampState = 2;
                                    }
                                    break;
                                }
                                // Moves flying shots by velocity times elapsed ms. The meter grows
                                // by elapsed ms while active and shrinks otherwise, within 0..900.
                                case 13: {
                                    boolean moving = false;
                                    for (int s = 0; s < shots.length; s++) {
                                        if (shots[s][3] == 1) {
                                            shots[s][0] += bulletDx(s) * elapsedTime;
                                            shots[s][1] += bulletDy(s) * elapsedTime;
                                            moving = true;
                                        }
                                    }
                                    gunCharge = Math.max(0, Math.min(900, gunCharge + (gunsActive ? elapsedTime : -elapsedTime)));
                                    // When all 35 shots are used and none is flying the run ends
                                    // and the meter drains; shotCount is not reset here.
                                    if (!moving && shotCount == 35 && gunsActive) {
                                        gunsActive = false;
                                        break;
                                    }
                                    // With a full meter each gun fires every 60 ms, gun 1 from the
                                    // paddle's right edge and the others from its left edge, until
                                    // 35 shots are used; shots needs at least 35 rows.
                                    if (gunCharge >= 900) {
                                        for (int gun = 0; gun < shotElapsed.length; gun++) {
                                            shotElapsed[gun] += elapsedTime;
                                            shotTimers[gun] += elapsedTime;
                                            if (shotTimers[gun] >= 60) {
                                                shotTimers[gun] -= 60;
                                                if (shotCount < 35) {
                                                    shots[shotCount][3] = 1;
                                                    int x = paddles[0][4] + (gun == 1 ? paddles[0][14] : 0);
                                                    int y = paddles[0][5];
                                                    shots[shotCount][0] = x;
                                                    shots[shotCount][1] = y;
                                                    shots[shotCount][2] = gunAngle(gun);
                                                    shotCount++;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 14:
                                    // blinkOn is true only on frames that cross a 300 ms boundary:
                                    // 6000 to 5984 gives 20 versus 19, so it blinks, and it is
                                    // forced off once the timer reaches 0.
                                    blinkOn = blinkTimer / 300 != (blinkTimer - elapsedTime) / 300;
                                    if ((blinkTimer = Math.max(0, blinkTimer - elapsedTime)) == 0) {
                                        blinkOn = false;
                                    }
                                    break;
                                case 15:
                                case 16:
                                    if ((sizeTimer = Math.max(0, sizeTimer - elapsedTime)) == 0) {
                                        sizeFactor = 1;
                                    }
                                    break;
                                case 20:
                                    ghostTimer = Math.max(0, ghostTimer - elapsedTime);
                                    break;
                                case 23:
                                    blockedTimer = Math.max(0, blockedTimer - elapsedTime);
                                    break;
                                case 24:
                                    catchTimer = Math.max(0, catchTimer - elapsedTime);
                                    break;
                                case 25:
                                    fadeTimer = Math.max(0, fadeTimer - elapsedTime);
                                    // Alpha rises by one per second while fadeTimer runs and falls
                                    // afterwards, clamped to 0..1.
                                    fadeAlpha += (fadeTimer > 0 ? 1.0F : -1.0F) * elapsedTime / 1000.0F;
                                    fadeAlpha = Math.min(Math.max(0.0F, fadeAlpha), 1.0F);
                                    break;
                                case 26:
                                    splashTimer = Math.max(0, splashTimer - elapsedTime);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Bricks of the current screen in state 2 are damaged each frame; power-up 11
                    // above puts bricks in state 1 with a timer.
                    int first = cellInfo[currentIndex][7];
                    int count = cellInfo[currentIndex][1];
                    for (int index = first; index < first + count; index++) {
                        Object[] brick;
                        if (isVisible(brick = cellData[index]) && getDirection(brick) == 2) {
                            attackCell(5, index, 5, false);
                        }
                    }
                }
                // Score ticks run outside mode 2. The tick timer pauses while the ball chosen by
                // firstActiveBall has status 18, and once it reaches start + interval, score is
                // added and the timer goes back to start. Example: start 0 and interval 1000 give
                // one award per second of play.
                if (gameMode != 2) {
                    if (balls[firstActiveBall()][1] != 18) {
                        scoreTickTimer += elapsedTime;
                    }
                    if (scoreBonusTimer <= tickLimit[difficulty - 1]
                            && scoreTickTimer >= tickStart[difficulty - 1] + tickInterval[difficulty - 1]) {
                        // scoreBonusTimer grows only on award frames and returns to 0 on any frame
                        // without one.
                        scoreBonusTimer += elapsedTime;
                        addScore(scoreBonus + tickBonus[difficulty - 1]);
                        scoreTickTimer = tickStart[difficulty - 1];
                    } else {
                        scoreBonusTimer = 0;
                    }
                }
                // The pending bonus is applied with timeReserve clamped to 0..999.
                timeReserve = Math.max(0, Math.min(999, timeReserve + pendingTimeBonus));
                pendingTimeBonus = 0;
                // The countdown drops by 1 per frame, not per ms, and pauses while ball 0 has
                // status 18; in mode 3, reaching 0 queues event 33 and ends play through state 9
                // after 1000 ms.
                if (quarterSecondTick && balls[0][1] != 18) {
                    timeReserve = Math.max(0, timeReserve - 1);
                    if (gameMode == 3 && timeReserve == 0) {
                        queueEvent(33, 0, 0);
                        state = 9;
                        stateDuration = 1000;
                        stateTimer = 0;
                    }
                }
                // bonusAnnounced keeps the mode 2 result banner from repeating on later frames.
                if (gameMode == 2 && resultState == 1 && !bonusAnnounced) {
                    bonusAnnounced = true;
                    showMessage(33 + resultVariant, true);
                    messageTimer = 2500;
                    GameRenderer.showEndStatus(resultVariant);
                    GameRenderer.tintBoost = 2000;
                }
                // Finishes a screen change once the duration set by state 5 has elapsed: speed
                // parked for scrolls 1 and 2 is restored and scrollState is cleared, so this runs
                // once per change.
                if (stateDuration != 0 && stateTimer == stateDuration && scrollState != 0) {
                    if (scrollState == 1 || scrollState == 2) {
                        ballSpeedFactor = savedSpeed;
                    }
                    scrollState = 0;
                    if (resultState == 1) {
                        showMessage(33 + resultVariant, true);
                        messageTimer = 2500;
                        GameRenderer.showEndStatus(resultVariant);
                        GameRenderer.tintBoost = 2000;
                        winCount++;
                    } else if (resultState == 3) {
                        showMessage(25, true);
                        GameRenderer.showEndStatus(7);
                        lossCount++;
                    }
                    checkAchievementAndNotify(2);
                    checkAchievementAndNotify(7);
                    if (playerMode == 2) {
                        queueEvent(74, 0, 0);
                    }
                }
                return;
            }
            // Applies the pending screen change, then returns to state 4 with scrollState still
            // set so its end is handled there.
            case 5:
                switch (scrollState) {
                    case 1:
                        // Moves to the next screen, wrapping to 0 after the last; in mode 3 the
                        // first visit to a further screen adds screenTimeBonus, credited through
                        // pendingTimeBonus on the next play frame.
                        currentIndex = (currentIndex + 1) % listLength;
                        checkAchievementAndNotify(5);
                        checkAchievementAndNotify(20);
                        checkAchievementAndNotify(19);
                        if (gameMode == 3 && currentIndex > furthestScreen) {
                            furthestScreen = currentIndex;
                            pendingTimeBonus += screenTimeBonus;
                            bonusPoints += screenTimeBonus;
                            queueEvent(84, stateDuration, screenTimeBonus);
                        }
                        break;
                    case 2:
                        currentIndex = (currentIndex - 1) % listLength;
                        break;
                    case 3:
                        currentIndex = savedIndex;
                        resetEntities(true);
                        break;
                    // Saves the current screen and moves to index listLength, so screens must have
                    // a row at that index; scrollState 3 later returns to the saved one.
                    case 4:
                        savedIndex = currentIndex;
                        currentIndex = listLength;
                        resetEntities(true);
                        break;
                    default:
                        break;
                }
                selectGroup(currentIndex, scrollState == 3);
                initStage(false, resultState == 1, false);
                // During a scroll outside mode 2 the balls run at speed 1 and mode 1 records the
                // furthest level reached as elapsedDistance + currentIndex.
                if (gameMode != 2 && (scrollState == 1 || scrollState == 2)) {
                    if (gameMode == 1) {
                        int reached = elapsedDistance + currentIndex;
                        if (unlockedLevel < reached) {
                            unlockedLevel = reached;
                        }
                    }
                    savedSpeed = ballSpeedFactor;
                    ballSpeedFactor = 1;
                }
                // Places paddle 0 sixteen rows below the new screen's y offset; paddle 1 is
                // removed unless player mode is 2.
                paddles[0][5] = cellInfo[currentIndex][4] + (cellHeight << 4);
                if (playerMode != 2) {
                    paddles[1][1] = 0;
                }
                state = 4;
                // The remaining time carries over with a floor of 1, which keeps stateDuration
                // nonzero for the finish check: 1000 with 1 ms elapsed gives 999.
                stateDuration = Math.max(1, stateDuration - elapsedTime);
                stateTimer = 0;
                return;
            case 7:
                // In mode 1 on level 4 the current screen is stored on every frame of this state.
                if (gameMode == 1 && difficulty == 4) {
                    SaveData.getInstance().storeScreen(currentIndex);
                }
                // Stage setup runs only on the first frame; when the timer reaches its duration
                // the game moves to state 3.
                if (stateJustEntered) {
                    initStage(true, false, true);
                }
                if (stateTimer == stateDuration) {
                    state = 3;
                }
                return;
            case 8:
                if (gameMode == 1 && difficulty == 4) {
                    SaveData.getInstance().storeScreen(currentIndex);
                }
                // On expiry progress is saved except in mode 2. Mode 1 goes to state 1, mode 3 to
                // state 2 for 1000 ms, and other modes to state 2 with a forward scroll; every
                // path marks boardDirty and schedules a scene.
                if (stateTimer == stateDuration) {
                    if (gameMode != 2) {
                        SaveData.getInstance().save();
                        if (gameMode == 1) {
                            state = 1;
                        } else if (gameMode == 3) {
                            state = 2;
                            stateDuration = 1000;
                            stateTimer = 0;
                        } else {
                            scrollState = 1;
                            state = 2;
                            stateDuration = 1000;
                            stateTimer = 0;
                        }
                        boardDirty = true;
                    } else {
                        state = 1;
                        boardDirty = true;
                    }
                    requestSceneReset();
                }
                return;
            case 9:
                // On expiry progress is saved outside mode 2, then the game returns to state 1
                // with input locked and fadeFrames set to 5.
                if (stateTimer == stateDuration) {
                    if (gameMode != 2) {
                        SaveData.getInstance().save();
                    }
                    state = 1;
                    inputLocked = true;
                    fadeFrames = 5;
                }
                return;
            case 11:
                // Enters the queued state and duration, then resets the queue to state 4 with
                // duration 0 so a later pass without new settings returns to play.
                if (stateTimer == stateDuration) {
                    state = nextState;
                    stateDuration = nextStateDuration;
                    stateTimer = 0;
                    nextState = 4;
                    nextStateDuration = 0;
                    advanceScene();
                }
                return;
            case 12:
                // Effects keep running during this state; on expiry the wave count resets and a
                // 3300 ms wait in state 11 queues state 5 with scrollState 3 for 250 ms.
                updateEventPhase(elapsedTime);
                if (stateTimer == stateDuration) {
                    eventPhase = 0;
                    state = 11;
                    stateDuration = 3300;
                    stateTimer = 0;
                    scrollState = 3;
                    nextState = 5;
                    nextStateDuration = 250;
                    return;
                }
                return;
            case 14:
                // Waits on transitionTimer, not stateTimer. After 1000 ms the balls are placed one
                // row above the bottom of a 16-row screen moving up at ball 0's vertical speed,
                // and the forward scroll runs at once through the recursive call.
                if ((transitionTimer += elapsedTime) > 1000) {
                    clearCapsules();
                    for (int b = 0; b < 3; b++) {
                        balls[b][16] = -1;
                        balls[b][5] = (cellHeight << 4) - cellHeight;
                        balls[b][7] = -Math.abs(balls[0][7]);
                    }
                    scrollState = 1;
                    state = 5;
                    stateDuration = 1000;
                    stateTimer = 0;
                    transitionTimer = 0;
                    updateState(1);
                    return;
                }
                return;
            case 15:
                // Mirror of state 14: balls start one row down, moving downward, and the scroll
                // goes to the previous screen.
                if ((transitionTimer += elapsedTime) > 1000) {
                    for (int b = 0; b < 3; b++) {
                        balls[b][16] = -1;
                        balls[b][5] = cellHeight;
                        balls[b][7] = Math.abs(balls[0][7]);
                    }
                    clearCapsules();
                    scrollState = 2;
                    System.out.println("scrollState " + scrollState);
                    state = 5;
                    stateDuration = 1000;
                    stateTimer = 0;
                    transitionTimer = 0;
                    updateState(1);
                    return;
                }
                return;
            case 16:
                // After 1000 ms this queues scrollState 4 into state 5, which switches to the
                // extra screen on the next frame.
                if ((transitionTimer += elapsedTime) > 1000) {
                    transitionTimer = 0;
                    scrollState = 4;
                    nextState = 5;
                    state = 5;
                    nextStateDuration = 1000;
                    stateDuration = 1000;
                    stateTimer = 0;
                    showMessage(24, true);
                    return;
                }
                return;
            case 17:
                // After 1000 ms this returns through state 5 to the saved screen, with a 250 ms
                // finish.
                if ((transitionTimer += elapsedTime) > 1000) {
                    scrollState = 3;
                    state = 5;
                    stateDuration = 250;
                    stateTimer = 0;
                    transitionTimer = 0;
                    return;
                }
                return;
            default:
                return;
        }
        // Only states 1 and 2 reach the next round's set-up; every other case returns before it.
        setUpRound();
    }

    public static boolean running;
    public static int hitThreshold;
    public static int tick;
    private static int moveTicks;
    private static int idleTicks;
    public static Object[] objects;
    public static int levelIndex;
    public static int pickupCount;
    public static int shotTimer;
    private static int spinCount;
    public static float spinAngle;
    public static boolean helpShown;
    public static boolean tutorialDone;
    public static int bonusLevel;
    private static boolean warningShown;
    public static int animCounter;
    public static int menuIndex;
    public static int menuOffset;
    public static int maxLevelReached;
    public static int continueAttempts;
    public static int continueScore;
    public static final int timeUnit;
    public static final int baseSpeed;
    public static final int baseDelay;
    public static int deathCount;
    /**
     * This is compared with lastTime in type 1 messages to show the signed change since the
     * previous message.
     */
    
    public static int currentTime;
    /**
     * Ascending limits on currentTime; in game mode 1 the index of the first limit not exceeded,
     * plus one, becomes the difficulty.
     */
    private static final int[] difficultyThresholds;
    private static final int maxTimeLimit;
    /**
     * Set when a round is lost or a lone ball retreats; while set, the kind-3 slot event adds no
     * time and the level-clear bonus loses 10.
     */
    private static boolean pendingRetreat;
    /**
     * Set by endRound; while it is false, clearing a level in control mode 1 adds 15 to the time
     * limit.
     */
    private static boolean wasHit;
    private static final int[][] brickPoints;
    public static int[][] enemyRows;
    public static int roundTime;
    private static int ambientCount;
    /**
     * This holds the last random topic from 0 to 5 picked for type 1 messages.
     */
    
    private static int messageTopic;
    private static int speedLevel;
    /**
     * Layer of the last directly hit cell, or -1 after a lost round, so the next hit always
     * restarts the combo.
     */
    private static int lastHitLayer;
    private static int stepCount;
    private static int comboTimeBonus;
    private static int comboBonusThreshold;
    public static int clearTimeBonus;
    public static int rewardB;
    private static int rewardC;
    private static int penalty;
    private static int bonusPoints;
    /**
     * Power-up kinds counted by countStoredPowerUps, each checked against storedPowerUps.
     */
    public static final int[] storablePowerUps;
    public static int waveIndex;
    private static int waveTimer;
    public static int[][] effectRows;
    public static boolean specialActive;
    private static boolean specialDone;
    private static int specialTimer;
    private static int multiplierTimer;
    /**
     * Multiplier applied to every score from attackCell; reset to 1 each round.
     */
    public static int bonusCount2;
    private static Vector pendingEvents;
    public static final int[] rewardValues;
    public static final int[][] skyGradients;
    private static Sprite sprite;

    /**
     * Resets a round. Game mode 1 first derives its difficulty from currentTime, and the round
     * length comes from the mode and difficulty. Every per-round counter, shot list, pickup list,
     * effect list and entity list is then cleared, and the difficulty-dependent timeReserve, boss
     * and reward values are loaded. In game mode 1 difficulty must already be set before the
     * seconds switch reads it, so that order matters.
     */
    private static void resetRound(){
        // Game modes 1 and 2 use speed 1 and modes 3 and 4 use speed 2; any other mode keeps the
        // previous speedLevel.
        switch (gameMode) {
            case 1:
                speedLevel = 1;
                break;
            case 2:
                speedLevel = 1;
                break;
            case 3:
                speedLevel = 2;
                break;
            case 4:
                speedLevel = 2;
                break;
            default:
                break;
        }
        if (gameMode == 1) {
            // difficulty follows the first threshold the current time does not exceed
            int tier;
            // Example: if currentTime exceeds the first two thresholds but not the third, tier
            // ends at 2 and difficulty becomes 3; past every threshold it is capped at 4.
            for (tier = 0; tier < difficultyThresholds.length && currentTime > difficultyThresholds[tier]; tier++) {}
            difficulty = Math.min(tier + 1, 4);
            if (maxLevelReached < 0) {
                maxLevelReached = 0;
            }
        }
        // Game mode 2 always gets 15 seconds. A mode outside 1 to 4 gets 0, which gives a round
        // time of zero.
        int seconds = 0;
        if (gameMode == 2) {
            seconds = 15;
        } else {
            switch (gameMode) {
                case 1:
                    if (difficulty == 1) {
                        seconds = 12;
                        break;
                    }
                    if (difficulty == 2) {
                        seconds = 13;
                        break;
                    }
                    if (difficulty == 3) {
                        seconds = 14;
                        break;
                    }
                    seconds = 16;
                    break;
                case 3:
                    if (difficulty == 1) {
                        seconds = 13;
                        break;
                    }
                    if (difficulty == 2) {
                        seconds = 14;
                        break;
                    }
                    if (difficulty == 3) {
                        seconds = 15;
                        break;
                    }
                    seconds = 15;
                    break;
                case 4:
                    if (difficulty == 1) {
                        seconds = 15;
                        break;
                    }
                    if (difficulty == 2) {
                        seconds = 15;
                        break;
                    }
                    if (difficulty == 3) {
                        seconds = 15;
                        break;
                    }
                    seconds = 17;
                    break;
                default:
                    break;
            }
        }
        // The round time is the seconds value scaled by timeUnit; for example, 13 seconds with a
        // timeUnit of 1000 gives 13000.
        roundTime = seconds * timeUnit;
        clearBeamState();
        clearCannonState();
        waveIndex = 0;
        waveTimer = 0;
        clearDropState();
        specialActive = false;
        specialDone = false;
        specialTimer = 0;
        clearStoredPowerUps();
        splashTimer = 0;
        catchTimer = 0;
        shotTimer = 0;
        spinCount = 0;
        spinAngle = 0.0F;
        shotCount = 0;
        resetGuns();
        clearCapsules();
        bonusCount2 = 1;
        multiplierTimer = 0;
        resetEvent();
        moveTicks = 0;
        idleTicks = 0;
        warningShown = false;
        resetEntities(true);
        pendingEvents.removeAllElements();
        // Game mode 2 keeps the display manager's layout across rounds, while every other mode
        // clears it here.
        if (gameMode != 2) {
            DisplayManager.getInstance().reset();
        }
        nextState = 4;
        nextStateDuration = 0;
        scrollState = 0;
        // A difficulty outside 1 to 4 leaves the previous timeReserve, boss and reward values
        // unchanged.
        switch (difficulty) {
            case 1:
                timeReserve = 400;
                comboTimeBonus = 4;
                comboBonusThreshold = 3;
                clearTimeBonus = 40;
                rewardB = 100;
                penalty = 60;
                rewardC = 40;
                break;
            case 2:
                timeReserve = 400;
                comboTimeBonus = 4;
                comboBonusThreshold = 3;
                clearTimeBonus = 40;
                rewardB = 100;
                penalty = 60;
                rewardC = 40;
                break;
            case 3:
                timeReserve = 560;
                comboTimeBonus = 4;
                comboBonusThreshold = 3;
                clearTimeBonus = 60;
                rewardB = 140;
                penalty = 80;
                rewardC = 40;
                break;
            case 4:
                timeReserve = 600;
                comboTimeBonus = 4;
                comboBonusThreshold = 3;
                clearTimeBonus = 60;
                rewardB = 140;
                penalty = 100;
                rewardC = 40;
                break;
            default:
                break;
        }
        bonusPoints = 0;
    }

    public static final void requestSceneReset() {
        pendingScene = 1;
    }

    /**
     * Only game mode 1 keeps a time limit; the new value is clamped into 0 to maxTimeLimit, so a
     * large penalty stops at 0.
     */
    private static final void setTimeLimit(int time){
        if (gameMode == 1){
            currentTime = Math.max(0, Math.min(maxTimeLimit, time));
        }
    }

    /**
     * Builds the playfield for a new round and enters state 3. Every mode except game mode 2 first
     * gets lanes placed by the display manager and a random wave. The wave's size grows with
     * difficulty, and the tileset row is chosen from the level index.
     */
    private static void setUpRound(){
        inputLocked = false;
        boardDirty = false;
        flagFired = false;
        stepCount = 0;
        ambientCount = 0;
        if (gameMode != 2) {
            int needItem = 0;
            int laneCount;
            // Modes 3 and 4 get five lanes with no item row; every other mode gets four lanes, and
            // items are laid out first.
            if ((needItem = (gameMode != 4 && gameMode != 3) ? 1 : 0) != 0){
                laneCount = 4;
            } else {
                laneCount = 5;
            }
            int spawnX = 0;
            if(needItem != 0){
                // setupLayout returns the x position where lane placement starts; without items,
                // placement starts at 0.
                spawnX = setupLayout(4, messageTopic);
            }
            int mode = DisplayManager.getInstance().getStyle();
            // One random lane among the four gets the friend flag; in modes 3 and 4 the value -1
            // matches no lane.
            int friendLane = (gameMode != 3 && gameMode != 4) ? Math.abs(rng.nextInt()) % laneCount : -1;
            for (int lane = 0; lane < laneCount; lane++){
                // Each placeLane call returns the width it used, so lanes sit side by side from
                // left to right.
                spawnX += DisplayManager.getInstance().placeLane(lane, spawnX, mode, lane == friendLane);
            }
            DisplayManager.getInstance().finishLayout();
            int base = 0;
            switch (difficulty){
                case 2: base = 15;
                    break;
                case 3: base = 30;
                    break;
                case 4: base = 45;
                    break;
                default:
                    break;
            }
            // The wave's level is a difficulty base plus 0 to 14; for example, difficulty 3 gives
            // 30 to 44 and difficulty 1 gives 0 to 14.
            int waveLevel = base + Math.abs(rng.nextInt()) % 15;
            loadTiles(Device.getResource(65537), waveLevel, 5, spawnX, 3);
            // The tileset changes every five levels and wraps; for example, level 12 with three
            // rows gives 12/5 = 2, and 2 % 3 = 2.
            GameRenderer.levelIndex = levelIndex / 5 % skyGradients.length;
            listLength = 5;
            timeSinceLoss = 100000;
            pendingRetreat = false;
            wasHit = false;
        }
        if (gameMode == 1 && maxLevelReached < levelIndex){
            maxLevelReached = levelIndex;
        }
        selectGroup(0, false);
        resetEntities(true);
        queueEvent(30, 0, 0);
        state = 3;
        stateDuration = 0;
        stateTimer = 0;
    }
    
    /**
     * Restores the default selection flags, clears any queued next screen with -1, and returns the
     * flags.
     */
    public static int initSelection(){
        defaultFlags = 131112;
        nextScreen = -1;
        return defaultFlags;
    }
    
    /**
     * Unlocks the start-of-level achievements, clears pressed keys and enters play state 4 on the
     * current group. Player mode 2 also gets a reset player and an extra event 74 queued.
     */
    private static void startLevel() {
		checkAchievementAndNotify(0);
		checkAchievementAndNotify(11);
		checkAchievementAndNotify(14);
		clearKeys();
		ballSpeedFactor = 8;
		scrollState = 0;
		selectGroup(currentIndex, false);
		resetEntities(false);
		state = 4;
		stateDuration = 0;
		queueEvent(31, 0, 0);
		if (playerMode == 2) {
			resetPlayer();
			queueEvent(74, 0, 0);
		}
		updateTimer();
	}
    
    /**
     * Returns the kind with the rank-th smallest age, counting from 0, among kinds that are stored
     * and storable. Any other kind scores 1000 plus its index, so it ranks after every stored kind.
     * Each pass takes the smallest value above the previous pass's value, and on equal values the
     * later kind wins. Example: ages {5, 2, 7}, all stored, rank 1: pass 0 picks kind 1 with age 2,
     * and pass 1 picks kind 0 with age 5. If no value is left above the previous pass's value, the
     * index from that earlier pass is returned.
     */
    public static final int storedPowerUpAt(int rank){
        int prevBest = -1;
        int bestIdx = 0;
        for(int pass = 0; pass < rank + 1; pass++){
            int bestVal = 9999;
            for(int kind = 0; kind < capsuleAges.length; kind++){
                int candidate = capsuleAges[kind];
                if(!storedPowerUps[kind] || !GameRenderer.isStorable(kind)){
                    candidate = 1000 + kind;
                }
                if(candidate <= bestVal && candidate > prevBest){
                    bestVal = candidate;
                    bestIdx = kind;
                }
            }
            prevBest = bestVal;
        }
        return bestIdx;
    }
    
    /**
     * An index listed twice in storablePowerUps is counted twice.
     */
    public static final int countStoredPowerUps(){
        int total = 0;
		for (int i = 0; i < storablePowerUps.length; i++) {
			int kind = storablePowerUps[i];
            if(storedPowerUps[kind]){
                total++;
            }
		}
        return total;
    }
    
    /**
     * Carries out a scene change requested through pendingScene. With 0 it returns at once and
     * does not update the timer. With 1 in game mode 2 it reloads the best level, puts the player
     * at the device start point and copies the remaining attempts and the points into
     * continueAttempts and continueScore. Any other value is simply cleared.
     */
    private static final void advanceScene() {
		switch (pendingScene) {
		case 0:
			return;
		case 1:
			if (gameMode == 2) {
				setLevel(bestLevel);
				placePlayer(Device.getStartU(), Device.getStartV());
				continueAttempts = attemptsLeft;
				continueScore = currentScore;
				Game.resetStage();
			}
			break;
		default:
			break;
		}
		pendingScene = 0;
		updateTimer();
	}
    
    /**
     * Handles the contact of the given ball. Kinds 1 to 4 show a status and, depending on the player
     * mode, clear ball flags, move to a retreat, advance or win state, or end the round. Kinds
     * above 4 are hits on a cell, passed to attackCell, and while splashTimer runs they also hit
     * the four neighbouring cells.
     */
    private static void handleBallContact(int ball){
        int kind = 0;
        int contact = balls[ball][23];
        // low half: slot kind, high half: index of the cell it touches
        kind = contact & 0xFFFF;
        // Example: contact 0x00070005 gives kind 5 and affected cell 7.
        int affected = (contact >> 16) & 0xFFFF;
        boolean isWon = false;
        // States 14 to 17 are transitions already under way, so further slot events are ignored
        // until the state changes.
        if(state == 14 || state == 15 || state == 16 || state == 17){
            return;
        }
        if(kind == 3) {
		GameRenderer.triggerScore(2);
        } else if(kind == 4){
            GameRenderer.triggerScore(3);
        }else if(kind == 1){
            GameRenderer.triggerScore(0);
        }else if(kind == 2){
            GameRenderer.triggerScore(1);
        }
        if(playerMode == 2){
            if(kind == 3 || kind == 4){
                // lock means a kind-4 event on the first group. The other case is a kind-3 event
                // at or past the last group in the list.
                boolean lock = currentIndex == 0 && kind == 4;
                if(lock || (currentIndex >= (listLength - 1) && kind == 3)){
                    if(lock == true){
                        balls[ball][1] = 0;
                        isWon = true;
                        // The round ends only when all three ball flags are zero after this slot
                        // is cleared.
                        for(int i = 0; i < 3; i++){
                            if(balls[i][1] != 0){
                                isWon = false;
                            }
                        }
                    } else if((gameMode == 4 || gameMode == 3) && currentIndex == (listLength - 1)){
                        state = 11;
                        stateDuration = 3000;
                        stateTimer = 0;
                        nextState = 8;
                        nextStateDuration = 0;
                        if (gameMode == 3){
                            pendingTimeBonus = pendingTimeBonus + rewardB;
                            bonusPoints += rewardB;
                            queueEvent(83, stateDuration, pendingTimeBonus);
                        }
                    }
                } else {
                    // A kind-3 event keeps only this ball and enters state 14, adding 2 to
                    // the time limit unless a retreat was pending.
                    if(kind == 3){
                        selectedPowerUp = 0;
                        for (int i = 0; i < 3; i++){
                            if(i != ball){
                                balls[i][1] = 0;
                            }
                        }
                        if(!pendingRetreat){
                            setTimeLimit(currentTime + 2);
                        }
                        pendingRetreat = false;
                        state = 14;
                        GameRenderer.tintBoost = 1000;
                    } else {
                        int activeBalls = 0;
                        for(int i = 0; i < 3; i++){
                            if(balls[i][1] != 0){
                                activeBalls++;
                            }
                        }
                        // With more than one ball still set, this one is just dropped; the last
                        // ball instead triggers retreat state 15.
                        if(activeBalls > 1){
                            balls[ball][1] = 0;
                        } else {
                            selectedPowerUp = 0;
                            state = 15;
                            GameRenderer.tintBoost = 1000;
                            pendingRetreat = true;
                        }
                    }
                }
            }
        } else if(playerMode == 1){
            if(kind == 4){
                balls[ball][1] = 0;
                isWon = true;
                for(int i = 0; i < 3; i++){
                    if(balls[i][1] != 0){
                        isWon = false;
                    }
                }
            }
        }  
        if (isWon == true) {
			endRound();
			return;
		}
        if (kind > 4) {
            // A target whose frame is 2 after at least one kill ends the round's kill count by
            // setting it to 1000, and no attack follows.
            if (getFrame(cellData[affected]) == 2 && catchTimer > 0) {
                catchTimer = 1000;
                return;
            }
            Object[] cell = cellData[affected];
            if (splashTimer > 0) {
                int neigh;
                // While splashTimer runs, the cells just left of, right of, above and below the target's bounds
                // are also attacked when their packed neighbour value is at least 5.
                neigh = findCellAt(((int[]) cell[0])[1] - 1, ((int[]) cell[0])[2]);
                if (neigh >= 5) {
					attackCell(kind, (neigh >> 16) & 0xFFFF, 0, false);
				}
				neigh = findCellAt(((int[]) cell[0])[1] + widthOf(cell), ((int[]) cell[0])[2]);
				if (neigh >= 5) {
					attackCell(kind, (neigh >> 16) & 0xFFFF, 0, false);
				}
				neigh = findCellAt(((int[]) cell[0])[1], ((int[]) cell[0])[2] - 1);
				if (neigh >= 5) {
					attackCell(kind, (neigh >> 16) & 0xFFFF, 0, false);
				}
				neigh = findCellAt(((int[]) cell[0])[1], ((int[]) cell[0])[2] + heightOf(cell));
				if (neigh >= 5) {
					attackCell(kind, (neigh >> 16) & 0xFFFF, 0, false);
				}
            }
            attackCell(kind, affected, 0, false);
        }
    }
    
    /**
     * Ends a lost round: counts a death, breaks the combo and cuts the time limit, by more the
     * sooner it comes. In control mode 3 it only enters state 17. Otherwise game mode 3 pays the
     * penalty from pendingTimeBonus, the other modes spend an attempt, and either way it picks
     * continue state 7 or game-over state 9.
     */
    private static void endRound() {
		deathCount++;
		comboStreak = 1;
		lastHitLayer = -1;
		pendingRetreat = true;
		wasHit = true;
		int timeDelta = -2;
		// Penalty: -2 at base, -17 below 6000 and -12 below 15000; for example, timeSinceLoss 8000
		// gives -12.
		if (timeSinceLoss < 6000) {
			timeDelta -= 15;
		} else if (timeSinceLoss < 15000) {
			timeDelta -= 10;
		}
		setTimeLimit(currentTime + timeDelta);
		timeSinceLoss = 0;
		if (controlMode != 3) {
			moveTicks = 0;
			idleTicks = 0;
			if (gameMode != 2 && gameMode != 1 && gameMode != 4) {
				if (gameMode == 3) {
					pendingTimeBonus -= penalty;
					// Example: timeReserve 400, pendingTimeBonus -340 and penalty 60 give 400 - 400
					// = 0, so the game is over.
					if (Math.max(0, timeReserve + pendingTimeBonus) == 0) {
						state = 9;
						stateDuration = 550;
						stateTimer=0;
					}else {
						state = 7;
						stateDuration =1000;
						stateTimer=0;
					}
					
					queueEvent(85, stateDuration, penalty);
				}
			} else if ((attemptsLeft = Math.max(attemptsLeft - 1, 0)) <= 0) {
				state = 9;
				stateDuration = 550;
				stateTimer = 0;
			} else {
				state =7;
				stateDuration = 1000;
				stateTimer = 0;
			}
			if(gameMode == 1) {
				frameCounter = attemptsLeft;
				bonusTimer = currentScore;
				bonusCount = specialBricksBroken;
			}else if(gameMode == 2) {
				continueAttempts = attemptsLeft;
				continueScore= currentScore;
				// When attempts run out in game mode 2, one continue is spent and the saved grid
				// values become 5 and 0.
				if (attemptsLeft<= 0) {
					Game.continues--;
					continueScore = 0;
					continueAttempts = 5;
				}
			}
			for ( int i=1;i<2;i++ ) {
				paddles[i][1] =0;
			}
			for( int j=0;j<3;j++ ) {
				balls[j][1] = 0;
			}
			queueEvent(33, 0, 0);
			if (gameMode != 2 && controlMode == 0) {
				DisplayManager.getInstance().recordMiss();
			}
		}else {
			state=17;
			selectedPowerUp = 0;
			balls[0][1] = 18;
		}
	}
    
    /**
     * Scans a square of the given radius around column and row for cells of kind above 4. The
     * centre cell, or every cell in control mode 1, is attacked unless its frame is 2. Each other
     * cell is only given direction 1 and group 0.
     */
    private static void attackArea(int column, int row, int radius, boolean silent){
        for(int dy = -radius; dy <= radius; dy++){
            for(int dx = -radius; dx <= radius; dx++){
                int found = cellAt(dx + column, dy + row);
                int part;
                if((part = found & 0xFFFF) > 4){
                    int dist = Math.abs(dx) + Math.abs(dy);
                    int index = (found >> 16) & 0xFFFF;
                    Object[] cell = cellData[index];
                    boolean attackable = getFrame(cell) != 2;
                    if(dist != 0 && controlMode != 1){
                        setDirection(cell, 1);
                        setGroup(cell, 0);
                        cellData[index] = cell;
                    } else if(attackable){
                        attackCell(part, index, 1, false);
                    }
                }
            }
        }
    }
    
	public static final int heldBallX(int ball) {
		// The x position swings around the row's base x with animCounter; the sine value is
		// multiplied by 585 and shifted right 12 bits, so a sine of 2048 adds 292.
		return heldBallPositions[ball][0]
				+ (sine(animCounter >> 2)
						* 195 * 3 >> 12);
	}

	public static final int heldBallY(int ball) {
		return heldBallPositions[ball][1]
				+ (cosine(animCounter >> 2)
						* 195 * 3 >> 12);
	}
	
	/**
	 * Attacks cell cellIndex of a category above 4 and returns true only when the cell was
	 * destroyed. A visible cell with no defense left, unless its frame is 2, is destroyed; with
	 * defense left, it loses one point of defense. A true last argument destroys it whatever its
	 * defense. Destruction records the kill, updates boss bookkeeping, may drop a pickup, scores
	 * the kill with difficulty and combo, and checks whether the level or group is cleared. That
	 * check can call this method again on the remaining cells.
	 */
	private static boolean attackCell(final int category, int cellIndex, int attackType, boolean force) {
		boolean destroyed = false;
		if(category > 4) {
			int hitType = 2;
			
	        Object [] cellObj;
	       
	        if (!(isVisible(cellObj = cellData[cellIndex]))) {
	       
			}else {
				int defense = getDefense(cellObj);
				int cellKind = getFrame(cellObj);
				// When the cell's first flag is set, a direct attack on a cell whose depth reaches
				// hitThreshold treats it as frame 2, so the attack leaves it untouched.
				if ((((boolean[]) cellObj[1])[0]) && (attackType == 0)){
					cellKind = (computeDepth(cellObj) >= BattleField.hitThreshold) ? 2 : getFrame(cellObj);
				}
				if (((defense == 0) && (cellKind != 2)) || force) {
					// Only destructible cells lower the remaining counts that signal a cleared
					// group.
					if ((placedCount > 0) && (cellKind != 2)) {
						--(cellInfo[currentIndex])[2];
						--placedCount;
					}
					hideCell(cellData[cellIndex]);
					hitType = 0;
				} else if ((defense != 0) && (cellKind != 2)) {
					setDefense(cellData[cellIndex], --defense);
					hitType = 1;
				}
			}
			// 0: destroyed, 1: damaged, 2: untouched
			int frameAfterHit = getFrame(cellData[cellIndex]);
			destroyed = hitType == 0;
			if (hitType == 0) {
				final Object[] cell = cellData[cellIndex];
				if(gameMode != 2 && controlMode == 0){
					DisplayManager.getInstance().recordKill(cellInfo[currentIndex][5], getKind(cell), getFrame(cell), getX(cell), getY(cell));
				}
                queueEvent(34, cellIndex, attackType);
				if(controlMode == 1){
					// Variants 0, 2, 3, 4 and 6 only count down layer-2 enemies of frame 3, and
					// variant 6 also puts a frame-5 cell on a 15000 cooldown.
					switch (layoutType) {
					case 0:
					case 2:
					case 3:
					case 4: {
						Object [] hitCell;
						if (((getFrame(hitCell = cellData[cellIndex])) == 3) && ((getLayer(hitCell)) == 2)) {
							--targetCount;
						}
					} break;
					case 6: {
						Object [] hitCell;
						if (((getFrame(hitCell = cellData[cellIndex])) == 3) && ((getLayer(hitCell)) == 2)) {
							--targetCount;
						}
						if ((getFrame(hitCell)) == 5) {
							cooldowns[cellIndex] = 15000;
						}
					} break;
					case 1:
					case 5: {
						Object[] hitCell;
						if (((getFrame(hitCell = cellData[cellIndex])) == 3) && ((getLayer(hitCell)) == 2) && (cellIndex < firstLaneItem)) {
							--targetCount;
						}
						// Stops here when no layer-2 enemies are left, which also keeps the random
						// pick below from taking a modulo by zero.
						if (!(targetCount > 0)) {
							break;
						}
						for (int i3 = firstLaneItem; i3 < itemCount; ++i3) {
							if (cellIndex == i3) {
								// Cells from firstLaneItem on form groups of laneSize, each with one
								// actor; for example, with firstLaneItem 10 and laneSize 4, cell 17
								// belongs to group 1.
								int group = ((i3 - firstLaneItem) / laneSize);
								if (actors[group].active) {
									if ((getLayer(cellData[i3])) == 2) {
										actors[group].active = false;
										for (int i3a = 0; i3a < laneSize; ++i3a) {
											if (i3a != cellIndex) {
												int j3a = ((firstLaneItem + (group * laneSize)) + i3a);
												if (isVisible(cellData[j3a])) {
													attackCell(5, j3a, 5, true);
												}
											}
										}
									}
									// once the whole group is gone, destroy one random enemy of layer 2
									boolean groupCleared = true;
									for (int i3b = 0; i3b < laneSize; ++i3b) {
										int j3b = ((firstLaneItem + (group * laneSize)) + i3b);
										if (isVisible(cellData[j3b])) {
											groupCleared = false;
											break;
										}
									}
									if (groupCleared) {
										actors[group].active = false;
										// The random index picks the n-th visible layer-2 cell
										// before firstLaneItem, counting in order.
										int pick = (nextRandom() % targetCount);
										int seen = 0;
										for (int i3b = 0; i3b < firstLaneItem; ++i3b) {
											if((isVisible(cellData[i3b]))&&(getLayer((cellData[i3b])) == 2) && (seen++ == pick)) {
												attackCell(5, i3b, 5, true);
												break;
											}
										}
									}
								}
							}
						}
					} break;
					default:
						break;
					}
				}
				// A pickup drops with a chance of 65 in 101, and only while more than one
				// destructible cell remains in the group.
				if (((Math.abs(rng.nextInt() % 101)) < 65) && (cellInfo[currentIndex][2] > 1)) {
					dropCapsule(adjustY(currentIndex, ((int[]) cell[0])[1], true), adjustY(currentIndex, ((int[]) cell[0])[2], false), -1);
				}
				idleTicks = 0;
				int basePoints = 0;
				int frame = getFrame(cell);
				int column = 0;
				switch (difficulty) {
				case 1: column = 0; break;
				case 2: column = 1; break;
				case 3: column = 2; break;
				case 4: column = 3; break;
				}
				// Base score comes from brickPoints by cell frame and difficulty column, with
				// difficulties 1 to 4 mapped to columns 0 to 3; game mode 2 instead uses the fixed
				// points of the frame.
				int points = brickPoints[(frame)][column];
				switch (frame) {
				case 2: {
					basePoints = 1000;
					++steelBricksBroken;
					checkAchievementAndNotify(13);
				} break;
				case 3: {
					basePoints = 100;
					++plainBricksBroken;
					checkAchievementAndNotify(10);
				} break;
				case 4: {
					basePoints = 200;
					++toughBricksBroken;
					checkAchievementAndNotify(9);
				} break;
				case 5: {
					basePoints = 300;
					++armouredBricksBroken;
					checkAchievementAndNotify(12);
				} break;
				}
				if (gameMode == 2) {
					points = basePoints;
				}
				if (attackType == 0) {
					int layer;
					// A direct hit on a new layer restarts the combo at 1, unless the frame read
					// after the hit is 1. A repeat hit raises the combo, up to 20, and multiplies
					// the score; for example, a base of 50 at combo 3 gives 150.
					if ((((layer = getLayer(cell)) != lastHitLayer) && (frameAfterHit != 1))) {
						lastHitLayer = layer;
						comboStreak = 1;
					} else {
						comboStreak = Math.min(++comboStreak, 20);
						if (gameMode != 3) {
							queueEvent(35, comboStreak, cellIndex);
						}
						if ((gameMode == 3) && (comboStreak >= comboBonusThreshold)) {
							pendingTimeBonus += comboTimeBonus;
							bonusPoints += comboTimeBonus;
						}
					}
					points *= comboStreak;
				}
				if ((frame == 2) || (frame == 3)|| (frame == 4)|| (frame == 5)) {
					++specialBricksBroken;
				}
				addScore(bonusCount2 * points);
				if(gameMode != 2){
					checkAchievementAndNotify(7);
				}else{
					checkAchievementAndNotify(1);
				}
				// In every mode except 2, a frame-1 cell grants player mode 2 with a power-up. A
				// frame-6 cell hit by anything but attack type 3 leads to state 16.
				if(gameMode != 2){
					if(getFrame(cellData[cellIndex]) == 1){
						resetPlayer();
						playerMode = 2;
						showMessage(10, true);
					}else if(getFrame(cellData[cellIndex]) == 6 && attackType != 3){
	    	              state = 16;
					}
					if(controlMode == 1){
						// state is set to 11 before the remaining cells are destroyed, so those
						// recursive calls skip this clear branch.
						if (allTargetsDone() && (state != 11)) {
							int startIdx = cellInfo[currentIndex][7];
							int count = cellInfo[currentIndex][1];
							++stagesCleared;
							addScore(10000);
							state = 11;
							stateDuration = 3300;
							stateTimer = 0;
							nextState = 8;
							nextStateDuration = 1000;
							checkAchievementAndNotify(4);
							// Example: no hit taken, a retreat pending and three attempts left
							// give 15 + 10 = 25 added to the time limit.
							int bonus = 0;
							if (!wasHit) {
								bonus += 15;
							}
							if (!pendingRetreat) {
								bonus += 10;
							}
							if (attemptsLeft > 2) {
								bonus += 10;
							}
							if (attemptsLeft < 2) {
								bonus -= 20;
							}
							setTimeLimit(currentTime + bonus);
							for (int e = startIdx; e < (startIdx + count); ++e) {
								if(isVisible(cellData[e])){
									attackCell(5, e, 5, true);
								}
							}
						}
					}else if((controlMode == 3) && (placedCount == 0)) {
						addScore(7500);
						++bonusScreensCleared;
						++attemptsLeft;
						state = 12;
						stateDuration = Math.max(0, elapsedMillis);
						stateTimer = 0;
					}else if((placedCount == 0) && (frame != 2) && (state !=16)) {
						addScore(5000);
						setTimeLimit(currentTime + 4);
						state = 11;
						stateDuration = 3300;
						stateTimer = 0;
						if (scrollState != 4) {
							nextState = 4;
							nextStateDuration = 0;
						}
						if (gameMode == 3) {
							pendingTimeBonus += clearTimeBonus;
							queueEvent(83, stateDuration, clearTimeBonus);
						}
					}
				}else{
					// Game mode 2 ends the level in state 11 without extra score, once every boss
					// cell or placed cell is gone.
					boolean cleared = false;
					if(controlMode == 1){
						if (allTargetsDone() && (state != 11)) {
							int startIdx = cellInfo[currentIndex][7];
							int count = cellInfo[currentIndex][1];
							for (int e = startIdx; e < (startIdx + count); ++e) {
								if(isVisible(cellData[e])){
									attackCell(5, e, 5, true);
								}
							}
							cleared = true;
						}
					}else if (placedCount == 0) {
						cleared = true;
					}
					if (cleared) {
						state = 11;
						stateDuration = 3000;
						stateTimer = 0;
						nextState = 8;
						nextStateDuration = 1000;
					}
				}
			}else if ((hitType == 1)) {
				queueEvent(37, cellIndex, attackType);
			}
		}
		return destroyed;
	}
    public static int scaleY;
    private static int respawnTimer;
    public static float shakeLevel;
    public static int bestTicks;
    public static int scrollX;
    public static int extraLives;
    /**
     * Unit length for the collision normals passed to fillRecord and scaled in slideAgainstWalls.
     */
    
    public static final int cellScale;
    public static final int maxSprites;
    private static int maxSteerSpeed;
    private static int steerStep;
    private static int steerRate;
    private static int steerAccel;
    /**
     * Holds one row per attack and one weight column per difficulty, indexed by difficulty - 1, or
     * column 4 in gameMode 4. spawnWeightSum bounds the roll drawn against the running totals.
     * One row per entry and one column per difficulty; initSineTable sums column difficulty-1.
     */
    private static int[][] frequencies;
    
    /**
     * Sum of the frequencies column for the current difficulty, recomputed by initSineTable.
     */
    
    private static int spawnWeightSum;
    private static final int screenEdge;
    private static int bossTimer;
    private static int eventTimer;
    private static int chainTarget;
    private static int freezeTimer;
    /**
     * In pattern mode, the first aiPatternCount entries here, or the first indexCountB entries of
     * indicesB, are the pool that is drawn from.
     * Attack ids kept for object types other than 1, with aiPatternCount as the count in use.
     */
    private static int[] aiPatterns;
    private static int aiPatternCount;
    private static int[] indicesB;
    /**
     * Count and list of attack ids kept when loadTiles runs with object type 1.
     */
    
    private static int indexCountB;

    /**
     * Walks steps 0 to 26. Each step first runs the first switch, where steps 7 and 10 depend on
     * resetBonuses, and then runs the second switch only when resetCounters is set. Steps with no
     * case do nothing.
     */
    private static void initStage(boolean resetCounters, boolean resetBonuses, boolean clearPlayer) {
        if (clearPlayer) {
            BattleField.clearStoredPowerUps();
        }
        for (int step = 0; step < 27; ++step) {
            // The one-pass labelled loop lets continue pass leave the switch. Cases 0 and 17 have
            // no body and fall into the next case, so ballSpeedFactor is set twice and recenterGrids
            // runs twice.
            pass: for (int once = 0; once < 1; ++once) {
                switch (step) {
                    case 0: {
                    }
                    case 1: {
                        ballSpeedFactor = 8;
                        continue pass;
                    }
                    case 3: {
                        blocked = false;
                        continue pass;
                    }
                    case 4: {
                        BattleField.clearBeamState();
                        continue pass;
                    }
                    case 5: {
                        BattleField.clearCannonState();
                        continue pass;
                    }
                    case 6: {
                        BattleField.resetEvent();
                        continue pass;
                    }
                    case 7: {
                        if (!resetBonuses) continue pass;
                        freezeState = 0;
                        continue pass;
                    }
                    case 10: {
                        if (!resetBonuses) continue pass;
                        slowTimer = 0;
                        continue pass;
                    }
                    case 11: {
                        BattleField.clearDropState();
                        continue pass;
                    }
                    case 12: {
                        rampState = 0;
                        lastHitLayer = 0;
                        continue pass;
                    }
                    case 13: {
                        // gunsActive is read before resetGuns runs, so bossTimer is restored only
                        // when the guns were active on entry.
                        boolean gunsWereActive = gunsActive;
                        BattleField.resetGuns();
                        if (!gunsWereActive) continue pass;
                        bossTimer = 35;
                        continue pass;
                    }
                    case 14: {
                        freezeTimer = 0;
                        animating = false;
                        continue pass;
                    }
                    case 17: {
                    }
                    case 18: {
                        BattleField.recenterGrids();
                        continue pass;
                    }
                }
            }
            // Steps 7 and 10 clear freezeState and slowTimer here too, so either flag resets them.
            // Case 15 falls into 16, so the damage and rapid reset happens twice.
            for (int once = 0; once < 1; ++once) {
                if (!resetCounters) continue;
                switch (step) {
                    case 4: {
                        eventTimer = 0;
                        continue;
                    }
                    case 7: {
                        freezeState = 0;
                        continue;
                    }
                    case 10: {
                        slowTimer = 0;
                        continue;
                    }
                    case 15: {
                    }
                    case 16: {
                        sizeFactor = 1;
                        sizeTimer = 0;
                        continue;
                    }
                    case 20: {
                        ghostTimer = 0;
                        continue;
                    }
                    case 23: {
                        blockedTimer = 0;
                        continue;
                    }
                    case 24: {
                        catchTimer = 0;
                        continue;
                    }
                    case 25: {
                        fadeTimer = 0;
                        continue;
                    }
                    case 26: {
                        splashTimer = 0;
                        continue;
                    }
                }
            }
        }
        // Cleared after every step, whatever flags were passed.
        noHitTimer = 0;
    }

    /**
     * Only the state slot is zeroed, which marks the slot free for dropCapsule. Position and
     * velocity stay as they were.
     */
    private static void clearCapsules() {
        for (int slot = 0; slot < capsuleSlots; ++slot) {
            BattleField.capsules[slot][1] = 0;
        }
    }

    /**
     * Takes the first free slot. When every slot is busy, nothing fires.
     */
    private static void dropCapsule(int x, int y, int type) {
        // When type is negative, one kind is drawn for the shot.
        int kind = type >= 0 ? type : BattleField.pickCapsuleKind(true);
        // Kind 22 cancels the shot before any slot is checked.
        if (kind == 22) {
            return;
        }
        for (int slot = 0; slot < capsuleSlots; ++slot) {
            if (BattleField.capsules[slot][1] != 0) continue;
            // x is clamped to the range 330 to 20*cellSize-330; with cellSize 100 that range is
            // 330 to 1670. vy works out to 3 * cellHeight.
            BattleField.setSprite(BattleField.capsules[slot], 4098, 1, kind, Math.min(Math.max(x, 330), 20 * cellSize - 330), y, 0, 3 * cellHeight, 0, 165, 330);
            return;
        }
    }

    /**
     * The first call returns 13. The second call returns 10, but only once currentIndex is at
     * least 1. After that, attacks come from the pattern pools in gameMode 2 or controlMode 1, and
     * from the weighted table otherwise.
     */
    private static final int pickCapsuleKind(boolean fromPattern) {
        if (bonusCount2 < 2) {
            if (bonusCount2 == 0) {
                ++bonusCount2;
                return 13;
            }
            if (currentIndex >= 1) {
                ++bonusCount2;
                return 10;
            }
        }
        int choice = 0;
        // The loop repeats only for choice 21 when fromPattern is false. Pattern draws are never
        // redrawn.
        do {
            if (gameMode == 2 || controlMode == 1) {
                int[] pattern;
                int count;
                if (controlMode == 1) {
                    count = indexCountB;
                    pattern = indicesB;
                } else {
                    count = aiPatternCount;
                    pattern = aiPatterns;
                }
                if (fromPattern) {
                    // Takes the pattern entry as it stands. isCapsuleAllowed is not applied here.
                    choice = pattern[Math.abs(rng.nextInt()) % count];
                    continue;
                }
                // draw until an enabled, allowed attack other than 22 comes up
                while (!BattleField.isCapsuleAllowed(choice = Math.abs(rng.nextInt()) % enabledAttacks.length) || !enabledAttacks[choice] || choice == 22) {
                }
                continue;
            }
            int total = 0;
            // The roll falls in the range 0 to spawnWeightSum-1 and is compared against running
            // totals of the chosen column.
            int roll = Math.abs(rng.nextInt() % spawnWeightSum);
            int column = gameMode == 4 ? 4 : difficulty - 1;
            for (int i = 0; i < frequencies.length; ++i) {
                // A disallowed or zero-weight row that covers the roll is skipped, so the roll
                // goes to the next allowed row with a positive weight. For example, with weights
                // 5, 0 and 3, roll 3 and row 0 disallowed, the result is row 2. If no row matches,
                // choice keeps its earlier value, which is 0 on the first pass.
                if (roll < (total += frequencies[i][column]) && BattleField.isCapsuleAllowed(i) && frequencies[i][column] > 0) {
                    choice = i;
                    break;
                }
            }
        } while (!fromPattern && choice == 21);
        return choice;
    }

    /**
     * gameMode 3 bars attacks 15, 16, 19 and 20. controlMode 1 bars attacks 7 and 14. Everything
     * else is allowed.
     */
    private static boolean isCapsuleAllowed(int attack) {
        if (gameMode == 3 && (attack == 19 || attack == 20 || attack == 15 || attack == 16)) {
            return false;
        }
        return controlMode != 1 || attack != 14 && attack != 7;
    }

    /**
     * Restarts row 1 one cellHeight below the current stage's cellInfo slot 4. It takes row 0's x,
     * velocity, radius and size.
     */
    private static void resetPlayer() {
        BattleField.setSprite(paddles[1], 4096, 1, 0, paddles[0][4], cellInfo[currentIndex][4] + BattleField.cellHeight, paddles[0][6], 0, paddles[0][13], paddles[0][14], paddles[0][15]);
    }

    /**
     * Lays out fresh rows and sprites as resetEntities does, without touching the bullets, and
     * moves row 0 by (u, v) from its centred start.
     */
    private static void placePlayer(int u, int v) {
        resetEntities(false);
        paddles[0][4] += u;
        paddles[0][5] += v;
    }

    private static void resetEntities(boolean withBullets) {
        // Centres row 0, which is 1380 wide: with cellSize 100, x = (2000-1380)/2 = 310. Its y is
        // 16 cellHeights down and its speed is maxSteerSpeed.
        BattleField.setSprite(paddles[0], 4096, 1, 0, (BattleField.cellSize * 20 - 1380) / 2, BattleField.cellHeight << 4, BattleField.maxSteerSpeed, 0, 0, 1380, 330);
        BattleField.setSprite(paddles[1], 4096, 0, 0, paddles[0][4], BattleField.cellHeight, paddles[0][6], 0, 0, 1380, 330);
        for (int i = 0; i < 3; ++i) {
            // Only the first sprite starts in state 18, waiting. It is placed at row 0's x plus
            // half of row 0's width, a quarter cellHeight above row 0.
            BattleField.setSprite(balls[i], 4097, i == 0 ? 18 : 0, 0, paddles[0][4] + paddles[0][14] / 2, (BattleField.cellHeight << 4) - BattleField.cellHeight / 4, 0, 0, 195, 390, 390);
            ballHeld[i] = false;
        }
        // After every ballHeld entry is cleared, only the first is turned back on, and only if
        // storedPowerUps[12] is set.
        if (storedPowerUps[12]) {
            ballHeld[0] = true;
        }
        if (withBullets) {
            for (int slot = 0; slot < BattleField.maxSprites; ++slot) {
                BattleField.setSprite(capsules[slot], 4098, 0, 0, 0, 0, 0, 0, 0, 165, 330);
            }
        }
    }

    /**
     * Returns true only if exactly one ball sprite is active, exactly one visible cell of the
     * current stage does not have frame 2, and the GameRenderer true fraction exceeds the false
     * one. The stage's cells run from cellInfo slot 7 for cellInfo slot 1 entries.
     */
    public static final boolean hasLoneTarget() {
        int activeCount = 0;
        for (int i = 0; i < 3; ++i) {
            if (balls[i][1] == 0) continue;
            ++activeCount;
        }
        int index = currentIndex;
        int length = cellInfo[index][1];
        int first = cellInfo[index][7];
        int visibleCount = 0;
        for (int i = first; i < first + length; ++i) {
            Object[] cell;
            if (!BattleField.isVisible(cell = cellData[i]) || BattleField.getFrame(cell) == 2) continue;
            loneTarget = cell;
            ++visibleCount;
        }
        return visibleCount == 1 && activeCount == 1 && GameRenderer.cameraBlend(true) - GameRenderer.cameraBlend(false) > 0.0f;
    }

    /**
     * Gives a triangle wave when the cell's flag is set and a sawtooth otherwise. With
     * hitThreshold+scaleY = 10, the period is 20: phase 3 gives 3, phase 13 gives 10-3 = 7 and
     * phase 17 gives 3. The sawtooth just returns phase % 10.
     */
    public static int computeDepth(Object[] cell) {
        int phase = phaseOffset + ((int[])cell[0])[3];
        if (((boolean[])cell[1])[1]) {
            int period;
            return (period = 2 * (hitThreshold + scaleY)) / 2 - Math.abs(period / 2 - phase % period);
        }
        return phase % (hitThreshold + scaleY);
    }

    /**
     * Resets age, slots 8 and 9, and sets the contact marker to -1, meaning no contact. Slots 10
     * to 12 and 17 and above are left as they were.
     */
    private static void setSprite(int[] sprite, int type, int state, int kind, int x, int y, int vx, int vy, int radius, int width, int height) {
        sprite[0] = type;
        sprite[1] = state;
        sprite[2] = kind;
        sprite[3] = 0;
        sprite[4] = x;
        sprite[5] = y;
        sprite[6] = vx;
        sprite[7] = vy;
        sprite[9] = 0;
        sprite[8] = 0;
        sprite[13] = radius;
        sprite[14] = width;
        sprite[15] = height;
        sprite[16] = -1;
    }

    private static void updateTimer() {
        Game.midlet.restartClock();
    }

    /**
     * Moves by velocity times elapsed shifted right by 10: vx 2048 with elapsed 16 moves 32.
     * Inactive sprites skip the switch but still have their contact marker cleared at the end.
     */
    private static void updateSprite(int[] sprite, int index, int elapsed) {
        if (sprite[1] != 0) {
            switch (sprite[0]) {
                case 4096: {
                    // Saves x before it moves. State 17 balls use this as a reference when they
                    // rebound off row 0.
                    sprite[9] = sprite[4];
                    if (index != 0) {
                        sprite[4] = paddles[0][4];
                        sprite[6] = paddles[0][6];
                        break;
                    }
                    // While ghostTimer is positive, the two held keys are swapped.
                    boolean swapped = BattleField.ghostTimer > 0;
                    boolean moveLeft = swapped ? rightHeld : leftHeld;
                    boolean moveRight = swapped ? leftHeld : rightHeld;
                    switch (sprite[1]) {
                        case 1: {
                            // Reversing direction drops the speed back to steerStep and points the
                            // acceleration the new way.
                            if (moveLeft && sprite[6] > 0) {
                                steerAccel = -steerRate;
                                sprite[6] = -steerStep;
                            }
                            if (moveRight && sprite[6] < 0) {
                                steerAccel = steerRate;
                                sprite[6] = steerStep;
                            }
                            if (moveLeft || moveRight) {
                                // The sprite moves only if it is not at a wall. If it is at a
                                // wall, it still moves when no ball that would be caught there
                                // overlaps the wall strip. Row 1's upper probes count only while
                                // row 1 is in state 1.
                                int step = sprite[6] * elapsed >> 10;
                                boolean upperLeft = BattleField.anyBallAtWall(true, true, 0);
                                boolean upperRight = BattleField.anyBallAtWall(true, false, 0);
                                boolean lowerLeft = BattleField.anyBallAtWall(false, true, 0);
                                boolean lowerRight = BattleField.anyBallAtWall(false, false, 0);
                                boolean atLeftWall = BattleField.touchesWallStrip(sprite, false, step, false, true);
                                boolean atRightWall = BattleField.touchesWallStrip(sprite, false, step, false, false);
                                boolean upperActive = paddles[1][1] == 1;
                                if (sprite[6] < 0 && (!atLeftWall || !upperActive && !lowerLeft || !upperLeft && !lowerLeft) || sprite[6] > 0 && (!atRightWall || !upperActive && !lowerRight || !upperRight && !lowerRight)) {
                                    sprite[4] = sprite[4] + step;
                                    sprite[6] = sprite[6] + (steerAccel * elapsed >> 10);
                                } else if (sprite[6] < 0 && atLeftWall && (upperActive && upperLeft || lowerLeft)) {
                                    // A blocked move snaps the sprite to a fixed gap from the
                                    // wall. On the right side, with cellSize 100 and width 1380, x
                                    // becomes 2000-1380-420 = 200.
                                    sprite[4] = 420;
                                } else if (sprite[6] > 0 && atRightWall && (upperActive && upperRight || lowerRight)) {
                                    sprite[4] = 20 * cellSize - sprite[14] - 390 - 30;
                                }
                            } else {
                                // With no key held, the speed drops to steerStep and keeps its
                                // sign; a speed of zero becomes -steerStep.
                                sprite[6] = (sprite[6] > 0 ? 1 : -1) * steerStep;
                            }
                            int leftMargin = sprite[14] / 2;
                            int rightMargin = sprite[14] / 2;
                            // While any ball is waiting or riding, noHitTimer is held at 0.
                            for (int i = 0; i < 3; ++i) {
                                if (balls[i][1] != 18 && balls[i][1] != 17) continue;
                                noHitTimer = 0;
                            }
                            // Up to half of the sprite's width may leave the field on either side.
                            if (sprite[4] < -leftMargin) {
                                sprite[4] = -leftMargin;
                            } else if (sprite[4] > cellSize * 20 - rightMargin) {
                                sprite[4] = cellSize * 20 - rightMargin;
                            }
                            if (Math.abs(sprite[6]) <= maxSteerSpeed) break;
                            sprite[6] = maxSteerSpeed * (sprite[6] > 0 ? 1 : -1);
                            break;
                        }
                        case 2: {
                            // State 2 counts age past 100 and then returns to steering at base
                            // speed.
                            if (sprite[3] > 100) {
                                sprite[1] = 1;
                                sprite[6] = (sprite[6] > 0 ? 1 : -1) * steerStep;
                                break;
                            }
                            sprite[3] = sprite[3] + elapsed;
                            break;
                        }
                    }
                    break;
                }
                case 4098: {
                    if (sprite[1] == 0) break;
                    // Bullets expire once their age passes 12000.
                    if (sprite[3] > 12000) {
                        sprite[1] = 0;
                        break;
                    }
                    sprite[4] = sprite[4] + (sprite[6] * elapsed >> 10);
                    sprite[5] = sprite[5] + (sprite[7] * elapsed >> 10);
                    sprite[3] = sprite[3] + elapsed;
                    break;
                }
                case 4097: {
                    if (BattleField.hasLoneTarget()) {
                        // When hasLoneTarget holds, time is slowed: a fraction of 0.5 scales
                        // elapsed 20 down to 12.
                        elapsed = (int)(elapsed * (1.0f - GameRenderer.cameraBlend(true) * 0.8f));
                    }
                    switch (sprite[1]) {
                        case 16: {
                            if (sprite[16] != -1) {
                                // low half: contact type, high half: index of the cell that was hit
                                int contact = sprite[23];
                                int contactType = contact & 0xFFFF;
                                int cell = contact >> 16 & 0xFFFF;
                                int cellFrame = 0;
                                // A contact equal to 4096 means row 0 was hit. Cells are read only
                                // when contactType is above 4.
                                if (contact != 4096 && contactType > 4) {
                                    cellFrame = BattleField.getFrame(cellData[cell]);
                                }
                                if (contact == 4096) {
                                    if (blocked) {
                                        // A sprite below 4 cellHeights checks row 0; otherwise it
                                        // checks row 1. It attaches unless that row is in state 2.
                                        int row = balls[index][5] > cellHeight << 2 ? 0 : 1;
                                        if (paddles[row][1] != 2) {
                                            balls[index][1] = 17;
                                        }
                                    }
                                } else {
                                    int frame;
                                    // While freezeState is 1, the first qualifying cell hit becomes
                                    // chainTarget and freezeState moves to 2.
                                    if (freezeState == 1 && (frame = cell == -1 ? 0 : BattleField.getFrame(cellData[cell])) != 1 && frame != 6 && frame != 2 && contactType > 4) {
                                        chainTarget = cell;
                                        freezeState = 2;
                                    }
                                    if (cellFrame != 2 && cellFrame != 0) {
                                        noHitTimer = 0;
                                    }
                                }
                                if (contact == 4096) {
                                    // A row hit relaunches the sprite along slots 19 and 20,
                                    // scaled by baseBallSpeed times ballSpeedFactor divided by 8 and then
                                    // by cellScale. Slot 9 keeps the contact x relative to row 0's
                                    // saved x, which state 17 uses.
                                    sprite[6] = (baseBallSpeed * ballSpeedFactor * sprite[19] >> 3) / cellScale;
                                    sprite[7] = (baseBallSpeed * ballSpeedFactor * sprite[20] >> 3) / cellScale;
                                    sprite[9] = sprite[17] + sprite[21] - paddles[0][9];
                                } else if (slowTimer == 0 || contactType < 5 || cellFrame == 2) {
                                    int along = BattleField.dot(sprite[6], sprite[7], sprite[19], sprite[20]);
                                    int across = BattleField.dot(sprite[6], sprite[7], -sprite[20], sprite[19]);
                                    // Rebuilds the velocity from the two dot results. The part
                                    // along (slot 19, slot 20) comes back with its sign flipped,
                                    // the part across keeps its sign, and both are divided by
                                    // cellScale.
                                    sprite[6] = (-across * sprite[20] - along * sprite[19]) / cellScale;
                                    sprite[7] = (across * sprite[19] - along * sprite[20]) / cellScale;
                                }
                                // After any contact, the position snaps to the contact point,
                                // which is slot 17 plus 21 and slot 18 plus 22.
                                sprite[4] = sprite[17] + sprite[21];
                                sprite[5] = sprite[18] + sprite[22];
                                break;
                            }
                            int dx = sprite[6];
                            int dy = sprite[7];
                            if (eventPhase > 0) {
                                dx = 0;
                                dy = 0;
                            } else if (respawnTimer > 0) {
                                // A shift right by 2 gives quarter speed: 1000 becomes 250. It
                                // rounds toward negative infinity, so -1001 becomes -251.
                                dx >>= 2;
                                dy >>= 2;
                            }
                            sprite[4] = sprite[4] + (dx * elapsed >> 10);
                            sprite[5] = sprite[5] + (dy * elapsed >> 10);
                            break;
                        }
                        case 17: {
                            // The sprite launches when firePressed is set, or when kind is 1 for
                            // this one update.
                            if (firePressed || sprite[2] == 1) {
                                sprite[1] = 16;
                            }
                            sprite[4] = paddles[0][4] + sprite[9];
                            // The margin is 1.5 times the radius; with radius 195 that is 292.
                            int margin = sprite[13] + (sprite[13] >> 1);
                            if (sprite[4] <= margin) {
                                sprite[4] = margin;
                            }
                            if (sprite[4] >= cellSize * 20 - margin) {
                                sprite[4] = cellSize * 20 - margin;
                            }
                            // The sprite sits a quarter cellHeight above row 0's line when low, or
                            // 1.25 cellHeight below y 330 otherwise.
                            if (sprite[5] > cellHeight << 2) {
                                sprite[5] = (cellHeight << 4) - (cellHeight >> 2);
                                break;
                            }
                            sprite[5] = 330 + cellHeight + (cellHeight >> 2);
                            break;
                        }
                        case 18: {
                            if (firePressed) {
                                sprite[1] = 16;
                                // The draw gives 128 to 152, and 128 is swapped for 127 before the
                                // sine and cosine lookups.
                                int angle = Math.abs(rng.nextInt()) % 199 / 8 + 128;
                                int sin = BattleField.sine(angle == 128 ? 127 : angle) << 4 >> 8;
                                int cos = BattleField.cosine(angle == 128 ? 127 : angle) << 4 >> 8;
                                sprite[7] = -baseBallSpeed * ballSpeedFactor * sin >> 11;
                                sprite[6] = baseBallSpeed * ballSpeedFactor * cos >> 11;
                            }
                            sprite[4] = paddles[0][4] + 2 * cellSize;
                            int margin = sprite[13] + (sprite[13] >> 1);
                            if (sprite[4] <= margin) {
                                sprite[4] = margin;
                            }
                            if (sprite[4] >= cellSize * 20 - margin) {
                                sprite[4] = cellSize * 20 - margin;
                                break;
                            }
                            break;
                        }
                    }
                    // Clearing kind makes a launch request through kind 1 last only one update.
                    sprite[2] = 0;
                    break;
                }
            }
        }
        sprite[16] = -1;
    }

    /**
     * Ignores waiting and riding balls, and balls moving away from the probed row. It returns
     * true at the first ball that overlaps the wall strip.
     */
    private static boolean anyBallAtWall(boolean upper, boolean leftEdge, int offset) {
        boolean hit = false;
        for (int i = 0; i < 3; ++i) {
            boolean heading = upper && balls[i][7] < 0 || !upper && balls[i][7] > 0;
            if (balls[i][1] == 18 || balls[i][1] == 17 || !heading || !BattleField.touchesWallStrip(balls[i], true, 0, upper, leftEdge)) continue;
            hit = true;
            break;
        }
        return hit;
    }

    private static boolean touchesWallStrip(int[] sprite, boolean centered, int dx, boolean upper, boolean leftEdge) {
        // The left strip starts at -maxSteerSpeed and the right one at 20*cellSize-225. The
        // strip's y comes from row 1 for upper or row 0 otherwise, and it is screenEdge wide and
        // 330 high.
        return BattleField.rectOverlaps(sprite, centered, dx, leftEdge ? -maxSteerSpeed : 20 * cellSize - 195 - 30, upper ? paddles[1][5] : paddles[0][5], screenEdge, 330);
    }

    /**
     * centered shifts both left and top back by the radius. The comparisons are inclusive, so
     * edges that only touch still count as a hit, and a null sprite never overlaps.
     */
    private static boolean rectOverlaps(int[] sprite, boolean centered, int dx, int x, int y, int width, int height) {
        if (sprite != null) {
            int left = sprite[4] - (centered ? sprite[13] : 0) + dx;
            int top = sprite[5] - (centered ? sprite[13] : 0);
            int right = sprite[14] + left;
            int bottom = sprite[15] + top;
            return x <= right && x + width >= left && y <= bottom && y + height >= top;
        }
        return false;
    }
    public static boolean dialogOpen;
    /**
     * One flag per message index; showMessage sets it after showing, so each message appears at
     * most once.
     */
    public static boolean[] keyStates;
    public static int extraBonus;
    public static int dialogX;
    public static int dialogY;
    public static int selectedItem;
    public static int scrollParam;
    public static int ammoReserve;
    private static int[] valueTable;
    public static int rageActive;
    private static final int[] levelSteps;
    /**
     * Maps a message index to the text id that showMessage passes to Device.getText.
     */
    private static final int[] statusTable;
    /**
     * Three scratch hit records, one per probe in slideAgainstWalls; slot 0 holds the squared hit
     * distance, or -1 when the probe hit nothing.
     */
    private static int[][] probeHits;
    /**
     * Three (x, y) offset pairs, stored flat, placing each probe relative to the moving object's
     * position.
     */
    private static int[] pathOffsets;
    /**
     * Scratch crossing points: slots 0 and 1 hold a crossing with a vertical box edge, slots 2 and
     * 3 one with a horizontal edge.
     */
    private static int[] pathPoints;

    /**
     * Reads position from state[4..5], velocity from [6..7] and size from [13], and writes the
     * chosen hit to [16..23]. When other is null the probes run through the grid; otherwise they
     * run against other's box at [4..5] with size [14..15]. Returns true only when state was
     * updated.
     */
    private static boolean slideAgainstWalls(int[] state, int[] other, int elapsed, boolean keepNearer) {
        boolean changed = false;
        int bestIndex = -1;
        // With keepNearer set, the stored distance seeds the comparison, so a probe must beat the
        // hit already recorded; -1 means no hit is recorded yet.
        int bestDist = keepNearer ? state[16] : -1;
        // Velocity is scaled by elapsed in 1/1024 steps: velocity 512 with elapsed 2048 gives
        // 512*2048 >> 10 = 1024 added to the position.
        int nx = state[4] + ((state[6] * elapsed) >> 10);
        int ny = state[5] + ((state[7] * elapsed) >> 10);
        // Marks every probe record empty before probing so stale hits from earlier calls are not
        // picked.
        for (int n = 0; n < 3; n++) {
            BattleField.probeHits[n][0] = -1;
        }
        // A stationary object casts no probes; the check also keeps length nonzero for the
        // divisions that follow.
        if (state[6] != 0 || state[7] != 0) {
            int length = BattleField.isqrt((state[6] * state[6]) + (state[7] * state[7]));
            // Scales the unit direction to the object's size: velocity (3, 4) has length 5, so
            // size 10 gives (dx, dy) = (6, 8).
            int dx = (state[13] * state[6]) / length;
            int dy = (state[13] * state[7]) / length;
            if (other == null) {
                // Grid probes sit at (-dy, dx), (dx, dy) and (dy, -dx): the two sides and the
                // leading point. For (6, 8) these are (-8, 6), (6, 8) and (8, -6).
                BattleField.pathOffsets[0] = -dy;
                BattleField.pathOffsets[1] = dx;
                BattleField.pathOffsets[2] = dx;
                BattleField.pathOffsets[3] = dy;
                BattleField.pathOffsets[4] = dy;
                BattleField.pathOffsets[5] = -dx;
            } else {
                // Box probes sit half a size above and below the centre, plus one half a size to
                // the side the object moves toward in x.
                BattleField.pathOffsets[0] = 0;
                BattleField.pathOffsets[1] = -(state[13] / 2);
                BattleField.pathOffsets[2] = 0;
                BattleField.pathOffsets[3] = state[13] / 2;
                BattleField.pathOffsets[4] = ((state[6] > 0) ? 1 : -1) * (state[13] / 2);
                BattleField.pathOffsets[5] = 0;
            }
            for (int probe = 0; probe < 3; probe++) {
                boolean hit;
                if (other == null) {
                    // The grid walk only runs when start or end lies in a blocked area, because
                    // checkBlocked is true.
                    hit = BattleField.findPath(BattleField.probeHits[probe], state[4] + BattleField.pathOffsets[probe << 1], state[5] + BattleField.pathOffsets[(probe << 1) + 1], nx + BattleField.pathOffsets[probe << 1], ny + BattleField.pathOffsets[(probe << 1) + 1], true);
                } else {
                    int[] record = BattleField.probeHits[probe];
                    int startX = state[4] + BattleField.pathOffsets[probe << 1];
                    int startY = state[5] + BattleField.pathOffsets[(probe << 1) + 1];
                    int endX = nx + BattleField.pathOffsets[probe << 1];
                    int endY = ny + BattleField.pathOffsets[(probe << 1) + 1];
                    boolean touched = false;
                    int minX = Math.min(startX, endX);
                    int maxX = Math.max(startX, endX);
                    int minY = Math.min(startY, endY);
                    int maxY = Math.max(startY, endY);
                    int left = other[4];
                    int top = other[5];
                    int right = left + other[14];
                    int bottom = top + other[15];
                    // Rejects the probe early when the segment's bounding box misses other's
                    // rectangle; the bounds are inclusive.
                    if (minX <= right && maxX >= left && minY <= bottom && maxY >= top) {
                        int dirX = (endX - startX < 0) ? -1 : ((endX - startX > 0) ? 1 : 0);
                        int dirY = (endY - startY < 0) ? -1 : ((endY - startY > 0) ? 1 : 0);
                        int pointIndex = 0;
                        if (startX <= right && startX >= left && startY <= bottom && startY >= top) {
                            // Start point is already inside the box: push it out sideways.
                            if (other[6] > 0) {
                                // Shifts the start 10 past the right edge, unless the box is near
                                // the field's right side; then paddles[0] is moved left instead.
                                int push = right - startX + 10;
                                if (right < BattleField.cellSize * 20 - 390) {
                                    startX += push;
                                } else {
                                    BattleField.paddles[0][4] -= push;
                                }
                            } else {
                                int push = startX + 10 - left;
                                if (left > 390) {
                                    startX -= push;
                                } else {
                                    BattleField.paddles[0][4] += push;
                                }
                            }
                            // After a push the hit is recorded at the pushed start point, with a
                            // forced direction of (0, 1).
                            BattleField.paddles[0][3] = 0;
                            BattleField.paddles[0][1] = 2;
                            dirX = 0;
                            dirY = 1;
                            pointIndex = 0;
                            BattleField.pathPoints[0] = startX;
                            BattleField.pathPoints[1] = startY;
                            touched = true;
                        } else {
                            // Crossing with a vertical edge goes to points 0/1, with a horizontal edge to 2/3.
                            if (dirX != 0) {
                                BattleField.pathPoints[0] = ((dirX == 1) ? left : right);
                                // dirX is nonzero here, so endX differs from startX and the
                                // interpolation cannot divide by zero; the same holds for dirY
                                // below.
                                BattleField.pathPoints[1] = (endY - startY) * (BattleField.pathPoints[0] - startX) / (endX - startX) + startY;
                            }
                            if (dirY != 0) {
                                BattleField.pathPoints[3] = ((dirY == 1) ? top : bottom);
                                BattleField.pathPoints[2] = (endX - startX) * (BattleField.pathPoints[3] - startY) / (endY - startY) + startX;
                            }
                            // The vertical-edge crossing is preferred when the probe moves in x and
                            // it lies on the box; the horizontal one, when it moves in y, otherwise.
                            if (dirX != 0 && BattleField.pathPoints[0] >= left && BattleField.pathPoints[0] <= right && BattleField.pathPoints[1] >= top && BattleField.pathPoints[1] <= bottom) {
                                dirY = 0;
                                pointIndex = 0;
                                touched = true;
                            } else if (dirY != 0 && BattleField.pathPoints[2] >= left && BattleField.pathPoints[2] <= right && BattleField.pathPoints[3] >= top && BattleField.pathPoints[3] <= bottom) {
                                dirX = 0;
                                pointIndex = 2;
                                touched = true;
                            }
                        }
                        if (touched) {
                            boolean useDefaultNormal = true;
                            // For this kind the normal bends with the hit position: the angle runs
                            // from 227 at the left edge to 227 - 199 = 28 at the right edge. The
                            // vertical sign is +1 for paddles[0] and -1 for any other box.
                            if (other[0] == 4096) {
                                dirY = (other == BattleField.paddles[0]) ? 1 : -1;
                                int angle = (BattleField.pathPoints[pointIndex] - left) * -199 / other[14] + 227;
                                int normalX = (BattleField.cosine(angle == 128 ? 127 : angle) << 4) * BattleField.cellScale >> 16;
                                int normalY = (BattleField.sine(angle == 128 ? 127 : angle) << 4) * BattleField.cellScale * dirY >> 16;
                                int distX = BattleField.pathPoints[pointIndex] - startX;
                                int distY = BattleField.pathPoints[pointIndex + 1] - startY;
                                BattleField.fillRecord(record, distX * distX + distY * distY, BattleField.pathPoints[pointIndex], BattleField.pathPoints[pointIndex + 1], normalX, -normalY, -dirX, -dirY);
                                // The hit record keeps other's slot 0 in slot 7, where a grid hit
                                // would keep its packed cell code.
                                record[7] = other[0];
                                useDefaultNormal = false;
                            }
                            if (useDefaultNormal) {
                                int distX = BattleField.pathPoints[pointIndex] - startX;
                                int distY = BattleField.pathPoints[pointIndex + 1] - startY;
                                // A flat box gives an axis normal opposite to the direction of
                                // travel, scaled by cellScale.
                                BattleField.fillRecord(record, distX * distX + distY * distY, BattleField.pathPoints[pointIndex], BattleField.pathPoints[pointIndex + 1], -dirX * BattleField.cellScale, -dirY * BattleField.cellScale, -dirX, -dirY);
                                record[7] = other[0];
                            }
                        }
                    }
                    hit = touched;
                }
                // Keeps the nearest probe hit; bestDist of -1 lets the first hit win.
                if (hit && (bestDist == -1 || bestDist > BattleField.probeHits[probe][0])) {
                    bestIndex = probe;
                    bestDist = BattleField.probeHits[probe][0];
                }
            }
        }
        // Without keepNearer any hit overwrites state; with keepNearer only a nearer hit does, or
        // one where no valid distance was stored.
        if (bestIndex != -1 && (!keepNearer || state[16] < 0 || state[16] > BattleField.probeHits[bestIndex][0])) {
            state[16] = BattleField.probeHits[bestIndex][0];
            // Subtracts the probe's offset so the stored point refers to the object's own position
            // rather than the probe tip.
            state[17] = BattleField.probeHits[bestIndex][1] - BattleField.pathOffsets[bestIndex << 1];
            state[18] = BattleField.probeHits[bestIndex][2] - BattleField.pathOffsets[(bestIndex << 1) + 1];
            state[19] = BattleField.probeHits[bestIndex][3];
            state[20] = BattleField.probeHits[bestIndex][4];
            state[21] = BattleField.probeHits[bestIndex][5];
            state[22] = BattleField.probeHits[bestIndex][6];
            state[23] = BattleField.probeHits[bestIndex][7];
            changed = true;
        }
        return changed;
    }

    private static void clearCannonState() {
        // The loop bound of 1 means only record 0 is cleared.
        for (int n = 0; n < 1; ++n) {
            BattleField.cannonState[n][0] = 0;
            BattleField.cannonState[n][1] = 0;
            BattleField.cannonState[n][2] = 0;
            BattleField.cannonState[n][3] = 0;
            BattleField.cannonState[n][4] = 0;
            BattleField.cannonState[n][5] = 0;
            BattleField.cannonState[n][6] = 0;
        }
    }

    private static void clearBeamState() {
        // Resets the event timer along with beam record 0.
        BattleField.eventTimer = 0;
        for (int n = 0; n < 1; ++n) {
            BattleField.beamState[n][0] = 0;
            BattleField.beamState[n][1] = 0;
            BattleField.beamState[n][2] = 0;
            BattleField.beamState[n][3] = 0;
            BattleField.beamState[n][4] = 0;
            BattleField.beamState[n][5] = 0;
            BattleField.beamState[n][6] = 0;
            BattleField.beamState[n][7] = 0;
        }
    }

    private static void clearStoredPowerUps() {
        for (int n = 0; n < BattleField.storedPowerUps.length; ++n) {
            BattleField.storedPowerUps[n] = false;
        }
    }

    private static void clearDropState() {
        for (int n = 0; n < 1; ++n) {
            BattleField.dropState[n][0] = 0;
            BattleField.dropState[n][1] = 0;
            BattleField.dropState[n][2] = 0;
            BattleField.dropState[n][3] = 0;
            BattleField.dropState[n][4] = 0;
            BattleField.dropState[n][5] = 0;
            BattleField.dropState[n][6] = 0;
            BattleField.dropState[n][7] = 0;
        }
    }

    /**
     * Maps an effect id to a check on live state; ids with no case return false.
     */
    public static boolean isEffectActive(final int n) {
        switch (n) {
            default: {
                return false;
            }
            case 26: {
                return BattleField.splashTimer > 0;
            }
            case 3: {
                return BattleField.blocked;
            }
            case 7: {
                return BattleField.freezeState == 1;
            }
            case 10: {
                return BattleField.slowTimer > 0;
            }
            case 16: {
                // Effects 16 and 15 share sizeTimer and differ only by sizeFactor being 4 or 2.
                return BattleField.sizeFactor == 4 && BattleField.sizeTimer > 0;
            }
            case 15: {
                return BattleField.sizeFactor == 2 && BattleField.sizeTimer > 0;
            }
            case 20: {
                return BattleField.ghostTimer > 0;
            }
            case 24: {
                return BattleField.catchTimer > 0;
            }
            case 25: {
                return BattleField.fadeTimer > 0;
            }
        }
    }

    /**
     * Returns 0 both when ball 0 is active and when no ball is active, so callers cannot tell
     * these cases apart.
     */
    public static final int firstActiveBall() {
        int i = 0;
        for (int j = 0; j < 3; j++) {
            if (BattleField.balls[j][1] != 0) {
                i = j;
                break;
            }
        }
        return i;
    }

    // Octagonal approximation of the length of (dx, dy).
    public static int approxDistance(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        // 53/128 is about 0.414: for (3, 4) this gives 4 + (3*53 >> 7) = 4 + 1 = 5.
        return Math.max(absX, absY) + ((Math.min(absX, absY) * 53) >> 7);
    }

    private static void updateEventPhase(int elapsed) {
        // Counts the event down only while it is active and scrollState is 0; once the delay drops
        // below zero the event resets and the renderer timers go back to 1500 and 500.
        if (eventActive == 1 && scrollState == 0) {
            eventDelay -= elapsed;
            eventPhase = 1600 - eventDelay;
            if (eventDelay < 0) {
                resetEvent();
                GameRenderer.shakeVal = 1500;
                GameRenderer.setTintBoost(500);
                stateTimer = 0;
            }
        }
        // resetEvent zeroes eventPhase, so this block is skipped on the call that ends the event.
        if (eventPhase > 0) {
            GameRenderer.shakeVal = 500;
            GameRenderer.setTintBoost(500);
            int count = cellInfo[currentIndex][1];
            int first = cellInfo[currentIndex][7];
            for (int index = first; index < first + count; index++) {
                if (isVisible(cellData[index]) && getFrame(cellData[index]) != 2) {
                    Object[] cell = cellData[index];
                    int ball = firstActiveBall();
                    // Hits every visible cell not in frame 2 inside a growing radius around the
                    // first active ball, measured in cells. With eventPhase 200 the test is
                    // dist*60 < 180, so cells fewer than 3 cells away are attacked.
                    if ((approxDistance((balls[ball][4] - ((int[]) cell[0])[1]) / cellSize, (balls[ball][5] - ((int[]) cell[0])[2]) / cellHeight) * 60) - eventPhase + 20 < 0.0f) {
                        attackCell(5, index, 3, true);
                    }
                }
            }
        }
    }

    private static final int bulletDx(int index) {
        // Moves 10 units along the bullet's angle, with the >> 12 shift scaling the cosine value
        // down by 4096.
        return (10 * cosine(shots[index][2])) >> 12;
    }

    private static final int bulletDy(int index) {
        // Same step as bulletDx with the y component negated.
        return ((-10) * sine(shots[index][2])) >> 12;
    }

    public static int gunAngle(int index) {
        int base = index == 0 ? 128 : 64;
        // Pulses between the base size and base + 64 as sine of half the spawn frame swings; index
        // 0 uses base 128 and the others 64.
        return ((64 * Math.abs(sine(shotElapsed[index] / 2))) >> 12) + base;
    }

    /**
     * Readies the guns of power-up 13: both gun timers restart from resetGuns and a full
     * set of 35 shots is free again.
     */
    private static void armGuns() {
        resetGuns();
        shotCount = 0;
    }

    private static void resetGuns() {
        gunsActive = false;
        gunCharge = 0;
        bossTimer = 0;
        // Zeroing slot 3 of every bullet is part of ending the boss state.
        for (int i = 0; i < shots.length; i++) {
            shots[i][3] = 0;
        }
        shotElapsed[0] = 0;
        shotElapsed[1] = 0;
        shotTimers[0] = 0;
        // The second spawner starts with a 30-tick wait while the first starts at once.
        shotTimers[1] = 30;
    }

    private static void resetEvent() {
        eventPhase = 0;
        eventActive = 0;
        eventDelay = 0;
    }

    private static void recenterGrids() {
        // Narrows both grids to width 1380 and shifts them by half the lost width, keeping
        // paddles[0] centred. Width 1580 gives shift 100, so x grows by 100. paddles[1] moves
        // by the same shift, taken from paddles[0].
        int shift = (paddles[0][14] - 1380) / 2;
        paddles[0][4] = paddles[0][4] + shift;
        paddles[0][14] = 1380;
        paddles[1][4] = paddles[1][4] + shift;
        paddles[1][14] = 1380;
        paddleGrowCount = 0;
    }

    /**
     * Makes group the current one and resets every cell's direction and group. Outside game mode
     * 2, hidden frame-1 cells are counted as placed. If exactly one was placed and keepGroup is
     * false, that cell is activated and the player reset.
     */
    private static void selectGroup(int group, boolean keepGroup) {
        currentIndex = group;
        placedCount = cellInfo[currentIndex][2];
        playerMode = 1;
        // Game mode 2 with bestLevel of at least 60 forces control mode 1; otherwise the group's
        // own mode applies.
        if (gameMode != 2 || bestLevel < 60) {
            controlMode = cellInfo[currentIndex][0];
        } else {
            controlMode = 1;
        }
        // A defaultFlags of -1 leaves the current screen alone.
        if (defaultFlags != -1 && nextScreen != defaultFlags) {
            nextScreen = defaultFlags;
            Device.switchTo(nextScreen, -1);
        }
        boolean placed = false;
        boolean hasStart = false;
        int startIndex = -1;
        int first = cellInfo[currentIndex][7];
        int count = cellInfo[currentIndex][1];
        for (int index = first; index < first + count; index++) {
            Object[] cell = cellData[index];
            setDirection(cell, 0);
            setGroup(cell, 0);
            if (gameMode != 2 && getFrame(cell) == 1) {
                if (!isVisible(cell)) {
                    int[] groupInfo = cellInfo[currentIndex];
                    // Increments both the group's stored count and the working placedCount so they
                    // stay equal.
                    groupInfo[2] = groupInfo[2] + 1;
                    placedCount++;
                    showCell(cell);
                    placed = true;
                }
                hasStart = true;
                startIndex = index;
            }
            cellData[index] = cell;
        }
        // placed requires that the start cell was revealed on this call, so a group selected again
        // with the cell already visible is not auto-started.
        if (gameMode != 2 && placedCount == 1 && hasStart && placed && !keepGroup) {
            hideCell(cellData[startIndex]);
            resetPlayer();
            playerMode = 2;
            cellInfo[currentIndex][2] = 0;
            placedCount = 0;
        }
    }

    /**
     * The packed word holds, from high byte to low, the blocked rectangle's left column, top row,
     * width in columns and height in rows. For example 0x02030405 gives left 2 cells, top row 3
     * plus the group offset, width 4 and height 5. Points on or past the field edges also count as
     * blocked.
     */
    private static boolean isBlocked(int x, int y) {
        int packed = cellInfo[currentIndex][3];
        int left = ((packed >> 24) & 255) * cellSize;
        int top = cellInfo[currentIndex][4] + (((packed >> 16) & 255) * cellHeight);
        int width = ((packed >> 8) & 255) * cellSize;
        int height = (packed & 255) * cellHeight;
        if ((x >= left && x <= width + left && y >= top && y <= height + top) || x <= 0 || x >= cellSize * 20 || y - cellInfo[currentIndex][4] <= 0 || y - cellInfo[currentIndex][4] >= cellHeight * 17) {
            return true;
        }
        return false;
    }

    public static int cellAt(int col, int row) {
        // Converts a column and row to the top-left coordinate of that cell before the lookup.
        return findCellAt(cellSize * col, cellHeight * row);
    }

    public static int lowWord(int value) {
        // Extracts the part code from a findCellAt result.
        return value & 0xFFFF;
    }

    // Returns the cell index in the high word and the hit part in the low word, or an edge code 1..4.
    private static int findCellAt(int x, int y) {
        int edge = 0;
        // Edges are tested in the order above, below, left, right, so a point outside a corner
        // reports the vertical edge. A point inside the field that hits no visible cell returns 0.
        if (y < 0) {
            edge = 3;
        } else if (y > cellHeight * 17) {
            edge = 4;
        } else if (x < 0) {
            edge = 1;
        } else if (x > cellSize * 20) {
            edge = 2;
        } else {
            int first = cellInfo[currentIndex][7];
            int count = cellInfo[currentIndex][1];
            for (int index = first; index < first + count; index++) {
                Object[] cell = cellData[index];
                if (isVisible(cell)) {
                    int left = ((int[]) cell[0])[1];
                    int top = ((int[]) cell[0])[2];
                    int right = left + widthOf(cell);
                    int bottom = top + heightOf(cell);
                    if (x >= left && x < right && y >= top && y < bottom) {
                        // Part codes: kind 1 is whole (5); kind 2 is split left 6 and right 7;
                        // kind 3 is split into quadrants 8 top-left, 9 top-right, 10 bottom-left
                        // and 11 bottom-right. A cell of any other kind is passed over.
                        switch (getKind(cell)) {
                            case 1:
                                return (index << 16) | 5;
                            case 2:
                                if (x < left + cellSize) {
                                    return (index << 16) | 6;
                                }
                                return (index << 16) | 7;
                            case 3:
                                if (x < left + cellSize) {
                                    if (y < top + cellHeight) {
                                        return (index << 16) | 8;
                                    }
                                    return (index << 16) | 10;
                                }
                                if (y < top + cellHeight) {
                                    return (index << 16) | 9;
                                }
                                return (index << 16) | 11;
                        }
                    }
                }
            }
        }
        return edge;
    }

    // Walks the segment across grid lines and tests each crossed cell for a collision.
    public static boolean findPath(int[] record, int startX, int startY, int endX, int endY, boolean checkBlocked) {
        int curX = startX;
        int curY = startY;
        int rowX = startX;
        int rowY = startY;
        int colX = startX;
        int colY = startY;
        int deltaX = endX - startX;
        int deltaY = endY - startY;
        int stepX = deltaX >= 0 ? cellSize : -cellSize;
        int stepY = deltaY >= 0 ? cellHeight : -cellHeight;
        boolean hit = false;
        // With checkBlocked set the walk happens only when an endpoint lies in a blocked area;
        // otherwise the method returns false without walking.
        if (!checkBlocked || isBlocked(startX, startY) || isBlocked(endX, endY)) {
            if (deltaY != 0) {
                // Finds the first horizontal grid line in the direction of travel and the x where
                // the segment meets it; the column block does the same for vertical lines.
                rowY = snapToGrid(startY, cellHeight, deltaY > 0);
                rowX = ((endX - startX) * (rowY - startY)) / (endY - startY) + startX;
            }
            if (deltaX != 0) {
                colX = snapToGrid(startX, cellSize, deltaX > 0);
                colY = ((endY - startY) * (colX - startX)) / (endX - startX) + startY;
            }
            while (curX != endX || curY != endY) {
                int prevX = curX;
                int prevY = curY;
                boolean crossRow = false;
                boolean crossCol = false;
                // Advances to the nearer of the next row and column crossings; when they are
                // equally far, a corner, both flags are set and the column point is used.
                if (deltaX == 0 || (deltaY != 0 && Math.abs(startX - rowX) <= Math.abs(startX - colX) && Math.abs(startY - rowY) <= Math.abs(startY - colY))) {
                    curX = rowX;
                    curY = rowY;
                    crossRow = true;
                }
                if (deltaY == 0 || (deltaX != 0 && Math.abs(startX - rowX) >= Math.abs(startX - colX) && Math.abs(startY - rowY) >= Math.abs(startY - colY))) {
                    curX = colX;
                    curY = colY;
                    crossCol = true;
                }
                rowY = crossRow ? rowY + stepY : rowY;
                rowX = crossRow ? ((endX - startX) * (rowY - startY)) / (endY - startY) + startX : rowX;
                colX = crossCol ? colX + stepX : colX;
                colY = crossCol ? ((endY - startY) * (colX - startX)) / (endX - startX) + startY : colY;
                // Clamps an overshoot to the end point, which also ends the outer loop.
                if (Math.abs(curX - startX) > Math.abs(endX - startX) || Math.abs(curY - startY) > Math.abs(endY - startY)) {
                    curX = endX;
                    curY = endY;
                }
                // On a corner crossing the cell at the previous row is probed before the current one.
                int probeY = 0;
                boolean probePending;
                // On a corner crossing the cell at the previous row is probed first, then the
                // current row. Otherwise the first pass of the inner loop only sets up the probe
                // at the current row.
                if (crossRow && crossCol) {
                    probeY = prevY;
                    probePending = true;
                } else {
                    probePending = false;
                }
                while (true) {
                    if (probePending) {
                        int cell = findCellAt(curX, probeY);
                        int side = cell & 65535;
                        Object[] objArr = cellData[(cell >> 16) & 65535];
                        int cellX = ((int[]) objArr[0])[1];
                        int cellY = ((int[]) objArr[0])[2];
                        // Moves the origin to the corner of the part that was hit, so the relative
                        // coordinates below are measured from that part.
                        switch (side) {
                            case 7:
                            case 9:
                                cellX += cellSize;
                                break;
                            case 10:
                                cellY += cellHeight;
                                break;
                            case 11:
                                cellX += cellSize;
                                cellY += cellHeight;
                                break;
                            default:
                                break;
                        }
                        // Field edges always count as hits, while cell parts count only while gems
                        // is 100 or less.
                        if (side != 0 && (side <= 4 || blockedTimer <= 100)) {
                            int relToY = probeY - cellY;
                            int relToX = curX - cellX;
                            int relFromY = prevY - cellY;
                            int relFromX = prevX - cellX;
                            boolean sideHit = true;
                            switch (side) {
                                case 0:
                                    sideHit = false;
                                    break;
                                case 1:
                                    // An edge produces an axis normal pointing back into the
                                    // field, placed at the segment's previous point.
                                    fillRecord(record, 0, cellX + relFromX, cellY + relFromY, cellScale, 0, 1, 0);
                                    break;
                                case 2:
                                    fillRecord(record, 0, cellX + relFromX, cellY + relFromY, -cellScale, 0, -1, 0);
                                    break;
                                case 3:
                                    fillRecord(record, 0, cellX + relFromX, cellY + relFromY, 0, cellScale, 0, 1);
                                    break;
                                case 4:
                                    fillRecord(record, 0, cellX + relFromX, cellY + relFromY, 0, -cellScale, 0, -1);
                                    break;
                                case 5:
                                    // The four flags differ per part; the whole cell, 5, passes
                                    // all four as true.
                                    sideHit = checkBounds(record, cellX, cellY, relFromX, relFromY, relToX, relToY, true, true, true, true);
                                    break;
                                case 6:
                                    sideHit = checkBounds(record, cellX, cellY, relFromX, relFromY, relToX, relToY, true, false, true, true);
                                    break;
                                case 7:
                                    sideHit = checkBounds(record, cellX, cellY, relFromX, relFromY, relToX, relToY, false, true, true, true);
                                    break;
                                case 8:
                                    sideHit = checkBounds(record, cellX, cellY, relFromX, relFromY, relToX, relToY, true, false, true, false);
                                    break;
                                case 9:
                                    sideHit = checkBounds(record, cellX, cellY, relFromX, relFromY, relToX, relToY, false, true, true, false);
                                    break;
                                case 10:
                                    sideHit = checkBounds(record, cellX, cellY, relFromX, relFromY, relToX, relToY, true, false, false, true);
                                    break;
                                case 11:
                                    sideHit = checkBounds(record, cellX, cellY, relFromX, relFromY, relToX, relToY, false, true, false, true);
                                    break;
                                default:
                                    break;
                            }
                            hit = sideHit;
                        }
                        // On a hit the record gets the squared distance from the segment start and
                        // the packed cell code. A miss at the previous row falls through to the
                        // current row.
                        if (hit && record != null) {
                            int distX = record[1] - startX;
                            int distY = record[2] - startY;
                            record[0] = (distX * distX) + (distY * distY);
                            record[7] = cell;
                        } else if (probeY != curY) {
                            probePending = false;
                            continue;
                        }
                        if (hit) {
                            return true;
                        }
                        break;
                    }
                    probeY = curY;
                    probePending = true;
                }
            }
        }
        return false;
    }

    /**
     * Rounds to the next multiple of step in the chosen direction, leaving exact multiples
     * unchanged except 0 when rounding up. With step 16, 20 gives 32 up and 16 down, -20 gives -16
     * up and -32 down, and 0 up gives 16.
     */
    private static int snapToGrid(int value, int step, boolean up) {
        int sign = value >= 0 ? 1 : -1;
        return ((value < 0 || up) && (value >= 0 || !up)) ? ((((value - sign) / step) + sign) * step) : (value / step) * step;
    }

    private static int adjustY(int group, int y, boolean absolute) {
        // An absolute y is returned as is; otherwise the group's y offset from cellInfo is added.
        if (absolute) {
            return y;
        }
        return cellInfo[group][4] + y;
    }

    private static void showMessage(int index, boolean pauseScreen) {
        // Shows each message at most once, and only while a dialog is allowed and nothing is
        // already paused.
        if (!keyStates[index] && !paused && dialogOpen) {
            clearKeys();
            String text = Device.getText(statusTable[index]);
            paused = true;
            if (pauseScreen) {
                // When pauseScreen is set the canvas is suspended around building the dialog and
                // resumed afterwards.
                Device.releaseKeys();
            }
            gameScreen.addItem(0, 1, text, null, 0);
            int screenWidth = Device.screenWidth();
            int screenHeight = Device.screenHeight();
            int dialogWidth = (5 * screenWidth) / 6;
            int dialogHeight = (3 * screenHeight) / 5;
            // Centres a dialog 5/6 of the screen wide and 3/5 tall, storing its origin in
            // dialogX and dialogY. On 240x320 this gives 200x192 at (20, 64).
            dialogX = (screenWidth - dialogWidth) >> 1;
            dialogY = (screenHeight - dialogHeight) >> 1;
            gameScreen.setPosition(dialogWidth, dialogHeight, false);
            gameScreen.activate();
            if (pauseScreen) {
                Device.addCommand(1, 0);
            }
            keyStates[index] = true;
            Game.refresh();
        }
    }

    public static final int nextRandom() {
        // All callers draw from the one shared rng, so they advance a single sequence.
        return Math.abs(rng.nextInt());
    }

	public static int stage;
    
    /**
     * Pairs of [start, end) clock values; while the scene clock is inside a pair, updateGame
     * shakes the view.
     */
    private static int[] ranges;
    /**
     * Pairs of trigger time and status value, read two at a time through the cursor in list[7][2].
     */
    private static int[] checkpoints;
    
    /**
     * State of nextSeededRandom; every call overwrites it with the next value.
     */
    private static int randomSeed;
    /**
     * Scratch for the six interpolated camera values; it must hold at least six entries.
     */
    private static float[] cameraValues;
	
 
    /**
     * 512 fixed-point samples covering roughly one period; built once by initSineTable.
     */
    private static int[] sineTable = null;
    public static boolean ready;
    
    /**
     * Two ints per object; the even entry is the object type (0, 1 or 2) that chooses model,
     * keyframe rate and stride.
     */
    
    private static int[] layoutData;
    
    /**
     * Levels below 60 are read from the level resource into row 0 starting at cell 0 with object
     * type 0; every other level goes to setupLayout.
     */
    public static void setLevel(int level) {
        if (level < 60) {
            loadTiles(Device.getResource(65537), level, 0, 0, 0);
            return;
        }
        setupLayout(0, 6);
    }

    /**
     * The list must have at least 12 slots. In slot 7, word 0 is the scene clock, word 1 a second
     * accumulator, word 2 the checkpoint cursor and word 3 the number of entries placed so far.
     */
    public static void initSceneSlots(Object[] list) {
        list[0] = new float[7];
        list[7] = new int[4];
        list[11] = new boolean[1];
        
        ((int[]) list[7])[2] = 0;
        
        list[2] = new float[] {
                2.9f, 3.4f, 10887.996f, 486.42352f, -5099.3315f, 0.3f, 12.85f, 13.45f, -997.2001f,
                5117.213f, 40.731f, 0.3f, 13.0f, 13.65f, 3997.2002f, 5117.213f, 3040.731f, 0.1f
         };
        
        // Room for 80 entries of x, y, z and a slot-4 value, filled in order by updateGame.
        list[10] = new float[80][4];
        list[4] = new float[2];
        
        ((boolean[]) list[11])[0] = true;
      
    }

    // linear congruential step
    public static final int nextSeededRandom() {
        // The multiplier and increment are the same constant, and the product wraps on overflow,
        // so results can be negative; seed 0 gives -1644122275.
        return randomSeed = -1644122275 * randomSeed - 1644122275;
    }


    /**
     * A null array is ignored; otherwise it needs at least eight ints, and the last word is always
     * set to -1.
     */
    private static void fillRecord(int[] record, int distSq, int x, int y, int normalX, int normalY, int dirX, int dirY) {
        if (record != null) {
            record[0] = distSq;
            record[1] = x;
            record[2] = y;
            record[3] = normalX;
            record[4] = normalY;
            record[5] = dirX;
            record[6] = dirY;
            record[7] = -1;
        }
    }

    /**
     * Tests whether the offset (fromX, fromY) lies outside the cell and on which side. The
     * first enabled side that matches wins, in the order left, right, top, bottom. For example,
     * fromX -3 with left enabled gives dx -1 and the record [0, cellX-3, cellY+fromY,
     * -cellScale, 0, -1, 0, -1].
     */
    private static boolean checkBounds(int[] refOut, int cellX, int cellY,
            int fromX, int fromY, int toX,
            int toY,
            boolean leftEnabled, boolean rightEnabled
            , boolean topEnabled, boolean bottomEnabled) {
        boolean detected = true;
        int dx = 0;
        int dy = 0;
        // Equal bounds on an axis turn off both exits on that axis.
        if (fromX == toX) {
            rightEnabled = false;
            leftEnabled = false;
        }
        if (fromY == toY) {
            bottomEnabled = false;
            topEnabled = false;
        }
        if (leftEnabled && fromX <= 0) {
            dx = -1;
        } else if (rightEnabled && fromX >= cellSize) {
            dx = 1;
        } else if (topEnabled && fromY <= 0) {
            dy = -1;
        } else if (bottomEnabled && fromY >= cellHeight) {
            dy = 1;
        } else {
            detected = false;
        }
        if (detected) {
            fillRecord(refOut, 0, cellX + fromX, cellY + fromY, dx * cellScale, dy * cellScale, dx, dy);
        }
        return detected;
    }
    

    /**
     * Integrates a rotation in 12-bit fixed point: position starts at 4096 (1.0), and each step
     * turns by about 50/4096 rad. So 512 steps cover about 6.25 rad, close to one full period;
     * entry 0 is 0 and entry 1 is 50.
     */
    public static void initSineTable() {
        int velocity = 0;
        int position = 4096;
        // The table is built only on the first call; later calls only reset difficulty and
        // recompute the weight sum.
        if (sineTable == null) {
            sineTable = new int[512];
            for (int i = 0; i < 512; i++) {
                sineTable[i] = velocity;
                position -= (velocity * 50) >> 12;
                velocity += (position * 50) >> 12;
            }
        }
        spawnWeightSum = 0;
        difficulty = 1;
        for (int i = 0; i < frequencies.length; i++) {
            spawnWeightSum += frequencies[i][difficulty - 1];
        }
    }

    /**
     * Clearing the sign bit and masking wraps any angle into 0..511, for example -1 gives 511.
     */
    public static final int sine(int a) {
        return sineTable[(Integer.MAX_VALUE & a) & 511];
    }

    public static final int cosine(int a) {
        // Parses as (128 + a) & 511, a quarter-period shift of the 512-entry table.
        return sineTable[128 + a & 511];
    }

    /**
     * Digit-by-digit integer square root; place starts at 2^28, the highest even power of two
     * used. For non-negative input it returns the floor, so 16 and 17 both give 4.
     */
    private static int isqrt(int number) {
        int remainder = number;
        int root = 0;
        int place = 268435456;
        while (place != 0) {
            int trial = root + place;
            root >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                root += place;
            }
            place >>= 2;
        }
        return root;
    }

    private static int dot(int x1, int y1, int x2, int y2) {
        // Fixed-point product scaled back by cellScale; large inputs can overflow int before the
        // division.
        return (x1 * x2 + y1 * y2) / cellScale;
    }

    /**
     * True when segment b strictly crosses the vertical line x = threshold at a y strictly between
     * ay1 and ay2. For example, (0,0)-(10,20) with threshold 5 crosses at y 10, which counts for
     * an a-range of 5..15.
     */
    private static boolean segmentCrossesY(int bx1, int by1, int bx2, int by2, int threshold, int ay1, int ay2) {
        int minX = Math.min(bx1, bx2);
        int maxX = Math.max(bx1, bx2);
        // The minX != maxX test keeps the interpolation from dividing by zero.
        if (maxX > threshold && minX < threshold && minX != maxX) {
            int intersectY = by1 + (by2 - by1) * (threshold - bx1) / (bx2 - bx1);
            if (intersectY > Math.min(ay1, ay2) && intersectY < Math.max(ay1, ay2)) {
                return true;
            }
        }
        return false;
    }

	
	static void loadTiles(DataInputStream inputStream, int level, int rowIndex, int tilePointer, int objectType) {
        int offset;
        try {
            // Layout: one leading byte, then a 4-byte entry per level that gives how many bytes to
            // skip to reach that level's block. The block holds width and height bytes,
            // width*height tile bytes, a short property count and the properties.
            inputStream.read();
            inputStream.skip(level << 2);
            inputStream.skip(inputStream.readInt());
            int width = inputStream.read();
            int height = inputStream.read();
            int cellCount = 0;
            int breakableCount = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    byte type;
                    // Zero or negative bytes are empty. A positive type splits into kind 1..3
                    // and layer; type 8 gives kind 2 and layer 2, so frame is 3.
                    if ((type = inputStream.readByte()) > 0) {
                        int kind = ((type - 1) % 3) + 1;
                        int layer = (type - 1) / 3;
                        int frame;
                        switch (layer) {
                            case 0:
                            case 1:
                            case 2:
                                frame = 3;
                                breakableCount++;
                                break;
                            case 3:
                                frame = 4;
                                breakableCount++;
                                break;
                            case 4:
                                frame = 5;
                                breakableCount++;
                                break;
                            case 5:
                                frame = 2;
                                break;
                            default:
                                // Types of 19 and above give a layer over 5 and place no
                                // cell.
                                continue;
                        }
                        Object[] newCell = new Object[2];
                        initCell(newCell);
                        // Cells are stored one after another from tilePointer, so cellData needs
                        // room for every non-empty tile; breakableCount leaves out layer 5.
                        cellData[tilePointer + cellCount] = newCell;
                        initState(cellData[tilePointer + cellCount], kind, frame, layer, 0, x, y);
                        cellCount++;
                    }
                }
            }
            cellInfo[rowIndex][0] = objectType == 3 ? 3 : 0; // type
            cellInfo[rowIndex][1] = cellCount; // num of items
            cellInfo[rowIndex][2] = breakableCount;
            cellInfo[rowIndex][4] = 0;
            cellInfo[rowIndex][7] = tilePointer;// tileIndex
            // Width goes in the high byte and height in the low byte; 20 by 15 packs to 5135.
            cellInfo[rowIndex][3] = (width << 8) | (height); // dimension
            short propertyCount = inputStream.readShort();  // property
            for (int p = 0; p < propertyCount; p++) {
                // Only a zero tag carries data here; for other tags nothing more is read.
                if (inputStream.read() == 0) {
                    GameRenderer.levelCounter = inputStream.read();
                    // Object type 2 stops after the boss state.
                    if (objectType != 2) {
                        int gunCount = inputStream.read();
                        int[] gunList = objectType == 1 ? indicesB : aiPatterns;
                        int keptCount = 0;
                        for (int i = 0; i < gunCount; i++) {
                            int gun = inputStream.read();
                            // Only enabled attacks are kept, in file order; if none pass, the
                            // single id 10 is used.
                            if (enabledAttacks[gun]) {
                                gunList[keptCount++] = gun;
                            }
                        }
                        if (keptCount == 0) {
                            gunList[keptCount++] = 10;
                        }
                        if (objectType == 1) {
                            indexCountB = keptCount;
                        } else {
                            aiPatternCount = keptCount;
                        }
                        hitThreshold = inputStream.readShort();
                        scaleY = inputStream.readShort();
                        int ruleCount = inputStream.read();
                        for (int j = 0; j < ruleCount; j++) {
                            // Each entry holds a formula selector and a row value; cells whose
                            // getY equals that row get their flag set and word 3 of their int
                            // array recomputed from getX.
                            int formula = inputStream.read();
                            int row = inputStream.readShort();
                            offset = rowIndex;
                            int count = cellInfo[offset][1];
                            int first = cellInfo[offset][7];
                            for (int i = first; i < first + count; i++) {
                                Object[] cell;
                                int column = getX(cell = cellData[i]);
                                if (getY(cell) == row) {
                                    ((boolean[]) cell[1])[0] = true;
                                    if (formula == 1) {
                                        // With getX 10 and hitThreshold 100, degree is 2, so mode
                                        // 1 gives 100, mode 2 gives 50 and mode 3 gives 50.
                                        int degree = (column << 2) / 20;
                                        int arg = hitThreshold * degree / 2;
                                        ((int[]) cell[0])[3] = arg;
                                    } else if  (formula == 2) {
                                        int degree = (column << 2) / 20;
                                        int arg = hitThreshold * degree / 4;
                                        ((int[]) cell[0])[3] = arg;
                                    } else if  (formula == 3) {
                                        int degree = (column << 2) / 20;
                                        int arg = hitThreshold - hitThreshold * degree / 4;
                                        ((int[]) cell[0])[3] = arg;
                                    } else if (formula == 4) {
                                        // Mode 4 mirrors getX about 19 at 10 and above, so 12
                                        // becomes 7, rounds down to 6, and gives 100 * 4 / 8 = 50.
                                        int arg = column;
                                        if (column >= 10) {
                                            arg = 19 - arg;
                                        }
                                        int degree = hitThreshold * Math.abs(10 - ((arg / 2) << 1)) / 8;
                                        ((int[]) cell[0])[3] = degree;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            inputStream.close();
        } catch (IOException io) {
        }
    }

   
    public static final void initScene(Object[] list) {
        ((int[]) list[7])[0] = 0;
        ((int[]) list[7])[3] = 0;
        ((int[]) list[7])[2] = 0;
         
        gameMode = 5;
        stage = 1;
        
        list[9] = new float[26][];
        // layoutData holds 26 pairs of normalize flag and resource id, so it needs at least 52
        // entries.
        for (int i = 0; i < 26; i++) {
            boolean normalize = layoutData[i << 1] != 0;
            ((float[][]) list[9])[i] = loadAnimation(layoutData[(i << 1) + 1], normalize);
            convertKeys(((float[][]) list[9])[i], normalize);
        }
        list[1] = new SpriteBatch();
        
        ((SpriteBatch) list[1]).buildShape(2, 15);
        Scene3D.beginScene();
        Scene3D.defaultFov = 75.0f;
        Scene3D.setFieldOfView(75.0f);
        float[] edge1 = loadAnimation(131073, false);
        convertKeys(edge1, false);
        
        // Interleaves two key sets into 6-float keys, xyz from the first resource followed by xyz
        // from the second; the second must have at least as many keys.
        int edgeCount = edge1.length / 3;
        float[] edge = new float[edgeCount * 6];
        for (int i = 0; i < edgeCount; i++) {
            edge[i * 6 + 0] = edge1[i * 3 + 0];
            edge[i * 6 + 1] = edge1[i * 3 + 1];
            edge[i * 6 + 2] = edge1[i * 3 + 2];
        }
        float[] edge2 = loadAnimation(131074, false);
        convertKeys(edge2, false);
        for (int i = 0; i < edgeCount; i++) {
            
            edge[i * 6 + 3] = edge2[i * 3 + 0];
            edge[i * 6 + 4] = edge2[i * 3 + 1];
            edge[i * 6 + 5] = edge2[i * 3 + 2];
        }
        
        list[3] = edge;
        // Places the camera at the very start of the path.
        interpolateCurve(list, 0.01f);
        
        list[8] = new MeshNode(131095);
        list[6] = new boolean[24];
        list[5] = new Sprite(Resources.loadSprites(new int[]{262160}), true);
        Device.releaseKeys();
        Device.addCommand(14, 0);
    }

    public static void reset() {
        // Ends the scene begun in initScene.
        Scene3D.endScene();
    }

    public static final int updateGame(Object[] list, int ms) {

        // Once the running flag is cleared, the clock stops and the result stays -1.
        if (!((boolean[]) list[11])[0]) {
            return -1;
        }
         
        // Inside [3500, 4250) and [19100, 20200) the clock advances 8 per tick instead of 25,
        // which slows those stretches.
        int clockStep = (((int[]) list[7])[0] >= 3500 && ((int[]) list[7])[0] < 4250
                || ((int[]) list[7])[0] >= 19100 && ((int[]) list[7])[0] < 20200) ? 8 : 25;
        ((int[]) list[7])[0] += clockStep;
        ((int[]) list[7])[1] += clockStep;
        // Clock values between 12480 and 12840 jump ahead, so 12475 + 25 = 12500 becomes 12840.
        if (((int[]) list[7])[0] > 12480 && ((int[]) list[7])[0] < 12840) {
            ((int[]) list[7])[0] = 12840;
        }
        for (int q = 0; q < ranges.length >> 1; q++) {
            if (((int[]) list[7])[0] >= ranges[q << 1] && ((int[]) list[7])[0] < ranges[(q << 1) + 1]) {
                // Shake starts at 500 and falls by one per clock unit; 100 units into a window it
                // is 400.
                int shake = (ranges[q << 1] + 500) - ((int[]) list[7])[0];
            	GameRenderer.camOffsetX  = ((nextRandom() % 2000 - 1000)*shake)/10000f;
            	GameRenderer.camOffsetZ  = ((nextRandom() % 2000 - 1000)*shake)/10000f;
            }
        }
         
        float time = 1.0f * ((int[]) list[7])[0] / 1000;
        for (int i = 0; i < ((float[][]) list[10]).length; i++) {
            // Entry i is due at 8.45 + 0.03i seconds; word 3 counts placed entries, so each entry
            // is placed once and in order.
            if (time > 8.45f + 0.03f * i && ((int[]) list[7])[3] <= i) {
                // Track 1 is sampled at 10 keys per second, with 7 floats per key. The frame is
                // clamped so frame + 1 stays inside the track: a 70-float track clamps to frame 8.
                float localTime = time * 10;
                int localFrame = (int) localTime;
                localTime -= localFrame;
                float[] localTrack = ((float[][]) list[9])[1];
                if ((localFrame + 2) * 7 > localTrack.length) {
                    localFrame = (localTrack.length / 7) - 2;
                }
                interpolateSplines(list, localTrack, localFrame, localFrame + 1, localTime, true);
            	// Even entries are offset -150 and odd entries +150, and each takes list[4] at its
            	// parity.
            	int index = ((i % 2 == 0) ? 0 : 1);
            	((float[][]) list[10])[i][0] = ((float[]) list[0])[4] + ((index == 1) ? 150f : -150f);
            	((float[][]) list[10])[i][1] = ((float[]) list[0])[6] + 80f;
            	((float[][]) list[10])[i][2] = ((float[]) list[0])[5] + 10f;
                ((float[][]) list[10])[i][3] = ((float[]) list[4])[index];
                ((int[]) list[7])[3] = ((int[]) list[7])[3] + 1;
            }
        }
         
        for (int i = 0; i < GameRenderer.scoreTimers.length; i++) {
            // Score levels count down by the same step as the clock and stop at 0.
            GameRenderer.scoreTimers[i] = Math.max(0, GameRenderer.scoreTimers[i] - clockStep);
        }
        // Checkpoints are read in pairs, so its length must be even for the +1 read to stay in
        // range.
        if (((int[]) list[7])[2] < checkpoints.length && ((int[]) list[7])[0] >= checkpoints[((int[]) list[7])[2]]) {
        	GameRenderer.triggerScore(checkpoints[((int[]) list[7])[2] + 1]);
        	((int[])list[7])[2] = ((int[]) list[7])[2] + 2;
        }
         GameRenderer.updateLights(clockStep);
        if (((int[]) list[7])[0] >= 25000) {
            return -2;
        }
        return -1;
    }

    // Catmull-Rom interpolation along the camera path
    private static void interpolateCurve(Object[] list, float seconds) {
    	// progress is seconds divided by a sixth of the float count over 30, clamped to 1.
    	float keysPerUnit = (float) ((float[]) list[3]).length / 180;
    	float progress = Math.min(seconds / keysPerUnit, 1f);
    	float[] keys = (float[]) list[3];
    	// Each evaluation reads four keys (delta, +6, +12, +18), so a path with n keys has n - 3
    	// usable segments.
    	int row = (keys.length / 6) - 3;
    	int cur = (int) (progress * row);
    	// Clamping keeps progress 1 on the last segment with s = 1. With 10 keys and progress 0.5,
    	// next is 3 and s is 0.5, so keys 3 to 6 are read.
    	int next = Math.min(cur, row - 1);
    	float s = (progress * row) - next;
        int delta = next * 6;
        for (int i = 0; i < 6; i++) {
            cameraValues[i] = 0.5f * ((-keys[delta + 0] + keys[delta + 12]) * s
                    + (2f * keys[delta + 0] - 5f * keys[delta + 6]
                    + 4f * keys[delta + 12] - keys[delta + 18]) * (s * s) + (-keys[delta + 0] + 3f * keys[delta + 6]
                    - 3f * keys[delta + 12] + keys[delta + 18]) * (s * s * s) + 2f * keys[delta + 6]);
            // Moves to the next of the six components: x, y, z and the three rotations.
            ++delta;
        }
        GameRenderer.eyeX = cameraValues[0];
        GameRenderer.eyeZ = cameraValues[2];
        GameRenderer.eyeY = cameraValues[1];
        GameRenderer.targetX = cameraValues[3];
        GameRenderer.targetZ = cameraValues[5];
        GameRenderer.targetY = cameraValues[4];
    }

	public static boolean shadowDrawsActive;
	public static int currentScrollX, cursorX, gems;
	/**
	 * Per-object flash start times in seconds, indexed by slot (object index minus 2).
	 */
	private static float[] zoneStarts;
	/**
	 * Flat groups of four floats per glow: start time, end time, x and y.
	 */
	private static float[] glowKeys;
	/**
	 * Parallel to achievementDefs; 0 means not yet achieved, 1 is set once checkAchievements sees
	 * the target reached.
	 * One entry per achievement, with the same index as achievementDefs; 0 marks an open one, and
	 * countUnlocked counts only positive entries.
	 */
	public static int[] achievedFlags;
	/**
	 * Each row holds type in [0], target in [1] and a description id in [3].
	 * One row per achievement: column 0 picks the counter or ladder type, column 1 is the target
	 * value, column 2 the name text id and column 3 the description text id.
	 */
	public static final int[][] achievementDefs;
	/**
	 * Receives an Integer achievement index for each newly completed achievement.
	 * Queue of Integer achievement indices waiting to be shown; refreshMenu(false) takes the head.
	 */
	private static Vector messageQueue;
    
    /**
     * Ascending score thresholds; band i covers thresholds[i] up to but not including
     * thresholds[i + 1].
     */
    
    public static final int[] thresholds;

	public static final void paintIntro(Object[] state, Graphics graphics) {
		float time = 1.0F * ((int[]) state[7])[0] / 1000.0F;
		interpolateCurve(state, time);
		// Background style 2 while state[7][1] is below 20000, otherwise style 0.
		GameRenderer.drawGradient(graphics, ((int[]) state[7])[1] < 20000 ? 2 : 0);
		GameRenderer.applyCamera();
		Scene3D.beginFrame(graphics);
		if (time < 20.4F) {
			// Horizon amplitude rises over the first second as 1.2*sin(2.152*t), about 1.0 at t=1;
			// the flag is false only between 11.3 and 13.0 seconds.
			GameRenderer.updateHudPanel(1.2F * (float) Math.sin(2.151990975199149 * Math.min(time, 1.0F)),
					((int[]) state[7])[0] < 11300 || ((int[]) state[7])[0] > 13000);
		}

		// Each glow entry holds start, end, x and y
		for (int i = 0; i < glowKeys.length; i += 4) {
			if (time >= glowKeys[i] && time < glowKeys[i + 1]) {
				float elapsed = time - glowKeys[i];
				// Glow strength grows by 1536 per second since the glow began, e.g. 0.5 s in gives
				// 768.
				GameRenderer.drawRingAt(glowKeys[i + 2], glowKeys[i + 3], (int) (elapsed * 6.0F * 256.0F));
			}
		}

		// Each pulse entry holds start, end, x, y, z and peak scale
		for (int i = 0; i < ((float[]) state[2]).length; i += 6) {
			float[] pulses = (float[]) state[2];
			if (time >= pulses[i] && time < pulses[i + 1]) {
				float elapsed = time - pulses[i];
				float duration = pulses[i + 1] - pulses[i];
				// Scale follows half a sine across the pulse's duration: zero at start and end,
				// the peak scale at the midpoint.
				float size = pulses[i + 5] * (float) Math.sin(3.141592653589793 * elapsed / duration);
				((MeshNode) state[8]).resetTransform();
				((MeshNode) state[8]).billboard = true;
				((MeshNode) state[8]).spinAngle = 45.0F;
				((MeshNode) state[8]).translate(pulses[i + 2], pulses[i + 3], pulses[i + 4]);
				((MeshNode) state[8]).scale(size, size, size);
				((MeshNode) state[8]).render();
			}
		}

		for (int index = 0; index < 26; index++) {
			float[] keys = ((float[][]) state[9])[index];
			float objectTime = time;
			int type = layoutData[index << 1];
			// Types 0 and 1 are posed only before 20.4 s; type 2 is posed at any time except 20.4
			// to 20.7 s.
			if ((type == 2 || !(objectTime >= 20.4F))
					&& (type != 2 || !(objectTime >= 20.4F) || !(objectTime < 20.7F))) {
				int slot = index - 2;
				float rawTime = objectTime;
				MeshNode model = null;
				switch (type) {
				case 0:
					model = GameRenderer.ballNode;
					model.billboard = true;
					break;
				case 1:
					model = GameRenderer.paddleNode;
					break;
				case 2: {
					// Every type 2 object shares one sprite; its animation is picked from the
					// object's position and the current scene phase.
					SpriteBatch sprite = (SpriteBatch) state[1];
					model = sprite;
					int position = slot + 1;
					int animation;
					if (objectTime < 13.0F) {
						animation = position >= 10 && position <= 15 ? 9 : 8;
					} else if (objectTime < 20.5F) {
						if (position <= 8) {
							animation = 18;
						} else {
							switch (position) {
							case 9:
							case 16:
								animation = 19;
								break;
							case 12:
							case 13:
							case 20:
							case 21:
								animation = 6;
								break;
							case 17:
							case 24:
								animation = 5;
								break;
							case 18:
							case 23:
								animation = 4;
								break;
							default:
								animation = 7;
								break;
							}
						}
					} else {
						switch (position) {
						case 1:
						case 14:
						case 23:
							animation = 1;
							break;
						case 3:
						case 4:
						case 6:
						case 10:
						case 11:
						case 19:
						case 22:
							animation = 0;
							break;
						case 7:
						case 12:
						case 17:
						case 18:
							animation = 2;
							break;
						default:
							animation = 3;
							break;
						}
					}
					sprite.setImage(animation);
					model.setColor(16777215);
					// During 7 to 12 seconds the keyframe lookup stays frozen at 7 s, while
					// rawTime keeps the real time for the flash below.
					if (objectTime > 7.0F && objectTime < 12.0F) {
						objectTime = 7.0F;
					}
					break;
				}
				default:
					break;
				}

				// Type 0 tracks have 30 keys per second with 3 floats each (position only); others
				// have 10 keys per second with 7 floats (position plus quaternion).
				float frame = (type == 0 ? 30.0F : 10.0F) * objectTime;
				int stride = type != 0 ? 7 : 3;
				int from = (int) frame;
				int to = from + 1;
				float fraction = frame - from;
				// Past the end of the track both keys clamp to the last one; e.g. 70 floats at
				// stride 7 is 10 keys, so at 0.95 s frame 9.5 gives from 9, and (9+2)*7=77 exceeds
				// 70, so from and to are both 9.
				if ((from + 2) * stride > keys.length) {
					from = to = keys.length / stride - 1;
				}
				interpolateSplines(state, keys, from, to, fraction, type != 0);

				if (model != null) {
					float[] pose = (float[]) state[0];
					model.resetTransform();
					// Pose indices 4 to 6 hold position; the 3D translation uses them in x, z, y
					// order.
					model.translate(pose[4], pose[6], pose[5]);
					if (type != 0) {
						model.rotate(pose[0], pose[2], -pose[1], pose[3]);
					}
					if (type == 2) {
						model.translate(0.0F, 100.0F, 0.0F);
						if (rawTime > 7.0F && rawTime < 12.0F) {
							// A sprite flashes for 0.2 s starting at its zone time; once that
							// window is over its remaining drawing is skipped for the rest of the
							// 7 to 12 s hold.
							if (rawTime >= zoneStarts[slot] && rawTime < zoneStarts[slot] + 0.2F) {
								if (!((boolean[]) state[6])[slot]) {
									((boolean[]) state[6])[slot] = true;
								}
								// Fade from white while flashing
								int shade = 255 - (int) ((rawTime - zoneStarts[slot]) * 380.0F);
								model.setColor(shade << 16 | shade << 8 | shade);
								model.setAppearance(GameRenderer.additiveAp);
							} else if (rawTime >= zoneStarts[slot] + 0.2F) {
								continue;
							}
						}
					}
					model.render();

					float margin = 54;
					// Shadows are drawn only when the object is at least 54 units inside the grid
					// on both axes.
					if (pose[4] >= margin && pose[4] <= GameRenderer.scaleX(20) - margin && pose[5] >= margin
							&& pose[5] <= GameRenderer.scaleY(17) - margin) {
						if (type == 0) {
							MeshNode shadow = GameRenderer.darkPanelNode;
							shadow.resetTransform();
							shadow.translate(pose[4], -50.0F, pose[5]);
							shadow.scale(0.8F, 0.8F, 0.8F);
							shadow.render();
						}
						if (type == 1) {
							MeshNode shadow = GameRenderer.paddleShadowNode;
							shadow.resetTransform();
							shadow.translate(pose[4], -50.0F, pose[5] + 100.0F);
							shadow.rotate(pose[0], 0.0F, pose[1], pose[3]);
							shadow.render();
						}
					}
					if (type == 0) {
						GameRenderer.lampNode.resetTransform();
						GameRenderer.lampNode.translate(pose[4], pose[6], pose[5]);
						GameRenderer.lampNode.billboard = true;
						GameRenderer.lampNode.render();
					}
					if (type == 1 && objectTime < 12.0F) {
						float popupTime = objectTime - 7.8F;
						if (popupTime >= 0.0F) {
							MeshNode popup = GameRenderer.iconGlowNode;
							// The popup opens over half a second (sin of pi*t reaches 1 at t=0.5)
							// and then holds full height.
							float height = 1.0F * (float) Math.sin(3.141592653589793 * Math.min(popupTime, 0.5F));
							popup.resetTransform();
							popup.translate(pose[4], pose[6] + 40.0F, pose[5] + 100.0F);
							popup.scale(1.0F, height, height);
							popup.translate(0.0F, 0.0F, -30.0F);
							popup.render();

							MeshNode side = GameRenderer.iconNode;
							float sideTime = popupTime - 0.3F;
							for (int sideIndex = 0; sideIndex < 2; sideIndex++) {
								if (sideTime > 0.0F) {
									float offset = sideIndex == 1 ? 150.0F : -150.0F;
									float swing = (sideIndex == 0 ? 0.0625F : -0.0625F)
											+ 0.0625F * (float) Math.sin(6.283185307179586 * sideTime);
									// Side pieces appear 0.3 s after the popup; their scale peaks
									// at 1.4 near 2/3 s and settles at 1.4*sin(135 degrees), about
									// 0.99, after one second.
									float sideScale = 1.4F
											* (float) Math.sin(2.356194490192345 * Math.min(sideTime, 1.0F));
									side.resetTransform();
									side.translate(pose[4] + offset, pose[6] + 60.0F, pose[5] + 10.0F);
									side.rotateTurns(swing, 0.0F, 1.0F, 0.0F);
									side.scale(sideScale, sideScale, sideScale);
									side.render();
									((float[]) state[4])[sideIndex] = swing;
								}
							}

							for (int coin = 0; coin < ((float[][]) state[10]).length; coin++) {
								// Coins start 0.03 s apart from 8.45 s and each flies for one
								// second; only the first state[7][3] coins are shown.
								float start = 8.45F + 0.03F * coin;
								if (objectTime > start && objectTime < start + 1.0F && coin < ((int[]) state[7])[3]) {
									float heading = ((float[][]) state[10])[coin][3];
									GameRenderer.arrowNode.billboard = true;
									GameRenderer.arrowNode.resetTransform();
									GameRenderer.arrowNode.translate(((float[][]) state[10])[coin][0],
											((float[][]) state[10])[coin][1], ((float[][]) state[10])[coin][2]);
									GameRenderer.arrowNode.rotateTurns(heading, 0.0F, 1.0F, 0.0F);
									// Each coin moves 3000 units per second along its heading,
									// starting 120 units out.
									GameRenderer.arrowNode.translate(0.0F, 0.0F, -3000.0F * (objectTime - start) - 120.0F);
									GameRenderer.arrowNode.scale(0.2F, 0.2F, 0.2F);
									GameRenderer.arrowNode.render();
								}
							}
						}
					}
				}
			}
		}

		if (time >= 19.1F && time < 21.05F) {
			float bannerTime = time - 19.1F;
			float growTime = 1.2999992F;
			GameRenderer.boostBarNode.resetTransform();
			GameRenderer.boostBarNode.billboard = true;
			GameRenderer.boostBarNode.translate(1020.0F, 720.0F, 1000.0F);
			// The banner grows at 10 per second to 13 at 1.3 s, then shrinks at 20 per second,
			// giving 20*0.65=13 at the switch point and 0 at 21.05 s.
			float bannerScale = bannerTime < growTime ? 10.0F * bannerTime : 20.0F * (growTime + 0.65F - bannerTime);
			GameRenderer.boostBarNode.scale(bannerScale, bannerScale, bannerScale);
			GameRenderer.boostBarNode.render();
		}
		Scene3D.endFrame(graphics);

		int screenHeight = Device.screenHeight();
		if (((int[]) state[7])[0] >= 22200) {
			Sprite hud = (Sprite) state[5];
			// From 22200 ms the panel slides down half a pixel per millisecond, starting one panel
			// height above the top, and stops once vertically centred.
			int y = Math.min((screenHeight - hud.frame[3]) / 2,
					(((int[]) state[7])[0] - 22200) / 2 - hud.frame[3]);
			int x = (Device.screenWidth() - hud.frame[2] >> 1) + hud.frame[0];
			// Shake the score panel for a moment
			if (((int[]) state[7])[0] >= 22600 && ((int[]) state[7])[0] < 23000) {
				x += nextRandom() % 6 - 3;
				y += nextRandom() % 6 - 3;
			}
			hud.draw(graphics, x, y);
		}

		// Black letterbox bars are a twelfth of the screen height and shrink by one pixel every 20
		// ms after 22800 ms.
		int barHeight = screenHeight / 12;
		if (((int[]) state[7])[0] >= 22800) {
			barHeight = Math.max(0, barHeight - (((int[]) state[7])[0] - 22800) / 20);
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, Device.screenWidth(), barHeight);
		graphics.fillRect(0, Device.screenHeight() - barHeight, Device.screenWidth(), barHeight);
	}

	/**
	 * Reads a key count and then that many keys of three position shorts divided by 10, plus four
	 * rotation shorts divided by 32000 when rotated; any error is caught, so the result is null if
	 * it happens before allocation, otherwise the array as far as it was filled.
	 */
	private static float[] loadAnimation(int resourceId, boolean rotated) {
		float[] keys = null;
		int stride = rotated ? 7 : 3;

		try {
			DataInputStream stream = Device.getResource(resourceId);
			short len = readShort(stream);
			keys = new float[len * stride];
			(new StringBuffer()).append("rid ").append(resourceId).append(" anim len: ").append(len).toString();

			for (int i = 0; i < len; ++i) {
				for (int j = 0; j < 3; ++j) {
					keys[i * stride + j] = readShort(stream) / 10.0F;
				}

				if (rotated) {
					for (int j = 3; j < stride; ++j) {
						keys[i * stride + j] = readShort(stream) / 32000.0F;
					}
				}
			}

			stream.close();
		} catch (Throwable e) {
			new StringBuffer().append("e: ").append(e).toString();
		}

		return keys;
	}

	// Reads a little-endian 16-bit value
	private static short readShort(DataInputStream in) throws IOException {
		short v = 0;

		for (int i = 0; i < 16; i += 8) {
			// The low byte comes first, so bytes 52 then 18 give 18*256+52=4660; the cast back to
			// short makes values above 32767 negative.
			v |= (in.readByte() & 255) << i;
		}

		return v;
	}

	/**
	 * Scales positions by 100/9, flips the sign of the second axis and moves the first two axes to
	 * the grid centre, so a key at 0,0,0 lands at the centre; rotation components below 0.001 in
	 * magnitude are set to zero.
	 */
	private static void convertKeys(float[] keys, boolean rotated) {
		int stride = rotated ? 7 : 3;
		int count = keys.length / stride;
		float unitScale = 11.111111f;
		float centerX = GameRenderer.scaleX(20) / 2.0F;
		float centerY = GameRenderer.scaleY(17) / 2.0F;

		for (int key = 0; key < count; ++key) {
			keys[key * stride] *= unitScale;
			keys[key * stride + 1] *= -unitScale;
			keys[key * stride + 2] *= unitScale;
			keys[key * stride] += centerX;
			keys[key * stride + 1] += centerY;

			if (rotated) {
				for (int component = 0; component < 4; ++component) {
					float value;
					if (Math.abs(value = keys[key * stride + 3 + component]) < 0.001F) {
						value = 0.0F;
					}

					keys[key * stride + 3 + component] = value;
				}
			}
		}

	}

	// Blends two keys into state[0]: position linearly, rotation as a normalized quaternion
	private static void interpolateSplines(Object[] state, float[] keys, int from, int to, float fraction,
			boolean rotated) {
		float remaining = 1.0F - fraction;
		int stride = rotated ? 7 : 3;
		int fromBase = from * stride;
		int toBase = to * stride;
		float[] pose = (float[]) state[0];
		pose[4] = remaining * keys[fromBase] + fraction * keys[toBase];
		pose[5] = remaining * keys[fromBase + 1] + fraction * keys[toBase + 1];
		pose[6] = remaining * keys[fromBase + 2] + fraction * keys[toBase + 2];
		if (rotated) {
			float fromW = keys[fromBase + 3];
			float fromX = keys[fromBase + 4];
			float fromY = keys[fromBase + 5];
			float fromZ = keys[fromBase + 6];
			float toW = keys[toBase + 3];
			float toX = keys[toBase + 4];
			float toY = keys[toBase + 5];
			float toZ = keys[toBase + 6];
			// Take the shorter way round
			if (fromX * toX + fromY * toY + fromZ * toZ + fromW * toW < 0.0F) {
				fraction = -fraction;
			}

			pose[3] = remaining * fromW + fraction * toW;
			pose[0] = remaining * fromX + fraction * toX;
			pose[1] = remaining * fromY + fraction * toY;
			pose[2] = remaining * fromZ + fraction * toZ;
			float w = pose[3];
			float x = pose[0];
			float y = pose[1];
			float z = pose[2];
			// Near-zero components are zeroed only in the copies used for the length; the stored
			// components are scaled unchanged.
			if (Math.abs(w) < 0.0001F) {
				w = 0.0F;
			}
			if (Math.abs(x) < 0.0001F) {
				x = 0.0F;
			}
			if (Math.abs(y) < 0.0001F) {
				y = 0.0F;
			}
			if (Math.abs(z) < 0.0001F) {
				z = 0.0F;
			}
			float norm = 1.0F / (float) Math.sqrt(w * w + x * x + y * y + z * z);
			pose[3] = pose[3] * norm;
			pose[0] = pose[0] * norm;
			pose[1] = pose[1] * norm;
			pose[2] = pose[2] * norm;
		}
	}

	/**
	 * True when any definition of this type is already achieved.
	 */
	private static boolean isAchievementUnlocked(int type) {
		for (int index = 0; index < achievementDefs.length; index++) {
			if (achievementDefs[index][0] == type && achievedFlags[index] > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends event 71 and starts timer 20 only when the check completed at least one achievement.
	 */
	private static void checkAchievementAndNotify(int type) {
		if (checkAchievements(type) >= 0) {
			queueEvent(71, 0, 0);
			showMessage(20, true);
		}
	}

	// Returns the index of the last achievement newly completed by this check, or -1
	public static final int checkAchievements(int type) {
		int completedIndex = -1;
		for (int index = 0; index < achievementDefs.length; ++index) {
			if (achievementDefs[index][0] == type || type == -1) {
				boolean completed = false;
				if (achievedFlags[index] == 0) {
					int target = achievementDefs[index][1];
					boolean reached = false;
					// Types 5 and 20 compare progress plus one, so a target of 3 is reached once
					// elapsedDistance + currentIndex is 2.
					int progress = elapsedDistance + currentIndex;
					switch (achievementDefs[index][0]) {
					case 0:
						reached = gameMode == 2 && elapsedMillis >= target;
						break;
					case 1:
						reached = gameMode == 2 && currentScore >= target;
						break;
					case 2:
						reached = gameMode == 1 && bonusScreensCleared >= target;
						break;
					case 3:
						reached = extraLivesCollected >= target;
						break;
					case 4:
						reached = gameMode == 1 && stagesCleared >= target;
						break;
					case 5:
						reached = gameMode == 1 && progress + 1 >= target;
						break;
					case 6:
						reached = shockWaves >= target;
						break;
					case 7:
						reached = gameMode == 1 && currentScore >= target;
						break;
					case 8:
						reached = levelIndexOf(getTotalScore()) >= target;
						break;
					case 9:
						reached = toughBricksBroken >= target;
						break;
					case 10:
						reached = plainBricksBroken >= target;
						break;
					case 11:
						reached = capsulesCollected >= target;
						break;
					case 12:
						reached = armouredBricksBroken >= target;
						break;
					case 13:
						reached = steelBricksBroken >= target;
						break;
					case 14:
						reached = clearTimeBonus >= target;
						break;
					case 15:
						// Types 15 to 18 need gameMode 3 at difficulty 1 to 4 and compare currentScore
						// with the target times 1000.
						reached = gameMode == 3 && difficulty == 1 && currentScore >= target * 1000;
						break;
					case 16:
						reached = gameMode == 3 && difficulty == 2 && currentScore >= target * 1000;
						break;
					case 17:
						reached = gameMode == 3 && difficulty == 3 && currentScore >= target * 1000;
						break;
					case 18:
						reached = gameMode == 3 && difficulty == 4 && currentScore >= target * 1000;
						break;
					case 19:
						// Type 19 is reached when timeReserve is below four times the target, in
						// gameMode 3 with input not locked.
						reached = gameMode == 3 && !inputLocked && timeReserve < target << 2;
						break;
					case 20:
						reached = gameMode == 4 && progress + 1 >= target;
						break;
					default:
						break;
					}
					if (reached) {
						achievedFlags[index] = 1;
						(new StringBuffer()).append("Completed achievement ").append(index).append(" ")
								.append(Device.getText(achievementDefs[index][3])).toString();
						messageQueue.addElement(new Integer(index));
					}
					completed = reached;
				}
				if (completed) {
					completedIndex = index;
				}
			}
		}
		return completedIndex;
	}
    /**
     * Play-field counters read by the statistics page and by achievement progress; which
     * achievement type reads which counter is fixed by the switch in refreshMenu.
     */
    public static int mode;
    public static int phase;
    public static int timer;
    public static int count;
    public static int index;
    public static int selectedIndex;
    public static boolean waiting;
    /**
     * Per-group records; setupLayout reads the item count from column 2 (column 1 for layout 6),
     * and resetGroup rewrites the record for the whole group.
     */
    private static int[] statTable;
    private static float[] scales;
    private static float[] offsets;
    /**
     * Result code from the achievement screen: handleKey stores 1 or 2 here and handleEvent hands
     * it back to the caller.
     */
    public static int achievementResult;
    /**
     * Three boxes: 0 is the frame with the title and soft keys, 1 the numbered name, 2 the
     * description with progress. Created in refreshMenu; handleKey and paint need that call first.
     */
    private static GameScreen[] achievementBoxes;
    /**
     * Index of the entry being browsed, wrapped to the range of achievementDefs by handleKey.
     */
    public static int browsedAchievement;
    /**
     * Index popped from messageQueue when refreshMenu runs in notification mode; paint shows it
     * when no browse arrows are drawn.
     */
    private static int shownAchievement;
    private static Sprite hintIcon;
    /**
     * Scratch transform: paint saves the camera projection into it and restores it from it, so
     * this screen never changes the projection for other code.
     */
    private static Transform savedProjection;
    public static String[] hintLines;
    /**
     * Parallel to hintTargets: the text used for the hint with the same index.
     */
    private static int[] hintTextIds;
    /**
     * Achievement index each hint points at; a hint can be picked only while that achievement is
     * still open.
     */
    private static int[] hintTargets;
    /**
     * A space here means no grouping: formatNumber then falls back to Integer.toString.
     */
    private static char thousandsSeparator;
    private static char[] numberBuffer;
    private static int targetCount;
    private static int cursor;
    private static int[] heightTable0;
    private static int[] stepTable0;
    private static int[] stepTable1;
    private static int[] heightTable3;
    private static int[] stepTable3;
    private static int[] stepTable4;
    private static int[] heightTable2;
    private static int[] laneRowTable;
    private static int[] stepTable5;
    private static GameScreen dialog;
    public static boolean[] enabledFlags;

    /**
     * With browsing set, shows the browsed entry browsedAchievement. Otherwise it takes the head of
     * messageQueue, so the queue must not be empty: hasPending should be true first. Box 0 and the
     * shared Transform are built only once, but boxes 1 and 2 are rebuilt on every call so the
     * text follows the current index.
     */
    public static void refreshMenu(boolean browsing) {
        int entry;
        if (achievementBoxes == null) {
            achievementBoxes = new GameScreen[3];
            savedProjection = new Transform();
            GameRenderer.initSkySprites();
        }
        if (browsing) {
            entry = browsedAchievement;
        } else {
            // removeElement removes the first equal Integer, which is this head, so each queued
            // index is shown once.
            shownAchievement = (Integer) messageQueue.elementAt(0);
            messageQueue.removeElement(new Integer(shownAchievement));
            entry = shownAchievement;
        }
        if (achievementBoxes[0] == null) {
            achievementBoxes[0] = new GameScreen();
            achievementBoxes[0].init(1, 1, 1);
            achievementBoxes[0].setTitle(Device.getText(424), null);
            achievementBoxes[0].addItem(0, 1, "", null, 0);
            achievementBoxes[0].setMode(2);
            achievementBoxes[0].setPosition(Device.screenWidth(), Device.screenHeight(), false);
        }

        // Browsing and notification modes put different soft-key options in the frame, so they are
        // set on every call, not only when the box is first built.
        if (browsing) {
            achievementBoxes[0].actions[0] = -1;
            achievementBoxes[0].actions[1] = 5;
        } else {
            achievementBoxes[0].actions[0] = 1;
            achievementBoxes[0].actions[1] = -1;
        }
        achievementBoxes[0].activate();

        // title line
        achievementBoxes[1] = new GameScreen();
        achievementBoxes[1].init(0, 1, 1);
        achievementBoxes[1].setMode(2);
        achievementBoxes[1].setFonts(Game.smallFont, Game.smallFont, Game.smallFont);
        // The heading is numbered from one; index 0 shows as "1. " before the name.
        achievementBoxes[1].setTitle(new StringBuffer().append(Integer.toString(entry + 1)).append(". ").append(Device.getText(achievementDefs[entry][2])).toString(), null);
        achievementBoxes[1].setPosition(Device.screenWidth() - 4 * GameRenderer.counterSprite.frame[2],
                      Device.screenHeight() / 4, false);

        achievementBoxes[2] = new GameScreen();
        achievementBoxes[2].init(1, 1, 1);
        // The description template gets the target value from column 1, grouped by formatNumber.
        String description = Device.format(Device.getText(achievementDefs[entry][3]), new String[]{formatNumber(achievementDefs[entry][1])});
        // progress is shown only for unlocked achievements with a tracked counter
        String progress = "";
        // Types not in the switch (5 and 8 are the level and rank ladders in buildHint) show no
        // counter, so their text has no "(current/target)" suffix.
        if (achievedFlags[entry] == 0) {
            boolean tracked = true;
            int current = 0;
            switch (achievementDefs[entry][0]) {
                case 2:
                    current = bonusScreensCleared;
                    break;
                case 3:
                    current = extraLivesCollected;
                    break;
                case 4:
                    current = stagesCleared;
                    break;
                case 6:
                    current = shockWaves;
                    break;
                case 9:
                    current = toughBricksBroken;
                    break;
                case 10:
                    current = plainBricksBroken;
                    break;
                case 11:
                    current = capsulesCollected;
                    break;
                case 12:
                    current = armouredBricksBroken;
                    break;
                case 13:
                    current = steelBricksBroken;
                    break;
                case 14:
                    current = clearTimeBonus;
                    break;
                default:
                    tracked = false;
                    break;
            }
            if (tracked) {
                progress = " (" + formatNumber(current) + "/" + formatNumber(achievementDefs[entry][1]) + ")";
            }
        }
        achievementBoxes[2].addItem(0, 1, description + progress, null, 0);
        achievementBoxes[2].setMode(2);
        // The box fills the band from 52% to 90% of the screen height; for a 320-pixel screen that
        // is 288 - 166 = 122 pixels, and paint draws it at y 166.
        achievementBoxes[2].setPosition(Device.screenWidth(), 9 * screenHeight / 10 - screenHeight * 52 / 100, false);
    }

    /**
     * Advances the shared scene clock that drives the model rotation, then steps every box that
     * exists. The return value is whatever handleKey last stored, so the caller can close the
     * screen once it is non-zero.
     */
    public static int handleEvent(int time) {
        GameRenderer.addTime(time);
        for (int i = 0; i < achievementBoxes.length; i++) {
            if (achievementBoxes[i] != null) {
                achievementBoxes[i].update(time);
            }
        }
        return achievementResult;
    }

    /**
     * The description box gets every key first so it can react before the mapping below. browsing
     * means browse mode: 52 steps back and 54 forward, both wrapping, so from entry 0 a step back
     * lands on the last entry. Without browsing, only mapped code 53 ends the screen. Key type 3
     * with code 1 or 5 sets the result to 1 or 2. refreshMenu must have run, or achievementBoxes is null.
     */
    public static final void handleKey(int keyCode, int type, boolean browsing) {
        if (achievementBoxes[2] != null) {
            achievementBoxes[2].handleKey(keyCode, type);
        }
        if (type == 0) {
            int mapped = Device.getKeyCode(keyCode);
            if (browsing) {
                if (mapped == 52 || mapped == 54) {
                    if (mapped == 52 && --browsedAchievement < 0) {
                        browsedAchievement = achievementDefs.length - 1;
                    }
                    if (mapped == 54 && ++browsedAchievement >= achievementDefs.length) {
                        browsedAchievement = 0;
                    }
                    refreshMenu(true);
                }
            } else if (mapped == 53) {
                achievementResult = 1;
            }
        }
        if (type == 3) {
            if (keyCode == 1) {
                achievementResult = 1;
                return;
            }
            if (keyCode == 5) {
                achievementResult = 2;
            }
        }
    }

    /**
     * Callers should check this before refreshMenu(false), which reads the head of the queue
     * without checking.
     */
    public static boolean hasPending() {
        if (messageQueue.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * The 3D pass runs first with a parallel projection looking down +z, and the normal projection
     * is restored before endFrame. The boxes and arrows are then drawn over the 3D image.
     * browsing picks browse mode: it shows browsedAchievement, the moving arrows and the level
     * icons; without it the queued entry shownAchievement is shown.
     */
    public static void paint(Graphics g, boolean browsing) {
        // prepare 3D
        Scene3D.beginFrame(g);
        GameRenderer.drawSkyEffect();

        // draw 3D background
        Scene3D.camera.getProjection(savedProjection);
        Scene3D.camera.setParallel(3000.0f, 1.0f, 0.0f, 10000.0f);

        Scene3D.lookAt(0.0f, 0.0f, 0.0f,
                 0.0f, 0.0f, 2000.0f,
                 0.0f, 1.0f, 0.0f);

        int menuY0 = Game.titleFont.getHeight() + 12;
        // Used as a vertical position: below the title and one medium line, raised by half an
        // arrow height so the arrows sit centred on the name line.
        int arrowY = Game.titleFont.getHeight() + 12 + Game.mediumFont.getHeight() - (GameRenderer.counterSprite.frame[3] >> 1);
        int curr = (browsing) ? browsedAchievement : shownAchievement;
        boolean achieved = achievedFlags[curr] != 0;

        // An earned entry shows the textured models; an open one clears the texture and sets a
        // flat colour.
        if (achieved) {
            GameRenderer.bgNode.setTexture(GameRenderer.sunTex);
            GameRenderer.skyNode.setTexture(GameRenderer.sunTex);
        } else {
            GameRenderer.bgNode.setColor(13421772);
            GameRenderer.bgNode.setTexture(null);
            GameRenderer.skyNode.setColor(13421772);
            GameRenderer.skyNode.setTexture(null);
        }

        GameRenderer.bgNode.resetTransform();
        GameRenderer.bgNode.translate(0.0f, 280.0f, 2000.0f);
            GameRenderer.bgNode.rotateTurns(GameRenderer.skyboxTime / 4000.0f, 0.0f, 1.0f, 0.0f);
        GameRenderer.bgNode.render();

        GameRenderer.skyNode.resetTransform();
        GameRenderer.skyNode.translate(0.0f, 280.0f, 2000.0f);
            GameRenderer.skyNode.rotateTurns(GameRenderer.skyboxTime / 5000.0f, 0.0f, 1.0f, 0.0f);
            // The tilt swings ±0.03 around -0.55 on a sine with a period of 20000 clock units, on
            // top of the slow spin about the y axis.
            GameRenderer.skyNode.rotateTurns(0.03f * (float) Math.sin(Math.PI * (float) GameRenderer.skyboxTime / 10000.0) - 0.55f, 1.0f, 0.0f, 0.0f);
        GameRenderer.skyNode.render();

        Scene3D.camera.setGeneric(savedProjection);
        Scene3D.endFrame(g);

        achievementBoxes[0].paint(g, 0, 0);
        if (achievementBoxes[1] != null) {
            achievementBoxes[1].paint(g, GameRenderer.counterSprite.frame[2] * 2, menuY0);
        }
        if (browsing) {
            // Offset moves from 0 up to width/32 once every 600 ms, then jumps back; for a
            // 240-pixel screen halfway through it is 7 * 300 / 600 = 3. The time is cut to int
            // before the modulo, so Math.abs keeps a negative remainder from pushing the arrows
            // outward.
            int offset = (screenWidth >> 5) * Math.abs((int) System.currentTimeMillis() % 600) / 600;
            GameRenderer.counterSprite.draw(g, GameRenderer.counterSprite.frame[2] + offset, arrowY);
            GameRenderer.statusSprite.draw(g, Device.screenWidth() - GameRenderer.statusSprite.frame[2] - offset, arrowY);
        }
        achievementBoxes[2].paint(g, 0, screenHeight * 52 / 100);
        if (browsing) {
            drawLevelIcons(g, screenHeight * 9 / 10, browsedAchievement, false);
        }
    }

    public static final void fillStats(GameScreen screen) {
        screen.init(1, 15, 0);
        screen.setTitle(Device.getText(423), null);
        // Splits play time into whole hours, minutes and seconds; 3,725,000 ms becomes 3725 s, so
        // h = 1, m = 2, s = 5.
        int time = elapsedMillis / 1000;
        int h = time / 3600;
        time -= h * 3600;
        int m = time / 60;
        int s = time - m * 60;
        screen.addItem(0, 1, Device.format(Device.getText(449), new String[]{formatNumber(HighScores.scores[1][0][0])}), null, 0);
        screen.addItem(1, 1, Device.format(Device.getText(450), new String[]{formatNumber(HighScores.scores[2][0][0])}), null, 0);
        screen.addItem(2, 1, Device.format(Device.getText(459), new String[]{formatNumber(HighScores.scores[3][0][0])}), null, 0);
        screen.addItem(3, 1, Device.format(Device.getText(460), new String[]{formatNumber(HighScores.scores[4][0][0])}), null, 0);
        screen.addItem(4, 1, Device.format(Device.getText(456), new String[]{formatNumber(goalCount)}), null, 0);
        screen.addItem(5, 1, Device.format(Device.getText(457), new String[]{formatNumber(penaltyCount)}), null, 0);
        screen.addItem(6, 1, Device.format(Device.getText(447), new String[]{"" + h, "" + m, "" + s}), null, 0);
        screen.addItem(7, 1, Device.format(Device.getText(446), new String[]{formatNumber(killCount)}), null, 0);
        screen.addItem(8, 1, Device.format(Device.getText(448), new String[]{formatNumber(selectedIndex + 1)}), null, 0);
        screen.addItem(9, 1, Device.format(Device.getText(458), new String[]{formatNumber(progressCount)}), null, 0);
        screen.addItem(10, 1, Device.format(Device.getText(452), new String[]{formatNumber(plainBricksBroken), formatNumber(toughBricksBroken), formatNumber(armouredBricksBroken), formatNumber(steelBricksBroken)}), null, 0);
        screen.addItem(11, 1, Device.format(Device.getText(453), new String[]{formatNumber(capsulesCollected)}), null, 0);
        screen.addItem(12, 1, Device.format(Device.getText(454), new String[]{formatNumber(stagesCleared)}), null, 0);
        screen.addItem(13, 1, Device.format(Device.getText(455), new String[]{formatNumber(shockWaves)}), null, 0);
        screen.addItem(14, 1, Device.format(Device.getText(461), new String[]{Integer.toString(countUnlocked())}), null, 0);
        screen.actions[0] = -1;
        screen.actions[1] = 5;
        screen.setPosition(Device.screenWidth(), Device.screenHeight(), false);
        screen.activate();
    }

    /**
     * Counts entries with a positive flag, the earned ones shown on the last statistics line.
     */
    private static int countUnlocked() {
        int sum = 0;
        for (int i = 0; i < achievementDefs.length; ++i) {
            if (achievedFlags[i] > 0) {
                sum++;
            }
        }
        return sum;
    }

    // returns a random hint whose achievement is still open, or -1 if there is none
    private static int pickHint() {
        // This scan makes sure at least one pick can succeed, so the retry loop below always ends.
        // It returns a hint index, not an achievement index.
        boolean found = false;
        for (int i = 0; i < hintTargets.length; i++) {
            if (achievedFlags[hintTargets[i]] == 0) {
                found = true;
                break;
            }
        }
        if (!found) {
            return -1;
        }
        int pick;
        do {
            pick = nextRandom() % hintTargets.length;
        } while (achievedFlags[hintTargets[pick]] != 0);
        return pick;
    }

    /**
     * Fills the hint template with three values: current count, amount still needed and the name
     * of the goal achievement. Hints 0 and 1 walk a ladder of achievements up to the hint's
     * target, and hints 2 to 5 read one counter against the target's value.
     */
    private static String buildHint(int hint) {
        String text = Device.getText(hintTextIds[hint]);
        int target = hintTargets[hint];
        int current = 0;
        int remaining = 0;
        int nameId = -1;
        switch (hint) {
            // Rank ladder (type 8): picks the first tier whose previous tier's value is reached
            // but whose own is not; rank 0 picks the first tier. Unlike the other hints, the
            // amount still needed uses the tier value as an index into thresholds and subtracts
            // the score.
            case 0: {
                int previous = -1;
                int rank = levelIndexOf(getTotalScore());
                for (int i = 0; i <= target; i++) {
                    if (achievementDefs[i][0] == 8) {
                        if (previous >= 0) {
                            if (rank >= achievementDefs[previous][1] && rank < achievementDefs[i][1]) {
                                target = i;
                                break;
                            }
                        } else if (rank == 0) {
                            target = i;
                            break;
                        }
                        previous = i;
                    }
                }
                current = getTotalScore();
                remaining = thresholds[achievementDefs[target][1]] - current;
                nameId = achievementDefs[target][2];
                break;
            }
            // Level ladder (type 5). With tiers of 5, 10 and 20 and selectedIndex 11, level 12
            // fails at 10 but falls between 10 and 20, so the goal is the 20 tier and 8 is still
            // needed. If no tier matches, the hint's own target is kept.
            case 1: {
                int previous = -1;
                int level = selectedIndex + 1;
                for (int i = 0; i <= target; i++) {
                    if (achievementDefs[i][0] == 5) {
                        if (previous >= 0 && level >= achievementDefs[previous][1] && level < achievementDefs[i][1]) {
                            target = i;
                            break;
                        }
                        previous = i;
                    }
                }
                current = level;
                break;
            }
            case 2:
                current = plainBricksBroken;
                break;
            case 3:
                current = toughBricksBroken;
                break;
            case 4:
                current = armouredBricksBroken;
                break;
            case 5:
                current = steelBricksBroken;
                break;
            default:
                break;
        }
        if (hint != 0) {
            remaining = achievementDefs[target][1] - current;
            nameId = achievementDefs[target][2];
        }
        return Device.format(text, new String[]{formatNumber(current), formatNumber(remaining), Device.getText(nameId)});
    }

    /**
     * Builds the hint text, wrapped to the screen width less 8 pixels, or sets hintLines to null
     * when every hint's achievement is earned. paintHint loops over hintLines with no check, so
     * callers must check for null first.
     */
    public static void initHint() {
        if (hintIcon == null) {
            hintIcon = new Sprite(Resources.loadSprites(new int[]{196639}), true);
            savedProjection = new Transform();
        }
        int hint;
        if ((hint = pickHint()) >= 0) {
            hintLines = GameScreen.wrapText(buildHint(hint), Game.smallFont, Device.screenWidth() - 8);
            return;
        }
        hintLines = null;
    }

    /**
     * Lays out top to bottom: title at y 6, the icon centred if it was loaded, 8 pixels of space,
     * then one centred small-font row for each wrapped line.
     */
    public static void paintHint(Graphics graphics) {
        graphics.setColor(47851);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // 17 = Graphics.TOP | Graphics.HCENTER
        Game.titleFont.drawString(graphics, Device.getText(463), screenWidth >> 1, 6, 17);
        int y = 6 + (Game.smallFont.getHeight() + 8);
        if (hintIcon != null) {
            // Shift binds weaker than minus, so this is (width - iconWidth) / 2 plus the sprite's
            // bounds x; for 240 and 64 that is 88 + bounds[0].
            int x = (screenWidth - hintIcon.frame[2] >> 1) + hintIcon.frame[0];
            hintIcon.draw(graphics, x, y + hintIcon.frame[1]);
            y += hintIcon.frame[3];
        }
        y += 8;
        for (int i = 0; i < hintLines.length; i++) {
            Game.smallFont.drawString(graphics, hintLines[i], screenWidth >> 1, y, 17);
            y += Game.smallFont.getHeight();
        }
    }

    /**
     * A missing, empty or single-space text gives the space marker, so such languages get plain
     * digits.
     */
    public static void initSeparator() {
        String separator;
        if ((separator = Device.getText(477)) != null && !separator.equals("") && !separator.equals(" ")) {
            thousandsSeparator = separator.charAt(0);
            return;
        }
        thousandsSeparator = ' ';
    }

    // formats a number with the thousands separator of the current language
    private static String formatNumber(int value) {
        // Digits are written from the end of the buffer, and a separator goes in wherever pos
        // reaches a multiple of 4. With a 12-char buffer, 1234567 puts 765 at 11..9, a separator
        // at 8, 432 at 7..5, a separator at 4 and 1 at 3. Values below 1000, including all
        // negative ones, skip this path.
        if (thousandsSeparator != ' ' && value >= 1000) {
            for (int i = 0; i < numberBuffer.length; i++) {
                numberBuffer[i] = ' ';
            }
            int pos = numberBuffer.length - 1;
            do {
                numberBuffer[pos--] = (char) (value % 10 + 48);
                value /= 10;
                if (pos % 4 == 0) {
                    numberBuffer[pos--] = thousandsSeparator;
                }
            } while (value > 0);
            // pos now points at the last digit written, unless a separator was written after it:
            // for 123456 that separator sits at 4 and is skipped, so the text never starts with a
            // separator.
            pos++;
            if (numberBuffer[pos] == thousandsSeparator) {
                pos++;
            }
            return String.valueOf(numberBuffer, pos, numberBuffer.length - pos);
        }
        return Integer.toString(value);
    }

    /**
     * Loads the items of a group for one layout type, sets their regions and paths, and gives each
     * item a type and value by difficulty. It returns the number of items set up, or 0 for an
     * unknown type. The tables are read at difficulty - 1, so difficulty starts at 1, and
     * difficulty 1 leaves every item at type 3.
     */
    private static int setupLayout(int groupIndex, int type) {
        layoutType = type;
        switch (type) {
            case 0:
            case 3:
            case 4: {
                int kind;
                int[] heights;
                int[] steps;
                switch (layoutType) {
                    case 0:
                        kind = 0;
                        heights = heightTable0;
                        steps = stepTable0;
                        break;
                    case 3:
                        kind = 4;
                        heights = heightTable3;
                        steps = stepTable3;
                        break;
                    case 4:
                        kind = 5;
                        heights = null;
                        steps = stepTable4;
                        break;
                    default:
                        kind = -1;
                        heights = null;
                        steps = null;
                        break;
                }
                groupBox = new int[8];
                targetBox = new int[8];
                targetCount = 0;
                loadTiles(Device.getResource(65538), kind, groupIndex, 0, 1);
                itemCount = cellInfo[groupIndex][2];
                computeBounds(groupBox, 0, itemCount);
                // Path step for the chosen difficulty, shared by the main path and, in the lane
                // layouts, by every lane.
                moveSpeed = steps[difficulty - 1];
                if (layoutType == 0) {
                    groupBox[5] = cellHeight;
                } else {
                    groupBox[5] = groupBox[1];
                }
                groupBox[4] = 2 * cellSize;
                groupBox[6] = 16 * cellSize;
                if (layoutType == 4) {
                    groupBox[7] = groupBox[3];
                } else {
                    int rows = heights[difficulty - 1];
                    // The region height leaves out the rows given for this difficulty: with 6 rows
                    // it is (16 - 6) = 10 cells tall, starting two cells in from the left and 16
                    // cells wide.
                    groupBox[7] = (16 - rows) * cellHeight;
                }
                targetBox[4] = groupBox[0];
                targetBox[5] = groupBox[1];
                startSlide(targetBox, targetBox[4], targetBox[5], moveSpeed);
                resetGroup(groupIndex, itemCount);
                // Kind 2 items are the targets that allTargetsDone waits for. Higher difficulties
                // upgrade kind 1, and at level 4 kind 0 too; at difficulty 4 kind 0 gets type 4
                // (value 1), kind 1 type 5 (value 3), and targets stay at type 3 (value 0).
                for (int i = 0; i < itemCount; i++) {
                    Object[] item = cellData[i];
                    int itemKind = getKind(item);
                    int itemType = 3;
                    if (itemKind == 2) {
                        targetCount++;
                    }
                    switch (difficulty) {
                        case 2:
                            if (itemKind == 1) {
                                itemType = 4;
                            }
                            break;
                        case 3:
                            if (itemKind == 1) {
                                itemType = 5;
                            }
                            break;
                        case 4:
                            if (itemKind == 0) {
                                itemType = 4;
                            }
                            if (itemKind == 1) {
                                itemType = 5;
                            }
                            break;
                        default:
                            break;
                    }
                    setFrame(item, itemType);
                    setDefense(item, defenseFor(itemType));
                }
                return itemCount;
            }
            // Main items first, then three lanes, each loaded after the items already there. The
            // lanes start at columns 1, 7 and 13; layout 1 puts them all on row 10, while layout 5
            // starts at a row that depends on difficulty and moves each lane down two rows.
            case 1:
            case 5: {
                int kind;
                int laneKind;
                switch (layoutType) {
                    case 5:
                        kind = 6;
                        laneKind = 7;
                        moveSpeed = stepTable5[difficulty - 1];
                        break;
                    default:
                        kind = 1;
                        laneKind = 3;
                        moveSpeed = stepTable1[difficulty - 1];
                        break;
                }
                groupBox = new int[8];
                targetBox = new int[8];
                targetCount = 0;
                loadTiles(Device.getResource(65538), kind, groupIndex, 0, 1);
                itemCount = firstLaneItem = cellInfo[groupIndex][2];
                computeBounds(groupBox, 0, itemCount);
                if (layoutType == 1) {
                    groupBox[4] = 2 * cellSize;
                    groupBox[5] = cellHeight;
                    groupBox[6] = 16 * cellSize;
                    groupBox[7] = groupBox[3];
                } else {
                    groupBox[4] = groupBox[0];
                    groupBox[5] = groupBox[1];
                    groupBox[6] = groupBox[2];
                    groupBox[7] = groupBox[3];
                }
                targetBox[4] = groupBox[0];
                targetBox[5] = groupBox[1];
                startSlide(targetBox, targetBox[4], targetBox[5], moveSpeed);
                actors = new Actor[3];
                for (int i = 0; i < 3; i++) {
                    Actor lane = new Actor(null);
                    actors[i] = lane;
                    loadTiles(Device.getResource(65538), laneKind, groupIndex, itemCount, 2);
                    // After each load, the lane's size is taken from the group record; the lane
                    // items start at the current itemCount, which then grows by that size.
                    laneSize = cellInfo[groupIndex][2];
                    int[] rect = lane.box;
                    if (layoutType == 1) {
                        rect[0] = (1 + i * 6) * cellSize;
                        rect[1] = 10 * cellHeight;
                        shiftSprites(itemCount, laneSize, rect[0], rect[1]);
                        computeBounds(rect, itemCount, laneSize);
                        rect[4] = rect[0];
                        rect[5] = rect[1] - cellHeight;
                        rect[6] = rect[2];
                        rect[7] = 5 * cellHeight;
                    } else {
                        rect[0] = (1 + i * 6) * cellSize;
                        rect[1] = (laneRowTable[difficulty - 1] + (i << 1)) * cellHeight;
                        shiftSprites(itemCount, laneSize, rect[0], rect[1]);
                        computeBounds(rect, itemCount, laneSize);
                        rect[4] = 2 * cellSize;
                        rect[5] = rect[1];
                        rect[6] = 16 * cellSize;
                        rect[7] = rect[3];
                    }
                    lane.target[4] = rect[0];
                    lane.target[5] = rect[1];
                    startSlide(lane.target, rect[0], rect[1], moveSpeed);
                    itemCount += laneSize;
                }
                // The group record is rewritten with the full size, main items plus all three
                // lanes, so all of them are typed below.
                resetGroup(groupIndex, itemCount);
                for (int i = 0; i < itemCount; i++) {
                    Object[] item = cellData[i];
                    int itemKind = getKind(item);
                    int itemType = 3;
                    // Actor items may be of kind 2 but are never counted as targets; only the first
                    // firstLaneItem items are.
                    if (itemKind == 2 && i < firstLaneItem) {
                        targetCount++;
                    }
                    switch (difficulty) {
                        case 2:
                            if (itemKind == 0) {
                                itemType = 4;
                            }
                            break;
                        case 3:
                            if (itemKind == 0) {
                                itemType = 5;
                            }
                            break;
                        case 4:
                            if (itemKind == 0) {
                                itemType = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    setFrame(item, itemType);
                    setDefense(item, defenseFor(itemType));
                }
                return itemCount;
            }
            // A single block with no path. columnCount is a quarter rounded down (10 items give
            // 2), and every item is placed one cell above waveBaseY, whose row drops as the difficulty
            // table value rises.
            case 2:
                targetCount = 0;
                cursor = 0;
                loadTiles(Device.getResource(65538), 2, groupIndex, 0, 1);
                itemCount = cellInfo[groupIndex][2];
                resetGroup(groupIndex, itemCount);
                for (int i = 0; i < itemCount; i++) {
                    Object[] item = cellData[i];
                    int itemKind = getKind(item);
                    int itemType = 3;
                    if (itemKind == 2) {
                        targetCount++;
                    }
                    switch (difficulty) {
                        case 2:
                        case 3:
                            if (itemKind == 0) {
                                itemType = 4;
                            }
                            break;
                        case 4:
                            if (itemKind == 0) {
                                itemType = 5;
                            }
                            break;
                        default:
                            break;
                    }
                    setFrame(item, itemType);
                    setDefense(item, defenseFor(itemType));
                }
                columnCount = itemCount >> 2;
                waveBaseY = (10 - heightTable2[difficulty - 1]) * cellHeight;
                shiftSprites(0, itemCount, 0, waveBaseY - cellHeight);
                return itemCount;
            // Item count comes from column 1 here, not 2, and item types are left as loaded;
            // cooldowns gets one zeroed slot per item.
            case 6:
                targetCount = 0;
                loadTiles(Device.getResource(65538), 8, groupIndex, 0, 1);
                itemCount = cellInfo[groupIndex][1];
                resetGroup(groupIndex, itemCount);
                for (int i = 0; i < itemCount; i++) {
                    if (getKind(cellData[i]) == 2) {
                        targetCount++;
                    }
                }
                cooldowns = new int[itemCount];
                return itemCount;
            default:
                return 0;
        }
    }

    /**
     * Also true when the layout had no targets at all, as after the default case sets none.
     */
    private static boolean allTargetsDone() {
        if (targetCount <= 0) {
            return true;
        }
        return false;
    }

    /**
     * The hits a cell of the type withstands before it breaks: 4 withstands 1 and 5 withstands 3,
     * every other type 0.
     */
    private static int defenseFor(int itemType) {
        if (itemType == 4) {
            return 1;
        }
        if (itemType == 5) {
            return 3;
        }
        return 0;
    }

    /**
     * Marks the group with the given size in both count columns and clears its other fields, so
     * later reads of columns 1 and 2 see the full item count.
     */
    private static void resetGroup(int groupIndex, int size) {
        cellInfo[groupIndex][0] = 1;
        cellInfo[groupIndex][4] = 0;
        cellInfo[groupIndex][7] = 0;
        cellInfo[groupIndex][5] = 0;
        cellInfo[groupIndex][6] = 0;
        cellInfo[groupIndex][3] = 5137;
        cellInfo[groupIndex][1] = size;
        cellInfo[groupIndex][2] = size;
    }
	public static int stateCode;
	public static int maxLives;
	public static int scoreB;
	private static int[] levelIds;
	/**
	 * One unpacked bitmap of 465 bytes per lap, each byte 0 or 1, filled by buildBitmaps and read
	 * by drawLevelPath.
	 */
	private static byte[][] pathBitmaps;
	private static Transform matrix;
	public static int result;
	private static int currentLevel;
	private static int completedLaps;
	private static String titleText;

	private static GameScreen overlay;
	private static GameScreen menu;

	/**
	 * Scratch buffer for drawLevelPath, four ints per path cell: lit flag, x, y and size.
	 */
	private static int[] pathCells;
	private static int[][] packedPaths;

	/**
	 * Result-screen state, advanced by tick and read by paintRanks.
	 */
	private static int animState;
	private static int levelChangeTimer;
	private static int countedPoints;
	/**
	 * pointsLeft and shownTotal are the two numbers paintRanks draws: the points still to count and the
	 * running total.
	 */
	private static int pointsLeft;
	private static int shownTotal;
	/**
	 * segmentSpan is the size of the current band and segmentOffset is how far the total has
	 * reached inside it; together they set the lit share of the path.
	 */
	private static int segmentSpan;
	private static int segmentOffset;
	private static int[] pathCellCounts;
	public static int finished;
	private static int[] unlockNameIds;
	public static boolean[] unlockShown;
	
	/**
	 * Writes the union box of the count cells from start into outBounds as x, y, width and
	 * height. Hidden cells are included, unlike in shiftSprites. Example: kind-1
	 * cells at x 0 and x cellSize give x 0 and width 2 * cellSize.
	 */
	private static void computeBounds(int[] outBounds, int start, int count) {

		int minX = 20 * cellSize;
		int minY = 17 * cellHeight;
		int maxY = 0;
		int maxX = 0;

		for (int idx = start; idx < start + count; idx++) {
			Object[] item = cellData[idx];
			minX = Math.min(minX, ((int[]) item[0])[1]);
			minY = Math.min(minY, ((int[]) item[0])[2]);
			maxX = Math.max(maxX, ((int[]) item[0])[1] + widthOf(item));
			maxY = Math.max(maxY, ((int[]) item[0])[2] + heightOf(item));
		}

		outBounds[3] = maxY - minY;
		outBounds[2] = maxX - minX;
		outBounds[0] = minX;
		outBounds[1] = minY;
	}


	
	/**
	 * Moves the supplied sprites
	 * @param start first sprite index
	 * @param len sprites
	 * @param dx displacement on X axis
	 * @param dy displacement on Y axis
	 */
	private static void shiftSprites(int start, int len, int dx, int dy) {

		for (int i = start; i < start + len; i++) {
			Object[] item = cellData[i];
			// Hidden cells, those with bit 31 set, keep their pixel position.
			if (isVisible(item)) {
				int x = ((int[]) item[0])[1] + dx;
				int y = ((int[]) item[0])[2] + dy;

				((int[]) item[0])[1] = x;
				((int[]) item[0])[2] = y;
			}
		}
	}

	/**
	 * Initiates an animation. If the distance is zero, the animation ends immediately
	 * @param anim object to animate
	 * @param tx target X
	 * @param ty target Y
	 * @param speed trip speed
	 */
	private static void startSlide(int[] anim, int tx, int ty, int speed) {
		// Slots of anim: 0 and 1 start, 2 and 3 target, 4 and 5 current position, 6 elapsed ms, 7
		// duration ms. The slide starts from the current position.
		int cx = anim[4];
		int cy = anim[5];
		int dx = Math.abs(cx - tx);
		int dy = Math.abs(ty - cy);
		int min = Math.min(dx, dy);
		// approximate distance: max + 53/128 of min
		int dist = Math.max(dx, dy) + (((min << 5) + (min << 4) + (min << 2) + min) >> 7);
		anim[6] = 0;
		// With a zero duration, the first stepSlide call meets elapsed >= duration and reports the
		// slide as finished.
		if (dist == 0) {
			anim[7] = 0;
			anim[0] = anim[2] = anim[4];
			anim[1] = anim[3] = anim[5];
			return;
		}
		// speed is in distance units per second and must not be zero. Example: distance 141 at
		// speed 282 gives 500 ms, which is 20 steps of 25 ms.
		anim[7] = dist * 1000 / speed;
		anim[0] = anim[4];
		anim[1] = anim[5];
		anim[2] = tx;
		anim[3] = ty;
	}

	/** 
	 * Advances the animation 25 ms
	 */
	private static boolean stepSlide(int[] anim, int speed) {
		// evaluate the evolution of the animation
		anim[6] += 25;
		// When time runs out, the current position snaps to the target so rounding never leaves it
		// short.
		if (anim[6] >= anim[7]) {
			// if it reached the destination, finish
			anim[4] = anim[2];
			anim[5] = anim[3];
			return true;
		}

		// works for X and Y the same way!
		for (int i = 0; i < 2; i++) {
			int sidx = i == 0 ? 0 : 1;
			int tidx = i == 0 ? 2 : 3;
			int midx = i == 0 ? 4 : 5;

			// linear interpolation between source and target
			if (anim[sidx] < anim[tidx]) {
				// Example: source 0, target 100, duration 500, elapsed 250 gives 50; the clamp
				// keeps it from passing the target. An axis whose source equals its target is left
				// unchanged.
				anim[midx] = anim[sidx] + ((anim[tidx] - anim[sidx]) * anim[6]) / anim[7];
				anim[midx] = Math.min(anim[midx], anim[tidx]);
			} else if (anim[sidx] > anim[tidx]) {
				anim[midx] = anim[sidx] - ((anim[sidx] - anim[tidx]) * anim[6]) / anim[7];
				anim[midx] = Math.max(anim[midx], anim[tidx]);
			}
		}
		return false;
	}

	
	public final static void updateProgress() {
		progress = getTotalScore();
		// currentLevel and completedLaps both start at the band that holds the stored total; the
		// animation then moves them forward together.
		completedLaps = currentLevel = levelIndexOf( progress );
	}

	/**
	 * Draws the path bitmap for laps, lighting the share progressValue / max of its set cells.
	 * offsetX moves the whole path sideways in units of 1400, and animate picks the browsing
	 * camera spot and a swaying roll.
	 */
	private static void drawLevelPath(Graphics g, float offsetX, int progressValue, int max, int laps,
			boolean animate) {
        int cx;
        int cy;
        if (animate) {
            // home screen view
            cx = 0;
            cy = 875;
        } else {
            // transition view
            cx = (int) (1400.0F * offsetX);
            cy = 980;
        }

        Scene3D.lookAt(0.0F /* ex */, -3000.0F /* ey */, -500.0F /* ez */, 0.0F /* cx */, 0.0F /* cy */, 0.0F /* cz */, 0.0F /* ux */, 0.0F /* uy */, 1.0F /* uz */);
        
        // limit laps to 15 for display
        if (laps >= 15) {
        	laps = 15;
        	progressValue = 0;
        	max = 1000000;
        }
        
        int white  = 0x00ffffff;
        int orange = 0x00ff5c0d;
        int yellow = 0x00fdd302;
        
        int litCount = 0;
        int pathWidth = pathCellCounts[laps];
        float delta   = 1.0f * max / pathWidth;
        // pathCellCounts[laps] counts the cells of the path. Example: 40 cells and 12800 of 25600
        // light 20 cells, with delta = 640 points per cell.
        int litCells  = max == 0 ? 0 : pathWidth * progressValue / max;
        int bit       = 464;
        g.setColor(0x00000000);
        int cell      = 14;
        int row       = 31;
        int curColor = GameRenderer.blendColor(yellow, orange, 255);
        int lightColor = GameRenderer.blendColor(curColor, white, 255);
        int count = 0;

        // collect the cells of the path: lit flag, x, y and size, four ints per cell
        while (bit > 0) {
            if (pathBitmaps[laps][bit] != 0) {
                int lit = 0;
                if (litCount <= litCells && progressValue != 0) {
                    // Alpha is 255 for cells 20 or more behind the front and fades toward 0 at the
                    // front.
                    int cellAlpha = Math.min((litCells - litCount) * 255 / 20, 255);
                    litCount++;
                    SpriteBatch litSprite = GameRenderer.boxBatches[2][5];
                    litSprite.setImage(12);
                    litSprite.setColor(GameRenderer.blendColor(lightColor, curColor, cellAlpha));
                    lit = 1;
                } else {
                    SpriteBatch plainSprite = GameRenderer.boxBatches[2][0];
                    plainSprite.setColor(0x00BBBBBB);
                    plainSprite.setImage(0);
                }

                float sizeScale = 1.0f;
                // The front cell grows with the partial cell of progress. Example: 13120 of 25600
                // on 40 cells gives litCells 20 and scale (13120 - 12800) / 640 = 0.5, so size 75.
                if (litCells == litCount - 1 && lit != 0) {
                    sizeScale = (progressValue - (litCount - 1) * delta) / delta;
                }

                pathCells[count++] = lit;
                pathCells[count++] = cx + 100 * (cell - 7);
                pathCells[count++] = cy - row * 54;
                pathCells[count++] = (int) (150.0f * sizeScale);
            }
            bit--;

            if (--cell < 0) {
                cell = 14;
                row--;

                // Each new row mixes yellow and orange by row * 255 / 31, giving the path a
                // gradient.
                curColor = GameRenderer.blendColor(yellow, orange, row * 255 / 31);
                lightColor = GameRenderer.blendColor(curColor, 0x00ffffff, 255);
            }
        }

		// While browsing, the roll follows a cosine with a 16 second period; the transition view
		// uses a fixed 0.5.
		float roll = animate ? (float) Math.cos(Math.PI * (System.currentTimeMillis() % 16000L) / 8000.0) : 0.5f;

		// first the plain cells, then the lit ones
		for (int pass = 0; pass < 2; pass++) {
			int instances = 0;
			for (int idx = 0; idx < count; idx += 4) {
				if (pathCells[idx] == pass) {
					boolean lit = pathCells[idx] == 1;
					pathBatch.setInstance(pathCells[idx + 1], pathCells[idx + 2], pathCells[idx + 3], instances, lit, roll);
					instances++;
				}
			}
			if (instances > 0) {
				pathBatch.count = instances;
				pathBatch.setActive(pass == 1);
				pathBatch.resetTransform();
				pathBatch.rotateTurns(0.15f * roll, 0.0f, 0.0f, 1.0f);
				if (pass == 1) {
					pathBatch.setImage(12);
					pathBatch.setColor(orange);
				} else {
					pathBatch.setImage(0);
					pathBatch.setColor(0x00BBBBBB);
				}
				pathBatch.render();
			}
		}
    }
	

	/**
	 * Unpacks the path bitmaps, one byte per bit.
	 */
	public final static void buildBitmaps() {

		pathBitmaps = new byte[16][];
        for (int i = 0; i < 16; i++) {

			int shift = 0;
			int idx = 0;
			pathBitmaps[i] = new byte[465];
			byte[] bits = pathBitmaps[i];
			int word = packedPaths[i][idx++];
			int[] packed = packedPaths[i];
            for ( int x=0; x < 465 ; x++ ) {
				bits[ x ] = (byte) ((word >> shift) & 0x00000001);
				shift++;
				if (shift >= 32) {
					shift = 0;
					word = packed[ idx++ ];
                }
            }
		}
	}

	/**
	 * Returns the band i with thresholds[i] <= progress < thresholds[i + 1]. Example: thresholds
	 * {0, 100, 300} and progress 150 give 1. Progress below thresholds[0] gives
	 * Integer.MAX_VALUE.
	 */
	public final static int levelIndexOf(int progress) {
		for (int i = 0; i < thresholds.length; i++) {
			if ((progress >= thresholds[i]) && (progress < thresholds[i + 1])) {
				return i;
			}
		}
		return Integer.MAX_VALUE;
	}

	private static SpriteBatch pathBatch;
	
	/**
	 * The sprite and its 1080-int buffer (270 cells of four ints) are made only once; release
	 * clears them so the next init makes them again.
	 */
	public static void init() {
        GameRenderer.initBoxBatches();
        GameRenderer.initGlowAppearances();

        if (pathBatch == null) {
            pathBatch = new SpriteBatch();
            pathBatch.initBatch();
            pathCells = new int[1080];
        }

	}
	
	public static void release() {
        pathBatch = null;
        pathCells = null;
    }



	/**
	 * Builds both screens. In selection mode (canSelect) it refreshes the stored progress and
	 * titles the chosen level. Otherwise resultScore is the current total minus the progress
	 * stored earlier; for example a stored 1200 and a total of 1500 give 300 points to count. Both
	 * modes restart the animation.
	 */
	public static void rebuildScreens(boolean canSelect, int selectedLevel) {

		overlay = new GameScreen();
		overlay.init(1, 1, 0);

		titleText = Device.format(Device.getText(376), new String[] { "" + getTotalScore() });
		overlay.setTitle(Device.getText(397), null);
		overlay.setMode(2);
		overlay.setPosition(Device.screenWidth(), Device.screenHeight(), false);
		overlay.setFonts(Game.font, Game.font, Game.font);

		menu = new GameScreen();
		menu.init(1, 1, 0);
		menu.setMode(2);

        if (canSelect) {
            updateProgress();
            selectedIndex = selectedLevel;
			menu.setTitle(Device.getText(levelIds[selectedIndex]), null);

			menu.actions[0] = -1;
			menu.actions[1] = 5;
		} else {
			pointsLeft = resultScore = getTotalScore() - progress;
            menu.setTitle(Device.getText(levelIds[currentLevel]), null);
			menu.actions[1] = -1;
			menu.actions[0] = 14;
		}

		menu.setPosition(Device.screenWidth(), Device.screenHeight(), false);
		menu.activate();

		animState = 0;
		stateTimer = 0;
		countedPoints = 0;
	}

	/**
	 * Animation states: 0 start, 1 wait, 2 count the score up, 3 to 5 change to the next level, 6 done.
	 */
	public static int tick(int dt, boolean canSelect) {
        // Returns result, which handleRankKey sets; only the result screen advances the animation.
        GameRenderer.addTime(dt);

		if (canSelect) {
			menu.update(dt);
		} else {
			overlay.update(dt);

			// stateTimer is not advanced during the level change, so the count-up resumes where it
			// stopped when state 5 returns to state 2.
			switch (animState) {
				case 1:
				case 2:
				case 6:
					stateTimer += dt;
					break;
				case 3:
				case 4:
				case 5:
					levelChangeTimer += dt;
					break;
			}

			int nextLevel;
			switch (animState) {
				case 0:
					animState = 1;
					segmentSpan = thresholds[currentLevel + 1] - thresholds[currentLevel];
					segmentOffset = progress - thresholds[currentLevel];
					stateTimer = 0;
					// If the stored total already sits past the start band, the level change plays
					// at once.
					if ((nextLevel = levelIndexOf(progress)) > currentLevel) {
						currentLevel = nextLevel;
						shownTotal = thresholds[nextLevel];
						animState = 3;
					}
					break;
				case 1:
					shownTotal = progress;
					pointsLeft = resultScore;
					segmentSpan = thresholds[currentLevel + 1] - thresholds[currentLevel];
					segmentOffset = progress - thresholds[currentLevel];
					if (stateTimer >= 500) {
						animState = 2;
						stateTimer = 0;
					}
					break;
				case 2:
					// Counts linearly over 3000 ms. Example: 300 points at 1500 ms move 150, so
					// 150 are left and the total shows progress + 150.
					countedPoints = resultScore * stateTimer / 3000;
					pointsLeft = resultScore - countedPoints;
					shownTotal = progress + countedPoints;
					if ((nextLevel = levelIndexOf(countedPoints + progress)) > currentLevel) {
						currentLevel = nextLevel;
						// On crossing a threshold, the shown total stops at that threshold while
						// the level change plays.
						shownTotal = thresholds[nextLevel];
						animState = 3;
					} else if (stateTimer >= 3000) {
						stateTimer = 0;
						animState = 6;
						// After 3000 ms the earned points are committed to progress.
						progress += resultScore;
						resultScore = 0;
					}
					if (animState == 6) {
						segmentSpan = thresholds[currentLevel + 1] - thresholds[currentLevel];
						segmentOffset = progress - thresholds[currentLevel];
					} else {
						segmentSpan = thresholds[currentLevel + 1] - thresholds[currentLevel];
						segmentOffset = progress + countedPoints - thresholds[currentLevel];
					}
					break;
				case 3:
					if (levelChangeTimer >= 500) {
						levelChangeTimer = 0;
						animState = 4;
					}
					break;
				case 4:
					if (levelChangeTimer >= 500) {
						levelChangeTimer = 0;
						animState = 5;
					}
					break;
				case 5:
					// After the one second slide, the next lap's bitmap becomes the current one
					// and the title follows the new level.
					if (levelChangeTimer >= 1000) {
						levelChangeTimer = 0;
						animState = 2;
						completedLaps++;
                        menu.setTitle(Device.getText(levelIds[currentLevel]), null);
                        menu.setPosition(Device.screenWidth(), Device.screenHeight(), false);
                    }
					break;
				case 6:
					pointsLeft = 0;
					shownTotal = progress;
					segmentSpan = thresholds[currentLevel + 1] - thresholds[currentLevel];
					segmentOffset = progress - thresholds[currentLevel];
					// Called on every tick for as long as the animation stays in state 6.
					Game.onProgressAnimationDone();
					break;
			}

			menu.update(dt);
		}

		return result;
	}

	public static final void handleRankKey(int cmd, int type, boolean canSelect) {
		if (type == 0) {
			// 52, 53 and 54 are the codes of the '4', '5' and '6' keys
			int action = Device.getKeyCode(cmd);
			if (canSelect) {
				if (action == 52 || action == 54) {
					switch (action) {
						case 52:
							selectedIndex--;
							break;
						case 54:
							selectedIndex++;
							break;
					}
					// Selection wraps over the first levelIds.length - 1 entries. Example: length
					// 6 gives indices 0 to 4, so 0 - 1 becomes 4 and 5 becomes 0.
					if (selectedIndex < 0) {
						selectedIndex = levelIds.length - 2;
					}
					if (selectedIndex >= levelIds.length - 1) {
						selectedIndex = 0;
					}
					rebuildScreens(true, selectedIndex);
				}
			} else if (action == 53) {
				result = 1;
			}
		}
		if (type == 3) {
			// Commands 14 and 1 set result 1 and command 5 sets result 2, which tick returns to
			// its caller.
			if (cmd == 14 || cmd == 1) {
				result = 1;
				return;
			}
			if (cmd == 5) {
                result = 2;
            }
		}
	}

	public static void paintRanks(Graphics g, boolean canSelect) {
		if (canSelect) {
            int bgH = Device.screenHeight();
			int total = getTotalScore();

            Scene3D.beginFrame(g);
            GameRenderer.drawSkyEffect();

			// Keeps selectedIndex + 1 a valid threshold index.
			if (selectedIndex == levelIds.length - 1) {
				selectedIndex = levelIds.length - 2;
			}
			int fill = 25600;
			int bandEnd = thresholds[selectedIndex + 1];
			int bandStart = thresholds[selectedIndex];
			if (total < bandEnd) {
				if (total > bandStart) {
					// Fill is in units of 25600 inside the selected band. Example: band 100 to 300
					// and a total of 200 give 12800, half lit; a total past the band lights it
					// fully.
					fill = (25600 * (total - bandStart)) / (bandEnd - bandStart);
				} else {
					fill = 0;
				}
			}
			drawLevelPath(g, 0.0f, fill, 25600, selectedIndex, true);
            Scene3D.endFrame(g);

			g.setColor(0);
			menu.paint(g, 0, 0);

			Game.font.drawString(g, titleText, (Device.screenWidth() / 2), Game.titleBar.getHeight() + 8, 17);

			// The arrows move out by up to scoreB >> 5 pixels over each 600 ms, then jump back.
			int arrowOffset = (scoreB >> 5) * Math.abs((int) System.currentTimeMillis() % 600) / 600;
			GameRenderer.counterSprite.draw(g, GameRenderer.counterSprite.frame[2] + arrowOffset, Device.screenHeight() >> 1);
			GameRenderer.statusSprite.draw(g, Device.screenWidth() - GameRenderer.statusSprite.frame[2] - arrowOffset, Device.screenHeight() >> 1);

			drawLevelIcons(g, bgH * 9 / 10, selectedIndex, true);
			return;
		}

        int bgWidth = Device.screenWidth();
        int bgHeight = Device.screenHeight();
		int pointsScale = 256;

		g.setColor(0x00FFFFFF);

        Scene3D.beginFrame(g);
        GameRenderer.drawSkyEffect();

		switch (animState) {
			case 0:
			case 1:
				drawLevelPath(g, 0.0f, segmentOffset, segmentSpan, completedLaps, false);
				// Falls from 768 at the start to 256 after the 500 ms wait.
				pointsScale = 768 - 512 * stateTimer / 500;
				break;
			case 2:
				drawLevelPath(g, 0.0f, segmentOffset, segmentSpan, completedLaps, false);
				break;
			case 3:
				drawLevelPath(g, 0.0f, 100, 100, completedLaps, false);
				break;
			case 4:
				drawLevelPath(g, 0.0f, 100, 100, completedLaps, false);
				break;
			case 5:
				// The old path slides from x 0 to -1400 while the next lap, still unlit, slides in
				// from 1400 to 0.
				float offsetX = (float) levelChangeTimer / 1000;
                drawLevelPath(g, -offsetX, 100, 100, completedLaps, false);
                drawLevelPath(g, 1 - offsetX, 0, 100, completedLaps + 1, false);
                break;
			case 6:
				drawLevelPath(g, 0.0f, segmentOffset, segmentSpan, completedLaps, false);
				break;
		}
        Scene3D.endFrame(g);

		menu.paint(g, 0, 0);
		g.setColor(0);

		if (pointsLeft < 0) {
			pointsLeft = 0;
		}
		if (shownTotal < 0) {
			shownTotal = 0;
		}
		int barY = bgHeight * 83 / 100 + 2;
		if (pointsLeft != 0) {
			g.setColor(0x00FFFFFF);
			GameRenderer.drawNumberSprite(g, GameRenderer.digitSprite, bgWidth >> 1, bgHeight / 7, pointsLeft, pointsScale, false, true);
		}
        GameRenderer.drawNumberSprite(g, GameRenderer.timerSprite, bgWidth >> 1, barY, shownTotal, 256, false, true);
        overlay.paint(g, 0, barY + GameRenderer.timerSprite.frame[3]);
		if (animState == 4) {
			// jump grows from 0 to 4000 over 500 ms, so the total rises by up to half the screen
			// height while its alpha argument climbs from 256.
			int jump = 5 * 800 * levelChangeTimer / 500;
            GameRenderer.drawNumberSprite(g, GameRenderer.timerSprite, bgWidth >> 1, barY - ((bgHeight >> 1) * jump / (5 * 800)),
                    shownTotal, 256 + jump, false, true);
		}
	}

	/**
	 * Draws a centred row of squares: for levels, 3-pixel squares with 2-pixel gaps; for
	 * achievements, 2-pixel squares with 1-pixel gaps. Example: 5 levels span 25 pixels starting
	 * at sw / 2 - 12. Reached or achieved entries are gold, and the current entry gets a frame.
	 */
	private static void drawLevelIcons(Graphics g, int y, int current, boolean levels) {

        int sw = Device.screenWidth();

        int iconCount = (levels) ? levelIds.length - 1 : achievementDefs.length;
		int space = levels ? 2 : 1;
		int size = levels ? 3 : 2;

		int x = (sw >> 1) - (iconCount * (space + size) >> 1);

		for (int i = 0; i < iconCount; i++) {
			boolean reached = ((levels) ? (i <= (levelIndexOf(getTotalScore()) - 1)) : (achievedFlags[i] != 0));

			if (i == current) {
				if (space > 1) {
                    g.setColor(0x00519294);
					g.fillRect(x - 2, y - 2, size + 4, size + 4);
				}
                g.setColor(0x0074CCA2);
				g.fillRect(x - 1, y - 1, size + 2, size + 2);
                g.setColor(0x00FFF1C6);
			} else if (reached) {
                g.setColor(0x00FFCC66);
			} else {
                g.setColor(0x00676767);
			}
			g.fillRect(x, y, size, size);
			x += space + size;
		}
	}

	public static final boolean createMenu() {
        int percent = countUnlocked() * 20;
        System.out.println("points " +  percent );

        boolean hasNewAchievements = false;
		unlockMenu.init(1, 5, 1);
		unlockMenu.setTitle(Device.getText(465), null);

		int j = 0;
        // unlockShown makes each unlocked item appear in this menu only once; items are numbered in
        // the order they are found.
        for (int i = 0; i < 5; i++) {
			if (!unlockShown[i] && isUnlocked(i)) {
				unlockMenu.addItem(j++, 1, Device.getText(unlockNameIds[i]), null, -1);
				hasNewAchievements = true;
				unlockShown[i] = true;
			}
		}
		unlockMenu.actions[0] = 1;
		unlockMenu.setPosition(Device.screenWidth(), Device.screenHeight(), false);

		if (hasNewAchievements) {
			Game.onAchievementsUnlocked();
		}

		System.out.println( "menuCreated " + hasNewAchievements);
		return hasNewAchievements;
	}

	public static final void hideMenu() {
		unlockMenu.activate();
	}

	public static final void paintMenu(Graphics g) {
		unlockMenu.paint(g);
	}

	public static final int updateMenu(int dt) {
		unlockMenu.update(dt);
		return finished;
	}

	public final static boolean isUnlocked(int index) {
		switch (index) {
			case 0:
			case 1:
				int percent = countUnlocked() * 20;
                // Needs countUnlocked() * 20 of at least 50 or 180, that is 3 or 9 unlocks.
                return (percent >= ((index == 0) ? 50 : 180));
			case 2:
                return isAchievementUnlocked(15);
			case 3:
                return isAchievementUnlocked(16);
			case 4:
                return isAchievementUnlocked(17);
		}
		return false;
    }
	
	public static final void keyMenu( int keycode, int type ) {
        unlockMenu.handleKey( keycode, type );
		// The confirm key or command 1 sets finished, which updateMenu passes back.
		if ( type == 0 && Device.getKeyCode( keycode ) == 53 ) {
			finished = 1;
		}
		if ( type == 3 && keycode == 1 ) {
			finished = 1;
		}
	}
	
	/**
	 * Allocates memory for the cell.
	 */
	public static void initCell(Object[] cell) {
		cell[0] = new int[4];
		cell[1] = new boolean[2];
	}

	/** 
	 * Transform a packed integer value to the cell array of data fields.
	 * @param data the int value representing the packed list of properties.
	 */
	public static void unpackCell(Object[] cell, int data) {
		cell[0] = new int[4];
		cell[1] = new boolean[2];
		((int[]) cell[0])[0] = data & ~0x3ff;
		setX(cell, (data & 0x3e0) >> 5);
		setY(cell, data & 0x1f);
	}

	/**
	 * Does a copy of the data between the two matrix cells.
	 */
	public static void copyCell(Object[] dest, Object[] source) {
		dest[0] = new int[4];
		dest[1] = new boolean[2];
		((int[]) dest[0])[0] = ((int[]) source[0])[0];
		((int[]) dest[0])[1] = ((int[]) source[0])[1];
		((int[]) dest[0])[2] = ((int[]) source[0])[2];
		((boolean[]) dest[1])[0] = ((boolean[]) source[1])[0];
		((int[]) dest[0])[3] = ((int[]) source[0])[3];
		((boolean[]) dest[1])[1] = ((boolean[]) source[1])[1];
	}

	/**
	 * The first int of a cell packs: bit 31 hidden flag (0 means visible), bits 29-30 kind,
	 * bits 23-28 frame, bits 20-22 layer, bits 15-19 group, bits 12-14 direction, bits 10-11 defense.
	 */
	public static final boolean isVisible(Object[] cell) {
		return ((((int[]) cell[0])[0] >> 31) & 1) == 0;
	}

	public static final int getKind(Object[] cell) {
		return (((int[]) cell[0])[0] >> 29) & 3;
	}
	
	public static final int getFrame(Object[] cell) {
		return (((int[]) cell[0])[0] >> 23) & 0x3f;
	}

	public static final int getLayer(Object[] cell) {
		return (((int[]) cell[0])[0] >> 20) & 7;
	}

	private static int getDirection(Object[] cell) {
		return (((int[]) cell[0])[0] >> 12) & 7;
	}

	public static final int getDefense(Object[] cell) {
		return (((int[]) cell[0])[0] >> 10) & 3;
	}

	public static final int getX(Object[] cell) {
		// Turns the pixel x into a column by integer division.
		return (((int[]) cell[0])[1]) / cellSize;
	}

	/**
	 * Return the number of pixels in width an object have
	 */
	private static int widthOf( Object[] cell ) {
		// Kind 1 is one cell, kind 2 is two cells wide and kind 3 is two by two; kind 0 has no
		// size, so computeBounds counts only its origin.
		switch (getKind(cell)) {
			case 1:
				return cellSize;
            case 2:
            case 3:
				return cellSize * 2;
		}
		return 0;
	}

	/**
	 * Return the the number of pixels in high an object have
	 */
	private static int heightOf( Object[] cell ) {
		switch (getKind(cell)) {
			case 1:
			case 2:
				return cellHeight;
            case 3:
				return cellHeight * 2;
		}
		return 0;
	}

	public static final int getY(Object[] cell) {
		return (((int[]) cell[0])[2]) / cellHeight;
	}
	
	/**
	 * 0xe07fffff clears bits 23 to 28; only the low six bits of value are kept, so 70 is stored as
	 * 6.
	 */
	public static final void setFrame(Object[] cell, int value) {
		((int[]) cell[0])[0] = (((int[]) cell[0])[0] & 0xe07fffff) | ((value & 0x3f) << 23);
	}

	public static final void setLayer(Object[] cell, int value) {
		((int[]) cell[0])[0] = ((((int[]) cell[0])[0] & ~0x700000) | ((value & 7) << 20));
	}

	private static void setGroup(Object[] cell, int value) {
		((int[]) cell[0])[0] = ((((int[]) cell[0])[0] & ~0xf8000) | ((value & 0x1f) << 15));
	}

	private static void setDirection(Object[] cell, int value) {
		((int[]) cell[0])[0] = ((((int[]) cell[0])[0] & ~0x7000) | ((value & 7) << 12));
	}

	public static final void setDefense(Object[] cell, int value) {
		((int[]) cell[0])[0] = ((((int[]) cell[0])[0] & ~0xc00) | ((value & 3) << 10));
	}
	
	public static final void setX(Object[] cell, int x) {
		((int[]) cell[0])[1] = x * cellSize;
	}


    /**
     * Sets the row of a cell.
     * The value is scaled by cellHeight and stored in slot 2 of the int[] at state[0].
     */
    public static final void setY(Object[] state, int value) {
        // Offsets are given in cells and stored in scaled units, so a value of 3 stores 3 *
        // cellHeight.
        value *= cellHeight;
        // Stores into state[0][2]
        ((int[]) state[0])[2] = value;
    }

    /**
     * Hides the cell.
     */
    private static void hideCell(Object[] state) {
        // Sets the highest bit (0x80000000) of Flags at [0][0]
        ((int[]) state[0])[0] |= 0x80000000;
    }

    /**
     * Shows the cell again.
     */
    private static void showCell(Object[] state) {
        // Clears the highest bit (0x80000000) of Flags at [0][0]
        ((int[]) state[0])[0] &= 0x7fffffff;
    }

    /**
     * Initializes a cell.
     * Packs kind, frame, layer and defense into the first int, as isVisible describes.
     */
    public static final void initState(Object[] state, int kind, int frame, int layer, int extra, int x, int y) {
        // Frames 4 and 5 withstand one and three hits; every other frame breaks at the first.
        int defense;
        switch (frame) {
            case 3:
                defense = 0;
                break;
            case 4:
                defense = 1;
                break;
            case 5:
                defense = 3;
                break;
            default:
                defense = 0;
                break;
        }

        // Pack the fields into int[0] (stored at arr[0])
        // Bitfield layout: 30-29: kind, 28-23: frame, 22-20: layer, 11-10: defense
        int packed = 0;
        // Each value is masked before shifting so an out-of-range argument cannot spill into a
        // neighbouring field. For example, kind 5 & 3 packs as 1 and frame 70 & 63 packs as 6.
        packed |= (kind & 3) << 29;
        packed |= (frame & 63) << 23;
        packed |= (layer & 7) << 20;
        packed |= (defense & 3) << 10;

        ((int[]) state[0])[0] = packed;

        setX(state, x);
        // The row goes through setY, so the cellHeight scaling is applied here too.
        setY(state, y);

        // Init sub-flags
        ((boolean[]) state[1])[0] = false;
        ((int[]) state[0])[3] = 0;
        ((boolean[]) state[1])[1] = false;
    }

    /**
     * Initializes the float buffer and the int state buffer.
     */
    public static void initBuffers(Object[] state) {
        // Fresh arrays replace whatever these slots held. Running this during a message discards
        // the rotation and every timer and index in the control buffer. paintMessage adds float[1] /
        // speedFactor to float[0] on each rotating frame.
        state[1] = new float[2]; // [0] rotation, [1] last tick
        state[4] = new int[10]; // General purpose state buffer

        // Initialize Rotation to 0
        ((float[]) state[1])[0] = 0.0f;
    }

    /**
     * Lazy-loads the overlay image and the 3D scene.
     */
    public static final void ensureResources(Object[] platform) {
        // [0] -> Scene3D2, [2] -> Image, [3] -> wrapped text lines
        if (platform[2] == null) {
            // The image is created only while the slot is empty, so repeated calls reuse it.
            platform[2] = Resources.loadImage(327803, 0, 65536);
        }

        // The scene is created, initialized and started once. releaseResources leaves slot 0
        // alone, so a started scene survives a release.
        if (platform[0] == null) {
            platform[0] = new Scene3D2();
            ((Scene3D2) platform[0]).initialize();
            ((Scene3D2) platform[0]).start();
        }
    }

    /**
     * Releases heavy resources to free memory.
     */
    public static final void releaseResources(Object[] platform) {
        // Clearing slot 3 drops the wrapped lines. ensureResources restores the image but not the
        // lines, so only a new startMessage makes updateAndGetEvent and paintMessage usable again.
        platform[2] = null;
        platform[3] = null;
    }

    /**
     * Initializes the message screen.
     * Generates the text content based on message type and subtype.
     */
    public static final void startMessage(Object[] state, int subtype, int type) {
        // state[4] is configuration/state buffer
        // Index 1: Message Type
        // Index 2: Message Subtype

        ((int[]) state[4])[1] = type;
        ((int[]) state[4])[2] = subtype;

        // Soft-key commands by type
        if (type == 2 && (subtype == 3 || subtype == 1)) {
            // Ids 14, 15, 13 and 37 are the same ids onEvent turns into input values: 14 and 15
            // become 1, 13 becomes 3, and 37 becomes 2.
            Device.addCommand(15, 0);
        } else {
            Device.addCommand(14, 0);
        }

        // Subtype 1 sends 13 for every message type, while 37 is sent only for type 2 with subtype
        // 3.
        if (subtype == 1) {
            Device.addCommand(13, 0);

        } else if (type == 2 && subtype == 3) {
            Device.addCommand(37, 0);
        }

        // When no branch below matches (for example type 1 with subtype 4), the text stays empty
        // and an empty string is wrapped.
        String messageText = "";
        String[] args; // Arguments for Device.format

        switch (((int[]) state[4])[1]) {
            case 1:
                if (((int[]) state[4])[2] == 0) {
                    messageText = Device.getText(141);
                } else if (((int[]) state[4])[2] == 1) {
                    // The remainder picks one of six topics, which is later passed to
                    // glowAppearanceArray as a format argument.
                    messageTopic = BattleField.nextRandom() % 6;

                    // Pick a random hint
                    int hintIdIndex = BattleField.nextRandom() % stageIds.length;

                    // The template is a randomly chosen stage hint followed by text 142 on the
                    // next line.
                    String template = Device.getText(stageIds[hintIdIndex]) + "\\n" + Device.getText(142);

                    // Difference since the last message
                    // The shown difference is measured from the previous message. With currentTime
                    // 1200 and lastTime 1000 the argument is "+200"; with lastTime 1300 it is
                    // "-100"; zero shows as "+0". lastTime is then moved forward so the next
                    // message compares against this one.
                    int diff = currentTime - lastTime;
                    lastTime = currentTime;

                    // The argument order must match the template's placeholders. With
                    // elapsedDistance 12, the last two arguments become "3" and "13".
                    args = new String[] {
                            formatNumber(specialBricksBroken),
                            formatNumber(currentScore),
                            (diff >= 0 ? "+" : "-") + Math.abs(diff),
                            GameRenderer.getLabelFromEnd(messageTopic),
                            Integer.toString((elapsedDistance / 5) + 1),
                            Integer.toString(elapsedDistance + 1)
                    };

                    messageText = Device.format(template, args);

                } else if (((int[]) state[4])[2] == 3) {
                    messageTopic = BattleField.nextRandom() % 6;
                    String template = Device.getText(144);

                    // Subtype 3 resets the reference time without showing a difference, so the
                    // next subtype 1 message measures from this point.
                    lastTime = currentTime;

                    args = new String[] {
                            formatNumber(specialBricksBroken),
                            formatNumber(currentScore),
                            GameRenderer.getLabelFromEnd(messageTopic),
                            Integer.toString((elapsedDistance / 5) + 1),
                            Integer.toString(elapsedDistance + 1)
                    };

                    messageText = Device.format(template, args);

                } else if (((int[]) state[4])[2] == 2) {
                    // A random entry of levelIds supplies the first line, and text 143 follows it.
                    int i = BattleField.nextRandom() % levelIds.length;
                    String template = Device.getText(levelIds[i]) + "\\n" + Device.getText(143);

                    args = new String[] {
                            formatNumber(specialBricksBroken),
                            formatNumber(currentScore)
                    };

                    messageText = Device.format(template, args);
                }
                break;

            case 2:
                if (((int[]) state[4])[2] == 0) {
                    // The only argument is the fixed number 5.
                    args = new String[] { Integer.toString(5) };
                    messageText = Device.format(Device.getText(145), args);

                } else if (((int[]) state[4])[2] == 2) {
                    int i = BattleField.nextRandom() % levelIds.length;
                    String template = Device.getText(levelIds[i]) + "\\n" + Device.getText(146);

                    // bestLevel is shown one-based, so a stored 0 reads as "1".
                    args = new String[] {
                            Integer.toString(Game.continues),
                            Integer.toString(bestLevel + 1),
                            formatNumber(currentScore)
                    };

                    messageText = Device.format(template, args);

                } else if (((int[]) state[4])[2] == 1) {
                    args = new String[] { Integer.toString(Game.continues) };
                    messageText = Device.format(Device.getText(150), args);

                } else if (((int[]) state[4])[2] == 4) {
                    messageText = Device.getText(147);

                } else if (((int[]) state[4])[2] == 5) {
                    messageText = Device.format(Device.getText(148), new String[] { formatNumber(currentScore) });

                } else if (((int[]) state[4])[2] == 3) {
                    args = new String[] {
                            Integer.toString(bestLevel + 1),
                            formatNumber(currentScore),
                            Integer.toString(Game.continues)
                    };
                    messageText = Device.format(Device.getText(149), args);
                }
                break;

            case 3:
                if (((int[]) state[4])[2] == 0) {
                    // Text ids and numbers are selected by difficulty (1-based)
                    int[] textIds = { 389, 390, 391, 392 };
                    // difficulty must be 1 to 4 because both tables are indexed with difficulty -
                    // 1. For example, difficulty 3 gives "140" and text 391.
                    int[] lens = { 100, 100, 140, 150 };

                    args = new String[] {
                            Integer.toString(lens[difficulty - 1]),
                            Device.getText(textIds[difficulty - 1])
                    };

                    messageText = Device.format(Device.getText(151), args);

                } else if (((int[]) state[4])[2] == 2) {
                    int i = BattleField.nextRandom() % levelIds.length;
                    String template = Device.getText(levelIds[i]) + "\\n" + Device.getText(152);

                    // bonusPoints >> 2 shows a quarter of the points (10 shows as 2). currentScore /
                    // 1000 truncates (2500 shows as 2), matching the value submitScores sends for
                    // mode 3.
                    args = new String[] {
                            Integer.toString(elapsedDistance + currentIndex + 1),
                            Integer.toString(bonusPoints >> 2),
                            Integer.toString(currentScore / 1000)
                    };

                    messageText = Device.format(template, args);
                }
                break;

            case 4:
                if (((int[]) state[4])[2] == 0) {
                    messageText = Device.getText(153);

                } else if (((int[]) state[4])[2] == 2) {
                    int i = BattleField.nextRandom() % levelIds.length;
                    String template = Device.getText(levelIds[i]) + "\\n" + Device.getText(154);

                    // The first argument combines elapsedDistance and currentIndex, one-based, as
                    // submitScores does for mode 4.
                    args = new String[] {
                            Integer.toString(elapsedDistance + currentIndex + 1),
                            formatNumber(specialBricksBroken),
                            formatNumber(currentScore)
                    };

                    messageText = Device.format(template, args);
                }
                break;
        }


        // Index 6: Current Char Index Display
        ((int[]) state[4])[6] = 0;
        // Index 7: Current Line Index
        ((int[]) state[4])[7] = 0;

        // Wrap text into lines
        // state[3] : Word-wrapped string array (String[])
        state[3] = GameScreen.wrapText(messageText, Game.font, screenWidth - 16);

        // Set initial text on 3D renderer
        ((Scene3D2) state[0]).setText(((String[])state[3])[0]);

        // Determine 3D Visual Mode
        int visualMode = 3;
        // Subtype 1 draws a random mode from 0 to 3, and subtypes 2, 4 and 5 pick fixed modes.
        // Subtypes 0 and 3 keep the default of 3.
        switch (((int[]) state[4])[2]) {
            case 1:
                visualMode = BattleField.nextRandom() % 4;
                break;
            case 2:
                visualMode = 0;
                break;
            case 4:
                visualMode = 2;
                break;
            case 5:
                visualMode = 1;
                break;
        }
        ((Scene3D2) state[0]).setMode(visualMode);

        // Reset Timers
        // Index 3: Typing timer
        // Index 4: Line delay timer
        // Index 5: Total running time
        ((int[]) state[4])[3] = 0;
        ((int[]) state[4])[4] = 0;
        ((int[]) state[4])[5] = 0;
        ((int[]) state[4])[9] = 0;
        ((int[]) state[4])[8] = 0; // State 0 (intro animation)
        ((int[]) state[4])[0] = -1; // Input register
    }

    /**
     * Each call advances timers by tick milliseconds, steps the reveal, and returns -1 or an event
     * code derived from the input register. The register is consumed on every call, so input that
     * arrives between calls yields at most one event.
     */
    public static final int updateAndGetEvent(Object[] objects, int tick) {
        int event = -1;

        // Update time counter
        ((int[]) objects[4])[9] += tick;

        switch (((int[]) objects[4])[8]) {
            case 0: // State: intro animation
                // Wait for 500ms
                if (((int[]) objects[4])[9] >= 500) {
                    ((int[]) objects[4])[9] = 0;
                    ((int[]) objects[4])[8] = 1; // Move to Main Logic
                }
                break;

            case 1: { // State: Main (Typing / Active)
                // Index 3 holds time owed to the typewriter, and the loop below pays it off 40 ms
                // per character. Index 5 only grows; paintMessage uses it for scrolling, spin, bobbing
                // and the cursor blink.
                int totalTime = ((int[]) objects[4])[3] + tick;
                ((int[]) objects[4])[3] = totalTime;

                int cycleTime = ((int[]) objects[4])[5] + tick;
                ((int[]) objects[4])[5] = cycleTime;

                // Sync updates
                ((float[]) objects[1])[1] = tick;
                // The same tick is stored in float[1], where paintMessage reads it as the rotation
                // step.
                GameRenderer.addTime(tick);

                // Text Reveal Logic (Typewriter effect)
                if (((int[]) objects[4])[7] >= ((String[])objects[3]).length) {
                    // Completed all lines
                    if (((int[]) objects[4])[2] == 5) {
                        ((Scene3D2) objects[0]).clear();
                    }
                    // Once every line is shown, this branch runs on every later update, so
                    // finishText is called repeatedly, not once.
                    Game.finishText();
                } else {
                    // Typing line
                    if (((int[]) objects[4])[6] >= ((String[])objects[3])[((int[]) objects[4])[7]].length()) {
                        // Line finished, wait a bit
                        totalTime = ((int[]) objects[4])[4] + tick;
                        ((int[]) objects[4])[4] = totalTime;

                        // A fully typed line stays for 700 ms before index 7 advances. When index
                        // 7 reaches the line count, no new text is set and the next call enters
                        // the completion branch.
                        if (((int[]) objects[4])[4] >= 700) { // Wait 700ms
                            ((int[]) objects[4])[4] = 0;
                            ((int[]) objects[4])[3] = 0; // Reset type timer
                            ((int[]) objects[4])[6] = 0; // Reset char index

                            // Next Line
                            totalTime = ((int[]) objects[4])[7] + 1;
                            ((int[]) objects[4])[7] = totalTime;

                            if (((int[]) objects[4])[7] < ((String[])objects[3]).length) {
                                ((Scene3D2) objects[0])
                                        .setText(((String[])objects[3])[((int[]) objects[4])[7]]);
                            }
                        }
                    } else {
                        // Typing chars, 40ms per char
                        int typeSpeed = 40;
                        // Each pass spends 40 ms of owed time and reveals one character. A 100 ms
                        // tick from zero goes 100, 60, 20, -20, revealing three characters and
                        // leaving a 20 ms debt that delays the next one. Index 6 can pass the line
                        // length; the length check above and the clamp in drawMessage absorb that.
                        while (((int[]) objects[4])[3] > 0) {
                            ((int[]) objects[4])[3] -= typeSpeed;
                            ((int[]) objects[4])[6]++;
                        }
                    }
                }

                // Update 3D
                ((Scene3D2) objects[0]).update(tick);
            }
                break;
        }

        // Determine Event Return Code based on Type and Input

        // Input register is index [0]: -1 none, 1 confirm, 2 and 3 set by platform events

        if (((int[]) objects[4])[0] == 3) {
            // Input value 3 (mapped from platform event 13) overrides all other rules and always
            // gives event 7.
            event = 7;
        } else if (((int[]) objects[4])[0] == 1) {
            // A confirm on subtype 2 or 5 gives event 5 whatever the message type.
            switch (((int[]) objects[4])[2]) {
                case 2:
                case 5:
                    event = 5;
                    break;
                default:
                    event = -1;
                    break;
            }
        }

        // This table covers the remaining type and subtype pairs. Type 2 subtype 1 gives 9 on
        // confirm and 8 on input value 2. Type 1 subtype 3 gives 11 on confirm.
        if (event == -1) {
            // Fallback Logic depending on type with generic Input flags
            if (((int[]) objects[4])[1] == 1) {
                if (((int[]) objects[4])[2] == 3) {
                    if (((int[]) objects[4])[0] == 1) {
                        event = 11;
                    }
                } else if (((int[]) objects[4])[2] == 0) {
                    if (((int[]) objects[4])[0] == 1) {
                        event = 10;
                    }
                }
            } else if (((int[]) objects[4])[1] == 3) {
                if (((int[]) objects[4])[0] == 1) {
                    event = 12;
                }
            } else if (((int[]) objects[4])[1] == 4) {
                if (((int[]) objects[4])[0] == 1) {
                    event = 13;
                }
            } else if (((int[]) objects[4])[1] == 2) {
                if (((int[]) objects[4])[2] == 3 || ((int[]) objects[4])[2] == 1) {
                    if (((int[]) objects[4])[0] == 1) {
                        event = 9;
                    } else if (((int[]) objects[4])[0] == 2) {
                        event = 8;
                    }
                } else if (((int[]) objects[4])[2] == 0) {
                    if (((int[]) objects[4])[0] == 1) {
                        event = 8;
                    }
                }
            }
        }

        // Global catch-all
        if (event == -1 && ((int[]) objects[4])[0] == 1) {
            // A confirm that nothing above handled, such as type 1 subtype 1, ends as event 6 for
            // subtypes 0, 1, 3 and 4.
            if (((int[]) objects[4])[2] == 0 || ((int[]) objects[4])[2] == 1 || ((int[]) objects[4])[2] == 3
                    || ((int[]) objects[4])[2] == 4) {
                event = 6;
            }
        }

        // Reset input flag
        ((int[]) objects[4])[0] = -1;

        // The register was already reset to -1, so the next call reports nothing unless onEvent
        // stores a new input first.
        return event;
    }

    /**
     * Drawing depends on the phase in index 8. Any phase other than 0 or 1 draws nothing.
     */
    public static final void paintMessage(Object[] objects, Graphics g) {
        int[] state = (int[]) objects[4];

        switch (state[8]) {
            case 0: // STATE_APPEAR
            {
                // Black background
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.setColor(0xFFFFFF);
                // Intro time from index 9 grows the shape in steps: a centre point below 200 ms,
                // then the middle half of a line, then a quarter-height bar starting at 3/8 of the
                // height, and finally a full white fill until the phase switches at 500 ms.
                int t = state[9];
                int w = screenWidth;
                int h = screenHeight;

                // Simple shape animation before the main state
                if (t < 200) {
                    // Point
                    g.drawLine(w >> 1, h >> 1, w >> 1, h >> 1);
                } else if (t >= 200 && t < 300) {
                    // Wider Line
                    g.drawLine(w >> 2, h >> 1, (w * 3) >> 2, h >> 1);
                } else if (t >= 300 && t < 400) {
                    // Solid Bar
                    g.fillRect(0, (h * 3) >> 3, w, h >> 2);
                } else {
                    // Full Fill
                    g.fillRect(0, 0, w, h);
                }
            }
                break;

            case 1: // STATE_MAIN / ACTIVE
                g.setColor(0x000000);
                // Background and 3D drawing go between beginFrame and endFrame. The 2D text and
                // tiles are drawn after endFrame, so they land on top.
                Scene3D.beginFrame(g);

                // Render Background
                int scrollX = 800 + (state[5] % 3500);
                // The scroll position cycles through 800 to 4299. For example, index 5 at 5000
                // gives 800 + 1500 = 2300.
                GameRenderer.drawBackgroundAt(scrollX);

                // Setup 3D Camera
                // LookAt(Eye x,y,z, Center x,y,z, Up x,y,z)
                Scene3D.lookAt(0.0F, -4000.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F);

                boolean textFinished = ((Scene3D2) objects[0]).isDone();
                // Both values come from the scene. The overlay transforms keep being applied until
                // the scene reports done and 6000 has elapsed.
                int exitTime = ((Scene3D2) objects[0]).getElapsed();

                // Overlay is drawn until done and 6000 elapsed
                if (!textFinished || exitTime < 6000) {
                    GameRenderer.waterOverlayNode.resetTransform();

                    // Rotate the Banner
                    float animAngle = (state[5] / 40000.0f);
                    // The spin angle grows by 1 per 40000 ms of index 5, on top of a fixed tilt of
                    // 0.5 about the x axis.
                    GameRenderer.waterOverlayNode.rotateTurns(animAngle, 0, 1, 0); // Spin
                    GameRenderer.waterOverlayNode.rotateTurns(0.5f, 1, 0, 0); // Tilt

                    float scale = 0.6f;
                    GameRenderer.waterOverlayNode.scale(scale, scale, scale);

                    GameRenderer.waterOverlayNode.render();
                }

                // The bob follows a sine of index 5 in seconds, so one full swing takes about 6283
                // ms, with peak 0.03.
                float bob = 0.03f * (float) Math.sin(state[5] / 1000.0f); // Bobbing effect

                // Rotation divisor; grows after the text is done, rotation stops after 5000
                float speedFactor = 15000.0f;
                boolean rotating = true;
                if (textFinished) {
                    int fadeDur = 2000;
                    speedFactor = 1000.0f;
                    // After the scene is done, the bob fades linearly: full at elapsed 0, 0.75 at
                    // 250, and zero from 1000 on.
                    float speedProgress = Math.max((1000.0f - exitTime) / 1000.0f, 0.0f);

                    bob *= speedProgress;
                    if (exitTime > 5000) {
                        rotating = false; // Stop rotation
                    }
                    if (exitTime > 1000) {
                        // The divisor grows from 1000 after elapsed 1000 by 20000 per 2000 ms.
                        // Elapsed 2000 gives 11000 and elapsed 3000 gives 21000, so the spin slows
                        // until it stops after 5000.
                        speedFactor = 1000.0f + (20000.0f * (exitTime - 1000) / fadeDur);
                    }
                }

                // The angle in float[0] grows by the last tick divided by speedFactor. A 50 ms
                // tick at 15000 adds about 0.0033 per frame. The angle is stored, so it persists
                // across frames.
                if (rotating) {
                    // Rotation step
                    ((float[]) objects[1])[0] += ((float[]) objects[1])[1] / speedFactor;
                }

                // Apply Main Rotation (objects[1][0])
                GameRenderer.waterNode.resetTransform();
                GameRenderer.waterNode.rotateTurns(((float[])objects[1])[0], 0, 0, 1); // Spin Z
                GameRenderer.waterNode.rotateTurns(bob, 1, 0, 0); // Bob X
                GameRenderer.waterNode.render();

                ((Scene3D2) objects[0]).resetTransform();
                ((Scene3D2) objects[0]).rotateTurns(((float[])objects[1])[0], 0, 0, 1);
                ((Scene3D2) objects[0]).rotateTurns(bob, 1, 0, 0);
                ((Scene3D2) objects[0]).translate(0, -500, 0);
                ((Scene3D2) objects[0]).render();

                ((Scene3D2) objects[0]).resetTransform();
                ((Scene3D2) objects[0]).rotateTurns(((float[])objects[1])[0], 0, 0, 1);
                ((Scene3D2) objects[0]).rotateTurns(bob, 1, 0, 0);
                ((Scene3D2) objects[0]).translate(0, 500, 0);
                ((Scene3D2) objects[0]).rotateTurns(0.5f, 0, 0, 1); // Tilt
                ((Scene3D2) objects[0]).render();

                // The 3D frame ends before any 2D drawing.
                Scene3D.endFrame(g);

                // 2D OVERLAY ELEMENTS
                drawMessage(objects, g, false); // Earlier lines, under the overlay

                // Tile the overlay image across the screen
                g.setClip(0, 0, screenWidth, screenHeight);
                // The image repeats every 32 pixels across and down, starting at y 1, covering
                // everything from the earlier text lines.
                for (int y = 1; y < screenHeight; y += 32) {
                    for (int x = 0; x < screenWidth; x += 32) {
                        g.drawImage((Image) objects[2], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // The current line is drawn after the tiles so it stays visible above them.
                drawMessage(objects, g, true); // Current line, over the overlay
                break;
        }
    }

    /**
     * Event Loop Handler.
     * Maps key and platform events to the input register.
     */
    public static final void onEvent(Object[] state, int id, int type) {
        // Key event mapped to 53
        if (type == 0 && Device.getKeyCode(id) == 53) {
            ((int[]) state[4])[0] = 1;
        }

        // Platform Events
        if (type == 3) {
            // Platform ids 1, 14 and 15 act as a confirm, like key code 53. Id 13 stores 3, which
            // forces event 7, and id 37 stores 2, which only type 2 subtypes 1 and 3 turn into
            // event 8.
            if (id == 1) {
                ((int[]) state[4])[0] = 1;
            } else if (id == 14 || id == 15) {
                ((int[]) state[4])[0] = 1;
            } else if (id == 13) {
                ((int[]) state[4])[0] = 3;
            } else if (id == 37) {
                ((int[]) state[4])[0] = 2;
            }
        }
    }

    /**
     * Submits the score and the mode's result, and stores the mode 1 results.
     */
    public static void submitScores() {
        // Scores go to the boards only while active is false. Board 0 always gets getTotalScore(), and
        // each mode from 1 to 4 adds its own board and value.
        if (!active) {
            HighScores.insertScore(0, new int[] { getTotalScore() }, null);
            if (gameMode == 1) {
                HighScores.insertScore(2, new int[] { currentScore }, null);
            } else if (gameMode == 2) {
                HighScores.insertScore(1, new int[] { currentScore }, null);
            } else if (gameMode == 3) {
                // The value is truncated to thousands, as in the type 3 message.
                HighScores.insertScore(3, new int[] { currentScore / 1000 }, null);
            } else if (gameMode == 4) {
                HighScores.insertScore(4, new int[] { elapsedDistance + currentIndex + 1 }, null);
            }
        }
        // This part runs whether or not scores were submitted. In mode 1 with flagFired set,
        // currentScore, attemptsLeft and specialBricksBroken are copied into bonusTimer, frameCounter and
        // bonusCount. Otherwise bonusTimer and bonusCount are zeroed and frameCounter is left
        // unchanged.
        if (gameMode == 1) {
            if (flagFired) {
                bonusTimer = currentScore;
                frameCounter = attemptsLeft;
                bonusCount = specialBricksBroken;
                return;
            }
            bonusTimer = 0;
            bonusCount = 0;
        }
    }

    /**
     * Draws the wrapped text lines upwards from the middle of the screen, newest first.
     * With currentOnly set only the line being typed is drawn, otherwise only the earlier ones.
     */
    private static void drawMessage(Object[] state, Graphics g, boolean currentOnly) {
        // The shift pair rounds the font height down to an even value, so a height of 15 gives 14.
        int lineHeight = Game.font.getHeight() >> 1 << 1;
        // y starts one line below the middle because the loop subtracts before each draw, which
        // puts the newest line at the middle.
        int y = (screenHeight >> 1) + lineHeight;
        // Drawing starts at index 7, clamped to the last line once all lines are done. It walks
        // back to older lines and stops when the next y would go above the top.
        for (int line = Math.min(((int[]) state[4])[7], ((String[]) state[3]).length - 1); line >= 0 && (y -= lineHeight) >= 0; line--) {
            // currentOnly keeps just the line at index 7 and the other pass skips it. After
            // completion, index 7 equals the line count, so the current pass draws nothing and the
            // other pass draws every line.
            if ((!currentOnly || line == ((int[]) state[4])[7]) && (currentOnly || line != ((int[]) state[4])[7])) {
                int shown = ((int[]) state[4])[7] == line ? ((int[]) state[4])[6] : ((String[]) state[3])[line].length();
                // The line being typed shows index 6 characters, clamped because index 6 can
                // overshoot the line length. Earlier lines are shown whole.
                int end = Math.min(shown, ((String[]) state[3])[line].length());
                String text = ((String[]) state[3])[line].substring(0, end);
                Game.font.drawString(g, text, 8, y, 20);
                // Blinking cursor after the line being typed
                if (((int[]) state[4])[7] == line && ((int[]) state[4])[5] % 200 < 100) {
                    // The cursor is drawn for 100 ms out of every 200 ms of index 5, right after
                    // the visible text.
                    Game.font.drawString(g, "_", 8 + Game.font.stringWidth(text), y, 20);
                }
            }
        }
    }

    /**
     * This is moved to currentTime by type 1 subtypes 1 and 3.
     */
    public static int lastTime;
    public static boolean dirty;
    /**
     * Text ids of the stage hints; a type 1 subtype 1 message starts with a random one of them.
     */
    private static int[] stageIds;

    /*
     * Values of the constants, and the tables and buffers that the methods above read but never
     * create. Sizes follow the highest index each method uses. Text ids 600 to 799 are this
     * class's: stage hints 600, rank names 610, hint dialogs 630, unlock names 680, hint tips
     * 690, achievement names 700 and descriptions 740.
     */
    static {
        // one cell is 100 by 150 world units in GameRenderer, which scales raw units by 0.277
        cellSize = 360;
        cellHeight = 540;
        cellScale = 1024;
        SPEED_UNIT = 300;
        timeUnit = 1000;
        baseSpeed = 0;
        baseDelay = 0;
        maxTimeLimit = 99;
        maxSprites = 8;
        screenEdge = 225;
        // currentTime above 20, 40 and 60 gives difficulty 2, 3 and 4 in game mode 1
        difficultyThresholds = new int[] { 20, 40, 60 };
        // points per cell frame, one column per difficulty; frames 2 to 5 as game mode 2 gives
        brickPoints = new int[][] { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1000, 1000, 1000, 1000 }, { 100, 100, 100, 100 },
                { 200, 200, 200, 200 }, { 300, 300, 300, 300 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
        // the power-up kinds that can be stored and activated later
        storablePowerUps = new int[] { 4, 5, 6, 11, 12, 13, 23 };
        // three sky looks of (colour, percent) stops
        skyGradients = new int[][] { { 0x1e3c78, 0, 0x78b4f0, 100 }, { 0x3c1e50, 0, 0xf0a078, 100 },
                { 0x102030, 0, 0x5080a0, 100 } };
        rewardValues = new int[0];
        bonusSteps = new int[0];
        stepOffsets = new int[0];
        levelSteps = new int[0];
        LEVEL_TABLE = new int[0];
        // one hint dialog per message index 0 to 40
        statusTable = new int[41];
        for (int i = 0; i < 41; i++) {
            statusTable[i] = 630 + i;
        }
        // type, target, name id, description id; types 8 and 5 are ladders of rising targets
        achievementDefs = new int[][] { { 8, 1, 700, 740 }, { 8, 3, 701, 741 }, { 8, 6, 702, 742 },
                { 5, 5, 703, 743 }, { 5, 10, 704, 744 }, { 5, 20, 705, 745 }, { 10, 50, 706, 746 },
                { 9, 100, 707, 747 }, { 12, 50, 708, 748 }, { 13, 25, 709, 749 }, { 0, 60000, 710, 750 },
                { 1, 20000, 711, 751 }, { 2, 10, 712, 752 }, { 3, 5, 713, 753 }, { 4, 20, 714, 754 },
                { 6, 10, 715, 755 }, { 7, 50000, 716, 756 }, { 11, 30, 717, 757 }, { 14, 60, 718, 758 },
                { 15, 10, 719, 759 }, { 16, 10, 720, 760 }, { 17, 10, 721, 761 }, { 18, 10, 722, 762 },
                { 19, 10, 723, 763 }, { 20, 10, 724, 764 } };
        achievedFlags = new int[achievementDefs.length];
        // rank bands; the last one never ends
        thresholds = new int[] { 0, 5000, 10000, 20000, 35000, 50000, 75000, 100000, 150000, 200000, 300000,
                400000, 500000, 650000, 800000, 1000000, Integer.MAX_VALUE };
        levelIds = new int[17];
        for (int i = 0; i < 17; i++) {
            levelIds[i] = 610 + i;
        }
        stageIds = new int[] { 600, 601, 602, 603 };
        unlockNameIds = new int[] { 680, 681, 682, 683, 684 };
        unlockShown = new boolean[5];
        // hint i points at the last tier of its ladder or at its counter's achievement
        hintTargets = new int[] { 2, 5, 6, 7, 8, 9 };
        hintTextIds = new int[] { 690, 691, 692, 693, 694, 695 };
        // one straight path of 31 cells per lap
        packedPaths = new int[16][15];
        pathCellCounts = new int[16];
        for (int i = 0; i < 16; i++) {
            for (int bit = 7; bit < 465; bit += 15) {
                packedPaths[i][bit >> 5] |= 1 << (bit & 31);
            }
            pathCellCounts[i] = 31;
        }
        // per difficulty
        tickStart = new int[] { 0, 0, 0, 0 };
        tickInterval = new int[] { 1000, 1000, 1000, 1000 };
        tickBonus = new int[] { 10, 15, 20, 25 };
        tickLimit = new int[] { 0, 0, 0, 0 };
        heightTable0 = new int[] { 6, 6, 6, 6 };
        heightTable3 = new int[] { 6, 6, 6, 6 };
        heightTable2 = new int[] { 2, 3, 4, 5 };
        laneRowTable = new int[] { 2, 3, 4, 5 };
        stepTable0 = new int[] { 100, 150, 200, 250 };
        stepTable1 = new int[] { 100, 150, 200, 250 };
        stepTable3 = new int[] { 100, 150, 200, 250 };
        stepTable4 = new int[] { 100, 150, 200, 250 };
        stepTable5 = new int[] { 100, 150, 200, 250 };
        // attack weights, one row per kind and a column per difficulty plus game mode 4
        frequencies = new int[27][5];
        for (int i = 0; i < 27; i++) {
            for (int j = 0; j < 5; j++) {
                frequencies[i][j] = (i == 8 || i == 9) ? 0 : 1;
            }
        }
        aiPatterns = new int[27];
        indicesB = new int[27];
        enabledAttacks = new boolean[27];
        for (int i = 0; i < 27; i++) {
            enabledAttacks[i] = true;
        }
        // cut-scene: track 0 the sky model, 1 the ground, 2 to 25 the sprites; no glows, shakes or
        // checkpoints
        layoutData = new int[52];
        for (int i = 0; i < 26; i++) {
            layoutData[i << 1] = Math.min(i, 2);
            layoutData[(i << 1) + 1] = 131112 + i;
        }
        zoneStarts = new float[24];
        for (int i = 0; i < 24; i++) {
            zoneStarts[i] = 7.0f + 0.2f * i;
        }
        glowKeys = new float[0];
        ranges = new int[0];
        checkpoints = new int[0];
        cameraValues = new float[6];
        // the ball runs 3000 a second at ballSpeedFactor 8, at most twice that
        baseBallSpeed = 3000;
        // paddle row 0 starts at 1000 a second and gains 4000 a second, up to 4000
        steerStep = 1000;
        steerRate = 4000;
        maxSteerSpeed = 4000;
        capsuleSlots = maxSprites;
        rng = new Random();
        messageQueue = new Vector();
        pendingEvents = new Vector();
        // six screens of at most 20 by 17 cells; screen 5 is the extra one
        cellInfo = new int[6][8];
        cellData = new Object[6 * 20 * 17][];
        paddles = new int[2][24];
        balls = new int[3][24];
        capsules = new int[maxSprites][24];
        heldBallPositions = new int[3][2];
        ballHeld = new boolean[3];
        shots = new int[35][4];
        shotTimers = new int[2];
        shotElapsed = new int[2];
        beamState = new int[1][8];
        cannonState = new int[1][7];
        dropState = new int[1][8];
        hitInfo = new int[1][8];
        probeHits = new int[3][8];
        pathOffsets = new int[6];
        pathPoints = new int[4];
        storedPowerUps = new boolean[27];
        capsuleAges = new int[27];
        keyStates = new boolean[41];
        eventQueue = new int[150];
        numberBuffer = new char[12];
    }
}
