/*
 * Holds a battle's whole state in static fields and runs a round through it. AAA_Ent_rst1 resets
 * per-round counters and difficulty settings. AAA_spawn_mode lays out lanes and the first wave,
 * then enters state 3, and startLevel moves play to state 4. During play, handleSlot decodes a
 * packed slot event and either changes ally flags and the game state or passes the hit to
 * attackCell. attackCell damages or destroys a cell, scores it with a combo multiplier and detects
 * a cleared level, while endRound applies the time and life penalties of a lost round.
 */
import java.util.Random;
import java.util.Vector;

public final class BattleField {
    public static boolean running;
    public static int hitThreshold;
    public static int tick;
    private static int moveTicks;
    private static int idleTicks;
    private static boolean flagFired;
    public static Object[] objects;
    public static int levelIndex;
    public static int selectedIndex3;
    public static int pickupCount;
    public static int kills;
    public static int shotTimer;
    private static int spinCount;
    public static float spinAngle;
    public static int gameMode;
    public static int difficulty;
    public static boolean helpShown;
    public static boolean tutorialDone;
    /**
     * 0 means nothing is pending and 1 asks advanceScene to rebuild the scene; requestSceneReset
     * sets it and advanceScene clears it.
     */
    private static int pendingScene;
    public static int bestLevel;
    public static int bonusLevel;
    private static boolean warningShown;
    public static int roundCount;
    public static int animCounter;
    public static int menuIndex;
    public static int menuOffset;
    public static int maxLevelReached;
    public static int gridX;
    public static int gridY;
    public static int savedHealthLevel;
    public static int bonusTimer;
    public static int bonusCount;
    public static Random rng;
    public static final int timeUnit;
    public static final int baseSpeed;
    public static final int baseDelay;
    public static boolean inputLocked;
    public static boolean boardDirty;
    public static int shotsFired;
    public static int beetleKills;
    public static int bearKills;
    public static int coinCount;
    public static int bonusTotal;
    public static int deathCount;
    public static int levelsCleared;
    public static int healthPotions;
    public static int currentTime;
    /**
     * Ascending limits on currentTime; in game mode 1 the index of the first limit not exceeded,
     * plus one, becomes the difficulty.
     */
    private static final int[] difficultyThresholds;
    private static final int maxTimeLimit;
    /**
     * Reset to 0 by endRound and set to 100000 at spawn; a low value at the end of a round makes
     * the time penalty larger.
     */
    private static int hazardTimer;
    /**
     * Set when a round is lost or a lone ally retreats; while set, the kind-3 slot event adds no
     * time and the level-clear bonus loses 10.
     */
    private static boolean pendingRetreat;
    /**
     * Set by endRound; while it is false, clearing a level in control mode 1 adds 15 to the time
     * limit.
     */
    private static boolean wasHit;
    private static int defaultFlags;
    public static int nextScreen;
    private static final int[][] damageTable;
    public static int[][] gridCells;
    public static int[][] allyStates;
    public static int[][] enemyRows;
    public static int state;
    public static int musicId;
    public static int stateCounter;
    private static int animStep;
    private static int animDelay;
    private static int playerSpeed;
    public static int roundTime;
    private static int ambientCount;
    private static int messageTopic;
    private static int speedLevel;
    public static int attemptsLeft;
    public static int jumps;
    public static int furthestStep;
    /**
     * Consecutive direct hits on the same layer, capped at 20, used as a score multiplier;
     * endRound resets it to 1.
     */
    private static int comboStreak;
    /**
     * Layer of the last directly hit cell, or -1 after a lost round, so the next hit always
     * restarts the combo.
     */
    private static int lastEvent;
    public static int capacity;
    private static int stepCount;
    /**
     * Running score change in game mode 3; a round is lost for good when capacity plus this value
     * drops to zero or below.
     */
    private static int scoreDelta;
    private static int bossGoal;
    private static int bossThresh;
    private static int rewardA;
    private static int rewardB;
    private static int rewardC;
    private static int penalty;
    private static int bonusPoints;
    /**
     * Per-lane age used by findNextActor to rank lanes; a smaller age ranks earlier.
     */
    private static int[] enemyAges;
    /**
     * Lane indices counted by countAliveSlots, each checked against slotAlive.
     */
    public static final int[] activeSlots;
    public static boolean[] slotAlive;
    public static int elapsedMillis;
    public static int waveIndex;
    private static int waveTimer;
    private static int[][] bulletRows;
    public static int[][] effectRows;
    public static int ammo;
    public static int shotCount;
    public static boolean specialActive;
    private static boolean specialDone;
    private static int specialTimer;
    private static int multiplierTimer;
    /**
     * Multiplier applied to every score from attackCell; reset to 1 each round.
     */
    private static int bonusCount2;
    public static int[][] cellInfo;
    public static Object[][] cellData;
    private static int listLength;
    /**
     * Destructible cells left in the current group; reaching 0 ends the group in the non-boss
     * control modes.
     */
    private static int placedCount;
    public static int currentIndex;
    public static int scrollState;
    public static int playerMode;
    public static int controlMode;
    private static Vector pendingEvents;
    private static char lastKey;
    private static int bossVariant;
    private static int itemCount;
    private static int enemyCount;
    private static Actor[] actors;
    private static int laneWidth;
    private static int baseY;
    private static int[] cooldowns;
    public static final int[] rewardValues;
    public static final int[][] tilesetRows;
    private static Sprite sprite;

