/*
 * Shows shareable images in a swipeable pager, one fragment per image ID string, with a circle
 * indicator under it. On start the activity observes the ShareablesManager singleton and either
 * uses its cached list or asks it to fetch one. When update() sees the manager back in IDLE, a
 * list triggers gotShareables, which fades the content in, and null shows the failure view. The
 * adapter and the page listener both read the shareables field, so replacing it must be followed
 * by notifyDataSetChanged. Each page selection hands the page's HTML URL to setSharingUrl and
 * sends a "Shareable Shown" analytics event.
 */
package com.briravo.clarityn.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.briravo.clarityn.ClaritynApplication;
import com.briravo.clarityn.R;
import com.briravo.clarityn.common.WebService;
import com.briravo.clarityn.model.ResourceListManager;
import com.briravo.clarityn.model.ShareablesManager;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class ImagesActivity extends ClaritynActivity implements Observer {
	
	ViewPager mPager;
	CirclePageIndicator mIndicator;
	
	/**
	 * Image IDs backing the adapter; starts empty, so getCount is 0 until gotShareables swaps in a
	 * non-empty list.
	 */
	private List<String> shareables;
	
	// UI components
    private View contentView;
    private View loadingView;
    private View failedView;
	private int shortAnimationDuration;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.shareable_images);
		setSharingEnabled(true);
		
		contentView = findViewById(R.id.content);
		contentView.setVisibility(View.GONE);
        loadingView = findViewById(R.id.loading_spinner);
        failedView = findViewById(R.id.shareable_failed);

		// One duration shared by both fade animations in showContent.
		shortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);
		
		shareables = new ArrayList<String>();
		
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			
			@Override
			public Fragment getItem(int position) {
				// Pages may be destroyed and rebuilt by FragmentStatePagerAdapter, so each
				// fragment carries its ID in arguments rather than a reference to this list.
				return PageFragment.<PageFragment>newInstance(shareables.get(position));
			}
			
			@Override
			public int getCount() {
				return shareables.size();
			}
			
			@Override
			public int getItemPosition(Object object) {
				
				// The base class reports every page as unchanged, so notifyDataSetChanged alone
				// would keep stale pages; here a fragment's new index is looked up by ID. Example:
				// [a,b,c] becomes [c,a]; c's fragment reports 0, a's reports 1, b's reports
				// POSITION_NONE and is dropped. With duplicate IDs indexOf returns the first
				// match.
				int index;
				if (object instanceof PageFragment) {
					// Retrieve the position of the Fragment (or POSITION_NONE, if it was removed)
					PageFragment frag = (PageFragment) object;					
					index = shareables.indexOf(frag.shareable);
					
					if (index < 0) index = POSITION_NONE; // content has been removed
					
				} else {
					index = super.getItemPosition(object);
				}
				return index;
			}
		});
		
		mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		// Registered on the indicator, which is bound to the pager, so page changes still arrive
		// here.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// The label is the zero-based page index, e.g. "2" for the third image.
				setSharingUrl(null, null, 
						WebService.getHtmlURLForShareableImageID(shareables.get(position)), 
						new HitBuilders.EventBuilder()
					    .setCategory("UX")
					    .setAction("Shareable shared")
					    .setLabel(position+""));
				((ClaritynApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
					    .setCategory("UX")
					    .setAction("Shareable Shown")
					    .setLabel(String.valueOf(position))
					    .build());
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setElevation(0);
        ab.setHomeButtonEnabled(true);
        setActionBarTitle("Images");		
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		
		ShareablesManager shareablesManager = ShareablesManager.getInstance();
		shareablesManager.addObserver(this);
		
		// Fetches only while nothing is loaded; if the manager is busy, the default branch does
		// nothing and update() delivers the outcome. Repeated onStart calls are harmless because
		// java.util.Observable ignores an observer it already holds.
		if( shareables == null || shareables.size() == 0) {
			// check shareables manager state
			switch(shareablesManager.getState()) {
				case IDLE:
					// Null means nothing cached; the empty list set next keeps getCount working
					// while the fetch runs. Cached data is shown at once, without animation.
					shareables = shareablesManager.getResourcesOrNull();
					if(shareables == null) {
						// request resources from service
						shareables = new ArrayList<String>();
						shareablesManager.fetchResources();
					} else {
						gotShareables(shareables, false);
					}
				break;
			
				default: break;
			}
		}
	}	
	
	
	@Override
	public void onDestroy() {
		// Unregistered before super so the singleton no longer holds this activity.
		ShareablesManager.getInstance().deleteObserver(this);		
		super.onDestroy();
	}

	
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	
	@Override
	public void onBackPressed() {
		finish();
	}
	

	/**
	 * An empty list keeps the previous list and pages but still reveals the content view.
	 */
	private void gotShareables(List<String> shareables, boolean animateUIChanges) {
		
		if(shareables.size() > 0) {
			this.shareables = shareables;
			mPager.getAdapter().notifyDataSetChanged();
			
			// Set before the random jump because ViewPager only reports onPageSelected when the
			// index changes; if the random pick equals the current item, this call is what sets
			// the URL.
			setSharingUrl(null, null, 
					WebService.getHtmlURLForShareableImageID(shareables.get(mPager.getCurrentItem())), 
					new HitBuilders.EventBuilder()
				    .setCategory("UX")
				    .setAction("Shareable shared")
				    .setLabel(mPager.getCurrentItem()+""));
			
			// Pick a random shareable to be shown initially
			mPager.setCurrentItem(new Random().nextInt(shareables.size()));
			setSharingEnabled(true);
		}
		showContent(animateUIChanges);		
	}

	
	/**
	 * The content view stays hidden; only the spinner is swapped for the failure message.
	 */
	private void getShareablesFailed() {
		loadingView.setVisibility(View.GONE);
		failedView.setVisibility(View.VISIBLE);
	}
	
	
    private void showContent(boolean animated) {
        // A failure shown by an earlier fetch goes once content arrives.
        failedView.setVisibility(View.GONE);
        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
    	if(animated) {
	        contentView.setAlpha(0f);
	        contentView.setVisibility(View.VISIBLE);
	
	        // Animate the content view to 100% opacity, and clear any animation
	        // listener set on the view.
	        contentView.animate()
	                .alpha(1f)
	                .setDuration(shortAnimationDuration)
	                .setListener(null);
	
	        // Animate the loading view to 0% opacity. After the animation ends,
	        // set its visibility to GONE as an optimization step (it won't
	        // participate in layout passes, etc.)
	        loadingView.animate()
	                .alpha(0f)
	                .setDuration(shortAnimationDuration)
	                .setListener(new AnimatorListenerAdapter() {
	                    @Override
	                    public void onAnimationEnd(Animator animation) {
	                        loadingView.setVisibility(View.GONE);
	                    }
	                });
    	} else {
    		// Non-animated path, used when cached data is shown during onStart.
    		contentView.setAlpha(1f);
	        contentView.setVisibility(View.VISIBLE);
    		loadingView.setAlpha(0f);
    		loadingView.setVisibility(View.GONE);
    	}
    }
    
    
	@Override
	public void update(Observable observable, Object data) {
		// Notifications with other payloads are ignored; IDLE means a fetch has ended, and a null
		// list then counts as failure.
		if(data instanceof ResourceListManager.State) {
			
			ResourceListManager.State state = (ResourceListManager.State) data;
			
			if( state == ResourceListManager.State.IDLE) {
				ShareablesManager shareablesManager = ShareablesManager.getInstance();
				List<String> tmpShareables = shareablesManager.getResourcesOrNull();
				if(tmpShareables != null) {
					gotShareables(tmpShareables, true);
				} else {
					getShareablesFailed();
				}
			}
			
		}
	}

	
	
	
	/**
	 * Static so the framework can recreate it through its no-argument constructor.
	 */
	public static class PageFragment extends Fragment {
		
		private static final String SHAREABLE_BUNDLE_TAG = "PageFragment.SHAREABLE_BUNDLE_TAG";
		
		String shareable;
		ImageView imageView;
		
		public static <T extends Fragment> PageFragment newInstance(String shareable) {
			
			PageFragment frag = new PageFragment();
			
			Bundle args = new Bundle();
			// The ID is stored as a Gson JSON string and decoded the same way in onCreateView.
			args.putString(SHAREABLE_BUNDLE_TAG, WebService.GSON_INSTANCE.toJson(shareable));
			frag.setArguments(args);
			
			return frag;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			if (savedInstanceState != null && savedInstanceState.containsKey(SHAREABLE_BUNDLE_TAG)) {
				this.shareable = WebService.GSON_INSTANCE.fromJson(savedInstanceState.getString(SHAREABLE_BUNDLE_TAG), String.class);
			} else {
				// Relies on arguments set by newInstance; a fragment built any other way has none
				// here and fails.
				this.shareable = WebService.GSON_INSTANCE.fromJson(getArguments().getString(SHAREABLE_BUNDLE_TAG), String.class);
			}

			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.shareable, container, false);
			imageView = (ImageView) root.findViewById(R.id.share_image);
			Activity activity = getActivity();
			// Picasso loads the image asynchronously into the view.
			Picasso.with(activity).load(WebService.getImageURLForID(shareable)).into(imageView);
			return root;
		}
		
		@Override
		public void onDestroyView() {
			// Cancel any in-progress Picasso requests for this UI element, and allow it to be GC'd
			Picasso.with(getActivity()).cancelRequest(imageView);
			imageView = null;
			
			super.onDestroyView();
		}
	}	
}
