/*
 * Produces a bitmap icon and a display label for a package name. getAppIconAndLabel is the entry
 * point: it returns early on an empty name, hands the rest to resolveIconAndLabel, and swaps in
 * the default icon or app-name string for any part that comes back empty. resolveIconAndLabel
 * tries the package's launch intent first, then a launcher-category intent, and last the
 * application entry itself. An exception, a null icon or an empty label at either stage falls back
 * to the default icon with the promotion text.
 */
package com.d;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.andrognito.patternlockview.utils.ResourceUtils;
import com.ixdarel.applock.R;

/**
 * Resolves the launcher icon + user-visible label of an installed package.
 */
public class AppInfoHelper {

    /** Returns (icon, label). Falls back to the default launcher icon/name. */
    public static Pair<Bitmap, String> getAppIconAndLabel(Context context, String packageName) {
        // A null or empty name skips the PackageManager entirely and gives the default icon with
        // the app's own name string.
        if (TextUtils.isEmpty(packageName))
            return new Pair<>(LauncherIcon.getDefaultIcon(),
                    context.getResources().getString(R.string.apps_locker_app_name));

        PackageManager packageManager = context.getPackageManager();
        // componentName is passed as null, so on pre-Lollipop devices the launcher lookup also
        // uses the package plus CATEGORY_LAUNCHER.
        Pair<Bitmap, String> appInformation =
                resolveIconAndLabel(context, packageName, packageManager, null);

        String appName = appInformation.second;
        // A label that is still empty after resolution is replaced by the app's own name, and a
        // null icon by the default bitmap.
        if (TextUtils.isEmpty(appName))
            appName = context.getResources().getString(R.string.apps_locker_app_name);

        Bitmap icon = appInformation.first;
        if (icon == null) icon = LauncherIcon.getDefaultIcon();

        return new Pair<>(icon, appName);
    }

    /**
     * Resolves icon + label from the package's launch activity; when no activity
     * resolves, the application icon and label are used. Any failure gives the
     * default icon and the promotion text.
     */
    public static Pair<Bitmap, String> resolveIconAndLabel(Context context, String packageName,
                                                           PackageManager packageManager,
                                                           ComponentName componentName) {
        Bitmap icon;
        String label;
        ResolveInfo info;


        // The launch-intent lookup comes first; when it yields null, the launcher-category intent
        // is tried next.
        info = resolveLaunchActivity(packageName, packageManager);
        if (info == null) info = resolveLauncherActivity(packageName, packageManager, componentName);

        if (info != null) {
            try {


                icon = LauncherIcon.toBitmap(info.activityInfo.loadIcon(packageManager));
                label = info.activityInfo.loadLabel(packageManager).toString();
                // A null icon or an empty label is treated as a failure, so both values fall back
                // together. The returned pair therefore never mixes a real icon with a default
                // label.
                if (icon == null || TextUtils.isEmpty(label)) throw new Exception();

            } catch (Exception e) {

                icon = LauncherIcon.getDefaultIcon();
                label = ResourceUtils.getString(context, R.string.apps_locker_promotion_text);

            }

        } else {
            try {

                // Reached only when neither intent resolved, so the application-level icon and
                // label are used instead. getApplicationIcon throws NameNotFoundException for an
                // unknown package, which the catch below turns into the defaults.
                icon = LauncherIcon.toBitmap(packageManager.getApplicationIcon(packageName));

                label = packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager).toString();

                if (icon == null || TextUtils.isEmpty(label))
                    throw new Exception();

            } catch (Exception e) {

                icon = LauncherIcon.getDefaultIcon();
                label = ResourceUtils.getString(context, R.string.apps_locker_promotion_text);

            }
        }

        return new Pair<>(icon, label);
    }

    /**
     * Any exception here is swallowed and leaves info null, which makes the caller move on to the
     * launcher-category lookup.
     */
    private static ResolveInfo resolveLaunchActivity(String packageName, PackageManager packageManager) {
        Intent intent;
        ResolveInfo info = null;

        try {
            intent = packageManager.getLaunchIntentForPackage(packageName);
            info = packageManager.resolveActivity(intent, 0);
        } catch (Exception ignore) {
        }

        return info;
    }

    /**
     * On Lollipop and later, companionActivity is ignored and a package-plus-CATEGORY_LAUNCHER
     * intent is resolved. On older versions, a non-null component is targeted directly instead.
     * Neither intent sets an action.
     */
    private static ResolveInfo resolveLauncherActivity(String packageName, PackageManager packageManager, ComponentName companionActivity) {
        Intent intent;
        ResolveInfo info;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            intent = new Intent();
            intent.setPackage(packageName);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            info = packageManager.resolveActivity(intent, 0);

        } else {

            if (companionActivity != null) {
                intent = new Intent();
                intent.setComponent(companionActivity);
            } else {
                intent = new Intent();
                intent.setPackage(packageName);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            }

            info = packageManager.resolveActivity(intent, 0);

        }
        return info;
    }
}
