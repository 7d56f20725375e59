package com.d;

import android.util.Log;

/**
 * Debug logging under the app's tag.
 */
public class Logger {
    public static void logDebug(String msg){

        Log.d("AppLock", msg);

    }
}
