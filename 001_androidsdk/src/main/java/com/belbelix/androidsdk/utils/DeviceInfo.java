package com.belbelix.androidsdk.utils;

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

/**
 * This Utility Class helps the SDK fetch all the information it needs to provide as
 * parameters when sending out a Ad Request
 */
public class DeviceInfo {
    /**
     * Context Object from the application
     */
    private final Context mContext;

    /**
     * LocationManager Object used for fetching the location of device
     */
    private LocationManager mLocationManager;

    /**
     * The context is kept for the object's lifetime. The LocationManager is looked up once.
     */
    public DeviceInfo(Context ctx) {
        mContext = ctx;
        mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Digest the input (Android ID) parameter and return SHA1 hash
     * if md.digest fails to run, default value is returned to ensure stability
     * @param udid the string to be encoded
     * @return the digested string
     */
    private static String encryptIdentifier(String udid){
        // Returns an empty string when SHA-1 or UTF-8 is unavailable. A null udid throws
        // NullPointerException, which is not caught here.
        String digestedResult = "";
        MessageDigest md;
        try{
            md = MessageDigest.getInstance("SHA-1");
            md.reset();
            md.update(udid.getBytes("UTF-8"));
            byte[] bytes = md.digest();
            for(int i = 0; i < bytes.length; i++){
                // Adding 0x100 forces three hex digits and substring drops the first, keeping
                // leading zeros. Byte 0x0A gives 266, "10a", then "0a". The 20 SHA-1 bytes give 40
                // lowercase hex characters.
                digestedResult += Integer.toString( ( bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
            }
        }catch (NoSuchAlgorithmException e) {
            Logger.BelbelixLog(Logger.Levels.WARN, "Problem with udID: " + e.toString());
            return digestedResult;
        }catch (UnsupportedEncodingException e) {
            Logger.BelbelixLog(Logger.Levels.WARN, "Problem with udID: " + e.toString());
            return digestedResult;
        }
        return digestedResult;
    }

    /**
     *
     * @return fetch advertising info AdvertisingIdClient
     */
    private AdvertisingIdClient.Info getAdvertisingInfo() {
        // Stays null when any of the caught failures occurs.
        AdvertisingIdClient.Info adInfo = null;
        try {
            // This Play services call blocks, and it throws IllegalStateException on the main
            // thread. That exception is not caught here.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.mContext);
        } catch (IOException e) {
            Logger.BelbelixLog(Logger.Levels.WARN, "Problem with advertising Info: " + e.toString());
        } catch (GooglePlayServicesNotAvailableException e) {
            Logger.BelbelixLog(Logger.Levels.WARN, "Problem with Google play Services: " + e.toString());
        } catch (GooglePlayServicesRepairableException e) {
            Logger.BelbelixLog(Logger.Levels.WARN, "Problem with Google play Services: " + e.toString());
        }
        return adInfo;
    }

    /**
     * Get a Advertiser ID from the Android Ads API. If the returned value is empty
     * print a warning message
     * @return fetch advertiser ID
     */
    public String getAdvertiserId() {
        AdvertisingIdClient.Info adInfo = getAdvertisingInfo();

        if (adInfo != null) {
            return adInfo.getId();
        } else {
            Logger.BelbelixLog(Logger.Levels.WARN, "Advertiser ID was empty");
            return null;
        }
    }

    /**
     *
     * @return the Do Not Track flag for app
     */
    public boolean getDnt() {
        // Queries the advertising info again on each call. Returns false when it is unavailable.
        AdvertisingIdClient.Info adInfo = getAdvertisingInfo();
        return (adInfo != null && adInfo.isLimitAdTrackingEnabled());
    }

    /**
     *
     * @return the UserAgent String
     */
    public String getUA() {
        // The http.agent system property can be null.
        return System.getProperty("http.agent");
    }

    /**
     * Collect user Location info. If tracking is not permitted return null
     * @return the Location object
     */
    public Location getLocation(){
        Location location;
        try{
            String locationProvider = LocationManager.GPS_PROVIDER;
            // Only the GPS provider's last fix is used, and it can be null if there is none. A
            // missing permission returns null through the catch.
            location = mLocationManager.getLastKnownLocation(locationProvider);
        }catch(SecurityException e){
            Logger.BelbelixLog(Logger.Levels.WARN, "Problem tracking location: " + e.toString());
            return null;
        }
        return location;
    }

    /**
     * @return the device's Operational System Version
     */
    public String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * @return the device Manufacturer
     */
    public String getDeviceManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * @return the device model
     */
    public String getDeviceModel(){
        return android.os.Build.MODEL;
    }

    /**
     * @return the user's Carrier
     */
    public String getCarrier() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }

    /**
     * @return return the android secure ID of the device
     */
    public String getAndroidId(){
        return android.provider.Settings.Secure.getString(
                mContext.getApplicationContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     *
     * @return hashed android secure ID of device
     */
    public String getDigestedAndroidId() {
        String udid = android.provider.Settings.Secure.getString(
                mContext.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return encryptIdentifier(udid);
    }

    /**
     * Check if device is using WiFi
     * @return true or false if device is using WiFi
     */
    public boolean isUsingWiFi(){
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // getNetworkInfo can return null on devices without WiFi.
        return (wifi != null && wifi.isConnected());
    }

    /**
     * Check the device layout and return it correctly
     * @return the device type, Tablet or Phone
     */
    public String getDeviceType() {
        // The masked size buckets rise from SMALL to XLARGE, so both LARGE and XLARGE count as
        // Tablet. SMALL, NORMAL and undefined count as Phone.
        if ((mContext.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE ) {
            return "Tablet";
        } else {
            return "Phone";
        }
    }

    /**
     * Return the current Language of the device
     * @return the device's language
     */
    public String getLanguage(){
        // The ISO 639 language code only, such as "en", without the country.
        return mContext.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * @return the application's label
     */
    public String getAppName() {
        return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
    }

    /**
     *
     * @return returns the Context Object of this instance
     */
    public Context getContext() {
        return mContext;
    }
}
