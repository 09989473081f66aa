package src;

/**
 * Id tables for events.bin (resource 21). Each event and race row stores indices into them.
 */
public interface EventData {
    /**
     * String ids: 3 event names, then 9 race names.
     */
    short[] TEXT_IDS = new short[]{60, 61, 62, 172, 173, 174, 175, 176, 177, 178, 179, 180};

    /**
     * Sprite ids, two per event: index 2e is the event list icon, 2e + 1 the race list icon.
     */
    short[] SPRITE_IDS = new short[]{114, 115, 117, 119, 120, 121};

    /**
     * Track indices (rows of tracks.bin).
     */
    short[] TRACK_INDICES = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
}
