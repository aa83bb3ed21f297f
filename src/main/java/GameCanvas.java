import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas the game is drawn on.
 */
public class GameCanvas extends Canvas
{
    /**
     * Makes the canvas full screen.
     */
    public GameCanvas() {
        super();
        setFullScreenMode( true );
    }

    protected void paint( Graphics g )
    {
    }

    /**
     * Exposes the protected Canvas key handlers, so other code can inject key presses and
     * releases.
     */
    public void pressKey( int keyCode ) {
        keyPressed( keyCode );
    }

    public void releaseKey( int keyCode ) {
        keyReleased( keyCode );
    }
}
