/*
 * Wraps an Authenticator and a Retrofit service in one shared object that logs users in, registers
 * them, resends confirmation emails and resets passwords, then passes each outcome to registered
 * listeners on the main thread. A successful login from the authenticator is not passed on
 * directly: loginSuccessful starts an attach request on a background thread. Only when that
 * request returns a non-null body are login listeners told and LOGGED_IN sent to observers; any
 * failure logs the authenticator out again. While the attach is pending, attachUserRequestFuture
 * is non-null and login and logout calls are ignored. Logout first sends a detach request and then
 * logs out, except when the detach fails with an UNEXPECTED error.
 */
package com.briravo.clarityn.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.briravo.clarityn.rest.clarityn.api.AuthenticatedClaritynService;
import com.briravo.clarityn.rest.clarityn.model.AttachPOSTrequest_schema;
import com.briravo.clarityn.rest.clarityn.model.DetachPOSTrequest_schema;
import com.briravo.clarityn.rest.clarityn.model.Location_schema;
import com.briravo.clarityn.utils.UserInterfaceUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.validation.ConstraintViolationException;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

import uk.co.fenlafen.android.common.ASAuthentication.Authenticator;
import uk.co.fenlafen.android.common.ASAuthentication.Authenticator.AuthState;
import uk.co.fenlafen.android.common.ASAuthentication.Authenticator.LoginError;
import uk.co.fenlafen.android.common.ASAuthentication.Authenticator.RegistrationError;
import uk.co.fenlafen.android.common.ASAuthentication.Authenticator.ResendError;
import uk.co.fenlafen.android.common.ASAuthentication.Authenticator.ResetPasswordError;
import uk.co.fenlafen.android.common.ASAuthentication.LoginResultHandler;
import uk.co.fenlafen.android.common.ASAuthentication.RegisterResultHandler;
import uk.co.fenlafen.android.common.ASAuthentication.ResendEmailResultHandler;
import uk.co.fenlafen.android.common.ASAuthentication.ResetPasswordResultHandler;
import uk.co.fenlafen.android.common.ASAuthentication.UserInfoProvider;
import uk.co.fenlafen.android.common.ASAuthentication.model.RegistrationDetails;
import uk.co.fenlafen.java.common.utils.ObservableHelper;
import uk.co.fenlafen.java.common.utils.ObservablePrivateSubject;

