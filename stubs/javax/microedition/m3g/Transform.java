/*
 * Stand-in for the M3G (JSR-184) renderer, not the real library. A 4x4 float matrix, row-major
 * (element [row * 4 + col]) and applied to column vectors, as in JSR-184.
 */
package javax.microedition.m3g;

public class Transform {
	private final float[] m = new float[16];
	private final float[] tmp = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) m[i] = (i % 5 == 0) ? 1f : 0f;
	}

	public void set(Transform transform) {
		System.arraycopy(transform.m, 0, m, 0, 16);
	}

	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	// General inverse by Gauss-Jordan elimination; a singular matrix throws, as in M3G.
	public void invert() {
		float[] a = tmp;
		System.arraycopy(m, 0, a, 0, 16);
		setIdentity();
		for (int c = 0; c < 4; c++) {
			int p = c;
			for (int r = c + 1; r < 4; r++) {
				if (Math.abs(a[r * 4 + c]) > Math.abs(a[p * 4 + c])) p = r;
			}
			if (a[p * 4 + c] == 0f) throw new ArithmeticException();
			if (p != c) {
				for (int k = 0; k < 4; k++) {
					float t = a[c * 4 + k]; a[c * 4 + k] = a[p * 4 + k]; a[p * 4 + k] = t;
					t = m[c * 4 + k]; m[c * 4 + k] = m[p * 4 + k]; m[p * 4 + k] = t;
				}
			}
			float d = 1f / a[c * 4 + c];
			for (int k = 0; k < 4; k++) {
				a[c * 4 + k] *= d;
				m[c * 4 + k] *= d;
			}
			for (int r = 0; r < 4; r++) {
				float f = a[r * 4 + c];
				if (r == c || f == 0f) continue;
				for (int k = 0; k < 4; k++) {
					a[r * 4 + k] -= f * a[c * 4 + k];
					m[r * 4 + k] -= f * m[c * 4 + k];
				}
			}
		}
	}

	// Each group of four floats is a column vector v, replaced by M v.
	public void transform(float[] vectors) {
		for (int i = 0; i + 3 < vectors.length; i += 4) {
			float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
			for (int r = 0; r < 4; r++) {
				vectors[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
			}
		}
	}

	public void postTranslate(float tx, float ty, float tz) {
		post(1f, 0f, 0f, tx, 0f, 1f, 0f, ty, 0f, 0f, 1f, tz);
	}

	public void postScale(float sx, float sy, float sz) {
		post(sx, 0f, 0f, 0f, 0f, sy, 0f, 0f, 0f, 0f, sz, 0f);
	}

	// Angle in degrees, counterclockwise about the axis (ax, ay, az).
	public void postRotate(float angle, float ax, float ay, float az) {
		if (angle == 0f) return;
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		float x = ax / len, y = ay / len, z = az / len;
		double rad = Math.toRadians(angle);
		float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1f - c;
		post(t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0f,
			t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0f,
			t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0f);
	}

	// The quaternion (qx, qy, qz, qw) is normalised first.
	public void postRotateQuat(float qx, float qy, float qz, float qw) {
		float len = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
		float x = qx / len, y = qy / len, z = qz / len, w = qw / len;
		post(1f - 2f * (y * y + z * z), 2f * (x * y - w * z), 2f * (x * z + w * y), 0f,
			2f * (x * y + w * z), 1f - 2f * (x * x + z * z), 2f * (y * z - w * x), 0f,
			2f * (x * z - w * y), 2f * (y * z + w * x), 1f - 2f * (x * x + y * y), 0f);
	}

	// M = M * B, where B is the given top three rows with a bottom row of 0 0 0 1.
	private void post(float b0, float b1, float b2, float b3, float b4, float b5, float b6, float b7,
			float b8, float b9, float b10, float b11) {
		for (int r = 0; r < 4; r++) {
			float m0 = m[r * 4], m1 = m[r * 4 + 1], m2 = m[r * 4 + 2], m3 = m[r * 4 + 3];
			m[r * 4] = m0 * b0 + m1 * b4 + m2 * b8;
			m[r * 4 + 1] = m0 * b1 + m1 * b5 + m2 * b9;
			m[r * 4 + 2] = m0 * b2 + m1 * b6 + m2 * b10;
			m[r * 4 + 3] = m0 * b3 + m1 * b7 + m2 * b11 + m3;
		}
	}
}
