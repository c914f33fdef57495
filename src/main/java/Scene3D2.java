/*
 * The message screen's 3D scene: a ring the screen spins behind its typed lines. It keeps the line
 * being typed until clear, and from then on counts the time the screen winds down by.
 */
public final class Scene3D2 extends MeshNode {
    // one colour per visual mode 0 to 3
    private static final int[] modeColors = {0xffffff, 0xfdd302, 0xff5c0d, 0x00aeff};
    /** The line being typed; null once the scene is cleared. */
    private String text;
    /** Milliseconds since clear. */
    private int elapsed;

    /**
     * Builds the ring, drawn over the background and from both sides.
     */
    public final void initialize() {
        buildRing(200);
        applyNoDepthAppearance();
        setCullingMode();
    }

    public final void start() {
        text = "";
        elapsed = 0;
    }

    /**
     * A new line brings a cleared scene back.
     */
    public final void setText(String line) {
        text = line;
        elapsed = 0;
    }

    public final void setMode(int mode) {
        setColor(modeColors[mode]);
    }

    public final void clear() {
        text = null;
    }

    public final void update(int ms) {
        if (text == null) {
            elapsed += ms;
        }
    }

    public final boolean isDone() {
        return text == null;
    }

    public final int getElapsed() {
        return elapsed;
    }
}
