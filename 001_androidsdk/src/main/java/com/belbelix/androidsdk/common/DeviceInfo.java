/*
 * Gathers device, network, locale and advertising details from one Context. Most getters query the
 * platform on each call, and only the LocationManager is fetched once in the constructor. Each
 * advertising getter makes its own Play Services lookup, which can fail and then yields null or
 * false. The Android ID is available raw or as a lowercase hex SHA-1 digest.
 */
package com.belbelix.androidsdk.common;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceInfo {

    private final Context mContext;
    private LocationManager mLocationManager;

    public DeviceInfo(Context ctx) {
        mContext = ctx;
        mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Hashes the UTF-8 bytes with SHA-1 and writes each byte as two lowercase hex digits, giving
     * 40 characters. Returns an empty string if either checked exception is thrown.
     */
    private static String encryptIdentifier(String udid) {
        String digested = "";
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(udid.getBytes("UTF-8"));
            byte[] mdbytes = crypt.digest();
            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 always gives three hex digits, so substring(1) keeps the leading
                // zero: byte 0x0a becomes 10a, then 0a.
                digested += Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1);
            }
            return digested;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * This is a blocking Play Services call that may not run on the main thread. Its result is not
     * cached, so every caller repeats the lookup.
     */
    private AdvertisingIdClient.Info getAdvertisingInfo() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
        } catch (IOException e) {
            // Advertising info unavailable; null is returned.
        } catch (GooglePlayServicesNotAvailableException e) {
            // Advertising info unavailable; null is returned.
        } catch (GooglePlayServicesRepairableException e) {
            // Advertising info unavailable; null is returned.
        }
        return adInfo;
    }

    public String getAdvertiserId() {
        AdvertisingIdClient.Info adInfo = getAdvertisingInfo();
        String advertiserId = null;
        if (adInfo != null)
            advertiserId = adInfo.getId();
        return advertiserId;
    }

    public boolean getDnt() {
        AdvertisingIdClient.Info adInfo = getAdvertisingInfo();
        // A failed lookup counts as false, so this is true only when the lookup succeeded and
        // limit ad tracking is on.
        return (adInfo != null && adInfo.isLimitAdTrackingEnabled());
    }

    public String getUA() {
        // Returns the default HTTP user agent property, or null if it is not set.
        return System.getProperty("http.agent");
    }

    /**
     * Reads only the GPS provider's cached fix and never requests a new one. It returns null when
     * there is no fix or when location permission is missing.
     */
    public Location getLocation() {
        try {
            final String locationProvider = LocationManager.GPS_PROVIDER;
            return mLocationManager.getLastKnownLocation(locationProvider);
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public String getDeviceManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public String getCarrier() {
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    public String getAndroidId() {
        return Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDigestedAndroidId(){
        String uuid = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return encryptIdentifier(uuid);
    }

    public boolean isUsingWiFi() {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The Wi-Fi network must both exist and be connected.
        return (wifi != null && wifi.isConnected());
    }

    public String getDeviceType() {
        // Screen sizes large and xlarge count as Tablet. Small, normal and undefined count as
        // Phone.
        if ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return "Tablet";
        }
        return "Phone";
    }

    public String getLanguage() {
        // Returns the language code of the configuration's primary locale, without the region.
        return mContext.getResources().getConfiguration().locale.getLanguage();
    }

    public Context getContext() {
        return mContext;
    }

}
