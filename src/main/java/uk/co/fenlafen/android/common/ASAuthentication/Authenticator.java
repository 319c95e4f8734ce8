/*
 * Drives sign-in against an OAuth2-compatible server through a stateless4j state machine. Public
 * calls such as login, register, resend, reset, logout and cancel only fire triggers, and the
 * entry actions of the target states do the actual work. Each of the four network operations runs
 * as a FutureTask on a single-thread executor. Its done() callback reports the outcome to the
 * caller's result handler and, unless the task was cancelled, fires the trigger that moves the
 * machine on to IDLE or LOGGED_IN. The current credential is stored and removed under one key
 * through the credential helper, and is held by the request initializer behind the Client that
 * this object provides to Retrofit. Every state change is broadcast to registered Observers, and
 * the nested Builder fills in defaults before construction.
 */
package uk.co.fenlafen.android.common.ASAuthentication;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.transitions.Transition;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters2;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.DataStoreFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.http.Query;

import uk.co.fenlafen.android.common.ASAuthentication.model.DefaultResponse;
import uk.co.fenlafen.android.common.ASAuthentication.model.OAuthTokenError;
import uk.co.fenlafen.android.common.ASAuthentication.model.RegistrationDetails;
import uk.co.fenlafen.android.common.ASAuthentication.model.UserIdentifier;
import uk.co.fenlafen.java.common.utils.ObservableHelper;

/**
 * This class sits on top of many Google OAuth2 dependencies and provides an easy to access API
 * surface to perform login/logout and register
 * <p/>
 * It also implements Retrofit's {@link retrofit.client.Client.Provider} and provides itself as a
 * client which can be plugged into a Retrofit REST adapter so that authentication headers can be
 * added to a request. Server to be authenticated with needs to use compatible OAuth authentication
 */
public class Authenticator implements Client.Provider, CredentialRefreshListener {

