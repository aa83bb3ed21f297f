/*
 * Runs one NetworkClient job on a java.util.Timer thread, selected by action. 1 fetches a URL and
 * stores the response or the thrown error with setResult. 2 cancels a request and clears the stop
 * task. 3 sends request parameters. 4 polls with an "mtm" command and passes the reply to
 * handlePacket. 5 serializes the outgoing table and sends it the same way. 6 sleeps for pollDelay
 * and then schedules the poll task. Exceptions are caught rather than thrown, since one escaping a
 * TimerTask ends the Timer's thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.TimerTask;

class NetworkTask extends TimerTask
{
	final private NetworkClient client;
    int action;
    long requestId;
    String commandName;
    String userName;
    String url;
    Object payload;
    private Hashtable params; //params

    public NetworkTask( NetworkClient client, int action, String userName, String url, Object payload, long requestId, String commandName, Hashtable params )
    {
        this.client = client;
        this.action = action;
        this.userName = userName;
        this.url = url;
        this.payload = payload;
        this.requestId = requestId;
        this.commandName = commandName;
        this.params = params;
    }

    @Override
	public void run()
    {
        if( action == 1 )
        //fetch the url and store the response or the error
        {
        	// Throwable is caught, not only Exception, so any failure, errors included, is stored
        	// as the result in place of a response.
        	try
            {
                String response = client.fetch( this.url, userName, (String) payload );
                client.setResult( response );
            }
        	catch( Throwable e0 )
            {
            	client.setResult( e0 );
            }
        }
        else if( action == 2 )
        //cancel the request
        {
            try
            {
            	client.cancelRequest( requestId );

                client.update( requestId, 0 );

                // Cancelling this task and clearing the client's stop task happen under taskLock,
                // so code holding that lock sees both changes together.
                synchronized( client.taskLock() )
                {
                    this.cancel();
                    client.setStopTask( null );
                }
            }
            catch( Exception e0 )
            {
            }
        }
        else if( action == 3 )
        //send the request parameters
        {
            try
            {
            	// On any exception the same params are handed to requestFailed.
            	client.sendRequest( params );
            }
            catch( Exception ex )
            {
                client.requestFailed( params );
            }
        }
        else if( action == 4 )
        //poll for a message
        {
            try
            {
                // Marks a poll in progress; it is cleared on the null-reply and handled-reply
                // paths.
                client.receiving = true;
                
                Hashtable packet = null;
                Hashtable args = new Hashtable();
                args.put( "un", client.userName );

                    packet = client.sendCommand( "mtm", args, client.userName, "", false );

                    // A null reply ends this poll without handling anything.
                    if (packet == null) {
                        client.receiving = false;
                        return;
                    }

                // A reply with an "err" entry becomes a NetworkException, which falls to the
                // general catch that drops pendingText and the outgoing table.
                if( packet.get( "err" ) != null )
                {
                    throw new NetworkException( (String) packet.get( "err" ) );
                }

                String message = (String) packet.get( "msg" );
                client.handlePacket( packet );

                client.receiving = false;
            }
            catch( IOException ioe )
            {
                // An IOException with exactly this message is ignored so a later poll can try
                // again; any other IOException disconnects the client.
                if( "NO LISTENING ADDRESS".equals( ioe.getMessage() ) ){
                    //Do nothing -- just wait for another reply
                }
                else
                {
                    //disconnect
                    client.disconnect();
                }
            }
            catch( Exception e0 ){
            	client.setPendingText( null );

            	client.setOutgoing( null );
            }
        }
        else if( action == 5 )
        //send the outgoing table
        {
            try
            {
                if( null != client.pendingText() )
                {
                	// Pending text becomes the current text and the pending slot is emptied before
                	// anything is sent.
                	client.setCurrentText( client.pendingText() );
                	client.setPendingText( null );
                }

                if( null != client.outgoing() )
                {                    	
                    //serialize the outgoing table
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    NetworkClient.writeTable( new DataOutputStream( bytes ), client.outgoing() );

                    // The bytes from writeTable are read back as UTF-8 text and wrapped in a CDATA
                    // section, so the XML markup around them does not parse the serialized table.
                    String dataline = new String( bytes.toByteArray(), "UTF-8" );

                    Hashtable args = new Hashtable();
                    // The callback URL is sent only with the first message; once urlSent is true,
                    // later messages leave it out.
                    if( client.urlSent() == false ){
                        args.put( "url", client.callbackUrl() );
                        client.setUrlSent( true );
                    }

                	args.put( "un", client.userName );

                    //the result is encoded as a String
                	args.put( "msg", "<![CDATA[" + dataline + "]]>" );

                    //clear the current table so we can build another
                    client.setOutgoing( null );
                    // The table and busy flag are cleared before sendCommand, so a send that
                    // throws loses this table rather than resending it.
                    client.busy = false;

                    Hashtable packet = client.sendCommand( "mtm", args, client.userName, "", false );

                    client.handlePacket( packet );
                }
            }
            catch( IOException ioe )
            {
                //Do nothing -- just wait for another reply
            }
            catch( Exception ex )
            {
            	client.setPendingText( null );

            	client.setOutgoing( null );
            }
        }
        else if( action == 6 )
        //wait, then schedule the poll task
        {
            try
            {
                // Sleeping here blocks the Timer's single thread, so other tasks on the same Timer
                // also wait for pollDelay.
                Thread.sleep( client.pollDelay );
            }
            catch( Exception e )
            {
            }
            
            // A null poll task ends the cycle; otherwise the poll runs 100 ms later.
            if (client.pollTask() != null){
                client.timer().schedule( client.pollTask(), 100L );
            }
        }
    }
}
