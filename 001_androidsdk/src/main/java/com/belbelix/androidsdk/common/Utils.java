/*
 * Keeps a weak reference to the current Activity so static helpers can start intents without
 * keeping it alive. setActivity must run before redirectToBrowser, which does nothing for an empty
 * URL or an Activity that has been collected.
 */
package com.belbelix.androidsdk.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.lang.ref.WeakReference;

public class Utils {

    private static WeakReference<Activity> mRef = null;

    public static void redirectToBrowser(final String url) {
        if (url.isEmpty())
            return;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (mRef.get() != null)
            mRef.get().startActivity(intent);
    }

    public static void setActivity(Activity ref) {
        mRef = new WeakReference<>(ref);
    }

    public static WeakReference<Activity> getActivity() {
        return mRef;
    }
}
