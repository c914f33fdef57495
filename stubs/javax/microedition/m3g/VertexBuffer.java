/*
 * Stand-in for the M3G (JSR-184) renderer, not the real library. Keeps its arrays and colour.
 */
package javax.microedition.m3g;

public class VertexBuffer {
	private VertexArray positions;
	private float positionScale;
	private float[] positionBias;
	private final VertexArray[] texCoords = new VertexArray[2];
	private final float[] texCoordScale = new float[2];
	private final float[][] texCoordBias = new float[2][];
	private int defaultColor = 0xFFFFFFFF;

	/**
	 * Unlike M3G, which rejects a position array that does not have three components, this stub
	 * stores any array without checking it.
	 */
	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
		positionScale = scale;
		positionBias = bias;
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		this.texCoords[index] = texCoords;
		texCoordScale[index] = scale;
		texCoordBias[index] = bias;
	}

	public void setDefaultColor(int argb) {
		defaultColor = argb;
	}
}
