/*
 * Runs the PIN unlock screen for one target package inside a PinActivity. onViewCreated reads the
 * package from the arguments, shows its icon and label, and loads the stored password once. It
 * then wires a numeric grid whose taps build enteredPin through ProtectionManager, which is also
 * handed the stored password. The fragment registers itself as the activity's back listener when
 * its view is created and unregisters when the view is destroyed, so back presses during that span
 * exit to home. The other buttons ask the host to switch to pattern entry, show the help screen or
 * open the theme picker.
 */
package com.milara;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import listeners.BackPressListener;
import com.d.AppInfoHelper;
import com.d.BackgroundStyler;
import com.d.LauncherIcon;
import com.d.LockNavigator;
import com.d.PrefsHelper;
import com.ixdarel.adapter.GridAdapter;
import com.ixdarel.applock.MyEditText;
import com.ixdarel.applock.PinActivity;
import com.ixdarel.applock.ProtectionManager;
import com.ixdarel.applock.R;

@SuppressLint("InflateParams")
public class PinFragment extends SetupBaseFragment implements BackPressListener, View.OnClickListener {
    private PinActivity activity;
    private View layoutView;
    private ProtectionManager lockManager;
    private MyEditText passwordField;
    /**
     * Digits typed so far. It is reset to empty each time the view is created and replaced by the
     * value returned from every grid action.
     */
    private String enteredPin;
    /**
     * Read once in onViewCreated, so a password changed while this view exists is not seen until
     * the view is recreated.
     */
    private String storedPin;
    private View rootView;

    public PinFragment() {
    }

    public static PinFragment newInstance(final String packageToActive) {
        final PinFragment fragment = new PinFragment();
        final Bundle args = new Bundle();
        args.putString("package_to_Active", packageToActive);
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.password_fragment, container, false);
    }

    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        activity = (PinActivity) getActivity();
        activity.setBackListener(this);

        lockManager = new ProtectionManager(activity);
        final String packageToActive = getArguments().getString("package_to_Active");

        Pair<Bitmap, String> appIconAndLabel = AppInfoHelper.getAppIconAndLabel(activity, packageToActive);
        final String appName = appIconAndLabel.second;
        final Bitmap icon = appIconAndLabel.first;

        final ImageView iconImage = (ImageView) view.findViewById(R.id.app_icon);
        final TextView textName = (TextView) view.findViewById(R.id.app_name);
        if (!TextUtils.isEmpty(appName)) {
            iconImage.setImageBitmap(icon);
            textName.setText(appName);
        } else {
            iconImage.setImageBitmap(LauncherIcon.getDefaultIcon());
            textName.setText(R.string.apps_locker_app_name);
        }

        layoutView = view.findViewById(R.id.layout);
        passwordField = (MyEditText) view.findViewById(R.id.password);
        // The visible field and enteredPin are cleared together so the displayed stars start in
        // step with the stored digits.
        passwordField.setText("");
        enteredPin = "";
        storedPin = PrefsHelper.getPassword(activity);
        final View helpLayout = view.findViewById(R.id.help_layout);
        helpLayout.setOnClickListener(this);
        Button openPatternButton = (Button) view.findViewById(R.id.button_draw_pattern);
        openPatternButton.setOnClickListener(this);
        view.findViewById(R.id.action_skin).setOnClickListener(this);

        RelativeLayout gridContainer = (RelativeLayout) view.findViewById(R.id.grid_layout);
        GridView numpadGrid = (GridView) gridContainer.findViewById(R.id.gridview);
        numpadGrid.setAdapter(new GridAdapter(activity));
        numpadGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Grid positions map to keys: 0–8 give digits 1–9 (position 4 gives 5), 10 gives
                // 0, 9 exits to home and 11 deletes the last digit.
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
                            // appendDigitWithCheck receives the field, the current entry and the
                            // stored password, and its return value becomes the new entry.
                            enteredPin = lockManager.appendDigitWithCheck(activity, 0, passwordField, enteredPin, storedPin);
                        } else {
                            enteredPin = lockManager.appendDigitWithCheck(activity, position + 1, passwordField, enteredPin, storedPin);
                        }
                        break;
                    case 9:
                        activity.exitToHome();
                        break;
                    case 11:
                        final int tempPinLength = enteredPin.length();
                        // Backspace on an empty entry is ignored. Otherwise "123" becomes "12" and
                        // the field is redrawn as two stars.
                        if (tempPinLength < 1) {
                            break;
                        }
                        enteredPin = enteredPin.substring(0, tempPinLength - 1);
                        passwordField.setText(lockManager.stars(enteredPin.length()));
                        break;
                }
            }
        });
        hideLayouts();
    }

    /**
     * Gives the scroll, grid and bottom areas a transparent background. It does nothing when
     * called before onViewCreated has stored rootView.
     */
    public void hideLayouts() {
        if (rootView != null) {
            BackgroundStyler.applyTransparentBackground(rootView.findViewById(R.id.scroll_view));
            BackgroundStyler.applyTransparentBackground(rootView.findViewById(R.id.grid_layout));
            BackgroundStyler.applyTransparentBackground(rootView.findViewById(R.id.bottom_layout));
        }
	}

	public void onClick(View v) {
        if (!LockNavigator.isInvalid(activity)) {
            switch (v.getId()) {
                case R.id.action_skin:
                    // The picker receives the R.id.layout container found in onViewCreated.
                    ProtectionManager.showLockThemePicker(activity, layoutView);
                    break;
                case R.id.button_draw_pattern:
                    activity.openPatternLock();
                    break;
                case R.id.help_layout:
                    activity.showHelpFragment();
                    break;
                default:
                    break;
            }
        }
	}

    public void onDestroyView() {
        if (!LockNavigator.isInvalid(activity)) {
            // Undoes the registration from onViewCreated so the activity stops forwarding back
            // presses to a fragment whose view is gone.
            activity.setBackListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        // Back calls the host's exitToHome, the same action as grid position 9.
        if (!LockNavigator.isInvalid(activity)) {
            activity.exitToHome();
        }

    }
}
