/*
 * A settings screen hosting a PreferenceFragment built from more_settings. The fragment turns the
 * brief-exit choice into a timeLimit in seconds, toggles the protection service and opens the PIN
 * or pattern reset. After changes it sends SuperProtection command 1 so monitoring rereads its
 * settings. The activity registers with the application and as an Observer of ChangeNotifier;
 * message 5, which SuperProtection posts when it launches a lock screen, closes it on the main
 * thread. onDestroy undoes both registrations.
 */
package com.ixdarel.applock;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.d.BackgroundStyler;
import com.d.ChangeNotifier;
import com.d.LockNavigator;
import com.d.PrefsHelper;

import java.util.Observable;
import java.util.Observer;

public class Settings extends AppCompatActivity implements Observer {

	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

		((LockApplication) getApplicationContext()).setSettingsActivity(this);

		// The observer has to be removed in onDestroy, or the notifier keeps a reference to this
		// finished activity.
		ChangeNotifier.getInstance().addObserver(this);

		SettingsFragment fragment = new SettingsFragment();

		// The preference fragment fills the whole content area; no layout resource is used.
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		
		actionBar = getSupportActionBar();
		
		// getSupportActionBar returns null when the theme has no action bar, so the up arrow is
		// set only when one exists.
		if(actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

			// The up arrow only finishes, returning to whatever opened settings.
			case android.R.id.home:
				finish();

				handled = true;

				break;

			default:
				handled = super.onOptionsItemSelected(item);

		}

		return handled;

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The bar is restyled on every resume, so background changes made elsewhere show when the
		// user returns.
		BackgroundStyler.applyActionBarStyle(this, actionBar);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	public static class SettingsFragment extends PreferenceFragment {

		/**
		 * The host activity is cached and used as the context inside the preference callbacks
		 * below.
		 */
		private Settings settingsActivity;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.more_settings);

			settingsActivity = (Settings) getActivity();
			
			// The instance is thrown away; it is created before the static ProtectionManager.prefs
			// and prefsEditor are used.
			new ProtectionManager(getActivity());
			
			// The list value is stored as a string and defaults to "15"; "-1" parses too, while a
			// non-numeric value would throw NumberFormatException.
			int duration = Integer.parseInt(ProtectionManager.prefs.getString("briefExitDuration", "15"));
			
			final Preference briefExitPreference = findPreference("briefExitDuration");
			
			// The stored value is applied at startup, so the summary and timeLimit match it before
			// any change.
			applyBriefExitSetting("" + duration, briefExitPreference);
			
			briefExitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Each recognised value is passed on unchanged to applyBriefExitSetting; any
                    // other value skips it and only triggers the service command.
                    String value = (String) newValue;

                    if(value.equalsIgnoreCase("15"))
                    {
                    	applyBriefExitSetting("15", briefExitPreference);
                    }
                    
                    else if(value.equalsIgnoreCase("30"))
                    {
                    	applyBriefExitSetting("30", briefExitPreference);
                    }
                    
                    else if(value.equalsIgnoreCase("1"))
                    {
                    	applyBriefExitSetting("1", briefExitPreference);
                    }
                    
                    else if(value.equalsIgnoreCase("5"))
                    {
                    	applyBriefExitSetting("5", briefExitPreference);
                    }
                    
                    else if(value.equalsIgnoreCase("10"))
                    {
                    	applyBriefExitSetting("10", briefExitPreference);
                    }
                    
                    else if(value.equalsIgnoreCase("20"))
                    {
                    	applyBriefExitSetting("20", briefExitPreference);
                    }
                    
                    else if(value.equalsIgnoreCase("-1"))
                    {
                    	applyBriefExitSetting("-1", briefExitPreference);
                    }
                    
                    // Command 1 reruns startMonitoring in the service.
                    SuperProtection.sendCommand(settingsActivity, 1);

