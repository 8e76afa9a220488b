/*
 * Checks the rating prompt as a user meets it across repeated MainActivity starts, using
 * Robolectric's record of the latest dialog. A start that shows no new dialog leaves the earlier
 * dialog as latest, so assertSame means no prompt appeared. The tests expect a prompt on the fifth
 * start, or at once when the first start is three days old. They also check how each button
 * affects later starts.
 */
package com.solmevik.mirror;

import static com.solmevik.mirror.MainActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RateThisAppTest {

    private MainActivity main;

    /**
     * Each new MainActivity counts as one start; the returned dialog is the latest one shown in
     * this test, or null if none was shown.
     */
    private AlertDialog startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog promptOnFifthStart() {
        // Starts one through four must show nothing, so the dialog returned by the fifth start is
        // the first prompt.
        for (int i = 1; i < 5; i++) {
            assertNull(startMain());
        }
        AlertDialog prompt = startMain();
        assertTrue(prompt.isShowing());
        return prompt;
    }

    @Test
    public void promptsOnTheFifthStart() {
        assertEquals("Later", promptOnFifthStart().getButton(DialogInterface.BUTTON_NEUTRAL)
                .getText());
    }

    @Test
    public void promptsOnceTheFirstStartIsThreeDaysOld() {
        // Seeds a first start three days ago with commit, so it is stored before the activity
        // reads it; the very first start then prompts even though the count is only 1.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(RateThisApp.PREFS, Context.MODE_PRIVATE).edit()
                .putLong(RateThisApp.KEY_FIRST_START,
                        System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L)
                .commit();
        assertTrue(startMain().isShowing());
    }

    @Test
    public void rateNowOpensTheStorePageAndStopsThePrompt() {
        AlertDialog prompt = promptOnFifthStart();
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.solmevik.mirror",
                store.getDataString());
        // The same dialog coming back as latest shows that the start after Rate now raised no
        // prompt.
        assertSame(prompt, startMain());
    }

    @Test
    public void noThanksStopsThePrompt() {
        AlertDialog prompt = promptOnFifthStart();
        press(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertSame(prompt, startMain());
    }

    @Test
    public void laterStartsTheCountOver() {
        AlertDialog prompt = promptOnFifthStart();
        press(prompt, DialogInterface.BUTTON_NEUTRAL);
        // After Later, four more starts raise no new dialog, and the fifth raises a new one.
        for (int i = 1; i < 5; i++) {
            assertSame(prompt, startMain());
        }
        assertNotSame(prompt, startMain());
    }
}
