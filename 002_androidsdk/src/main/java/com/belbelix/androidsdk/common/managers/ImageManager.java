package com.belbelix.androidsdk.common.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.belbelix.androidsdk.common.ImageLoadTask;
import com.belbelix.androidsdk.common.ImageResponse;
import com.belbelix.androidsdk.common.logging.AvocarotLogger;
import com.belbelix.androidsdk.common.logging.BelbelixSentryEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes remote images into bitmaps no wider than the screen's shorter side and caches them by
 * key.
 */
public class ImageManager {

    /**
     * 2,097,152 bytes at 4 bytes per pixel allows about 524,288 pixels, for example 1024×512.
     */
    private static final int MAX_BITMAP_SIZE = 2097152; // 2 MB

    /**
     * 0 means not initialized. isInitialized reports false, and extractBitmap returns null for
     * every image until it is set.
     */
    protected static int maxWidth = 0;

    /**
     * Must be called before any operations include drawing and retrieving Images.
     * Whenever bitmaps are initialized a call to {@link CacheManager#getBitmapFromMemCache(String)}
     * will be able to retrieve the cached object.
     *
     * @param context
     */
    public static void initialize(Context context) {
        CacheManager.initialize(context);

        try {
            // The screen is measured only once; reset sets this back to 0 so the next initialize
            // measures again.
            if (maxWidth == 0) {
                WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    size.set(display.getWidth(), display.getHeight());
                } else {
                    display.getSize(size);
                }
                // Using the shorter side keeps one bound for portrait and landscape. For example,
                // 1080×1920 gives 1080.
                maxWidth = Math.min(size.x, size.y);
            }
        } catch (Exception e) {
            // On failure maxWidth stays 0, so later images decode to null until a successful
            // initialize.
            Map tags = new HashMap();
            tags.put("Caller", "Image Manager");
            tags.put("Message", e.toString());
            AvocarotLogger.BelbelixLogSentry(AvocarotLogger.Levels.ERROR, BelbelixSentryEvent.FAILED_TO_INITIALIZE_MANAGER.toString(), tags);
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Failed to initialize Image Manager");
        }
    }

    /**
     * Allows the use of stored images, whether they are local or remote.
     * Keys are used for retrieval of the stored objects.
     * Once the Image to be stored is resolved, a bitmap creation follows and the image is given cached for future use.
     * Additionally, the callback helps indicate the availability
     * of the resource and should give feedback of the status at the end.
     *
     * @param key                   A key for the Image that is being retrieved.
     * @param imageServiceListener  A callback for service status.
     * @return                      null if Image is not yet resolved or the returned bitmap if stored.
     */
    public static Bitmap getImageWithKey(String key, final ImageManagerListener imageServiceListener) {
        final String url = key;
        // A one-element array lets the callback assign the bitmap. The callback runs after this
        // method returns, so a cache miss normally returns null, and callers fetch again after
        // onSuccess, which then hits the cache.
        final Bitmap[] img = new Bitmap[1];
        img[0] = CacheManager.getBitmapFromMemCache(key);
        if (img[0] != null) {
            if (imageServiceListener != null) {
                imageServiceListener.onSuccess();
            }
            return img[0];
        }

        ImageLoadTask imageAssetLoadTask = new ImageLoadTask(new ImageLoadTask.ImageLoadTaskListener() {

            @Override
            public void onSuccess(ImageResponse response) {
                // onSuccess is still signalled when decoding yields null, so success does not
                // guarantee a bitmap.
                img[0] = extractBitmap(response, maxWidth);
                CacheManager.addBitmapToMemoryCache(url, img[0]);
                if (imageServiceListener != null) {
                    imageServiceListener.onSuccess();
                }
            }

            @Override
            public void onFailure(String message) {
                Map tags = new HashMap();
                tags.put("Caller", "ImageLoadTask");
                tags.put("Message", message);
                AvocarotLogger.BelbelixLogSentry(AvocarotLogger.Levels.ERROR, BelbelixSentryEvent.FAILED_TO_PROCESS_AD.toString(),tags);
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Could not finish Load Task for image: " + message);
                if (imageServiceListener != null) {
                    imageServiceListener.onFailure();
                }
            }
        });

        imageAssetLoadTask.execute(key);
        return img[0];
    }

    /**
     * Example: 4000×3000 with maxWidth 1080 gives a sample size of 2. The estimate of 12,000,000
     * bytes exceeds the limit, so the sample size grows to 4 and then 8 (750,000 bytes). The
     * 500×375 result needs no further scaling.
     */
    protected static Bitmap extractBitmap(ImageResponse response, int maxWidth) {

        if (response == null || maxWidth <= 0) {
            return null;
        }

        try {
            byte[] bytes = response.getByteArray();

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            // Calculate sampling resize
            options.inSampleSize = calculateInSampleSize(options.outWidth, maxWidth);

            // Downsample further until the decoded size fits the memory limit
            while (getMemBytes(options) > MAX_BITMAP_SIZE) options.inSampleSize *= 2;

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            Bitmap subsampledBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (subsampledBitmap == null) return null;

            int scaledHeight;
            Bitmap finalBitmap;
            final int width = subsampledBitmap.getWidth();
            // Power-of-two sampling can leave the width above maxWidth, so it is scaled exactly,
            // keeping the aspect ratio. For example, 1500×1000 with maxWidth 1080 becomes
            // 1080×720.
            if (width > maxWidth) {
                scaledHeight = (int) ((double) subsampledBitmap.getHeight() * maxWidth / subsampledBitmap.getWidth());
                finalBitmap = Bitmap.createScaledBitmap(subsampledBitmap, maxWidth, scaledHeight, true);
                // The scaled bitmap has a different width, so it is a separate object and the
                // intermediate can be recycled to free its memory.
                subsampledBitmap.recycle();
            } else {
                finalBitmap = subsampledBitmap;
            }

            return finalBitmap;
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Could not extract image from byteArray: " + e.toString());
            return null;
        } catch (Error error) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Could not extract image from byteArray: " + error.toString());
            return null;
        }
    }

    /**
     * Assumes 4 bytes per pixel and an exact division of each side. For example, 2000×1000 at
     * sample size 2 gives 2,000,000 bytes.
     */
    public static long getMemBytes(BitmapFactory.Options options) {
        // A 32 bit bitmap uses 4 bytes per pixel
        return 4L * options.outWidth * options.outHeight / options.inSampleSize / options.inSampleSize;
    }

    /**
     * Returns the largest power of two that keeps width/size at or above reqWidth, and 1 when
     * width is at most reqWidth. For example, 4000 and 1080 give 2. reqWidth must be positive, or
     * the loop condition always holds.
     */
    public static int calculateInSampleSize(int width, int reqWidth) {

        int inSampleSize = 1;
        if (width > reqWidth) {
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps scaled image
            // width larger than the requested width.
            while ((halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Checks the state of Image factory.
     * @return true if factory was properly initialized, false otherwise.
     */
    public static boolean isInitialized() {
        return maxWidth != 0;
    }

    public static void reset() {
        CacheManager.reset();
        maxWidth = 0;
    }

    public interface ImageManagerListener {
        void onSuccess();
        void onFailure();
    }
}
