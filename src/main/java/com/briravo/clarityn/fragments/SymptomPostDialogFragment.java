/*
 * Shows a dialog where the user confirms a symptom report: a face picked from the symptom level,
 * plus a spinner to choose which location the report is for. The two newInstance factories pack
 * every input into the arguments bundle and record only how the listener is found. onCreateDialog
 * reads these back, then resolves the listener from the host activity or the target fragment.
 * Because it is looked up at that point, the callback still reaches a host that was recreated.
 * Symptom and location are the only values the user can change, so onSaveInstanceState stores them
 * and they take precedence over the arguments when the dialog is rebuilt. OK and Cancel both
 * dismiss first, then call the listener on a later main-loop pass.
 */
package com.briravo.clarityn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.briravo.clarityn.R;
import com.briravo.clarityn.common.Symptom;
import com.briravo.clarityn.model.AbstractPollenLocation;

import java.util.ArrayList;

public class SymptomPostDialogFragment extends DialogFragment
{
    /**
     * Replaced with a new Symptom each time the spinner selection changes; this is the value
     * handed to onConfirmedSymptom.
     */
    protected Symptom symptom;
    protected AbstractPollenLocation currentLocation;
    protected ArrayList<AbstractPollenLocation> locations;
    protected ListenerModes listenerMode;
    protected String requestIdentifier;
    /**
     * Set in onCreateDialog from listenerMode; stays null in NO_LISTENER mode, so every callback
     * checks it first.
     */
    protected SymptomPostDialogListener listener;

    // Bundle tag identifiers
    private static final String SYMPTOM_BUNDLE_TAG = "SymptomPostDialogFragment.SYMPTOM_BUNDLE_TAG";
    /**
     * These keys are used both for the arguments bundle and for the saved-state bundle, so a
     * symptom or location written by onSaveInstanceState is found under the same key on restore.
     */
    private static final String CURRENT_LOCATION_BUNDLE_TAG = "SymptomPostDialogFragment.CURRENT_LOCATION_BUNDLE_TAG";
    private static final String LOCATIONS_BUNDLE_TAG = "SymptomPostDialogFragment.LOCATIONS_BUNDLE_TAG";
    private static final String LISTENER_MODE_BUNDLE_TAG = "SymptomPostDialogFragment.LISTENER_MODE_BUNDLE_TAG";
    private static final String LISTENER_REQUEST_ID_BUNDLE_TAG = "SymptomPostDialogFragment.LISTENER_REQUEST_CODE_BUNDLE_TAG";

    /**
     * Records where the listener lives, since the listener object itself is not put into the
     * bundle and must be looked up again when the dialog is created.
     */
    private enum ListenerModes { NO_LISTENER, ACTIVITY_LISTENER, FRAGMENT_LISTENER }

    public interface SymptomPostDialogListener
    {
        /**
         * requestIdentifier is echoed back unchanged so a caller that opens several of these
         * dialogs can tell which one answered.
         */
        void onConfirmedSymptom(String requestIdentifier, Symptom symptom);
        void onCancelledSymptom(String requestIdentifier);
    }

    /**
     * Creates and returns a Symptom Post dialog using the specified symptom, calling back to
     * the given listener upon success/failure.
     * @param symptom The symptom to be displayed in the dialog.
     * @param activityListener The activity which created the dialog, to call back to.
     * @return A new SymptomPostDialogFragment to attach to the calling activity/fragment using
     * the FragmentManager.
     */

    public static <T extends Activity & SymptomPostDialogListener>
            SymptomPostDialogFragment newInstance(Symptom symptom, AbstractPollenLocation currentLocation, T activityListener, String requestIdentifier, ArrayList<AbstractPollenLocation> locations)
    {
        SymptomPostDialogFragment frag = new SymptomPostDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(SYMPTOM_BUNDLE_TAG, symptom);
        args.putSerializable(CURRENT_LOCATION_BUNDLE_TAG, currentLocation);
        args.putSerializable(LOCATIONS_BUNDLE_TAG, locations);
        args.putString(LISTENER_REQUEST_ID_BUNDLE_TAG, requestIdentifier);

        // Only the mode is stored; the activity itself is fetched again with getActivity() in
        // onCreateDialog, so a recreated activity is the one that receives the callback.
        if (activityListener != null)
        {
            args.putSerializable(LISTENER_MODE_BUNDLE_TAG, ListenerModes.ACTIVITY_LISTENER);
        }
        else
        {
            args.putSerializable(LISTENER_MODE_BUNDLE_TAG, ListenerModes.NO_LISTENER);
        }

        frag.setArguments(args);
        return frag;
    }

