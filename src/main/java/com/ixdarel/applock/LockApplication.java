/*
 * Application subclass that stores itself in a static field when created and holds one reference
 * per screen type. Activities put themselves in their slot when created; MainActivity and
 * MenuActivity clear theirs to null in onDestroy, so those getters return null while the screen is
 * closed.
 */
package com.ixdarel.applock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import listeners.LockStateListener;

/**
 * Keeps the open lock screens and app screens, so that they can all be finished at once.
 */
public class LockApplication extends Application {

    private static LockApplication instance;

    private PinActivity pinActivity;
    private PatternLockViewActivity patternLockActivity;
    private MainActivity mainActivity;
    private MenuActivity menuActivity;
    private Settings settingsActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so static access works from
        // then on; before it, getAppContext would throw a NullPointerException.
        instance = this;
    }

    public static LockApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public void setPinActivity(PinActivity activity) {
        pinActivity = activity;
    }

    public void setPatternLockActivity(PatternLockViewActivity activity) {
        patternLockActivity = activity;
    }

    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public void setMenuActivity(MenuActivity activity) {
        menuActivity = activity;
    }

    public void setSettingsActivity(Settings activity) {
        settingsActivity = activity;
    }

    public Activity getPinActivity() {
        return pinActivity;
    }

    public Activity getPatternLockActivity() {
        return patternLockActivity;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public Activity getMenuActivity() {
        return menuActivity;
    }

    public Activity getSettingsActivity() {
        return settingsActivity;
    }

    /** The main screen, while it is open. */
    public LockStateListener getLockStateListener() {
        // Same object as getMainActivity, typed as the listener; null when no main screen is
        // registered.
        return mainActivity;
    }
}
