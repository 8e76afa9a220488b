/*
 * Shows the device's model, product, OS version, API level and brand, and runs each button or menu
 * action only after an interstitial ad. A click stores an action code in type and a delay in
 * waitTime, then calls interstitialAd(), which races the ad load against a Timer.
 * InterstitialListener.onAdClosed dispatches on type to open a store page, share, rate or open
 * wireless display settings. If the timer wins or loading fails, restartActivity relaunches the
 * screen. onBackPressed blocks that by clearing restartFlag. interstitialCanceled is written on
 * the Timer thread and read on the UI thread to coordinate these paths.
 */
package com.solmevik.mirror;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements
		View.OnClickListener {

	Button btn_moreapp, btn_startwifi;
	TextView modelTextView, productTextView, osTextView, sdkTextView;
	DeviceSpecs device;
	SharedPreferences app_preferences;
	/**
	 * First action tried by wifidisplay(). Where no activity handles it, startActivity throws
	 * ActivityNotFoundException and the fallbacks run.
	 */
	public static final String ACTION_WIFI_DISPLAY_SETTINGS = "android.settings.WIFI_DISPLAY_SETTINGS";
	WifiManager wifi;
	private AdView mAdView,mAdViewfooter;
	private InterstitialAd interstitial;
	/**
	 * Delay in milliseconds before WaitTimerTask fires. Every caller of interstitialAd() shown
	 * here sets it just before the call, so the initial 30000 is always overwritten first.
	 */
	private int waitTime = 30000;
	private Timer waitTimer;
	/**
	 * Pending action code read by onAdClosed: "101" store page, "102" share, "103" rate, "104"
	 * wireless display. An empty or other value makes onAdClosed restart the activity.
	 */
	private String type = "";
	/**
	 * Set by WaitTimerTask once the wait expires, so a late onAdLoaded no longer shows the ad.
	 * interstitialAd() sets it back to false for each new wait.
	 */
	private volatile boolean interstitialCanceled = false;
	/**
	 * Request code matched in onRequestPermissionsResult for the read/write storage pair.
	 */
	private static final int PERMISSION_REQUEST_CODE = 200;

	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main_screen);
		app_preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		device = new DeviceSpecs();
		modelTextView = findViewById(R.id.modelName);
		productTextView = findViewById(R.id.productName);
		osTextView = findViewById(R.id.osVersionName);
		sdkTextView = findViewById(R.id.versionSDKVersion);

		modelTextView.setText("Model    :" + device.getModel());
		productTextView.setText("Product    :" + device.getProductName());
		osTextView.setText("Version :" + device.getOSVersion());
		sdkTextView.setText("API        :" + device.getSDKVersion());
		wifi = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);

		btn_startwifi = findViewById(R.id.startwifi_btn);
		btn_startwifi.setOnClickListener(this);
		btn_moreapp = findViewById(R.id.moreapp_btn);
		btn_moreapp.setOnClickListener(this);
		Button btn_rateus = findViewById(R.id.rateusBtn);
		btn_rateus.setOnClickListener(this);
		Button btn_shareapp = findViewById(R.id.shareapp_btn);
		btn_shareapp.setOnClickListener(this);

		TextView brandTextView = findViewById(R.id.widiconnection);
		brandTextView.setText("Brand    :" + device.getBrand());

		RateThisApp.init(new RateThisApp.Config(3, 5));

		mAdView = findViewById(R.id.adView_mainheader);
		// One request object serves both banner loads.
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		mAdViewfooter = findViewById(R.id.adView_mainfotter);
		mAdViewfooter.loadAd(adRequest);

		// Only the ad unit is set here. The listener and the load come from interstitialAd(), so
		// no interstitial loads until a user action, and onResume's isLoaded() check is false
		// until then.
		interstitial = new InterstitialAd(MainActivity.this);
		interstitial.setAdUnitId(getString(R.string.full_main));

	}

	/**
	 * Starts a race between the ad load and a one-shot timer of waitTime. If the load wins, the
	 * timer is cancelled and the ad shown. If the timer wins, the ad is suppressed and the
	 * activity restarted. Each call cancels the previous Timer and creates a new one.
	 */
	public void interstitialAd() {

		// Reset so that the previous wait's expiry does not suppress this load's onAdLoaded.
		interstitialCanceled = false;
		// A fresh listener on each call. It reads type only when the ad closes, so callers must
		// set type before calling.
		interstitial.setAdListener(new InterstitialListener());
		interstitial.loadAd(new AdRequest.Builder().build());
		// Cancelling the old Timer keeps an earlier wait from firing and restarting the activity
		// during this one.
		if (waitTimer != null) {
			waitTimer.cancel();
		}
		waitTimer = new Timer();
		waitTimer.schedule(new WaitTimerTask(), waitTime);

	}

	/**
	 * wifidisplay() runs in both branches, whatever setWifiEnabled returns.
	 */
	public void enablingWiFiDisplay() {
		if (wifi.isWifiEnabled()) {
			wifidisplay();
		} else {
			wifi.setWifiEnabled(true);
			wifidisplay();
		}

	}

	/**
	 * Tries four ways in turn to open a wireless display screen, each only after the previous one
	 * throws: the WIFI_DISPLAY_SETTINGS action, a vendor launch intent, the system cast settings,
	 * then a second vendor launch intent. The toast appears only when all four fail.
	 */
	public void wifidisplay() {
		try {
			startActivity(new Intent(ACTION_WIFI_DISPLAY_SETTINGS));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();

			try {
				Log.d("DEBUG", "open WiFi display settings in Samsung");
				startActivity(getPackageManager().getLaunchIntentForPackage(
						"com.samsung.wfd.LAUNCH_WFD_PICKER_DLG"));
			} catch (Exception e4) {

				try {
					startActivity(new Intent(Settings.ACTION_CAST_SETTINGS));
				} catch (Exception e2) {
					e2.printStackTrace();

					try {
						startActivity(getPackageManager()
								.getLaunchIntentForPackage(
										"com.htc.wifidisplay.CONFIGURE_MODE_NORMAL"));
					} catch (Exception e3) {
						e3.printStackTrace();
						Toast.makeText(
										MainActivity.this,
										"No compatible device were found on your network.",
								Toast.LENGTH_LONG).show();
					}
				}
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_help) {

			// Help uses a 20 s wait. The help dialog is shown at once while the ad loads behind
			// it.
			waitTime = 20000;
			interstitialAd();
			showHelpDialog();
			return true;

		}

		return super.onOptionsItemSelected(item);

	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onClick(View v) {

		// Each button stores its action code and wait, then starts the ad race. The action itself
		// runs only from onAdClosed. When the ad fails or the wait expires, restartActivity runs
		// instead, and the action is skipped.
		switch (v.getId()) {

		case R.id.startwifi_btn:
			type = "104";
			waitTime = 15000;
			interstitialAd();
			break;
		case R.id.moreapp_btn:
			type = "101";
			waitTime = 15000;
			interstitialAd();
			break;
		case R.id.shareapp_btn:
			type = "102";
			waitTime = 5000;
			interstitialAd();
			break;
		case R.id.rateusBtn:
			type = "103";
			waitTime = 6000;
			interstitialAd();
			break;

		default:
			break;
		}

	}

	/**
	 * Shares only when the network is available; otherwise a toast explains why.
	 */
	private void shareApp() {

		if (MiracastUtils.isNetAvailable(MainActivity.this)) {
			MiracastUtils.shareTheApp(MainActivity.this);
		} else {
			MiracastUtils
					.displayToast(
							MainActivity.this,
							"Network not available. Please check your network settings and try again.");
		}
	}

	/**
	 * True only when both read and write storage permissions are granted.
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	private boolean checkPermission() {
		int result = ContextCompat.checkSelfPermission(MainActivity.this,
				READ_EXTERNAL_STORAGE);
		int result1 = ContextCompat.checkSelfPermission(MainActivity.this,
				WRITE_EXTERNAL_STORAGE);
		if (result == PackageManager.PERMISSION_GRANTED
				&& result1 == PackageManager.PERMISSION_GRANTED)
			return true;

		return false;
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	private void requestPermission() {
		ActivityCompat.requestPermissions(MainActivity.this, new String[] {
				READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE },
				PERMISSION_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case PERMISSION_REQUEST_CODE:
			// Index 0 is read and index 1 is write, matching the order requestPermission passes. A
			// result array shorter than two does nothing.
			if (grantResults.length > 1) {

				boolean readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
				boolean writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;

				if (readAccepted && writeAccepted) {
					MiracastUtils.displayToast(MainActivity.this,
							"Permission Granted, Now you can access storage.");
					shareApp();
				} else {
					MiracastUtils.displayToast(MainActivity.this,
							"Permission Denied, You cannot access storage.");

					// shouldShowRequestPermissionRationale exists only from API 23, hence the
					// version check. The rationale dialog's OK asks again, which leads back into
					// this method.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE)) {
							showMessageOKCancel(new DialogInterface.OnClickListener() {
								@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										requestPermissions(
												new String[] {
														READ_EXTERNAL_STORAGE,
														WRITE_EXTERNAL_STORAGE },
												PERMISSION_REQUEST_CODE);
									}
								}
							});
						}
					}
				}
			}

			break;
		}
	}

	/**
	 * Cancel has no listener, so it only dismisses the dialog.
	 */
	private void showMessageOKCancel(DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(MainActivity.this)
				.setMessage("You need to allow access to both the permissions")
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null).create().show();
	}

	public void showHelpDialog() {

		String message = "Help Miracast Instructions:\n\n1. Enable the TV Miracast\n2. Tap on the Start WIFI of the application.\n3. TV and Phone Should be on Same wifi network.\n4. Miracast application should be enable.\n5. Make Sure WIFI coonection should be enable.\n6. Both will connect automatically to each other then you can enjoy the Miracast.";

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				MainActivity.this);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Ok starts a second 15 s ad race. It replaces the one begun from the
						// menu, because interstitialAd() cancels the old Timer.
						waitTime = 15000;
						interstitialAd();

					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Both calls run on every start. Whether a dialog actually appears depends on
		// RateThisApp's own state.
		RateThisApp.onStart(MainActivity.this);
		RateThisApp.showRateDialogIfNeeded(MainActivity.this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
			mAdViewfooter.resume();

		}

		// On return, an interstitial that loaded meanwhile is shown. Otherwise, if the wait
		// expired while away, the activity restarts.
		if (interstitial.isLoaded()) {
			interstitial.show();
		} else if (interstitialCanceled == true) {
			restartActivity();
		}

	}

	@Override
	public void onPause() {
		if (mAdView != null) {
			mAdView.pause();
			mAdViewfooter.pause();
		}
		super.onPause();

	}

	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
			mAdViewfooter.destroy();
		}
		// Stops a pending wait so WaitTimerTask cannot restart a destroyed activity.
		if (waitTimer != null) {
			waitTimer.cancel();
		}
		super.onDestroy();

	}

	/**
	 * 1 lets restartActivity relaunch. Only onBackPressed changes it, to 0, so after Back the
	 * timer, failure, close and resume paths stop restarting this instance.
	 */
	int restartFlag = 1;

	public void restartActivity() {

		if (restartFlag == 1) {

			// Relaunches with the same intent in a cleared task. This instance is replaced by a
			// fresh one with every field at its initial value, including restartFlag 1.
			Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);

			finish();
		}

	}

	class InterstitialListener extends AdListener {

		@Override
		public void onAdLoaded() {

			// Shows only if the wait has not expired. Cancelling the timer here stops it from
			// restarting the activity while the ad is on screen.
			if (interstitialCanceled == false) {
				waitTimer.cancel();
				interstitial.show();
			}
		}

		@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void onAdClosed() {

			// Each action branch clears type, then builds and loads a new InterstitialAd for the
			// same unit before acting. The new one has no listener until the next interstitialAd()
			// call, though onResume can still show it once loaded.
			if (type.equals("101")) {
				type = "";

				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial = new InterstitialAd(MainActivity.this);
				interstitial.setAdUnitId(getString(R.string.full_main));
				interstitial.loadAd(adRequest);

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri
						.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
				startActivity(i);

			} else if (type.equals("102")) {

				type = "";
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial = new InterstitialAd(MainActivity.this);
				interstitial.setAdUnitId(getString(R.string.full_main));
				interstitial.loadAd(adRequest);

				// Sharing needs storage access. If the request is granted,
				// onRequestPermissionsResult calls shareApp.
				if (!checkPermission()) {
					requestPermission();
				} else {
					shareApp();
				}

			} else if (type.equals("103")) {
				type = "";
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial = new InterstitialAd(MainActivity.this);
				interstitial.setAdUnitId(getString(R.string.full_main));
				interstitial.loadAd(adRequest);

				if (MiracastUtils.isNetAvailable(MainActivity.this)) {
					RateThisApp.showRateDialog(MainActivity.this);
				} else {
					MiracastUtils
							.displayToast(
									MainActivity.this,
									"Network not available. Please check your network settings and try again.");
				}
			} else if (type.equals("104")) {
				type = "";
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial = new InterstitialAd(MainActivity.this);
				interstitial.setAdUnitId(getString(R.string.full_main));
				interstitial.loadAd(adRequest);

				enablingWiFiDisplay();
			} else {
				// An empty or unrecognised code, such as after the help menu with no button
				// pending, restarts the activity.
				type = "";
				restartActivity();
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			// A failed load ends the wait at once instead of after waitTime.
			waitTimer.cancel();
			restartActivity();
		}
	}

	class WaitTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread, hence the volatile flag and the hop to the UI thread for
			// the restart.
			interstitialCanceled = true;
			runOnUiThread(new RestartRunnable());
		}

		class RestartRunnable implements Runnable {
			@Override
			public void run() {
				restartActivity();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Cleared before the dialog shows, so a pending timer or ad result cannot restart the
		// activity underneath it.
		restartFlag = 0;
		showExitDialog();

	}

	private void showExitDialog() {

		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage("Are you want to close this application?");
		builder1.setCancelable(true);
		builder1.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						waitTime = 15000;
						finish();
						dialog.cancel();
					}
				});

		builder1.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						waitTime = 15000;
						// No runs another 15 s ad race before returning to the screen.
						interstitialAd();
						dialog.cancel();

					}
				});

		AlertDialog alert11 = builder1.create();
		alert11.show();

	}

}
