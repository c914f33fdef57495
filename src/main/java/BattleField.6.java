/*
 * Keeps static battle state: it loads a level's tile grid from a binary resource into cell records
 * and a per-row summary, builds a sine lookup and spawn weights, and sets up and runs a timed
 * scene. The scene lives in an Object[] list. initCell allocates slots 0, 2, 4, 7, 10 and 11,
 * initScene resets the timers and fills slots 1, 3, 5, 6, 8 and 9, and updateGame reads and writes
 * those slots each tick. initSineTable must run before sine or cosine. updateGame returns -1 while
 * the scene runs and -2 once its clock reaches 25000.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class BattleField {
	public static int stage;
	
    public static int gameMode;
    public static int bonusCount2;
    public static boolean active;
    public static int quality;
    
    public static int hitThreshold;
    public static int elapsedMillis;
    

    
    public static int bonusScore;
    public static int difficulty;
    
    /**
     * Pairs of [start, end) clock values; while the scene clock is inside a pair, updateGame
     * shakes the view.
     */
    private static int[] ranges;
    public static int scaleY;
    /**
     * Pairs of trigger time and status value, read two at a time through the cursor in list[7][2].
     */
    private static int[] checkpoints;
    
    /**
     * State of nextRandom; every call overwrites it with the next value.
     */
    private static int randomSeed;
    public static final int cellScale;
    
    /**
     * Sum of the frequencies column for the current difficulty, recomputed by initSineTable.
     */
    private static int spawnWeightSum;
    /**
     * Scratch for the six interpolated camera values; it must hold at least six entries.
     */
    private static float[] levelScales;
	
 
    /**
     * 512 fixed-point samples covering roughly one period; built once by initSineTable.
     */
    private static int[] sineTable = null;
    /**
     * Attack ids kept for object types other than 1, with aiPatternCount as the count in use.
     */
    private static int[] aiPatterns;
    private static int aiPatternCount;
    
    
    
	public static final int cellSize;
    public static final int cellHeight;
    public static boolean ready;
    
    public static Object[][] cellData;
    public static int[][] cellInfo;
    public static int[][] bombStates;
    /**
     * Count and list of attack ids kept when loadTiles runs with object type 1.
     */
    private static int indexCountB;
    private static int[] indicesB;
    /**
     * Filter indexed by attack id read from the resource; every id read must be below its length.
     */
    private static boolean[] enabledAttacks;
    /**
     * One row per entry and one column per difficulty; initSineTable sums column difficulty-1.
     */
    private static int[][] frequencies;
    
    private static int[] layoutData;
    public static int[][] gridCells;
    public static final int[] activeSlots;
    
    /**
     * Levels below 60 are read from the level resource into row 0 starting at cell 0 with object
     * type 0; every other level goes to layoutItems.
     */
    public static void setLevel(int level) {
        ("***Setting " + level + " " + 60 + " " + 61).toString();
        if (level < 60) {
            loadTiles(Device.openResource(65537), level, 0, 0, 0);
            return;
        }
        layoutItems(0, 6);
    }

    /**
     * The list must have at least 12 slots. In slot 7, word 0 is the scene clock, word 1 a second
     * accumulator, word 2 the checkpoint cursor and word 3 the number of entries placed so far.
     */
    public static void initCell(Object[] list) {
        list[0] = new float[7];
        list[7] = new int[4];
        list[11] = new boolean[1];
        
        ((int[]) list[7])[2] = 0;
        
        list[2] = new float[] {
                2.9f, 3.4f, 10887.996f, 486.42352f, -5099.3315f, 0.3f, 12.85f, 13.45f, -997.2001f,
                5117.213f, 40.731f, 0.3f, 13.0f, 13.65f, 3997.2002f, 5117.213f, 3040.731f, 0.1f
         };
        
        // Room for 80 entries of x, y, z and a slot-4 value, filled in order by updateGame.
        list[10] = new float[80][4];
        list[4] = new float[2];
        
        ((boolean[]) list[11])[0] = true;
      
    }

    // linear congruential step
    public static final int nextRandom() {
        // The multiplier and increment are the same constant, and the product wraps on overflow,
        // so results can be negative; seed 0 gives -1644122275.
        return randomSeed = -1644122275 * randomSeed - 1644122275;
    }


    /**
     * A null array is ignored; otherwise it needs at least eight ints, and the last word is always
     * set to -1.
     */
    private static void fillRecord(int[] input, int value0, int value1, int value2, int value3, int value4, int value5, int pos1) {
        if (input != null) {
            input[0] = value0;
            input[1] = value1;
            input[2] = value2;
            input[3] = value3;
            input[4] = value4;
            input[5] = value5;
            input[6] = pos1;
            input[7] = -1;
        }
    }

    /**
     * Tests whether the offset (rightMin, rightMax) lies outside the cell and on which side. The
     * first enabled side that matches wins, in the order left, right, top, bottom. For example,
     * rightMin -3 with left enabled gives dx -1 and the record [0, baseX-3, baseY+rightMax,
     * -cellScale, 0, -1, 0, -1].
     */
    private static boolean checkBounds(int[] refOut, int baseX, int baseY,
            int rightMin, int rightMax, int topMin,
            int bottomMax,
            boolean leftEnabled, boolean rightEnabled
            , boolean topEnabled, boolean bottomEnabled) {
        boolean detected = true;
        int dx = 0;
        int dy = 0;
        // Equal bounds on an axis turn off both exits on that axis.
        if (rightMin == topMin) {
            rightEnabled = false;
            leftEnabled = false;
        }
        if (rightMax == bottomMax) {
            bottomEnabled = false;
            topEnabled = false;
        }
        if (leftEnabled && rightMin <= 0) {
            dx = -1;
        } else if (rightEnabled && rightMin >= cellSize) {
            dx = 1;
        } else if (topEnabled && rightMax <= 0) {
            dy = -1;
        } else if (bottomEnabled && rightMax >= cellHeight) {
            dy = 1;
        } else {
            detected = false;
        }
        if (detected) {
            fillRecord(refOut, 0, baseX + rightMin, baseY + rightMax, dx * cellScale, dy * cellScale, dx, dy);
        }
        return detected;
    }
    

    /**
     * Integrates a rotation in 12-bit fixed point: position starts at 4096 (1.0), and each step
     * turns by about 50/4096 rad. So 512 steps cover about 6.25 rad, close to one full period;
     * entry 0 is 0 and entry 1 is 50.
     */
    public static void initSineTable() {
        int velocity = 0;
        int position = 4096;
        // The table is built only on the first call; later calls only reset difficulty and
        // recompute the weight sum.
        if (sineTable == null) {
            sineTable = new int[512];
            for (int i = 0; i < 512; i++) {
                sineTable[i] = velocity;
                position -= (velocity * 50) >> 12;
                velocity += (position * 50) >> 12;
            }
        }
        spawnWeightSum = 0;
        difficulty = 1;
        for (int i = 0; i < frequencies.length; i++) {
            spawnWeightSum += frequencies[i][difficulty - 1];
        }
    }

    /**
     * Clearing the sign bit and masking wraps any angle into 0..511, for example -1 gives 511.
     */
    public static final int sine(int a) {
        return sineTable[(Integer.MAX_VALUE & a) & 511];
    }

    public static final int cosine(int a) {
        // Parses as (128 + a) & 511, a quarter-period shift of the 512-entry table.
        return sineTable[128 + a & 511];
    }

    /**
     * Digit-by-digit integer square root; place starts at 2^28, the highest even power of two
     * used. For non-negative input it returns the floor, so 16 and 17 both give 4.
     */
    private static int isqrt(int number) {
        int remainder = number;
        int root = 0;
        int place = 268435456;
        while (place != 0) {
            int root01 = root + place;
            root >>= 1;
            if (root01 <= remainder) {
                remainder -= root01;
                root += place;
            }
            place >>= 2;
        }
        return root;
    }

    private static int dot(int x1, int y1, int x2, int y2) {
        // Fixed-point product scaled back by cellScale; large inputs can overflow int before the
        // division.
        return (x1 * x2 + y1 * y2) / cellScale;
    }

    /**
     * True when segment b strictly crosses the vertical line x = threshold at a y strictly between
     * ay1 and ay2. For example, (0,0)-(10,20) with threshold 5 crosses at y 10, which counts for
     * an a-range of 5..15.
     */
    private static boolean segmentCrossesY(int bx1, int by1, int bx2, int by2, int threshold, int ay1, int ay2) {
        int minX = Math.min(bx1, bx2);
        int maxX = Math.max(bx1, bx2);
        // The minX != maxX test keeps the interpolation from dividing by zero.
        if (maxX > threshold && minX < threshold && minX != maxX) {
            int intersectY = by1 + (by2 - by1) * (threshold - bx1) / (bx2 - bx1);
            if (intersectY > Math.min(ay1, ay2) && intersectY < Math.max(ay1, ay2)) {
                return true;
            }
        }
        return false;
    }

	
	private static void loadTiles(DataInputStream inputStream, int level, int rowIndex, int tilePointer, int objectType) {
        int offset;
        try {
            // Layout: one leading byte, then a 4-byte entry per level that gives how many bytes to
            // skip to reach that level's block. The block holds width and height bytes,
            // width*height tile bytes, a short property count and the properties.
            inputStream.read();
            inputStream.skip(level << 2);
            inputStream.skip(inputStream.readInt());
            int width = inputStream.read();
            int height = inputStream.read();
            int countA = 0;
            int countB = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    byte type;
                    // Zero or negative bytes are empty. A positive type splits into tileRes 1..3
                    // and imageType; type 8 gives tileRes 2 and imageType 2, so object_id is 3.
                    if ((type = inputStream.readByte()) > 0) {
                        int tileRes = ((type - 1) % 3) + 1;
                        int imageType = 0;
                        imageType = (type - 1) / 3;
                        int object_id;
                        switch (imageType) {
                            case 0:
                            case 1:
                            case 2:
                                object_id = 3;
                                countB++;
                                break;
                            case 3:
                                object_id = 4;
                                countB++;
                                break;
                            case 4:
                                object_id = 5;
                                countB++;
                                break;
                            case 5:
                                object_id = 2;
                                break;
                            default:
                                // Types of 19 and above give an imageType over 5 and place no
                                // cell.
                                continue;
                        }
                        Object[][] objArr = cellData;
                        Object[] newCell = new Object[2];
                        initTile(newCell);
                        // Cells are stored one after another from tilePointer, so cellData needs
                        // room for every non-empty tile; countB leaves out imageType 5.
                        objArr[tilePointer + countA] = newCell;
                        initState(cellData[tilePointer + countA], tileRes, object_id, imageType, 0, x, y);
                        countA++;
                    }
                }
            }
            cellInfo[rowIndex][0] = objectType == 3 ? 3 : 0; // type
            cellInfo[rowIndex][1] = countA; // num of items
            cellInfo[rowIndex][2] = countB;
            cellInfo[rowIndex][4] = 0;
            cellInfo[rowIndex][7] = tilePointer;// tileIndex
            // Width goes in the high byte and height in the low byte; 20 by 15 packs to 5135.
            cellInfo[rowIndex][3] = 0 | (width << 8) | (height); // dimension
            short propertyCount = inputStream.readShort();  // property
            for (int p = 0; p < propertyCount; p++) {
                // Only a zero tag carries data here; for other tags nothing more is read.
                if (inputStream.read() == 0) {
                    GameRenderer.bossState = inputStream.read();
                    // Object type 2 stops after the boss state.
                    if (objectType != 2) {
                        int gunCount = inputStream.read();
                        int[] gunList = objectType == 1 ? indicesB : aiPatterns;
                        int tempGunCount = 0;
                        for (int i = 0; i < gunCount; i++) {
                            int gun = inputStream.read();
                            // Only enabled attacks are kept, in file order; if none pass, the
                            // single id 10 is used.
                            if (enabledAttacks[gun]) {
                                int tempArrayPosition = tempGunCount;
                                tempGunCount++;
                                gunList[tempArrayPosition] = gun;
                            }
                        }
                        if (tempGunCount == 0) {
                            int tempArrayPosition = tempGunCount;
                            tempGunCount++;
                            gunList[tempArrayPosition] = 10;
                        }
                        if (objectType == 1) {
                            indexCountB = tempGunCount;
                        } else {
                            aiPatternCount = tempGunCount;
                        }
                        hitThreshold = inputStream.readShort();
                        scaleY = inputStream.readShort();
                        int boolProperty = inputStream.read();
                        // shares the counter of the property loop
                        for (p = 0; p < boolProperty; p++) {
                            // Each entry holds a formula selector and a row value; cells whose
                            // getY equals that row get their flag set and word 3 of their int
                            // array recomputed from getX.
                            int state = inputStream.read();
                            int condition = inputStream.readShort();
                            offset = rowIndex;
                            int propertySelect = state;
                            int type1 = cellInfo[offset][1];
                            int type2 = cellInfo[offset][7];
                            int gunArrange = hitThreshold;
                            for (int i = type2; i < type2 + type1; i++) {
                                Object[] enemy;
                                int enemyCenter = getX(enemy = cellData[i]);
                                if (getY(enemy) == condition) {
                                    ((boolean[]) enemy[1])[0] = true;
                                    if (propertySelect == 1) {
                                        // With getX 10 and hitThreshold 100, degree is 2, so mode
                                        // 1 gives 100, mode 2 gives 50 and mode 3 gives 50.
                                        int degree = (enemyCenter << 2) / 20;
                                        int arg = gunArrange * degree / 2;
                                        ((int[]) enemy[0])[3] = arg;
                                    } else if  (propertySelect == 2) {
                                        int degree = (enemyCenter << 2) / 20;
                                        int arg = gunArrange * degree / 4;
                                        ((int[]) enemy[0])[3] = arg;
                                    } else if  (propertySelect == 3) {
                                        int degree = (enemyCenter << 2) / 20;
                                        int arg = gunArrange - gunArrange * degree / 4;
                                        ((int[]) enemy[0])[3] = arg;
                                    } else if (propertySelect == 4) {
                                        // Mode 4 mirrors getX about 19 at 10 and above, so 12
                                        // becomes 7, rounds down to 6, and gives 100 * 4 / 8 = 50.
                                        int arg = enemyCenter;
                                        if (enemyCenter >= 10) {
                                            arg = 19 - arg;
                                        }
                                        int degree = gunArrange * Math.abs(10 - ((arg / 2) << 1)) / 8;
                                        ((int[]) enemy[0])[3] = degree;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            inputStream.close();
            ("tileIndex:" + countA + " numOfTiles:" + countB).toString();
        } catch (IOException io) {
        }
    }

   
    public static final void initScene(Object[] list) {
        ((int[]) list[7])[0] = 0;
        ((int[]) list[7])[3] = 0;
        ((int[]) list[7])[2] = 0;
         
        gameMode = 5;
        stage = 1;
        
        list[9] = new float[26][];
        // layoutData holds 26 pairs of normalize flag and resource id, so it needs at least 52
        // entries.
        for (int i = 0; i < 26; i++) {
            boolean normalize = layoutData[i << 1] != 0;
            ((float[][]) list[9])[i] = loadAnimation(layoutData[(i << 1) + 1], normalize);
            convertKeys(((float[][]) list[9])[i], normalize);
        }
        list[1] = new AnimatedSprite();
        
        ((AnimatedSprite) list[1]).setup(2, 15);
        GameRenderer.sceneRenderer.beginScene();
        Scene3D.defaultFov = 75.0f;
        Scene3D.setFieldOfView(75.0f);
        int resId2 = 131074;
        int resId = 131073;
        
        
        float[] edge1 = loadAnimation(resId, false);
        convertKeys(edge1, false);
        
        // Interleaves two key sets into 6-float keys, xyz from the first resource followed by xyz
        // from the second; the second must have at least as many keys.
        int edgeCount = edge1.length / 3;
        float[] edge = new float[edgeCount * 6];
        for (int i = 0; i < edgeCount; i++) {
            edge[i * 6 + 0] = edge1[i * 3 + 0];
            edge[i * 6 + 1] = edge1[i * 3 + 1];
            edge[i * 6 + 2] = edge1[i * 3 + 2];
        }
        float[] edge2 = loadAnimation(resId2, false);
        convertKeys(edge2, false);
        for (int i = 0; i < edgeCount; i++) {
            
            edge[i * 6 + 3] = edge2[i * 3 + 0];
            edge[i * 6 + 4] = edge2[i * 3 + 1];
            edge[i * 6 + 5] = edge2[i * 3 + 2];
        }
        
        list[3] = edge;
        // Places the camera at the very start of the path.
        interpolateCurve(list, 0.01f);
        
        list[8] = new Matrix3D(131095);
        list[6] = new boolean[24];
        list[5] = new Hud(Bitmap.createFromPixels(new int[]{262160}), true);
        Device.resetDevice();
        Device.setDisplayMode(14, 0);
    }

    public static void reset() {
        // Ends the scene begun in initScene.
        GameRenderer.sceneRenderer.endScene();
    }

    public static final int updateGame(Object[] list, int ms) {

        // Once the running flag is cleared, the clock stops and the result stays -1.
        if (!((boolean[]) list[11])[0]) {
            return -1;
        }
         
        // Inside [3500, 4250) and [19100, 20200) the clock advances 8 per tick instead of 25,
        // which slows those stretches.
        int curTime = (((int[]) list[7])[0] >= 3500 && ((int[]) list[7])[0] < 4250
                || ((int[]) list[7])[0] >= 19100 && ((int[]) list[7])[0] < 20200) ? 8 : 25;
        ((int[]) list[7])[0] += curTime;
        ((int[]) list[7])[1] += curTime;
        // Clock values between 12480 and 12840 jump ahead, so 12475 + 25 = 12500 becomes 12840.
        if (((int[]) list[7])[0] > 12480 && ((int[]) list[7])[0] < 12840) {
            ((int[]) list[7])[0] = 12840;
        }
        for (int q = 0; q < ranges.length >> 1; q++) {
            if (((int[]) list[7])[0] >= ranges[q << 1] && ((int[]) list[7])[0] < ranges[(q << 1) + 1]) {
                // Shake starts at 500 and falls by one per clock unit; 100 units into a window it
                // is 400.
                int shake = (ranges[q << 1] + 500) - ((int[]) list[7])[0];
            	GameRenderer.shakeOffsetX  = ((randomValue() % 2000 - 1000)*shake)/10000f;
            	GameRenderer.shakeOffsetY  = ((randomValue() % 2000 - 1000)*shake)/10000f;
            }
        }
         
        float time = 1.0f * ((int[]) list[7])[0] / 1000;
        for (int i = 0; i < ((float[][]) list[10]).length; i++) {
            // Entry i is due at 8.45 + 0.03i seconds; word 3 counts placed entries, so each entry
            // is placed once and in order.
            if (time > 8.45f + 0.03f * i && ((int[]) list[7])[3] <= i) {
                // Track 1 is sampled at 10 keys per second, with 7 floats per key. The frame is
                // clamped so frame + 1 stays inside the track: a 70-float track clamps to frame 8.
                float localTime = time * 10;
                int localFrame = (int) localTime;
                localTime -= localFrame;
                float[] localTrack = ((float[][]) list[9])[1];
                if ((localFrame + 2) * 7 > localTrack.length) {
                    localFrame = (localTrack.length / 7) - 2;
                }
                interpolatePose(list, localTrack, localFrame, localFrame + 1, localTime, true);
            	// Even entries are offset -150 and odd entries +150, and each takes list[4] at its
            	// parity.
            	int index = ((i % 2 == 0) ? 0 : 1);
            	((float[][]) list[10])[i][0] = ((float[]) list[0])[4] + ((index == 1) ? 150f : -150f);
            	((float[][]) list[10])[i][1] = ((float[]) list[0])[6] + 80f;
            	((float[][]) list[10])[i][2] = ((float[]) list[0])[5] + 10f;
                ((float[][]) list[10])[i][3] = ((float[]) list[4])[index];
                ((int[]) list[7])[3] = ((int[]) list[7])[3] + 1;
            }
        }
         
        for (int i = 0; i < GameRenderer.scoreLevels.length; i++) {
            // Score levels count down by the same step as the clock and stop at 0.
            GameRenderer.scoreLevels[i] = Math.max(0, GameRenderer.scoreLevels[i] - curTime);
        }
        // Checkpoints are read in pairs, so its length must be even for the +1 read to stay in
        // range.
        if (((int[]) list[7])[2] < checkpoints.length && ((int[]) list[7])[0] >= checkpoints[((int[]) list[7])[2]]) {
        	GameRenderer.drawStatus(checkpoints[((int[]) list[7])[2] + 1]);
        	((int[])list[7])[2] = ((int[]) list[7])[2] + 2;
        }
         GameRenderer.advanceEffects(curTime);
        if (((int[]) list[7])[0] >= 25000) {
            return -2;
        }
        return -1;
    }

    // Catmull-Rom interpolation along the camera path
    private static void interpolateCurve(Object[] list, float ms) {
    	// progress is ms divided by a sixth of the float count over 30, clamped to 1.
    	float keysPerUnit = (float) ((float[]) list[3]).length / 180;
    	float[] arr = (float[]) list[3];
    	float progress = Math.min((float) ms / keysPerUnit, 1f);
    	float[] keys = arr;
    	// Each evaluation reads four keys (delta, +6, +12, +18), so a path with n keys has n - 3
    	// usable segments.
    	int row = (keys.length / 6) - 3;
    	int col = 0;
    	int cur = (int) (progress * row);
    	// Clamping keeps progress 1 on the last segment with s = 1. With 10 keys and progress 0.5,
    	// next is 3 and s is 0.5, so keys 3 to 6 are read.
    	int next = Math.min(cur, row - 1);
    	float s = (progress * row) - next;
        int delta = next * 6;
        for (int i = 0; i < 6; i++) {
            levelScales[i] = 0.5f * ((-keys[delta + 0] + keys[delta + 12]) * s
                    + (2f * keys[delta + 0] - 5f * keys[delta + 6]
                    + 4f * keys[delta + 12] - keys[delta + 18]) * (s * s) + (-keys[delta + 0] + 3f * keys[delta + 6]
                    - 3f * keys[delta + 12] + keys[delta + 18]) * (s * s * s) + 2f * keys[delta + 6]);
            // Moves to the next of the six components: x, y, z and the three rotations.
            ++delta;
        }
        GameRenderer.posX = levelScales[0];
        GameRenderer.posZ = levelScales[2];
        GameRenderer.posY = levelScales[1];
        GameRenderer.rotX = levelScales[3];
        GameRenderer.rotZ = levelScales[5];
        GameRenderer.rotY = levelScales[4];
    }
}
