/*
 * A full-screen PIN lock screen that works like the pattern one. When a reset is requested or no
 * PIN is saved, it starts a setup flow whose steps are shown through showPinEntryFragment,
 * showSecretQuestionFragment and showLockFragment. Otherwise it shows the PIN fragment for the
 * target package from the launching bundle. refreshViews hides the layouts of whichever fragments
 * have been created, and an installed BackPressListener takes over back presses. unlockTargetApp
 * grants the package permission to run and notifies the application's listener, while pausing
 * sends SuperProtection command 1.
 */
package com.ixdarel.applock;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.d.BackgroundStyler;
import com.d.FragmentTransactions;
import com.d.LockNavigator;
import com.d.PrefsHelper;
import com.milara.HelpFragment;
import com.milara.PinEntryFragment;
import com.milara.PinFragment;
import com.milara.PinSecretQuestionFragment;
import com.milara.StepOneFragment;

import listeners.BackPressListener;

public class PinActivity extends Activity {

	public StepOneFragment passcodeFragment;
	public PinEntryFragment pinEntryFragment;
	public PinSecretQuestionFragment secretQuestionFragment;
	public PinFragment lockFragment;
	public HelpFragment helpFragment;

	private String packageName;
	private boolean resetMode = false;
	/**
	 * While this is non-null, onKeyDown leaves back to the framework, and onBackPressed then
	 * forwards it to this listener.
	 */
	private BackPressListener backListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		setContentView(R.layout.lock_activity);

		((LockApplication) getApplicationContext()).setPinActivity(this);

		if (getIntent() == null) {
			finish();
		} else {
			// Reset mode reaches showLockFragment at the end of setup, and that call then finishes
			// instead of locking.
			if (getIntent().hasExtra("reset")) {
				resetMode = true;

				showPasscodeFragment();
			} else {
				Bundle bundle = getIntent().getBundleExtra("package_to_lock_bundle");

				if (bundle != null) {
					packageName = bundle.getString("package_to_Active");

					// An empty target falls back to this app's package, which unlockTargetApp does
					// not record as permitted.
					if (TextUtils.isEmpty(packageName)) {
						packageName = getPackageName();
					}
				} else {
					packageName = getPackageName();
				}
				if (PrefsHelper.isPinSaved(this)) {
					showLockFragment();
				} else {
					showPasscodeFragment();
				}
			}

			refreshViews();
		}
	}

	public void setBackListener(BackPressListener listener) {
		backListener = listener;
	}

	/**
	 * Reapplies the lock background and calls the hide method of each fragment created so far;
	 * fields still null were never shown and are skipped.
	 */
	public void refreshViews() {
		ImageView backgroundImageView = (ImageView) findViewById(R.id.background_image_view);
		backgroundImageView.setImageDrawable(null);
		BackgroundStyler.applyLockBackground(this, backgroundImageView);

		if (passcodeFragment != null) {
			passcodeFragment.hideLayouts();
		}

		if (pinEntryFragment != null) {
			pinEntryFragment.hideParts();
		}

		if (secretQuestionFragment != null) {
			secretQuestionFragment.hideParts();
		}

		if (lockFragment != null) {
			lockFragment.hideLayouts();
		}
	}

	private void showPasscodeFragment() {
		passcodeFragment = StepOneFragment.newInstance();

		FragmentTransactions.addFragment(getFragmentManager(), passcodeFragment);
	}

	public void showPinEntryFragment(String pin) {
		// An empty PIN aborts setup by going home and relocking, instead of moving on with nothing
		// to confirm.
		if (TextUtils.isEmpty(pin)) {
			exitToHome();
		}

		else {
			pinEntryFragment = PinEntryFragment.newInstance(pin);

			FragmentTransactions.replaceFragment(getFragmentManager(), pinEntryFragment);
		}
	}

	public void showSecretQuestionFragment(String pin) {
		if (TextUtils.isEmpty(pin)) {
			exitToHome();
		}

		else {
			secretQuestionFragment = PinSecretQuestionFragment.newInstance(pin);

			FragmentTransactions.replaceFragment(getFragmentManager(), secretQuestionFragment);
		}
	}

	public void showLockFragment() {
		// Finishing here ends a reset once setup is complete.
		if (resetMode) {
			finish();
		}

		else {
			lockFragment = PinFragment.newInstance(packageName);

			// Every setup fragment is detached before the lock fragment replaces the container;
			// any of them may still be null if its step was never shown.
			FragmentTransactions.detachFragment(getFragmentManager(), passcodeFragment);
			FragmentTransactions.detachFragment(getFragmentManager(), pinEntryFragment);
			FragmentTransactions.detachFragment(getFragmentManager(), secretQuestionFragment);
			FragmentTransactions.detachFragment(getFragmentManager(), helpFragment);

			FragmentTransactions.replaceFragment(getFragmentManager(), lockFragment);
		}
	}

	public void unlockTargetApp() {
		if (!packageName.equalsIgnoreCase(getPackageName())) {
			PrefsHelper.setPermissionToRunPackage(this, packageName);
		}
		LockApplication app = (LockApplication) getApplicationContext();
		if (app.getLockStateListener() != null) {
			app.getLockStateListener().onAppUnlocked();
		}
		// Unlike the pattern screen, no Messenger reply is sent; finishing alone hands control
		// back.
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false; 
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			    // With no listener, back exits to the home screen instead of returning to the
			    // locked app.
			    if(backListener == null) {
			        exitToHome();
			        handled = true;
			    }
			    else 
			    {
			    	handled = super.onKeyDown(keyCode, event);
			    }
				break;

			default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public void openPatternLock() {
		    Bundle bundle = getIntent().getBundleExtra("package_to_lock_bundle");

			if (bundle == null) {
				finish();
			} else {
				// Marks pattern as the active lock type before switching, so later locks open the
				// pattern screen.
				PrefsHelper.setPatternEnabled(this, true);
				LockNavigator.launchPatternLock(this, bundle);
				// If finishAfterTransition throws, a plain finish still closes this screen.
				try 
				{
				    ActivityCompat.finishAfterTransition(this);
				}
				catch (Exception e) 
				{
				    finish();
				}
			}
	}

	public void showHelpFragment() {
		helpFragment = HelpFragment.newInstance();

		FragmentTransactions.replaceFragment(getFragmentManager(), helpFragment);
	}

	/**
	 * Sends the user home and finishes, then relocks all apps through the application context,
	 * since this activity is ending.
	 */
	public void exitToHome() {
		LockNavigator.goHome(this);
		finish();
		LockNavigator.relockAll(LockApplication.getAppContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Command 1 reruns SuperProtection's startMonitoring, the same as on the pattern screen.
		SuperProtection.sendCommand(this, 1);
	}
	
	@Override
	public void onBackPressed() {
	    // The installed listener gets the back press; without one, default handling pops the back
	    // stack or finishes.
	    if(backListener != null)
	    {
	        backListener.onBackPressed();
	    }
	    else
	    {
	        super.onBackPressed();
	    }
	}

	@Override
	protected void onDestroy() {
		((LockApplication) getApplicationContext()).setPinActivity(null);
		super.onDestroy();
	}

}
