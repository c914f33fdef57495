/*
 * Stand-in for the M3G (JSR-184) renderer, not the real library. Keeps its strips, draws nothing.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
	private final int firstIndex;
	private final int[] stripLengths;

	public TriangleStripArray(int firstIndex, int[] stripLengths) {
		this.firstIndex = firstIndex;
		this.stripLengths = stripLengths.clone();
	}
}
