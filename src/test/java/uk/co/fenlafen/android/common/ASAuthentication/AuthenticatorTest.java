/*
 * Tests Authenticator against the local auth server on three points. A login while already logged
 * in is ignored, a failed token refresh drops the state to IDLE, and a credential saved in the
 * store directory lets a newly built Authenticator start logged in. Before each test a confirmed
 * user is put in the server's user map keyed by email, and a new temporary store is made. The
 * shared handler records "ok" or the LoginError into results, which the tests inspect.
 */
package uk.co.fenlafen.android.common.ASAuthentication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import replacement.AuthServer;
import replacement.LocalServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {
    /**
     * Each test gets a new temporary directory, so stored credentials never carry over between
     * tests, while every build() in one test shares it.
     */
    private File store;
    /**
     * Synchronized so the test thread can safely read what the handler adds from whichever thread
     * it is called on.
     */
    private final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
    private final LoginResultHandler handler = new LoginResultHandler() {
        @Override
        public void loginSuccessful() {
            results.add("ok");
        }

        @Override
        public void loginUnsuccessful(Authenticator.LoginError error) {
            results.add(error);
        }
    };

    @Before
    public void user() throws Exception {
        LocalServers.start();
        AuthServer.User user = new AuthServer.User("ann@example.com", "pw", "Ann", "Lee", "ann");
        user.confirmed = true;
        LocalServers.auth().users.put(user.email, user);
        store = Files.createTempDirectory("credentials").toFile();
    }

    private Authenticator build() throws Exception {
        // Every Authenticator built here points at the same store path, which is what lets a
        // second instance find the first one's credential.
        return new Authenticator.Builder(System.getProperty(LocalServers.SETTING), "YOUR_API_KEY", "YOUR_API_SECRET",
                Collections.singletonList("user"), store.getPath()).build();
    }

    private Authenticator loggedIn() throws Exception {
        Authenticator authenticator = build();
        authenticator.login(handler, "ann@example.com", "pw");
        // Waits up to 200 × 25 ms = 5 s for a result; if none comes, remove(0) below throws and
        // fails the test.
        for (int i = 0; i < 200 && results.isEmpty(); i++) Thread.sleep(25);
        // The result is removed, not just read, so the tests start with results empty again.
        assertEquals("ok", results.remove(0));
        assertTrue(authenticator.isLoggedIn());
        return authenticator;
    }

    @Test
    public void aLoginWhileLoggedInIsDropped() throws Exception {
        Authenticator authenticator = loggedIn();
        // The token count is taken before the second login so the check below can show that no new
        // access token was issued.
        int tokens = LocalServers.auth().accessTokens.size();
        authenticator.login(handler, "ann@example.com", "pw");
        // A dropped login produces no callback to wait for, so a fixed 300 ms pause is used before
        // checking that nothing arrived.
        Thread.sleep(300);
        assertTrue(results.isEmpty());
        assertEquals(Authenticator.AuthState.LOGGED_IN, authenticator.getAuthState());
        assertEquals(tokens, LocalServers.auth().accessTokens.size());
    }

    @Test
    public void aRefreshErrorLogsOut() throws Exception {
        Authenticator authenticator = loggedIn();
        // The server forgets every token: the next call is refused and the refresh fails.
        LocalServers.auth().accessTokens.clear();
        LocalServers.auth().refreshTokens.clear();
        try {
            // With both token maps cleared, the request is refused and the refresh cannot succeed;
            // only the state afterwards matters, so the exception is swallowed.
            authenticator.userInfoService.getUserInfo();
        } catch (RuntimeException refused) {
            // 401 after the failed refresh
        }
        assertEquals(Authenticator.AuthState.IDLE, authenticator.getAuthState());
        assertFalse(authenticator.isLoggedIn());
    }

    @Test
    public void aStoredCredentialStartsLoggedIn() throws Exception {
        loggedIn();
        // A new Authenticator on the same store reports logged in without calling login, and the
        // later getUserInfo returning "Ann" shows the stored token still works.
        assertTrue(build().isLoggedIn());
        // and its token still works for the server
        assertEquals("Ann", build().userInfoService.getUserInfo().getFirstName());
    }
}
