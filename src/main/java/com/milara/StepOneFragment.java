/*
 * First step of setting a new PIN. The user types digits on a numeric grid, and the OK button
 * passes the entered PIN to the host's showPinEntryFragment. Unlike the unlock screen, digits go
 * through appendDigit with no stored password, and every digit or delete refreshes the OK button's
 * state. Back presses are routed here between view creation and destruction, and they call
 * exitToHome.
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

import listeners.BackPressListener;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.d.BackgroundStyler;
import com.d.LockNavigator;
import com.ixdarel.adapter.GridAdapter;
import com.ixdarel.applock.MyEditText;
import com.ixdarel.applock.PinActivity;
import com.ixdarel.applock.ProtectionManager;
import com.ixdarel.applock.R;

@SuppressLint("InflateParams")
public class StepOneFragment extends SetupBaseFragment implements BackPressListener, View.OnClickListener {
    private PinActivity activity;
	private View layoutView;
	private ProtectionManager lockManager;
	private MyEditText passwordField;
    private Button okayButton;
	private View rootView;
    /**
     * Starts empty and is reset again in onViewCreated, so a recreated view never carries over
     * earlier digits.
     */
    private String enteredPin = "";

    public StepOneFragment() {
    }

    public static StepOneFragment newInstance() {
        return new StepOneFragment();
	}

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.step_one, container, false);
	}

    public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        rootView = view;
        activity = (PinActivity) getActivity();
        activity.setBackListener(this);

        lockManager = new ProtectionManager(activity);

        layoutView = view.findViewById(R.id.layout);
        passwordField = (MyEditText) view.findViewById(R.id.password);
        passwordField.setText("");
        enteredPin = "";

        okayButton = (Button) view.findViewById(R.id.okay);
        okayButton.setOnClickListener(this);

        RelativeLayout gridContainer = (RelativeLayout) view.findViewById(R.id.grid_layout);
        GridView numpadGrid = (GridView) gridContainer.findViewById(R.id.gridview);
        numpadGrid.setAdapter(new GridAdapter(activity));
        numpadGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Positions 0–8 enter digits 1–9, 10 enters 0, 9 exits to home and 11 deletes the
				// last digit; for example, position 2 appends 3.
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
					if (position == 10)
						enteredPin = lockManager.appendDigit(0, passwordField, enteredPin);
                    else
						enteredPin = lockManager.appendDigit(position + 1, passwordField, enteredPin);
					updateOkayButton();
					break;
				case 9:
                    activity.exitToHome();
					break;
				case 11:
					final int tempPinLength = enteredPin.length();
					if (tempPinLength >= 1) {
						enteredPin = enteredPin.substring(0, tempPinLength - 1);
						passwordField.setText(lockManager.stars(enteredPin.length()));
					}
					// Refreshed even when there was nothing to delete, which keeps the button
					// disabled for an empty entry.
					updateOkayButton();
					break;
				}
			}
		});

        hideLayouts();
    }

    public void hideLayouts() {
        if (rootView != null) {
            BackgroundStyler.applyTransparentBackground(rootView.findViewById(R.id.part1));
            BackgroundStyler.applyTransparentBackground(rootView.findViewById(R.id.part2));
            BackgroundStyler.applyTransparentBackground(rootView.findViewById(R.id.grid_layout));
            BackgroundStyler.applyTransparentBackground(rootView.findViewById(R.id.bottom_layout));
        }
    }

    public void onClick(View v) {
        if (LockNavigator.isInvalid(activity))
            return;

        switch (v.getId()) {
            case R.id.okay:
                // Until the first grid tap, the button's state comes from the layout, so an empty
                // entry can still reach here. That case triggers the empty-field animation instead
                // of advancing.
                if (enteredPin.length() > 0) {
                    activity.showPinEntryFragment(enteredPin);
                } else {
                    lockManager.animateEmptyView(activity, passwordField);
                }
                break;
        }
	}

    private void updateOkayButton() {
        // Four digits is the threshold: "123" leaves the button disabled with grey text, and
        // "1234" enables it with white text.
        if (enteredPin != null && enteredPin.length() >= 4) {
            okayButton.setEnabled(true);
            okayButton.setTextColor(ResourceUtils.getColor(activity, R.color.white));
        } else {
            okayButton.setEnabled(false);
            okayButton.setTextColor(ResourceUtils.getColor(activity, R.color.grey_700));
        }
    }

    public void onDestroyView() {
        if (!LockNavigator.isInvalid(activity)) {
            activity.setBackListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        if (!LockNavigator.isInvalid(activity)) {
            activity.exitToHome();
        }

    }
}
