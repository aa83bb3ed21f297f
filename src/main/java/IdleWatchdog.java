/**
 * Background thread that polls the shared game state every 100 ms and, once the session has gone
 * two minutes (120000 ms) without activity, aborts the session link and reports result 1003 to the
 * game. It ends when the game's shared idleCheckDone flag is set, which it does itself if the
 * session is no longer active or after the timeout fires.
 */
class IdleWatchdog extends Thread
{
	private final Snood2 game;

    IdleWatchdog( Snood2 g )
    {
        game = g;
    }

    @Override
	public void run()
    {
        // Reset on start so a watchdog started after an earlier one has finished still enters the
        // loop.
        game.idleCheckDone = false;

        while( !game.idleCheckDone )
        {
            if( !game.sessionLink.sessionActive )
            {
                game.idleCheckDone = true;
            }
            else
            {
                //idle for two minutes
                if( System.currentTimeMillis() - game.lastActivityTime >= 120000L && game.sessionLink.sessionActive )
                {
                    game.sessionLink.abort();

                    game.handleResult( 1003 );
                    game.idleCheckDone = true;
                }
            }

            try{
                // This sleep also runs after the flag is set, so the thread ends up to 100 ms
                // later.
                Thread.sleep( 100 );
            }
            catch(Exception ex){
            }
        }
    }
}
