/*
 * Base activity offering tab setup, an action-bar title, and a menu with share, images and switch
 * items whose visibility subclasses control. Share state (intent, analytics event, drawable
 * resource) lives in fields and is handed to the ClaritynActionProvider whenever the menu exists,
 * so the share setters work before or after onCreateOptionsMenu. Picking a share target sends the
 * analytics event and, for resource shares, copies the resource with
 * StorageUtils.copyPNGToExternal. On creation it asks WebService for a message and shows it in a
 * dialog until that exact text is acknowledged, recording it in default shared preferences.
 */
package com.briravo.clarityn.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briravo.clarityn.ClaritynApplication;
import com.briravo.clarityn.R;
import com.briravo.clarityn.common.WebService;
import com.briravo.clarityn.utils.StorageUtils;
import com.briravo.clarityn.widgets.ClaritynActionProvider;

public class ClaritynActivity extends ActionBarActivity implements
		WebService.GetMessageDelegate {
	private static final String TAG = "ClaritynActivity";
	private TabHost mTabHost;
	private Intent mShareIntent;
	private ClaritynActionProvider mShareActionProvider;
	/**
	 * Last requested share-item visibility, applied whenever the menu is built.
	 */
	private boolean mSharingInitial = false;
	/**
	 * Analytics event sent each time a share target is picked.
	 */
	private HitBuilders.EventBuilder mShareIntentHit;
	private MenuItem mShareItem, mImagesItem, mSwitchItem;
	/**
	 * Drawable resource copied out on share; 0 marks a URL share with nothing to copy.
	 */
	private int mShareResource;
	/**
	 * Set in onDestroy so a posted message dialog is not shown afterwards.
	 */
	private boolean mDestroyed;
	private static String mShareAudience;

	protected View createTabView(final Context context, final String text) {
		// Inflating with a null parent means the layout params on the layout's root are not
		// applied.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * Each tab's content is an empty View, so tabs act only as indicators and the label doubles as
	 * the tag; setTabHost must run first.
	 */
	protected void addTab( String label) {
		TabHost.TabSpec spec = mTabHost.newTabSpec(label)
				.setIndicator(createTabView(this, label));
		spec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return new View(ClaritynActivity.this.getApplicationContext());
			}
		});
		mTabHost.addTab(spec);
	}

	protected void setTabHost(TabHost tabHost) {
		mTabHost = tabHost;
		// setup() must run before tabs are added to a TabHost that was found by id.
		mTabHost.setup();
	}

	protected void setActionBarTitle(CharSequence title) {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayShowTitleEnabled(true);
		// SpannableString keeps any spans the given CharSequence carries.
		SpannableString s = new SpannableString(title);
		ab.setTitle(s);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate menu resource file.
		this.getMenuInflater().inflate(R.menu.action_bar_share_menu, menu);

		// Locate MenuItem with ShareActionProvider
		mShareItem = menu.findItem(R.id.menu_share);
		// Ensure visibility of share item in the toolbar accorcing to the last
		// requested state (if any)
		mShareItem.setVisible(mSharingInitial);

		// Images and switch items start hidden; setImagesEnabled and setMenuSwitchListener reveal
		// them.
		mImagesItem = menu.findItem(R.id.menu_images);
		mImagesItem.setVisible(false);

		mSwitchItem = menu.findItem(R.id.menu_switch);
		mSwitchItem.setVisible(false);

		// Fetch and store ShareActionProvider
		mShareActionProvider = (ClaritynActionProvider) MenuItemCompat
				.getActionProvider(mShareItem);
		// Keyed by the concrete class name, so each subclass gets its own share history file.
		mShareActionProvider.setShareHistoryFileName(this.getClass().getName());
		mShareActionProvider
				.setOnShareTargetSelectedListener(new ClaritynActionProvider.OnShareTargetSelectedListener() {
					@Override
					public boolean onShareTargetSelected(
							ClaritynActionProvider shareActionProvider,
							Intent intent) {
						Tracker t = ((ClaritynApplication) getApplication())
								.getTracker();
						// The event builder stored by setShareIntent is built and sent on every
						// pick.
						t.send(mShareIntentHit.build());
						// 0 is set by setSharingUrl, whose shares have no file to copy.
						if (mShareResource != 0) {
							StorageUtils.copyPNGToExternal(ClaritynActivity.this,
									mShareResource);
						}
						// Return false for normal behavior
						return false;
					}
				});

		// Share intent may have been set before the menu was initiated
		if (mShareIntent != null) {
			// Re-passing the stored values hands the intent to the provider that now exists.
			setShareIntent(mShareIntent, mShareIntentHit);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	// Store the share intent and hand it to the action provider once it exists.
	private void setShareIntent(Intent shareIntent,
			HitBuilders.EventBuilder shareIntentHit) {
		mShareIntent = shareIntent;
		mShareIntentHit = shareIntentHit;
		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(mShareIntent);
		}
	}

	public void setSharingEnabled(boolean value) {
		if (mShareItem == null) {
			// We must delay specifying the mShareItem visibility until the menu
			// has been constructed. Save onto a member variable.
			mSharingInitial = value;
		} else {
			// Also saved here, so a rebuilt menu shows the last requested visibility.
			mSharingInitial = value;
			if (value != mShareItem.isVisible()) {
				mShareItem.setVisible(value);
			}
		}
	}

	/**
	 * Calls before the menu is built have no effect, since no pending value is stored here.
	 */
	public void setImagesEnabled(boolean value) {
		if (mImagesItem != null && value != mImagesItem.isVisible()) {
			mImagesItem.setVisible(value);
		}
	}

	/**
	 * A null listener hides the switch; otherwise the switch inside the item's action view is
	 * shown and wired. Nothing happens before the menu exists.
	 */
	public void setMenuSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
		if (mSwitchItem != null) {
			if (listener == null) {
				mSwitchItem.setVisible(false);
			} else {
				mSwitchItem.setVisible(true);
				CompoundButton sw = (CompoundButton)MenuItemCompat.getActionView(mSwitchItem).findViewById(R.id.switchForActionBar);
				sw.setOnCheckedChangeListener(listener);
			}
		}
	}
	
	/**
	 * Needs the menu to be built; a change of state also fires the listener set through
	 * setMenuSwitchListener.
	 */
	public void setMenuSwitchChecked(boolean value) {
		CompoundButton sw = (CompoundButton)MenuItemCompat.getActionView(mSwitchItem).findViewById(R.id.switchForActionBar);
		sw.setChecked(value);
	}

	public boolean isMenuSwitchChecked() {
		CompoundButton sw = (CompoundButton)MenuItemCompat.getActionView(mSwitchItem).findViewById(R.id.switchForActionBar);
		return sw.isChecked();
		
	}

	/**
	 * A null message falls back to the built-in promotional text; the intent streams the external
	 * PNG, with the resource copied out when a target is picked.
	 */
	public  void setSharingResource(int identifier, String shareSubject, String shareMessage, HitBuilders.EventBuilder shareIntentHit) {
		mShareResource = identifier;
		if (shareMessage == null) shareMessage = "Manage hayfever with Clarityn's Pollen Forecast App http://play.google.com/store/apps/details?id=com.briravo.clarityn";
		setShareIntent(getShareIntentForLocalImage(shareSubject, shareMessage), shareIntentHit);
	}

	/**
	 * A null path only hides the share item and leaves the previous intent in place; otherwise
	 * clearing mShareResource stops the copy on selection.
	 */
	public void setSharingUrl(String subject, String message, Uri imagePath, HitBuilders.EventBuilder shareIntentHit) {
		if( imagePath == null) {
			this.setSharingEnabled(false);
		} else {
			mShareResource = 0;
			setShareIntent(getShareIntentUrlImage(subject,  message, imagePath), shareIntentHit);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_images:
                Intent intent = new Intent(this, ImagesActivity.class);
                startActivity(intent);
                return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Sends the message as text and the external PNG URI as the stream, with a default subject
	 * when none is given.
	 */
	public static Intent getShareIntentForLocalImage(String shareSubject,
			String shareMessage) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		// Add the message with a reference to the saved file
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				(shareSubject == null ? "Thought you'd like this" : shareSubject));
		Uri bmpUri = StorageUtils.getPNGExternalURI();
		shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
		// Make sure to set the type
		shareIntent.setType("image/png");
		return shareIntent;
	}

	public static Intent getShareIntentUrlImage(String shareSubject,
			String message, Uri shareImageURl) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		// Build string containing optional message followed by the image URL
		String prefix = (message == null ? "" : (message + " "));
		shareIntent.putExtra(Intent.EXTRA_TEXT, prefix + shareImageURl.toString());
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				(shareSubject == null ? "Thought you'd like this" : shareSubject));
		// Make sure to set the type
		shareIntent.setType("text/plain");
		return shareIntent;
	}

	private void showDialogFragment(DialogFragment dialogFragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager()
				.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		dialogFragment.show(ft, "dialog");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This activity is the delegate, so onMessage receives the result.
		WebService.getInstance().getMessageAsync(this, this);
	}

	@Override
	public void onMessage(@NonNull final String message) {
		// A message is shown only if it differs from the last acknowledged one. It is recorded
		// only when OK is pressed, so dismissing it any other way shows it again on the next
		// creation.
		String oldMessage = PreferenceManager.getDefaultSharedPreferences(this).getString(HAS_SEEN_MESSAGE_KEY, null);
		if (oldMessage == null || !oldMessage.equals(message)) {
			// Posting to the main looper runs the dialog on the UI thread whatever thread calls
			// onMessage.
			Handler mainHandler = new Handler(this.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					// A finished or destroyed activity has no window to show the dialog in. A
					// recreated activity asks for the message again in its onCreate.
					if (isFinishing() || mDestroyed) return;
					new AlertDialog.Builder(ClaritynActivity.this).setTitle("Clarityn").setMessage(message).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ClaritynActivity.this);
									final SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString(HAS_SEEN_MESSAGE_KEY, message);
									editor.commit();
								}
							}
					).show();
				}
			};
			mainHandler.post(myRunnable);
		}
	}

	private static final String HAS_SEEN_MESSAGE_KEY = "hasSeenMessageKey";
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy() {
		// Set before super so a dialog runnable posted earlier sees it.
		mDestroyed = true;
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
       super.onSaveInstanceState(savedInstanceState);
   }

}
