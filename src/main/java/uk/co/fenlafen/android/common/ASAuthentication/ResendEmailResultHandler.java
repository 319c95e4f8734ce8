/*
 * Receives the outcome of resending the email, or a ResendError.
 */
package uk.co.fenlafen.android.common.ASAuthentication;

public interface ResendEmailResultHandler {
    public void resendEmailSuccessful();
    public void resendEmailUnsuccessful(Authenticator.ResendError error);
}
