/**
 * Receives the opponent's messages in a two-player game.
 */
public interface GameListener
{
    void handleMessage( int data );
}
