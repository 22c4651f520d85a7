package ch.schiller.semaserver.util.exception;

/**
 * Exception indicates that attempt to connect to server was made but no server is configured.
 */
public class NoServerConfiguredException extends ServerConnectionException {

    /**
     * Fixed serialization id; keep it unchanged so serialized instances of this class stay
     * compatible between builds.
     */
    private static final long serialVersionUID = -5067393707290572833L;

    /**
     * Creates a wrapper for the original call-stack.
     * @param cause error cause
     */
    public NoServerConfiguredException(final Throwable cause) {
        super(cause);
    }

    /**
     * Creates a new exception with the given cause.
     * @param message The message of the exception
     * @param cause The cause of the exception
     */
    public NoServerConfiguredException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new exception with the given message.
     * @param message The message of the Exception
     */
    public NoServerConfiguredException(final String message) {
        super(message);
    }
}
