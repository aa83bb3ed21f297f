/*
 * Runs a Thread's run body on the Timer's thread without starting that Thread.
 */
import java.util.TimerTask;

class ThreadTask extends TimerTask
{
    private Thread thread;

    ThreadTask( Thread thread )
    {
        this.thread = thread;
    }

    @Override
	public void run()
    {
        thread.run();
    }    
}