public class AuthenticatedWebservice implements
    ObservablePrivateSubject<AuthState>
  , Observer // For watching authState.
  , LoginResultHandler
  , RegisterResultHandler
  , ResendEmailResultHandler
  , ResetPasswordResultHandler
{

  /*
   * Fields
   */

  private static final String API_KEY = "YOUR_API_KEY";
  private static final String API_SECRET = "YOUR_API_SECRET";

  /**
   * Single shared instance, created on the first getInstance call; the constructor is private, so
   * that is the only way to obtain one.
   */
  private static AuthenticatedWebservice instance = null;

  /**
   * Application context rather than the caller's, so the long-lived singleton keeps no reference
   * to an activity; used to read the device id for attach and detach requests.
   */
  private final Context ctx;

  /**
   * Handles the login, registration, resend and reset calls, and is also set as the HTTP client of
   * claritynService, so every service request passes through it.
   */
  protected final Authenticator authenticator;

  /**
   * Observers of this object get the auth states forwarded from the authenticator, except
   * LOGGED_IN, which only sendLoginSuccessMessages sends, after the attach succeeds.
   */
  private final ObservableHelper<AuthState> authStateObservable;

  protected final AuthenticatedClaritynService claritynService;

  public final UserInfoProvider userInfoProvider;

  /**
   * Every listener callback and observer notification is posted here, so they all run on the main
   * thread even though attach and detach tasks finish on the executor thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Each dispatch loops over a copy of its list, so a listener may add or remove listeners during
   * its callback without a ConcurrentModificationException.
   */
  private final Collection<LoginResultHandler> loginResultHandlers = new ArrayList<LoginResultHandler>();
  private final Collection<RegisterResultHandler> registerResultHandlers = new ArrayList<RegisterResultHandler>();
  private final Collection<ResetPasswordResultHandler> resetPasswordResultHandlers = new ArrayList<ResetPasswordResultHandler>();
  private final Collection<ResendEmailResultHandler> resendEmailResultHandlers = new ArrayList<ResendEmailResultHandler>();

  /**
   * Non-null only while an attach request is pending: attach sets it and its done() clears it
   * first; login, the third-party logins and logout do nothing while it is set.
   */
  protected FutureTask<?> attachUserRequestFuture;

  /**
   * A single background thread, so attach and detach tasks run one at a time in the order they
   * were submitted.
   */
  private Executor executor = Executors.newSingleThreadExecutor();


  /*
   * Methods
   */

  static public AuthenticatedWebservice getInstance(Context context){
    // Only the first call's context is used; later calls return the existing instance and ignore
    // their argument.
    if (instance == null) {
      instance = new AuthenticatedWebservice(context);
    }
    return instance;
  }

  private AuthenticatedWebservice(Context context) {
    this.ctx = context.getApplicationContext();
    List<String> scopes = new ArrayList<String>();
    scopes.add("user");
    try {
      // The server address comes from the clarityn.server system property, with a fallback
      // default, and the REST endpoint below reads the same property, so both always point at the
      // same server.
      authenticator = new Authenticator.Builder(System.getProperty("clarityn.server", "https://auth-server.example/"), API_KEY, API_SECRET, scopes, context.getApplicationContext().getFilesDir().getAbsolutePath()).build();
    } catch (URISyntaxException | IOException e) {
      // Wrapped as an unchecked exception, so the first getInstance call throws and instance stays
      // null for the next attempt.
      throw new RuntimeException("Failed to create authenticator", e);
    }
    // Every authenticator state change now reaches update(), which filters it before passing it
    // on.
    authenticator.addAuthStateObserver(this);

    authStateObservable = new ObservableHelper<AuthState>();

    // Requests go through the authenticator and use the shared gson instance.
    RestAdapter retroAdapter = new RestAdapter.Builder().setEndpoint(System.getProperty("clarityn.server", "https://auth-server.example/"))
        .setClient(authenticator)
        .setConverter(new GsonConverter(WebService.GSON_INSTANCE))
        .build();

    claritynService = retroAdapter.create(AuthenticatedClaritynService.class);

    // This executor posts each task to the main looper, so the work UserInfoProvider hands it runs
    // on the main thread.
    userInfoProvider = new UserInfoProvider(authenticator, WebService.GSON_INSTANCE, new Executor() {
      private final Handler handler = new Handler(Looper.getMainLooper());
      @Override
      public void execute(Runnable command) {
        handler.post(command);
      }
    });
  }

  @Override
  public void addObserver(Observer observer) {
    authStateObservable.addObserver(observer);
  }

  @Override
  public void deleteObserver(Observer observer) {
    authStateObservable.deleteObserver(observer);
  }

  @Override
  public void deleteObservers() {
    authStateObservable.deleteObservers();
  }

  public void addLoginListener(LoginResultHandler lrh){
    loginResultHandlers.add(lrh);
  }

  public void removeLoginListener(LoginResultHandler lrh){
    loginResultHandlers.remove(lrh);
  }

  public void removeAllLoginListeners(){
    // Removing the collection's own contents from itself leaves it empty.
    loginResultHandlers.removeAll(loginResultHandlers);
  }

  public void addRegistrationListener(RegisterResultHandler rrh){
    registerResultHandlers.add(rrh);
  }

  public void removeRegistrationListener(RegisterResultHandler rrh){
    registerResultHandlers.remove(rrh);
  }

  public void removeAllRegistrationListeners(){
    registerResultHandlers.removeAll(registerResultHandlers);
  }

  public void addResetPasswordListener(ResetPasswordResultHandler rprh){
    resetPasswordResultHandlers.add(rprh);
  }

  public void removeResetPasswordListener(ResetPasswordResultHandler rprh){
    resetPasswordResultHandlers.remove(rprh);
  }

  public void removeAllResetPasswordListeners(){
    resetPasswordResultHandlers.removeAll(resetPasswordResultHandlers);
  }

  public void addResendEmailListener(ResendEmailResultHandler rerh){
    resendEmailResultHandlers.add(rerh);
  }

  public void removeResendEmailListener(ResendEmailResultHandler rerh){
    resendEmailResultHandlers.remove(rerh);
  }

  public void removeAllResendEmailListeners(){
    resendEmailResultHandlers.removeAll(resendEmailResultHandlers);
  }

  /**
   * Any other value, including data that is not an AuthState, is posted to the main thread and
   * sent unchanged to this object's observers.
   */
  @Override
  public void update(Observable observable, final Object data) {
    // LOGGED_IN is only announced once the user has been attached at the server.
    if (!(data instanceof AuthState) || AuthState.LOGGED_IN != data) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          authStateObservable.setChanged();
          authStateObservable.notifyObservers(data);
        }
      });
    }
  }

  public boolean isLoggedIn() {
    return authenticator.isLoggedIn();
  }

  public AuthState getAuthState() {
    return authenticator.getAuthState();
  }

  /**
   * Makes the call synchronously and blocks the calling thread; returns true on success and false
   * on network, HTTP or conversion errors, while UNEXPECTED errors are rethrown.
   */
  public boolean updateLocations(Location_schema locations) throws ConstraintViolationException {
    boolean success;
    try {
      claritynService.upsertLocations(locations);
      success = true;
    } catch (RetrofitError e) {
      switch (e.getKind()) {
      case UNEXPECTED:
        throw e;
      default:
        success = false;
        break;
      }
    }
    return success;
  }

  /**
   * Same error handling as updateLocations, but a failure other than UNEXPECTED gives null instead
   * of false.
   */
  public Location_schema getSavedLocations() throws ConstraintViolationException {
    Location_schema locations;
    try {
      locations = claritynService.getLocations();
    } catch (RetrofitError e) {
      switch (e.getKind()) {
      case UNEXPECTED:
        throw e;
      default:
        locations = null;
        break;
      }
    }
    return locations;
  }

  /**
   * Cancelling the attach future runs its done(), which reports CANCELLED to login listeners and
   * logs the authenticator out.
   */
  public void cancelOngoing(){
    authenticator.cancelOngoingRequest();
    if(attachUserRequestFuture != null)
      attachUserRequestFuture.cancel(true);
  }

  public void logout() {
    // Ignored while an attach is pending; cancelOngoing is the way to stop that attach first.
    if(attachUserRequestFuture == null) {
      detachThenLogout();
    }
  }

  public void login(String username, String password) {
    // The authenticator reports back through this object's loginSuccessful or loginUnsuccessful,
    // so a success leads on to attach().
    if(attachUserRequestFuture == null){
      authenticator.login(this, username, password);
    }
  }

  /**
   * Reports back through the same callbacks as login, so a success here also triggers the attach
   * request.
   */
  public void loginWithThirdParty(String thirdPartyService, String authToken){
    if(attachUserRequestFuture == null){
      authenticator.loginThirdParty(this, thirdPartyService, authToken, WebService.REQUEST_APP_NAME);
    }
  }

  public void loginWithThirdParty(String thirdPartyService, String oauthToken, String oauthTokenSecret){
    if(attachUserRequestFuture == null){
      authenticator.loginThirdParty(this, thirdPartyService, oauthToken, oauthTokenSecret, WebService.REQUEST_APP_NAME);
    }
  }

  /**
   * Called only from the attach task's done(); it tells listeners first and then sends LOGGED_IN,
   * the state that update() held back.
   */
  protected void sendLoginSuccessMessages(){
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (LoginResultHandler loginResultHandler : new ArrayList<>(loginResultHandlers)) {
          loginResultHandler.loginSuccessful();
        }
        authStateObservable.setChanged();
        authStateObservable.notifyObservers(AuthState.LOGGED_IN);
      }
    });
  }

  /**
   * Used by the attach task; failures the authenticator reports itself go through
   * loginUnsuccessful instead.
   */
  protected void sendLoginFailureMessages(final LoginError loginError){
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (LoginResultHandler loginResultHandler : new ArrayList<LoginResultHandler>(
            loginResultHandlers)) {
          loginResultHandler.loginUnsuccessful(loginError);
        }
      }
    });
  }

  /**
   * The logout happens in done(), after the detach request has finished, so the request is sent
   * before the authenticator logs out.
   */
  protected void detachThenLogout(){
    FutureTask<?> detachTask = new FutureTask<Object>(new Callable<Object>() {
      @Override
      public Object call() throws Exception {
        DetachPOSTrequest_schema detachRequest = new DetachPOSTrequest_schema();
        detachRequest.setDeviceId(UserInterfaceUtils.getUserId(ctx));
        //Nothing to be done with the result: Simply call.
        return claritynService.detachUser(detachRequest);
      }
    }) {
      @Override
      protected void done() {
        super.done();
        try {
          //Only unexpected errors are rethrown.
          get();
        } catch (ExecutionException e) {
          // An UNEXPECTED RetrofitError escapes done() before the logout below runs; other errors,
          // interruption and cancellation all fall through to the logout.
          RetrofitError re = Authenticator.retrofitErrorOrNullFromExecutionException(e);
          if (re != null) switch (re.getKind()) {
            case UNEXPECTED:
              throw re;
          }
        } catch (InterruptedException e1) {
        } catch (CancellationException e1) {
        }
        authenticator.logout();
      }
    };
    executor.execute(detachTask);
  }

  protected void attach(){
    // The future is stored before it is submitted, so from this point login and logout are blocked
    // until done() clears it.
    attachUserRequestFuture = new FutureTask<Object>(new Callable<Object>() {
      @Override
      public Object call() throws Exception {
        AttachPOSTrequest_schema attachRequest = new AttachPOSTrequest_schema();
        attachRequest.setAppName(WebService.REQUEST_APP_NAME);
        attachRequest.setDeviceId(UserInterfaceUtils.getUserId(ctx));
        return claritynService.attachUser(attachRequest);
      }
    }) {
      @Override
      protected void done() {
        super.done();

        // Cleared before any result is dispatched, so a listener reacting to the outcome can call
        // login or logout again straight away.
        attachUserRequestFuture = null;

        try {
          Object result = get();

          // A null response body counts as a failed login, which logs out again.
          if(result != null){
            sendLoginSuccessMessages();
          } else {
            sendLoginFailureMessages(LoginError.UNKNOWN_OR_SERVER);
            authenticator.logout();
          }
        } catch (InterruptedException e) {
          sendLoginFailureMessages(LoginError.UNKNOWN_OR_SERVER);
          authenticator.logout();
        } catch (ExecutionException e) {
          RetrofitError re = Authenticator.retrofitErrorOrNullFromExecutionException(e);
          if (re == null) {
            sendLoginFailureMessages(LoginError.UNKNOWN_OR_SERVER);
            authenticator.logout();
          } else switch (re.getKind()) {
            case UNEXPECTED:
              throw re;
            case CONVERSION:
            case HTTP:
              sendLoginFailureMessages(LoginError.UNKNOWN_OR_SERVER);
              // A failed attach ends the session the authenticator had already opened.
              authenticator.logout();
              break;
            case NETWORK:
              sendLoginFailureMessages(LoginError.UNKNOWN_OR_SERVER);
              authenticator.logout();
              break;
          }
        } catch (CancellationException e) {
          // Reached when cancelOngoing cancels this future, whether the request had started or
          // not.
          sendLoginFailureMessages(LoginError.CANCELLED);
          //Log out gracefully if the attach request was cancelled.
          authenticator.logout();
        }
      }
    };
    executor.execute(attachUserRequestFuture);
  }

  @Override
  public void loginSuccessful() {
    //First send a request to attach user at server.
    attach();
  }

  /**
   * Failures the authenticator reports itself go straight to listeners, because no attach was
   * started for them.
   */
  @Override
  public void loginUnsuccessful(final LoginError loginError) {

    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (LoginResultHandler loginResultHandler : new ArrayList<LoginResultHandler>(
            loginResultHandlers)) {
          loginResultHandler.loginUnsuccessful(loginError);
        }
      }
    });
  }

  /**
   * The outcome arrives in registrationSuccessful or registrationUnsuccessful, which pass it on to
   * registration listeners on the main thread.
   */
  public void register(RegistrationDetails registrationDetails) {
    authenticator.register(this, registrationDetails);
  }

  @Override
  public void registrationSuccessful() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (RegisterResultHandler registerResultHandler : new ArrayList<RegisterResultHandler>(
            registerResultHandlers)) {
          registerResultHandler.registrationSuccessful();
        }
      }
    });
  }

  @Override
  public void registrationUnsuccessful(final RegistrationError registrationError) {

    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (RegisterResultHandler registerResultHandler : new ArrayList<RegisterResultHandler>(
            registerResultHandlers)) {
          registerResultHandler.registrationUnsuccessful(registrationError);
        }
      }
    });
  }

  /**
   * The result comes back through resendEmailSuccessful or resendEmailUnsuccessful and goes to the
   * resend listeners.
   */
  public void resendConfirmationEmail(String emailAddress) {
    authenticator.resend(this, emailAddress);
  }

  @Override
  public void resendEmailSuccessful() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (ResendEmailResultHandler resendEmailResultHandler : new ArrayList<ResendEmailResultHandler>(
            resendEmailResultHandlers)) {
          resendEmailResultHandler.resendEmailSuccessful();
        }
      }
    });
  }

  @Override
  public void resendEmailUnsuccessful(final ResendError resendError) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (ResendEmailResultHandler resendEmailResultHandler : new ArrayList<ResendEmailResultHandler>(
            resendEmailResultHandlers)) {
          resendEmailResultHandler.resendEmailUnsuccessful(resendError);
        }
      }
    });
  }

  /**
   * Takes the same RegistrationDetails type as register; the result goes to the reset-password
   * listeners through the two callbacks below.
   */
  public void resetPassword(RegistrationDetails registrationDetails) {
    authenticator.reset(this, registrationDetails);
  }

  @Override
  public void resetPasswordSuccessful() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (ResetPasswordResultHandler resetPasswordResultHandler : new ArrayList<ResetPasswordResultHandler>(
            resetPasswordResultHandlers)) {
          resetPasswordResultHandler.resetPasswordSuccessful();
        }
      }
    });
  }

  @Override
  public void resetPasswordUnsuccessful(final ResetPasswordError resetPasswordError) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (ResetPasswordResultHandler resetPasswordResultHandler : new ArrayList<ResetPasswordResultHandler>(
            resetPasswordResultHandlers)) {
          resetPasswordResultHandler.resetPasswordUnsuccessful(resetPasswordError);
        }
      }
    });
  }
}
