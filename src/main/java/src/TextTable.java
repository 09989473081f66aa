package src;

public interface TextTable {
    /**
     * Rating label string ids, one per rating tier 0..5.
     */
    short[] ratingLabels = new short[]{181, 182, 183, 184, 185, 186};
}
