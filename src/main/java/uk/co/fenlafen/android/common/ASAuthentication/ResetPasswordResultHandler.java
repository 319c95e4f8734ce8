/*
 * Receives a password reset outcome, or a ResetPasswordError on failure.
 */
package uk.co.fenlafen.android.common.ASAuthentication;

public interface ResetPasswordResultHandler {
    public void resetPasswordSuccessful();
    public void resetPasswordUnsuccessful(Authenticator.ResetPasswordError error);
}