    /**
     * Parsed from the builder's URL string. It is the endpoint of both REST adapters and the base
     * against which the auth path is resolved.
     */
    final URI serverUri;
    /**
     * Persistence backend handed to the credential helper, so a stored credential survives
     * restarts and is found again at construction.
     */
    final DataStoreFactory dataStoreFactory;
    /**
     * Its requests go through this object as Client.Provider, so they carry whatever credential
     * credentialRequestInitializer currently holds.
     */
    public final AuthenticatedUserInfoService userInfoService;
    private final Gson gsonInstance;
    /**
     * Key used to load the credential at construction, store it on login and forget it on logout.
     */
    private final String credentialStoreKey;
    /**
     * Compiled from the classpath schema in the constructor. Login error handling uses it to check
     * that an error body has the DefaultResponse shape before reading its description.
     */
    private final JsonSchema defaultResponseSchema;
    /**
     * Built on the adapter whose client authenticates with the API key and secret, not with a user
     * credential. It serves register, resend and reset.
     */
    private final Oauth2Service oauth2Service;
    /**
     * Shares the adapter with oauth2Service and is used only by bypassEmailVerification.
     */
    private final Oauth2Service_private oauth2TestService;
    /**
     * Builds token requests and creates, loads and forgets stored credentials. This object is
     * registered as its refresh listener, so refresh failures reach onTokenErrorResponse.
     */
    private final PasswordCredentialHelper helper;
    private final GoogleHttpClient httpClient;
    /**
     * Holds the signed-in credential. It is set at construction when one was stored and again on
     * login success, and cleared during logout.
     */
    private final CredentialRequestInitializer credentialRequestInitializer;
    /**
     * Public methods never change state themselves; they fire triggers here and let entry actions
     * run the work.
     */
    private final StateMachine<AuthState, AuthTriggers> stateMachine;
    /**
     * Parameterised triggers carry typed arguments into the matching onEntryFrom actions. Each
     * trigger's argument order must match the class list given at its onEntryFrom registration.
     */
    private final TriggerWithParameters2<LoginResultHandler, TokenRequest, AuthState, AuthTriggers> logInTrigger;
    private final TriggerWithParameters2<TokenResponse, LoginResultHandler, AuthState, AuthTriggers> loggedInTrigger;
    private final TriggerWithParameters2<ResendEmailResultHandler, String, AuthState, AuthTriggers> resendEmailTrigger;
    private final TriggerWithParameters2<ResetPasswordResultHandler, RegistrationDetails, AuthState, AuthTriggers> resetPasswordTrigger;
    private final TriggerWithParameters2<RegisterResultHandler, RegistrationDetails, AuthState, AuthTriggers> registerTrigger;
    /**
     * A single thread means requests run one at a time in submission order. A normally completing
     * task runs its done() on this thread, while a cancelled one runs done() on the thread that
     * called cancel.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Observers receive the AuthState as the notify argument.
     */
    private final ObservableHelper<AuthState> authStateObservable;
    /**
     * these actions are shared between various transitions into a state (e.g. cancellation from logging in or resending states) so that
     * we don't duplicate them or have to do instanceof checks.
     */
    private final Action1<Transition<AuthState, AuthTriggers>> genericStateEntry = new Action1<Transition<AuthState, AuthTriggers>>() {
        @Override
        public void doIt(Transition<AuthState, AuthTriggers> transition) {
            // The changed flag is set before notifying, following the java.util.Observable
            // contract of the Observer type used here: without it the notify call reaches nobody.
            authStateObservable.setChanged();
            authStateObservable.notifyObservers(transition.getDestination());
        }
    };
    private final Action1<Transition<AuthState, AuthTriggers>> loggedOutIdleEntry = new Action1<Transition<AuthState, AuthTriggers>>() {
        @Override
        public void doIt(Transition<AuthState, AuthTriggers> transition) {
            // Only a CANCEL interrupts the running task. cancel(true) makes the task's done() see
            // a CancellationException, so its handler is told CANCELLED.
            if (transition.getTrigger() == AuthTriggers.CANCEL && requestFuture != null) {
                requestFuture.cancel(true);
            }
            // Cleared on every entry to IDLE, whatever the trigger, so a later cancel never
            // touches a task that has already finished.
            requestFuture = null;
        }
    };
    /**
     * Runs on entry to LOGGED_IN when reached through loggedInTrigger, with the token response and
     * the handler supplied by the login task's done().
     */
    private final Action2<TokenResponse, LoginResultHandler> loggedInEntryAction = new Action2<TokenResponse, LoginResultHandler>() {
        @Override
        public void doIt(TokenResponse response, LoginResultHandler loginResultHandler) {
            Credential credential;
            try {
                // If storing fails, the exception is rethrown unchecked before the credential is
                // installed or the handler is told of success.
                credential = helper.createAndStoreCredential(response, credentialStoreKey);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            // The credential is installed before loginSuccessful, so a handler that immediately
            // makes authenticated calls already has it.
            credentialRequestInitializer.setCredential(credential);
            loginResultHandler.loginSuccessful();
        }
    };
    /**
     * Runs on entry to LOGGING_IN through logInTrigger. It wraps the prepared token request in a
     * task, and the task's done() turns the outcome into a handler call plus a trigger.
     */
    private final Action2<LoginResultHandler, TokenRequest> loggingInEntryAction = new Action2<LoginResultHandler, TokenRequest>() {
        @Override
        public void doIt(final LoginResultHandler loginResultHandler, final TokenRequest request) {
            requestFuture = new FutureTask<TokenResponse>(new Callable<TokenResponse>() {

                @Override
                public TokenResponse call() throws Exception {
                    // Blocking token exchange, run on the executor thread rather than the
                    // caller's.
                    return request.execute();
                }

            }) {

                @Override
                protected void done() {
                    super.done();
                    TokenResponse response;
                    try {
                        // done() only runs after completion, so get() returns at once. It rethrows
                        // a failure as ExecutionException and a cancellation as
                        // CancellationException.
                        response = get();
                        if (response != null) {
                            // Under the lock that cancelOngoingRequest takes, so a CANCEL that
                            // got in first still leaves the handler an outcome.
                            synchronized (Authenticator.this) {
                                // LOGGED_IN is permitted only from LOGGING_IN. If a CANCEL already
                                // moved the machine to IDLE, firing loggedInTrigger would be an
                                // ignored unhandled trigger, so the handler is told CANCELLED
                                // instead.
                                if (stateMachine.isInState(AuthState.LOGGING_IN)) stateMachine.fire(loggedInTrigger, response, loginResultHandler);
                                else loginResultHandler.loginUnsuccessful(LoginError.CANCELLED);
                            }
                        } else {
                            // A null response from the token request is treated as a server
                            // failure and returns the machine to IDLE.
                            loginResultHandler.loginUnsuccessful(LoginError.UNKNOWN_OR_SERVER);
                            stateMachine.fire(AuthTriggers.LOGIN_ERROR);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        loginResultHandler.loginUnsuccessful(LoginError.UNKNOWN_OR_SERVER);
                        stateMachine.fire(AuthTriggers.LOGIN_ERROR);
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        // Only a token endpoint error carries a body worth classifying. Any other
                        // cause falls to the generic branch below.
                        Throwable cause = e.getCause();
                        if (cause != null && cause instanceof TokenResponseException) {
                            TokenResponseException tokenResponseException = (TokenResponseException) cause;
                            String content = tokenResponseException.getContent();
                            // A token error with no body cannot be classified, so it is reported
                            // as unknown.
                            if (content == null) {
                                loginResultHandler.loginUnsuccessful(LoginError.UNKNOWN_OR_SERVER);
                                stateMachine.fire(AuthTriggers.LOGIN_ERROR);
                            } else {
                                JsonNode receivedJson;
                                try {
                                    // The body is first checked against the DefaultResponse
                                    // schema. If it matches and its description is exactly "Email
                                    // address not confirmed", login fails with EMAIL_NOT_CONFIRMED
                                    // and the rest of the classification is skipped.
                                    receivedJson = JsonLoader.fromString(tokenResponseException.getContent());
                                    ProcessingReport report = defaultResponseSchema.validate(receivedJson);
                                    if (report.isSuccess()) {
                                        DefaultResponse defaultResponse = gsonInstance.fromJson(tokenResponseException.getContent(), DefaultResponse.class);
                                        if (defaultResponse.getDescription() != null && defaultResponse.getDescription().equals("Email address not confirmed")) {
                                            loginResultHandler.loginUnsuccessful(LoginError.EMAIL_NOT_CONFIRMED);
                                            stateMachine.fire(AuthTriggers.LOGIN_ERROR);
                                            return;
                                        }
                                    }
                                } catch (JsonSyntaxException e1) {
                                } catch (ProcessingException e1) {
                                } catch (IOException e1) {
                                }
                                // Reached when the body was not that DefaultResponse case, or when
                                // loading, validation or parsing threw. The same body is then read
                                // as an OAuth token error.
                                try {
                                    OAuthTokenError oAuthTokenError = gsonInstance.fromJson(tokenResponseException.getContent(), OAuthTokenError.class);
                                    // An invalid_grant style error maps to BAD_CREDENTIALS. For
                                    // example a wrong password typically yields that error, while
                                    // any other error code becomes UNKNOWN_OR_SERVER.
                                    if (oAuthTokenError.error != null && oAuthTokenError.error.equals(OAuthTokenError.ERRORS.INVALID_GRANT)) {
                                        loginResultHandler.loginUnsuccessful(LoginError.BAD_CREDENTIALS);
                                        stateMachine.fire(AuthTriggers.LOGIN_ERROR);
                                    } else {
                                        loginResultHandler.loginUnsuccessful(LoginError.UNKNOWN_OR_SERVER);
                                        stateMachine.fire(AuthTriggers.LOGIN_ERROR);
                                    }
                                } catch (JsonSyntaxException e1) {
                                    // A body that is not JSON at all ends as an unknown error.
                                    loginResultHandler.loginUnsuccessful(LoginError.UNKNOWN_OR_SERVER);
                                    stateMachine.fire(AuthTriggers.LOGIN_ERROR);
                                }
                            }
                        } else {
                            // Covers causes other than a token endpoint error, such as transport
                            // failures.
                            e.printStackTrace();
                            loginResultHandler.loginUnsuccessful(LoginError.UNKNOWN_OR_SERVER);
                            stateMachine.fire(AuthTriggers.LOGIN_ERROR);
                        }
                    } catch (CancellationException cancellationException) {
                        // No trigger is fired because the CANCEL that caused this already moved
                        // the machine to IDLE.
                        loginResultHandler.loginUnsuccessful(LoginError.CANCELLED);
                    }
                }
            };
            executor.execute(requestFuture);
        }
    };
    /**
     * LOGGED_OUT is only a superstate, so this runs when a transition enters one of its substates
     * from outside it, such as LOGGING_OUT or LOGGED_IN going to IDLE. Moves between IDLE and
     * LOGGING_IN stay inside it and do not repeat the notification.
     */
    private final Action loggedOutEntryAction = new Action() {
        @Override
        public void doIt() {
            authStateObservable.setChanged();
            authStateObservable.notifyObservers(AuthState.LOGGED_OUT);
        }
    };
    /**
     * LOGGING_OUT is transient. Its own entry removes the stored and installed credential and then
     * fires LOGGED_OUT, which completes the move to IDLE. genericStateEntry is registered first,
     * so observers see LOGGING_OUT before this runs.
     */
    private final Action loggingOutEntryAction = new Action() {
        @Override
        public void doIt() {
            try {
                // A failure here is thrown before the installed credential is cleared or the
                // LOGGED_OUT trigger fires.
                helper.forgetCredential(credentialStoreKey);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(new AuthenticatorException(e));
            }
            credentialRequestInitializer.clearCredential();
            stateMachine.fire(AuthTriggers.LOGGED_OUT);
        }
    };
    /**
     * Runs on entry to REGISTERING. A successful registration returns the machine to IDLE and does
     * not sign the user in.
     */
    private final Action2<RegisterResultHandler, RegistrationDetails> registeringEntryAction = new Action2<RegisterResultHandler, RegistrationDetails>() {
        @Override
        public void doIt(final RegisterResultHandler registerResultHandler, final RegistrationDetails registrationDetails) {
            requestFuture = new FutureTask<UserIdentifier>(new Callable<UserIdentifier>() {

                @Override
                public UserIdentifier call() throws Exception {
                    // Goes through the API-key client; an error response surfaces as a
                    // RetrofitError because of the adapter's error handler.
                    return oauth2Service.register(registrationDetails);
                }

            }) {

                @Override
                protected void done() {
                    super.done();
                    UserIdentifier userIdentifier;
                    try {
                        userIdentifier = get();
                        if (userIdentifier != null) {
                            registerResultHandler.registrationSuccessful();
                            stateMachine.fire(AuthTriggers.REGISTERED);
                        } else {
                            registerResultHandler.registrationUnsuccessful(RegistrationError.UNKNOWN_OR_SERVER);
                            stateMachine.fire(AuthTriggers.REGISTER_ERROR);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        registerResultHandler.registrationUnsuccessful(RegistrationError.UNKNOWN_OR_SERVER);
                        stateMachine.fire(AuthTriggers.REGISTER_ERROR);
                    } catch (ExecutionException e) {
                        // Yields the error body parsed as DefaultResponse, or null when the cause
                        // is not a RetrofitError or the body could not be converted.
                        DefaultResponse parsedDefaultResponse = defaultResponseFromExecutionException(e);
                        // Character encoding errors are treated as recoverable and reported as unknown errors
                        if (parsedDefaultResponse == null) {
                            registerResultHandler.registrationUnsuccessful(RegistrationError.UNKNOWN_OR_SERVER);
                            stateMachine.fire(AuthTriggers.REGISTER_ERROR);
                        } else if ("Email already in use".equals(parsedDefaultResponse.getDescription())) {
                            registerResultHandler.registrationUnsuccessful(RegistrationError.EMAIL_IN_USE);
                            stateMachine.fire(AuthTriggers.REGISTER_ERROR);
                        } else {
                            registerResultHandler.registrationUnsuccessful(RegistrationError.UNKNOWN_OR_SERVER);
                            stateMachine.fire(AuthTriggers.REGISTER_ERROR);
                        }
                    } catch (CancellationException cancellationException) {
                        // The CANCEL that caused this has already returned the machine to IDLE, so
                        // only the handler is told.
                        registerResultHandler.registrationUnsuccessful(RegistrationError.CANCELLED);
                    }
                }
            };
            executor.execute(requestFuture);
        }
    };
    /**
     * Runs on entry to RESENDING_EMAIL with the address to resend the confirmation to. It follows
     * the same task pattern as registration.
     */
    private final Action2<ResendEmailResultHandler, String> resendingEmailEntryAction = new Action2<ResendEmailResultHandler, String>() {
        @Override
        public void doIt(final ResendEmailResultHandler resendResultHandler, final String emailAddress) {
            requestFuture = new FutureTask<DefaultResponse>(new Callable<DefaultResponse>() {

                @Override
                public DefaultResponse call() throws Exception {
                    return oauth2Service.resend(emailAddress);
                }

            }) {

                @Override
                protected void done() {
                    super.done();
                    DefaultResponse defaultResponse;
                    try {
                        defaultResponse = get();
                        // Any non-null body counts as success; its content is not inspected.
                        if (defaultResponse != null) {
                            resendResultHandler.resendEmailSuccessful();
                            stateMachine.fire(AuthTriggers.EMAIL_RESENT);
                        } else {
                            resendResultHandler.resendEmailUnsuccessful(ResendError.UNKNOWN_OR_SERVER);
                            stateMachine.fire(AuthTriggers.RESEND_EMAIL_ERROR);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        resendResultHandler.resendEmailUnsuccessful(ResendError.UNKNOWN_OR_SERVER);
                        stateMachine.fire(AuthTriggers.RESEND_EMAIL_ERROR);
                    } catch (ExecutionException e) {
                        DefaultResponse parsedDefaultResponse = defaultResponseFromExecutionException(e);
                        if (parsedDefaultResponse == null) {
                            resendResultHandler.resendEmailUnsuccessful(ResendError.UNKNOWN_OR_SERVER);
                            stateMachine.fire(AuthTriggers.RESEND_EMAIL_ERROR);
                        } else if ("User not found".equals(parsedDefaultResponse.getDescription())) {
                            resendResultHandler.resendEmailUnsuccessful(ResendError.USER_NOT_FOUND);
                            stateMachine.fire(AuthTriggers.RESEND_EMAIL_ERROR);
                        } else {
                            resendResultHandler.resendEmailUnsuccessful(ResendError.UNKNOWN_OR_SERVER);
                            stateMachine.fire(AuthTriggers.RESEND_EMAIL_ERROR);
                        }
                    } catch (CancellationException cancellationException) {
                        // No trigger is fired here because the cancel already moved the machine to
                        // IDLE.
                        resendResultHandler.resendEmailUnsuccessful(ResendError.CANCELLED);
                    }
                }
            };
            executor.execute(requestFuture);
        }
    };
    /**
     * Runs on entry to RESETTING_PASSWORD and follows the same task pattern, ending in
     * PASSWORD_RESET or RESET_PASSWORD_ERROR.
     */
    private final Action2<ResetPasswordResultHandler, RegistrationDetails> resetPasswordEntryAction = new Action2<ResetPasswordResultHandler, RegistrationDetails>() {
        @Override
        public void doIt(final ResetPasswordResultHandler resetPasswordResultHandler, final RegistrationDetails details) {
            requestFuture = new FutureTask<UserIdentifier>(new Callable<UserIdentifier>() {

                @Override
                public UserIdentifier call() throws Exception {
                    // The server call receives the whole RegistrationDetails object.
                    return oauth2Service.reset(details);
                }

            }) {

                @Override
                protected void done() {
                    super.done();
                    UserIdentifier userIdentifier;
                    try {
                        userIdentifier = get();
                        if (userIdentifier != null) {
                            resetPasswordResultHandler.resetPasswordSuccessful();
                            stateMachine.fire(AuthTriggers.PASSWORD_RESET);
                        } else {
                            resetPasswordResultHandler.resetPasswordUnsuccessful(ResetPasswordError.UNKNOWN_OR_SERVER);
                            stateMachine.fire(AuthTriggers.RESET_PASSWORD_ERROR);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        resetPasswordResultHandler.resetPasswordUnsuccessful(ResetPasswordError.UNKNOWN_OR_SERVER);
                        stateMachine.fire(AuthTriggers.RESET_PASSWORD_ERROR);
                    } catch (ExecutionException e) {
                        DefaultResponse parsedDefaultResponse = defaultResponseFromExecutionException(e);
                        if (parsedDefaultResponse == null) {
                            resetPasswordResultHandler.resetPasswordUnsuccessful(ResetPasswordError.UNKNOWN_OR_SERVER);
                            stateMachine.fire(AuthTriggers.RESET_PASSWORD_ERROR);
                        } else if ("User not found".equals(parsedDefaultResponse.getDescription())) {
                            resetPasswordResultHandler.resetPasswordUnsuccessful(ResetPasswordError.USER_NOT_FOUND);
                            stateMachine.fire(AuthTriggers.RESET_PASSWORD_ERROR);
                        } else {
                            resetPasswordResultHandler.resetPasswordUnsuccessful(ResetPasswordError.UNKNOWN_OR_SERVER);
                            stateMachine.fire(AuthTriggers.RESET_PASSWORD_ERROR);
                        }
                    } catch (CancellationException cancellationException) {
                        // Only the handler is told, since the machine is already back in IDLE.
                        resetPasswordResultHandler.resetPasswordUnsuccessful(ResetPasswordError.CANCELLED);
                    }
                }
            };
            executor.execute(requestFuture);
        }
    };
    /**
     * The task of the request in flight, if any. It is assigned by each operation's entry action
     * and cancelled or cleared on entry to IDLE.
     */
    private FutureTask<?> requestFuture;

    /**
     * for use by {@link uk.co.fenlafen.android.common.ASAuthentication.Authenticator.Builder}
     *
     * @param builder
     */
    protected Authenticator(Builder builder) throws URISyntaxException, IOException {
        // An IOException while loading the schema propagates from the constructor, while an
        // invalid schema is wrapped unchecked.
        JsonNode defaultResponse;
        {
            defaultResponse = JsonLoader.fromResource("/defaultresponse.schema.json");
            final JsonSchemaFactory jsonSchemaFactory = JsonSchemaFactory.byDefault();
            try {
                defaultResponseSchema = jsonSchemaFactory.getJsonSchema(defaultResponse);
            } catch (ProcessingException e) {
                throw new RuntimeException(e);
            }
        }
        // These builder fields are non-null here because build() ran ensureSaneDefaults first.
        gsonInstance = builder.gsonInstance;
        JsonFactory jsonFactory = builder.jsonFactory;
        HttpTransport httpTransport = builder.httpTransport;
        dataStoreFactory = builder.dataStoreFactory;
        credentialStoreKey = builder.credentialStoreKey;


        final StateMachineConfig<AuthState, AuthTriggers> stateMachineConfig = new StateMachineConfig<>();

        // use trigger setup that annotates triggers with types
        logInTrigger = stateMachineConfig.setTriggerParameters(AuthTriggers.LOG_IN, LoginResultHandler.class, TokenRequest.class);
        // The argument order (response, handler) is the reverse of logInTrigger's (handler,
        // request), and the class lists in the onEntryFrom calls below follow each trigger's own
        // order.
        loggedInTrigger = stateMachineConfig.setTriggerParameters(AuthTriggers.LOGGED_IN, TokenResponse.class, LoginResultHandler.class);
        registerTrigger = stateMachineConfig.setTriggerParameters(AuthTriggers.REGISTER, RegisterResultHandler.class, RegistrationDetails.class);
        resendEmailTrigger = stateMachineConfig.setTriggerParameters(AuthTriggers.RESEND_EMAIL, ResendEmailResultHandler.class, String.class);
        resetPasswordTrigger = stateMachineConfig.setTriggerParameters(AuthTriggers.RESET_PASSWORD, ResetPasswordResultHandler.class, RegistrationDetails.class);

        // This superstate permits no triggers of its own, so everything is handled by its
        // substates.
        stateMachineConfig.configure(AuthState.LOGGED_OUT).onEntry(loggedOutEntryAction);
        // IDLE is the only state from which the four operations can start. Starting one while
        // another is running, or while LOGGED_IN, is unhandled and ignored, and the handler
        // receives no callback. The entry actions run in the order registered: observers are
        // notified first, then the task is cancelled or cleared.
        stateMachineConfig.configure(AuthState.IDLE)
                .substateOf(AuthState.LOGGED_OUT)
                .permit(AuthTriggers.LOG_IN, AuthState.LOGGING_IN)
                .permit(AuthTriggers.REGISTER, AuthState.REGISTERING)
                .permit(AuthTriggers.RESET_PASSWORD, AuthState.RESETTING_PASSWORD)
                .permit(AuthTriggers.RESEND_EMAIL, AuthState.RESENDING_EMAIL)
                .onEntry(genericStateEntry)
                .onEntry(loggedOutIdleEntry);
        // genericStateEntry runs on any entry, but the request is launched only when entering
        // through logInTrigger. LOGIN_ERROR and CANCEL both lead back to IDLE.
        stateMachineConfig.configure(AuthState.LOGGING_IN)
                .substateOf(AuthState.LOGGED_OUT)
                .permit(AuthTriggers.LOGGED_IN, AuthState.LOGGED_IN)
                .onEntry(genericStateEntry)
                .onEntryFrom(logInTrigger, loggingInEntryAction, LoginResultHandler.class, TokenRequest.class)
                .permit(AuthTriggers.LOGIN_ERROR, AuthState.IDLE)
                .permit(AuthTriggers.CANCEL, AuthState.IDLE);

        // LOGGING_OUT is not a substate of LOGGED_OUT, so reaching IDLE from here enters the
        // superstate and observers get LOGGED_OUT followed by IDLE.
        stateMachineConfig.configure(AuthState.LOGGING_OUT)
                .permit(AuthTriggers.LOGGED_OUT, AuthState.IDLE)
                .onEntry(genericStateEntry)
                .onEntry(loggingOutEntryAction);
        // The credential is stored and the handler told before observers hear of LOGGED_IN,
        // because the onEntryFrom action is registered first. REFRESH_ERROR leads straight to IDLE
        // without passing through LOGGING_OUT, so loggingOutEntryAction does not run on that path.
        stateMachineConfig.configure(AuthState.LOGGED_IN)
                .permit(AuthTriggers.LOG_OUT, AuthState.LOGGING_OUT)
                .onEntryFrom(loggedInTrigger, loggedInEntryAction, TokenResponse.class, LoginResultHandler.class)
                .onEntry(genericStateEntry)
                .permit(AuthTriggers.REFRESH_ERROR, AuthState.IDLE);
        // REGISTERING, RESENDING_EMAIL, RESETTING_PASSWORD and LOGGING_IN are the only states that
        // permit CANCEL. Each of them returns to IDLE on success, error or cancel.
        stateMachineConfig.configure(AuthState.REGISTERING)
                .substateOf(AuthState.LOGGED_OUT)
                .permit(AuthTriggers.REGISTERED, AuthState.IDLE)
                .permit(AuthTriggers.CANCEL, AuthState.IDLE)
                .permit(AuthTriggers.REGISTER_ERROR, AuthState.IDLE)
                .onEntry(genericStateEntry)
                .onEntryFrom(registerTrigger, registeringEntryAction, RegisterResultHandler.class, RegistrationDetails.class);
        stateMachineConfig.configure(AuthState.RESENDING_EMAIL)
                .substateOf(AuthState.LOGGED_OUT)
                .permit(AuthTriggers.EMAIL_RESENT, AuthState.IDLE)
                .permit(AuthTriggers.CANCEL, AuthState.IDLE)
                .permit(AuthTriggers.RESEND_EMAIL_ERROR, AuthState.IDLE)
                .onEntry(genericStateEntry)
                .onEntryFrom(resendEmailTrigger, resendingEmailEntryAction, ResendEmailResultHandler.class, String.class);
        stateMachineConfig.configure(AuthState.RESETTING_PASSWORD)
                .substateOf(AuthState.LOGGED_OUT)
                .permit(AuthTriggers.PASSWORD_RESET, AuthState.IDLE)
                .permit(AuthTriggers.RESET_PASSWORD_ERROR, AuthState.IDLE)
                .permit(AuthTriggers.CANCEL, AuthState.IDLE)
                .onEntry(genericStateEntry)
                .onEntryFrom(resetPasswordTrigger, resetPasswordEntryAction, ResetPasswordResultHandler.class, RegistrationDetails.class);

        // Replaced by LOGGED_IN below when a stored credential is found.
        AuthState startState = AuthState.IDLE;

        serverUri = new URI(builder.serverUrlStr);
        final URI authBaseUri = serverUri.resolve(builder.authPath);
        final String tokenRelativePath = builder.tokenRelativePath;
        credentialRequestInitializer = new CredentialRequestInitializer();
        httpClient = new GoogleHttpClient(credentialRequestInitializer, httpTransport);

        HttpRequestInitializer httpRequestInitializer;
        HttpExecuteInterceptor httpExecuteInterceptor;
        // Basic mode sends the key and secret as an HTTP Basic header, while the other mode sends
        // them as client_id and client_secret form parameters. The same object initialises the API
        // client and intercepts token requests, so both authenticate the client the same way.
        if (builder.useBasicAuth) {
            BasicAuthentication basicAuthentication = new BasicAuthentication(builder.apiKey, builder.apiSecret);
            httpRequestInitializer = basicAuthentication;
            httpExecuteInterceptor = basicAuthentication;
        } else {
            ClientParametersAuthentication clientParametersAuthentication = new ClientParametersAuthentication(builder.apiKey, builder.apiSecret);
            httpRequestInitializer = clientParametersAuthentication;
            httpExecuteInterceptor = clientParametersAuthentication;
        }
        GoogleHttpClient oauthHttpClient = new GoogleHttpClient(httpRequestInitializer, httpTransport);

        // The error handler returns the RetrofitError itself, so failing service calls throw it. A
        // task's done() can then unwrap it from the ExecutionException to read the error body.
        final RestAdapter adapter = new RestAdapter.Builder().setEndpoint(serverUri.toString())
                .setClient(oauthHttpClient)
                .setConverter(new GsonConverterUrlEncodedRequest(gsonInstance))
                .setErrorHandler(new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError cause) {
                        return cause;
                    }
                })
                .build();
        oauth2Service = adapter.create(Oauth2Service.class);
        oauth2TestService = adapter.create(Oauth2Service_private.class);

        // Here the client is this object as Client.Provider, so every request made through
        // userInfoService goes through httpClient and the current credential.
        RestAdapter authenticatedRestAdapter = new RestAdapter.Builder().setEndpoint(serverUri.toString())
                .setClient(this)
                .setConverter(new GsonConverter(gsonInstance))
                .build();
        userInfoService = authenticatedRestAdapter.create(AuthenticatedUserInfoService.class);

        // Token requests go to the token path under the resolved auth base and are authenticated
        // by the interceptor chosen above. Issued credentials use bearer Authorization headers and
        // are persisted in dataStoreFactory.
        helper =
                new PasswordCredentialHelper.Builder(BearerToken.authorizationHeaderAccessMethod(),
                        httpTransport, jsonFactory, new GenericUrl(authBaseUri), tokenRelativePath, httpExecuteInterceptor, builder.apiKey)
                        .setDataStoreFactory(dataStoreFactory)
                        .setScopes(builder.scopes)
                        .addRefreshListener(this)
                        .build();
        // A credential found under the key means the machine starts in LOGGED_IN, and the request
        // client gets the credential before any call is made.
        Credential credential = helper.loadCredential(credentialStoreKey);
        if (credential != null) {
            // a stored credential means the user starts out logged in
            startState = AuthState.LOGGED_IN;
            credentialRequestInitializer.setCredential(credential);
        }

        // Built only after the start state is known. Creating it runs no entry actions, since no
        // trigger fires in the constructor.
        stateMachine = new StateMachine<>(startState, stateMachineConfig);

        // Writes the configured state graph in DOT format to the global logger at INFO. An
        // encoding failure would surface as the constructor's IOException.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        stateMachineConfig.generateDotFileInto(os);
        Logger.getGlobal().log(Level.INFO, new String(os.toByteArray(), "UTF-8"));

        // Assigned after the machine exists. This is safe because no trigger fires inside the
        // constructor, so no entry action reads the field earlier.
        authStateObservable = new ObservableHelper<>();
        // Examples of ignored triggers: CANCEL while IDLE, LOG_OUT while not LOGGED_IN, a late
        // login result after cancel, or REFRESH_ERROR outside LOGGED_IN.
        stateMachine.onUnhandledTrigger(new Action2<AuthState, AuthTriggers>() {
            @Override
            public void doIt(AuthState state, AuthTriggers trigger) {
                // unhandled triggers are ignored
            }
        });

    }

    public void addAuthStateObserver(Observer o) {
        this.authStateObservable.addObserver(o);
    }

    public void deleteAuthStateObserver(Observer o) {
        this.authStateObservable.deleteObserver(o);
    }

    public void deleteAuthStateObservers() {
        this.authStateObservable.deleteObservers();
    }

    /**
     * Returns the cause only when it is a RetrofitError. For a null cause or any other type, such
     * as a plain IOException, the result is null.
     */
    public static RetrofitError retrofitErrorOrNullFromExecutionException(ExecutionException e) {
        Throwable cause = e.getCause();
        if (cause == null || !(cause instanceof RetrofitError)) {
            cause = null;
        }
        return (RetrofitError) cause;
    }

    /**
     * Returns the error body parsed as DefaultResponse, or null when there is no RetrofitError
     * cause or conversion failed with a ConversionException. Any other runtime failure from
     * getBodyAs is rethrown out of the calling task's done().
     */
    private static DefaultResponse defaultResponseFromExecutionException(ExecutionException e) {
        DefaultResponse parsedDefaultResponse;
        RetrofitError re = retrofitErrorOrNullFromExecutionException(e);
        if (re == null) {
            parsedDefaultResponse = null;
        } else {
            // use special RetrofitError methods to determine response
            try {
                parsedDefaultResponse = (DefaultResponse) re.getBodyAs(
                        DefaultResponse.class);
            } catch (RuntimeException runtimeError) {
                // check for character encoding problems
                Throwable runtimeErrorCause = runtimeError.getCause();
                if (runtimeErrorCause == null || !(runtimeErrorCause instanceof ConversionException)) {
                    // anything other than a conversion problem is rethrown
                    throw runtimeError;
                }
                parsedDefaultResponse = null;

            }
        }
        return parsedDefaultResponse;
    }

    /**
     * @return true if the authenticator is in the logged in state
     */
    public boolean isLoggedIn() {
        // LOGGING_OUT counts as not logged in.
        return stateMachine.isInState(AuthState.LOGGED_IN);
    }

    /**
     * @return current {@link uk.co.fenlafen.android.common.ASAuthentication.Authenticator.AuthState}
     */
    public AuthState getAuthState() {
        // Returns the current leaf state. It is never LOGGED_OUT, since no transition targets that
        // superstate directly, although observers do receive LOGGED_OUT through its entry action.
        return stateMachine.getState();
    }

    /**
     * Perform a login attempt using the supplied credentials.
     *
     * @param username
     * @param password
     */
    public void login(LoginResultHandler resultHandler, String username, String password) {
        // The token request is built before the trigger fires, even when the trigger is then
        // ignored. It is executed only by LOGGING_IN's entry action.
        stateMachine.fire(logInTrigger, resultHandler, helper.newTokenRequest(username, password));
    }

    /**
     * Login using a third party service token
     *
     * @param resultHandler Handler object which will be notified of the login attempt outcome
     * @param token         Token that authenticates the user of the app within the 3rd party service
     * @param application   application name
     */
    public void loginThirdParty(LoginResultHandler resultHandler, String service, String token, String application) {
        // Uses the same LOGGING_IN path as a password login; only the token request being built
        // differs.
        stateMachine.fire(logInTrigger, resultHandler, helper.newThirdPartyTokenRequest(service, token, application));
    }

    /**
     * Login using oauth token and secret
     *
     * @param resultHandler Handler object which will be notified of the login attempt outcome
     * @param token         Token that authenticates the user of the app within the 3rd party service
     * @param application   application name
     */
    public void loginThirdParty(LoginResultHandler resultHandler, String service, String token, String secret, String application) {
        // Same as the overload above, with an added secret in the token request.
        stateMachine.fire(logInTrigger, resultHandler, helper.newThirdPartyTokenRequest(service, token, secret, application));
    }

    /**
     * Attempt to make a clean logout (that is, delete the credential from the data store)
     */
    public void logout() {
        // Permitted only in LOGGED_IN; in any other state the call does nothing.
        stateMachine.fire(AuthTriggers.LOG_OUT);
    }

    /**
     * Attempt to register with the scoping server. Account details must adhere to server-side
     * requirements
     *
     * @param registrationDetails account details to register with
     */
    public void register(RegisterResultHandler registerResultHandler, RegistrationDetails registrationDetails) {
        // Accepted only from IDLE. The outcome reaches the handler from the executor thread.
        stateMachine.fire(registerTrigger, registerResultHandler, registrationDetails);
    }

    /**
     * Attempt to send a resend confirmation link email message to server
     *
     * @param email email address account is registered under
     */
    public void resend(ResendEmailResultHandler resendEmailResultHandler, String email) {
        // Accepted only from IDLE; the email string is passed unchanged to the resend call.
        stateMachine.fire(resendEmailTrigger, resendEmailResultHandler, email);
    }

    /**
     * Attempt to request a password reset email
     *
     * @param details email address account is registered under
     */
    public void reset(ResetPasswordResultHandler resetPasswordResultHandler, RegistrationDetails details) {
        // Accepted only from IDLE; the outcome arrives as a PASSWORD_RESET or RESET_PASSWORD_ERROR
        // transition plus a handler call.
        stateMachine.fire(resetPasswordTrigger, resetPasswordResultHandler, details);
    }

    /**
     * Cancel any cancellable requests - this means login, registration, email resend or password reset requests
     */
    public synchronized void cancelOngoingRequest() {
        // Shares the Authenticator lock with the login task's final state check. If the cancel
        // wins, the machine is IDLE and that handler gets CANCELLED. If the check wins, the
        // machine is LOGGED_IN and this CANCEL is ignored. A cancelled task's done() runs on this
        // calling thread.
        stateMachine.fire(AuthTriggers.CANCEL);
    }

    /**
     * By pass account authentication by faking verifying the given email address
     *
     * @param emailAddress
     */
    DefaultResponse bypassEmailVerification(@Query("email") String emailAddress) throws RetrofitError {
        // A direct synchronous call that bypasses the state machine; a failing response is thrown
        // as RetrofitError.
        return oauth2TestService.bypassEmailVerification(emailAddress);
    }

    @Override
    public Client get() {
        // The same client instance is returned for every request, so all authenticated calls share
        // the current credential.
        return httpClient;
    }

    @Override
    public void onTokenResponse(Credential credential, TokenResponse tokenResponse) throws IOException {
    }

    @Override
    public void onTokenErrorResponse(Credential credential, TokenErrorResponse tokenErrorResponse) throws IOException {
        // A failed refresh while LOGGED_IN moves to IDLE, which notifies observers with LOGGED_OUT
        // and then IDLE. In any other state the trigger is ignored.
        stateMachine.fire(AuthTriggers.REFRESH_ERROR);
    }

    public enum ResetPasswordError {
        UNKNOWN_OR_SERVER, CANCELLED, USER_NOT_FOUND, INVALID_ACCOUNT_PASSWORD
    }

    public enum ResendError {
        UNKNOWN_OR_SERVER, CANCELLED, USER_NOT_FOUND
    }

    public enum RegistrationError {
        UNKNOWN_OR_SERVER, CANCELLED, EMAIL_IN_USE, EMAIL_NOT_CONFIRMED, INVALID_ACCOUNT_PASSWORD
    }

    public enum LoginError {
        UNKNOWN_OR_SERVER, CANCELLED, BAD_CREDENTIALS, EMAIL_NOT_CONFIRMED, REFRESH_TOKEN
    }

    /**
     * Private, so triggers can only be fired through this class's methods and callbacks.
     */
    private enum AuthTriggers {
        LOG_IN, LOGGED_IN, LOG_OUT, LOGGED_OUT, LOGIN_ERROR, REFRESH_ERROR, CANCEL, RESEND_EMAIL, EMAIL_RESENT, RESEND_EMAIL_ERROR, RESET_PASSWORD, PASSWORD_RESET, RESET_PASSWORD_ERROR, REGISTER, REGISTERED, REGISTER_ERROR
    }

    /**
     * LOGGED_OUT is a superstate of IDLE and the four in-progress states. It is reported to
     * observers but never returned by getAuthState.
     */
    public enum AuthState {
        IDLE, LOGGED_OUT, LOGGING_IN, LOGGED_IN, LOGGING_OUT, RESENDING_EMAIL, RESETTING_PASSWORD, REGISTERING
    }

    /**
     * Builder for creating a Authenticator
     */
    public static class Builder {

        /**
         * Used because credentialStoreKey is never assigned elsewhere in Builder, so every
         * Authenticator built here shares this key.
         */
        private static String DEFAULT_CREDENTIAL_STORE_KEY = "Authenticator.CredentialKey";
        /**
         * Lazily created defaults held in static fields, so every builder in the process that
         * lacks its own value shares the same instance.
         */
        private static Gson GSON_INSTANCE;
        private static GsonFactory JSON_FACTORY;
        private static HttpTransport HTTP_TRANSPORT;

        private Gson gsonInstance;
        private String credentialStoreKey;
        private JsonFactory jsonFactory;
        private HttpTransport httpTransport;
        private final String serverUrlStr;
        private final String apiKey;
        private final String apiSecret;
        private final Collection<String> scopes;
        private final DataStoreFactory dataStoreFactory;
        private String authPath;
        private String tokenRelativePath;
        private boolean useBasicAuth;

        private static Gson getDefaultGsonInstance() {
            if (GSON_INSTANCE == null) {
                GSON_INSTANCE = new Gson();
            }
            return GSON_INSTANCE;
        }

        private static GsonFactory getDefaultGsonFactoryInstance() {
            if (JSON_FACTORY == null) {
                JSON_FACTORY = new GsonFactory();
            }
            return JSON_FACTORY;
        }

        private static HttpTransport getDefaultHttpTransport() {
            if (HTTP_TRANSPORT == null) {
                // a single shared transport instance is reused
                HTTP_TRANSPORT = new NetHttpTransport();
            }
            return HTTP_TRANSPORT;
        }

        /**
         * Sets api key and secret, sets scopes to request on login and the data store file name to
         * use
         *
         * @param serverUrlStr
         * @param apiKey
         * @param apiSecret
         * @param scopes
         * @param dataStoreFile
         */
        public Builder(String serverUrlStr, String apiKey, String apiSecret, Collection<String> scopes, String dataStoreFile) throws IOException {
            // Persists credentials in files under the given directory path, then delegates to the
            // constructor that takes a factory.
            this(serverUrlStr, apiKey, apiSecret, scopes, new FileDataStoreFactory(new File(dataStoreFile)));
        }

        /**
         * Sets the service's default auth and token paths and enables Basic authentication; the
         * setters can override each of these.
         */
        Builder(String serverUrlStr, String apiKey, String apiSecret, Collection<String> scopes, DataStoreFactory dataStoreFactory) {
            this.serverUrlStr = serverUrlStr;
            this.apiKey = apiKey;
            this.apiSecret = apiSecret;
            this.scopes = scopes;
            this.dataStoreFactory = dataStoreFactory;
            this.authPath = Oauth2Service.AUTH_PATH;
            this.tokenRelativePath = Oauth2Service.TOKEN_RELATIVE_PATH;
            this.useBasicAuth = true;
        }

        /**
         * A null value here is replaced with the shared default at build time.
         */
        public Builder setGsonInstance(Gson gsonInstance) {
            this.gsonInstance = gsonInstance;
            return this;
        }

        public Builder setJsonFactory(JsonFactory jsonFactory) {
            this.jsonFactory = jsonFactory;
            return this;
        }

        public Builder setHttpTransport(HttpTransport httpTransport) {
            this.httpTransport = httpTransport;
            return this;
        }

        /**
         * Resolved against the server URI, so a leading or missing trailing slash changes the
         * result, as in the constructor's example.
         */
        public Builder setAuthPath(String authPath) {
            this.authPath = authPath;
            return this;
        }

        public Builder setTokenRelativePath(String tokenRelativePath) {
            this.tokenRelativePath = tokenRelativePath;
            return this;
        }

        /**
         * false switches token and API requests to sending the key and secret as form parameters.
         */
        public Builder setUseBasicAuth(boolean useBasicAuth) {
            this.useBasicAuth = useBasicAuth;
            return this;

        }

        /**
         * Build the configured {@link uk.co.fenlafen.android.common.ASAuthentication.Authenticator}
         */
        public Authenticator build() throws IOException, URISyntaxException {
            // ensureSaneDefaults writes the defaults into this builder, so later builds reuse the
            // filled-in values.
            ensureSaneDefaults();
            return new Authenticator(this);
        }

        /**
         * Only gsonInstance, jsonFactory, httpTransport and credentialStoreKey are defaulted; the
         * URL, key, secret, scopes and paths are used as given.
         */
        private void ensureSaneDefaults() {
            if (gsonInstance == null) {
                gsonInstance = getDefaultGsonInstance();
            }
            if (jsonFactory == null) {
                jsonFactory = getDefaultGsonFactoryInstance();
            }
            if (httpTransport == null) {
                httpTransport = getDefaultHttpTransport();
            }
            if (credentialStoreKey == null) {
                credentialStoreKey = DEFAULT_CREDENTIAL_STORE_KEY;
            }
        }
    }
}
