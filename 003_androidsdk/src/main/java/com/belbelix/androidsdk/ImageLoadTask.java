/*
 * Downloads an image on a background thread and decodes it to a bitmap no wider than the device's
 * shorter screen side and, by estimate, within a 2 MB pixel budget. doInBackground reads the
 * bytes, decodes only the bounds to choose a power-of-two sample size, then decodes for real and
 * scales down any width still over the limit. Failures, including Errors such as OutOfMemoryError,
 * come back as a message string and are not thrown. onPostExecute runs on the main thread and
 * sends a Bitmap to onSuccess and anything else to onFailure, both with the requested URL.
 */
package com.belbelix.androidsdk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class ImageLoadTask extends AsyncTask<String, Void, Object> {

    public interface ImageLoadTaskListener {
        void onSuccess(String url, Bitmap bitmap);

        void onFailure(String url, String reason);
    }

    protected ImageLoadTaskListener mImageLoadListener = null;

    public ImageLoadTask(ImageLoadTaskListener caller) {
        this.mImageLoadListener = caller;
    }

    protected String url2load = null;

    protected static final int maxWidth;

    static {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Uses the shorter side of the system display so the limit holds in either orientation. It
        // is read once, when the class loads.
        maxWidth = Math.min(dm.widthPixels, dm.heightPixels);
    }

    private static final int MAX_BITMAP_SIZE = 2 * 1024 * 1024;  //2m

    @Override
    protected Object doInBackground(String... params) {
        this.url2load = params[0];

        if (TextUtils.isEmpty(this.url2load)) {
            return "Could not load empty url.";
        }

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet request = new HttpGet();
            request.setURI(new URI(this.url2load));
            HttpResponse response = httpclient.execute(request);
            HttpEntity bufferedEntity = response.getEntity();
            long size = bufferedEntity.getContentLength();

            // getContentLength() returns -1 when the length is unknown, so only an explicit
            // zero-length body is rejected, with the status reason phrase as the failure message.
            if (size == 0) {
                throw new UnsupportedOperationException(response.getStatusLine().getReasonPhrase());
            }

            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(bufferedEntity.getContent());
                byte[] buffer = Utils.readStream(in);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                // For example, a 4000px-wide image with maxWidth 1080 starts at inSampleSize 2.
                options.inSampleSize = calculateInSampleSize(options.outWidth, maxWidth);

                long bytes = getMemBytes(options);

                // Doubles the sample size until the estimate fits. A 2000x1500 image with maxWidth
                // 1080 starts at 1, giving 12,000,000 bytes; at 2 it is 3,000,000, still over
                // 2,097,152; at 4 it is 750,000.
                while (bytes > MAX_BITMAP_SIZE) {
                    options.inSampleSize *= 2;
                    bytes = getMemBytes(options);
                }

                Bitmap bitmap;

                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);

                if (bitmap == null) {
                    // BitmapFactory returns null for data it cannot decode, and onPostExecute
                    // reports that null as "Could not decode bitmap".
                    return null;
                }
                // final optimization
                if (bitmap.getWidth() > maxWidth) {
                    // Sampling only divides by powers of two, so the width can still exceed
                    // maxWidth; a 1500x300 image stays at sample 1 and is scaled here to 1080x216,
                    // keeping its aspect ratio. The larger intermediate is recycled afterwards.
                    int scaledHeight = (int) (bitmap.getHeight() * ((double) maxWidth) / (bitmap.getWidth()));
                    Bitmap sampledBitmap = bitmap;
                    bitmap = Bitmap.createScaledBitmap(sampledBitmap, maxWidth, scaledHeight, true);
                    sampledBitmap.recycle();
                }
                return bitmap;
            } finally {
                Utils.closeStream(in);
            }
        } catch (Exception e) {
            return e.toString();
        } catch (Error e) {
            return e.toString();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // With no listener the result is simply dropped.
        if (this.mImageLoadListener != null) {
            if (result instanceof Bitmap) {
                this.mImageLoadListener.onSuccess(this.url2load, (Bitmap) result);
            } else if (result instanceof String) {
                mImageLoadListener.onFailure(this.url2load, (String) result);
            } else {
                mImageLoadListener.onFailure(this.url2load, "Could not decode bitmap");
            }
        }
    }

    protected long getMemBytes(BitmapFactory.Options options) {
        // Estimates the decoded size at 4 bytes per pixel, the ARGB_8888 default, after sampling
        // divides each dimension by inSampleSize. The long multiplier keeps large images from
        // overflowing int.
        return 4L * options.outWidth * options.outHeight / options.inSampleSize / options.inSampleSize;
    }

    protected int calculateInSampleSize(int bitmapWidth, int requestedWidth) {
        int inSampleSize = 1;
        if (bitmapWidth > requestedWidth) {
            int halfWidth = bitmapWidth / 2;
            // Stops at the largest power of two for which bitmapWidth / inSampleSize is still at
            // least requestedWidth. For example, width 4000 and request 1080 stop at 2, since 2000
            // / 2 = 1000 falls below 1080.
            while ((halfWidth / inSampleSize) >= requestedWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
