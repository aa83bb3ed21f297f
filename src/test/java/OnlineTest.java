/*
 * Plays online from the main menu against a SnoodServer started on port 8765 for each test, with a
 * second NetworkClient as the opponent. The opponent's listener callbacks record what it hears as
 * strings in heard. hears waits for one of those strings and removes it, so each later call needs
 * a new event. The helpers chain: otherEnters puts the opponent in the first room, enter brings
 * Ann there through the Online menus, and playAgainst starts a game in which Ann accepts a
 * challenge. Game messages are integers that tell sends under the key msg.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Online play from the main menu against the server stand-in; the other player is a
 * second NetworkClient, as another phone's game would use it.
 */
public class OnlineTest implements SessionListener
{
    SnoodServer server;
    Snood2 game;
    NetworkClient other;
    /**
     * Holds events in arrival order; the client's callbacks fill it and the test thread polls it.
     */
    final Vector heard = new Vector();

    @Before
    public void start() throws Exception
    {
        server = SnoodServer.start( 8765 );
        game = GameRun.start( true );
        GameRun.choose( "English" );
        GameRun.expect( "Play\nOnline\nHelp\nOptions\nExit\n" );
    }

    @After
    public void stop()
    {
        // The opponent exists only in tests that called otherEnters.
        if( other != null )
        {
            other.disconnect();
        }
        GameRun.stop( game );
        server.stop();
    }

    //what the other player's client hears
    public void onChallenge( String name, String info ) { heard.addElement( "challenge " + name ); }
    public void onChallengeWithdrawn( String name ) { heard.addElement( "withdrawn " + name ); }
    public void onAnswer( long id, String name, boolean ok, String info ) { heard.addElement( "answer " + name + " " + ok ); }
    public void onNoAnswer( long id, int code ) { heard.addElement( "no answer" ); }
    public void onMessage( String sender, Hashtable table ) { heard.addElement( sender + " " + table.get( "msg" ) ); }
    public void onData( Hashtable table ) { }

    void hears( String event )
    {
        GameRun.until( () -> heard.contains( event ) );
        // removeElement takes only the first equal entry, so two events with the same text need
        // two calls.
        heard.removeElement( event );
    }

    //the other player registers and enters the first room of the first server
    void otherEnters( String name )
    {
        other = new NetworkClient( game, false );
        other.setListener( this );
        // Takes the first server listed for snood_40, then the entry url0 of that server's info,
        // and uses it as the room's address.
        String serverUrl = (String) other.listServers( "snood_40" ).elements().nextElement();
        String room = (String) other.getServerInfo( serverUrl ).get( "url0" );
        other.register( room, name, "pw", "test" );
        other.login( room, name, "pw" );
    }

    void tell( String to, int message )
    {
        Hashtable args = new Hashtable();
        args.put( "to", to );
        args.put( "msg", Integer.toString( message ) );
        // Sends a gamemsg to the named player with the number as text. Messages from Ann's side
        // reach this listener as "Ann n" through onMessage.
        other.send( "gamemsg", args );
    }

    //an online menu item, taken with its Select command
    void take( String item )
    {
        GameRun.choose( item );
        // Choosing only selects an online item; Select then acts on it.
        GameRun.command( "Select" );
    }

    void openRooms()
    {
        GameRun.choose( "Online" );
        take( "Connect" );
        // Connect lists the servers, and taking Local opens its room list.
        take( "Local" );
    }

    void logIn( String name, String password, String action )
    {
        take( action );
        // The fields are filled in directly once the login form shows, and OK submits them.
        GameRun.until( () -> GameRun.current() == game.sessionLink.loginForm );
        game.sessionLink.userField.setString( name );
        game.sessionLink.passwordField.setString( password );
        GameRun.command( "OK" );
    }

    void enter( String name )
    {
        openRooms();
        // Each room item shows its player count: Lobby(0) before the opponent has entered,
        // Lobby(1) after.
        take( "Lobby(" + ( other == null ? 0 : 1 ) + ")" );
        logIn( name, "pw", "Register" );
        // Registering keeps the form up with a message, and Back leads back to the actions so Log
        // in can be taken next.
        GameRun.until( () -> game.sessionLink.messageLabel.getText().equals( "Registered: you can log in now" ) );
        GameRun.command( "Back" );
        logIn( name, "pw", "Log in" );
    }

