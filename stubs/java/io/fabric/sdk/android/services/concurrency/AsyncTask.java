/*
 * Stand-in for Fabric's AsyncTask: the one call the app makes hands the work to
 * android.os.AsyncTask's serial background executor.
 */
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask {

    public static void execute(Runnable runnable) {
        android.os.AsyncTask.execute(runnable);
    }
}
