/*
 * Loads a mesh and sprites in the running program. The mesh resource must yield six unshared
 * vertices with remapped axes, plus vertex and index buffers. A sprite must report its frame data
 * and paint a frame offset from its pivot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpritesAndMeshesTest {
    /**
     * Reads a declared, possibly private, field of class c from object o.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void aMeshIsReadFromItsResourceIntoVertexAndIndexBuffers() throws Exception {
        Started.game();
        // The placeholder is a quad of 4 vertices and 2 faces; faces are unshared, so 6 vertices.
        MeshNode mesh = new MeshNode(131077);
        short[] positions = (short[]) field(mesh, MeshNode.class, "positions");
        assertEquals(18, positions.length);
        // file (-50, -50, 0) becomes (-50, 0, 50): y goes to -z, z to y
        assertEquals(-50, positions[0]);
        assertEquals(0, positions[1]);
        assertEquals(50, positions[2]);
        assertNotNull(mesh.getVertexBuffer());
        assertNotNull(field(mesh, MeshNode.class, "indices"));
    }

    @Test
    public void aSpritesFramesAreLoadedThroughResourcesAndDrawnAtItsPivot() throws Exception {
        Started.game();
        Sprite digits = new Sprite(Resources.loadSprites(new int[] {262210}), true);
        assertEquals(12, digits.frame[4]);
        digits.setFrame(11);
        // The expected offset is 5 + 11 * 2 = 27.
        assertEquals(5 + 11 * 2, digits.frameOffset);

        // pivot (3, 4); frame 1 fills a 2x2 rect at (1, 2)
        short[] animation = {3, 4, 10, 10, 2, 0, 0, 0, 1, 2, 0, 0, 1, 2, 2, 2};
        Sprite sprite = new Sprite(new short[][] {animation}, true);
        sprite.setFrame(1);
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.setColor(0xff0000);
        sprite.draw(g, 10, 10);
        int[] rgb = new int[400];
        image.getRGB(rgb, 0, 20, 0, 0, 20, 20);
        int red = 0;
        for (int i = 0; i < rgb.length; i++) {
            // getRGB yields ARGB values, so the alpha byte is masked off before comparing.
            if ((rgb[i] & 0xffffff) == 0xff0000) {
                red++;
            }
        }
        assertEquals(4, red);
        // Drawn at (10, 10) with pivot (3, 4) and rect corner (1, 2), the rect's top-left lands at
        // x = 10 - 3 + 1 = 8 and y = 10 - 4 + 2 = 8, which is index 8 * 20 + 8.
        assertEquals(0xff0000, rgb[(10 - 4 + 2) * 20 + 10 - 3 + 1] & 0xffffff);
    }
}
