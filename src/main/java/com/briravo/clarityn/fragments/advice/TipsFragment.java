/*
 * Shows a swipeable pager of tips obtained from the TipsManager singleton, with a spinner until
 * data arrives and a failure message if a fetch ends with no data. The fragment observes the
 * manager from onStart until onDestroyView. When the manager reports IDLE, the list is swapped
 * into the adapter, a random page is selected, and the activity's share target is set for that
 * tip. Each page is a nested TipFragment that rebuilds its tip from JSON and shrinks its text once
 * the tip image loads. Selecting a page updates sharing and sends an analytics event.
 */
package com.briravo.clarityn.fragments.advice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.briravo.clarityn.ClaritynApplication;
import com.briravo.clarityn.R;
import com.briravo.clarityn.activities.ClaritynActivity;
import com.briravo.clarityn.common.WebService;
import com.briravo.clarityn.fragments.AdviceFragment;
import com.briravo.clarityn.model.ResourceListManager;
import com.briravo.clarityn.model.TipsManager;
import com.briravo.clarityn.rest.clarityn.model.TipsGETresponse_schema;
import com.briravo.clarityn.widgets.TextViewPlus;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class TipsFragment extends Fragment implements Observer {

	private static final String TAG = "TipsFragment";
	private PageIndicator mIndicator;


	private int shortAnimationDuration;
	private View content;
	private View loading;
	private ViewPager pager;




	TextView failedView;

	/**
	 * Backing list for the adapter; gotTips replaces the reference rather than mutating it, so the
	 * adapter always reads whatever list this field currently holds.
	 */
	private List<TipsGETresponse_schema> tips;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.advice_tips, container, false);

		content = rootView.findViewById(R.id.content);
		// Hidden so that only the spinner shows until showContent runs.
		content.setVisibility(View.GONE);
				
		loading = rootView.findViewById(R.id.loading_spinner);
		failedView = (TextViewPlus)rootView.findViewById(R.id.tip_failed);

		shortAnimationDuration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);

		// Starts empty so the adapter reports zero pages until onStart or update supplies data.
		tips = new ArrayList<TipsGETresponse_schema>();

		pager = (ViewPager) content.findViewById(R.id.pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {

			@Override
			public Fragment getItem(int pos) {
				return TipFragment.newInstance(tips.get(pos));
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// Only the selected page gets a title, e.g. "3 of 7" for position 2 with 7 tips;
				// the other pages return an empty string, so the indicator shows only the current
				// one.
				return position == pager.getCurrentItem() ? String.valueOf(position + 1) + " of " +tips.size() : "";
			}


			@Override
			public int getCount() {
				return tips.size();
			}
			
			@Override
			public int getItemPosition(Object object) {
			    if (object instanceof TipFragment) {
			        TipFragment frag = (TipFragment) object;
			        // Pages whose tip is no longer in the list, matched by indexOf and so by
			        // equals, return POSITION_NONE, which makes the adapter drop and rebuild them
			        // after notifyDataSetChanged.
			        int index = tips.indexOf(frag.tip);
			        return index < 0 ? PagerAdapter.POSITION_NONE : index;
			    } else {
			        return super.getItemPosition(object);
			    }
			}
		});
		mIndicator = (TitlePageIndicator)rootView.findViewById(R.id.indicator);
		mIndicator.setViewPager(pager);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				((ClaritynActivity)getActivity()).setSharingUrl(null,
						tips.get(position).getTip(),
						WebService.getHtmlURLForTipImageID(tips.get(position).getImage()),
						new HitBuilders.EventBuilder().setCategory("UX").setAction("Tip shared").setLabel(""+position));
				((ClaritynApplication) getActivity().getApplication()).getTracker()
						.send(new HitBuilders.EventBuilder()
								.setCategory("UX")
								.setAction("Tip Shown").setLabel(String.valueOf(position))
								.build());
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		return rootView;
	}

	@Override
	public void onStart() {

		super.onStart();

		TipsManager manager = TipsManager.getInstance();
		// java.util.Observable does not register the same observer twice, so repeated onStart
		// calls leave a single registration.
		manager.addObserver(this);
		
		if(tips == null || tips.size() == 0){ //no point updating dataset if we already have it.
			// Only IDLE is handled here; in any other state the fragment waits for update to
			// deliver the next IDLE.
			switch (manager.getState()) {
			case IDLE:
				// A null result means nothing is cached yet, so a fetch is started and its outcome
				// arrives through update.
				tips = manager.getResourcesOrNull();
				if(tips == null){
					tips = new ArrayList<TipsGETresponse_schema>(); //make sure our adapter is running while we fetch stuff
					TipsManager.getInstance().fetchResources();
				} else {
					// Cached tips are shown without animation because the spinner has only just
					// appeared.
					gotTips(tips, false);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Pairs with addObserver in onStart so no callbacks reach a fragment whose views are gone.
		TipsManager.getInstance().deleteObserver(this);
		super.onDestroyView();
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof ResourceListManager.State) {
			ResourceListManager.State state = (ResourceListManager.State)data;
			switch (state) {
			case IDLE:
				TipsManager manager = TipsManager.getInstance();
				List<TipsGETresponse_schema> tmpTips = manager.getResourcesOrNull();
				if (tmpTips != null) {
					// Fresh results fade in; a null list after a fetch means it ended without
					// data, so the failure text is shown instead.
					gotTips(tmpTips, true);
				} else {
					failedGetTips();
				}
				break;
			default:
				break;
			}
		}
	}

	private void gotTips(List<TipsGETresponse_schema> tips, boolean animateUIChanges) {
		// An empty list keeps the previous tips and does not enable sharing, but the content is
		// still revealed.
		if(tips.size()>0){
			this.tips = tips;
			// The adapter must learn the new count before setCurrentItem, which otherwise clamps
			// the index against the old count of zero.
			pager.getAdapter().notifyDataSetChanged();
			// Picks a random starting page, e.g. 0 to 4 for five tips.
			pager.setCurrentItem(new Random().nextInt(tips.size()));
			((ClaritynActivity)getActivity()).setSharingUrl(null,
					tips.get(pager.getCurrentItem()).getTip(),
					WebService.getHtmlURLForTipImageID(tips.get(pager.getCurrentItem()).getImage()),
					new HitBuilders.EventBuilder().setCategory("UX").setAction("Tip shared").setLabel(""+pager.getCurrentItem()));

			((AdviceFragment)getParentFragment()).enableSharingForFragment(this);

		}
		showContent(animateUIChanges);
	}

	private void failedGetTips() {
		// The content view stays GONE, leaving only the failure message visible.
		loading.setVisibility(View.GONE);
		failedView.setVisibility(View.VISIBLE);
	}
	
	
	public static class TipFragment extends Fragment{
		private static final String TIP_BUNDLE_TAG = "PageFragment.TIP_BUNDLE_TAG";

		/**
		 * The tip is stored as a JSON string in the arguments, so a page recreated by the state
		 * adapter can rebuild it without the parent's list.
		 */
		public static TipFragment newInstance(TipsGETresponse_schema tip){
			TipFragment frag = new TipFragment();
			Bundle args = new Bundle();
			args.putString(TIP_BUNDLE_TAG, WebService.GSON_INSTANCE.toJson(tip));
			frag.setArguments(args);
			
			return frag;
		}
		
		TipsGETresponse_schema tip;
		ImageView imageView;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Saved state wins when it holds the key; otherwise the tip is rebuilt from the
			// arguments.
			if(savedInstanceState != null && savedInstanceState.containsKey(TIP_BUNDLE_TAG)){
				tip = WebService.GSON_INSTANCE.fromJson(savedInstanceState.getString(TIP_BUNDLE_TAG), TipsGETresponse_schema.class);
			} else {
				tip = WebService.GSON_INSTANCE.fromJson(getArguments().getString(TIP_BUNDLE_TAG), TipsGETresponse_schema.class);
			}
			
			ViewGroup root = ((ViewGroup)inflater.inflate(R.layout.advice_tip, container,false));
			
			final TextView textView = ((TextView)root.findViewById(R.id.tip_text));
			textView.setText(tip.getTip());
			
			final TextView smallTextView = ((TextView)root.findViewById(R.id.tip_text_small));
			smallTextView.setText(tip.getTip());
			
			imageView = ((ImageView)root.findViewById(R.id.tip_image));
			Picasso.with(getActivity()).load(WebService.getImageURLForID(tip.getImage())).into(imageView, new Callback() {
				
				@Override
				public void onSuccess() {
					// With the default centre pivot, e.g. a small height of 40 and a large height
					// of 100 give sf 0.4 and diff 60; the shrunk text spans 30 to 70, and moving
					// it down 30 aligns its bottom with the original bottom while it fades out and
					// the small text fades in.
					float sf = (float)smallTextView.getHeight() / (float)textView.getHeight();
					float diff = textView.getHeight() - smallTextView.getHeight();
					textView.animate().setDuration(500).scaleY(sf).translationY(diff/2).alpha(0f).setInterpolator(new AccelerateInterpolator());
					smallTextView.animate().setDuration(500).alpha(1.0f).setInterpolator(new AccelerateInterpolator());
					
				}
				
				@Override
				public void onError() {
					
				}
			});
			return root;
		}
		
		@Override
		public void onDestroyView() {
			// Cancels any pending load so its callback never animates views from a destroyed
			// layout.
			Picasso.with(getActivity()).cancelRequest(imageView);
			imageView = null;
			super.onDestroyView();
		}
	}

	private void showContent(boolean animated) {
		if(animated) {

			content.setAlpha(0f);
			content.setVisibility(View.VISIBLE);
			content.animate()
			.alpha(1f)
			.setDuration(shortAnimationDuration)
			.setListener(null);


			loading.animate()
			.alpha(0f)
			.setDuration(shortAnimationDuration)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// The spinner is removed only after its fade ends, so the fade stays visible.
					loading.setVisibility(View.GONE);
				}
			});
		} else {

			// Alpha values are set explicitly in case an earlier animation left them part-way.
			content.setAlpha(1f);
			content.setVisibility(View.VISIBLE);
			loading.setAlpha(0f);
			loading.setVisibility(View.GONE);
		}
	}
}
