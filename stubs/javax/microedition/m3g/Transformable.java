// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt. The transformation state is
// real: the composite transform is C = T R S M.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    float tx, ty, tz;
    /** Orientation as an angle in degrees about a unit axis; a zero angle is the identity. */
    float angle, axisX, axisY = 1.0f, axisZ;
    float sx = 1.0f, sy = 1.0f, sz = 1.0f;
    /** The generic matrix M. */
    final Transform matrix = new Transform();

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    /**
     * angle in degrees, counter-clockwise about (ax, ay, az).
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            this.angle = 0.0f;
            return;
        }
        double len = Math.sqrt((double) ax * ax + (double) ay * ay + (double) az * az);
        if (len == 0.0) {
            throw new IllegalArgumentException("rotation axis is zero");
        }
        this.angle = angle;
        this.axisX = (float) (ax / len);
        this.axisY = (float) (ay / len);
        this.axisZ = (float) (az / len);
    }

    public void setScale(float sx, float sy, float sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    /**
     * Copies transform into the generic matrix M; null sets M to the identity. For a Node the
     * bottom row must be (0 0 0 1).
     */
    public void setTransform(Transform transform) {
        if (transform == null) {
            matrix.setIdentity();
            return;
        }
        if (this instanceof Node) {
            float[] t = transform.m;
            if (t[12] != 0.0f || t[13] != 0.0f || t[14] != 0.0f || t[15] != 1.0f) {
                throw new IllegalArgumentException("bottom row of a Node transform must be (0 0 0 1)");
            }
        }
        System.arraycopy(transform.m, 0, matrix.m, 0, 16);
    }

    /**
     * Writes the composite transform C = T R S M into out.
     */
    void getComposite(Transform out) {
        out.setIdentity();
        out.postTranslate(tx, ty, tz);
        out.postRotate(angle, axisX, axisY, axisZ);
        out.postScale(sx, sy, sz);
        Transform.multiply(out.m, matrix.m);
    }

    void copyTransformable(Transformable to) {
        to.tx = tx;
        to.ty = ty;
        to.tz = tz;
        to.angle = angle;
        to.axisX = axisX;
        to.axisY = axisY;
        to.axisZ = axisZ;
        to.sx = sx;
        to.sy = sy;
        to.sz = sz;
        System.arraycopy(matrix.m, 0, to.matrix.m, 0, 16);
    }
}
