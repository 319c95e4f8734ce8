/*
 * Shows a dialog where the user signs in or registers with an email and password, or signs in
 * through Facebook or Twitter, and reports a finished login to an optional listener, which is
 * either the host activity or a target fragment. Each action starts a request on the shared
 * AuthenticatedWebservice, adds this fragment as that request's result listener, records the
 * request kind in onGoingRequest and shows a progress dialog. The result callbacks act only when
 * onGoingRequest matches: they show an alert, detach every listener and dismiss the progress
 * dialog. A Twitter session is not sent when it arrives but parked in a field and in default
 * SharedPreferences, then sent from onResume. Across a configuration change the request kind is
 * saved and its listener re-attached in onActivityCreated; any other state save cancels the
 * request instead.
 */
package com.twitter.sdk.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briravo.clarityn.ClaritynApplication;
import com.briravo.clarityn.R;
import com.briravo.clarityn.common.AuthenticatedWebservice;
import com.briravo.clarityn.dialogs.ProgressDialogFragment;
import com.briravo.clarityn.fragments.AlertDialogFragment;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import uk.co.fenlafen.android.common.ASAuthentication.Authenticator;
import uk.co.fenlafen.android.common.ASAuthentication.LoginResultHandler;
import uk.co.fenlafen.android.common.ASAuthentication.RegisterResultHandler;
import uk.co.fenlafen.android.common.ASAuthentication.ResendEmailResultHandler;
import uk.co.fenlafen.android.common.ASAuthentication.ResetPasswordResultHandler;
import uk.co.fenlafen.android.common.ASAuthentication.model.RegistrationDetails;

/**
 * Acts as its own text watcher, Facebook session callback, progress-dialog listener, alert-dialog
 * listener and result handler for all four webservice requests, so one object identity is added
 * and removed everywhere and removeListenerAndClearOngoing can detach it from every result list in
 * one pass.
 */
