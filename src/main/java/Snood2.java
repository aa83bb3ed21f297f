/*
 * Builds the board, the menu screen, the online link and the sound player once, then moves between
 * screens by setting numbered menu states. Settings live in one record of the "snood2" record
 * store: the sound flag, the language and two best names and scores, read and written in the same
 * field order. Texts come from a key=value resource for each language and are copied into fields
 * that the other screens read. In a two-player game, pause and resume send command codes through
 * the session link. Incoming codes reach the board through handleResult, and cleared pieces are
 * sent on as a count divided by three.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: creates the board, the menus and the online screens, and joins them.
 */
public class Snood2 extends MIDlet
{
    //the languages the language list offers, one text resource each
    static final String[] languages = { "en", "fr", "it", "de", "es" };

    //labels read as statics
    static String okLabel, backLabel, selectLabel, quitYes, quitNo, quitText, aboutText;
    static String versionSuffix = "1.7";

    //true: the main menu offers online play
    static boolean extendedMode = true;

    //show/hide stamps of the board
    static Displayable activeCanvas, hiddenCanvas;
    static long showStamp, hideStamp, lastShowStamp, lastHideStamp, shownAt;
    static long minInterval = 0;

    //the pace of the board's frames
    static final long frameTime = 50;
    /**
     * Time at which pumpFrame last released a frame; at zero the first call's wait is negative, so
     * it does not sleep.
     */
    static long frameStart = 0;

    GameBoard board = null;
    MenuScreen menu = null;
    SnoodUi sessionLink = null;
    SoundPlayer sound = null;
    Display display = null;

    //settings and high scores, kept in the record store
    int language = 0;
    /**
     * Empty rather than null, so writeUTF in saveSettings can store them before any best is set.
     */
    String classicName = "";
    int classicScore = 0;
    String shiftingName = "";
    int shiftingScore = 0;

    //online play
    boolean idleCheckDone = true;
    /**
     * Set when an online game starts and again on each incoming message in handleResult.
     */
    long lastActivityTime = 0;

    //texts of the current language
    private Hashtable texts = null;
    /**
     * Filled by loadTexts; a key missing from the resource leaves its field null.
     */
    String helpText, aboutInfo, title;
    String mainItem0, mainItem1, mainItem2, mainItem3, mainItem4, mainItemAlt0, mainItemAlt3;
    String settingsItem0, settingsItem1, settingsItem2, playItem0, playItem1;
    String sessionItem0, sessionItem1, sessionItem2, sessionItem3, sessionItem4, sessionItem5, sessionItem6, sessionItem7, sessionItem8;
    String soundItem, optionsItem, soundOn, soundOff, optionsBack, emptyText, infoText;
    String scoreHeader, scoreTitle, scoreBonus, scoreShots, scoreBonusLine, scoreTotal;
    String noGamesText, statsHeader1, statsHeader2, levelText, timeText;
    String retryLabel, acceptLabel, declineLabel, reloadLabel, cancelLabel, nextLabel, continueLabel, homeLabel;
    String idleText, userLabel, passwordLabel, checkingText, fillFieldsText, busyText, connectedText, connectFailText;
    String mainMenuTitle, menuConnect, menuRecent, menuScores, noneText, noConnectionText;
    String startText, serverText, gameText, waitText, snoodsTitle, serversTitle, groupsTitle, recentTitle;
    String actionTitle, actionItem, defaultGroupText, noticeTitle, noticeText, confirmTitle, snoodLabel;
    String statusText, alertText, submittedText, errorPrefix;

    protected void startApp()
    {
        // The platform calls startApp again after a pause; returning here keeps the screens and
        // their state instead of rebuilding them.
        if( display != null )
        {
            return;
        }
        display = Display.getDisplay( this );
        // False means no readable record, which is treated as a first start with language 0, the
        // first entry of languages.
        boolean firstStart = !loadSettings();
        loadTexts( language );
        board = new GameBoard( this );
        menu = new MenuScreen( this );
        sessionLink = new SnoodUi( this );
        sound = new SoundPlayer( readSound(), 1 );

        if( firstStart )
        {
            // A first start opens the menu in alternate mode at state 22 rather than the main
            // menu.
            menu.setAlternateMode( true );
            menu.setState( 22 );
            showDisplay( menu.list );
        }
        else
        {
            showMain();
        }
    }

