/*
 * Collects device, network, locale and ad-tracking facts for the SDK from an Android Context. Most
 * getters query a system service or Build field on every call and keep nothing; the one cached
 * value is the limit-ad-tracking flag. determineLAT starts an AdvertisingIdTask, which reads the
 * advertising ID info on a background thread and passes the flag back through
 * AdvertisingIdTaskListener on the main thread. There isLAT and determinedLAT are set for getDnt
 * to read, so getDnt reports false until that task has finished.
 */
package com.belbelix.androidsdk.common.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.belbelix.androidsdk.common.logging.AvocarotLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceInfo {

    protected Context mContext = null;
    protected LocationManager mLocationManager = null;
    /**
     * Limit-ad-tracking flag from the advertising ID info; false until the lookup completes, and
     * also when it fails.
     */
    protected boolean isLAT = false;
    /**
     * Set once any result arrives, including a failed one, so determineLAT starts no further task
     * afterwards.
     */
    protected boolean determinedLAT = false;

    public DeviceInfo(Context ctx) {
        this.mContext = ctx;
        // Fetched once here and reused by getLocation.
        mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    public void determineLAT() {
        if (determinedLAT) {
            return;
        }
        // The callback runs from onPostExecute on the main thread, so both fields are written
        // there; a null result counts as not limited.
        new AdvertisingIdTask(new AdvertisingIdTaskListener() {
            @Override
            public void onFinish(Boolean response) {
                isLAT = response != null && response;
                determinedLAT = true;
            }
        }).execute();
    }

    private class AdvertisingIdTask extends AsyncTask<Void, Void, Boolean> {

        private AdvertisingIdTaskListener mListener;

        public AdvertisingIdTask(AdvertisingIdTaskListener listener) {
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false when any of the caught exceptions is thrown, so a failed lookup reports
            // tracking as not limited.
            Boolean isLAT = false;
            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                isLAT = idInfo.isLimitAdTrackingEnabled();
            } catch (IOException e) {
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR,
                        "Failed to initialize Belbelix SDK - Problem with advertising Info: "
                                + e.toString());
            } catch (GooglePlayServicesNotAvailableException e) {
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR,
                        "Failed to initialize Belbelix SDK - Problem with Google play Services: "
                                + e.toString());
            } catch (GooglePlayServicesRepairableException e) {
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR,
                        "Failed to initialize Belbelix SDK - Problem with Google play Services: "
                                + e.toString());
            } catch (IllegalStateException e) {
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR,
                        "Failed to initialize Belbelix SDK - " + e.toString());
            }
            return isLAT;
        }

        @Override
        protected void onPostExecute(Boolean isLAT) {
            mListener.onFinish(isLAT);
        }
    }

    protected interface AdvertisingIdTaskListener {
        void onFinish(Boolean response);
    }

    public boolean getDnt() {
        return isLAT;
    }

    /**
     * Returns the lowercase hex SHA-1 of the UTF-8 bytes of udid, which is 40 characters for the
     * 20-byte digest, or an empty string on any exception, including a null udid.
     */
    private static String encryptIdentifier(String udid) {
        String hexDigest = "";
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(udid.getBytes("UTF-8"));
            byte[] digest = crypt.digest();
            for (byte aDigest : digest) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, which
                // zero-pads each byte: 0x0A gives 10 + 256 = 266, "10a", then "0a"; byte -1 gives
                // 255 + 256 = 511, "1ff", then "ff".
                hexDigest += Integer.toString((aDigest & 0xff) + 0x100, 16).substring(1);
            }
            return hexDigest;
        } catch (NoSuchAlgorithmException e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN,
                    "Problem with udID: " + e.toString());
            return "";
        } catch (UnsupportedEncodingException e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN,
                    "Problem with udID: " + e.toString());
            return "";
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN,
                    "Problem with udID: " + e.toString());
            return "";
        }
    }

    public String getUA() {
        // Reads the platform's default HTTP user agent system property, which is null if it is not
        // set.
        return System.getProperty("http.agent");
    }

    /**
     * Only the GPS provider's last fix is read. The result is null when GPS has no cached fix, and
     * also when the call throws, for example without location permission.
     */
    public Location getLocation() {
        try {
            String locationProvider = LocationManager.GPS_PROVIDER;
            return mLocationManager.getLastKnownLocation(locationProvider);
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN,
                    "Problem tracking location: " + e.toString());
            return null;
        }
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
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

    public String getDigestedAndroidId() {
        String udid = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ID makes getBytes throw inside encryptIdentifier, which then returns an empty
        // string.
        return encryptIdentifier(udid);
    }

    public boolean isUsingWiFi() {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Devices without Wi-Fi can give null here, which is reported as false.
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return (wifi != null && wifi.isConnected());

    }

    public String getLanguage() {
        // Returns only the language code of the current configuration locale, such as "en" for an
        // English locale.
        return mContext.getResources().getConfiguration().locale.getLanguage();
    }

    public String getAppName() {
        int stringId = mContext.getApplicationInfo().labelRes;
        // A label given as a literal string has no resource id.
        return stringId == 0 ? mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString() : mContext.getString(stringId);
    }

    public Context getContext() {
        return mContext;
    }
}
