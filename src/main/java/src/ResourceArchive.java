package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

/**
 * The game's resources by ResourceTable index. Each open reads the whole entry, so callers may
 * read it again from the start and a single read call gets every byte.
 */
public final class ResourceArchive implements ResourceTable {
    private String prefix;

    public ResourceArchive(String prefix) {
        this.prefix = prefix;
    }

    public final InputStream openStream(int id) {
        return new ByteArrayInputStream(readAll(id));
    }

    public static int getSize(int id) {
        return resourceSizes[id];
    }

    /**
     * Null when the image cannot be read, so a caller may try again.
     */
    public final Image loadImage(int id) {
        try {
            byte[] data = readAll(id);
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The root objects of an M3G file.
     */
    public final Object3D[] loadObjects(int id) {
        try {
            return Loader.load(readAll(id), 0);
        } catch (IOException e) {
            throw new RuntimeException("Cannot load " + resourcePaths[id] + ": " + e);
        }
    }

    public final Group loadGroup(int id) {
        return (Group) loadObjects(id)[0];
    }

    public final Node getNode(int id) {
        return (Node) loadObjects(id)[0];
    }

    public final Image2D loadImage2D(int id) {
        return (Image2D) loadObjects(id)[0];
    }

    private byte[] readAll(int id) {
        InputStream in = getClass().getResourceAsStream(prefix + resourcePaths[id]);
        if (in == null) {
            throw new RuntimeException("Missing resource " + resourcePaths[id]);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + resourcePaths[id] + ": " + e);
        }
    }
}
