package com.c;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.e.a.t;
import com.e.a.w;
import com.e.a.y;

/**
 * Loads a package icon using an app-icon uri.
 */
public class AppIconLoader extends y {

    private PackageManager packageManager;

    public AppIconLoader(Context context) {

        packageManager = context.getPackageManager();

    }

    public static Uri buildUri(String name) {

        return Uri.fromParts("app-icon", name, null);

    }

    @Override
    public boolean a(w request) {

        return "app-icon".equals(request.d.getScheme());

    }

    @Override
    public y.a_2 a(w request, int networkPolicy) {

        String name = request.d.getSchemeSpecificPart();

        try {

            Drawable d = packageManager.getApplicationIcon(name);

            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

            return new y.a_2(bitmap, t.d.DISK);

        } catch (PackageManager.NameNotFoundException e) {

            return null;

        }


    }
}
