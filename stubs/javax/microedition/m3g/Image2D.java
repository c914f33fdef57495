/*
 * Stand-in for the M3G (JSR-184) renderer, not the real library. Keeps the format and the source
 * image, copies no pixels.
 */
package javax.microedition.m3g;

public class Image2D {
	public static final int RGB = 99;

	private final int format;
	private final Object image;

	public Image2D(int format, Object image) {
		this.format = format;
		this.image = image;
	}
}
