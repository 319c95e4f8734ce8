/*
 * Lists online shops by name. When one is tapped, it records an analytics event labelled with that
 * name and passes the matching address to UserInterfaceUtils.showWebsite. The list adapter draws
 * each name into its own row layout and reuses rows the list recycles.
 */
package com.briravo.clarityn.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briravo.clarityn.ClaritynApplication;
import com.briravo.clarityn.R;
import com.briravo.clarityn.utils.UserInterfaceUtils;

public class BuyOnlineFragment extends Fragment {

	/**
	 * URLS and NAMES are parallel arrays: the tapped position indexes both, so an entry added to
	 * one needs its partner at the same index in the other.
	 */
	private final static String URLS[] = {"http://3.app-server.example/permalink/m/buy/boots?app=pollen-android",
		                                  "http://3.app-server.example/permalink/m/buy/pharmacy2u?app=pollen-android",
		                                  "http://3.app-server.example/permalink/m/buy/lloydspharmacy?app=pollen-android",
		                                  "http://3.app-server.example/permalink/m/buy/lifepharmacy?app=pollen-android"};
	private final static String NAMES[] = {"Boots", "Pharmacy 2U", "Lloyds Pharmacy", "LifePharmacy"};
	private ListAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		 View rootView = inflater.inflate(R.layout.buy_online, container, false);
		 
		 // The simple_list_item_1 layout given here is not used for rows, because getView below
		 // inflates text_list_item instead.
		 adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, NAMES) {
			 @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
		    	if (v == null) {
		    		LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    		v = vi.inflate(R.layout.text_list_item, null);
		    	}
		    	
		    	String string = this.getItem(position);
		    	
		    	TextView title = (TextView)v.findViewById(R.id.text1);
		    	
		    	title.setText(string);
		    	
		    	return v;
		    }
		 };
		 ListView listView = (ListView) rootView.findViewById(R.id.ListView01);
		 listView.setAdapter(adapter);
		 // The row position arg2 indexes both arrays: position 0 sends the first name as the event
		 // label and opens the first URL.
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 @Override
			 public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					      long arg3) {
						 Tracker t = ((ClaritynApplication)getActivity().getApplication()).getTracker();
						    t.send(new HitBuilders.EventBuilder()
						        .setCategory("UX")
						        .setAction("Buy Online Clicked")
						        .setLabel(NAMES[arg2])
						        .build());
				UserInterfaceUtils.showWebsite(URLS[arg2], getActivity());
			}
		 });
	        return rootView;
	}
}
