package com.ixdarel.model;

import android.graphics.drawable.Drawable;

/**
 * One row of the app lists. Type 0 carries its own icon; type 1 is a launcher app whose icon is
 * loaded by package name. The summary and activity name that the loader passes are not kept:
 * no row shows them.
 */
public class AppInfo {

    private Drawable icon;
    private String appName;
    private String packageName;
    private int type;
    private boolean locked;

    public AppInfo(Drawable icon, String appName, String summary, String packageName, int type, boolean locked) {
        this.icon = icon;
        this.appName = appName;
        this.packageName = packageName;
        this.type = type;
        this.locked = locked;
    }

    public AppInfo(String appName, String summary, String packageName, String activityName, int type, boolean locked) {
        this((Drawable) null, appName, summary, packageName, type, locked);
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getType() {
        return type;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
