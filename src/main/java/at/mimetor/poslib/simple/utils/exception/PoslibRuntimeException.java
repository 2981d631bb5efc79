package at.mimetor.poslib.simple.utils.exception;

/**
 * Unchecked exception of poslib, thrown where a checked cause can not be handled by the caller.
 *
 */
public class PoslibRuntimeException extends RuntimeException {

    /**
     * Fixed at 1, so serialized instances stay readable while the class keeps the fields it
     * inherits.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param cause
     *            the cause of this exception
     */
    public PoslibRuntimeException(final Throwable cause) {
        // With only a cause, the detail message becomes the cause's toString(), or null for a null
        // cause.
        super(cause);
    }

    /**
     * @param message
     *            the description of the failure
     * @param cause
     *            the cause of this exception
     */
    public PoslibRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
