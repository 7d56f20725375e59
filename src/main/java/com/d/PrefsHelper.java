/*
 * Stores the lock app's settings (service flag, pattern and PIN state, themes, password, hint and
 * recovery question with its answer) in the default SharedPreferences under fixed keys. Every
 * public accessor goes through one of five private helpers, and each write uses commit(), so it
 * finishes synchronously before returning. Themes are written as strings but read back as ints, so
 * setLockTheme and setAppTheme need numeric text.
 */
package com.d;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Typed accessors into the default SharedPreferences. Writes use commit().
 */
@SuppressLint("ApplySharedPref")
public class PrefsHelper {

    /**
     * commit() blocks the calling thread until the disk write completes; the class-level
     * SuppressLint silences the lint warning that suggests apply().
     */
    private static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(key, value).commit();
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(key, defaultValue);
    }


    private static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(key, value).commit();
    }

    private static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, defaultValue);
    }

    /** Reads a number stored as a string. */
    private static int getInt(Context context, String key, String defaultValue) {
        // The default is passed as a string so that a missing key goes through the same parse; for
        // example, an unset lock_theme gives "10", then 10. A non-numeric stored value throws
        // NumberFormatException to the caller.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, defaultValue));
    }

    // ── run_service ─────────────────────────────────────────────────────

    public static void setRunService(Context context, boolean value) {
        putBoolean(context, "run_service", value);
    }

    public static boolean isRunService(Context context) {
        // Defaults to true, so the service counts as enabled until it is explicitly switched off.
        return getBoolean(context, "run_service", true);
    }

    // ── saved_pattern / is_pattern_saved ────────────────────────────────

    public static void setPatternSaved(Context context, boolean value) {
        putBoolean(context, "is_pattern_saved", value);
    }

    public static boolean isPatternSaved(Context context) {
        return getBoolean(context, "is_pattern_saved", false);
    }

    public static String getSavedPattern(Context context) {
        // Returns null when nothing is stored; callers need a null check or isPatternSaved.
        return getString(context, "saved_pattern", null);
    }

    public static void setSavedPattern(Context context, String value) {
        putString(context, "saved_pattern", value);
    }

    // ── pattern / is_pin_saved ──────────────────────────────────────────

    public static void setPatternEnabled(Context context, boolean value) {
        putBoolean(context, "pattern", value);
    }

    public static boolean isPatternEnabled(Context context) {
        // The false default sends launchLockScreen to the PIN activity.
        return getBoolean(context, "pattern", false);
    }

    public static void setPinSaved(Context context, boolean value) {
        putBoolean(context, "is_pin_saved", value);
    }

    public static boolean isPinSaved(Context context) {
        return getBoolean(context, "is_pin_saved", false);
    }

    // ── lock_theme / app_theme / permission_to_run_package ──────────────

    public static void setLockTheme(Context context, String value) {
        putString(context, "lock_theme", value);
    }

    public static int getLockTheme(Context context) {
        // The default of 10 selects the wallpaper background in BackgroundStyler.
        return getInt(context, "lock_theme", String.valueOf(10));
    }

    public static void setAppTheme(Context context, String value) {
        putString(context, "app_theme", value);
    }

    public static int getAppTheme(Context context) {
        // The default of 5 selects the red drawables in BackgroundStyler.
        return getInt(context, "app_theme", String.valueOf(5));
    }

    public static void setPermissionToRunPackage(Context context, String value) {
        putString(context, "permission_to_run_package", value);
    }

    public static String getPermissionToRunPackage(Context context) {
        // Unlike the other string getters, this one returns an empty string, not null, when unset.
        return getString(context, "permission_to_run_package", "");
    }

    public static void setPassword(Context context, String value) {
        putString(context, "password", value);
    }

    public static String getPassword(Context context) {
        // Returns null until a password has been set.
        return getString(context, "password", null);
    }

    public static void setHint(Context context, String value) {
        putString(context, "hint", value);
    }

    public static String getHint(Context context) {
        return getString(context, "hint", null);
    }

    public static void setSecretQuestion(Context context, String value) {
        putString(context, "secret_question", value);
    }

    public static String getSecretQuestion(Context context) {
        return getString(context, "secret_question", null);
    }

    public static void setAnswer(Context context, String value) {
        putString(context, "answer", value);
    }

    public static String getAnswer(Context context) {
        return getString(context, "answer", null);
    }
}
