/*
 * The lane layout of a board outside game mode 2, and its hit and miss tallies. A layout is held
 * until reset: getStyle picks its first level, placeLane loads one level of resource 65537 per
 * lane into the screen of that number, with a frame-1 cell on every lane and a frame-6 cell on the
 * friend lane, and finishLayout hands the layout's level to BattleField.levelIndex. recordKill and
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
     * cells it used. Each lane gets one of its counted cells turned to frame 1, the cell whose
     * destruction gives the second paddle and so the way to the next screen; the friend lane also
     * gets one turned to frame 6, the cell whose destruction opens the extra screen (state 16).
     */
    public int placeLane(int lane, int start, int first, boolean friend) {
        BattleField.loadTiles(Device.getResource(65537), first + lane, lane, start, 0);
        int[] group = BattleField.cellInfo[lane];
        mark(start, group, 1, group[2]);
        if (friend) {
            mark(start, group, 6, group[2] - 1);
        }
        return group[1];
    }

    /**
     * Turns a random one of the count counted cells not yet frame 1 into the given frame; frames
     * 1 and 6 have no defense, as defenseFor gives them.
     */
    private static void mark(int start, int[] group, int frame, int count) {
        if (count > 0) {
            int pick = Math.abs(BattleField.rng.nextInt()) % count;
            for (int i = start; i < start + group[1]; i++) {
                Object[] cell = BattleField.cellData[i];
                int kind = BattleField.getFrame(cell);
                if (kind != 2 && kind != 1 && pick-- == 0) {
                    BattleField.setFrame(cell, frame);
                    BattleField.setDefense(cell, 0);
                    return;
                }
            }
        }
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
