/*
 * Keeps one game field's state in static fields and moves objects through it, resolving collisions
 * against a grid of cells or another object's box. slideAgainstWalls projects a moving state
 * record forward and casts three probe segments, either through findPath or against the other
 * object's rectangle. It keeps the nearest hit in slots 16 to 23 of that record. findPath walks
 * grid-line crossings and asks findCellAt what lies at each one, writing the hit into a shared int
 * record. currentIndex, which selectGroup sets, chooses the group of cells in cellInfo and
 * cellData that every lookup reads. Timed effects, boss and event counters, and one-time dialog
 * messages share the same static state.
 */
import java.util.Random;

public final class BattleField {
    public static boolean active;
    private static int weaponLevel;
    public static int difficulty;
    public static Object[] dataBlock;
    public static int kills;
    public static int killCount;
    public static int gems;
    public static int bonusTimer;
    public static int scrollX;
    private static int moveCounter;
    public static int gameMode;
    public static int bonusCount;
    public static boolean paused;
    public static boolean dialogOpen;
    /**
     * One flag per message index; showMessage sets it after showing, so each message appears at
     * most once.
     */
    public static boolean[] keyStates;
    public static GameScreen gameScreen;
    public static int bestLevel;
    public static int extraBonus;
    public static int bonusScore;
    public static int hitCount;
    public static int selectedItem;
    public static int scrollParam;
    public static int quality;
    public static int ammoReserve;
    private static int[] valueTable;
    public static Random rng;
    /**
     * Unit length for the collision normals passed to fillRecord and scaled in slideAgainstWalls.
     */
    public static final int cellScale;
    /**
     * Width of one cell; the field is 20 cells wide, as isBlocked and findCellAt test.
     */
    public static final int cellSize;
    /**
     * Height of one cell; the field is 17 rows tall below the current group's y offset.
     */
    public static final int cellHeight;
    public static boolean boardDirty;
    public static int rageActive;
    private static final int[] levelSteps;
    private static int defaultFlags;
    public static int nextScreen;
    /**
     * Maps a message index to the text id that showMessage passes to GameCanvas.getText.
     */
    private static final int[] statusTable;
    /**
     * Rows are int records: slot 4 is x, 14 is width, 0 is compared with 4096 in
     * slideAgainstWalls, and slots 1 and 3 are set when a start point is pushed out of a box.
     */
    public static int[][] gridCells;
    /**
     * Three ally records; slot 1 nonzero marks an active ally, and slots 4 and 5 hold its
     * position.
     */
    public static int[][] allyStates;
    public static int stateCounter;
    /**
     * Three scratch hit records, one per probe in slideAgainstWalls; slot 0 holds the squared hit
     * distance, or -1 when the probe hit nothing.
     */
    private static int[][] targetStates;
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
    public static boolean[] slotFlags;
    private static boolean bossActive;
    public static int bossMeter;
    private static int bossTimer;
    /**
     * Slot 2 is the bullet's angle, read by bulletDx and bulletDy; resetBossState zeroes slot 3 of
     * every bullet.
     */
    public static int[][] bulletStates;
    private static int[] spawnTimers;
    private static int[] spawnFrames;
    public static int[][] bossStates;
    private static int eventTimer;
    public static int[][] bombStates;
    private static int eventActive;
    /**
     * Countdown for the running event; updateEventPhase derives eventPhase from it as 1600 minus
     * the remaining delay.
     */
    private static int eventDelay;
    public static int eventPhase;
    private static int chainState;
    public static int[][] delayTimer;
    public static int ammo;
    public static int boostTimer;
    public static boolean dirty;
    private static int rapidTimer;
    private static int damageScale;
    private static int sparkTimer;
    /**
     * Per group: slot 0 control mode, 1 cell count, 2 placed count, 3 a packed blocked rectangle,
     * 4 the group's y offset, 7 the first index into cellData.
     */
    public static int[][] cellInfo;
    /**
     * Each cell is an Object[] whose element 0 is an int[] with x in slot 1 and y in slot 2.
     */
    public static Object[][] cellData;
    private static int placedCount;
    public static int currentIndex;
    public static int scrollState;
    public static int playerMode;
    public static int controlMode;
    private static char emptyMarker;
    public static final int[] bonusSteps;

