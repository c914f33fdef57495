/*
 * Runs a field of sprites held as static int arrays that share one slot layout: 0 type, 1 state, 2
 * kind, 3 age, 4 x, 5 y, 6 and 7 velocity, 9 a saved x, 13 radius, 14 width, 15 height and 16 a
 * contact marker. Three types are used: 4096 for the two steerable rows in gridCells, 4097 for the
 * three moving sprites in allyStates and 4098 for the bullets in bulletRows. initStage clears
 * counters and timers, resetEntities lays out fresh sprites, and updateSprite advances each one by
 * an elapsed amount. fireBullet takes its kind from pickWeightedAttack, and the hit tests all go
 * through rectOverlaps. Every field is static, so all callers share one field state.
 */
import java.util.Random;

public final class BattleField {
    public static boolean active;
    /**
     * Added to each cell's own offset in computeDepth, so changing it moves the phase of every
     * cell together.
     */
    private static int phaseOffset;
    public static int hitThreshold;
    public static int scaleY;
    public static int bonusCount2;
    private static int respawnTimer;
    /**
     * Set by hasLoneTarget to the last visible cell that it counted.
     */
    public static Object[] dataBlock;
    public static int gems;
    public static int kills;
    private static int moveCounter;
    public static float shakeLevel;
    public static int gameMode;
    public static int difficulty;
    public static int quality;
    public static int bestTicks;
    public static int scrollX;
    public static int extraLives;
    public static int savedHealthLevel;
    public static int bonusTimer;
    public static int bonusCount;
    public static Random rng;
    public static final int cellScale;
    /**
     * The playing field is 20 * cellSize wide; every horizontal clamp below uses that width.
     */
    public static final int cellSize;
    public static final int cellHeight;
    private static boolean leftHeld;
    private static boolean downHeld;
    private static boolean autoSteer;
    public static int killCount;
    public static final int maxSprites;
    private static int maxSteerSpeed;
    private static int steerStep;
    private static int steerRate;
    /**
     * Holds two rows. Row 0 is steered by the held keys. Row 1 copies row 0's x and velocity on
     * each update.
     */
    public static int[][] gridCells;
    /**
     * State 16 moves freely, state 17 rides row 0 at a saved offset and state 18 waits beside row
     * 0 for autoSteer.
     */
    public static int[][] allyStates;
    public static int[][] bulletRows;
    private static int steerAccel;
    private static int playerSpeed;
    public static int baseReward;
    /**
     * fireBullet and clearBullets scan only the first bulletSlots rows, while resetEntities
     * initialises maxSprites rows.
     */
    private static int bulletSlots;
    private static int enemyTimer;
    private static boolean[] enabledAttacks;
    /**
     * Holds one row per attack and one weight column per difficulty, indexed by difficulty - 1, or
     * column 4 in gameMode 4. spawnWeightSum bounds the roll drawn against the running totals.
     */
    private static int[][] frequencies;
    private static int spawnWeightSum;
    private static final int screenEdge;
    public static boolean[] slotAlive;
    private static boolean bossActive;
    private static int bossTimer;
    private static int eventTimer;
    public static int eventPhase;
    private static int chainState;
    private static int chainTarget;
    public static int rampState;
    private static int lastEvent;
    public static boolean[] spawnAllowed;
    public static int ammo;
    public static int boostTimer;
    public static boolean dirty;
    private static boolean animating;
    private static int freezeTimer;
    private static int rapidTimer;
    private static int damageScale;
    private static int sparkTimer;
    public static int[][] cellInfo;
    public static Object[][] cellData;
    public static int currentIndex;
    public static int controlMode;
    /**
     * In pattern mode, the first aiPatternCount entries here, or the first indexCountB entries of
     * indicesB, are the pool that is drawn from.
     */
    private static int[] aiPatterns;
    private static int aiPatternCount;
    private static int[] indicesB;
    private static int indexCountB;
    private static char emptyMarker;
    public static final int[] bonusSteps;

