package src;

/**
 * Id tables for cars.bin (resource 18). Each car row stores an index into each table.
 */
public interface CarData {
    /**
     * Car name string ids (lang.data).
     */
    short[] NAME_IDS = new short[]{52, 53, 54, 55, 56, 57, 58, 59};

    /**
     * Root object indices: a car's body byte picks a cars.m3g root (0..7), its brake-light byte
     * an fx.m3g root (3..10).
     */
    short[] MODEL_IDS = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
}
