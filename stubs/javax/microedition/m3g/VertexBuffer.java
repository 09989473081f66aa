// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt; positions and the default
// colour are only kept.
package javax.microedition.m3g;

import java.util.IdentityHashMap;

public class VertexBuffer extends Object3D {
    VertexArray positions;
    float positionScale = 1.0f;
    final float[] positionBias = new float[3];
    int defaultColor = 0xFFFFFFFF;

    public VertexBuffer() {
    }

    /**
     * bias may be null (no bias).
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        if (positions != null && positions.numComponents != 3) {
            throw new IllegalArgumentException("positions need 3 components");
        }
        if (bias != null && bias.length < 3) {
            throw new IllegalArgumentException("bias.length < 3");
        }
        this.positions = positions;
        this.positionScale = scale;
        for (int i = 0; i < 3; i++) {
            positionBias[i] = bias == null ? 0.0f : bias[i];
        }
    }

    /**
     * ARGB colour used where no colour array is set.
     */
    public void setDefaultColor(int ARGB) {
        defaultColor = ARGB;
    }

    Object3D duplicateObject(IdentityHashMap<Object3D, Object3D> copies) {
        VertexBuffer copy = new VertexBuffer();
        copies.put(this, copy);
        copy.positions = positions;
        copy.positionScale = positionScale;
        System.arraycopy(positionBias, 0, copy.positionBias, 0, 3);
        copy.defaultColor = defaultColor;
        return copy;
    }
}