                    // Returning true lets the preference save the new value itself.
                    return true;
                }
            });

			findPreference("run_service").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					// Also written through PrefsHelper, because startMonitoring reads isRunService
					// and stops monitoring when it is false.
					PrefsHelper.setRunService(settingsActivity, (Boolean) newValue);

					SuperProtection.sendCommand(settingsActivity, 1);

					return true;
				}
			});

			findPreference("set_password").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					// Opens the PIN reset flow, then tells the application listener that a lock is
					// being reset.
					LockNavigator.resetPinLock(settingsActivity);

					LockApplication app = (LockApplication) getActivity().getApplicationContext();
					if (app.getLockStateListener() != null) {
						app.getLockStateListener().onLockReset();
					}

					// Returning false leaves the click to default preference handling as well.
					return false;
				}
			});

			findPreference("set_pattern_lock").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					LockNavigator.resetPatternLock(settingsActivity);
					LockApplication app = (LockApplication) getActivity().getApplicationContext();
					if (app.getLockStateListener() != null) {
						app.getLockStateListener().onLockReset();
					}

					return false;
				}
			});
			
		}

		/**
		 * Sets the summary and writes timeLimit in seconds. "15" and "30" are seconds, while "1",
		 * "5", "10" and "20" are minutes, so "5" gives 5 * 60 = 300. "-1" means until the screen
		 * locks and is stored as -1. Nothing happens while the fragment is detached and
		 * getActivity is null.
		 */
		private void applyBriefExitSetting(String newValue, Preference preference) {
			if(getActivity() != null)
		    {
		        if (newValue.equalsIgnoreCase("15")) {
                	preference.setSummary("15 " + getActivity().getString(R.string.seconds));
                	ProtectionManager.prefsEditor.putInt("timeLimit", 15);
                }
                
                else if (newValue.equalsIgnoreCase("30")) {
                	preference.setSummary("30 " + getActivity().getString(R.string.seconds));
                	ProtectionManager.prefsEditor.putInt("timeLimit", 30);
                }
                
                else if (newValue.equalsIgnoreCase("1")) {
                	preference.setSummary("1 " + getActivity().getString(R.string.minutes));
                	ProtectionManager.prefsEditor.putInt("timeLimit", 1 * 60);
                }
                
                else if (newValue.equalsIgnoreCase("5")) {
                	preference.setSummary("5 " + getActivity().getString(R.string.minutes));
                	ProtectionManager.prefsEditor.putInt("timeLimit", 5 * 60);
                }
                
                else if (newValue.equalsIgnoreCase("10")) {
                	preference.setSummary("10 " + getActivity().getString(R.string.minutes));
                	ProtectionManager.prefsEditor.putInt("timeLimit", 10 * 60);
                }
                
                else if (newValue.equalsIgnoreCase("20")) {
                	preference.setSummary("20 " + getActivity().getString(R.string.minutes));
                	ProtectionManager.prefsEditor.putInt("timeLimit", 20 * 60);
                }
                
                else if (newValue.equalsIgnoreCase("-1")) {
                	preference.setSummary(getActivity().getString(R.string.until_screen_locked));
                	ProtectionManager.prefsEditor.putInt("timeLimit", -1);
                }
		        
		        // An unrecognised value still reaches commit, which leaves timeLimit unchanged.
		        ProtectionManager.prefsEditor.commit();
		    }
		}
	}

	@Override
	protected void onDestroy() {
		ChangeNotifier.getInstance().deleteObserver(this);
		((LockApplication) getApplicationContext()).setSettingsActivity(null);
		super.onDestroy();
	}

	@Override
	public void update(Observable observable, Object data) {
		// The data is cast straight to Integer, so every notifyChange call must pass one.
		int message = (Integer) data;

		switch (message) {

			// Message 5 closes settings whenever SuperProtection launches a lock screen.
			case 5:
				// Observer callbacks run on whatever thread called notifyChange, so finish is
				// posted to the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {

						Settings.this.finish();
					}
				});
				break;

			default:
				break;
		}
	}

}
