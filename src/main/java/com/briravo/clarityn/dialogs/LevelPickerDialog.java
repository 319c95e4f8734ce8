/*
 * Shows a single-choice list of pollen levels and reports the tapped one to a listener. One of the
 * two newInstance factories packs the default level and a listener mode into the arguments bundle.
 * onCreateDialog reads that bundle back, resolves the listener from the host activity or the
 * target fragment according to the mode, preselects the default and builds the list. A tap calls
 * onLevelSelected with the matching level and then dismisses the dialog.
 */
package com.briravo.clarityn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.briravo.clarityn.common.PollenLevel;

public class LevelPickerDialog extends DialogFragment 
{
	private static final String LEVEL_BUNDLE_TAG = 
			"LevelPickerDialog.LEVEL_BUNDLE_TAG";
	private static final String LISTENER_MODE_BUNDLE_TAG = 
			"LevelPickerDialog.LISTENER_MODE_BUNDLE_TAG";
	
	public interface LevelPickerDialogListener
	{
		public void onLevelSelected (PollenLevel level);
	}
	
	LevelPickerDialogListener mListener;
	
	/**
	 * The mode is kept in the arguments instead of the listener object itself, so onCreateDialog
	 * can look the listener up again from its host whenever the fragment is created.
	 */
	private enum ListenerModes
	{
		NO_LISTENER,
		ACTIVITY_LISTENER,
		FRAGMENT_LISTENER
	}

	protected ListenerModes listenerMode;
	
	PollenLevel mDefault;

	public LevelPickerDialog () {}
	
	public static <T extends Fragment & LevelPickerDialogListener> LevelPickerDialog newInstance(T fragmentListener, 
			PollenLevel levelDefault)
	{
		LevelPickerDialog frag = new LevelPickerDialog();
		Bundle args = new Bundle();
		args.putSerializable(LevelPickerDialog.LEVEL_BUNDLE_TAG, levelDefault);
		
		// Set up the listener
		if (fragmentListener != null)
		{
			// onCreateDialog later casts this target fragment to the listener; the request code is
			// not read anywhere here.
			frag.setTargetFragment(fragmentListener, 0); // ignored
			args.putSerializable(LevelPickerDialog.LISTENER_MODE_BUNDLE_TAG, ListenerModes.FRAGMENT_LISTENER);
		}
		else
		{
			args.putSerializable(LevelPickerDialog.LISTENER_MODE_BUNDLE_TAG, ListenerModes.NO_LISTENER);
		}
		
		frag.setArguments(args);
		
		return frag;
	}
	
	public static <T extends Activity & LevelPickerDialogListener> LevelPickerDialog newInstance (T activityListener,
			PollenLevel levelDefault)
	{
		LevelPickerDialog frag = new LevelPickerDialog();
		
		Bundle args = new Bundle();
		args.putSerializable(LevelPickerDialog.LEVEL_BUNDLE_TAG, levelDefault);
		
		// Set the listener
		if (activityListener != null)
		{
			args.putSerializable(LevelPickerDialog.LISTENER_MODE_BUNDLE_TAG, ListenerModes.ACTIVITY_LISTENER);
		}
		else
		{
			args.putSerializable(LevelPickerDialog.LISTENER_MODE_BUNDLE_TAG, ListenerModes.NO_LISTENER);
		}
		
		frag.setArguments(args);
		
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (savedInstanceState != null && savedInstanceState.containsKey(LEVEL_BUNDLE_TAG))
		{
			mDefault = (PollenLevel) savedInstanceState.getSerializable(LEVEL_BUNDLE_TAG);
		}
		else
		{
			// With no saved level this falls back to the default given to newInstance, which may
			// be null if the caller passed null.
			mDefault = (PollenLevel) getArguments().getSerializable(LEVEL_BUNDLE_TAG);
		}
		
		listenerMode = (ListenerModes) getArguments().getSerializable(LISTENER_MODE_BUNDLE_TAG);
		
		// Verify that the host activity implements the callback interface
		switch (listenerMode)
		{
			case ACTIVITY_LISTENER:
				// Instantiate the Dialog Listener so we can send events to the host
				mListener = (LevelPickerDialogListener)getActivity();
				break;
			
			case FRAGMENT_LISTENER:
				mListener = (LevelPickerDialogListener)getTargetFragment();
				break;
				
			case NO_LISTENER:
				break;
		}
		
		// levels, items and the radio positions share one index, so which in the click handler
		// maps straight back to levels[which].
		final PollenLevel[] levels = PollenLevel.valuesExcludingNone();
		String[] items = new String[levels.length];
		// Stays 0 when mDefault matches none of the levels, so the first item is preselected then;
		// a null default, for example, checks item 0.
		int checkedItem = 0;
		for (int i=0; i<levels.length; i++){
			PollenLevel level = levels[i];
			items[i] = level.localizedString();
			// Levels are compared by identity, not with equals.
			if (mDefault == level){
				checkedItem = i;
			}
		}
		
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Show notifications if level is at least")
				.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						if (mListener != null) {
							mListener.onLevelSelected(levels[which]);
						}
						// The dialog closes on the first tap, so there is no separate confirm
						// button.
						dialog.dismiss();
					}
				});
		
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
