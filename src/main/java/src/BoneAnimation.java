package src;

import javax.microedition.m3g.Node;

/**
 * Plays the clips of one AnimationChannel on a model node. Clip c runs from startFrames[c] to
 * endFrames[c] at 40 ms per frame (as AnimationData.computeDelta counts it), scaled by the speed
 * (128 = normal). A looping clip wraps; any other clip stops on its last frame and disables the
 * animation, which is how the race knows that a crash clip is over.
 */
public final class BoneAnimation {
    private static final int FRAME_MS = 40;

    private AnimationChannel channel;
    private Node node;
    private short clip;
    private long time;
    private long length;
    private int speed = 128;
    private boolean loop;
    private boolean enabled;

    public BoneAnimation(AnimationChannel channel, Node node) {
        this.channel = channel;
        this.node = node;
    }

    /**
     * Starts clip and enables the animation. restart begins it at its first frame; without it the
     * time already played carries over, so a clip that is already running just goes on.
     */
    public final void play(int clip, boolean restart, boolean loop) {
        this.clip = (short) clip;
        this.loop = loop;
        this.length = (long) Math.max(0, this.channel.endFrames[clip] - this.channel.startFrames[clip]) * FRAME_MS;
        if (restart) {
            this.time = 0L;
        } else if (this.time >= this.length) {
            this.time = this.length > 0L ? this.time % this.length : 0L;
        }
        this.enabled = true;
    }

    /**
     * Advances by ms scaled by the speed.
     */
    public final void update(long ms) {
        if (!this.enabled) {
            return;
        }
        this.time += ms * this.speed / 128;
        if (this.time >= this.length) {
            if (this.loop) {
                this.time = this.length > 0L ? this.time % this.length : 0L;
            } else {
                this.time = this.length;
                this.enabled = false;
            }
        }
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final short currentAnimation() {
        return this.clip;
    }
}
