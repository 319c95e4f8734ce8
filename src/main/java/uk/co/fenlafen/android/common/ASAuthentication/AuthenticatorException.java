package uk.co.fenlafen.android.common.ASAuthentication;

/**
 * Checked failure of the Authenticator, such as an I/O error on the credential store.
 * AuthenticatorRuntimeException wraps it where a checked exception can't be thrown.
 */
public class AuthenticatorException extends Exception {

    public AuthenticatorException() {
        super();
    }

    public AuthenticatorException(String message) {
        super(message);
    }

    public AuthenticatorException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticatorException(Throwable cause) {
        super(cause);
    }
}
