package ch.schiller.semaserver.util.exception;

/**
 * Call was aborted.
 */
public class WebServiceCallAbortedException extends ServerConnectionException {

    /**
     * Creates a wrapper for the original call-stack.
     * @param cause error cause
     */
    public WebServiceCallAbortedException(final Throwable cause) {
        // Thrown by ServerConnection when a RequestAbortedException appears in a cause chain, so
        // callers can tell an interrupted call from an unreachable server.
        super(cause);
    }

    /**
     * Creates a new exception with the given cause.
     * @param message The message of the exception
     * @param cause The cause of the exception
     */
    public WebServiceCallAbortedException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new exception with the given message.
     * @param message The message of the Exception
     */
    public WebServiceCallAbortedException(final String message) {
        super(message);
    }
}
