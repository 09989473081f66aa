// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt; the strips are only kept.
package javax.microedition.m3g;

import java.util.IdentityHashMap;

/**
 * Unlike the JSR-184 class, where the explicit-index constructor is public, this stub lets only
 * code in its own package build arrays with explicit indices, so application code can only make
 * implicit index runs.
 */
public class TriangleStripArray extends IndexBuffer {
    /** Explicit indices, or null for the implicit run firstIndex, firstIndex + 1, ... */
    final int[] indices;
    final int firstIndex;
    final int[] stripLengths;

    /**
     * Implicit indices starting at firstIndex.
     */
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        int total = checkLengths(stripLengths);
        if (firstIndex < 0 || firstIndex + total > 65536) {
            throw new IllegalArgumentException("index range");
        }
        this.indices = null;
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths.clone();
    }

    /**
     * Explicit indices; made by the Loader.
     */
    TriangleStripArray(int[] indices, int[] stripLengths) {
        int total = checkLengths(stripLengths);
        if (indices.length < total) {
            throw new IllegalArgumentException("too few indices");
        }
        for (int i = 0; i < total; i++) {
            if (indices[i] < 0 || indices[i] > 65535) {
                throw new IllegalArgumentException("index out of range");
            }
        }
        this.indices = indices.clone();
        this.firstIndex = 0;
        this.stripLengths = stripLengths.clone();
    }

    private static int checkLengths(int[] stripLengths) {
        if (stripLengths == null) {
            throw new NullPointerException();
        }
        if (stripLengths.length == 0) {
            throw new IllegalArgumentException("no strips");
        }
        int total = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            if (stripLengths[i] < 3) {
                throw new IllegalArgumentException("strip shorter than 3");
            }
            total += stripLengths[i];
            if (total > 65536) {
                throw new IllegalArgumentException("too many indices");
            }
        }
        return total;
    }

    Object3D duplicateObject(IdentityHashMap<Object3D, Object3D> copies) {
        TriangleStripArray copy = indices == null
                ? new TriangleStripArray(firstIndex, stripLengths)
                : new TriangleStripArray(indices, stripLengths);
        copies.put(this, copy);
        return copy;
    }
}
