/*
 * Drives MainActivity under Robolectric as the splash screen opens it. It checks each button, menu
 * item and dialog by the intents started and the toasts and dialogs left behind. Ad-driven steps
 * advance by idling the main looper, which delivers interstitial load and close callbacks; timed
 * waits are exercised by sleeping the test thread before idling. Helpers tap buttons, press dialog
 * buttons, answer permission requests and check that MainActivity restarted itself.
 */
package com.solmevik.mirror;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String NO_NETWORK =
            "Network not available. Please check your network settings and try again.";
    /**
     * The order matters: answer compares the requested names as an array, and the results array is
     * matched to it by index.
     */
    private static final String[] STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};

    private MainActivity main;

    @Before
    public void openFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // MainActivity is built from the intent the splash started, so it receives the same extras
        // as on a real launch.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Taps a button, lets its interstitial load and close, and returns what was started. */
    private Intent tap(int id) {
        // The click alone may only queue the interstitial load; idling lets it load and close
        // before the started intent is read, which is null if nothing was started.
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Presses a dialog button and lets the dialog hand the press on. */
    static void press(AlertDialog dialog, int which) {
        // The button's listener runs from a queued main-looper task, so without the idle the press
        // would not yet have taken effect.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the storage request that the share button started, as the user would. */
    private void answer(Intent request, int read, int write) {
        assertArrayEquals(STORAGE,
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Feeds back a permission result as the system would, with read and write answering
        // STORAGE in order.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {read, write}));
    }

    /**
     * A restart means MainActivity started itself with the clear-task flag and is finishing.
     */
    private void assertRestarted(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
    }

    /**
     * A null active network is read by isNetAvailable as offline.
     */
    private void noNetwork() {
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDeviceInfo() {
        // Each expected text includes the exact label spacing the screen uses, followed by the raw
        // Build value.
        assertEquals("Model    :" + Build.MODEL, text(R.id.modelName));
        assertEquals("Product    :" + Build.PRODUCT, text(R.id.productName));
        assertEquals("Version :" + Build.VERSION.RELEASE, text(R.id.osVersionName));
        assertEquals("API        :" + Build.VERSION.SDK_INT, text(R.id.versionSDKVersion));
        assertEquals("Brand    :" + Build.BRAND, text(R.id.widiconnection));
    }

    @Test
    public void startWifiSwitchesWifiOnAndOpensDisplaySettings() {
        WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off first, so the following assertion proves that the tap turned it
        // on.
        wifi.setWifiEnabled(false);
        Intent started = tap(R.id.startwifi_btn);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(MainActivity.ACTION_WIFI_DISPLAY_SETTINGS, started.getAction());
    }

    @Test
    public void startWifiFallsBackToCastSettingsThenToAToast() {
        // With activity checking on, an intent that no component resolves fails to start. The
        // Wi-Fi display action resolves to nothing here, so the first tap ends in the toast.
        shadowOf(main.getApplication()).checkActivities(true);
        assertNull(tap(R.id.startwifi_btn));
        assertEquals("No compatible device were found on your network.",
                ShadowToast.getTextOfLatestToast());

        Intent cast = new Intent(Settings.ACTION_CAST_SETTINGS);
        PackageManager pm = main.getPackageManager();
        // MainActivity's own resolve info is borrowed only to give the cast-settings intent a
        // target, so the second tap can start it.
        shadowOf(pm).addResolveInfoForIntent(cast,
                pm.resolveActivity(new Intent(main, MainActivity.class), 0));
        assertEquals(Settings.ACTION_CAST_SETTINGS, tap(R.id.startwifi_btn).getAction());
    }

    @Test
    public void moreAppsOpensTheDeveloperPageOnlyOnce() {
        Intent store = tap(R.id.moreapp_btn);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper",
                store.getDataString());

        // After the page has opened once, the next ad-driven action restarts MainActivity rather
        // than opening the page again.
        shadowOf(main).clickMenuItem(R.id.action_help);
        shadowOf(Looper.getMainLooper()).idle();
        assertRestarted(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Expects a chooser that wraps a send intent whose text is the store link built from the
     * package name, as shareTheApp builds it.
     */
    private void assertSharedTheStoreLink(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.solmevik.mirror",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareAsksForStorageThenSharesWhenGranted() {
        // Without storage held, the tap's started intent is the permission request itself, which
        // answer then grants.
        answer(tap(R.id.shareapp_btn),
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals("Permission Granted, Now you can access storage.",
                ShadowToast.getTextOfLatestToast());
        assertSharedTheStoreLink(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void shareWithStorageHeldSharesAtOnceOrToastsWithoutNetwork() {
        // Granting both permissions up front skips the request, so the share chooser is started
        // directly by the tap.
        shadowOf(main.getApplication()).grantPermissions(STORAGE);
        assertSharedTheStoreLink(tap(R.id.shareapp_btn));

        // With the network gone, the same tap starts nothing and only toasts.
        noNetwork();
        assertNull(tap(R.id.shareapp_btn));
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareDeniedToastsAndTheExplanationAsksAgain() {
        // Making the rationale show for the read permission lets the denial lead to an explanation
        // dialog.
        shadowOf(main.getPackageManager())
                .setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        // Denying only read while granting write is enough for the denied path.
        answer(tap(R.id.shareapp_btn),
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals("Permission Denied, You cannot access storage.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The explanation's positive button issues a new permission request, which is answered as
        // granted.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        answer(shadowOf(main).getNextStartedActivity(),
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertSharedTheStoreLink(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rateUsShowsTheRateDialogOrToastsWithoutNetwork() {
        // No dialog exists yet, so the one found after the tap must come from the tap and not from
        // a start-up prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(R.id.rateusBtn);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals("Rate now", rate.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        noNetwork();
        tap(R.id.rateusBtn);
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpShowsInstructionsAndItsOkRunsAnotherAd() {
        shadowOf(main).clickMenuItem(R.id.action_help);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(help).getMessage().toString()
                .startsWith("Help Miracast Instructions:"));
        // Showing help also runs an ad, so idling alone already restarts MainActivity; pressing OK
        // then restarts it again.
        shadowOf(Looper.getMainLooper()).idle();
        assertRestarted(shadowOf(main).getNextStartedActivity());

        press(help, DialogInterface.BUTTON_POSITIVE);
        assertRestarted(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aSecondTapBeforeTheAdLoadsLeavesNoStaleWait() throws InterruptedException {
        // The first click is not idled, so two loads and two waits are pending; the test checks
        // that the earlier wait does not fire later.
        main.findViewById(R.id.rateusBtn).performClick();
        tap(R.id.rateusBtn);
        // The sleep gives any timed wait started by the taps time to run out; the following idle
        // must then start nothing.
        Thread.sleep(6500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void backAsksToCloseNoRunsAnAdWithoutRestartYesFinishes() {
        main.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you want to close this application?",
                shadowOf(prompt).getMessage().toString());
        press(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        // A second back press opens a fresh prompt, and Yes finishes the activity.
        main.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void afterBackAnExpiredWaitLeavesTheButtonsWorking() throws InterruptedException {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Hands on only the No press, so the wait runs out before the ad loads.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The sleep lets the wait expire while the ad load is still queued; the following idle
        // delivers the late load, after which the Wi-Fi button must still start the settings
        // screen.
        Thread.sleep(15500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.ACTION_WIFI_DISPLAY_SETTINGS,
                tap(R.id.startwifi_btn).getAction());
    }

    @Test
    public void failedLoadRestartsOnceOrExpiredWaitRestarts() throws InterruptedException {
        main.findViewById(R.id.rateusBtn).performClick();
        // A failed load reported right after a click is expected to restart MainActivity at once,
        // and the expired wait that follows must start nothing more.
        main.new InterstitialListener().onAdFailedToLoad(3);
        assertRestarted(shadowOf(main).getNextStartedActivity());
        Thread.sleep(6500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Running the wait task directly, with no ad pending, is expected to restart MainActivity
        // as well.
        main.new WaitTimerTask().run();
        assertRestarted(shadowOf(main).getNextStartedActivity());
    }
}
