/*
 * Keeps the current user's UserInfo in memory and in a DataStore, fetches it from the server and
 * tells observers about each change. Fetches run on one background thread through a Retrofit
 * service whose HTTP client is the given Authenticator. A finished fetch stores its result, and a
 * 401 clears it. The provider observes the Authenticator, fetching on login and clearing on
 * logout. Every change, including the one at construction from the stored copy, is announced on
 * the callback executor.
 */
package uk.co.fenlafen.android.common.ASAuthentication;

import com.google.api.client.util.store.DataStore;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

import uk.co.fenlafen.android.common.ASAuthentication.model.UserInfo;
import uk.co.fenlafen.java.common.utils.ObservableHelper;
import uk.co.fenlafen.java.common.utils.ObservablePrivateSubject;

public class UserInfoProvider implements Observer, ObservablePrivateSubject<UserInfo> {

    /**
     * One thread, so fetches never run in parallel.
     */
    final private Executor executor = Executors.newSingleThreadExecutor();

    final private AuthenticatedUserInfoService service;

    private DataStore<UserInfo> dataStore;
    final private Executor callbackExecutor;
    final private ObservableHelper<UserInfo> userInfoObservable = new ObservableHelper<UserInfo>();

    private UserInfo latestUserInfo;
    /**
     * Non-null while a fetch is pending; requestLatestUserInfo starts nothing new until done()
     * clears it.
     */
    private FutureTask onGoingTask;

    public UserInfoProvider(Authenticator authenticator, Executor callbackExecutor) {
        this(authenticator, getDefaultGsonInstance(), callbackExecutor);
    }

    public UserInfoProvider(Authenticator authenticator, Gson gsonInstance, Executor callbackExecutor) {
        this(authenticator, authenticator.serverUri.toString(), gsonInstance, callbackExecutor);
    }

    public UserInfoProvider(Authenticator authenticator, String serverUrl, Executor callbackExecutor) {
        this(authenticator, serverUrl, getDefaultGsonInstance(), callbackExecutor);
    }

    public UserInfoProvider(Authenticator authenticator, String serverUrl, Gson gsonInstance, Executor callbackExecutor) {
        // The store must be open before loadLatestUserInfo below reads it. That load notifies
        // observers once, even when nothing was stored.
        this.service = makeService(authenticator, serverUrl, gsonInstance);
        this.callbackExecutor = callbackExecutor;

        try {
            this.dataStore = authenticator.dataStoreFactory.<UserInfo>getDataStore(UserInfo.class.getSimpleName());
        } catch (IOException e) {
            e.printStackTrace();
        }

        authenticator.addAuthStateObserver(this);

        loadLatestUserInfo();
    }

    private static Gson GSON_INSTANCE = null;
    /**
     * One Gson shared by every provider built without its own instance, created on first use.
     */
    private static Gson getDefaultGsonInstance() {
        if (GSON_INSTANCE == null) GSON_INSTANCE = new Gson();
        return GSON_INSTANCE;

    }

    private static AuthenticatedUserInfoService makeService(Authenticator authenticator, String serverUrl, Gson gsonInstance) {
        // The Authenticator acts as the Retrofit client, so each call passes through whatever it
        // does to requests. Responses are parsed with the given Gson.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(serverUrl)
                .setClient(authenticator)
                .setConverter(new GsonConverter(gsonInstance))
                .build();

        return restAdapter.create(AuthenticatedUserInfoService.class);
    }

