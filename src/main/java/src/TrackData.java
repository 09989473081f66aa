package src;

/**
 * Id tables for tracks.bin (resource 20). Each track row stores an index into each table.
 */
public interface TrackData {
    /**
     * Track name string ids (lang.data).
     */
    short[] NAME_IDS = new short[]{43, 44, 45, 46, 47, 48, 49, 50, 51};

    /**
     * Sky ids: the root object index in skydomes.m3g (resource 2).
     */
    short[] VALUE_IDS = new short[]{0, 1, 2};

    /**
     * Track file resource ids (63..71 in ResourceTable).
     */
    short[] INFO_IDS = new short[]{68, 63, 71, 69, 66, 64, 67, 65, 70};
}
