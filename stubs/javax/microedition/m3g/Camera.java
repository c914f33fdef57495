/*
 * Stand-in for the M3G (JSR-184) renderer, not the real library. Keeps the projection matrix
 * (row-major, column vectors) with the JSR-184 formulas; renders nothing.
 */
package javax.microedition.m3g;

public class Camera {
	// JSR-184 projection types: 48 GENERIC, 49 PARALLEL, 50 PERSPECTIVE.
	private int projectionType = 48;
	private final Transform projection = new Transform();
	private final float[] p = new float[16];

	public Camera() {
	}

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		float f = 1f / (float) Math.tan(Math.toRadians(fovy) / 2.0);
		for (int i = 0; i < 16; i++) p[i] = 0f;
		p[0] = f / aspectRatio;
		p[5] = f;
		p[10] = (near + far) / (near - far);
		p[11] = 2f * near * far / (near - far);
		p[14] = -1f;
		projection.set(p);
		projectionType = 50;
	}

	// fovy is the height of the view volume here.
	public void setParallel(float fovy, float aspectRatio, float near, float far) {
		for (int i = 0; i < 16; i++) p[i] = 0f;
		p[0] = 2f / (aspectRatio * fovy);
		p[5] = 2f / fovy;
		p[10] = -2f / (far - near);
		p[11] = -(far + near) / (far - near);
		p[15] = 1f;
		projection.set(p);
		projectionType = 49;
	}

	public void setGeneric(Transform transform) {
		projection.set(transform);
		projectionType = 48;
	}

	public int getProjection(Transform transform) {
		transform.set(projection);
		return projectionType;
	}
}
