/*
 * Shows the pollen calendar screen by inflating a fixed layout. Each time the fragment resumes, it
 * registers a calendar image, a title, share text and an analytics event builder on the host
 * activity as the content to share. Because this runs in onResume, the registration is repeated
 * whenever the screen comes back to the foreground. The host must be a ClaritynActivity, or the
 * cast in onResume fails.
 */
package com.briravo.clarityn.fragments.advice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.briravo.clarityn.R;
import com.briravo.clarityn.activities.ClaritynActivity;

public class PollenCalendarFragment extends Fragment
{
	private static final String TAG = "PollenCalendar";

	private View infoView;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // Get the view
        View rootView = inflater.inflate(R.layout.advice_calendar, container, false);

		return rootView;
	}
    
    /**
     * Re-registered on every resume so that returning to this screen puts its share content back
     * in place on the activity.
     */
    public void onResume()
    {
    	super.onResume();
    	((ClaritynActivity) getActivity()).setSharingResource(
    			R.drawable.calendar, 
    			"Pollen Calendar 2015", 
    			"Plan ahead with Clarityn's Pollen Calendar " + 
    				"http://play.google.com/store/apps/details?id=com.briravo.clarityn", 
    			new HitBuilders.EventBuilder().
    				setCategory("UX").
    				setAction("Calendar shared"));
    }
}
