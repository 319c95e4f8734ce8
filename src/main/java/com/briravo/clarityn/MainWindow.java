/*
 * Hosts the app's main screen: a navigation drawer whose rows map one-to-one onto the Section
 * enum, and a content frame whose fragment is swapped in once the drawer finishes closing. A
 * drawer pick records analytics, may fade the window background, sets the title, then parks the
 * new fragment in mNextFragment until the toggle's onDrawerClosed commits it. Alongside the
 * drawer, the activity reloads forecasts on each start and shows a one-off notification or a
 * failure dialog; if the activity is paused when the load finishes, that result is deferred until
 * onResume. It also drives the sign-in flow: deep links, account-row buttons, a one-time sign-up
 * prompt and the logout and signed-in dialogs. Dialog button callbacks are routed by identifier
 * strings.
 */
package com.briravo.clarityn;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.briravo.clarityn.activities.ClaritynActivity;
import com.briravo.clarityn.common.AuthenticatedWebservice;
import com.briravo.clarityn.common.CombinedForecast;
import com.briravo.clarityn.common.ForecastSingleton;
import com.briravo.clarityn.common.HistoricalData;
import com.briravo.clarityn.common.LocationManager;
import com.briravo.clarityn.common.Season;
import com.briravo.clarityn.fragments.AboutOurAllergyDataFragment;
import com.briravo.clarityn.fragments.AdviceFragment;
import com.briravo.clarityn.fragments.AlertDialogFragment;
import com.briravo.clarityn.fragments.BuyOnlineFragment;
import com.briravo.clarityn.fragments.ConditionsOfUseFragment;
import com.briravo.clarityn.fragments.FeedbackFragment;
import com.briravo.clarityn.fragments.ImprintFragment;
import com.briravo.clarityn.fragments.LocalFragment;
import com.briravo.clarityn.fragments.NationalMaps2Fragment;
import com.briravo.clarityn.fragments.PrivacyFragment;
import com.briravo.clarityn.fragments.ProductsFragment;
import com.briravo.clarityn.fragments.ResultsFragment;
import com.briravo.clarityn.fragments.SettingsFragment;
import com.briravo.clarityn.fragments.StoreLocatorFragment;
import com.briravo.clarityn.fragments.SupportFragment;
import com.briravo.clarityn.fragments.SurveyFragment;
import com.briravo.clarityn.utils.PreferenceUtils;
import com.briravo.clarityn.utils.StorageUtils;
import com.briravo.clarityn.utils.UserInterfaceUtils;
import com.briravo.clarityn.widgets.AccountViewInteractionListener;
import com.briravo.clarityn.widgets.HomeScreenWidgetProvider;
import com.briravo.clarityn.widgets.SmallAccountView;
import com.twitter.sdk.android.core.LoginFormDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the listener for the login form, the account row view, the shared alert dialogs and the
 * HistoricalData observable.
 */
