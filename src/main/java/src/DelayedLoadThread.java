/*
 * Waits about 500 ms on its own thread, then starts the owner's sound player; an interrupt only
 * shortens the wait.
 */
package src;

final class DelayedLoadThread extends Thread
{

    private RaceCanvas owner;

    DelayedLoadThread(RaceCanvas owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        try
        {
            Thread.sleep(500L);
        }
        catch (InterruptedException ie)
        {
        }
        this.owner.getSoundPlayer().play();
    }
}
