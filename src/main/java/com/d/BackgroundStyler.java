/*
 * Chooses image and action-bar backgrounds from two integer ids that PrefsHelper stores, the lock
 * theme and the app theme. applyLockBackground maps the lock theme to a drawable; id 9 reuses the
 * app-theme mapping and id 10 shows the system wallpaper, with a black tile as the fallback when
 * the wallpaper cannot be read. applyTransparentBackground and applyActionBarStyle read the same
 * preferences each time they run, so a new theme id shows only after it has been saved and these
 * methods are called again.
 */
package com.d;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixdarel.applock.LockApplication;
import com.ixdarel.applock.ProtectionManager;
import com.ixdarel.applock.R;

/**
 * Theme backgrounds of the lock screen and the action-bar style, chosen by the
 * saved lock theme and app theme ids.
 */
public class BackgroundStyler {

    // ── Lock-screen background ──────────────────────────────────────────

    public static void applyLockBackground(Activity lockActivity, ImageView image) {
        // getLockTheme defaults to 10 when nothing is saved, so a fresh install takes the
        // wallpaper branch. Id 7 has no case here and falls into the final texture branch, along
        // with any other unlisted value.
        int lockTheme = PrefsHelper.getLockTheme(LockApplication.getInstance());

        if (lockTheme == 0) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.password_back_basic));

        } else if (1 == lockTheme) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.repeating_black));

        } else if (2 == lockTheme) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.repeating_wood));

        } else if (3 == lockTheme) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.password_back_grey));

        } else if (4 == lockTheme) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.repeating_grey));

        } else if (5 == lockTheme) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.password_red_back));

        } else if (6 == lockTheme) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.password_back_green));

        } else if (8 == lockTheme) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.password_back_blue));

        } else if (9 == lockTheme) {

            // Id 9 makes the lock screen follow the saved app theme. With no app theme saved,
            // getAppTheme returns 5, which gives the red_back drawable.
            applyAppBackground(lockActivity, image);

        } else if (10 == lockTheme) {

            // Id 10 is also one of the two ids that applyTransparentBackground dims instead of
            // clearing.
            applyWallpaperBackground(image);

        } else {

            // Covers 7 and every id outside 0–6 and 8–10.
            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.repeating_background_texture));

        }
    }

    // ── Wallpaper ───────────────────────────────────────────────────────

    private static void applyWallpaperBackground(ImageView image) {
        // Uses the application instance instead of the activity, so this path needs no Activity.
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(LockApplication.getInstance());

        try

        {

            // Any exception while reading the wallpaper shows its message as a toast and falls
            // back to the black tile, so the image is never left without a drawable on this path.
            @SuppressWarnings("deprecation")
            Drawable wallpaperDrawable = wallpaperManager.getDrawable();

            image.setImageDrawable(wallpaperDrawable);

        } catch (Exception e) {

            ProtectionManager.showAppToast(e.getMessage());
            applyDefaultBackground(image);

        }
    }

    private static void applyDefaultBackground(ImageView image) {
        image.setImageDrawable(ContextCompat.getDrawable(LockApplication.getInstance(), R.drawable.repeating_black));
    }

    // ── Background following the app theme ──────────────────────────────

    private static void applyAppBackground(Activity lockActivity, ImageView image) {
        // Defaults to 5 when unset. This table shares ids with the lock table, but ids 0, 3, 5, 6
        // and 8 map to different drawables, and there is no wallpaper case.
        int appTheme = PrefsHelper.getAppTheme(LockApplication.getInstance());

        if (appTheme == 0) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.back_black));

        } else if (1 == appTheme) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.repeating_black));

        } else if (2 == appTheme) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.repeating_wood));

        } else if (3 == appTheme) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.grey_back));

        } else if (4 == appTheme) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.repeating_grey));

        } else if (5 == appTheme) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.red_back));

        } else if (6 == appTheme) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.green_back));

        } else if (8 == appTheme) {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.back_blue));

        } else {

            image.setImageDrawable(ContextCompat.getDrawable(lockActivity, R.drawable.repeating_background_texture));

        }
    }

    /**
     * Dims the view for the wallpaper (10) and 7 lock themes, else makes it transparent.
     */

    public static void applyTransparentBackground(View view)
    {

        // A null view is ignored, with no preference read.
        if (view != null) {

            int lockTheme = PrefsHelper.getLockTheme(LockApplication.getInstance());
            // Lock themes 10 and 7 get the dim_transparent_back overlay; all other ids get a fully
            // transparent background.
            if (10 != lockTheme && 7 != lockTheme) {

                // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices go
                // through the deprecated setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                    view.setBackgroundDrawable(LockApplication.getInstance().getResources().getDrawable(android.R.color.transparent));

                } else {

                    view.setBackground(LockApplication.getInstance().getResources().getDrawable(android.R.color.transparent));

                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                    view.setBackgroundDrawable(LockApplication.getInstance().getResources().getDrawable(R.drawable.dim_transparent_back));

                } else {

                    view.setBackground(LockApplication.getInstance().getResources().getDrawable(R.drawable.dim_transparent_back));

                }
            }
        }
    }

    // ── Action bar style ────────────────────────────────────────────────

    public static void applyActionBarStyle(Activity appCompatActivity, ActionBar actionBar) {
        int appTheme = PrefsHelper.getAppTheme(appCompatActivity);
        // The custom view wraps its width, fills the bar's height, and sits at the right edge,
        // centred vertically.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        ViewGroup actionBarButtonLayout =
                (ViewGroup) appCompatActivity.getLayoutInflater().inflate(R.layout.button_action_bar, null);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setCustomView(actionBarButtonLayout, params);
        // The title is wrapped in white-font HTML. getTitle() must be non-null here, or toString()
        // throws a NullPointerException.
        actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + actionBar.getTitle().toString() + "</font>"));

        // The ids match getAppTheme's values; any id other than 0–6 or 8 (including 7) reaches the
        // light branch below.
        if (appTheme == 0) {

            actionBar.setBackgroundDrawable(appCompatActivity.getResources().getDrawable(R.drawable.basic_bar_back));

        } else if (1 == appTheme) {

            actionBar.setBackgroundDrawable(appCompatActivity.getResources().getDrawable(R.drawable.black_blue_bar));

        } else if (2 == appTheme) {

            actionBar.setBackgroundDrawable(appCompatActivity.getResources().getDrawable(R.drawable.wood));

        } else if (3 == appTheme) {

            actionBar.setBackgroundDrawable(appCompatActivity.getResources().getDrawable(R.drawable.grey_blue_bar));

        } else if (4 == appTheme) {

            actionBar.setBackgroundDrawable(appCompatActivity.getResources().getDrawable(R.drawable.grey_wood));

        } else if (5 == appTheme) {

            actionBar.setBackgroundDrawable(appCompatActivity.getResources().getDrawable(R.drawable.red_blue_bar));

        } else if (6 == appTheme) {

            actionBar.setBackgroundDrawable(appCompatActivity.getResources().getDrawable(R.drawable.green));

        } else if (8 == appTheme) {

            actionBar.setBackgroundDrawable(appCompatActivity.getResources().getDrawable(R.drawable.blue_blue_bar));

        } else {

            // The light bar needs dark text, so the title is wrapped again in black. Because
            // getTitle() now returns the Spanned from the white wrap, its toString() gives plain
            // text without the earlier tags, and the text is not double-wrapped.
            actionBar.setBackgroundDrawable(appCompatActivity.getResources().getDrawable(R.drawable.light_bar));
            actionBar.setTitle(Html.fromHtml("<font color='#000000'>" + actionBar.getTitle().toString() + "</font>"));

        }

    }
}
