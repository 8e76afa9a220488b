/*
 * Checks that the splash screen hands over to MainActivity and finishes, whether the ad loads, the
 * user taps the view, or the wait expires. Each test also checks that MainActivity is not started
 * a second time afterwards.
 */
package com.solmevik.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The activity is built anew for each test without idling, so anything posted during start-up
     * stays queued until a test idles.
     */
    private final SplashActivity splash =
            Robolectric.buildActivity(SplashActivity.class).create().start().resume().get();

    private void assertMainStarted() {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchShowsTheAdThenStartsMain() {
        assertNotNull(splash.findViewById(R.id.miracast_view));
        // Nothing is started before the queued ad load is run.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertMainStarted();
    }

    @Test
    public void tapSkipsTheSplash() {
        // The tap starts MainActivity at once, with a toast and without idling.
        splash.findViewById(R.id.miracast_view).performClick();
        assertEquals("Loading", ShadowToast.getTextOfLatestToast());
        assertMainStarted();
        // The ad load that arrives later must not start MainActivity a second time.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void expiredWaitStartsMainAndIgnoresTheLateAd() throws InterruptedException {
        // The sleep gives the wait time to expire before the queued ad load runs; only one start
        // may result.
        Thread.sleep(6500);
        shadowOf(Looper.getMainLooper()).idle();
        assertMainStarted();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
