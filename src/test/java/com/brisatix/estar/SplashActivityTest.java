/*
 * Checks, under Robolectric, that a freshly set-up SplashActivity launches ScanActivity once the
 * main looper has run for 600 ms.
 */
package com.brisatix.estar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brisatix.estar.activities.ScanActivity;
import com.brisatix.estar.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void startsScanActivityWhenTheSpinEnds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the main looper's clock forward 600 ms, which runs any work the splash posted with
        // a delay up to that time; only then is a started activity recorded on its shadow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
    }
}