    /**
     * Resets a round. Game mode 1 first derives its difficulty from currentTime, and the round
     * length comes from the mode and difficulty. Every per-round counter, shot list, pickup list,
     * effect list and entity list is then cleared, and the difficulty-dependent capacity, boss and
     * reward values are loaded. In game mode 1 difficulty must already be set before the seconds
     * switch reads it, so that order matters.
     */
    private static void AAA_Ent_rst1(){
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
        roundTime = seconds * timeUnit * 100 / 100;
        resetBoard();
        resetEnemies();
        waveIndex = 0;
        waveTimer = 0;
        resetActors();
        specialActive = false;
        specialDone = false;
        specialTimer = 0;
        resetBonus();
        ammo = 0;
        kills = 0;
        shotTimer = 0;
        spinCount = 0;
        spinAngle = 0.0F;
        shotCount = 0;
        resetShots();
        resetPickups();
        bonusCount2 = 1;
        multiplierTimer = 0;
        resetEffects();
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
        animStep = 4;
        animDelay = 0;
        scrollState = 0;
        // A difficulty outside 1 to 4 leaves the previous capacity, boss and reward values
        // unchanged.
        switch (difficulty) {
            case 1:
                capacity = 400;
                bossGoal = 4;
                bossThresh = 3;
                rewardA = 40;
                rewardB = 100;
                penalty = 60;
                rewardC = 40;
                break;
            case 2:
                capacity = 400;
                bossGoal = 4;
                bossThresh = 3;
                rewardA = 40;
                rewardB = 100;
                penalty = 60;
                rewardC = 40;
                break;
            case 3:
                capacity = 560;
                bossGoal = 4;
                bossThresh = 3;
                rewardA = 60;
                rewardB = 140;
                penalty = 80;
                rewardC = 40;
                break;
            case 4:
                capacity = 600;
                bossGoal = 4;
                bossThresh = 3;
                rewardA = 60;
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
    private static void AAA_spawn_mode(){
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
                // layoutItems returns the x position where lane placement starts; without items,
                // placement starts at 0.
                spawnX = layoutItems(4, messageTopic);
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
            // Wave size is a difficulty base plus 0 to 14; for example, difficulty 3 gives 30 to
            // 44 and difficulty 1 gives 0 to 14.
            int count2 = base + Math.abs(rng.nextInt()) % 15;
            spawnWave(Device.readValue(65537), count2, 5, spawnX, 3);
            // The tileset changes every five levels and wraps; for example, level 12 with three
            // rows gives 12/5 = 2, and 2 % 3 = 2.
            GameRenderer.gameOver = levelIndex / 5 % tilesetRows.length;
            listLength = 5;
            hazardTimer = 100000;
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
        musicId = 0;
        stateCounter = 0;
    }
    
    /**
     * Restores the default selection flags, clears any queued next screen with -1, and returns the
     * flags.
     */
    public static int initSelection(){
        defaultFlags = 131112;
        nextScreen = -1;
        return defaultFlags;
    }//initSelection
    
    /**
     * Unlocks the start-of-level achievements, clears pressed keys and enters play state 4 on the
     * current group. Player mode 2 also gets a reset player and an extra event 74 queued.
     */
    private static void startLevel() {
		unlockAchievement(0);
		unlockAchievement(11);
		unlockAchievement(14);
		clearKeys();
		playerSpeed = 8;
		scrollState = 0;
		selectGroup(currentIndex, false);
		resetEntities(false);
		state = 4;
		musicId = 0;
		queueEvent(31, 0, 0);
		if (playerMode == 2) {
			resetPlayer();
			queueEvent(74, 0, 0);
		}
		updateTimer();
	}
    
    /**
     * Returns the lane with the rank-th smallest age, counting from 0, among lanes that are alive
     * and available. Any other lane scores 1000 plus its index, so it ranks after every live lane.
     * Each pass takes the smallest value above the previous pass's value, and on equal values the
     * later lane wins. Example: ages {5, 2, 7}, all live, rank 1: pass 0 picks lane 1 with age 2,
     * and pass 1 picks lane 0 with age 5. If no value is left above the previous pass's value, the
     * index from that earlier pass is returned.
     */
    public static final int findNextActor(int rank){
        int chosen = 0;
        int current = 0;
        int prevBest = -1;
        int bestIdx = 0;
        for(int pass = 0; pass < rank + 1; pass++){
            int bestVal = 9999;
            for(int lane = 0; lane < enemyAges.length; lane++){
                int candidate = enemyAges[lane];
                if(!slotAlive[lane] || !GameRenderer.isAvailable(lane)){
                    candidate = 1000 + lane;
                }
                if(candidate <= bestVal && candidate > prevBest){
                    bestVal = candidate;
                    bestIdx = lane;
                }
            }
            prevBest = bestVal;
        }
        return bestIdx;
    } // end findNextActor
    
    /**
     * An index listed twice in activeSlots is counted twice.
     */
    public static final int countAliveSlots(){
        int total = 0;
		for (int i = 0; i < activeSlots.length; i++) {
			int lane = activeSlots[i];
            if(slotAlive[lane]){
                total++;
            }
		}
        return total;
    }// countAliveSlots
    
    /**
     * Carries out a scene change requested through pendingScene. With 0 it returns at once and
     * does not update the timer. With 1 in game mode 2 it reloads the best level, puts the player
     * at the device start point and copies the remaining attempts and jumps into gridX and gridY.
     * Any other value is simply cleared.
     */
    private static final void advanceScene() {
		switch (pendingScene) {
		case 0:
			return;
		case 1:
			if (gameMode == 2) {
				setLevel(bestLevel);
				placePlayer(Device.getStartU(), Device.getStartV());
				gridX = attemptsLeft;
				gridY = jumps;
				DCWall3D.resetStage();
			}
			break;
		default:
			break;
		}
		pendingScene = 0;
		updateTimer();
	}
    
    /**
     * Handles an event on ally slot lane. Kinds 1 to 4 show a status and, depending on the player
     * mode, clear ally flags, move to a retreat, advance or win state, or end the round. Kinds
     * above 4 are hits on a cell, passed to attackCell, and with ammo left they also hit the four
     * neighbouring cells.
     */
    private static void handleSlot(int lane){
        int kind = 0;
        int info = allyStates[lane][23];
        // low half: slot kind, high half: index of the cell it touches
        kind = info & 0xFFFF;
        // Example: info 0x00070005 gives kind 5 and affected cell 7.
        int affected = (info >> 16) & 0xFFFF;
        boolean isWon = false;
        // States 14 to 17 are transitions already under way, so further slot events are ignored
        // until the state changes.
        if(state == 14 || state == 15 || state == 16 || state == 17){
            return;
        }
        if(kind == 3) {
		GameRenderer.drawStatus(2);
        } else if(kind == 4){
            GameRenderer.drawStatus(3);
        }else if(kind == 1){
            GameRenderer.drawStatus(0);
        }else if(kind == 2){
            GameRenderer.drawStatus(1);
        }
        if(playerMode == 2){
            if(kind == 3 || kind == 4){
                // lock means a kind-4 event on the first group. The other case is a kind-3 event
                // at or past the last group in the list.
                boolean lock = currentIndex == 0 && kind == 4;
                if(lock || (currentIndex >= (listLength - 1) && kind == 3)){
                    if(lock == true){
                        allyStates[lane][1] = 0;
                        isWon = true;
                        // The round ends only when all three ally flags are zero after this slot
                        // is cleared.
                        for(int i = 0; i < 3; i++){
                            if(allyStates[i][1] != 0){
                                isWon = false;
                            }
                        }
                    } else if((gameMode == 4 || gameMode == 3) && currentIndex == (listLength - 1)){
                        state = 11;
                        musicId = 3000;
                        stateCounter = 0;
                        animStep = 8;
                        animDelay = 0;
                        if (gameMode == 3){
                            scoreDelta = scoreDelta + rewardB;
                            bonusPoints += rewardB;
                            queueEvent(83, musicId, scoreDelta);
                        }
                    }
                } else {
                    // A kind-3 event keeps only this lane's ally and enters state 14, adding 2 to
                    // the time limit unless a retreat was pending.
                    if(kind == 3){
                        selectedIndex3 = 0;
                        for (int i = 0; i < 3; i++){
                            if(i != lane){
                                allyStates[i][1] = 0;
                            }
                        }
                        if(!pendingRetreat){
                            setTimeLimit(currentTime + 2);
                        }
                        pendingRetreat = false;
                        state = 14;
                        GameRenderer.buttonState = 1000;
                    } else {
                        int lives = 0;
                        for(int i = 0; i < 3; i++){
                            if(allyStates[i][1] != 0){
                                lives++;
                            }
                        }
                        // With more than one ally still set, this one is just dropped; the last
                        // ally instead triggers retreat state 15.
                        if(lives > 1){
                            allyStates[lane][1] = 0;
                        } else {
                            selectedIndex3 = 0;
                            state = 15;
                            GameRenderer.buttonState = 1000;
                            pendingRetreat = true;
                        }
                    }
                }
            }
        } else if(playerMode == 1){
            if(kind == 4){
                allyStates[lane][1] = 0;
                isWon = true;
                for(int i = 0; i < 3; i++){
                    if(allyStates[i][1] != 0){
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
            if (getFrame(cellData[affected]) == 2 && kills > 0) {
                kills = 1000;
                return;
            }
            Object[] cell = cellData[affected];
            if (ammo > 0) {
                int neigh;
                // With ammo, the cells just left of, right of, above and below the target's bounds
                // are also attacked when their packed neighbour value is at least 5.
                neigh = neighborAt(((int[]) cell[0])[1] - 1, ((int[]) cell[0])[2]);
                if (neigh >= 5) {
					attackCell(kind, (neigh >> 16) & 0xFFFF, 0, false);
				}
				neigh = neighborAt(((int[]) cell[0])[1] + widthOf(cell), ((int[]) cell[0])[2]);
				if (neigh >= 5) {
					attackCell(kind, (neigh >> 16) & 0xFFFF, 0, false);
				}
				neigh = neighborAt(((int[]) cell[0])[1], ((int[]) cell[0])[2] - 1);
				if (neigh >= 5) {
					attackCell(kind, (neigh >> 16) & 0xFFFF, 0, false);
				}
				neigh = neighborAt(((int[]) cell[0])[1], ((int[]) cell[0])[2] + heightOf(cell));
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
     * penalty from scoreDelta, the other modes spend an attempt, and either way it picks continue
     * state 7 or game-over state 9.
     */
    private static void endRound() {
		deathCount++;
		comboStreak = 1;
		lastEvent = -1;
		pendingRetreat = true;
		wasHit = true;
		int timeDelta = -2;
		// Penalty: -2 at base, -17 below 6000 and -12 below 15000; for example, hazardTimer 8000
		// gives -12.
		if (hazardTimer < 6000) {
			timeDelta -= 15;
		} else if (hazardTimer < 15000) {
			timeDelta -= 10;
		}
		setTimeLimit(currentTime + timeDelta);
		hazardTimer = 0;
		if (controlMode != 3) {
			moveTicks = 0;
			idleTicks = 0;
			if (gameMode != 2 && gameMode != 1 && gameMode != 4) {
				if (gameMode == 3) {
					scoreDelta -= penalty;
					// Example: capacity 400, scoreDelta -340 and penalty 60 give 400 - 400 = 0, so
					// the game is over.
					if (Math.max(0, capacity + scoreDelta) == 0) {
						state = 9;
						musicId = 550;
						stateCounter=0;
					}else {
						state = 7;
						musicId =1000;
						stateCounter=0;
					}
					
					queueEvent(85, musicId, penalty);
				}
			} else if ((attemptsLeft = Math.max(attemptsLeft - 1, 0)) <= 0) {
				state = 9;
				musicId = 550;
				stateCounter = 0;
			} else {
				state =7;
				musicId = 1000;
				stateCounter = 0;
			}
			if(gameMode == 1) {
				savedHealthLevel = attemptsLeft;
				bonusTimer = jumps;
				bonusCount = furthestStep;
			}else if(gameMode == 2) {
				gridX = attemptsLeft;
				gridY= jumps;
				// When attempts run out in game mode 2, one continue is spent and the saved grid
				// values become 5 and 0.
				if (attemptsLeft<= 0) {
					DCWall3D.continues--;
					gridY = 0;
					gridX = 5;
				}
			}
			for ( int i=1;i<2;i++ ) {
				gridCells[i][1] =0;
			}
			for( int j=0;j<3;j++ ) {
				allyStates[j][1] = 0;
			}
			queueEvent(33, 0, 0);
			if (gameMode != 2 && controlMode == 0) {
				DisplayManager.getInstance().recordMiss();
			}
		}else {
			state=17;
			selectedIndex3 = 0;
			allyStates[0][1] = 18;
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
                int k = 0;
                if((k = found & 0xFFFF) > 4){
                    int dist = Math.abs(dx) + Math.abs(dy);
                    int index = (found >> 16) & 0xFFFF;
                    Object[] kindEnemy = cellData[index];
                    boolean change = getFrame(kindEnemy) != 2 ? true : false;
                    if(dist != 0 && controlMode != 1){
                        setDirection(kindEnemy, 1);
                        setGroup(kindEnemy, 0);
                        cellData[index] = kindEnemy;
                    } else if(change){
                        attackCell(k, index, 1, false);
                    }
                }
            }
        }
    }
    
	public static final int getSlotX(int lane) {
		// The x position swings around the row's base x with animCounter; the sine value is
		// multiplied by 585 and shifted right 12 bits, so a sine of 2048 adds 292.
		return bulletRows[lane][0]
				+ (sine(animCounter >> 2)
						* 195 * 3 >> 12);
	}

	public static final int getSlotY(int lane) {
		return bulletRows[lane][1]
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
	private static boolean attackCell(final int category, int cellIndex, int attackType, boolean i) {
		boolean bAttack = false;
		if(category > 4) {
			final int attType = attackType;
			boolean b = i;
			int nCell = cellIndex;
			int cType = 2;
			
	        Object [] cellObj;
	       
	        if (!(isVisible(cellObj = cellData[nCell]))) {
	       
			}else {
				int defense = getBlend(cellObj);
				int cellKind = getFrame(cellObj);
				// When the cell's first flag is set, a direct attack on a cell whose depth reaches
				// hitThreshold treats it as frame 2, so the attack leaves it untouched.
				if ((((boolean[]) cellObj[1])[0]) && (attType == 0)){
					cellKind = (computeDepth(cellObj) >= BattleField.hitThreshold) ? 2 : getFrame(cellObj);
				}
				if (((defense == 0) && (cellKind != 2)) || b) {
					// Only destructible cells lower the remaining counts that signal a cleared
					// group.
					if ((placedCount > 0) && (cellKind != 2)) {
						--(cellInfo[currentIndex])[2];
						--placedCount;
					}
					setActive(cellData[nCell]);
					cType = 0;
				} else if ((defense != 0) && (cellKind != 2)) {
					setBlend(cellData[nCell], --defense);
					cType = 1;
				}
			}
			// 0: destroyed, 1: damaged, 2: untouched
			int hitType = cType;
			int cKind = getFrame(cellData[cellIndex]);
			bAttack = (hitType == 0) ? true : false;
			if (hitType == 0) {
				final Object[] cell = cellData[cellIndex];
				if(gameMode != 2 && controlMode == 0){
					DisplayManager.getInstance().recordKill(cellInfo[currentIndex][5], getKind(cell), getFrame(cell), getX(cell), getY(cell));
				}
                queueEvent(34, cellIndex, attType);
				if(controlMode == 1){
					int dstCell = cellIndex;
					// Variants 0, 2, 3, 4 and 6 only count down layer-2 enemies of frame 3, and
					// variant 6 also puts a frame-5 cell on a 15000 cooldown.
					switch (bossVariant) {
					case 0:
					case 2:
					case 3:
					case 4: {
						Object [] uCell;
						if (((getFrame(uCell = cellData[dstCell])) == 3) && ((getLayer(uCell)) == 2)) {
							--enemyCount;
						}
					} break;
					case 6: {
						int dstCell_4 = dstCell;
						Object [] obj_4;
						if (((getFrame(obj_4 = cellData[dstCell_4])) == 3) && ((getLayer(obj_4)) == 2)) {
							--enemyCount;
						}
						if ((getFrame(obj_4)) == 5) {
							cooldowns[dstCell_4] = 15000;
						}
					} break;
					case 1:
					case 5: {
						int dstCell_3 = dstCell;
						Object[] obj_3;
						if (((getFrame(obj_3 = cellData[dstCell_3])) == 3) && ((getLayer(obj_3)) == 2) && (dstCell_3 < baseY)) {
							--enemyCount;
						}
						// Stops here when no layer-2 enemies are left, which also keeps the random
						// pick below from taking a modulo by zero.
						if (!(enemyCount > 0)) {
							break;
						}
						for (int i3 = baseY; i3 < itemCount; ++i3) {
							if (dstCell_3 == i3) {
								// Cells from baseY on form groups of laneWidth, each with one
								// actor; for example, with baseY 10 and laneWidth 4, cell 17
								// belongs to group 1.
								int group = ((i3 - baseY) / laneWidth);
								if (actors[group].active) {
									if ((getLayer(cellData[i3])) == 2) {
										actors[group].active = false;
										for (int i3a = 0; i3a < laneWidth; ++i3a) {
											if (i3a != dstCell_3) {
												int j3a = ((baseY + (group * laneWidth)) + i3a);
												if (isVisible(cellData[j3a])) {
													attackCell(5, j3a, 5, true);
												}
											}
										}
									}
									// once the whole group is gone, destroy one random enemy of layer 2
									boolean groupCleared = true;
									for (int i3b = 0; i3b < laneWidth; ++i3b) {
										int j3b = ((baseY + (group * laneWidth)) + i3b);
										if (isVisible(cellData[j3b])) {
											groupCleared = false;
											break;
										}
									}
									if (groupCleared) {
										actors[group].active = false;
										// The random index picks the n-th visible layer-2 cell
										// before baseY, counting in order.
										int dstIdx2 = (nextRandom() % enemyCount);
										int l3b = 0;
										for (int i3b = 0; i3b < baseY; ++i3b) {
											if((isVisible(cellData[i3b]))&&(getLayer((cellData[i3b])) == 2) && (l3b++ == dstIdx2)) {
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
					spawnPickup(cellCoord(currentIndex, ((int[]) cell[0])[1], true), cellCoord(currentIndex, ((int[]) cell[0])[2], false), -1);
				}
				idleTicks = 0;
				int dIdx = 0;
				int basePoints = 0;
				int bonusType = getFrame(cell);
				int offset = 0;
				switch (difficulty) {
				case 1 -> offset = 0;
				case 2 -> offset = 1;
				case 3 -> offset = 2;
				case 4 -> offset = 3;
				}
				dIdx = offset;
				// Base score comes from damageTable by cell frame and difficulty column, with
				// difficulties 1 to 4 mapped to columns 0 to 3; game mode 2 instead uses the fixed
				// points of the frame.
				int bcDelta = damageTable[(bonusType)][dIdx];
				switch (bonusType) {
				case 2 -> {
					basePoints = 1000;
					++bonusTotal;
					unlockAchievement(13);
				}
				case 3-> {
					basePoints = 100;
					++beetleKills;
					unlockAchievement(10);
				}
				case 4-> {
					basePoints = 200;
					++bearKills;
					unlockAchievement(9);
				}
				case 5-> {
					basePoints = 300;
					++coinCount;
					unlockAchievement(12);
				}
				}
				if (gameMode == 2) {
					bcDelta = basePoints;
				}
				if (attType == 0) {
					int layer;
					// A direct hit on a new layer restarts the combo at 1, unless the frame read
					// after the hit is 1. A repeat hit raises the combo, up to 20, and multiplies
					// the score; for example, a base of 50 at combo 3 gives 150.
					if ((((layer = getLayer(cell)) != lastEvent) && (cKind != 1))) {
						lastEvent = layer;
						comboStreak = 1;
					} else {
						comboStreak = Math.min(++comboStreak, 20);
						if (gameMode != 3) {
							queueEvent(35, comboStreak, cellIndex);
						}
						if ((gameMode == 3) && (comboStreak >= bossThresh)) {
							scoreDelta += bossGoal;
							bonusPoints += bossGoal;
						}
					}
					bcDelta *= comboStreak;
				}
				if ((bonusType == 2) || (bonusType == 3)|| (bonusType == 4)|| (bonusType == 5)) {
					++furthestStep;
				}
				addScore(bonusCount2 * bcDelta);
				if(gameMode != 2){
					unlockAchievement(7);
				}else{
					unlockAchievement(1);
				}
				// In every mode except 2, a frame-1 cell grants player mode 2 with a power-up. A
				// frame-6 cell hit by anything but attack type 3 leads to state 16.
				if(gameMode != 2){
					if(getFrame(cellData[cellIndex]) == 1){
						resetPlayer();
						playerMode = 2;
						startPower(10, true);
					}else if(getFrame(cellData[cellIndex]) == 6 && attType != 3){
	    	              state = 16;
					}
					if(controlMode == 1){
						// state is set to 11 before the remaining cells are destroyed, so those
						// recursive calls skip this clear branch.
						if (allDone() && (state != 11)) {
							int startIdx = cellInfo[currentIndex][7];
							int count = cellInfo[currentIndex][1];
							++levelsCleared;
							addScore(10000);
							state = 11;
							musicId = 3300;
							stateCounter = 0;
							animStep = 8;
							animDelay = 1000;
							unlockAchievement(4);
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
						++healthPotions;
						++attemptsLeft;
						state = 12;
						musicId = Math.max(0, elapsedMillis);
						stateCounter = 0;
					}else if((placedCount == 0) && (bonusType != 2) && (state !=16)) {
						addScore(5000);
						setTimeLimit(currentTime + 4);
						state = 11;
						musicId = 3300;
						stateCounter = 0;
						if (scrollState != 4) {
							animStep = 4;
							animDelay = 0;
						}
						if (gameMode == 3) {
							scoreDelta += rewardA;
							queueEvent(83, musicId, rewardA);
						}
					}
				}else{
					// Game mode 2 ends the level in state 11 without extra score, once every boss
					// cell or placed cell is gone.
					boolean cleared = false;
					if(controlMode == 1){
						if (allDone() && (state != 11)) {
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
						musicId = 3000;
						stateCounter = 0;
						animStep = 8;
						animDelay = 1000;
					}
				}
			}else if ((hitType == 1)) {
				queueEvent(37, cellIndex, attType);
			}
		}
		return bAttack;
	}
}
