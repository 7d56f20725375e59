/*
 * Checks that creating MainActivity with no saved PIN or pattern starts PinActivity, and that
 * PinActivity opens on the first step of PIN setup.
 */
package com.ixdarel.applock;

import android.content.Intent;

import com.milara.StepOneFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartOpensPinSetupBehindWhichTheMainScreenWaits() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        // Consumes the first activity that MainActivity started.
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), lock.getComponent().getClassName());
        // The started intent is built into a real activity, so its first fragment can be
        // inspected.
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, lock).setup().get();
        assertTrue(pin.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof StepOneFragment);
    }
}
