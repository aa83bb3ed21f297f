/*
 * Plays single-player games on the board through the menus and the board's own keys, using static
 * helpers that OnlineTest also uses. board holds the board of the game being played. clear, put
 * and at edit cells by column and row, and aimUp fixes a straight-up aim and returns its column.
 * fire shoots one piece on the host's event thread and waits until it has landed. Each test sets
 * up a small position, fires, and checks cells, score and screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Single-player play on the board, from the main menu, with the board's own keys.
 */
public class PlayTest
{
    /**
     * play sets this, or OnlineTest sets it before using these helpers; every helper below reads
     * it.
     */
    static GameBoard board;

    //starts a game from the main menu through the given menu items
    static GameBoard play( String... items )
    {
        // With no items, play just waits for the board, as after a result screen's Back starts the
        // next game.
        for( int i = 0; i < items.length; i++ )
        {
            GameRun.choose( items[i] );
        }
        // State 1 is the state in which the board takes a shot.
        GameRun.until( () -> GameRun.current() == GameBoard.game.board && GameBoard.game.board.state == 1 );
        board = GameBoard.game.board;
        return board;
    }

    static Snood2 start()
    {
        Snood2 game = GameRun.start( true );
        GameRun.choose( "English" );
        GameRun.expect( "Play\nOnline\nHelp\nOptions\nExit\n" );
        return game;
    }

    static void clear()
    {
        for( int i = 0; i < GameBoard.cellCount; i++ )
        {
            // -1 marks an empty cell.
            board.cells[i].piece = -1;
        }
    }

    static void put( int col, int row, int kind )
    {
        board.cells[board.indexOf( col, row )].piece = kind;
    }

    static int at( int col, int row )
    {
        return board.cells[board.indexOf( col, row )].piece;
    }

    //aims straight up and returns the column the aim shows, once it has settled
    static int aimUp()
    {
        // 900 is the aim these tests use for straight up. After 150 ms, the cell at the end of the
        // aim must be on row 0.
        board.aimer.power = 900;
        GameRun.pause( 150 );
        assertEquals( 0, board.aimer.lastCellRow );
        return board.aimer.lastCellCol;
    }

    //fires the given piece with the fire key and waits until it has landed; the key goes
    //through the host's event queue, as a player's does, so that no paint runs beside it
    static void fire( int kind )
    {
        int shots = board.shotCount;
        // callSerially runs these steps on the host's event thread. currentShot is set just before
        // the key press, so the given kind is the piece that gets fired.
        javax.microedition.lcdui.Display.getDisplay( GameBoard.game ).callSerially( () -> {
            board.currentShot = kind;
            board.pressKey( Canvas.KEY_NUM5 );
            board.releaseKey( Canvas.KEY_NUM5 );
        } );
        // A shot has landed once a new shot is counted, the board is back in state 1 or at 8 or
        // above, and no drop is still pending.
        GameRun.until( () -> board.shotCount > shots && ( board.state == 1 || board.state >= 8 ) && !board.dropPending );
    }

    static int pieces()
    {
        int n = 0;
        for( int i = 0; i < GameBoard.cellCount; i++ )
        {
            // Any piece above -1 counts.
            n += board.cells[i].piece > -1 ? 1 : 0;
        }
        return n;
    }

    //one pair to clear with a piece of its colour fired straight up, and nothing else
    static void lastPair()
    {
        clear();
        int t = aimUp();
        // A pair of colour 2 right of the aim column, so firing colour 2 clears the whole board.
        put( t + 1, 0, 2 );
        put( t + 2, 0, 2 );
    }

    @Test
    public void aLevelAimsFiresPopsDropsAndLowersTheCeiling()
    {
        start();
        play( "Play", "Classic", "Choose a level", "Level 3" );
        for( int i = 0; i < GameBoard.columns * 9; i++ )
        {
            // Level 3 uses layout 2, since the index is the level number minus one; only the first
            // nine rows are compared.
            assertEquals( Levels.layouts[2][i], board.cells[i].piece );
        }

        //from straight up, a short press turns the aim a little, well short of its limit
        int power = board.aimer.power;
        // Holding 4 raises the power, which turns the aim left, and 6 lowers it. LEFT, pressed by
        // its key code, also raises it. The short hold stays under 1200.
        board.pressKey( Canvas.KEY_NUM4 );
        GameRun.until( () -> board.aimer.power > power );
        GameRun.pause( 100 );
        board.releaseKey( Canvas.KEY_NUM4 );
        int left = board.aimer.power;
        assertTrue( left < 1200 );
        board.pressKey( Canvas.KEY_NUM6 );
        GameRun.until( () -> board.aimer.power < left );
        board.releaseKey( Canvas.KEY_NUM6 );
        int right = board.aimer.power;
        board.pressKey( board.getKeyCode( Canvas.LEFT ) );
        GameRun.until( () -> board.aimer.power > right );
        board.releaseKey( board.getKeyCode( Canvas.LEFT ) );

        //a group of three pops, the piece hanging from it falls
        clear();
        int t = aimUp();
        put( t + 1, 0, 2 );
        put( t + 2, 0, 2 );
        put( t + 1, 1, 4 );
        put( 0, 0, 5 );
        fire( 2 );
        assertEquals( -1, at( t, 0 ) );
        assertEquals( -1, at( t + 1, 0 ) );
        assertEquals( -1, at( t + 2, 0 ) );
        assertEquals( -1, at( t + 1, 1 ) );
        assertEquals( 5, at( 0, 0 ) );
        // The score is 40, or 10 for each of the four removed pieces, which fits the 30 for three
        // pieces in the results test.
        assertEquals( 40, board.score );
        assertEquals( 0, board.warningRows );

        //a piece that pops nothing stays; after enough misses the ceiling comes down
        fire( 3 );
        // The fired 3 matches nothing, so it stays in the aim column.
        assertEquals( 3, at( t, 0 ) );
        assertEquals( 0, board.warningRows );
        // With points set to 60 and the aim at 700, the next miss lowers the ceiling by one row:
        // warningRows becomes 1 and boardTop sits one cell height below topMargin.
        board.points = 60;
        board.aimer.power = 700;
        fire( 3 );
        assertEquals( 1, board.warningRows );
        assertEquals( GameBoard.topMargin + GameBoard.cellHeight, board.boardTop );
    }

