/*
 * Presents the pattern unlock screen for one target package. The package name arrives in the
 * arguments bundle filled by newInstance, and its icon and label head the screen. Each drawn
 * pattern is compared against the saved one: a match hands control to the host's onUnlocked, and a
 * miss shows an error for one second on the host's handler before the pattern is cleared. A button
 * switches to PIN entry through the host activity. The fields set in onViewCreated are shared by
 * the click and pattern callbacks.
 */
package com.milara;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.d.AppInfoHelper;
import com.d.BackgroundStyler;
import com.d.LauncherIcon;
import com.d.LockNavigator;
import com.d.PrefsHelper;
import com.ixdarel.applock.PatternLockViewActivity;
import com.ixdarel.applock.R;

import java.util.List;

public class PatternFragment extends Fragment implements View.OnClickListener, PatternLockViewListener {
    private PatternLockViewActivity activity;
    private TextView infoText;
    private PatternLockView patternView;

    public PatternFragment() {
    }

    /**
     * The key "package_to_Active" must match the one read in onViewCreated; PinFragment's
     * newInstance uses the same key.
     */
    public static PatternFragment newInstance(final String packageToActive) {
        final PatternFragment fragment = new PatternFragment();
        final Bundle args = new Bundle();
        args.putString("package_to_Active", packageToActive);
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pattern_lock_fragment, container, false);
    }

    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (PatternLockViewActivity) getActivity();

        // Without arguments there is no package to show, so the host is finished and no listeners
        // are attached. With no activity, nothing at all is set up.
        if (activity != null && getArguments() != null) {
            final String packageToActive = getArguments().getString("package_to_Active");

            final Pair<Bitmap, String> iconAndLabel = AppInfoHelper.getAppIconAndLabel(activity, packageToActive);
            final String appName = iconAndLabel.second;
            final Bitmap icon = iconAndLabel.first;

            final ImageView iconImage = (ImageView) view.findViewById(R.id.app_icon);
            final TextView textName = (TextView) view.findViewById(R.id.app_name);
            // An empty or null label selects the launcher default icon and this app's own name,
            // whatever bitmap was returned alongside it.
            if (!TextUtils.isEmpty(appName)) {
                iconImage.setImageBitmap(icon);
                textName.setText(appName);
            } else {
                iconImage.setImageBitmap(LauncherIcon.getDefaultIcon());
                textName.setText(R.string.apps_locker_app_name);
            }

            final Button openPinButton = (Button) view.findViewById(R.id.button_enter_password);
            openPinButton.setOnClickListener(this);
            infoText = (TextView) view.findViewById(R.id.textview_info);
            infoText.setText(ResourceUtils.getString(activity, R.string.pattern_lock_draw_hint));

            patternView = (PatternLockView) view.findViewById(R.id.patter_lock_view);
            // Sizes come from dimension resources converted to pixels and truncated to int by the
            // cast.
            patternView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(activity, R.dimen.pattern_lock_dot_size));
            patternView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(activity, R.dimen.pattern_lock_dot_selected_size));
            patternView.setPathWidth((int) ResourceUtils.getDimensionInPx(activity, R.dimen.pattern_lock_path_width));
            patternView.setViewMode(0);
            patternView.setPathEndAnimationDuration(100);
            patternView.setInStealthMode(false);
            patternView.setTactileFeedbackEnabled(false);
            // Input is enabled and this fragment is registered as the listener only after all
            // styling, so callbacks arrive on a fully configured view.
            patternView.setInputEnabled(true);
            patternView.addPatternLockListener(this);
            BackgroundStyler.applyTransparentBackground(view);
        } else if (activity != null) {
            activity.finish();
        }

    }

    public void onClick(final View view) {
        if (!LockNavigator.isInvalid(activity)) {
            switch (view.getId()) {
                case R.id.button_enter_password:
                    activity.openPinLock();
                default:
            }
        }

    }

    public void onStarted() {
    }

    public void onProgress(final List<PatternLockView.Dot> pattern) {
    }

    /**
     * Converts the drawn dots to a string with the library helper and compares it, ignoring case,
     * to the saved pattern. A null saved pattern never matches, so it always takes the error path.
     */
    public void onComplete(final List<PatternLockView.Dot> pattern) {
        if (!LockNavigator.isInvalid(activity)) {
            String savePattern = PrefsHelper.getSavedPattern(activity);
            if (!PatternLockUtils.patternToString(patternView, pattern).equalsIgnoreCase(savePattern)) {
                infoText.setText(ResourceUtils.getString(activity, R.string.pattern_lock_try_confirm));
                patternView.setViewMode(2);
                // One second later, the activity's handler restores the hint and clears both the
                // passed dot list and the view, letting the user draw again.
                activity.handler.postDelayed(new Runnable() {
                    public void run() {
                        infoText.setText(ResourceUtils.getString(activity, R.string.pattern_lock_draw_hint));
                        pattern.clear();
                        patternView.clearPattern();
                    }
                }, 1000L);
            } else {
                // Unlocking is left entirely to the host activity.
                activity.onUnlocked();
            }
        }

    }

    public void onCleared() {
    }
}
