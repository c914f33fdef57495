/*
 * A 2D sprite drawn with lcdui Graphics. Each animation is one short array: pivot x, pivot y,
 * width, height and frame count, then the frames one after another. A frame is a count n, n
 * entries of 5 shorts that drawing skips, a command count and 7 shorts per command: type, two
 * unused, then x, y, width, height (x1, y1, x2, y2 for a line), relative to the top-left corner.
 * Type 4 draws a line, 3 an outlined rect and 2 a filled rect, in the current colour; other types
 * draw nothing. GameRenderer.drawScaledSprite and MeshNode.buildFromData read the same frames.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
    /** The current animation's array. */
    public short[] frame;
    /** Where the current frame starts in frame. */
    public int frameOffset;
    private short[][] animations;
    private int speed;
    private boolean loop;
    private int time;

    public Sprite(short[][] animations, boolean loop) {
        this.animations = animations;
        setAnimation(0, 1, loop);
    }

    public Sprite(short[] animation) {
        this(new short[][]{animation}, true);
    }

    /**
     * Picks an animation and starts it at frame 0. update advances it speed times as fast as the
     * time it is given; without loop it stops on its last frame.
     */
    public final void setAnimation(int index, int speed, boolean loop) {
        frame = animations[index];
        this.speed = speed;
        this.loop = loop;
        time = 0;
        setFrame(0);
    }

    /**
     * The frames are walked from the 5-short header, each 1 + 5n + 1 + 7c shorts long.
     */
    public final void setFrame(int index) {
        int off = 5;
        while (--index >= 0) {
            off += 1 + frame[off] * 5;
            off += 1 + frame[off] * 7;
        }
        frameOffset = off;
    }

    /**
     * Frames change every 100 ms.
     */
    public final void update(int ms) {
        time += ms * speed;
        int index = time / 100;
        if (index >= frame[4]) {
            index = loop ? index % frame[4] : frame[4] - 1;
        }
        setFrame(index);
    }

    /**
     * Draws the current frame with its pivot at (x, y), at the renderer's unit scale.
     */
    public final void draw(Graphics g, int x, int y) {
        GameRenderer.drawScaledSprite(this, g, x, y, 256);
    }
}
