/*
 * Builds the M3G parts for a flat square at z = 0: four vertex positions, one triangle strip over
 * them, a default appearance and a parallel camera, all kept in package-visible fields.
 */
package src;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class BackgroundQuad
{

    VertexBuffer vertices;
    IndexBuffer indices;
    Appearance appearance;
    Camera camera;

    public BackgroundQuad()
    {
        short[] vertex = new short[4 * 3];

        // 0
        vertex[0] = -1;
        vertex[1] = 1;
        // z
        vertex[2] = 0;

        // 1
        vertex[3] = -1;
        vertex[4] = -1;
        // z
        vertex[5] = 0;

        // 2
        vertex[6] = 1;
        vertex[7] = 1;
        // z
        vertex[8] = 0;

        // 3
        vertex[9] = 1;
        vertex[10] = -1;
        // z
        vertex[11] = 0;

        // Four vertices of three components each, stored as two-byte values to match the short
        // array; scale 1 and a null bias keep the coordinates as written.
        VertexArray vertsObj = new VertexArray(4, 3, 2);
        vertsObj.set(0, 4, vertex);
        vertices = new VertexBuffer();
        vertices.setPositions(vertsObj, 1, null);

        int[] stripLengths =
        {
            4
        };
        // One strip of four indices from 0 visits vertices 0 to 3, giving two triangles that share
        // the edge from vertex 1 to vertex 2 and together cover the square.
        indices = new TriangleStripArray(0, stripLengths);

        appearance = new Appearance();
        CompositingMode cmp = new CompositingMode();
        appearance.setCompositingMode(cmp);

        camera = new Camera();
        // A parallel projection with near -1 and far 1 keeps the quad's z = 0 plane between the
        // clip planes.
        camera.setParallel(1, 1, -1, 1);
    }
}
