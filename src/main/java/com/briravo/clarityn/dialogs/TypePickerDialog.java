/*
 * Lets the user tick a non-empty set of pollen types and hands that set to a listener when Done is
 * pressed. A newInstance factory copies the starting set into a new HashSet and stores it,
 * together with a listener mode, in the arguments. onCreateDialog restores the working set from
 * saved state or from the arguments, resolves the listener from the activity or the target
 * fragment, and builds one checkbox per PollenType value. The checkbox handler edits mTypes in
 * place and enables Done only while the set holds at least one type. onSaveInstanceState keeps
 * that working set across recreation.
 */
package com.briravo.clarityn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.briravo.clarityn.R;
import com.briravo.clarityn.common.PollenType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class TypePickerDialog extends DialogFragment 
{
	private static final String TYPE_BUNDLE_TAG = 
			"TypePickerDialog.TYPE_BUNDLE_TAG";
	private static final String LISTENER_MODE_BUNDLE_TAG = 
			"TypePickerDialog.LISTENER_MODE_BUNDLE_TAG";
	
	// Use this instance of the interface to deliver action events
	private OnDoneListener mListener;
	
	// Host activity must implement this callback interface to get events
	public interface OnDoneListener 
	{
		void onTypesSelected(Set<PollenType> types);
	}
	
	private enum ListenerModes
	{
		NO_LISTENER,
		ACTIVITY_LISTENER,
		FRAGMENT_LISTENER
	}

	protected ListenerModes listenerMode;
	
	/**
	 * This working selection is shared by the checkbox handler, the Done handler, the show
	 * listener and onSaveInstanceState.
	 */
	Set<PollenType> mTypes;
	
	public TypePickerDialog () {}
	
	public static <T extends Fragment & OnDoneListener> TypePickerDialog newInstance(T fragmentListener, 
			Set<PollenType> types)
	{
		TypePickerDialog frag = new TypePickerDialog();
		Bundle args = new Bundle();
		// The copy is needed because the bundle needs a Serializable value and the Set interface
		// is not one; it also means the caller's own set is never what the arguments hold.
		HashSet<PollenType> hs = new HashSet<PollenType>();
		// types must not be null, since addAll throws on a null argument.
		hs.addAll(types);
		args.putSerializable(TypePickerDialog.TYPE_BUNDLE_TAG, hs);
		
		// Set up the fragmentListener
		if (fragmentListener != null)
		{
			frag.setTargetFragment(fragmentListener, 0);
			args.putSerializable(TypePickerDialog.LISTENER_MODE_BUNDLE_TAG, ListenerModes.FRAGMENT_LISTENER);
		}
		else
		{
			args.putSerializable(TypePickerDialog.LISTENER_MODE_BUNDLE_TAG, ListenerModes.NO_LISTENER);
		}
		
		frag.setArguments(args);
		
		return frag;
	}
	
	public static <T extends Activity & OnDoneListener> TypePickerDialog newInstance(T activityListener, 
			HashSet<PollenType> types)
	{
		TypePickerDialog frag = new TypePickerDialog();
		
		Bundle args = new Bundle();
		HashSet<PollenType> hs = new HashSet<PollenType>();
		// This is the same copy as in the fragment variant, so both factories store a HashSet.
		hs.addAll(types);
		args.putSerializable(TypePickerDialog.TYPE_BUNDLE_TAG, hs);
		
		// Set the listener
		if (activityListener != null)
		{
			args.putSerializable(TypePickerDialog.LISTENER_MODE_BUNDLE_TAG, ListenerModes.ACTIVITY_LISTENER);
		}
		else
		{
			args.putSerializable(TypePickerDialog.LISTENER_MODE_BUNDLE_TAG, ListenerModes.NO_LISTENER);
		}
		
		frag.setArguments(args);
		
		return frag;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keeps the user's unsaved checkbox edits across recreation; onCreateDialog reads them back.
		outState.putSerializable(TYPE_BUNDLE_TAG, (Serializable) mTypes);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// Saved state takes priority over the arguments, so ticks the user has not yet confirmed
		// survive recreation.
		if (savedInstanceState != null && savedInstanceState.containsKey(TYPE_BUNDLE_TAG))
		{
			mTypes = (Set<PollenType>) savedInstanceState.getSerializable(TYPE_BUNDLE_TAG);
		}
		else
		{
			mTypes = (Set<PollenType>) getArguments().getSerializable(TYPE_BUNDLE_TAG);
		}
		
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
		
		// types, typeStrings and checkedItems share one index, so which in the click handler maps
		// back to types[which]; a type starts ticked only if mTypes already contains it.
		final PollenType[] types = PollenType.values();
		String[] typeStrings = new String[types.length];
		boolean[] checkedItems = new boolean[types.length];
		for (int i=0; i<types.length; i++){
			PollenType type = types[i];
			typeStrings[i] = type.localizedString();
			checkedItems[i] = mTypes.contains(type);
		}
		
		builder.setTitle("Show notifications for pollen types")
				.setMultiChoiceItems(typeStrings, checkedItems, new DialogInterface.OnMultiChoiceClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked){

						PollenType type = types[which];

						// mTypes is a set, so adding a type that is already there, or removing one
						// that is absent, leaves it unchanged.
						if (isChecked) {
							mTypes.add(type);
						} else {
							mTypes.remove(type);
						}

						// disable the done button if no types are selected

						AlertDialog d = (AlertDialog) dialog;
						Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
						// For example, unticking the last type leaves a size of 0 and greys out
						// Done; ticking any type again enables it.
						b.setEnabled(mTypes.size() != 0);
					}
				})
			   .setPositiveButton(R.string.done, new DialogInterface.OnClickListener(){
				   @Override
				   public void onClick(DialogInterface dialog, int id){
					   if (mListener != null) {
						   // The listener receives the live mTypes set, not a copy, which is the
						   // same object the checkboxes edit.
						   mListener.onTypesSelected(mTypes);
					   }
				   }
			   });
		
		// Create the AlertDialog object and return it
		AlertDialog d = builder.create();
		// The buttons are not available before the dialog is shown, so the first enabled state is
		// set here; a starting empty set opens with Done disabled.
		d.setOnShowListener(new DialogInterface.OnShowListener(){
			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog d = (AlertDialog) dialog;
				Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
				b.setEnabled(mTypes.size() != 0);
			}
		});
		return d;
	}
}
