/*
 * Starts and finishes the app's lock screens and a few system screens. launchLockScreen picks the
 * pattern or PIN activity from the "pattern" preference and passes an optional bundle under
 * "package_to_lock_bundle"; the reset variants send "reset" true instead. The relock methods fetch
 * activities tracked by LockApplication and pass each through finishSafely. Every launch adds
 * FLAG_ACTIVITY_NEW_TASK, so it can be started from a non-Activity context.
 */
package com.d;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.ixdarel.applock.LockApplication;
import com.ixdarel.applock.PatternLockViewActivity;
import com.ixdarel.applock.PinActivity;
import com.ixdarel.applock.ProtectionManager;

/**
 * Finishing and launching of the lock screens.
 */
public class LockNavigator {

    /** true when activity must no longer be touched (missing, finishing or without window). */
    public static boolean isInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.getWindow() == null;
    }

    public static void finishSafely(Activity activity) {
        // Null, finishing or windowless activities are skipped, so calling this on a stale
        // reference, or calling it twice, does nothing.
        if (!isInvalid(activity)) activity.finish();
    }

    // ── goHome ──────────────────────────────────────────────────────────

    public static void goHome(Context context) {
        // ACTION_MAIN with CATEGORY_HOME opens the home screen. NEW_TASK is required when the
        // context is not an Activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {

            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
            // A failure is printed and shown as a toast; it is not rethrown to the caller.
            ProtectionManager.showAppToast("App is not installed\n" + e.getMessage());
        }
    }

    // ── relock ──────────────────────────────────────────────────────────

    /** Finishes every activity tracked by the application. */
    public static void relockAll(Context context) {
        // Assumes the application object is a LockApplication; any other Application class makes
        // this cast throw ClassCastException.
        LockApplication app = (LockApplication) context.getApplicationContext();
        finishSafely(app.getPinActivity());
        finishSafely(app.getPatternLockActivity());
        finishSafely(app.getMainActivity());
        finishSafely(app.getMenuActivity());
        finishSafely(app.getSettingsActivity());
    }

    /**
     * Finishes just the two lock activities; the other tracked activities are left open.
     */
    public static void relockCore(Context context) {
        LockApplication app = (LockApplication) context.getApplicationContext();
        finishSafely(app.getPinActivity());
        finishSafely(app.getPatternLockActivity());
    }

    // ── (re)launch LockScreen / ResetLockScreen ─────────────────────────

    public static void launchLockScreen(Context context, Bundle bundleOfPackageToLock) {
        // The "pattern" preference defaults to false, so the PIN screen opens unless pattern mode
        // has been enabled.
        if (PrefsHelper.isPatternEnabled(context)) {

            launchPatternLock(context, bundleOfPackageToLock);

        } else {

            launchPinLock(context, bundleOfPackageToLock);

        }
    }

    public static void launchPatternLock(Context context, Bundle bundleOfPackageToLock) {
        Intent intent = new Intent(context, PatternLockViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With a null bundle the extra is left out entirely, not stored as null.
        if (bundleOfPackageToLock != null) {
            intent.putExtra("package_to_lock_bundle", bundleOfPackageToLock);
        }
        context.startActivity(intent);
    }

    public static void resetPatternLock(Context context) {
        Intent intent = new Intent(context, PatternLockViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Reset launches carry only the "reset" flag and no package bundle.
        intent.putExtra("reset", true);
        context.startActivity(intent);
    }

    public static void launchPinLock(Context context, Bundle bundleOfPackageToLock) {
        Intent intent = new Intent(context, PinActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bundleOfPackageToLock != null) {
            intent.putExtra("package_to_lock_bundle", bundleOfPackageToLock);
        }
        context.startActivity(intent);
    }

    public static void resetPinLock(Context context) {
        Intent intent = new Intent(context, PinActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("reset", true);
        context.startActivity(intent);
    }

    // ── usage access settings ───────────────────────────────────────────

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void openUsageAccessSettings(Activity activity) {
        // ACTION_USAGE_ACCESS_SETTINGS exists from API 21. finish() runs only when startActivity
        // succeeds; an exception skips it, so the calling activity stays open and a toast is
        // shown.
        try {

            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            activity.startActivity(intent);
            activity.finish();

        } catch (Exception e) {

            ProtectionManager.showAppToast(e.getMessage());

        }
    }
}
