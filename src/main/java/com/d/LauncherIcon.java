/*
 * Turns drawables into bitmaps and supplies the app's launcher icon as the default bitmap.
 */
package com.d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ixdarel.applock.LockApplication;
import com.ixdarel.applock.R;

/**
 * The default launcher bitmap.
 */
public final class LauncherIcon {

    public static Bitmap getDefaultIcon() {
        // Decodes the resource again on every call; nothing is cached.
        return BitmapFactory.decodeResource(
                LockApplication.getInstance().getResources(),
                R.drawable.ic_launcher);
    }

    /** A BitmapDrawable's own bitmap, else the drawable drawn at its intrinsic size. */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        // Any other drawable is drawn onto a new ARGB_8888 bitmap of its intrinsic size.
        // createBitmap throws IllegalArgumentException when that width or height is zero or
        // negative; a ColorDrawable, for example, reports -1.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
