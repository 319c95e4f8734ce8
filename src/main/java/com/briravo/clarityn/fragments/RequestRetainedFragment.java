package com.briravo.clarityn.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.briravo.clarityn.dialogs.ProgressDialogFragment;

//Provides ability to track when an AsyncTask completes, regardless of
//rotation.  And provides a callback interface.
public class RequestRetainedFragment<Result> extends RetainedFragment implements
TaskResultListener<Result>,
ProgressDialogFragment.ProgressDialogListener {


	/**
	 * Null means no task is in flight. gotTaskResult delivers only while this is set, so a result
	 * arriving after a cancel is dropped.
	 */
	private AsyncTask<?, ?, Result> onGoingTask;
	/**
	 * Kept as the application context so it outlives the activity across rotation. It is only used
	 * here to reach the main looper.
	 */
	private Context context;

	
	@Override 
	public void onAttach(Activity activity) {
		
		//activity should implement listener, so that we can
		//send callbacks to the activity.
		try {
         // The cast is only a check. It makes a wrong activity fail at attach rather than later,
         // when a result is delivered.
         @SuppressWarnings("unused")
		TaskResultListener<Result> localListener = (TaskResultListener<Result>)  activity;
     } catch (ClassCastException e) {
         throw new ClassCastException(activity.toString() + " must implement TaskResultListener<>");
     }
		
		//re-attach context
		this.context = activity.getApplicationContext();
		
		super.onAttach(activity);
		
	}
		
	@Override
	public void onDetach () {	

		super.onDetach();

	}
	
	private void deliverResultOrError(final Result result) {
		
		//if not on UI thread, just delegate to main thread instead
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			// This needs onAttach to have run, because context is set there. The posted runnable
			// re-enters on the main thread and takes the else branch.
			Handler mainHandler = new Handler(context.getMainLooper());

			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					deliverResultOrError(result);
				}   
			};
			mainHandler.post(myRunnable);
			
		} else {
	
			
			//The activity may be gone by the time the result arrives
			if (getActivity() != null) {
				TaskResultListener<Result> listener = (TaskResultListener<Result>) getActivity();
				listener.gotTaskResult(result);
			}
		}
	}

	private void deliverCancelled() {
		
		//if not on UI thread, just delegate to main thread instead
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			Handler mainHandler = new Handler(context.getMainLooper());

			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					deliverCancelled();
				}   
			};
			mainHandler.post(myRunnable);
			
		} else {
			
			//The activity may be gone by the time the cancellation arrives
			if (getActivity() != null) {
				TaskResultListener<Result> listener = (TaskResultListener<Result>) getActivity();
				listener.gotTaskCancelled();
			}
			
		}
	}
	
	
	@Override
	public void onDestroy() {
		
		if (onGoingTask != null) {
			onGoingTask.cancel(true);
			onGoingTask = null;
		}
		
		super.onDestroy();
		
	}

	@Override
	public void onCancelled() {
		
		
		// Unlike cancelOnGoingTask, this cancels without notifying the activity.
		if (onGoingTask != null) {
			onGoingTask.cancel(true);
			onGoingTask = null;
		}
	
	}
	
	@Override
	public void gotTaskCancelled() {
	
		deliverCancelled();
		
	}
	
	@Override
	public void gotTaskResult(Result result) {

		// Clearing after delivery means a second result for the same task is ignored.
		if (onGoingTask != null) {
			deliverResultOrError(result);
			onGoingTask = null;
		}
		
	}
	
	
	
	public void setOnGoingTask(AsyncTask<?, ?, Result> task) {
		onGoingTask = task;
	}
	
	public void cancelOnGoingTask() {
		if (onGoingTask != null) {
			// The activity is notified before the task is cancelled and cleared.
			deliverCancelled();
			onGoingTask.cancel(true);
			onGoingTask = null;
		}
	}
	
	
}
