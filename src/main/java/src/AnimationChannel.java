package src;

/**
 * The keys of one animation channel, as AnimationData reads them: each clip's start and end frame,
 * its flags and its sub-key pairs.
 */
public final class AnimationChannel {
    public short[] startFrames;
    public short[] endFrames;
    public short[] flags;
    public short[][] subA;
    public short[][] subB;

    public AnimationChannel(int count) {
    }
}
