/*
 * Shows a two-button alert dialog whose texts, request identifier and extra bundle are kept in the
 * fragment arguments, so a recreated dialog rebuilds itself from them. The factory overloads
 * differ only in the listener mode they record: none, the host activity, or a target fragment.
 * onCreateDialog resolves the listener from that mode and wires the confirm, cancel and
 * cancel-by-dismissal paths to its callbacks. Each callback is tagged with the request identifier.
 */
package com.briravo.clarityn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class AlertDialogFragment extends DialogFragment {
	private static final String LISTENER_MODE_BUNDLE_TAG = "AlertDialogFragment.LISTENER_MODE_BUNDLE_TAG";
	private static final String LISTENER_REQUEST_ID_BUNDLE_TAG = "AlertDialogFragment.LISTENER_REQUEST_ID_BUNDLE_TAG";

	public interface FragmentAlertDialogInteractionListener {
		public void fragmentAlertDialogConfirmClicked(String requestIdentifier, Bundle extraArgs);

		public void fragmentAlertDialogCancelClicked(String requestIdentifier, Bundle extraArgs);
	}

	protected FragmentAlertDialogInteractionListener listener;

	protected String requestIdentifier;

	protected Bundle extraArgs;

	private enum ListenerModes {
		NO_LISTENER, ACTIVITY_LISTENER, FRAGMENT_LISTENER;
	}

	protected ListenerModes listenerMode;

	public static AlertDialogFragment newInstance(String title, String message, String confirm,
	        String cancel, Bundle extraArgs, String identifier) {
		return getNewFragment(ListenerModes.NO_LISTENER, title, message, confirm, cancel, extraArgs,
		        identifier);
	}

	/**
	 * A null fragment listener falls back to no listener. Otherwise the listener is kept as the
	 * target fragment with request code 0 and cast back when the dialog is built.
	 */
	public static <T extends Fragment & FragmentAlertDialogInteractionListener> AlertDialogFragment newInstance(
	        String title, String message, String confirm, String cancel, Bundle extraArgs,
	        T fragmentListener, String identifier) {

		ListenerModes mode = ListenerModes.NO_LISTENER;
		if (fragmentListener != null) {
			mode = ListenerModes.FRAGMENT_LISTENER;
		}
		AlertDialogFragment frag = getNewFragment(mode, title, message, confirm, cancel, extraArgs,
		        identifier);
		if (mode == ListenerModes.FRAGMENT_LISTENER) {
			frag.setTargetFragment(fragmentListener, 0);
		}
		return frag;
	}

	/**
	 * The activity is not stored, and being non-null only selects the mode. The dialog later casts
	 * whichever activity hosts it, so that activity must implement the listener interface.
	 */
	public static <T extends Activity & FragmentAlertDialogInteractionListener> AlertDialogFragment newInstance(
	        String title, String message, String confirm, String cancel, Bundle extraArgs,
	        T activityListener, String identifier) {

		ListenerModes mode = ListenerModes.NO_LISTENER;
		if (activityListener != null) {
			mode = ListenerModes.ACTIVITY_LISTENER;
		}
		return getNewFragment(mode, title, message, confirm, cancel, extraArgs, identifier);
	}

	protected static AlertDialogFragment getNewFragment(ListenerModes listenerMode, String title,
	        String message, String confirm, String cancel, Bundle extraArgs, String requestIdentifier) {
		AlertDialogFragment frag = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putSerializable(LISTENER_MODE_BUNDLE_TAG, listenerMode);
		args.putString("title", title);
		args.putString("message", message);
		// A null confirm label becomes "OK", while the cancel label is stored as given.
		args.putString("confirm", confirm == null ? "OK" : confirm);
		args.putString("cancel", cancel);
		args.putBundle("extra", extraArgs);
		args.putString(LISTENER_REQUEST_ID_BUNDLE_TAG, requestIdentifier);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		String confirm = getArguments().getString("confirm");
		String cancel = getArguments().getString("cancel");
		listenerMode = (ListenerModes) getArguments().getSerializable(LISTENER_MODE_BUNDLE_TAG);
		requestIdentifier = getArguments().getString(LISTENER_REQUEST_ID_BUNDLE_TAG);

		// In NO_LISTENER mode the listener stays null, so every callback below is skipped.
		switch (listenerMode) {
		case ACTIVITY_LISTENER: {
			listener = (FragmentAlertDialogInteractionListener) getActivity();
			break;
		}
		case FRAGMENT_LISTENER: {
			listener = (FragmentAlertDialogInteractionListener) getTargetFragment();
			break;
		}
		case NO_LISTENER: {
			break;
		}
		}

		extraArgs = getArguments().getBundle("extra");

		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(title)
		        .setMessage(message).setPositiveButton(confirm, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
				        // The bundle is captured here because dismiss() removes the fragment, and
				        // its onDestroyView can clear the extraArgs field before the posted
				        // callback runs.
				        final Bundle extraArgsCopy = extraArgs;
				        dismiss();
				        // Posting with zero delay runs the confirm callback after work already
				        // queued on this thread, such as the dismissal, so the listener sees the
				        // dialog gone.
				        Handler handler = new Handler();
				        handler.postDelayed(new Runnable() {
					        @Override
					        public void run() {
						      if (listener != null) {
							      listener.fragmentAlertDialogConfirmClicked(requestIdentifier, extraArgsCopy);
						      }
						      }
				        }, 0);

			        }
		        }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
				        if (listener != null) {
					        listener.fragmentAlertDialogCancelClicked(requestIdentifier, extraArgs);
				        }
			        }
		        }).create();
		// Outside touches cancel the dialog and so reach onCancel below.
		alertDialog.setCanceledOnTouchOutside(true);
		return alertDialog;
	}

	@Override
	public void onDestroyView() {
		extraArgs = null;
		super.onDestroyView();
	}

	/**
	 * Back-key and outside-touch cancels report through the same callback as the cancel button,
	 * with the same identifier and extras.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.fragmentAlertDialogCancelClicked(requestIdentifier, extraArgs);
		}
	}
}
