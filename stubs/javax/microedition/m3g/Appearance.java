/*
 * Stand-in for the M3G (JSR-184) renderer, not the real library. Keeps its parts, draws nothing.
 */
package javax.microedition.m3g;

public class Appearance {
	private PolygonMode polygonMode;
	private CompositingMode compositingMode;
	// Two texture units; a null texture turns a unit off.
	private final Texture2D[] textures = new Texture2D[2];

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}
}
