/*
 * Helpers for an M3G scene graph: projecting fixed-point points to the screen, mapping projected
 * points to a viewport, and changing compositing, textures and polygon winding across a node tree.
 * The recursive helpers walk Group children depth first and change only Mesh appearances. The
 * value 268435455 marks an unprojectable point; projectToScreen writes it and offsetScreenPoint
 * passes it through unchanged.
 */
package src;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class SceneUtil {
    static {
        new Transform();
        new Transform();
        new Transform();
        new Transform();
    }

    /**
     * Scratch objects reused by projectToScreen so that it allocates nothing per call; calls from
     * different threads would overwrite each other's intermediate values.
     */
    private static Transform viewTransform = new Transform();
    private static Transform projTransform = new Transform();
    private static Transform combinedTransform = new Transform();
    private static Transform nodeTransform = new Transform();
    private static float[] homogeneous = new float[4];

    /**
     * point holds fixed-point x, y and z. With node null, point is taken as world coordinates;
     * otherwise it is in node's local space.
     */
    public static void projectToScreen(int[] point, Node node, World world, Camera camera, int[] screen) {
        Transform view = viewTransform;
        Transform proj = projTransform;
        Transform combined;
        (combined = combinedTransform).setIdentity();
        world.getTransformTo(camera, view);
        camera.getProjection(proj);
        // postMultiply appends on the right, so combined ends as projection times view times node
        // transform, and a column vector passes through the node transform first and the
        // projection last.
        combined.postMultiply(proj);
        combined.postMultiply(view);
        if (node != null) {
            Transform nodeT = nodeTransform;
            node.getTransformTo(world, nodeT);
            combined.postMultiply(nodeT);
        }
        float[] hom;
        (hom = homogeneous)[0] = FixedMath.toFloat(point[0]);
        hom[1] = FixedMath.toFloat(point[1]);
        hom[2] = FixedMath.toFloat(point[2]);
        // w set to 1 makes the point a position, so translations in the matrices apply to it.
        hom[3] = 1.0F;
        combined.transform(hom);
        // Negative w means the point is behind the camera and falls through to the sentinel. Zero
        // w returns x and y without division, and positive w scales x and y by a fixed-point
        // reciprocal of w (the perspective divide).
        if (hom[3] >= 0.0F) {
            if (hom[3] == 0.0F) {
                screen[0] = FixedMath.toFixed(hom[0]);
                screen[1] = FixedMath.toFixed(hom[1]);
                return;
            }
            int scale = FixedMath.div(65536, FixedMath.toFixed(hom[3]));
            screen[0] = FixedMath.mul(FixedMath.toFixed(hom[0]), scale);
            screen[1] = FixedMath.mul(FixedMath.toFixed(hom[1]), scale);
            return;
        }
        // point lies behind the camera
        screen[0] = 268435455;
        screen[1] = 268435455;
    }

    /**
     * Maps a projected point onto a viewport at x, y of size width by height. A projected (0, 0)
     * lands on the centre (x + width/2, y + height/2). The y term is subtracted because screen y
     * grows downward. An odd width or height loses its last pixel to the shift.
     */
    public static void offsetScreenPoint(int[] point, int[] result, int x, int y, int width, int height) {
        if (point[0] != 268435455 && point[1] != 268435455) {
            int halfW = width >> 1;
            int halfH = height >> 1;
            result[0] = x + halfW + FixedMath.mul(point[0], halfW);
            result[1] = y + halfH - FixedMath.mul(point[1], halfH);
            return;
        }
        result[0] = 268435455;
        result[1] = 268435455;
    }

    /**
     * Only a Group root is processed; any other node, including a Mesh passed directly, is
     * ignored. One CompositingMode object is shared by every appearance it reaches, so changing it
     * later affects all of them.
     */
    public static void applyCompositing(Node node, int blending, boolean depthTest, boolean depthWrite, float offsetFactor, float offsetUnits) {
        if (node instanceof Group) {
            CompositingMode mode;
            (mode = new CompositingMode()).setBlending(blending);
            mode.setDepthTestEnable(depthTest);
            mode.setDepthWriteEnable(depthWrite);
            mode.setDepthOffset(offsetFactor, offsetUnits);
            applyCompositingToGroup((Group) node, mode);
        }
    }

    private static void applyCompositingToGroup(Group group, CompositingMode mode) {
        for (int i = 0; i < group.getChildCount(); i++) {
            Node child;
            if ((child = group.getChild(i)) instanceof Group) {
                applyCompositingToGroup((Group) child, mode);
            } else if (child instanceof Mesh) {
                Mesh mesh = (Mesh) child;
                for (int j = 0; j < mesh.getSubmeshCount(); j++) {
                    Appearance appearance = mesh.getAppearance(j);
                    // Submeshes without an appearance are skipped rather than given one.
                    if (appearance != null) {
                        appearance.setCompositingMode(mode);
                    }
                }
            }
        }
    }

    /**
     * Changes only appearance 0 and texture unit 0 of each mesh found, so every such mesh must
     * have both. The image is set on the existing Texture2D, so other meshes sharing that texture
     * change too.
     */
    private static void setGroupTexture(Group group, Image2D image) {
        for (int i = 0; i < group.getChildCount(); i++) {
            Node child = group.getChild(i);
            Mesh mesh = null;
            if (child instanceof Group) {
                setGroupTexture((Group) child, image);
            } else if (child instanceof Mesh) {
                mesh = (Mesh) child;
            } else if (child instanceof SkinnedMesh) {
                mesh = (Mesh) child;
            }
            if (mesh != null) {
                Appearance appearance;
                Texture2D texture;
                (texture = (appearance = mesh.getAppearance(0)).getTexture(0)).setImage(image);
            }
        }
    }

    /**
     * Like setGroupTexture for each array entry, but meshes given directly in the array also
     * switch to alpha blending, while meshes reached through a Group keep their blending. Those
     * direct meshes need a CompositingMode on appearance 0.
     */
    public static void setTextureImage(Object[] objects, Image2D image, boolean flag) {
        for (int i = 0; i < objects.length; i++) {
            Object o = objects[i];
            Mesh mesh = null;
            if (o instanceof Group) {
                setGroupTexture((Group) o, image);
            } else if (o instanceof Mesh) {
                mesh = (Mesh) o;
            } else if (o instanceof SkinnedMesh) {
                mesh = (Mesh) o;
            }
            if (mesh != null) {
                Appearance appearance;
                Texture2D texture;
                (texture = (appearance = mesh.getAppearance(0)).getTexture(0)).setImage(image);
                appearance.getCompositingMode().setBlending(CompositingMode.ALPHA);
            }
        }
    }

    /**
     * Reverses the winding of appearance 0 on every Mesh in the tree. For example, CCW becomes CW,
     * and any value other than CW also becomes CW.
     */
    public static void flipWinding(Node node) {
        if (node instanceof Group) {
            Group group = (Group) node;
            for (int i = 0; i < group.getChildCount(); i++) {
                flipWinding(group.getChild(i));
            }
            return;
        }
        if (node instanceof Mesh) {
            Mesh mesh;
            Appearance appearance;
            PolygonMode mode;
            (mode = (PolygonMode) (appearance = (Appearance) (mesh = (Mesh) node).getAppearance(0)
                    .duplicate()).getPolygonMode().duplicate())
                    .setWinding(mode.getWinding() == PolygonMode.WINDING_CW ? PolygonMode.WINDING_CCW : PolygonMode.WINDING_CW);
            appearance.setPolygonMode(mode);
            mesh.setAppearance(0, appearance);
        }
    }
}
