/*
 * Survey page shown in a web view, whose URL carries the last known location when one exists.
 */
package com.briravo.clarityn.fragments;

import android.location.Location;

import com.briravo.clarityn.common.LocationManager;
import com.briravo.clarityn.common.WebService;

public class SurveyFragment extends BaseWebViewFragment {

	@Override
	protected String getHtml() {
		return null;
	}

	@Override
	protected String getUrl() {
		Location loc = LocationManager.getInstance(getActivity()).getLastLocationOrNull();
		// With a location, e.g. 10.5, 20.25, the URL ends in "&location=10.5,20.25".
		if( loc==null )
			return WebService.secureServerBaseUrl+"survey/mobileapp?app=pollen-android";
		else
			return WebService.secureServerBaseUrl+"survey/mobileapp?app=pollen-android&location="+loc.getLatitude()+","+loc.getLongitude();
	}

	@Override
	protected String getLoadFailedMessage() {
		return "Whoops!\nUnfortunately the survey form could not be displayed.\nPlease check your internet connection.";
	}

}
