/*
 * Each getter reads its Build field fresh on every call, with no caching. MainActivityTest
 * compares the shown labels against these same Build fields.
 */
package com.solmevik.mirror;

import android.os.Build;

/**
 * The running device's details, read from android.os.Build.
 */
public class DeviceSpecs {

    public String getModel() {
        return Build.MODEL;
    }

    public String getProductName() {
        return Build.PRODUCT;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getBrand() {
        return Build.BRAND;
    }
}
