/*
 * Wraps a cancelable, indeterminate spinner dialog in a fragment and tells a listener when the
 * user cancels it. A newInstance factory creates the fragment through getNewFragment and stores
 * the listener mode, title and message through the three-argument setArguments. For a fragment
 * listener it also sets that fragment as the target. onCreateDialog reads those arguments back,
 * resolves the listener from the host activity or the target fragment, and builds the
 * ProgressDialog; onCancel forwards a cancel to that listener.
 */
package com.briravo.clarityn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class ProgressDialogFragment extends DialogFragment
{
    /**
     * onCancelled is called only from onCancel, so closing the dialog with dismiss does not reach
     * it.
     */
    public interface ProgressDialogListener
    {
        public void onCancelled();
    }

    /**
     * The arguments hold this mode rather than the listener itself, and the host is looked up
     * again each time onCreateDialog runs, including after the fragment is recreated.
     */
    private enum ListenerModes
    {
        NO_LISTENER,
        ACTIVITY_LISTENER,
        FRAGMENT_LISTENER
    }

    // Use this instance of the interface to deliver action events
    ProgressDialogListener mListener;

    private static final String PROGRESS_TITLE_TAG =
            "ProgressDialogFragment.PROGRESS_TITLE_TAG";
    private static final String PROGRESS_MESSAGE_TAG =
            "ProgressDialogFragment.PROGRESS_MESSAGE_TAG";
    private static final String LISTENER_MODE_BUNDLE_TAG =
            "ProgressDialogFragment.LISTENER_MODE_BUNDLE_TAG";

    protected ListenerModes listenerMode;

    protected String progressTitle;
    protected String progressMessage;

    // Use the newInstance() factory methods to create instances of this
    public ProgressDialogFragment()
    {
    }

    public static <T extends Fragment & ProgressDialogListener> ProgressDialogFragment newInstance(T
                                                                                                           fragmentListener, String progressTitle, String progressMessage)
    {
        // Both factories go through getNewFragment, which is the one place where the fragment is
        // made cancelable.
        ProgressDialogFragment frag = getNewFragment();
        ListenerModes mode = ListenerModes.NO_LISTENER;

        // Set up the fragmentListener
        if (fragmentListener != null)
        {
            // onCreateDialog casts this target fragment to the listener.
            frag.setTargetFragment(fragmentListener, 0); // request code is unused
            mode = ListenerModes.FRAGMENT_LISTENER;
        }

        frag.setArguments(mode, progressTitle, progressMessage);

        return frag;
    }

    public static <T extends Activity & ProgressDialogListener> ProgressDialogFragment newInstance(T
                                                                                                           activityListener, String progressTitle, String progressMessage)
    {
        ProgressDialogFragment frag = getNewFragment();
        ListenerModes mode = ListenerModes.NO_LISTENER;

        // Set the activityListener
        if (activityListener != null)
        {
            // The activity object itself is not stored; onCreateDialog uses getActivity instead,
            // so the listener is whichever activity hosts the dialog when it is created.
            mode = ListenerModes.ACTIVITY_LISTENER;
        }

        frag.setArguments(mode, progressTitle, progressMessage);

        return frag;
    }

    private static ProgressDialogFragment getNewFragment()
    {
        ProgressDialogFragment frag = new ProgressDialogFragment();

        //Toggle flag to make the Dialog appear cancelable
        frag.setCancelable(true);

        return frag;
    }


    /**
     * This overloads the framework's setArguments(Bundle): it builds the bundle from the three
     * values and hands it to that method. A null title or message is stored as given.
     */
    protected void setArguments(ListenerModes mode, String progressTitle,
                                String progressMessage)
    {
        Bundle args = new Bundle();
        args.putString(ProgressDialogFragment.PROGRESS_TITLE_TAG, progressTitle);
        args.putString(ProgressDialogFragment.PROGRESS_MESSAGE_TAG, progressMessage);

        args.putSerializable(ProgressDialogFragment.LISTENER_MODE_BUNDLE_TAG, mode);

        this.setArguments(args);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // The superclass handles the cancel first, then the listener gets onCancelled; when
        // mListener is null, as with NO_LISTENER, nothing more happens.
        super.onCancel(dialog);
        if (mListener != null)
        {
            mListener.onCancelled();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Title and message come only from the arguments, so they stay the same after the fragment
        // is recreated.
        progressTitle = getArguments().getString(PROGRESS_TITLE_TAG);
        progressMessage = getArguments().getString(PROGRESS_MESSAGE_TAG);

        listenerMode = (ListenerModes) getArguments().getSerializable(LISTENER_MODE_BUNDLE_TAG);

        // Verify that the host activity implements the callback interface
        switch (listenerMode)
        {
            case ACTIVITY_LISTENER:
                // Instantiate the Dialog Listener so we can send events to the host
                mListener = (ProgressDialogListener)getActivity();
                break;

            case FRAGMENT_LISTENER:
                mListener = (ProgressDialogListener)getTargetFragment();
                break;

            case NO_LISTENER:
                break;
        }

        ProgressDialog dialog = new ProgressDialog(this.getActivity());
        dialog.setCancelable(true);

        dialog.setTitle(progressTitle);
        dialog.setMessage(progressMessage);

        dialog.setCancelable(true);

        // No progress value is ever set, so the spinner shows that work is running without any
        // percentage.
        dialog.setIndeterminate(true);
        // Touching outside does not cancel, so a cancel comes from the back key or a cancel call.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        return dialog;
    }
}