    /**
     * Creates and returns a Symptom Post dialog using the specified symptom, calling back to
     * the given listener upon success/failure.
     * @param symptom The symptom to be displayed in the dialog.
     * @param fragmentListener The fragment which created the dialog, to call back to.
     * @return A new SymptomPostDialogFragment to attach to the calling activity/fragment using
     * the FragmentManager.
     */

    public static <T extends Fragment & SymptomPostDialogListener>
            SymptomPostDialogFragment newInstance(Symptom symptom, AbstractPollenLocation currentLocation, T fragmentListener, String requestIdentifier, ArrayList<AbstractPollenLocation> locations)
    {
        SymptomPostDialogFragment frag = new SymptomPostDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(SYMPTOM_BUNDLE_TAG, symptom);
        args.putSerializable(CURRENT_LOCATION_BUNDLE_TAG, currentLocation);
        args.putSerializable(LOCATIONS_BUNDLE_TAG, locations);
        args.putString(LISTENER_REQUEST_ID_BUNDLE_TAG, requestIdentifier);

        if (fragmentListener != null)
        {
            // The fragment manager keeps track of the target fragment across recreation, and
            // onCreateDialog retrieves it with getTargetFragment().
            frag.setTargetFragment(fragmentListener, 0);
            args.putSerializable(LISTENER_MODE_BUNDLE_TAG, ListenerModes.FRAGMENT_LISTENER);
        }
        else
        {
            args.putSerializable(LISTENER_MODE_BUNDLE_TAG, ListenerModes.NO_LISTENER);
        }

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Saved state is preferred so that a location the user picked before a configuration
        // change is kept rather than reset to the original arguments.
        if(savedInstanceState != null && savedInstanceState.containsKey(SYMPTOM_BUNDLE_TAG))
        {
            symptom = (Symptom)savedInstanceState.getSerializable(SYMPTOM_BUNDLE_TAG);
            currentLocation = (AbstractPollenLocation)savedInstanceState.getSerializable(CURRENT_LOCATION_BUNDLE_TAG);
        }
        else
        {
            symptom = (Symptom)getArguments().getSerializable(SYMPTOM_BUNDLE_TAG);
            currentLocation = (AbstractPollenLocation)getArguments().getSerializable(CURRENT_LOCATION_BUNDLE_TAG);
        }
        // These three values never change while the dialog is open, so they are always read from
        // the arguments.
        locations = (ArrayList)getArguments().getSerializable(LOCATIONS_BUNDLE_TAG);
        listenerMode = (ListenerModes)getArguments().getSerializable(LISTENER_MODE_BUNDLE_TAG);
        requestIdentifier = getArguments().getString(LISTENER_REQUEST_ID_BUNDLE_TAG);

        // NO_LISTENER has no case and leaves listener null; the generic bounds on newInstance
        // ensure that the object passed in implements the interface these casts require.
        switch(listenerMode)
        {
            case ACTIVITY_LISTENER:
                listener = (SymptomPostDialogListener)getActivity();
                break;
            case FRAGMENT_LISTENER:
                listener = (SymptomPostDialogListener)getTargetFragment();
                break;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);

        // Cloning the inflater with an AppCompat Light theme makes the inflated views use that
        // theme, whatever theme the host activity has.
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View view = localInflater.inflate(R.layout.post_symptom_dialog, null);

        ImageView iv = (ImageView)view.findViewById(R.id.feelingface);
        // Only levels 5, 4, 2 and 1 get their own face; every other value, including 3 or anything
        // out of range, shows the neutral face.
        switch(symptom.getSymptomLevel())
        {
            case 5:
                iv.setImageResource(R.drawable.faces_vhappy);
                break;
            case 4:
                iv.setImageResource(R.drawable.faces_happy);
                break;
            case 2:
                iv.setImageResource(R.drawable.faces_sad);
                break;
            case 1:
                iv.setImageResource(R.drawable.faces_vsad);
                break;
            default:
                iv.setImageResource(R.drawable.faces_neutral);
                break;
        }

        Spinner spinner = (Spinner) view.findViewById(R.id.location_spinner);
        // Names are added in the same order as locations, so spinner position i always refers to
        // locations.get(i).
        ArrayList<String> locationStrings = new ArrayList<String>(locations.size());
        for(AbstractPollenLocation location: locations)
        {
            locationStrings.add(location.getDisplayName(getActivity()));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, locationStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // indexOf compares with equals, so the restored or passed-in currentLocation must be equal
        // to one of the list entries for the spinner to preselect it.
        spinner.setSelection(locations.indexOf(currentLocation));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                currentLocation = locations.get(i);
                // The symptom is rebuilt with the new location's region name while keeping the
                // level and calendar; for example, choosing position 2 gives a Symptom whose
                // region comes from locations.get(2).
                symptom = new Symptom(
                        currentLocation.getRegionName(getActivity()),
                        symptom.getSymptomLevel(),
                        symptom.getCalendar());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.BlueDialogTheme))
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The dialog is dismissed before the callback, which is posted with zero
                        // delay so it runs on a later pass of this thread's message loop, after
                        // the dismissal has been handled.
                        dismiss();

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                // Skipped in NO_LISTENER mode; the fields are read when the
                                // runnable runs, so the latest spinner choice is what gets
                                // reported.
                                if(listener != null)
                                {
                                    listener.onConfirmedSymptom(requestIdentifier, symptom);
                                }
                            }
                        }, 0);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Same order as the OK button: dismiss first, then notify on a later
                        // message-loop pass.
                        dismiss();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                if(listener != null)
                                {
                                    listener.onCancelledSymptom(requestIdentifier);
                                }
                            }
                        }, 0);
                    }
                })
                .setInverseBackgroundForced(true)
                .create();

        // Buttons are restyled only on API levels 14 to 20, with green text and blue backgrounds;
        // other versions keep the styling that comes from the dialog theme.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            // getButton returns the buttons only once the dialog has been shown, so the restyling
            // has to wait for the show event.
            dialog.setOnShowListener(new DialogInterface.OnShowListener()
            {

                @Override
                public void onShow(DialogInterface dialogInterface)
                {
                    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                    negativeButton.setTextColor(getResources().getColor(R.color.CGreen));
                    positiveButton.setTextColor(getResources().getColor(R.color.CGreen));

                    // A colour resource loaded as a drawable is used as a flat background, and
                    // each button is given its own drawable from a separate call.
                    Drawable drawablePositive = getResources().getDrawable(R.color.CBlue);
                    Drawable drawableNegative = getResources().getDrawable(R.color.CBlue);


                    // setBackground exists from API 16; older versions need setBackgroundDrawable
                    // instead.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    {
                        negativeButton.setBackground(drawableNegative);
                        positiveButton.setBackground(drawablePositive);
                    }
                    else
                    {
                        negativeButton.setBackgroundDrawable(drawableNegative);
                        positiveButton.setBackgroundDrawable(drawablePositive);
                    }

                    // Forces a redraw so the new colours appear on the dialog that is already
                    // showing.
                    negativeButton.invalidate();
                    positiveButton.invalidate();
                }
            });

        }

        return dialog;
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // super runs first so the base dialog state is kept, then the user-changeable values are
        // stored under the same keys that onCreateDialog checks for.
        super.onSaveInstanceState(outState);
        outState.putSerializable(SYMPTOM_BUNDLE_TAG, symptom);
        outState.putSerializable(CURRENT_LOCATION_BUNDLE_TAG, currentLocation);
    }

}
