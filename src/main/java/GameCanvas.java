import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏上下文的画布。
 */
public class GameCanvas extends Canvas
{
    /**
     * 初始化游戏上下文画布。
     */
    public GameCanvas() {
        super();
        setFullScreenMode( true );
    }

    protected void paint( Graphics g )
    {
    }

    public void pressKey( int keyCode ) {
        keyPressed( keyCode );
    }

    public void releaseKey( int keyCode ) {
        keyReleased( keyCode );
    }
}