public class MainWindow extends ClaritynActivity
                          implements LoginFormDialogFragment.LoginDialogFragmentListener, AccountViewInteractionListener,
                                     AlertDialogFragment.FragmentAlertDialogInteractionListener, Observer {
    /**
     * Jobs another component can queue through the static actionOnResume field; performAction maps
     * each one to a drawer section.
     */
    public enum ActionOnResume { AllergiesTab, ProductsTab, StoreLocatorTab, SurveyTab }

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private CharSequence mTitle;
    /**
     * Activity title captured in onCreate, shown in the action bar while the drawer is open;
     * mTitle holds the section title restored when the drawer closes.
     */
    private CharSequence mDrawerTitle;
    private ActionBarDrawerToggle mToggle;
    private View mDrawer;

    private static final String TAG="MainWindow";
    private static final String LOGIN_DIALOG_FRAGMENT_TAG = "MainWindow.LOGIN_DIALOG_FRAGMENT_TAG";
    private static final String LOGOUT_DIALOG_TAG = "MainWindow.LOGOUT_DIALOG_TAG";
    /**
     * The *_ID constants are the identifiers handed to AlertDialogFragment and matched in the
     * confirm and cancel callbacks; the *_TAG constants are fragment-manager tags used to find a
     * dialog that is already showing.
     */
    private static final String LOGOUT_DIALOG_ID = "MainWindow.LOGOUT_DIALOG_ID";
    private static final String LOGIN_PROMPT_DIALOG_TAG = "MainWindow.LOGIN_PROMPT_DIALOG_TAG";
    private static final String LOGIN_PROMPT_DIALOG_ID = "MainWindow.LOGIN_PROMPT_DIALOG_ID";
    private static final String LOGGED_IN_DIALOG_TAG = "MainWindow.LOGGED_IN_DIALOG_TAG";
    private static final String LOGGED_IN_DIALOG_ID = "MainWindow.LOGGED_IN_DIALOG_ID";
    /**
     * Set when the sign-up prompt is shown and cleared by either prompt button; it covers the gap
     * before the dialog fragment can be found by tag.
     */
    private boolean isShowingLoginPromptDialog = false;

    private Handler mHandler = new Handler();
    /**
     * True only between onResume and onPause; the forecast callback checks it to decide whether to
     * show its dialog now or defer it.
     */
    private boolean resumed = false;
    /**
     * Deferred forecast outcome: when the load ends while paused, these two hold whether a dialog
     * is owed and which one, and onResume replays it.
     */
    private boolean forecastActionOutstanding = false;
    private boolean forecastSuccess = false;
    /**
     * Gates the completion dialog in onStart: while true, a reload shows nothing when it finishes;
     * a successful load clears it again.
     */
    private boolean haveTriedToLoadForecasts;
    /**
     * Set by the Account branch of selectDrawerItem; the next onDrawerClosed with no pending
     * fragment logs out and opens the login form.
     */
    private boolean mLaunchLoginDialogNext;

    /**
     * Doubles as the adapter's view-type index: getItemViewType returns the style ordinal, so each
     * of the four styles recycles only views of its own layout.
     */
    public enum SectionStyles {
        ACCOUNT,
        HEADER,
        PRIMARY,
        SECONDARY
    }
    /**
     * Declaration order is drawer order: mSections is Section.values(), so a list position equals
     * the ordinal, and performAction selects rows through ordinal().
     */
    public enum Section {
        /**
         * Account, Information and Contact have no fragment class; selectDrawerItem returns early
         * for Account and Contact, and the adapter disables the Information header.
         */
        Account("Account", null, SectionStyles.ACCOUNT),
        Local("Local", LocalFragment.class, R.drawable.ic_action_local, SectionStyles.PRIMARY),
        National("National", NationalMaps2Fragment.class, R.drawable.ic_action_national, SectionStyles.PRIMARY),
        MyResults("My Results", ResultsFragment.class, R.drawable.ic_action_myresults, SectionStyles.PRIMARY),
        Advice("Advice", AdviceFragment.class, R.drawable.ic_action_advice, SectionStyles.PRIMARY),
        PollenNotifications("Pollen Notifications", SettingsFragment.class, R.drawable.ic_action_pollennotifications, SectionStyles.PRIMARY),
        Information("Information", null, SectionStyles.HEADER),
        ProductRange ("Product range", ProductsFragment.class, SectionStyles.SECONDARY),
        StoreLocator ("Store locator",StoreLocatorFragment.class, SectionStyles.SECONDARY),
        BuyOnline ("Buy online",BuyOnlineFragment.class, SectionStyles.SECONDARY),
        AboutAllergyData ("About our allergy data",AboutOurAllergyDataFragment.class, SectionStyles.SECONDARY),
        Support ("Support",SupportFragment.class, SectionStyles.SECONDARY),
        Survey ("Survey",SurveyFragment.class, SectionStyles.SECONDARY),
        Contact ("Contact",SectionStyles.SECONDARY),
        Feedback ("Feedback",FeedbackFragment.class, SectionStyles.SECONDARY),
        ConditionsOfUse("Conditions of use", ConditionsOfUseFragment.class, SectionStyles.SECONDARY),
        Privacy ("Privacy",PrivacyFragment.class, SectionStyles.SECONDARY),
        Imprint("Imprint",ImprintFragment.class, SectionStyles.SECONDARY);

        public final String localized_string;
        public final Class<? extends Fragment> fragment_class;
        public final int image_res_id;
        public final SectionStyles style;

        /**
         * The shorter constructors default the fragment class to null and the icon resource to 0;
         * only PRIMARY rows pass an icon.
         */
        Section(String loc_name, SectionStyles style_ ) { this(loc_name,null, 0, style_); }
        Section(String loc_name, Class<? extends Fragment> cls, SectionStyles style_ ) { this(loc_name,cls, 0, style_); }
        Section( String loc_name, Class<? extends Fragment> cls, int resid, SectionStyles style_ ) {
            localized_string = loc_name; fragment_class = cls; image_res_id = resid; style = style_; }
    }
    private Section mSections[];
    /**
     * Fragment chosen in the drawer and waiting for the drawer to finish closing; onDrawerClosed
     * commits it and clears the field.
     */
    private Fragment mNextFragment;

    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Static so code outside this instance can queue a job; onResume reads it, clears it and
     * passes it to performAction, so each job runs once.
     */
    public static ActionOnResume actionOnResume;
    public static final String LAUNCH_SOURCE_KEY="MainWindow.LAUNCH_SOURCE_KEYs";

    /**
     * Row that is currently selected; -1 until the first pick. Because rows and Section ordinals
     * match, it is also compared to Section.Local.ordinal() to track the background state.
     */
    int mSelectedListItem = -1;

    /**
     * Switches to the section at a drawer position, or only closes the drawer when that row is
     * already selected.
     */
    private void selectDrawerItem(int position) {
        // mSelectedListItem is saved in onSaveInstanceState, so after recreation the current row
        // still only closes the drawer.
        if (position == mSelectedListItem) {
            mDrawerLayout.closeDrawer(mDrawer);
        } else {
            Fragment fragment = null;
            Section section = mSections[position];

            // Google analytics
            Tracker tracker = ((ClaritynApplication)getApplication()).getTracker();
            // The screen view is sent before the Contact and Account branches, so those picks are
            // tracked even though they open no fragment.
            tracker.setScreenName(section.localized_string);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());

            if (section == Section.Advice ) {
                fragment = new AdviceFragment();
            }
            else if (section == Section.Contact ) {
                // Contact opens an e-mail composer and returns before mSelectedListItem or the
                // checked row change, so the previous section stays highlighted.
                UserInterfaceUtils.sendEmailWithTo(this, new String[]{ "contact@mail.example" }, "Clarityn for Android", "");
                return;
            }
            else if (section == Section.Account ) {
                mDrawerLayout.closeDrawer(mDrawer);
                // The login form is not opened here; onDrawerClosed opens it once the drawer is
                // gone, after logging out.
                mLaunchLoginDialogNext = true;
                return;
            }

            setSharingEnabled(false);
            setImagesEnabled(false);

            String title = section.localized_string;
            Class<? extends Fragment> fragment_class = section.fragment_class;

            // The background transition starts in its Local state. Leaving Local (e.g. position 1
            // to National at 2) runs startTransition; returning to Local from a later row (e.g. 3
            // to 1) reverses it; moves between non-Local rows leave it alone. On the very first
            // pick mSelectedListItem is -1, so neither branch fires.
            TransitionDrawable drawable = (TransitionDrawable)mDrawerLayout.getBackground();
            drawable.setCrossFadeEnabled(true);
            if ( section == Section.Local && mSelectedListItem > Section.Local.ordinal() ) drawable.reverseTransition(300);
            else if ( section != Section.Local && mSelectedListItem == Section.Local.ordinal() ) drawable.startTransition(300);

            if (fragment == null) {
                // Every section that reaches this point except Advice is built reflectively from
                // fragment_class, which needs a public no-argument constructor.
                try { fragment = fragment_class.newInstance(); }
                catch (Exception e) { }
            }

            FragmentManager fm = getSupportFragmentManager();

            // For National the old fragment is removed at once, before the drawer starts closing,
            // rather than being replaced later.
            if ( section == Section.National ) {
                // Remove the current fragment.
                Fragment current = fm.findFragmentById(R.id.main_content_frame);
                if (current != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.remove(current).commit();
                }
            }

			/* Ensure actionbar is showing the appropriate title. */
            setTitle(title);

            /* The fragment is swapped in once the drawer has closed. */
            mNextFragment = fragment;

            // With the drawer open, non-National sections call onDrawerClosed by hand so the
            // fragment is committed immediately; the later real close finds mNextFragment null.
            // National waits for the real close. With the drawer already closed (first launch,
            // performAction) the manual call is the only commit.
            if (mDrawerLayout.isDrawerOpen(mDrawer)) {
                if ( section != Section.National ) {
                    mToggle.onDrawerClosed(mDrawer);
                }
                mDrawerLayout.closeDrawer(mDrawer);
            } else {
                mToggle.onDrawerClosed(mDrawer);
            }

            mSelectedListItem = position;

			/* Highlight the selected item */
           mDrawerList.setItemChecked(position, true);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // The Pollen Notifications drawer label is swapped for a string resource as the title;
        // every other section uses its label as given.
        if ( title.equals(Section.PollenNotifications.localized_string) ) title = getResources().getString(R.string.pollen_notification_title);
        // Stored so onDrawerClosed and onSaveInstanceState can restore the section title after the
        // drawer title has replaced it.
        mTitle = title;
        super.setActionBarTitle(title);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mToggle.syncState();
    }

    /**
     * reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
     * lower 16, so 0x20000 means OpenGL ES 2.0 and any higher value passes.
     */
    private boolean supportsEs2() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
        return supportsEs2;
    }

    /* Called whenever we call supportInvalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content view
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawer);
        // With the drawer open, image, sharing and menu-switch actions are turned off, and the
        // content fragment is told it has no options menu, so its action items leave the bar; once
        // the drawer closes, the fragment's menu is enabled again.
        if (drawerOpen) {
            setImagesEnabled(false);
            setSharingEnabled(false);
            setMenuSwitchListener(null);
        }

        // Map is replaced - so need to find new one
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        if (current != null) current.setHasOptionsMenu(!drawerOpen);

        return super.onPrepareOptionsMenu(menu);
    }

    private void initialiseDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer = findViewById(R.id.left_drawer);

        mDrawerList = (ListView) findViewById(R.id.drawer_list);

        // Reset to the Local state so that the transition directions used in selectDrawerItem
        // start from a known point.
        final TransitionDrawable drawable = (TransitionDrawable)mDrawerLayout.getBackground();
        drawable.setCrossFadeEnabled(true);
        drawable.resetTransition();

        // Set the adapter for the list view
        mSections = Section.values();
        DrawerListAdapter adapter = new DrawerListAdapter();
        mDrawerList.setAdapter(adapter);

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                // Header and account rows report disabled, so taps on them never reach
                // selectDrawerItem.
                if ( ((DrawerListAdapter)list.getAdapter()).isEnabled(position) ) selectDrawerItem(position);
            }
        };

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(listener);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Restores the section title that onDrawerOpened replaced with the drawer title.
                setActionBarTitle(mTitle);

                // A pending fragment takes precedence; the login flag is checked only when no
                // fragment is waiting, and each is cleared after it is used, so one close carries
                // out only one of them.
                if (mNextFragment != null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.replace(R.id.main_content_frame, mNextFragment).commit();
                    // Cleared so that the second onDrawerClosed, fired by the real close after a
                    // manual call in selectDrawerItem, commits nothing.
                    mNextFragment = null;
                }
                else if(mLaunchLoginDialogNext){
                    AuthenticatedWebservice.getInstance(MainWindow.this).logout();
                    showLoginDialog();
                    mLaunchLoginDialogNext = false;
                }
                supportInvalidateOptionsMenu(); // onPrepareOptionsMenu() will be called
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                setActionBarTitle(mDrawerTitle);
                supportInvalidateOptionsMenu(); // onPrepareOptionsMenu() will be called
            }
        };
        // The toggle is registered as the drawer listener, so its overrides above run on every
        // real open and close.
        mDrawerLayout.setDrawerListener(mToggle);
    }

    /**
     * Starts a forecast load; when it completes, and doActionOnCompletion was true, the user sees
     * either the unseen-notification dialog or the failure dialog.
     */
    private void reloadForecasts(boolean doActionOnCompletion) {
        final boolean actionOnCompletion = doActionOnCompletion;

        ForecastSingleton.loadDataAsync(this, this, new Runnable() {
            @Override
            public void run() {
                // The load counts as a success only when a forecast exists and is not invalidated.
                final boolean success = ForecastSingleton.latestForecast != null && !ForecastSingleton.latestForecast.isInvalidated();

                // Clearing the flag after a success means the next onStart asks for a completion
                // dialog again; after a failure it stays true, so later starts stay quiet until a
                // load succeeds.
                if(success)haveTriedToLoadForecasts = false;

                if ( actionOnCompletion ) {
                    if ( resumed ) {
                        if (success) showLocalPollenForecastNotification();
                        else showPollenForecastFailed();
                    } else {
                        // Dialogs are not shown while paused; onResume reads these two fields and
                        // shows the owed dialog.
                        forecastActionOutstanding = true;
                        forecastSuccess = success;
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that views built from now on pick it up.
        setTheme(R.style.ClaritynTheme);
        super.onCreate(savedInstanceState);

        // Takes the platform theme's windowBackground drawable and makes it the window background.
        Drawable background = getTheme().obtainStyledAttributes(android.R.style.Theme, new int[]{
                android.R.attr.windowBackground}).getDrawable(0);
        getWindow().setBackgroundDrawable(background);

        setContentView(R.layout.main);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setElevation(0);

        mTitle = mDrawerTitle = getTitle();

        initialiseDrawer();

        // Only a fresh start opens Local; after recreation the fragment manager restores the
        // content and onRestoreInstanceState restores the selected row.
        if ( savedInstanceState == null ) selectDrawerItem(Section.Local.ordinal());

        // The launch intent is handled here; intents that arrive while the activity is alive come
        // through onNewIntent.
        handleIntent(getIntent());


        // The registration service is started only when Play services is ready; otherwise
        // checkPlayServices has shown a dialog or finished the activity.
        if(checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A user-recoverable error shows the Play services resolution dialog; any other error
        // finishes the activity. Both paths return false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /* Called when a particular item from the overflow menu is selected. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle the home button, which opens and closes the drawer.
        if (mToggle.onOptionsItemSelected(item)) return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("titlekey", mTitle);
        // Saved so that a restored activity treats its current row as selected and sets the
        // background and title to match.
        outState.putInt("selectedkey", mSelectedListItem);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setTitle(savedInstanceState.getCharSequence("titlekey"));
        // The background starts in the Local state; a restored section past Local takes the other.
        mSelectedListItem = savedInstanceState.getInt("selectedkey", -1);
        if ( mSelectedListItem > Section.Local.ordinal() ) ((TransitionDrawable)mDrawerLayout.getBackground()).startTransition(0);
        // If the drawer is still open after restoration, the drawer title replaces the section
        // title that was just restored.
        if ( mDrawerLayout.isDrawerOpen(mDrawer) ) setActionBarTitle(mDrawerTitle);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // loadLocation is called with true here and false in onStop, bracketing the visible
        // period.
        LocationManager.getInstance(this).loadLocation(true);
        // Only the first start, or the first start after a successful load, asks for a dialog once
        // loading ends; see haveTriedToLoadForecasts.
        reloadForecasts(!haveTriedToLoadForecasts);
        if (!haveTriedToLoadForecasts) haveTriedToLoadForecasts = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocationManager.getInstance(this).loadLocation(false);
    }

    @Override
    public void onPause() {
        // The observer is added in onResume and removed here, so update runs only while the
        // activity is in front.
        HistoricalData.getInstance(this).deleteObserver(this);
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // Shows the dialog a load owed while paused, at most once.
        if ( forecastActionOutstanding ) {
            forecastActionOutstanding = false;

            if ( forecastSuccess ) showLocalPollenForecastNotification();
            else showPollenForecastFailed();
        }

        // The static job is copied and cleared before it runs, so it runs once even if
        // performAction leads to another resume.
        ActionOnResume action = actionOnResume;
        actionOnResume = null;

        performAction(action);

        HistoricalData.getInstance(this).addObserver(this);
        // Checked on every resume as well as on history changes, so the prompt can appear once the
        // symptom count has been reached.
        showLoginPromptDialogIfNecessary();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity receives the result, so it is passed on to the login form fragment if one
        // is showing.
        LoginFormDialogFragment dialog = (LoginFormDialogFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_DIALOG_FRAGMENT_TAG);
        if (dialog != null) dialog.onActivityResult(requestCode, resultCode, data);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;

        Uri data = intent.getData();

        if (data != null) {
            if ("clarityn".equals(data.getScheme()) && "login".equals(data.getHost())) {
                if (!AuthenticatedWebservice.getInstance(this).isLoggedIn()) {
                    showLoginDialog();
                } else {
                    showAlreadyLoggedInAlertDialog();
                }
            }
        }

        if ( intent.hasExtra(MainWindow.LAUNCH_SOURCE_KEY) ) {
            String launchSourceName = null;

            // A "GCM" launch opens the Survey section directly and sends no launch event;
            // notification and widget launches send a UX event and change nothing on screen.
            if ( "GCM".equals(intent.getStringExtra(MainWindow.LAUNCH_SOURCE_KEY)) ) {
                performAction(ActionOnResume.SurveyTab);
            }
            else if ( AlertService.LAUNCH_SOURCE_IDENTIFIER.equals(intent.getStringExtra(MainWindow.LAUNCH_SOURCE_KEY)) ) {
                launchSourceName = "notification";
            }
            else if ( HomeScreenWidgetProvider.LAUNCH_SOURCE_IDENTIFIER.equals(intent.getStringExtra(MainWindow.LAUNCH_SOURCE_KEY)) ) {
                launchSourceName = "widget";
            }

            if ( launchSourceName != null ) {
                Tracker tracker = ((ClaritynApplication)getApplication()).getTracker();
                tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("Launched from " + launchSourceName).build());
            }
        }
    }

    private void showPollenForecastFailed() {
        Season season = Season.getInstance(this);
        // Out of season, a failed load shows nothing.
        if ( !season.isInSeason(this) ) return;

        String title = "Sorry - No data available";
        // A title and message supplied by ForecastSingleton take the place of the built-in text.
        if ( ForecastSingleton.unavailableTitle != null ) title = ForecastSingleton.unavailableTitle;

        String message = ForecastSingleton.unavailableMessage != null ? ForecastSingleton.unavailableMessage :
                "Unfortunately there is a problem accessing our allergy data feed.\n\nPlease check your data " +
                "connection and check back again soon to see if the issue has been resolved.\n\nThank you.";

        AlertDialogFragment newFrag = AlertDialogFragment.newInstance(title, message, null, null, null, null );
        newFrag.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Selects a section by ordinal as if its drawer row had been tapped; a null action does
     * nothing.
     */
    public void performAction(ActionOnResume action) {
        if ( action != null ) {
            switch(action) {
                case AllergiesTab:
                    selectDrawerItem(Section.AboutAllergyData.ordinal());
                    break;
                case ProductsTab:
                    selectDrawerItem(Section.ProductRange.ordinal());
                    break;
                case StoreLocatorTab:
                    selectDrawerItem(Section.StoreLocator.ordinal());
                    break;
                case SurveyTab:
                    selectDrawerItem(Section.Survey.ordinal());
                    break;
            }
        }
    }

    /**
     * Shows at most one forecast notification per call: the first title that is not yet in the
     * persisted "shownMessages" list.
     */
    private void showLocalPollenForecastNotification() {
        CombinedForecast forecast = ForecastSingleton.latestForecast;
        if ( forecast == null || forecast.getNotifications().size() <= 0 ) return;

        String shownMessageTitle = null;

        try {
            // The list is stored before the dialog appears, so each title is shown only once. E.g.
            // with notifications A and B and a stored list [A], B is shown and [A, B] is saved;
            // the next call shows nothing.
            List<String> shownMessages = (List<String>)StorageUtils.retrieveObject(this, "shownMessages");
            if ( shownMessages == null ) shownMessages = new ArrayList<String>();

            for (String msgTitle : forecast.getNotifications().keySet()) {
                if (!shownMessages.contains(msgTitle)) {
                    shownMessageTitle = msgTitle;
                    shownMessages.add(msgTitle);
                    StorageUtils.storeObject(this, (Serializable) shownMessages, "shownMessages");
                    break;
                }
            }
        } catch (Exception e) {
            // A storage failure is only logged; if a title was picked before the exception, it is
            // still shown below.
            Log.w(TAG,"Exception loading processing shownMessages", e);
        }

        if (shownMessageTitle != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("Notification")
                    .setMessage(forecast.getNotifications().get(shownMessageTitle))
                    .setPositiveButton(R.string.ok, null);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * The account row's buttons close the drawer first and then open the matching dialog.
     */
    @Override public void onAccountViewSignInPressed() {
        mDrawerLayout.closeDrawer(mDrawer);
        showLoginDialog();
    }

    @Override public void onAccountViewVoucherPressed() {
        Tracker tracker = ((ClaritynApplication)getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("Coupon pressed").build());

        mDrawerLayout.closeDrawer(mDrawer);
        
        // The coupon is shared as a content URI under the package-name authority; the
        // read-permission flag lets the receiving app open it.
        Uri theUri = Uri.parse("content://" + getPackageName() + "/coupon.pdf");
        Intent theIntent = new Intent(Intent.ACTION_SEND);
        theIntent.setType("application/pdf");
        theIntent.putExtra(Intent.EXTRA_STREAM, theUri);
        theIntent.putExtra(Intent.EXTRA_SUBJECT, "Get 10% off Clarityn at Boots");
        theIntent.putExtra(Intent.EXTRA_TEXT, "Get 10% off Clarityn at Boots");

        theIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(theIntent);
    }

    @Override public void onAccountViewSignOutPressed() {
        mDrawerLayout.closeDrawer(mDrawer);
        showLogoutDialog();
    }

    /**
     * Shows the sign-up prompt at most once per install, and only to signed-out users with at
     * least five symptom entries.
     */
    private void showLoginPromptDialogIfNecessary() {

        // Don't show the prompt if one is already shown

        AlertDialogFragment alertDialogFragment = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_PROMPT_DIALOG_TAG);
        // The tag lookup catches a prompt restored after recreation; the flag covers a prompt
        // whose show() transaction has not yet run, when the tag lookup still returns null.
        if (isShowingLoginPromptDialog || alertDialogFragment != null)
            return;

        HistoricalData historicalData = HistoricalData.getInstance(this);
        if (historicalData.getSymptomsCount() < 5)
            return;

        // Don't show the prompt if the user is already logged in
        if (AuthenticatedWebservice.getInstance(this).isLoggedIn())
            return;

        // Either prompt button records that the prompt was shown, so after the user answers it
        // this check stops it from coming back.
        if (PreferenceUtils.wasLoginPromptShown(this))
            return;

        alertDialogFragment = AlertDialogFragment.newInstance(null,
                "Your symptom history will be very useful - if it's backed up!\nSign up to do this, and to access it in the future from other devices",
                "Sign up",
                "Maybe later",
                null,
                this,
                LOGIN_PROMPT_DIALOG_ID);

        alertDialogFragment.show(getSupportFragmentManager(), LOGIN_PROMPT_DIALOG_TAG);
        isShowingLoginPromptDialog = true;

        Tracker tracker = ((ClaritynApplication)getApplication()).getTracker();
        tracker.setScreenName("Ask to register");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Reuses a login form already showing under its tag, so repeated triggers never stack two
     * forms.
     */
    private void showLoginDialog() {
        LoginFormDialogFragment dialog = (LoginFormDialogFragment)getSupportFragmentManager().findFragmentByTag(LOGIN_DIALOG_FRAGMENT_TAG);
        if (dialog == null) {
            dialog = LoginFormDialogFragment.newInstance(this);
            dialog.show(getSupportFragmentManager(), LOGIN_DIALOG_FRAGMENT_TAG);
        }
    }

    private void hideLoginDialog() {
        LoginFormDialogFragment dialog = (LoginFormDialogFragment)getSupportFragmentManager().findFragmentByTag(LOGIN_DIALOG_FRAGMENT_TAG);
        if (dialog != null) dialog.dismiss();
    }

    private void showLogoutDialog() {

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(null, "Are you sure you want to sign out?", "OK", "Cancel", null, this, LOGOUT_DIALOG_ID);
        dialog.show(getSupportFragmentManager(), LOGOUT_DIALOG_TAG);
    }

    /**
     * Routes confirm taps by dialog identifier; the signed-in dialogs use LOGGED_IN_DIALOG_ID,
     * which has no branch, so OK just closes them.
     */
    @Override public void fragmentAlertDialogConfirmClicked(String identifier, Bundle args) {
        if (identifier.equals(LOGOUT_DIALOG_ID)) {

            AuthenticatedWebservice.getInstance(this).logout();

        } else if (identifier.equals(LOGIN_PROMPT_DIALOG_ID)) {

            Tracker tracker = ((ClaritynApplication) getApplication()).getTracker();
            tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("Login prompt accepted").build());
            isShowingLoginPromptDialog = false;
            PreferenceUtils.setLoginPromptShown(this);
            showLoginDialog();
        }
    }

    /**
     * Only the sign-up prompt reacts to cancel: it logs the refusal and, as on confirm, marks the
     * prompt as shown.
     */
    @Override public void fragmentAlertDialogCancelClicked(String identifier, Bundle args) {
        if (identifier.equals(LOGIN_PROMPT_DIALOG_ID)) {

            Tracker tracker = ((ClaritynApplication) getApplication()).getTracker();
            tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("Login prompt cancelled").build());
            isShowingLoginPromptDialog = false;
            PreferenceUtils.setLoginPromptShown(this);
        }
    }

    /**
     * Closes the login form before either signed-in dialog appears.
     */
    @Override public void onSuccessfulLogin(boolean wasAlreadyLoggedin) {
        hideLoginDialog();
        if (wasAlreadyLoggedin) {
            showAlreadyLoggedInAlertDialog();
        } else {
            showSuccessfullyLoggedInAlertDialog();
        }
    }

    private void showAlreadyLoggedInAlertDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance("Signed in", "Already signed in!", "OK", null, null, LOGGED_IN_DIALOG_ID);
        dialog.show(getSupportFragmentManager(), LOGGED_IN_DIALOG_TAG);
    }

    private void showSuccessfullyLoggedInToast() {
        Toast.makeText(this, "Signed in!", Toast.LENGTH_SHORT).show();
    }

    private void showSuccessfullyLoggedInAlertDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance("Signed in", "Now your data will be backed up.", "OK", null, null, LOGGED_IN_DIALOG_ID);
        dialog.show(getSupportFragmentManager(), LOGGED_IN_DIALOG_TAG);
    }

    /**
     * Re-checks the sign-up prompt only when the notification's payload is the HistoricalData
     * instance itself.
     */
    @Override public void update(Observable observable, Object data) {
        HistoricalData historicalData = HistoricalData.getInstance(this);

        if (data == historicalData) {
            showLoginPromptDialogIfNecessary();
        }
    }

    /**
     * Feeds mSections to the drawer list, one row per Section, with each row's layout chosen by
     * its style.
     */
    private class DrawerListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public DrawerListAdapter() { mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); }

        @Override
        public int getCount() {
            return mSections.length;
        }

        @Override
        public Section getItem(int position) {
            return mSections[position];
        }

        @Override
        public int getViewTypeCount() { return SectionStyles.values().length; }

        @Override
        public int getItemViewType(int position) { return mSections[position].style.ordinal(); }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled (int position) { return mSections[position].style == SectionStyles.HEADER ||
                                                         mSections[position].style == SectionStyles.ACCOUNT  ? false : super.isEnabled(position); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int layout;

            // The layout is chosen only when nothing is recycled; a convertView already has the
            // right layout because view types follow style.
            if (convertView == null) {

                switch(mSections[position].style) {
                    case ACCOUNT: layout = R.layout.drawer_list_account_item; break;
                    case PRIMARY: layout = R.layout.drawer_list_item; break;
                    case HEADER: layout = R.layout.drawer_sub_list_title; break;
                    case SECONDARY: layout = R.layout.drawer_sub_list_item; break;
                    default: assert false; return null;
                }

                convertView = mInflater.inflate(layout, parent, false);
            }

            switch(mSections[position].style) {
                // The account row is bound by giving it the activity as its listener; other rows
                // get text, and an icon wherever the layout includes an image view.
                case ACCOUNT: ((SmallAccountView)convertView).setInteractionListener(MainWindow.this); break;
                case PRIMARY:
                case HEADER:
                case SECONDARY:
                    TextView tv = (TextView) convertView.findViewById(R.id.text);
                    ImageView iv = (ImageView)convertView.findViewById(R.id.image);
                    Section section = getItem(position);
                    if (iv != null) iv.setImageResource(section.image_res_id);
                    tv.setText(section.localized_string);
                    break;
            }

            return convertView;
        }
    }
}
