/*
 * Shows a swipeable pager with one page per location: the current location first, then the saved
 * favourites. Each page is a LocationFragment that receives its location through its arguments.
 * The region label and location icon follow the selected page. Five level buttons let the user
 * post a symptom for the shown region. The first post goes through a one-time notice, then a
 * confirm dialog, and confirming stores the symptom in HistoricalData. The fragment observes
 * LocationManager while resumed and HistoricalData while its view exists. updateLocations touches
 * mPager and mIndicator, so it works only after onCreateView has run.
 */
package com.briravo.clarityn.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briravo.clarityn.ClaritynApplication;
import com.briravo.clarityn.R;
import com.briravo.clarityn.activities.SelectRegionActivity;
import com.briravo.clarityn.common.ForecastSingleton;
import com.briravo.clarityn.common.HistoricalData;
import com.briravo.clarityn.common.LocationManager;
import com.briravo.clarityn.common.Season;
import com.briravo.clarityn.common.Symptom;
import com.briravo.clarityn.common.TimeTravel;
import com.briravo.clarityn.model.AbstractPollenLocation;
import com.briravo.clarityn.model.CurrentPollenLocation;
import com.briravo.clarityn.model.PollenLocation;
import com.briravo.clarityn.model.PollenRegions;
import com.briravo.clarityn.utils.DateHelpers;
import com.briravo.clarityn.utils.PreferenceUtils;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;

public class LocalFragment extends Fragment implements Observer, SymptomPostDialogFragment.SymptomPostDialogListener, AlertDialogFragment.FragmentAlertDialogInteractionListener {
    /**
     * Index i holds the button for symptom level i + 1, so the order of ids fixes levels 1 to 5.
     */
    final static int radioButtonIds[] = { R.id.radioButton1, R.id.radioButton2, R.id.radioButton3, R.id.radioButton4, R.id.radioButton5 };

    /**
     * Set to true only when OK is pressed on the outside-of-season notice.
     */
    private static final String HAS_SEEN_OUTSIDE_OF_SEASON_KEY = "hasSeenOutsideOfSeasonKey";


    private RadioButton[] rbs = new RadioButton[5];

    PageIndicator mIndicator;
    ViewPager mPager;
    TextView mRegionName;
    View mLocationIcon;
    View mHowDidYouFeelView;
    Button mDebugButton;
    /**
     * Held so onPause can dismiss the notice before the fragment goes to the background.
     */
    private AlertDialog mOutsideOfSeasonDialog;
    public static final String TAG = "LocalFragment";

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause; a Location passed to update
        // rebuilds the page list.
        LocationManager.getInstance(getActivity()).addObserver(this);
        // Rebuilt on every resume, so favourites chosen in SelectRegionActivity appear when the
        // user returns.
        updateLocations();
        HistoricalData historicalData = HistoricalData.getInstance(getActivity());
        // The row hides once a symptom is posted today; setHowDidYouFeelVisible also hides it out
        // of season.
        setHowDidYouFeelVisible(!historicalData.hasPostedSymptomsToday());

