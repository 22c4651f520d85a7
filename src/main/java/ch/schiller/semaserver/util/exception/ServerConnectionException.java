package ch.schiller.semaserver.util.exception;

/**
 * Base of the unchecked exceptions raised when talking to the backend server fails.
 */
public class ServerConnectionException extends RuntimeException {

    /**
     * Fixed, so serialized instances stay readable while the fields stay unchanged.
     */
    private static final long serialVersionUID = 3404180964446187502L;

    /**
     * Creates a wrapper for the original call-stack.
     * @param cause error cause
     */
    public ServerConnectionException(final Throwable cause) {
        // Throwable takes the message from cause.toString(), or null if the cause is null.
        super(cause);
    }

    /**
     * Creates a new exception with the given cause.
     * @param message The message of the exception
     * @param cause The cause of the exception
     */
    public ServerConnectionException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new exception with the given message.
     * @param message The message of the Exception
     */
    public ServerConnectionException(final String message) {
        super(message);
    }
}
