// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt. The projection matrix is
// real, because the game projects points with it.
package javax.microedition.m3g;

import java.util.IdentityHashMap;

public class Camera extends Node {
    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    int projectionType = GENERIC;
    /** fovy in degrees for PERSPECTIVE, the view height for PARALLEL. */
    float fovy, aspectRatio, near, far;
    /** The matrix of a GENERIC projection (identity by default). */
    final Transform generic = new Transform();

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0.0f || fovy >= 180.0f || aspectRatio <= 0.0f || near <= 0.0f || far <= 0.0f) {
            throw new IllegalArgumentException("invalid perspective parameters");
        }
        setProjection(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    /**
     * fovy here is the height of the view volume.
     */
    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0.0f || aspectRatio <= 0.0f) {
            throw new IllegalArgumentException("invalid parallel parameters");
        }
        setProjection(PARALLEL, fovy, aspectRatio, near, far);
    }

    private void setProjection(int type, float fovy, float aspectRatio, float near, float far) {
        this.projectionType = type;
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    /**
     * Returns the projection type and, when transform is not null, fills it with the projection
     * matrix (OpenGL style: points in front of a perspective camera get w > 0, y points up).
     *
     * @throws ArithmeticException if near equals far
     */
    public int getProjection(Transform transform) {
        if (transform != null) {
            if (projectionType == GENERIC) {
                System.arraycopy(generic.m, 0, transform.m, 0, 16);
                return projectionType;
            }
            if (far == near) {
                throw new ArithmeticException("near equals far");
            }
            float[] p = transform.m;
            for (int i = 0; i < 16; i++) {
                p[i] = 0.0f;
            }
            double d = (double) far - near;
            if (projectionType == PERSPECTIVE) {
                double h = Math.tan(Math.toRadians(fovy) * 0.5);
                p[0] = (float) (1.0 / (aspectRatio * h));
                p[5] = (float) (1.0 / h);
                p[10] = (float) (-((double) near + far) / d);
                p[11] = (float) (-2.0 * near * far / d);
                p[14] = -1.0f;
            } else {
                double h = fovy;
                p[0] = (float) (2.0 / (aspectRatio * h));
                p[5] = (float) (2.0 / h);
                p[10] = (float) (-2.0 / d);
                p[11] = (float) (-((double) near + far) / d);
                p[15] = 1.0f;
            }
        }
        return projectionType;
    }

    Object3D duplicateObject(IdentityHashMap<Object3D, Object3D> copies) {
        Camera copy = new Camera();
        copies.put(this, copy);
        copyNode(copy);
        copy.setProjection(projectionType, fovy, aspectRatio, near, far);
        System.arraycopy(generic.m, 0, copy.generic.m, 0, 16);
        return copy;
    }
}