    protected void pauseApp()
    {
    }

    //save and end the MIDlet
    public void destroyApp( boolean unconditional )
    {
        // Settings are written before the session is closed.
        saveSettings();
        sessionLink.closeSession();
        notifyDestroyed();
    }

    private byte[] readSound()
    {
        // At most 3072 bytes are read; on any failure, a missing resource included, the bytes read
        // so far are kept, so the result may be empty.
        byte[] data = new byte[3072];
        int count = 0;
        try
        {
            InputStream in = getClass().getResourceAsStream( "/beep.ott" );
            try
            {
                // n starts at 0, so the first pass adds nothing; the loop ends when read returns
                // -1.
                for( int n = 0; n != -1; n = in.read( data, count, data.length - count ) )
                {
                    count += n;
                }
            }
            finally
            {
                in.close();
            }
        }
        catch( Exception e )
        {
        }
        // Trimmed to the bytes actually read, e.g. a 1000-byte resource gives a 1000-byte array.
        byte[] sound = new byte[count];
        System.arraycopy( data, 0, sound, 0, count );
        return sound;
    }

    //loads language i and rebuilds the commands that hold labels
    public void select( int i )
    {
        // The new language is stored only by the next saveSettings.
        language = i;
        loadTexts( i );
        menu.initCommands();
        sessionLink.resetUi();
    }

    private String text( String key )
    {
        // Returns null for a key the resource does not have.
        return (String) texts.get( key );
    }

