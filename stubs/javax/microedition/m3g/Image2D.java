// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt. Only the format and size are
// kept; the pixels are never read by the game.
package javax.microedition.m3g;

import java.util.IdentityHashMap;

public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    final int format;
    final int width;
    final int height;
    final boolean mutable;

    /**
     * Made by the Loader and duplicate.
     */
    Image2D(int format, int width, int height, boolean mutable) {
        if (bytesPerPixel(format) == 0 || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid image format or size");
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.mutable = mutable;
    }

    /**
     * Bytes per pixel of format, 0 if format is not an image format.
     */
    static int bytesPerPixel(int format) {
        switch (format) {
        case ALPHA:
        case LUMINANCE:
            return 1;
        case LUMINANCE_ALPHA:
            return 2;
        case RGB:
            return 3;
        case RGBA:
            return 4;
        default:
            return 0;
        }
    }

    Object3D duplicateObject(IdentityHashMap<Object3D, Object3D> copies) {
        Image2D copy = new Image2D(format, width, height, mutable);
        copies.put(this, copy);
        return copy;
    }
}
