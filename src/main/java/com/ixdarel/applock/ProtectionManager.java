/*
 * Keeps the set of locked apps as a JSON object in shared preferences, and applies the user's
 * chosen themes, exit and permission dialogs, and PIN-entry masking for the locker screens.
 * Constructing a ProtectionManager fills the static prefs and prefsEditor fields that every other
 * method reads, so the static theme and button helpers throw a NullPointerException until one
 * instance exists. Lock changes read the stored JSON, edit it, write it back with commit and then
 * call SuperProtection.sendCommand(context, 1). Theme methods turn the numeric string preferences
 * app_theme and lock_theme into drawables for the action bar and layouts, and the picker dialogs
 * save a new choice and reapply it at once. The remaining helpers query system state: the launcher
 * in front, running services, usage stats and the accessibility setting.
 */
package com.ixdarel.applock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.d.ChangeNotifier;
import com.d.LockNavigator;
import com.helper.MoreAppsHelper;
import com.ixdarel.model.AppInfo;
import com.d.PrefsHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Helper class which wraps common methods into a single class for easy usage
 */
@SuppressLint("InflateParams")
public class ProtectionManager {


	/**
	 * Shared by every instance and by the static helpers; it stays null until the constructor has
	 * run, so any static theme method called before a ProtectionManager exists throws a
	 * NullPointerException.
	 */
	public static SharedPreferences prefs;
	/**
	 * One editor is reused by all writes, and each write path calls commit, which saves
	 * synchronously before returning.
	 */
	public static SharedPreferences.Editor prefsEditor;
	public static boolean isLockEnabled = false;
	/**
	 * Set to true only when an exit dialog's neutral button sends the user to another screen
	 * before finishing the activity; nothing in this class resets it.
	 */
	public static boolean isExitFlowStarted = false;
	public static List<Integer> pendingIndexes = null;

	public static boolean isLockScreenEnabled = true;

	/**
	 * Method is a constructor which initializes SharedPreference
	 */
	public ProtectionManager(final Context context){
		// Reassigning on every construction replaces the shared static fields, but every instance
		// opens the same named preferences file, so stored values carry over.
		prefs = context.getSharedPreferences("com.ixdarel.applock_preferences", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}

    /**
     * Method is used to find package name index in installed applications
     */
	public  List<Integer> findIndexesByPackage(String pkg, ArrayList<AppInfo> appInfoLst){
        // Collects every position whose package name matches case-insensitively, so duplicate
        // entries are all returned; for example a list holding the package at positions 2 and 5
        // yields [2, 5], and no match yields an empty list rather than null.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < appInfoLst.size(); i++) {
            final AppInfo appInfo = appInfoLst.get(i);
            if (pkg.equalsIgnoreCase(appInfo.getPackageName())) {
                indexes.add(i);
            }
        }
		return indexes;
	}

	/**
	 * Method is used to set protection for applications
	 */
	public void setPackageLocked(Context context,String packageName,ArrayList<AppInfo> appInfoLst , boolean lock){
		try{
			JSONObject jsonObject = new JSONObject();
			// Protected packages are stored as one JSON object whose keys and values are both the
			// package name; the default "{}" parses to an empty object.
			String protectedPackagesJsonVal = prefs.getString("protectedPackages", "{}");
			// The JSONObject constructor throws on an empty string, so in that case the new empty
			// object created above is kept instead.
			if(!protectedPackagesJsonVal.equalsIgnoreCase("")){
				jsonObject = new JSONObject(protectedPackagesJsonVal);
			}

			// Only entries present in appInfoLst are updated; if the package is not in the list,
			// the JSON is left as read but is still written back and the command is still sent.
			List<Integer> indexes = findIndexesByPackage(packageName,appInfoLst);
			for (final Integer idx : indexes) {
				final AppInfo appInfo = appInfoLst.get(idx);
				// Updates the in-memory AppInfo so callers holding appInfoLst see the new state
				// without rereading preferences.
				appInfo.setLocked(lock);
				if (lock) {
					// Putting the same key again for duplicate matches still leaves a single
					// entry, so repeated lock calls are idempotent.
					jsonObject.put(packageName, packageName);
				} else {
					jsonObject.remove(packageName);

					// Unlocking stores allLockStatus as 1 and commits once per matching index;
					// because this sits inside the loop, it is skipped when no index matches.
					prefsEditor.putInt("allLockStatus", 1);
					prefsEditor.commit();
				}
			}
			String resultJsonVal = jsonObject.toString();
			// Written back once after the loop, so any number of matched indexes produce a single
			// JSON write.
			prefsEditor.putString("protectedPackages",resultJsonVal).commit();

			// Called only after the commit has returned, so anything that reads the preference in
			// response already sees the new list.
			SuperProtection.sendCommand(context, 1);

		}catch(Exception e){
			// Any JSON or preference failure is only printed; the method returns normally and the
			// caller gets no signal that nothing was saved.
			e.printStackTrace();
		}
	}