    public void requestLatestUserInfo() {
        // A call while a fetch is pending does nothing, and the pending fetch's result is the one
        // delivered.
        if (onGoingTask == null) {
            onGoingTask = new FutureTask<UserInfo>(new Callable<UserInfo>() {
                public UserInfo call() throws Exception {
                    return service.getUserInfo();
                }
            }) {
                @Override
                protected void done() {
                    // Cleared first, so a failed or cancelled fetch never blocks later requests.
                    super.done();
                    onGoingTask = null;
                    try {
                        // get() does not block here, because done() only runs after the task has
                        // finished.
                        setLatestUserInfo(get());
                    } catch (InterruptedException e) {
                        //do nothing
                    } catch (ExecutionException e) {
                        RetrofitError retrofitError = Authenticator.retrofitErrorOrNullFromExecutionException(e);
                        if (retrofitError != null) {
                            // UNEXPECTED errors are rethrown on the executor thread; NETWORK and
                            // CONVERSION failures keep the old value.
                            switch (retrofitError.getKind()) {
                                case UNEXPECTED:
                                    throw retrofitError;
                                case HTTP:
                                    // A 401 means the request was refused, so the cached info is
                                    // dropped; other statuses, such as 500, keep it.
                                    if (retrofitError.getResponse().getStatus() == 401) {
                                        cancelOngoingAndClearUserInfo();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (CancellationException e) {
                        //ignoring
                    }
                }
            };

            executor.execute(onGoingTask);
        }
    }

    public UserInfo getOrRequestLatestUserInfo() {
        // Returns the cached value, or returns null while starting a fetch whose result arrives
        // through observers, not through this return.
        UserInfo userInfo = null;

        if (latestUserInfo == null) {
            requestLatestUserInfo();
        } else {
            userInfo = latestUserInfo;
        }

        return userInfo;
    }

    public void cancelOngoingAndClearUserInfo() {
        // Interrupts a running fetch, and its done() then ignores the cancellation. Read once, as
        // that done() may clear the field meanwhile.
        FutureTask task = onGoingTask;
        if (task != null) task.cancel(true);
        setLatestUserInfo(null);
    }

    private void setLatestUserInfo(UserInfo latestUserInfo) {
        this.latestUserInfo = latestUserInfo;

        try {
            // Null deletes the stored entry and anything else overwrites it. Storage failures are
            // ignored, and the in-memory value changes anyway.
            // Without a store, opening it failed in the constructor, and the value lives in memory.
            if (dataStore != null && this.latestUserInfo == null) dataStore.delete(DEFAULT_USER_INFO_STRING);
            else if (dataStore != null) dataStore.set(DEFAULT_USER_INFO_STRING, this.latestUserInfo);
        } catch (IOException e) {
            //do nothing
        }

        // Observers see the field's value at the moment the runnable runs, so two quick changes
        // may both be reported with the later value.
        callbackExecutor.execute(new Runnable() {
            public void run() {
                userInfoObservable.setChanged();
                userInfoObservable.notifyObservers(UserInfoProvider.this.latestUserInfo);
            }
        });
    }

    /**
     * Fixed key: the store holds a single UserInfo entry.
     */
    private static final String DEFAULT_USER_INFO_STRING = "DEFAULT_USER_INFO_STRING";

    private void loadLatestUserInfo() {
        try {
            // A read error is treated like an empty store, and setting null also deletes any
            // stored entry.
            setLatestUserInfo(dataStore == null ? null : dataStore.<UserInfo>get(DEFAULT_USER_INFO_STRING));
        } catch (IOException e) {
            setLatestUserInfo(null);
        }
    }

    public void update(Observable observable, Object data) {
        // Only AuthState values matter; other notifications and other states are ignored.
        if (data instanceof Authenticator.AuthState) {
            switch ((Authenticator.AuthState) data) {
                case LOGGED_OUT:
                    cancelOngoingAndClearUserInfo();
                    break;
                case LOGGED_IN:
                    requestLatestUserInfo();
                    break;
            }
        }
    }

    /**
     * Observers get the new UserInfo, or null after clearing, on the callback executor.
     */
    public void addObserver(Observer observer) {
        userInfoObservable.addObserver(observer);
    }

    public void deleteObserver(Observer observer) {
        userInfoObservable.deleteObserver(observer);
    }

    public void deleteObservers() {
        userInfoObservable.deleteObservers();
    }

}
