package com.belbelix.androidsdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * General Utils class for SDK
 */

public class Utils{

    /**
     * A weak reference, so holding it does not keep the Activity alive.
     */
    private static WeakReference<Activity> mRef = null;

    /**
     * Initiate a new Intent and start Redirect Activity
     * @param url URl to be accessed
     */
    public static void redirectToBrowser(String url) {
        // A null url throws here, outside the try.
        if(url.isEmpty()){
            Logger.BelbelixLog(Logger.Levels.ERROR, "Could not redirect to URL because: URL is empty");
            return;
        }
        try{
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // If no Activity was set or it has been collected, the failure is only logged.
            mRef.get().startActivity(i);
        }catch(Exception e){
            Logger.BelbelixLog(Logger.Levels.ERROR, "Could not start redirect Activity because: " + e.toString());
        }
    }

    /**
     * Set the Activity that we want to bind the Belbelix SDK Controller to.
     * This helps us give access to the application to start a new Intent (e.g. Open browser)
     * @param ref the Setted Activity
     */
    public static void setActivity(Activity ref){
        // Replaces any previously stored Activity for all controllers.
        mRef = new WeakReference<>(ref);
    }

    /**
     *
     * @return get set activity
     */
    public static WeakReference<Activity> getActivity(){
        return mRef;
    }
}
