/*
 * Steps through one sequence of a SpriteBank over time and draws its current frame. setIndex picks
 * the sequence and starts play. advance adds elapsed milliseconds and moves at most one frame once
 * the current frame's time from getFrameOffset is passed. paint draws that frame. Play runs
 * forward or backward, and either loops or stops on the end frame.
 */
package src;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer
{

    private SpriteBank sequence;
    /**
     * Stays -1 until setIndex runs; paint draws nothing while it is negative.
     */
    private int index;
    private int frame;
    /**
     * Milliseconds spent on the current frame; the surplus carries over past each step.
     */
    private int elapsed;
    private boolean active;
    private boolean loop;
    private boolean reverse;

    public AnimationPlayer(SpriteBank seq)
    {
        this.index = -1;
        this.frame = 0;
        this.elapsed = 0;
        this.active = false;
        this.loop = false;
        this.reverse = false;
        
        this.sequence = seq;
    }

    public final void advance(int ms)
    {
        if (!this.active || this.sequence == null)
        {
            return;
        }
        this.elapsed += ms;
        // The comparison is strict, so elapsed equal to the frame time does not step yet, and a
        // call moves at most one frame. With a frame time of 100, elapsed 90 and ms 30, elapsed
        // becomes 120, the frame steps, and 20 ms carry into the next frame.
        if (this.elapsed > this.sequence.getFrameOffset(this.index, this.frame))
        {
            if (this.reverse)
            {
                this.elapsed -= this.sequence.getFrameOffset(this.index, this.frame);
                if (this.elapsed < 0)
                {
                    this.elapsed = 0;
                }
                --this.frame;
                // On reaching frame 0, looping play jumps to the last frame; otherwise it stays on
                // 0 and play stops.
                if (this.frame <= 0)
                {
                    if (this.loop)
                    {
                        this.frame = this.sequence.getFrameCount(this.index) - 1;
                    }
                    else
                    {
                        this.frame = 0;
                        this.active = false;
                    }
                }
            }
            else
            {
                this.elapsed -= this.sequence.getFrameOffset(this.index, this.frame);
                if (this.elapsed < 0)
                {
                    this.elapsed = 0;
                }
                ++this.frame;
                // With 4 frames, stepping from 3 to 4 either wraps to 0 or holds frame 3 and stops
                // play.
                if (this.frame >= this.sequence.getFrameCount(this.index))
                {
                    if (this.loop)
                    {
                        this.frame = 0;
                    }
                    else
                    {
                        this.frame = this.sequence.getFrameCount(this.index) - 1;
                        this.active = false;
                    }
                }
            }
        }
    }

    public final void setIndex(int animSeq, boolean forceNew, boolean onLoop)
    {
        // A new sequence, or forceNew, restarts at the first frame (the last when reverse) with no
        // carried time. Reselecting the same sequence keeps its frame and time and only pulls an
        // out-of-range frame back. Unlike advance and paint, this reads sequence without a null
        // check.
        if (forceNew || this.index != animSeq)
        {
            this.index = animSeq;
            if (this.reverse)
            {
                this.frame = this.sequence.getFrameCount(this.index) - 1;
            }
            else
            {
                this.frame = 0;
            }
            this.elapsed = 0;
        }
        else
        {
            if (this.frame >= this.sequence.getFrameCount(this.index))
            {
                this.frame = 0;
            }
            else if (this.frame < 0)
            {
                this.frame = this.sequence.getFrameCount(this.index) - 1;
            }
        }
        this.active = true;
        this.loop = onLoop;
    }

    public final void paint(Graphics g, int x, int y)
    {
        if (this.sequence == null)
        {
            return;
        }
        if (this.index >= 0)
        {
            this.sequence.drawElements(g, this.index, this.frame, x, y);
        }
    }

    public final int getIndex()
    {
        return this.index;
    }

    public final int getFrame()
    {
        return this.frame;
    }

    /**
     * Sets the play direction; false plays forward.
     */
    public final void setReverse(boolean flag)
    {
        this.reverse = flag;
    }

    public final boolean isActive()
    {
        return this.active;
    }

    public final void deactivate(boolean flag)
    {
        // Stops stepping but keeps the frame, so paint still draws it.
        this.active = false;
    }
}
