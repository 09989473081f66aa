// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt. The skeleton group is a
// child of the mesh (its parent link is set); bone weights are not kept.
package javax.microedition.m3g;

import java.util.IdentityHashMap;

public class SkinnedMesh extends Mesh {
    Group skeleton;

    /**
     * Used by the Loader and duplicate.
     */
    SkinnedMesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances, Group skeleton) {
        super(vertices, submeshes, appearances);
        if (skeleton == null) {
            throw new NullPointerException();
        }
        if (skeleton instanceof World || skeleton.parent != null) {
            throw new IllegalArgumentException("the skeleton is a World or already has a parent");
        }
        this.skeleton = skeleton;
        skeleton.parent = this;
    }

    /**
     * The skeleton is duplicated with the mesh.
     */
    Object3D duplicateObject(IdentityHashMap<Object3D, Object3D> copies) {
        SkinnedMesh copy = new SkinnedMesh(vertices, submeshes, appearances,
                (Group) skeleton.duplicateObject(copies));
        copies.put(this, copy);
        copyNode(copy);
        return copy;
    }
}