    /**
     * Reads position from state[4..5], velocity from [6..7] and size from [13], and writes the
     * chosen hit to [16..23]. When other is null the probes run through the grid; otherwise they
     * run against other's box at [4..5] with size [14..15]. Returns true only when state was
     * updated.
     */
    private static boolean slideAgainstWalls(int[] state, int[] other, int width, boolean x) {
        boolean changed = false;
        int bestIndex = -1;
        // With x set, the stored distance seeds the comparison, so a probe must beat the hit
        // already recorded; -1 means no hit is recorded yet.
        int bestDist = x ? state[16] : -1;
        // Velocity is scaled by width in 1/1024 steps: velocity 512 with width 2048 gives 512*2048
        // >> 10 = 1024 added to the position.
        int nx = state[4] + ((state[6] * width) >> 10);
        int ny = state[5] + ((state[7] * width) >> 10);
        // Marks every probe record empty before probing so stale hits from earlier calls are not
        // picked.
        for (int n = 0; n < 3; n++) {
            BattleField.targetStates[n][0] = -1;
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
                    hit = BattleField.findPath(BattleField.targetStates[probe], state[4] + BattleField.pathOffsets[probe << 1], state[5] + BattleField.pathOffsets[(probe << 1) + 1], nx + BattleField.pathOffsets[probe << 1], ny + BattleField.pathOffsets[(probe << 1) + 1], true);
                } else {
                    int[] record = BattleField.targetStates[probe];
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
                                // the field's right side; then gridCells[0] is moved left instead.
                                int push = right - startX + 10;
                                if (right < BattleField.cellSize * 20 - 390) {
                                    startX += push;
                                } else {
                                    BattleField.gridCells[0][4] -= push;
                                }
                            } else {
                                int push = startX + 10 - left;
                                if (left > 390) {
                                    startX -= push;
                                } else {
                                    BattleField.gridCells[0][4] += push;
                                }
                            }
                            // After a push the hit is recorded at the pushed start point, with a
                            // forced direction of (0, 1).
                            BattleField.gridCells[0][3] = 0;
                            BattleField.gridCells[0][1] = 2;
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
                            // The vertical-edge crossing is preferred when it lies on the box; the
                            // horizontal one is used only otherwise.
                            if (BattleField.pathPoints[0] >= left && BattleField.pathPoints[0] <= right && BattleField.pathPoints[1] >= top && BattleField.pathPoints[1] <= bottom) {
                                dirY = 0;
                                pointIndex = 0;
                                touched = true;
                            } else if (BattleField.pathPoints[2] >= left && BattleField.pathPoints[2] <= right && BattleField.pathPoints[3] >= top && BattleField.pathPoints[3] <= bottom) {
                                dirX = 0;
                                pointIndex = 2;
                                touched = true;
                            }
                        }
                        if (touched) {
                            boolean useDefaultNormal = true;
                            // For this kind the normal bends with the hit position: the angle runs
                            // from 227 at the left edge to 227 - 199 = 28 at the right edge. The
                            // vertical sign is +1 for gridCells[0] and -1 for any other box.
                            if (other[0] == 4096) {
                                dirY = (other == BattleField.gridCells[0]) ? 1 : -1;
                                int angle = (BattleField.pathPoints[pointIndex] - left) * -199 / other[14] + 227;
                                int normalX = (BattleField.cosine(angle == 128 ? 127 : angle) << 4) * BattleField.cellScale >> 16;
                                int normalY = (BattleField.sine(angle == 128 ? 127 : angle) << 4) * BattleField.cellScale * dirY >> 16;
                                int distX = BattleField.pathPoints[pointIndex] - startX;
                                int distY = BattleField.pathPoints[pointIndex + 1] - startY;
                                BattleField.fillRecord(record, distX * distX + distY * distY, BattleField.pathPoints[pointIndex], BattleField.pathPoints[pointIndex + 1], normalX, -normalY, -dirX, -dirY);
                                // The hit record keeps other's slot 0 in slot 7, where a grid hit
                                // would keep its packed cell code.
                                record[7] = 0 | other[0];
                                useDefaultNormal = false;
                            }
                            if (useDefaultNormal) {
                                int distX = BattleField.pathPoints[pointIndex] - startX;
                                int distY = BattleField.pathPoints[pointIndex + 1] - startY;
                                // A flat box gives an axis normal opposite to the direction of
                                // travel, scaled by cellScale.
                                BattleField.fillRecord(record, distX * distX + distY * distY, BattleField.pathPoints[pointIndex], BattleField.pathPoints[pointIndex + 1], -dirX * BattleField.cellScale, -dirY * BattleField.cellScale, -dirX, -dirY);
                                record[7] = 0 | other[0];
                            }
                        }
                    }
                    hit = touched;
                }
                // Keeps the nearest probe hit; bestDist of -1 lets the first hit win.
                if (hit && (bestDist == -1 || bestDist > BattleField.targetStates[probe][0])) {
                    bestIndex = probe;
                    bestDist = BattleField.targetStates[probe][0];
                }
            }
        }
        // Without x any hit overwrites state; with x only a nearer hit does, or one where no valid
        // distance was stored.
        if (bestIndex != -1 && (!x || state[16] < 0 || state[16] > BattleField.targetStates[bestIndex][0])) {
            state[16] = BattleField.targetStates[bestIndex][0];
            // Subtracts the probe's offset so the stored point refers to the object's own position
            // rather than the probe tip.
            state[17] = BattleField.targetStates[bestIndex][1] - BattleField.pathOffsets[bestIndex << 1];
            state[18] = BattleField.targetStates[bestIndex][2] - BattleField.pathOffsets[(bestIndex << 1) + 1];
            state[19] = BattleField.targetStates[bestIndex][3];
            state[20] = BattleField.targetStates[bestIndex][4];
            state[21] = BattleField.targetStates[bestIndex][5];
            state[22] = BattleField.targetStates[bestIndex][6];
            state[23] = BattleField.targetStates[bestIndex][7];
            changed = true;
        }
        return changed;
    }

    private static void clearBombStates() {
        // The loop bound of 1 means only record 0 is cleared.
        for (int n = 0; n < 1; ++n) {
            BattleField.bombStates[n][0] = 0;
            BattleField.bombStates[n][1] = 0;
            BattleField.bombStates[n][2] = 0;
            BattleField.bombStates[n][3] = 0;
            BattleField.bombStates[n][4] = 0;
            BattleField.bombStates[n][5] = 0;
            BattleField.bombStates[n][6] = 0;
        }
    }

    private static void clearBossStates() {
        // Resets the event timer along with boss record 0.
        BattleField.eventTimer = 0;
        for (int n = 0; n < 1; ++n) {
            BattleField.bossStates[n][0] = 0;
            BattleField.bossStates[n][1] = 0;
            BattleField.bossStates[n][2] = 0;
            BattleField.bossStates[n][3] = 0;
            BattleField.bossStates[n][4] = 0;
            BattleField.bossStates[n][5] = 0;
            BattleField.bossStates[n][6] = 0;
            BattleField.bossStates[n][7] = 0;
        }
    }

    private static void clearSlots() {
        for (int n = 0; n < BattleField.slotFlags.length; ++n) {
            BattleField.slotFlags[n] = false;
        }
    }

    private static void clearDelays() {
        for (int n = 0; n < 1; ++n) {
            BattleField.delayTimer[n][0] = 0;
            BattleField.delayTimer[n][1] = 0;
            BattleField.delayTimer[n][2] = 0;
            BattleField.delayTimer[n][3] = 0;
            BattleField.delayTimer[n][4] = 0;
            BattleField.delayTimer[n][5] = 0;
            BattleField.delayTimer[n][6] = 0;
            BattleField.delayTimer[n][7] = 0;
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
                return BattleField.ammo > 0;
            }
            case 3: {
                return BattleField.dirty;
            }
            case 7: {
                return BattleField.chainState == 1;
            }
            case 10: {
                return BattleField.boostTimer > 0;
            }
            case 16: {
                // Effects 16 and 15 share rapidTimer and differ only by damageScale being 4 or 2.
                return BattleField.damageScale == 4 && BattleField.rapidTimer > 0;
            }
            case 15: {
                return BattleField.damageScale == 2 && BattleField.rapidTimer > 0;
            }
            case 20: {
                return BattleField.sparkTimer > 0;
            }
            case 24: {
                return BattleField.bonusTimer > 0;
            }
            case 25: {
                return BattleField.moveCounter > 0;
            }
        }
    }

    /**
     * Returns 0 both when ally 0 is active and when no ally is active, so callers cannot tell
     * these cases apart.
     */
    public static final int firstActiveAlly() {
        int i = 0;
        for (int j = 0; j < 3; j++) {
            if (BattleField.allyStates[j][1] != 0) {
                i = j;
                break;
            }
        }
        return i;
    }

    // Octagonal approximation of the length of (dx, dy).
    public static int approxDistance(int dx, int dy) {
        int abs = Math.abs(dx);
        int abs2 = Math.abs(dy);
        // 53/128 is about 0.414: for (3, 4) this gives 4 + (3*53 >> 7) = 4 + 1 = 5.
        return Math.max(abs, abs2) + ((Math.min(abs, abs2) * 53) >> 7);
    }

    private static void updateEventPhase(int elapsed) {
        // Counts the event down only while it is active and scrollState is 0; once the delay drops
        // below zero the event resets and the renderer timers go back to 1500 and 500.
        if (eventActive == 1 && scrollState == 0) {
            eventDelay -= elapsed;
            eventPhase = 1600 - eventDelay;
            if (eventDelay < 0) {
                resetEvent();
                GameRenderer.timerDelay = 1500;
                GameRenderer.setTimerValue(500);
                stateCounter = 0;
            }
        }
        // resetEvent zeroes eventPhase, so this block is skipped on the call that ends the event.
        if (eventPhase > 0) {
            GameRenderer.timerDelay = 500;
            GameRenderer.setTimerValue(500);
            int count = cellInfo[currentIndex][1];
            int first = cellInfo[currentIndex][7];
            for (int index = first; index < first + count; index++) {
                if (isVisible(cellData[index]) && getFrame(cellData[index]) != 2) {
                    Object[] cell = cellData[index];
                    int ally = firstActiveAlly();
                    // Hits every visible cell not in frame 2 inside a growing radius around the
                    // first active ally, measured in cells. With eventPhase 200 the test is
                    // dist*60 < 180, so cells fewer than 3 cells away are attacked.
                    if ((approxDistance((allyStates[ally][4] - ((int[]) cell[0])[1]) / cellSize, (allyStates[ally][5] - ((int[]) cell[0])[2]) / cellHeight) * 60) - eventPhase + 20 < 0.0f) {
                        attackCell(5, index, 3, true);
                    }
                }
            }
        }
    }

    private static final int bulletDx(int index) {
        // Moves 10 units along the bullet's angle, with the >> 12 shift scaling the cosine value
        // down by 4096.
        return (10 * cosine(bulletStates[index][2])) >> 12;
    }

    private static final int bulletDy(int index) {
        // Same step as bulletDx with the y component negated.
        return ((-10) * sine(bulletStates[index][2])) >> 12;
    }

    public static int spriteScale(int index) {
        int base = index == 0 ? 128 : 64;
        // Pulses between the base size and base + 64 as sine of half the spawn frame swings; index
        // 0 uses base 128 and the others 64.
        return ((64 * Math.abs(sine(spawnFrames[index] / 2))) >> 12) + base;
    }

    private static void resetBossState() {
        bossActive = false;
        bossMeter = 0;
        bossTimer = 0;
        // Zeroing slot 3 of every bullet is part of ending the boss state.
        for (int i = 0; i < bulletStates.length; i++) {
            bulletStates[i][3] = 0;
        }
        spawnFrames[0] = 0;
        spawnFrames[1] = 0;
        spawnTimers[0] = 0;
        // The second spawner starts with a 30-tick wait while the first starts at once.
        spawnTimers[1] = 30;
    }

    private static void resetEvent() {
        eventPhase = 0;
        eventActive = 0;
        eventDelay = 0;
    }

    private static void recenterGrids() {
        // Narrows both grids to width 1380 and shifts them by half the lost width, keeping
        // gridCells[0] centred. Width 1580 gives shift 100, so x grows by 100. gridCells[1] moves
        // by the same shift, taken from gridCells[0].
        int shift = (gridCells[0][14] - 1380) / 2;
        gridCells[0][4] = gridCells[0][4] + shift;
        gridCells[0][14] = 1380;
        gridCells[1][4] = gridCells[1][4] + shift;
        gridCells[1][14] = 1380;
        weaponLevel = 0;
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
            GameCanvas.switchTo(nextScreen, -1);
        }
        boolean keep = keepGroup;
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
                    clearActive(cell);
                    placed = true;
                }
                hasStart = true;
                startIndex = index;
            }
            cellData[index] = cell;
        }
        // placed requires that the start cell was revealed on this call, so a group selected again
        // with the cell already visible is not auto-started.
        if (gameMode != 2 && placedCount == 1 && hasStart && placed && !keep) {
            setActive(cellData[startIndex]);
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
                        if (side != 0 && (side <= 4 || gems <= 100)) {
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
            String text = GameCanvas.getText(statusTable[index]);
            boolean suspendScreen = pauseScreen;
            String str = text;
            paused = true;
            if (suspendScreen) {
                // When pauseScreen is set the canvas is suspended around building the dialog and
                // resumed afterwards.
                GameCanvas.suspend();
            }
            gameScreen.setContent(0, 1, str, null, 0);
            int screenWidth = GameCanvas.getWidth();
            int screenHeight = GameCanvas.getHeight();
            int dialogWidth = (5 * screenWidth) / 6;
            int dialogHeight = (3 * screenHeight) / 5;
            // Centres a dialog 5/6 of the screen wide and 3/5 tall, storing its origin in
            // bonusScore and hitCount. On 240x320 this gives 200x192 at (20, 64).
            bonusScore = (screenWidth - dialogWidth) >> 1;
            hitCount = (screenHeight - dialogHeight) >> 1;
            gameScreen.setSize(dialogWidth, dialogHeight, false);
            gameScreen.show();
            if (suspendScreen) {
                GameCanvas.resume(1, 0);
            }
            keyStates[index] = true;
            DCWall3D.refresh();
        }
    }

    public static final int nextRandom() {
        // All callers draw from the one shared rng, so they advance a single sequence.
        return Math.abs(rng.nextInt());
    }
}