    void loadTexts( int i )
    {
        // A fresh table, so keys of the previous language do not carry over.
        texts = new Hashtable();
        try
        {
            // An index outside languages throws here and is caught, which leaves the table empty
            // and every text field null.
            InputStreamReader in = new InputStreamReader( getClass().getResourceAsStream( "/lang/" + languages[i] + ".txt" ), "UTF-8" );
            StringBuffer line = new StringBuffer();
            int c = 0;
            while( c != -1 )
            {
                c = in.read();
                // End of input also ends a line, so a last line with no trailing newline is still
                // stored.
                if( c == '\n' || c == -1 )
                {
                    String s = line.toString();
                    // Split at the first '=', so "title=A=B" gives key "title" and value "A=B"; a
                    // line with no '=' or starting with '=' is skipped.
                    int eq = s.indexOf( '=' );
                    if( eq > 0 )
                    {
                        texts.put( s.substring( 0, eq ), s.substring( eq + 1 ) );
                    }
                    line.setLength( 0 );
                }
                else if( c != '\r' )
                {
                    line.append( (char) c );
                }
            }
            in.close();
        }
        catch( Exception e )
        {
        }

        // Runs even when reading failed; keys that were never read give null fields.
        okLabel = text( "okLabel" );
        backLabel = text( "backLabel" );
        selectLabel = text( "selectLabel" );
        quitYes = text( "quitYes" );
        quitNo = text( "quitNo" );
        quitText = text( "quitText" );
        aboutText = text( "aboutText" );
        helpText = text( "help" );
        aboutInfo = text( "about" );
        title = text( "title" );
        mainItem0 = text( "mainItem0" );
        mainItem1 = text( "mainItem1" );
        mainItem2 = text( "mainItem2" );
        mainItem3 = text( "mainItem3" );
        mainItem4 = text( "mainItem4" );
        mainItemAlt0 = text( "mainItemAlt0" );
        mainItemAlt3 = text( "mainItemAlt3" );
        settingsItem0 = text( "settingsItem0" );
        settingsItem1 = text( "settingsItem1" );
        settingsItem2 = text( "settingsItem2" );
        playItem0 = text( "playItem0" );
        playItem1 = text( "playItem1" );
        sessionItem0 = text( "sessionItem0" );
        sessionItem1 = text( "sessionItem1" );
        sessionItem2 = text( "sessionItem2" );
        sessionItem3 = text( "sessionItem3" );
        sessionItem4 = text( "sessionItem4" );
        sessionItem5 = text( "sessionItem5" );
        sessionItem6 = text( "sessionItem6" );
        sessionItem7 = text( "sessionItem7" );
        sessionItem8 = text( "sessionItem8" );
        soundItem = text( "soundItem" );
        optionsItem = text( "optionsItem" );
        soundOn = text( "soundOn" );
        soundOff = text( "soundOff" );
        optionsBack = text( "optionsBack" );
        emptyText = text( "emptyText" );
        infoText = text( "infoText" );
        scoreHeader = text( "scoreHeader" );
        scoreTitle = text( "scoreTitle" );
        scoreBonus = text( "scoreBonus" );
        scoreShots = text( "scoreShots" );
        scoreBonusLine = text( "scoreBonusLine" );
        scoreTotal = text( "scoreTotal" );
        noGamesText = text( "noGamesText" );
        statsHeader1 = text( "statsHeader1" );
        statsHeader2 = text( "statsHeader2" );
        levelText = text( "levelText" );
        timeText = text( "timeText" );
        retryLabel = text( "retryLabel" );
        acceptLabel = text( "acceptLabel" );
        declineLabel = text( "declineLabel" );
        reloadLabel = text( "reloadLabel" );
        cancelLabel = text( "cancelLabel" );
        nextLabel = text( "nextLabel" );
        continueLabel = text( "continueLabel" );
        homeLabel = text( "homeLabel" );
        idleText = text( "idleText" );
        userLabel = text( "userLabel" );
        passwordLabel = text( "passwordLabel" );
        checkingText = text( "checkingText" );
        fillFieldsText = text( "fillFieldsText" );
        busyText = text( "busyText" );
        connectedText = text( "connectedText" );
        connectFailText = text( "connectFailText" );
        mainMenuTitle = text( "mainMenuTitle" );
        menuConnect = text( "menuConnect" );
        menuRecent = text( "menuRecent" );
        menuScores = text( "menuScores" );
        noneText = text( "noneText" );
        noConnectionText = text( "noConnectionText" );
        startText = text( "startText" );
        serverText = text( "serverText" );
        gameText = text( "gameText" );
        waitText = text( "waitText" );
        snoodsTitle = text( "snoodsTitle" );
        serversTitle = text( "serversTitle" );
        groupsTitle = text( "groupsTitle" );
        recentTitle = text( "recentTitle" );
        actionTitle = text( "actionTitle" );
        actionItem = text( "actionItem" );
        defaultGroupText = text( "defaultGroupText" );
        noticeTitle = text( "noticeTitle" );
        noticeText = text( "noticeText" );
        confirmTitle = text( "confirmTitle" );
        snoodLabel = text( "snoodLabel" );
        statusText = text( "statusText" );
        alertText = text( "alertText" );
        submittedText = text( "submittedText" );
        errorPrefix = text( "errorPrefix" );
    }

    public String getHelpText()
    {
        return helpText;
    }

    //the about text of the current language
    public String getAboutText()
    {
        return aboutInfo;
    }

    //turns a stored text into what a Form shows
    public String textFor( String s )
    {
        // Replaces each two-character backslash-n with a newline: the characters a, backslash, n,
        // b become "a", newline, "b".
        StringBuffer b = new StringBuffer();
        for( int i = 0; i < s.length(); i++ )
        {
            // The length check keeps a trailing lone backslash as it is.
            if( s.charAt( i ) == '\\' && i + 1 < s.length() && s.charAt( i + 1 ) == 'n' )
            {
                b.append( '\n' );
                // Skips the 'n' that was consumed with the backslash.
                i++;
            }
            else
            {
                b.append( s.charAt( i ) );
            }
        }
        return b.toString();
    }

