/*
 * Robolectric tests drive the PIN lock screen end to end through real activities, fragments and
 * the shared preferences file the app reads. Each test seeds a saved PIN or leaves none, starts
 * MainActivity or Settings, catches the PinActivity intent it fires and builds that activity. It
 * then presses keypad cells and buttons, idling the main looper after each action so fragment
 * swaps and posted work finish before the assertions. Outcomes are read back from preferences, the
 * fragment in the container, toasts and the next started activity.
 */
package com.ixdarel.applock;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.SpannedString;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.d.LockNavigator;
import com.milara.HelpFragment;
import com.milara.PinEntryFragment;
import com.milara.PinFragment;
import com.milara.PinSecretQuestionFragment;
import com.milara.StepOneFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    /**
     * Preferences file holding the PIN, hint, question, answer and run permission; opened under
     * the same name so tests can seed and read them.
     */
    private SharedPreferences prefs;
    /**
     * Launcher activity of the current test, kept so later assertions can inspect its tabs and
     * whether it is finishing.
     */
    private MainActivity main;

    @Before
    public void start() {
        prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.ixdarel.applock_preferences", Context.MODE_PRIVATE);
        // Runs AsyncTask background work inline on the calling thread, so work triggered by an
        // unlock, such as loading the app lists, is done once the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void savePin() {
        // Seeds a saved PIN of 1234 with its recovery data; with is_pin_saved set, startup shows
        // the unlock step instead of first-run setup.
        prefs.edit().putString("password", "1234").putString("hint", "year").putString("secret_question", "Pet?")
                .putString("answer", "Rex").putBoolean("is_pin_saved", true).commit();
    }

    /** MainActivity starts as the launcher and opens the lock screen it asks for. */
    private PinActivity startApp() {
        main = Robolectric.setupActivity(MainActivity.class);
        return open(next(main));
    }

    private static Intent next(Activity a) {
        // Pops the oldest intent the activity started and not yet read, or null when there is
        // none; each call consumes one.
        return shadowOf(a).getNextStartedActivity();
    }

    private static PinActivity open(Intent intent) {
        // Fails fast if the launch went anywhere other than the lock screen.
        assertEquals(PinActivity.class.getName(), intent.getComponent().getClassName());
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, intent).setup().get();
        // Lets fragment transactions and other work posted during setup run before the caller
        // looks at the screen.
        shadowOf(getMainLooper()).idle();
        return pin;
    }

    private static Fragment shown(Activity a) {
        // Every lock step is a fragment swapped into this one container, so the current step is
        // whatever occupies it.
        return a.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Positions are keypad grid cells, not digits: in these tests cells 0 to 3 type 1 to 4, cell 4
     * types 5, cell 10 types 0, cell 11 removes the last digit and cell 9 leaves to the home
     * screen.
     */
    private static void tap(Activity a, int... positions) {
        for (int p : positions) {
            ((GridView) a.findViewById(R.id.gridview)).performItemClick(null, p, p);
            // Idles after each cell so a digit's effect, such as enabling OK or finishing on a
            // match, is in place before the next tap.
            shadowOf(getMainLooper()).idle();
        }
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks and tells whether the field started its shake (checked before the frames run it out). */
    private static boolean shakes(Activity a, int button, int field) {
        a.findViewById(button).performClick();
        boolean shaking = a.findViewById(field).getAnimation() != null;
        shadowOf(getMainLooper()).idle();
        return shaking;
    }

    private static String text(Activity a, int id) {
        // Converted to String because the view may hold styled text.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Walks the whole setup flow with PIN 5050: type it, OK, type it again, confirm, fill hint,
     * question and answer with one-letter values, then done.
     */
    private static void enterNewPin(PinActivity pin) {
        tap(pin, 4, 10, 4, 10); // 5 0 5 0
        click(pin, R.id.okay);
        tap(pin, 4, 10, 4, 10);
        // Confirm leads to the secret-question step, whose three fields are filled directly rather
        // than through the keypad.
        click(pin, R.id.button_confirm);
        ((TextView) pin.findViewById(R.id.hint)).setText("h");
        ((TextView) pin.findViewById(R.id.secret_question)).setText("q");
        ((TextView) pin.findViewById(R.id.answer)).setText("a");
        click(pin, R.id.button_done);
    }

    @Test
    public void firstRunSetupSavesPinAndGoesOnToRecordAPattern() {
        // No PIN is saved yet, so the lock screen opens on the first setup step.
        PinActivity pin = startApp();
        assertTrue(shown(pin) instanceof StepOneFragment);
        enterNewPin(pin);

        assertEquals("5050", prefs.getString("password", null));
        assertEquals("h", prefs.getString("hint", null));
        assertEquals("q", prefs.getString("secret_question", null));
        assertEquals("a", prefs.getString("answer", null));
        assertTrue(prefs.getBoolean("is_pin_saved", false));
        // Besides the PIN data, a completed first setup turns the pattern flag on and hands off to
        // the pattern screen.
        assertTrue(prefs.getBoolean("pattern", false));
        Intent pattern = next(pin);
        assertEquals(PatternLockViewActivity.class.getName(), pattern.getComponent().getClassName());
        // The pattern screen is asked to protect the app's own package, read from the nested
        // bundle under package_to_lock_bundle.
        assertEquals(main.getPackageName(),
                pattern.getBundleExtra("package_to_lock_bundle").getString("package_to_Active"));
        assertTrue(pin.isFinishing());
    }

    @Test
    public void setupRejectsShortEmptyAndMismatchedInput() {
        PinActivity pin = startApp();
        // An empty entry makes OK shake the password field and stay on step one.
        assertTrue("OK with no digit shakes the field", shakes(pin, R.id.okay, R.id.password));
        assertTrue(shown(pin) instanceof StepOneFragment);

        // Cells 0, 1 and 2 type 123, echoed as three asterisks; three digits are too few, so OK
        // stays disabled.
        tap(pin, 0, 1, 2);
        assertEquals("***", text(pin, R.id.password));
        assertFalse(pin.findViewById(R.id.okay).isEnabled());
        // Cell 11 drops the last digit, leaving 12 and two asterisks.
        tap(pin, 11);
        assertEquals("**", text(pin, R.id.password));
        // Typing 3 and 4 makes 1234; at four digits OK becomes enabled.
        tap(pin, 2, 3);
        assertTrue(pin.findViewById(R.id.okay).isEnabled());
        click(pin, R.id.okay); // PIN 1234

        // Confirming with 1235 shows the mismatch toast and keeps the confirm step.
        tap(pin, 0, 1, 2, 4);
        click(pin, R.id.button_confirm);
        assertEquals(pin.getString(R.string.pwd_not_match), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(pin) instanceof PinEntryFragment);
        // Deleting the 5 and typing 4 gives 1234, which matches and moves on to the secret
        // question.
        tap(pin, 11, 3);
        click(pin, R.id.button_confirm);
        assertTrue(shown(pin) instanceof PinSecretQuestionFragment);

        int[] fields = {R.id.hint, R.id.secret_question, R.id.answer};
        // Done shakes the first field still empty and saves nothing; filling it moves the check
        // on, so the loop covers hint, question and answer in turn.
        for (int id : fields) {
            assertTrue(shakes(pin, R.id.button_done, id));
            assertFalse(prefs.getBoolean("is_pin_saved", false));
            ((TextView) pin.findViewById(id)).setText("x");
        }
        // With all three filled, done stores the PIN confirmed earlier.
        click(pin, R.id.button_done);
        assertEquals("1234", prefs.getString("password", null));
    }

    @Test
    public void unlockWithTheRightPinLetsTheMainScreenLoadItsLists() {
        savePin();
        PinActivity pin = startApp();
        // With a PIN saved the screen opens on the unlock step, labelled with the app's own name
        // and icon.
        assertTrue(shown(pin) instanceof PinFragment);
        assertEquals(pin.getString(R.string.apps_locker_app_name), text(pin, R.id.app_name));
        assertNotNull(((ImageView) pin.findViewById(R.id.app_icon)).getDrawable());

        // A wrong PIN leaves the lists unloaded: the adapter stays null until unlock.
        tap(pin, 0, 1, 2, 4); // 1235: stays locked
        assertFalse(pin.isFinishing());
        assertNull(main.appsTab.adapter);
        // Deleting the 5 and typing 4 enters 1234, which unlocks with no OK press; the test then
        // expects MainActivity's lists loaded and its progress bar gone.
        tap(pin, 11, 3);
        assertTrue(pin.isFinishing());
        assertNotNull("lists loaded after unlock", main.appsTab.adapter);
        assertEquals(View.GONE, main.appsTab.progressBar.getVisibility());
        // Unlocking the app itself grants no run permission to any package.
        assertEquals("", prefs.getString("permission_to_run_package", ""));
    }

    @Test
    public void unlockOfAnotherAppLetsItRunAndExitKeyRelocksEverything() {
        savePin();
        // an installed app that keeps the system's default (adaptive) icon, its label styled text
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = "com.example.mail";
        // The label is styled text, so the check below shows it is displayed as plain Mail.
        mail.applicationInfo.nonLocalizedLabel = new SpannedString("Mail");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).installPackage(mail);
        shadowOf(packageManager).setApplicationIcon("com.example.mail", packageManager.getDefaultActivityIcon());
        main = Robolectric.setupActivity(MainActivity.class);
        // Discards the lock screen MainActivity opens for itself at startup.
        next(main);
        Bundle bundle = new Bundle();
        bundle.putString("package_to_Active", "com.example.mail");
        // Requests a lock screen for the mail package, named under package_to_Active.
        LockNavigator.launchPinLock(main, bundle);
        PinActivity pin = open(next(main));
        assertEquals("Mail", text(pin, R.id.app_name));
        // The right PIN 1234 finishes the screen and records the mail package as allowed to run.
        tap(pin, 0, 1, 2, 3);
        assertTrue(pin.isFinishing());
        assertEquals("com.example.mail", prefs.getString("permission_to_run_package", null));

        LockNavigator.launchPinLock(main, bundle);
        PinActivity again = open(next(main));
        // Cell 9 on the second lock screen goes home and finishes both the lock screen and
        // MainActivity.
        tap(again, 9);
        assertTrue(next(again).hasCategory(Intent.CATEGORY_HOME));
        assertTrue(again.isFinishing());
        assertTrue("relockAll finishes the main screen", main.isFinishing());
    }

    @Test
    public void recoveryShowsThePinOnlyForTheRightAnswer() {
        savePin();
        PinActivity pin = startApp();
        // Help shows the saved hint through the format string, and the saved question.
        click(pin, R.id.help_layout);
        assertTrue(shown(pin) instanceof HelpFragment);
        assertEquals(String.format(pin.getString(R.string.pwd_hint_fmt), "year"), text(pin, R.id.hint));
        assertEquals("Pet?", text(pin, R.id.secret_question_text));

        TextView answer = pin.findViewById(R.id.answer);
        View shownPin = pin.findViewById(R.id.password);
        // rEX differs from the stored Rex only in case and still reveals the PIN, so the answer
        // check ignores case.
        answer.setText("rEX");
        click(pin, R.id.recover);
        assertEquals(View.VISIBLE, shownPin.getVisibility());
        assertEquals("1234", text(pin, R.id.password));
        // A wrong answer hides the PIN field again and clears its text.
        answer.setText("Max");
        click(pin, R.id.recover);
        assertEquals(View.INVISIBLE, shownPin.getVisibility());
        assertEquals("", text(pin, R.id.password));
    }

    @Test
    public void resetFromSettingsSavesTheNewPinAndCloses() {
        savePin();
        main = Robolectric.setupActivity(MainActivity.class);
        // Drops MainActivity's own lock-screen intent so the next one read comes from Settings.
        next(main);
        // Seeds a run permission so the reset can be seen clearing it.
        prefs.edit().putString("permission_to_run_package", "com.example.mail").commit();
        Settings settings = Robolectric.setupActivity(Settings.class);
        shadowOf(getMainLooper()).idle();
        Preference reset = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("set_password");
        // Calls the listener directly in place of a tap on the set_password preference.
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        assertEquals("onLockReset reached MainActivity", "", prefs.getString("permission_to_run_package", ""));

        // The reset opens the lock screen at setup step one even though a PIN is saved.
        PinActivity pin = open(next(settings));
        assertTrue(shown(pin) instanceof StepOneFragment);
        enterNewPin(pin);
        assertEquals("5050", prefs.getString("password", null));
        assertTrue(pin.isFinishing());
        // Unlike first-run setup, the reset path starts no further activity.
        assertNull("reset does not go on to a pattern", next(pin));
    }

    @Test
    public void backOnEachStepDoesWhatItsFragmentSays() {
        PinActivity pin = startApp();
        // Sets up 1234 through step one and confirm, ending on the secret-question step.
        tap(pin, 0, 1, 2, 3);
        click(pin, R.id.okay);
        tap(pin, 0, 1, 2, 3);
        click(pin, R.id.button_confirm);
        // Back from the question step returns to the very confirm fragment the activity holds, and
        // back again to its first-step fragment.
        pin.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertSame(pin.pinEntryFragment, shown(pin));
        pin.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertSame(pin.passcodeFragment, shown(pin));
        // Back on the first step goes home and finishes.
        pin.onBackPressed();
        assertTrue(next(pin).hasCategory(Intent.CATEGORY_HOME));
        assertTrue(pin.isFinishing());

        // With a PIN now saved, a fresh start opens the unlock step, where back also goes home.
        savePin();
        PinActivity lock = startApp();
        lock.onBackPressed();
        assertTrue(next(lock).hasCategory(Intent.CATEGORY_HOME));
        assertTrue(lock.isFinishing());
    }
}
