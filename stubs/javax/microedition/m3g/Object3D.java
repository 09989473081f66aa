// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt. Only the members the game
// calls are here.
package javax.microedition.m3g;

import java.util.IdentityHashMap;

public abstract class Object3D {
    Object3D() {
    }

    /**
     * A copy of this object. Nodes are copied with their subtree (Group children, the skeleton of
     * a SkinnedMesh); other referenced objects (appearances, textures, images, vertex data) are
     * shared. The copy has no parent.
     */
    public final Object3D duplicate() {
        return duplicateObject(new IdentityHashMap<Object3D, Object3D>());
    }

    /**
     * copies maps each object duplicated so far to its copy.
     */
    abstract Object3D duplicateObject(IdentityHashMap<Object3D, Object3D> copies);
}
