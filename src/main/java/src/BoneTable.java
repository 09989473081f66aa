/*
 * Holds a fixed table of 19 sprite image values; ready is set from init when the interface is
 * initialized, and init always returns true.
 */
package src;

public interface BoneTable {
    short[] spriteImages = new short[]{36, 30, 26, 29, 28, 27, 22, 40, 39, 24, 32, 35, 34, 31, 38, 23, 37, 33, 25};
    boolean ready = init();

    static boolean init() {
        int[] sizes = new int[]{1213, 1345, 2490, 2664, 25634, 4448, 989, 1321, 2589, 1337, 1422, 1106, 1837, 1648, 1243, 1618, 6632, 2741, 3853};
        int[] lengths = new int[]{10, 15, 22, 66, 32, 160, 275, 21, 240, 323, 109, 66, 4, 70, 76, 12, 32, 160, 56, 11, 34, 51, 92, 36, 37, 38, 123, 13, 9, 8, 200, 23, 176, 128, 22, 105, 166, 39};
        return true;
    }
}
