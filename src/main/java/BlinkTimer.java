public class BlinkTimer
{
	private final GameBoard game;
    int selected;
    boolean hasSelection;
    int lastIndex;
    boolean dragging;
    boolean locked;
    int tile;
    Projectile cursor;
    int intervalMs;
    long lastToggleTime;
    boolean toggled;

    public BlinkTimer( GameBoard g)
    {
        game = g;
        selected = -1;
        hasSelection = false;
        lastIndex = -1;
        dragging = false;
        locked = false;
        tile = -1;
        cursor = null;
        toggled = false;

        cursor = new Projectile( game );
    }

    void reset(){
        selected = -1;
        hasSelection = false;
        lastIndex = -1;
        dragging = false;
        locked = false;
        tile = -1;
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
