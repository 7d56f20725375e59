/*
 * Handles a package broadcast. Only when the newAppLock preference is set, it opens MessageDialog
 * in a new task, passing the broadcast's action and the package name taken from the intent data.
 */
package com.ixdarel.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageChangeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The instance is thrown away; it is created before the static ProtectionManager.prefs is
		// read on the next line.
		new ProtectionManager(context);
		boolean autoLock = ProtectionManager.prefs.getBoolean("newAppLock", false);
		
		if (autoLock) {
			String action = intent.getAction();
			// strip the "package:" prefix
			String packageName = intent.getDataString().substring(8);
			
			Intent i = new Intent(context, MessageDialog.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction(action);
			i.putExtra("packageName", packageName);
			context.startActivity(i);
		}
	}

}
