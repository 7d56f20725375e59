package com.d;

import android.content.Context;

import com.ixdarel.model.AppInfo;

import java.util.List;

/**
 * Package-name look-ups for the app lists.
 */
public class PackageUtils {

    /** This app's own package, which is never listed. */
    public static String getExcludedPackage(Context context) {
        return context.getPackageName();
    }

    public static boolean containsPackage(String packageName, List<AppInfo> apps) {
        for (AppInfo app : apps) {
            if (packageName.equalsIgnoreCase(app.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
