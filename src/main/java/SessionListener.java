import java.util.Hashtable;

/**
 * SessionListener interface.
 * What the network client tells the user interface.
 */

public interface SessionListener {

    /**
     * A player challenges us.
     */
    void onChallenge(String name, String info);

    /**
     * A player withdrew the challenge.
     */
    void onChallengeWithdrawn(String name);

    /**
     * The answer to our challenge.
     */
    void onAnswer(long id, String name, boolean ok, String info);

    /**
     * No answer to our challenge in time.
     */
    void onNoAnswer(long id, int code);

    /**
     * A game message from the opponent.
     */
    void onMessage(String sender, Hashtable table);

    /**
     * Other data.
     */
    void onData(Hashtable table);
}
