/*
 * Locks or unlocks every listed app in one pass, depending on the stored isNotAllLocked
 * preference, and then flips that preference. A progress dialog is shown before the work and
 * dismissed both after completion and on cancellation. The background step walks the settings-tab
 * adapter and then the apps-tab adapter, updating each AppInfo and calling addProtectedPackage or
 * removeProtectedPackage for it. The UI step refreshes both adapters and the header's lock-all
 * buttons.
 */
package com.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.andrognito.patternlockview.utils.ResourceUtils;
import com.d.LockNavigator;
import com.ixdarel.model.AppInfo;
import com.ixdarel.applock.LockApplication;
import com.ixdarel.applock.MainActivity;
import com.ixdarel.applock.ProtectionManager;
import com.ixdarel.applock.R;

import java.lang.ref.WeakReference;

public class LockAllTask extends AsyncTask<Void, Void, Void> {
    private WeakReference<MainActivity> activityRef;
    private ProtectionManager lockHelper;
    private ProgressDialog progressDialog;

	public LockAllTask(MainActivity activity) {
		activityRef = new WeakReference<MainActivity>(activity);
		lockHelper = new ProtectionManager(activity);
	}

	@Override
	protected void onPreExecute() {
		// The indeterminate dialog is created only for a valid activity, so progressDialog can
		// stay null; dismissDialog checks for that.
		if (!LockNavigator.isInvalid(activityRef.get()))
			progressDialog = ProgressDialog.show(activityRef.get(), null,
                    ResourceUtils.getString(LockApplication.getInstance(), R.string.please_wait), true);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Raise the thread priority while every app is locked or unlocked
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        
		// A missing preference defaults to true, so the first run locks everything.
		final boolean isNotAllLocked = ProtectionManager.prefs.getBoolean("isNotAllLocked", true);
        
		final MainActivity activity = activityRef.get();
        if (!LockNavigator.isInvalid(activity) && activity.appsTab != null && activity.appsTab.adapter != null
                && activity.settingsTab != null && activity.settingsTab.adapter != null) {
            for (int i = 0; i < activity.settingsTab.adapter.getCount(); i++) {
                AppInfo app = (AppInfo) activity.settingsTab.adapter.getItem(i);
                String packagename = app.getPackageName();
                if (isNotAllLocked) {
                    app.setLocked(true);
                    lockHelper.addProtectedPackage(activity, packagename);
                } else {
                    app.setLocked(false);
                    lockHelper.removeProtectedPackage(activity, packagename);
                }
                // The settings loop checks for cancellation after each item, so its first item is
                // always processed. The apps loop checks before each item.
                if (isCancelled())
                    break;
            }
            
            for (int i = 0; i < activity.appsTab.adapter.getCount(); i++) {
                if (isCancelled())
                    break;
                
                AppInfo app = (AppInfo) activity.appsTab.adapter.getItem(i);
                String packagename = app.getPackageName();

                if (isNotAllLocked) {
                    app.setLocked(true);
                    lockHelper.addProtectedPackage(activity, packagename);
                } else {
                    app.setLocked(false);
                    lockHelper.removeProtectedPackage(activity, packagename);
                }
            }
        }
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		updateUi(result);
	}

	protected void updateUi(Void result) {
		final MainActivity activity = activityRef.get();
        if (!LockNavigator.isInvalid(activity)) {
            if (activity.settingsTab != null && activity.settingsTab.adapter != null)
                activity.settingsTab.adapter.notifyDataSetChanged();
            if (activity.appsTab != null && activity.appsTab.adapter != null) {
                activity.appsTab.adapter.notifyDataSetChanged();
            }

            // Flips the flag: after locking all (true) it is stored as false, so the next run
            // unlocks everything, and the reverse. For example, the default true leads to
            // everything locked and false stored. With no header the write is skipped, so the next
            // run repeats the same action.
            if (ProtectionManager.prefs.getBoolean("isNotAllLocked", true)) {
                if (activity.header != null) {
                    ProtectionManager.prefsEditor.putBoolean("isNotAllLocked", false).commit();
                    ProtectionManager.updateLockAllButtons((ViewGroup) activity.header.getView());
                }
            } else if (activity.header != null) {
                ProtectionManager.prefsEditor.putBoolean("isNotAllLocked", true).commit();
                ProtectionManager.updateLockAllButtons((ViewGroup) activity.header.getView());
            }
        }
        // Called outside the activity check, so the dialog is closed even when the activity is no
        // longer valid.
        dismissDialog();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		dismissDialog();
	}

	private void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
}
