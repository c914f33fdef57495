/*
 * Stand-in for the M3G (JSR-184) renderer, not the real library. Keeps its setting, draws nothing.
 */
package javax.microedition.m3g;

public class PolygonMode {
	public static final int CULL_FRONT = 161;

	// 160 is CULL_BACK, the JSR-184 default.
	private int culling = 160;

	public void setCulling(int mode) {
		culling = mode;
	}
}
