/*
 * Callback for a finished image download; AdFormat treats a null bitmap as a failure.
 */
package com.belbelix.androidsdk.common;

import android.graphics.Bitmap;

public interface ImageLoadListener {

    public void imageHasLoaded(Bitmap bmp, String type);

}
