// Stand-in for the JSR-184 (M3G) API: the renderer is not rebuilt. The Loader reads real M3G
// files (JSR-184 file format 1.0: file identifier, sections, objects) and returns their root
// objects. Object types this stand-in has no class for (AnimationController, AnimationTrack,
// Fog, Light, Material, MorphingMesh, Sprite3D, KeyframeSequence) are read and checked but not
// made: they keep their place in the object numbering, are never roots, and a Group child of
// such a type is left out.
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.Adler32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Parses M3G data section by section. For each section it checks the checksum, inflates zlib data
 * where the section is compressed, and reads its objects in file order, recording each object's
 * type. Every object that another one refers to is marked, and the objects left unmarked are
 * returned as the roots. This stub accepts only M3G files; the JSR-184 Loader also loads PNG
 * images into an Image2D. Objects of types this stub has no class for become null entries, so it
 * can return fewer roots and keep less scene state than the JSR-184 Loader.
 */
public class Loader {
    private static final byte[] IDENTIFIER = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A
    };

    // Object types of the file format.
    private static final int HEADER = 0;
    private static final int ANIMATION_CONTROLLER = 1;
    private static final int ANIMATION_TRACK = 2;
    private static final int APPEARANCE = 3;
    private static final int BACKGROUND = 4;
    private static final int CAMERA = 5;
    private static final int COMPOSITING_MODE = 6;
    private static final int FOG = 7;
    private static final int POLYGON_MODE = 8;
    private static final int GROUP = 9;
    private static final int IMAGE_2D = 10;
    private static final int TRIANGLE_STRIP_ARRAY = 11;
    private static final int LIGHT = 12;
    private static final int MATERIAL = 13;
    private static final int MESH = 14;
    private static final int MORPHING_MESH = 15;
    private static final int SKINNED_MESH = 16;
    private static final int TEXTURE_2D = 17;
    private static final int SPRITE_3D = 18;
    private static final int KEYFRAME_SEQUENCE = 19;
    private static final int VERTEX_ARRAY = 20;
    private static final int VERTEX_BUFFER = 21;
    private static final int WORLD = 22;
    private static final int EXTERNAL_REFERENCE = 255;
    /** Reference class that accepts every Node type. */
    private static final int ANY_NODE = -1;

    /** The loaded objects in file order, header excluded: reference index i + 2 is entry i. */
    private final Vector<Object3D> objects = new Vector<Object3D>();
    private final Vector<Integer> types = new Vector<Integer>();
    private final Vector<Boolean> referenced = new Vector<Boolean>();

    /** TotalFileSize from the header object, -1 until it is read. */
    private long headerFileSize = -1;

    /** The object being read: data[pos .. end). */
    private byte[] data;
    private int pos;
    private int end;

    private Loader() {
    }

    /**
     * Reads the M3G file that starts at data[offset] and returns its root objects (those no
     * other object in the file refers to), in file order.
     *
     * @throws IOException if the data is not a valid M3G file
     */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        if (data == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || offset >= data.length) {
            throw new IndexOutOfBoundsException("offset " + offset);
        }
        return new Loader().loadFile(data, offset);
    }

    private Object3D[] loadFile(byte[] file, int offset) throws IOException {
        if (file.length - offset < IDENTIFIER.length) {
            throw new IOException("not an M3G file");
        }
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (file[offset + i] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file (bad file identifier)");
            }
        }
        int at = offset + IDENTIFIER.length;
        long fileSize = -1;
        for (int section = 0; fileSize < 0 || at - offset < fileSize; section++) {
            if (at == file.length) {
                throw new IOException(fileSize < 0 ? "no header object"
                        : "file ends before its TotalFileSize (" + fileSize + " bytes)");
            }
            if (file.length - at < 13) {
                throw new IOException("section " + section + " is truncated");
            }
            int scheme = file[at] & 0xFF;
            long total = uint32(file, at + 1);
            long uncompressed = uint32(file, at + 5);
            if (scheme > 1) {
                throw new IOException("section " + section + ": unknown compression scheme " + scheme);
            }
            if (total < 13 || total > file.length - at) {
                throw new IOException("section " + section + ": bad TotalSectionLength " + total);
            }
            int stored = (int) total - 13;
            Adler32 adler = new Adler32();
            adler.update(file, at, (int) total - 4);
            if ((int) adler.getValue() != (int) uint32(file, at + (int) total - 4)) {
                throw new IOException("section " + section + ": bad checksum");
            }
            if (scheme == 0) {
                if (uncompressed != stored) {
                    throw new IOException("section " + section + ": UncompressedLength " + uncompressed
                            + " differs from the stored length " + stored);
                }
                readObjects(file, at + 9, at + 9 + stored, section);
            } else {
                if (uncompressed > Integer.MAX_VALUE - 8) {
                    throw new IOException("section " + section + " is too large");
                }
                byte[] body = inflate(file, at + 9, stored, (int) uncompressed, section);
                readObjects(body, 0, body.length, section);
            }
            if (section == 0) {
                fileSize = headerFileSize;
            }
            at += (int) total;
        }
        if (at - offset != fileSize) {
            throw new IOException("TotalFileSize is " + fileSize + " but the sections end at byte " + (at - offset));
        }
        Vector<Object3D> roots = new Vector<Object3D>();
        for (int i = 0; i < objects.size(); i++) {
            if (objects.elementAt(i) != null && !referenced.elementAt(i).booleanValue()) {
                roots.addElement(objects.elementAt(i));
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private static byte[] inflate(byte[] file, int off, int len, int size, int section) throws IOException {
        byte[] out = new byte[size];
        if (size == 0) {
            return out;
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(file, off, len);
            int n = 0;
            while (n < size) {
                int got = inflater.inflate(out, n, size - n);
                if (got == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                n += got;
            }
            if (n != size) {
                throw new IOException("section " + section + ": inflates to " + n + " bytes, not " + size);
            }
        } catch (DataFormatException e) {
            throw new IOException("section " + section + ": bad zlib data: " + e.getMessage());
        } finally {
            inflater.end();
        }
        return out;
    }

    private void readObjects(byte[] body, int from, int to, int section) throws IOException {
        int at = from;
        while (at < to) {
            if (to - at < 5) {
                throw new IOException("section " + section + ": truncated object");
            }
            int type = body[at] & 0xFF;
            long length = uint32(body, at + 1);
            if (length > to - at - 5) {
                throw new IOException("section " + section + ": object of type " + type + " overruns its section");
            }
            data = body;
            pos = at + 5;
            end = pos + (int) length;
            if ((section == 0) != (type == HEADER) || (type == HEADER && headerFileSize >= 0)) {
                throw new IOException("the header object must be the first section's only object"
                        + " (found type " + type + " in section " + section + ")");
            }
            String where = "object " + (objects.size() + 2) + " (type " + type + ")";
            Object3D object;
            try {
                object = readObject(type);
            } catch (RuntimeException e) {
                // the constructors and setters reject invalid values
                throw new IOException(where + ": " + e);
            } catch (IOException e) {
                throw new IOException(where + ": " + e.getMessage());
            }
            if (pos != end) {
                throw new IOException(where + ": " + (end - pos) + " bytes left unread in the object");
            }
            if (type != HEADER) {
                objects.addElement(object);
                types.addElement(Integer.valueOf(type));
                referenced.addElement(Boolean.FALSE);
            }
            at = end;
        }
    }

    private Object3D readObject(int type) throws IOException {
        switch (type) {
        case HEADER:
            readHeader();
            return null;
        // This case, and the cases for AnimationTrack, Fog, Light, Material, Sprite3D and
        // KeyframeSequence, only check and skip the object and yield null, so no object is built
        // and none can be a root; the JSR-184 Loader builds each of these.
        case ANIMATION_CONTROLLER:
            readObject3D();
            skip(24);
            return null;
        case ANIMATION_TRACK:
            readObject3D();
            refIndex(KEYFRAME_SEQUENCE);
            refIndex(ANIMATION_CONTROLLER);
            int32();
            return null;
        case APPEARANCE:
            return readAppearance();
        case BACKGROUND:
            return readBackground();
        case CAMERA:
            return readCamera();
        case COMPOSITING_MODE:
            return readCompositingMode();
        case FOG:
            readObject3D();
            skip(3);
            skip(uint8() == 80 ? 4 : 8); // EXPONENTIAL: density; LINEAR: near, far
            return null;
        case POLYGON_MODE:
            return readPolygonMode();
        case GROUP: {
            Group group = new Group();
            readGroup(group);
            return group;
        }
        case IMAGE_2D:
            return readImage2D();
        case TRIANGLE_STRIP_ARRAY:
            return readTriangleStripArray();
        case LIGHT:
            readNode(null);
            skip(28);
            return null;
        case MATERIAL:
            readObject3D();
            skip(17);
            bool();
            return null;
        case MESH:
        case MORPHING_MESH:
        case SKINNED_MESH:
            return readMesh(type);
        case TEXTURE_2D:
            return readTexture2D();
        case SPRITE_3D:
            readNode(null);
            refIndex(IMAGE_2D);
            refIndex(APPEARANCE);
            bool();
            skip(16);
            return null;
        case KEYFRAME_SEQUENCE:
            readKeyframeSequence();
            return null;
        case VERTEX_ARRAY:
            return readVertexArray();
        case VERTEX_BUFFER:
            return readVertexBuffer();
        case WORLD:
            return readWorld();
        case EXTERNAL_REFERENCE:
            throw new IOException("external references are not supported");
        default:
            throw new IOException("unknown object type");
        }
    }

    private void readHeader() throws IOException {
        int major = uint8();
        int minor = uint8();
        if (major != 1 || minor != 0) {
            throw new IOException("version " + major + "." + minor + " is not 1.0");
        }
        bool(); // hasExternalReferences
        headerFileSize = uint32();
        uint32(); // ApproximateContentSize
        while (uint8() != 0) {
            // AuthoringField, a null-terminated string
        }
    }

    /**
     * The user ID, animation tracks and user parameters are checked and then discarded, so no
     * loaded object carries them, whereas the JSR-184 Loader stores them on the object.
     */
    private void readObject3D() throws IOException {
        int32(); // userID
        int tracks = count(4);
        for (int i = 0; i < tracks; i++) {
            if (refIndex(ANIMATION_TRACK) < 0) {
                throw new IOException("null animation track");
            }
        }
        int parameters = count(8);
        for (int i = 0; i < parameters; i++) {
            int32(); // parameterID
            skip(count(1));
        }
    }

    /**
     * target may be null to read the data without keeping it.
     */
    private void readTransformable(Transformable target) throws IOException {
        readObject3D();
        if (bool()) {
            float tx = float32(), ty = float32(), tz = float32();
            float sx = float32(), sy = float32(), sz = float32();
            float angle = float32(), ax = float32(), ay = float32(), az = float32();
            if (target != null) {
                target.setTranslation(tx, ty, tz);
                target.setScale(sx, sy, sz);
                target.setOrientation(angle, ax, ay, az);
            }
        }
        if (bool()) {
            float[] rows = new float[16];
            for (int i = 0; i < 16; i++) {
                rows[i] = float32();
            }
            if (target != null) {
                Transform t = new Transform();
                t.set(rows);
                target.setTransform(t);
            }
        }
    }

    private void readNode(Node target) throws IOException {
        readTransformable(target);
        boolean rendering = bool();
        // Picking, alpha factor, scope and alignment are read and discarded, and only the
        // rendering flag reaches the Node; the JSR-184 Loader applies all of them.
        bool(); // enablePicking
        uint8(); // alphaFactor
        int32(); // scope
        if (bool()) { // hasAlignment
            uint8(); // zTarget
            uint8(); // yTarget
            refIndex(ANY_NODE);
            refIndex(ANY_NODE);
        }
        if (target != null) {
            target.setRenderingEnable(rendering);
        }
    }

    private void readGroup(Group group) throws IOException {
        readNode(group);
        int children = count(4);
        for (int i = 0; i < children; i++) {
            int index = refIndex(ANY_NODE);
            if (index < 0) {
                throw new IOException("null child");
            }
            Node child = (Node) objects.elementAt(index);
            // A child of a type not built here has a null entry and is dropped, so the Group lacks
            // children that the JSR-184 Loader would attach.
            if (child != null) {
                group.addChild(child);
            }
        }
    }

    private World readWorld() throws IOException {
        World world = new World();
        readGroup(world);
        Camera camera = (Camera) ref(CAMERA);
        if (camera != null) {
            world.setActiveCamera(camera);
        }
        world.setBackground((Background) ref(BACKGROUND));
        return world;
    }

    private Camera readCamera() throws IOException {
        Camera camera = new Camera();
        readNode(camera);
        int projection = uint8();
        if (projection == Camera.GENERIC) {
            float[] rows = new float[16];
            for (int i = 0; i < 16; i++) {
                rows[i] = float32();
            }
            camera.generic.set(rows);
        } else if (projection == Camera.PERSPECTIVE || projection == Camera.PARALLEL) {
            float fovy = float32(), aspect = float32(), near = float32(), far = float32();
            if (projection == Camera.PERSPECTIVE) {
                camera.setPerspective(fovy, aspect, near, far);
            } else {
                camera.setParallel(fovy, aspect, near, far);
            }
        } else {
            throw new IOException("unknown projection type " + projection);
        }
        return camera;
    }

    private Background readBackground() throws IOException {
        Background background = new Background();
        readObject3D();
        // The background color, image and crop rectangle are read and dropped, and the image modes
        // are only checked, so the Background keeps only its two clear flags; the JSR-184 Loader
        // sets all of these.
        skip(4); // backgroundColor
        ref(IMAGE_2D);
        for (int i = 0; i < 2; i++) {
            int mode = uint8();
            if (mode != 32 && mode != 33) { // BORDER, REPEAT
                throw new IOException("bad background image mode " + mode);
            }
        }
        skip(16); // crop rectangle
        background.setDepthClearEnable(bool());
        background.setColorClearEnable(bool());
        return background;
    }

    private Image2D readImage2D() throws IOException {
        readObject3D();
        int format = uint8();
        boolean mutable = bool();
        long width = uint32();
        long height = uint32();
        int bpp = Image2D.bytesPerPixel(format);
        if (bpp == 0) {
            throw new IOException("unknown image format " + format);
        }
        if (width <= 0 || height <= 0 || width > 65536 || height > 65536) {
            throw new IOException("bad image size " + width + "x" + height);
        }
        if (!mutable) {
            int paletteBytes = count(1);
            skip(paletteBytes);
            if (paletteBytes % bpp != 0 || paletteBytes / bpp > 256) {
                throw new IOException("bad palette length " + paletteBytes);
            }
            int pixelBytes = count(1);
            long needed = width * height * (paletteBytes > 0 ? 1 : bpp);
            if (pixelBytes < needed) {
                throw new IOException(pixelBytes + " pixel bytes, " + needed + " needed");
            }
            skip(pixelBytes);
        }
        return new Image2D(format, (int) width, (int) height, mutable);
    }

    private Texture2D readTexture2D() throws IOException {
        int start = pos;
        readTransformable(null);
        Image2D image = (Image2D) ref(IMAGE_2D);
        if (image == null) {
            throw new IOException("texture without an image");
        }
        skip(3); // blendColor
        // Blend color, blending, wrapping and filters are read and discarded, so the Texture2D
        // keeps only its image and transform, unlike with the JSR-184 Loader.
        uint8(); // blending
        uint8(); // wrappingS
        uint8(); // wrappingT
        uint8(); // levelFilter
        uint8(); // imageFilter
        Texture2D texture = new Texture2D(image);
        int done = pos;
        pos = start;
        readTransformable(texture);
        pos = done;
        return texture;
    }

    private Appearance readAppearance() throws IOException {
        Appearance appearance = new Appearance();
        readObject3D();
        // Layer, fog and material are not set on the Appearance in this stub, leaving only
        // compositing mode, polygon mode and textures.
        uint8(); // layer
        appearance.setCompositingMode((CompositingMode) ref(COMPOSITING_MODE));
        ref(FOG);
        appearance.setPolygonMode((PolygonMode) ref(POLYGON_MODE));
        ref(MATERIAL);
        int textures = count(4);
        for (int i = 0; i < textures; i++) {
            Texture2D texture = (Texture2D) ref(TEXTURE_2D);
            if (texture == null) {
                throw new IOException("null texture");
            }
            if (i >= Appearance.TEXTURE_UNITS) {
                throw new IOException("more than " + Appearance.TEXTURE_UNITS + " textures");
            }
            appearance.textures[i] = texture;
        }
        return appearance;
    }

    private CompositingMode readCompositingMode() throws IOException {
        CompositingMode mode = new CompositingMode();
        readObject3D();
        mode.setDepthTestEnable(bool());
        mode.setDepthWriteEnable(bool());
        // Color and alpha write flags and the alpha threshold are discarded here, while the
        // JSR-184 Loader sets them on the CompositingMode.
        bool(); // colorWriteEnabled
        bool(); // alphaWriteEnabled
        mode.setBlending(uint8());
        uint8(); // alphaThreshold
        float factor = float32();
        mode.setDepthOffset(factor, float32());
        return mode;
    }

    private PolygonMode readPolygonMode() throws IOException {
        PolygonMode mode = new PolygonMode();
        readObject3D();
        int culling = uint8();
        int shading = uint8();
        // Culling and shading are checked but not stored, and the three lighting and perspective
        // flags are discarded, so only the winding reaches the PolygonMode.
        if (culling < 160 || culling > 162 || (shading != 164 && shading != 165)) {
            throw new IOException("bad culling " + culling + " or shading " + shading);
        }
        mode.setWinding(uint8());
        bool(); // twoSidedLightingEnabled
        bool(); // localCameraLightingEnabled
        bool(); // perspectiveCorrectionEnabled
        return mode;
    }

    /**
     * Mesh, SkinnedMesh, or (read but not made) MorphingMesh.
     */
    private Mesh readMesh(int type) throws IOException {
        int start = pos;
        readNode(null);
        VertexBuffer vertices = (VertexBuffer) ref(VERTEX_BUFFER);
        if (vertices == null) {
            throw new IOException("mesh without a vertex buffer");
        }
        int count = count(8);
        IndexBuffer[] submeshes = new IndexBuffer[count];
        Appearance[] appearances = new Appearance[count];
        for (int i = 0; i < count; i++) {
            submeshes[i] = (IndexBuffer) ref(TRIANGLE_STRIP_ARRAY);
            appearances[i] = (Appearance) ref(APPEARANCE);
        }
        Mesh mesh = null;
        if (type == MESH) {
            mesh = new Mesh(vertices, submeshes, appearances);
        } else if (type == SKINNED_MESH) {
            Group skeleton = (Group) ref(GROUP);
            int bones = count(16);
            for (int i = 0; i < bones; i++) {
                // Bone references and their vertex ranges and weights are checked and skipped, so
                // the SkinnedMesh gets no bones, unlike with the JSR-184 Loader.
                refIndex(ANY_NODE);
                skip(12); // firstVertex, vertexCount, weight
            }
            mesh = new SkinnedMesh(vertices, submeshes, appearances, skeleton);
        } else {
            // A MorphingMesh is read and checked but yields null, so it is never a root and never
            // a Group child; the JSR-184 Loader builds it.
            int targets = count(8);
            for (int i = 0; i < targets; i++) {
                ref(VERTEX_BUFFER);
                float32(); // weight
            }
        }
        if (mesh != null) {
            int done = pos;
            pos = start;
            readNode(mesh);
            pos = done;
        }
        return mesh;
    }

    private void readKeyframeSequence() throws IOException {
        readObject3D();
        uint8(); // interpolation
        uint8(); // repeatMode
        int encoding = uint8();
        int32(); // duration
        int32(); // validRangeFirst
        int32(); // validRangeLast
        long components = uint32();
        long keyframes = uint32();
        long size;
        if (encoding == 0) {
            size = keyframes * (4 + components * 4);
        } else if (encoding == 1 || encoding == 2) {
            size = components * 8 + keyframes * (4 + components * encoding);
        } else {
            throw new IOException("unknown keyframe encoding " + encoding);
        }
        if (size > end - pos) {
            throw new IOException("keyframes overrun the object");
        }
        skip((int) size);
    }

    private VertexArray readVertexArray() throws IOException {
        readObject3D();
        int componentSize = uint8();
        int components = uint8();
        int encoding = uint8();
        int vertices = uint16();
        if (encoding > 1) {
            throw new IOException("unknown vertex encoding " + encoding);
        }
        VertexArray array = new VertexArray(vertices, components, componentSize);
        short[] previous = new short[components];
        for (int v = 0; v < vertices; v++) {
            for (int c = 0; c < components; c++) {
                int value = componentSize == 1 ? (byte) uint8() : (short) uint16();
                short s = encoding == 0 ? (short) value
                        : componentSize == 1 ? (short) (byte) (previous[c] + value) : (short) (previous[c] + value);
                previous[c] = s;
                array.values[v * components + c] = s;
            }
        }
        return array;
    }

    private VertexBuffer readVertexBuffer() throws IOException {
        VertexBuffer buffer = new VertexBuffer();
        readObject3D();
        int r = uint8(), g = uint8(), b = uint8(), a = uint8();
        buffer.setDefaultColor((a << 24) | (r << 16) | (g << 8) | b);
        VertexArray positions = (VertexArray) ref(VERTEX_ARRAY);
        float[] bias = { float32(), float32(), float32() };
        float scale = float32();
        if (positions != null) {
            buffer.setPositions(positions, scale, bias);
        }
        // The normal, color and texture coordinate arrays, with the latter's bias and scale, are
        // read but not attached to the buffer, while the JSR-184 Loader sets them.
        ref(VERTEX_ARRAY); // normals
        ref(VERTEX_ARRAY); // colors
        int texCoords = count(20);
        for (int i = 0; i < texCoords; i++) {
            if (ref(VERTEX_ARRAY) == null) {
                throw new IOException("null texture coordinate array");
            }
            skip(16); // bias, scale
        }
        return buffer;
    }

    private TriangleStripArray readTriangleStripArray() throws IOException {
        readObject3D();
        int encoding = uint8();
        int first = 0;
        int[] indices = null;
        switch (encoding) {
        case 0:
            first = int32();
            break;
        case 1:
            first = uint8();
            break;
        case 2:
            first = uint16();
            break;
        case 128:
        case 129:
        case 130: {
            int bytes = encoding == 128 ? 4 : encoding == 129 ? 1 : 2;
            indices = new int[count(bytes)];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = bytes == 4 ? int32() : bytes == 1 ? uint8() : uint16();
            }
            break;
        }
        default:
            throw new IOException("unknown index encoding " + encoding);
        }
        int[] lengths = new int[count(4)];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = int32();
        }
        return indices == null ? new TriangleStripArray(first, lengths) : new TriangleStripArray(indices, lengths);
    }

    // ---- references

    /**
     * Reads an object index and marks the object referenced. Returns -1 for the null reference,
     * else the position in objects (whose entry is null for an object of a type not made here).
     */
    private int refIndex(int expected) throws IOException {
        long index = uint32();
        if (index == 0) {
            return -1;
        }
        if (index == 1) {
            throw new IOException("reference to the header object");
        }
        if (index - 2 >= objects.size()) {
            throw new IOException("reference to object " + index + ", which is not loaded yet");
        }
        int i = (int) index - 2;
        int type = types.elementAt(i).intValue();
        boolean ok;
        if (expected == ANY_NODE) {
            ok = type == CAMERA || type == GROUP || type == LIGHT || type == MESH || type == MORPHING_MESH
                    || type == SKINNED_MESH || type == SPRITE_3D || type == WORLD;
        } else {
            ok = type == expected;
        }
        if (!ok) {
            throw new IOException("object " + index + " has type " + type + ", not the type expected here");
        }
        referenced.setElementAt(Boolean.TRUE, i);
        return i;
    }

    /**
     * The referenced object, or null (null reference, or a type not made here).
     */
    private Object3D ref(int expected) throws IOException {
        int i = refIndex(expected);
        return i < 0 ? null : objects.elementAt(i);
    }

    // ---- little-endian primitives within the current object

    private void need(long n) throws IOException {
        if (n < 0 || n > end - pos) {
            throw new IOException("object data ends early");
        }
    }

    private void skip(int n) throws IOException {
        need(n);
        pos += n;
    }

    private int uint8() throws IOException {
        need(1);
        return data[pos++] & 0xFF;
    }

    private int uint16() throws IOException {
        need(2);
        int v = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
        pos += 2;
        return v;
    }

    private int int32() throws IOException {
        need(4);
        int v = (int) uint32(data, pos);
        pos += 4;
        return v;
    }

    private long uint32() throws IOException {
        return int32() & 0xFFFFFFFFL;
    }

    /**
     * An element count, checked against the bytes left in the object (minBytes per element).
     */
    private int count(int minBytes) throws IOException {
        long n = uint32();
        need(n * minBytes);
        return (int) n;
    }

    private boolean bool() throws IOException {
        int b = uint8();
        if (b > 1) {
            throw new IOException("boolean value " + b);
        }
        return b == 1;
    }

    /**
     * IEEE single; infinities, NaN, negative zero and denormals are not allowed.
     */
    private float float32() throws IOException {
        int bits = int32();
        int exponent = bits & 0x7F800000;
        if (exponent == 0x7F800000 || bits == 0x80000000 || (exponent == 0 && (bits & 0x007FFFFF) != 0)) {
            throw new IOException("invalid float 0x" + Integer.toHexString(bits));
        }
        return Float.intBitsToFloat(bits);
    }

    private static long uint32(byte[] b, int at) {
        return ((b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (long) (b[at + 3] & 0xFF) << 24);
    }
}
