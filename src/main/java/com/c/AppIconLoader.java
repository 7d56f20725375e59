/*
 * Serves Picasso image requests for "app-icon" URIs by asking the PackageManager for the named
 * package's application icon and converting it to a bitmap. buildUri makes the URI that
 * canHandleRequest later matches by scheme, and load reads the package name back out of that URI.
 */
package com.c;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.d.LauncherIcon;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

/**
 * Loads a package icon using an app-icon uri.
 */
public class AppIconLoader extends RequestHandler {

    private PackageManager packageManager;

    public AppIconLoader(Context context) {

        packageManager = context.getPackageManager();

    }

    public static Uri buildUri(String name) {

        return Uri.fromParts("app-icon", name, null);

    }

    @Override
    public boolean canHandleRequest(Request request) {

        return "app-icon".equals(request.uri.getScheme());

    }

    @Override
    public RequestHandler.Result load(Request request, int networkPolicy) {

        // For a URI built by buildUri("com.example.app"), the scheme-specific part is
        // "com.example.app".
        String name = request.uri.getSchemeSpecificPart();

        try {

            Drawable d = packageManager.getApplicationIcon(name);

            Bitmap bitmap = LauncherIcon.toBitmap(d);

            return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);

        } catch (PackageManager.NameNotFoundException e) {

            // An unknown package gives null instead of a Result; no fallback icon is made here.
            return null;

        }


    }
}
