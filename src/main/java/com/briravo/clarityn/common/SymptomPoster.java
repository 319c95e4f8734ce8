package com.briravo.clarityn.common;

import android.content.Context;
import android.os.AsyncTask;

import com.briravo.clarityn.utils.UserInterfaceUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * Posts one symptom off the UI thread; a null result means success. onSuccess can run twice: from
 * update when the reloaded history shows today's post, and from onPostExecute.
 */
public class SymptomPoster extends AsyncTask<Void, Void, SymptomPoster.Errors> implements Observer {

    public enum Errors {
        ALREADY_POSTED_TODAY,
        OTHER,
        WEBSERVICE_FAILED
    }

    public interface ResultActions {
        void onFailure(Errors error); // Will run on UI thread
        void onSuccess();
    }

    private ResultActions resultActions;
    private Symptom symptom;
    private Context context;

    public SymptomPoster(Symptom symptom, Context context, ResultActions resultActions) {
        this.symptom = symptom;
        this.context = context;
        this.resultActions = resultActions;
    }

    // This method runs on a background thread and doesn't access the UI
    @Override
    protected Errors doInBackground(Void... thingsToDo) {
        HistoricalData histData = HistoricalData.getInstance(context);
        // Avoids a second post once the history already shows one for today.
        if (histData.hasDefinitelyPostedSymptomsToday()) {
            return Errors.ALREADY_POSTED_TODAY;
        }

        // Listen for reloaded historical data while posting
        histData.addObserver(this);
        // The observer is registered before invalidating, so it can receive the reload.
        histData.invalidate(); // We need data re-loading for next historical data access

        // Post the symptoms synchronously
        WebService webService = WebService.getInstance();
        String userId = UserInterfaceUtils.getUserId(context);
        boolean success = webService.postSymptomSync(context, userId, symptom);
        return success ? null : Errors.WEBSERVICE_FAILED;
    }

    @Override
    protected void onPostExecute(Errors error) {
        if (error != null) {
            // No reload will report this post, so stop listening for one.
            HistoricalData.getInstance(context).deleteObserver(this);
            resultActions.onFailure(error);
        } else {
            HistoricalData histData = HistoricalData.getInstance(context);
            // Invalidated again after the post, then the symptom is added locally so the history
            // shows it before any reload.
            histData.invalidate();
            histData.addSingleSymptom(symptom);
            ForecastSingleton.loadDataAsync(context, null, null); // Update predictions with new symptoms
            resultActions.onSuccess();
        }
    }

    // This is an Observer method
    @Override
    public void update(Observable observable, Object data) {
        // Report success once today's symptoms appear in the historical data
        HistoricalData histData = HistoricalData.getInstance(context);
        if (histData.hasDefinitelyPostedSymptomsToday()) {
            // Removed only once today's post appears; otherwise it stays registered.
            histData.deleteObserver(this);
            resultActions.onSuccess();
        }
    }
}
