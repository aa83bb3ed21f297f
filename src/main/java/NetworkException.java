/**
 * NetworkException class.
 * A failed network call, or a refusal from the server (its text).
 */

public class NetworkException extends RuntimeException {

    public NetworkException(String message) {
        super(message);
    }
}
