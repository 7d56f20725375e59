/*
 * Runs as a JUnit test only so that Robolectric supplies the Android runtime, with native graphics
 * so that drawing yields real pixels. The lock screen is built from the exact intent MainActivity
 * started, whichever class that names. The main looper is then idled so that posted work settles
 * before the windows are walked in the order the window manager holds them.
 */
package com.ixdarel.applock;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches MainActivity through the manifest and LockApplication,
 * opens the lock screen it asks for, prints the texts of every window shown and writes each
 * window as a PNG to target/screens. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreens {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent lockScreen = shadowOf(main).getNextStartedActivity();
        // The class is resolved from the started intent's component, so whatever lock screen
        // MainActivity chose is the one set up.
        Robolectric.buildActivity(Class.forName(lockScreen.getComponent().getClassName()).asSubclass(android.app.Activity.class), lockScreen).setup();
        shadowOf(Looper.getMainLooper()).idle();

        File dir = new File("target/screens");
        dir.mkdirs();
        int n = 0;
        // Every root view added to the window manager, so dialogs and other extra windows are
        // printed and saved too.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            // A two-digit counter then the context's class, for example 01-MainActivity for the
            // first window.
            String name = String.format("%02d-%s", ++n, window.getContext().getClass().getSimpleName());
            System.out.println("=== window " + name + " (" + window.getWidth() + "x" + window.getHeight() + ")");
            printTexts(window);
            // Each size is raised to at least 1 because Bitmap.createBitmap throws for a zero
            // width or height, as a window that was never laid out has.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * Skips whole INVISIBLE or GONE subtrees. A TextView prints its text, or its hint in
     * parentheses when the text is empty, and nothing when both are empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