    //Ann and the other player start a game: the other challenges, Ann accepts
    void playAgainst( String name )
    {
        otherEnters( name );
        enter( "Ann" );
        // Ann's player list shows only the opponent.
        GameRun.expect( name + "\n" );
        other.sendRequest( "Ann", 30000, new Hashtable() );
        GameRun.until( () -> GameRun.screen().equals( "Challenge from " + name + "\n" ) );
        GameRun.command( "Accept" );
        hears( "answer Ann true" );
        // Once the board is in play it is shared with PlayTest, so the put and fire helpers there
        // work on Ann's game.
        other.startSession();
        PlayTest.board = game.board;
        // State 1 is the state every test waits for before it fires.
        GameRun.until( () -> GameRun.current() == game.board && game.board.state == 1 );
        assertTrue( game.board.isMultiplayer() );
    }

    //Ann has won: the result screen, whose Back (or the board, once its end shows) gives the score form
    void annWins()
    {
        // Ann's side may already have moved from the result screen to the score form, so the wait
        // accepts either one.
        GameRun.until( () -> game.board.winner == 1
                       && ( GameRun.screen().startsWith( "Level cleared!" ) || GameRun.current() == game.sessionLink.scoreForm ) );
        javax.microedition.lcdui.Displayable result = GameRun.current();
        if( result != game.sessionLink.scoreForm )
        {
            // The result screen's Back goes through the menu's listener, which leads on to the
            // score form.
            game.menu.commandAction( GameRun.commandOf( result, "Back" ), result );
        }
        GameRun.until( () -> GameRun.current() == game.sessionLink.scoreForm );
    }

    @Test
    public void theOnlineMenuShowsRecentScoresAndWithoutAServerNoConnection()
    {
        otherEnters( "Bob" );
        // The score submitted for Bob is what the recent scores list shows.
        other.submitScore( "snood_40", 500, "Bob" );
        GameRun.choose( "Online" );
        GameRun.expect( "Connect\nRecent scores\nSubmit score\n" );
        take( "Recent scores" );
        GameRun.expect( "Bob 500\n" );
        GameRun.command( "Back" );
        GameRun.expect( "Connect\nRecent scores\nSubmit score\n" );
        GameRun.command( "Back" );
        GameRun.expect( "Play\nOnline\nHelp\nOptions\nExit\n" );

        // With the server down, the last line of the Online menu reports that there is no
        // connection.
        server.stop();
        GameRun.choose( "Online" );
        GameRun.until( () -> GameRun.screen().endsWith( "No connection\n" ) );
        GameRun.command( "Back" );
        GameRun.expect( "Play\nOnline\nHelp\nOptions\nExit\n" );
    }

    @Test
    public void connectListsTheServersThenTheRoomsWithTheirPlayers()
    {
        otherEnters( "Bob" );
        openRooms();
        // Back from the rooms returns to the server list, and Home from the rooms goes to the main
        // menu.
        GameRun.expect( "Lobby(1)\nArena(0)\n" );
        GameRun.command( "Back" );
        GameRun.expect( "Local\n" );
        take( "Local" );
        GameRun.expect( "Lobby(1)\nArena(0)\n" );
        GameRun.command( "Home" );
        GameRun.expect( "Play\nOnline\nHelp\nOptions\nExit\n" );
    }

    @Test
    public void aNewPlayerRegistersAndLogsInAndWrongOrEmptyFieldsKeepTheForm()
    {
        openRooms();
        take( "Lobby(0)" );
        logIn( "Ann", "pw", "Register" );
        // A second OK with the same name and password is refused.
        GameRun.until( () -> game.sessionLink.messageLabel.getText().equals( "Registered: you can log in now" ) );
        GameRun.command( "OK" );
        GameRun.until( () -> game.sessionLink.messageLabel.getText().equals( "Registration failed" ) );
        GameRun.command( "Back" );
        // The cases are a wrong password, an unknown name, an empty name and an empty password.
        // Each one keeps the login form with the same message, and the Back before each later try
        // leaves the form so that logIn can take Log in again.
        String[][] refused = { { "Ann", "bad" }, { "Nobody", "pw" }, { "", "pw" }, { "Ann", "" } };
        for( int i = 0; i < refused.length; i++ )
        {
            if( i > 0 )
            {
                GameRun.command( "Back" );
            }
            logIn( refused[i][0], refused[i][1], "Log in" );
            GameRun.until( () -> game.sessionLink.messageLabel.getText().equals( "Please fill in the fields correctly" ) );
            assertEquals( game.sessionLink.loginForm, GameRun.current() );
        }
        GameRun.command( "Back" );
        logIn( "Ann", "pw", "Log in" );
        // After all the refusals the right pair still logs in, and since Ann is alone she sees the
        // empty-room line.
        GameRun.expect( "No one else is here\n" );
    }

