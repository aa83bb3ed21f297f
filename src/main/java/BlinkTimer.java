/**
 * Holds piece, effect and next values, marked, falling and rising flags, and a Projectile; reset
 * sets them back to -1 or false. It also keeps a random toggle timer: chooseInterval picks 1000 ms
 * plus a random remainder, and tick flips toggled and returns true once more than intervalMs has
 * passed since lastToggleTime, which starts at 0.
 */
public class BlinkTimer
{
	private final GameBoard game;
    int piece;
    boolean marked;
    int effect;
    boolean falling;
    boolean rising;
    int next;
    Projectile mover;
    int intervalMs;
    long lastToggleTime;
    boolean toggled;

    public BlinkTimer( GameBoard g)
    {
        game = g;
        reset();
        toggled = false;

        mover = new Projectile( game );
    }

    void reset(){
        piece = -1;
        marked = false;
        effect = -1;
        falling = false;
        rising = false;
        next = -1;
    }

    void chooseInterval()
    {
        intervalMs = 1000 +  Math.abs(GameBoard.random.nextInt()) % 10000; 
    }

    boolean tick()
    {
        if (game.finished == false){
	        if( System.currentTimeMillis() - lastToggleTime > intervalMs )
	        {
	            if( toggled == true )
	            {
	                toggled = false;
	            }
	            else
	            {
	                toggled = true;
	            }
	
	            lastToggleTime = System.currentTimeMillis();
	            return( true );
	        }
        }

        return( false );
    }
}
