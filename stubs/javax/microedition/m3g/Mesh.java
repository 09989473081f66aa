// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt. Submeshes and appearances
// are real state.
package javax.microedition.m3g;

import java.util.IdentityHashMap;

public class Mesh extends Node {
    VertexBuffer vertices;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    /**
     * Used by the Loader and duplicate; appearances entries may be null.
     */
    Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        if (vertices == null || submeshes == null) {
            throw new NullPointerException();
        }
        if (submeshes.length == 0 || (appearances != null && appearances.length < submeshes.length)) {
            throw new IllegalArgumentException("no submeshes, or fewer appearances than submeshes");
        }
        for (int i = 0; i < submeshes.length; i++) {
            if (submeshes[i] == null) {
                throw new NullPointerException("submesh " + i);
            }
        }
        this.vertices = vertices;
        this.submeshes = submeshes.clone();
        this.appearances = new Appearance[submeshes.length];
        if (appearances != null) {
            System.arraycopy(appearances, 0, this.appearances, 0, submeshes.length);
        }
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[checkIndex(index)];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[checkIndex(index)] = appearance;
    }

    private int checkIndex(int index) {
        if (index < 0 || index >= submeshes.length) {
            throw new IndexOutOfBoundsException("index " + index);
        }
        return index;
    }

    /**
     * The copy shares the vertex buffer, index buffers and Appearance objects, in arrays of its
     * own.
     */
    Object3D duplicateObject(IdentityHashMap<Object3D, Object3D> copies) {
        Mesh copy = new Mesh(vertices, submeshes, appearances);
        copies.put(this, copy);
        copyNode(copy);
        return copy;
    }
}
