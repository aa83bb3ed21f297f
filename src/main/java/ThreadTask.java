import java.util.TimerTask;

class ThreadTask extends TimerTask
{
    private Thread thread;

    @Override
	public void run()
    {
        thread.run();
    }    
}
