package ch.schiller.semaserver.util.exception;

/**
 * A webservice call failed; keeps the HTTP status of the response.
 */
public class WebServiceException extends ServerConnectionException {

    private static final long serialVersionUID = -2950163434750123154L;

    /**
     * -1 marks a call that got no response. A catch of ServerConnectionException also catches this
     * type, so catch this one first where the status matters.
     */
    private final int status;

    /**
     * Creates a new exception with the given message, status and cause.
     * @param message The message of the exception
     * @param status The HTTP status of the response, -1 where no response was received
     * @param cause The cause of the exception, may be null
     */
    public WebServiceException(final String message, final int status, final Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    /**
     * @return the HTTP status of the response, -1 where no response was received
     */
    public int getStatus() {
        return status;
    }
}
