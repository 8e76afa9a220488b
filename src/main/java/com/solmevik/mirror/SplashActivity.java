/*
 * Shows a splash screen while an interstitial loads, then moves to MainActivity by whichever comes
 * first: the ad closing, the ad failing, a 6-second Timer or a tap on the splash view. The timer
 * and the tap set interstitialCanceled so that a late load is not shown. onAdLoaded cancels the
 * timer so it cannot leave the splash while the ad is up. Every exit path starts MainActivity and
 * finishes this activity.
 */
package com.solmevik.mirror;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity implements
		View.OnClickListener {

    private InterstitialAd interstitial;
    private Timer waitTimer;
    /**
     * Set once the 6 s timer fires or a tap skips the wait, so an ad loading later is not shown
     * automatically.
     */
    private volatile boolean interstitialCanceled = false;
    TextView miracast_view;

    @Override
    protected void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        setContentView(R.layout.splashscreen);
        miracast_view = findViewById(R.id.miracast_view);
        miracast_view.setOnClickListener(this);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.full_splash));
        interstitial.setAdListener(new InterstitialListener());
        interstitial.loadAd(new AdRequest.Builder().build());

        waitTimer = new Timer();
        // 6000 ms is the longest the splash waits for the ad before moving on.
        waitTimer.schedule(new WaitTimerTask(), 6000);

    }

    class InterstitialListener extends AdListener {

        @Override
        public void onAdLoaded() {
            // A load that arrives after the timer or a tap is ignored.
            if (interstitialCanceled == false) {
                waitTimer.cancel();
                interstitial.show();
            }
        }

        @Override
        public void onAdClosed() {
            // Closing a shown ad is the normal way onward.
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // After the timer or a tap the activity is already moving on, so a late failure does
            // nothing.
            if (interstitialCanceled == false) {
                waitTimer.cancel();
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    class WaitTimerTask extends TimerTask {
        @Override
        public void run() {
            interstitialCanceled = true;
            // Cancelling from inside the one-shot task lets the Timer's thread end.
            waitTimer.cancel();
            // startActivity must run on the UI thread, and this method runs on the Timer thread.
            runOnUiThread(new StartMainRunnable());
        }

        class StartMainRunnable implements Runnable {
            @Override
            public void run() {
                startMainActivity();
            }
        }
    }

    private void startMainActivity() {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.miracast_view:

                // Set before cancelling, so an ad that loads during the switch is not shown.
                interstitialCanceled = true;
                waitTimer.cancel();
                Toast.makeText(SplashActivity.this, "Loading",
                        Toast.LENGTH_LONG).show();
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
                break;
            default:
                break;
        }

    }
}
