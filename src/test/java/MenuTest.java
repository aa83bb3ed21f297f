/*
 * Checks the menus starting from a fresh start: the first-start language list, the main and
 * options menus in each language, the Help and About texts, the exit questions and the Play
 * submenus. Settings are checked across restarts with start(false), which keeps the data stored by
 * the run before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menus, texts and settings of Snood2, run from the MIDlet's start.
 */
public class MenuTest
{
    @Test
    public void firstStartAsksTheLanguageThenShowsTheMainMenuInIt()
    {
        Snood2 game = GameRun.start( true );
        // A fresh start has no stored language, so the language list comes first.
        GameRun.expect( "English\nFran\u00e7ais\nItaliano\nDeutsch\nEspa\u00f1ol\n" );
        GameRun.choose( "Deutsch" );
        GameRun.until( () -> GameRun.screen().equals( "Spielen\nOnline\nHilfe\nOptionen\nBeenden\n" ) );
        GameRun.stop( game );

        //a later start goes straight to the main menu
        GameRun.start( false );
        // The German choice stored by the first run skips the language list.
        GameRun.until( () -> GameRun.screen().startsWith( "Spielen\n" ) );
    }

    @Test
    public void optionsChangeTheLanguageAndSoundAndKeepThemAfterARestart()
    {
        Snood2 game = GameRun.start( true );
        GameRun.choose( "English" );
        GameRun.choose( "Options" );
        // After a fresh start, sound is off.
        GameRun.until( () -> GameRun.screen().contains( "Sound: Off\n" ) );
        GameRun.choose( "Sound: Off" );
        GameRun.until( () -> GameRun.screen().contains( "Sound: On\n" ) );
        GameRun.choose( "Language" );
        GameRun.choose( "Italiano" );
        GameRun.until( () -> GameRun.screen().equals( "Lingua\nInfo\nAudio: s\u00ec\nEsci dal gioco\n" ) );
        // The OK label stays the same in Italian, while the session's primary command is
        // translated.
        assertEquals( "OK", game.menu.okCommand.getLabel() );
        assertEquals( "Indietro", game.sessionLink.primaryCommand.getLabel() );
        GameRun.command( "OK" );
        GameRun.until( () -> GameRun.screen().equals( "Gioca\nOnline\nAiuto\nOpzioni\nEsci\n" ) );
        GameRun.stop( game );

        game = GameRun.start( false );
        GameRun.until( () -> GameRun.screen().startsWith( "Gioca\n" ) );
        // Sound that was turned on in the run before is read back at start.
        assertTrue( GameBoard.soundEnabled );
        GameRun.choose( "Opzioni" );
        GameRun.choose( "Audio: s\u00ec" );
        // Turning sound off here is checked after the next restart.
        GameRun.until( () -> GameRun.screen().contains( "Audio: no\n" ) );
        GameRun.stop( game );
        GameRun.start( false );
        GameRun.until( () -> GameRun.screen().startsWith( "Gioca\n" ) );
        assertFalse( GameBoard.soundEnabled );
    }

    @Test
    public void helpAndAboutShowTheTextsOfTheLanguage()
    {
        GameRun.start( true );
        GameRun.choose( "Espa\u00f1ol" );
        GameRun.choose( "Ayuda" );
        GameRun.until( () -> GameRun.current() instanceof Form );
        // The help text must be long and contain real line breaks with no literal backslash-n
        // left, so the escapes in the text have become line breaks.
        assertTrue( GameRun.screen(), GameRun.screen().contains( "\n" ) && GameRun.screen().length() > 100 );
        assertFalse( GameRun.screen().contains( "\\n" ) );
        GameRun.command( "OK" );
        GameRun.choose( "Opciones" );
        GameRun.choose( "Acerca de" );
        GameRun.until( () -> GameRun.current() instanceof Form );
        // About begins with the game's title and carries the version suffix. Its OK goes back to
        // the options list, whose first Spanish item is Idioma.
        assertTrue( GameRun.screen(), GameRun.screen().startsWith( "Snood 2\n" ) && GameRun.screen().contains( Snood2.versionSuffix ) );
        GameRun.command( "OK" );
        GameRun.until( () -> GameRun.screen().startsWith( "Idioma\n" ) );
    }

    @Test
    public void exitAndTheQuitOptionAskFirst()
    {
        Snood2 game = GameRun.start( true );
        GameRun.choose( "English" );
        GameRun.choose( "Exit" );
        // No returns to the menu the question came from.
        GameRun.command( "No" );
        GameRun.until( () -> GameRun.screen().startsWith( "Play\n" ) );
        GameRun.choose( "Options" );
        GameRun.choose( "Exit game" );
        GameRun.command( "No" );
        GameRun.until( () -> GameRun.screen().startsWith( "Language\n" ) );
        // After both No answers, the same MIDlet is still the current one.
        assertSame( game, MIDletBridge.getCurrentMIDlet() );
        GameRun.choose( "Exit game" );
        GameRun.command( "Yes" );
        // Yes ends the MIDlet, both from the options list and from the main menu.
        GameRun.until( () -> MIDletBridge.getCurrentMIDlet() != game );

        Snood2 again = GameRun.start( false );
        GameRun.choose( "Exit" );
        GameRun.command( "Yes" );
        GameRun.until( () -> MIDletBridge.getCurrentMIDlet() != again );
    }

    @Test
    public void playOpensTheModesAndTheHighScores()
    {
        GameRun.start( true );
        GameRun.choose( "English" );
        GameRun.choose( "Play" );
        GameRun.expect( "Classic\nShifting rows\nHigh scores\n" );
        GameRun.choose( "Classic" );
        GameRun.expect( "Choose a level\nProgressive game\n" );
        GameRun.choose( "Choose a level" );
        GameRun.until( () -> GameRun.screen().startsWith( "Level 1\nLevel 2\n" ) && GameRun.screen().endsWith( "Level 9\n" ) );
        // Each OK steps back one menu: from the levels to the modes, then from the modes to the
        // Play menu.
        GameRun.command( "OK" );
        GameRun.command( "OK" );
        GameRun.choose( "Shifting rows" );
        GameRun.choose( "Choose a level" );
        GameRun.until( () -> GameRun.screen().startsWith( "Level 1\n" ) );
        GameRun.command( "OK" );
        GameRun.command( "OK" );
        GameRun.choose( "High scores" );
        GameRun.until( () -> GameRun.current() instanceof Form );
        // With no scores saved yet, each best shows an empty name before its colon and 0.
        GameRun.expect( "Best classic score\n:\n0\n\nBest shifting score\n:\n0\n" );
        GameRun.command( "OK" );
        GameRun.until( () -> GameRun.screen().startsWith( "Classic\n" ) );
    }
}
