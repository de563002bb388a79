/*
 * Gathers device, SIM, network, locale, screen and app details in the constructor and stores each
 * in a field that a getter later returns unchanged. Each lookup has its own try block, so a
 * missing permission or service leaves only that field at null or 0 while the others still fill
 * in. The advertising id and limit-tracking flag come later, from an AsyncTask started at the end
 * of the constructor, so their getters return null and false until that task finishes. Only the
 * orientation and connection-type getters query the system again on each call: the first through a
 * weakly held context, the second through the stored ConnectivityManager.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class DeviceInfo {

    String packageName = null;
    String appName = null;
    String versionName = null;
    String networkOperatorName = null;
    String mcc = null;
    String mnc = null;
    String simCountryIso = null;
    Location lastKnownLocation = null;
    String language = null;
    /**
     * AdvertisingIdTask writes both advertising fields on a worker thread while getters read them
     * on other threads; volatile makes the written values visible to those readers.
     */
    volatile boolean isLimitAdTrackingEnabled = false;
    volatile String advertisingInfoId = null;
    ConnectivityManager connectivityManager = null;
    int screenWidth, screenHeight;
    String orientation;

    /**
     * Held weakly so this object does not keep the passed context alive. Once that context is
     * collected, getOrientation() falls back to the cached orientation.
     */
    WeakReference<Context> weakContext = null;

    public DeviceInfo(Context context) {

        this.weakContext = new WeakReference<>(context);
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Picks the best provider that is currently enabled for empty Criteria, and the
            // location stays null when none is enabled. Without location permission the lookup
            // throws, and the catch also leaves null.
            String provider = locationManager.getBestProvider(new Criteria(), true);
            if (provider != null) {
                lastKnownLocation = locationManager.getLastKnownLocation(provider);
            }
        } catch (Exception e) {
            lastKnownLocation = null;
        }
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
        }
        try {
            packageName = context.getPackageName();
        } catch (Exception e) {
        }
        try {
            versionName = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        try {
            // A label given as a literal string has no resource id.
            int labelRes = context.getApplicationInfo().labelRes;
            // A non-zero id is resolved through getString, so the label follows the current
            // resources.
            appName = labelRes == 0 ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : context.getString(labelRes);
        } catch (Exception e) {
        }
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            try {
                networkOperatorName = telephonyManager.getNetworkOperatorName();
            } catch (Exception e1) {
            }
            try {
                // The SIM operator code starts with the 3 digit MCC, the rest is the MNC
                if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    String strOperator = telephonyManager.getSimOperator();
                    // For example an operator string of "123456" gives mcc "123" and mnc "456". A
                    // string shorter than 3 characters throws here before either field is set, so
                    // both stay null, as they do when the SIM is not ready.
                    mcc = strOperator.substring(0, 3);
                    mnc = strOperator.substring(3);
                }
            } catch (Exception e1) {
            }
            try {
                simCountryIso = telephonyManager.getSimCountryIso();
            } catch (Exception e1) {
            }
        } catch (Exception e) {
        }
        try {
            language = context.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
        }
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } catch (Exception e) {
        }

        try {
            // Seeds the cached orientation so getOrientation() still has a value after the weak
            // context is gone.
            orientation = getOrientation(context);
        } catch (Exception e) {
        }

        if (advertisingInfoId == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Both branches fetch the id off the calling thread and nothing waits for the
                // result here. Honeycomb and later run the task on the shared Executor field.
                new AdvertisingIdTask(context).executeOnExecutor(Belbelix.Executor);
            } else {
                new AdvertisingIdTask(context).execute();
            }
        }
    }

    /**
     * Inner class, so it writes straight into the enclosing instance's volatile fields.
     * AdvertisingIdClient.getAdvertisingIdInfo blocks, which is why it runs in doInBackground. On
     * any failure the error is logged and both fields keep their previous values.
     */
    public class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {

        Context context;

        AdvertisingIdTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                advertisingInfoId = idInfo.getId();
                isLimitAdTrackingEnabled = idInfo.isLimitAdTrackingEnabled();
            } catch (IOException e) {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Failed to initialize Belbelix SDK - Problem with advertising Info: " + e.toString());
            } catch (GooglePlayServicesNotAvailableException e) {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Failed to initialize Belbelix SDK - Problem with Google play Services: " + e.toString());
            } catch (GooglePlayServicesRepairableException e) {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Failed to initialize Belbelix SDK - Problem with Google play Services: " + e.toString());
            } catch (IllegalStateException e) {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Failed to initialize Belbelix SDK - " + e.toString());
            } catch (Exception e) {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Failed to initialize Belbelix SDK - " + e.toString());
            }
            // Drops the strong context reference once the lookup is done, so the finished task no
            // longer keeps it reachable.
            context = null;
            return null;
        }
    }

    public String getUA() {
        // This is the VM's default HTTP user agent, and it is null if that system property is
        // unset.
        return System.getProperty("http.agent");
    }

    public Location getLocation() {
        return lastKnownLocation;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getCarrier() {
        return networkOperatorName;
    }

    public boolean getDnt() {
        return isLimitAdTrackingEnabled;
    }

    public String getAdvertisingId() {
        return advertisingInfoId;
    }

    public String getDigestedAdvertisingId() {
        // Before the background task completes, Utils.encrypt receives null here.
        return Utils.encrypt(getAdvertisingId());
    }

    public String getLanguage() {
        return language;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * code: 0 no connection or unknown, 2 wifi, 3 unknown mobile generation, 4 2g, 5 3g, 6 4g
     */
    public String getOpenRTBConnectionType() {
        // Queried on every call, so the result reflects the current connection rather than the one
        // at construction. A network that exists but is still connecting counts as no connection.
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return "0";
        }
        if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            return "2";
        } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Only mobile networks are split further by radio subtype. Any subtype not listed
            // below, including newer ones, falls to the default and reports an unknown mobile
            // generation.
            switch (network.getSubtype()) {
                // 2G
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "4";
                // 3G
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "5";
                // 4G
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "6";
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    return "3";

            }
        } else {
            // Networks that are neither Wi-Fi nor mobile, such as Ethernet, also report 0.
            return "0"; //unknown
        }
    }

    public String getOrientation() {
        // After the context is collected, the last orientation known is returned.
        if (this.weakContext == null || this.weakContext.get() == null) { //use last info available
            return orientation;
        }
        // While the context is alive, each call re-reads the configuration and refreshes the
        // cache, so a rotation after construction is picked up.
        orientation = getOrientation(this.weakContext.get());
        return orientation;
    }

    private String getOrientation(Context context) {
        if (context == null) return "";
        int orientation = context.getResources().getConfiguration().orientation;

        // Any value other than the three constants handled below yields an empty string, as a null
        // context does.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "PORTRAIT";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "LANDSCAPE";
            case Configuration.ORIENTATION_UNDEFINED:
                return "UNDEFINED";
        }
        return "";
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public String getPlatform() {
        return "Unity";
    }

    public String getMCC() {
        return mcc;
    }

    public String getMNC() {
        return mnc;
    }

    public String getSimCountryIso() {
        return simCountryIso;
    }
}