    /**
     * Method is used to add packaged to protection list
     */

	public void addProtectedPackage(Context context,String pName){
		try{
			// Unlike setPackageLocked there is no empty-string check, so a stored value that does
			// not parse makes the constructor throw, and the catch skips both the write and the
			// command.
			String protectedPackagesJsonVal = prefs.getString("protectedPackages", "{}");
			JSONObject jsonObject = new JSONObject(protectedPackagesJsonVal);
			// No AppInfo objects are touched here; only the stored JSON changes.
			jsonObject.put(pName, pName);

			String resultJsonVal = jsonObject.toString();
			prefsEditor.putString("protectedPackages",resultJsonVal).commit();

			SuperProtection.sendCommand(context, 1);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

    /**
     * Method is used to remove packaged from protection list
     */
	public void removeProtectedPackage(Context context,String pName){
		try{
			String protectedPackagesJsonVal = prefs.getString("protectedPackages", "{}");
			JSONObject jsonObject = new JSONObject(protectedPackagesJsonVal);
			// Removing a key that is not present does nothing, yet allLockStatus is still set to 1
			// and the command is still sent.
			jsonObject.remove(pName);

			String resultJsonVal = jsonObject.toString();
			prefsEditor.putString("protectedPackages",resultJsonVal).commit();

			prefsEditor.putInt("allLockStatus", 1).commit();

			SuperProtection.sendCommand(context, 1);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Reports whether pName is a key in the stored JSON. getString throws when the key is absent,
	 * so the unprotected case passes through the catch, prints a stack trace and returns false; a
	 * present key maps to the package name itself, which is non-empty, so it yields true.
	 */
	public boolean isPackageProtected(String pName){
		boolean isProtected = false;
		try{
			String protectedPackagesJsonVal = prefs.getString("protectedPackages", "{}");
			JSONObject jsonObject = new JSONObject(protectedPackagesJsonVal);
			String pkg = jsonObject.getString(pName);
			if(!pkg.equalsIgnoreCase(""))
				isProtected = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return isProtected;
	}

    /**
     * Method is used to get protected packages
     *
     * @return packages
     */
    public ArrayList<String> getProtectedPackages(){
        // Keys come back in JSONObject's iteration order, which need not match the order they were
        // added; a parse failure is swallowed silently and yields an empty list.
        ArrayList<String> packages = new ArrayList<>();
        try{
            String protectedPackagesJsonVal = prefs.getString("protectedPackages", "{}");
            JSONObject jsonObject = new JSONObject(protectedPackagesJsonVal);
            Iterator iterator = jsonObject.keys();
            while(iterator.hasNext()){
                String pkg = (String)iterator.next();
                packages.add(pkg);
            }
        }catch(Exception e){
        }
        return packages;
    }

	/**
	 * Method is used to check whether the home launcher is the foreground task
	 *
	 * @return true when the home launcher is in foreground otherwise false
	 */
	public boolean isHomeScreenForeground(Context context) {
	    // Resolves the default handler for the home intent to learn which package is the current
	    // launcher.
	    final Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

	    String currentHomePackage = resolveInfo.activityInfo.packageName;
	    // A result in the package "android" is replaced with "com.android.launcher" before the
	    // comparison below.
	    if(currentHomePackage.equalsIgnoreCase("android"))
	    	currentHomePackage = "com.android.launcher";

	    String foregroundPackage = null;
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

	    if (am != null) {
	        // Only the top task is requested, and its top activity's package is taken as the
	        // foreground app; on newer platform versions getRunningTasks reports only the caller's
	        // own tasks.
	        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
	        foregroundPackage = task.get(0).topActivity.getPackageName();
	    }


	    boolean isHome = false;
	    // The comparison ignores case; with no ActivityManager the foreground package stays null
	    // and the result is false.
	    if(foregroundPackage != null && foregroundPackage.equalsIgnoreCase(currentHomePackage))
	    	isHome = true;

		return isHome;
	}


	/**
	 * Method is used to show Exit Dialog
	 */
	public void showExitDialog(final Activity activity){


		// isRateMeDialogStyle defaults to true, so the rating-style dialog appears until the user
		// presses its rate button, which flips the flag and switches later exits to the more-apps
		// style.
		if(prefs.getBoolean("isRateMeDialogStyle", true)){

			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which) 
			    {
			    	switch (which)
			    	{
			    	case Dialog.BUTTON_NEUTRAL:
						// Committed before leaving so the switch to the second dialog style
						// survives the activity finishing.
						prefsEditor.putBoolean("isRateMeDialogStyle",false).commit();	
			    		isExitFlowStarted = true;
			    		// Opens the app's listing with ACTION_VIEW in whatever app handles the
			    		// link, then finishes the current activity.
			    		activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.ixdarel.applock")));
						activity.finish();
						break;
			    	case Dialog.BUTTON_NEGATIVE:
						// Stores exitPrompt as false for other code to read; this method itself
						// never checks it.
						prefsEditor.putBoolean("exitPrompt",false).commit();
						activity.finish();
						break;
			    	case Dialog.BUTTON_POSITIVE:
						activity.finish();
						break;

			    	}
			    }	
			};

			// Every button finishes the activity, while dismissing with back closes only the
			// dialog, because no cancel listener is set.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_Dim));
			builder.setTitle(activity.getResources().getString(R.string.keypad_exit))
			.setIcon(android.R.drawable.ic_delete)
			.setMessage(activity.getResources().getString(R.string.common_give_5_start_prompt))
			.setPositiveButton(activity.getResources().getString(R.string.common_dialog_ok), onClickListener)
			.setNeutralButton(activity.getResources().getString(R.string.common_dialog_rate_us), onClickListener)
			.setNegativeButton(activity.getResources().getString(R.string.common_dialog_never), onClickListener);

			AlertDialog exitDialog = builder.create();
			if (exitDialog.getWindow() != null) {
				// The window animation is set on the created dialog's attributes before show,
				// since the window is only available after create.
				exitDialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
			}
			exitDialog.show();
		}else{

			// Same three-button layout as above, but the neutral button opens more apps through
			// MoreAppsHelper instead of the listing.
			DialogInterface.OnClickListener  onClickListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					switch (which)
					{ 
					   case Dialog.BUTTON_NEGATIVE:
						    prefsEditor.putBoolean("exitPrompt",false).commit();
						    activity.finish();
						    break;
					    case Dialog.BUTTON_NEUTRAL:
							isExitFlowStarted = true;
					    	MoreAppsHelper.openMoreApps(activity);
					    	activity.finish();
					    	break;
					    case Dialog.BUTTON_POSITIVE:
							activity.finish();
							break;
					} 
				}
			};
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_Dim));
			builder.setTitle(activity.getResources().getString(R.string.keypad_exit))
			.setIcon(android.R.drawable.ic_delete)
			.setMessage(activity.getResources().getString(R.string.common_exit_confirm))
			.setPositiveButton(activity.getResources().getString(android.R.string.yes), onClickListener)
			.setNeutralButton(activity.getResources().getString(R.string.common_more_apps), onClickListener)
			.setNegativeButton(activity.getResources().getString(R.string.common_dialog_never), onClickListener);

			AlertDialog exitDialog = builder.create();
			if (exitDialog.getWindow() != null) {
				exitDialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
			}
			exitDialog.show();
		}
	}

    /**
     * Method is used to show toast with specified message
     */
    public static void showToast(final Context context, final String message) {
        // Posting to a handler on the main looper lets callers on any thread show a toast; the
        // toast appears once the main thread reaches the posted task.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                 Toast.makeText(context, message, Toast.LENGTH_SHORT).show(); 
            }
        });
    }

	/**
	 * Method is used to show toast with specified message
	 */
	public static void showAppToast(final String message) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Uses the application instance as the context, so it works when no activity is at
				// hand.
				Toast.makeText(LockApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Method is used to check whether a service of this application is running or not
	 *
	 * @return true if the service is running otherwise false
	 */
    public static boolean isServiceRunning(Context context,String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        
        if(manager != null){
	        // Integer.MAX_VALUE asks for as many entries as the system will return; serviceName
	        // must be the simple class name, because it is prefixed with the fixed package name
	        // and then matched exactly. A null ActivityManager gives false.
	        for (ActivityManager.RunningServiceInfo service : manager
	                .getRunningServices(Integer.MAX_VALUE)) {
	            if (("com.ixdarel.applock."+serviceName).equals(service.service
	                    .getClassName()))
	                return true;
	        }
        }
        return false;
    }

   /**
    * Method is used to apply the action bar theme
    *
    */
    @SuppressLint("RtlHardcoded")
	public static void applyThemeToActionBar(Activity activity,ActionBar actionBar,ViewGroup mainLayout){
		// app_theme is stored as a numeric string with default "5", and a non-numeric value makes
		// parseInt throw out of this method. The codes handled are 0 to 6 and 8; 7 and any other
		// value take the final light branch.
		int appTheme = Integer.parseInt(prefs.getString("app_theme", "5"));
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		
	    // Inflated without a parent, so the layoutParams above are what size it and align it right
	    // once it is set as the custom view.
	    ViewGroup view = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.menu_button_action_bar, null);
	    actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setCustomView(view, layoutParams);
		// The lock-all and unlock-all buttons live in this custom view, so their visibility is
		// refreshed right after it is attached.
		updateLockAllButtons((ViewGroup)actionBar.getCustomView());
	    // Calling toString on the current title drops earlier HTML spans, so repeated calls wrap
	    // plain text and never nest font tags; only the light branch at the end overrides this
	    // white colour.
	    actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + actionBar.getTitle().toString() + "</font>"));
	    
	    if(appTheme == 0)
	    {
			actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.basic_bar_back));
			// setBackground exists only from API 16, so older versions use the deprecated
			// setBackgroundDrawable; every branch below follows the same pattern.
			if(Build.VERSION.SDK_INT < 16)
				mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.back_black));
			else
				mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.back_black));
		}
	    else if(1 == appTheme)
	    {
	    	actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.black_blue_bar));
	    	if(Build.VERSION.SDK_INT < 16)
	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_black));
	    	else
	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_black));
	    }
	    else if(2 == appTheme)
	    {
	    	actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.wood));
	    	if(Build.VERSION.SDK_INT < 16)
	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_wood));
	    	else
	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_wood));
	    }
	    else if(3 == appTheme)
	    {
	    	actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.grey_blue_bar));
	    	if(Build.VERSION.SDK_INT < 16)
	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.grey_back));
	    	else
	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.grey_back));
	    }
	    else if(4 == appTheme)
	    {
	    	actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.grey_wood));
	    	if(Build.VERSION.SDK_INT < 16)
	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_grey));
	    	else
	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_grey));
	    }
	    else if(5 == appTheme)
	    {
	    	actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.red_blue_bar));
	    	if(Build.VERSION.SDK_INT < 16)
	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.red_back));
	    	else
	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.red_back));
	    }
	    else if(6 == appTheme)
	    {
	    	actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.green));
	    	if(Build.VERSION.SDK_INT < 16)
	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.green_back));
	    	else
	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.green_back));
	    }
	    else if(8 == appTheme)
	    {
	    	actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.blue_blue_bar));
	    	if(Build.VERSION.SDK_INT < 16)
	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.back_blue));
	    	else
	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.back_blue));
	    }
	    else
	    {
	    	actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.light_bar));
	    	if(Build.VERSION.SDK_INT < 16)
	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_background_texture));
	    	else
	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_background_texture));
	    	// Light backgrounds need dark text, so the title set to white above is wrapped again
	    	// in black.
	    	actionBar.setTitle(Html.fromHtml("<font color='#000000'>" + actionBar.getTitle().toString() + "</font>"));
	    } 
	}

    /**
     * Method is used to apply the action bar theme
     *
     */
    @SuppressLint("RtlHardcoded")
    public static void applyThemeToActionBarView(Activity activity,ActionBar actionBar,View mainLayout){
        // Uses the same theme mapping as applyThemeToActionBar, but for activities whose main
        // layout is any View; it inflates button_action_bar and does not update the lock-all
        // buttons. Any change to a theme code has to be made here, in applyThemeToActionBar and in
        // applyAppThemeBackground.
        int appTheme = Integer.parseInt(prefs.getString("app_theme", "5"));
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        ViewGroup view = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.button_action_bar, null);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setCustomView(view, layoutParams);

        actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + actionBar.getTitle().toString() + "</font>"));

        if(appTheme == 0)
        {
            actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.basic_bar_back));
            if(Build.VERSION.SDK_INT < 16)
                mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.back_black));
            else
                mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.back_black));
        }
        else if(1 == appTheme)
        {
            actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.black_blue_bar));
            if(Build.VERSION.SDK_INT < 16)
                mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_black));
            else
                mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_black));
        }
        else if(2 == appTheme)
        {
            actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.wood));
            if(Build.VERSION.SDK_INT < 16)
                mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_wood));
            else
                mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_wood));
        }
        else if(3 == appTheme)
        {
            actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.grey_blue_bar));
            if(Build.VERSION.SDK_INT < 16)
                mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.grey_back));
            else
                mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.grey_back));
        }
        else if(4 == appTheme)
        {
            actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.grey_wood));
            if(Build.VERSION.SDK_INT < 16)
                mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_grey));
            else
                mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_grey));
        }
        else if(5 == appTheme)
        {
            actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.red_blue_bar));
            if(Build.VERSION.SDK_INT < 16)
                mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.red_back));
            else
                mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.red_back));
        }
        else if(6 == appTheme)
        {
            actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.green));
            if(Build.VERSION.SDK_INT < 16)
                mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.green_back));
            else
                mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.green_back));
        }
        else if(8 == appTheme)
        {
            actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.blue_blue_bar));
            if(Build.VERSION.SDK_INT < 16)
                mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.back_blue));
            else
                mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.back_blue));
        }
        else
        {
            actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.light_bar));
            if(Build.VERSION.SDK_INT < 16)
                mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_background_texture));
            else
                mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_background_texture));
            actionBar.setTitle(Html.fromHtml("<font color='#000000'>" + actionBar.getTitle().toString() + "</font>"));
        }
    }
    
    @SuppressWarnings("deprecation")
	public static void applyLockTheme(Activity activity,View mainLayout){
		// lock_theme defaults to "10", the wallpaper branch. Code 7 has no branch of its own: it
		// turns the app name text black and then falls to the final else, so lockTheme 7 gives
		// black text on repeating_background_texture.
		int lockTheme = Integer.parseInt(prefs.getString("lock_theme", "10"));
		if(lockTheme == 7){
			MyTextView appName = (MyTextView) mainLayout.findViewById(R.id.app_name);
			if(appName != null)
				appName.setTextColor(Color.BLACK);
		}
		
		if(lockTheme == 0){
			if(Build.VERSION.SDK_INT < 16)
				mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.password_back_basic));
			else
				mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.password_back_basic));
		}
		else if(1 == lockTheme){
			if(Build.VERSION.SDK_INT < 16)
				mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_black));
			else
				mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_black));
		}
		else if(2 == lockTheme){
			if(Build.VERSION.SDK_INT < 16)
				mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_wood));
			else
				mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_wood));
		}
		else if(3 == lockTheme){
			if(Build.VERSION.SDK_INT < 16)
				mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.password_back_grey));
			else
				mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.password_back_grey));
		}
		else if(4 == lockTheme){
			if(Build.VERSION.SDK_INT < 16)
				mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_grey));
			else
				mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_grey));
		}
		else if(5 == lockTheme){
			if(Build.VERSION.SDK_INT < 16)
				mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.password_red_back));
			else
				mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.password_red_back));
		}
		else if(6 == lockTheme){
			if(Build.VERSION.SDK_INT < 16)
				mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.password_back_green));
			else
				mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.password_back_green));
		}
		else if(8 == lockTheme){
			if(Build.VERSION.SDK_INT < 16)
				mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.password_back_blue));
			else
				mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.password_back_blue));
		}
		else if(9 == lockTheme){
			// Code 9 reuses the main app theme's background, so the lock screen follows app_theme.
			applyAppThemeBackground(activity, mainLayout);
		}
		else if(10 == lockTheme){
			// The current system wallpaper drawable from WallpaperManager becomes the background.
			WallpaperManager wallpaperManager= WallpaperManager.getInstance(activity);
			if(Build.VERSION.SDK_INT < 16)
				mainLayout.setBackgroundDrawable(wallpaperManager.getDrawable());
			else
				mainLayout.setBackground(wallpaperManager.getDrawable());
		}
		else{
			if(Build.VERSION.SDK_INT < 16)
				mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_background_texture));
			else
				mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_background_texture));
		}
		
		// Child panels are themed after the root so they sit over it with a transparent or dimmed
		// background.
		if(activity != null)
			applyLockThemeToLayouts(activity);
		
	}
    
    public static void applyLockThemeToLayouts(Activity activity){    	
    	// findViewById returns null for ids absent from the current layout, so each panel is
    	// optional and is themed only when found.
    	final RelativeLayout part1 = (RelativeLayout) activity.findViewById(R.id.part1);    	
    	final RelativeLayout part2 = (RelativeLayout) activity.findViewById(R.id.part2);
    	
    	final ScrollView scrollView = (ScrollView) activity.findViewById(R.id.scroll_view);
    	final RelativeLayout gridLayout = (RelativeLayout) activity.findViewById(R.id.grid_layout);
    	final LinearLayout bottomLayout = (LinearLayout) activity.findViewById(R.id.bottom_layout);
    	
    	// part2 is only themed together with part1
    	if(part1 != null){
    		applyTransparentBackground(activity,part1);
    	
    		if(part2 != null)
    			applyTransparentBackground(activity,part2);
    	}
    	
    	if(scrollView != null)
    		applyTransparentBackground(activity,scrollView);
    	
    	if(gridLayout != null)
    		applyTransparentBackground(activity,gridLayout);
    	
    	if(bottomLayout != null)
    		applyTransparentBackground(activity,bottomLayout);    	
    }
    
    @SuppressWarnings("deprecation")
	private static void applyTransparentBackground(Activity activity,View mainLayout) {
		// Rereads lock_theme on each call. Codes 10 and 7 sit over a wallpaper or the light
		// texture, so the panels get the dim_transparent_back drawable; every other code gets a
		// fully transparent background so the root shows through.
		int lockTheme = Integer.parseInt(prefs.getString("lock_theme", "10"));
		
		if(10 == lockTheme || 7 == lockTheme){
			if(Build.VERSION.SDK_INT < 16)
				mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dim_transparent_back));
			else
				mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.dim_transparent_back));	
			
		}
		else{
			if(Build.VERSION.SDK_INT < 16)
				mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(android.R.color.transparent));
			else
				mainLayout.setBackground(activity.getResources().getDrawable(android.R.color.transparent));	
		}
	}

    @SuppressWarnings("deprecation")
	private static void applyAppThemeBackground(Activity activity, View mainLayout) {
    	
    	// Mirrors the layout half of applyThemeToActionBar, with the same codes, drawables and
    	// light default for 7 and unknown values, but leaves the action bar alone.
    	int appTheme = Integer.parseInt(prefs.getString("app_theme", "5"));
    	if(appTheme == 0)
 	    {
 			
 			if(Build.VERSION.SDK_INT < 16)
 				mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.back_black));
 			else
 				mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.back_black));
 		}
 	    else if(1 == appTheme)
 	    {
 	    	
 	    	if(Build.VERSION.SDK_INT < 16)
 	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_black));
 	    	else
 	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_black));
 	    }
 	    else if(2 == appTheme)
 	    {
 	    	
 	    	if(Build.VERSION.SDK_INT < 16)
 	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_wood));
 	    	else
 	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_wood));
 	    }
 	    else if(3 == appTheme)
 	    {
 	    	
 	    	if(Build.VERSION.SDK_INT < 16)
 	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.grey_back));
 	    	else
 	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.grey_back));
 	    }
 	    else if(4 == appTheme)
 	    {
 	    	
 	    	if(Build.VERSION.SDK_INT < 16)
 	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_grey));
 	    	else
 	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_grey));
 	    }
 	    else if(5 == appTheme)
 	    {
 	    	
 	    	if(Build.VERSION.SDK_INT < 16)
 	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.red_back));
 	    	else
 	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.red_back));
 	    }
 	    else if(6 == appTheme)
 	    {
 	    	
 	    	if(Build.VERSION.SDK_INT < 16)
 	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.green_back));
 	    	else
 	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.green_back));
 	    }
 	    else if(8 == appTheme)
 	    {
 	    	
 	    	if(Build.VERSION.SDK_INT < 16)
 	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.back_blue));
 	    	else
 	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.back_blue));
 	    }
 	    else
 	    { 	
 	    	if(Build.VERSION.SDK_INT < 16)
 	    		mainLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.repeating_background_texture));
 	    	else
 	    		mainLayout.setBackground(activity.getResources().getDrawable(R.drawable.repeating_background_texture));
 	    } 
	}

    public static void showActionBarThemePicker(final Activity activity,final ActionBar actionBar,final ViewGroup mainLayout)
    {
    	// The stored theme code is used as the preselected index into R.array.app_theme, so the
    	// array's order must match the numeric codes; picking position 8 stores "8" and gives the
    	// blue bar, while position 7 falls to the light default.
    	int btnId = PrefsHelper.getAppTheme(LockApplication.getInstance());
    	Resources res= activity.getResources();
    	String [] listContent = res.getStringArray(R.array.app_theme);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_Dim));
    	builder.setTitle(activity.getResources().getString(R.string.change_skin));
		
		builder.setSingleChoiceItems(listContent, btnId, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, final int which) {
		    	// Saved through PrefsHelper before the theme is reapplied, because the apply
		    	// methods reread the preference rather than taking the choice as an argument.
		    	PrefsHelper.setAppTheme(LockApplication.getInstance(), String.valueOf(which));
		    	
				dialog.dismiss();
				// MainActivity gets the variant with the lock-all menu buttons, and every other
				// activity gets the plain button bar.
				if(activity instanceof MainActivity)
    				applyThemeToActionBar(activity, actionBar, mainLayout);
    			else
    				applyThemeToActionBarView(activity, actionBar, mainLayout);
				
				if(activity instanceof MenuActivity)
					((MenuActivity)activity).refreshTheme();
				// Notified last, after the current activity has been restyled.
				ChangeNotifier.getInstance().notifyChange(0);
		    }
		});
    	Dialog dialog = builder.create();
    	if (dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
		}
		dialog.show();
    }
    
    public static void showLockThemePicker(final Activity activity,final View mainLayout)
    {
    	// As in the app-theme picker, the stored code doubles as the list index, so
    	// R.array.lock_theme must be ordered by code.
    	int btnId = PrefsHelper.getLockTheme(activity);
    	Resources res= activity.getResources();
    	String [] listContent = res.getStringArray(R.array.lock_theme);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_Dim));
    	builder.setTitle(activity.getResources().getString(R.string.change_skin));
		
		builder.setSingleChoiceItems(listContent, btnId, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, final int which) {
		    	PrefsHelper.setLockTheme(LockApplication.getInstance(), String.valueOf(which));
		    	// With no layout to restyle, the choice is only saved; a PinActivity is asked to
		    	// refreshViews instead of going through applyLockTheme.
		    	if(mainLayout != null){
		    		if(activity instanceof PinActivity){
		    			((PinActivity)activity).refreshViews();
		    		}
		    		else
		    			applyLockTheme(activity,mainLayout);
		    	}
				dialog.dismiss();
				ChangeNotifier.getInstance().notifyChange(0);
		    }
		});
    	Dialog dialog = builder.create();
    	if (dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
		}
		dialog.show();
    }
    
    public void animateButton(final Context context,final View button_animation){
		// Loads the animation resource on each call and starts it on the given view at once.
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.btn_animation);
		button_animation.startAnimation(animation);
	}
	
	public void animateEmptyView(final Context context,final View empty_view){
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.empty_view_animation);
		empty_view.startAnimation(animation);
	}

    @SuppressLint("SetTextI18n")
    public String appendDigit(final int digit, final MyEditText editText, final String pwdVal){
    	String currVal = pwdVal;
    	// Caps the entry at 10 digits: at length 10 the value is returned unchanged and the field
    	// is left as it is.
    	int length = currVal.length();

    	if(length < 10){
    		currVal = currVal + digit;
    		length = currVal.length();
    		if(length > 1){
    			String starsLen = stars(length - 1);
    			// The field first shows stars plus the new digit, but it is overwritten below in
    			// the same call, so it ends up all stars; for example "12" with digit 3 returns
    			// "123" and leaves "***".
    			editText.setText(starsLen + digit);
    		}else{
    			editText.setText(""+digit);
    		}
    		int len = currVal.length();
    		String starsVal = stars(len);
    		editText.setText(starsVal);
    		
    	}
    	return currVal;
    }

    /**
     * Method is used to append digit to current password presented in edit text
     * and to unlock the target app once it matches the user password
     *
     * @return value of password after append
     */
    @SuppressLint("SetTextI18n")
    public String appendDigitWithCheck(final PinActivity mainActivity, final int digit,
                                       final MyEditText editText, final String pwdVal, final String userPassword){

        String currVal = pwdVal;

        // Same 10-digit cap as appendDigit: a full entry returns pwdVal unchanged and is not
        // checked again.
        final int length = currVal.length();

        if(length < 10){
            currVal = currVal + digit;
            final int len = currVal.length();
            if(len > 1){
                // The newest digit stays visible as stars(len - 1) plus the digit, so "12" then 3
                // shows "**3" until the delayed task below rewrites it to "***" after 100 ms. new
                // Handler() binds to the calling thread's looper, so this must run on a thread
                // that has one, normally the main thread.
                final String starsLen = stars(len - 1);
                editText.setText(starsLen + digit);
            }else{
                editText.setText(""+digit);
            }

            // briefly show the last digit before masking it
            new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        final String starsVal = stars(len);
                        editText.setText(starsVal);
                    }
                }, 100);

            // Checked on every digit, so the target unlocks as soon as the digits typed so far
            // equal userPassword; the new value is still returned afterwards.
            if(currVal.equalsIgnoreCase(userPassword)) {
                mainActivity.unlockTargetApp();
            }
        }

    	
    	return currVal;
    }
    
    /**
     * Builds a string of len asterisks by repeated concatenation; zero or a negative len gives an
     * empty string.
     */
    public String stars(final int len){
    	  String result = "";
    	  for(int i=1;i<=len;i++) result = result + "*";
    	  return result;
    }

    public static void updateLockAllButtons(final ViewGroup actionView) {
        try {
            // Both ids are expected in the custom action-bar view; if either is missing,
            // setVisibility throws, and the exception is printed before the method returns.
            final View lockBtn = actionView.findViewById(R.id.lockAll);
            final View unlockBtn = actionView.findViewById(R.id.unlockAll);

            // isNotAllLocked defaults to true, so without a stored value the lock-all button is
            // shown and unlock-all is hidden; otherwise exactly the reverse.
            if (prefs.getBoolean("isNotAllLocked", true)) { // If no lock
                lockBtn.setVisibility(View.VISIBLE);
                unlockBtn.setVisibility(View.GONE);

            } else {
                lockBtn.setVisibility(View.GONE);
                unlockBtn.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check the usage access permission for the application
     * and if it's not granted then display a dialog to ask for it
     */
    public void checkUsageAccess(final Activity activity) {
        // Let's check and make sure that the usage stats permission have been given
        // to this app.
        try {
            // Usage stats exist only from API 21, so older versions skip the check; an empty
            // result from UsageStatsQuery is taken to mean access is not granted, and the dialog
            // is shown.
            if (Build.VERSION.SDK_INT >= 21 && UsageStatsQuery.queryUsageStats(activity).isEmpty()) {
                showUsageAccessDialog(activity);
            }
        } catch (final Exception e) {
            // If the query fails, the user gets a toast of the exception message instead of the
            // dialog.
            showToast(activity, e.getMessage());
        }
    }

    /**
     * Display a warning information dialog
     */
    public void showUsageAccessDialog(final Activity activity) {

        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface pDialog, final int pWhich) {
                switch (pWhich) {
                case Dialog.BUTTON_POSITIVE:
                    pDialog.cancel();
                    // The dialog is cancelled before LockNavigator opens the usage-access settings
                    // screen.
                    LockNavigator.openUsageAccessSettings(activity);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    pDialog.cancel();
                    break;
                }
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_Dim));
        // The hint string receives four format arguments in order: the OK label, the app name, the
        // permit-usage-access label and the app name again.
        builder.setTitle(activity.getResources().getString(R.string.apps_locker_app_name))
            .setIcon(android.R.drawable.ic_dialog_info)
            .setMessage(String.format(activity.getResources()
                .getString(R.string.accessibility_hint),
                activity.getResources().getString(R.string.common_dialog_ok),
                activity.getResources().getString(R.string.apps_locker_app_name),
                activity.getResources().getString(R.string.permit_usage_access), activity.getResources().getString(
                    R.string.apps_locker_app_name)))
            .setPositiveButton(activity.getResources().getString(R.string.common_dialog_ok),
                onClickListener);

        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        }
        dialog.show();
    }

    /**
     * check the accessibility service status
     *
     * @return true if the accessibility service of this app is enabled
     */
    public static boolean isAccessibilityEnabled(final Context context) {
        // Entries are matched in the form "package/canonical class name", e.g.
        // "<package>/com.ixdarel.applock.ForegroundAccessibilityService".
        final String serviceName = context.getPackageName() + "/" + ForegroundAccessibilityService.class.getCanonicalName();
        // Starts at 0, so a missing or unreadable ACCESSIBILITY_ENABLED setting is treated as off.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (final SettingNotFoundException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        final TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        // The list of enabled services is checked only when the global switch reads 1.
        if (accessibilityEnabled == 1) {
            final String settingValue = Settings.Secure.getString(context.getApplicationContext()
                .getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                colonSplitter.setString(settingValue);
                // ENABLED_ACCESSIBILITY_SERVICES is colon-separated; each entry is compared
                // case-insensitively with serviceName, and the first match returns true.
                while (colonSplitter.hasNext()) {
                    final String accessibilityService = colonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase(serviceName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
