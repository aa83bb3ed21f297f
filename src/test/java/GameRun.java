/*
 * Drives the game from test code inside MicroEmulator's Headless host and shares the host's static
 * state through GameBoard.game. start launches the MIDlet and waits until a new game shows its
 * first screen. The screen helpers read the shown List or Form as newline-ended lines, and choose
 * and command act on that screen by calling its listener directly. Every wait goes through until,
 * which polls and fails with the screen's text after 20 seconds.
 */
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's Headless host, as the README's start does, and
 * works its screens as a player would: choosing list items, pressing keys.
 */
class GameRun
{
    //starts the MIDlet; fresh: without the settings of an earlier start
    static Snood2 start( boolean fresh )
    {
        if( fresh )
        {
            delete( new File( System.getProperty( "user.home" ), ".microemulator" ) );
        }
        // GameBoard.game still holds the game of an earlier start, so the wait compares against it
        // to spot the new instance.
        Snood2 before = GameBoard.game;
        Headless.main( new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", "Snood2.jad", "Snood2" } );
        // The wait also needs the new MIDlet to have built its menu and put a screen on the
        // display.
        until( () -> GameBoard.game != before && GameBoard.game.menu != null && current() != null );
        return GameBoard.game;
    }

    //ends the MIDlet as the host does
    static void stop( Snood2 game )
    {
        game.destroyApp( true );
        // The stop counts as done once the host no longer reports this MIDlet as current.
        until( () -> MIDletBridge.getCurrentMIDlet() != game );
    }

    /**
     * Deletion goes depth first, because a directory must be empty before File.delete removes it.
     * listFiles returns null for a plain file, which ends the recursion.
     */
    static void delete( File f )
    {
        File[] files = f.listFiles();
        for( int i = 0; files != null && i < files.length; i++ )
        {
            delete( files[i] );
        }
        f.delete();
    }

    static void until( BooleanSupplier condition )
    {
        // Polls every 20 ms for at most 20 seconds, and the time-out message carries the text of
        // the shown screen.
        long end = System.currentTimeMillis() + 20000;
        while( !condition.getAsBoolean() )
        {
            if( System.currentTimeMillis() > end )
            {
                throw new AssertionError( "timed out; screen: " + text( current() ) );
            }
            pause( 20 );
        }
    }

    static void pause( long ms )
    {
        try
        {
            Thread.sleep( ms );
        }
        catch( InterruptedException e )
        {
        }
    }

    static Displayable current()
    {
        // Returns null until a game exists, so a wait may call it from the very first poll.
        return GameBoard.game == null ? null : Display.getDisplay( GameBoard.game ).getCurrent();
    }

    //the items of the shown list, or the texts of the shown form, one a line
    static String text( Displayable d )
    {
        // Example: a List holding Play and Help gives "Play\nHelp\n", and a Canvas gives "". A
        // Form contributes only its StringItems, with its ticker added last.
        StringBuffer b = new StringBuffer();
        if( d instanceof List )
        {
            for( int i = 0; i < ( (List) d ).size(); i++ )
            {
                b.append( ( (List) d ).getString( i ) ).append( '\n' );
            }
        }
        else if( d instanceof Form )
        {
            for( int i = 0; i < ( (Form) d ).size(); i++ )
            {
                if( ( (Form) d ).get( i ) instanceof StringItem )
                {
                    b.append( ( (StringItem) ( (Form) d ).get( i ) ).getText() ).append( '\n' );
                }
            }
            if( d.getTicker() != null )
            {
                b.append( d.getTicker().getString() ).append( '\n' );
            }
        }
        return b.toString();
    }

    //waits until the shown screen reads so
    static void expect( String text )
    {
        until( () -> screen().equals( text ) );
    }

    static String screen()
    {
        return text( current() );
    }

    //waits for a shown list holding the item and selects it; the menus take it at once
    static void choose( String item )
    {
        // Adding the line break makes the match end where an item ends, so a longer item that only
        // begins with the text does not count.
        until( () -> current() instanceof List && screen().contains( item + "\n" ) );
        List list = (List) current();
        // Every item whose text equals the one asked for gets selected.
        for( int i = 0; i < list.size(); i++ )
        {
            if( list.getString( i ).equals( item ) )
            {
                list.setSelectedIndex( i, true );
            }
        }
        // Only the main menu's listener gets the select at once. Any other list just changes its
        // selection and needs a command pressed afterwards.
        if( listenerOf( list ) == GameBoard.game.menu )
        {
            GameBoard.game.menu.commandAction( List.SELECT_COMMAND, list );
        }
    }

    //presses the soft key with this label on the shown screen
    static void command( String label )
    {
        // Waits until the shown screen carries the labelled command, then hands that command
        // straight to the screen's listener on the test thread.
        until( () -> current() != null && commandOf( current(), label ) != null );
        Displayable d = current();
        ( (javax.microedition.lcdui.CommandListener) listenerOf( d ) ).commandAction( commandOf( d, label ), d );
    }

    static javax.microedition.lcdui.Command commandOf( Displayable d, String label )
    {
        try
        {
            // Both getCommands and getCommandListener are reached by reflection on Displayable's
            // declared methods. The first command with an equal label wins, null means no such
            // command, and any reflective failure becomes an AssertionError.
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod( "getCommands" );
            m.setAccessible( true );
            java.util.Vector commands = (java.util.Vector) m.invoke( d );
            for( int i = 0; i < commands.size(); i++ )
            {
                javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) commands.elementAt( i );
                if( label.equals( c.getLabel() ) )
                {
                    return c;
                }
            }
        }
        catch( Exception e )
        {
            throw new AssertionError( e );
        }
        return null;
    }

    static Object listenerOf( Displayable d )
    {
        try
        {
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod( "getCommandListener" );
            m.setAccessible( true );
            return m.invoke( d );
        }
        catch( Exception e )
        {
            throw new AssertionError( e );
        }
    }
}