    @Test
    public void thePlayerListShowsTheOthersAndReloadsAndCancels()
    {
        enter( "Ann" );
        GameRun.expect( "No one else is here\n" );
        // Taking the empty-room line does nothing: the list stays as it was and no challenge
        // reaches anyone.
        take( "No one else is here" );
        GameRun.pause( 300 );
        GameRun.expect( "No one else is here\n" );
        assertTrue( heard.isEmpty() );

        otherEnters( "Bob" );
        GameRun.command( "Reload" );
        GameRun.expect( "Bob\n" );

        //a full page of players who all come before Ann
        NetworkClient[] crowd = new NetworkClient[5];
        for( int i = 0; i < crowd.length; i++ )
        {
            crowd[i] = new NetworkClient( game, false );
            // These players join the room Ann is in through the game's own server address, without
            // any listener.
            crowd[i].register( game.sessionLink.serverUrl, "A" + i, "pw", "test" );
            crowd[i].login( game.sessionLink.serverUrl, "A" + i, "pw" );
        }
        GameRun.command( "Reload" );
        // Names are listed in order and five of them fill the list. A0 to A4 sort before Bob, who
        // is left out, and Ann never lists herself.
        GameRun.expect( "A0\nA1\nA2\nA3\nA4\n" );
        for( int i = 0; i < crowd.length; i++ )
        {
            crowd[i].disconnect();
        }
        // Cancel returns to the rooms, and with the crowd gone the lobby count is 1 again.
        GameRun.command( "Cancel" );
        GameRun.expect( "Lobby(1)\nArena(0)\n" );
    }

    @Test
    public void aChallengeIsDeclinedWithdrawnOrAcceptedWithTheSameLayout()
    {
        otherEnters( "Bob" );
        enter( "Ann" );
        GameRun.expect( "Bob\n" );

        //Ann challenges: Bob declines, then Ann withdraws her second challenge
        take( "Bob" );
        // Ann's challenge waits for Bob's answer, and Bob hears it as a challenge from Ann.
        GameRun.until( () -> GameRun.screen().equals( "Waiting for an answer...\n" ) );
        hears( "challenge Ann" );
        other.respond( "Ann", false );
        GameRun.until( () -> GameRun.screen().equals( "The challenge was declined\n" ) );
        GameRun.command( "Back" );
        take( "Bob" );
        hears( "challenge Ann" );
        // Cancelling while waiting withdraws the challenge, and Bob hears the withdrawal.
        GameRun.command( "Cancel" );
        hears( "withdrawn Ann" );
        GameRun.expect( "The challenge was cancelled\n" );
        GameRun.command( "Back" );
        GameRun.expect( "Bob\n" );

        //Bob challenges: Ann accepts and both play layout 0
        other.sendRequest( "Ann", 30000, new Hashtable() );
        GameRun.until( () -> GameRun.screen().equals( "Challenge from Bob\n" ) );
        GameRun.command( "Accept" );
        hears( "answer Ann true" );
        GameRun.until( () -> GameRun.current() == game.board && game.board.state == 1 );
        // The first nine rows of Ann's board hold layout 0.
        for( int i = 0; i < GameBoard.columns * 9; i++ )
        {
            assertEquals( Levels.layouts[0][i], game.board.cells[i].piece );
        }
    }

