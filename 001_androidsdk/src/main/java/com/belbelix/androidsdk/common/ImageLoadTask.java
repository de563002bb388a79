/*
 * Downloads an image from a URL on a background thread and hands the decoded Bitmap to the ad's
 * image listener on the main thread. doInBackground takes the first URL, readBitmapFromNetwork
 * opens a connection and decodes the stream through FlushedInputStream, and onPostExecute passes
 * the result with the construction-time type string to the listener. Failures are logged with the
 * ad's request ID and produce a null bitmap, which the listener still receives.
 */
package com.belbelix.androidsdk.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.belbelix.androidsdk.debug.AvocarotLogger;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * An async task responsible for loading actual image (Bitmap object).
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    private AdFormat mNativeAd = null;
    /**
     * Not interpreted here; passed back unchanged to the listener so it can tell which image
     * arrived.
     */
    private String mType;

    ImageLoadTask(AdFormat nativeAd, String type) {
        this.mNativeAd = nativeAd;
        this.mType = type;
    }

    @Override
    protected Bitmap doInBackground(String... myurl) {
        // At least one URL must be passed, since this index is read outside the try block; any
        // further URLs are ignored.
        String url = myurl[0];
        Bitmap image = null;
        try {
            image = createBitmapFromUrl(url, mNativeAd);
        } catch (Exception e) {
            // some sort of error from BitmapFactory
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, mNativeAd.getRequestID(), "Could not process image data for Native Ad: " + e.toString(), myurl[0]);
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        try {
            // Runs on the main thread; a missing listener or an exception thrown by the listener
            // is caught and only logged.
            mNativeAd.getImageListener().imageHasLoaded(result, mType);
        } catch (Exception e) {
            // could not notify the listener
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, mNativeAd.getRequestID(), "Fetched image but could not notify Native Ad Listener: ", e.toString());
        }
    }

    /**
     * Fetches bitmap from Network
     * @return the Bitmap, or null if it could not be fetched
     */
    static Bitmap createBitmapFromUrl(String url, AdFormat nativeAd) {
        return readBitmapFromNetwork(url, nativeAd);
    }

    /**
     * Creates and returns Bitmap from URL string
     */
    private static Bitmap readBitmapFromNetwork(String urlString, AdFormat nativeAd) {
        InputStream inputStream = null;
        FlushedInputStream flushedInputStream = null;
        Bitmap bitmap = null;
        try {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inDither = false;
            connection.connect();
            inputStream = connection.getInputStream();
            flushedInputStream = new FlushedInputStream(inputStream);
            // decodeStream yields null when the bytes are not a decodable image, so null can be
            // returned here without any exception being logged.
            bitmap = BitmapFactory.decodeStream(flushedInputStream, null, options);
        } catch (OutOfMemoryError e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, nativeAd.getRequestID(), "Out of memory error: Could not get remote image, ", e.toString());
            return null;
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, nativeAd.getRequestID(), "Could not get remote image: ", e.toString());
            return null;
        } finally {
            // A close failure discards a bitmap that was already decoded, and the method returns
            // null.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (flushedInputStream != null) {
                    flushedInputStream.close();
                }
            } catch (IOException e) {
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, nativeAd.getRequestID(), "Error closing bitmap stream: ", e.toString());
                return null;
            }
        }
        return bitmap;
    }

    /**
     * Utility class to ensure adequate stream skipping.
     */
    static class FlushedInputStream extends FilterInputStream {

        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        /**
         * Some streams return 0 from skip before reaching the end, which can make decoding stop
         * early. When that happens, one byte is read to force progress. For example, with n = 10,
         * if in.skip returns 4 and then 0, read() consumes one byte, giving a total of 5, and the
         * loop continues. Fewer than n bytes are reported only at EOF.
         */
        @Override
        public long skip(long n) throws IOException{
            long totalBytesSkipped = 0L;
            long bytesSkipped; // value returned by in.skip(n-totalBytesSkipped)
            while (totalBytesSkipped < n) {
                bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int bytes = read();
                    if (bytes < 0) {
                        break;  // we reached EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }

    }
}