        // Show the outside-of-season notice only once
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean hasSeenOutsideOfSeason = pref.getBoolean(HAS_SEEN_OUTSIDE_OF_SEASON_KEY, false);
        // The flag is written only by the OK button, so closing the notice any other way lets the
        // next resume show it again.
        if (!hasSeenOutsideOfSeason && !Season.getInstance(getActivity()).isInSeason(getActivity())) {
            mOutsideOfSeasonDialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Outside of season")
                    .setMessage("The main hayfever season in the UK typically runs from late March - late August. As soon as data is available it will be presented in the app. Please check back during the season to help you manage your hayfever symptoms.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean(HAS_SEEN_OUTSIDE_OF_SEASON_KEY, true);
                            // commit writes synchronously, so a resume right after the tap already
                            // reads true.
                            editor.commit();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationManager.getInstance(getActivity()).deleteObserver(this);
        // Dismissed here, as onResume shows it again until OK is pressed.
        if (mOutsideOfSeasonDialog != null) mOutsideOfSeasonDialog.dismiss();
    }

    /**
     * Puts the current location at index 0, followed by the favourites in TreeSet order. For
     * example, favourites {A, B} give [current, A, B], which is three pages. Null favourites leave
     * one page, so the list is never empty after this runs.
     */
    private void updateLocations() {
        PollenRegions pr = PollenRegions.getInstance(getActivity());
        TreeSet<PollenLocation> locations = pr.getFavouriteLocations();
        if (locations == null) {
            locations = new TreeSet<>();
        }
        mLocations = new ArrayList<AbstractPollenLocation>(locations);
        mLocations.add(0, CurrentPollenLocation.getInstance());
        // The adapter answers POSITION_NONE here, so existing pages are rebuilt rather than left
        // showing a location that may have moved.
        mPager.getAdapter().notifyDataSetChanged();
        mIndicator.notifyDataSetChanged();
        updateLocationName();
    }

    /**
     * Read by the adapter, getCurrentLocation and the symptom dialog. It is replaced whole by
     * updateLocations and stays null until the first onResume.
     */
    ArrayList<AbstractPollenLocation> mLocations;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.local, container, false);
        // The time-travel button is wired and shown only when the application flag is on.
        if (ClaritynApplication.isTimeTravel()) {
            mDebugButton = (Button)rootView.findViewById(R.id.time_travel_button);
            final TimeTravel timeTravel = TimeTravel.getInstance(getActivity());
            if (timeTravel.active()) {
                mDebugButton.setText("Time Travel (" + timeTravel.get() + ")");
            } else {
                mDebugButton.setText("Time Travel");
            }
            mDebugButton.setVisibility(View.VISIBLE);
            mDebugButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTimeTravelClicked(v);
                }
            });
        }

        mPager = (ViewPager)rootView.findViewById(R.id.pager);
        mPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            int mOldCount = -1;
            boolean forceReload = false;
            @Override
            public Fragment getItem(int position) {
                // Each page gets a fresh fragment, with its location serialized into its
                // arguments, so the state adapter can recreate it later.
                LocationFragment fragment = new LocationFragment();
                Bundle args = new Bundle();
                args.putSerializable(LocationFragment.ARG_LOCATION, locationForPage(position));
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                // Before the first updateLocations the list is null, and the pager has no pages.
                int count = mLocations == null ? 0 : mLocations.size();
                if (count != mOldCount) {
                    forceReload = true;
                }
                return count;
            }

            @Override
            public int getItemPosition(Object object) {
                // With POSITION_NONE, ViewPager drops and recreates each page on
                // notifyDataSetChanged instead of keeping its old location.
                return forceReload ? POSITION_NONE : POSITION_UNCHANGED;
            }
        });

        mRegionName = (TextView)rootView.findViewById(R.id.region_name);
        mLocationIcon = rootView.findViewById(R.id.location_icon);
        mHowDidYouFeelView = rootView.findViewById(R.id.how_did_you_feel);
        HistoricalData.getInstance(getActivity()).addObserver(this);

        for (int i=0; i<radioButtonIds.length; ++i) {
            // Copied per iteration because the anonymous listener can capture only an effectively
            // final value, not the changing i.
            int level = i + 1;
            Button radioButton = (Button)mHowDidYouFeelView.findViewById(radioButtonIds[i]);
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    postSymptomLevel(level);
                }
            });
        }


        mIndicator = (CirclePageIndicator)rootView.findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        // Page changes are listened for through the indicator, which is bound to the pager on the
        // line above.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The label is refreshed first, so the analytics label below carries the newly
                // shown location's name.
                updateLocationName();

                // Record an analytics hit for the regional picker being changed
                ClaritynApplication application = (ClaritynApplication) getActivity().getApplication();
                Tracker tracker = application.getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("Location shown")
                        .setLabel(mRegionName.getText().toString())
                        .build());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ImageButton btn = (ImageButton) rootView.findViewById(R.id.add_region);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddRegion();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the addObserver call in onCreateView, so a destroyed view gets no more
        // updates.
        HistoricalData.getInstance(getActivity()).deleteObserver(this);
        super.onDestroyView();
    }

    private void showAddRegion() {
        Intent intent = new Intent(getActivity(), SelectRegionActivity.class);
        startActivity(intent);
    }

    /**
     * Asks for a day offset of at most three digits, enforced by the length filter and digit key
     * listener. On confirm it stores the offset and relabels the button. It then rebuilds the
     * pages, rechecks the symptom row and reloads the forecast, because "today" has moved.
     */
    public void onTimeTravelClicked(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("The future...");
        alert.setMessage("Enter number of days into the future");

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        alert.setView(input);
        final TimeTravel timeTravel = TimeTravel.getInstance(getActivity());
        // Prefilled with the stored offset, so confirming without edits keeps it.
        input.setText(timeTravel.get());
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3), DigitsKeyListener.getInstance() });

        input.setKeyListener(DigitsKeyListener.getInstance());

        alert.setPositiveButton("Time Travel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                timeTravel.set(getActivity(), input.getText().toString());
                if (timeTravel.active()) {
                    mDebugButton.setText("Time travel (" + timeTravel.get() + ")");
                } else {
                    mDebugButton.setText("Time travel");
                }
                updateLocations();
                HistoricalData historicalData = HistoricalData.getInstance(getActivity());
                setHowDidYouFeelVisible(!historicalData.hasPostedSymptomsToday());
                ForecastSingleton.loadDataAsync(getActivity(), null, null);
            }
        });

        alert.show();
    }


    @Override
    public void update(Observable observable, Object o) {
        HistoricalData historicalData = HistoricalData.getInstance(getActivity());
        if (o == historicalData) {
            setHowDidYouFeelVisible(!historicalData.hasPostedSymptomsToday());
        } else if (o instanceof Location) {
            updateLocations();
        }
    }

    private void setHowDidYouFeelVisible(boolean visible) {
        // Both conditions must hold: no symptom posted today and the season is running.
        if (visible && Season.getInstance(getActivity()).isInSeason(getActivity())) {
            mHowDidYouFeelView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row's space, so the pager above does not
            // resize.
            mHowDidYouFeelView.setVisibility(View.INVISIBLE);
        }
    }

    private void postSymptomLevel(int level) {

        AbstractPollenLocation currentLocation = getCurrentLocation();

        // The symptom records the region of the page on screen, with level 1 to 5, and is dated
        // yesterday.
        Symptom symptom = new Symptom(currentLocation.getRegionName(getActivity()), level, DateHelpers.yesterday());


        // If user has not seen legal dialog
        boolean seenLegal = PreferenceUtils.getApplicationPreferences(getActivity()).getBoolean("seen_legal", false);
        // Until seen_legal is true, the notice comes first, and its confirm callback continues to
        // the symptom dialog.
        if (!seenLegal) {
            showLegalDialogForSymptom(symptom, currentLocation);
        } else {
            showSymptomPostDialog(symptom, currentLocation);
        }
    }

    private void showLegalDialogForSymptom(Symptom symptom, AbstractPollenLocation location) {
        Bundle args = new Bundle();
        // Carried in the arguments so fragmentAlertDialogConfirmClicked can resume the same post
        // after the notice.
        args.putSerializable("symptom", symptom);
        args.putSerializable("location", location);

        DialogFragment frag = AlertDialogFragment.newInstance(null, "Anonymous aggregated data is provided to Example Health to help shape future developments of this App. The data will not be used for any other purpose and will not be shown to any other third parties.", "Got it", null, args, this, "LEGAL_DIALOG");
        showDialogFragment(frag);
    }


    private void showSymptomPostDialog(Symptom symptom, AbstractPollenLocation  currentLocation) {
        // onConfirmedSymptom checks the POST_SYMPTOM_DIALOG identifier before storing anything.
        DialogFragment frag = SymptomPostDialogFragment.newInstance(symptom, currentLocation, this, "POST_SYMPTOM_DIALOG", mLocations);
        showDialogFragment(frag);


    }

    private void showDialogFragment(DialogFragment dialogFragment) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        // The dialog goes beside this fragment, which is its target: a target must share its
        // fragment manager to be found again when the screen is recreated.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Both dialogs use the tag "dialog", so opening one replaces any dialog still showing.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Back pops this transaction, closing the dialog instead of leaving the screen.
        ft.addToBackStack(null);

        // Create and show the dialog.
        dialogFragment.show(ft, "dialog");
    }

    @Override
    public void onCancelledSymptom(String requestIdentifier) {
        ClaritynApplication application = (ClaritynApplication) getActivity().getApplication();
        Tracker tracker = application.getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("UX")
                .setAction("Symptom cancelled")
                .build());
    }

    @Override
    public void onConfirmedSymptom(String requestIdentifier, Symptom symptom) {
        // Only the symptom dialog stores a symptom, but the analytics hit below is sent for any
        // identifier.
        if (requestIdentifier.equals("POST_SYMPTOM_DIALOG")) {
            HistoricalData.getInstance(getActivity()).postSymptom(symptom);
        }


        ClaritynApplication application = (ClaritynApplication) getActivity().getApplication();
        Tracker tracker = application.getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("UX")
                .setAction("Symptom confirmed")
                .build());
    }

    @Override
    public void fragmentAlertDialogConfirmClicked(String identifier, Bundle args) {
        if (identifier.equals("LEGAL_DIALOG")) {
            SharedPreferences preferences = PreferenceUtils.getApplicationPreferences(getActivity());
            // apply saves in the background. The flag is set only on confirm, so cancelling shows
            // the notice again at the next post.
            preferences.edit().putBoolean("seen_legal", true).apply();

            Symptom symptom = (Symptom)args.getSerializable("symptom");
            AbstractPollenLocation location = (AbstractPollenLocation)args.get("location");
            // Opens the symptom dialog straight away, so the user does not have to tap the level
            // again.
            showSymptomPostDialog(symptom, location);
        }
    }

    @Override
    public void fragmentAlertDialogCancelClicked(String identifier, Bundle args) {

    }

    private void updateLocationName() {
        AbstractPollenLocation region = getCurrentLocation();
        mRegionName.setText(region.getDisplayName(getActivity()));
        // A marquee scrolls only when the text is single-line and selected, hence the next two
        // calls.
        mRegionName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mRegionName.setSingleLine(true);
        mRegionName.setSelected(true);

        if (region.showsLocationIcon()) {
            mLocationIcon.setVisibility(View.VISIBLE);
        } else {
            mLocationIcon.setVisibility(View.GONE);
        }
    }

    private AbstractPollenLocation getCurrentLocation() {
        // Clamps a stale index. For example, if the pager is on page 3 and the list shrinks to two
        // entries, index 1 is used and the pager moves there.
        int i = mPager.getCurrentItem();
        if (i >= mLocations.size()) {
            i = mLocations.size() - 1;
            mPager.setCurrentItem(i);
        }
        return locationForPage(i);
    }

    private AbstractPollenLocation locationForPage(int page) {
        return mLocations.get(page);
    }
}
