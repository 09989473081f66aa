// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt; clear() draws nothing.
package javax.microedition.m3g;

import java.util.IdentityHashMap;

/**
 * Keeps only clear flags; M3G's Background also has color, image and crop.
 */
public class Background extends Object3D {
    boolean colorClearEnabled = true;
    boolean depthClearEnabled = true;

    public Background() {
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClearEnabled = enable;
    }

    Object3D duplicateObject(IdentityHashMap<Object3D, Object3D> copies) {
        Background copy = new Background();
        copies.put(this, copy);
        copy.colorClearEnabled = colorClearEnabled;
        copy.depthClearEnabled = depthClearEnabled;
        return copy;
    }
}
