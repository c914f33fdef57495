/*
 * Stand-in for the M3G (JSR-184) renderer, not the real library. Keeps a copy of the values it is
 * given; the code only uses 16-bit components.
 */
package javax.microedition.m3g;

public class VertexArray {
	private final int numComponents;
	private final short[] values;

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		this.numComponents = numComponents;
		values = new short[numVertices * numComponents];
	}

	public void set(int firstVertex, int numVertices, short[] values) {
		System.arraycopy(values, 0, this.values, firstVertex * numComponents, numVertices * numComponents);
	}
}
