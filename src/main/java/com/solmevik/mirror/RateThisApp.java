/*
 * Decides when to ask for a rating from two values kept in a private SharedPreferences file: the
 * time of the first start and a start count, both written by onStart. showRateDialogIfNeeded
 * checks them against the static Config, so init must run before it, and it returns early once the
 * opt-out flag is set. Rate now and No, thanks both set that flag for good. Later restarts the
 * clock and the count, so the thresholds must be reached again.
 */
package com.solmevik.mirror;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it was first started enough days ago or started enough
 * times, unless the user already rated or declined. The counts live in SharedPreferences.
 */
public class RateThisApp {

    /**
     * These names are package-visible so that tests can seed the same file and keys directly.
     */
    static final String PREFS = "RateThisApp";
    static final String KEY_FIRST_START = "first_start";
    static final String KEY_STARTS = "starts";
    static final String KEY_OPT_OUT = "opt_out";
    /**
     * One day in milliseconds, 86,400,000, used to turn elapsed time into whole days.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Shared by every call and replaced by each init; it stays null until init runs.
     */
    private static Config config;

    /**
     * Holds the two thresholds; reaching either one alone is enough to prompt.
     */
    public static class Config {
        final int installDays;
        final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    /** Remembers the first start's date and counts this start. */
    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The first-start time is written only when absent, so later starts keep the original
        // date; only Later overwrites it.
        if (!prefs.contains(KEY_FIRST_START)) {
            editor.putLong(KEY_FIRST_START, System.currentTimeMillis());
        }
        // Both edits go out in one apply; for example, the fifth call on a fresh file leaves
        // starts at 5.
        editor.putInt(KEY_STARTS, prefs.getInt(KEY_STARTS, 0) + 1).apply();
    }

    public static void showRateDialogIfNeeded(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_OPT_OUT, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        // Integer division truncates, so a first start 2 days 23 hours ago gives 2. With no stored
        // first start the default is now, which gives 0 days.
        long days = (now - prefs.getLong(KEY_FIRST_START, now)) / DAY_MILLIS;
        // The dialog appears on every qualifying call until the user opts out or presses Later.
        if (days >= config.installDays || prefs.getInt(KEY_STARTS, 0) >= config.launchTimes) {
            showRateDialog(context);
        }
    }

    public static void showRateDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you mind taking a moment to rate it?")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                MiracastUtils.STORE_LINK + context.getPackageName())));
                        // The flag is set right after the store page is started, so the prompt
                        // stops whether or not the user rates there.
                        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resets both values at once, so with a start threshold of 5 the prompt
                        // returns only on the fifth start after this press.
                        prefs(context).edit().putLong(KEY_FIRST_START, System.currentTimeMillis())
                                .putInt(KEY_STARTS, 0).apply();
                    }
                })
                .show();
    }

    /**
     * Every call opens the same private file named by PREFS.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
