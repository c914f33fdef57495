/*
 * Drives the achievements screen, the statistics page, the hint screen and the item layouts of a
 * play field, all through static state shared by every method. The achievement screen is built by
 * refreshMenu, which either shows the entry picked by browsing or pops the next index from a queue
 * of newly earned ones; handleKey moves through the entries and stores a result code that
 * handleEvent returns each frame, and paint draws a rotating 3D model with the three boxes on top.
 * fillStats and the hint methods turn counters into text through formatNumber. setupLayout loads a
 * group of items, sets their types, values and regions, and counts the targets that allTargetsDone
 * checks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class BattleField {
    public static boolean active;
    /**
     * Play-field counters read by the statistics page and by achievement progress; which
     * achievement type reads which counter is fixed by the switch in refreshMenu.
     */
    public static int mode;
    public static int stage;
    public static int phase;
    public static int timer;
    public static int count;
    public static int difficulty;
    public static int index;
    private static boolean initialized;
    public static int elapsedMillis;
    public static int screenWidth;
    public static int screenHeight;
    public static int selectedIndex;
    public static final int CELL_WIDTH;
    public static final int CELL_HEIGHT;
    public static boolean waiting;
    public static int killCount;
    public static int coins;
    public static int beetleKills;
    public static int bearKills;
    public static int bonusTotal;
    public static int coinCount;
    public static int ammoCount;
    public static int deaths;
    public static int goalCount;
    public static int penaltyCount;
    public static int healthPotions;
    public static int progressCount;
    public static int shotsFired;
    public static int itemsCollected;
    /**
     * Per-group records; setupLayout reads the item count from column 2 (column 1 for layout 6),
     * and resetGroup rewrites the record for the whole group.
     */
    private static int[] statTable;
    public static int[][] groupInfo;
    public static Object[][] items;
    private static float[] scales;
    private static float[] offsets;
    /**
     * Result code from the achievement screen: handleKey stores 1 or 2 here and handleEvent hands
     * it back to the caller.
     */
    public static int weightCount;
    /**
     * One entry per achievement, with the same index as achievementDefs; 0 marks an open one, and
     * countUnlocked counts only positive entries.
     */
    public static int[] achievedFlags;
    /**
     * One row per achievement: column 0 picks the counter or ladder type, column 1 is the target
     * value, column 2 the name text id and column 3 the description text id.
     */
    public static final int[][] achievementDefs;
    /**
     * Three boxes: 0 is the frame with the title and soft keys, 1 the numbered name, 2 the
     * description with progress. Created in refreshMenu; handleKey and paint need that call first.
     */
    private static MenuBox[] paintMgm;
    /**
     * Index of the entry being browsed, wrapped to the range of achievementDefs by handleKey.
     */
    public static int spriteCount;
    /**
     * Index popped from messageQueue when refreshMenu runs in notification mode; paint shows it
     * when no browse arrows are drawn.
     */
    private static int spriteTimer;
    private static ImageSprite hintIcon;
    /**
     * Scratch transform: paint saves the camera projection into it and restores it from it, so
     * this screen never changes the projection for other code.
     */
    private static Transform temp;
    /**
     * Queue of Integer achievement indices waiting to be shown; refreshMenu(false) takes the head.
     */
    private static Vector messageQueue;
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
    private static int layoutType;
    private static int itemCount;
    private static int stepValue;
    /**
     * Eight ints: 0 to 3 are filled by measure from the item positions, 4 to 7 are a second region
     * set per layout type as x, y, width, height in pixels.
     */
    private static int[] mainRect;
    private static int[] mainPath;
    private static int targetCount;
    /**
     * Three extra item rows, used only by layout types 1 and 5; each lane holds its own rect and
     * path.
     */
    private static Lane[] lanes;
    private static int laneItemCount;
    /**
     * Number of main items before the lane items are appended, so targets are counted only among
     * them.
     */
    private static int baseItemCount;
    private static int quarterCount;
    private static int cursor;
    private static int baseY;
    private static int[] itemStates;
    private static int[] thresholds;
    private static int[] heightTable0;
    private static int[] stepTable0;
    private static int[] stepTable1;
    private static int[] heightTable3;
    private static int[] stepTable3;
    private static int[] stepTable4;
    private static int[] heightTable2;
    private static int[] laneRowTable;
    private static int[] stepTable5;
    private static MenuBox dialog;
    public static boolean[] enabledFlags;

    /**
     * With secondIsFirst set, shows the browsed entry spriteCount. Otherwise it takes the head of
     * messageQueue, so the queue must not be empty: hasPending should be true first. Box 0 and the
     * shared Transform are built only once, but boxes 1 and 2 are rebuilt on every call so the
     * text follows the current index.
     */
    public static void refreshMenu(boolean secondIsFirst) {
        int second;
        if (paintMgm == null) {
            paintMgm = new MenuBox[3];
            temp = new Transform();
            Scene.initSkySprites();
        }
        if (secondIsFirst) {
            second = spriteCount;
        } else {
            messageQueue.size();
            // removeElement removes the first equal Integer, which is this head, so each queued
            // index is shown once.
            spriteTimer = (Integer) messageQueue.elementAt(0);
            messageQueue.removeElement(new Integer(spriteTimer));
            second = spriteTimer;
        }
        if (paintMgm[0] == null) {
            paintMgm[0] = new MenuBox();
            paintMgm[0].setStyle(1, 1, 1);
            paintMgm[0].setTitle(Util.getText(424), null);
            paintMgm[0].setLine(0, 1, "", null, 0);
            paintMgm[0].setMode(2);
            paintMgm[0].setBounds(Util.getWidth(), Util.getHeight(), false);
        }

        // Browsing and notification modes put different soft-key options in the frame, so they are
        // set on every call, not only when the box is first built.
        if (secondIsFirst) {
            paintMgm[0].options[0] = -1;
            paintMgm[0].options[1] = 5;
        } else {
            paintMgm[0].options[0] = 1;
            paintMgm[0].options[1] = -1;
        }
        paintMgm[0].layout();

        // title line
        paintMgm[1] = new MenuBox();
        paintMgm[1].setStyle(0, 1, 1);
        paintMgm[1].setMode(2);
        paintMgm[1].setFonts(DCWall3D.smallFont, DCWall3D.smallFont, DCWall3D.smallFont);
        // The heading is numbered from one; index 0 shows as "1. " before the name.
        paintMgm[1].setTitle(new StringBuffer().append(Integer.toString(second + 1)).append(". ").append(Util.getText(achievementDefs[second][2])).toString(), null);
        paintMgm[1].setBounds(Util.getWidth() - 4 * Scene.arrowLeft.bounds[2],
                      Util.getHeight() / 4, false);

        paintMgm[2] = new MenuBox();
        paintMgm[2].setStyle(1, 1, 1);
        // The description template gets the target value from column 1, grouped by formatNumber.
        String description = Util.format(Util.getText(achievementDefs[second][3]), new String[]{formatNumber(achievementDefs[second][1])});
        // progress is shown only for unlocked achievements with a tracked counter
        String progress = "";
        // Types not in the switch (5 and 8 are the level and rank ladders in buildHint) show no
        // counter, so their text has no "(current/target)" suffix.
        if (achievedFlags[second] == 0) {
            boolean tracked = true;
            int current = 0;
            switch (achievementDefs[second][0]) {
                case 2:
                    current = healthPotions;
                    break;
                case 3:
                    current = itemsCollected;
                    break;
                case 4:
                    current = ammoCount;
                    break;
                case 6:
                    current = deaths;
                    break;
                case 9:
                    current = beetleKills;
                    break;
                case 10:
                    current = coins;
                    break;
                case 11:
                    current = coinCount;
                    break;
                case 12:
                    current = bearKills;
                    break;
                case 13:
                    current = bonusTotal;
                    break;
                case 14:
                    current = shotsFired;
                    break;
                default:
                    tracked = false;
                    break;
            }
            if (tracked) {
                progress = " (" + formatNumber(current) + "/" + formatNumber(achievementDefs[second][1]) + ")";
            }
        }
        paintMgm[2].setLine(0, 1, description + progress, null, 0);
        paintMgm[2].setMode(2);
        // The box fills the band from 52% to 90% of the screen height; for a 320-pixel screen that
        // is 288 - 166 = 122 pixels, and paint draws it at y 166.
        paintMgm[2].setBounds(Util.getWidth(), 9 * screenHeight / 10 - screenHeight * 52 / 100, false);
    }

    /**
     * Advances the shared scene clock that drives the model rotation, then steps every box that
     * exists. The return value is whatever handleKey last stored, so the caller can close the
     * screen once it is non-zero.
     */
    public static int handleEvent(int time) {
        Scene.addTime(time);
        for (int i = 0; i < paintMgm.length; i++) {
            if (paintMgm[i] != null) {
                paintMgm[i].update(time);
            }
        }
        return weightCount;
    }

    /**
     * The description box gets every key first so it can react before the mapping below. toggle
     * means browse mode: 52 steps back and 54 forward, both wrapping, so from entry 0 a step back
     * lands on the last entry. Without toggle, only mapped code 53 ends the screen. Key type 3
     * with code 1 or 5 sets the result to 1 or 2. refreshMenu must have run, or paintMgm is null.
     */
    public static final void handleKey(int keyCode, int key, boolean toggle) {
        if (paintMgm[2] != null) {
            paintMgm[2].handleKey(keyCode, key);
        }
        if (key == 0) {
            int mapped = Util.mapKey(keyCode);
            if (toggle) {
                if (mapped == 52 || mapped == 54) {
                    if (mapped == 52 && --spriteCount < 0) {
                        spriteCount = achievementDefs.length - 1;
                    }
                    if (mapped == 54 && ++spriteCount >= achievementDefs.length) {
                        spriteCount = 0;
                    }
                    refreshMenu(true);
                }
            } else if (mapped == 53) {
                weightCount = 1;
            }
        }
        if (key == 3) {
            if (keyCode == 1) {
                weightCount = 1;
                return;
            }
            if (keyCode == 5) {
                weightCount = 2;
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
     * showBackground picks browse mode: it shows spriteCount, the moving arrows and the level
     * icons; without it the queued entry spriteTimer is shown.
     */
    public static void paint(Graphics g, boolean showBackground) {
        // prepare 3D
        Renderer3D.beginFrame(g);
        Scene.drawSkyEffect();

        // draw 3D background
        Renderer3D.camera.getProjection(temp);
        Renderer3D.camera.setParallel(3000.0f, 1.0f, 0.0f, 10000.0f);

        Renderer3D.lookAt(0.0f, 0.0f, 0.0f,
                 0.0f, 0.0f, 2000.0f,
                 0.0f, 1.0f, 0.0f);

        int menuY0 = DCWall3D.titleFont.getHeight() + 12;
        // Used as a vertical position: below the title and one medium line, raised by half an
        // arrow height so the arrows sit centred on the name line.
        int statsX0 = DCWall3D.titleFont.getHeight() + 12 + DCWall3D.mediumFont.getHeight() - (Scene.arrowLeft.bounds[3] >> 1);
        int detailX0 = statsX0;
        int curr = (showBackground) ? spriteCount : spriteTimer;
        boolean achieved = achievedFlags[curr] != 0;

        // An earned entry shows the textured models; an open one clears the texture and sets a
        // flat colour.
        if (achieved) {
            Scene.rotatingModel.setTexture(Scene.modelTexture);
            Scene.needsRedraw.setTexture(Scene.modelTexture);
        } else {
            Scene.rotatingModel.setColor(13421772);
            Scene.rotatingModel.setTexture((Texture2D) null);
            Scene.needsRedraw.setColor(13421772);
            Scene.needsRedraw.setTexture((Texture2D) null);
        }

        Scene.rotatingModel.resetTransform();
        Scene.rotatingModel.translate(0.0f, 280.0f, 2000.0f);
            Scene.rotatingModel.rotate(Scene.timeAccumulator / 4000.0f, 0.0f, 1.0f, 0.0f);
        Scene.rotatingModel.applyTransform();

        Scene.needsRedraw.resetTransform();
        Scene.needsRedraw.translate(0.0f, 280.0f, 2000.0f);
            Scene.needsRedraw.rotate(Scene.timeAccumulator / 5000.0f, 0.0f, 1.0f, 0.0f);
            // The tilt swings ±0.03 around -0.55 on a sine with a period of 20000 clock units, on
            // top of the slow spin about the y axis.
            Scene.needsRedraw.rotate(0.03f * (float) Math.sin(Math.PI * (float) Scene.timeAccumulator / 10000.0) - 0.55f, 1.0f, 0.0f, 0.0f);
        Scene.needsRedraw.applyTransform();

        Renderer3D.camera.setGeneric(temp);
        Renderer3D.endFrame(g);

        paintMgm[0].paint(g, 0, 0);
        if (paintMgm[1] != null) {
            paintMgm[1].paint(g, Scene.arrowLeft.bounds[2] * 2, menuY0);
        }
        if (showBackground) {
            // Offset moves from 0 up to width/32 once every 600 ms, then jumps back; for a
            // 240-pixel screen halfway through it is 7 * 300 / 600 = 3. The time is cut to int
            // before the modulo, so Math.abs keeps a negative remainder from pushing the arrows
            // outward.
            int offset = (screenWidth >> 5) * Math.abs((int) System.currentTimeMillis() % 600) / 600;
            Scene.arrowLeft.draw(g, Scene.arrowLeft.bounds[2] + offset, detailX0);
            Scene.arrowRight.draw(g, Util.getWidth() - Scene.arrowRight.bounds[2] - offset, detailX0);
        }
        paintMgm[2].paint(g, 0, screenHeight * 52 / 100);
        if (showBackground) {
            drawLevelIcons(g, screenHeight * 9 / 10, spriteCount, false);
        }
    }

    public static final void fillStats(MenuBox font) {
        font.setStyle(1, 15, 0);
        font.setTitle(Util.getText(423), null);
        // Splits play time into whole hours, minutes and seconds; 3,725,000 ms becomes 3725 s, so
        // h = 1, m = 2, s = 5.
        int time = elapsedMillis / 1000;
        int h = time / 3600;
        time -= h * 3600;
        int m = time / 60;
        int s = time - m * 60;
        font.setLine(0, 1, Util.format(Util.getText(449), new String[]{formatNumber(HighScores.scores[1][0][0])}), null, 0);
        font.setLine(1, 1, Util.format(Util.getText(450), new String[]{formatNumber(HighScores.scores[2][0][0])}), null, 0);
        font.setLine(2, 1, Util.format(Util.getText(459), new String[]{formatNumber(HighScores.scores[3][0][0])}), null, 0);
        font.setLine(3, 1, Util.format(Util.getText(460), new String[]{formatNumber(HighScores.scores[4][0][0])}), null, 0);
        font.setLine(4, 1, Util.format(Util.getText(456), new String[]{formatNumber(goalCount)}), null, 0);
        font.setLine(5, 1, Util.format(Util.getText(457), new String[]{formatNumber(penaltyCount)}), null, 0);
        font.setLine(6, 1, Util.format(Util.getText(447), new String[]{"" + h, "" + m, "" + s}), null, 0);
        font.setLine(7, 1, Util.format(Util.getText(446), new String[]{formatNumber(killCount)}), null, 0);
        font.setLine(8, 1, Util.format(Util.getText(448), new String[]{formatNumber(selectedIndex + 1)}), null, 0);
        font.setLine(9, 1, Util.format(Util.getText(458), new String[]{formatNumber(progressCount)}), null, 0);
        font.setLine(10, 1, Util.format(Util.getText(452), new String[]{formatNumber(coins), formatNumber(beetleKills), formatNumber(bearKills), formatNumber(bonusTotal)}), null, 0);
        font.setLine(11, 1, Util.format(Util.getText(453), new String[]{formatNumber(coinCount)}), null, 0);
        font.setLine(12, 1, Util.format(Util.getText(454), new String[]{formatNumber(ammoCount)}), null, 0);
        font.setLine(13, 1, Util.format(Util.getText(455), new String[]{formatNumber(deaths)}), null, 0);
        font.setLine(14, 1, Util.format(Util.getText(461), new String[]{Integer.toString(countUnlocked())}), null, 0);
        font.options[0] = -1;
        font.options[1] = 5;
        font.setBounds(Util.getWidth(), Util.getHeight(), false);
        font.layout();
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
        String text = Util.getText(hintTextIds[hint]);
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
                int rank = getRank(getScore());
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
                current = getScore();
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
                current = coins;
                break;
            case 3:
                current = beetleKills;
                break;
            case 4:
                current = bearKills;
                break;
            case 5:
                current = bonusTotal;
                break;
            default:
                break;
        }
        if (hint != 0) {
            remaining = achievementDefs[target][1] - current;
            nameId = achievementDefs[target][2];
        }
        return Util.format(text, new String[]{formatNumber(current), formatNumber(remaining), Util.getText(nameId)});
    }

    /**
     * Builds the hint text, wrapped to the screen width less 8 pixels, or sets hintLines to null
     * when every hint's achievement is earned. paintHint loops over hintLines with no check, so
     * callers must check for null first.
     */
    public static void initHint() {
        if (hintIcon == null) {
            hintIcon = new ImageSprite(Images.load(new int[]{196639}), true);
            temp = new Transform();
        }
        int hint;
        if ((hint = pickHint()) >= 0) {
            hintLines = MenuBox.wrapText(buildHint(hint), DCWall3D.smallFont, Util.getWidth() - 8);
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
        DCWall3D.titleFont.drawString(graphics, Util.getText(463), screenWidth >> 1, 6, 17);
        int y = 6 + (DCWall3D.smallFont.getHeight() + 8);
        if (hintIcon != null) {
            // Shift binds weaker than minus, so this is (width - iconWidth) / 2 plus the sprite's
            // bounds x; for 240 and 64 that is 88 + bounds[0].
            int x = (screenWidth - hintIcon.bounds[2] >> 1) + hintIcon.bounds[0];
            hintIcon.draw(graphics, x, y + hintIcon.bounds[1]);
            y += hintIcon.bounds[3];
        }
        y += 8;
        for (int i = 0; i < hintLines.length; i++) {
            DCWall3D.smallFont.drawString(graphics, hintLines[i], screenWidth >> 1, y, 17);
            y += DCWall3D.smallFont.getHeight();
        }
    }

    /**
     * A missing, empty or single-space text gives the space marker, so such languages get plain
     * digits.
     */
    public static void initSeparator() {
        String separator;
        if ((separator = Util.getText(477)) != null && !separator.equals("") && !separator.equals(" ")) {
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
                byte digit = (byte) (value % 10);
                numberBuffer[pos--] = (char) (digit + 48);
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
                mainRect = new int[8];
                mainPath = new int[8];
                targetCount = 0;
                loadGroup(Util.getResource(65538), kind, groupIndex, 0, 1);
                itemCount = groupInfo[groupIndex][2];
                measure(mainRect, 0, itemCount);
                // Path step for the chosen difficulty, shared by the main path and, in the lane
                // layouts, by every lane.
                stepValue = steps[difficulty - 1];
                if (layoutType == 0) {
                    mainRect[5] = CELL_HEIGHT;
                } else {
                    mainRect[5] = mainRect[1];
                }
                mainRect[4] = 2 * CELL_WIDTH;
                mainRect[6] = 16 * CELL_WIDTH;
                if (layoutType == 4) {
                    mainRect[7] = mainRect[3];
                } else {
                    int rows = heights[difficulty - 1];
                    // The region height leaves out the rows given for this difficulty: with 6 rows
                    // it is (16 - 6) = 10 cells tall, starting two cells in from the left and 16
                    // cells wide.
                    mainRect[7] = (16 - rows) * CELL_HEIGHT;
                }
                mainPath[4] = mainRect[0];
                mainPath[5] = mainRect[1];
                initPath(mainPath, mainPath[4], mainPath[5], stepValue);
                resetGroup(groupIndex, itemCount);
                // Kind 2 items are the targets that allTargetsDone waits for. Higher difficulties
                // upgrade kind 1, and at level 4 kind 0 too; at difficulty 4 kind 0 gets type 4
                // (value 1), kind 1 type 5 (value 3), and targets stay at type 3 (value 0).
                for (int i = 0; i < itemCount; i++) {
                    Object[] item = items[i];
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
                    setType(item, itemType);
                    setValue(item, typeToValue(itemType));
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
                        stepValue = stepTable5[difficulty - 1];
                        break;
                    default:
                        kind = 1;
                        laneKind = 3;
                        stepValue = stepTable1[difficulty - 1];
                        break;
                }
                mainRect = new int[8];
                mainPath = new int[8];
                targetCount = 0;
                loadGroup(Util.getResource(65538), kind, groupIndex, 0, 1);
                itemCount = baseItemCount = groupInfo[groupIndex][2];
                measure(mainRect, 0, itemCount);
                if (layoutType == 1) {
                    mainRect[4] = 2 * CELL_WIDTH;
                    mainRect[5] = CELL_HEIGHT;
                    mainRect[6] = 16 * CELL_WIDTH;
                    mainRect[7] = mainRect[3];
                } else {
                    mainRect[4] = mainRect[0];
                    mainRect[5] = mainRect[1];
                    mainRect[6] = mainRect[2];
                    mainRect[7] = mainRect[3];
                }
                mainPath[4] = mainRect[0];
                mainPath[5] = mainRect[1];
                initPath(mainPath, mainPath[4], mainPath[5], stepValue);
                lanes = new Lane[3];
                for (int i = 0; i < 3; i++) {
                    Lane lane = new Lane(null);
                    lanes[i] = lane;
                    loadGroup(Util.getResource(65538), laneKind, groupIndex, itemCount, 2);
                    // After each load, the lane's size is taken from the group record; the lane
                    // items start at the current itemCount, which then grows by that size.
                    laneItemCount = groupInfo[groupIndex][2];
                    int[] rect = lane.rect;
                    if (layoutType == 1) {
                        rect[0] = (1 + i * 6) * CELL_WIDTH;
                        rect[1] = 10 * CELL_HEIGHT;
                        positionItems(itemCount, laneItemCount, rect[0], rect[1]);
                        measure(rect, itemCount, laneItemCount);
                        rect[4] = rect[0];
                        rect[5] = rect[1] - CELL_HEIGHT;
                        rect[6] = rect[2];
                        rect[7] = 5 * CELL_HEIGHT;
                    } else {
                        rect[0] = (1 + i * 6) * CELL_WIDTH;
                        rect[1] = (laneRowTable[difficulty - 1] + (i << 1)) * CELL_HEIGHT;
                        positionItems(itemCount, laneItemCount, rect[0], rect[1]);
                        measure(rect, itemCount, laneItemCount);
                        rect[4] = 2 * CELL_WIDTH;
                        rect[5] = rect[1];
                        rect[6] = 16 * CELL_WIDTH;
                        rect[7] = rect[3];
                    }
                    lane.path[4] = rect[0];
                    lane.path[5] = rect[1];
                    initPath(lane.path, rect[0], rect[1], stepValue);
                    itemCount += laneItemCount;
                }
                // The group record is rewritten with the full size, main items plus all three
                // lanes, so all of them are typed below.
                resetGroup(groupIndex, itemCount);
                for (int i = 0; i < itemCount; i++) {
                    Object[] item = items[i];
                    int itemKind = getKind(item);
                    int itemType = 3;
                    // Lane items may be of kind 2 but are never counted as targets; only the first
                    // baseItemCount items are.
                    if (itemKind == 2 && i < baseItemCount) {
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
                    setType(item, itemType);
                    setValue(item, typeToValue(itemType));
                }
                return itemCount;
            }
            // A single block with no path. quarterCount is a quarter rounded down (10 items give
            // 2), and every item is placed one cell above baseY, whose row drops as the difficulty
            // table value rises.
            case 2:
                targetCount = 0;
                cursor = 0;
                loadGroup(Util.getResource(65538), 2, groupIndex, 0, 1);
                itemCount = groupInfo[groupIndex][2];
                resetGroup(groupIndex, itemCount);
                for (int i = 0; i < itemCount; i++) {
                    Object[] item = items[i];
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
                    setType(item, itemType);
                    setValue(item, typeToValue(itemType));
                }
                quarterCount = itemCount >> 2;
                baseY = (10 - heightTable2[difficulty - 1]) * CELL_HEIGHT;
                positionItems(0, itemCount, 0, baseY - CELL_HEIGHT);
                return itemCount;
            // Item count comes from column 1 here, not 2, and item types are left as loaded;
            // itemStates gets one zeroed slot per item.
            case 6:
                targetCount = 0;
                loadGroup(Util.getResource(65538), 8, groupIndex, 0, 1);
                itemCount = groupInfo[groupIndex][1];
                resetGroup(groupIndex, itemCount);
                for (int i = 0; i < itemCount; i++) {
                    if (getKind(items[i]) == 2) {
                        targetCount++;
                    }
                }
                itemStates = new int[itemCount];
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
     * Only the upgraded types score: 4 is worth 1 and 5 is worth 3, and every other type is worth
     * 0.
     */
    private static int typeToValue(int itemType) {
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
        groupInfo[groupIndex][0] = 1;
        groupInfo[groupIndex][4] = 0;
        groupInfo[groupIndex][7] = 0;
        groupInfo[groupIndex][5] = 0;
        groupInfo[groupIndex][6] = 0;
        groupInfo[groupIndex][3] = 5137;
        groupInfo[groupIndex][1] = size;
        groupInfo[groupIndex][2] = size;
    }
}
