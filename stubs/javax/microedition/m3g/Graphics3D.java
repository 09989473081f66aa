// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt. Rendering draws nothing;
// only the binding, viewport and camera state is kept.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        synchronized (Graphics3D.class) {
            if (instance == null) {
                instance = new Graphics3D();
            }
            return instance;
        }
    }

    public void bindTarget(Object target) {
        bindTarget(target, true, 0);
    }

    /**
     * target is an lcdui Graphics or a mutable Image2D; the viewport becomes the whole target
     * (the clip area for a Graphics).
     */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        // M3G throws IllegalArgumentException for hints that are not a combination of its hint
        // bits. This stub ignores hints and depthBuffer.
        if (target == null) {
            throw new NullPointerException();
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        if (target instanceof javax.microedition.lcdui.Graphics) {
            javax.microedition.lcdui.Graphics g = (javax.microedition.lcdui.Graphics) target;
            setViewportState(g.getClipX() + g.getTranslateX(), g.getClipY() + g.getTranslateY(),
                    g.getClipWidth(), g.getClipHeight());
        } else if (target instanceof Image2D && ((Image2D) target).mutable) {
            Image2D image = (Image2D) target;
            setViewportState(0, 0, image.width, image.height);
        } else {
            throw new IllegalArgumentException("target is not a Graphics or a mutable Image2D");
        }
        this.target = target;
    }

    /**
     * Does nothing when no target is bound.
     */
    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("viewport size");
        }
        setViewportState(x, y, width, height);
    }

    private void setViewportState(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /**
     * transform is the camera-to-world transform; null means identity. It is copied.
     */
    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        if (transform == null) {
            cameraTransform.setIdentity();
        } else {
            System.arraycopy(transform.m, 0, cameraTransform.m, 0, 16);
        }
    }

    public void clear(Background background) {
        checkTarget();
    }

    public void render(World world) {
        if (world == null) {
            throw new NullPointerException();
        }
        checkTarget();
        if (world.activeCamera == null) {
            throw new IllegalStateException("the world has no active camera");
        }
    }

    public void render(Node node, Transform transform) {
        if (node == null) {
            throw new NullPointerException();
        }
        checkTarget();
        checkCamera();
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
        if (vertices == null || triangles == null || appearance == null) {
            throw new NullPointerException();
        }
        checkTarget();
        checkCamera();
    }

    private void checkTarget() {
        if (target == null) {
            throw new IllegalStateException("no target is bound");
        }
    }

    private void checkCamera() {
        if (camera == null) {
            throw new IllegalStateException("no camera is set");
        }
    }
}
