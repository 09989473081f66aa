// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt. The component references are
// real state.
package javax.microedition.m3g;

import java.util.IdentityHashMap;

public class Appearance extends Object3D {
    /** Texture units of this implementation. */
    static final int TEXTURE_UNITS = 2;

    CompositingMode compositingMode;
    PolygonMode polygonMode;
    final Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

    public Appearance() {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public Texture2D getTexture(int index) {
        if (index < 0 || index >= TEXTURE_UNITS) {
            throw new IndexOutOfBoundsException("index " + index);
        }
        return textures[index];
    }

    /**
     * The copy refers to the same component objects.
     */
    Object3D duplicateObject(IdentityHashMap<Object3D, Object3D> copies) {
        Appearance copy = new Appearance();
        copies.put(this, copy);
        copy.compositingMode = compositingMode;
        copy.polygonMode = polygonMode;
        System.arraycopy(textures, 0, copy.textures, 0, TEXTURE_UNITS);
        return copy;
    }
}
