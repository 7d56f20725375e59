/*
 * Dialog-only activity started with a "packageName" extra. It names the app in a question, adds
 * the package to the protected set when Yes is pressed, and finishes on either button or when the
 * dialog is cancelled.
 */
package com.ixdarel.applock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.d.AppInfoHelper;

/**
 * Asks whether a newly installed package is to be protected.
 */
public class MessageDialog extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageName = getIntent().getStringExtra("packageName");
        // The pair's second element is the label used in the message.
        String appName = AppInfoHelper.getAppIconAndLabel(this, packageName).second;

        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_Dim))
                .setTitle(R.string.apps_locker_app_name)
                .setMessage(getString(R.string.lock_new_app, appName))
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, this)
                .setOnCancelListener(this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // A fresh ProtectionManager is built here, so no manager from another screen is
            // needed.
            new ProtectionManager(this).addProtectedPackage(this, packageName);
        }
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }
}
