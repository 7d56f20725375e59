/*
 * Second step of pattern setup: the user redraws a pattern, and it is checked against the one
 * passed in through newInstance's arguments. onViewCreated reads that first pattern and wires both
 * buttons and the PatternLockView to this fragment. Each finished draw arrives in onComplete,
 * which enables Confirm only when the redraw has at least four dots and its string equals
 * firstPattern. Confirm stores the pattern and its saved flag through PrefsHelper and reports
 * success to the hosting PatternLockViewActivity, while Cancel sends a false result and goes home.
 */
package com.milara;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.d.BackgroundStyler;
import com.d.LockNavigator;
import com.d.PrefsHelper;
import com.ixdarel.applock.PatternLockViewActivity;
import com.ixdarel.applock.R;

import java.util.List;

public class PatternConfirmFragment extends Fragment implements View.OnClickListener,
        PatternLockViewListener {
    private TextView infoText;
    private Button confirmButton;
    private PatternLockView patternView;
    private PatternLockViewActivity activity;
    /**
     * Pattern string from the recording step, read in onViewCreated; onComplete compares against
     * it and Confirm persists it.
     */
    private String firstPattern;

    public PatternConfirmFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the pattern in the arguments bundle under "pattern_recorded" so it survives the
     * framework recreating the fragment; onViewCreated reads the same key, so both must change
     * together.
     */
    public static PatternConfirmFragment newInstance(String pattern) {
        PatternConfirmFragment fragment = new PatternConfirmFragment();
        Bundle args = new Bundle();
        args.putString("pattern_recorded", pattern);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.record_pattern_step_two, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host to be a PatternLockViewActivity; its handler, result and
        // navigation methods are used throughout.
        activity = (PatternLockViewActivity) getActivity();

        // Arguments exist only when the fragment was built through newInstance; a null
        // firstPattern makes every redraw take the mismatch branch and makes Confirm report
        // failure.
        firstPattern = getArguments().getString("pattern_recorded");

        // Buttons
        Button cancelButton = (Button) view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);
        confirmButton = (Button) view.findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(this);

        // Text views
        infoText = (TextView) view.findViewById(R.id.textview_info);
        infoText.setText(ResourceUtils.getString(activity, R.string.pattern_lock_draw_hint));

        // Pattern lock
        patternView = (PatternLockView) view.findViewById(R.id.patter_lock_view);
        patternView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(activity, R.dimen.pattern_lock_dot_size));
        patternView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(activity, R.dimen.pattern_lock_dot_selected_size));
        patternView.setPathWidth((int) ResourceUtils.getDimensionInPx(activity, R.dimen.pattern_lock_path_width));
        patternView.setViewMode(0);
        patternView.setPathEndAnimationDuration(100);
        patternView.setInStealthMode(false);
        patternView.setTactileFeedbackEnabled(false);
        patternView.setInputEnabled(true);
        patternView.addPatternLockListener(this);

        BackgroundStyler.applyTransparentBackground(view);
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing once LockNavigator.isInvalid is true for the activity, so no activity
        // method is called.
        if (LockNavigator.isInvalid(activity)) {
            return;
        }

        switch (v.getId()) {
            case R.id.button_cancel:
                activity.sendResult(false);
                activity.exitToHome();
                break;
            case R.id.button_confirm:
                // firstPattern is what gets saved rather than the redraw; onComplete enables this
                // button only after the two strings matched ignoring case, and an empty
                // firstPattern reports failure without writing anything.
                if (!TextUtils.isEmpty(firstPattern)) {
                    PrefsHelper.setSavedPattern(activity, firstPattern);
                    PrefsHelper.setPatternSaved(activity, true);

                    activity.handleAuthResult(true);
                } else {
                    activity.handleAuthResult(false);
                }
                break;
        }
    }

    @Override
    public void onStarted() {
        // no op
    }

    @Override
    public void onProgress(List<PatternLockView.Dot> pattern) {
        // no op
    }

    @Override
    public void onComplete(final List<PatternLockView.Dot> pattern) {
        if (LockNavigator.isInvalid(activity)) {
            return;
        }
        // Fewer than four dots is rejected before any comparison: a three-dot draw disables
        // Confirm, greys its text and shows the too-short message, while four or more go on to the
        // string check.
        if (pattern.size() < 4) {
            confirmButton.setEnabled(false);
            confirmButton.setTextColor(ResourceUtils.getColor(activity, R.color.grey_700));
            infoText.setText(ResourceUtils.getString(activity, R.string.pattern_lock_password_too_short));
            patternView.setViewMode(2);
            // After 1000 ms the hint returns, and both the dot list handed to this callback and
            // the drawn path are cleared; Confirm stays disabled until a later draw passes.
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    infoText.setText(ResourceUtils.getString(activity, R.string.pattern_lock_draw_hint));
                    pattern.clear();
                    patternView.clearPattern();
                }
            }, 1000L);
        } else {
            // The library converts the dot list the same way the recording step did, so equal
            // drawings yield equal strings.
            String pw = PatternLockUtils.patternToString(patternView, pattern);
            // A mismatch is handled like the too-short case but with the try-again message; a
            // Confirm enabled by an earlier match is disabled again.
            if (!pw.equalsIgnoreCase(firstPattern)) {
                confirmButton.setEnabled(false);
                confirmButton.setTextColor(ResourceUtils.getColor(activity, R.color.grey_700));
                infoText.setText(ResourceUtils.getString(activity, R.string.pattern_lock_try_confirm));
                patternView.setViewMode(2);
                activity.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        infoText.setText(ResourceUtils.getString(activity, R.string.pattern_lock_draw_hint));
                        pattern.clear();
                        patternView.clearPattern();
                    }
                }, 1000L);
            } else {
                confirmButton.setEnabled(true);
                confirmButton.setTextColor(ResourceUtils.getColor(activity, R.color.white));
            }
        }
    }

    @Override
    public void onCleared() {
        // no op
    }
}
