/*
 * Thin static wrappers that resolve a color, string or dimension resource id through the given
 * Context.
 */
package com.andrognito.patternlockview.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ResourceUtils {

    public static int getColor(Context context, int color) {
        return ContextCompat.getColor(context, color);
    }

    public static String getString(Context context, int id) {
        return context.getString(id);
    }

    /**
     * The value is already scaled to pixels by the display metrics and may be fractional.
     */
    public static float getDimensionInPx(Context context, int dimen) {
        return context.getResources().getDimension(dimen);
    }
}
