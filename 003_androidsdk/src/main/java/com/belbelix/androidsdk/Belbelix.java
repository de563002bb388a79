package com.belbelix.androidsdk;

import android.content.Context;
import android.os.Build;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Base class that every type ad use initialize
 *
 */
public class Belbelix {

    /**
     * Integer with the android version of the device that runs the sdk
     */
    final int DEVICE_ANDROID_VERSION = Build.VERSION.SDK_INT;

    /**
     * Integer with the minimum supported version of the android
     */
    final int MIN_SDK_SUPPORTED_VERSION = 10;
    
    /**
     * @see DeviceInfo
     */
    DeviceInfo deviceInfo = null;

    /**
     * @see DynamicConfiguration
     */
    DynamicConfiguration dynamicConfiguration = null;

    String apiKey = null;
    String mediationAdapter = "";
    boolean inSandbox = false;

    /**
     * Constructor
     *
     * @param context
     */
    Belbelix(Context context) {
        //check if device has supported api level
        if (DEVICE_ANDROID_VERSION < MIN_SDK_SUPPORTED_VERSION) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Android SDK version not supported");
            return;
        }
        // The instance is cleared first. If the rest of construction throws, requireInitialization
        // keeps failing instead of returning an older instance.
        currentInstance = null;
        //instantiate DynamicConfiguration object if not already executed
        if (dynamicConfiguration == null) {
            dynamicConfiguration = new DynamicConfiguration();
        }

        // With a null context, deviceInfo stays null until updateContext supplies a context.
        if (context != null) {
            //instantiate the part of Belbelix that needs context
            initContextRequired(context);
        }
        // The most recently constructed instance becomes the one that getInstance returns,
        // replacing any earlier one.
        currentInstance = this;
    }

    void initContextRequired(Context context) {
        //instantiate DeviceInfo object if not already exists
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo(context);
        }
    }

    /**
     * This throws IllegalStateException until some constructor has passed the version check. The
     * setters call it before writing.
     */
    protected static void requireInitialization() {
        if (currentInstance == null) {
            throw new IllegalStateException("Belbelix component was not initialized");
        }
    }

    /**
     * The api key used for authentication
     *
     * @param value
     */
    public void setKey(String value) {
        requireInitialization();
        apiKey = value;
    }

    /**
     * An optional value for publisher's use.
     * Value can be set to describe the name of the 3-rd party mediation adapter that is going to be used.
     * An example could be "mopubAdapter"
     *
     * @param value
     */
    public void setMediationAdapter(String value) {
        requireInitialization();
        mediationAdapter = value;
    }

    /**
     * @param value
     * Enables sandbox mode (used for testing purposes only)
     */
    public void setSandbox(boolean value) {
        requireInitialization();
        inSandbox = value;
    }

    /**
     * Enable/Disable the logging functionality of the sdk
     * @param enable
     *            if True -> enable logger
     */
    public void setLogger(boolean enable, String level) {
        // This does not call requireInitialization, because the logger is static.
        if(enable)
            BelbelixLogger.enableWithLevel(level);
        else
            BelbelixLogger.disable();
    }

    /**
     * Singleton object of this class
     */
    static Belbelix currentInstance;
    /**
     * One shared background thread, so submitted tasks run one at a time in submission order.
     */
    public  static final Executor Executor = Executors.newSingleThreadExecutor();

    public static Belbelix getInstance() {
        requireInitialization();
        return currentInstance;
    }
 
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public DynamicConfiguration getDynamicConfiguration() {
        return dynamicConfiguration;
    }

    public final static String getSDKVersion() {
        return "0.9";
    }

    public final static String getApiVersion() {
        return "1.1.1";
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getMediationAdapter() {
        return mediationAdapter;
    }

    public boolean isInSandbox() {
        return inSandbox;
    }

    @Deprecated
    void updateContext(Context newContext) {
        initContextRequired(newContext);
    }

 }
