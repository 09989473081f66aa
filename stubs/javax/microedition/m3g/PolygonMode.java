// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt; the winding is real state.
package javax.microedition.m3g;

import java.util.IdentityHashMap;

public class PolygonMode extends Object3D {
    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;

    int winding = WINDING_CCW;

    public PolygonMode() {
    }

    public void setWinding(int mode) {
        if (mode != WINDING_CCW && mode != WINDING_CW) {
            throw new IllegalArgumentException("winding " + mode);
        }
        winding = mode;
    }

    public int getWinding() {
        return winding;
    }

    Object3D duplicateObject(IdentityHashMap<Object3D, Object3D> copies) {
        PolygonMode copy = new PolygonMode();
        copies.put(this, copy);
        copy.winding = winding;
        return copy;
    }
}
