/*
 * Holds the SDK's process-wide settings in static fields and decides whether an ad unit may load.
 * initWithKey stores the API key, the context and a DeviceInfo built from the application context,
 * then marks the SDK initialized. Request code later reads these values through the static
 * getters, so initWithKey must run first. sdkIsOk is the check an ad unit runs before loading: it
 * reports the first problem it finds to the caller as adDidFailToLoad and returns false.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.os.Build;

import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.debug.AvocarotLogger;
import com.belbelix.androidsdk.utils.Config;
import com.belbelix.androidsdk.utils.DeviceInfo;
import com.belbelix.androidsdk.utils.Logger;

public class Belbelix {
    public static final String SDK_VERSION = "3.1";

    /**
     * Read once, when the class loads; sdkIsOk compares it with Config.getMinSupportedSdk.
     */
    private static final int mSdkVersion = android.os.Build.VERSION.SDK_INT;
    private static String mApiKey;
    private static boolean sdkInitialized = false;
    private static boolean inSandbox = false;
    private static DeviceInfo mDeviceInfo;
    private static Belbelix mInstance = new Belbelix();
    private static Context mContext;

    public static void initWithKey(Context AppContext, String AppApiKey) {
        // A second call replaces the key, context and DeviceInfo with the new values.
        mApiKey = AppApiKey;
        sdkInitialized = true;
        mContext = AppContext;
        // DeviceInfo gets the application context, while mContext keeps the context exactly as it
        // was passed.
        mDeviceInfo = new DeviceInfo(AppContext.getApplicationContext());
    }

    public static void setLogger(Boolean AppIsOnDebug, String AppLevel) {
        // This only turns logging on, so passing false leaves any earlier level in place; a null
        // flag throws when it is unboxed.
        if (AppIsOnDebug) {
            Logger.enableWithLevel(AppLevel);
            AvocarotLogger.enableWithLevel(AppLevel);
        }
    }

    public static void setSandbox(boolean inSandbox) {
        Belbelix.inSandbox = inSandbox;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getApiKey() {
        return mApiKey;
    }

    public static DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public static Belbelix getInstance() {
        return mInstance;
    }

    public static Context getContext() {
        return mContext;
    }

    public static boolean isInSandbox() {
        return inSandbox;
    }


    /**
     * The checks run in order: null caller, then initialization, then platform level. An
     * uninitialized SDK on an old device therefore reports only the initialization error. A null
     * caller can only be logged, because there is no listener to notify.
     */
    public static boolean sdkIsOk(BelbelixBase caller) {
        if (caller == null) {
            Logger.BelbelixLog(Logger.Levels.ERROR, "Could not link ad unit to Belbelix SDK");
            return false;
        } else if (!sdkInitialized) {

            caller.sendToAdListener(AdListenerEvents.adDidFailToLoad, null,
                    new Exception("Please Initialize the SDK before making a request."), null);
            Logger.BelbelixLog(Logger.Levels.ERROR, "Please Initialize the SDK before making a request");
            return false;
        } else if (mSdkVersion < Config.getMinSupportedSdk()) {
            caller.sendToAdListener(AdListenerEvents.adDidFailToLoad, null,
                    new Exception("Android SDK version not supported"), null);
            Logger.BelbelixLog(Logger.Levels.ERROR, "Android SDK version not supported");
            return false;
        } else {
            return true;
        }
    }

}
