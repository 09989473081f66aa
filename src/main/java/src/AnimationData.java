/*
 * Reads animation channels and track bindings from a stream and builds per-node tracks from them.
 * load fills both tables and must run before createTrack or computeDelta. createTrack picks the
 * channel that a binding names and wraps it for a scene node. computeDelta turns a clip's frame
 * range into a time value.
 */
package src;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.m3g.Node;

public final class AnimationData {
   /**
    * One channel per entry; each holds parallel per-clip arrays of start frame, end frame, flags
    * and two optional sub arrays.
    */
   private AnimationChannel[] channels;
   /**
    * Three shorts per binding: column 0 is a channel index, column 2 is read from the stream, and
    * column 1 stays 0.
    */
   private short[][] bindings;

   public final BoneAnimation createTrack(int index, Node node) {
      short channel = this.bindings[index][0];
      return new BoneAnimation(this.channels[channel], node);
   }

   /**
    * Reads big-endian shorts: a channel count, then per channel a clip count, and per clip its
    * start, end, flags and a sub count followed by that many subA/subB pairs; then a binding count
    * and two shorts per binding. Any read error is only logged, so the tables stay as far as they
    * were filled.
    */
   public final void load(InputStream stream) {
      try {
         DataInputStream dinput=new DataInputStream(stream);
         short channelCount=dinput.readShort();
         this.channels = new AnimationChannel[channelCount];


         for (int i = 0; i < channelCount; ++i) {
            short count = dinput.readShort();
            this.channels[i] = new AnimationChannel(count);
            this.channels[i].startFrames = new short[count];
            this.channels[i].endFrames = new short[count];
            this.channels[i].flags = new short[count];
            this.channels[i].subA = new short[count][];
            this.channels[i].subB = new short[count][];

            for (int j = 0; j < count; ++j) {
               this.channels[i].startFrames[j] = dinput.readShort();
               this.channels[i].endFrames[j] = dinput.readShort();
               this.channels[i].flags[j] = dinput.readShort();
               short subCount = dinput.readShort();
               // A sub count of zero or less leaves subA and subB null for that clip.
               if (subCount > 0) {
                  this.channels[i].subA[j] = new short[subCount];
                  this.channels[i].subB[j] = new short[subCount];
                  for (int k = 0; k < subCount; ++k) {
                     this.channels[i].subA[j][k] = dinput.readShort();
                     this.channels[i].subB[j][k] = dinput.readShort();
                  }
               }
            }
         }

         short bindingCount = dinput.readShort();
         this.bindings = new short[bindingCount][3];

         for (int idx = 0; idx < bindingCount; ++idx) {
            this.bindings[idx][0] = dinput.readShort();
            this.bindings[idx][2] = dinput.readShort();
         }
      } catch (Exception e) {
         System.err.println("Exception loading animation data");
      }
   }

   /**
    * Returns (end - start) × 40 when the range is positive and neither frame is 0, else 0; start
    * 10 and end 35 give 25 × 40 = 1000.
    */
   public final long computeDelta(int channel, int clip) {
      short start = this.channels[channel].startFrames[clip];
      short end = this.channels[channel].endFrames[clip];
      int frames;
      if ((frames = end - start) > 0 && start != 0 && end != 0) {
         return frames * 40;
      } else {
         return 0L;
      }
   }
}