    /**
     * Walks steps 0 to 26. Each step first runs the first switch, where steps 7 and 10 depend on
     * resetBonuses, and then runs the second switch only when resetCounters is set. Steps with no
     * case do nothing.
     */
    private static void initStage(boolean resetCounters, boolean resetBonuses, boolean clearPlayer) {
        if (clearPlayer) {
            BattleField.clearPlayerState();
        }
        for (int step = 0; step < 27; ++step) {
            // The one-pass labelled loop lets continue pass leave the switch. Cases 0 and 17 have
            // no body and fall into the next case, so playerSpeed is set twice and resetStrafe
            // runs twice.
            pass: for (int once = 0; once < 1; ++once) {
                switch (step) {
                    case 0: {
                    }
                    case 1: {
                        playerSpeed = 8;
                        continue pass;
                    }
                    case 3: {
                        dirty = false;
                        continue pass;
                    }
                    case 4: {
                        BattleField.resetSpawns();
                        continue pass;
                    }
                    case 5: {
                        BattleField.resetTimers();
                        continue pass;
                    }
                    case 6: {
                        BattleField.resetRewards();
                        continue pass;
                    }
                    case 7: {
                        if (!resetBonuses) continue pass;
                        chainState = 0;
                        continue pass;
                    }
                    case 10: {
                        if (!resetBonuses) continue pass;
                        boostTimer = 0;
                        continue pass;
                    }
                    case 11: {
                        BattleField.resetChains();
                        continue pass;
                    }
                    case 12: {
                        rampState = 0;
                        lastEvent = 0;
                        continue pass;
                    }
                    case 13: {
                        // bossActive is read before resetRamp runs, so bossTimer is restored only
                        // when a boss was active on entry.
                        boolean wasBossActive = bossActive;
                        BattleField.resetRamp();
                        if (!wasBossActive) continue pass;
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
                        BattleField.resetStrafe();
                        continue pass;
                    }
                }
            }
            // Steps 7 and 10 clear chainState and boostTimer here too, so either flag resets them.
            // Case 15 falls into 16, so the damage and rapid reset happens twice.
            for (int once = 0; once < 1; ++once) {
                if (!resetCounters) continue;
                switch (step) {
                    case 4: {
                        eventTimer = 0;
                        continue;
                    }
                    case 7: {
                        chainState = 0;
                        continue;
                    }
                    case 10: {
                        boostTimer = 0;
                        continue;
                    }
                    case 15: {
                    }
                    case 16: {
                        damageScale = 1;
                        rapidTimer = 0;
                        continue;
                    }
                    case 20: {
                        sparkTimer = 0;
                        continue;
                    }
                    case 23: {
                        gems = 0;
                        continue;
                    }
                    case 24: {
                        kills = 0;
                        continue;
                    }
                    case 25: {
                        moveCounter = 0;
                        continue;
                    }
                    case 26: {
                        ammo = 0;
                        continue;
                    }
                }
            }
        }
        // Cleared after every step, whatever flags were passed.
        enemyTimer = 0;
    }

    /**
     * Only the state slot is zeroed, which marks the slot free for fireBullet. Position and
     * velocity stay as they were.
     */
    private static void clearBullets() {
        for (int slot = 0; slot < bulletSlots; ++slot) {
            BattleField.bulletRows[slot][1] = 0;
        }
    }

    /**
     * Takes the first free slot. When every slot is busy, nothing fires.
     */
    private static void fireBullet(int x, int y, int type) {
        for (int slot = 0; slot < bulletSlots; ++slot) {
            // When type is negative, a new kind is drawn on every pass of the loop. Each busy slot
            // therefore uses up another draw and can advance bonusCount2.
            int kind = type >= 0 ? type : BattleField.pickWeightedAttack(true);
            // Kind 22 cancels the shot before any slot is checked.
            if (kind == 22) {
                return;
            }
            if (BattleField.bulletRows[slot][1] != 0) continue;
            // x is clamped to the range 330 to 20*cellSize-330; with cellSize 100 that range is
            // 330 to 1670. vy works out to 3 * cellHeight.
            BattleField.setSprite(BattleField.bulletRows[slot], 4098, 1, kind, Math.min(Math.max(x, 330), 20 * cellSize - 330), y, 0, 3 * cellHeight * 100 / 100, 0, 165, 330);
            return;
        }
    }

