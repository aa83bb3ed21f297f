/*
 * Sends the UI's gameMessage to opponentName as a "gamemsg" command on a background thread,
 * holding game.lock while reading and sending; network failures are swallowed.
 */
import java.util.Hashtable;

class GameMessageSender extends Thread
{
	private final SnoodUi game;

    GameMessageSender( SnoodUi ui )
    {
        this.game = ui;
    }

    @Override
	public void run()
    {
        try
        {
            {
                synchronized( game.lock )
                {
                	// Nothing is sent while startTime still lies ahead.
                	if( System.currentTimeMillis() - game.startTime < 0 ){
                		return;
                	}

                    Hashtable args = new Hashtable();
                    args.put( "to", game.opponentName );
                    args.put( "msg", Integer.toString( game.gameMessage ) );
                    game.session.send( "gamemsg", args );
                }
            }
        }
        catch( NetworkException ex )
        {
        }
    }
}
