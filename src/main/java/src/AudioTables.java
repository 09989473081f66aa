package src;

/**
 * Sound index to resource and MIME type (an index into SoundManager.MIME_TYPES, 0 = audio/amr).
 */
public interface AudioTables {
    /**
     * 0 countdown tick, 1 go, 2 engine rising, 3 engine falling, 4 drift, 5 bump, 6 crash and
     * sound toggle, 7 back, 8 select, 9 left/right, 10 up/down.
     */
    short[] soundResources = new short[]{53, 51, 50, 58, 56, 60, 61, 57, 59, 52, 54};

    short[] soundMimeTypes = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}
