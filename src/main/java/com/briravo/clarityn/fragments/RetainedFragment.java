package com.briravo.clarityn.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment without a view that is kept across configuration changes, so work it tracks
 * outlives the activity being recreated.
 */
public class RetainedFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
