/*
 * Stores a four-vertex polygon in fixed-point coordinates and tests two polygons for overlap in
 * the x-z plane, ignoring y. For each edge of either polygon, overlaps builds the edge's
 * perpendicular and asks FixedMath.classifySide where the other polygon's vertices lie relative to
 * that edge.
 */
package src;

final class Polygon {
    private int[][] vertices = new int[4][3];
    /**
     * Scratch vectors shared by every overlaps call, so two calls must not run at the same time.
     */
    private static int[] tmpVec = new int[2];
    private static int[] normal = new int[2];

    public Polygon(byte count) {
    }

    public final void setVertex(byte index, float[] coords) {
        int x = FixedMath.toFixed(coords[0]);
        int y = FixedMath.toFixed(coords[1]);
        int z = FixedMath.toFixed(coords[2]);
        vertices[index][0] = x;
        vertices[index][1] = y;
        vertices[index][2] = z;
    }

    /**
     * A classifySide result of 1 on any edge returns false at once. Each p1 edge that gives 0 is
     * written to edges as its start-vertex index and then -1, so edges needs room for five
     * entries; if no edge gives 0, edges is not written.
     */
    public static boolean overlaps(Polygon p1, Polygon p2, byte[] edges) {
        byte count = 0;
        byte i = 0;
        // prev starts at the last vertex, so the first edge runs from vertex 3 back to vertex 0
        // and closes the outline.
        byte prev = (byte) (p1.vertices.length - 1);
        while (i < p1.vertices.length) {
            tmpVec[0] = p1.vertices[i][0] - p1.vertices[prev][0];
            tmpVec[1] = p1.vertices[i][2] - p1.vertices[prev][2];
            FixedMath.perpendicular(tmpVec, normal);
            tmpVec[0] = p1.vertices[i][0];
            tmpVec[1] = p1.vertices[i][2];
            byte side;
            if ((side = FixedMath.classifySide(p2.vertices, normal, tmpVec)) == 1) {
                return false;
            }
            if (side == 0) {
                edges[count++] = prev;
                edges[count] = -1;
            }
            prev = i++;
        }
        byte j = 0;
        byte prev2 = (byte) (p2.vertices.length - 1);
        while (j < p2.vertices.length) {
            tmpVec[0] = p2.vertices[j][0] - p2.vertices[prev2][0];
            tmpVec[1] = p2.vertices[j][2] - p2.vertices[prev2][2];
            FixedMath.perpendicular(tmpVec, normal);
            tmpVec[0] = p2.vertices[j][0];
            tmpVec[1] = p2.vertices[j][2];
            if (FixedMath.classifySide(p1.vertices, normal, tmpVec) == 1) {
                return false;
            }
            prev2 = j++;
        }
        return true;
    }
}
