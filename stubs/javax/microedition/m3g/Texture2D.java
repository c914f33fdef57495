/*
 * Stand-in for the M3G (JSR-184) renderer, not the real library. Keeps its image and blending mode.
 */
package javax.microedition.m3g;

public class Texture2D {
	private final Image2D image;
	// 227 is FUNC_MODULATE, the JSR-184 default.
	private int blending = 227;

	public Texture2D(Image2D image) {
		this.image = image;
	}

	public void setBlending(int func) {
		blending = func;
	}
}
