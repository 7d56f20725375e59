package com.d;

import android.os.AsyncTask;

/**
 * Cancels an AsyncTask only while it is still RUNNING or PENDING.
 */
public class TaskCanceller {

    public static void cancelTask(AsyncTask task) {
        if (task == null) return;

        AsyncTask.Status status = task.getStatus();
        switch (status) {

            case RUNNING:
            case PENDING:

                task.cancel(true);
                Logger.logDebug("AsyncTask has been cancelled");
                break;

            default:

                break;
        }
    }
}
