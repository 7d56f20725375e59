package com.d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixdarel.applock.LockApplication;
import com.ixdarel.applock.R;

/**
 * The default launcher bitmap.
 */
public final class LauncherIcon {

    public static Bitmap getDefaultIcon() {
        return BitmapFactory.decodeResource(
                LockApplication.getInstance().getResources(),
                R.drawable.ic_launcher);
    }
}
