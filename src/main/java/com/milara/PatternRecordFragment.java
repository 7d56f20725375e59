/*
 * First step of pattern setup: the user draws a pattern, and once it has at least four dots its
 * string form is kept so that Continue can pass it to activity.showConfirmFragment. onViewCreated
 * wires both buttons and the view's listener to this fragment. onComplete validates each finished
 * draw and toggles Continue, and onClick handles Cancel or Continue for the hosting
 * PatternLockViewActivity.
 */
package com.milara;

import android.app.Fragment;
import android.os.Bundle;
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
import com.d.Logger;
import com.ixdarel.applock.PatternLockViewActivity;
import com.ixdarel.applock.R;

import java.util.List;

public class PatternRecordFragment extends Fragment implements View.OnClickListener,
        PatternLockViewListener {
    private Button continueButton;
    private PatternLockViewActivity activity;
    private PatternLockView patternView;
    private TextView infoText;
    /**
     * Last accepted pattern string; it stays null until a draw of four or more dots. A later short
     * draw leaves it unchanged and disables Continue instead.
     */
    private String recordedPattern;

    public PatternRecordFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, since the pattern is produced here by drawing.
     */
    public static PatternRecordFragment newInstance() {
        return new PatternRecordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.record_pattern_step_one, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be a PatternLockViewActivity or this cast fails; its handler and
        // navigation methods are used below.
        activity = (PatternLockViewActivity) getActivity();

        // Buttons
        Button cancelButton = (Button) view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);
        continueButton = (Button) view.findViewById(R.id.button_continue);
        continueButton.setOnClickListener(this);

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
        if (LockNavigator.isInvalid(activity)) {
            return;
        }

        switch (v.getId()) {
            case R.id.button_cancel:
                // Cancel reports a false result to the activity and then returns home, the same
                // pair of calls as the confirmation step.
                activity.sendResult(false);
                activity.exitToHome();
                break;
            case R.id.button_continue:
                // Passes the string that onComplete stored when it accepted a draw of four or more
                // dots and enabled this button.
                activity.showConfirmFragment(recordedPattern);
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

        // Logs the dot count of every completed draw, rejected ones included.
        Logger.logDebug(String.valueOf(pattern.size()));
        // Same four-dot minimum as the confirmation step: a three-dot draw disables Continue and
        // shows the too-short text, while a four-dot one is stored.
        if (pattern.size() < 4) {
            continueButton.setEnabled(false);
            continueButton.setTextColor(ResourceUtils.getColor(activity, R.color.grey_700));
            infoText.setText(ResourceUtils.getString(activity, R.string.pattern_lock_password_too_short));
            patternView.setViewMode(2);
            // Reset the hint and the drawn pattern after a short delay
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    infoText.setText(ResourceUtils.getString(activity, R.string.pattern_lock_draw_hint));
                    // Clears the list the view passed to onComplete along with the on-screen path;
                    // Continue stays disabled until a later draw passes.
                    pattern.clear();
                    patternView.clearPattern();
                }
            }, 1000L);
        } else {
            // Converts the dots to the library's string form; the confirmation step converts its
            // redraw the same way before comparing.
            recordedPattern = PatternLockUtils.patternToString(patternView, pattern);
            continueButton.setEnabled(true);
            continueButton.setTextColor(ResourceUtils.getColor(activity, R.color.white));
        }
    }

    @Override
    public void onCleared() {
        // no op
    }
}
