package uk.co.fenlafen.android.common.ASAuthentication;

/**
 * This exception is used to wrap {@link uk.co.fenlafen.android.common.ASAuthentication.AuthenticatorException AuthenticatorExceptions} for correct propagation in runnables and callbacks.
 */
class AuthenticatorRuntimeException extends RuntimeException {

    /**
     * Constructs a new {@code AuthenticatorRuntimeException} that includes the current stack trace.
     */
    public AuthenticatorRuntimeException() {
        super();
    }

    /**
     * Constructs a new {@code AuthenticatorRuntimeException} with the current stack trace and the
     * specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public AuthenticatorRuntimeException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code AuthenticatorRuntimeException} with the current stack trace, the
     * specified detail message and the specified cause.
     *
     * @param detailMessage the detail message for this exception.
     * @param throwable     the cause of this exception.
     */
    public AuthenticatorRuntimeException(String detailMessage, AuthenticatorException throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new {@code AuthenticatorRuntimeException} with the current stack trace and the
     * specified cause.
     *
     * @param throwable the cause of this exception.
     */
    public AuthenticatorRuntimeException(AuthenticatorException throwable) {
        super(throwable);
    }


    /**
     * Narrower overload, chosen at compile time for AuthenticatorException arguments, so it skips
     * the class check below.
     */
    public synchronized AuthenticatorRuntimeException initCause(AuthenticatorException cause) {
        return (AuthenticatorRuntimeException) super.initCause(cause);
    }

    @Override
    public synchronized AuthenticatorRuntimeException initCause(Throwable throwable) {
        // Only the exact AuthenticatorException class passes, so its subclasses are rejected as
        // well. Null is let through and records no cause.
        if (throwable != null && throwable.getClass() != AuthenticatorException.class) {
            throw new IllegalArgumentException("AuthenticatorRuntimeException is only intended to wrap AuthenticatorExceptions");
        }
        return (AuthenticatorRuntimeException) super.initCause(throwable);
    }

    @Override
    public synchronized AuthenticatorException getCause() {
        // Returns null when no cause was set.
        return (AuthenticatorException) super.getCause();
    }
}
