/*
 * Robolectric tests that open the app's screens with real clicks and check which drawable resource
 * backs each screen background, action bar and PIN panel for every app_theme and lock_theme value.
 * They also check the duration and reset rows of Settings. Helpers read the resource a drawable
 * was inflated from, idle the main looper so posted UI work runs, and choose rows in the most
 * recent AlertDialog. The tests share state through the app's default SharedPreferences, and they
 * seed it before building a screen, because the screens read it while they are set up. openMenu
 * keeps the MainActivity controller and the lock intent it started, for later steps in the same
 * test.
 */
package com.ixdarel.applock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.ListView;

import com.d.ChangeNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.ixdarel.applock.R.drawable.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsThemeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same file name that PreferenceManager's default preferences use for this package, so the
     * values written here are the ones the screens read.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.ixdarel.applock_preferences", 0);
    private ActivityController<MainActivity> main;
    private Intent lockIntent;

    /**
     * Gives the resource id that Robolectric recorded when the drawable was inflated, so tests
     * compare R.drawable ids and not drawable objects.
     */
    private static int res(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    private static int bar(Activity a) {
        // The action bar container keeps the theme's bar drawable in its private mBackground
        // field, which is read here by reflection.
        return res((Drawable) ReflectionHelpers.getField(a.findViewById(R.id.action_bar_container), "mBackground"));
    }

    private static void idle() {
        // The main looper is paused under Robolectric, so posted work such as dialog dismissal and
        // fragment transactions only runs when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog pick(int item) {
        // Needs a dialog shown earlier in the test. The dialog is returned so callers can check
        // that choosing a row closed it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        idle();
        return dialog;
    }

    private PinActivity lockScreen() {
        // The PIN and its saved flag must be stored before the activity is built, because
        // PinActivity reads them during setup.
        prefs.edit().putString("password", "1234").putBoolean("is_pin_saved", true).commit();
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, new Intent(app, PinActivity.class)).setup().get();
        idle();
        return pin;
    }

    private MenuActivity openMenu() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // getNextStartedActivity removes intents from a queue, so the lock intent that
        // MainActivity starts on setup must be taken before the menu click. Otherwise it would be
        // returned in place of the MenuActivity intent.
        lockIntent = shadowOf(main.get()).getNextStartedActivity();
        main.get().getSupportActionBar().getCustomView().findViewById(R.id.menu_button).performClick();
        return Robolectric.buildActivity(MenuActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    @Test
    public void menuAppThemeRestylesMenuThenMainScreen() {
        MenuActivity menu = openMenu();
        assertEquals(red_back, res(menu.findViewById(R.id.menu_layout).getBackground()));

        menu.findViewById(R.id.app_theme).performClick();
        // With no app_theme saved the dialog checks row 5, the theme that gave red_back above.
        assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        // Row 2 closes the dialog and restyles the open menu at once, background and bar both.
        assertFalse(pick(2).isShowing());
        assertEquals(repeating_wood, res(menu.findViewById(R.id.menu_layout).getBackground()));
        assertEquals(wood, bar(menu));

        // MainActivity only picks up the new theme when it comes back to the foreground, so it is
        // paused and resumed here.
        main.pause().resume();
        assertEquals(repeating_wood, res(main.get().findViewById(R.id.main_layout).getBackground()));
        assertEquals(wood, bar(main.get()));
    }

    @Test
    public void lockThemeFromMenuAndEveryPinScreenRedrawsTheBackground() {
        prefs.edit().putString("password", "1234").putBoolean("is_pin_saved", true).commit();
        MenuActivity menu = openMenu();
        menu.findViewById(R.id.lock_theme).performClick();
        // With no lock_theme saved the dialog checks row 10. The wallpaper test below shows that
        // an unset lock theme draws the wallpaper.
        assertEquals(10, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        pick(3);

        // Built from the intent MainActivity started, so this is the lock screen a user would
        // reach.
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, lockIntent).setup().get();
        idle();
        ImageView background = pin.findViewById(R.id.background_image_view);
        // Row 3 chosen in the menu gives password_back_grey, the same as index 3 of the lock table
        // in the test below.
        assertEquals(password_back_grey, res(background.getDrawable()));
        pin.findViewById(R.id.action_skin).performClick();
        // The skin button on the lock screen offers the same list: row 1 gives repeating_black.
        pick(1);
        assertEquals(repeating_black, res(background.getDrawable()));

        // the setup screens, as a reset opens them
        PinActivity setup = Robolectric.buildActivity(PinActivity.class,
                new Intent(app, PinActivity.class).putExtra("reset", true)).setup().get();
        background = setup.findViewById(R.id.background_image_view);
        // PIN entry and secret question are both reached with "1234", and each has its own skin
        // button that redraws the same background view: row 6 gives green, row 8 gives blue.
        setup.showPinEntryFragment("1234");
        idle();
        setup.findViewById(R.id.action_skin).performClick();
        pick(6);
        assertEquals(password_back_green, res(background.getDrawable()));
        setup.showSecretQuestionFragment("1234");
        idle();
        setup.findViewById(R.id.action_skin).performClick();
        pick(8);
        assertEquals(password_back_blue, res(background.getDrawable()));
    }

    @Test
    public void settingsDurationChecksAndResets() {
        // Seeded before Settings opens, so its first setup already shows the summary and stores
        // timeLimit in seconds: 20 minutes becomes 20 * 60 = 1200.
        prefs.edit().putString("briefExitDuration", "20").putString("permission_to_run_package", "com.x").commit();
        MenuActivity menu = openMenu();
        menu.findViewById(R.id.settings).performClick();
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference duration = (ListPreference) fragment.findPreference("briefExitDuration");
        assertEquals("20 minutes", duration.getSummary());
        assertEquals(20 * 60, prefs.getInt("timeLimit", 0));

        // Clears the queue so that the next started service is the one the change below causes.
        shadowOf(app).clearStartedServices();
        // Calls the change listener directly instead of through the dialog. "5" is stored as 300
        // seconds and starts SuperProtection with start_command_id 1.
        assertTrue(duration.getOnPreferenceChangeListener().onPreferenceChange(duration, "5"));
        assertEquals("5 minutes", duration.getSummary());
        assertEquals(300, prefs.getInt("timeLimit", 0));
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(SuperProtection.class.getName(), command.getComponent().getClassName());
        assertEquals(1, command.getIntExtra("start_command_id", 0));
        // -1 is stored as -1, not multiplied by 60, and the summary switches to the
        // until_screen_locked text.
        duration.getOnPreferenceChangeListener().onPreferenceChange(duration, "-1");
        assertEquals(app.getString(R.string.until_screen_locked), duration.getSummary());
        assertEquals(-1, prefs.getInt("timeLimit", 0));

        // the list rows as the user taps them: allowBriefExit, newAppLock, run_service, set_password, set_pattern_lock
        ListView list = settings.findViewById(android.R.id.list);
        // Positions 1 to 3 toggle the three checkbox rows once each. The first two end true;
        // run_service ends false even though the read default here is true.
        for (int i = 1; i <= 3; i++) {
            list.performItemClick(null, i, i);
        }
        assertTrue(prefs.getBoolean("allowBriefExit", false));
        assertTrue(prefs.getBoolean("newAppLock", false));
        assertFalse(prefs.getBoolean("run_service", true));
        Class<?>[] screens = {PinActivity.class, PatternLockViewActivity.class};
        for (int i = 0; i < 2; i++) {
            // Seeded again on each pass because every reset row clears it to "".
            prefs.edit().putString("permission_to_run_package", "com.x").commit();
            // Position 4 opens PinActivity and position 5 opens PatternLockViewActivity, each with
            // the reset extra.
            list.performItemClick(null, 4 + i, 4 + i);
            Intent reset = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[i].getName(), reset.getComponent().getClassName());
            assertTrue(reset.hasExtra("reset"));
            assertEquals("", prefs.getString("permission_to_run_package", ""));
        }
    }

    @Test
    public void settingsActionBarUpAndClosingWhenALockScreenShows() {
        // Theme 7 uses the light bar, so the title is drawn black through a ForegroundColorSpan.
        prefs.edit().putString("app_theme", "7").commit();
        Settings settings = Robolectric.setupActivity(Settings.class);
        assertEquals(light_bar, bar(settings));
        Spanned title = (Spanned) settings.getSupportActionBar().getTitle();
        assertEquals(Color.BLACK, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        settings = Robolectric.setupActivity(Settings.class);
        // A change notification with this code, delivered once the looper idles, makes the open
        // Settings finish.
        ChangeNotifier.getInstance().notifyChange(5);
        idle();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void lockBackgroundForEveryThemeAndThePanelsOverIt() {
        PinActivity pin = lockScreen();
        ImageView background = pin.findViewById(R.id.background_image_view);
        // Indexed by lock_theme. Only theme 7 also puts a dimmed background behind the PIN grid;
        // every other theme leaves it transparent.
        int[] lock = {password_back_basic, repeating_black, repeating_wood,
                password_back_grey, repeating_grey, password_red_back,
                password_back_green, repeating_background_texture, password_back_blue};
        for (int theme = 0; theme < lock.length; theme++) {
            prefs.edit().putString("lock_theme", "" + theme).commit();
            pin.refreshViews();
            assertEquals("lock " + theme, lock[theme], res(background.getDrawable()));
            assertEquals("panel " + theme, theme == 7 ? dim_transparent_back : android.R.color.transparent,
                    res(pin.findViewById(R.id.grid_layout).getBackground()));
        }
        // Indexed by app_theme. Themes 7 and 9 both give the texture.
        int[] app = {back_black, repeating_black, repeating_wood, grey_back,
                repeating_grey, red_back, green_back,
                repeating_background_texture, back_blue, repeating_background_texture};
        // With lock_theme 9 the lock background follows app_theme, so only app_theme changes in
        // this loop.
        prefs.edit().putString("lock_theme", "9").commit();
        for (int theme = 0; theme < app.length; theme++) {
            prefs.edit().putString("app_theme", "" + theme).commit();
            pin.refreshViews();
            assertEquals("app " + theme, app[theme], res(background.getDrawable()));
        }
    }

    /**
     * Replaces WallpaperManager.getDrawable: it returns the static drawable, or throws when that
     * is null, to stand for a wallpaper that cannot be read. The field is static, so each test
     * sets it before the screen reads it.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        static Drawable drawable;

        @Implementation
        protected Drawable getDrawable() {
            if (drawable == null) {
                throw new IllegalStateException("no wallpaper");
            }
            return drawable;
        }
    }

    @Test
    @Config(shadows = Wallpaper.class)
    public void wallpaperThemeAndItsFallback() {
        Wallpaper.drawable = new ColorDrawable(Color.CYAN);
        PinActivity pin = lockScreen();
        ImageView background = pin.findViewById(R.id.background_image_view);
        // ColorDrawable has no resource id, so the shown drawable is compared with the very
        // instance supplied.
        assertEquals(Wallpaper.drawable, background.getDrawable());
        // The wallpaper theme dims the PIN grid, like lock theme 7.
        assertEquals(dim_transparent_back, res(pin.findViewById(R.id.grid_layout).getBackground()));

        // getDrawable now throws. PinActivity falls back to repeating_black and shows the
        // exception message in a toast.
        Wallpaper.drawable = null;
        pin.refreshViews();
        idle();
        assertEquals(repeating_black, res(background.getDrawable()));
        assertEquals("no wallpaper", ShadowToast.getTextOfLatestToast());
    }
}
