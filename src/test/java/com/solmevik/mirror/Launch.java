/*
 * Walks the app's start-up chain under Robolectric. It builds the manifest's launcher activity,
 * runs its queued main-looper tasks, and then builds whichever activity it started next, using the
 * intent that started it. This repeats until an activity starts nothing. The last activity's view
 * tree is then printed depth first.
 */
package com.solmevik.mirror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of starting the app: opens the manifest's launcher activity, follows the
 * activities it starts, and prints the texts that the last one shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            // The class comes from the intent's component, and setup drives the activity through
            // its lifecycle up to resumed and visible.
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
            // Idling runs posted tasks, such as an interstitial's load callback, which may be what
            // starts the next activity.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + activity.getClass().getSimpleName());
            // A null result ends the loop; otherwise the next activity is built from this intent,
            // extras included.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Only TextViews that are shown, with every ancestor visible, are printed, in child order.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
