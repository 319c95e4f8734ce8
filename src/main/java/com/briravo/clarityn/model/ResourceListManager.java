package com.briravo.clarityn.model;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Observer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.fenlafen.java.common.utils.ObservableHelper;
import uk.co.fenlafen.java.common.utils.ObservablePrivateSubject;

/**
 * Abstract base class that manages a list of fetchable resources. It enforces that only a
 * single resource fetch transaction happens at a time; requests made while a fetch is in
 * progress are ignored.
 *
 * @param <T> Resource to fetch.
 */
public abstract class ResourceListManager<T> implements
                                       ObservablePrivateSubject<ResourceListManager.State>,
                                       Callback<List<T>> {

    public static enum State {
        IDLE,
        FETCHING,
    }

    private List<T> lastResources = null;
    private RetrofitError lastError = null;
    private State state = State.IDLE;
    private ObservableHelper<T> stateObservable;

    protected ResourceListManager() {
        stateObservable = new ObservableHelper<>();
    }

    public void fetchResources() {
        // Must run on the main thread; re-post there otherwise.
        if ( Looper.getMainLooper().getThread() != Thread.currentThread() ) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    fetchResources();
                }
            };
            mainHandler.post(myRunnable);
            return;
        }

        synchronized (this) {
            // Nothing to do if currently fetching resources.
            if (state == State.FETCHING) {
                return;
            }

            // FETCHING comes first, so a subclass may call failure or success at once.
            moveToState(State.FETCHING);

            // The abstract method provided by subclasses.
            requestListAsynchronously();
        }
    }

    /**
     * @return The resource list from the last completed fetch, or null if that fetch failed
     * or none has completed.
     */
    public List<T> getResourcesOrNull() {
        synchronized (this) {
            return lastResources;
        }
    }

    /**
     * @return The error of the last completed fetch, or null if that fetch succeeded or
     * none has completed.
     */
    public RetrofitError getErrorOrNull() {
        synchronized (this) {
            return lastError;
        }
    }

    @Override
    public void success(List<T> t, Response response) {
        synchronized (this) {
            // A response is only accepted while FETCHING. After it, exactly one of lastResources
            // and lastError is non-null.
            if (state != State.FETCHING)
                throw new IllegalStateException("Resources Manager got fetch response when not fetching!");
            lastResources = t;
            lastError = null;
            moveToState(State.IDLE);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        synchronized (this) {
            if (state != State.FETCHING)
                throw new IllegalStateException("Resources Manager got fetch response when not fetching!");
            // A failure clears the previous list, so getResourcesOrNull reflects only the latest
            // completed fetch.
            lastResources = null;
            lastError = error;
            moveToState(State.IDLE);
        }
    }

    public State getState() {
        synchronized (this) {
            return state;
        }
    }

    /**
     * Callers hold the lock. Observers are notified inside it, on the thread that changed the
     * state, with the new State as the argument.
     */
    private void moveToState(State state) {
        this.state = state;
        stateObservable.setChanged();
        stateObservable.notifyObservers(state);
    }

    // Observable boilerplate below.

    @Override
    public void addObserver(Observer o) { stateObservable.addObserver(o); }

    @Override
    public void deleteObserver(Observer o) {
        stateObservable.deleteObserver(o);
    }

    @Override
    public void deleteObservers() {
        stateObservable.deleteObservers();
    }

    /**
     * This method is expected to kick off a request to fetch the resource list (in an asynchronous
     * fashion). The implementation should keep the class itself as the callback.
     *
     * For example:
     *         WebService.getInstance().getShares(this);
     * If the service be unavailable, the implementation should call
     *         this.failure(<related client error>)
     */
    protected abstract void requestListAsynchronously();
}
