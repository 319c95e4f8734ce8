/*
 * Hosts a tab bar of advice screens, with one tab per Section constant in declaration order, each
 * showing that section's fragment as a child fragment. Each tab change sends an analytics screen
 * view, recomputes whether sharing is allowed and invalidates the options menu.
 * onPrepareOptionsMenu then passes that flag to the host activity. A child fragment can call
 * enableSharingForFragment to turn sharing on while its tab is current. The tab host and the
 * sharing map exist only between onCreateView and onDestroyView.
 */
package com.briravo.clarityn.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briravo.clarityn.ClaritynApplication;
import com.briravo.clarityn.R;
import com.briravo.clarityn.activities.ClaritynActivity;
import com.briravo.clarityn.fragments.advice.FaqListFragment;
import com.briravo.clarityn.fragments.advice.PollenCalendarFragment;
import com.briravo.clarityn.fragments.advice.TipsFragment;
import com.briravo.clarityn.fragments.advice.YourAllergiesFragment;

import java.util.HashMap;
import java.util.Map;

public class AdviceFragment extends Fragment {
  public final static String TAG ="AdviceFragment";
  public static final String ANALYTICS_TAG = "Advice";
  private static final String RETAINED_FRAGMENT_TAG = "AdviceFragment.retained_fragment";

  FragmentTabHost mTabHost;
  private boolean mSharingEnabled = false;
  private Map<String, Boolean> sharingEnabledMap;

  private View createTabView(final Context context, final String text) {
    View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
    TextView tv = (TextView) view.findViewById(R.id.tabsText);
    tv.setText(text);
    return view;
  }
  private void addTab(final String title, final Class fragment_class) {
    TabHost.TabSpec spec = mTabHost.newTabSpec(title)
        .setIndicator(createTabView(getActivity(), title));
    mTabHost.addTab(spec, fragment_class, null);
  }
  /**
   * Each constant's label is also its tab tag and its key in the sharing map, so labels must be
   * unique.
   */
  public enum Section {
    Tips("Tips", TipsFragment.class),
    Allergies("Allergies", YourAllergiesFragment.class),
    FAQs("FAQs", FaqListFragment.class),
    Calendar("Calendar", PollenCalendarFragment.class);


    public final String localized_string;
    public final Class<? extends Fragment> fragment_class;

    Section(String loc_name, Class<? extends Fragment> cls) {
      this.localized_string = loc_name;
      this.fragment_class = cls;
    }
  }
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.advice, container, false);
    Section[] sections = Section.values();
    sharingEnabledMap = new HashMap<String, Boolean>(sections.length);

    mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
    mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
    mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      public void onTabChanged(String s) {
        Tracker t = ((ClaritynApplication)getActivity().getApplication()).getTracker();
        // Screen names take the form "Advice>Tips".
        t.setScreenName(ANALYTICS_TAG + ">" + s);
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // The calendar tab can always be shared; other tabs only once they enable it.
        mSharingEnabled = s.equals(Section.Calendar.localized_string)
            || sharingEnabledMap.get(s);
        getActivity().supportInvalidateOptionsMenu();
      }
    });
    // The map entry is put before its tab is added because adding the first tab makes it current.
    // That runs the listener above, which unboxes the map value for that tag.
    for (Section section : sections) {
      sharingEnabledMap.put(section.localized_string, false);
      addTab(section.localized_string, section.fragment_class);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    mTabHost = null;
    sharingEnabledMap = null;
    super.onDestroyView();
  }

  /**
   * The host activity must be a ClaritynActivity, or the cast fails.
   */
  @Override
  public void onPrepareOptionsMenu(final Menu menu) {
    ((ClaritynActivity) getActivity()).setSharingEnabled(mSharingEnabled);
    super.onPrepareOptionsMenu(menu);
  }

  /**
   * The match works by tag because the tab host tags each child fragment with its tab tag, so a
   * call from a fragment whose tab is not current is ignored. The flag lasts only until the next
   * tab change, which recomputes it from the map. Call this only while the view exists, since the
   * tab host is null after onDestroyView.
   */
  public void enableSharingForFragment(final Fragment fragment) {
    if (mTabHost.getCurrentTabTag().equals(fragment.getTag())) {
      mSharingEnabled = true;
      getActivity().supportInvalidateOptionsMenu();
    }
  }
}
