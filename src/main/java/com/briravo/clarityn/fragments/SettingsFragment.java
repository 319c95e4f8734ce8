/*
 * Settings screen for one pollen alert stored in preferences, shown as a list of four rows, one
 * per Setting constant: threshold level, region, notify time and pollen types. Tapping a row opens
 * a level dialog, a region selection activity, a limited time dialog or a type dialog. Each
 * callback writes the choice into the shared alert, saves it with saveAlert, then calls
 * notifyDataSetChanged so getView redraws every row from the alert. The activity's menu switch
 * toggles alert.enabled, which greys out and disables all rows. Row positions in both getView and
 * the click handler follow the enum's declaration order.
 */
package com.briravo.clarityn.fragments;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briravo.clarityn.ClaritynApplication;
import com.briravo.clarityn.R;
import com.briravo.clarityn.activities.ClaritynActivity;
import com.briravo.clarityn.activities.SelectRegionActivity;
import com.briravo.clarityn.common.LocationManager;
import com.briravo.clarityn.common.PollenLevel;
import com.briravo.clarityn.common.PollenType;
import com.briravo.clarityn.dialogs.LevelPickerDialog;
import com.briravo.clarityn.dialogs.TypePickerDialog;
import com.briravo.clarityn.model.PollenAlert;
import com.briravo.clarityn.model.PollenRegions;
import com.briravo.clarityn.widgets.TextViewPlus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class SettingsFragment extends Fragment 
	implements LevelPickerDialog.LevelPickerDialogListener,
				TypePickerDialog.OnDoneListener,
				TimePickerDialog.OnTimeSetListener {

	@SuppressWarnings("unused")
	private static final String TAG = "SettingsFragment";
	
	/**
	 * Passed to startActivityForResult for region selection and matched again in onActivityResult.
	 */
	private static final int GET_LOCATION_REQUEST_CODE = 124;
	/**
	 * Loaded by reloadAlert, read by the adapter and changed in place by the dialog callbacks,
	 * each of which then saves it.
	 */
	private PollenAlert alert;
	private boolean settingView;
	private Setting[] settings;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Whether the time dialog's minute is an index 0..3, as set by LimitedTimePicker; false when
	 * its spinners could not be limited and the minute is a real one.
	 */
	private boolean mMinuteIsIndex = true;
	
	/**
	 * Time dialog that limits the hour to 5..10 and the minute to quarter hours. Its minute value
	 * is an index 0..3 into 00/15/30/45, not a real minute, both in the constructor and in
	 * onTimeSet, unless its spinners cannot be limited (see mMinuteIsIndex).
	 */
	private class LimitedTimePicker extends TimePickerDialog {
		/**
		 * Found through the platform's internal resource id in onCreate; stays null if that lookup
		 * fails.
		 */
		TimePicker mTimePicker;
		
        public LimitedTimePicker(
            Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView)
        {
			super(context, callBack, hourOfDay, minute, is24HourView);
        }
        
        /**
         * Empty, so spinner changes while the dialog is open trigger none of the superclass's
         * handling.
         */
        @Override
        public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        }
        
        /**
         * Empty and without a super call, so stopping the dialog runs none of the superclass's
         * stop handling.
         */
        @Override
        protected void onStop() {        	
        }
        
        /**
         * Hour range applied to the hour spinner; INTERVAL is the minute step, so 60 / 15 gives
         * four minute choices.
         */
        public static final int TIME_MIN_HOUR = 5;
        public static final int TIME_MAX_HOUR = 10;
        public static final int INTERVAL = 15;
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reset on each creation; the catch below clears it again if the spinners cannot be
            // limited.
            mMinuteIsIndex = true;
 
            try
			{
				// Spinner ids come from the platform's internal R class by reflection; a missing
				// field, failed cast or null view ends in the catch below.
				Class<?> rClass = Class.forName("com.android.internal.R$id");
				mTimePicker     = (TimePicker) findViewById(rClass.getField("timePicker").getInt(null));

	            Field idField = rClass.getField("hour");
	           	NumberPicker  mHourSpinner = (NumberPicker) mTimePicker.findViewById(idField.getInt(null));
	            int minute = mTimePicker.getCurrentMinute();
	            int hour = mTimePicker.getCurrentHour();
	           	// The minute passed in should be an index, so anything at or above 15 cannot be
	           	// one and falls back to index 0; e.g. 2 stays 2, 30 becomes 0.
	           	if( minute>=INTERVAL )
	            	minute = 0;
				// NumberPicker's public range setters exist from Honeycomb on; older platforms'
				// internal picker is reached through its setRange method by reflection.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            	{
                    mHourSpinner.setMinValue(TIME_MIN_HOUR);
                    mHourSpinner.setMaxValue(TIME_MAX_HOUR);
                    mHourSpinner.setWrapSelectorWheel(false);
	           	}
				else
				{
					Method setRange = mHourSpinner.getClass().getMethod("setRange", int.class, int.class);
					setRange.invoke(mHourSpinner, TIME_MIN_HOUR, TIME_MAX_HOUR);
		        	// Reapplies the hour read before the range change on this path.
		        	mTimePicker.setCurrentHour(hour);
				}
	            
	            idField = rClass.getField("minute");
	           	NumberPicker  mMinuteSpinner = (NumberPicker) mTimePicker.findViewById(idField.getInt(null));
	            List<String> displayedValues = new ArrayList<String>();

	           	// Builds the four labels "00", "15", "30", "45"; the spinner value is a label's
	           	// index, so maxMinute is 3.
	           	for( int i= 0; i<60; i+=INTERVAL )
	               	displayedValues.add(String.format("%02d", i));
			    String[] displayArray = displayedValues.toArray(new String[0]);

            	int minMinute = 0;
            	int maxMinute = displayArray.length-1;
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            	{
                    mMinuteSpinner.setMinValue(minMinute);
                    mMinuteSpinner.setMaxValue(maxMinute);
                    mMinuteSpinner.setDisplayedValues(displayArray);
            	}
				else
				{
					Method setRange = mMinuteSpinner.getClass().getMethod("setRange", int.class, int.class, String[].class);
					setRange.invoke(mMinuteSpinner, minMinute, maxMinute, displayArray);
		        	mTimePicker.setCurrentMinute(minute);
				}
    		}
			catch (Exception e)
			{
				e.printStackTrace();
				// The minute spinner keeps real minutes 0..59: the quarter index the dialog was
				// given becomes its real minute, and onTimeSet takes the minute as it is.
				mMinuteIsIndex = false;
				if (mTimePicker != null) mTimePicker.setCurrentMinute(mTimePicker.getCurrentMinute() * INTERVAL);
			}
        }
    }
	
	
	/**
	 * Declaration order is both the list order and the position numbers used in getView and
	 * onItemClick, so reordering constants changes which row gets which handling.
	 */
	public enum Setting {
		Level("If level is at least", R.layout.setting_level),
		Near("Near", R.layout.setting_near),
		Notify("Notify me at", R.layout.setting_notify),		
		Pollen("For pollen types",R.layout.setting_pollen_types);
		
		public final String localized_string;
        public final int layout_res_id;
        /**
         * Pairs the row title with the layout inflated for that row.
         */
        Setting(String loc_name, int resid) {
        	localized_string = loc_name;
        	layout_res_id = resid;
        }
	}
	
	/**
	 * When fromPrefs yields null, create true puts a new default alert in its place; every call
	 * here passes true.
	 */
	private void reloadAlert(boolean create) {
		alert = PollenAlert.fromPrefs(getActivity());
		if( alert==null && create )
			alert = new PollenAlert();
	}		

	private void saveAlert() {
		alert.saveToPrefs(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.settings, container, false);
		final SettingsFragment fragment = this;
		
		// Loaded before the adapter is built, because getView reads it.
		reloadAlert(true);
		
		final Context context = this.getActivity();
		
		settings = Setting.values();
		String[] titles = new String[settings.length];
		for(int i=0; i<settings.length; i++) {
			titles[i] = settings[i].localized_string;
		}
        // checked_list_item only feeds the constructor; getView never calls super and inflates
        // each Setting's own layout instead.
        mAdapter = new ArrayAdapter<String>(context, R.layout.checked_list_item, titles) { 

        	@Override
            public boolean isEnabled(int position) { 
        		// Rows are clickable only while the alert is enabled; a null alert counts as
        		// enabled.
        		return alert==null||alert.enabled;
        	}
        	
	   		@Override
			public int getViewTypeCount() {
				// One view type per row, so a recycled convertView always carries the layout of
				// the same Setting and its findViewById lookups match.
				return settings.length;
			}

			@Override
			public int getItemViewType(int position) {
				return position;
			}
			
			@Override
	   		public View getView(int position, View convertView, ViewGroup parent) {
	   			View v = convertView;
	   			Setting s = settings[position];
	   			
	   			if (v == null) {
	   				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   				v = vi.inflate(s.layout_res_id, null);
	   			}
	   			
	   			String setting_title = s.localized_string;

	   			TextView title = (TextView) v.findViewById(R.id.title);
               	title.setText(setting_title);
               	
               	switch(position) {
               	case 0: // alert level
               		final TextViewPlus tv_level = (TextViewPlus) v.findViewById(R.id.levels);
               		String level = alert.threshold.localizedString();
           			tv_level.setText(level);
           			break;
               	case 1: // region
           			final TextViewPlus tv_region = (TextViewPlus) v.findViewById(R.id.region_name);
           			String region = alert.region;
           			// With no stored region, the region for the last known location is looked up
           			// and saved, even when that lookup also yields null; the row then shows
           			// "Select region".
           			if( region==null ) {
           				region = PollenRegions.getInstance(context).getRegionForLocationOrNull(LocationManager.getInstance(context).getLastLocationOrNull());
           				alert.region = region;
           				saveAlert();
           			}
           			if( region==null )
           				region = "Select region";
           			tv_region.setText(region);
           			break;
               	case 2: // alert time
               		final TextViewPlus tv_time = (TextViewPlus) v.findViewById(R.id.time);
               		tv_time.setText(String.format("%02d:%02d", alert.getHour(), alert.getMinute()));
               		break;
               	case 3: // pollen types
               		EnumSet<PollenType> types = alert.pollenTypes;
               		PollenType[] allTypes = PollenType.values();
               		final String types_concat;
               		// A set holding as many types as PollenType has shows "All types"; otherwise
               		// the chosen names are joined with ", " in enum order.
               		if( types.size()==allTypes.length ) {
               			types_concat = "All types";
               		} else {
               			StringBuilder sb = new StringBuilder();
               			boolean first = true;
               			for(int i=0; i<allTypes.length; i++) {
               				PollenType t = allTypes[i];
               				if( types.contains(t) ) {
	               				if( !first )
	               					sb.append(", ");
	               				first = false;
	               				sb.append(t.localizedString());
               				}
               			}
               			types_concat = sb.toString();
               		}
               		final TextViewPlus tv_types = (TextViewPlus) v.findViewById(R.id.types);
               		tv_types.setText(types_concat);
               		break;
               	}
				// View.setAlpha exists from Honeycomb on; earlier platforms get the same look from
				// a zero-length AlphaAnimation held after it ends by setFillAfter. Both branches
				// run on every call, so a recycled row is reset to full opacity when enabled and
				// half when disabled.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					if (alert.enabled) {
						AlphaAnimation alpha = new AlphaAnimation(1, 1);
						alpha.setDuration(0); 
						alpha.setFillAfter(true);
						v.startAnimation(alpha);
					}
					else {
						AlphaAnimation alpha = new AlphaAnimation(0.5f, 0.5f);
						alpha.setDuration(0); 
						alpha.setFillAfter(true);
						v.startAnimation(alpha);
					}
				} else {
					if( alert.enabled )
						v.setAlpha(1);
					else
						v.setAlpha(0.5f);
				}
              	
               	return v;
	   		}
	   	};
        
        ListView listView = (ListView) rootView.findViewById(R.id.settings);
	    listView.setAdapter(mAdapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	   	    @Override
	   	    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
	   	    	switch(position) {
					case 0:
						LevelPickerDialog lpd = LevelPickerDialog.newInstance(fragment, alert.threshold);
						lpd.show(getFragmentManager(), "LevelPickerDialog");
						break;
					case 1:
                    {
                       	// The chosen region comes back in onActivityResult under
                       	// GET_LOCATION_REQUEST_CODE.
                       	Intent intent = new Intent(SettingsFragment.this.getActivity(), SelectRegionActivity.class);
                   		intent.putExtra(SelectRegionActivity.SELECTION_MODE, SelectRegionActivity.SELECTION_MODE_SETTING);
                       	startActivityForResult(intent, GET_LOCATION_REQUEST_CODE);
						break;
                    }
					case 2:
						// The stored minute becomes a quarter index by integer division: 45 gives
						// 3, 20 gives 1, which the dialog shows as 15.
						TimePickerDialog tpd = new LimitedTimePicker(context, fragment, alert.getHour(), alert.getMinute()/LimitedTimePicker.INTERVAL, true);
						tpd.setTitle("Alert time");
						tpd.show();
						break;
					case 3:
						TypePickerDialog tpd2 = TypePickerDialog.newInstance(fragment, alert.pollenTypes);
						tpd2.show(getFragmentManager(), "TypePickerDialog");
						break;
	   	    	}
	   	    }
	    });
	    
	 	return rootView;    
	 }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if( requestCode==GET_LOCATION_REQUEST_CODE )
		{
			// Any other result, such as a cancel, leaves the alert unchanged.
			if( resultCode==Activity.RESULT_OK )
			{
				// Notify location
				alert.displayName = data.getStringExtra(SelectRegionActivity.EXTRA_LOCATION_NAME);
				alert.region = data.getStringExtra(SelectRegionActivity.EXTRA_REGION_CODE);
				saveAlert();
                mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Reloaded so the switch shows the stored enabled flag.
		reloadAlert(true);

		((ClaritynActivity)getActivity()).setMenuSwitchListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked)
			{
				alertsChanged(isChecked);
			}
		});
		((ClaritynActivity)getActivity()).setMenuSwitchChecked(alert.enabled);

		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		reloadAlert(true);
		mAdapter.notifyDataSetChanged();
	}
	
	private void alertsChanged(boolean isChecked) {
		alert.enabled = isChecked;
		saveAlert();
    	// mAdapter is only created in onCreateView, so it can still be null here.
    	if( mAdapter!=null )
    		mAdapter.notifyDataSetChanged();
    	
    	// Sends an analytics event whose label is "true" or "false".
    	Tracker t = ((ClaritynApplication) getActivity().getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder()
	        .setCategory("UX")
	        .setAction("Notification enabled")
	        .setLabel(""+isChecked)
	        .build());
	}
	
	@Override
	public void onLevelSelected(PollenLevel level) {
		alert.threshold = level;
		saveAlert();
        mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onTypesSelected(Set<PollenType> types) {
		// An empty selection is ignored, so the alert keeps its previous types.
		if( types.size()==0 )
			return;
		// Contents are replaced inside the existing set rather than by assigning a new one.
		alert.pollenTypes.clear();
		alert.pollenTypes.addAll(types);
		saveAlert();
        mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onTimeSet(TimePicker timePicker, int hr, int min) {
		// In index mode the quarter index becomes minutes, e.g. 3 becomes 45; otherwise the minute
		// is used as given. The min < 15 check leaves values already outside 0..14 alone.
		if( mMinuteIsIndex && min<LimitedTimePicker.INTERVAL )
			min *= LimitedTimePicker.INTERVAL;
		alert.setTime(hr,min);
		saveAlert();
        mAdapter.notifyDataSetChanged();		
	}
}
