/*
 * A flat HUD bar in the y = 0 plane: four segments side by side over a base strip, each part
 * drawn in its own colour with the node's one transform.
 */
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.VertexBuffer;

public final class HudBar extends MeshNode {
    // parts 0 to 3 are the segments, part 4 the base
    private VertexBuffer[] parts;
    private IndexBuffer[] strips;
    private int[] colors = new int[5];

    public final void initBar() {
        parts = new VertexBuffer[5];
        strips = new IndexBuffer[5];
        for (int i = 0; i < 5; i++) {
            buildQuads(new int[][]{i < 4 ? new int[]{i * 50, 0, 48, 10} : new int[]{0, 10, 198, 4}});
            parts[i] = vertices;
            strips[i] = indices;
        }
    }

    public final void setColors(int color0, int color1, int color2, int color3, int baseColor) {
        colors[0] = color0;
        colors[1] = color1;
        colors[2] = color2;
        colors[3] = color3;
        colors[4] = baseColor;
    }

    /**
     * Draws the segments and the base, or with segments false the base alone.
     */
    public final void draw(boolean segments) {
        for (int i = segments ? 0 : 4; i < 5; i++) {
            vertices = parts[i];
            indices = strips[i];
            setColor(colors[i]);
            render();
        }
    }
}