    @Test
    public void theTwoPlayerGameSendsPiecesPausesAndEndsOnBothSides() throws Exception
    {
        //an opponent whose name is not plain ASCII
        playAgainst( "Zoë" );

        //a cleared group sends Zoë a rising piece
        PlayTest.clear();
        // The two colour-2 pieces beside the aim column and the fired piece make a group of three.
        // The colour-4 piece in the corner keeps the board from being cleared, and the pop reaches
        // Zoë as message 1.
        int t = PlayTest.aimUp();
        PlayTest.put( t + 1, 0, 2 );
        PlayTest.put( t + 2, 0, 2 );
        PlayTest.put( 0, 0, 4 );
        PlayTest.fire( 2 );
        hears( "Ann 1" );

        //Zoë's cleared groups send Ann pieces that rise into her board
        int pieces = PlayTest.pieces();
        tell( "Ann", 2 );
        // Two pieces must arrive, and the wait also needs incomingRows back at 0 and play going
        // on, so the pieces have risen into place.
        GameRun.until( () -> PlayTest.pieces() == pieces + 2 && game.board.incomingRows == 0 && game.board.state == 1 );

        //Ann pauses and resumes; Zoë pauses and Ann may end the game
        game.board.pressKey( -6 );
        // Ann's pause key sends 1007 and her Resume sends 1009. When Zoë sends 1007, Ann is
        // offered to end the game, and Zoë's 1009 returns Ann to the unpaused board.
        hears( "Ann 1007" );
        GameRun.choose( "Resume" );
        hears( "Ann 1009" );
        GameRun.until( () -> GameRun.current() == game.board );
        tell( "Ann", 1007 );
        GameRun.expect( "Opponent paused: end the game\n" );
        tell( "Ann", 1009 );
        GameRun.until( () -> GameRun.current() == game.board && !game.board.paused );

        //Ann clears the board: Zoë hears she won, and confirms
        PlayTest.clear();
        PlayTest.put( t + 1, 0, 2 );
        PlayTest.put( t + 2, 0, 2 );
        PlayTest.fire( 2 );
        // With nothing else on the board, this pop clears it, and the first message Zoë hears ends
        // in 1.
        GameRun.until( () -> heard.size() > 0 && ( (String) heard.elementAt( 0 ) ).endsWith( "1" ) );
        tell( "Ann", 1003 );
        annWins();
        game.sessionLink.nameField.setString( "Ann" );
        GameRun.command( "OK" );
        GameRun.until( () -> "Score submitted".equals( game.sessionLink.resultLabel.getText() ) );
        // Submitting for Bob returns the recent scores, and they must include Ann's board score.
        assertTrue( other.submitScore( "snood_40", 1, "Bob" ).contains( "Ann " + game.board.getScore() ) );
        // Reads the server's private times list by reflection and expects one entry after the
        // game.
        java.lang.reflect.Field times = SnoodServer.class.getDeclaredField( "times" );
        times.setAccessible( true );
        GameRun.until( () -> {
            try
            {
                return ( (java.util.List) times.get( server ) ).size() == 1;
            }
            catch( Exception e )
            {
                return false;
            }
        } );
        GameRun.command( "Back" );
        GameRun.expect( "Connect\nRecent scores\nSubmit score\n" );
    }

    @Test
    public void whenBothReachTheBottomTheOneWhoLastedLongerWins()
    {
        playAgainst( "Bob" );
        // A piece on row 13 with the aim at 1200 makes Ann's shot reach the bottom. Her message
        // then ends in 0, and no winner is set yet.
        PlayTest.put( 0, 13, 1 );
        PlayTest.board.aimer.power = 1200;
        PlayTest.fire( 3 );
        GameRun.until( () -> heard.size() > 0 && ( (String) heard.elementAt( 0 ) ).endsWith( "0" ) );
        assertEquals( 0, game.board.winner );
        // Example: if Ann's elapsedTime is 4000, the message is 1000 + 5000 × 10 = 51000.
        tell( "Ann", 1000 + ( game.board.elapsedTime + 1000 ) * 10 );
        annWins();
    }

    @Test
    public void quittingGivesTheOpponentTheWinAndReturnsToThePlayers()
    {
        playAgainst( "Bob" );
        // -6 is the left soft key, which pauses the game. Quit game sends 1003 and returns Ann to
        // the player list.
        game.board.pressKey( -6 );
        GameRun.choose( "Quit game" );
        hears( "Ann 1003" );
        GameRun.expect( "Bob\n" );

        //when Bob quits, Ann wins
        other.sendRequest( "Ann", 30000, new Hashtable() );
        GameRun.until( () -> GameRun.screen().equals( "Challenge from Bob\n" ) );
        GameRun.command( "Accept" );
        GameRun.until( () -> GameRun.current() == game.board && game.board.state == 1 );
        tell( "Ann", 1003 );
        annWins();
    }

    @Test
    public void afterAGameTheEarlierSessionLeavesAndTheNewLoginTakesTheAnswer()
    {
        playAgainst( "Bob" );
        // Moving lastActivityTime two minutes back makes the opponent look silent, and the game
        // then ends with Ann as the winner without any message from Bob.
        game.lastActivityTime -= 120000;
        annWins();
        GameRun.command( "Back" );
        // After the score form Ann logs in again, and Bob's acceptance must reach this new log-in
        // and start the game.
        take( "Connect" );
        take( "Local" );
        GameRun.expect( "Lobby(1)\nArena(0)\n" );
        take( "Lobby(1)" );
        logIn( "Ann", "pw", "Log in" );
        GameRun.expect( "Bob\n" );
        take( "Bob" );
        hears( "challenge Ann" );
        other.respond( "Ann", true );
        GameRun.until( () -> GameRun.current() == game.board && game.board.state == 1 );
    }

    @Test
    public void anOpponentSilentForTwoMinutesLosesTheGame()
    {
        playAgainst( "Bob" );
        game.lastActivityTime -= 120000;
        annWins();
    }
}
