/*
 * Holds the static state and logic of a level-progress screen: it measures the player's total
 * score against the ascending bands in thresholds2, then either lets the player browse levels or
 * plays an animation that counts newly earned points into the current band. The band is drawn as a
 * lit path of cells read from packed bitmaps. A second screen lists newly unlocked items, and a
 * set of helpers pack sprite flags and positions into small per-cell arrays. Call buildBitmaps and
 * init before drawing, and rebuildScreens before tick or paint2, because those calls create
 * pixelRows, tmpSprite1, pathCells, menu and overlay.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

public final class BattleField {

	public static boolean active;
	public static int stateCode;
	public static int cursorX;
	public static int cursorY;
	public static int gems;
	public static int bonusTimer;
	public static int maxLives;
	public static int gameMode;
	public static int difficulty;
	public static int quality;
	public static int bonusScore;
	public static int elapsedMillis;
	public static int scoreB;
	public final static int cellSize;
	public final static int cellHeight;
	private static int[] eventQueue;
	/**
	 * Each entry is a cell: slot 0 is an int[4] holding packed flags, x pixels, y pixels and one
	 * more int, and slot 1 is a boolean[2].
	 */
	private static Object[][] cellData;
	private static float[] levelScales;
	private static int[] levelIds;
	public static int[] achievedFlags;
	/**
	 * One unpacked bitmap of 465 bytes per lap, each byte 0 or 1, filled by buildBitmaps and read
	 * by drawLevelPath.
	 */
	private static byte[][] pixelRows;

	public final static int[][] achievementDefs;
	private static Transform matrix;
	
	private static Vector messageQueue;
	public static String[] hintLines;
	
	private static char emptyMarker;
	public static int result;
	
	/**
	 * Ascending score thresholds; band i covers thresholds2[i] up to but not including
	 * thresholds2[i + 1].
	 */
	private static int[] thresholds2;
	private static int currentLevel;
	/**
	 * Total score already shown on the path; the animation adds resultScore to it once the
	 * count-up ends.
	 */
	private static int progress;
	private static int completedLaps;
	
	/**
	 * Points earned since progress was stored, and still waiting to be counted into the path.
	 */
	private static int resultScore;
	private static int selectedIndex;
	private static String titleText;

	private static GameScreen overlay;
	private static GameScreen menu;

	/**
	 * Scratch buffer for drawLevelPath, four ints per path cell: lit flag, x, y and size.
	 */
	private static int[] pathCells;
	private static int[][] BASE_BG;

	/**
	 * Result-screen state, advanced by tick and read by paint2.
	 */
	private static int animState;
	
	private static int stateTimer;
	private static int stateTimer2;
	private static int progressValue;
	/**
	 * leftWidth and rightWidth are the two numbers paint2 draws: the points still to count and the
	 * running total.
	 */
	private static int leftWidth;
	private static int rightWidth;
	/**
	 * segmentSpan is the size of the current band and segmentOffset is how far the total has
	 * reached inside it; together they set the lit share of the path.
	 */
	private static int segmentSpan;
	private static int segmentOffset;

	public final static int[] bonusSteps;

	public final static int[] thresholds;
	private static int[] levelWidths;
	public static int finished;
	
	private static GameScreen assetPack;
	private static int[] menuLabelIds;
	public static boolean[] itemFlags;
	
	/**
	 * Writes the union box of the cells into outBounds as x, y, width and height; end is a count
	 * of cells, not an index. Hidden cells are included, unlike in shiftSprites. Example: kind-1
	 * cells at x 0 and x cellSize give x 0 and width 2 * cellSize.
	 */
	private static void computeBounds(int[] outBounds, int start, int end) {

		int minX = 20 * cellSize;
		int minY = 17 * cellHeight;
		int maxY = 0;
		int maxX = 0;

		for (int idx = start; idx < start + end; idx++) {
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
        int pathWidth = levelWidths[laps];
        float delta   = 1.0f * max / pathWidth;
        // levelWidths[laps] counts the cells of the path. Example: 40 cells and 12800 of 25600
        // light 20 cells, with delta = 640 points per cell.
        int litCells  = max == 0 ? 0 : pathWidth * progressValue / max;
        int bit       = 464;
        g.setColor(0x00000000);
        int cell      = 14;
        int row       = 31;
        int curColor = GameRenderer.mixColors(yellow, orange, 255);
        int lightColor = GameRenderer.mixColors(curColor, white, 255);
        int count = 0;

        // collect the cells of the path: lit flag, x, y and size, four ints per cell
        while (bit > 0) {
            if (pixelRows[laps][bit] != 0) {
                int lit = 0;
                if (litCount <= litCells && progressValue != 0) {
                    // Alpha is 255 for cells 20 or more behind the front and fades toward 0 at the
                    // front.
                    int cellAlpha = Math.min((litCells - litCount) * 255 / 20, 255);
                    litCount++;
                    AnimatedSprite litSprite = GameRenderer.roadSprites[2][5];
                    litSprite.setMode(12);
                    litSprite.setColor(GameRenderer.mixColors(lightColor, curColor, cellAlpha));
                    lit = 1;
                } else {
                    BaseSprite plainSprite = GameRenderer.roadSprites[2][0];
                    plainSprite.setColor(0x00BBBBBB);
                    plainSprite.setMode(GameRenderer.encodeRgb);
                }

                float cellScale = 1.0f;
                // The front cell grows with the partial cell of progress. Example: 13120 of 25600
                // on 40 cells gives litCells 20 and scale (13120 - 12800) / 640 = 0.5, so size 75.
                if (litCells == litCount - 1 && lit != 0) {
                    cellScale = (progressValue - (litCount - 1) * delta) / delta;
                }

                pathCells[count++] = lit;
                pathCells[count++] = cx + 100 * (cell - 7);
                pathCells[count++] = cy - row * 54;
                pathCells[count++] = (int) (150.0f * cellScale);
            }
            bit--;

            if (--cell < 0) {
                cell = 14;
                row--;

                // Each new row mixes yellow and orange by row * 255 / 31, giving the path a
                // gradient.
                curColor = GameRenderer.mixColors(yellow, orange, row * 255 / 31);
                lightColor = GameRenderer.mixColors(curColor, 0x00ffffff, 255);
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
					tmpSprite1.setInstance(pathCells[idx + 1], pathCells[idx + 2], pathCells[idx + 3], instances, lit, roll);
					instances++;
				}
			}
			if (instances > 0) {
				tmpSprite1.instanceCount = instances;
				tmpSprite1.setActive(pass == 1);
				tmpSprite1.resetTransform();
				tmpSprite1.rotate(0.15f * roll, 0.0f, 0.0f, 1.0f);
				if (pass == 1) {
					tmpSprite1.setMode(12);
					tmpSprite1.setColor(orange);
				} else {
					tmpSprite1.setMode(GameRenderer.encodeRgb);
					tmpSprite1.setColor(0x00BBBBBB);
				}
				tmpSprite1.render();
			}
		}
    }
	

	/**
	 * Unpacks the path bitmaps, one byte per bit.
	 */
	public final static void buildBitmaps() {

		pixelRows = new byte[16][];
        for (int i = 0; i < 16; i++) {

			int shift = 0;
			int idx = 0;
			pixelRows[i] = new byte[465];
			byte[] cellColor = pixelRows[i];
			int bb = BASE_BG[i][idx++];
			int[] bitmap = BASE_BG[i];
            for ( int x=0; x < 465 ; x++ ) {
				cellColor[ x ] = (byte) ((bb >> shift) & 0x00000001);
				shift++;
				if (shift >= 32) {
					shift = 0;
					bb = bitmap[ idx++ ];
                }
            }
		}
	}

	/**
	 * Returns the band i with thresholds2[i] <= progress < thresholds2[i + 1]. Example: thresholds
	 * {0, 100, 300} and progress 150 give 1. Progress below thresholds2[0] gives
	 * Integer.MAX_VALUE.
	 */
	public final static int levelIndexOf(int progress) {
		for (int i = 0; i < thresholds2.length; i++) {
			if ((progress >= thresholds2[i]) && (progress < thresholds2[i + 1])) {
				return i;
			}
		}
		return Integer.MAX_VALUE;
	}

	private static AnimatedSprite tmpSprite1;
	
	/**
	 * The sprite and its 1080-int buffer (270 cells of four ints) are made only once; release
	 * clears them so the next init makes them again.
	 */
	public static void init() {
        GameRenderer.initRoadSprites();
        GameRenderer.initGlowAppearances();

        if (tmpSprite1 == null) {
            tmpSprite1 = new AnimatedSprite();
            tmpSprite1.init();
            pathCells = new int[1080];
        }

	}
	
	public static void release() {
        tmpSprite1 = null;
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
		overlay.setLayout(1, 1, 0);

		titleText = BoomLabManager.format(BoomLabManager.getText(376), new String[] { "" + getTotalScore() });
		overlay.setTitle(BoomLabManager.getText(397), null);
		overlay.setStyle(2);
		overlay.layout(BoomLabManager.screenWidth(), BoomLabManager.screenHeight(), false);
		overlay.setFonts(DCWall3D.font, DCWall3D.font, DCWall3D.font);

		menu = new GameScreen();
		menu.setLayout(1, 1, 0);
		menu.setStyle(2);

        if (canSelect) {
            updateProgress();
            selectedIndex = selectedLevel;
			menu.setTitle(BoomLabManager.getText(levelIds[selectedIndex]), null);

			menu.softKeys[0] = -1;
			menu.softKeys[1] = 5;
		} else {
			leftWidth = resultScore = getTotalScore() - progress;
            menu.setTitle(BoomLabManager.getText(levelIds[currentLevel]), null);
			menu.softKeys[1] = -1;
			menu.softKeys[0] = 14;
		}

		menu.layout(BoomLabManager.screenWidth(), BoomLabManager.screenHeight(), false);
		menu.reset();

		animState = 0;
		stateTimer = 0;
		progressValue = 0;
	}

	/**
	 * Animation states: 0 start, 1 wait, 2 count the score up, 3 to 5 change to the next level, 6 done.
	 */
	public static int tick(int dt, boolean canSelect) {
        // Returns result, which handleKey2 sets; only the result screen advances the animation.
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
					stateTimer2 += dt;
					break;
			}

			int nextLevel;
			switch (animState) {
				case 0:
					animState = 1;
					segmentSpan = thresholds2[currentLevel + 1] - thresholds2[currentLevel];
					segmentOffset = progress - thresholds2[currentLevel];
					stateTimer = 0;
					// If the stored total already sits past the start band, the level change plays
					// at once.
					if ((nextLevel = levelIndexOf(progress)) > currentLevel) {
						currentLevel = nextLevel;
						rightWidth = thresholds2[nextLevel];
						animState = 3;
					}
					break;
				case 1:
					rightWidth = progress;
					leftWidth = resultScore;
					segmentSpan = thresholds2[currentLevel + 1] - thresholds2[currentLevel];
					segmentOffset = progress - thresholds2[currentLevel];
					if (stateTimer >= 500) {
						animState = 2;
						stateTimer = 0;
					}
					break;
				case 2:
					// Counts linearly over 3000 ms. Example: 300 points at 1500 ms move 150, so
					// 150 are left and the total shows progress + 150.
					progressValue = resultScore * stateTimer / 3000;
					leftWidth = resultScore - progressValue;
					rightWidth = progress + progressValue;
					if ((nextLevel = levelIndexOf(progressValue + progress)) > currentLevel) {
						currentLevel = nextLevel;
						// On crossing a threshold, the shown total stops at that threshold while
						// the level change plays.
						rightWidth = thresholds2[nextLevel];
						animState = 3;
					} else if (stateTimer >= 3000) {
						stateTimer = 0;
						animState = 6;
						// After 3000 ms the earned points are committed to progress.
						progress += resultScore;
						resultScore = 0;
					}
					if (animState == 6) {
						segmentSpan = thresholds2[currentLevel + 1] - thresholds2[currentLevel];
						segmentOffset = progress - thresholds2[currentLevel];
					} else {
						segmentSpan = thresholds2[currentLevel + 1] - thresholds2[currentLevel];
						segmentOffset = progress + progressValue - thresholds2[currentLevel];
					}
					break;
				case 3:
					if (stateTimer2 >= 500) {
						stateTimer2 = 0;
						animState = 4;
					}
					break;
				case 4:
					if (stateTimer2 >= 500) {
						stateTimer2 = 0;
						animState = 5;
					}
					break;
				case 5:
					// After the one second slide, the next lap's bitmap becomes the current one
					// and the title follows the new level.
					if (stateTimer2 >= 1000) {
						animState = 2;
						completedLaps++;
                        menu.setTitle(BoomLabManager.getText(levelIds[currentLevel]), null);
                        menu.layout(BoomLabManager.screenWidth(), BoomLabManager.screenHeight(), false);
                    }
					break;
				case 6:
					leftWidth = 0;
					rightWidth = progress;
					segmentSpan = thresholds2[currentLevel + 1] - thresholds2[currentLevel];
					segmentOffset = progress - thresholds2[currentLevel];
					// Called on every tick for as long as the animation stays in state 6.
					DCWall3D.onProgressAnimationDone();
					break;
			}

			menu.update(dt);
		}

		return result;
	}

	public static final void handleKey2(int cmd, int type, boolean p) {
		if (type == 0) {
			// 52, 53 and 54 are the codes of the '4', '5' and '6' keys
			int action = BoomLabManager.gameAction(cmd);
			if (p) {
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

	public static void paint2(Graphics g, boolean canSelect) {
		if (canSelect) {
            int bgH = BoomLabManager.screenHeight();
			int newProgress = getTotalScore();

            Scene3D.beginFrame(g);
            GameRenderer.drawSkyEffect();

			// Keeps selectedIndex + 1 a valid threshold index.
			if (selectedIndex == levelIds.length - 1) {
				selectedIndex = levelIds.length - 2;
			}
			int progress = 25600;
			int correctedMax = thresholds2[selectedIndex + 1];
			int level = thresholds2[selectedIndex];
			if (newProgress < correctedMax) {
				if (newProgress > level) {
					// Fill is in units of 25600 inside the selected band. Example: band 100 to 300
					// and a total of 200 give 12800, half lit; a total past the band lights it
					// fully.
					progress = (25600 * (newProgress - level)) / (correctedMax - level);
				} else {
					progress = 0;
				}
			}
			drawLevelPath(g, 0.0f, progress, 25600, selectedIndex, true);
            Scene3D.endFrame(g);

			g.setColor(0);
			menu.paint(g, 0, 0);

			DCWall3D.font.drawString(g, titleText, (BoomLabManager.screenWidth() / 2), DCWall3D.titleBar.getHeight() + 8, 17);

			// The arrows move out by up to scoreB >> 5 pixels over each 600 ms, then jump back.
			int resetTime = (scoreB >> 5) * Math.abs((int) System.currentTimeMillis() % 600) / 600;
			GameRenderer.leftArrow.draw(g, GameRenderer.leftArrow.bounds[2] + resetTime, BoomLabManager.screenHeight() >> 1);
			GameRenderer.rightArrow.draw(g, BoomLabManager.screenWidth() - GameRenderer.rightArrow.bounds[2] - resetTime, BoomLabManager.screenHeight() >> 1);

			drawLevelIcons(g, bgH * 9 / 10, selectedIndex, true);
			return;
		}

        int bgWidth = BoomLabManager.screenWidth();
        int bgHeight = BoomLabManager.screenHeight();
		int pb1Alpha = 256;

		g.setColor(0x00FFFFFF);

        Scene3D.beginFrame(g);
        GameRenderer.drawSkyEffect();

		switch (animState) {
			case 0:
			case 1:
				drawLevelPath(g, 0.0f, segmentOffset, segmentSpan, completedLaps, false);
				// Falls from 768 at the start to 256 after the 500 ms wait.
				pb1Alpha = 768 - 512 * stateTimer / 500;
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
				float offsetX = (float) stateTimer2 / 1000;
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

		if (leftWidth < 0) {
			leftWidth = 0;
		}
		if (rightWidth < 0) {
			rightWidth = 0;
		}
		int barY = bgHeight * 83 / 100 + 2;
		if (leftWidth != 0) {
			g.setColor(0x00FFFFFF);
			GameRenderer.drawNumber(g, GameRenderer.bigDigits, bgWidth >> 1, bgHeight / 7, leftWidth, pb1Alpha, false, true);
		}
        GameRenderer.drawNumber(g, GameRenderer.blendColor, bgWidth >> 1, barY, rightWidth, 256, false, true);
        overlay.paint(g, 0, barY + GameRenderer.blendColor.bounds[3]);
		if (animState == 4) {
			// jump grows from 0 to 4000 over 500 ms, so the total rises by up to half the screen
			// height while its alpha argument climbs from 256.
			int jump = 5 * 800 * stateTimer2 / 500;
            GameRenderer.drawNumber(g, GameRenderer.blendColor, bgWidth >> 1, barY - ((bgHeight >> 1) * jump / (5 * 800)),
                    rightWidth, 256 + jump, false, true);
		}
	}

	/**
	 * Draws a centred row of squares: for levels, 3-pixel squares with 2-pixel gaps; for
	 * achievements, 2-pixel squares with 1-pixel gaps. Example: 5 levels span 25 pixels starting
	 * at sw / 2 - 12. Reached or achieved entries are gold, and the current entry gets a frame.
	 */
	private static void drawLevelIcons(Graphics g, int y, int current, boolean levels) {

        int sw = BoomLabManager.screenWidth();

        int iw = (levels) ? levelIds.length - 1 : achievementDefs.length;
		int space = levels ? 2 : 1;
		int size = levels ? 3 : 2;

		int x = (sw >> 1) - (iw * (space + size) >> 1);

		for (int i = 0; i < iw; i++) {
			boolean doit = ((levels) ? (i <= (levelIndexOf(getTotalScore()) - 1)) : (achievedFlags[i] != 0));

			if (i == current) {
				if (space > 1) {
                    g.setColor(0x00519294);
					g.fillRect(x - 2, y - 2, size + 4, size + 4);
				}
                g.setColor(0x0074CCA2);
				g.fillRect(x - 1, y - 1, size + 2, size + 2);
                g.setColor(0x00FFF1C6);
			} else if (doit) {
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
		assetPack.setLayout(1, 5, 1);
		assetPack.setTitle(BoomLabManager.getText(465), null);

		int j = 0;
        // itemFlags makes each unlocked item appear in this menu only once; items are numbered in
        // the order they are found.
        for (int i = 0; i < 5; i++) {
			if (!itemFlags[i] && isUnlocked(i)) {
				assetPack.addItem(j++, 1, BoomLabManager.getText(menuLabelIds[i]), null, -1);
				hasNewAchievements = true;
				itemFlags[i] = true;
			}
		}
		assetPack.softKeys[0] = 1;
		assetPack.layout(BoomLabManager.screenWidth(), BoomLabManager.screenHeight(), false);

		if (hasNewAchievements) {
			DCWall3D.onAchievementsUnlocked();
		}

		System.out.println( "menuCreated " + hasNewAchievements);
		return hasNewAchievements;
	}

	public static final void hideMenu() {
		assetPack.reset();
	}

	public static final void paintMenu(Graphics g) {
		assetPack.paint(g);
	}

	public static final int updateMenu(int dt) {
		assetPack.update(dt);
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
                return hasUnlock(15);
			case 3:
                return hasUnlock(16);
			case 4:
                return hasUnlock(17);
		}
		return false;
    }
	
	public static final void keyMenu( int keycode, int type ) {
        assetPack.keyEvent( keycode, type );
		// The confirm key or command 1 sets finished, which updateMenu passes back.
		if ( type == 0 && BoomLabManager.gameAction( keycode ) == 53 ) {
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
	public static void encodeCell(Object[] cell, int data) {
		cell[0] = new int[4];
		cell[1] = new boolean[2];
		((int[]) cell[0])[0] = data & ~0x3ff;
		setX(cell, (data & 0x3e0) >> 5);
		setFrameOffset(cell, data & 0x1f);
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
	 * bits 23-28 frame, bits 20-22 layer, bits 15-19 group, bits 12-14 direction, bits 10-11 blend.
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

	public static final int getBlend(Object[] cell) {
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

	public static final void setBlend(Object[] cell, int value) {
		((int[]) cell[0])[0] = ((((int[]) cell[0])[0] & ~0xc00) | ((value & 3) << 10));
	}
	
	public static final void setX(Object[] cell, int x) {
		((int[]) cell[0])[1] = x * cellSize;
	}
	

}
