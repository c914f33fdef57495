/*
 * Stand-in for the class the first commit calls but does not have: the lane layout of a board
 * outside game mode 2, and its hit and miss tallies. A layout is held until reset: getStyle picks
 * its first level, placeLane loads one level of resource 65537 per lane into the screen of that
 * number, and finishLayout hands the layout's level to BattleField.levelIndex. recordKill and
 * recordMiss count into the statistics fields killCount and penaltyCount.
 */
public final class DisplayManager {

    private static DisplayManager instance;
    /**
     * Level of lane 0 in the layout held, -1 when none; lane i gets the level style + i.
     */
    private static int style = -1;

    public static DisplayManager getInstance() {
        if (instance == null) {
            instance = new DisplayManager();
        }
        return instance;
    }

    /**
     * Forgets the layout, so the next getStyle picks new levels.
     */
    public static void reset() {
        style = -1;
    }

    /**
     * Levels come in four bands of 15 by difficulty, as for the wave of screen 5; the first level
     * is one of the band's first 11, so five lanes still fit in the band.
     */
    public int getStyle() {
        if (style < 0) {
            int base = (BattleField.difficulty >= 2 && BattleField.difficulty <= 4) ? (BattleField.difficulty - 1) * 15 : 0;
            style = base + Math.abs(BattleField.rng.nextInt()) % 11;
        }
        return style;
    }

    /**
     * Loads level first + lane as screen lane, from cell start on, and returns the number of
     * cells it used. The friend lane gets one of its counted cells turned to frame 1, the cell
     * whose destruction gives the second paddle.
     */
    public int placeLane(int lane, int start, int first, boolean friend) {
        BattleField.loadTiles(Device.getResource(65537), first + lane, lane, start, 0);
        int[] group = BattleField.cellInfo[lane];
        if (friend && group[2] > 0) {
            int pick = Math.abs(BattleField.rng.nextInt()) % group[2];
            for (int i = start; i < start + group[1]; i++) {
                Object[] cell = BattleField.cellData[i];
                if (BattleField.getFrame(cell) != 2 && pick-- == 0) {
                    // frame 1 has no defense, as typeToValue gives it
                    BattleField.setFrame(cell, 1);
                    BattleField.setBlend(cell, 0);
                    break;
                }
            }
        }
        return group[1];
    }

    /**
     * The layout's level picks the tileset and, in game mode 1, the furthest level reached.
     */
    public void finishLayout() {
        BattleField.levelIndex = style;
    }

    /**
     * A round lost on a lane screen.
     */
    public void recordMiss() {
        BattleField.penaltyCount++;
    }

    /**
     * A cell destroyed on a lane screen.
     */
    public void recordKill(int group, int kind, int frame, int x, int y) {
        BattleField.killCount++;
    }
}
