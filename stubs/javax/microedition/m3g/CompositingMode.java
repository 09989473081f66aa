// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt; the settings are only kept.
package javax.microedition.m3g;

import java.util.IdentityHashMap;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    int blending = REPLACE;
    boolean depthTestEnabled = true;
    boolean depthWriteEnabled = true;
    float depthOffsetFactor, depthOffsetUnits;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
        if (mode < ALPHA || mode > REPLACE) {
            throw new IllegalArgumentException("blending " + mode);
        }
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTestEnabled = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWriteEnabled = enable;
    }

    public void setDepthOffset(float factor, float units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }

    /**
     * The copy takes only these five settings, unlike M3G, whose duplicate also carries over the
     * user ID, user object and animation tracks.
     */
    Object3D duplicateObject(IdentityHashMap<Object3D, Object3D> copies) {
        CompositingMode copy = new CompositingMode();
        copies.put(this, copy);
        copy.blending = blending;
        copy.depthTestEnabled = depthTestEnabled;
        copy.depthWriteEnabled = depthWriteEnabled;
        copy.depthOffsetFactor = depthOffsetFactor;
        copy.depthOffsetUnits = depthOffsetUnits;
        return copy;
    }
}
