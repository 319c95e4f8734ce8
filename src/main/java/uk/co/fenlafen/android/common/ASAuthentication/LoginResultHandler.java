package uk.co.fenlafen.android.common.ASAuthentication;

/**
 * Receives a login outcome: success, or failure carrying a LoginError.
 */
public interface LoginResultHandler{
    public void loginSuccessful();
    public void loginUnsuccessful(Authenticator.LoginError error);
}
