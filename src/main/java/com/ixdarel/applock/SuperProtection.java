/*
 * A sticky background service that watches the foreground app and opens a lock screen when a
 * protected package comes to the front. Other components drive it with sendCommand intents handled
 * in handleCommand. Monitoring runs a ForegroundAppMonitor thread and a screen on/off receiver.
 * The synchronized checkForegroundApp decides on each check whether the app may run: it counts
 * down the brief-exit grace and clears the permission when the device locks. Launching a lock
 * posts 5 to ChangeNotifier and clears the monitoring flag.
 */
package com.ixdarel.applock;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.d.ChangeNotifier;
import com.d.LockNavigator;
import com.d.PrefsHelper;

public class SuperProtection extends Service {

	public Context serviceContext;

	public ActivityManager activityManager;

	public PackageManager packageManager;

	private ProtectionManager lockedAppsHelper;

	/**
	 * Set only when startMonitoring starts a checker thread; cleared on stop and when a lock
	 * screen is launched.
	 */
	public static boolean monitoring;

	public static boolean checkerActive;

	public ForegroundAppMonitor checkerThread;

	private KeyguardManager keyguardManager;

	/**
	 * Set by the screen receiver; it is true between SCREEN_OFF and SCREEN_ON broadcasts.
	 */
	private boolean screenOff = false;

	private boolean protectionEnabled;

	private BroadcastReceiver screenReceiver = null;

	private boolean briefExitAllowed;

	/**
	 * Flips on each check, so the grace counter drops only every other call.
	 */
	private boolean briefExitTicking;

	/**
	 * Copied from timeLimit. -1 keeps the permission until the device locks, and 0 means no grace
	 * is left.
	 */
	private int briefExitRemaining = 0;

	private boolean unlocked = false;

	private boolean lockShown = false;

	/**
	 * The command reaches onStartCommand whether the service is already running or is started by
	 * this call.
	 */
	public static void sendCommand(Context context, int command) {
		Intent intent = new Intent(context, SuperProtection.class);
		intent.putExtra("start_command_id", command);
		context.startService(intent);
	}

