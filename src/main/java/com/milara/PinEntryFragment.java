/*
 * Second PIN setup step: the user re-enters a PIN on an on-screen keypad, and it is compared with
 * the PIN passed in through newInstance. A GridView of keys builds pinInput digit by digit through
 * ProtectionManager while the input field shows stars, and updateConfirmButton enables Confirm at
 * four or more digits. A match sends the PIN to the PinActivity's secret question step, and a
 * mismatch animates the field and shows a toast. While the view exists the fragment is the
 * activity's back listener, and Back returns to activity.passcodeFragment.
 */
package com.milara;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import listeners.BackPressListener;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.d.BackgroundStyler;
import com.d.FragmentTransactions;
import com.d.LockNavigator;
import com.ixdarel.adapter.GridAdapter;
import com.ixdarel.applock.MyEditText;
import com.ixdarel.applock.PinActivity;
import com.ixdarel.applock.ProtectionManager;
import com.ixdarel.applock.R;

@SuppressLint("InflateParams")
public class PinEntryFragment extends SetupBaseFragment implements BackPressListener, View.OnClickListener {
    private MyEditText passwordInput;
    /**
     * Digits typed so far, kept alongside the starred text in passwordInput; it is reset to empty
     * in onViewCreated, so updateConfirmButton and backspace start from a real string.
     */
    private String pinInput;
    private Button confirmButton;
    /**
     * PIN from the previous step, read from the "password" argument and compared with pinInput on
     * Confirm.
     */
    private String password;
    private ProtectionManager pinHelper;
    private PinActivity activity;
    private View layout;
    private View rootView;

    /**
     * The framework recreates fragments through this no-argument constructor, so the PIN travels
     * only in the arguments bundle set by newInstance.
     */
    public PinEntryFragment() {
    }

    public static PinEntryFragment newInstance(String password) {
        PinEntryFragment fragment = new PinEntryFragment();
        Bundle args = new Bundle();
        args.putString("password", password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.step_two, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        activity = (PinActivity) getActivity();
        // Registering for back presses here is undone in onDestroyView and onBackPressed, so the
        // activity stops calling a fragment whose view is gone.
        activity.setBackListener(this);
        password = getArguments().getString("password");

        pinHelper = new ProtectionManager(activity);

        layout = view.findViewById(R.id.layout);
        passwordInput = (MyEditText) view.findViewById(R.id.password);
        passwordInput.setText("");
        pinInput = "";
        confirmButton = (Button) view.findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(this);
        view.findViewById(R.id.action_skin).setOnClickListener(this);

        // Get the widget reference from XML layout
        RelativeLayout gridLayout = (RelativeLayout) view.findViewById(R.id.grid_layout);
        GridView gridview = (GridView) gridLayout.findViewById(R.id.gridview);
        gridview.setAdapter(new GridAdapter(activity));

        // Set a click listener for GridView items
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v,
                                    int position, long id) {
                // Keypad positions map to keys: 0 to 8 type digits 1 to 9, 9 leaves to home, 10
                // types 0 and 11 deletes. For example, position 4 appends 5.
                switch (position) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                        if (position == 10) {
                            // appendDigit returns the new digit string, which replaces pinInput.
                            pinInput = pinHelper.appendDigit(0, passwordInput, pinInput);
                        } else {
                            pinInput = pinHelper.appendDigit((position + 1), passwordInput, pinInput);
                        }
                        updateConfirmButton();
                        break;
                    case 9:
                        activity.exitToHome();
                        break;
                    case 11:
                        // Backspace on an empty PIN changes nothing but still refreshes the
                        // button; "1234" becomes "123" shown as three stars, and Confirm turns
                        // off.
                        int length = pinInput.length();
                        if (length >= 1) {
                            pinInput = pinInput.substring(0, length - 1);
                            passwordInput.setText(pinHelper.stars(length - 1));
                        }
                        updateConfirmButton();
                        break;
                }
            }
        });

        // Runs once rootView is set; before that, hideParts does nothing.
        hideParts();
    }

    public void hideParts() {
        if (rootView != null) {
            BackgroundStyler.applyTransparentBackground(rootView.findViewById(R.id.part1));
            BackgroundStyler.applyTransparentBackground(rootView.findViewById(R.id.part2));
            BackgroundStyler.applyTransparentBackground(rootView.findViewById(R.id.grid_layout));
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
            case R.id.button_confirm:
                // An empty PIN only animates the field; otherwise the entry must equal the earlier
                // PIN ignoring case before pinInput moves on to the secret question step.
                if (pinInput.length() > 0) {
                    if (password.equalsIgnoreCase(pinInput)) {
                        activity.showSecretQuestionFragment(pinInput);
                    } else {
                        pinHelper.animateEmptyView(activity, passwordInput);
                        Toast.makeText(activity,
                                getString(R.string.pwd_not_match), Toast.LENGTH_LONG).show();
                    }
                } else {
                    pinHelper.animateEmptyView(activity, passwordInput);
                }
                break;
        }
    }

    private void updateConfirmButton() {
        // Four digits is the minimum: "123" leaves Confirm disabled with grey text, and "1234"
        // enables it with white text.
        if (pinInput != null && pinInput.length() >= 4) {
            confirmButton.setEnabled(true);
            confirmButton.setTextColor(ResourceUtils.getColor(activity, R.color.white));
        } else {
            confirmButton.setEnabled(false);
            confirmButton.setTextColor(ResourceUtils.getColor(activity, R.color.grey_700));
        }
    }

    @Override
    public void onDestroyView() {
        // The back listener is cleared before the view goes away, unless LockNavigator.isInvalid
        // is true for the activity.
        if (!LockNavigator.isInvalid(activity)) {
            activity.setBackListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        if (!LockNavigator.isInvalid(activity)) {
            activity.setBackListener(null);
            // Back returns to the activity's passcode fragment, and the listener is dropped first
            // so this fragment no longer handles presses.
            FragmentTransactions.replaceFragment(activity.getFragmentManager(),
                    activity.passcodeFragment);
        }
    }
}
