/*
 * Keeps one best score per table in static arrays shared by all callers, restores it from record
 * "hs" and writes it back on every improvement. The constructor must run first: it sizes tableMeta
 * and scores from the number of tables returned by Game.midlet.loadTable and loads the record.
 * insertScore stores the table it last used in tableMeta[2], which formatEntry reads, and
 * buildMenu builds the screens for choosing and showing a table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Displays high scores.
 */
public final class HighScores {
    
    /**
     * Rows from loadTable; buildMenu shows labels[i][0] as the name of table i.
     */
    static String[][] labels;
    // [0] table count, [1] entries per table, [2] last table type, [4] last insertion result
    static int[] tableMeta;
    /**
     * Stores high score information, indexed [table][row][entry].
     */
    static int[][][] scores;
    
    GameScreen menu;
    GameScreen[] menus;
    int[] selected;
    
    /**
     * High scores.
     */
    public HighScores() {
        // Constructing another instance replaces these static arrays and reloads them from the
        // record.
        tableMeta = new int[5];
        // get number of tables
        String[][] tables = Game.midlet.loadTable();
        tableMeta[0] = tables.length;
        // one high score entry per table
        tableMeta[1] = 1;
        // Row 1 of each table only receives the entry pushed down by insertScore; it is never
        // saved or loaded.
        scores = new int[tableMeta[0]][2][tableMeta[1]];
        
        // read in saved high scores
        loadScores();
    }
    
    /**
     * Inserts player score into high scores table (if score condition is met).
     * @param type Table index.
     * @param playerScore Player's score.
     * @param playerName Player's name (unused).
     * @return Insertion index, or -1 if the score was not inserted.
     */
    public static int insertScore(int type, int[] playerScore, String playerName) {
        // Starts at 2 and drops to 1 when the score takes row 0, so an insertion always returns 1.
        // A table holding 50 and a player score of 80 move 50 to row 1 and 80 into row 0,
        // returning 1; a score of 50 or less returns -1.
        int index = 2;
        int result;
        int j;
        tableMeta[2] = type;
        // load in player scores
        int[] newScore = new int[1];
        int k;
        // newScore holds one value, so playerScore must have at most one element or an
        // ArrayIndexOutOfBoundsException is thrown.
        for (k = 0; k < playerScore.length; k++) {
            newScore[k] = playerScore[k];
        }
        // insert if player score is better than the score in table
        if (newScore[0] > scores[type][0][0]) {
            // cycle through high score entries
            for (j = 0; j >= 0; j--) {
                if (newScore[0] > scores[type][j][0]) {
                    // shift high score entry to next position
                    scores[type][j+1] = scores[type][j];
                    index--;
                    // if first entry replace with new high score
                    if (j == 0) {
                        scores[type][j] = newScore;
                        break;
                    }
                }
                if (newScore[0] <= scores[type][j][0]) {
                    // place new score after this entry
                    scores[type][j+1] = newScore;
                    break;
                }
            }
            // save high score table
            saveScores();
            result = index;
        } else {
            // no insertion
            result = -1;
        }
        // The result is also kept in tableMeta[4] for later reading.
        tableMeta[4] = result;
        return tableMeta[4];
    }
    
    /**
     * Formats the score table entry of the last used table for display.
     * @param table Unused.
     * @param index Unused.
     * @return Entry as string.
     */
    static String formatEntry(int table, int index) {
        // Reads row 0 of the table last passed to insertScore, so that call must come first; the
        // rank shown is always 1.
        String entry = 1 + ". ";
        // add label and score to display
        for (int i = 0; i < 1; i++) {
            entry += Game.midlet.getLabel(scores[tableMeta[2]][i][0]);
            entry += " ";
        }
        return entry;
    }
    
    /**
     * Save scores into a (pseudo-persistant) record.
     */
    static void saveScores() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            int j;
            for (j = 0; j < tableMeta[0]; j++) {
                for (int i = 0; i < 1; i++) {
                    for (int k = 0; k < tableMeta[1]; k++) {
                        // Writes only row 0, table by table, as four-byte ints; loadScores reads
                        // the same order, so both loops must change together.
                        out.writeInt(scores[j][i][k]);
                    }
                }
            }
            // write to device
            Device.writeRecord("hs", buffer.toByteArray());
            out.close();
            buffer.close();
        } catch (Exception e) {
        }
    }
    
    /**
     * Load scores from a (pseudo-persistant) record.
     */
    private static void loadScores() {
        try {
            byte[] data;
            // Without a record every score stays zero; a short record ends in a swallowed
            // exception that keeps the values read so far.
            if ((data = Device.readRecord("hs")) != null) {
                ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(buffer);
                for (int t = 0; t < tableMeta[0]; t++) {
                    for (int i = 0; i < 1; i++) {
                        for (int j = 0; j < tableMeta[1]; j++) {
                            scores[t][i][j] = in.readInt();
                        }
                    }
                }
                in.close();
                buffer.close();
            }
        } catch (Exception e) {
        }
    }
    
    public final void buildMenu() {
        labels = Game.midlet.loadTable();
        menus = new GameScreen[2];
        selected = new int[2];
        
        // table selection submenu
        if(tableMeta[0] != 1) {
            // Built only when there is more than one table; with exactly one, menus[0] stays null.
            menus[0] = new GameScreen();
            selected[0] = -7;
            menus[0].init(0, tableMeta[0], 0);
            menus[0].setTitle(Device.getText(528), null);
            // populate menu with options
            for (int i = 0; i < tableMeta[0]; i++) {
                menus[0].addItem(i, 0, labels[i][0] , null, i);
            }
            menus[0].actions[0] = 0;
            menus[0].actions[1] = 5;
            menus[0].setPosition(Device.screenWidth(), Device.screenHeight(), false);
        }
        // table display menu
        menus[1] = new GameScreen();
        menus[1].init(1, 1, 0);
        menus[1].actions[1] = 5;
    }
}
