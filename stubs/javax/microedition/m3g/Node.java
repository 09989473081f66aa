// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt. Parent links, the rendering
// flag and getTransformTo are real.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    /** Set by Group.addChild/removeChild (and by SkinnedMesh for its skeleton). */
    Node parent;
    boolean renderingEnabled = true;

    Node() {
    }

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    /**
     * Fills transform with the transformation from this node's coordinates to target's, through
     * the composite transforms up to the nearest common ancestor. Returns false, leaving
     * transform unchanged, when the nodes have no common ancestor.
     *
     * @throws ArithmeticException if the path down to target cannot be inverted
     */
    public boolean getTransformTo(Node target, Transform transform) {
        if (target == null || transform == null) {
            throw new NullPointerException();
        }
        if (target == this) {
            transform.setIdentity();
            return true;
        }
        Node s = this;
        Node t = target;
        int sd = depth(s);
        int td = depth(t);
        while (sd > td) {
            s = s.parent;
            sd--;
        }
        while (td > sd) {
            t = t.parent;
            td--;
        }
        while (s != t) {
            s = s.parent;
            t = t.parent;
        }
        Node pivot = s;
        if (pivot == null) {
            return false;
        }
        Transform result = new Transform();
        if (pivot != target) {
            upPath(target, pivot, result);
            result.invert();
        }
        if (pivot != this) {
            Transform source = new Transform();
            upPath(this, pivot, source);
            Transform.multiply(result.m, source.m);
        }
        System.arraycopy(result.m, 0, transform.m, 0, 16);
        return true;
    }

    /**
     * out = C(a1) ... C(from): from's coordinates to ancestor's, a1 being ancestor's child on the
     * path.
     */
    private static void upPath(Node from, Node ancestor, Transform out) {
        out.setIdentity();
        Transform c = new Transform();
        for (Node n = from; n != ancestor; n = n.parent) {
            n.getComposite(c);
            Transform.multiply(c.m, out.m);
            System.arraycopy(c.m, 0, out.m, 0, 16);
        }
    }

    private static int depth(Node n) {
        int d = 0;
        for (; n != null; n = n.parent) {
            d++;
        }
        return d;
    }

    void copyNode(Node to) {
        copyTransformable(to);
        to.renderingEnabled = renderingEnabled;
    }
}
