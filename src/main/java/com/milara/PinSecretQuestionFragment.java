/*
 * Last PIN setup step: the user fills in a hint, a secret question and its answer, and Done
 * persists them with the PIN passed in through newInstance. onClick saves all four values and the
 * PIN-saved flag through PrefsHelper only when every field is non-empty, then calls
 * activity.openPatternLock; otherwise the first empty field is animated. As in the entry step, the
 * fragment is the PinActivity's back listener while its view exists, and Back returns to
 * activity.pinEntryFragment.
 */
package com.milara;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import listeners.BackPressListener;
import com.d.BackgroundStyler;
import com.d.FragmentTransactions;
import com.d.LockNavigator;
import com.d.PrefsHelper;
import com.ixdarel.applock.MyEditText;
import com.ixdarel.applock.PinActivity;
import com.ixdarel.applock.ProtectionManager;
import com.ixdarel.applock.R;

@SuppressLint("InflateParams")
public class PinSecretQuestionFragment extends SetupBaseFragment implements BackPressListener,
        View.OnClickListener {
    private MyEditText hint;
    private MyEditText secretQuestion;
    private MyEditText answer;
    /**
     * PIN confirmed by the entry step, read from the "password" argument; it is stored without
     * further checks once Done succeeds.
     */
    private String password;
    private PinActivity activity;
    private ProtectionManager pinHelper;
    private View layout;
    private View rootView;

    public PinSecretQuestionFragment() {
    }

    /**
     * The PIN travels in the arguments bundle under "password", the key onViewCreated reads.
     */
    public static PinSecretQuestionFragment newInstance(String password) {
        PinSecretQuestionFragment fragment = new PinSecretQuestionFragment();
        Bundle args = new Bundle();
        args.putString("password", password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.step_three, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        activity = (PinActivity) getActivity();
        // Taking over the back listener here is undone in onDestroyView and onBackPressed.
        activity.setBackListener(this);
        password = getArguments().getString("password");

        pinHelper = new ProtectionManager(activity);

        layout = view.findViewById(R.id.layout);

        hint = (MyEditText) view.findViewById(R.id.hint);
        secretQuestion = (MyEditText) view.findViewById(R.id.secret_question);
        answer = (MyEditText) view.findViewById(R.id.answer);
        ((Button) view.findViewById(R.id.button_done)).setOnClickListener(this);
        view.findViewById(R.id.action_skin).setOnClickListener(this);

        // Runs after rootView is set; before that, hideParts has no effect.
        hideParts();
    }

    public void hideParts() {
        if (rootView != null) {
            BackgroundStyler.applyTransparentBackground(rootView.findViewById(R.id.part1));
            BackgroundStyler.applyTransparentBackground(rootView.findViewById(R.id.part2));
            BackgroundStyler.applyTransparentBackground(rootView.findViewById(R.id.bottom_layout));
        }
    }

    @Override
    public void onClick(View v) {
        if (LockNavigator.isInvalid(activity)) {
            return;
        }

        switch (v.getId()) {
            case R.id.action_skin:
                ProtectionManager.showLockThemePicker(activity, layout);
                break;
            case R.id.button_done:
                String hintVal = hint.getText().toString();
                String sq = secretQuestion.getText().toString();
                String answerVal = answer.getText().toString();

                // All three fields must be non-empty before anything is written, so a partly
                // filled form saves nothing.
                if (!TextUtils.isEmpty(hintVal) && !TextUtils.isEmpty(sq) &&
                        !TextUtils.isEmpty(answerVal)) {
                    // The PIN and the three answers are stored before the saved flag is set, and
                    // the pattern lock opens only after all five writes.
                    PrefsHelper.setPassword(activity, password);
                    PrefsHelper.setHint(activity, hintVal);
                    PrefsHelper.setSecretQuestion(activity, sq);
                    PrefsHelper.setAnswer(activity, answerVal);
                    PrefsHelper.setPinSaved(activity, true);

                    activity.openPatternLock();
                } else {
                    // Only the first empty field, checked in hint, question, answer order, is
                    // animated. With the hint filled and both others empty, only the question
                    // animates.
                    if (TextUtils.isEmpty(hintVal)) {
                        pinHelper.animateEmptyView(activity, hint);
                    } else if (TextUtils.isEmpty(sq)) {
                        pinHelper.animateEmptyView(activity, secretQuestion);
                    } else if (TextUtils.isEmpty(answerVal)) {
                        pinHelper.animateEmptyView(activity, answer);
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        if (!LockNavigator.isInvalid(activity)) {
            activity.setBackListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        if (!LockNavigator.isInvalid(activity)) {
            activity.setBackListener(null);
            // Back goes to the entry fragment the activity holds, and the listener is cleared
            // first so this fragment stops receiving presses.
            FragmentTransactions.replaceFragment(activity.getFragmentManager(),
                    activity.pinEntryFragment);
        }
    }
}
