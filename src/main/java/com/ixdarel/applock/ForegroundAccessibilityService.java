/*
 * Records which package owns the latest window-state change and passes each non-null package name
 * to SuperProtection with command code 3. currentPackage is written without locking and is set to
 * null when an event has no package name. lastPackage is guarded by LOCK and keeps the last
 * non-null value, which ForegroundAppMonitor reads from its polling thread.
 */
package com.ixdarel.applock;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import com.d.Logger;

public class ForegroundAccessibilityService extends AccessibilityService {
    private static final Object LOCK = new Object();
    public static String currentPackage = null;
    private static String lastPackage = null;

    public static String getLastPackage() {
        synchronized (LOCK) {
            return lastPackage;
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only window state changes are requested, matching the filter in onAccessibilityEvent.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // The flag is set only on Jelly Bean and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }
        setServiceInfo(info);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return;
        }
        CharSequence packageNameText = event.getPackageName();
        if (packageNameText != null) {
            currentPackage = packageNameText.toString();
            SuperProtection.sendCommandForPackage(this, 3, packageNameText.toString());
            synchronized (LOCK) {
                lastPackage = currentPackage;
            }
        } else {
            currentPackage = null;
        }
        Logger.logDebug("Top package: " + currentPackage);
    }

    public void onInterrupt() {
    }
}