    @Test
    public void theProgressiveGameGoesFromLevelToLevelToTheEnd()
    {
        Snood2 game = start();
        // The stored best is far above any score reached here, so a cleared level leads to the
        // next level rather than to the name form.
        game.saveClassicBest( "Best", 1000000 );
        play( "Play", "Classic", "Progressive game" );
        for( int i = 0; i < GameBoard.columns * 9; i++ )
        {
            // The progressive game starts at layout 9 and moves on to layout 10 after one cleared
            // level.
            assertEquals( Levels.layouts[9][i], board.cells[i].piece );
        }
        lastPair();
        fire( 2 );
        GameRun.until( () -> GameRun.screen().startsWith( "Level cleared!" ) );
        GameRun.command( "Back" );
        play();
        for( int i = 0; i < GameBoard.columns * 9; i++ )
        {
            assertEquals( Levels.layouts[10][i], board.cells[i].piece );
        }
        assertTrue( board.score > 0 );

        // Setting levelMode0 to 8 makes the next cleared level the last, so the run ends with the
        // all-levels text.
        board.levelMode0 = 8;
        lastPair();
        fire( 2 );
        GameRun.command( "Back" );
        GameRun.expect( "Well done! All levels are cleared.\n" );
        GameRun.command( "Back" );
        GameRun.expect( "Classic\nShifting rows\nHigh scores\n" );
    }

    //rows of the second mode shift sideways: each row keeps the pieces of the layout's row
    static void shifts( int layout )
    {
        // Waits until the first nine rows differ from the layout, which means a shift has
        // happened, then compares each row as a sorted multiset. Example: a row 1, -1, 2 that
        // became 2, 1, -1 sorts to -1, 1, 2 both times.
        GameRun.until( () -> {
            for( int i = 0; i < GameBoard.columns * 9; i++ )
            {
                if( board.cells[i].piece != Levels.layouts[layout][i] )
                {
                    return true;
                }
            }
            return false;
        } );
        for( int row = 0; row < 9; row++ )
        {
            int[] now = new int[GameBoard.columns];
            int[] was = new int[GameBoard.columns];
            for( int col = 0; col < GameBoard.columns; col++ )
            {
                now[col] = at( col, row );
                was[col] = Levels.layouts[layout][board.indexOf( col, row )];
            }
            java.util.Arrays.sort( now );
            java.util.Arrays.sort( was );
            assertEquals( java.util.Arrays.toString( was ), java.util.Arrays.toString( now ) );
        }
    }

    @Test
    public void theSecondModeShiftsRowsInItsLevelsAndItsProgressiveGame()
    {
        Snood2 game = start();
        // Level 5 uses layout 4, and this mode's progressive game starts at layout 9, as in the
        // first mode.
        play( "Play", "Shifting rows", "Choose a level", "Level 5" );
        shifts( 4 );
        board.pressKey( -6 );
        GameRun.choose( "Quit game" );
        play( "Play", "Shifting rows", "Progressive game" );
        shifts( 9 );
    }

