/*
 * Moves an M3G Camera between poses, each an eye position and a look-at point in 16.16 fixed
 * point. setPose jumps to a pose and applies it at once. setTimedPose saves the current pose as a
 * transition start and sets a target. Each update then blends toward the target, the eye and the
 * look-at point on separate durations, and rebuilds the camera transform. buildLookAt turns eye,
 * look-at point and roll into a matrix through one static buffer shared by all instances, and
 * poses reach a camera only once setCamera has supplied one.
 */
package src;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class CameraController
{
    private Transform tmpTransform = new Transform();
    private Camera camera = null;
    private World world = null;
    /**
     * start* hold the target pose, cur* the pose now applied, and from* the pose a transition
     * began at; the RotA to RotC values are the look-at point passed to buildLookAt.
     */
    private int startX = 0;
    private int startY = 0;
    private int startZ = 0;
    private int startRotA = 0;
    private int startRotB = 0;
    private int startRotC = 0;
    private int curX = 0;
    private int curY = 0;
    private int curZ = 0;
    private int curRotA = 0;
    private int curRotB = 0;
    private int curRotC = 0;
    private int fromX = 0;
    private int fromY = 0;
    private int fromZ = 0;
    private int fromRotA = 0;
    private int fromRotB = 0;
    private int fromRotC = 0;
    private int spareA = 0;
    private int spareB = 0;
    private int spareC = 0;
    private int spareD = 0;
    private int spareE = 0;
    private int spareF = 0;
    private int spareG = 0;
    private int roll = 0;
    private int spareH = 0;
    private long unusedTime = 0L;
    private long elapsed = 0L;
    private boolean firstFrame = true;
    /**
     * startTime and endTime are the durations of the eye move and the look-at move, and localTime
     * is the time spent so far, all in update's elapsedTime units.
     */
    private long startTime = 0L;
    private long endTime = 0L;
    private long localTime = 0L;
    private boolean ready = false;
    private Node target = null;
    private Node pivot = null;
    private int[] zoomRange = new int[2];
    private int[] rotFrom = new int[3];
    private int[] rotTo = new int[3];
    private int tick = 0;
    private int defaultZoom = 32768;
    private byte mode = 1;
    private int[] zoomTarget = new int[2];
    private int blendState = 0;
    private static final float[] tmpVec = new float[3];
    private static final int[] tmpIntVec = new int[3];
    private static final float[] tmpQuat = new float[4];
    private static final int[] tmpIntQuat = new int[4];
    private static final int[] tmpPos = new int[3];
    private static final Transform tmpLook = new Transform();
    private static final int[] tmpRot = new int[3];
    private static final int[] tmpScale = new int[3];
    private static float[] matrixBuffer = new float[16];

    public CameraController()
    {
        for (int i = 0; i < 2; ++i)
        {
            this.zoomRange[i] = 0;
            this.zoomTarget[i] = 0;
        }
        for (int i = 0; i < 3; ++i)
        {
            this.rotTo[i] = 0;
            this.rotFrom[i] = 0;
        }
    }

    public final void setCamera(Camera camera)
    {
        this.camera = camera;
    }

    public final void setWorld(World world)
    {
        this.world = world;
    }

    public final void update( long elapsedTime)
    {

        if (!this.firstFrame)
        {
            int a;
            this.elapsed += elapsedTime;
            int tmp = FixedMath.progress(0, 0, (int) this.elapsed);
            // On completion roll returns to 0 and firstFrame is set, which skips this block on
            // later calls.
            if (tmp == 65536)
            {
                this.roll = 0;
                this.firstFrame = true;
            }
            else
            {
                a = FixedMath.mul(0, 65536 - tmp);
                a += FixedMath.mul(0, tmp);
                this.roll = a;
            }
        }
        // Once the current pose equals the target in all six values, no time accrues and the
        // camera is left as it is until a new target is set.
        if (this.curX == this.startX && this.curY == this.startY && this.curZ == this.startZ && this.curRotA == this.startRotA && this.curRotB == this.startRotB && this.curRotC == this.startRotC)
        {
            return;
        }
        this.localTime += elapsedTime;

        int a;
        // tmp acts as the 16.16 fraction of the eye move done, with 65536 meaning finished. Each
        // value blends as from times (65536 - tmp) plus target times tmp, so at tmp 32768 a move
        // from 0 to 65536 gives 32768.
        int tmp = FixedMath.progress(0, (int) this.startTime, (int) this.localTime);
        if (tmp == 65536)
        {
            // On completion the pose takes the target, so the early-return check above matches on
            // later frames.
            this.curX = this.startX;
            this.curY = this.startY;
            this.curZ = this.startZ;
        }
        else
        {
            a = FixedMath.mul(this.fromX, 65536 - tmp);
            a += FixedMath.mul(this.startX, tmp);
            this.curX = a;

            a = FixedMath.mul(this.fromY, 65536 - tmp);
            a += FixedMath.mul(this.startY, tmp);
            this.curY = a;

            a = FixedMath.mul(this.fromZ, 65536 - tmp);
            a += FixedMath.mul(this.startZ, tmp);
            this.curZ = a;
        }

        // The look-at point uses endTime, so it can arrive before or after the eye; whichever
        // finishes first is held on its target while the other keeps blending.
        tmp = FixedMath.progress(0, (int) this.endTime, (int) this.localTime);
        if (tmp == 65536)
        {
            this.curRotA = this.startRotA;
            this.curRotB = this.startRotB;
            this.curRotC = this.startRotC;
        }
        else
        {
            a = FixedMath.mul(this.fromRotA, 65536 - tmp);
            a += FixedMath.mul(this.startRotA, tmp);
            this.curRotA = a;

            a = FixedMath.mul(this.fromRotB, 65536 - tmp);
            a += FixedMath.mul(this.startRotB, tmp);
            this.curRotB = a;

            a = FixedMath.mul(this.fromRotC, 65536 - tmp);
            a += FixedMath.mul(this.startRotC, tmp);
            this.curRotC = a;
        }
        if (this.camera != null)
        {
            applyTransform(this.camera, tmpTransform, this.curX, this.curY, this.curZ, this.curRotA, this.curRotB, this.curRotC, this.roll);
        }
    }

    /**
     * Target, current and start all take the pose and the timers clear, so the next update returns
     * early; the camera gets the pose now, with no roll.
     */
    public final void setPose(int x, int y, int z, int ax, int ay, int az)
    {
        this.startX = x;
        this.startY = y;
        this.startZ = z;
        this.startRotA = ax;
        this.startRotB = ay;
        this.startRotC = az;
        this.curX = x;
        this.curY = y;
        this.curZ = z;
        this.curRotA = ax;
        this.curRotB = ay;
        this.curRotC = az;
        this.fromX = x;
        this.fromY = y;
        this.fromZ = z;
        this.fromRotA = ax;
        this.fromRotB = ay;
        this.fromRotC = az;
        this.startTime = 0L;
        this.endTime = 0L;
        this.localTime = 0L;
        if (this.camera != null)
        {
            applyTransform(this.camera, this.tmpTransform, this.curX, this.curY, this.curZ, this.curRotA, this.curRotB, this.curRotC, 0);
        }
    }

    public final void getPosition(int[] out)
    {
        out[0] = this.curX;
        out[1] = this.curY;
        out[2] = this.curZ;
    }

    public final void getLookAt(int[] out)
    {
        out[0] = this.curRotA;
        out[1] = this.curRotB;
        out[2] = this.curRotC;
    }

    /**
     * Starts the transition from wherever the pose is now, even mid-transition, so retargeting
     * does not jump. timeIn is the eye's duration and timeOut the look-at point's, and nothing
     * reaches the camera until the next update.
     */
    public final void setTimedPose(int x, int y, int z, int ax, int ay, int az, long timeIn, long timeOut)
    {
        this.fromX = this.curX;
        this.fromY = this.curY;
        this.fromZ = this.curZ;
        this.fromRotA = this.curRotA;
        this.fromRotB = this.curRotB;
        this.fromRotC = this.curRotC;
        this.startX = x;
        this.startY = y;
        this.startZ = z;
        this.startRotA = ax;
        this.startRotB = ay;
        this.startRotC = az;
        this.localTime = 0L;
        this.startTime = timeIn;
        this.endTime = timeOut;
    }

    /**
     * Allocates a fresh Transform on each call, where applyTransform reuses the one it is given.
     */
    public static void lookAtCamera(Camera camera, int viewX, int viewY, int viewZ, int lookX, int lookY, int lookZ, int roll)
    {
        Transform camXform = new Transform();

        buildLookAt(camXform, viewX, viewY, viewZ, lookX, lookY, lookZ, roll);

        camera.setTransform(camXform);
    }

    private static void applyTransform(Camera camera, Transform myTransform, int viewX, int viewY, int viewZ, int lookX, int lookY, int lookZ, int roll)
    {
        buildLookAt(myTransform, viewX, viewY, viewZ, lookX, lookY, lookZ, roll);

        camera.setTransform(myTransform);
    }

    /*
     * Builds a look-at matrix from 16.16 fixed-point eye and target
     * positions, then rolls it around the view axis.
     */
    public static void buildLookAt(Transform myTransform, int viewX, int viewY, int viewZ, int lookX, int lookY, int lookZ, int roll)
    {
        if (myTransform == null)
        {
            return;
        }

        // The forward axis is d = look - eye, scaled by b = 65536 * 65536 / |d|, the 16.16
        // reciprocal of its length: for |d| = 2.0, a = 131072 and b = 32768 (0.5). Eye and look-at
        // point must differ, or the division by a zero length throws ArithmeticException.
        int dx = lookX - viewX;
        int dy = lookY - viewY;
        int dz = lookZ - viewZ;

        // The squared length is summed in an int, so it must stay below 32768.0 in 16.16.
        int tmp1 = FixedMath.mul(dx, dx);
        tmp1 += FixedMath.mul(dy, dy);
        tmp1 += FixedMath.mul(dz, dz);
        long scratch = (long) 65536 * 65536;
        long a = FixedMath.sqrt(tmp1);
        int b = (int) (scratch / a);
        int t1 = FixedMath.mul(dx, b);
        int t2 = FixedMath.mul(dy, b);

        int t3 = FixedMath.mul(dz, b);
        // The right axis (-fz, 0, fx) is forward crossed with world up (0, 1, 0), normalized the
        // same way; a forward pointing straight up or down gives it zero length and makes the
        // division throw.
        int t4 = -t3;
        int t5 = 0;
        int t6 = t1;

        tmp1 = FixedMath.mul(t4, t4);
        tmp1 += FixedMath.mul(t5, t5);
        tmp1 += FixedMath.mul(t6, t6);
        scratch = (long) 65536 * 65536;
        a = FixedMath.sqrt(tmp1);
        b = (int) (scratch / a);

        int xx = FixedMath.mul(t4, b);
        int xy = FixedMath.mul(t5, b);
        int xz = FixedMath.mul(t6, b);

        // The up axis is right crossed with forward, already unit length because both inputs are
        // orthogonal unit vectors.
        tmp1 = FixedMath.mul(xy, t3);
        tmp1 -= FixedMath.mul(xz, t2);
        int yx = tmp1;
        tmp1 = FixedMath.mul(xz, t1);
        tmp1 -= FixedMath.mul(xx, t3);
        int yy = tmp1;
        tmp1 = FixedMath.mul(xx, t2);
        tmp1 -= FixedMath.mul(xy, t1);
        int yz = tmp1;

        // The camera looks down its local -Z, so its Z axis is the negated forward.
        int zx = -t1;
        int zy = -t2;
        int zz = -t3;
        int tx = viewX;
        int ty = viewY;
        int tz = viewZ;

        // This fills a row-major 4x4 for Transform.set: the first three columns are the right, up
        // and back axes, the fourth is the eye position, and each 16.16 value is scaled to float.
        float scaler = 1.0f / 65536;
        matrixBuffer[0] = scaler * xx;
        matrixBuffer[1] = scaler * yx;
        matrixBuffer[2] = scaler * zx;
        matrixBuffer[3] = scaler * tx;
        matrixBuffer[4] = scaler * xy;
        matrixBuffer[5] = scaler * yy;
        matrixBuffer[6] = scaler * zy;
        matrixBuffer[7] = scaler * ty;
        matrixBuffer[8] = scaler * xz;
        matrixBuffer[9] = scaler * yz;
        matrixBuffer[10] = scaler * zz;
        matrixBuffer[11] = scaler * tz;
        matrixBuffer[12] = 0.0f;
        matrixBuffer[13] = 0.0f;
        matrixBuffer[14] = 0.0f;
        matrixBuffer[15] = 1.0f;

        myTransform.set(matrixBuffer);

        // Roll, converted by FixedMath.toFloat, turns the view about its own -Z axis after
        // placement; postRotate takes degrees.
        myTransform.postRotate(FixedMath.toFloat(roll),
                0.0f, 0.0f, -1.0f);
    }
}
