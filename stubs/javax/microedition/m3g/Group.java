// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt. The child list and parent
// links are real.
package javax.microedition.m3g;

import java.util.IdentityHashMap;
import java.util.Vector;

public class Group extends Node {
    final Vector<Node> children = new Vector<Node>();

    public Group() {
    }

    /**
     * @throws IllegalArgumentException if child is this group, a World, already has a parent,
     *         or is an ancestor of this group
     */
    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child == this) {
            throw new IllegalArgumentException("a group cannot be its own child");
        }
        if (child instanceof World) {
            throw new IllegalArgumentException("a World cannot be a child");
        }
        if (child.parent != null) {
            throw new IllegalArgumentException("the node already has a parent");
        }
        for (Node n = parent; n != null; n = n.parent) {
            if (n == child) {
                throw new IllegalArgumentException("the node is an ancestor of this group");
            }
        }
        children.addElement(child);
        child.parent = this;
    }

    /**
     * Does nothing if child is null or not a child of this group.
     */
    public void removeChild(Node child) {
        if (child != null && child.parent == this && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        if (index < 0 || index >= children.size()) {
            throw new IndexOutOfBoundsException("index " + index);
        }
        return children.elementAt(index);
    }

    Object3D duplicateObject(IdentityHashMap<Object3D, Object3D> copies) {
        Group copy = new Group();
        copyGroup(copy, copies);
        return copy;
    }

    void copyGroup(Group to, IdentityHashMap<Object3D, Object3D> copies) {
        copies.put(this, to);
        copyNode(to);
        for (int i = 0; i < children.size(); i++) {
            to.addChild((Node) children.elementAt(i).duplicateObject(copies));
        }
    }
}
