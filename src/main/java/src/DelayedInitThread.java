/*
 * Waits about 100 ms on its own thread, then starts the owner's sound player; an interrupt only
 * shortens the wait.
 */
package src;

final class DelayedInitThread extends Thread
{

    private RaceCanvas owner;

    DelayedInitThread(RaceCanvas owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        try
        {
            Thread.sleep(100L);
        }
        catch (InterruptedException ie)
        {
        }
        this.owner.getSoundPlayer().play();
    }
}
