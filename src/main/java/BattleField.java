/*
 * Holds one battle's state in static fields and advances it in fixed 25 ms steps. handleKey turns
 * key presses into flags and selections; updateGame reads them on its next step, moves the board
 * and the boss pieces, and returns fadeFrames so the caller knows when a level or run has ended.
 * Renderer events are packed into eventQueue by queueEvent, and flushEvents delivers them once per
 * step. The reset methods each clear a different scope: per-run tallies, per-session score and
 * attempts, or per-level flags. initScene must run before a paused updateGame or handleKey,
 * because both then call gameScreen.
 */
import java.util.Random;
import javax.microedition.m3g.Transform;

public final class BattleField {

    /**
     * Zeroes the kill, pickup and progress tallies only; score, state, attempts and the board are
     * reset by resetSession and startLevel instead.
     */
    public static final void resetStats() {

        killCount = 0;
        coins = 0;

        beetleKills = 0;
        bearKills = 0;
        bonusTotal = 0;

        coinCount = 0;
        ammoCount = 0;
        deaths = 0;
        goalCount = 0;
        healthPotions = 0;
        penaltyCount = 0;
        progressCount = 0;
        streakCount = 0;
        itemsCollected = 0;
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
        // Restarting tickCounter makes the first 250 ms autoScroll pulse fall on the tenth step
        // after the level starts.
        tickCounter = 0;
        state = 1;
        comboStreak = 1;
        exitCode = -1;
        clearKeys();
    }

    /**
     * Session-wide reset: five attempts, and score, armor, distance, jumps and stun cleared.
     * Screen size and keys are left to startLevel.
     */
    public static void resetSession() {
        state = 1;
        attemptsLeft = 5;
        currentScore = 0;
        armorType = 0;
        elapsedDistance = 0;
        previousScore = 0;
        jumps = 0;
        stunTimer = 0;
    }

