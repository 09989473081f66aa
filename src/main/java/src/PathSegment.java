package src;

/**
 * One point of a SplinePath: its position, tangent and normal, the length to the next point, its
 * inverse, and the bend value of the track at that point.
 */
final class PathSegment {
    public int[] position = new int[3];
    public int[] tangent = new int[3];
    public int[] normal = new int[3];
    public int length;
    public int invLength;
    public int flag;
}
