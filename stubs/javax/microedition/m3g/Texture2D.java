// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt; the image is only kept.
package javax.microedition.m3g;

import java.util.IdentityHashMap;

public class Texture2D extends Transformable {
    Image2D image;

    public Texture2D(Image2D image) {
        setImage(image);
    }

    /**
     * @throws IllegalArgumentException if a side of image is not a power of two
     */
    public void setImage(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (Integer.bitCount(image.width) != 1 || Integer.bitCount(image.height) != 1) {
            throw new IllegalArgumentException("texture sides must be powers of two");
        }
        this.image = image;
    }

    Object3D duplicateObject(IdentityHashMap<Object3D, Object3D> copies) {
        Texture2D copy = new Texture2D(image);
        copies.put(this, copy);
        copyTransformable(copy);
        return copy;
    }
}
