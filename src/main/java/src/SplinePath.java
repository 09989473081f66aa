/*
 * Builds a closed loop through up to 500 points and moves up to 10 trackers along it, in fixed
 * point where 65536 stands for 1.0, as the >> 16 shifts assume. addPoint stores each point and the
 * length of the segment from the point before it. computeTangents then closes the loop with the
 * last-to-first segment and gives each point a unit tangent and a length-scaled copy in normal.
 * allocate hands out a tracker slot, and advance turns the slot's phase, a fraction of the whole
 * loop, into a segment, a local parameter, and a position and derivative on that segment's cubic
 * Hermite curve. All points must be added and computeTangents called once before advance.
 */
package src;

public final class SplinePath {
   /**
    * One PathSegment per point, all created by the constructor; segment i runs from point i to
    * point i+1, and the last one back to point 0.
    */
   public PathSegment[] segments = new PathSegment[500];
   /**
    * Sum of all segment lengths; it includes the closing segment only after computeTangents.
    */
   public int totalLength = 0;
   /**
    * Reciprocal of totalLength (65536 / total), set by computeTangents.
    */
   public int invLength;
   public int pointCount = 0;
   /**
    * Local parameter t, from 0 to 65536, inside the segment found by the latest advance; shared by
    * all slots.
    */
   private int segmentOffset = 0;
   /**
    * Per-slot state indexed by the number that allocate returns; the ten entries are the slot
    * capacity.
    */
   private int[] segmentIndex = new int[10];
   private int[] phases = new int[10];
   private int[][] positions = new int[10][3];
   private int[][] tangents = new int[10][3];
   /**
    * Next slot to hand out; slots are never returned.
    */
   private int allocated = 0;
   /**
    * Scratch vectors and matrix shared by every instance; their contents only matter within a
    * single call.
    */
   private static int[] scratchA = new int[3];
   private static int[] scratchB = new int[3];
   private static int[] scratchM = new int[16];
   private static final int[] basisA;
   private static final int[] basisB;

   static {
      // basisA is the cubic Hermite basis in rows for t^3, t^2, t and 1, with columns start point,
      // end point, start tangent and end tangent: (2, -2, 1, 1), (-3, 3, -2, -1), (0, 0, 1, 0),
      // (1, 0, 0, 0), each times 65536.
      int[] basis = new int[16];
      basis[0] = 131072;
      basis[1] = -131072;
      basis[2] = 65536;
      basis[3] = 65536;
      basis[4] = -196608;
      basis[5] = 196608;
      basis[6] = -131072;
      basis[7] = -65536;
      basis[10] = 65536;
      basis[12] = 65536;
      basisA = basis;
      // basisB is the derivative of that basis: rows for t^2 (6, -6, 3, 3), t (-6, 6, -4, -2) and
      // 1 (0, 0, 1, 0); the t^3 row stays zero.
      basis = new int[16];
      basis[4] = 393216;
      basis[5] = -393216;
      basis[6] = 196608;
      basis[7] = 196608;
      basis[8] = -393216;
      basis[9] = 393216;
      basis[10] = -262144;
      basis[11] = -131072;
      basis[14] = 65536;
      basisB = basis;
   }

   public SplinePath() {
      for(int index = 0; index < this.segments.length; ++index) {
         this.segments[index] = new PathSegment();
      }

   }

   /**
    * Resets a fresh slot to phase 0, segment 0 and zero vectors, and returns its index for the
    * per-slot getters and advance.
    */
   public final int allocate() {
      int slot = this.allocated++;
      this.segmentIndex[slot] = 0;
      this.phases[slot] = 0;
      this.positions[slot][0] = 0;
      this.positions[slot][1] = 0;
      this.positions[slot][2] = 0;
      this.tangents[slot][0] = 0;
      this.tangents[slot][1] = 0;
      this.tangents[slot][2] = 0;
      return slot;
   }

   /**
    * Sets the phase directly; position and tangent stay stale until the next advance on that slot.
    */
   public final void setProgress(int slot, int phase) {
      this.phases[slot] = phase;
   }

   public final int getSegment(int slot) {
      return this.segmentIndex[slot];
   }

   public final int getProgress(int slot) {
      return this.phases[slot];
   }

   /**
    * Returns the slot's live array, which the next advance on that slot overwrites in place, so
    * copy it to keep a value.
    */
   public final int[] getPosition(int slot) {
      return this.positions[slot];
   }

