/*
 * Shows one store passed in the launching intent: its name, up to four lines of its address and a
 * map centred on its coordinates. The address is split on ", " and spread over fixed text views,
 * and the map fragment positions its camera once loaded.
 */
package com.briravo.clarityn.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.briravo.clarityn.R;
import com.briravo.clarityn.model.Store;

public class StoreDetailActivity extends ClaritynActivity {

    public final static String STORE_EXTRA = "store_extra";

	private static final String TAG = "StoreDetailActivity";

	private Store mStore;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The intent must carry a Store under STORE_EXTRA; otherwise mStore is null and the next
        // lines throw.
        mStore = (Store)intent.getSerializableExtra(STORE_EXTRA);

		setContentView(R.layout.store_detail);
		
		TextView storeName = (TextView)findViewById(R.id.store_name);
		storeName.setText(mStore.getName());
		
		// Splits on comma plus space only. Example: "1 Main St, Town, County, Z1, Country" gives 5
		// parts; the loop fills the four lines with the first four and drops "Country".
		String[] addressParts = mStore.getAddress().split(", ");
		int[] addressLineIds = { R.id.store_address_line1, R.id.store_address_line2, R.id.store_address_line3, R.id.store_address_line4 };
		for (int i=0; i<addressParts.length && i < 4; i++)
		{
			TextView tv = (TextView)findViewById(addressLineIds[i]);
			tv.setText(addressParts[i]);
		}
		
		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.store_map);
		
		// The map loads asynchronously; the callback reads mStore later and moves the camera at
		// zoom level 15 without animation.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap googleMap) {
				CameraUpdate up = CameraUpdateFactory.newLatLngZoom(
					new LatLng(
						mStore.getLatitude(),
						mStore.getLongitude()
					),
					15.0f);
				googleMap.moveCamera(up);
			}
		});
		

        ActionBar ab = getSupportActionBar();
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        ab.setElevation(0);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        setActionBarTitle("Store");        			
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}	


	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	
	@Override
	public void onBackPressed() {
		// Back and up both just finish, returning to whatever launched this screen.
		finish();
	}

}
