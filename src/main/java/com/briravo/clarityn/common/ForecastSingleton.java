/*
 * Keeps the latest combined forecast and historical data in static fields, loads them from storage
 * when the instance is first created, and refreshes them from the web service on background
 * threads. loadDataAsync sets the state to Updating and notifies observers. It then decides
 * separately whether each data set needs fetching and starts up to two fetch threads. A third
 * thread joins them before calling handleFetchCompletion. Completion hides the toast and runs the
 * caller's handler, then sets the state to Updated and posts the observer notice and widget
 * refresh to the main looper. getInstance must run first, since completion reads static_instance
 * directly.
 */
package com.briravo.clarityn.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.briravo.clarityn.model.PollenRegions;
import com.briravo.clarityn.utils.StorageUtils;
import com.briravo.clarityn.utils.UserInterfaceUtils;
import com.briravo.clarityn.widgets.HomeScreenWidgetProvider;

import java.util.Observer;

import uk.co.fenlafen.java.common.utils.ObservableHelper;
import uk.co.fenlafen.java.common.utils.ObservablePrivateSubject;

/**
 * Class to manage fetching and storing of forecast and historical data
 */
public class ForecastSingleton implements ObservablePrivateSubject<ForecastSingleton.ForecastUpdateState> {
	private static final String TAG ="ForecastSingleton";
	/**
	 * Latest fetched forecast data, for display in the UI.
	 */
	public volatile static CombinedForecast latestForecast;
	/**
	 * Latest fetched historical data, for display on the UI.
	 */
	public volatile static HistoricalData latestHistoricalData;
	
	/**
	 * Created lazily under getInstance's lock; getUpdateState and handleFetchCompletion read it
	 * without that lock.
	 */
	private static volatile ForecastSingleton static_instance;
	
	/**
	 * Only read and written inside runnables run on an activity's UI thread.
	 */
	private static Toast toast;
	/**
	 * Message that may be displayed if pollen data is temporarily unavailable.
	 */
	public volatile static String unavailableMessage, unavailableTitle;
	
	/** Types of update states for UI tracking */
	public enum ForecastUpdateState {Updating, Updated};
	/**
	 * Null until the first loadDataAsync call; getUpdateState reports Updating while no instance
	 * exists.
	 */
	private volatile ForecastUpdateState updateState;
	private ObservableHelper<ForecastUpdateState> forecastObservable;
	
	private ForecastSingleton(Context context) {
		// Null when nothing has been stored yet, which makes loadDataAsync fetch a forecast.
		latestForecast = (CombinedForecast)StorageUtils.retrieveObject(context, "latestCombinedForecast");
		latestHistoricalData = HistoricalData.getInstance(context);
		forecastObservable = new ObservableHelper<ForecastUpdateState>();
		//force initialisation of the location singleton here
		LocationManager.getInstance(context);
	}
	
	/** Singleton getter, must be called first from UI thread */
	public synchronized static ForecastSingleton getInstance(Context context) {
		if(static_instance == null) {
			// Passing the application context keeps the long-lived instance from referencing the
			// caller's activity.
			static_instance = new ForecastSingleton(context.getApplicationContext());
		}
		return static_instance;
	}

	/** Is the singleton currently fetching data, call getInstance first */
	public static ForecastUpdateState getUpdateState() {
		return static_instance != null ? static_instance.updateState : ForecastUpdateState.Updating;
	} 
	
	@Override
	public void deleteObservers() {
		forecastObservable.deleteObservers();
	}
	@Override
	public void deleteObserver(Observer observer) {
		forecastObservable.deleteObserver(observer);
	}
	@Override
	public void addObserver(Observer observer) {
		forecastObservable.addObserver(observer);
	}
	
	private static void showToastOnUiThread(final Activity activity, final String text, final float verticalMargin) {
	    activity.runOnUiThread(new Runnable() {
	        @Override
            public void run() {
	        	// Cancelling first keeps at most one toast visible; a null text only hides it,
	        	// which is how handleFetchCompletion clears it.
	        	if(toast != null) {
	                toast.cancel();
	                toast = null;
	            }
	            if(text != null) {
	            	toast = UserInterfaceUtils.showToastMessage(activity, text, verticalMargin);
	            }
	        }
	    });
	}
	