   public final int[] getTangent(int slot) {
      return this.tangents[slot];
   }

   /**
    * Moves the slot by delta, where 65536 is one full lap, then recomputes its segment, position
    * and tangent; the phase wraps by subtracting one lap once it passes 65536.
    */
   public final void advance(int slot, int delta) {
      this.phases[slot] += delta;
      if (this.phases[slot] > 65536) {
         this.phases[slot] -= 65536;
      }

      // find the segment that contains the travelled distance
      int distance = FixedMath.mul(this.phases[slot], this.totalLength);
      int covered = 0;
      int segment = 0;
      int count = this.pointCount;
      PathSegment[] path = this.segments;
      // Example: lengths 30, 50 and 20 (total 100) and phase 0.6 give distance 60; segment 0
      // reaches only 30 and segment 1 reaches 80, so the loop stops at segment 1 with covered 30.
      while (true) {
         int length = path[segment].length;
         if (covered + length >= distance) {
            break;
         }
         covered += length;
         if (++segment == count) {
            segment = 0;
         }
      }
      // Local t = (distance - covered) / segment length; in the example (60 - 30) / 50 = 0.6,
      // about 39321.
      this.segmentOffset = FixedMath.mul(distance - covered, path[segment].invLength);

      // position on the cubic Hermite curve of the segment
      int[] position = this.positions[slot];
      PathSegment current = path[segment];
      // The segment's end point is the next point, wrapping to point 0 after the last, which
      // closes the loop.
      PathSegment next = path[segment + 1 >= count ? 0 : segment + 1];
      int[] endTangent = scratchA;
      // The end tangent is the next point's unit tangent scaled by this segment's length, not the
      // next segment's, so both tangents suit t running from 0 to 1 over this segment; normal
      // already holds the start tangent scaled the same way.
      long scale = current.length;
      int[] nextTangent = next.tangent;
      endTangent[0] = (int)(nextTangent[0] * scale >> 16);
      endTangent[1] = (int)(nextTangent[1] * scale >> 16);
      endTangent[2] = (int)(nextTangent[2] * scale >> 16);
      int[] start = current.position;
      int[] startTangent = current.normal;
      int[] end = next.position;
      int t = this.segmentOffset;
      int[] matrix = scratchM;
      int h0 = basisA[0];
      int h1 = basisA[1];
      int h2 = basisA[2];
      int h3 = basisA[3];
      // Each matrix row is one basisA row applied per axis to start, end, start tangent and end
      // tangent: row 0 gives the t^3 coefficient, row 4 the t^2, row 8 the t and row 12 the
      // constant.
      matrix[0] = (int)((long)h0 * start[0] + (long)h1 * end[0] + (long)h2 * startTangent[0] + (long)h3 * endTangent[0] >> 16);
      matrix[1] = (int)((long)h0 * start[1] + (long)h1 * end[1] + (long)h2 * startTangent[1] + (long)h3 * endTangent[1] >> 16);
      matrix[2] = (int)((long)h0 * start[2] + (long)h1 * end[2] + (long)h2 * startTangent[2] + (long)h3 * endTangent[2] >> 16);
      matrix[3] = 0;
      int h4 = basisA[4];
      int h5 = basisA[5];
      int h6 = basisA[6];
      int h7 = basisA[7];
      matrix[4] = (int)((long)h4 * start[0] + (long)h5 * end[0] + (long)h6 * startTangent[0] + (long)h7 * endTangent[0] >> 16);
      matrix[5] = (int)((long)h4 * start[1] + (long)h5 * end[1] + (long)h6 * startTangent[1] + (long)h7 * endTangent[1] >> 16);
      matrix[6] = (int)((long)h4 * start[2] + (long)h5 * end[2] + (long)h6 * startTangent[2] + (long)h7 * endTangent[2] >> 16);
      matrix[7] = 0;
      int h10 = basisA[10];
      // Only the start tangent column of the t row and the start point column of the constant row
      // are nonzero in basisA, so the other terms are left out.
      matrix[8] = (int)((long)h10 * startTangent[0] >> 16);
      matrix[9] = (int)((long)h10 * startTangent[1] >> 16);
      matrix[10] = (int)((long)h10 * startTangent[2] >> 16);
      matrix[11] = 0;
      int h12 = basisA[12];
      matrix[12] = (int)((long)h12 * start[0] >> 16);
      matrix[13] = (int)((long)h12 * start[1] >> 16);
      matrix[14] = (int)((long)h12 * start[2] >> 16);
      matrix[15] = 0;
      int t2 = FixedMath.mul(t, t);
      int t3 = FixedMath.mul(t, t2);
      // Evaluates t^3·a + t^2·b + t·c + d; at t = 0 this is the start point and at t = 65536 the
      // end point.
      position[0] = (int)((long)t3 * matrix[0] + (long)t2 * matrix[4] + (long)t * matrix[8] >> 16) + matrix[12];
      position[1] = (int)((long)t3 * matrix[1] + (long)t2 * matrix[5] + (long)t * matrix[9] >> 16) + matrix[13];
      position[2] = (int)((long)t3 * matrix[2] + (long)t2 * matrix[6] + (long)t * matrix[10] >> 16) + matrix[14];

      // tangent: derivative of the same curve
      int[] tangent = this.tangents[slot];
      // The same segment data is loaded again for the derivative; scratchA and scratchM are
      // reused, so the position rows above are overwritten.
      current = path[segment];
      next = path[segment + 1 >= count ? 0 : segment + 1];
      endTangent = scratchA;
      scale = current.length;
      nextTangent = next.tangent;
      endTangent[0] = (int)(nextTangent[0] * scale >> 16);
      endTangent[1] = (int)(nextTangent[1] * scale >> 16);
      endTangent[2] = (int)(nextTangent[2] * scale >> 16);
      start = current.position;
      startTangent = current.normal;
      end = next.position;
      t = this.segmentOffset;
      matrix = scratchM;
      // basisB has no t^3 row, so the first row is zero and the derivative is t^2·b + t·c + d.
      matrix[0] = 0;
      matrix[1] = 0;
      matrix[2] = 0;
      matrix[3] = 0;
      matrix[4] = (int)((long)basisB[4] * start[0] + (long)basisB[5] * end[0] + (long)basisB[6] * startTangent[0] + (long)basisB[7] * endTangent[0] >> 16);
      matrix[5] = (int)((long)basisB[4] * start[1] + (long)basisB[5] * end[1] + (long)basisB[6] * startTangent[1] + (long)basisB[7] * endTangent[1] >> 16);
      matrix[6] = (int)((long)basisB[4] * start[2] + (long)basisB[5] * end[2] + (long)basisB[6] * startTangent[2] + (long)basisB[7] * endTangent[2] >> 16);
      matrix[7] = 0;
      matrix[8] = (int)((long)basisB[8] * start[0] + (long)basisB[9] * end[0] + (long)basisB[10] * startTangent[0] + (long)basisB[11] * endTangent[0] >> 16);
      matrix[9] = (int)((long)basisB[8] * start[1] + (long)basisB[9] * end[1] + (long)basisB[10] * startTangent[1] + (long)basisB[11] * endTangent[1] >> 16);
      matrix[10] = (int)((long)basisB[8] * start[2] + (long)basisB[9] * end[2] + (long)basisB[10] * startTangent[2] + (long)basisB[11] * endTangent[2] >> 16);
      matrix[11] = 0;
      matrix[12] = (int)((long)basisB[14] * startTangent[0] >> 16);
      matrix[13] = (int)((long)basisB[14] * startTangent[1] >> 16);
      matrix[14] = (int)((long)basisB[14] * startTangent[2] >> 16);
      matrix[15] = 0;
      t2 = FixedMath.mul(t, t);
      // The derivative is taken with respect to the local t, so its length grows with the segment
      // length and it is not normalized; at t = 0 it equals the start point's normal.
      tangent[0] = (int)((long)t2 * matrix[4] + (long)t * matrix[8] >> 16) + matrix[12];
      tangent[1] = (int)((long)t2 * matrix[5] + (long)t * matrix[9] >> 16) + matrix[13];
      tangent[2] = (int)((long)t2 * matrix[6] + (long)t * matrix[10] >> 16) + matrix[14];
      // Stored last so that getSegment reports the segment this position lies on.
      this.segmentIndex[slot] = segment;
   }

