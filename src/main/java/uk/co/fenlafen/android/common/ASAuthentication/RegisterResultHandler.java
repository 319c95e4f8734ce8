/*
 * Receives a registration outcome: success, or failure with a RegistrationError.
 */
package uk.co.fenlafen.android.common.ASAuthentication;

public interface RegisterResultHandler{
    public void registrationSuccessful();
    public void registrationUnsuccessful(Authenticator.RegistrationError error);
}
