package src;

/**
 * Ids named by the track files (resources 63..71).
 */
public interface ResourceIds {
    /**
     * Track texture resources: tracktexture_country, _canyon, _professional.
     */
    short[] textures = new short[]{1, 4, 12};

    /**
     * Scenery node keys for getNode: (set << 8) | root, where set indexes the model list in
     * GearTable (0 canyon, 1 country, 2 professional, 3 type01, 4 type02).
     */
    short[] meshes = new short[]{256, 257, 0, 1, 512, 513, 768, 1024};
}