   /**
    * Appends a point; from the second point on it also sets the length, inverse length and running
    * total for the segment from the previous point to this one. Example: points (0,0,0) then
    * (3,4,0) in whole units give segment 0 a length of 5 and a total of 5.
    */
   public final void addPoint(int x, int y, int z, int flag) {
      if (this.pointCount == 0) {
         // The first point starts a new sum; the closing segment of the last point is added later
         // by computeTangents.
         this.totalLength = 0;
      } else {
         scratchA[0] = this.segments[this.pointCount - 1].position[0] - x;
         scratchA[1] = this.segments[this.pointCount - 1].position[1] - y;
         scratchA[2] = this.segments[this.pointCount - 1].position[2] - z;
         this.segments[this.pointCount - 1].length = FixedMath.sqrt(FixedMath.lengthSquared(scratchA));
         this.segments[this.pointCount - 1].invLength = FixedMath.div(65536, this.segments[this.pointCount - 1].length);
         this.totalLength += this.segments[this.pointCount - 1].length;
      }

      this.segments[this.pointCount].position[0] = x;
      this.segments[this.pointCount].position[1] = y;
      this.segments[this.pointCount].position[2] = z;
      this.segments[this.pointCount].flag = flag;
      ++this.pointCount;
   }

   /**
    * Must run once after the last addPoint, since each call adds the closing segment to
    * totalLength again.
    */
   public final void computeTangents() {
      int current = 1;

      // Visits every point once, starting at 1 and wrapping through 0 back to 1; neighbours are
      // taken modulo pointCount, so point 0 uses the last point as its previous one.
      do {
         int next = (current + 1) % this.pointCount;
         int previous = (current - 1 + this.pointCount) % this.pointCount;
         scratchA[0] = this.segments[next].position[0] - this.segments[current].position[0];
         scratchA[1] = this.segments[next].position[1] - this.segments[current].position[1];
         scratchA[2] = this.segments[next].position[2] - this.segments[current].position[2];
         FixedMath.normalize(scratchA);
         scratchB[0] = this.segments[previous].position[0] - this.segments[current].position[0];
         scratchB[1] = this.segments[previous].position[1] - this.segments[current].position[1];
         scratchB[2] = this.segments[previous].position[2] - this.segments[current].position[2];
         FixedMath.normalize(scratchB);
         // The unit direction to the next point minus the unit direction to the previous one,
         // normalized, points from the previous neighbour toward the next, so a point on a
         // straight run gets that run's direction.
         this.segments[current].tangent[0] = scratchA[0] - scratchB[0];
         this.segments[current].tangent[1] = scratchA[1] - scratchB[1];
         this.segments[current].tangent[2] = scratchA[2] - scratchB[2];
         FixedMath.normalize(this.segments[current].tangent);
      } while((current = (current + 1) % this.pointCount) != 1);

      // Closing segment from the last point back to point 0, which advance uses when it wraps.
      scratchA[0] = this.segments[0].position[0] - this.segments[this.pointCount - 1].position[0];
      scratchA[1] = this.segments[0].position[1] - this.segments[this.pointCount - 1].position[1];
      scratchA[2] = this.segments[0].position[2] - this.segments[this.pointCount - 1].position[2];
      this.segments[this.pointCount - 1].length = FixedMath.sqrt(FixedMath.lengthSquared(scratchA));
      this.segments[this.pointCount - 1].invLength = FixedMath.div(65536, this.segments[this.pointCount - 1].length);
      this.totalLength += this.segments[this.pointCount - 1].length;
      // The total is complete only here, so invLength is set here.
      this.invLength = FixedMath.div(65536, this.totalLength);

      // normal is the unit tangent scaled by the point's own outgoing segment length, the start
      // tangent that advance feeds into the Hermite curve.
      for(int index = 0; index < this.pointCount; ++index) {
         this.segments[index].normal[0] = FixedMath.mul(this.segments[index].tangent[0], this.segments[index].length);
         this.segments[index].normal[1] = FixedMath.mul(this.segments[index].tangent[1], this.segments[index].length);
         this.segments[index].normal[2] = FixedMath.mul(this.segments[index].tangent[2], this.segments[index].length);
      }

   }

   /**
    * Returns the loop fraction reached at the end of the given segment, summing segments 0 through
    * segment inclusive; with lengths 30, 50 and 20, segment 1 gives 80 / 100, that is 0.8 of
    * 65536.
    */
   public final int getDistanceAt(int segment) {
      int distance = 0;

      for(int index = 0; index <= segment; ++index) {
         distance += this.segments[index].length;
      }

      return FixedMath.div(distance, this.totalLength);
   }
}
