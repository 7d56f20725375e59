/*
 * Robolectric tests of the pattern lock: first-run PIN then pattern setup, unlocking the main
 * screen, switching between the PIN and pattern screens, resetting from Settings, rejecting short
 * or mismatched patterns, and guarding another app with replies sent through a Messenger. draw
 * turns dot ids 0 to 8, counted row by row, into one touch gesture. A saved pattern is the ids
 * joined as a string, so dots 0, 1, 2, 5 are stored as "0125".
 */
package com.ixdarel.applock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Pair;
import android.view.*;
import android.widget.ImageView;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.d.PrefsHelper;
import com.milara.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Info-line texts compared after each draw: the hint it returns to, and the wrong-pattern
     * message.
     */
    private final String hint = app.getString(R.string.pattern_lock_draw_hint);
    private final String wrong = app.getString(R.string.pattern_lock_try_confirm);

    @Test
    public void firstRunPinSetupLeadsOnToRecordingAndConfirmingAPattern() {
        PinActivity pin = open(PinActivity.class, startMain());
        pin.showSecretQuestionFragment("1234"); // what PinEntryFragment calls when the PIN matches
        idle();
        for (int id : new int[]{R.id.hint, R.id.secret_question, R.id.answer}) {
            ((TextView) pin.findViewById(id)).setText("x");
        }
        // Done ends PIN setup and starts the pattern screen in recording mode.
        pin.findViewById(R.id.button_done).performClick();

        PatternLockViewActivity lock = open(PatternLockViewActivity.class, next());
        assertTrue(fragment(lock) instanceof PatternRecordFragment);
        View cont = lock.findViewById(R.id.button_continue);
        // Continue stays disabled until a long enough pattern has been drawn.
        assertFalse(cont.isEnabled());
        draw(lock, 0, 1, 2, 5);
        assertTrue(cont.isEnabled());
        cont.performClick();
        idle();
        assertTrue(fragment(lock) instanceof PatternConfirmFragment);
        View confirm = lock.findViewById(R.id.button_confirm);
        assertFalse(confirm.isEnabled());
        draw(lock, 0, 1, 2, 5);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        idle();

        assertEquals("0125", PrefsHelper.getSavedPattern(app));
        assertTrue(PrefsHelper.isPatternSaved(app));
        // Once the pattern is saved, the activity stays open and shows the same PatternFragment
        // that is used to unlock.
        assertTrue(fragment(lock) instanceof PatternFragment);
    }

    @Test
    public void theSavedPatternUnlocksTheMainScreen() {
        savePattern("0124");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // With a pattern saved and enabled, the main screen starts the pattern screen instead of
        // the PIN screen.
        PatternLockViewActivity lock = open(PatternLockViewActivity.class, next());
        assertTrue(fragment(lock) instanceof PatternFragment);

        // AsyncTasks run inline from here on, so the loading started by the unlock completes
        // within the next idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        draw(lock, 0, 1, 2, 4);
        idle();
        assertTrue(lock.isFinishing());
        assertNotNull("main screen told to load its apps", main.appsTab.adapter);
        // Unlocking the app's own main screen leaves the run permission empty, unlike another
        // app's lock, which stores that app's package.
        assertEquals("", PrefsHelper.getPermissionToRunPackage(app));
    }

    @Test
    public void switchingBetweenPinAndPatternSticks() {
        PrefsHelper.setPassword(app, "1234");
        PrefsHelper.setPinSaved(app, true);
        savePattern("0124");
        // Both a PIN and a pattern exist, but with the pattern disabled the main screen starts the
        // PIN screen.
        PrefsHelper.setPatternEnabled(app, false);

        PinActivity pin = open(PinActivity.class, startMain());
        assertTrue(fragment(pin) instanceof PinFragment);
        pin.findViewById(R.id.button_draw_pattern).performClick();
        // The draw-pattern button finishes the PIN screen and starts the pattern screen with the
        // same target package.
        assertTrue(pin.isFinishing());
        Intent toPattern = next();
        assertEquals(PatternLockViewActivity.class.getName(), toPattern.getComponent().getClassName());
        assertEquals(app.getPackageName(), toPattern.getBundleExtra("package_to_lock_bundle").getString("package_to_Active"));
        // The choice is remembered: a new main screen now starts the pattern screen, and the
        // reverse switch below is remembered likewise.
        assertEquals(PatternLockViewActivity.class.getName(), startMain().getComponent().getClassName());

        PatternLockViewActivity lock = open(PatternLockViewActivity.class, toPattern);
        lock.findViewById(R.id.button_enter_password).performClick();
        assertTrue(lock.isFinishing());
        Intent toPin = next();
        assertEquals(PinActivity.class.getName(), toPin.getComponent().getClassName());
        assertEquals(app.getPackageName(), toPin.getBundleExtra("package_to_lock_bundle").getString("package_to_Active"));
        assertEquals(PinActivity.class.getName(), startMain().getComponent().getClassName());
    }

    @Test
    public void settingsResetRecordsANewPatternAndCloses() {
        savePattern("0124");
        Settings settings = Robolectric.setupActivity(Settings.class);
        idle();
        Preference reset = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("set_pattern_lock");
        // Calls the reset preference's click listener directly instead of clicking its view.
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);

        PatternLockViewActivity lock = open(PatternLockViewActivity.class, next());
        assertTrue(fragment(lock) instanceof PatternRecordFragment);
        draw(lock, 0, 3, 6, 7);
        lock.findViewById(R.id.button_continue).performClick();
        idle();
        draw(lock, 0, 3, 6, 7);
        lock.findViewById(R.id.button_confirm).performClick();
        // Opened from Settings, the activity finishes after confirming instead of showing
        // PatternFragment.
        assertTrue(lock.isFinishing());
        assertEquals("0367", PrefsHelper.getSavedPattern(app));
    }

    @Test
    public void shortOrDifferentPatternsAreRejectedAndCancelGoesHome() {
        // Enabled without a saved pattern, so the main screen starts the pattern screen in
        // recording mode.
        PrefsHelper.setPatternEnabled(app, true);
        PatternLockViewActivity lock = open(PatternLockViewActivity.class, startMain());
        View cont = lock.findViewById(R.id.button_continue);
        draw(lock, 0, 1, 2, 5);
        // A three-dot gesture replaces the valid four-dot one: Continue is disabled again and the
        // too-short message shows.
        draw(lock, 0, 1, 2);
        assertFalse(cont.isEnabled());
        assertEquals(app.getString(R.string.pattern_lock_password_too_short), info(lock));
        // After one second the info line returns to the hint.
        later();
        assertEquals(hint, info(lock));

        draw(lock, 0, 1, 2, 5);
        cont.performClick();
        idle();
        // In the confirm step a different four-dot pattern keeps Confirm disabled and shows the
        // wrong-pattern message.
        draw(lock, 0, 3, 6, 7);
        assertFalse(lock.findViewById(R.id.button_confirm).isEnabled());
        assertEquals(wrong, info(lock));
        later();
        assertEquals(hint, info(lock));

        lock.findViewById(R.id.button_cancel).performClick();
        assertTrue(lock.isFinishing());
        // Cancel finishes, goes to the home screen and saves no pattern.
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(PrefsHelper.isPatternSaved(app));
    }

    @Test
    public void anotherAppsLockRepliesFailureOnBackAndSuccessOnTheRightPattern() {
        savePattern("0124");
        String game = "com.example.game";
        PackageInfo info = new PackageInfo();
        info.packageName = game;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = game;
        info.applicationInfo.nonLocalizedLabel = "Game";
        // Installs a package with a label and an 8 by 8 icon for the lock screen to show.
        shadowOf(app.getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(app.getPackageManager()).setApplicationIcon(game, new BitmapDrawable(app.getResources(), icon));

        final List<Object> replies = new ArrayList<>();
        Bundle bundle = new Bundle();
        bundle.putString("package_to_Active", game);
        // Collects each reply's obj; the handler runs on the main looper, so replies arrive only
        // after idle().
        bundle.putParcelable("extra_message_handler", new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.obj);
            }
        }));
        // The target package arrives in a bundle under package_to_lock_bundle, as the main screen
        // sends it.
        Intent intent = new Intent(app, PatternLockViewActivity.class).putExtra("package_to_lock_bundle", bundle);

        PatternLockViewActivity lock = open(PatternLockViewActivity.class, intent);
        assertEquals("Game", text(lock, R.id.app_name));
        assertSame(icon, ((BitmapDrawable) ((ImageView) lock.findViewById(R.id.app_icon)).getDrawable()).getBitmap());
        // In unlock mode a three-dot gesture counts as wrong, not as too short, and sends no
        // reply.
        draw(lock, 0, 1, 2);
        assertEquals(wrong, info(lock));
        later();
        assertEquals(hint, info(lock));
        assertFalse(lock.isFinishing());
        assertTrue(replies.isEmpty());
        // Back on another app's lock screen finishes, goes home and replies the pair 1, false.
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(lock.isFinishing());
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(new Pair<>(1, false), replies.remove(0));

        lock = open(PatternLockViewActivity.class, intent);
        // A new lock screen given the right pattern finishes and replies 0, true.
        draw(lock, 0, 1, 2, 4);
        idle();
        assertTrue(lock.isFinishing());
        assertEquals(new Pair<>(0, true), replies.remove(0));
        // Success also records that app as the package allowed to run.
        assertEquals(game, PrefsHelper.getPermissionToRunPackage(app));
    }

    /**
     * Stores the three pattern preferences that a saved pattern has: enabled, the ids string and
     * the saved flag.
     */
    private void savePattern(String ids) {
        PrefsHelper.setPatternEnabled(app, true);
        PrefsHelper.setSavedPattern(app, ids);
        PrefsHelper.setPatternSaved(app, true);
    }

    /** Starts the launcher screen and returns the lock screen intent it sends. */
    private Intent startMain() {
        Robolectric.setupActivity(MainActivity.class);
        return next();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start, post-create, resume and visible; the idle that follows
        // completes posted work such as fragment transactions.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static android.app.Fragment fragment(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String info(Activity activity) {
        return text(activity, R.id.textview_info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later() {
        // Advances the paused clock by one second, running delayed tasks such as the info-line
        // reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Draws the dots with a finger: down on the first, moves over the others, up on the last. */
    private static void draw(Activity activity, int... ids) {
        PatternLockView view = activity.findViewById(R.id.patter_lock_view);
        // The view must be laid out, or every touch would land at 0, 0.
        assertTrue(view.getWidth() > 0);
        float w = view.getWidth() / 3f, h = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= ids.length; i++) {
            // i runs one past the last index, and the min clamps it, so the UP event lands on the
            // last dot: for 0, 1, 2, 5 the events are DOWN on 0, MOVE on 1, 2 and 5, then UP on 5.
            int id = ids[Math.min(i, ids.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ids.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Dot 5 is column 5 % 3 = 2 and row 5 / 3 = 1, so it is touched at 2.5w, 1.5h, the
            // centre of its cell; each event comes 1 ms after the one before.
            MotionEvent e = MotionEvent.obtain(t, t + i, action, (id % 3 + .5f) * w, (id / 3 + .5f) * h, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
