/*
 * Stand-in for the M3G (JSR-184) renderer, not the real library. One shared instance that keeps
 * the bound target and the camera it is given and draws nothing.
 */
package javax.microedition.m3g;

public class Graphics3D {
	private static Graphics3D instance;

	private Object target;
	private boolean depthBuffer;
	private int hints;
	private Camera camera;
	private final Transform cameraTransform = new Transform();

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
		this.target = target;
		this.depthBuffer = depthBuffer;
		this.hints = hints;
	}

	public void releaseTarget() {
		target = null;
	}

	public void clear(Background background) {
	}

	public void resetLights() {
	}

	public void setCamera(Camera camera, Transform transform) {
		this.camera = camera;
		cameraTransform.set(transform);
	}

	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
	}
}