    /**
     * Reads the screen size from Device and builds gameScreen. gameScreen must exist before
     * updateGame or handleKey run while paused.
     */
    public static void initScene() {
        screenWidth = Device.getWidth();
        screenHeight = Device.getHeight();

        gameScreen = new GameScreen();
        gameScreen.setup(1, 1, 3);
        gameScreen.setMode(2);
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
        GameRenderer.scoreFlashTime = 6000;
        GameRenderer.scoreUpdates++;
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

            enemyTimer += 25;
            hazardTimer += 25;

            if (stunTimer <= 0) {
                if (gameMode == 3) {
                    // elapsedMillis only counts in gameMode 3, and only on steps without a stun.
                    elapsedMillis += 25;
                }

                // enemyTimer is held at 0 while cellInfo[currentIndex][2] is zero, so the timed
                // shot below needs 8000 ms in a row with a non-zero count.
                if (cellInfo[currentIndex][2] == 0) {
                    enemyTimer = 0;
                }
                // enemyTimer grows by 25 per step and must pass 8000, so the shot comes on the
                // 321st such step (8025 ms). It uses bank 4 and the same spawn points as the fire
                // key, without the player selecting that bank.
                if (enemyTimer > 8000 && enabledAttacks[4]) {
                    enemyTimer = 0;
                    fireBullet(findSpawnPoint(currentIndex, 20 * cellSize / 2, true),
                            findSpawnPoint(currentIndex, cellHeight, false), 4);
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

                // Subtracting 250 instead of zeroing keeps the remainder, so autoScroll is true on
                // exactly one step in every ten.
                tickCounter += 25;
                if (tickCounter >= 250) {
                    tickCounter -= 250;
                    autoScroll = true;
                } else {
                    autoScroll = false;
                }

                // States 14, 15 and 16 freeze board animation and boss movement. updateState,
                // event delivery and the end-of-level checks below still run.
                if (state != 14 && state != 15 && state != 16) {

                    phaseOffset += 25;

                    if (autoScroll) {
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
                                boolean expired = false;
                                if (counter == 0) {
                                    expired = true;
                                }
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
                    // to bossVariant. Any other mode does nothing here.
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
                                            // through setFrameOffset.
                                            int firstX = getX(cellData[firstIndex]);
                                            int firstY = getY(cellData[firstIndex]);
                                            int secondX = getX(cellData[secondIndex]);
                                            int secondY = getY(cellData[secondIndex]);
                                            setX(cellData[firstIndex], secondX);
                                            setFrameOffset(cellData[firstIndex], secondY);
                                            setX(cellData[secondIndex], firstX);
                                            setFrameOffset(cellData[secondIndex], firstY);
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 1: {

                            // Boss movement pauses in states 9 and 7, and stops entirely once
                            // allDone() returns true.
                            if (state != 9 && state != 7) {

                                if (!allDone()) {
                                    switch (bossVariant) {
                                        case 0: {
                                            // When stepSlide reports that the current slide is
                                            // done, a random point is picked. playerBox[4] and [5]
                                            // are the area's origin, and [6] and [7] its size
                                            // minus the box's own size [2] and [3]. With box[4] =
                                            // 10, box[6] = 100 and box[2] = 20, newX falls in 10
                                            // to 89. maxX must exceed minX, or the modulo divides
                                            // by zero.
                                            if (stepSlide(targetBox, 25)) {
                                                int minX = playerBox[4];
                                                int minY = playerBox[5];
                                                int maxX = playerBox[4] + playerBox[6] - playerBox[2];
                                                int maxY = playerBox[5] + playerBox[7] - playerBox[3];
                                                int newX = minX + nextRandom() % (maxX - minX);
                                                int newY = minY + nextRandom() % (maxY - minY);
                                                startSlide(targetBox, newX, newY, moveSpeed);
                                            }
                                            // The box follows the slide position held in
                                            // targetBox[4] and [5]. The same delta goes to
                                            // shiftSprites, so the attached sprites move with it.
                                            int dx = targetBox[4] - playerBox[0];
                                            int dy = targetBox[5] - playerBox[1];
                                            playerBox[0] += dx;
                                            playerBox[1] += dy;
                                            shiftSprites(0, itemCount, dx, dy);
                                            break;
                                        }
                                        case 1: {
                                            // Variant 1 slides the box only sideways and keeps its
                                            // current y.
                                            if (stepSlide(targetBox, 25)) {
                                                int minX = playerBox[4];
                                                int maxX = playerBox[4] + playerBox[6] - playerBox[2];
                                                int newX = minX + nextRandom() % (maxX - minX);
                                                startSlide(targetBox, newX, playerBox[1], moveSpeed);
                                            }
                                            int dx = targetBox[4] - playerBox[0];
                                            playerBox[0] += dx;
                                            shiftSprites(0, baseY, dx, 0);

                                            // Each of three lanes owns laneWidth consecutive
                                            // cellData slots, starting at baseY + lane *
                                            // laneWidth. Active lanes slide up and down on their
                                            // own.
                                            for (int lane = 0; lane < 3; lane++) {
                                                Actor actor = actors[lane];
                                                int laneStart = baseY + lane * laneWidth;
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
                                                    for (int i = laneStart; i < laneStart + laneWidth; i++) {
                                                        Object[] element = null;
                                                        element = cellData[i];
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
                                                        for (int i = laneStart; i < laneStart + laneWidth; i++) {
                                                            clearActive(cellData[i]);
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
                                            float amplitude = (float) (2 * cellHeight)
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
                                                    // Odd rows ride the wave at baseX + offset + row *
                                                    // cellHeight. Invisible elements skip the rest of
                                                    // the loop body and leave limit unchanged.
                                                    if (row % 2 == 1) {
                                                        if (isVisible(element)) {
                                                            int newY = baseX + offset + row * cellHeight;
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
                                                        // If the element overlaps gridCells[0], the round
                                                        // ends. That element and every visible layer-2
                                                        // element lower than 13 * cellHeight are then
                                                        // attacked.
                                                        if (rectOverlaps(gridCells[0], false, 0, ((int[]) element[0])[1],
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
                                                int minX = playerBox[4];
                                                int minY = playerBox[5];
                                                int maxX = playerBox[4] + playerBox[6] - playerBox[2];
                                                int maxY = playerBox[5] + playerBox[7] - playerBox[3];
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
                                            int dx = targetBox[4] - playerBox[0];
                                            int dy = targetBox[5] - playerBox[1];
                                            playerBox[0] += dx;
                                            playerBox[1] += dy;
                                            shiftSprites(0, itemCount, dx, dy);
                                            break;
                                        }
                                        case 4: {
                                            // Variant 4 bounces between the left and right bounds
                                            // and keeps the box's current y.
                                            if (stepSlide(targetBox, 25)) {
                                                int minX = playerBox[4];
                                                int maxX = playerBox[4] + playerBox[6] - playerBox[2];
                                                int currentY = playerBox[1];
                                                int newX;
                                                if (targetBox[4] == minX) {
                                                    newX = maxX;
                                                } else {
                                                    newX = minX;
                                                }
                                                startSlide(targetBox, newX, currentY, moveSpeed);
                                            }
                                            int dx = targetBox[4] - playerBox[0];
                                            int dy = targetBox[5] - playerBox[1];
                                            playerBox[0] += dx;
                                            playerBox[1] += dy;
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
                                                int laneStart = baseY + lane * laneWidth;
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
                                                    for (int i = laneStart; i < laneStart + laneWidth; i++) {
                                                        Object[] element = null;
                                                        element = cellData[i];
                                                        ((int[]) element[0])[1] = ((int[]) element[0])[1] + dx;
                                                    }
                                                } else {
                                                    actor.timer += 25;
                                                    if (actor.timer >= 3000) {
                                                        actor.timer = 0;
                                                        actor.active = true;
                                                        for (int i = laneStart; i < laneStart + laneWidth; i++) {
                                                            clearActive(cellData[i]);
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
                                            // step. The element's blend is then restored from
                                            // restoredFrame(5), and it is reactivated and counted
                                            // again.
                                            for (int i = 0; i < itemCount; i++) {
                                                int frame = getFrame(cellData[i]);
                                                if (frame == 5 && cooldowns[i] > 0) {
                                                    cooldowns[i] -= 25;
                                                    if (cooldowns[i] <= 0) {
                                                        cooldowns[i] = 0;
                                                        Object[] element = cellData[i];
                                                        setBlend(element, restoredFrame(frame));
                                                        clearActive(cellData[i]);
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

                GameRenderer.update(25);

                // boardDirty means the board is finished. Modes 1, 3 and 4 rebuild the stage, add
                // 5 to elapsedDistance and return to cell 0. Mode 1 then ends with fadeFrames 5,
                // while modes 3 and 4 clear boardDirty and carry on. Every other mode advances
                // bestLevel and awards 1000 points.
                if (boardDirty) {
                    // The third argument is true only for modes 1 and 2.
                    initStage(true, false, (gameMode == 1 || gameMode == 2 ? true : false));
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
                                resultScore = totalScore() - progress;
                                fadeFrames = 7;
                                DCWall3D.screenState = 0;
                            }
                        }
                    }
                }

                // inputLocked ends the run: the stage is rebuilt, resultScore becomes totalScore()
                // minus progress, mode 1 records its distance in quality, and the step returns 5.
                if (inputLocked) {
                    initStage(true, false, true);
                    flagFired = false;

                    resultScore = totalScore() - progress;
                    if (gameMode == 1) {
                        quality = elapsedDistance;
                    }

                    fadeFrames = 5;
                }

                // autoSteer and eventArmed are cleared at the end of every step that ran the board
                // logic, so a single press is seen for exactly one step.
                autoSteer = false;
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
                Device.setSoftKeys(9, 0);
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
                    // Steps selectedIndex2 backwards with wraparound among countAliveSlots()
                    // entries. With 3 slots and index 0, it becomes 2. scrollOffset -500 marks the
                    // direction for scrolling.
                    int slotCount = countAliveSlots();
                    if (slotCount > 1) {
                        selectedIndex2--;
                        scrollOffset = -500;
                        if (selectedIndex2 < 0) {
                            selectedIndex2 = slotCount - 1;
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
                    downHeld = true;
                    break;
                }
                case 55: {
                    // Moves to the next enabled bank, wrapping to 0 and never landing on bank 22.
                    // At least one bank other than 22 must be enabled for the loop to stop.
                    if (active) {
                        do {
                            selectedBank++;
                            if (selectedBank >= enabledAttacks.length) {
                                selectedBank = 0;
                            }
                        } while (!enabledAttacks[selectedBank]
                                || selectedBank == 22);
                        GameRenderer.selectWeapon(selectedBank);
                    }
                    break;
                }
                case 56: {
                    int slotCount = countAliveSlots();
                    // Steps forward with wraparound. With 3 slots, index 2 becomes 0.
                    if (slotCount > 1) {
                        selectedIndex2++;
                        scrollOffset = 500;
                        if (selectedIndex2 >= slotCount) {
                            selectedIndex2 = 0;
                        }
                    }
                    break;
                }
                case 57: {
                    if (active) {
                        // Fires the selected bank from the same spawn points as the timed shot in
                        // updateGame.
                        fireBullet(findSpawnPoint(currentIndex, 20 * cellSize / 2, true),
                                findSpawnPoint(currentIndex, cellHeight, false), selectedBank);
                    }
                    break;
                }
                case 53: {
                    // Only sets the flag. updateGame clears it at the end of the step.
                    autoSteer = true;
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
                    downHeld = false;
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
        downHeld = false;
        autoSteer = false;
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
    public static void showMenu() {
        GameRenderer.setMode(2);
        defaultFlags = -1;
        nextScreen = -1;
        resetLevel();
        GameRenderer.reset();
        spawnWave();
        GameRenderer.playMusic(musicId);
        prepareLevel();
        GameRenderer.prepare();
        GameRenderer.setCamera(0);
        GameRenderer.refresh();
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
            showHint(hint, false);
        }
    }

    /**
     * Horizontal unit: spawn points use 20 * cellSize / 2, and lane slides use 2 to 18 cellSize.
     */
    public static final int cellSize;

    /**
     * Vertical unit for the spawn height, the wave rows and their fall limits.
     */
    public static final int cellHeight;

    /**
     * Milliseconds toward the next 250 ms autoScroll pulse.
     */
    private static int tickCounter;

    /**
     * gridCells[0] is the rectangle that falling wave pieces are tested against.
     */
    public static int[][] gridCells;

    public static int difficulty;

    public static int bestLevel;

    /**
     * Positions [0] and [1] move with the slide. [2] and [3] are the box size, and [4] to [7] are
     * the area it may move in.
     */
    private static int[] playerBox;

    /**
     * Slide state used by stepSlide and startSlide. The box copies its current position from [4]
     * and [5].
     */
    private static int[] targetBox;

    private static int selectedBank;

    private static boolean eventArmed;

    /**
     * Set to plus or minus 500 to record the direction of the last slot change.
     */
    public static int scrollOffset;

    /**
     * True on one step out of every ten.
     */
    private static boolean autoScroll;

    private static boolean leftHeld;
    private static boolean downHeld;
    private static boolean autoSteer;
    /**
     * Values 7, 8, 9, 14, 15 and 16 are tested or set in this class.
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
    private static int hazardTimer;
    public static int displayScore;
    /**
     * One actor per lane, three in all, used by boss variants 1 and 5.
     */
    private static Actor[] actors;
    private static boolean flagFired;
    public static int itemsCollected;
    public static int streakCount;
    private static int resultScore;
    private static int eventCount;
    /**
     * Packed renderer events. eventCount counts used slots.
     */
    private static int[] eventQueue;
    public static int bestDistance;
    private static char emptyMarker;
    public static int coins;

    public static int killCount;
    public static int bonusTotal;
    public static int beetleKills;
    public static int bearKills;
    public static int ammoCount;
    public static int deaths;
    public static int goalCount;
    public static boolean boardDirty;
    public static int curGem;
    public static int targetGem;
    public static int healthPotions;
    public static int penaltyCount;
    public static int progressCount;
    public static int screenWidth;
    public static int screenHeight;
    public static int gameMode;
    public static int armorType;
    public static int currentScore;
    public static int startColumn;
    public static boolean inputLocked;
    public static int targetScore;
    public static int capacity;
    public static int bonusTimer;
    /**
     * Indexed by bank. Bank 4 also fires on a timer, and bank 22 can never be selected with the
     * cycle key.
     */
    private static boolean[] enabledAttacks;
    /**
     * One row per cell index: [1] is the element count, [2] the reactivated count and [7] the
     * first cellData index.
     */
    public static int[][] cellInfo;
    /**
     * Element slot 0 is an int header: [0] holds flag bits, including the 5-bit counter, [1] is x
     * and [2] is y.
     */
    public static Object[][] cellData;
    /**
     * Must exceed 3 before pieces are shuffled. Lane and cooldown reactivation add to it.
     */
    private static int placedCount;
    private static GameScreen assetPack;
    public static final int[] bonusSteps;
    private static final int[] stepOffsets;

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
    private static int baseX;
    /**
     * First cellData index of lane 0.
     */
    private static int baseY;
    private static int laneWidth;
    /**
     * Passed to every startSlide call.
     */
    private static int moveSpeed;
    public static int elapsedMillis;
    public static int elapsedDistance;
    private static boolean animating;
    /**
     * Per-element milliseconds left before a frame-5 element is restored.
     */
    private static int[] cooldowns;
    public static int jumps;
    private static int comboStreak;
    public static int selectedIndex2;
    /**
     * Wave clock in milliseconds. It drives both sine terms.
     */
    private static int waveTime;
    public static Random rng;

    private static Transform transform;
    /**
     * Selects boss movement 0 to 6 in control mode 1.
     */
    private static int bossVariant;
    public static int controlMode;
    public static int quality;
    public static int attemptsLeft;
    /**
     * Milliseconds toward the timed bank-4 shot.
     */
    private static int enemyTimer;
    public static int coinCount;
    public static Object[] dataBlock;
    public static int musicId;
    /**
     * Grows by 25 each step outside states 14 to 16.
     */
    private static int phaseOffset;
    public static boolean menuVisible;
    /**
     * Set to 1 when a level ends and another follows.
     */
    private static int pendingScene;

}
