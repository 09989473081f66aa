// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt. Transform is real 4x4 matrix
// math, because the game reads the results back.
package javax.microedition.m3g;

public class Transform {
    /** Row-major: element (row, col) is m[row * 4 + col]. */
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    /**
     * Sets the matrix from 16 floats in row-major order.
     */
    public void set(float[] matrix) {
        if (matrix == null) {
            throw new NullPointerException();
        }
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix.length < 16");
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    /**
     * this = this * transform
     */
    public void postMultiply(Transform transform) {
        if (transform == null) {
            throw new NullPointerException();
        }
        multiply(m, transform.m);
    }

    /**
     * this = this * T(tx, ty, tz)
     */
    public void postTranslate(float tx, float ty, float tz) {
        for (int r = 0; r < 4; r++) {
            int i = r * 4;
            m[i + 3] = (float) ((double) m[i] * tx + (double) m[i + 1] * ty + (double) m[i + 2] * tz + m[i + 3]);
        }
    }

    /**
     * this = this * S(sx, sy, sz)
     */
    public void postScale(float sx, float sy, float sz) {
        for (int r = 0; r < 4; r++) {
            int i = r * 4;
            m[i] *= sx;
            m[i + 1] *= sy;
            m[i + 2] *= sz;
        }
    }

    /**
     * this = this * R, R being a counter-clockwise rotation of angle degrees about the axis
     * (ax, ay, az), which is normalized first. A zero angle leaves the matrix as it is.
     */
    public void postRotate(float angle, float ax, float ay, float az) {
        float[] r = rotation(angle, ax, ay, az);
        if (r != null) {
            multiply(m, r);
        }
    }

    /**
     * Multiplies each 4-component column vector (x, y, z, w) of vectors by this matrix, in place.
     */
    public void transform(float[] vectors) {
        if (vectors == null) {
            throw new NullPointerException();
        }
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException("vectors.length is not a multiple of 4");
        }
        for (int v = 0; v < vectors.length; v += 4) {
            double x = vectors[v];
            double y = vectors[v + 1];
            double z = vectors[v + 2];
            double w = vectors[v + 3];
            for (int r = 0; r < 4; r++) {
                int i = r * 4;
                vectors[v + r] = (float) (m[i] * x + m[i + 1] * y + m[i + 2] * z + m[i + 3] * w);
            }
        }
    }

    /**
     * The rotation matrix of postRotate, or null for the identity (zero angle).
     */
    static float[] rotation(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return null;
        }
        double len = Math.sqrt((double) ax * ax + (double) ay * ay + (double) az * az);
        if (len == 0.0) {
            throw new IllegalArgumentException("rotation axis is zero");
        }
        double x = ax / len;
        double y = ay / len;
        double z = az / len;
        double rad = Math.toRadians(angle);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        double t = 1.0 - c;
        return new float[] {
            (float) (x * x * t + c), (float) (x * y * t - z * s), (float) (x * z * t + y * s), 0.0f,
            (float) (y * x * t + z * s), (float) (y * y * t + c), (float) (y * z * t - x * s), 0.0f,
            (float) (z * x * t - y * s), (float) (z * y * t + x * s), (float) (z * z * t + c), 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
        };
    }

    /**
     * a = a * b (row-major 4x4).
     */
    static void multiply(float[] a, float[] b) {
        float[] out = new float[16];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                double sum = 0.0;
                for (int k = 0; k < 4; k++) {
                    sum += (double) a[r * 4 + k] * b[k * 4 + c];
                }
                out[r * 4 + c] = (float) sum;
            }
        }
        System.arraycopy(out, 0, a, 0, 16);
    }

    /**
     * Inverts this matrix in place (Gauss-Jordan with partial pivoting).
     *
     * @throws ArithmeticException if the matrix cannot be inverted
     */
    void invert() {
        double[] a = new double[16];
        double[] inv = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
            inv[i] = (i % 5 == 0) ? 1.0 : 0.0;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(a[r * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = r;
                }
            }
            double p = a[pivot * 4 + col];
            if (p == 0.0 || Double.isNaN(p)) {
                throw new ArithmeticException("matrix cannot be inverted");
            }
            if (pivot != col) {
                for (int k = 0; k < 4; k++) {
                    double t = a[col * 4 + k];
                    a[col * 4 + k] = a[pivot * 4 + k];
                    a[pivot * 4 + k] = t;
                    t = inv[col * 4 + k];
                    inv[col * 4 + k] = inv[pivot * 4 + k];
                    inv[pivot * 4 + k] = t;
                }
            }
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= p;
                inv[col * 4 + k] /= p;
            }
            for (int r = 0; r < 4; r++) {
                if (r != col) {
                    double f = a[r * 4 + col];
                    if (f != 0.0) {
                        for (int k = 0; k < 4; k++) {
                            a[r * 4 + k] -= f * a[col * 4 + k];
                            inv[r * 4 + k] -= f * inv[col * 4 + k];
                        }
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            m[i] = (float) inv[i];
        }
    }
}
