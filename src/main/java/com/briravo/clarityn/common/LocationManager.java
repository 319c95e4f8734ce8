package com.briravo.clarityn.common;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Observer;

import uk.co.fenlafen.java.common.utils.ObservableHelper;
import uk.co.fenlafen.java.common.utils.ObservablePrivateSubject;

/**
 * Singleton providing centralised management of location updates through Google Play services.<br>
 * Observers will be notified when a new location is made available.<br>
 * After a location update is received, requests fall back to the passive update state.<br>
 */
@SuppressWarnings("boxing")
public class LocationManager implements
LocationListener, 
GoogleApiClient.ConnectionCallbacks, 
GoogleApiClient.OnConnectionFailedListener,
ObservablePrivateSubject<Location> {

	// Constants that define the behaviour of the LocationClient
	/** fastest update interval (in ms) */
	private static final int LOCATION_TIME_FASTEST_THRESHOLD = 1000 * 60; // 1 min
	/** update interval (in ms) */
	private static final int LOCATION_TIME_THRESHOLD = 1000 * 60 * 5; // 5 mins
	/** minimum distance (in metres) before passive new location services are requested */
	private static final float LOCATION_DISTANCE_THRESHOLD = 100;
	private static final String TAG = "LocationManager";

	// Constants that define result handling
	/** A request to connect to Location Services */
	public final static int
	CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	private Context mInitialContext;

	/** Store the current location */
	private static volatile Location userLocation;

	/** observable help for registered components to notify of new location data */
	private ObservableHelper<Location> locationObservable;

	/** Singleton instance */
	private static LocationManager sInstance;

	/** Used by application to load location */
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	/** Flag that indicates if Location Services are connected */
	private boolean mLocationServicesConnected = false;

	/** Used by imp to handle location requests */
	private enum UpdateRequestState {ACTIVE,PASSIVE,NONE};
	/**
	 * Starts at NONE, so connecting alone requests no updates.
	 */
	private UpdateRequestState  requestUpdatesState = UpdateRequestState.NONE;

	// Public Location Manager methods

	/**
	 * Make sure this is the only place it is created so only one instance exists.
	 */
	private LocationManager(Context context) {
		super();
		// The application context is kept because the singleton outlives activities.
		this.mInitialContext = context.getApplicationContext();

		// Create the LocationRequest object
		mLocationRequest = LocationRequest.create();
		// Use low power
		mLocationRequest.setInterval(LOCATION_TIME_THRESHOLD);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
		// Set the fastest update interval to 1 minute
		mLocationRequest.setFastestInterval(LOCATION_TIME_FASTEST_THRESHOLD);

		// Create a new Google Api Client.
		mGoogleApiClient = new GoogleApiClient.Builder(mInitialContext)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(LocationServices.API)
		.build();

		// The connection is asynchronous. Until onConnected runs, update state changes are stored
		// but not applied.
		mGoogleApiClient.connect();

		// Create observable helpers
		this.locationObservable = new ObservableHelper<Location>();
	}

	public static synchronized LocationManager getInstance(Context context) {
		if (LocationManager.sInstance == null) {
			LocationManager.sInstance = new LocationManager(context);
		}	
		return LocationManager.sInstance;
	}

	// --- ObservablePrivateSubject interface implementation - start ---
	@Override
	public void deleteObservers() {
		this.locationObservable.deleteObservers();
	}

	@Override
	public void deleteObserver(Observer observer) {
		this.locationObservable.deleteObserver(observer);
	}

	@Override
	public void addObserver(Observer observer) {
		this.locationObservable.addObserver(observer);
	}

	// --- ObservablePrivateSubject interface implementation - end ---

	/**
	 * Change the requested update state, applying it if it differs from the current one.
	 */
	private void setRequestingLocationUpdates( UpdateRequestState requestUpdatesState  ) {

		// A state equal to the current one is ignored, so repeated loadLocation calls do not
		// restart updates.
		if (this.requestUpdatesState != requestUpdatesState) {
			this.requestUpdatesState = requestUpdatesState;
			setCurrentUpdateState();
		}

	}

	/** 
	 * Apply the current update state to the location request.
	 */
	private void setCurrentUpdateState() {
		// Changes made while disconnected are only recorded. onConnected applies them later.
		if (this.servicesConnected() && mLocationServicesConnected ) {

			// We have to stop updates before modifying the location request
			stopPeriodicUpdates();

			switch(this.requestUpdatesState)
			{
			case ACTIVE:
				mLocationRequest.setPriority( LocationRequest.PRIORITY_LOW_POWER);
				break;
			case PASSIVE:
				mLocationRequest.setPriority( LocationRequest.PRIORITY_NO_POWER);
				break;
			case NONE:
			default:
				return; // Do nothing here
			}

			startPeriodicUpdates();

			// Pretend we have got a location update incase we are stuck on 
			// none updating.
			this.onLocationChangedOrNull( 
					LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) );

		}

	}

	/**
	 * Get the last known location. If this method returns null call {@link #loadLocation(boolean)}
	 * to start loading the location data and register to be notified of the location being loaded.
	 */
	public Location getLastLocationOrNull() {
		return LocationManager.userLocation;
	}

	/** if called with a new non-null location, stores it and notifies observers. UI-thread */
	private void onLocationChangedOrNull(Location location) {
		// This compares references, so an equal but distinct Location object still notifies
		// observers.
		if(location != null && location != LocationManager.userLocation) {
			LocationManager.userLocation = location;
			// Notify observers of change
			this.locationObservable.setChanged();
			this.locationObservable.notifyObservers(location);
		}
	}

	/**
	 * Request to load the location of the user, actively or passively. The user is notified through
	 * Observable.notifyObservers. Observers should register Handler to ensure the implementation
	 * is executed on the UI thread.   
	 */
	public void loadLocation(boolean flagHighAccuracy) {
		if(flagHighAccuracy) {
			setRequestingLocationUpdates(UpdateRequestState.ACTIVE);
		} else {
			setRequestingLocationUpdates(UpdateRequestState.PASSIVE);
		}
	}

	/**
	 * Stop requesting location updates.
	 */
	public void stopLocationUpdates() {
		setRequestingLocationUpdates(UpdateRequestState.NONE);
	}

	// --- LocationListener implementation - start ---
	/** UI thread */
	@Override
	public void onLocationChanged(Location location) {
		this.onLocationChangedOrNull(location);
		// After any fix, requests drop to PASSIVE (PRIORITY_NO_POWER) until loadLocation asks
		// again.
		setRequestingLocationUpdates(UpdateRequestState.PASSIVE);
	}
	// --- LocationListener implementation - end ---

	// --- Location Service Tests - Start ---
	/** Check if Google Play services is available */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.
				isGooglePlayServicesAvailable(this.mInitialContext);
		// If Google Play services is available
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			return false;
		}
	}
	// --- Location Service Tests - End ---

	// --- ConnectionCallbacks implementation - start ---
	/** UI-Thread that the instance is created on */
	@Override
	public void onConnected(Bundle bundle) {
		mLocationServicesConnected = true;
		setCurrentUpdateState();
	}

	/** UI-Thread */    
	@Override
	public void onConnectionSuspended(int cause) {
		// While suspended, setCurrentUpdateState does nothing until onConnected runs again.
		this.mLocationServicesConnected = false;
	}
	// --- ConnectionCallbacks implementation - end ---


	// --- OnConnectionFailedListener implementation - start ---
	/**
	 * Called by Location Services if the connection attempt fails. Ignored.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}
	// --- OnConnectionFailedListener implementation - end --- 

	// --- Set the update frequencies. Used to turn on or off periodic active updates --
	/**
	 * Start location updates
	 */
	private void startPeriodicUpdates() {
		LocationServices.FusedLocationApi.requestLocationUpdates(this.mGoogleApiClient, mLocationRequest, this);
	}

	/**
	 * Stop location updates.
	 */
	private void stopPeriodicUpdates() {
		LocationServices.FusedLocationApi.removeLocationUpdates( mGoogleApiClient, this);
	}

}
