package com.briravo.clarityn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * Single-choice dialog for a post's audience. It reports the picked display label to the listener
 * selected by whichever newInstance overload was used.
 */
public class AudiencePickerDialog extends DialogFragment
{
	// Use this instance of the interface to deliver action events
	private OnDoneListener mListener;
	/**
	 * Index of the preselected row in localAudienceStrings. It keeps its prior value (0 on a fresh
	 * instance) when the given audience matches no label, and also when the audience is null.
	 */
	private int mCurrentAudience;
	
	public interface OnDoneListener
	{
		public void onAudienceSelected(String audience);
	}
	
	private static final String AUDIENCE_BUNDLE_TAG = 
				"AudiencePickerDialog.AUDIENCE_BUNDLE_TAG";
	private static final String LISTENER_MODE_BUNDLE_TAG = 
			"AudiencePickerDialog.LISTENER_MODE_BUNDLE_TAG";
	
	/**
	 * Only the mode goes into the arguments. onCreateDialog fetches the listener again from the
	 * host activity or the target fragment, so no listener reference is stored in the Bundle.
	 */
	private enum ListenerModes
	{
		NO_LISTENER,
		ACTIVITY_LISTENER,
		FRAGMENT_LISTENER
	}

	protected ListenerModes listenerMode;
	
	public AudiencePickerDialog () {}
	
	/**
	 * @param <T> An object that extends from both Fragment, and AudiencePickerDialog.OnDoneListener
	 * @param fragmentListener the listener object
	 * @param currentAudience current audience of post
	 */
	public static <T extends Fragment & AudiencePickerDialog.OnDoneListener> AudiencePickerDialog newInstance(T fragmentListener, 
			String currentAudience)
	{
		AudiencePickerDialog frag = new AudiencePickerDialog();
		Bundle args = new Bundle();
		args.putSerializable(AudiencePickerDialog.AUDIENCE_BUNDLE_TAG, currentAudience);
		
		// Set up the listener
		if (fragmentListener != null)
		{
			// FRAGMENT_LISTENER mode reads this target fragment back in onCreateDialog.
			frag.setTargetFragment(fragmentListener, 0); // ignored
			args.putSerializable(AudiencePickerDialog.LISTENER_MODE_BUNDLE_TAG, ListenerModes.FRAGMENT_LISTENER);
		}
		else
		{
			args.putSerializable(AudiencePickerDialog.LISTENER_MODE_BUNDLE_TAG, ListenerModes.NO_LISTENER);
		}
		
		frag.setArguments(args);
		
		return frag;
	}
	
	/**
	 * @param <T> A class object that extends from both Activity, and 
	 * 		[TargetActivity].AudiencePickerDialog.OnDoneListener
	 * @param activityListener the listener object
	 * @param currentAudience current audience of post
	 */
	public static <T extends Activity & AudiencePickerDialog.OnDoneListener> AudiencePickerDialog newInstance(T activityListener,
			String currentAudience)
	{
		AudiencePickerDialog frag = new AudiencePickerDialog();
		
		Bundle args = new Bundle();
		args.putSerializable(AudiencePickerDialog.AUDIENCE_BUNDLE_TAG, currentAudience);
		
		// Set the listener
		if (activityListener != null)
		{
			// The activity is never stored. onCreateDialog uses getActivity(), so the listener
			// must be the activity this dialog is attached to.
			args.putSerializable(AudiencePickerDialog.LISTENER_MODE_BUNDLE_TAG, ListenerModes.ACTIVITY_LISTENER);
		}
		else
		{
			args.putSerializable(AudiencePickerDialog.LISTENER_MODE_BUNDLE_TAG, ListenerModes.NO_LISTENER);
		}
		
		frag.setArguments(args);
		
		return frag;
	}
	
	/**
	 * Paired by index with localAudienceStrings. Entry i here belongs to label i there, so both
	 * arrays must keep the same order and length.
	 */
	public static String [] audienceStrings = 
		{
			"EVERYONE",
			"ALL_FRIENDS",
			"SELF"
		};
	
	public static String [] localAudienceStrings = 
		{
			"Public",
			"Friends",
			"Only Me"
		};

	// String to audienceString
	public static String audienceStringFromLocal (String local)
	{
		// Stays null when local matches no label, including when local is null.
		String res = null;
		for (int i = 0; i < localAudienceStrings.length; ++i)
		{
			if (localAudienceStrings[i].equals(local))
			{
				res = audienceStrings[i];
				break;
			}
		}
		
		return res;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		String currentAudience;
		// A value in saved state, when present, takes precedence over the creation argument.
		if (savedInstanceState != null && savedInstanceState.containsKey(AUDIENCE_BUNDLE_TAG))
		{
			currentAudience = (String) savedInstanceState.getSerializable(AUDIENCE_BUNDLE_TAG);
		}
		else
		{
			currentAudience = (String) getArguments().getSerializable(AUDIENCE_BUNDLE_TAG);
		}
		
		// Find out the realtime index (0, 1, 2) of the current default
		for (int i = 0; i < localAudienceStrings.length; ++i)
		{
			if (localAudienceStrings[i].equals(currentAudience))
			{
				mCurrentAudience = i;
				break;
			}
		}
		
		// Requires arguments from newInstance. A null mode makes the switch throw
		// NullPointerException.
		listenerMode = (ListenerModes) getArguments().getSerializable(LISTENER_MODE_BUNDLE_TAG);
		
		// Verify that the host activity implements the callback interface
		switch (listenerMode)
		{
			case ACTIVITY_LISTENER:
				// Instantiate the Dialog Listener so we can send events to the host
				mListener = (OnDoneListener)getActivity();
				break;
			
			case FRAGMENT_LISTENER:
				mListener = (OnDoneListener)getTargetFragment();
				break;
				
			case NO_LISTENER:
				break;
		}
		
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Audience")
				.setSingleChoiceItems(localAudienceStrings, mCurrentAudience, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The listener receives the display label, not the audienceStrings
							// value. audienceStringFromLocal maps it back.
							String audience = localAudienceStrings[which];
							if (mListener != null)
							{
								mListener.onAudienceSelected(audience);
							}
							// Every tap both reports and closes the dialog. There is no confirm
							// button.
							dismiss();
						}
					}
				);
		
		builder.create();
		
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
