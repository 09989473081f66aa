package src;

public interface RaceInfo {
    /**
     * Two entries per race, indexed by the race's order value (the tracks.bin row, 0..8) << 1.
     * Entry 2r is the race's kind, which picks its icon: 1 for the first career class, 15 for the
     * second, 20 for the third. Entry 2r + 1 is not read.
     */
    short[] raceKinds = new short[]{1, 0, 1, 0, 1, 0, 15, 0, 15, 0, 15, 0, 20, 0, 20, 0, 20, 0};
}
