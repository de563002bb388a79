/*
 * Callback that receives a loaded bitmap plus a tag naming its role.
 */
package com.belbelix.androidsdk.instream;

import android.graphics.Bitmap;

interface ImageLoadListener {
    void imageHasLoaded(Bitmap bmp, String type);
}