    @Test
    public void specialPiecesTakeTheBestColourBlastAndFlyThrough()
    {
        start();
        play( "Play", "Classic", "Choose a level", "Level 1" );

        //7 takes the colour that clears most
        clear();
        int t = aimUp();
        // Colour 4 would clear only itself and one piece, while colour 3 clears three, so the 7
        // takes colour 3 and the 4 stays.
        put( t - 1, 0, 4 );
        put( t + 1, 0, 3 );
        put( t + 2, 0, 3 );
        fire( 7 );
        assertEquals( 4, at( t - 1, 0 ) );
        assertEquals( -1, at( t, 0 ) );
        assertEquals( -1, at( t + 1, 0 ) );
        assertEquals( -1, at( t + 2, 0 ) );

        //8 clears the cells around where it lands
        clear();
        put( t - 1, 0, 1 );
        put( t + 1, 0, 5 );
        put( 0, 0, 6 );
        // The pieces on both sides of the landing cell go, and the one in the far corner stays.
        fire( 8 );
        assertEquals( -1, at( t - 1, 0 ) );
        assertEquals( -1, at( t, 0 ) );
        assertEquals( -1, at( t + 1, 0 ) );
        assertEquals( 6, at( 0, 0 ) );

        //9 flies through the board and pops what it passes
        clear();
        for( int row = 0; row < 3; row++ )
        {
            for( int col = 0; col < GameBoard.columns; col++ )
            {
                // Two rows of 10 lie over a row of 1.
                put( col, row, row == 2 ? 1 : 10 );
            }
        }
        fire( 9 );
        assertEquals( -1, at( t, 0 ) );
        assertEquals( -1, at( t, 2 ) );
        // The piece pops cells in its own column, while the ends of row 0 stay.
        assertEquals( 10, at( 0, 0 ) );
        assertEquals( 10, at( GameBoard.columns - 1, 0 ) );
    }

    @Test
    public void resultsLeadToTheNextGameOrTheNameFormWhoseScoreIsKept()
    {
        Snood2 game = start();
        play( "Play", "Classic", "Choose a level", "Level 2" );
        lastPair();
        fire( 2 );
        // The total of 3020 is 30 for the three popped pieces, plus the 1000 clear bonus, plus the
        // 1990 shot bonus.
        GameRun.expect( "Level cleared!\n\nClear bonus:\n+ 1000\n\nShots:\n 1\n\nShot bonus:\n+ 1990\n\nTotal:\n 3020\n" );
        GameRun.command( "Back" );
        GameRun.until( () -> GameRun.current() == game.sessionLink.scoreForm );
        // The score form shows the total, and the name given there shows under High scores after a
        // restart.
        assertEquals( "3020", game.sessionLink.scoreLabel.getText() );
        game.sessionLink.nameField.setString( "Zed" );
        GameRun.command( "OK" );
        play( "Play", "Classic", "Choose a level", "Level 2" );
        assertEquals( 0, board.score );
        GameRun.stop( game );

        Snood2 again = GameRun.start( false );
        GameRun.choose( "Play" );
        GameRun.choose( "High scores" );
        GameRun.expect( "Best classic score\nZed:\n3020\n\nBest shifting score\n:\n0\n" );

        //a piece on the bottom line loses; a score under the best starts the next game
        GameRun.command( "OK" );
        play( "Classic", "Choose a level", "Level 2" );
        lastPair();
        // The corner piece stops the pair's pop from clearing the board, which leaves a score of
        // 30.
        put( 0, 0, 5 );
        fire( 2 );
        // A piece on row 13 with the aim at 1200 makes this shot end the game. Since 30 is under
        // the stored 3020, Back starts the next game with a score of 0 instead of showing the name
        // form.
        put( 0, 13, 1 );
        board.aimer.power = 1200;
        fire( 3 );
        GameRun.expect( "Game over\nTotal:\n 30\n" );
        GameRun.command( "Back" );
        play();
        assertFalse( board.finished );
        assertEquals( 0, board.score );
    }

    @Test
    public void theLeftSoftKeyPausesAndThePauseMenuResumesHelpsAndQuits()
    {
        start();
        play( "Play", "Classic", "Choose a level", "Level 1" );
        // -6 is the left soft key. From Help and from Options, OK comes back to the pause menu.
        board.pressKey( -6 );
        GameRun.expect( "Resume\nHelp\nOptions\nQuit game\n" );
        GameRun.choose( "Help" );
        GameRun.command( "OK" );
        GameRun.choose( "Options" );
        GameRun.until( () -> GameRun.screen().startsWith( "Language\nAbout\n" ) );
        GameRun.command( "OK" );
        GameRun.choose( "Resume" );
        play();
        assertFalse( board.paused );
        clear();
        put( 0, 0, 6 );
        int t = aimUp();
        // A 5 with nothing of its colour beside it stays where it landed, in the aim column.
        fire( 5 );
        assertEquals( 5, at( t, 0 ) );
        board.pressKey( -6 );
        GameRun.choose( "Quit game" );
        GameRun.expect( "Play\nOnline\nHelp\nOptions\nExit\n" );
    }

    @Test
    public void withSoundOnTheGameStartsAndFiresOnAMachineWithoutAudio()
    {
        start();
        GameRun.choose( "Options" );
        GameRun.choose( "Sound: Off" );
        GameRun.expect( "Language\nAbout\nSound: On\nExit game\n" );
        GameRun.command( "OK" );
        play( "Play", "Classic", "Choose a level", "Level 1" );
        assertTrue( GameBoard.soundEnabled );
        clear();
        put( 0, 0, 6 );
        int t = aimUp();
        // Both shots are fired with sound on. The first one lands in the aim column, and the board
        // stays in state 1.
        fire( 1 );
        fire( 1 );
        assertEquals( 1, at( t, 0 ) );
        assertEquals( 1, board.state );
    }
}