    //reads sound, language and the best scores; false when there are no settings yet
    boolean loadSettings()
    {
        try
        {
            // Passing false does not create the store, so a missing store throws and the method
            // returns false.
            RecordStore rs = RecordStore.openRecordStore( "snood2", false );
            // Record 1 is read in the order saveSettings writes; a record of another shape throws
            // and counts as no settings.
            DataInputStream in = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
            // The sound flag is a static of GameBoard, so it is shared by every board.
            GameBoard.soundEnabled = in.readBoolean();
            language = in.readInt();
            classicName = in.readUTF();
            classicScore = in.readInt();
            shiftingName = in.readUTF();
            shiftingScore = in.readInt();
            rs.closeRecordStore();
            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }

    //writes sound, language and the best scores
    public void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bytes );
            out.writeBoolean( GameBoard.soundEnabled );
            out.writeInt( language );
            out.writeUTF( classicName );
            out.writeInt( classicScore );
            out.writeUTF( shiftingName );
            out.writeInt( shiftingScore );
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore( "snood2", true );
            // In a new store the first added record gets id 1, which loadSettings reads; later
            // saves overwrite that record.
            if( rs.getNumRecords() == 0 )
            {
                rs.addRecord( data, 0, data.length );
            }
            else
            {
                rs.setRecord( 1, data, 0, data.length );
            }
            rs.closeRecordStore();
        }
        catch( Exception e )
        {
        }
    }

    //best of the first mode
    public void saveClassicBest( String name, int score )
    {
        // The name and score replace the stored best with no comparison, so the caller must decide
        // that the score is a new best.
        classicName = name;
        classicScore = score;
        saveSettings();
    }

    //best of the second mode
    public void saveShiftingBest( String name, int score )
    {
        shiftingName = name;
        shiftingScore = score;
        saveSettings();
    }

    public String getClassicName()
    {
        return classicName;
    }

    public int getClassicScore()
    {
        return classicScore;
    }

    public String getShiftingName()
    {
        return shiftingName;
    }

    public int getShiftingScore()
    {
        return shiftingScore;
    }

    public void showDisplay( Displayable d )
    {
        display.setCurrent( d );
    }

    public void showScreen( GameBoard b )
    {
        showDisplay( b );
    }

    public void setState( int n )
    {
        menu.setState( n );
    }

    public void showMain()
    {
        // State 0 is set before the list is shown.
        menu.setState( 0 );
        showDisplay( menu.list );
    }

    //the pause menu
    public void showPauseMenu()
    {
        // Only a multiplayer game tells the opponent, with code 1007; resume sends 1009.
        if( board.isMultiplayer() )
        {
            sendCommand( 1007 );
        }
        menu.setState( 8 );
    }

    //resume from the pause menu
    public void resume()
    {
        if( board.isMultiplayer() )
        {
            sendCommand( 1009 );
        }
        board.resumeGame();
    }

    //the opponent paused: the menu that forfeits
    public void showOpponentPaused()
    {
        // State 20 is kept apart from the normal pause state 8.
        menu.setState( 20 );
    }

    //one frame of the board, which counts its motion in frames
    static void pumpFrame( GameBoard b )
    {
        // Keeps at least frameTime between frames: with the last frame at 1000 and now 1030 it
        // sleeps 20 ms; at 1070 it does not sleep.
        long wait = frameStart + frameTime - System.currentTimeMillis();
        if( wait > 0 )
        {
            try
            {
                Thread.sleep( wait );
            }
            catch( InterruptedException e )
            {
            }
        }
        // Taken after the sleep, so the next frame is paced from this one; the value is static and
        // shared by all boards.
        frameStart = System.currentTimeMillis();
        b.repaint();
    }

    //online play
    public void openOnline()
    {
        sessionLink.showMainMenu();
    }

    public void reconnect()
    {
        // The session is closed before the main menu is shown.
        sessionLink.closeSession();
        showMain();
    }

    public void startOnlineGame()
    {
        // Reset before the watchdog starts, so the new game begins with a fresh activity time.
        lastActivityTime = System.currentTimeMillis();
        board.startLevel( 2, 2 );
        new IdleWatchdog( this ).start();
    }

    public void sendCommand( int n )
    {
        sessionLink.sendGameMessage( n );
    }

    public void handleResult( int n )
    {
        // Each incoming message counts as activity before the board handles it.
        lastActivityTime = System.currentTimeMillis();
        board.handleMessage( n );
    }

    //rising pieces for the opponent
    public void addCleared( int total )
    {
        // Integer division: 8 cleared pieces send 2, and fewer than 3 still send 0.
        sendCommand( total / 3 );
    }

    public void submitPlayTime()
    {
        sessionLink.showState( 18 );
    }

    public void showScoreForm()
    {
        sessionLink.showScoreForm();
    }
}
