/**
 * Advances a brick-and-paddle game by a given number of milliseconds, keeping all game data in
 * static fields that other classes read and write. updateState moves the shared stateTimer toward
 * stateDuration, eases viewX back to zero and then branches on the numeric state. State 4 is live
 * play: it activates a stored power-up, collects capsules, resolves paddle and loss collisions,
 * moves paddles, balls and capsules, runs hit tests and timers of active power-ups, awards timed
 * score and finishes a pending screen change. The other states chain screen scrolls through
 * scrollState, nextState and transitionTimer, and save progress when their timers run out. A state
 * change always sets state, stateDuration and stateTimer together, because the next frame's cases
 * compare stateTimer with stateDuration to decide they are done.
 */
public final class BattleField {
    public static boolean initialized;
    private static int paddleGrowCount;
    public static int frameCounter;
    private static int scoreTickTimer;
    private static int scoreBonusTimer;
    public static int selectedIndex;
    public static int viewX;
    private static int messageTimer;
    public static Object[] objectList;
    public static int stageOffset;
    public static int transitionTimer;
    public static int bonusCount;
    public static int blockedTimer;
    public static int catchTimer;
    public static int catchMode;
    private static int fadeTimer;
    public static float fadeAlpha;
    public static int gameMode;
    public static int levelNumber;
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
    /**
     * Horizontal grid step; the playfield is 20 cells wide, so x values are checked against
     * CELL_WIDTH * 20.
     */
    public static final int CELL_WIDTH;
    /**
     * Vertical grid step; a screen's paddle row is 16 cells below the screen's y offset held in
     * screens[..][4].
     */
    public static final int CELL_HEIGHT;
    private static boolean autoScroll;
    public static boolean inputLocked;
    public static boolean castleChoosed;
    private static boolean newState;
    public static int capsulesCollected;
    public static int difficulty;
    public static int lossCount;
    public static int winCount;
    public static int livesGained;
    public static int scoreBonus;
    public static int fadeFrames;
    /**
     * One row per paddle (index 0 and 1): [1] nonzero means present, [4] and [5] are the top-left
     * corner, [14] and [15] width and height.
     */
    public static int[][] player;
    /**
     * Three ball rows: [1] is the status (0 inactive, 16 for a ball spawned by a capsule, 17 and
     * 18 treated as held), [4] and [5] the position, [6] and [7] the velocity, [9] an offset
     * clamped to the paddle width.
     */
    public static int[][] balls;
    /**
     * Capsule rows, scanned up to bonusActors: [1] == 1 means falling, [2] the power-up kind (21
     * is replaced by a weighted pick), [4] and [5] the centre, [14] and [15] the size.
     */
    public static int[][] capsules;
    private static boolean stateJustEntered;
    /**
     * Current numeric state read by updateState; states 1 and 2 are the only ones that fall
     * through to updateMenu.
     */
    public static int state;
    /**
     * Previous frame's state, so event 40 is queued only once for each change.
     */
    private static int state_last;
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
     * Multiplied by speedScale to give the target ball speed; capsule kinds 0 and 1 set it, and a
     * scroll parks it at 1 while savedSpeed holds the old value.
     */
    private static int ballSpeed;
    public static int speedScale;
    private static int savedSpeed;
    private static int bonusActors;
    public static int lives;
    public static int selectorState;
    private static int movingRight;
    /**
     * Added to selectorState on the next play frame and then cleared, so a bonus granted during a
     * screen change lands once.
     */
    private static int pendingTimeBonus;
    private static int screenTimeBonus;
    private static int bonusesCoinsAmount;
    /**
     * Indexed by capsule kind; on each pickup every entry grows by one and the collected kind
     * returns to 0, so an entry counts pickups since that kind was last taken.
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
    public static boolean[] enumList;
    private static boolean bossActive;
    public static int bossMeter;
    private static int shotCount;
    /**
     * Shot rows: [0] and [1] position, [2] direction, [3] status where 1 is flying and 2 is spent;
     * shotCount is the next free row and stops at 35.
     */
    public static int[][] shots;
    private static int[] shotTimers;
    private static int[] shotElapsed;
    /**
     * State of power-up 4 in row 0: [0] active, [1] beam x, [2] beam start y, [3] beam end y, [4]
     * new-target flag, [5] hitting flag, [6] remaining hold time in ms, [7] targeted brick index.
     */
    public static int[][] gameConfig;
    private static int viewY;
    private static int cannonGravity;
    /**
     * State of power-up 5 in row 0: [0] active, [1] previous x, [2] current x, [3] y, [4]
     * horizontal velocity, [5] done flag, [6] hit brick index or -1.
     */
    public static int[][] cannonConfig;
    private static int waveActive;
    private static int maxWaves;
    public static int currentWave;
    private static int freezeState;
    private static int targetBrick;
    public static int rampState;
    private static int rampTimer;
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
    public static int[][] delayTimer;
    public static int bonusTimer;
    public static int slowTimer;
    public static boolean blocked;
    private static boolean blinkOn;
    private static int blinkTimer;
    private static int sizeTimer;
    private static int sizeFactor;
    private static int ghostTimer;
    /**
     * One row per screen: [1] is the number of bricks, [7] the index of its first brick in bricks,
     * [4] its y offset in world units.
     */
    public static int[][] screens;
    /**
     * Each brick is an Object[] whose element 0 is an int[] with the left edge at [1] and the top
     * edge at [2].
     */
    public static Object[][] bricks;
    private static int levelSize;
    public static int currentIndex;
    public static int scrollState;
    public static int playerMode;
    public static int resultState;
    private static int savedIndex;
    private static char lastKey;
    private static int resultVariant;
    /**
     * Per-level score tick settings, all indexed by levelNumber - 1, so levelNumber must be at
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
        // Changes made inside this switch are reported on the next frame, since state_last is
        // updated before the switch runs.
        if (state != state_last) {
            queueEvent(40, state, stateDuration);
        }
        state_last = state;
        switch (state) {
            case 1:
                resetLevel();
                break;
            case 2:
                break;
            case 3:
                startLevel();
                return;
            case 4: {
                // Keeps the selection inside the stored slots; with no slots the inner min yields
                // -1 and the outer max turns it into 0.
                selectedIndex = Math.max(0, Math.min(countAliveSlots() - 1, selectedIndex));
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
                if (noBallHeld && newState) {
                    levelComing = true;
                    if (countAliveSlots() > 0) {
                        // The item kind matches both the switch cases below and the indices of
                        // enumList.
                        int item = findNextActor(selectedIndex);
                        // The body runs once; the break below leaves only this loop, not the
                        // surrounding switch.
                        for (int attempt = 0; attempt < 1; attempt++) {
                            if (levelComing) {
                                boolean continueLoop = true;
                                switch (item) {
                                    case 4:
                                        // Activation needs the stored flag and a beam that is not
                                        // running; viewY then serves as the beam's remaining
                                        // lifetime, 3000 ms, counted down in the advance pass.
                                        if (enumList[4] && levelComing && gameConfig[0][0] == 0) {
                                            enumList[4] = false;
                                            resetBossState();
                                            viewY = 3000;
                                            gameConfig[0][0] = 1;
                                            GameView.startShake(1200);
                                            GameView.flashTime = 1500;
                                        }
                                        break;
                                    case 5:
                                        // The shot starts at the paddle centre one cell above its
                                        // top, with previous and current x equal so the first
                                        // sweep tests a single cell and no velocity yet.
                                        if (enumList[5] && levelComing && cannonConfig[0][0] == 0) {
                                            enumList[5] = false;
                                            cannonConfig[0][0] = 1;
                                            cannonConfig[0][5] = 0;
                                            cannonConfig[0][1] = player[0][4] + player[0][14] / 2;
                                            cannonConfig[0][3] = player[0][5] - CELL_HEIGHT;
                                            cannonConfig[0][2] = cannonConfig[0][1];
                                            cannonConfig[0][4] = 0;
                                            cannonConfig[0][6] = 0;
                                            continueLoop = false;
                                        }
                                        break;
                                    case 6:
                                        if (enumList[6] && levelComing) {
                                            enumList[6] = false;
                                            // The stored flag is consumed even when a wave is
                                            // already active; a new wave, the difficulty step and
                                            // achievement 6 happen only when waveActive was 0.
                                            if (waveActive == 0) {
                                                waveActive = 1;
                                                maxWaves = 1600;
                                                currentWave = 0;
                                                difficulty++;
                                                unlockAchievement(6);
                                            }
                                        }
                                        break;
                                    case 11:
                                        // Launches from the paddle centre one cell above its top
                                        // with dropSpeed as initial vertical velocity, a 3000 ms
                                        // lifetime and phase 1; [7] is reset to 0 until a hit
                                        // replaces it.
                                        if (enumList[11] && levelComing && delayTimer[0][0] == 0) {
                                            enumList[11] = false;
                                            delayTimer[0][0] = 1;
                                            delayTimer[0][6] = 1;
                                            delayTimer[0][1] = player[0][4] + player[0][14] / 2;
                                            delayTimer[0][2] = player[0][5] - CELL_HEIGHT;
                                            delayTimer[0][3] = delayTimer[0][2];
                                            delayTimer[0][4] = dropSpeed;
                                            delayTimer[0][5] = 3000;
                                            delayTimer[0][7] = 0;
                                            continueLoop = false;
                                        }
                                        break;
                                    case 12:
                                        // Starts a 2000 ms countdown; the advance pass moves
                                        // rampState to 2 when it runs out and the hit-test pass
                                        // then fires the effect and returns it to 0.
                                        if (enumList[12] && levelComing && rampState == 0) {
                                            enumList[12] = false;
                                            rampState = 1;
                                            rampTimer = 2000;
                                        }
                                        break;
                                    case 13:
                                        // Needs the meter fully drained (bossMeter == 0), so
                                        // shooting cannot restart until the previous run has
                                        // emptied it.
                                        if (enumList[13] && levelComing && bossMeter == 0) {
                                            triggerAlarm();
                                            bossActive = true;
                                            enumList[13] = false;
                                        }
                                        break;
                                    case 23:
                                        // While blockedTimer stays above 100 the paddle collision
                                        // test below is skipped for every ball.
                                        if (enumList[23] && levelComing && blockedTimer <= 0) {
                                            enumList[23] = false;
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
                for (int c = 0; c < bonusActors; c++) {
                    if (capsules[c][1] == 1) {
                        int[] paddle = player[0];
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
                                capsules[c][2] = pickWeightedAttack(false);
                                wasRandom = true;
                            }
                            int kind = capsules[c][2];
                            switch (kind) {
                                case 0:
                                    // Kinds 0 and 1 only change the base speed; the normalisation
                                    // loop later in this frame rescales every ball to it.
                                    ballSpeed = 6;
                                    break;
                                case 1:
                                    ballSpeed = 12;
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
                                            balls[b][4] = player[0][4] + player[0][14];
                                            balls[b][5] = player[0][5] - 330;
                                            // Keeps the new ball at least 195 units inside both
                                            // side walls of the 20-cell field.
                                            if (balls[b][4] - 195 < 0) {
                                                System.out.println("safety check");
                                                balls[b][4] = 196;
                                            } else if (balls[b][4] + 195 >= CELL_WIDTH * 20) {
                                                System.out.println("safety check");
                                                balls[b][4] = CELL_WIDTH * 20 - 195 - 1;
                                            }
                                            // The angle steps by 128 for each spawned ball, so the
                                            // first gets -64 and the second 64, giving two balls
                                            // that leave in mirrored directions.
                                            int angle = -64 + (spawned << 7);
                                            int dx = cosine(angle) << 4 >> 8;
                                            int dy = -sine(angle) << 4 >> 8;
                                            balls[b][1] = 16;
                                            // Components are scaled by speedScale * ballSpeed and
                                            // shifted right by 11; the speed pass later in this
                                            // frame then rescales them to the exact target speed.
                                            balls[b][6] = dx * speedScale * ballSpeed >> 11;
                                            balls[b][7] = dy * speedScale * ballSpeed >> 11;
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
                                    enumList[4] = true;
                                    break;
                                case 5:
                                    enumList[5] = true;
                                    break;
                                case 6:
                                    enumList[6] = true;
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
                                    enumList[11] = true;
                                    break;
                                case 12:
                                    // Only the first pickup while not stored marks a ball held,
                                    // and only the lowest-index active ball.
                                    if (!enumList[12]) {
                                        enumList[12] = true;
                                        for (int b = 0; b < 3; b++) {
                                            if (balls[b][1] != 0) {
                                                ballHeld[b] = true;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case 13:
                                    enumList[13] = true;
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
                                        int shift = (2220 - player[0][14]) / 2;
                                        player[0][4] -= 138;
                                        player[0][14] = 1380 + paddleGrowCount * 1380 * 20 / 100;
                                        player[1][4] -= shift;
                                        player[1][14] = player[0][14];
                                    }
                                    break;
                                case 18: {
                                    // Shrinks both paddles to 820 and moves them right by half the
                                    // lost width, keeping their centres: width 1656 gives a shift
                                    // of 418.
                                    int shift = (player[0][14] - 820) / 2;
                                    player[0][4] += shift;
                                    player[0][14] = 820;
                                    player[1][4] += shift;
                                    player[1][14] = 820;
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
                                    lives++;
                                    livesGained++;
                                    unlockAchievement(3);
                                    break;
                                case 20:
                                    ghostTimer = 10000;
                                    break;
                                case 23:
                                    enumList[23] = true;
                                    break;
                                case 24:
                                    catchTimer = 8000;
                                    catchMode = 1;
                                    break;
                                case 25:
                                    fadeTimer = 8000;
                                    break;
                                case 26:
                                    bonusTimer = 15000;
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
                            playCue(cue, true);
                        }
                    }
                }
                // Requested every frame while two or more power-ups are stored.
                if (countAliveSlots() >= 2) {
                    playCue(40, true);
                }
                // Paddle hits are tested before anything moves this frame and reported as event 12
                // with the ball and paddle index; balls with status 17 are excluded.
                for (int ball = 0; ball < 3; ball++) {
                    if (balls[ball][1] != 0) {
                        for (int p = 0; p < 2; p++) {
                            if (player[p][1] != 0 && blockedTimer <= 100 && balls[ball][1] != 17
                                    && checkCollision(balls[ball], player[p], elapsedTime, false)) {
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
                            && checkCollision(balls[ball], null, elapsedTime, true)) {
                        ballOut = true;
                        handleBallOut(ball);
                    }
                }
                // Paddles move first, so balls and capsules move against this frame's paddle
                // positions.
                for (int p = 0; p < 2; p++) {
                    moveEntity(player[p], p, elapsedTime);
                }
                // keep every ball at the current speed, with a minimum vertical component
                for (int ball = 0; ball < 3; ball++) {
                    if (balls[ball][1] != 0) {
                        // Rescales each active ball's velocity to the target speed. Example:
                        // velocity (300, 400) has length 500; with speed 4000 each component
                        // becomes 4000 * v / 500 >> 3, giving (300, 400) again.
                        int lengthSquared = balls[ball][6] * balls[ball][6] + balls[ball][7] * balls[ball][7];
                        int length = intSqrt(lengthSquared);
                        int speed;
                        // The cap limits ballSpeed * speedScale to 160 * SPEED_UNIT.
                        if ((speed = ballSpeed * speedScale) > 8 * SPEED_UNIT * 20) {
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
                    moveEntity(balls[ball], ball, elapsedTime);
                }
                for (int c = 0; c < bonusActors; c++) {
                    moveEntity(capsules[c], c, elapsedTime);
                }
                // A second loss check after movement runs only when resultState is 1 and no ball
                // was lost earlier this frame.
                if (resultState == 1 && !ballOut) {
                    for (int ball = 0; ball < 3; ball++) {
                        if (balls[ball][1] != 0 && balls[ball][1] != 17
                                && checkCollision(balls[ball], null, elapsedTime, true)) {
                            handleBallOut(ball);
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
                                    if (gameConfig[slot][0] == 1) {
                                        gameConfig[slot][1] = player[0][4] + (player[0][14] >> 1);
                                        gameConfig[slot][2] = player[0][5];
                                        if (playerMode == 1) {
                                            gameConfig[slot][3] = 1;
                                        } else {
                                            gameConfig[slot][3] = player[1][5];
                                        }
                                        int halfWidth = (int) (GameView.viewWidth / 2.0F);
                                        int first = screens[currentIndex][7];
                                        int count = screens[currentIndex][1];
                                        int hitBrick = -1;
                                        int hitBottom = 0;
                                        // Only bricks of the current screen are scanned. For each
                                        // one, vertical lines spread over the view width at steps
                                        // of 4/5 of a cell are tested against the brick's bottom
                                        // edge, and the brick with the largest bottom wins, which
                                        // is the one closest to the paddle.
                                        for (int index = first; index < first + count; index++) {
                                            Object[] brick;
                                            if (isBrickActive(brick = bricks[index])) {
                                                int left = ((int[]) brick[0])[1];
                                                int top = ((int[]) brick[0])[2];
                                                int right = left + getBrickWidth(brick);
                                                int bottom = top + getBrickHeight(brick);
                                                int x = gameConfig[slot][1] - halfWidth;
                                                do {
                                                    if (segmentsIntersect(left, bottom, right, bottom, x,
                                                            gameConfig[slot][3], gameConfig[slot][2])
                                                            && bottom > hitBottom) {
                                                        hitBottom = bottom;
                                                        hitBrick = index;
                                                    }
                                                } while ((x += (CELL_WIDTH << 2) / 5) < gameConfig[slot][1] + halfWidth);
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
                                            gameConfig[slot][3] = hitInfo[0][2];
                                            gameConfig[slot][5] = 1;
                                            break;
                                        }
                                        gameConfig[slot][5] = 0;
                                    }
                                    break;
                                case 5:
                                    // The sweep walks from the previous to the new x one cell at a
                                    // time along the shot's row. A cell packs its type in the low
                                    // 16 bits and a brick index in the high 16, and the first type
                                    // above 2 stops the shot. Example with CELL_WIDTH 100 from 450
                                    // to 720: x 450, 550 and 650 are tested, and on reaching 720
                                    // the loop ends without testing it.
                                    if (cannonConfig[slot][0] == 1 && cannonConfig[slot][5] != 1) {
                                        int from = cannonConfig[slot][1];
                                        int to = cannonConfig[slot][2];
                                        int step = CELL_WIDTH;
                                        int direction = to > from ? 1 : -1;
                                        int x = from;
                                        while (true) {
                                            int cell = getCell(x / CELL_WIDTH,
                                                    (cannonConfig[slot][3] - screens[currentIndex][4]) / CELL_HEIGHT);
                                            int cellType;
                                            if ((cellType = cell & 0xffff) > 2) {
                                                cannonConfig[slot][0] = 0;
                                                cannonConfig[slot][5] = 1;
                                                // Types 3 and 4 stop the shot without a brick (-1);
                                                // from type 5 on the brick index is kept for the
                                                // trigger step.
                                                cannonConfig[slot][6] = cellType < 5 ? -1 : cell >> 16 & 0xffff;
                                                triggered = true;
                                            } else {
                                                int next = x + direction * step;
                                                if ((x = direction == 1 ? Math.min(next, to) : Math.max(next, to)) != to) {
                                                    continue;
                                                }
                                            }
                                            // On a hit the shot's x is left at the blocking cell.
                                            if (triggered) {
                                                cannonConfig[slot][2] = x;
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
                                    boolean active = delayTimer[0][0] == 1;
                                    int phase = delayTimer[0][6];
                                    if (!active && enumList[11] && findNextActor(selectedIndex) == 11) {
                                        delayTimer[slot][1] = player[0][4] + player[0][14] / 2;
                                        delayTimer[slot][2] = player[0][5] - 1;
                                        delayTimer[slot][3] = screens[currentIndex][4] + CELL_HEIGHT + player[0][15] + 1;
                                        if (raycast(hitInfo[0], delayTimer[slot][1], delayTimer[slot][2],
                                                delayTimer[slot][1], delayTimer[slot][3], false)) {
                                            delayTimer[slot][3] = hitInfo[0][2];
                                        }
                                    }
                                    // While moving, cells are scanned from one cell below the
                                    // previous y upward toward the new y, stopping at the first
                                    // type above 4; the end y itself is not tested, as in the
                                    // cannon sweep.
                                    if (phase == 1) {
                                        int startY = delayTimer[slot][2];
                                        int endY = delayTimer[slot][3];
                                        int step = -CELL_HEIGHT;
                                        int y = startY + CELL_HEIGHT;
                                        while (true) {
                                            int cell = getCellAt(delayTimer[slot][1], y - screens[currentIndex][4]);
                                            int cellType;
                                            if ((cellType = cell & 0xffff) != 0 && cellType > 4) {
                                                delayTimer[slot][6] = 3;
                                                delayTimer[slot][0] = 0;
                                                delayTimer[slot][7] = cellType < 5 ? -1 : cell >> 16 & 0xffff;
                                                triggered = true;
                                            } else if ((y = Math.max(y + step, endY)) != endY) {
                                                continue;
                                            }
                                            if (triggered) {
                                                delayTimer[slot][3] = y;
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
                                            int prevX = shots[s][0] - getShotDx(s) * elapsedTime;
                                            int prevY = shots[s][1] - getShotDy(s) * elapsedTime;
                                            if (x > 0 && x < 20 * CELL_WIDTH && y > 0) {
                                                int first = screens[currentIndex][7];
                                                int count = screens[currentIndex][1];
                                                for (int index = first; index < first + count; index++) {
                                                    Object[] brick;
                                                    if (isBrickActive(brick = bricks[index])) {
                                                        int left = ((int[]) brick[0])[1];
                                                        int top = ((int[]) brick[0])[2];
                                                        int right = left + getBrickWidth(brick);
                                                        int bottom = top + getBrickHeight(brick);
                                                        // A hit is a crossing of the brick's left or right
                                                        // edge, or else of its bottom edge.
                                                        if (!segmentsIntersect(x, y, prevX, prevY, left, top, bottom)
                                                                && !segmentsIntersect(x, y, prevX, prevY, right, top, bottom)) {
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
                                                        if (getBrickType(bricks[index]) != 2) {
                                                            damageBrick(5, index, 6, false);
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
                                        if ((brickIndex = hit[7] >> 16 & 0xffff) == gameConfig[slot][7]) {
                                            if (gameConfig[slot][6] == 0) {
                                                gameConfig[slot][5] = 0;
                                                gameConfig[slot][7] = -1;
                                                destroy = true;
                                            }
                                        } else {
                                            gameConfig[slot][4] = 1;
                                            gameConfig[slot][5] = 1;
                                            gameConfig[slot][7] = brickIndex;
                                        }
                                        if (destroy) {
                                            damageBrick(hitInfo[0][7] & 0xffff, hitInfo[0][7] >> 16 & 0xffff, 2, true);
                                        }
                                        break;
                                    }
                                    case 5: {
                                        int brickIndex;
                                        // A stopped cannon shot damages the grid cell of the brick
                                        // it hit; -1 from a non-brick block is skipped.
                                        if ((brickIndex = cannonConfig[slot][6]) >= 0 && brickIndex < bricks.length) {
                                            hitCell(getBrickColumn(bricks[brickIndex]), getBrickRow(bricks[brickIndex]), 2, true);
                                        }
                                        break;
                                    }
                                    case 7: {
                                        Object[] target;
                                        // Every active brick of the current screen that shares the
                                        // group and type of bricks[targetBrick] is damaged.
                                        int group = getBrickGroup(target = bricks[targetBrick]);
                                        int type = getBrickType(target);
                                        int first = screens[currentIndex][7];
                                        int count = screens[currentIndex][1];
                                        for (int index = first; index < count + first; index++) {
                                            Object[] brick;
                                            if (isBrickActive(brick = bricks[index]) && getBrickGroup(brick) == group
                                                    && getBrickType(brick) == type) {
                                                damageBrick(5, index, 4, false);
                                            }
                                        }
                                        break;
                                    }
                                    case 11: {
                                        int brickIndex;
                                        // Working upward from one row below the hit brick's top, a
                                        // two-cell-wide column is scanned up to just above the
                                        // screen top.
                                        if ((brickIndex = delayTimer[slot][7]) < bricks.length) {
                                            Object[] brick = bricks[brickIndex];
                                            int left = ((int[]) brick[0])[1];
                                            int top = ((int[]) bricks[brickIndex][0])[2];
                                            int startX = left;
                                            int offsetX = 0;
                                            int spanX = 2 * CELL_WIDTH;
                                            int startY;
                                            // bricks above the hit one fall apart row by row
                                            for (int y = startY = top + CELL_HEIGHT; y > -CELL_HEIGHT; y -= CELL_HEIGHT) {
                                                for (int dx = offsetX; dx < spanX; dx += CELL_WIDTH) {
                                                    int cell = getCellAt(dx + startX, y);
                                                    int cellType;
                                                    if ((cellType = cell & 0xffff) > 4) {
                                                        // Distance counts in steps of three rows: with
                                                        // CELL_HEIGHT 50 a cell 160 above the start gives
                                                        // 160 / 150 = 1. Distance 0 is damaged now; the
                                                        // others get state 1 and a timer capped at 20, and
                                                        // the state-2 sweep at the end of this pass later
                                                        // damages them.
                                                        int distance = (startY - y) / (CELL_HEIGHT * 3);
                                                        int delay = Math.min(20, distance);
                                                        int hitIndex = cell >> 16 & 0xffff;
                                                        Object[] hitBrick;
                                                        if (getBrickType(hitBrick = bricks[hitIndex]) != 2) {
                                                            if (distance == 0) {
                                                                damageBrick(cellType, hitIndex, 5, true);
                                                            } else {
                                                                setBrickState(hitBrick, 1);
                                                                setBrickTimer(hitBrick, delay);
                                                                bricks[hitIndex] = hitBrick;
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
                                            GameView.flashTime = 500;
                                            GameView.startShake(500);
                                            GameView.spawnEffect(1, (int) GameView.toScreenX(delayTimer[0][1]), 0,
                                                    (int) GameView.toScreenX(delayTimer[0][3]), 1);
                                        }
                                        break;
                                    }
                                    case 12:
                                        // Every held active ball damages the cell under it with
                                        // type 4 and spawns an effect there.
                                        for (int b = 0; b < 3; b++) {
                                            if (balls[b][1] != 0 && ballHeld[b]) {
                                                hitCell(getBallX(b) / CELL_WIDTH, getBallY(b) / CELL_HEIGHT, 4, true);
                                                GameView.spawnEffect(1, (int) GameView.toScreenX(getBallX(b)), 0,
                                                        (int) GameView.toScreenY(getBallY(b)), 1);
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
                                    if (gameConfig[slot][0] == 1) {
                                        int hitting = gameConfig[slot][5];
                                        if (hitting == 1) {
                                            if (gameConfig[slot][4] == 1) {
                                                Object[] brick = bricks[gameConfig[slot][7]];
                                                int type = getBrickType(brick);
                                                int duration = type == 2 ? 2000 : 250;
                                                gameConfig[slot][6] = duration;
                                            } else {
                                                gameConfig[slot][6] = Math.max(0, gameConfig[slot][6] - elapsedTime);
                                            }
                                            gameConfig[slot][4] = 0;
                                        }
                                        if (slot == 0) {
                                            viewY -= elapsedTime;
                                        }
                                    }
                                    // The beam ends when its viewY lifetime runs out; the check
                                    // also runs while inactive, which only clears an already-zero
                                    // flag.
                                    if (viewY <= 0) {
                                        gameConfig[slot][0] = 0;
                                    }
                                    break;
                                }
                                // Each frame saves the old x, moves x by velocity * dt >> 10 and y
                                // by cannonGravity * dt >> 10. Velocity is pulled toward the
                                // paddle centre by the square of the offset in cells: offset 2
                                // with dt 16 gives (512 * 2 * 16) >> 10 = 16, subtracted since
                                // offset is positive.
                                case 5: {
                                    boolean active = cannonConfig[slot][0] == 1;
                                    int done = cannonConfig[slot][5];
                                    if (active && done == 0) {
                                        cannonConfig[slot][1] = cannonConfig[slot][2];
                                        cannonConfig[slot][2] += cannonConfig[slot][4] * elapsedTime >> 10;
                                        cannonConfig[slot][3] += cannonGravity * elapsedTime >> 10;
                                        int offset = (cannonConfig[slot][1] - (player[0][4] + player[0][14] / 2)) / CELL_WIDTH;
                                        cannonConfig[slot][4] += (offset > 0 ? -1 : 1) * ((offset << 8) * offset * elapsedTime >> 10);
                                    }
                                    break;
                                }
                                // Runs the wave effects every play frame, whether or not a wave is
                                // active.
                                case 6:
                                    stepEffects(elapsedTime);
                                    break;
                                case 10:
                                    slowTimer = Math.max(0, slowTimer - elapsedTime);
                                    break;
                                // Saves the previous y, moves y by its velocity and lowers
                                // velocity by 5000 * dt >> 10 per frame (78 at dt 16). When the
                                // lifetime goes negative the phase becomes 3 and it stops.
                                case 11: {
                                    if (delayTimer[slot][0] == 1) {
                                        int phase = delayTimer[slot][6];
                                        if (phase == 1) {
                                            delayTimer[slot][2] = delayTimer[slot][3];
                                            delayTimer[slot][3] += delayTimer[slot][4] * elapsedTime >> 10;
                                            delayTimer[slot][4] += elapsedTime * -5000 >> 10;
                                            delayTimer[slot][5] -= elapsedTime;
                                            if (delayTimer[slot][5] < 0) {
                                                delayTimer[slot][6] = 3;
                                                delayTimer[slot][0] = 0;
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
                                        enumList[12] = false;
                                    }
                                    if (enumList[12] && rampState == 0) {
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
                                            shots[s][0] += getShotDx(s) * elapsedTime;
                                            shots[s][1] += getShotDy(s) * elapsedTime;
                                            moving = true;
                                        }
                                    }
                                    bossMeter = Math.max(0, Math.min(900, bossMeter + (bossActive ? elapsedTime : -elapsedTime)));
                                    // When all 35 shots are used and none is flying the run ends
                                    // and the meter drains; shotCount is not reset here.
                                    if (!moving && shotCount == 35 && bossActive) {
                                        bossActive = false;
                                        break;
                                    }
                                    // With a full meter each gun fires every 60 ms, gun 1 from the
                                    // paddle's right edge and the others from its left edge, until
                                    // 35 shots are used; shots needs at least 35 rows.
                                    if (bossMeter >= 900) {
                                        for (int gun = 0; gun < shotElapsed.length; gun++) {
                                            shotElapsed[gun] += elapsedTime;
                                            shotTimers[gun] += elapsedTime;
                                            if (shotTimers[gun] >= 60) {
                                                shotTimers[gun] -= 60;
                                                if (shotCount < 35) {
                                                    shots[shotCount][3] = 1;
                                                    int x = player[0][4] + (gun == 1 ? player[0][14] : 0);
                                                    int y = player[0][5];
                                                    shots[shotCount][0] = x;
                                                    shots[shotCount][1] = y;
                                                    int direction = getShotDirection(gun);
                                                    shots[shotCount][2] = direction;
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
                                    bonusTimer = Math.max(0, bonusTimer - elapsedTime);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Bricks of the current screen in state 2 are damaged each frame; power-up 11
                    // above puts bricks in state 1 with a timer.
                    int first = screens[currentIndex][7];
                    int count = screens[currentIndex][1];
                    for (int index = first; index < first + count; index++) {
                        Object[] brick;
                        if (isBrickActive(brick = bricks[index]) && getBrickState(brick) == 2) {
                            damageBrick(5, index, 5, false);
                        }
                    }
                }
                // Score ticks run outside mode 2. The tick timer pauses while the ball chosen by
                // countAliveSlots2 has status 18, and once it reaches start + interval, score is
                // added and the timer goes back to start. Example: start 0 and interval 1000 give
                // one award per second of play.
                if (gameMode != 2) {
                    if (balls[countAliveSlots2()][1] != 18) {
                        scoreTickTimer += elapsedTime;
                    }
                    if (scoreBonusTimer <= tickLimit[levelNumber - 1]
                            && scoreTickTimer >= tickStart[levelNumber - 1] + tickInterval[levelNumber - 1]) {
                        // scoreBonusTimer grows only on award frames and returns to 0 on any frame
                        // without one.
                        scoreBonusTimer += elapsedTime;
                        addScore(scoreBonus + tickBonus[levelNumber - 1]);
                        scoreTickTimer = tickStart[levelNumber - 1];
                    } else {
                        scoreBonusTimer = 0;
                    }
                }
                // The pending bonus is applied with selectorState clamped to 0..999.
                selectorState = Math.max(0, Math.min(999, selectorState + pendingTimeBonus));
                pendingTimeBonus = 0;
                // The countdown drops by 1 per frame, not per ms, and pauses while ball 0 has
                // status 18; in mode 3, reaching 0 queues event 33 and ends play through state 9
                // after 1000 ms.
                if (autoScroll && balls[0][1] != 18) {
                    selectorState = Math.max(0, selectorState - 1);
                    if (gameMode == 3 && selectorState == 0) {
                        queueEvent(33, 0, 0);
                        state = 9;
                        stateDuration = 1000;
                        stateTimer = 0;
                    }
                }
                // bonusAnnounced keeps the mode 2 result banner from repeating on later frames.
                if (gameMode == 2 && resultState == 1 && !bonusAnnounced) {
                    bonusAnnounced = true;
                    playCue(33 + resultVariant, true);
                    messageTimer = 2500;
                    GameView.showBanner(resultVariant);
                    GameView.flashTime = 2000;
                }
                // Finishes a screen change once the duration set by state 5 has elapsed: speed
                // parked for scrolls 1 and 2 is restored and scrollState is cleared, so this runs
                // once per change.
                if (stateDuration != 0 && stateTimer == stateDuration && scrollState != 0) {
                    if (scrollState == 1 || scrollState == 2) {
                        ballSpeed = savedSpeed;
                    }
                    scrollState = 0;
                    if (resultState == 1) {
                        playCue(33 + resultVariant, true);
                        messageTimer = 2500;
                        GameView.showBanner(resultVariant);
                        GameView.flashTime = 2000;
                        winCount++;
                    } else if (resultState == 3) {
                        playCue(25, true);
                        GameView.showBanner(7);
                        lossCount++;
                    }
                    unlockAchievement(2);
                    unlockAchievement(7);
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
                        currentIndex = (currentIndex + 1) % levelSize;
                        unlockAchievement(5);
                        unlockAchievement(20);
                        unlockAchievement(19);
                        if (gameMode == 3 && currentIndex > movingRight) {
                            movingRight = currentIndex;
                            pendingTimeBonus += screenTimeBonus;
                            bonusesCoinsAmount += screenTimeBonus;
                            queueEvent(84, stateDuration, screenTimeBonus);
                        }
                        break;
                    case 2:
                        currentIndex = (currentIndex - 1) % levelSize;
                        break;
                    case 3:
                        currentIndex = savedIndex;
                        resetEntities(true);
                        break;
                    // Saves the current screen and moves to index levelSize, so screens must have
                    // a row at that index; scrollState 3 later returns to the saved one.
                    case 4:
                        savedIndex = currentIndex;
                        currentIndex = levelSize;
                        resetEntities(true);
                        break;
                    default:
                        break;
                }
                initStage(currentIndex, scrollState == 3);
                initStage2(false, resultState == 1, false);
                // During a scroll outside mode 2 the balls run at speed 1 and mode 1 records the
                // furthest level reached as stageOffset + currentIndex.
                if (gameMode != 2 && (scrollState == 1 || scrollState == 2)) {
                    if (gameMode == 1) {
                        int reached = stageOffset + currentIndex;
                        if (unlockedLevel < reached) {
                            unlockedLevel = reached;
                        }
                    }
                    savedSpeed = ballSpeed;
                    ballSpeed = 1;
                }
                // Places paddle 0 sixteen rows below the new screen's y offset; paddle 1 is
                // removed unless player mode is 2.
                player[0][5] = screens[currentIndex][4] + (CELL_HEIGHT << 4);
                if (playerMode != 2) {
                    player[1][1] = 0;
                }
                state = 4;
                // The remaining time carries over with a floor of 1, which keeps stateDuration
                // nonzero for the finish check: 1000 with 1 ms elapsed gives 999.
                stateDuration = Math.max(1, stateDuration - elapsedTime);
                stateTimer = 0;
                return;
            case 7:
                // In mode 1 on level 4 the current screen is stored on every frame of this state.
                if (gameMode == 1 && levelNumber == 4) {
                    SaveData.getInstance().storeScreen(currentIndex);
                }
                // Stage setup runs only on the first frame; when the timer reaches its duration
                // the game moves to state 3.
                if (stateJustEntered) {
                    initStage2(true, false, true);
                }
                if (stateTimer == stateDuration) {
                    state = 3;
                }
                return;
            case 8:
                if (gameMode == 1 && levelNumber == 4) {
                    SaveData.getInstance().storeScreen(currentIndex);
                }
                // On expiry progress is saved except in mode 2. Mode 1 goes to state 1, mode 3 to
                // state 2 for 1000 ms, and other modes to state 2 with a forward scroll; every
                // path marks castleChoosed and schedules a scene.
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
                        castleChoosed = true;
                    } else {
                        state = 1;
                        castleChoosed = true;
                    }
                    scheduleScene();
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
                stepEffects(elapsedTime);
                if (stateTimer == stateDuration) {
                    currentWave = 0;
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
                    clearBullets();
                    for (int b = 0; b < 3; b++) {
                        balls[b][16] = -1;
                        balls[b][5] = (CELL_HEIGHT << 4) - CELL_HEIGHT;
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
                        balls[b][5] = CELL_HEIGHT;
                        balls[b][7] = Math.abs(balls[0][7]);
                    }
                    clearBullets();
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
                    playCue(24, true);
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
        // Only states 1 and 2 reach the menu update; every other case returns before it.
        updateMenu();
    }
}
