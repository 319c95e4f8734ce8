package com.briravo.clarityn.common;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.briravo.clarityn.utils.PreferenceUtils;
import com.briravo.clarityn.utils.StorageUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.fenlafen.android.common.ASAuthentication.Authenticator;
import uk.co.fenlafen.java.common.utils.ObservableHelper;
import uk.co.fenlafen.java.common.utils.ObservablePrivateSubject;

/**
 * Holds historical pollen data and symptom readings + methods for access thereof.
 */
public class HistoricalData implements Serializable, ObservablePrivateSubject<HistoricalData>, SymptomPoster.ResultActions, Observer {
	private static transient HistoricalData instance;
	private TreeSet<Condition> mConditions = new TreeSet<Condition>();
	private TreeSet<Symptom> mSymptoms = new TreeSet<Symptom>();
	private double mLatestTimestamp;
	private transient Context mContext;
	private SymptomPoster mPoster;
	private SymptomPoster.Errors mPostErrors;
	private transient ObservableHelper<HistoricalData> mObservable = new ObservableHelper<HistoricalData>();
	private boolean invalidated;
	private boolean haveBeenLoggedIn = false;
	private boolean haveBeenLoggedOut = false;

	private HistoricalData(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Returns the singleton instance, retrieving latest data from permanent storage if required.
	 */
	public synchronized static HistoricalData getInstance(Context context) {
		if(HistoricalData.instance == null) {
			context = context.getApplicationContext();
			HistoricalData.instance = (HistoricalData)StorageUtils.retrieveObject(context, "latestHistoricalData");
			if(HistoricalData.instance == null) {
				HistoricalData.instance = new HistoricalData(context);
			} else {
				// A deserialized instance has no context because mContext is transient, so it is
				// set here.
				HistoricalData.instance.mContext = context;
			}
			AuthenticatedWebservice.getInstance(context).addObserver(HistoricalData.instance);
		}
		return HistoricalData.instance;
	}
	
	/** Should this data be considered stale? */
	public boolean isInvalidated() {
		return invalidated;
	}
	
	/** Mark this data cache as stale */
	public void invalidate() {
		invalidated = true;
	}

	/**
	 * Field initializers do not run on deserialization, so the transient observable must be
	 * recreated here.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject(); // call for non-transient member retrieval
		if(mObservable == null) {
			mObservable = new ObservableHelper<HistoricalData>();
		}
	}

	/**
	 * Parses JSON historical data & updates conditions and symptoms
	 * @throws ParseException JSON unparseable
	 */
	public void parseJSON(JSONObject o) throws JSONException, ParseException {
		// Parsing works on copies, and the live sets are only swapped in after the loop, so a
		// parse exception leaves them unchanged.
		TreeSet<Condition> new_conditions = (TreeSet<Condition>) mConditions.clone();
		TreeSet<Symptom> new_symptoms = (TreeSet<Symptom>) mSymptoms.clone();

		JSONArray timestamps = o.names();
		JSONArray values = o.toJSONArray(timestamps);
		// org.json returns null for an object with no keys, so an empty response is reported as a
		// ParseException.
		if(values != null) {
			mLatestTimestamp = 0;
			for(int i=0;i<values.length();i++) {
				JSONObject o2 = values.getJSONObject(i);
				double timestamp = Double.parseDouble(timestamps.getString(i));
				mLatestTimestamp = Math.max(timestamp, mLatestTimestamp);
				Condition c = new Condition(o2,timestamp);
				// TreeSet.add keeps an existing element that compares equal, so the old entry is
				// removed first to store the new data.
				new_conditions.remove(c);
				new_conditions.add(c);
				try {
					// The Symptom constructor throws when the entry has no symptom fields. Such
					// entries still contribute a Condition.
					Symptom s = new Symptom(o2,timestamp);
					new_symptoms.remove(s);
					new_symptoms.add(s);
				} catch (Exception e) {
					// Doesnt have symptoms attached
				}
			}
			replaceConditions(new_conditions);
			replaceSymptoms(new_symptoms);
		} else {
			throw new ParseException("No timestamps found in historical data",0);
		}
	}
	/** Adds supplied symptom to this, replacing any equal one; returns true if the symptoms changed */
	public boolean addSingleSymptom(Symptom symptom) {
		TreeSet<Symptom> new_symptoms = (TreeSet<Symptom>) mSymptoms.clone();
		new_symptoms.remove(symptom);
		new_symptoms.add(symptom);
		return replaceSymptoms(new_symptoms);
	}
	
	/**
	 * Has the user's symptoms been posted for today (midnight to 24hr)?
	 * Will include current attempts
	 */
	public boolean hasPostedSymptomsToday() {
		return isPostingSymptom() || hasDefinitelyPostedSymptomsToday();
	}
	/**
	 * Has the user's symptoms been posted for today (midnight to 24hr)? Ignores in-progress ones
	 */
	public boolean hasDefinitelyPostedSymptomsToday() {
		return mSymptoms.contains(Symptom.fakeSymptomFromYesterday(mContext));
	}
	/**
	 * Last symptom posted by user, if ever
	 */
	public Symptom lastSymptom() {
		// floor gives the greatest symptom not after the probe, or null if there is none.
		return mSymptoms.floor(Symptom.fakeSymptomFromYesterday(mContext));
	}
	/**
	 * Starts a new asynchronous post of the supplied symptom. UI thread
	 */
	public void postSymptom(Symptom symptom) {
		synchronized (this) {
			// mPoster stays set until onSuccess or onFailure clears it, which is what
			// isPostingSymptom reports.
			mPoster = new SymptomPoster(symptom, mContext, this);
			mPoster.execute();
		}
		notifyUI();
	}

	/** Has a symptom post currently in-progress */
	public boolean isPostingSymptom() {
		synchronized (this) {
			return mPoster != null;
		}
	}

	/** When the latest historical data point happened */
	public long getPublished() {
		// Timestamps are in seconds. For example, 1400000000.5 s becomes 1400000000500 ms.
		return (long)(1000 * mLatestTimestamp);
	}
	
	@Override
	public void onSuccess() {
		synchronized (this) {
			mPoster = null;
			mPostErrors = null;
		}
	}
	@Override
	public void onFailure(SymptomPoster.Errors e) {
		synchronized (this) {
			mPoster = null;
			mPostErrors = e;
		}
		Toast.makeText(mContext, "Network error. Please try later", Toast.LENGTH_SHORT).show();
		notifyUI(); 
	}

	private boolean replaceConditions(TreeSet<Condition> newList) {
		// Observers are notified only when the contents actually differ. The return value says
		// whether they did.
		boolean ret = !mConditions.equals(newList);
		if(ret) {
			synchronized (mConditions) {
				mConditions = newList;
			}
			notifyUI();
		}
		return ret;
	}

	private boolean replaceSymptoms(TreeSet<Symptom> newList) {
		boolean ret = !mSymptoms.equals(newList);
		if(ret) {
			synchronized (mSymptoms) {
				mSymptoms = newList;
			}
			notifyUI();
		}
		return ret;
	}

	private void notifyUI() {
		Handler handler = new Handler(mContext.getMainLooper());
		Runnable notifyRunnable = new Runnable() {
			@Override
			public void run() {
				mObservable.setChanged();
				mObservable.notifyObservers(HistoricalData.this);
			}
		};
		handler.post(notifyRunnable);

	}

	/**
	 * Retrieve an ArrayList of pollen levels, one per day of the season<br>
	 * null=no data
	 */
	public ArrayList<Float> getConditionsForGraph() {
		ArrayList<Float> data = new ArrayList<Float>();
		Season season = Season.getInstance(mContext);
		for(int i=0;i<season.getDaysInSeason();i++) data.add(null);

		double start = season.getStartTimestamp();
		double finish = season.getEndTimestamp();
		double seasonLength = finish - start;
		
		for(Condition condition : mConditions) {
			double stamp = condition.getTimestamp();

			// This maps a timestamp to its day slot. For example, with a 100-day season, a stamp
			// 2.5 days after the start gives index 2. Slots with no data stay null.
			int index = (int)Math.floor(((stamp - start) * season.getDaysInSeason()) / seasonLength);
			// Days at or beyond the TimeTravel day count are not plotted.
			if (index >= 0 && index < data.size() && index < TimeTravel.getInstance(mContext).getIntFromSeasonStart(mContext)) {
				data.set(index, condition.getPollenLevelAsFloat());
				
			}
		}

		return data;
	}

	/**
	 * Retrieve number of logged symptoms
	 */
	public int getSymptomsCount() {
		return mSymptoms.size();
	}
	
	/**
	 * Retrieve an ArrayList of symptom levels, one per day of the season<br>
	 * null=no data
	 */
	public ArrayList<Float> getSymptomsForGraph() {
		ArrayList<Float> data = new ArrayList<Float>();
		Season season = Season.getInstance(mContext);
		for(int i=0;i<season.getDaysInSeason();i++) data.add(null);

		double start = season.getStartTimestamp();
		double finish = season.getEndTimestamp();
		double seasonLength = finish - start;
		
		for(Symptom symptom : mSymptoms) {
			double stamp = symptom.getTimestamp();

			int index = (int)Math.floor(((stamp - start) * season.getDaysInSeason()) / seasonLength);
			// Symptoms stop one day earlier than conditions.
			if (index >= 0 && index < data.size() && index < TimeTravel.getInstance(mContext).getIntFromSeasonStart(mContext) - 1) {
				// Symptom level is inverted for the graph
				data.set(index, 6f - (symptom.getSymptomLevel()));
			}
		}

		return data;
	}
	
	/** Remove all saved symptom data, invalidate this and request a new forecast and conditions */
	private void clearSymptomDataAndInvalidateAndRequestNewData() {
		replaceSymptoms(new TreeSet<Symptom>());
		this.invalidate();
		// Passing a null activity means no toast is shown and there is no completion callback.
		ForecastSingleton.loadDataAsync(mContext, null, null);
	}

	@Override
	public void addObserver(Observer o) {
		mObservable.addObserver(o);
	}
	@Override
	public void deleteObserver(Observer o) {
		mObservable.deleteObserver(o);
	}
	@Override
	public void deleteObservers() {
		mObservable.deleteObservers();
	}
	
	/** Handles clearing of symptom data on login/logout state change. UI thread */
	@Override
	public void update(Observable observable, Object data) {
		// Data is cleared only on a real transition, a login after a logout or the reverse. The
		// first state seen is only recorded.
		if(data instanceof Authenticator.AuthState) {
			switch((Authenticator.AuthState)data) {
			case LOGGED_IN: {
				haveBeenLoggedIn = true;
				if(haveBeenLoggedOut) {
					haveBeenLoggedOut = false;
					clearSymptomDataAndInvalidateAndRequestNewData();
				}
				break;
			}
			case LOGGED_OUT: {
				haveBeenLoggedOut = true;
				if(haveBeenLoggedIn) {
					haveBeenLoggedIn = false;
					PreferenceUtils.clearLoginPromptShown(mContext);
					clearSymptomDataAndInvalidateAndRequestNewData();
				}
				break;
			}
			default:
				break;
			}
		}
	}
}
