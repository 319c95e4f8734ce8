/*
 * Shows the allergy-data information screen and fills its version label with "Version: " plus the
 * application's version string, adding "(TIMETRAVEL)" when the application reports time-travel
 * mode.
 */
package com.briravo.clarityn.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briravo.clarityn.ClaritynApplication;
import com.briravo.clarityn.R;

public class AboutOurAllergyDataFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.about_allergy_data, container, false);
    TextView tv = (TextView) rootView.findViewById(R.id.version);
    String version = ClaritynApplication.getVersionString();
    String text = "Version: " + version;
    if (ClaritynApplication.isTimeTravel()) {
      // No space is inserted, so a version "2.1" shows as "Version: 2.1(TIMETRAVEL)".
      text += "(TIMETRAVEL)";
    }
    tv.setText(text);

    return rootView;
  }

}