    /**
     * The first call returns 13. The second call returns 10, but only once currentIndex is at
     * least 1. After that, attacks come from the pattern pools in gameMode 2 or controlMode 1, and
     * from the weighted table otherwise.
     */
    private static final int pickWeightedAttack(boolean fromPattern) {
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
                    // Takes the pattern entry as it stands. isAttackAllowed is not applied here.
                    choice = pattern[Math.abs(rng.nextInt()) % count];
                    continue;
                }
                // draw until an enabled, allowed attack other than 22 comes up
                while (!BattleField.isAttackAllowed(choice = Math.abs(rng.nextInt()) % enabledAttacks.length) || !enabledAttacks[choice] || choice == 22) {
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
                if (roll < (total += frequencies[i][column]) && BattleField.isAttackAllowed(i) && frequencies[i][column] > 0) {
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
    private static boolean isAttackAllowed(int attack) {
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
        BattleField.setSprite(gridCells[1], 4096, 1, 0, gridCells[0][4], cellInfo[currentIndex][4] + BattleField.cellHeight, gridCells[0][6], 0, gridCells[0][13], gridCells[0][14], gridCells[0][15]);
    }

    private static void resetEntities(boolean withBullets) {
        // Centres row 0, which is 1380 wide: with cellSize 100, x = (2000-1380)/2 = 310. Its y is
        // 16 cellHeights down and its speed is maxSteerSpeed.
        BattleField.setSprite(gridCells[0], 4096, 1, 0, (BattleField.cellSize * 20 - 1380) / 2, BattleField.cellHeight << 4, BattleField.maxSteerSpeed, 0, 0, 1380, 330);
        BattleField.setSprite(gridCells[1], 4096, 0, 0, gridCells[0][4], BattleField.cellHeight, gridCells[0][6], 0, 0, 1380, 330);
        for (int i = 0; i < 3; ++i) {
            // Only the first sprite starts in state 18, waiting. It is placed at row 0's x plus
            // half of row 0's width, a quarter cellHeight above row 0.
            BattleField.setSprite(allyStates[i], 4097, i == 0 ? 18 : 0, 0, gridCells[0][4] + gridCells[0][14] / 2, (BattleField.cellHeight << 4) - BattleField.cellHeight / 4, 0, 0, 195, 390, 390);
            spawnAllowed[i] = false;
        }
        // After every spawnAllowed entry is cleared, only the first is turned back on, and only if
        // slotAlive[12] is set.
        if (slotAlive[12]) {
            spawnAllowed[0] = true;
        }
        if (withBullets) {
            for (int slot = 0; slot < BattleField.maxSprites; ++slot) {
                BattleField.setSprite(bulletRows[slot], 4098, 0, 0, 0, 0, 0, 0, 0, 165, 330);
            }
        }
    }

    /**
     * Returns true only if exactly one ally sprite is active, exactly one visible cell of the
     * current stage does not have frame 2, and the GameRenderer true fraction exceeds the false
     * one. The stage's cells run from cellInfo slot 7 for cellInfo slot 1 entries.
     */
    public static final boolean hasLoneTarget() {
        int activeCount = 0;
        for (int i = 0; i < 3; ++i) {
            if (allyStates[i][1] == 0) continue;
            ++activeCount;
        }
        int index = currentIndex;
        int length = cellInfo[index][1];
        int first = cellInfo[index][7];
        int visibleCount = 0;
        for (int i = first; i < first + length; ++i) {
            Object[] cell;
            if (!BattleField.isVisible(cell = cellData[i]) || BattleField.getFrame(cell) == 2) continue;
            dataBlock = cell;
            ++visibleCount;
        }
        return visibleCount == 1 && activeCount == 1 && GameRenderer.getFraction(true) - GameRenderer.getFraction(false) > 0.0f;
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
        Engine.instance.tick();
        System.currentTimeMillis();
    }

    /**
     * Moves by velocity times elapsed shifted right by 10: vx 2048 with elapsed 16 moves 32.
     * Inactive sprites skip the switch but still have their contact marker cleared at the end.
     */
    private static void updateSprite(int[] sprite, int index, int elapsed) {
        if (sprite[1] != 0) {
            switch (sprite[0]) {
                case 4096: {
                    // Saves x before it moves. State 17 allies use this as a reference when they
                    // rebound off row 0.
                    sprite[9] = sprite[4];
                    if (index != 0) {
                        sprite[4] = gridCells[0][4];
                        sprite[6] = gridCells[0][6];
                        break;
                    }
                    // While sparkTimer is positive, the two held keys are swapped.
                    boolean swapped = BattleField.sparkTimer > 0;
                    boolean moveLeft = swapped ? downHeld : leftHeld;
                    boolean moveRight = swapped ? leftHeld : downHeld;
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
                                // wall, it still moves when no ally that would be caught there
                                // overlaps the wall strip. Row 1's upper probes count only while
                                // row 1 is in state 1.
                                int step = sprite[6] * elapsed >> 10;
                                boolean upperLeft = BattleField.anyEnemyHits(true, true, 0);
                                boolean upperRight = BattleField.anyEnemyHits(true, false, 0);
                                boolean lowerLeft = BattleField.anyEnemyHits(false, true, 0);
                                boolean lowerRight = BattleField.anyEnemyHits(false, false, 0);
                                boolean atLeftWall = BattleField.collidesWithPlayer(sprite, false, step, false, true);
                                boolean atRightWall = BattleField.collidesWithPlayer(sprite, false, step, false, false);
                                boolean upperActive = gridCells[1][1] == 1;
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
                            // While any ally is waiting or riding, enemyTimer is held at 0.
                            for (int i = 0; i < 3; ++i) {
                                if (allyStates[i][1] != 18 && allyStates[i][1] != 17) continue;
                                enemyTimer = 0;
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
                        elapsed = (int)(elapsed * (1.0f - GameRenderer.getFraction(true) * 0.8f));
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
                                    if (dirty) {
                                        // A sprite below 4 cellHeights checks row 0; otherwise it
                                        // checks row 1. It attaches unless that row is in state 2.
                                        int row = allyStates[index][5] > cellHeight << 2 ? 0 : 1;
                                        if (gridCells[row][1] != 2) {
                                            allyStates[index][1] = 17;
                                        }
                                    }
                                } else {
                                    int frame;
                                    // While chainState is 1, the first qualifying cell hit becomes
                                    // chainTarget and chainState moves to 2.
                                    if (chainState == 1 && (frame = cell == -1 ? 0 : BattleField.getFrame(cellData[cell])) != 1 && frame != 6 && frame != 2 && contactType > 4) {
                                        chainTarget = cell;
                                        chainState = 2;
                                    }
                                    if (cellFrame != 2 && cellFrame != 0) {
                                        enemyTimer = 0;
                                    }
                                }
                                if (contact == 4096) {
                                    // A row hit relaunches the sprite along slots 19 and 20,
                                    // scaled by baseReward times playerSpeed divided by 8 and then
                                    // by cellScale. Slot 9 keeps the contact x relative to row 0's
                                    // saved x, which state 17 uses.
                                    sprite[6] = (baseReward * playerSpeed * sprite[19] >> 3) / cellScale;
                                    sprite[7] = (baseReward * playerSpeed * sprite[20] >> 3) / cellScale;
                                    sprite[9] = sprite[17] + sprite[21] - gridCells[0][9];
                                } else if (boostTimer == 0 || contactType < 5 || cellFrame == 2) {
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
                            // The sprite launches when autoSteer is set, or when kind is 1 for
                            // this one update.
                            if (autoSteer || sprite[2] == 1) {
                                sprite[1] = 16;
                            }
                            sprite[4] = gridCells[0][4] + sprite[9];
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
                            if (autoSteer) {
                                sprite[1] = 16;
                                // The draw gives 128 to 152, and 128 is swapped for 127 before the
                                // sine and cosine lookups.
                                int angle = Math.abs(rng.nextInt()) % 199 / 8 + 128;
                                int sin = BattleField.sine(angle == 128 ? 127 : angle) << 4 >> 8;
                                int cos = BattleField.cosine(angle == 128 ? 127 : angle) << 4 >> 8;
                                sprite[7] = -baseReward * playerSpeed * sin >> 11;
                                sprite[6] = baseReward * playerSpeed * cos >> 11;
                            }
                            sprite[4] = gridCells[0][4] + 2 * cellSize;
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
     * Ignores waiting and riding allies, and allies moving away from the probed row. It returns
     * true at the first ally that overlaps the wall strip.
     */
    private static boolean anyEnemyHits(boolean upper, boolean leftEdge, int offset) {
        boolean hit = false;
        for (int i = 0; i < 3; ++i) {
            boolean heading = upper && allyStates[i][7] < 0 || !upper && allyStates[i][7] > 0;
            if (allyStates[i][1] == 18 || allyStates[i][1] == 17 || !heading || !BattleField.collidesWithPlayer(allyStates[i], true, 0, upper, leftEdge)) continue;
            hit = true;
            break;
        }
        return hit;
    }

    private static boolean collidesWithPlayer(int[] sprite, boolean centered, int dx, boolean upper, boolean leftEdge) {
        // The left strip starts at -maxSteerSpeed and the right one at 20*cellSize-225. The
        // strip's y comes from row 1 for upper or row 0 otherwise, and it is screenEdge wide and
        // 330 high.
        return BattleField.rectOverlaps(sprite, centered, dx, leftEdge ? -maxSteerSpeed : 20 * cellSize - 195 - 30, upper ? gridCells[1][5] : gridCells[0][5], screenEdge, 330);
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
}
