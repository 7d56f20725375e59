/*
 * Builds MainActivity's two app lists off the main thread and then attaches them to the UI.
 * doInBackground queries launcher activities sorted by display name. It puts an
 * uninstall-protection entry plus the settings and vending packages into the settings tab, and
 * every other launchable package into the apps tab, each with its current lock state.
 * onPostExecute installs an adapter whose item clicks toggle locking through ProtectionManager.
 * The activity is held weakly and rechecked at each step, and the static isLockScreenEnabled flag
 * is set in the constructor and cleared at the end of showApps.
 */
package com.task;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.d.PackageUtils;
import com.ixdarel.model.AppInfo;
import com.ixdarel.adapter.AppListAdapter;
import com.ixdarel.applock.LockApplication;
import com.ixdarel.applock.MainActivity;
import com.ixdarel.applock.ProtectionManager;
import com.ixdarel.applock.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class AppLoadTask extends AsyncTask<Void, Void, Void> {
	private WeakReference<MainActivity> activityRef;
    private PackageManager packageManager;
    private ProtectionManager lockHelper;
    private String ownPackage;
    private Drawable defaultIcon;

	/**
	 * Runs on the calling thread, so the package manager, excluded package and default icon are
	 * captured before background work starts.
	 */
	public AppLoadTask(final MainActivity activity) {
		activityRef = new WeakReference<MainActivity>(activity);
		packageManager = activity.getPackageManager();
		lockHelper = new ProtectionManager(activity);
        ownPackage = PackageUtils.getExcludedPackage(activity);
        
        defaultIcon = ContextCompat.getDrawable(LockApplication.getInstance(), R.drawable.ic_default);
        ProtectionManager.isLockScreenEnabled = true;
	}

	@Override
	protected Void doInBackground(Void... params) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> packagesInfo = packageManager.queryIntentActivities(mainIntent, 0);
        // Sorting happens before the loop, so scanned entries are added to both lists in
        // display-name order.
        Collections.sort(packagesInfo, new ResolveInfo.DisplayNameComparator(packageManager));
        
        // Add the uninstall protection entry to the settings list
		final MainActivity activity = activityRef.get();
        if (activity != null && activity.appsTab != null && activity.settingsTab != null) {
            // This entry is added ahead of any scanned app, using the default icon and the package
            // installer's package name.
            boolean isSettingsLocked = lockHelper.isPackageProtected("com.android.packageinstaller");
            activity.settingsTab.appList.add(new AppInfo(defaultIcon,
                    LockApplication.getInstance().getResources().getString(R.string.uninstall_lock), null, "com.android.packageinstaller", 0, isSettingsLocked));
        }
        
        // Exclude own app
        int size = packagesInfo.size();
        for (int i = 0; i < size; i++) {
            ResolveInfo resolveInfo = packagesInfo.get(i);
            String packagename = resolveInfo.activityInfo.applicationInfo.packageName;

            // Each launcher activity is its own ResolveInfo, so a package with several of them
            // produces several apps-tab entries.
            if (packagename.equalsIgnoreCase(ownPackage))
                continue;

            String appTitle = resolveInfo.loadLabel(packageManager).toString();
            String activityName = resolveInfo.activityInfo.name;

            if (packagename.equalsIgnoreCase("com.ixdarel.applock"))
                continue;

            // The activity is re-read on every iteration. If it has been collected or its tabs are
            // missing, the scan returns early and leaves the lists partly filled.
            final MainActivity currentActivity = activityRef.get();
            if (currentActivity != null && currentActivity.appsTab != null && currentActivity.settingsTab != null) {
                if (packagename.equalsIgnoreCase("com.android.settings") || packagename.equalsIgnoreCase("com.android.vending")) {
                    // Settings-tab entries are deduplicated by package name, so such a package
                    // appears there at most once.
                    if (!PackageUtils.containsPackage(packagename, currentActivity.settingsTab.appList)) {
                        Drawable icon = resolveInfo.loadIcon(packageManager);
                        boolean isLocked = lockHelper.isPackageProtected(packagename);
                        currentActivity.settingsTab.appList.add(new AppInfo(icon, appTitle, null, packagename, 0, isLocked));
                    }
                } else {
                    boolean isLocked = lockHelper.isPackageProtected(packagename);
                    // Apps-tab entries carry the activity name and type 1, while settings entries
                    // use type 0 with no activity name.
                    currentActivity.appsTab.apps.add(new AppInfo(appTitle, null, packagename, activityName, 1, isLocked));
                }
            } else
                return null;

        }
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		showApps(result);
	}

	protected void showApps(Void result) {
		super.onPostExecute(result);
		final MainActivity activity = activityRef.get();
        if (activity != null && !activity.isFinishing() && activity.appsTab != null && activity.settingsTab != null) {
            AppListAdapter adapter = new AppListAdapter(activity, activity.appsTab.apps);
            activity.appsTab.adapter = adapter;
            activity.appsTab.listView.setAdapter(activity.appsTab.adapter);
            activity.appsTab.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View item, final int position, long id) {

                    // Lock or Unlock apps
                    AppInfo app = activity.appsTab.apps.get(position);
                    // A click flips the lock state. Only unlocking stores isNotAllLocked as true
                    // and refreshes the header's lock-all buttons, so they reflect that at least
                    // one app is unlocked.
                    if (app.isLocked()) {
                        app.setLocked(false);
                        lockHelper.setPackageLocked(activity, app.getPackageName(), activity.appsTab.apps, false);
                        ProtectionManager.prefsEditor.putBoolean("isNotAllLocked", true).commit();
                        ProtectionManager.updateLockAllButtons((ViewGroup) activity.header.getView());
                    } else {
                        app.setLocked(true);
                        lockHelper.setPackageLocked(activity, app.getPackageName(), activity.appsTab.apps, true);
                    }

                    // Button click Effect
                    View lockImageView = item.findViewById(R.id.lockUnlockImage);
                    if (lockImageView != null)
                        lockHelper.animateButton(activity, lockImageView);

                    // Redraws the list so the tapped row shows its new state from the shared list.
                    activity.appsTab.adapter.notifyDataSetChanged();
                }
            });
            activity.appsTab.progressBar.setVisibility(View.GONE);
            activity.appsTab.loadingText.setVisibility(View.GONE);
            activity.settingsTab.setupList();
        }
        // Reset outside the activity check, so it is cleared whenever showApps runs, with or
        // without a live activity.
        ProtectionManager.isLockScreenEnabled = false;
	}
}
