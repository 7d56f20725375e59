package com.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store's list of this publisher's apps.
 */
public class MoreAppsHelper {

    public static void openMoreApps(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:ixdarel")));
    }
}