public class LoginFormDialogFragment extends DialogFragment implements TextWatcher, Observer, LoginResultHandler,
        RegisterResultHandler, ResetPasswordResultHandler, ResendEmailResultHandler,
        ProgressDialogFragment.ProgressDialogListener, Session.StatusCallback,
        AlertDialogFragment.FragmentAlertDialogInteractionListener {

    private static final String TAG = LoginFormDialogFragment.class.getSimpleName();

    /**
     * Screen name sent to the analytics tracker on every resume.
     */
    private static final String ANALYTICS_TAG = "Login";

    /**
     * One fixed tag for every progress dialog, so dismissProgressDialog finds whichever one is
     * showing by tag alone, including one the framework recreated after a configuration change.
     */
    private static final String PROGRESS_DIALOG_FRAGMENT_TAG = "ProgressDialogFragmentTag";
    /**
     * All alert dialogs share this tag; the dialog identifier passed to AlertDialogFragment, not
     * the tag, tells the callbacks which alert a click came from.
     */
    private static final String ALERT_DIALOG_FRAGMENT_TAG = "AlertDialogFragmentTag";

    /**
     * The same key is used both in the saved-state bundle and in default SharedPreferences for the
     * serialized Twitter session.
     */
    private static final String PENDING_TWITTER_SESSION_KEY = "LoginFormDialogFragment.PENDING_TWITTER_SESSION_KEY";
    /**
     * Key for onGoingRequest, written only when the activity is changing configuration.
     */
    private static final String ONGOING_REQUEST_KEY = "LoginFormDialogFragment.ONGOING_REQUEST_KEY";
    /**
     * The identifiers below are handed to AlertDialogFragment and compared in
     * fragmentAlertDialogCancelClicked; the two reason keys carry the error enum in the dialog's
     * args bundle so the secondary button can pick a follow-up action.
     */
    private static final String REGISTRATION_FAILURE_DIALOG_ID = "LoginFormDialogFragment.REGISTRATION_FAILURE_DIALOG_ID";
    private static final String REGISTRATION_FAILURE_REASON_KEY = "LoginFormDialogFragment.REGISTRATION_FAILURE_REASON_KEY";
    private static final String REGISTRATION_SUCCESS_DIALOG_ID = "LoginFormDialogFragment.REGISTRATION_SUCCESS_DIALOG_ID";
    private static final String LOGIN_FAILURE_DIALOG_ID = "LoginFormDialogFragment.LOGIN_FAILURE_DIALOG_ID";
    private static final String LOGIN_FAILURE_REASON_KEY = "LoginFormDialogFragment.LOGIN_FAILURE_REASON_KEY";
    private static final String RESEND_CONFIRMATION_FAILURE_DIALOG_ID = "LoginFormDialogFragment.RESEND_CONFIRMATION_FAILURE_DIALOG_ID";
    private static final String RESEND_CONFIRMATION_SUCCESS_DIALOG_ID = "LoginFormDialogFragment.RESEND_CONFIRMATION_SUCCESS_DIALOG_ID";
    private static final String RESET_PASSWORD_FAILURE_DIALOG_ID = "LoginFormDialogFragment.RESET_PASSWORD_FAILURE_DIALOG_ID";
    private static final String RESET_PASSWORD_SUCCESS_DIALOG_ID = "LoginFormDialogFragment.RESET_PASSWORD_SUCCESS_DIALOG_ID";

    /**
     * Kept in the arguments bundle rather than a field so it survives the fragment being
     * recreated; onCreateView turns it back into mListener.
     */
    private enum ListenerModes {
        NO_LISTENER,
        ACTIVITY_LISTENER,
        FRAGMENT_LISTENER
    }
    private static final String LISTENER_MODE_BUNDLE_TAG = "LoginFormDialogFragment.LISTENER_MODE_BUNDLE_TAG";

    /**
     * Created in onCreate and fed each lifecycle event (create, resume, pause, activity result,
     * save, destroy) so the Facebook SDK can track its session across them.
     */
    private UiLifecycleHelper fbUiLifeCycleHelper;
    /**
     * Built in code in onCreateView; it only receives its login result because onActivityResult
     * forwards every result to it.
     */
    private TwitterLoginButton twitterLoginButton;

    private EditText emailEditText;
    private EditText passwordEditText;

    private Button loginButton;
    private Button registerButton;

    /**
     * Resolved in onCreateView and set to null in onDestroyView; null means no one is told, so
     * every report checks it first.
     */
    private LoginDialogFragmentListener mListener;

    /**
     * A Twitter session waiting to be sent by onResume; restored from the bundle or from
     * SharedPreferences when the fragment is recreated.
     */
    private TwitterSession pendingResumeTwitterSession;
    /**
     * Created in onCreate before any restore; onSaveInstanceState still checks it for null before
     * use.
     */
    private TwitterSession.Serializer twitterSerializer;
    /**
     * Only one request is tracked at a time; each do method overwrites the value when it starts a
     * new request.
     */
    private static enum OnGoingRequest {
        NONE,
        LOGGING_IN,
        REGISTERING,
        RESENDING_EMAIL,
        RESETTING_PASSWORD
    }
    /**
     * Reset to NONE by removeListenerAndClearOngoing and by onCancelled; the result callbacks
     * compare against it to drop stale results.
     */
    private OnGoingRequest onGoingRequest = OnGoingRequest.NONE;

    /**
     * Passing null gives NO_LISTENER; otherwise the fragment is stored as the target fragment,
     * which the framework keeps across recreation, and the generic bound guarantees the later cast
     * to the listener type holds.
     */
    public static <T extends Fragment & LoginDialogFragmentListener> LoginFormDialogFragment newInstance(T fragmentListener) {
        LoginFormDialogFragment frag = new LoginFormDialogFragment();
        ListenerModes mode = ListenerModes.NO_LISTENER;
        if (fragmentListener != null) {
            frag.setTargetFragment(fragmentListener, 0);
            mode = ListenerModes.FRAGMENT_LISTENER;
        }
        setArgsOnFragment(frag, mode);
        return frag;
    }

    /**
     * The activity itself is not stored, only the mode; onCreateView takes whatever activity the
     * fragment is attached to at that time, so after a recreation the listener is the new activity
     * instance.
     */
    public static <T extends Activity & LoginDialogFragmentListener> LoginFormDialogFragment newInstance(T activityListener) {
        LoginFormDialogFragment frag = new LoginFormDialogFragment();
        ListenerModes mode = ListenerModes.NO_LISTENER;
        if (activityListener != null) {
            mode = ListenerModes.ACTIVITY_LISTENER;
        }
        setArgsOnFragment(frag, mode);
        return frag;
    }

    /**
     * Replaces any existing arguments with a fresh bundle holding only the mode.
     */
    private static void setArgsOnFragment(Fragment f, ListenerModes listenerModes) {
        Bundle args = new Bundle();
        args.putSerializable(LISTENER_MODE_BUNDLE_TAG, listenerModes);
        f.setArguments(args);
    }

    /**
     * The style is set here so every instance, including one the framework recreates through this
     * no-argument constructor, has no title bar and uses the dark dialog theme.
     */
    public LoginFormDialogFragment() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DarkDialogTheme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper needs a status callback, but this one does nothing; status changes that
        // matter arrive through call() from the Facebook login button.
        fbUiLifeCycleHelper = new UiLifecycleHelper(getActivity(), new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // do nothing
            }
        });
        // Given the saved state so the Facebook SDK can restore its pending session data.
        fbUiLifeCycleHelper.onCreate(savedInstanceState);

        twitterSerializer = new TwitterSession.Serializer();
        // The serializer must exist before this restore, which onCreateView repeats with the same
        // bundle.
        if (savedInstanceState != null) {
            String twitterSession = savedInstanceState.getString(PENDING_TWITTER_SESSION_KEY);
            if (twitterSession != null) {
                pendingResumeTwitterSession = twitterSerializer.deserialize(twitterSession);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the arguments set by one of the newInstance methods.
        ListenerModes listenerMode = (ListenerModes) getArguments().getSerializable(LISTENER_MODE_BUNDLE_TAG);
        Object listener = null;
        // NO_LISTENER matches no case, so listener stays null and mListener is left null.
        switch (listenerMode) {
            case ACTIVITY_LISTENER:
                listener = getActivity();
                break;
            case FRAGMENT_LISTENER:
                listener = getTargetFragment();
                break;
            // default is no listener
        }
        if (listener != null) {
            try {
                // Fails when the host does not implement LoginDialogFragmentListener; the rethrown
                // exception names the offending host.
                mListener = (LoginDialogFragmentListener) listener;
            } catch (ClassCastException e) {
                throw new ClassCastException(listener.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }

        // attachToRoot is false because the DialogFragment adds the returned view itself.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.login_form,
                container, /* attachToRoot */ false);

        emailEditText = (EditText) root.findViewById(R.id.login_email_box);
        passwordEditText = (EditText) root.findViewById(R.id.login_password_box);
        loginButton = (Button) root.findViewById(R.id.login_button);
        registerButton = (Button) root.findViewById(R.id.register_button);
        // Both fields share this one watcher, so an edit to either re-evaluates both buttons
        // through doOnTextChanged.
        emailEditText.addTextChangedListener(this);
        passwordEditText.addTextChangedListener(this);

        // The click handlers read the fields at click time, so they use whatever text is present
        // then.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegistration();
            }
        });

        LoginButton facebookLoginButton = (LoginButton) root.findViewById(R.id.facebook_login_button);
        // Only the public profile permission is requested; the token is handed to the webservice
        // in doFacebookLogin.
        facebookLoginButton.setReadPermissions(Arrays.asList("public_profile"));
        // Makes the Facebook login start from this fragment, so its result comes back through this
        // fragment's onActivityResult to the helper.
        facebookLoginButton.setFragment(this);

        // Status changes of the session reach call(), which starts a login once the session is
        // opened.
        facebookLoginButton.setSessionStatusCallback(this);

        // Created in code and added last to the root layout, below the views from the XML layout.
        twitterLoginButton = new TwitterLoginButton(getActivity());
        // Captured so the callback reaches SharedPreferences through this context instead of
        // calling getActivity() when it fires.
        final Context context = getActivity();
        // The session is held in the field and also committed to default SharedPreferences.
        // onResume reads the stored copy only when the field is null, and removes it once either
        // is used, so each session drives at most one login.
        twitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // Not sent here; the result arrives through onActivityResult, which the framework
                // calls before onResume, so the next onResume sends it.
                pendingResumeTwitterSession = result.data;

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                final String twitterSession = twitterSerializer.serialize(result.data);
                editor.putString(PENDING_TWITTER_SESSION_KEY, twitterSession);
                editor.commit();
            }

            @Override
            public void failure(TwitterException exception) {
                // The failure goes through loginUnsuccessful, which shows a dialog only when
                // onGoingRequest is LOGGING_IN; otherwise it is only logged.
                Log.d(TAG, exception.toString());
                loginUnsuccessful(Authenticator.LoginError.UNKNOWN_OR_SERVER);
            }
        });
        root.addView(twitterLoginButton);

        root.requestLayout();

        // Restores the parked session again from the bundle, giving the same value onCreate read
        // from it.
        if (savedInstanceState != null &&
                savedInstanceState.containsKey(PENDING_TWITTER_SESSION_KEY)) {
            String twitterSession = savedInstanceState.getString(PENDING_TWITTER_SESSION_KEY);
            pendingResumeTwitterSession = twitterSerializer.deserialize(twitterSession);
        }

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both SDKs receive every activity result; each acts on its own login requests.
        twitterLoginButton.onActivityResult(requestCode, resultCode, data);

        fbUiLifeCycleHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // Registered only while resumed and removed again in onPause.
        AuthenticatedWebservice.getInstance(getActivity()).addObserver(this);

        // The field wins over the stored copy. Example: if the activity was destroyed while the
        // Twitter screen was open, the field starts null, the stored string is read and removed
        // here, and the login is sent once below.
        if (pendingResumeTwitterSession == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final String twitterSession = sharedPreferences.getString(PENDING_TWITTER_SESSION_KEY, null);
            if (twitterSession != null) {
                pendingResumeTwitterSession = twitterSerializer.deserialize(twitterSession);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove(PENDING_TWITTER_SESSION_KEY);
                editor.commit();
            }
        }
        // Cleared after use, with its stored copy, so a later resume does not send the same
        // Twitter session again.
        if (pendingResumeTwitterSession != null) {
            // When the webservice is already logged in, this only tells the listener and sends
            // nothing.
            doTwitterLogin(pendingResumeTwitterSession);
            pendingResumeTwitterSession = null;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove(PENDING_TWITTER_SESSION_KEY).commit();
        }

        // Keeps the Facebook session in step with the fragment's lifecycle.
        fbUiLifeCycleHelper.onResume();

        // Sets both buttons from the text present now, so an empty or invalid form starts with
        // them disabled.
        doOnTextChanged();

        // Expects the application object to be the app's own Application subclass that holds the
        // tracker; one screen view is sent on every resume.
        Tracker tracker = ((ClaritynApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName(ANALYTICS_TAG);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        super.onResume();
    }

    @Override
    public void onPause() {
        // Undoes the registration made in onResume.
        AuthenticatedWebservice.getInstance(getActivity()).deleteObserver(this);

        fbUiLifeCycleHelper.onPause();

        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Each ongoing request gets its listener back, so its result still reaches this fragment.
        if (savedInstanceState != null && savedInstanceState.containsKey(ONGOING_REQUEST_KEY)) {
            // Present only when onSaveInstanceState ran during a configuration change.
            onGoingRequest = (OnGoingRequest) savedInstanceState.getSerializable(ONGOING_REQUEST_KEY);
            // NONE matches no case, so no listener is added.
            switch (onGoingRequest) {
                case LOGGING_IN:
                    AuthenticatedWebservice.getInstance(getActivity()).addLoginListener(this);
                    break;
                case REGISTERING:
                    AuthenticatedWebservice.getInstance(getActivity()).addRegistrationListener(this);
                    break;
                case RESENDING_EMAIL:
                    AuthenticatedWebservice.getInstance(getActivity()).addResendEmailListener(this);
                    break;
                case RESETTING_PASSWORD:
                    AuthenticatedWebservice.getInstance(getActivity()).addResetPasswordListener(this);
                    break;
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets the Facebook SDK write its state into the same bundle first.
        fbUiLifeCycleHelper.onSaveInstanceState(outState);
        // Keeps an unsent Twitter session so onCreate and onCreateView can restore it.
        if (twitterSerializer != null && pendingResumeTwitterSession != null) {
            String twitterString = twitterSerializer.serialize(pendingResumeTwitterSession);
            outState.putString(PENDING_TWITTER_SESSION_KEY, twitterString);
        }

        // Tells a rotation or similar change, after which this fragment is recreated, apart from
        // the activity going away.
        if (getActivity().isChangingConfigurations()) {
            // keep the ongoing request so its listener can be re-attached after the configuration change
            outState.putSerializable(ONGOING_REQUEST_KEY, onGoingRequest);
        } else {
            // otherwise drop the progress dialog and cancel the request
            dismissProgressDialog();
            AuthenticatedWebservice.getInstance(getActivity()).cancelOngoing();
        }
        // Runs in both branches. The request kind was put into the bundle first, so clearing it to
        // NONE here does not change what was saved; detaching this old instance stops it receiving
        // results, and the new instance re-attaches itself in onActivityCreated.
        removeListenerAndClearOngoing();

        super.onSaveInstanceState(outState);
    }

    /**
     * Detaches this fragment from all four result lists whatever request is ongoing, then marks
     * none ongoing; called after every handled result and on each state save.
     */
    private void removeListenerAndClearOngoing() {
        AuthenticatedWebservice.getInstance(getActivity()).removeLoginListener(this);
        AuthenticatedWebservice.getInstance(getActivity()).removeRegistrationListener(this);
        AuthenticatedWebservice.getInstance(getActivity()).removeResetPasswordListener(this);
        AuthenticatedWebservice.getInstance(getActivity()).removeResendEmailListener(this);
        onGoingRequest = OnGoingRequest.NONE;
    }

    @Override
    public void onDestroyView() {
        // Detaches the shared text watcher; after this the view fields are null, so
        // doOnTextChanged must not run until onCreateView assigns them again.
        emailEditText.setOnEditorActionListener(null);
        emailEditText.removeTextChangedListener(this);
        emailEditText = null;
        passwordEditText.setOnEditorActionListener(null);
        passwordEditText.removeTextChangedListener(this);
        passwordEditText = null;

        loginButton = null;
        registerButton = null;

        twitterLoginButton = null;

        // Results handled before the next onCreateView reach no listener, since every report
        // checks for null.
        mListener = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the Facebook SDK release what it holds for this fragment.
        fbUiLifeCycleHelper.onDestroy();
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            doFacebookLogin(session);
        }
    }

    /**
     * Only this variant checks for a null fragment manager before showing.
     */
    private void showLoggingInProgressDialog() {
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(this, /* title */null, "Signing in...");
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            dialog.show(getFragmentManager(), PROGRESS_DIALOG_FRAGMENT_TAG);
        }
    }

    /**
     * Shown under the shared progress tag, as in the other progress variants, so
     * dismissProgressDialog can remove it.
     */
    private void showRegisteringProgressDialog() {
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(this, /* title */null, "Signing up...");
        dialog.show(getFragmentManager(), PROGRESS_DIALOG_FRAGMENT_TAG);
    }

    private void showResettingPasswordProgressDialog() {
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(this, /* title */null, "Resetting password...");
        dialog.show(getFragmentManager(), PROGRESS_DIALOG_FRAGMENT_TAG);
    }

    private void showResendingConfirmationProgressDialog() {
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(this, /* title */null, "Resending confirmation email...");
        dialog.show(getFragmentManager(), PROGRESS_DIALOG_FRAGMENT_TAG);
    }

    /**
     * Looks the dialog up by tag instead of keeping a reference, so it also finds one the
     * framework restored after a recreation; with none showing it does nothing.
     */
    private void dismissProgressDialog() {
        ProgressDialogFragment dialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(PROGRESS_DIALOG_FRAGMENT_TAG);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCancelled() {
        AuthenticatedWebservice.getInstance(getActivity()).cancelOngoing();
        onGoingRequest = OnGoingRequest.NONE;
    }

    @Override
    public void fragmentAlertDialogConfirmClicked(String identifier, Bundle args) {}

    @Override
    public void fragmentAlertDialogCancelClicked(String identifier, Bundle args) {
        if (LOGIN_FAILURE_DIALOG_ID.equals(identifier)) {
            if (args == null) { return; }

            Authenticator.LoginError errorReason = (Authenticator.LoginError) args.getSerializable(LOGIN_FAILURE_REASON_KEY);
            if (errorReason == Authenticator.LoginError.EMAIL_NOT_CONFIRMED) {
                doResendConfirmation();
            } else if (errorReason == Authenticator.LoginError.BAD_CREDENTIALS) {
                doResetPassword();
            }
        }
        // Of the registration errors, only EMAIL_NOT_CONFIRMED leads to a follow-up, resending the
        // confirmation email.
        if (REGISTRATION_FAILURE_DIALOG_ID.equals(identifier)) {
            if (args == null) { return; }

            Authenticator.RegistrationError errorReason = (Authenticator.RegistrationError) args.getSerializable(REGISTRATION_FAILURE_REASON_KEY);
            if (errorReason == Authenticator.RegistrationError.EMAIL_NOT_CONFIRMED) {
                doResendConfirmation();
            }
        }
    }

    /**
     * A null reason shows nothing, and a value missing from the switch throws. Only
     * BAD_CREDENTIALS and EMAIL_NOT_CONFIRMED get a secondary button; the reason goes into args
     * and this fragment is passed as listener, so fragmentAlertDialogCancelClicked can act on it.
     */
    private void showLoginFailureDialog(Authenticator.LoginError errorReason) {
        if (errorReason != null) {
            String reason;
            String secondaryOption = null;
            switch (errorReason) {
                case BAD_CREDENTIALS:
                    reason = "Incorrect username or password. Click 'Reset password' to reset your password to the password you provided.";
                    secondaryOption = "Reset password";
                    break;
                case EMAIL_NOT_CONFIRMED:
                    reason = "This email address has not been confirmed from the confirmation email sent. If you have lost your confirmation email, please request another by clicking 'Resend email'.";
                    secondaryOption = "Resend email";
                    break;
                case CANCELLED:
                    reason = "The request was cancelled.";
                    break;
                case REFRESH_TOKEN:
                    reason = "Login expired";
                    break;
                case UNKNOWN_OR_SERVER:
                    reason = "A network or server error occurred.";
                    break;
                default:
                    throw new RuntimeException("Unhandled login error reason!");
            }
            Bundle args = new Bundle();
            args.putSerializable(LOGIN_FAILURE_REASON_KEY, errorReason);
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                    "Sign in failed",
                    reason,
                    "OK",
                    secondaryOption,
                    args,
                    this,
                    LOGIN_FAILURE_DIALOG_ID);
            dialog.show(getFragmentManager(), ALERT_DIALOG_FRAGMENT_TAG);
        }
    }

    /**
     * Has no secondary option and no args, so fragmentAlertDialogCancelClicked takes no action for
     * it.
     */
    private void showRegistrationSuccessDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                "Sign up successful",
                "You will receive an email shortly with a confirmation code. Please click the confirmation code to confirm your email address. ",
                "OK",
                /* secondaryOption */ null,
                /* args */ null,
                REGISTRATION_SUCCESS_DIALOG_ID
        );
        dialog.show(getFragmentManager(), ALERT_DIALOG_FRAGMENT_TAG);
    }

    /**
     * Same pattern as the login failure dialog; only EMAIL_NOT_CONFIRMED offers the 'Resend email'
     * option, and the reason is stored in args under its own key.
     */
    private void showRegistrationFailureDialog(Authenticator.RegistrationError errorReason) {
        if (errorReason != null) {
            String reason;
            String secondaryOption = null;
            switch (errorReason) {
                case INVALID_ACCOUNT_PASSWORD:
                    reason = "The password provided is not valid.";
                    break;
                case EMAIL_IN_USE:
                    reason = "This email address is already in use.";
                    break;
                case EMAIL_NOT_CONFIRMED:
                    reason = "This email address has not been confirmed from the confirmation email sent. If you have lost your confirmation email, please request another by clicking 'Resend email'.";
                    secondaryOption = "Resend email";
                    break;
                case CANCELLED:
                    reason = "The request was cancelled.";
                    break;
                case UNKNOWN_OR_SERVER:
                    reason = "A network or server error occurred.";
                    break;
                default:
                    throw new RuntimeException("Unhandled registration error reason!");
            }
            Bundle args = new Bundle();
            args.putSerializable(REGISTRATION_FAILURE_REASON_KEY, errorReason);
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                    "Sign up failed",
                    reason,
                    "OK",
                    secondaryOption,
                    args,
                    REGISTRATION_FAILURE_DIALOG_ID);
            dialog.show(getFragmentManager(), ALERT_DIALOG_FRAGMENT_TAG);
        }
    }

    /**
     * Shown once a reset request succeeds; there is nothing to follow up, so only OK is offered.
     */
    private void showResetPasswordSuccessDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                "Password reset successful",
                "You will receive an email shortly with a confirmation code. Please click the confirmation code to confirm your change of password",
                "OK",
                /* secondaryOption */ null,
                /* args */ null,
                RESET_PASSWORD_SUCCESS_DIALOG_ID
        );
        dialog.show(getFragmentManager(), ALERT_DIALOG_FRAGMENT_TAG);
    }

    /**
     * Maps each reset error to a message; there is no secondary option and no args, and an
     * unlisted value throws.
     */
    private void showResetPasswordFailureDialog(Authenticator.ResetPasswordError errorReason) {
        if (errorReason != null) {
            String reason;
            switch (errorReason) {
                case INVALID_ACCOUNT_PASSWORD:
                    reason = "The password provided is not valid.";
                    break;
                case USER_NOT_FOUND:
                    reason = "Sorry! The email address you provided wasn't found. Please try again later or try signing up.";
                    break;
                case UNKNOWN_OR_SERVER:
                    reason = "A network or server error occurred.";
                    break;
                case CANCELLED:
                    reason = "The request was cancelled.";
                    break;
                default:
                    throw new RuntimeException("Unhandled reset password error reason!");
            }
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                    "Password reset failed",
                    reason,
                    "OK",
                    null,
                    null,
                    RESET_PASSWORD_FAILURE_DIALOG_ID);
            dialog.show(getFragmentManager(), ALERT_DIALOG_FRAGMENT_TAG);
        }
    }

    /**
     * Shown once a new confirmation email has been requested; only OK is offered.
     */
    private void showResendConfirmationSuccessDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                "Resent confirmation email",
                "You will receive an email shortly with a confirmation code. Please click the confirmation code to confirm your email address",
                "OK",
                /* secondaryOption */ null,
                /* args */ null,
                RESEND_CONFIRMATION_SUCCESS_DIALOG_ID
        );
        dialog.show(getFragmentManager(), ALERT_DIALOG_FRAGMENT_TAG);
    }

    /**
     * Maps each resend error to a message and offers only OK; a null reason shows nothing and an
     * unlisted value throws.
     */
    private void showResendConfirmationFailureDialog(Authenticator.ResendError errorReason) {
        if (errorReason != null) {
            String reason;
            switch (errorReason) {
                case USER_NOT_FOUND:
                    reason = "Sorry! The email address you provided wasn't found. Please try again later or try signing up.";
                    break;
                case UNKNOWN_OR_SERVER:
                    reason = "A network or server error occurred.";
                    break;
                case CANCELLED:
                    reason = "The request was cancelled.";
                    break;
                default:
                    throw new RuntimeException("Unhandled resend confirmation email error reason!");
            }
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                    "Resend confirmation email failed",
                    reason,
                    "OK",
                    null,
                    null,
                    RESEND_CONFIRMATION_FAILURE_DIALOG_ID);
            dialog.show(getFragmentManager(), ALERT_DIALOG_FRAGMENT_TAG);
        }
    }

    /**
     * If already logged in, no request is sent and the listener hears true. Otherwise the form
     * text is sent, this fragment is added as login listener, and the state is set to LOGGING_IN,
     * which loginSuccessful and loginUnsuccessful require before acting.
     */
    private void doLogin() {
        AuthenticatedWebservice authenticatedWebservice = AuthenticatedWebservice.getInstance(getActivity());
        // as we are already logged in, let the listener know
        if (authenticatedWebservice.isLoggedIn()) {
            if (mListener != null) mListener.onSuccessfulLogin(true);
        } else {
            authenticatedWebservice.login(emailEditText.getText().toString(), passwordEditText.getText().toString());
            authenticatedWebservice.addLoginListener(this);
            onGoingRequest = OnGoingRequest.LOGGING_IN;
            showLoggingInProgressDialog();
        }
    }

    /**
     * The Facebook session is closed and its token cleared in both branches, so no session stays
     * open in the SDK after this login attempt.
     */
    private void doFacebookLogin(Session fbSession) {
        AuthenticatedWebservice authenticatedWebservice = AuthenticatedWebservice.getInstance(getActivity());
        if (authenticatedWebservice.isLoggedIn()) {
            // as we are already logged in, let the listener know
            if (mListener != null) mListener.onSuccessfulLogin(true);
            fbSession.closeAndClearTokenInformation();
        } else {
            authenticatedWebservice.loginWithThirdParty("facebook", fbSession.getAccessToken());
            // the token has been handed over, so clear it from the Facebook session
            fbSession.closeAndClearTokenInformation();
            authenticatedWebservice.addLoginListener(this);
            onGoingRequest = OnGoingRequest.LOGGING_IN;
            showLoggingInProgressDialog();
        }
    }

    /**
     * Sends both the Twitter token and its secret; the session is read only here, and onResume
     * clears the parked copy afterwards.
     */
    private void doTwitterLogin(TwitterSession session) {
        AuthenticatedWebservice authenticatedWebservice = AuthenticatedWebservice.getInstance(getActivity());
        if (authenticatedWebservice.isLoggedIn()) {
            // as we are already logged in, let the listener know
            if (mListener != null) mListener.onSuccessfulLogin(true);
        } else {
            TwitterAuthToken authToken = session.getAuthToken();
            authenticatedWebservice.loginWithThirdParty("twitter", authToken.token, authToken.secret);
            authenticatedWebservice.addLoginListener(this);
            onGoingRequest = OnGoingRequest.LOGGING_IN;
            showLoggingInProgressDialog();
        }
    }

    /**
     * Registers with the same email and password fields used for login; the buttons are enabled
     * only when the email matches the address pattern and the password is non-empty.
     */
    private void doRegistration() {
        AuthenticatedWebservice authenticatedWebservice = AuthenticatedWebservice.getInstance(getActivity());
        // as we are already logged in, let the listener know
        if (authenticatedWebservice.isLoggedIn()) {
            if (mListener != null) mListener.onSuccessfulLogin(true);
        } else {
            RegistrationDetails details = new RegistrationDetails();
            details.setEmail(emailEditText.getText().toString());
            details.setPassword(passwordEditText.getText().toString());
            authenticatedWebservice.register(details);
            authenticatedWebservice.addRegistrationListener(this);
            onGoingRequest = OnGoingRequest.REGISTERING;
            showRegisteringProgressDialog();
        }
    }

    /**
     * Sends the email together with the password typed in the form, which the failure dialog's
     * text describes as the password to reset to.
     */
    private void doResetPassword() {
        AuthenticatedWebservice authenticatedWebservice = AuthenticatedWebservice.getInstance(getActivity());
        // as we are already logged in, let the listener know
        if (authenticatedWebservice.isLoggedIn()) {
            if (mListener != null) mListener.onSuccessfulLogin(true);
        } else {
            RegistrationDetails details = new RegistrationDetails();
            details.setEmail(emailEditText.getText().toString());
            details.setPassword(passwordEditText.getText().toString());
            authenticatedWebservice.resetPassword(details);
            authenticatedWebservice.addResetPasswordListener(this);
            onGoingRequest = OnGoingRequest.RESETTING_PASSWORD;
            showResettingPasswordProgressDialog();
        }
    }

    /**
     * Needs only the email field, which is read when the request starts.
     */
    private void doResendConfirmation() {
        AuthenticatedWebservice authenticatedWebservice = AuthenticatedWebservice.getInstance(getActivity());
        // as we are already logged in, let the listener know
        if (authenticatedWebservice.isLoggedIn()) {
            if (mListener != null) mListener.onSuccessfulLogin(true);
        } else {
            authenticatedWebservice.resendConfirmationEmail(emailEditText.getText().toString());
            authenticatedWebservice.addResendEmailListener(this);
            onGoingRequest = OnGoingRequest.RESENDING_EMAIL;
            showResendingConfirmationProgressDialog();
        }
    }


    /**
     * Every result callback acts only when onGoingRequest matches its own request, so results
     * arriving after onCancelled or after the state has moved on are dropped. Order inside is:
     * report, then clear listeners and state, then dismiss the progress dialog. Login success is
     * reported only to a listener, but ends the request either way.
     */
    @Override
    public void loginSuccessful() {
        if (onGoingRequest == OnGoingRequest.LOGGING_IN) {
            if (mListener != null) mListener.onSuccessfulLogin(false);
            removeListenerAndClearOngoing();
            dismissProgressDialog();
        }
    }

    @Override
    public void loginUnsuccessful(Authenticator.LoginError error) {
        if (onGoingRequest == OnGoingRequest.LOGGING_IN) {
            // A null error shows no dialog, yet the request still ends and the progress dialog is
            // dismissed.
            showLoginFailureDialog(error);
            removeListenerAndClearOngoing();
            dismissProgressDialog();
        }
    }

    @Override
    public void registrationSuccessful() {
        if (onGoingRequest == OnGoingRequest.REGISTERING) {
            // The request ends here even though the user is not logged in; the success dialog only
            // asks for the email to be confirmed.
            showRegistrationSuccessDialog();
            removeListenerAndClearOngoing();
            dismissProgressDialog();
        }
    }

    @Override
    public void registrationUnsuccessful(Authenticator.RegistrationError error) {
        if (onGoingRequest == OnGoingRequest.REGISTERING) {
            // The failure dialog stores the error, so a later click on its secondary button can
            // start a resend.
            showRegistrationFailureDialog(error);
            removeListenerAndClearOngoing();
            dismissProgressDialog();
        }
    }

    @Override
    public void resendEmailSuccessful() {
        if (onGoingRequest == OnGoingRequest.RESENDING_EMAIL) {
            showResendConfirmationSuccessDialog();
            removeListenerAndClearOngoing();
            dismissProgressDialog();
        }
    }

    @Override
    public void resendEmailUnsuccessful(Authenticator.ResendError error) {
        if (onGoingRequest == OnGoingRequest.RESENDING_EMAIL) {
            showResendConfirmationFailureDialog(error);
            removeListenerAndClearOngoing();
            dismissProgressDialog();
        }
    }

    @Override
    public void resetPasswordSuccessful() {
        if (onGoingRequest == OnGoingRequest.RESETTING_PASSWORD) {
            showResetPasswordSuccessDialog();
            removeListenerAndClearOngoing();
            dismissProgressDialog();
        }
    }

    @Override
    public void resetPasswordUnsuccessful(Authenticator.ResetPasswordError error) {
        if (onGoingRequest == OnGoingRequest.RESETTING_PASSWORD) {
            showResetPasswordFailureDialog(error);
            removeListenerAndClearOngoing();
            dismissProgressDialog();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        doOnTextChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {}

    private void doOnTextChanged() {
        boolean enabled = true;
        CharSequence emailCs = emailEditText.getText();
        if (emailCs.toString().equals("") || passwordEditText.getText().toString().equals("")) {
            enabled = false;
        } else {
            if (!Patterns.EMAIL_ADDRESS.matcher(emailCs).matches()) {
                enabled = false;
            }
        }
        registerButton.setEnabled(enabled);
        loginButton.setEnabled(enabled);
    }

    /**
     * Implemented by the host activity or target fragment; wasAlreadyLoggedIn is true when an
     * action found the webservice already logged in, and false when reported from loginSuccessful.
     */
    public interface LoginDialogFragmentListener {
        public void onSuccessfulLogin(boolean wasAlreadyLoggedIn);
    }
}
