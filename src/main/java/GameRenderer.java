/*
 * Draws the playing field of bricks, balls and paddles, mixing MIDP 2D Graphics with M3G meshes
 * through Scene3D, and keeps all of its effect state in static fields. Startup runs init, then
 * loadStage for steps 0 to 10, then loadLabels. Each game tick calls updateEffectsTimer, which
 * advances every effect by 25 ms and moves the camera, and each frame calls render. render first
 * paints a sky gradient with 2D rings and text, then opens a 3D pass for HUD meshes, bricks,
 * bursts, power-up visuals, balls and paddles, and ends with 2D markers, popups, power-up labels,
 * overlays and the menu. Game events arrive through handleEvent, which fills fixed ring buffers
 * for bursts, rings and popups and starts timed effect states.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class GameRenderer {
    /**
     * Refreshed from Device at the start of every render, so 2D drawing follows the current
     * display size; init sets the first values, which loadStage step 0 uses to size the fade
     * strips.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Letter font for status text; frame n draws the letter 'A' + n, and render draws it at scale
     * 200/256.
     */
    private static Sprite fontSprite;
    /**
     * Frames 0 to 9 are digits. Frame 10 is drawn after a number when drawNumberSprite's addRight
     * is set, and it is also the plus sign of the panel value; frame 11 is the panel's minus sign.
     */
    public static Sprite digitSprite;
    public static Sprite timerSprite;
    public static Sprite counterSprite;
    public static Sprite statusSprite;
    /**
     * One mesh per digitSprite frame, indexed directly by digit value in drawDigits and recoloured
     * with the HUD colour each frame.
     */
    private static MeshNode[] digitNodes;
    /**
     * Scratch point (x, y, z, 1) handed to Scene3D.projectPoint, which leaves screen x and y in
     * entries 0 and 1; several steps of render share it, so each use fills all four entries first.
     */
    private static float[] tmpF = new float[4];
    /**
     * Indexed by size row, then slot. Only slot 7 of rows 0 and 1 and slots 0, 5 and 7 of row 2
     * are built, and both the brick pass and the burst pass read slot 7 only.
     */
    public static SpriteBatch[][] boxBatches;
    public static MeshNode waterNode;
    public static MeshNode waterOverlayNode;
    /**
     * Set to 1500 ms by a frame-1 bonus and counted down by updateEffectsTimer; render turns it
     * into the squared progress that flies the flames toward the HUD.
     */
    private static int feedbackTimer;
    /**
     * Billboard list rebuilt each frame with five ints per brick: atlas image, x, y, z and size
     * row. billboardCount counts ints, not billboards, so 300 entries hold 60 bricks.
     */
    private static int[] visibleVertices = new int[300];
    private static SpriteBatch billboardBatch;
    private static int billboardCount;
    /**
     * Only entry 0 is created, and it holds the 256×256 billboard atlas; the billboard batch and
     * the burst pass both set it as their appearance.
     */
    public static Appearance[] atlasAps;
    public static Appearance additiveAp;
    /**
     * One highlight timer per HUD bar segment, set to 300 ms by triggerScore; render maps 300..0
     * to a blend weight of 256..0 toward white.
     */
    public static int[] scoreTimers = new int[4];
    private static boolean resourcesLoaded = false;
    private static MeshNode overheatNode;
    private static MeshNode shieldNode;
    public static MeshNode boostBarNode;
    public static MeshNode paddleNode;
    public static MeshNode paddleShadowNode;
    /**
     * Remaining shake time in ms. The amplitude uses at most 500 of it, and the value drops by 25
     * per tick.
     */
    public static int shakeVal;
    /**
     * Sixteen fade strips, from the faintest at index 0 to the strongest at index 15, built in
     * loadStage step 0.
     */
    private static Image[] targetImages;
    private static Transform trans = new Transform();
    /**
     * Last drawn position of each ball, written by render and read by updateEffectsTimer to place
     * ball lights.
     */
    private static int[][] ballVisPos = new int[3][3];
    private static HudBar hudBar;
    public static float camOffsetX;
    public static float camOffsetZ;
    /**
     * Position of the flames above a frame-1 brick, written while bricks are drawn and read later
     * in the same frame by the finishFlash flight.
     */
    private static int flareX;
    private static int flareY1;
    private static int flareZ;
    private static int flareY2;
    private static MeshNode separatorNode;
    private static MeshNode spinnerNode;
    private static MeshNode flameNode;
    private static MeshNode lapIconNode;
    public static MeshNode arrowNode;
    private static MeshNode blinkArrowNode;
    private static MeshNode skyboxNode;
    private static Texture2D[] powerupSprites;
    private static Texture2D[] ballTextures;
    private static Texture2D[] phWheelTextures;
    public static int skyboxTime;
    private static int particleTimer;
    private static MeshNode circleNode;
    private static MeshNode squareNode;
    public static MeshNode bgNode;
    public static MeshNode skyNode;
    public static Texture2D sunTex;
    private static MeshNode brakeNode;
    private static MeshNode ovalNode;
    private static MeshNode ovalTrailNode;
    private static MeshNode markerNode;
    private static int objGenTimer;
    public static MeshNode iconNode;
    public static MeshNode iconGlowNode;
    public static MeshNode ballNode;
    public static MeshNode lampNode;
    public static MeshNode darkPanelNode;
    private static Sprite groupSpriteA;
    private static Sprite groupSpriteDefault;
    private static Sprite groupSpriteB;
    private static Sprite badgeBackSprite;
    private static Sprite[] iconSprites;
    private static Sprite lightSprite;
    private static int comboBonusTimer;
    public static int comboTimer;
    public static int comboCount;
    private static Sprite panelSprite;
    private static Sprite overlaySprite;
    private static Background darkBackground;
    /**
     * Milliseconds since the last setEffectState call, in 25 ms steps.
     */
    private static int stateTime = 0;
    /**
     * Timed view state. States 2, 3 and 4 return to 1 after 1300, 1000 and 3000 ms respectively; 3
     * fades the sky to black and flies the paddle to the camera, and 4 shows the level bonus.
     */
    private static int effectState = 0;
    private static boolean skipReached = false;
    /**
     * Fifteen light slots of 15 ints each: 0..2 position, 3..5 velocity, 6..8 acceleration, 9
     * countdown, 10 life (0 or less means free), 11 type, 12..14 offset set by addLight. render
     * draws a light at its offset plus entries 0 and 1 read as 1/65536 fractions of the screen
     * size.
     */
    private static int[][] lights;
    /**
     * finishFlashTimer counts up only while finishFlashState is non-zero, and it resets the state
     * to 0 once it reaches finishFlashDuration.
     */
    private static int finishFlashTimer = 0;
    private static int finishFlashDuration = 0;
    private static int finishFlashState = 0;
    /**
     * Resource ids of the 26 images packed into the billboard atlas. Entry i is drawn at
     * SpriteBatch.atlasCoords[2i] and [2i+1], and the atlas image index used by bricks is the
     * position in this list.
     */
    private static final int[] billboardImageIds = {262336, 262338, 262340, 262342, 327681, 327683, 327685, 327687,
            327689, 327691, 327693, 327695, 327697, 327699, 327701, 327703, 327705, 327707, 327709, 327711, 327713,
            327715, 327717, 327719, 327721, 327723};
    /**
     * Icon sprite for each effect or power-up number 0..26. An id of -1 leaves that entry of
     * iconSprites null, so callers that draw by index must not reach those numbers.
     */
    private static int[] iconSpriteIds = {262221, 262227, 262234, 262236, 262238, 262243, 262251, 262263,
            -1, -1, 262269, 262277, 262285, 262292, 262295, 262300, 262304,
            262308, 262309, 262310, 262312, 262318, -1, 262323, 262327, 262328, 262329};
    /**
     * Thirty burst records of ten ints: 0 active flag, 1..3 position, 4 age after the delay, 5
     * delay length, 6 delay elapsed, 7 set to 1, 8 size class in the low 16 bits and kind in the
     * high 16, 9 brick index.
     */
    private static int[] burstData = new int[300];
    /**
     * Next burst slot. It wraps at 30, so a new burst overwrites the oldest one.
     */
    private static int burstIndex;
    private static boolean finishFlash = false;
    private static boolean celebrationVisible;
    private static int celebrationTime;
    private static boolean enemyMarkersVisible = false;
    /**
     * Per-paddle collision bump: collTimer counts down from collTimeOut, collRadius is the
     * starting height, and collRotPos is the current offset that render reads.
     */
    private static int[] collTimer = new int[2];
    private static int[] collTimeOut = new int[2];
    private static int[] collRadius = new int[2];
    private static int[] collRotPos = new int[2];
    /**
     * Next slot of the ring buffer; it wraps at 15.
     */
    private static int ringIndex;
    /**
     * Fifteen ring records of ten ints: 0 x, 1 z, 2 start size, 3 end size, 4 age, 5 life, 6
     * shape, 7 thickness, 8 delay, 9 delay elapsed.
     */
    private static int[] rings;
    /**
     * Fifty trail points of x, y and z; smoke puffs are spawned from the point at trailIndex.
     */
    private static int[] trailPositions;
    /**
     * Five smoke puffs of x, y, z, remaining life and starting life; resetSmoke marks them spent
     * with a life of -100.
     */
    private static int[] trailSmoke;
    private static int trailIndex;
    private static int smokeIndex;
    private static int smokeTimer;
    private static int popupIndex;
    /**
     * Five score popups of x, z, remaining time (500 at the start) and the value shown.
     */
    private static int[] popups;
    /**
     * Text ids that loadLabels turns into labels, at the same indexes that showStatus uses.
     */
    private static int[] labelIds;
    private static String[] labels;
    private static int elapsedTime;
    public static int levelCounter;
    /**
     * Level used for sky colours, ball texture and brick images when gameMode is not 2.
     */
    public static int levelIndex;
    /**
     * Extra sky brightness. Bonus feedback sets it to 700 and it decays by 25 per tick; 700 adds
     * 42 to each channel.
     */
    public static int tintBoost;
    public static float arrowLength;
    /**
     * Entry n lists the angles, in degrees, of n stored power-up slots around the selector; 0 is
     * straight above the centre and 90 is to its right.
     */
    private static final int[][] compassAngles;
    private static int panelDuration;
    private static int panelValue;
    private static int panelTime;
    /**
     * panelValue is shown while panelVisible is set, growing over panelDuration ms as panelTime
     * runs.
     */
    private static boolean panelVisible;
    /**
     * State of seven strip animations, one per index. startBlackBars starts a strip and
     * stopBlackBars clears all of them together.
     */
    private static boolean[] sbAnims;
    private static boolean[] sbAnimsLoop;
    private static int[] sbAnimStage;
    private static int[] sbInitLength;
    private static int[] sbLength;
    private static int[] sbFadeColor;
    /**
     * 0 hidden, 1 just requested, 3 drawn for 2000 ms; 2 and 4 are 500 ms steps that lead to 3 and
     * to 0.
     */
    private static int statusState;
    private static int statusTime;
    private static String statusLabel;
    /**
     * Smoothed eye and look-at target, updated by updateCamera and applied by applyCamera.
     */
    public static float eyeX;
    public static float eyeY;
    public static float eyeZ;
    public static float targetX;
    public static float targetY;
    public static float targetZ;
    // Sky stops of the bonus screen and scene 16, flat (colour, percent) pairs as in
    // skyGradients. No file gives its colours, so this is a plain placeholder.
    private static final int[] specialGradient = {0x000000, 0, 0x000000, 100};

    static {
        int[][] panelCoords = {{0, 0}, {32, 0}, {64, 0}, {96, 0}, {128, 0}, {160, 0}, {192, 0}, {224, 0},
                {0, 64}, {32, 64}, {64, 64}, {96, 64}, {128, 64}, {160, 64}, {192, 64}, {224, 64},
                {128, 192}, {224, 128}, {0, 192}, {32, 128}, {64, 128}, {96, 128}, {128, 128}, {160, 128}, {192, 128},
                {192, 192}, {32, 192}, {48, 192}, {64, 192}, {80, 192},
                {196, 212, 57, 8}, {160, 224, 16, 32}, {96, 192, 32, 32}, {32, 224}, {48, 224}, {64, 224}, {80, 224},
                {160, 192, 32, 32}, {176, 224, 16, 32}, {0, 128}, {96, 224, 32, 32}};
        // Ring, trail, smoke and popup buffers start empty, with every write index at 0.
        ringIndex = 0;
        rings = new int[150];
        trailPositions = new int[150];
        trailSmoke = new int[25];
        trailIndex = 0;
        smokeIndex = 0;
        smokeTimer = 0;
        popupIndex = 0;
        popups = new int[20];
        // Thirty-five ids, so getLabelFromEnd(0) reads entry 27 and getLabelFromEnd(7) reads entry
        // 34.
        labelIds = new int[]{171, 173, 186, 205, 168, 175, 203, 179, -1, -1, 188, 181, 177, 190, 183, 196, 198, 200,
                202, 213, 192, 194, -1, 206, 210, 208, 230, 215, 217, 219, 221, 223, 225, 227, 229};
        levelCounter = 0;
        int[][] defaultColors = {{2236962, 0}, {2236962, 0}, {2236962, 0}, {2236962, 0}};
        // Entry 0 is empty for no stored power-ups; each later entry spreads its slots around the
        // full circle starting at 0.
        compassAngles = new int[][]{new int[0], {0}, {0, 180}, {0, 90, 270}, {0, 90, 180, 270},
                {0, 80, 150, 210, 280}, {0, 30, 110, 180, 255, 330}, {0, 30, 100, 150, 210, 260, 330}};
        panelDuration = 1000;
        panelValue = 0;
        panelTime = 0;
        panelVisible = false;
        // Seven strips, matching the loop in stopBlackBars.
        sbAnims = new boolean[7];
        sbAnimsLoop = new boolean[7];
        sbAnimStage = new int[7];
        sbInitLength = new int[7];
        sbLength = new int[7];
        sbFadeColor = new int[7];
        float[][] speedRanges = {{0.6F, 12.5F, 1.0F}, {12.0F, 13.5F, 0.5F}, {13.0F, 20.1F, 0.8F},
                {19.5F, 1000.0F, 0.5F}};
        int[] order = {2, 3, 1, 0};
    }

    /**
     * Puts every timed effect back to idle: strips stop, status and panel hide, bursts and popups
     * are freed, lights clear, trails snap to ball 0 and smoke ends. reset and setDrawEngine both
     * call it.
     */
    private static final void resetEffects() {
        stopBlackBars();
        statusState = 0;
        panelVisible = false;
        // Only the active flag of each 10-int record is cleared; the other fields are rewritten
        // when the slot is reused.
        for (int i = 0; i < 30; i++) {
            burstData[i * 10] = 0;
        }
        clearLights();
        for (int i = 0; i < 5; i++) {
            // Entry 2 of each popup is its timer, and 0 keeps render from drawing it.
            popups[(i << 2) + 2] = 0;
        }
        resetTrails();
        resetSmoke();
        tintBoost = 0;
    }

    /**
     * Brick height range by size class: 150 for class 2, 200 for class 3 and 100 otherwise. It
     * sets the bonus burst height and the bobbing height of frame-1 and frame-6 bricks.
     */
    private static final float getRange(Object[] brick) {
        switch (BattleField.getKind(brick)) {
            case 2:
                return 150.0F;
            case 3:
                return 200.0F;
            default:
                return 100.0F;
        }
    }

    /**
     * Converts grid cells to world units: cells times cellSize raw units, times the same 0.277
     * factor as rawToUnits. scaleX(10) is the horizontal reference that the camera and HUD layout
     * build on.
     */
    public static final float scaleX(int size) {
        return size * BattleField.cellSize * 0.277F;
    }

    /**
     * The same conversion along the depth axis using cellHeight; negative counts place items
     * before row 0, as the HUD text does with scaleY(-25).
     */
    public static final float scaleY(int size) {
        return size * BattleField.cellHeight * 0.277F;
    }

    /**
     * Converts raw field units to world units; every raw position in this class uses the same
     * 0.277 factor inline.
     */
    public static final float rawToUnits(int raw) {
        return raw * 0.277F;
    }

    public static final float rawToUnitsAlt(int raw) {
        return raw * 0.277F;
    }

    /**
     * World x of a paddle's centre: entry 4 plus half of entry 14 in raw units, then scaled by
     * 0.277. Entry 14 also sets the paddle mesh width in render.
     */
    private static float paddleCenterX(int index) {
        return (BattleField.paddles[index][4] + BattleField.paddles[index][14] / 2) * 0.277F;
    }

    /**
     * Must run before loadStage, because step 0 sizes the fade strips from the screenWidth and
     * screenHeight set here. Builds the shared sprites and the digit meshes and allocates the
     * light slots.
     */
    public static void init(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        elapsedTime = 0;
        Game.initRendererData();
        digitSprite = new Sprite(Resources.loadSprites(new int[]{262210}), true);
        timerSprite = new Sprite(Resources.loadSprites(new int[]{262207}), true);
        fontSprite = new Sprite(Resources.loadSprites(new int[]{262159}), true);
        counterSprite = new Sprite(Resources.loadSprite(262151));
        statusSprite = new Sprite(Resources.loadSprite(196628));

        // one 3D node per digit sprite frame
        digitNodes = new MeshNode[digitSprite.frame[4]];
        // frame[4] holds the sprite's frame count; the font code also uses it as its letter limit.
        for (int i = 0; i < digitNodes.length; i++) {
            digitNodes[i] = new MeshNode();
            // Each mesh is built from the frame selected just before it.
            digitSprite.setFrame(i);
            digitNodes[i].buildFromData(digitSprite);
            digitNodes[i].applyNoDepthAppearance();
        }

        // Allocated before clearLights, which writes every entry.
        lights = new int[15][15];
        clearLights();
    }

    /**
     * Needs labelIds from the static initialiser, and must run before showStatus or
     * getLabelFromEnd, which index labels directly.
     */
    public static final void loadLabels() {
        labels = new String[labelIds.length];
        for (int i = 0; i < labelIds.length; i++) {
            labels[i] = Device.getText(labelIds[i]);
        }
        Game.onLabelsLoaded();
    }

    /**
     * Starts the feedback for a bonus at brick objIndex. Strip 6 starts looping and the sky
     * brightens; then, depending on the brick's frame, it adds a shrinking square ring, or a burst
     * and a light. kind goes into the burst's high half.
     */
    private static final void activateBonusFeedback(int objIndex, int kind) {
        startBlackBars(6, true, 500, 2236962);
        Object[] brick = BattleField.cellData[objIndex];

        int x = ((int[]) brick[0])[1];
        int y = ((int[]) brick[0])[2];
        // The brick's size class; it also selects the spark mesh when the burst is drawn.
        int size = BattleField.getKind(brick);

        float width;
        switch (BattleField.getKind(brick)) {
            case 2:
            case 3:
                width = 200.0F;
                break;
            default:
                width = 100.0F;
                break;
        }
        // The centre x adds half the footprint (200 for classes 2 and 3, 100 otherwise), and cy is
        // half the height range.
        int cx = (int) (x * 0.277F + width * 0.5F);
        // Example: a class-2 brick at raw x 1000 gives cx = 277 + 100 = 377 and cy = 150 / 2 = 75.
        int cy = (int) (getRange(brick) * 0.5F);

        float depth;
        switch (BattleField.getKind(brick)) {
            case 3:
                depth = 300.0F;
                break;
            default:
                depth = 150.0F;
                break;
        }
        // The depth footprint is 300 for class 3 and 150 otherwise; a class-3 brick at raw y 2000
        // gives cz = 554 + 150 = 704.
        int cz = (int) (y * 0.277F + depth * 0.5F);
        // 700 ms of brightening; gradientColor adds tintBoost * 60 / 1000, which is 42 per channel
        // at the start.
        tintBoost = 700;

        int objKind = BattleField.getFrame(brick);
        // Frame 1 also starts the 1500 ms flame flight that render reads; frame 6 gets only the
        // same ring.
        if (objKind == 1) {
            // Shape 2 ring from size 512 down to 50 over 400 ms with thickness 24. render draws
            // its half size as 8192 / size, so the ring widens on screen.
            showParticle(cx, cz, 512, 50, 400, 24, 0, 2);
            feedbackTimer = 1500;
        } else if (objKind == 6) {
            showParticle(cx, cz, 512, 50, 400, 24, 0, 2);
        } else {
            // The burst is skipped only for frames 4 and 5 whose defense is below 1; the light
            // below is added in every case of this branch.
            if (objKind != 4 && objKind != 5 || BattleField.getDefense(brick) >= 1) {
                int base = burstIndex * 10;
                burstData[base] = 1;
                burstData[base + 1] = cx;
                burstData[base + 2] = cy;
                burstData[base + 3] = cz;
                burstData[base + 8] = size + (kind << 16);
                // Delay length and delay elapsed both start at 0, so updateEffectsTimer moves the
                // record straight to ageing and render shows the spark during its first 150 ms.
                burstData[base + 4] = 0;
                burstData[base + 5] = 0;
                burstData[base + 6] = 0;
                burstData[base + 7] = 1;
                burstData[base + 9] = objIndex;
                // The pre-increment runs before the modulo, so burstIndex steps 0, 1, ..., 29, 0.
                burstIndex = ++burstIndex % 30;
            }
            // Type 0 light at the brick centre, taking up to three free slots.
            addLight(0, cx, cy, cz, 3);
        }

        // In playerMode 2 a bonus also turns on the flame flight, and hudBar.draw then receives
        // false.
        if (BattleField.playerMode == 2) {
            finishFlash = true;
        }
    }

    /**
     * Full effect reset, also reached through event 40 mode 1; it also hides the celebration and
     * the capsule markers.
     */
    public static void reset() {
        resetEffects();
        celebrationVisible = false;
        enemyMarkersVisible = false;
    }

    /**
     * The renderer plays no sound, so the music a level starts with is not played.
     */
    public static void playMusic(int id) {
    }

    /**
     * Starts finishFlashState 1 for timeMs, but only while BattleField.scrollState is 1; in any
     * other scroll state the call does nothing.
     */
    public static void flashAnim(int timeMs) {
        if (BattleField.scrollState == 1) {
            finishFlashTimer = 0;
            finishFlashDuration = timeMs;
            finishFlashState = 1;
        }
    }

    /**
     * Clears all effects and shows the capsule markers; also reached through event 40 mode 3.
     */
    public static void setDrawEngine() {
        finishFlash = false;
        enemyMarkersVisible = true;
        resetEffects();
    }

    /**
     * Dispatches on the low byte of code. xx and yy carry per-event data such as a brick index, a
     * value, a duration or a mode. Codes not listed do nothing.
     */
    public static void handleEvent(int code, int xx, int yy) {
        switch (code & 0xff) {
            case 10: {
                // The rest of code is the label index. For example, code (19 << 8) | 10 starts
                // strips 3 and 5 looping for 400 ms in 0x111111 and shows label 19, while
                // sub-codes 0, 1 and 21 show their label with no strips.
                int subCode = code >> 8;
                switch (subCode) {
                    case 0:
                    case 1:
                    case 21:
                        break;
                    default: {
                        int color = 0x111111;
                        startBlackBars(3, true, 400, color);
                        startBlackBars(5, true, 400, color);
                        break;
                    }
                }
                showStatus(subCode);
                return;
            }
            // Bump for paddle yy, which must be 0 or 1; the height is a third of one cell's depth.
            // The same call runs whether or not vibration is enabled.
            case 12:
                if (BattleField.vibrationEnabled) {
                    startCollision((int) (scaleY(1) / 3.0F), yy);
                    return;
                }
                startCollision((int) (scaleY(1) / 3.0F), yy);
                return;
            // Starts effect state 2: the 1300 ms camera rise and the staggered brick drop-in.
            case 30:
                setEffectState(2);
                return;
            // Starts the 1000 ms fade to black. Strips are stopped first so that all six restart
            // as one-shot white fades, since startBlackBars ignores strips that are already
            // running.
            case 33:
                setEffectState(3);
                stopBlackBars();
                startBlackBars(0, false, 1000, 0xffffff);
                startBlackBars(1, false, 1000, 0xffffff);
                startBlackBars(2, false, 1000, 0xffffff);
                startBlackBars(3, false, 1000, 0xffffff);
                startBlackBars(4, false, 1000, 0xffffff);
                startBlackBars(5, false, 1000, 0xffffff);
                resetTrails();
                resetSmoke();
                return;
            // Bonus feedback with xx as the brick index and yy as the burst kind; code 37 does the
            // same.
            case 34:
                activateBonusFeedback(xx, yy);
                return;
            // yy is the brick index and xx the value shown. Five slots are reused in turn, so a
            // sixth popup replaces the oldest.
            case 35: {
                // score popup at the brick position
                Object[] brick = BattleField.cellData[yy];
                int bx = ((int[]) brick[0])[1];
                int bz = ((int[]) brick[0])[2];
                int cz = (int) (bz * 0.277F);
                int cx = (int) (bx * 0.277F);
                int index = popupIndex << 2;
                popups[index] = cx;
                popups[index + 1] = cz;
                popups[index + 2] = 500;
                popups[index + 3] = xx;
                popupIndex = ++popupIndex % 5;
                return;
            }
            case 37:
                activateBonusFeedback(xx, yy);
                return;
            // The sub-mode is in xx; yy is a duration for modes 2 and 5.
            case 40: {
                int mode = xx;
                if (xx == 1) {
                    reset();
                    return;
                }
                if (mode == 2) {
                    flashAnim(yy);
                    return;
                }
                if (mode == 3) {
                    setDrawEngine();
                    return;
                }
                // Mode 5 turns off the flame flight and frees bursts still in their delay, then
                // starts a flash of yy ms: state 1 for scroll states 1, 3 and 4, state 2 for
                // scroll state 2, and no change of state otherwise.
                if (mode == 5) {
                    finishFlash = false;
                    for (int i = 0; i < 30; i++) {
                        int base = i * 10;
                        if (burstData[base] == 1 && burstData[base + 6] < burstData[base + 5]
                                && (burstData[base + 9] != -1 || burstData[base + 9] == -1)) {
                            burstData[base] = 0;
                        }
                    }
                    finishFlashTimer = 0;
                    finishFlashDuration = yy;
                    switch (BattleField.scrollState) {
                        case 1:
                        case 3:
                        case 4:
                            finishFlashState = 1;
                            return;
                        case 2:
                            finishFlashState = 2;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Mode 11 starts the 3000 ms bonus display; in gameMode 1 on a screen of type 3 it
                // also loops strip 6 and shows label 19.
                if (mode == 11) {
                    setEffectState(4);
                    if (BattleField.gameMode == 1 && BattleField.cellInfo[BattleField.currentIndex][0] == 3) {
                        startBlackBars(6, true, 400, 0xffffff);
                        showStatus(19);
                        return;
                    }
                } else {
                    // Modes 7 and 9 both hide the capsule markers.
                    if (mode == 7) {
                        enemyMarkersVisible = false;
                        return;
                    }
                    if (mode == 9) {
                        enemyMarkersVisible = false;
                    }
                }
                return;
            }
            // Shows the 2000 ms celebration; a repeat while it is visible changes nothing and does
            // not extend it.
            case 71:
                if (!celebrationVisible) {
                    celebrationVisible = true;
                    return;
                }
                break;
            // Turns on the flame flight without resetting feedbackTimer.
            case 74:
                finishFlash = true;
                return;
            // Restarts strips 0 to 5 as one-shot white fades of xx ms; code 77 does the same with
            // looping strips.
            case 76:
                stopBlackBars();
                startBlackBars(0, false, xx, 0xffffff);
                startBlackBars(1, false, xx, 0xffffff);
                startBlackBars(2, false, xx, 0xffffff);
                startBlackBars(3, false, xx, 0xffffff);
                startBlackBars(4, false, xx, 0xffffff);
                startBlackBars(5, false, xx, 0xffffff);
                return;
            case 77:
                stopBlackBars();
                startBlackBars(0, true, xx, 0xffffff);
                startBlackBars(1, true, xx, 0xffffff);
                startBlackBars(2, true, xx, 0xffffff);
                startBlackBars(3, true, xx, 0xffffff);
                startBlackBars(4, true, xx, 0xffffff);
                startBlackBars(5, true, xx, 0xffffff);
                return;
            // Flash state 2 for xx ms, whatever the scroll state.
            case 78:
                finishFlashTimer = 0;
                finishFlashDuration = xx;
                finishFlashState = 2;
                return;
            // Shows a panel value of yy / 4 for xx ms; for example, yy 40 gives 10, and code 85
            // shows the negated value. Integer division truncates toward zero, so yy 3 gives 0,
            // and the panel draws nothing for 0.
            case 83:
                showPanelValue(yy / 4, xx);
                return;
            case 84:
                showPanelValue(yy / 4, xx);
                break;
            case 85:
                showPanelValue(-yy / 4, xx);
                return;
            default:
                break;
        }
    }

    /**
     * Starts the 200 ms bump of paddle index. updateEffectsTimer lowers collRotPos linearly from
     * size to 0; for example, size 30 is 15 after 100 ms.
     */
    private static final void startCollision(int size, int index) {
        collTimer[index] = 200;
        collTimeOut[index] = 200;
        collRadius[index] = size;
    }

    /**
     * Builds, once, the atlas appearance and the one the burst pass swaps in. Both share one
     * CompositingMode (replace blending, depth test and depth write on, alpha write off) and one
     * PolygonMode that culls front faces. Each part is built only if its field is null.
     */
    public static final void initGlowAppearances() {
        if (atlasAps == null || additiveAp == null) {
            CompositingMode cmode = new CompositingMode();
            cmode.setBlending(CompositingMode.REPLACE);
            cmode.setDepthTestEnable(true);
            cmode.setDepthWriteEnable(true);
            cmode.setAlphaWriteEnable(false);

            PolygonMode polyMode = new PolygonMode();
            polyMode.setCulling(PolygonMode.CULL_FRONT);

            if (additiveAp == null) {
                additiveAp = new Appearance();
                additiveAp.setPolygonMode(polyMode);
                additiveAp.setCompositingMode(cmode);
            }

            if (atlasAps == null) {
                atlasAps = new Appearance[billboardImageIds.length];
                atlasAps[0] = new Appearance();
                atlasAps[0].setPolygonMode(polyMode);

                // pack all billboard images into one texture atlas
                Image img = Image.createImage(256, 256);
                // A mutable MIDP image starts filled with white, so atlas areas that no image
                // covers stay white.
                Graphics dg = img.getGraphics();
                for (int i = 0; i < billboardImageIds.length; i++) {
                    // Each image lands at its pair of atlasCoords, so atlas image index i equals
                    // its position in billboardImageIds.
                    dg.drawImage(Resources.loadImage(billboardImageIds[i], 0, 65536), SpriteBatch.atlasCoords[i << 1],
                            SpriteBatch.atlasCoords[(i << 1) + 1], Graphics.TOP | Graphics.LEFT);
                }
                atlasAps[0].setTexture(0, new Texture2D(new Image2D(Image2D.RGB, img)));
                atlasAps[0].setCompositingMode(cmode);

                // Requests a garbage collection once the loaded images go out of scope.
                System.gc();
            }
        }
    }

    /**
     * Builds the box meshes once: slot 7 in rows 0 and 1 and slots 0, 5 and 7 in row 2, with
     * buildShape given 2, 1 and 0 for rows 0, 1 and 2. Row 0 serves class-3 bricks, row 1 class-2
     * bricks and row 2 the rest.
     */
    public static final void initBoxBatches() {
        if (boxBatches == null) {
            boxBatches = new SpriteBatch[3][8];
            for (int i = 0; i < 8; i++) {
                if (i == 7) {
                    boxBatches[0][i] = new SpriteBatch();
                    boxBatches[0][i].buildShape(2, i);
                    boxBatches[1][i] = new SpriteBatch();
                    boxBatches[1][i].buildShape(1, i);
                }

                if (i == 7 || i == 0 || i == 5) {
                    boxBatches[2][i] = new SpriteBatch();
                    boxBatches[2][i].buildShape(0, i);
                }
            }
        }
    }

    /**
     * Runs once, guarded by bgNode; loadStage step 0 calls it. Both celebration meshes share one
     * texture.
     */
    public static final void initSkySprites() {
        if (bgNode == null) {
            bgNode = new MeshNode(131077);
            sunTex = MeshNode.createTexture(327785, false);
            bgNode.setTexture(sunTex);

            skyNode = new MeshNode(131100);
            skyNode.setTexture(sunTex);
            skyNode.setCullingMode();

            // Clears depth but not colour, so the celebration meshes draw over the finished scene
            // without erasing it.
            darkBackground = new Background();
            darkBackground.setDepthClearEnable(true);
            darkBackground.setColorClearEnable(false);
        }
    }

    /**
     * Runs once, guarded by skyboxNode. It fills six of the seven texture slots: drawSkyEffect
     * uses slot 0, and drawBackgroundAt and the water mesh use slot 5.
     */
    public static final void initPowerupSprites() {
        if (skyboxNode == null) {
            skyboxNode = new MeshNode(65539);
            powerupSprites = new Texture2D[7];
            powerupSprites[0] = MeshNode.createTexture(327729, true);
            powerupSprites[1] = MeshNode.createTexture(327735, true);
            powerupSprites[2] = MeshNode.createTexture(327725, true);
            powerupSprites[3] = MeshNode.createTexture(327739, true);
            powerupSprites[4] = MeshNode.createTexture(327761, true);
            powerupSprites[5] = MeshNode.createTexture(327805, true);
            skyboxNode.setTexture(powerupSprites[0]);
            skyboxNode.applyNoDepthAppearance();
        }
    }

    /**
     * Picks a strip by remaining time and tiles it down the screen. index = 16 * (duration - 1 -
     * progress) / duration, so with duration 900, progress 0 uses strip 15, 450 uses strip 7 and
     * 899 uses strip 0; a progress at or past duration draws nothing.
     */
    private static void drawFadeOverlay(Graphics g, int progress, int duration) {
        if (progress < duration) {
            int index = Math.max(0, targetImages.length * (duration - 1 - progress) / duration);
            int h = targetImages[0].getHeight();
            // Strips are (screenHeight + 8) / 8 rows high, so at most eight tiles cover the
            // screen.
            for (int y = 0; y < screenHeight; y += h) {
                g.drawImage(targetImages[index], 0, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Each step from 0 to 10 builds one group of resources; once step 10 sets resourcesLoaded,
     * every call returns at once. render reads fields from every step, and updateEffectsTimer
     * needs step 8.
     */
    public static void loadStage(int stage) {
        if (!resourcesLoaded) {
            switch (stage) {
                case 0: {
                    // white translucent strips of rising opacity for the fade overlay
                    int w = screenWidth;
                    // The strip height rounds an eighth of the screen up: 320 rows give 41.
                    int h = (screenHeight + 8) / 8;
                    targetImages = new Image[16];
                    for (int i = 0; i < 16; i++) {
                        byte[] data = new byte[w * h << 2];
                        // Alpha rises from 7 for i = 0 to 127 for i = 15, so no strip is more than
                        // half opaque.
                        int alpha = 127 * (i + 1) / 16;
                        int n = 0;
                        for (int j = 0; j < w * h; j++) {
                            // RGBA byte order; -1 is byte 255, which makes every pixel white with
                            // the strip's alpha.
                            data[n++] = -1;
                            data[n++] = -1;
                            data[n++] = -1;
                            data[n++] = (byte) alpha;
                        }

                        byte[] png = Resources.createPng(null, data, w, h, 255, 0, 0, 65536);
                        targetImages[i] = Image.createImage(png, 0, png.length);
                    }

                    paddleNode = new MeshNode(131088);
                    paddleShadowNode = new MeshNode(131089);
                    paddleNode.setTexture(MeshNode.createTexture(327757, false));
                    // The shadow is drawn black, without a depth test.
                    paddleShadowNode.setColor(0);
                    paddleShadowNode.applyNoDepthAppearance();

                    ballNode = new MeshNode(65540);
                    ballTextures = new Texture2D[5];
                    ballTextures[0] = MeshNode.createTexture(327727, false);
                    ballTextures[1] = MeshNode.createTexture(327731, false);
                    ballTextures[2] = MeshNode.createTexture(327737, false);
                    ballTextures[3] = MeshNode.createTexture(327733, false);
                    // Level 0's ball texture is the default; render sets the texture per ball each
                    // frame.
                    ballNode.setTexture(ballTextures[0]);

                    darkPanelNode = new MeshNode(131093);
                    darkPanelNode.setColor(0x000000);

                    lampNode = new MeshNode(65541);
                    lampNode.setColor(0xffffff);
                    lampNode.applyNoDepthAppearance();

                    // Builds the celebration meshes now; later calls to initSkySprites skip their
                    // work.
                    initSkySprites();

                    overheatNode = new MeshNode(131097);
                    shieldNode = new MeshNode(131098);

                    hudBar = new HudBar();
                    hudBar.initBar();
                    hudBar.applyNoDepthAppearance();

                    new MeshNode().buildDisc(54);
                    break;
                }
                case 1: {
                    // Ring mesh that render scales under the first active ball during an event
                    // phase.
                    boostBarNode = new MeshNode(131094);
                    boostBarNode.createOverlay(327781);
                    break;
                }
                case 2: {
                    flameNode = new MeshNode(131092);
                    flameNode.applyNoDepthAppearance();
                    flameNode.setCullingMode();

                    lapIconNode = new MeshNode(131096);

                    separatorNode = new MeshNode();
                    // Separator bar a fifth of a cell wide and one cell deep.
                    separatorNode.buildQuads(new int[][]{{0, 0, (int) (scaleX(1) * 0.2F), (int) scaleY(1)}});

                    spinnerNode = new MeshNode(131091);
                    spinnerNode.setTexture(MeshNode.createTexture(327745, false));

                    // The arrow quad spans -arrowW..arrowW in x and -arrowH..0 in depth; render
                    // stretches its depth with a scale to reach a target point.
                    short arrowW = (short) scaleX(1);
                    short arrowH = (short) scaleY(1);
                    arrowNode = new MeshNode();
                    arrowNode.buildQuads(new int[][]{{-arrowW, -arrowH, arrowW << 1, arrowH}});
                    arrowNode.setTexture(MeshNode.createTexture(327763, false));
                    arrowNode.setCullingMode();
                    arrowNode.applyNoDepthAppearance();

                    blinkArrowNode = new MeshNode();
                    blinkArrowNode.buildQuads(new int[][]{{-arrowW, -arrowH, arrowW << 1, arrowH}});
                    blinkArrowNode.setCullingMode();
                    blinkArrowNode.applyNoDepthAppearance();

                    circleNode = new MeshNode();
                    // Ring of size 200; drawRingAt scales it.
                    circleNode.buildRing(200);
                    circleNode.setColor(0xffffff);

                    squareNode = new MeshNode();
                    // A 108-unit square centred on its origin.
                    squareNode.buildQuads(new int[][]{{-54, -54, 108, 108}});
                    squareNode.setCullingMode();
                    break;
                }
                case 3: {
                    // Four wheel frames, which render plays as 0, 1, 2, 3, 3, 2, 1, 0 in each
                    // second.
                    phWheelTextures = new Texture2D[4];
                    phWheelTextures[0] = MeshNode.createTexture(327741, false);
                    phWheelTextures[1] = MeshNode.createTexture(327753, false);
                    phWheelTextures[2] = MeshNode.createTexture(327749, false);
                    phWheelTextures[3] = MeshNode.createTexture(327747, false);
                    break;
                }
                case 4: {
                    brakeNode = new MeshNode(131078);
                    brakeNode.setTexture(MeshNode.createTexture(327751, false));
                    ovalNode = new MeshNode(131079);
                    ovalTrailNode = new MeshNode(131080);
                    ovalNode.setTexture(MeshNode.createTexture(327755, false));
                    ovalTrailNode.setTexture(MeshNode.createTexture(327755, false));
                    markerNode = new MeshNode(131081);
                    markerNode.setTexture(MeshNode.createTexture(327743, false));
                    iconNode = new MeshNode(131083);
                    iconGlowNode = new MeshNode(131082);
                    iconNode.setTexture(MeshNode.createTexture(327759, false));
                    iconGlowNode.setTexture(MeshNode.createTexture(327759, false));
                    break;
                }
                case 5: {
                    initBoxBatches();
                    break;
                }
                case 6: {
                    // Step 6 builds the texture atlas that the billboard batch in render() uses as
                    // atlasAps[0].
                    initGlowAppearances();
                    break;
                }
                case 7: {
                    initPowerupSprites();

                    // Built after initPowerupSprites, so powerupSprites[5] already exists.
                    waterNode = new MeshNode(131099);
                    waterNode.setColor(0);
                    waterNode.setTexture(powerupSprites[5]);
                    waterNode.applyNoDepthAppearance();

                    waterOverlayNode = new MeshNode(131101);
                    waterOverlayNode.createOverlay(327807);
                    break;
                }
                case 8: {
                    groupSpriteA = new Sprite(Resources.loadSprites(new int[]{262187}), true);
                    groupSpriteDefault = new Sprite(Resources.loadSprites(new int[]{262191}), true);
                    groupSpriteB = new Sprite(Resources.loadSprites(new int[]{262195}), true);
                    badgeBackSprite = new Sprite(Resources.loadSprites(new int[]{196643}), true);
                    iconSprites = new Sprite[iconSpriteIds.length];
                    for (int i = 0; i < iconSpriteIds.length; i++) {
                        if (iconSpriteIds[i] != -1) {
                            iconSprites[i] = new Sprite(Resources.loadSprites(new int[]{iconSpriteIds[i]}), true);
                        }
                    }

                    // Eight images loaded as one sprite; drawPanel reads its animations 0 to 7.
                    panelSprite = new Sprite(Resources.loadSprites(new int[]{327767, 327777, 327771, 327779, 327773,
                            327769, 327765, 327775}), true);

                    // Resets the counter that picks the sky gradient in gameMode 2.
                    levelCounter = 0;
                    break;
                }
                case 9: {
                    lightSprite = new Sprite(Resources.loadSprite(196626));
                    // The batch is built once and kept across later calls.
                    if (billboardBatch == null) {
                        billboardBatch = new SpriteBatch();
                        billboardBatch.initBatch();
                    }
                    break;
                }
                case 10: {
                    resourcesLoaded = true;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Snaps all 50 trail points to ball 0's world x and depth; the height entry of each point
     * keeps its value.
     */
    private static void resetTrails() {
        for (int i = 0; i < 50; i++) {
            int x = (int) (BattleField.balls[0][4] * 0.277F);
            int y = (int) (BattleField.balls[0][5] * 0.277F);
            int ii = i * 3;
            trailPositions[ii] = x;
            trailPositions[ii + 2] = y;
        }
    }

    /**
     * True only while BattleField.slowTimer is positive. During that time balls draw with the
     * wheel textures, lights follow them, and smoke is longer-lived and jittered.
     */
    private static boolean isRacing() {
        if (BattleField.slowTimer > 0) {
            return true;
        }

        return false;
    }

    /**
     * Sets each puff's remaining life to -100, below zero, which marks it spent.
     */
    private static void resetSmoke() {
        for (int i = 0; i < 5; i++) {
            trailSmoke[i * 5 + 3] = -100;
        }
    }

    /**
     * World x of the active ball's raw position.
     */
    private static final float activeBallX() {
        return BattleField.balls[activeBallIndex()][4] * 0.277F;
    }

    /**
     * Height of a parabola over blockedTimer in ms: 0 at 0 ms and 1000 ms, and 500 at 500 ms. 250
     * ms gives (0.25 - 0.0625) * 2000 = 375.
     */
    private static final float arcOffset() {
        float v = BattleField.blockedTimer / 1000.0F;
        return (-v * v + v) * 2000.0F;
    }

    private static final float activeBallY() {
        return BattleField.balls[activeBallIndex()][5] * 0.277F;
    }

    /**
     * Draws a power-up label: a white outline two pixels wide with clipped corners, a fill in
     * backColor, then the icon's sprite. Every icon is offset by the anchor of iconSprites[6] so
     * that all labels line up; iconSprites[icon] must have been loaded.
     */
    private static void label(int x, int y, int w, int h, int icon, int backColor, Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(x - 1, y - 1, w + 2, 1);
        g.fillRect(x, y - 2, w, 1);
        g.fillRect(x - 1, y, 1, h);
        g.fillRect(x - 2, y + 1, 1, h - 2);
        g.fillRect(x + w, y, 1, h);
        g.fillRect(x + w + 1, y + 1, 1, h - 2);
        g.fillRect(x - 1, y + h, w + 2, 1);
        g.fillRect(x, y + h + 1, w, 1);
        g.setColor(backColor);
        g.fillRect(x, y, w, h);

        short xx = iconSprites[6].frame[0];
        short yy = iconSprites[6].frame[1];
        iconSprites[icon].draw(g, x + xx, y + yy);
    }

    /**
     * Linear search of BattleField.storablePowerUps; duplicate entries make no difference.
     */
    public final static boolean isStorable(int powerup) {
        for (int i = 0; i < BattleField.storablePowerUps.length; i++) {
            if (BattleField.storablePowerUps[i] == powerup) {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the ring mesh flat at (x, 0, z). Size 64 gives a scale of 0.6, and size 0 leaves the
     * base scale of 0.1.
     */
    public static void drawRingAt(float x, float z, int size) {
        circleNode.resetTransform();
        circleNode.translate(x, 0.0F, z);
        // Scale grows by 1/128 per unit of size above a 0.1 base.
        circleNode.scale(0.1F + size * 0.0078125F, 1.0F, 0.1F + size * 0.0078125F);
        circleNode.render();
    }

    /**
     * Resizes the 3D viewport to the current device screen.
     */
    public static final void applyViewport() {
        Scene3D.init(Device.screenWidth(), Device.screenHeight());
    }

    /**
     * Digits are placed from x minus the full width, or ending at x when rightMost is set. number 0
     * or below draws nothing because the digit count is 0. Example: number 205 gives digits 3 and
     * size 1000, then 2, 0, 5 in that order.
     */
    private static final void drawDigits(int number, float x, float y, float z, boolean rightMost) {
        int digits = 0;
        int size = 1;
        // size ends as 10^digits, and each pass divides it first so that number / size % 10 takes
        // the highest remaining digit.
        for (int rest = number; rest > 0; rest /= 10) {
            size *= 10;
            digits++;
        }

        // Each digit takes 1.8 cells. With three digits and spacing s, the first digit sits at x -
        // 3s, or at x - s when rightMost is set.
        float spacing = scaleX(1) * 1.8F;
        float tx = x - digits * spacing;
        if (rightMost) {
            tx += (digits - 1) * spacing;
        }

        for (int i = 0; i < digits; i++) {
            size /= 10;
            int digit = number / size % 10;
            // Meshes are shared per digit value, so the transform is reset before each use; a
            // repeated digit reuses the same mesh at a new place.
            digitNodes[digit].resetTransform();
            digitNodes[digit].translate(tx, 0.0F, z);
            digitNodes[digit].scale(0.7F, 0.7F, 0.7F);
            digitNodes[digit].render();
            tx += spacing;
        }
    }

    // sky gradient color at screen row y, brightened by boost, shake and flash
    private static int gradientColor(int level, int y, int brightness) {
        // Rows are measured from the bottom, and the stops are (colour, percent) pairs from
        // BattleField.skyGradients. Example: with stops {A, 0, B, 50, C, 100} on a 200-row screen,
        // y 150 gives dist 50 and percent 25; that falls in the first band and returns the
        // midpoint of A and B.
        int dist = screenHeight - y;
        // tintBoost 700 adds 42 and shakeVal 500 adds 30 to every channel. A positive eventPhase
        // adds more the smaller it is, up to 255; 800 adds 127.
        int boost = tintBoost * 60 / 1000 + Math.min(shakeVal, 500) * 60 / 1000;
        if (BattleField.eventPhase > 0) {
            boost += (1600 - BattleField.eventPhase) * 255 / 1600;
        }
        int percent = dist * 100 / screenHeight;

        int[] stopColors = BattleField.skyGradients[level];
        if (BattleField.controlMode == 3 || BattleField.state == 16) {
            stopColors = specialGradient;
        }

        // The first band whose upper stop lies above dist wins. Each channel is interpolated, then
        // clamped to 0..255 after brightness and boost are added. Colours are read as 0xRRGGBB
        // with no alpha byte.
        for (int j = 1; j < stopColors.length / 2; j++) {
            if (dist < stopColors[(j << 1) + 1] * screenHeight / 100) {
                int color0 = stopColors[j - 1 << 1];
                int color1 = stopColors[j << 1];
                int color0R = color0 >> 16;
                int color0G = color0 >> 8 & 0xff;
                int color0B = color0 & 0xff;
                int color1R = color1 >> 16;
                int color1G = color1 >> 8 & 0xff;
                int color1B = color1 & 0xff;
                int range = stopColors[(j << 1) + 1] - stopColors[(j - 1 << 1) + 1];
                int pos = percent - stopColors[(j - 1 << 1) + 1];
                return Math.max(0, Math.min(255, brightness + boost + color0R + (color1R - color0R) * pos / range)) << 16
                        | Math.max(0, Math.min(255, brightness + boost + color0G + (color1G - color0G) * pos / range)) << 8
                        | Math.max(0, Math.min(255, brightness + boost + color0B + (color1B - color0B) * pos / range));
            }
        }

        // Rows above the last stop take its colour, with no boost or brightness added.
        return stopColors[stopColors.length - 2];
    }

    /**
     * gameMode 2 cycles through the sky gradients with levelCounter; other modes use levelIndex.
     * The result also indexes ballTextures and the brick atlas images, four per level.
     */
    private static int currentLevelIndex() {
        if (BattleField.gameMode == 2) {
            return levelCounter % BattleField.skyGradients.length;
        }

        return levelIndex;
    }

    /**
     * Fills 8-row bands, each coloured by its second row. Effect state 3 fades toward black over
     * 1000 ms; a running transitionTimer fades toward white in state 16 and leaves the colour
     * unchanged otherwise.
     */
    public static void drawGradient(Graphics g, int level) {
        for (int y = 0; y < screenHeight; y += 8) {
            int color = gradientColor(level, y + 1, 0);

            if (effectState == 3) {
                int colorR = color >> 16;
                int colorG = color >> 8 & 0xff;
                int colorB = color & 0xff;
                // updateEffectsTimer leaves state 3 once stateTime passes 1000, so the factor
                // stays within 0..1; at 500 ms each channel is halved.
                color = colorR + (0 - colorR) * stateTime / 1000 << 16
                        | colorG + (0 - colorG) * stateTime / 1000 << 8
                        | colorB + (0 - colorB) * stateTime / 1000;
            } else if (BattleField.transitionTimer != 0) {
                int newColor = color;
                if (BattleField.state == 16) {
                    newColor = 0xffffff;
                }
                int oldColorR = color >> 16;
                int oldColorG = color >> 8 & 0xff;
                int oldColorB = color & 0xff;
                color = oldColorR + ((newColor >> 16) - oldColorR) * BattleField.transitionTimer / 1000 << 16
                        | oldColorG + ((newColor >> 8 & 0xff) - oldColorG) * BattleField.transitionTimer / 1000 << 8
                        | oldColorB + ((newColor & 0xff) - oldColorB) * BattleField.transitionTimer / 1000;
            }

            g.setColor(color);
            g.fillRect(0, y, screenWidth, 8);
        }
    }

    /**
     * Shows a signed value in the centre, growing from scale 128 to 768 over time ms; a value of 0
     * draws nothing.
     */
    private static final void showPanelValue(int count, int time) {
        panelValue = count;
        panelDuration = time;
        panelTime = 0;
        panelVisible = true;
    }

    public static final void setTintBoost(int value) {
        tintBoost = value;
    }

    /**
     * A strip that is already running is left as is. Callers call stopBlackBars first when they need
     * to restart all strips.
     */
    private static final void startBlackBars(int strip, boolean loop, int length, int color) {
        if (!sbAnims[strip]) {
            sbAnims[strip] = true;
            sbAnimsLoop[strip] = loop;
            sbInitLength[strip] = 0;
            sbLength[strip] = length;
            sbAnimStage[strip] = 1;
            sbFadeColor[strip] = color;
        }
    }

    /**
     * Stops all seven strips, including strip 6, so the next startBlackBars calls start fresh.
     */
    private static final void stopBlackBars() {
        for (int i = 0; i < 7; i++) {
            sbAnims[i] = false;
        }
    }

    /**
     * Needs loadLabels first. State 1 becomes 3 on the next tick, and the label is then drawn for
     * 2000 ms.
     */
    public static final void showStatus(int value) {
        statusState = 1;
        statusLabel = labels[value];
        statusTime = 0;
    }

    /**
     * Picks from the last eight labels; the next tick moves state 1 to 3 and sets statusTime to 0.
     */
    public static final void showEndStatus(int index) {
        statusState = 1;
        statusLabel = getLabelFromEnd(index);
        statusTime = 500;
    }

    /**
     * Index 0..7 maps to the last eight labels; with 35 ids, index 0 reads entry 27.
     */
    public static final String getLabelFromEnd(int index) {
        return labels[index + labelIds.length - 8];
    }

    // draws the vector commands of the current frame, scaled by sc/256
    static void drawScaledSprite(Sprite s, Graphics g, int ax, int ay, int sc) {
        // frame holds the anchor at entries 0 and 1 and the command list after frameOffset; a null
        // frame draws nothing.
        short[] data = s.frame;
        if (data == null) {
            return;
        }

        // The anchor is scaled too, so the sprite scales about its anchor, which lands at (ax,
        // ay). sc 256 is 1:1 and 200 shrinks to about 0.78; for example, 10 becomes 10 * 200 >> 8
        // = 7.
        int x = ax - (data[0] * sc >> 8);
        int y = ay - (data[1] * sc >> 8);

        // Skips a block of five shorts for each entry counted at frameOffset, then reads the
        // command count.
        int index = s.frameOffset + data[s.frameOffset] * 5;
        index++;
        int drawCommands = data[index];
        while (--drawCommands >= 0) {
            index++;
            // Each command is seven shorts: the type, two that are not read here, and four
            // coordinates.
            short type = data[index];
            index += 2;
            index++;
            int p00 = data[index] * sc >> 8;
            index++;
            int p01 = data[index] * sc >> 8;
            index++;
            int p10 = data[index] * sc >> 8;
            index++;
            int p11 = data[index] * sc >> 8;

            // Type 4 is a line between two points, type 3 an outlined rectangle and type 2 a
            // filled rectangle given by offset, width and height; other types draw nothing.
            if (type == 4) {
                g.drawLine(x + p00, y + p01, x + p10, y + p11);
            } else if (type == 3) {
                g.drawRect(x + p00, y + p01, p10, p11);
            } else if (type == 2) {
                g.fillRect(x + p00, y + p01, p10, p11);
            }
        }
    }

    /**
     * Writes ring slot ringIndex and advances it modulo 15, overwriting the oldest ring. The ring
     * waits delay ms, then goes from fromSize to toSize over totalLife ms. Shape 2 needs sizes
     * above thickness, because render divides by their difference.
     */
    private static final void showParticle(int posX, int posZ, int fromSize, int toSize, int totalLife, int thickness,
            int delay, int shapeType) {
        int ii = ringIndex * 10;
        rings[ii] = posX;
        rings[ii + 1] = posZ;
        rings[ii + 2] = fromSize;
        rings[ii + 3] = toSize;
        rings[ii + 4] = 0;
        rings[ii + 5] = totalLife;
        rings[ii + 7] = thickness;
        rings[ii + 6] = shapeType;
        rings[ii + 8] = delay;
        rings[ii + 9] = 0;

        ringIndex = ++ringIndex % 15;
    }

    /**
     * Restarts stateTime for the new state; entering state 2 also clears skipReached.
     */
    public static final void setEffectState(int state) {
        switch (state) {
            case 2:
                skipReached = false;
                break;
            default:
                break;
        }

        effectState = state;
        stateTime = 0;
    }

    /**
     * Advances all effects by one fixed 25 ms step per call; dt is not read. The camera update
     * runs after the state timers, so it sees the effectState just chosen.
     */
    public static void updateEffectsTimer(int dt) {
        // A combo expires when its timer runs out; more than ten hits reset the count and start a
        // 10 s bonus timer.
        comboTimer = Math.max(0, comboTimer - 25);
        comboBonusTimer = Math.max(0, comboBonusTimer - 25);
        if (comboTimer <= 0) {
            comboCount = 0;
        }

        if (comboCount > 10) {
            comboCount = 0;
            comboBonusTimer = 10000;
        }
        stateTime += 25;
        // Timed states return to 1: state 2 after 1300 ms, state 3 after 1000 and state 4 after
        // 3000.
        switch (effectState) {
            case 2:
                if (stateTime > 500 && !skipReached) {
                    skipReached = true;
                }
                if (stateTime > 1300) {
                    setEffectState(1);
                }
                break;
            case 3:
                if (stateTime > 1000) {
                    setEffectState(1);
                }
                break;
            case 4:
                if (stateTime > 3000) {
                    setEffectState(1);
                }
                break;
            default:
                break;
        }

        // Camera smoothing uses the same fixed step, so its lerp is 0.1 per call at blend 4.
        updateCamera(25);

        feedbackTimer = Math.max(0, feedbackTimer - 25);
        for (int i = 0; i < scoreTimers.length; i++) {
            scoreTimers[i] = Math.max(0, scoreTimers[i] - 25);
        }

        // The timer advances only while a flash runs, because && skips the addition when the state
        // is 0.
        if (finishFlashState != 0 && (finishFlashTimer += 25) >= finishFlashDuration) {
            finishFlashState = 0;
        }

        // Every 100 ms one light is added: type 3 in state 14, type 2 in state 15, or type 5 while
        // the celebration shows.
        objGenTimer += 25;
        if (BattleField.state == 14) {
            if (objGenTimer > 100) {
                objGenTimer = 0;
                addLight(3, 0, 0, 0, 1);
            }
        } else if (BattleField.state == 15) {
            if (objGenTimer > 100) {
                objGenTimer = 0;
                addLight(2, 0, 0, 0, 1);
            }
        } else if (celebrationVisible && objGenTimer > 100) {
            objGenTimer = 0;
            addLight(5, 0, 0, 0, 1);
        }

        // Every 100 ms each active ball emits one light at its last drawn position, but only while
        // burnTimer is running.
        if ((particleTimer = Math.max(0, particleTimer - 25)) == 0) {
            particleTimer = 100;
            for (int i = 0; i < 3; i++) {
                if (BattleField.balls[i][1] != 0) {
                    if (isRacing()) {
                        addLight(i + 6, ballVisPos[i][0], ballVisPos[i][1], ballVisPos[i][2], 2);
                    }
                }
            }
        }

        // camera shake
        camOffsetX = 0.0F;
        camOffsetZ = 0.0F;
        // Random offset scaled by the capped shake: for r % 2000 in 0..1999, the offset spans -50
        // to +50 world units at shakeVal 500. A running sizeTimer replaces it with a fixed
        // amplitude of 40.
        if (shakeVal > 0) {
            int maxShake = Math.min(500, shakeVal);
            camOffsetX = (BattleField.nextRandom() % 2000 - 1000) * maxShake / 10000.0F;
            camOffsetZ = (BattleField.nextRandom() % 2000 - 1000) * maxShake / 10000.0F;
        }
        if (BattleField.sizeTimer > 0) {
            camOffsetX = (BattleField.nextRandom() % 2000 - 1000) * 400 / 10000.0F;
            camOffsetZ = (BattleField.nextRandom() % 2000 - 1000) * 400 / 10000.0F;
        }
        shakeVal = Math.max(0, shakeVal - 25);

        // iconSprites must exist here, so loadStage step 8 has to run before the first tick.
        for (int i = 0; i < iconSpriteIds.length; i++) {
            if (iconSprites[i] != null) {
                iconSprites[i].update(25);
            }
        }

        elapsedTime += 25;

        // A burst first waits out its delay. When the delay ends, kind 1 in the high half spawns
        // two square rings, the second delayed by 150 to 249 ms. The burst then ages and is freed
        // after 600 ms.
        for (int i = 0; i < 30; i++) {
            int ii = i * 10;
            if (burstData[ii] == 1) {
                if (burstData[ii + 6] < burstData[ii + 5]) {
                    burstData[ii + 6] += 25;
                    if (burstData[ii + 6] >= burstData[ii + 5]) {
                        int kind = burstData[ii + 8] >> 16 & 0xffff;
                        if (kind == 1) {
                            showParticle(burstData[ii + 1], burstData[ii + 2], 10, 200,
                                    300 + Math.abs(BattleField.nextSeededRandom() % 200), 10, 0, 1);
                            showParticle(burstData[ii + 1], burstData[ii + 2], 10, 200,
                                    300 + Math.abs(BattleField.nextSeededRandom() % 200), 15, 150 + Math.abs(BattleField.nextSeededRandom() % 100), 1);
                        }
                    }
                } else {
                    burstData[ii + 4] += 25;
                    if (burstData[ii + 4] > 600) {
                        burstData[ii] = 0;
                    }
                }
            }
        }

        // collision rings
        for (int i = 0; i < 2; i++) {
            // When the timer reaches 0, the last offset stays for one more tick; the else branch
            // then sets it to 0.
            if (collTimer[i] > 0) {
                collTimer[i] -= 25;
                if (collTimer[i] > 0) {
                    collRotPos[i] = collTimer[i] * collRadius[i] / collTimeOut[i];
                }
            } else {
                collRotPos[i] = 0;
            }
        }

        // A ring counts its delay first, then its age; the age keeps growing past the life, and
        // render stops drawing the ring there.
        for (int i = 0; i < 15; i++) {
            int ii = i * 10;
            if (rings[ii + 9] < rings[ii + 8]) {
                rings[ii + 9] += 25;
            } else {
                rings[ii + 4] += 25;
            }
        }

        // One puff per 30 ms of accumulated time, taken from the trail point at trailIndex; with
        // 25 ms ticks this gives five puffs every six calls.
        smokeTimer += 25;
        while (smokeTimer > 30) {
            int trail = trailIndex * 3;
            int posXT = trailPositions[trail];
            int posYT = trailPositions[trail + 1];
            int posZT = trailPositions[trail + 2];

            int ii = smokeIndex * 5;
            // While racing, the puff is jittered by up to 2 units per axis and lives 150..349 ms
            // instead of 100..299.
            if (isRacing()) {
                trailSmoke[ii] = posXT + BattleField.nextSeededRandom() % 3;
                trailSmoke[ii + 1] = posYT + BattleField.nextSeededRandom() % 3;
                trailSmoke[ii + 2] = posZT + BattleField.nextSeededRandom() % 3;
            } else {
                trailSmoke[ii] = posXT;
                trailSmoke[ii + 1] = posYT;
                trailSmoke[ii + 2] = posZT;
            }
            if (isRacing()) {
                trailSmoke[ii + 3] = 150 + Math.abs(BattleField.nextSeededRandom() % 200);
            } else {
                trailSmoke[ii + 3] = 100 + Math.abs(BattleField.nextSeededRandom() % 200);
            }
            trailSmoke[ii + 4] = trailSmoke[ii + 3];
            smokeIndex = ++smokeIndex % 5;
            smokeTimer -= 30;
        }

        // The trail index steps once per tick and wraps at 50.
        trailIndex = ++trailIndex % 50;

        for (int i = 0; i < 5; i++) {
            trailSmoke[i * 5 + 3] -= 25;
        }

        // status text
        statusTime += 25;
        // State 1 becomes 3 at once; state 3 lasts 2000 ms and then the text hides; states 2 and 4
        // are 500 ms steps to 3 and to 0.
        switch (statusState) {
            case 1:
                statusState = 3;
                statusTime = 0;
                break;
            case 2:
                if (statusTime >= 500) {
                    statusTime = 0;
                    statusState = 3;
                }
                break;
            case 3:
                if (statusTime >= 2000) {
                    statusTime = 0;
                    statusState = 0;
                }
                break;
            case 4:
                if (statusTime >= 500) {
                    statusTime = 0;
                    statusState = 0;
                }
                break;
            default:
                break;
        }

        // Popup timers keep falling below 0; render draws only the positive ones.
        for (int i = 0; i < 5; i++) {
            popups[(i << 2) + 2] -= 25;
        }

        // The panel hides once panelTime passes panelDuration.
        if ((panelTime += 25) > panelDuration) {
            panelVisible = false;
        }

        // A value of 700 decays to 0 in 28 ticks.
        tintBoost = Math.max(0, tintBoost - 25);

        // The celebration hides after 2000 ms, and its timer restarts for the next event 71.
        if (celebrationVisible && (celebrationTime += 25) > 2000) {
            celebrationVisible = false;
            celebrationTime = 0;
        }
    }

    /**
     * Packs channels of 0..255 as 0xRRGGBB; larger values spill into the next channel.
     */
    public static final int encodeRgb(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }

    /**
     * index 0..3 selects the HUD bar segment that flashes for 300 ms.
     */
    public static final void triggerScore(int index) {
        scoreTimers[index] = 300;
    }

    /**
     * Mixes col1 toward col2 by f out of 255, computing green on its own and red with blue packed
     * in one product, each divided by 256. Example: blendColor(0x000000, 0xffffff, 128) gives
     * 0x7f7f7f.
     */
    public static final int blendColor(int col1, int col2, int f) {
        return ((col2 >> 8 & 0xff) * f + (col1 >> 8 & 0xff) * (255 - f) & 0xff00)
                + ((col2 & 0xff00ff) * f + (col1 & 0xff00ff) * (255 - f) >> 8 & 0xff00ff);
    }

    /**
     * Draws number from the least significant digit leftward, starting at ax. With align set, ax
     * first moves right by half the total width, so the number is centred on ax. number 0 draws one
     * zero.
     */
    public static void drawNumberSprite(Graphics g, Sprite s, int ax, int ay, int number, int sc, boolean addRight,
            boolean align) {
        // frame[2] is the glyph width; scaled by sc / 256, it becomes the step between digits.
        short w = s.frame[2];
        int fw = w * sc >> 8;

        if (align) {
            int digits = 0;
            if (number == 0) {
                digits = 1;
            } else {
                int rest = number;
                while (rest != 0) {
                    rest /= 10;
                    digits++;
                }
            }

            // The shift is (digits * fw + digits - 1) >> 1, since + binds tighter than >>; number
            // 205 with fw 10 moves ax right by 16.
            ax += digits * fw + (digits - 1) >> 1;
        }

        int posX = ax;
        int posY = ay;
        if (number == 0) {
            s.setFrame(0);
            drawScaledSprite(s, g, posX, posY, sc);
        } else {
            // Digits are drawn right to left, fw + 1 pixels apart; a negative number skips the
            // loop and draws no digits.
            while (number > 0) {
                int digit = number % 10;
                number /= 10;
                if (digit >= 0 && digit < 10) {
                    s.setFrame(digit);
                    drawScaledSprite(s, g, posX, posY, sc);
                }
                posX -= fw + 1;
            }
        }

        // The extra frame 10 lands one step left of the leftmost digit, or over the zero when
        // number is 0.
        if (addRight) {
            s.setFrame(10);
            drawScaledSprite(s, g, posX, posY, sc);
        }
    }

    /**
     * Returns a camera pull factor from 0 to 0.8. It is largest when the active ball is close to
     * the focus brick and 0 at a distance of scaleY(3) or more. Example: half that distance gives
     * rf 0.5 and returns (1 - 0.25) * 0.8 = 0.6.
     */
    public static float cameraBlend(boolean large) {
        float dx;
        float dy;
        float dz;
        if (large) {
            dx = scaleX(BattleField.getX(BattleField.loneTarget)) - activeBallX();
            dy = -arcOffset();
            dz = scaleY(BattleField.getY(BattleField.loneTarget)) - activeBallY();
        } else {
            // For the small case the ball position is pulled back along its velocity by 25/256 of a
            // step before the distance is taken.
            int vx = BattleField.balls[activeBallIndex()][4] - (BattleField.balls[activeBallIndex()][6] * 25 >> 8);
            int vy = BattleField.balls[activeBallIndex()][5] - (BattleField.balls[activeBallIndex()][7] * 25 >> 8);
            dx = scaleX(BattleField.getX(BattleField.loneTarget)) - vx * 0.277F;
            dy = -arcOffset();
            dz = scaleY(BattleField.getY(BattleField.loneTarget)) - vy * 0.277F;
        }

        // A distance of scaleY(3) or more clamps rf to 0, so the result is 0; a distance of 0
        // gives 0.8.
        float rf = 1.0F - (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / scaleY(3);
        if (rf < 0.0F) {
            rf = 0.0F;
        }
        float inv = 1.0F - rf;
        return (1.0F - inv * inv) * 0.8F;
    }

    /**
     * Eye x sits 60% of the way from scaleX(10) toward the paddle centre, plus shake. With a lone
     * target, cameraBlend pulls it toward the active ball.
     */
    private static float cameraX() {
        float cx = scaleX(10) + (paddleCenterX(0) - scaleX(10)) * 0.6F + camOffsetX;
        if (BattleField.hasLoneTarget()) {
            return cx + (activeBallX() - cx) * cameraBlend(true);
        }

        return cx;
    }

    /**
     * Base eye height is 2810; a lone target pulls it toward the ball's arc height.
     */
    private static float cameraY() {
        float baseY = 2810.0F;
        if (BattleField.hasLoneTarget()) {
            return baseY + (arcOffset() - baseY) * cameraBlend(true);
        }

        return baseY;
    }

    private static float cameraZ() {
        float baseZ = 1551.0F + scaleY(10);
        // The eye drifts in z by a tenth of the first ball's depth.
        float cz = baseZ + BattleField.balls[0][5] * 0.277F * 0.1F + camOffsetZ;
        // A lone target pulls the eye toward the active ball's depth, as in cameraX.
        if (BattleField.hasLoneTarget()) {
            return cz + (activeBallY() - cz) * cameraBlend(true);
        }

        return cz;
    }

    /**
     * State 14 path: the eye lowers by transitionTimer * 2510 / 1000, so transitionTimer 1000
     * lowers it by 2510 and 500 by 1255.
     */
    private static float cameraYNear() {
        return cameraY() - BattleField.transitionTimer * 2510 / 1000;
    }

    /**
     * State 14 path: the eye's depth pulls in by up to 510.
     */
    private static float cameraZNear() {
        return cameraZ() - BattleField.transitionTimer * 510 / 1000;
    }

    /**
     * Used as the target depth in states 14 and 15: scaleY(10) less transitionTimer world units.
     */
    private static float cameraDriftX() {
        return scaleY(10) - BattleField.transitionTimer * 1000 / 1000;
    }

    /**
     * Scroll state 1 path: the eye drops by the square of elapsed progress times 4000, so halfway
     * through stateDuration it drops 1000. Callers check that stateDuration is non-zero.
     */
    private static float cameraYTrail() {
        int range = BattleField.stateDuration - BattleField.stateTimer;
        float closeness = (float) range / BattleField.stateDuration;
        return cameraY() - closeness * closeness * 4000.0F;
    }

    /**
     * The eye's depth moves back by up to scaleY(15), in proportion to elapsed progress.
     */
    private static float cameraZTrail() {
        int range = BattleField.stateDuration - BattleField.stateTimer;
        return cameraZ() + scaleY(15) * range / BattleField.stateDuration;
    }

    /**
     * State 15 path: the eye lowers by up to 2810.
     */
    private static float cameraYFar() {
        return cameraY() - BattleField.transitionTimer * 2810 / 1000;
    }

    /**
     * State 15 path: the eye's depth moves back by up to 510.
     */
    private static float cameraZFollow() {
        return cameraZ() + BattleField.transitionTimer * 510 / 1000;
    }

    /**
     * Scroll state 2 path: the eye lowers linearly by up to 2510 over stateDuration.
     */
    private static float cameraYCatch() {
        int range = BattleField.stateDuration - BattleField.stateTimer;
        return cameraY() - range * 2510 / BattleField.stateDuration;
    }

    /**
     * Scroll state 2 path: the eye's depth pulls in linearly by up to 510.
     */
    private static float cameraZCatch() {
        int range = BattleField.stateDuration - BattleField.stateTimer;
        return cameraZ() - range * 510 / BattleField.stateDuration;
    }

    /**
     * Shake offsets move only the eye, so the view wobbles around a steady target.
     */
    public static void applyCamera() {
        Scene3D.lookAt(eyeX + camOffsetX, eyeY, eyeZ + camOffsetZ, targetX, targetY, targetZ, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Returns the first ball with a non-zero state, or ball 0 when none is active.
     */
    private static int activeBallIndex() {
        for (int i = 0; i < 3; i++) {
            if (BattleField.balls[i][1] != 0) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Builds a desired eye and target, replaces them by state (14, 15, 16 or 17, catch rotation,
     * effect state 2, scroll states 1 and 2), then either snaps to them (hold) or moves part of
     * the way. The fraction is min(0.5, blend * dt / 1000): dt 25 gives 0.1 at blend 4 and 0.075
     * at blend 3.
     */
    public static void updateCamera(int dt) {
        float blend = 4.0F;
        boolean hold = false;

        // eye
        float cx = cameraX();
        float cy = cameraY();
        float cz = cameraZ();

        // target
        float tx = scaleX(10) + (paddleCenterX(0) - scaleX(10)) * 0.4F;
        float ty = 0.0F;
        float tz = scaleY(10);

        if (BattleField.hasLoneTarget()) {
            int ballCount = 0;
            for (int i = 0; i < 3; i++) {
                if (BattleField.balls[i][1] != 0) {
                    ballCount++;
                }
            }

            // The zoom toward the active ball applies only while exactly one ball is active.
            if (ballCount == 1) {
                blend = 3.0F;
                tx += (activeBallX() - tx) * cameraBlend(true);
                ty = 0.0F + arcOffset() * cameraBlend(true);
                tz += (activeBallY() - tz) * cameraBlend(true);
            }
        }

        // State 14 lowers and pulls in the eye, lifts the target, and fades fadeAlpha by 2.5 per
        // second, which is 0.0625 per 25 ms tick.
        if (BattleField.state == 14) {
            cx = cameraX();
            cy = cameraYNear();
            cz = cameraZNear();
            ty += BattleField.transitionTimer * scaleY(10) / 1000.0F;
            tz = cameraDriftX();
            BattleField.fadeAlpha = Math.max(BattleField.fadeAlpha - 2.5F * dt / 1000.0F, 0.0F);
        } else if (BattleField.state == 15) {
            cx = cameraX();
            cy = cameraYFar();
            cz = cameraZFollow();
            ty -= BattleField.transitionTimer * scaleY(10) / 1000.0F;
            tz = cameraDriftX();
        } else if (BattleField.state != 16 && BattleField.state != 17) {
            int fx = (int) scaleX(10);
            int fz = (int) scaleY(8);
            // Zooms toward the first active ball. At fadeAlpha 1 the eye sits 30% of the way
            // toward the paddle, at 40% of the cameraY height and 7 cells further in depth than
            // the ball, and the target is the ball.
            if (BattleField.fadeAlpha > 0.01F) {
                int ballIndex;
                // Finds the first active ball, and uses ball 0 if none is active.
                for (ballIndex = 0; ballIndex < 3 && BattleField.balls[ballIndex][1] == 0; ballIndex++) {
                }
                if (ballIndex == 3) {
                    ballIndex = 0;
                }
                float bx = BattleField.balls[ballIndex][4] * 0.277F;
                float bz = BattleField.balls[ballIndex][5] * 0.277F;
                float cvx = bx + (paddleCenterX(0) - bx) * 0.3F;
                float cvy = 0.4F * cameraY();
                float cvz = bz + 7 * BattleField.cellHeight * 0.277F;

                // zoomAmount from 0 to 1 blends the eye and target toward a close view of that
                // ball. Values of 0.01 or less are treated as no zoom.
                cx += (cvx - cx) * BattleField.fadeAlpha;
                cy += (cvy - cy) * BattleField.fadeAlpha;
                cz += (cvz - cz) * BattleField.fadeAlpha;
                tx += (bx - tx) * BattleField.fadeAlpha;
                tz += (bz - tz) * BattleField.fadeAlpha;
            }

            // rotate the eye around the pivot
            if (BattleField.catchTimer > 0) {
                // Maps rotationTime to a fixed-point angle of rotationTime*1024/8000. Example:
                // 4000 ms gives 512. BattleField.sine/cosine results are shifted right by 12, so 4096 stands
                // for 1.0.
                int angle = (BattleField.catchTimer << 9 << 1) / 8000;
                int radiusScale = 256;
                // Type 1 replaces the angle with a small wobble of at most 48 units. It also
                // scales the orbit radius, where radiusScale 256 means unchanged.
                if (BattleField.catchMode == 1) {
                    float ra = angle / 1024.0F;
                    float wave = ra * ra * 2048.0F;
                    angle = BattleField.sine((int) wave) * 48 >> 12;
                    radiusScale = (BattleField.sine((int) wave << 1) << 6 >> 12) + 256;
                }

                // Scales the eye's offset from the pivot (fx, fz) by radiusScale / 256, rotates it
                // with the 4096-scaled sine and cosine, and adds the pivot back, which orbits the
                // eye.
                int drX = (int) (cx - fx) * radiusScale >> 8;
                int drZ = (int) (cz - fz) * radiusScale >> 8;
                float rx = (BattleField.cosine(angle) * drX >> 12) - (BattleField.sine(angle) * drZ >> 12);
                float rz = (BattleField.sine(angle) * drX >> 12) + (BattleField.cosine(angle) * drZ >> 12);
                cx = rx + fx;
                cz = rz + fz;
            }

            // Effect state 2 holds the camera and raises the eye from 500 to its normal height
            // over 1300 ms; at 650 ms it is halfway.
            if (effectState == 2) {
                hold = true;
                cy = 500.0F + (cy - 500.0F) * stateTime / 1300.0F;
            }

            // Scroll states 1 and 2 hold the camera on the trail and catch paths, and the target
            // dips or rises by up to 2000.
            if (BattleField.stateDuration != 0) {
                switch (BattleField.scrollState) {
                    case 1: {
                        hold = true;
                        float cameraDist = (float) (BattleField.stateDuration - BattleField.stateTimer)
                                / BattleField.stateDuration;
                        float newTy = ty - cameraDist * 2000.0F;
                        cx = cameraX();
                        cy = cameraYTrail();
                        cz = cameraZTrail();
                        ty = newTy;
                        break;
                    }
                    case 2: {
                        hold = true;
                        float cameraDist = (float) (BattleField.stateDuration - BattleField.stateTimer)
                                / BattleField.stateDuration;
                        float newTy = ty + cameraDist * 2000.0F;
                        cx = cameraX();
                        cy = cameraYCatch();
                        cz = cameraZCatch();
                        ty = newTy;
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            // States 16 and 17 lift the eye and the target together by transitionTimer *
            // scaleY(20) / 1000.
            cy += BattleField.transitionTimer * scaleY(20) / 1000.0F;
            ty += BattleField.transitionTimer * scaleY(20) / 1000.0F;
        }

        float lerpAmount = Math.min(0.5F, blend * dt / 1000.0F);
        // Hold snaps the eye and target into place and cancels any zoom by zeroing fadeAlpha.
        if (hold) {
            BattleField.fadeAlpha = 0.0F;
            eyeX = cx;
            eyeY = cy;
            eyeZ = cz;
            targetX = tx;
            targetY = ty;
            targetZ = tz;
            return;
        }
        // Otherwise each coordinate moves lerpAmount of the way, so the camera eases in over
        // several ticks.
        eyeX = eyeX * (1.0F - lerpAmount) + cx * lerpAmount;
        eyeY = eyeY * (1.0F - lerpAmount) + cy * lerpAmount;
        eyeZ = eyeZ * (1.0F - lerpAmount) + cz * lerpAmount;
        targetX = targetX * (1.0F - lerpAmount) + tx * lerpAmount;
        targetY = targetY * (1.0F - lerpAmount) + ty * lerpAmount;
        targetZ = targetZ * (1.0F - lerpAmount) + tz * lerpAmount;
    }

    /**
     * 2D background work comes first because Scene3D.beginFrame starts the 3D pass; everything
     * drawn after endFrame lies over the 3D scene.
     */
    public static void render(Graphics g) {
        // The method draws nothing while the game is loading or paused.
        if (!Game.isLoading && !BattleField.paused) {
            screenWidth = Device.screenWidth();
            screenHeight = Device.screenHeight();

            drawGradient(g, currentLevelIndex());

            // expanding rings
            for (int k = 0; k < 15; k++) {
                int ii = k * 10;
                // A ring is drawn after its delay and until its age reaches its life, centred on
                // its ground point (x, 0, z) projected to the screen.
                if (rings[ii + 4] < rings[ii + 5] && rings[ii + 9] >= rings[ii + 8]) {
                    int time = rings[ii + 4];
                    int endTime = rings[ii + 5];
                    int from = rings[ii + 2];
                    int to = rings[ii + 3];
                    tmpF[0] = rings[ii];
                    tmpF[1] = 0.0F;
                    tmpF[2] = rings[ii + 1];
                    tmpF[3] = 1.0F;
                    Scene3D.projectPoint(tmpF);
                    int sx = (int) tmpF[0];
                    int sy = (int) tmpF[1];
                    int strength = rings[ii + 7];
                    int shape = rings[ii + 6];
                    g.setColor(0xffffff);

                    if (shape == 2) {
                        // Shape 2 is a square frame with inner half size 8192 / s and outer half
                        // size 8192 / (s - thickness). At s 100 and thickness 24 these are 81 and
                        // 107, so a ring shrinking from 512 grows on screen.
                        int s = from + (to - from) * time / endTime;
                        int innerW = 8192 / s;
                        int innerH = 8192 / s;
                        int outerW = 8192 / (s - strength);
                        int outerH = 8192 / (s - strength);
                        g.fillRect(sx - outerW, sy - outerH, 2 * Math.abs(outerW), Math.abs(outerH - innerH));
                        g.fillRect(sx - outerW, sy + innerH, 2 * Math.abs(outerW), Math.abs(outerH - innerH));
                        g.fillRect(sx - outerW, sy - innerH, outerW - innerW, innerH << 1);
                        g.fillRect(sx + innerW, sy - innerH, outerW - innerW, innerH << 1);
                    } else if (shape == 1) {
                        // Shape 1 is a square frame of half size s, with the thickness outside it.
                        int s = from + (to - from) * time / endTime;
                        g.fillRect(sx - s - strength, sy - s - strength, s + strength << 1, strength);
                        g.fillRect(sx - s - strength, sy + s, s + strength << 1, strength);
                        g.fillRect(sx - s - strength, sy - s, strength, s << 1);
                        g.fillRect(sx + s, sy - s, strength, s << 1);
                    }
                }
            }

            g.setColor(0xffffff);
            // Only light types 2, 3 and 5 are drawn, each as the light sprite.
            for (int k = 0; k < 15; k++) {
                if (lights[k][10] > 0) {
                    int x = lights[k][12] + (lights[k][0] * screenWidth >> 16);
                    int y = lights[k][13] + (lights[k][1] * screenHeight >> 16);
                    int type = lights[k][11] & 0xff;
                    if (type == 3 || type == 2 || type == 5) {
                        lightSprite.draw(g, x, y);
                    }
                }
            }

            if (effectState != 3) {
                // status text or counter above the field
                tmpF[0] = scaleX(10);
                tmpF[1] = scaleY(-25);
                tmpF[2] = scaleY(1);
                tmpF[3] = 1.0F;
                Scene3D.projectPoint(tmpF);

                // Screen x of the HUD text: the screen centre shifted by an eighth of the width
                // for each scaleX(10) of camera offset from scaleX(10), so the text follows the
                // camera's sideways drift.
                int tx = screenWidth / 2 + (int) (scaleX(10) - cameraX()) * (screenWidth / 8) / (int) scaleX(10);
                int ty = (int) tmpF[1];
                int baseY = ty;
                int level = currentLevelIndex();
                // The text colour is the sky at the text row darkened by 80; during a transition
                // it moves toward the next level's sky at that row.
                int fromColor = gradientColor(level, baseY, -80);
                int toColor;
                if (BattleField.transitionTimer != 0) {
                    int storyIndex = (level + 1) % BattleField.skyGradients.length;
                    int color1 = gradientColor(storyIndex, baseY, 0);
                    int color0R = fromColor >> 16;
                    int color0G = fromColor >> 8 & 0xff;
                    int color0B = fromColor & 0xff;
                    toColor = color0R + ((color1 >> 16) - color0R) * BattleField.transitionTimer / 1000 << 16
                            | color0G + ((color1 >> 8 & 0xff) - color0G) * BattleField.transitionTimer / 1000 << 8
                            | color0B + ((color1 & 0xff) - color0B) * BattleField.transitionTimer / 1000;
                } else {
                    toColor = gradientColor(level, baseY, -80);
                }
                g.setColor(toColor);

                ty++;
                if (statusState != 0) {
                    if (statusState == 3) {
                        String la = statusLabel;
                        int lw = la.length();
                        // Glyph width at scale 200/256, with a gap of a sixth of it; each space
                        // takes half an advance. Example: fw 12 gives a gap of 2, so "GO" is 12 +
                        // 2 + 12 = 26 wide.
                        int fw = fontSprite.frame[2] * 200 / 256;
                        int dxx = fw / 6;
                        int w = lw * fw + (lw - 1) * dxx;

                        for (int i = 0; i < lw; i++) {
                            char c = la.toUpperCase().charAt(i);
                            if (c == ' ') {
                                w -= (dxx + fw) / 2;
                            }
                        }

                        int x = tx - (w >> 1);
                        // Text wider than the screen starts at the left edge instead of off
                        // screen.
                        if (x < 0) {
                            x = 0;
                        }
                        for (int i = 0; i < lw; i++) {
                            char c = la.toUpperCase().charAt(i);
                            if (c != ' ') {
                                // Letters map to frames counted from 'A'; characters outside the
                                // font, such as digits, advance the position but draw nothing.
                                int ic = c - 'A';
                                if (ic >= 0 && ic < fontSprite.frame[4]) {
                                    fontSprite.setFrame(ic);
                                    drawScaledSprite(fontSprite, g, x, ty, 200);
                                }
                                x += dxx + fw;
                            } else {
                                x += (dxx + fw) / 2;
                            }
                        }
                    }
                } else if (BattleField.gameMode == 3) {
                    drawNumberSprite(g, digitSprite, tx, ty, BattleField.timeReserve / 4, 100, false, true);
                } else if (BattleField.bonusCount > 0) {
                    drawNumberSprite(g, digitSprite, tx, ty, BattleField.bonusCount, 100, false, true);
                }
            }

            Scene3D.beginFrame(g);
            applyCamera();

            if (effectState != 3) {
                int screenIndex = BattleField.currentIndex;
                int level = currentLevelIndex();
                // HUD colour: the mid-screen sky brightened by 24 per channel, then mixed halfway
                // to white.
                int color0 = gradientColor(level, screenHeight / 2, 0);
                int lightColor = Math.min(255, (color0 >> 16) + 24) << 16
                        | Math.min(255, (color0 >> 8 & 0xff) + 24) << 8
                        | Math.min(255, (color0 & 0xff) + 24);
                int hudColor = blendColor(lightColor, 0xffffff, 128);

                for (int i = 0; i < digitNodes.length; i++) {
                    digitNodes[i].setColor(hudColor);
                }

                // Modes 1, 2 and 4 show the lap icon and the score near scaleX(5).
                if (BattleField.gameMode == 2 || BattleField.gameMode == 1 || BattleField.gameMode == 4) {
                    lapIconNode.resetTransform();
                    lapIconNode.setColor(hudColor);
                    lapIconNode.translate(scaleX(2), 0.0F, scaleY(16) - scaleY(1) * 0.5F);
                    lapIconNode.render();

                    drawDigits(BattleField.displayScore, scaleX(5), 0.0F, scaleY(15), true);
                }

                // Mode 1, and mode 2 with controlMode 1, show an overheat icon, a shield icon or
                // the distance by controlMode. Otherwise mode 4 shows the distance and mode 2
                // shows bestLevel + 1, a separator and 60.
                if (BattleField.gameMode != 1 && (BattleField.gameMode != 2 || BattleField.controlMode != 1)) {
                    if (BattleField.gameMode == 4) {
                        drawDigits(BattleField.elapsedDistance + BattleField.currentIndex + 1, scaleX(18), 0.0F, scaleY(15), false);
                    } else if (BattleField.gameMode == 2) {
                        drawDigits(BattleField.bestLevel + 1, scaleX(13), 0.0F, scaleY(15), false);
                        separatorNode.resetTransform();
                        separatorNode.translate(scaleX(14), 0.0F, scaleY(15));
                        separatorNode.setColor(hudColor);
                        separatorNode.rotateTurns(-0.05F, 0.0F, 1.0F, 0.0F);
                        separatorNode.render();
                        drawDigits(60, scaleX(18), 0.0F, scaleY(15), false);
                    }
                } else {
                    float vx = scaleX(18);
                    float vz = scaleY(15);
                    if (BattleField.controlMode == 3) {
                        overheatNode.resetTransform();
                        overheatNode.setColor(hudColor);
                        overheatNode.translate(vx, 0.0F, vz + scaleY(1) * 0.5F);
                        overheatNode.render();
                    } else if (BattleField.controlMode == 1) {
                        shieldNode.resetTransform();
                        shieldNode.setColor(hudColor);
                        shieldNode.translate(vx, 0.0F, vz + scaleY(1) * 0.5F);
                        shieldNode.render();
                    } else {
                        drawDigits(BattleField.elapsedDistance + BattleField.currentIndex + 1, scaleX(18), 0.0F, scaleY(15), false);
                    }
                }

                hudBar.resetTransform();
                // Each bar segment mixes toward white by its score timer: 300 ms gives weight 256
                // and 150 ms gives 128.
                hudBar.setColors(blendColor(lightColor, 0xffffff, (scoreTimers[0] << 8) / 300),
                        blendColor(lightColor, 0xffffff, (scoreTimers[1] << 8) / 300),
                        blendColor(lightColor, 0xffffff, (scoreTimers[2] << 8) / 300),
                        blendColor(lightColor, 0xffffff, (scoreTimers[3] << 8) / 300), lightColor);
                // The bar is drawn with false while the flame flight runs.
                hudBar.draw(!finishFlash);

                // The bricks of the current screen are a contiguous range of cellData, starting at
                // cellInfo[screen][7] with cellInfo[screen][1] entries.
                int brickCount = BattleField.cellInfo[screenIndex][1];
                int firstBrick = BattleField.cellInfo[screenIndex][7];
                // Fixed seed, reset each frame, so each brick in the same order gets the same
                // pseudo-random value 0..999 every frame and the stagger stays stable.
                int randomVal = 49344;
                billboardCount = 0;
                for (int p = firstBrick; p < firstBrick + brickCount; p++) {
                    Object[] brick = BattleField.cellData[p];
                    if (BattleField.isVisible(brick)) {
                        float x = ((int[]) brick[0])[1] * 0.277F;
                        float z = ((int[]) brick[0])[2] * 0.277F;
                        float smallNegHeight = -50.0F;
                        float mediumNegHeight = -75.0F;
                        float largeNegHeight = -100.0F;

                        if (BattleField.eventPhase > 0) {
                            // During a flash a wave moves out from cell (10, 8) at 80 units per
                            // cell. Bricks near the wave front rise by up to 20.
                            float fade = 20.0F - Math.abs(BattleField.approxDistance(10 - BattleField.getX(brick), 8 - BattleField.getY(brick))
                                    * 80 - BattleField.eventPhase + 400) / 20.0F;
                            if (fade > 0.0F) {
                                smallNegHeight -= fade;
                                mediumNegHeight -= fade;
                                largeNegHeight -= fade;
                            }
                        }

                        // Staggered motion. In effect state 2 a brick whose value a exceeds
                        // stateTime is raised by 4 * (a - stateTime) and settles at time a; a =
                        // 600 at 100 ms is 2000 higher. In scroll state 4 it is lowered by 10 * (a
                        // - stateTimer) instead.
                        if (effectState == 2 || BattleField.scrollState == 4) {
                            int a = Math.abs(randomVal = randomVal * 71 + 1377) % 1000;
                            if (BattleField.scrollState == 4) {
                                float d = a - BattleField.stateTimer;
                                float r = -d * 10.0F;
                                if (d > 0.0F) {
                                    smallNegHeight -= r;
                                    mediumNegHeight -= r;
                                    largeNegHeight -= r;
                                }
                            } else {
                                float d = a - stateTime;
                                float r = d * 4.0F;
                                if (d > 0.0F) {
                                    smallNegHeight -= r;
                                    mediumNegHeight -= r;
                                    largeNegHeight -= r;
                                }
                            }
                        }

                        int img = BattleField.getFrame(brick);
                        int textureIndex;
                        float offX;
                        float height;
                        float offZ;
                        // Size class sets the atlas row and the centre offset: class 2 uses row 1,
                        // class 3 uses row 0 and the rest use row 2. The offsets are half of the
                        // footprints used in activateBonusFeedback.
                        switch (BattleField.getKind(brick)) {
                            case 2:
                                textureIndex = 1;
                                offX = 100.0F;
                                height = -mediumNegHeight;
                                offZ = 75.0F;
                                break;
                            case 3:
                                textureIndex = 0;
                                offX = 100.0F;
                                height = -largeNegHeight;
                                offZ = 150.0F;
                                break;
                            default:
                                textureIndex = 2;
                                offX = 50.0F;
                                height = -smallNegHeight;
                                offZ = 75.0F;
                                break;
                        }

                        float y = Math.min(15000.0F, height);

                        // Frame 3 bricks use image layer + 4 * level, and under controlMode 1
                        // layer 2 shows image 25. A still brick joins the billboard list; a
                        // flipping brick is drawn now as a box mesh.
                        if (img == 3) {
                            boolean shielded = BattleField.controlMode == 1;
                            int imageIndex = BattleField.getLayer(brick) + (currentLevelIndex() << 2);
                            if (shielded && BattleField.getLayer(brick) == 2) {
                                imageIndex = 25;
                            }

                            if (!((boolean[]) brick[1])[0]) {
                                visibleVertices[billboardCount++] = imageIndex;
                                visibleVertices[billboardCount++] = (int) (x + offX);
                                visibleVertices[billboardCount++] = (int) y;
                                visibleVertices[billboardCount++] = (int) (z + offZ);
                                visibleVertices[billboardCount++] = textureIndex;
                            } else {
                                boxBatches[textureIndex][7].getVertexBuffer().setDefaultColor(0xffffff);
                                boxBatches[textureIndex][7].resetTransform();
                                boxBatches[textureIndex][7].setImage(imageIndex);
                                boxBatches[textureIndex][7].translate(x + offX, y, z + offZ);
                            }

                            // flipping brick
                            if (((boolean[]) brick[1])[0]) {
                                // While fl is negative the box turns by fl / 300 turns about x; dl
                                // 75 gives a quarter turn back. The other face is drawn half a
                                // turn further on. Below hitThreshold the front shows imageIndex
                                // and the back image 18; from hitThreshold on, the two faces swap
                                // and the limits shift by hitThreshold.
                                int dl = BattleField.computeDepth(brick);
                                if (dl < BattleField.hitThreshold) {
                                    float sl = dl - BattleField.hitThreshold - 150;
                                    float fl = dl - 150;
                                    if (fl < 0.0F) {
                                        boxBatches[textureIndex][7].rotateTurns(fl * 0.5F / 150.0F, 1.0F, 0.0F, 0.0F);
                                    }
                                    boxBatches[textureIndex][7].render();
                                    if (fl < 0.0F || sl > 0.0F) {
                                        boxBatches[textureIndex][7].rotateTurns(0.5F, 1.0F, 0.0F, 0.0F);
                                        boxBatches[textureIndex][7].setImage(18);
                                        boxBatches[textureIndex][7].render();
                                    }
                                } else {
                                    boxBatches[textureIndex][7].setImage(18);
                                    float sl = dl - (BattleField.hitThreshold + BattleField.scaleY - 150);
                                    float fl = dl - (BattleField.hitThreshold + 150);
                                    if (fl < 0.0F) {
                                        boxBatches[textureIndex][7].rotateTurns(fl * 0.5F / 150.0F, 1.0F, 0.0F, 0.0F);
                                    }
                                    boxBatches[textureIndex][7].render();
                                    if (fl < 0.0F || sl > 0.0F) {
                                        boxBatches[textureIndex][7].rotateTurns(-0.5F, 1.0F, 0.0F, 0.0F);
                                        boxBatches[textureIndex][7].setImage(imageIndex);
                                        boxBatches[textureIndex][7].render();
                                    }
                                }
                            }
                        } else if (img != 6 && img != 1) {
                            // Frame 2 shows image 18. Frame 4 shows 19, or 20 when defense is 0 or
                            // 2 and above. Frame 5 shows 24, 23 or 22 for defense 0, 1 or 2, 21
                            // above that, and nothing below 0.
                            if (img == 4 || img == 5 || img == 2) {
                                int state = BattleField.getDefense(brick);
                                int imageIndex = -1;
                                switch (img) {
                                    case 2:
                                        imageIndex = 18;
                                        break;
                                    case 4:
                                        imageIndex = 19;
                                        if (state > -1 && state != 1) {
                                            imageIndex = 20;
                                        }
                                        break;
                                    case 5:
                                        if (state > -1) {
                                            imageIndex = 21;
                                            if (state == 2) {
                                                imageIndex = 22;
                                            }
                                            if (state == 1) {
                                                imageIndex = 23;
                                            }
                                            if (state == 0) {
                                                imageIndex = 24;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                if (imageIndex >= 0) {
                                    visibleVertices[billboardCount++] = imageIndex;
                                    visibleVertices[billboardCount++] = (int) (x + offX);
                                    visibleVertices[billboardCount++] = (int) y;
                                    visibleVertices[billboardCount++] = (int) (z + offZ);
                                    visibleVertices[billboardCount++] = textureIndex;
                                }
                            }
                        } else {
                            // Frames 1 and 6 use atlas images 16 and 17 plus an animated part. bob
                            // runs between a quarter and three quarters of the brick's range, 25
                            // to 75 for range 100.
                            int frame = img == 1 ? 16 : 17;
                            visibleVertices[billboardCount++] = frame;
                            visibleVertices[billboardCount++] = (int) (x + offX);
                            visibleVertices[billboardCount++] = (int) y;
                            visibleVertices[billboardCount++] = (int) (z + offZ);
                            visibleVertices[billboardCount++] = textureIndex;

                            if (img == 1) {
                                float bob = ((BattleField.sine(elapsedTime >> 2) * (int) getRange(brick) >> 12) * 0.5F
                                        + getRange(brick)) * 0.5F;
                                // The flame positions are saved for the flight that render draws
                                // later in this frame.
                                flareX = (int) (x + 100.0F);
                                flareY1 = (int) (getRange(brick) * 2.0F + bob);
                                flareZ = (int) (z + 150.0F);
                                flareY2 = (int) (getRange(brick) * 2.0F - bob);

                                flameNode.resetTransform();
                                flameNode.translate(flareX, flareY1, flareZ);
                                flameNode.rotateTurns(0.25F, 1.0F, 0.0F, 0.0F);
                                flameNode.scale(0.5F, 0.5F, 0.5F);
                                // flameNode normally draws without a depth test; depth testing is
                                // turned on for these two flames and turned off afterwards.
                                flameNode.applyDepthAppearance();
                                flameNode.render();

                                // The lower flame is drawn only on screens other than 0.
                                if (BattleField.currentIndex != 0) {
                                    flameNode.resetTransform();
                                    flameNode.translate(flareX, flareY2, flareZ);
                                    flameNode.rotateTurns(0.75F, 1.0F, 0.0F, 0.0F);
                                    flameNode.scale(0.5F, 0.5F, 0.5F);
                                    flameNode.render();
                                }
                                flameNode.applyNoDepthAppearance();
                            } else if (img == 6) {
                                float bob = ((BattleField.sine(elapsedTime >> 2) * (int) getRange(brick) >> 12) * 0.5F
                                        + getRange(brick)) * 0.5F;
                                spinnerNode.resetTransform();
                                spinnerNode.translate(x + 100.0F, getRange(brick) + bob, z + 150.0F);
                                // One spin every 1500 ms.
                                spinnerNode.rotateTurns(elapsedTime / 1500.0F, 0.0F, 1.0F, 0.0F);
                                spinnerNode.render();
                            }
                        }
                    }
                }

                // at most 50 billboards per batch
                billboardBatch.count = 0;
                int count = 0;
                // Each billboard takes a 14-slot block at count * 14 in the batch; entries past 50
                // are dropped.
                for (int j = 0; j < billboardCount; j += 5) {
                    if (count < 50) {
                        billboardBatch.addSprite((short) visibleVertices[j + 1], (short) visibleVertices[j + 2],
                                (short) visibleVertices[j + 3], (short) visibleVertices[j + 4],
                                (short) visibleVertices[j], count * 14);
                        count++;
                    }
                }

                if (count > 0) {
                    billboardBatch.count = count;
                    billboardBatch.update();
                    billboardBatch.setAppearance(atlasAps[0]);
                    billboardBatch.render();
                }

                // The flames fly from the saved flare position to the HUD as feedbackTimer falls.
                // t2 = (feedbackTimer / 1500)^2 is 1 at the brick and 0 at the HUD, where the
                // flames reach full scale; at 750 ms, t2 is 0.25 and the scale is 0.875.
                if (finishFlash) {
                    float bob = BattleField.sine(elapsedTime >> 2) * (int) scaleY(1) >> 12 >> 1;
                    float t = feedbackTimer / 1500.0F;
                    float t2 = t * t;
                    float tt = 1.0F - t2;
                    float vxs = scaleX(10) + (flareX - scaleX(10)) * t2;

                    // The upper flame heads for depth scaleY(18), and only on screens other than
                    // 0; the lower one heads for scaleY(-1).
                    if (BattleField.currentIndex != 0) {
                        float vzsA = scaleY(18) + bob;
                        float vysA = flareY2 * t2;
                        float vzs = vzsA + (flareZ - vzsA) * t2;
                        flameNode.resetTransform();
                        flameNode.translate(vxs, vysA, vzs);
                        flameNode.rotateTurns(0.5F + t2 * 0.25F, 1.0F, 0.0F, 0.0F);
                        flameNode.scale(0.5F + tt * 0.5F, 0.5F + tt * 0.5F, 0.5F + tt * 0.5F);
                        flameNode.render();
                    }

                    float vzsB = scaleY(-1) - bob;
                    float vysB = flareY1 * t2;
                    float vzsX = vzsB + (flareZ - vzsB) * t2;
                    flameNode.resetTransform();
                    flameNode.translate(vxs, vysB, vzsX);
                    flameNode.rotateTurns(t2 * 0.25F, 1.0F, 0.0F, 0.0F);
                    flameNode.scale(0.5F + tt * 0.5F, 0.5F + tt * 0.5F, 0.5F + tt * 0.5F);
                    flameNode.render();
                }
            }

            // bursts of destroyed bricks
            for (int i = 0; i < 30; i++) {
                int ii = i * 10;
                if (burstData[ii] == 1) {
                    // The low half of entry 8 picks the spark mesh: row 1 for class 2, row 0 for
                    // class 3 and row 2 otherwise.
                    int size = burstData[ii + 8] & 0xffff;
                    MeshNode spark = boxBatches[2][7];
                    switch (size) {
                        case 2:
                            spark = boxBatches[1][7];
                            break;
                        case 3:
                            spark = boxBatches[0][7];
                            break;
                        default:
                            break;
                    }

                    // Visible only for the first 150 ms after the delay. The grey falls from 255
                    // by age * 255 / 600, giving 192 at 150 ms. Colour and appearance are set back
                    // afterwards, because the mesh is shared with flipping bricks.
                    if (burstData[ii + 6] >= burstData[ii + 5] && burstData[ii + 4] < 150) {
                        trans.setIdentity();
                        trans.postTranslate(burstData[ii + 1], burstData[ii + 2], burstData[ii + 3]);
                        int gray = 255 - burstData[ii + 4] * 255 / 600;
                        spark.setColor(gray << 16 | gray << 8 | gray);
                        spark.resetTransform();
                        spark.translate(burstData[ii + 1], burstData[ii + 2], burstData[ii + 3]);
                        spark.setAppearance(additiveAp);
                        spark.render();
                        spark.setColor(0xffffff);
                        spark.setAppearance(atlasAps[0]);
                    }
                }
            }

            // Markers show under held balls while power-up 12 is stored and selected, or while
            // rampState is non-zero; each marker turns once per second.
            if (BattleField.storedPowerUps[12] && BattleField.storedPowerUpAt(BattleField.selectedPowerUp) == 12 || BattleField.rampState != 0) {
                for (int i = 0; i < 3; i++) {
                    if (BattleField.balls[i][1] != 0 && BattleField.ballHeld[i]) {
                        markerNode.resetTransform();
                        float vx = BattleField.heldBallX(i) * 0.277F;
                        float vz = BattleField.heldBallY(i) * 0.277F;
                        markerNode.translate(vx, 0.0F, vz);
                        float op = elapsedTime % 1000;
                        markerNode.rotateTurns(op / 1000.0F, -1.0F, 0.0F, 0.0F);
                        markerNode.render();
                    }
                }
            }

            // Beam arrow from the paddle centre at depth pz, stretched to pd. Its width pulses by
            // up to a third over each 2048 ms; arrowLength exposes the pulsing width in raw units.
            if (BattleField.beamState[0][0] == 1) {
                int px = (int) paddleCenterX(0);
                int pz = (int) (BattleField.beamState[0][2] * 0.277F);
                int pd = (int) (BattleField.beamState[0][3] * 0.277F);
                float arrowScale = 1.0F + (BattleField.sine(elapsedTime >> 2) * 100 >> 12) / 300.0F;
                arrowLength = arrowScale * BattleField.cellSize;

                arrowNode.resetTransform();
                arrowNode.billboard = false;
                arrowNode.translate(px, 0.0F, pz);
                arrowNode.scale(arrowScale, 0.0F, (pz - pd) / scaleY(1));
                arrowNode.setColor(0xffffff);
                arrowNode.render();
            }

            // A single drop slot. While power-up 11 is stored and selected and no drop is active,
            // a thin aim line blinks its red channel around 196 with a 1500 ms period.
            for (int i = 0; i < 1; i++) {
                boolean active = BattleField.dropState[0][0] == 1;
                int phase = BattleField.dropState[0][6];

                if (!active && BattleField.storedPowerUps[11] && BattleField.storedPowerUpAt(BattleField.selectedPowerUp) == 11) {
                    int px = (int) paddleCenterX(0);
                    int pz = (int) (BattleField.dropState[0][2] * 0.277F);
                    int pd = (int) (BattleField.dropState[0][3] * 0.277F);
                    int red = (BattleField.sine((elapsedTime << 9) / 1500) * 63 >> 12) + 196;
                    blinkArrowNode.setColor(red << 16);
                    blinkArrowNode.resetTransform();
                    blinkArrowNode.translate(px, 0.0F, pz);
                    blinkArrowNode.billboard = false;
                    blinkArrowNode.scale(0.2F, 0.0F, (pz - pd) / scaleY(1));
                    blinkArrowNode.render();
                }

                // An active drop in phase 1 shows an arrow scaleY(15) beyond the drop point, with
                // the brake mesh at the point itself.
                if (active && phase == 1) {
                    int cx = (int) (BattleField.dropState[0][1] * 0.277F);
                    int cz = (int) (BattleField.dropState[0][2] * 0.277F);
                    float arrowScale = 0.3F + (BattleField.sine(elapsedTime) * 100 >> 12) / 900.0F;
                    trans.postScale(arrowScale, 0.0F, 15.0F);

                    arrowNode.resetTransform();
                    arrowNode.setColor(0xffffff);
                    arrowNode.translate(cx, 0.0F, cz + scaleY(15));
                    arrowNode.scale(arrowScale, 0.0F, 15.0F);
                    arrowNode.render();

                    brakeNode.resetTransform();
                    brakeNode.translate(cx, 0.0F, cz);
                    brakeNode.render();
                }
            }

            for (int i = 0; i < 1; i++) {
                // The cannon mesh swings gently with a 2000 ms period; ten dots join the paddle
                // centre (j = 0) to 90% of the way to the cannon.
                if (BattleField.cannonState[0][0] == 1) {
                    float objX = BattleField.cannonState[0][1] * 0.277F;
                    float objZ = BattleField.cannonState[0][3] * 0.277F;
                    float fx = (BattleField.paddles[0][4] + BattleField.paddles[0][14] / 2) * 0.277F;
                    float fz = BattleField.paddles[0][5] * 0.277F;
                    int swing = BattleField.sine((elapsedTime << 9) / 2000) * 30 >> 12;
                    ovalNode.resetTransform();
                    ovalNode.translate(objX, 0.0F, objZ);
                    ovalNode.rotateTurns(swing / 4000.0F, 0.2F, 1.0F, 0.2F);
                    ovalNode.render();

                    for (int j = 0; j < 10; j++) {
                        float vx = objX * j / 10.0F + fx * (10 - j) / 10.0F;
                        float vz = objZ * j / 10.0F + fz * (10 - j) / 10.0F;
                        ovalTrailNode.resetTransform();
                        ovalTrailNode.translate(vx, 0.0F, vz);
                        ovalTrailNode.render();
                    }
                }
            }

            // Two gun icons appear at the paddle's ends once gunCharge passes 200. Their scale is
            // 1.4 * sin(3π/4 * p), with p rising from 0 to 1 over the next 700; it peaks at 1.4
            // near p = 2/3 and ends near 0.99.
            for (int i = 0; i < 2; i++) {
                if (BattleField.gunCharge > 200) {
                    int posX = BattleField.paddles[0][4] + (i == 1 ? BattleField.paddles[0][14] : 0);
                    int posY = BattleField.paddles[0][5];
                    // gunAngle 128 gives no turn, and each 512 units away from it is one full
                    // turn.
                    float x = (BattleField.gunAngle(i) - 128) / 512.0F;
                    float s = 1.4F * (float) Math.sin(2.356194490192345
                            * Math.min(1000, 1000 * (BattleField.gunCharge - 200) / 700) / 1000.0);
                    iconNode.resetTransform();
                    iconNode.translate(posX * 0.277F, 100.0F, posY * 0.277F + 20.0F);
                    iconNode.rotateTurns(x, 0.0F, 1.0F, 0.0F);
                    iconNode.scale(s, s, s);
                    iconNode.render();
                }
            }

            // Shots are drawn depth-tested at a fifth scale; the arrow returns to no-depth drawing
            // afterwards.
            arrowNode.applyDepthAppearance();
            for (int i = 0; i < BattleField.shots.length; i++) {
                if (BattleField.shots[i][3] == 1) {
                    float objX = BattleField.shots[i][0] * 0.277F;
                    float objZ = BattleField.shots[i][1] * 0.277F;
                    arrowNode.resetTransform();
                    arrowNode.translate(objX, 0.0F, objZ);
                    arrowNode.scale(0.2F, 0.2F, 0.2F);
                    arrowNode.render();
                }
            }
            arrowNode.applyNoDepthAppearance();

            // For each active ball the base height is the blocked-time arc. In states 14 and 15
            // and in scroll states 1 and 2, the ball is pulled along the matching camera path, so
            // it travels with the camera.
            for (int ballIndex = 0; ballIndex < 3; ballIndex++) {
                int[] ball = BattleField.balls[ballIndex];
                if (ball[1] != 0) {
                    float v = BattleField.blockedTimer / 1000.0F;
                    float cx = ball[4] * 0.277F;
                    float cy = (-v * v + v) * 2000.0F;
                    float cz = ball[5] * 0.277F;

                    if (BattleField.state == 14) {
                        float tmpCy = BattleField.transitionTimer / 1000.0F;
                        // Eased by the square of transition progress: at transitionTimer 500 the
                        // ball is a quarter of the way there.
                        float multDy = tmpCy * tmpCy;
                        cx += (cameraX() - cx) * multDy;
                        cy += (1500.0F + cameraYNear() - cy) * BattleField.transitionTimer / 1000.0F;
                        cz += (-(3 * 0.277F) + cameraZNear() - cz) * multDy;
                    } else if (BattleField.state == 15) {
                        float tmpCy = BattleField.transitionTimer / 1000.0F;
                        float multDy = tmpCy * tmpCy;
                        cx += (cameraX() - cx) * multDy;
                        cy += (-500.0F + cameraYFar() - cy) * BattleField.transitionTimer / 1000.0F;
                        cz += (-(3 * 0.277F) + cameraZFollow() - cz) * multDy;
                    } else if (BattleField.stateDuration != 0) {
                        if (BattleField.scrollState == 1) {
                            int range = BattleField.stateDuration - BattleField.stateTimer;
                            cx += (cameraX() - cx) * range / BattleField.stateDuration;
                            cy += (500.0F + cameraYTrail() - cy) * range / BattleField.stateDuration;
                            cz += (-0.277F + cameraZTrail() - cz) * range / BattleField.stateDuration;
                        } else if (BattleField.scrollState == 2) {
                            int range = BattleField.stateDuration - BattleField.stateTimer;
                            cx += (cameraX() - cx) * range / BattleField.stateDuration;
                            cy += (700.0F + cameraYCatch() - cy) * range / BattleField.stateDuration;
                            cz += (-0.277F + cameraZCatch() - cz) * range / BattleField.stateDuration;
                        }
                    }

                    // Saved for the ball lights in updateEffectsTimer.
                    ballVisPos[ballIndex][0] = (int) cx;
                    ballVisPos[ballIndex][1] = (int) cy;
                    ballVisPos[ballIndex][2] = (int) cz;

                    if (isRacing()) {
                        ballNode.resetTransform();
                        ballNode.translate(cx, cy + 54, cz);
                        int wheelFrame;
                        // Ping-pongs the frames over each second: 0..499 ms give frames 0 to 3 and
                        // 500..999 give 3 to 0; for example, 600 ms gives frame 3.
                        if ((wheelFrame = elapsedTime % 1000 / 125) > 3) {
                            wheelFrame = 7 - wheelFrame;
                        }
                        ballNode.setTexture(phWheelTextures[wheelFrame]);
                        ballNode.spinAngle = 0.0F;
                        // The scale pulses between 1.0 and 1.5, from 256 + 64 ± 64 over 256; a
                        // running sizeTimer doubles it.
                        int pulse = (BattleField.sine(elapsedTime) << 6 >> 12) + 256 + 64;
                        float scale = pulse / 256.0F;
                        if (BattleField.sizeTimer > 0) {
                            scale *= 2.0F;
                        }
                        ballNode.scale(scale, scale, scale);
                        ballNode.billboard = true;
                        ballNode.render();
                    } else {
                        float scale = 1.0F;
                        if (BattleField.sizeTimer > 0) {
                            scale = 2.0F;
                        }
                        // The spin follows the ball's position, up to ±32, from the sine of half
                        // of cx + cz.
                        float spin = BattleField.sine((int) (cx + cz) >> 1) << 5 >> 12;
                        ballNode.resetTransform();
                        ballNode.translate(cx, cy + 54, cz);
                        ballNode.setTexture(ballTextures[currentLevelIndex()]);
                        ballNode.spinAngle = spin;
                        ballNode.billboard = true;
                        ballNode.scale(scale, scale, scale);
                        ballNode.render();

                        // The lamp leans up to ±45 as the ball moves off the field centre.
                        float tilt = (scaleX(10) - cx) * -45.0F / scaleX(10);
                        lampNode.resetTransform();
                        lampNode.translate(cx, cy + 54, cz);
                        lampNode.billboard = true;
                        lampNode.spinAngle = tilt;
                        lampNode.render();
                    }
                }
            }

            // For each active paddle, entry 14 is its width, scaled so that 1380 raw units is the
            // mesh's own width; paddle 1 sits 50 further in depth and turned half round.
            for (int paddleIndex = 0; paddleIndex < 2; paddleIndex++) {
                int[] paddle = BattleField.paddles[paddleIndex];
                if (paddle[1] != 0) {
                    int ah = paddle[14];
                    float cx = paddleCenterX(paddleIndex);
                    float paddleY = 0.0F;
                    float cz = paddle[5] * 0.277F;
                    float facing = 0.0F;

                    // Effect state 3 flies the paddle to the camera and rolls it one full turn
                    // about a tilted axis over 1000 ms.
                    if (effectState == 3) {
                        cx += (cameraX() - cx) * stateTime / 1000.0F;
                        paddleY = 0.0F + (cameraY() + scaleY(5)) * stateTime / 1000.0F;
                        cz += (cameraZ() - cz - scaleY(4)) * stateTime / 1000.0F;
                        facing = 360 * stateTime / 1000;
                    }

                    if (BattleField.stateDuration != 0 && BattleField.scrollState == 1) {
                        int range = BattleField.stateDuration - BattleField.stateTimer;
                        cx += (cameraX() - cx) * range / BattleField.stateDuration;
                        paddleY += (500.0F + cameraYTrail() - paddleY) * range / BattleField.stateDuration;
                        cz += (-0.277F + cameraZTrail() - cz) * range / BattleField.stateDuration;
                    }

                    // The collision bump lifts paddle 0 and lowers paddle 1.
                    int fh = collRotPos[paddleIndex] * (paddleIndex == 0 ? 1 : -1);
                    paddleNode.resetTransform();
                    paddleNode.translate(cx, paddleY + fh, cz);
                    paddleNode.rotateTurns(facing / 360.0F, 1.0F, 0.1F, 0.5F);
                    paddleNode.scale(ah / 1380.0F, 1.0F, 1.0F);
                    if (paddleIndex > 0) {
                        paddleNode.translate(0.0F, 0.0F, 50.0F);
                        paddleNode.rotateTurns(0.5F, 0.0F, 1.0F, 0.0F);
                    }
                    paddleNode.render();

                    if (paddleIndex == 0 && BattleField.gunCharge > 0) {
                        // The glow's depth grows with gunCharge and is full at 250: the sine of up
                        // to 128, a quarter turn, divided by 4096.
                        float s = BattleField.sine(Math.min(128, 128 * BattleField.gunCharge / 250)) / 4096.0F;
                        iconGlowNode.resetTransform();
                        iconGlowNode.translate(cx, paddleY + fh + 60.0F, cz + 100.0F);
                        iconGlowNode.scale(ah / 1380.0F, 1.0F, s);
                        iconGlowNode.translate(0.0F, 0.0F, -30.0F);
                        iconGlowNode.render();
                    }
                }
            }

            // Clears only depth, then draws two sun meshes above the field, turning once every 4 s
            // and once every 2 s.
            if (celebrationVisible) {
                Scene3D.getGraphics3D().clear(darkBackground);

                bgNode.setTexture(sunTex);
                bgNode.resetTransform();
                bgNode.translate(scaleX(10), scaleY(-3), scaleY(11));
                bgNode.rotateTurns(0.9F, 1.0F, 0.0F, 0.0F);
                bgNode.rotateTurns(elapsedTime / 4000.0F, 0.0F, 1.0F, 0.0F);
                bgNode.scale(0.8F, 0.8F, 0.8F);
                bgNode.render();

                skyNode.setTexture(sunTex);
                skyNode.resetTransform();
                skyNode.translate(scaleX(10), scaleY(-3), scaleY(11));
                skyNode.rotateTurns(0.3F, 1.0F, 0.0F, 0.0F);
                skyNode.rotateTurns(elapsedTime / 2000.0F, 0.0F, 1.0F, 0.0F);
                skyNode.scale(0.7F, 0.7F, 0.7F);
                skyNode.render();
            }

            // The ring under the first active ball grows with eventPhase: per = eventPhase * 4 *
            // 300 / 1600, so eventPhase 800 gives per 600 and a scale of about 4.79.
            if (BattleField.eventPhase > 0) {
                int per = (BattleField.eventPhase << 2) * 300 / 1600;
                int ballIndex = BattleField.firstActiveBall();
                float vx = BattleField.balls[ballIndex][4] * 0.277F;
                float vz = BattleField.balls[ballIndex][5] * 0.277F;

                boostBarNode.billboard = false;
                boostBarNode.resetTransform();
                boostBarNode.translate(vx, 0.0F, vz);
                boostBarNode.scale(0.1F + per * 0.0078125F, 1.0F, 0.1F + per * 0.0078125F);
                boostBarNode.render();
            }

            // Ends the 3D pass; everything after this is 2D over the scene.
            Scene3D.endFrame(g);

            // Capsule markers: each active capsule is projected from the ground plane and drawn
            // only within 50 pixels of the screen, as a badge, a group frame chosen by type and
            // the type's icon, raised 11 pixels.
            for (int i = 0; i < BattleField.capsuleSlots; i++) {
                if (enemyMarkersVisible) {
                    int[] capsule = BattleField.capsules[i];
                    if (capsule[1] != 0) {
                        tmpF[0] = capsule[4] * 0.277F;
                        tmpF[1] = 0.0F;
                        tmpF[2] = capsule[5] * 0.277F;
                        tmpF[3] = 1.0F;
                        Scene3D.projectPoint(tmpF);

                        int ix = (int) tmpF[0];
                        int iy = (int) tmpF[1];

                        if (ix >= -50 && ix <= screenWidth + 50 && iy >= -50 && iy <= screenHeight + 50) {
                            iy -= 11;
                            int type = capsule[2];
                            badgeBackSprite.draw(g, ix, iy);

                            switch (type) {
                                case 0:
                                case 1:
                                case 14:
                                case 21:
                                    groupSpriteA.draw(g, ix, iy);
                                    break;
                                case 18:
                                case 20:
                                case 24:
                                case 25:
                                    groupSpriteB.draw(g, ix, iy);
                                    break;
                                default:
                                    groupSpriteDefault.draw(g, ix, iy);
                                    break;
                            }

                            // type also indexes iconSprites, so it must name a loaded icon.
                            iconSprites[type].draw(g, ix, iy);
                        }
                    }
                }
            }

            // end of level score
            if (effectState == 4) {
                g.setColor(0xffffff);
                // The bonus number grows from scale 0 to 1500 over the first 2500 ms of the 3000
                // ms state. gameMode 2 shows 1000; modes 1 and 4 show 5000, 7500 or 10000 for
                // screen type 0, 3 or any other; other modes show 5000, and mode 3 draws nothing.
                int scale = 1500 * stateTime / 2500;
                if (stateTime <= 2500) {
                    int bonus = 5000;
                    int screenType = BattleField.cellInfo[BattleField.currentIndex][0];
                    if (BattleField.gameMode != 2) {
                        if (BattleField.gameMode == 1 || BattleField.gameMode == 4) {
                            if (screenType == 0) {
                                bonus = 5000;
                            } else if (screenType == 3) {
                                bonus = 7500;
                            } else {
                                bonus = 10000;
                            }
                        }
                    } else {
                        bonus = 1000;
                    }

                    if (BattleField.gameMode != 3) {
                        drawNumberSprite(g, digitSprite, screenWidth >> 1, screenHeight >> 1, bonus, scale, false, true);
                    }
                }
            }

            // score popups
            for (int i = 0; i < 5; i++) {
                int ii = i << 2;
                if (popups[ii + 2] > 0) {
                    // The popup's scale grows from 0 to 1000 as its timer falls from 500; at 250
                    // it is 500.
                    int scale = 1000 - 1000 * popups[ii + 2] / 500;
                    g.setColor(0xffffff);
                    float[] pos = new float[]{popups[ii], 0.0F, popups[ii + 1], 1.0F};
                    Scene3D.projectPoint(pos);
                    drawNumberSprite(g, timerSprite, (int) pos[0], (int) pos[1], popups[ii + 3], scale, true, false);
                }
            }

            // powerup icons
            if (!Game.menuVisible) {
                int lw = iconSprites[6].frame[2] - 1;
                short lh = iconSprites[6].frame[3];
                int space = lh * 3 / 2;
                int sy = 2;
                for (int i = 0; i < 27; i++) {
                    if (BattleField.isEffectActive(i)) {
                        label(2, sy, lw, lh, i, 0, g);
                        sy += space + 2;
                    }
                }

                // Selector: stored power-ups sit on an ellipse above the bottom centre, with a
                // horizontal radius of four label widths and a vertical radius of half a label
                // width.
                short padBottom = iconSprites[6].frame[3];
                int py = screenHeight - padBottom - (screenHeight >> 5);
                int startX = Device.screenWidth() / 2;
                int maxh = lw << 2;
                int maxv = lw << 1;
                int count = BattleField.countStoredPowerUps();
                int[] angles = compassAngles[count];
                int px = 0;
                for (int i = 0; i < count; i++) {
                    // Slots are listed starting at selectedPowerUp, so the selected one takes
                    // angle 0 at the top.
                    int slot = (i + BattleField.selectedPowerUp) % count;
                    int powerup = BattleField.storedPowerUpAt(slot);
                    if (count > 0) {
                        // scrollOffset slides each slot toward its neighbour's angle, a full step
                        // at ±500. For example, with four slots at offset 250, slot 0 moves by 45
                        // degrees, which is 64 of 512 units.
                        if (BattleField.scrollOffset >= 0) {
                            int a0 = angles[i];
                            int a1 = i == count - 1 ? 360 : angles[i + 1];
                            px = (BattleField.scrollOffset * (a1 - a0) / 500 << 9) / 360;
                        } else {
                            int a0 = angles[i];
                            int a1 = i == 0 ? angles[count - 1] - 360 : angles[i - 1];
                            px = (BattleField.scrollOffset * (a0 - a1) / 500 << 9) / 360;
                        }
                    }

                    int offsetX = BattleField.sine((angles[i] << 9) / 360 + px) * maxh >> 12;
                    int offsetY = -BattleField.cosine((angles[i] << 9) / 360 + px) * maxv >> 2 >> 12;

                    if (BattleField.storedPowerUps[powerup] && isStorable(powerup)) {
                        // The top slot gets a coloured background and the others black; power-ups
                        // that are not stored or not storable leave a gap.
                        label(startX + offsetX - lw / 2, py + offsetY - lh / 2, lw, lh, powerup, i == 0 ? 104448 : 0, g);
                    }
                }
            }

            if (panelVisible) {
                // The scale grows from 128 to 768 over panelDuration; glyphs counts the digits
                // plus one for the sign frame, 10 for positive and 11 for negative.
                int scale = 128 + 640 * panelTime / panelDuration;
                int value = panelValue;
                if (value != 0) {
                    short charW = digitSprite.frame[2];
                    short charH = digitSprite.frame[3];
                    int fw = charW * scale >> 8;
                    int fh = charH * scale >> 8;
                    int glyphs = 0;
                    int rest = value;
                    while (rest != 0) {
                        rest /= 10;
                        glyphs++;
                    }
                    glyphs++;
                    int width = glyphs * fw + (glyphs - 1);
                    int sign = value > 0 ? 10 : 11;
                    int magnitude = Math.abs(value);
                    // Putting the right edge at (screenWidth + width) / 2 centres the number, and
                    // y moves up by half the growth so the number grows about the centre. Digits
                    // are drawn right to left, and the sign ends up leftmost.
                    int x = screenWidth + width >> 1;
                    int y = (screenHeight >> 1) - (fh - charH >> 1);

                    g.setColor(0xffffff);
                    while (magnitude != 0) {
                        int d = magnitude % 10;
                        magnitude /= 10;
                        digitSprite.setFrame(d);
                        drawScaledSprite(digitSprite, g, x, y, scale);
                        x -= fw + 1;
                    }

                    digitSprite.setFrame(sign);
                    drawScaledSprite(digitSprite, g, x, y, scale);
                }
            }

            // Fade overlay: over 900 ms in effect state 3, otherwise while eventPhase is below
            // 800; it is strongest at progress 0.
            if (effectState == 3) {
                drawFadeOverlay(g, stateTime, 900);
            } else if (BattleField.eventPhase > 0) {
                drawFadeOverlay(g, BattleField.eventPhase, 800);
            }

            g.setColor(0);

            // countdown
            if (BattleField.rampTimer > 0) {
                int seconds = 1 + BattleField.rampTimer / 1000;
                int millis = BattleField.rampTimer % 1000;
                digitSprite.setFrame(seconds);
                int x = screenWidth >> 1;
                int y = screenHeight / 3;

                g.setColor(0x333333);
                drawNumberSprite(g, digitSprite, x, y, seconds, millis + 256 + 70, false, true);

                g.setColor(0xffffff);
                drawNumberSprite(g, digitSprite, x, y, seconds, millis + 256, false, true);
            }

            // Menu backdrop: a gradient body between two 16-pixel bars, then the panel frame, then
            // the menu's own painting on top.
            if (Game.menuVisible) {
                int w = Game.menu.width;
                int h = Game.menu.height;
                int x = Game.menuX;
                int y = Game.menuY;

                GameScreen.fillGradient(g, x + 4, y + 4 + 16, w - 8, h - 8 - 32, 44799, 55551, 1);
                g.setColor(44799);
                g.fillRect(x + 4, y + 4, w - 8, 16);
                g.setColor(55551);
                g.fillRect(x + 4, y + h - 4 - 16, w - 8, 16);

                drawPanel(g, panelSprite, x, y, w, h);

                Game.menu.paint(g, Game.menuX, Game.menuY);
            }
            return;
        }
    }

    // nine-slice panel: corners, tiled top/bottom edges and tiled side edges
    private static void drawPanel(Graphics g, Sprite sprite, int x, int y, int w, int h) {
        // The clips use BattleField's screen size, and the clip is reset to the full screen at the
        // end.
        int clipWidth = BattleField.screenWidth;
        int clipHeight = BattleField.screenHeight;

        g.setClip(0, 0, clipWidth, clipHeight);

        // Animations: 3 top-left, 2 top-right, 5 top edge, 1 bottom-left, 0 bottom-right, 4 bottom
        // edge, 6 left edge and 7 right edge. Each frame holds anchor x and y, width and height.
        sprite.setAnimation(3, 1, false);
        int innerH = h - sprite.frame[3];
        sprite.draw(g, x + sprite.frame[0], y + sprite.frame[1]);

        int tox = x + sprite.frame[2];
        int toy = y + sprite.frame[3];

        sprite.setAnimation(2, 1, false);
        short x0 = sprite.frame[0];
        short y0 = sprite.frame[1];
        sprite.draw(g, x + x0 + w - sprite.frame[2], y + y0);

        // The top edge is w less both corner widths, e.g. 100 - 8 - 8 = 84; the clip keeps the
        // last tile from covering the right corner.
        int topW = w - sprite.frame[2];
        sprite.setAnimation(3, 1, false);
        topW -= sprite.frame[2];
        g.setClip(tox, 0, topW, clipHeight);
        sprite.setAnimation(5, 1, false);
        short xx = sprite.frame[0];
        short yy = sprite.frame[1];
        short fw = sprite.frame[2];
        for (int i = 0; i <= topW; i += fw) {
            sprite.draw(g, tox + xx + i, y + yy);
        }

        g.setClip(0, 0, clipWidth, clipHeight);

        sprite.setAnimation(1, 1, false);
        sprite.draw(g, x + sprite.frame[0], y + sprite.frame[1] + h - sprite.frame[3]);

        sprite.setAnimation(0, 1, false);
        short x1 = sprite.frame[0];
        short y1 = sprite.frame[1];
        int sideH = innerH - sprite.frame[3];
        sprite.draw(g, x + x1 + w - sprite.frame[2], y + y1 + h - sprite.frame[3]);

        int bottomW = w - sprite.frame[2];
        sprite.setAnimation(1, 1, false);
        bottomW -= sprite.frame[2];
        g.setClip(tox, 0, bottomW, clipHeight);
        sprite.setAnimation(4, 1, false);
        short bx = sprite.frame[0];
        short by = sprite.frame[1];
        short bw = sprite.frame[2];
        for (int i = 0; i <= bottomW; i += bw) {
            sprite.draw(g, tox + bx + i, y + by + h - sprite.frame[3]);
        }

        // The side edges are clipped to the rows between the top corners and the bottom corners.
        g.setClip(0, toy, clipWidth, sideH);
        sprite.setAnimation(6, 1, false);
        short lx = sprite.frame[0];
        short ly = sprite.frame[1];
        short lh = sprite.frame[3];
        for (int i = 0; i <= sideH; i += lh) {
            sprite.draw(g, x + lx, toy + ly + i);
        }

        sprite.setAnimation(7, 1, false);
        short rx = sprite.frame[0];
        short ry = sprite.frame[1];
        short rh = sprite.frame[3];
        for (int i = 0; i <= sideH; i += rh) {
            sprite.draw(g, x + rx + w - sprite.frame[2], toy + ry + i);
        }

        g.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Zeroes every field, which also frees every slot.
     */
    private static final void clearLights() {
        for (int y = 0; y < 15; y++) {
            for (int x = 0; x < 15; x++) {
                lights[y][x] = 0;
            }
        }
    }

    /**
     * Claims free slots (life 0 or below) in order until amount slots are filled. Only type,
     * position and life are set; the other fields keep earlier values. If no slot is free,
     * nothing is added.
     */
    public static final void addLight(int type, int x, int y, int z, int amount) {
        // An amount of 0 or 1 claims a single free slot, since the count drops before it is
        // checked.
        for (int i = 0; i < 15; i++) {
            if (lights[i][10] <= 0) {
                amount--;
                lights[i][11] = type;
                lights[i][12] = x;
                lights[i][13] = y;
                lights[i][14] = z;
                lights[i][10] = 1;
            }

            if (amount <= 0) {
                break;
            }
        }
    }

    /**
     * Moves each live light by its old velocity, then adds acceleration to the velocity, both
     * times dt. Once the countdown in entry 9 is negative, life drops by 1 per call, so a life of
     * 1 frees the slot on that call.
     */
    public static final void updateLights(int dt) {
        for (int i = 0; i < 15; i++) {
            int[] light = lights[i];
            if (light[10] > 0) {
                int dx = light[3];
                int dy = light[4];
                int dz = light[5];

                light[3] += light[6] * dt;
                light[4] += light[7] * dt;
                light[5] += light[8] * dt;

                light[0] += dx * dt;
                light[1] += dy * dt;
                light[2] += dz * dt;

                light[9] -= dt;
                if (light[9] < 0) {
                    light[10]--;
                }
            }
        }
    }

    /**
     * The sky camera circles 1000 units around the vertical axis at height 4000 while its target
     * wanders within 500. The texture scroll wraps every 25600; for example, skyboxTime 1000
     * shifts it by 32.
     */
    public static final void drawSkyEffect() {
        Scene3D.lookAt(BattleField.sine(skyboxTime / 11) * 1000 >> 12, 4000.0F, BattleField.cosine(skyboxTime / 11) * 1000 >> 12,
                BattleField.sine(skyboxTime / 13) * 500 >> 12, 0.0F, BattleField.cosine(skyboxTime / 21) * 500 >> 12, 0.0F, 1.0F, 0.0F);

        skyboxNode.resetTransform();
        skyboxNode.shiftTexCoords((skyboxTime % 25600 << 5) / 1000);
        skyboxNode.setColor(0x000000);
        skyboxNode.setTexture(powerupSprites[0]);
        skyboxNode.render();
    }

    /**
     * Fixed camera above the origin, looking ahead. The scroll wraps at 12800, giving shifts from
     * 0 to 409.
     */
    public static final void drawBackgroundAt(int scroll) {
        Scene3D.lookAt(0.0F, 4000.0F, 0.0F, 0.0F, 0.0F, -400.0F, 0.0F, 1.0F, 0.0F);

        skyboxNode.resetTransform();
        skyboxNode.shiftTexCoords((scroll % 12800 << 5) / 1000);
        skyboxNode.setColor(0x000000);
        skyboxNode.setTexture(powerupSprites[5]);
        skyboxNode.render();
    }

    /**
     * Advances the sky time used by drawSkyEffect.
     */
    public static final void addTime(int dt) {
        skyboxTime += dt;
    }

    /**
     * Scales the HUD bar about x = scaleX(20), which stays fixed, with depth scaled 2% more than
     * width; factor 0.5 halves it toward that edge. Segments flash toward white by scoreTimers
     * over a fixed base colour.
     */
    public static void updateHudPanel(float factor, boolean segments) {
        int segmentColor = 16776991;
        float depthScale = 1.02F;
        int baseColor = 6781706;
        hudBar.resetTransform();
        hudBar.translate(scaleX(20), 0.0F, 0.0F);
        hudBar.scale(factor, 1.0F, depthScale * factor);
        hudBar.translate(-scaleX(20), 0.0F, 0.0F);

        hudBar.setColors(blendColor(segmentColor, 0xffffff, (scoreTimers[0] << 8) / 300),
                blendColor(segmentColor, 0xffffff, (scoreTimers[1] << 8) / 300),
                blendColor(segmentColor, 0xffffff, (scoreTimers[2] << 8) / 300),
                blendColor(segmentColor, 0xffffff, (scoreTimers[3] << 8) / 300), baseColor);
        hudBar.draw(segments);
    }

    /**
     * Draws a full-screen frame only after initOverlaySprites has run.
     */
    public static void drawPanelOverlay(Graphics g) {
        if (overlaySprite != null) {
            drawPanel(g, overlaySprite, 0, 0, BattleField.screenWidth, BattleField.screenHeight);
        }
    }

    /**
     * Eight images loaded as one sprite; drawPanel reads its animations 0 to 7.
     */
    public static void initOverlaySprites() {
        overlaySprite = new Sprite(Resources.loadSprites(new int[]{327801, 327787, 327797, 327793, 327789, 327795,
                327799, 327791}), true);
    }
}
