/*
 * Launcher screen that, when created, registers itself with LockApplication, sends service command
 * 1, checks usage access and then starts the lock screen for its own package. Its lists stay
 * unloaded until the lock screen calls onAppUnlocked, which starts loading through the
 * AppLoadFragment that registered itself via registerFragment. onLockReset clears the package
 * allowed to run. Back either shows ProtectionManager's exit dialog or leaves.
 */
package com.ixdarel.applock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.d.LockNavigator;
import com.d.PrefsHelper;

import listeners.LockStateListener;

/**
 * The launcher screen: the lock-all header, the special list and the apps list, shown behind the
 * lock screen until it is passed.
 */
public class MainActivity extends AppCompatActivity implements LockStateListener, View.OnClickListener {

    public AppLoadFragment appsTab;
    public AppListFragment settingsTab;
    public Fragment header;

    private ProtectionManager lockHelper;
    /**
     * Guards onAppUnlocked so that repeated unlock callbacks start loading only once per activity
     * instance.
     */
    private boolean unlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockHelper = new ProtectionManager(this);
        setContentView(R.layout.main);
        header = getSupportFragmentManager().findFragmentById(R.id.header);

        ((LockApplication) getApplicationContext()).setMainActivity(this);

        SuperProtection.sendCommand(this, 1);
        lockHelper.checkUsageAccess(this);

        Bundle bundle = new Bundle();
        // The lock screen finds the package being unlocked under this key; here it is this app
        // itself.
        bundle.putString("package_to_Active", getPackageName());
        LockNavigator.launchLockScreen(this, bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProtectionManager.applyThemeToActionBar(this, getSupportActionBar(), (ViewGroup) findViewById(R.id.main_layout));
        getSupportActionBar().getCustomView().findViewById(R.id.menu_button).setOnClickListener(this);
    }

    public void registerFragment(AppLoadFragment fragment) {
        appsTab = fragment;
    }

    public void registerFragment(AppListFragment fragment) {
        settingsTab = fragment;
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, MenuActivity.class));
    }

    @Override
    public void onAppUnlocked() {
        if (!unlocked) {
            unlocked = true;
            // appsTab must already be registered by its fragment, or this throws a
            // NullPointerException.
            appsTab.startLoading();
        }
    }

    /** A new PIN or pattern was set: apps let through with the old one must be unlocked again. */
    @Override
    public void onLockReset() {
        PrefsHelper.setPermissionToRunPackage(this, null);
    }

    @Override
    public void onBackPressed() {
        // Defaults to true, so the dialog is shown until the preference is stored as false.
        if (ProtectionManager.prefs.getBoolean("exitPrompt", true)) {
            lockHelper.showExitDialog(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        ((LockApplication) getApplicationContext()).setMainActivity(null);
        super.onDestroy();
    }
}