	/**
	 * The package name is passed by startMonitoring straight to checkForegroundApp.
	 */
	public static void sendCommandForPackage(Context context, int command, String packageName) {
		Intent intent = new Intent(context, SuperProtection.class);
		intent.putExtra("start_command_id", command);
		intent.putExtra("package_name", packageName);
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		serviceContext = this;
		lockedAppsHelper = new ProtectionManager(serviceContext);
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		packageManager = getPackageManager();
		keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

		// Monitoring begins as soon as the service is created, with no package to check yet.
		startMonitoring(null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		handleCommand(intent);

		// With START_STICKY the system restarts the killed service and calls onStartCommand with a
		// null intent, which handleCommand ignores.
		return START_STICKY;
	}

	private void handleCommand(Intent intent) {
		if (intent != null) {
			// A missing extra gives 0, which matches no case and does nothing.
			int command = intent.getIntExtra("start_command_id", 0);

			// 1 and 3 (re)start monitoring, 2 stops it
			switch (command) {
			case 1:
				startMonitoring(intent);
				break;

			case 2:
				stopMonitoring();
				break;

			case 3:
				startMonitoring(intent);
				break;

			}

		}
	}

	private void stopMonitoring() {
		// Clearing both static flags lets a later startMonitoring create a fresh checker thread;
		// interrupt asks the current thread to stop.
		try {
			monitoring = false;
			checkerActive = false;
			if (checkerThread != null) {
				checkerThread.interrupt();
				checkerThread = null;
			}
		} catch (Exception e) {
		}

		unregisterScreenReceiver();
	}

	private void startMonitoring(Intent intent) {
		// The run_service setting is checked on every start, so turning it off in settings stops
		// monitoring at the next command.
		protectionEnabled = PrefsHelper.isRunService(this);

		if (!protectionEnabled) {
			stopMonitoring();

		} else {

			if (screenReceiver == null) {
				registerScreenReceiver();
			}

			// Every start or restart drops any brief-exit countdown already in progress.
			briefExitAllowed = false;

			briefExitTicking = false;

			// A new checker thread starts only while checkerActive is false, which avoids running
			// a second one.
			if (!checkerActive) {

				monitoring = true;

				checkerThread = new ForegroundAppMonitor(this);

				checkerThread.start();
			}

			if (intent != null && intent.hasExtra("package_name")) {
				checkForegroundApp(intent.getStringExtra("package_name"));
			}
		}
	}

	public synchronized void checkForegroundApp(String packageName) {

		String permitted = PrefsHelper.getPermissionToRunPackage(this);

		if (permitted.equalsIgnoreCase(packageName)) {
			// While the permitted app is in front, the counter is refilled from timeLimit on every
			// check. With timeLimit 15, it takes 30 further checks elsewhere before the counter
			// reaches 0.
			briefExitAllowed = ProtectionManager.prefs.getBoolean("allowBriefExit", false);

			if (briefExitAllowed) {
				briefExitRemaining = ProtectionManager.prefs.getInt("timeLimit", 15);
				briefExitTicking = false;
			}
		}

		// the remaining time drops by one on every second check
		if (briefExitRemaining > 0) {
			if (briefExitTicking) {
				briefExitRemaining--;
				briefExitTicking = false;
			} else {
				briefExitTicking = true;
			}
		}

		// While the keyguard is up or the screen is off, any package other than this app's is
		// blanked before the checks below. A -1 grace ends here: the counter is reset to 0 and the
		// permission is cleared.
		if (keyguardManager.inKeyguardRestrictedInputMode() || screenOff) {
			if (!packageName.equalsIgnoreCase("com.ixdarel.applock")) {

				if (briefExitRemaining == -1) {
					briefExitRemaining = 0;
					PrefsHelper.setPermissionToRunPackage(this, null);
				}
				packageName = "";
			}
			if (!lockShown) {
				lockShown = true;
			}
			unlocked = false;
		} else {
			if (!unlocked) {
				unlocked = true;
			}
			lockShown = false;
		}

		// Only a foreground app that is neither the permitted one nor this app is considered. An
		// expired grace (0 or less, but not -1) revokes the permission.
		if (!permitted.equalsIgnoreCase(packageName) && !packageName.equalsIgnoreCase("com.ixdarel.applock")) {

			if (briefExitRemaining <= 0 && briefExitRemaining != -1) {
				PrefsHelper.setPermissionToRunPackage(this, null);
			}

			// A protected app revokes any permission and grace, then opens the lock type the user
			// chose, pattern or PIN, for that package.
			if (isLockedApp(packageName)) {
				PrefsHelper.setPermissionToRunPackage(this, null);

				briefExitRemaining = 0;
				briefExitTicking = false;

				Bundle bundle = new Bundle();
				bundle.putString("package_to_Active", packageName);

				if (PrefsHelper.isPatternEnabled(this)) {
					LockNavigator.launchPatternLock(this, bundle);
				} else {
					LockNavigator.launchPinLock(this, bundle);
				}
				
				ChangeNotifier.getInstance().notifyChange(5);

				// Cleared once a lock is launched; startMonitoring sets it again only when it
				// starts a new checker thread.
				monitoring = false;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A linear, case-sensitive search of the protected list, unlike the case-insensitive
	 * comparisons in checkForegroundApp.
	 */
	private boolean isLockedApp(String packageName) {
		boolean locked = false;

		for (String app : lockedAppsHelper.getProtectedPackages()) {
			if (packageName.equals(app)) {
				locked = true;
				break;
			}
		}

		return locked;
	}

	private void registerScreenReceiver() {
		// An existing receiver object is reused, but registration happens on every call, so
		// startMonitoring checks screenReceiver first.
		if (screenReceiver == null) {
			screenReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if ((intent.getAction() != null) && (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON))) {
						screenOff = false;
					} else if ((intent.getAction() != null) && (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))) {
						screenOff = true;
					}
				}
			};
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Screen on/off broadcasts are only delivered to receivers registered at runtime, like
		// this one.
		registerReceiver(screenReceiver, filter);
	}

	private void unregisterScreenReceiver() {
		try {
			if (screenReceiver != null) {
				unregisterReceiver(screenReceiver);
				screenReceiver = null;
			}
		} catch (Exception e) {
			screenReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (checkerThread != null) {
			checkerThread.interrupt();
			checkerThread = null;
		}

		protectionEnabled = false;

		unregisterScreenReceiver();

		try {
			sendBroadcast(new Intent("com.ixdarel.applock.action.REAL_TIME_CALL"));
		} catch (Exception e) {
		}
	}
}
