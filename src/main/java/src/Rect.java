/*
 * Integer rectangle whose contains test is inclusive, so points exactly on maxX or maxY count as
 * inside.
 */
package src;

public final class Rect {
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    public final boolean contains(int x, int y) {
        if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
            return true;
        }
        return false;
    }
}
