/*
 * Plays a byte array of sound data through one MMAPI player, which is built on first use and then
 * reused. Each play rewinds the player and restarts it. Any failure closes and drops the player,
 * so the next play builds it again.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays a short sound through MMAPI while sound is enabled.
 */
public class SoundPlayer
{
    /**
     * The constructor's type indexes this array: 0 is a tone sequence, 1 is WAV and 2 is MIDI.
     */
    private static final String[] types = { "audio/x-tone-seq", "audio/x-wav", "audio/midi" };

    private final byte[] data;
    private final int type;
    private Player player = null;

    public SoundPlayer( byte[] data, int type )
    {
        this.data = data;
        this.type = type;
    }

    public void prepare() throws Exception
    {
        player = Manager.createPlayer( new ByteArrayInputStream( data ), types[type] );
        player.realize();
        player.prefetch();
    }

    //plays the sound the given number of times; a device without audio stays silent
    public void playSound( int count )
    {
        if( !GameBoard.soundEnabled )
        {
            return;
        }
        try
        {
            if( player == null )
            {
                prepare();
            }
            // MMAPI refuses setLoopCount on a started player, so the player is stopped and rewound
            // first. A count of 0 is refused as well, and that case ends in the catch.
            player.stop();
            player.setMediaTime( 0 );
            player.setLoopCount( count );
            player.start();
        }
        catch( Throwable e )
        {
            if( player != null )
            {
                player.close();
            }
            player = null;
        }
    }
}
