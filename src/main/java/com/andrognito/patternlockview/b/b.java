package com.andrognito.patternlockview.b;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class b {

    public static int a(Context context, int color) {
        return ContextCompat.getColor(context, color);
    }

    public static String b(Context context, int id) {
        return context.getString(id);
    }

    public static float c(Context context, int dimen) {
        return context.getResources().getDimension(dimen);
    }
}
