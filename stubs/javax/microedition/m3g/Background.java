/*
 * Stand-in for the M3G (JSR-184) renderer, not the real library. Keeps its settings, clears nothing.
 */
package javax.microedition.m3g;

public class Background {
	private boolean colorClear = true;
	private boolean depthClear = true;

	public void setColorClearEnable(boolean enable) {
		colorClear = enable;
	}

	public void setDepthClearEnable(boolean enable) {
		depthClear = enable;
	}
}
