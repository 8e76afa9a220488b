package com.solmevik.mirror;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

@SuppressWarnings("deprecation")
public class MiracastUtils {

    /** The app's store page, completed by the package name. */
    static final String STORE_LINK = "https://play.google.com/store/apps/details?id=";

    /** True when the active network is connected. */
    public static boolean isNetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Opens a share chooser for a text carrying the app's store link. */
    public static void shareTheApp(Context context) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, STORE_LINK + context.getPackageName());
        context.startActivity(Intent.createChooser(share, "Share via"));
    }

    public static void displayToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
