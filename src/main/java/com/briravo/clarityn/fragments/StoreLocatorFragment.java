/*
 * Map that shows stores near the camera target. On resume the map is obtained asynchronously, then
 * the last known location is polled every 500 ms until one centers the camera, which starts the
 * first store load. Loads query a local database on a background thread and finish on the UI
 * thread, where markers are reconciled with the result and another load starts if the camera moved
 * meanwhile. The loading flag and the latitude/longitude of the last load are shared between
 * camera callbacks, the worker and the completion. Tapping a marker's info window opens the detail
 * screen of the store at that position.
 */
package com.briravo.clarityn.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.SQLException;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.briravo.clarityn.R;
import com.briravo.clarityn.activities.StoreDetailActivity;
import com.briravo.clarityn.common.LocationManager;
import com.briravo.clarityn.model.Store;
import com.briravo.clarityn.utils.DatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreLocatorFragment extends SupportMapFragment {
	private static final String TAG = "StoreLocator";
	
	/**
	 * Null until getMapAsync delivers the map.
	 */
	private GoogleMap map;
	/**
	 * Set once a last known location has centered the camera; ends the polling in
	 * tryLoadingLocation.
	 */
	private boolean loadedLocation;
    private DatabaseHelper myDbHelper;
    /**
     * True from the start of a load until its completion runs; keeps a second load from starting.
     */
    private boolean loading;
    /**
     * Camera target at the start of the latest load, compared with the current target to decide
     * whether to load again.
     */
    private double latitude, longitude;
    /**
     * Written by the background thread, read on the UI thread by completeLoadStores and the info
     * window listener.
     */
    private List<Store> stores;
    private List<Marker> markers = new ArrayList<Marker>();
	/**
	 * Position each marker was created at, used by setupStores to match existing markers to
	 * stores.
	 */
	private HashMap<Marker, LatLng> markerLatLngHashMap = new HashMap<Marker, LatLng>();


    @Override
    public void onResume() {
    	super.onResume();
	    setupMapIfNeeded();
    }

    private void setupMapIfNeeded() {
	    // The map already exists from an earlier resume; location display is turned back on
	    // because onPause turned it off.
	    if (map != null) {
	    	map.setMyLocationEnabled(true);
	    } else {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    map.setMyLocationEnabled(true);
                    loadedLocation = false;
                    tryLoadingLocation(); // Try loading location, defer till later if not available yet
                    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            LatLng pos = marker.getPosition();
                            Store s = null;
                            // Store coordinates are compared with the marker position within 1e-6
                            // degrees; the first match opens its detail screen and no match does
                            // nothing.
                            double epsilon = 0.000001;
                            for(Store store : stores) {
                                if(Math.abs(store.getLatitude()-pos.latitude)<=epsilon
                                        && Math.abs(store.getLongitude()-pos.longitude)<=epsilon)
                                {
                                    s = store;
                                    break;
                                }
                            }
                            if(s != null) {
                                Intent intent = new Intent(getActivity(), StoreDetailActivity.class);
                                intent.putExtra(StoreDetailActivity.STORE_EXTRA, s);
                                startActivity(intent);
                            }
                        }
                    });
                    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            // Runs for every camera move, including those made by showLocation.
                            onUserInteraction();
                        }
                    });
                }
            });
	    }
    }

    private void onUserInteraction() {
    	CameraPosition pos = map.getCameraPosition();
    	// A load starts only if the target moved since the last load and none is running; a
    	// running one is followed up by completeLoadStores.
    	if( pos.target.latitude!=latitude || pos.target.longitude!=longitude )
    		if( !loading ) {
    			loading = true;
    			loadStores();
    		}
	}
    
    private void tryLoadingLocation() {
    	Activity a = getActivity();
    	// Returns when detached, which also ends the polling.
    	if( a==null )
    		return;
    	Location location = LocationManager.getInstance(a).getLastLocationOrNull();
    	if( location != null && !loadedLocation ) {
	   		loadedLocation = true;
	   		showLocation(location, false);
	   		loading = true;
	   		loadStores();
    	} 
    	// Without a location yet, retries after 500 ms on a Handler bound to the calling thread's
    	// Looper.
    	if( !loadedLocation ) {
			final StoreLocatorFragment fragment = this; 
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
	   			@Override
	   			public void run() {
	   				fragment.tryLoadingLocation();
	   			}
	   		}, 500);
    	}
    }
    
    @Override
    public void onPause() {
    	System.out.println("Pause map");
		stopMyLocation();
    	// The helper is closed and cleared here, so the next background load opens it again. A
    	// load still running keeps it open, and the next pause closes it.
    	if( myDbHelper!=null && !loading ) {
    		myDbHelper.close();
        	myDbHelper = null;
    	}
    	super.onPause();
    }
    
    private void stopMyLocation() {
    	if( map!=null )
		   	map.setMyLocationEnabled(false);
    }

    private void loadStores() {
    	// The target is recorded before the thread starts, so the background query uses it and
    	// completeLoadStores can tell whether the camera moved since.
    	CameraPosition pos = map.getCameraPosition();
    	latitude = pos.target.latitude;
    	longitude = pos.target.longitude;
        new Thread(new Runnable() {

			@Override
			public void run() {
				loadStoresInBackground();
			}
        }).start();
    }
    
    private void loadStoresInBackground() {
        Activity a = getActivity();
    	if( a==null )
    		return;
 
        // The helper is created and opened lazily on the background thread; an IOException while
        // creating the database becomes an Error.
        if( myDbHelper==null ) {
	        myDbHelper = new DatabaseHelper(getActivity());
	        try {
	        	myDbHelper.createDataBase();
	 		} catch (IOException ioe) {

	 			throw new Error("Unable to create database");

	 		}
	 
	 		try {
	 			myDbHelper.openDataBase();
	 		}catch(SQLException sqle){
	 			throw sqle;
	 		}
        }
    	try {
			// On failure the trace is printed and stores keeps its previous list.
			stores = myDbHelper.getStores(latitude, longitude, 20);
		} catch( Exception e ) {
			e.printStackTrace();
		}
    	// Completion runs on the UI thread, where markers can be changed.
    	a.runOnUiThread(completeLoadStores);
    }

    private Runnable completeLoadStores = new Runnable() {
        @Override
        public void run() {
        	loading  = false;
        	// An empty or missing result leaves the existing markers in place.
        	if( stores!=null && stores.size()>0 )
        		setupStores(stores);
        	CameraPosition pos = map.getCameraPosition();
        	// E.g. a load started at A while the user panned to B is followed by one at B.
        	if( pos.target.latitude!=latitude || pos.target.longitude!=longitude ) {
        		loading = true;
        		loadStores();
        	}
        }        
    };
    
    private void setupStores(List<Store> stores) {
        // Markers are reconciled by exact LatLng equality: old markers at P and Q with stores at Q
        // and R keep Q, add R and remove P.
        List<Marker> oldMarkers = new ArrayList<Marker>();
        oldMarkers.addAll(markers);
        markers.clear();
        for( Store store : stores ) {
            LatLng pos = new LatLng(store.getLatitude(), store.getLongitude());
            boolean found = false;
            for( Marker marker : oldMarkers) {
            	LatLng markerPos = markerLatLngHashMap.get(marker);
            	if( markerPos.equals(pos)) {
            		markers.add(marker);
            		// Removing inside the loop is followed at once by break, so iteration never
            		// continues over the changed list.
            		oldMarkers.remove(marker);
            		found = true;
            		break;
            	}
            }
        	if( found )
        		continue;
            	
            BitmapDescriptor bmd = BitmapDescriptorFactory.fromResource(R.drawable.marker);
        	MarkerOptions options = new MarkerOptions()
	    		.icon(bmd)
        		.position(pos)
        		.title(store.getName())
        		.snippet(store.getAddress());
        	Marker marker = map.addMarker(options);
    		markers.add(marker);
    		markerLatLngHashMap.put(marker, pos);
        }
        // Markers not reused are taken off the map and out of the position map.
        for( Marker marker : oldMarkers) {
        	markerLatLngHashMap.remove(marker);
    		marker.remove();
    	}
    }
    
    /**
     * @return if is location displayed
     */
    protected boolean isLocationDisplayed() {
        return true;
    }

    /**
     * @return if a route is displayed
     */
    protected boolean isRouteDisplayed() {
            return false;
    }
	
	public void showLocation(double lat, double lon, double latSpan,
			double lonSpan, boolean animated) {
    	LatLng target = new LatLng(lat, lon);
    	final CameraUpdate update;
    	// Positive spans give bounds centred on the target with 50 px padding, e.g. latitude 10
    	// with latSpan 2 covers 9 to 11; otherwise zoom 14 at the target.
    	if( latSpan>0 && lonSpan>0 ) {
    	    LatLng ne = new LatLng(target.latitude+0.5*latSpan, target.longitude+0.5*lonSpan);
    	    LatLng sw = new LatLng(target.latitude-0.5*latSpan, target.longitude-0.5*lonSpan);
            LatLngBounds bounds = new LatLngBounds(sw, ne);
    		update = CameraUpdateFactory.newLatLngBounds(bounds, 50);
    	} else {
    		update = CameraUpdateFactory.newLatLngZoom(target, 14);
    	}
		if( animated )
			map.animateCamera(update);
		else
			map.moveCamera(update);
    }
	
	public void showLocation(Location location, boolean animated) {
		// Spans of -1 always select the fixed zoom-14 branch.
		showLocation(location.getLatitude(),  location.getLongitude(), -1,-1, animated);
	}
    
}
