// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt.
package javax.microedition.m3g;

import java.util.IdentityHashMap;

public class World extends Group {
    /**
     * Unlike the JSR-184 class, this stub has no getActiveCamera or getBackground to read these
     * back.
     */
    Camera activeCamera;
    Background background;

    public World() {
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException();
        }
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    Object3D duplicateObject(IdentityHashMap<Object3D, Object3D> copies) {
        World copy = new World();
        copyGroup(copy, copies);
        copy.background = background;
        Object3D camera = copies.get(activeCamera);
        copy.activeCamera = camera != null ? (Camera) camera : activeCamera;
        return copy;
    }
}
