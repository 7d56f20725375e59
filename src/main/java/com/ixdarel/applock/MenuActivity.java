/*
 * Menu screen that registers itself with LockApplication while it is alive and sends each of its
 * three rows to an action: the app theme picker, the lock-screen theme picker or the Settings
 * screen. refreshTheme reapplies the current theme to the action bar and the menu layout.
 */
package com.ixdarel.applock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * The main screen's menu: app theme, lock-screen theme and settings.
 */
public class MenuActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewGroup menuLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is discarded; it is created only for what its constructor does.
        new ProtectionManager(this);
        setContentView(R.layout.menu);
        menuLayout = (ViewGroup) findViewById(R.id.menu_layout);
        ((LockApplication) getApplicationContext()).setMenuActivity(this);

        findViewById(R.id.app_theme).setOnClickListener(this);
        findViewById(R.id.lock_theme).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);

        // Applied at creation, so the menu shows the stored theme before any picker is used.
        refreshTheme();
    }

    public void refreshTheme() {
        ProtectionManager.applyThemeToActionBarView(this, getSupportActionBar(), menuLayout);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_theme:
                ProtectionManager.showActionBarThemePicker(this, getSupportActionBar(), menuLayout);
                break;
            case R.id.lock_theme:
                ProtectionManager.showLockThemePicker(this, null);
                break;
            case R.id.settings:
                startActivity(new Intent(this, Settings.class));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home (up) button closes the menu and returns to the screen below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        ((LockApplication) getApplicationContext()).setMenuActivity(null);
        super.onDestroy();
    }
}