	/**
	 * Request the fetch of new data
	 * @param activityForUiThread activity whose ui thread shows the toast and runs the completion handler, may be null
	 * @param completionHandler run when fetch of forecast & historical data complete
	 */
	public static void loadDataAsync(final Context context, final Activity activityForUiThread, final Runnable completionHandler) {

		ForecastSingleton instance = ForecastSingleton.getInstance(context);
		
		// Observers hear Updating synchronously on the calling thread, before any fetch starts.
		instance.updateState = ForecastUpdateState.Updating;
		instance.forecastObservable.setChanged();
		instance.forecastObservable.notifyObservers(instance.updateState);

		final String userId = UserInterfaceUtils.getUserId(context);
		
		long now = System.currentTimeMillis();
		
		boolean needForecast = true;
		// A forecast is fetched when none is cached, or when the cached one reports itself
		// invalidated after checkValid.
		if(latestForecast != null) {
			latestForecast.checkValid();
			if(!latestForecast.isInvalidated()) {
				needForecast = false;
			}
		}
		Thread t1 = null;
		boolean hasThread = false;
		if(needForecast) {
			t1 = new Thread(new Runnable() {			
				@Override
				public void run() {
					loadForecastSync(context, userId);
				}
			});
			t1.start();
			hasThread = true;
		}
		// Final copies let the joining runnable capture the threads, either of which may be null.
		final Thread ft1 = t1;
		
		boolean needHistoricalData = true;
		if(latestHistoricalData != null && !latestHistoricalData.isInvalidated()) {
			// getPublished is in milliseconds and abs handles future timestamps: 2 hours old gives
			// 7,200,000, which keeps the cache. 13 hours old gives 46,800,000, above the
			// 43,200,000 limit, so the data is refetched.
			long forecastAge = Math.abs(now - latestHistoricalData.getPublished());
			if(forecastAge < 20 || forecastAge > (1000 * 60 * 60 * 12)) {
				needHistoricalData = true;
			} else {
				needHistoricalData = false;
			}
		}
		Thread t2 = null;
		// An active TimeTravel forces a historical fetch whatever the cache age.
		if(needHistoricalData || TimeTravel.getInstance(context).active()) {
			t2 = new Thread(new Runnable() {			
				@Override
				public void run() {
					PollenRegions pr = PollenRegions.getInstance(context);
					// The region is null when no location is known yet.
					String defaultRegion = pr.getRegionForLocationOrNull(LocationManager.getInstance(context).getLastLocationOrNull());
					loadHistoricalDataSync(context, userId, defaultRegion);
				}
			});
			t2.start();
			hasThread = true;
		}
		final Thread ft2 = t2;
		
		if(hasThread && activityForUiThread != null) {
			showToastOnUiThread(activityForUiThread, "Accessing Pollen Data", 0.35f);
		}
		
		if(hasThread) {
			new Thread(new Runnable() {			
				@Override
				public void run() {
					// An interrupt restarts the loop and re-joins. Joining an already finished
					// thread returns at once, so completion runs once, after both fetches end.
					while(true) {
						try {
							if(ft1 != null) {
								ft1.join();
							}
							if(ft2 != null) {
								ft2.join();
							}
						} catch (InterruptedException e) {
							continue;
						}
						handleFetchCompletion(context, activityForUiThread, completionHandler);
						break;
					}
					
				}
			}).start();
		} else {
			// Nothing to fetch, so completion runs synchronously on the caller's thread.
			handleFetchCompletion(context, activityForUiThread, completionHandler);
		}
	}
	
	private void notifyUI(final Context context) {
		// Posting to the main looper lets observers and the widget be updated from any thread.
		Handler handler = new Handler(context.getMainLooper());
		Runnable notifyRunnable = new Runnable() {
			@Override
            public void run() {
	            forecastObservable.setChanged();
				forecastObservable.notifyObservers(updateState);
				HomeScreenWidgetProvider.updateNow(context);
            }
		};
		handler.post(notifyRunnable);
		
	}
	
	private static void handleFetchCompletion(Context context, Activity activityForUiThread, Runnable completionHandler) {
	
		if(activityForUiThread != null) {
			showToastOnUiThread(activityForUiThread, null, 0.0f);
			if(completionHandler != null) {
				activityForUiThread.runOnUiThread(completionHandler);
			}
		} else if(completionHandler != null) {
			// Without an activity the handler runs on the current thread, which is either the
			// joining thread or the caller.
			completionHandler.run();
		}
		
		// Set the state as updated
		static_instance.updateState = ForecastUpdateState.Updated;
		static_instance.notifyUI(context);
		return;
	}
	
	private static void loadHistoricalDataSync(Context context, String userId, String defaultRegion) {
		HistoricalData h = WebService.getInstance().getHistoricalData(context, userId,defaultRegion);
		// A null result keeps the previous data and any unavailable message.
		if(h != null ) {
			latestHistoricalData = h;
			unavailableTitle = null;
			unavailableMessage = null;
			// Stored under the key HistoricalData.getInstance reads at start-up.
			StorageUtils.storeObject(context, h, "latestHistoricalData");
		} // null on error
	}
	private static void loadForecastSync(Context context, String userid) {
		CombinedForecast f = WebService.getInstance().getCombinedForecast(context);
		// Stored under the key the constructor reads back.
		if(f != null) {
            latestForecast = f;
            StorageUtils.storeObject(context, f, "latestCombinedForecast");
		} // null on error
	
	}

}
