/*
 * Stand-in for the M3G (JSR-184) renderer, not the real library. Keeps its settings, draws nothing.
 */
package javax.microedition.m3g;

public class CompositingMode {
	public static final int REPLACE = 68;

	private int blending = REPLACE;
	private boolean depthTest = true;
	private boolean depthWrite = true;
	private boolean alphaWrite = true;

	public void setBlending(int mode) {
		blending = mode;
	}

	public void setDepthTestEnable(boolean enable) {
		depthTest = enable;
	}

	public void setDepthWriteEnable(boolean enable) {
		depthWrite = enable;
	}

	public void setAlphaWriteEnable(boolean enable) {
		alphaWrite = enable;
	}
}
