/*
 * Robolectric tests cover SuperProtection, the service that watches which app is in front and
 * opens a PIN or pattern lock screen for protected packages, along with the accessibility service,
 * screen and keyguard state, the settings toggle and the package-added receiver that feed it.
 * Tests seed preferences, fake usage stats, running tasks and accessibility events. They then
 * either let the monitor thread run until it stops after opening a lock screen, or call
 * checkForegroundApp directly on a service built without that thread. Results are read from
 * started intents and the stored run permission.
 */
package com.ixdarel.applock;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import com.d.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences file the service reads its protected list and brief-exit settings from.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.ixdarel.applock_preferences", Context.MODE_PRIVATE);
    /**
     * Set only by tests that start a monitor thread, so teardown knows which thread to wait for.
     */
    private SuperProtection service;

    @After
    public void stopMonitor() throws Exception {
        // These flags are static and outlive the test object, so they are cleared here, and a
        // monitor still running gets up to two seconds to exit before the next test.
        SuperProtection.monitoring = false;
        if (service != null && service.checkerThread != null) {
            service.checkerThread.join(2000);
        }
        SuperProtection.checkerActive = false;
        // Drops observers registered on the shared notifier during the test so they receive
        // nothing from later tests.
        com.d.ChangeNotifier.getInstance().deleteObservers();
    }

    private void protect(String... packages) {
        StringBuilder json = new StringBuilder("{");
        // Writes the protected set as a JSON object mapping each package to itself:
        // protect("com.a", "com.x") stores {"com.a":"com.a","com.x":"com.x"}; a comma is added
        // once the builder holds more than the opening brace.
        for (String p : packages) json.append(json.length() > 1 ? "," : "").append('"').append(p).append("\":\"").append(p).append('"');
        prefs.edit().putString("protectedPackages", json.append('}').toString()).commit();
    }

    private void usedAt(String pkg, long time) {
        // Records a daily usage entry last used at the given time and starting one second earlier.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(time - 1000).setLastTimeStamp(time).setLastTimeUsed(time).build());
    }

    /** Runs the service's monitor until it stops, as it does once it has opened a lock screen. */
    private void awaitMonitor() throws Exception {
        Thread monitor = service.checkerThread;
        // Five seconds bound the wait; a thread still alive means the monitor never stopped.
        monitor.join(5000);
        assertFalse(monitor.isAlive());
    }

    private void assertLocked(Class<?> screen, String pkg) {
        // Lock screens are read from the application, where the service's starts are recorded,
        // then checked for target class and the package in the nested bundle.
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), lock.getComponent().getClassName());
        assertEquals(pkg, lock.getBundleExtra("package_to_lock_bundle").getString("package_to_Active"));
    }

    private static Intent command(int id) {
        // The intent carries only the command id; the tests send 1 to make the monitor poll again.
        return new Intent().putExtra("start_command_id", id);
    }

    /** A service whose checks run only when called, with no monitor thread started. */
    private SuperProtection quietService() {
        // Raised before create so the service starts no monitor thread of its own.
        SuperProtection.checkerActive = true;
        return Robolectric.buildService(SuperProtection.class).create().get();
    }

    @Test
    public void mainActivityStartsServiceWhoseMonitorLocksProtectedFrontAppUntilLockScreenPauses() throws Exception {
        protect("com.x");
        // com.x was used just now, so usage stats report it in front.
        usedAt("com.x", System.currentTimeMillis());
        Settings settings = Robolectric.setupActivity(Settings.class);
        Robolectric.setupActivity(MainActivity.class);
        // Discards MainActivity's own lock screen so the next started activity is the one the
        // service opens.
        shadowOf(app).getNextStartedActivity(); // its own lock screen
        Intent start = shadowOf(app).getNextStartedService();
        // MainActivity starts the service with command 1.
        assertEquals(1, start.getIntExtra("start_command_id", 0));

        service = Robolectric.buildService(SuperProtection.class, start).create().get();
        // The monitor finds com.x in front, opens its lock screen and stops, leaving monitoring
        // false.
        awaitMonitor();
        assertFalse(SuperProtection.monitoring);
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals("com.x", lock.getBundleExtra("package_to_lock_bundle").getString("package_to_Active"));
        // The test expects Settings to finish once the lock screen is open and the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());

        // the lock screen's pause restarts polling, which locks the still protected app again
        Robolectric.buildActivity(PinActivity.class, lock).setup().pause();
        // Pausing the lock screen starts the service again; delivering that intent makes the
        // monitor poll anew, and com.x, still in front, is locked a second time.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        awaitMonitor();
        assertLocked(PinActivity.class, "com.x");
    }

    @Test
    public void monitorAsksAccessibilityServiceThenUsageStatsThenRunningTasks() throws Exception {
        protect("com.a", "com.x", "com.y");
        // 30L keeps the product in long: 30 * 24 * 3600 * 1000 is 2,592,000,000 ms, above the int
        // maximum of 2,147,483,647. With only this month-old entry, the monitor ends up locking
        // com.y from the running tasks.
        usedAt("com.old", System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.y", "com.y.Main");
        // The top task belongs to com.y, the only source naming a protected app so far.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        service = Robolectric.buildService(SuperProtection.class).create().get();
        awaitMonitor();
        assertLocked(PinActivity.class, "com.y");

        // A fresh usage entry for com.x now outranks the com.y task.
        usedAt("com.x", System.currentTimeMillis());
        service.onStartCommand(command(1), 0, 2);
        awaitMonitor();
        assertLocked(PinActivity.class, "com.x");

        // Enabling this app's accessibility service and feeding it a window change to com.a makes
        // that report outrank the com.x usage entry.
        Secure.putInt(app.getContentResolver(), Secure.ACCESSIBILITY_ENABLED, 1);
        Secure.putString(app.getContentResolver(), Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.ixdarel.applock/com.ixdarel.applock.ForegroundAccessibilityService");
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.a");
        Robolectric.setupService(ForegroundAccessibilityService.class).onAccessibilityEvent(event);
        service.onStartCommand(command(1), 0, 3);
        awaitMonitor();
        assertLocked(PinActivity.class, "com.a");
    }

    @Test
    public void accessibilityServiceSendsFrontPackageAndServiceOpensPatternScreen() {
        protect("com.x");
        // With pattern mode on, the service opens the pattern screen instead of the PIN screen.
        PrefsHelper.setPatternEnabled(app, true);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.x");
        Robolectric.setupService(ForegroundAccessibilityService.class).onAccessibilityEvent(event);
        Intent command = shadowOf(app).getNextStartedService();
        // The accessibility service forwards the front package to SuperProtection as command 3.
        assertEquals(3, command.getIntExtra("start_command_id", 0));

        SuperProtection.checkerActive = true;
        // No monitor thread runs; startCommand delivers the forwarded intent directly.
        Robolectric.buildService(SuperProtection.class, command).create().startCommand(0, 1);
        assertLocked(PatternLockViewActivity.class, "com.x");
        // The service answering the AccessibilityService action must be guarded by the system
        // binding permission.
        assertEquals(android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE, app.getPackageManager()
                .queryIntentServices(new Intent("android.accessibilityservice.AccessibilityService"), 0).get(0).serviceInfo.permission);
    }

    @Test
    public void permittedAppStaysOpenAnotherIsLockedAndBriefExitCountsDownOncePerSecondCheck() {
        protect("com.x", "com.y");
        SuperProtection s = quietService();
        PrefsHelper.setPermissionToRunPackage(app, "com.x");
        // A package allowed to run is not locked while it stays in front.
        s.checkForegroundApp("com.x");
        assertNull(shadowOf(app).getNextStartedActivity());
        // Another protected package in front is locked, and that clears the earlier permission.
        s.checkForegroundApp("com.y");
        assertLocked(PinActivity.class, "com.y");
        assertEquals("", PrefsHelper.getPermissionToRunPackage(app));

        PrefsHelper.setPermissionToRunPackage(app, "com.x");
        // Without brief exit, one check on any other package clears the permission.
        s.checkForegroundApp("home");
        assertEquals("", PrefsHelper.getPermissionToRunPackage(app));

        // With brief exit and a limit of 2, each check away counts down: two away checks followed
        // by a return keep the permission, and the count starts over.
        prefs.edit().putBoolean("allowBriefExit", true).putInt("timeLimit", 2).commit();
        PrefsHelper.setPermissionToRunPackage(app, "com.x");
        s.checkForegroundApp("com.x");
        s.checkForegroundApp("home");
        s.checkForegroundApp("home");
        s.checkForegroundApp("com.x");
        assertNull(shadowOf(app).getNextStartedActivity());
        // From the restart, two away checks keep the permission and the third clears it, after
        // which returning to com.x is locked.
        s.checkForegroundApp("home");
        s.checkForegroundApp("home");
        assertEquals("com.x", PrefsHelper.getPermissionToRunPackage(app));
        s.checkForegroundApp("home");
        assertEquals("", PrefsHelper.getPermissionToRunPackage(app));
        s.checkForegroundApp("com.x");
        assertLocked(PinActivity.class, "com.x");
    }

    @Test
    public void screenOffOrKeyguardClearsPermission() {
        protect("com.x");
        SuperProtection s = quietService();
        PrefsHelper.setPermissionToRunPackage(app, "com.x");
        // Screen-off is delivered through the main looper; the next check of the permitted app
        // finds its permission gone.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        s.checkForegroundApp("com.x");
        assertEquals("", PrefsHelper.getPermissionToRunPackage(app));
        // After screen-on, a lock screen for com.x is expected.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        s.checkForegroundApp("com.x");
        assertLocked(PinActivity.class, "com.x");

        // "until screen locked": leaving keeps the permission, the keyguard ends it
        prefs.edit().putBoolean("allowBriefExit", true).putInt("timeLimit", -1).commit();
        // A limit of -1 keeps the permission through checks away, however many.
        PrefsHelper.setPermissionToRunPackage(app, "com.x");
        s.checkForegroundApp("com.x");
        s.checkForegroundApp("home");
        assertEquals("com.x", PrefsHelper.getPermissionToRunPackage(app));
        // With the keyguard in restricted input mode, the next check clears the permission and
        // opens no lock screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        s.checkForegroundApp("com.x");
        assertEquals("", PrefsHelper.getPermissionToRunPackage(app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void settingsRunServiceBoxStopsAndStartsMonitoringAtOnce() throws Exception {
        protect("com.x");
        service = Robolectric.buildService(SuperProtection.class).create().get();
        // Built without quietService, the service starts its monitor thread on create.
        Thread monitor = service.checkerThread;
        assertTrue(monitor.isAlive());
        Settings settings = Robolectric.setupActivity(Settings.class);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.findViewById(android.R.id.list);

        // Position 3 of the settings list is the run_service box; clearing it starts the service
        // with an intent whose delivery stops the monitor thread.
        list.performItemClick(null, 3, 3); // run_service off
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        monitor.join(2000);
        assertFalse(monitor.isAlive());
        // A protected app used now opens nothing, as no monitor is polling.
        usedAt("com.x", System.currentTimeMillis());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Ticking it again sends a command that restarts monitoring and locks com.x, still in
        // front.
        list.performItemClick(null, 3, 3); // on again: the protected app in front is locked
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        awaitMonitor();
        assertLocked(PinActivity.class, "com.x");
    }

    @Test
    public void addedPackageOpensMessageDialogOnlyWithNewAppLockAndYesProtectsIt() {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "com.new";
        info.nonLocalizedLabel = "New App";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.new";
        pkg.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        // Gives the package a label and icon as an installed app would have.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.new", app.getPackageManager().getDefaultActivityIcon());
        // the manifest routes PACKAGE_ADDED (scheme package) to the receiver
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.new"));
        assertEquals(PackageChangeReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
        // With newAppLock unset, the receiver opens nothing.
        new PackageChangeReceiver().onReceive(app, added);
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs.edit().putBoolean("newAppLock", true).commit();
        // The first pass declines with the negative button and the second accepts, so the package
        // is protected only after Yes.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            new PackageChangeReceiver().onReceive(app, added);
            Intent ask = shadowOf(app).getNextStartedActivity();
            assertEquals(MessageDialog.class.getName(), ask.getComponent().getClassName());
            MessageDialog dialog = Robolectric.buildActivity(MessageDialog.class, ask).setup().get();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Lock New App?", shadowOf(alert).getMessage().toString());
            alert.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(dialog.isFinishing());
            // Only the positive pass leaves com.new in the protected set.
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, new ProtectionManager(app).getProtectedPackages().contains("com.new"));
        }
    }
}
