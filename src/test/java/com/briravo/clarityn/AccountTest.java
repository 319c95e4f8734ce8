/*
 * Robolectric tests drive the app's account features through its own screens: the drawer's account
 * row, the sign-in form fragment and the alert dialogs that answer it, with the auth and app API
 * servers reached through LocalServers. The static helpers at the end build each step. openSignIn
 * taps the row and finds the form by its tag, fill and signIn type the credentials, signedUpUser
 * seeds a confirmed user on the auth server, and lastCodeFor with confirm opens a confirmation
 * link from the server's outbox. Server answers arrive asynchronously, so assertions poll with
 * AppRun.waitFor over Callables such as titled and dialogSays. Server state such as users, outbox
 * and flags is shared between tests, so a test that changes a flag resets it.
 */
package com.briravo.clarityn;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briravo.clarityn.common.AuthenticatedWebservice;
import com.briravo.clarityn.common.HistoricalData;
import com.briravo.clarityn.utils.PreferenceUtils;
import com.briravo.clarityn.utils.UserInterfaceUtils;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.LoginFormDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import replacement.AuthServer;
import replacement.LocalServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppRun {

    @Test
    public void aFailedAttachLeavesTheUserSignedOut() throws Exception {
        MainWindow window = AppRun.start();
        signedUpUser("jo@example.com", "pw");
        // Makes the auth server fail its attach step for this sign-in only. The finally block
        // clears the flag even when the assertion throws, so later tests that share the server
        // sign in normally.
        LocalServers.auth().attachFails = true;
        try {
            signIn(window, "jo@example.com", "pw");
            assertTrue(AppRun.waitFor(titled("Sign in failed")));
        } finally {
            LocalServers.auth().attachFails = false;
        }
        // The singleton must end up signed out after the failure. The check is polled because the
        // state can settle after the dialog has shown.
        final AuthenticatedWebservice accounts = AuthenticatedWebservice.getInstance(window);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !accounts.isLoggedIn();
            }
        }));
    }

    @Test
    public void aRecreatedDrawersOldAccountRowStopsListening() throws Exception {
        AppRun.fresh();
        ActivityController<MainWindow> app = AppRun.controller();
        AuthenticatedWebservice accounts = AuthenticatedWebservice.getInstance(app.get());
        // Counts the observers on the singleton's private authStateObservable field before
        // recreating. After the recreate settles, the count must be the same, so the destroyed
        // drawer's row unregistered itself when the new one registered.
        int listening = AppRun.observers(accounts, "authStateObservable");
        app.recreate();
        AppRun.settle(300);
        assertEquals(listening, AppRun.observers(accounts, "authStateObservable"));
    }

    @Test
    public void signInFromTheDrawer() throws Exception {
        MainWindow window = signedIn();
        assertTrue(AuthenticatedWebservice.getInstance(window).isLoggedIn());
        // The row should show "Jo Bloggs", the names that signedUpUser gives every seeded user.
        // The check is polled because the user's details load after sign-in.
        final TextView name = (TextView) accountRow(window).findViewById(R.id.account_full_name);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.getText().toString().equals("Jo Bloggs");
            }
        }));
        // Once signed in, the row's logged-in view must be visible.
        assertEquals(View.VISIBLE, accountRow(window).findViewById(R.id.logged_in_view).getVisibility());
    }

    @Test
    public void signUpThenConfirmTheEmailThenSignIn() throws Exception {
        MainWindow window = AppRun.start();
        LoginFormDialogFragment form = openSignIn(window);
        fill(form, "sam.smith@example.com", "pass123");
        form.getView().findViewById(R.id.register_button).performClick();
        assertTrue(AppRun.waitFor(titled("Sign up successful")));
        // The most recent mail in the server's outbox must be addressed to the new account.
        assertEquals("sam.smith@example.com", LocalServers.auth().outbox.get(LocalServers.auth().outbox.size() - 1).get("to"));

        // Closes the success dialog and tries to sign in before confirming. The server refuses,
        // and the dialog offers "Resend email" on its negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        form.getView().findViewById(R.id.login_button).performClick();
        assertTrue(AppRun.waitFor(titled("Sign in failed")));
        assertTrue(message().startsWith("This email address has not been confirmed"));
        assertEquals("Resend email", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Closes the refusal, then opens the newest code sent to this address. After that, the
        // same sign-in succeeds and shows the backup message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        confirm(lastCodeFor("sam.smith@example.com"));
        form.getView().findViewById(R.id.login_button).performClick();
        assertTrue(AppRun.waitFor(dialogSays("Now your data will be backed up.")));
    }

    @Test
    public void resendTheConfirmationEmail() throws Exception {
        AppRun.fresh();
        ActivityController<MainWindow> app = AppRun.controller();
        // The user is seeded without setting confirmed, unlike signedUpUser, so signing in fails
        // with the not-confirmed answer that offers a resend.
        LocalServers.auth().users.put("kim@example.com", new AuthServer.User("kim@example.com", "pw1", "Kim", "", "kim@example.com"));
        LoginFormDialogFragment form = openSignIn(app.get());
        fill(form, "kim@example.com", "pw1");
        form.getView().findViewById(R.id.login_button).performClick();
        assertTrue(AppRun.waitFor(titled("Sign in failed")));

        // While the test holds the outbox's monitor, the server cannot finish sending the mail or
        // answer. The resend is therefore still in flight when the activity is recreated, and its
        // result dialog must still reach the new activity.
        synchronized (LocalServers.auth().outbox) { // the server sends the email, and answers, after this
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle(); // the resend starts
            app.recreate(); // the screen turns while the email is resent
        }
        assertTrue(AppRun.waitFor(titled("Resent confirmation email")));
        confirm(lastCodeFor("kim@example.com"));
        // Opening the resent code marks the account confirmed on the server.
        assertTrue(LocalServers.auth().users.get("kim@example.com").confirmed);
    }

    @Test
    public void wrongPasswordOffersAResetThatSetsTheNewPassword() throws Exception {
        AppRun.fresh();
        ActivityController<MainWindow> app = AppRun.controller();
        signedUpUser("lee@example.com", "old-pw");
        // The server holds "old-pw", so signing in with "new-pw" fails with the incorrect-password
        // answer.
        signIn(app.get(), "lee@example.com", "new-pw");
        assertTrue(AppRun.waitFor(titled("Sign in failed")));
        // The activity is recreated while the failure dialog is showing, and the dialog must show
        // again afterwards.
        app.recreate(); // the screen turns with the answer up
        assertTrue(AppRun.waitFor(titled("Sign in failed")));
        assertTrue(message().startsWith("Incorrect username or password"));
        // The form is fetched from the recreated activity's fragment manager, because the instance
        // from before the recreate belongs to the old activity.
        LoginFormDialogFragment form = (LoginFormDialogFragment) app.get().getSupportFragmentManager()
                .findFragmentByTag("MainWindow.LOGIN_DIALOG_FRAGMENT_TAG");

        // The negative button asks for a reset that uses the typed password. The server keeps
        // "old-pw" until the emailed code is opened, and only then stores "new-pw".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppRun.waitFor(titled("Password reset successful")));
        assertEquals("old-pw", LocalServers.auth().users.get("lee@example.com").password);
        confirm(lastCodeFor("lee@example.com"));
        assertEquals("new-pw", LocalServers.auth().users.get("lee@example.com").password);

        // A reset for an address the server doesn't know fails with its not-found message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        fill(form, "nobody@example.com", "new-pw");
        form.getView().findViewById(R.id.login_button).performClick();
        assertTrue(AppRun.waitFor(titled("Sign in failed")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppRun.waitFor(titled("Password reset failed")));
        assertTrue(message().startsWith("Sorry! The email address you provided wasn't found."));
    }

    @Test
    public void signOutFromTheDrawerForgetsTheCredential() throws Exception {
        MainWindow window = signedIn();
        signOut(window);

        assertFalse(AuthenticatedWebservice.getInstance(window).isLoggedIn());
        // After signing out, the row switches back: the logged-out view is visible and the
        // logged-in view is gone.
        assertEquals(View.VISIBLE, accountRow(window).findViewById(R.id.logged_out_view).getVisibility());
        assertEquals(View.GONE, accountRow(window).findViewById(R.id.logged_in_view).getVisibility());
        // A new start finds no stored credential.
        AppRun.clear(AuthenticatedWebservice.class, "instance");
        assertFalse(AuthenticatedWebservice.getInstance(window).isLoggedIn());
    }

    @Test
    public void signInWithFacebook() throws Exception {
        MainWindow window = AppRun.start();
        LoginFormDialogFragment form = openSignIn(window);
        form.getView().findViewById(R.id.facebook_login_button).performClick();
        assertTrue(AppRun.waitFor(dialogSays("Now your data will be backed up.")));
        // The auth server must have issued a token to a user whose username starts "facebook:".
        assertTrue(signedInWith("facebook:"));
        // The account row shows the user's name and the photo the app API serves.
        final View row = accountRow(window);
        // Polls until the row shows the Facebook user's name and a photo decoded as a bitmap 64
        // pixels wide.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Drawable photo = ((ImageView) row.findViewById(R.id.account_profile_image)).getDrawable();
                return "Facebook User".equals(((TextView) row.findViewById(R.id.account_full_name)).getText().toString())
                        && photo instanceof BitmapDrawable && ((BitmapDrawable) photo).getBitmap().getWidth() == 64;
            }
        }));
    }

    @Test
    public void signInWithTwitterOnReturnFromItsSignIn() throws Exception {
        AppRun.fresh();
        ActivityController<MainWindow> app = AppRun.controller();
        LoginFormDialogFragment form = openSignIn(app.get());
        ViewGroup root = (ViewGroup) form.getView();
        // The Twitter button is taken as the last child of the form's root view, not found by id,
        // so its label is checked first.
        Button twitter = (Button) root.getChildAt(root.getChildCount() - 1);
        assertEquals("Log in with Twitter", twitter.getText().toString());
        twitter.performClick();
        // Twitter's sign-in screen came and went.
        app.pause().resume();
        assertTrue(AppRun.waitFor(dialogSays("Now your data will be backed up.")));
        assertTrue(signedInWith("twitter:"));
        // The key must be gone after use; otherwise each later resume would send the same session
        // again.
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app.get())
                .contains("LoginFormDialogFragment.PENDING_TWITTER_SESSION_KEY")); // not sent again on the next resume
    }

    @Test
    public void theLoginLinkOpensTheFormOrSaysAlreadySignedIn() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("clarityn://login"));
        MainWindow window = AppRun.start(link);
        assertTrue(window.getSupportFragmentManager().findFragmentByTag("MainWindow.LOGIN_DIALOG_FRAGMENT_TAG") instanceof LoginFormDialogFragment);

        window = signedIn();
        // Once signed in, a second activity started with the same link shows "Already signed in!"
        // instead of the form.
        Robolectric.buildActivity(MainWindow.class, link).setup();
        assertTrue(AppRun.waitFor(dialogSays("Already signed in!")));
    }

    @Test
    public void fiveSymptomsWhileSignedOutPromptASignUpOnce() throws Exception {
        AppRun.fresh();
        String me = UserInterfaceUtils.getUserId(RuntimeEnvironment.getApplication());
        TreeMap<LocalDate, JsonObject> told = new TreeMap<LocalDate, JsonObject>();
        // Seeds five days of symptoms, from two to six days ago, each in Cambridge with 3
        // symptoms, under this installation's user id on the API server. Five reports is the count
        // that brings up the sign-up prompt.
        for (int day = 2; day <= 6; day++) {
            JsonObject symptom = new JsonObject();
            symptom.addProperty("region", "Cambridge");
            symptom.addProperty("symptoms", 3);
            told.put(LocalDate.now().minusDays(day), symptom);
        }
        LocalServers.api().symptoms.put(me, told);
        final ActivityController<MainWindow> app = AppRun.controller();
        assertTrue(AppRun.waitFor(dialogSays("Your symptom history will be very useful - if it's backed up!\nSign up to do this, and to access it in the future from other devices")));
        // The prompt's negative button is "Maybe later", and tapping it dismisses the prompt.
        assertEquals("Maybe later", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.settle(100);

        // After a pause and resume, the latest alert dialog is still the dismissed one. So the
        // prompt was not shown again, as the prompt-shown flag intends.
        app.pause().resume();
        AppRun.settle(300);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Signed in, the history goes to the account; signed out, it leaves the device, and the
        // prompt may come again.
        final HistoricalData history = HistoricalData.getInstance(app.get());
        // The five seeded reports were loaded into the on-device history.
        assertEquals(5, history.getSymptomsCount());
        signedUpUser("jo@example.com", "pw");
        signIn(app.get(), "jo@example.com", "pw");
        assertTrue(AppRun.waitFor(dialogSays("Now your data will be backed up.")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        signOut(app.get());
        // Signing out must empty the history and reset the prompt-shown flag, so the prompt can
        // come again.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return history.getSymptomsCount() == 0 && !PreferenceUtils.wasLoginPromptShown(app.get());
            }
        }));
    }

    @Test
    public void theFormsButtonsWaitForBothFieldsAndAValidEmail() throws Exception {
        LoginFormDialogFragment form = openSignIn(AppRun.start());
        View login = form.getView().findViewById(R.id.login_button), register = form.getView().findViewById(R.id.register_button);
        // Both fields empty: login is disabled. Password empty: login stays disabled.
        assertFalse(login.isEnabled());
        fill(form, "someone@example.com", "");
        assertFalse(login.isEnabled());
        // "someone@" is not a valid email, so register stays disabled even though a password is
        // given.
        fill(form, "someone@", "pw");
        assertFalse(register.isEnabled());
        // A valid email and a non-empty password enable both buttons.
        fill(form, "someone@example.com", "pw");
        assertTrue(login.isEnabled());
        assertTrue(register.isEnabled());
    }

    static MainWindow signedIn() throws Exception {
        MainWindow window = AppRun.start();
        signedUpUser("jo@example.com", "pw");
        signIn(window, "jo@example.com", "pw");
        assertTrue(AppRun.waitFor(dialogSays("Now your data will be backed up.")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle(100);
        return window;
    }

    /** Taps the drawer's Sign out and confirms. */
    static void signOut(MainWindow window) throws Exception {
        accountRow(window).findViewById(R.id.sign_out_button).performClick();
        assertTrue(AppRun.waitFor(dialogSays("Are you sure you want to sign out?")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The pause gives the sign-out time to finish before callers check the signed-out state.
        AppRun.settle(300);
    }

    /** Whether the auth server gave a token to a user of that service. */
    static boolean signedInWith(String service) {
        // Checks every user the auth server holds an access token for, and stops at the first
        // username with the service prefix. It gives false when there are no tokens.
        for (AuthServer.User user : LocalServers.auth().accessTokens.values()) if (user.username.startsWith(service)) return true;
        return false;
    }

    /** Fills the drawer's sign-in form and taps Sign in. */
    static LoginFormDialogFragment signIn(MainWindow window, String email, String password) throws Exception {
        LoginFormDialogFragment form = openSignIn(window);
        fill(form, email, password);
        form.getView().findViewById(R.id.login_button).performClick();
        return form;
    }

    /**
     * Seeds a user, keyed by email, that is already confirmed, so sign-in succeeds without the
     * email step.
     */
    static void signedUpUser(String email, String password) {
        AuthServer.User user = new AuthServer.User(email, password, "Jo", "Bloggs", email);
        user.confirmed = true;
        LocalServers.auth().users.put(email, user);
    }

    /**
     * Scans the whole outbox and overwrites code at each match, so the newest mail to that address
     * wins. For example, after a sign-up and one resend it gives the resend's code. It gives null
     * when no mail went to the address.
     */
    static String lastCodeFor(String email) {
        String code = null;
        for (Map<String, String> mail : LocalServers.auth().outbox) if (email.equals(mail.get("to"))) code = mail.get("code");
        return code;
    }

    /** Opens the link of a confirmation email, as the user would. */
    static void confirm(String code) throws Exception {
        // The confirm path is appended straight to the base URL held in the LocalServers.SETTING
        // system property, so that URL must end in a slash. The test then asserts a 200 answer.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(LocalServers.SETTING) + "auth/confirm?code=" + code).openConnection();
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    static String message() {
        // String.valueOf turns a dialog with no message into the text "null", so startsWith checks
        // fail rather than throw.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Looks only at the latest alert dialog. It is false while there is none, while it is
     * dismissed, or while its title differs from the given text.
     */
    static Callable<Boolean> titled(final String title) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
            }
        };
    }

    static View accountRow(MainWindow window) {
        // The account row is taken to be the drawer list's first child view.
        return ((ListView) window.findViewById(R.id.drawer_list)).getChildAt(0);
    }

    static LoginFormDialogFragment openSignIn(MainWindow window) throws Exception {
        accountRow(window).findViewById(R.id.sign_in_button).performClick();
        // The pause lets the dialog fragment's transaction commit before the lookup. If no
        // fragment has the tag, the cast gives null.
        AppRun.settle(200);
        return (LoginFormDialogFragment) window.getSupportFragmentManager().findFragmentByTag("MainWindow.LOGIN_DIALOG_FRAGMENT_TAG");
    }

    /**
     * Replaces the text in both fields, so a second call fully overwrites the first. The form's
     * buttons react to these values, as theFormsButtonsWaitForBothFieldsAndAValidEmail shows.
     */
    static void fill(LoginFormDialogFragment form, String email, String password) {
        ((EditText) form.getView().findViewById(R.id.login_email_box)).setText(email);
        ((EditText) form.getView().findViewById(R.id.login_password_box)).setText(password);
    }

    /**
     * Unlike titled, this matches any shown alert dialog by its message, so it still succeeds when
     * another dialog has shown more recently.
     */
    static Callable<Boolean> dialogSays(final String message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog(message) != null;
            }
        };
    }

    /** The showing alert dialog with that message, or null. */
    static AlertDialog dialog(String message) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog counts only while it is showing, so a dismissed dialog with the same
            // message doesn't match.
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }
}
