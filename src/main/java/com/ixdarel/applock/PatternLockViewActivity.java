/*
 * A full-screen pattern lock screen shown over the keyguard. In onCreate it chooses between
 * recording a new pattern, when a reset is requested or no pattern is saved, and asking for the
 * saved pattern for the target package named in the launching bundle. The record and confirm steps
 * move forward through showConfirmFragment and handleAuthResult. onUnlocked grants the package
 * permission to run, notifies the application's listener and replies over the optional Messenger.
 * Back sends a failure reply and goes home, and pausing sends SuperProtection command 1.
 */
package com.ixdarel.applock;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.d.BackgroundStyler;
import com.d.FragmentTransactions;
import com.d.LockNavigator;
import com.d.PrefsHelper;
import com.milara.PatternConfirmFragment;
import com.milara.PatternFragment;
import com.milara.PatternRecordFragment;

public class PatternLockViewActivity extends Activity {

	private PatternRecordFragment recordFragment;
	private PatternConfirmFragment confirmFragment;
	private String lockedPackage;
	private boolean resetMode = false;
	private Messenger replyMessenger;

	public Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// These flags turn the screen on and show this window above the keyguard, so the lock
		// screen appears even while the device is locked.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		setContentView(R.layout.lock_activity);

		((LockApplication) getApplicationContext()).setPatternLockActivity(this);

		handler = new Handler();

		if (getIntent() == null) {
			finish();
		} else {
			// A "reset" extra means the user is choosing a new pattern, so handleAuthResult just
			// finishes instead of unlocking anything.
			if (getIntent().hasExtra("reset")) {
				resetMode = true;
				showRecordFragment();
			} else {
				Bundle bundle = getIntent().getBundleExtra("package_to_lock_bundle");

				if (bundle != null) {
					lockedPackage = bundle.getString("package_to_Active");

					// A missing or empty target falls back to this app's own package, which
					// onUnlocked does not record as permitted.
					if (TextUtils.isEmpty(lockedPackage)) {
						lockedPackage = getPackageName();
					}

					// This reply channel is optional; sendResult skips sending when it is null.
					replyMessenger = (Messenger) bundle.getParcelable("extra_message_handler");
				} else {
					lockedPackage = getPackageName();
				}

				// With a pattern already saved, handleAuthResult(true) goes straight to the
				// pattern entry fragment for the target; otherwise the user records one first.
				if (PrefsHelper.isPatternSaved(this)) {
					handleAuthResult(true);
				} else {
					showRecordFragment();
				}
			}

			ImageView backgroundImageView = (ImageView) findViewById(R.id.background_image_view);
			backgroundImageView.setImageDrawable(null);
			BackgroundStyler.applyLockBackground(this, backgroundImageView);
		}
	}

	private void showRecordFragment() {
		recordFragment = PatternRecordFragment.newInstance();

		// Uses add rather than replace because nothing is in the container yet at this point.
		getFragmentManager().beginTransaction().add(R.id.fragment_container, recordFragment).addToBackStack(null).commit();
	}

	public void showConfirmFragment(String firstPattern) {
		confirmFragment = PatternConfirmFragment.newInstance(firstPattern);

		// Replaces the record step with the confirmation step and passes the first pattern along.
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, confirmFragment).addToBackStack(null).commit();
	}

	/**
	 * In reset mode any result ends the activity. Otherwise success swaps both setup fragments for
	 * the pattern entry fragment, and failure finishes.
	 */
	public void handleAuthResult(boolean authSucceeded) {
		if (resetMode) {
			finish();
		}

		else if (authSucceeded) {
			FragmentTransactions.detachFragment(getFragmentManager(), confirmFragment);
			FragmentTransactions.detachFragment(getFragmentManager(), recordFragment);
			FragmentTransactions.replaceFragment(getFragmentManager(), PatternFragment.newInstance(lockedPackage));
		} else {
			finish();
		}
	}

	public void onUnlocked() {
		// Only other packages are stored as permitted; checkForegroundApp compares against this
		// value to decide whether to lock.
		if (!lockedPackage.equalsIgnoreCase(getPackageName())) {
			PrefsHelper.setPermissionToRunPackage(this, lockedPackage);
		}
		LockApplication app = (LockApplication) getApplicationContext();
		if (app.getLockStateListener() != null) {
			app.getLockStateListener().onAppUnlocked();
		}
		// The reply is sent before finish, so a caller holding the Messenger learns of the
		// success.
		sendResult(true);
		finish();
	}

	public void sendResult(boolean success) {
		Message message = Message.obtain();

		if (success) {
			// The Pair holds a code and a flag: (0, true) on success and (1, false) on failure.
			message.obj = new Pair<Integer, Boolean>(0, true);
		} else {
			message.obj = new Pair<Integer, Boolean>(1, false);
		}

		try {
			if (replyMessenger != null) {
				replyMessenger.send(message);
			}
		} catch (RemoteException e) {
			// A failed remote send is only logged; the caller continues as normal.
			e.printStackTrace();
		}
	}

	/**
	 * Switches to the PIN lock with the same bundle. Pattern is turned off first so that later
	 * locks also use PIN. With no bundle there is no target, so it only finishes.
	 */
	public void openPinLock() {
		Bundle bundle = getIntent().getBundleExtra("package_to_lock_bundle");

		if (bundle == null) {
			finish();
		} else {
			PrefsHelper.setPatternEnabled(this, false);
			LockNavigator.launchPinLock(this, bundle);
			ActivityCompat.finishAfterTransition(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
			// Back never returns to the locked app: it reports failure, goes home and relocks all
			// apps.
			case KeyEvent.KEYCODE_BACK:
				sendResult(false);
				exitToHome();
				handled = true;
				break;

			default:
				handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public void exitToHome() {
		LockNavigator.goHome(this);
		finish();
		// relockAll uses the application context because this activity has just finished.
		LockNavigator.relockAll(LockApplication.getAppContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Command 1 makes SuperProtection run startMonitoring again. That resets its brief-exit
		// state and starts a checker thread if none is active.
		SuperProtection.sendCommand(this, 1);
	}

	@Override
	protected void onDestroy() {
		((LockApplication) getApplicationContext()).setPatternLockActivity(null);
		super.onDestroy();
	}

}
