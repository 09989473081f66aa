package src;

/**
 * 16.16 fixed-point arithmetic, vectors and angles shared by the race, the camera and the menus.
 * Angles given to sin, cos and returned by atan2 are radians in 16.16; angleOf returns degrees.
 */
final class FixedMath {
    private static final float PI = 3.1415927F;

    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /**
     * Square root of a 16.16 value, as 16.16.
     */
    public static int sqrt(int x) {
        if (x <= 0) {
            return 0;
        }
        long n = (long) x << 16;
        long r = (long) Math.sqrt((double) n);
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return (int) r;
    }

    public static float toFloat(int x) {
        return x / 65536.0F;
    }

    public static int toFixed(float f) {
        return (int) (f * 65536.0F);
    }

    public static int lengthSquared(int[] v) {
        return mul(v[0], v[0]) + mul(v[1], v[1]) + mul(v[2], v[2]);
    }

    public static int length(int[] v) {
        return sqrt(lengthSquared(v));
    }

    /**
     * Scales a 3-vector to unit length in place; a zero vector stays as it is.
     */
    public static void normalize(int[] v) {
        int len = length(v);
        if (len > 0) {
            normalize(v, v, len);
        }
    }

    public static void normalize(int[] src, int[] dst, int len) {
        for (int i = 0; i < 3; i++) {
            dst[i] = div(src[i], len);
        }
    }

    public static void normalize2D(int[] v) {
        int len = sqrt(mul(v[0], v[0]) + mul(v[1], v[1]));
        if (len > 0) {
            v[0] = div(v[0], len);
            v[1] = div(v[1], len);
        }
    }

    /**
     * 0 at or before start, 65536 at or after end (also when end == start), linear in between.
     */
    public static int progress(int start, int end, int t) {
        if (t >= end) {
            return 65536;
        }
        if (t <= start) {
            return 0;
        }
        return (int) (((long) (t - start) << 16) / (end - start));
    }

    /**
     * The perpendicular (-y, x) of a 2D vector; it points out of a clockwise outline.
     */
    public static void perpendicular(int[] in, int[] out) {
        int x = in[0];
        out[0] = -in[1];
        out[1] = x;
    }

    /**
     * Which side of the edge through point with the given normal the x-z outline lies on: 1 when
     * every vertex is in front, -1 when none is, 0 when the edge touches or cuts it.
     */
    public static byte classifySide(int[][] verts, int[] normal, int[] point) {
        int front = 0;
        for (int i = 0; i < verts.length; i++) {
            long d = (long) (verts[i][0] - point[0]) * normal[0] + (long) (verts[i][2] - point[1]) * normal[1];
            if (d > 0) {
                front++;
            } else if (d == 0) {
                return 0;
            }
        }
        return (byte) (front == verts.length ? 1 : front == 0 ? -1 : 0);
    }

    public static int sin(int rad) {
        return toFixed((float) Math.sin(toFloat(rad)));
    }

    public static int cos(int rad) {
        return toFixed((float) Math.cos(toFloat(rad)));
    }

    /**
     * The angle of the direction (x, z), measured from +z towards +x, in radians.
     */
    public static int atan2(int x, int z) {
        return toFixed(atan2f(toFloat(x), toFloat(z)));
    }

    /**
     * The same angle as atan2, in degrees.
     */
    public static int angleOf(int x, int z) {
        return angleToDegrees(atan2(x, z));
    }

    public static int angleToDegrees(int rad) {
        return (int) ((long) rad * 180 * 65536 / toFixed(PI));
    }

    /**
     * A 16.16 value as text with two decimals, such as "5.50".
     */
    public static String fixedToString2DP(int x) {
        int hundredths = (int) (((long) Math.abs(x) * 100 + 32768) >> 16);
        String frac = String.valueOf(100 + hundredths % 100).substring(1);
        return (x < 0 ? "-" : "") + hundredths / 100 + "." + frac;
    }

    // CLDC has no Math.atan2: a polynomial arctangent accurate to about 0.001 rad.
    private static float atan2f(float y, float x) {
        if (x == 0.0F && y == 0.0F) {
            return 0.0F;
        }
        float ax = Math.abs(x), ay = Math.abs(y);
        float a = Math.min(ax, ay) / Math.max(ax, ay);
        float s = a * a;
        float r = ((-0.0464964749F * s + 0.15931422F) * s - 0.327622764F) * s * a + a;
        if (ay > ax) {
            r = PI / 2 - r;
        }
        if (x < 0) {
            r = PI - r;
        }
        return y < 0 ? -r : r;
    }
}
