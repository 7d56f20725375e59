/*
 * Robolectric tests of the main screen's lists, header buttons, dialogs and started activities.
 * Before each test four launcher apps are installed in the shadow package manager and AsyncTasks
 * are set to run inline. Tests then create MainActivity, call onAppUnlocked as a passed lock
 * screen would, and drain the main looper before checking rows, the stored protectedPackages
 * preference, service commands and dialogs. Rows are read back as package names with '*' when
 * locked.
 */
package com.ixdarel.applock;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannedString;
import android.view.View;
import android.widget.*;

import com.c.AppIconLoader;
import com.ixdarel.model.AppInfo;
import com.squareup.picasso.Request;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Stored protectedPackages value with only Mail locked; in this map the key and the value are
     * both the package name.
     */
    private static final String MAIL_LOCKED = "{\"com.example.one\":\"com.example.one\"}";
    /**
     * Expected special-list rows in order, none locked; Play Store and Settings appear here and
     * not in the apps list, and the package installer appears although it is not installed.
     */
    private static final String SPECIAL = "com.android.packageinstaller com.android.vending com.android.settings";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file that the default shared preferences use, named after the package with a
     * _preferences suffix.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.ixdarel.applock_preferences", 0);

    @Before
    public void installLauncherApps() {
        // AsyncTask background work now runs synchronously on the calling thread; results posted
        // back to the main looper still need idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("com.example.one", "Mail");
        install("com.android.vending", "Play Store");
        install("com.example.two", new SpannedString("Camera")); // a label that is styled text
        install("com.android.settings", "Settings");
    }

    private void install(String pkg, CharSequence label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        // loadLabel returns a set nonLocalizedLabel as it is, so this becomes the app's name.
        pm.addActivityIfNotPresent(activity).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(activity, launcher);
    }

    private MainActivity unlockedMain() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Calls what a passed lock screen calls, then idles so that the loading results are
        // delivered.
        main.onAppUnlocked();
        idle();
        return main;
    }

    private String stored() {
        return prefs.getString("protectedPackages", "");
    }

    private int command() {
        // Each call consumes the next started service intent and throws a NullPointerException if
        // none is left; 0 means the extra was absent.
        return shadowOf(app).getNextStartedService().getIntExtra("start_command_id", 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView specialList(MainActivity main) {
        // The special list's ListView sits inside the special_list include under the inner id
        // listView.
        return main.findViewById(R.id.special_list).findViewById(R.id.listView);
    }

    /** The rows' packages, a locked one marked with '*'. */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AppInfo app = (AppInfo) list.getAdapter().getItem(i);
            rows.append(app.getPackageName()).append(app.isLocked() ? "* " : " ");
        }
        // trim drops the trailing space, so two rows give, for example, "com.example.two
        // com.example.one*".
        return rows.toString().trim();
    }

    private static int lockImage(ListView list, int position) {
        // The child index equals the position only because these short lists show their first row
        // at child 0.
        ImageView image = list.getChildAt(position).findViewById(R.id.lockUnlockImage);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Whether the header shows Lock all (then Unlock all is hidden, and the other way round). */
    private static boolean lockAllShown(MainActivity main) {
        View header = main.header.getView();
        boolean lockAll = header.findViewById(R.id.lockAll).getVisibility() == View.VISIBLE;
        // Fails the test unless exactly one of the two buttons is visible.
        assertEquals(lockAll, header.findViewById(R.id.unlockAll).getVisibility() != View.VISIBLE);
        return lockAll;
    }

    private static MainActivity backOnNewMain() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // What back does depends on the preferences left by earlier steps of the same test.
        main.onBackPressed();
        return main;
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void unlockLoadsBothListsWithSavedStates() {
        prefs.edit().putString("protectedPackages", MAIL_LOCKED).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Loading waits for onAppUnlocked, so before it the progress bar is still shown.
        assertEquals(View.VISIBLE, main.appsTab.progressBar.getVisibility());

        main.onAppUnlocked();
        idle();

        // Camera's row comes before Mail's, and only Mail carries the stored lock.
        assertEquals("com.example.two com.example.one*", rows(main.appsTab.listView));
        ListView special = specialList(main);
        assertEquals(SPECIAL, rows(special));
        assertEquals(R.drawable.unlocked, lockImage(main.appsTab.listView, 0));
        assertEquals(R.drawable.locked, lockImage(main.appsTab.listView, 1));
        for (ListView list : new ListView[] {main.appsTab.listView, special}) {
            View tab = (View) list.getParent();
            assertEquals(View.GONE, tab.findViewById(R.id.progressBar).getVisibility());
            assertEquals(View.GONE, tab.findViewById(R.id.loading).getVisibility());
        }
    }

    @Test
    public void rowTapLocksOrUnlocksTheAppAndTellsTheService() {
        // Starting from false, locking a row must leave the flag false and unlocking must set it
        // true.
        prefs.edit().putString("protectedPackages", MAIL_LOCKED)
                .putBoolean("isNotAllLocked", false).commit();
        MainActivity main = unlockedMain();
        ListView apps = main.appsTab.listView;
        // Drops the intent sent from onCreate, so command() reads only what the taps send.
        shadowOf(app).clearStartedServices();

        tap(apps, 0);
        assertEquals(R.drawable.locked, lockImage(apps, 0));
        assertTrue(stored().contains("com.example.two"));
        // Locking Camera stores it and sends the service command 1.
        assertEquals(1, command());
        assertFalse(prefs.getBoolean("isNotAllLocked", true));
        assertFalse(lockAllShown(main));

        tap(apps, 1);
        assertEquals(R.drawable.unlocked, lockImage(apps, 1));
        assertFalse(stored().contains("com.example.one"));
        // Unlocking sends the same command 1 as locking.
        assertEquals(1, command());
        assertTrue(prefs.getBoolean("isNotAllLocked", false));
        assertTrue(lockAllShown(main));
    }

    @Test
    public void specialRowTapTogglesAndLockingUninstallShowsTheHint() {
        prefs.edit().putBoolean("isNotAllLocked", false).commit();
        MainActivity main = unlockedMain();
        ListView special = specialList(main);
        // Creating the screen showed the usage-access prompt; keeping it shows whether later taps
        // open a new dialog.
        AlertDialog usagePrompt = ShadowAlertDialog.getLatestAlertDialog();

        tap(special, 2);
        assertTrue(stored().contains("com.android.settings"));
        assertSame(usagePrompt, ShadowAlertDialog.getLatestAlertDialog());

        tap(special, 0);
        assertEquals(R.drawable.locked, lockImage(special, 0));
        assertTrue(stored().contains("com.android.packageinstaller"));
        // Locking the package installer, unlike locking Settings, shows the uninstall_lock_hint
        // message.
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hint.isShowing());
        assertEquals(app.getString(R.string.uninstall_lock_hint), shadowOf(hint).getMessage().toString());

        tap(special, 0);
        assertFalse(stored().contains("com.android.packageinstaller"));
        // Unlocking it again shows no further dialog.
        assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(lockAllShown(main));
    }

    @Test
    public void rowsShowNamesAndIconsLauncherIconsThroughAppIconLoader() {
        // Camera keeps the system's default icon, an AdaptiveIconDrawable as most apps' icons
        Drawable cameraIcon = app.getPackageManager().getDefaultActivityIcon();
        // Makes sure the loader is exercised on an adaptive icon rather than a bitmap one.
        assertTrue(cameraIcon instanceof AdaptiveIconDrawable);
        // Gives Camera that icon as its application icon, which AppIconLoader then loads by
        // package name.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.two", cameraIcon);
        MainActivity main = unlockedMain();
        ListView special = specialList(main);

        ImageView uninstallIcon = special.getChildAt(0).findViewById(R.id.app_icon);
        // The package installer row, whose package is not installed, shows the ic_default
        // resource.
        assertEquals(R.drawable.ic_default, shadowOf(uninstallIcon.getDrawable()).getCreatedFromResId());
        ImageView settingsIcon = special.getChildAt(2).findViewById(R.id.app_icon);
        // The Settings row shows the very Drawable its AppInfo carries, the type 0 path of
        // AppListAdapter.
        assertSame(((AppInfo) special.getAdapter().getItem(2)).getIcon(), settingsIcon.getDrawable());
        assertEquals("Camera", ((TextView) main.appsTab.listView.getChildAt(0).findViewById(R.id.app_name)).getText().toString());

        AppIconLoader loader = new AppIconLoader(app);
        Request camera = new Request.Builder(AppIconLoader.buildUri("com.example.two")).build();
        assertTrue(loader.canHandleRequest(camera));
        // The loaded bitmap is as wide as the icon's intrinsic width.
        assertEquals(cameraIcon.getIntrinsicWidth(), loader.load(camera, 0).getBitmap().getWidth());
        // An uninstalled package loads as null instead of throwing.
        assertNull(loader.load(new Request.Builder(AppIconLoader.buildUri("com.example.gone")).build(), 0));
        // Any other URI, such as an http one, is not handled by this loader.
        assertFalse(loader.canHandleRequest(new Request.Builder(Uri.parse("http://a.b/c.png")).build()));
    }

    @Test
    public void lockAllThenUnlockAllCoverBothListsAndSwapTheButtons() {
        MainActivity main = unlockedMain();
        ListView special = specialList(main);
        View header = main.header.getView();
        header.findViewById(R.id.lockAll).performClick();
        idle();
        assertEquals("com.example.two* com.example.one*", rows(main.appsTab.listView));
        // replace turns "a b c" into "a* b* c", and the appended '*' marks the last row, so all
        // three rows are locked.
        assertEquals(SPECIAL.replace(" ", "* ") + "*", rows(special));
        assertEquals(R.drawable.locked, lockImage(special, 0));
        // Five protected packages: the two launcher apps plus the three special rows.
        assertEquals(5, new ProtectionManager(app).getProtectedPackages().size());
        assertFalse(prefs.getBoolean("isNotAllLocked", true));
        assertFalse(lockAllShown(main));
        // The progress dialog shown during the task is dismissed once it ends.
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());

        header.findViewById(R.id.unlockAll).performClick();
        idle();
        assertEquals("com.example.two com.example.one", rows(main.appsTab.listView));
        assertEquals(SPECIAL, rows(special));
        assertEquals(R.drawable.unlocked, lockImage(special, 0));
        // Unlock all leaves an empty JSON map stored, not an absent preference.
        assertEquals("{}", stored());
        assertTrue(lockAllShown(main));
    }

    @Test
    public void actionBarMenuButtonOpensMenu() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.getSupportActionBar().getCustomView().findViewById(R.id.menu_button).performClick();
        Intent menu = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        Robolectric.buildActivity(MenuActivity.class, menu).setup();
    }

    @Test
    public void backAsksBeforeExitOkFinishesNeverStopsAsking() {
        MainActivity main = backOnNewMain();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // The first exit prompt carries the common_give_5_start_prompt message, and its positive
        // button finishes the screen.
        assertEquals(app.getString(R.string.common_give_5_start_prompt), shadowOf(exit).getMessage().toString());
        assertFalse(main.isFinishing());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        main = backOnNewMain();
        // The negative button also finishes, and in addition it stores exitPrompt as false.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        assertFalse(prefs.getBoolean("exitPrompt", true));
        // With exitPrompt false, back finishes at once without a dialog.
        assertTrue(backOnNewMain().isFinishing());
    }

    @Test
    public void rateUsOpensTheStorePageThenExitOffersMoreApps() {
        MainActivity main = backOnNewMain();
        // The neutral button opens this app's store page and finishes.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://play.google.com/store/apps/details?id=com.ixdarel.applock", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());

        main = backOnNewMain();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // After that, back shows a different prompt, common_exit_confirm, whose neutral button is
        // More apps.
        assertEquals(app.getString(R.string.common_exit_confirm), shadowOf(exit).getMessage().toString());
        assertEquals(app.getString(R.string.common_more_apps), exit.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        click(AlertDialog.BUTTON_NEUTRAL);
        // More apps opens the same publisher search page as MoreAppsHelper.
        assertEquals("https://play.google.com/store/search?q=pub:ixdarel", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void usagePromptOnlyWithoutUsageStatsAndItsOkOpensUsageAccessSettings() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains(app.getString(R.string.permit_usage_access)));
        click(AlertDialog.BUTTON_POSITIVE);
        // Its positive button opens the usage access settings screen and closes the prompt.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(prompt.isShowing());

        long now = System.currentTimeMillis();
        // One daily stats entry for Camera that spans the last hour: 3600000 ms is 60 minutes
        // before now.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName("com.example.two")
                        .setFirstTimeStamp(now - 3600000).setLastTimeStamp(now).build());
        Robolectric.setupActivity(MainActivity.class);
        // With usage stats present no new prompt appears, so the latest dialog is still the first
        // one.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
