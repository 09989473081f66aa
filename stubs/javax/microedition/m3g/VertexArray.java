// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt; the values are only kept.
package javax.microedition.m3g;

import java.util.IdentityHashMap;

public class VertexArray extends Object3D {
    final int numVertices;
    final int numComponents;
    final int componentSize;
    /** numVertices * numComponents values; 1-byte components are stored sign-extended. */
    final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException("invalid vertex array size");
        }
        this.numVertices = numVertices;
        this.numComponents = numComponents;
        this.componentSize = componentSize;
        this.values = new short[numVertices * numComponents];
    }

    /**
     * The JSR-184 class also has a byte[] overload of set for 1-byte arrays; it is missing here,
     * so no public method fills such an array and its values stay zero.
     */
    public void set(int firstVertex, int numVertices, short[] values) {
        if (values == null) {
            throw new NullPointerException();
        }
        if (componentSize != 2) {
            throw new IllegalStateException("component size is not 2");
        }
        if (numVertices < 0 || values.length < numVertices * numComponents) {
            throw new IllegalArgumentException("too few values");
        }
        if (firstVertex < 0 || firstVertex + numVertices > this.numVertices) {
            throw new IndexOutOfBoundsException("vertex range");
        }
        System.arraycopy(values, 0, this.values, firstVertex * numComponents, numVertices * numComponents);
    }

    Object3D duplicateObject(IdentityHashMap<Object3D, Object3D> copies) {
        VertexArray copy = new VertexArray(numVertices, numComponents, componentSize);
        copies.put(this, copy);
        System.arraycopy(values, 0, copy.values, 0, values.length);
        return copy;
    }
}
