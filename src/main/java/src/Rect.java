package src;

public final class Rect {
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    public final boolean contains(int x, int y) {
        int unused = 0;
        int py = y;
        int px = x;
        Rect rect = this;
        // All four bounds are inclusive.
        if (px >= rect.minX && px <= rect.maxX && py >= rect.minY && py <= rect.maxY) {
            return true;
        }
        return false;
    }
}
