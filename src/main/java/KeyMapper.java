import javax.microedition.lcdui.Canvas;

/**
 * Maps a device key code to its game action.
 */
public final class KeyMapper
{
    //may throw for a key code the device does not know
    static int mapKey( Canvas canvas, int keyCode )
    {
        return canvas.getGameAction( keyCode );
    }
}
