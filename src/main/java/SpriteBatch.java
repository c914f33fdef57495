/*
 * A MeshNode textured from the 256x256 billboard atlas. Built by buildShape it is one box that
 * shows the atlas image setImage picks. After initBatch it holds up to 270 boxes of 14 vertices
 * (buildShape(size, 7)), written by addSprite or setInstance; update uploads the first count.
 */
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;

public final class SpriteBatch extends MeshNode {
    /** Top-left texel of each of the 26 atlas images, 32x64 each and eight to a row. */
    public static final int[] atlasCoords = new int[52];

    static {
        for (int i = 0; i < 26; i++) {
            atlasCoords[i << 1] = (i & 7) << 5;
            atlasCoords[(i << 1) + 1] = (i >> 3) << 6;
        }
    }

    /** Boxes update uploads and render draws. */
    public int count;
    // box positions by size, indexed like boxBatches: 0 is buildShape(2, 7), the largest
    private short[][] shapes;
    private short[] shapeTexCoords;

    public final void initBatch() {
        shapes = new short[3][];
        for (int i = 0; i < 3; i++) {
            buildShape(2 - i, 7);
            shapes[i] = positions;
        }
        shapeTexCoords = texCoords;
        positions = new short[270 * 14 * 3];
        texCoords = new short[270 * 14 * 2];
        positionArray = new VertexArray(270 * 14, 3, 2);
        texCoordArray = new VertexArray(270 * 14, 2, 2);
        vertices.setPositions(positionArray, 1.0F, null);
        vertices.setTexCoords(0, texCoordArray, 1.0F / 256.0F, null);
    }

    /**
     * Writes a box of the given size centred at (x, y, z) with atlas image image, at vertex
     * offset offset.
     */
    public final void addSprite(short x, short y, short z, short size, short image, int offset) {
        short[] shape = shapes[size];
        for (int v = 0; v < 14; v++) {
            int p = (offset + v) * 3;
            positions[p] = (short) (shape[v * 3] + x);
            positions[p + 1] = (short) (shape[v * 3 + 1] + y);
            positions[p + 2] = (short) (shape[v * 3 + 2] + z);
            int t = (offset + v) << 1;
            texCoords[t] = (short) (shapeTexCoords[v << 1] + atlasCoords[image << 1]);
            texCoords[t + 1] = (short) (shapeTexCoords[(v << 1) + 1] + atlasCoords[(image << 1) + 1]);
        }
    }

    /**
     * Writes path cell index as the smallest box at (x, 0, y), scaled by size / 150 (150 is a
     * whole cell), with atlas image 0; setImage picks the image of the whole pass afterwards.
     */
    public final void setInstance(int x, int y, int size, int index, boolean lit, float roll) {
        short[] shape = shapes[2];
        for (int v = 0; v < 14; v++) {
            int p = (index * 14 + v) * 3;
            positions[p] = (short) (shape[v * 3] * size / 150 + x);
            positions[p + 1] = (short) (shape[v * 3 + 1] * size / 150);
            positions[p + 2] = (short) (shape[v * 3 + 2] * size / 150 + y);
            int t = (index * 14 + v) << 1;
            texCoords[t] = shapeTexCoords[v << 1];
            texCoords[t + 1] = shapeTexCoords[(v << 1) + 1];
        }
    }

    /**
     * Uploads the first count boxes and draws them as strips of 6, 4 and 4 vertices each.
     */
    public final void update() {
        positionArray.set(0, count * 14, positions);
        texCoordArray.set(0, count * 14, texCoords);
        int[] strips = new int[count * 3];
        for (int i = 0; i < strips.length; i++) {
            strips[i] = i % 3 == 0 ? 6 : 4;
        }
        indices = new TriangleStripArray(0, strips);
    }

    /**
     * Readies the cells set for the plain (false) or lit (true) pass. Both upload the same way;
     * they differ in the image and colour the caller sets next.
     */
    public final void setActive(boolean lit) {
        update();
    }

    /**
     * Moves every texture coordinate to atlas image image for the upload only, then back, like
     * shiftTexCoords, so repeated calls do not add up.
     */
    public final void setImage(int image) {
        int u = atlasCoords[image << 1];
        int v = atlasCoords[(image << 1) + 1];
        for (int i = 0; i < texCoords.length; i += 2) {
            texCoords[i] = (short) (texCoords[i] + u);
            texCoords[i + 1] = (short) (texCoords[i + 1] + v);
        }

        texCoordArray.set(0, texCoords.length / 2, texCoords);

        for (int i = 0; i < texCoords.length; i += 2) {
            texCoords[i] = (short) (texCoords[i] - u);
            texCoords[i + 1] = (short) (texCoords[i + 1] - v);
        }
    }
}
