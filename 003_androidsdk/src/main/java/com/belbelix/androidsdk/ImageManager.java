/*
 * Loads bitmaps by URL into image views and listeners, serving memory-cache hits at once and
 * otherwise starting an ImageLoadTask only when nothing is already registered for that URL.
 * Waiting callers are kept in two maps keyed by URL. The task reports back through onSuccess or
 * onFailure, which cache the result, notify and drop each listener, and fill each registered view
 * whose tag still holds that URL. While a view waits, it is wrapped with a centered spinner in a
 * new RelativeLayout, and the wrapper is taken out again once its bitmap arrives. After clear(),
 * new loads are refused and late task results touch neither cache nor maps.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Implements the ImageLoadTask listener so the tasks it creates with this can report back through
 * onSuccess and onFailure.
 */
class ImageManager implements ImageLoadTask.ImageLoadTaskListener {

    /**
     * Base64 text of the fallback bitmap that getErrorImage decodes for views whose download
     * fails.
     */
    private final String ERROR_IMAGE = "iVBORw0KGgoAAAANSUhEUgAAAQAAAAEACAYAAABccqhmAAAH6klEQVR42u3dT6hcZxkH4BJCKSWEIiGIiGRRgnQh4kpEuhLpKgtxUVy4KOLClYvgQkrBpQspXXRVRERC6EKKiy5EQilSpCn33sycmbncFClSpEgJUkIIUkJ9P7xXY5rc3Hdm7nnPnDwPvBAIM+fc78/vfN/8OfPYYwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADBeXdddUI9uVY8/im1vb3+mHt2qHn8Uqx6ASgBQqHoAKgFAoeoBqAQAhaoHoBIAFKoegEoAUKh6ACoBQKHqAagEAIWqB6ASABSqHoBKAFCoegAqAUCh6gGoBACFsgNmZ2fn5cVicV4Nr1rfCABSlrhq/Lz6nLm/1jcCgBQBMB4CgDQBMB4CgDQBMB4CgDQBMB4CgDQBMB4CgDQBMB4CgDQBMB4CgLQhBkDXdae2trbOzmazx6vbZ5MIANKGEgDXrl37bjz35aiP7jrWnajdnZ2dX00mk/PVbTV0AoC06gCIif90POfbRzjupxEEr8zn8yeq22yoBABplQEQE/rb8Xz/zBw/HvNebA2+UN1uQyQASKsKgLjyfzWe65Mljt9C4J29vT2vD9xDAJBWEQBxBT8Rz/PuMpP/oCJAXqxuu6ERAKRVBEBM3u+tMvn36+bu7u5T1e03JAKAtIoAiOd4cw0B8NlkMvlxdfsNiQAgre8AiP37yXiOW+sIgFhJvF7dfkMiAEjrOwCm0+lX1jH5918M3KluvyERAKT1HQDz+fyZdQVArAD2+m6vOP/TXdcN8h0IAUBawQrgS2tcAbzXd3tF6FyK477U93GPQgCQ1ncAXLlypb0FeGNNK4Df9tlWk8nkB/vH/lf8+2t9HvsoBABpfQfA/jEvryMAYjXxfF/tFMv+9trFfz+1GKuArdgOnOzr+EdsVwFATkUAxJX72TUs/z+6fv16L98LiIl+Io731n3OYVBfjRYApFUEQBOT5w+rBEAswV/oq43iWD97wHncjv97pq/zeBgBQFpVAMTy/Ww81wdL7v0v99U+sfT/etvzH7IS+Uv8LYPYCggA0qoCoImJ83RMoPeTk//1xWLRy9twcZwn4vzmR9iOXOzjfB5GAJBWGQBN7K+fikn9Wjzvpw+ZZDdiuf2TPtsmzuuVI7bJ7SHcsEQAkFYdAAdiqX2ufcOvvdgW9WGb8G11EPX7tt+Pq/GpPtslVifPJV+UfCcec6LPc7yXACBtKAEwJLPZ7Ex7l2GJ1yZ+WnneAoA0AfB5MZHfWObFyahb7XWNqvMWAKQJgP8X240fLTn5D7YCb0eAlGwFBABpAuB/uq5rNyi9uUoA7G8Fen2x8oAAIG1sARBX8Bfbx3azj1ssFifbe/qrTv79uhnnca7vv10AkDamAIgr78X9ZfhfZ7PZl5OP/cWaJv/BVuBPff/9AoC0sQRAXHGf3/7PD4kcTMC9WAl88SiPnU6n39x+yOcQltwK9HrLMgFA2hgCICZ/+3LR7ftchbv5fH7msMfG/5/KfhoxUZ9EuKRWIqsQAKRtegDEBGt3GHrgj4u0r+3GSuCBdw+Oq/Svj2nyHxz/zb7aQgCQtskBEBO73V3ob0eYhO+2W3nd+/hYOazj9uRH2Qr8sKe+FADkbGoAzGaz0+2moIkr8Z/v/jhxPL6Fx8d9BEDUjVipHOn1iBX7UgCQs4kBEJO3vWX3xyWW429FCDx59erVE3FVTj9+xa3AGz30pQAgZxMDYJV9ewuOWPpf7HPy37UVONZbmAkA0jYtANb9fn3P9XGEz9lj7EsBQM4mBUBM/hcGMIlX3Qoc268ZCQDSNiUA4srZvp+/9g/rFG0Fvn9MfSkAyNmEAIjJ/43tNXxJZ0D1j67rzqzeMp/rSwFAztADYDqdnotjpm/OMfSKrcClY+hLAUDOkAOgfYIvJspu9WQ9xq3AhTX3pQAgZ6gBMJ/PH7/fj3GMrP5+2MeUl+hLAUDOEAMgJkX7JZ61/HzY0Cv+zt+ssS8FADlDDIBYGv+yemL2vBV4bk19KQDIGVoAtNtpVU/IgvpwOp2eXrXtBABpQwqAyWRyYfuum3o8ShVbgdfW0JcCgJyhBEBM/nZXnlvVE7GyYvXznRX7UgCQM4QAaPfS3+7vq7lDrg+6rlv6F5AEAGnVAdA+ERfPeVy35Nq4iq3Aqyv0pQAgpzIAZrPZk2u8FfdY6k5sBZ5dsi8FADlVAbBYLNp7/cv+BNfY6/0Wjkv0pQAgpyoA4ir36gAm2mArwvHlJfpSAJBTEQAHP+ChDq07k8nkW8m+FADk9B0A7Sez4jl+t7W1dUkdXtFOLyX7UgCQU7UFYP0EAGkCYDwEAGkCYDwEAGkCYDwEAGkCYDwEAGkCYDwEAGkCYDwEAGkCYDwEAGkCYDwEAGkCYDwEAGnZAdO+pLJYLM6r4VXrGwFAyhIrADWiqh5/FKsegEoAUKh6ACoBQKHqAagEAIWqB6ASABSqHoBKAFCoegAqAUCh6gGoBACFqgegEgAUqh6ASgBQqHoAKgFAoeoBqAQAhbquu6Ae3aoefwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAHCM/g0LA09buJHfMAAAAABJRU5ErkJggg==";
    /**
     * Held weakly so the decoded fallback can be reclaimed under memory pressure.
     */
    protected WeakReference<Bitmap> weakErrorImage = null;

    /**
     * URL to the listeners waiting on its pending download; a key exists from the first
     * registration until the result is delivered, and its presence marks the URL as already
     * requested.
     */
    protected HashMap<String, List<ImageLoadListener>> mCurrentImageLoaders = new HashMap<>();
    /**
     * URL to the views waiting on it, in sets backed by a WeakHashMap so a view that is otherwise
     * unreachable drops out instead of being held by a slow download.
     */
    protected HashMap<String, Set<ImageView>> mCurrentImageViews = new HashMap<>();

    /**
     * Set to null by clear(), which loadImageInto and onSuccess check before using it.
     */
    CacheManager cacheManager;

    public ImageManager(Context context) {
        cacheManager = new CacheManager(context);
    }

    /**
     * Decodes the fallback again whenever no decode has happened yet or the garbage collector has
     * cleared the last bitmap.
     */
    Bitmap getErrorImage() {

        if (weakErrorImage == null || weakErrorImage.get() == null) {

            byte[] errorImageBytes = Base64.decode(ERROR_IMAGE, Base64.DEFAULT);
            weakErrorImage = new WeakReference<>(BitmapFactory.decodeByteArray(errorImageBytes, 0, errorImageBytes.length));
        }

        return weakErrorImage.get();

    }

    /**
     * The shorter overloads pass null for the missing view or listener; with neither, a miss
     * starts a download whose result is only cached.
     */
    public void loadImageInto(String url){
        loadImageInto(url, null, null);
    }

    public void loadImageInto(String url, ImageLoadListener listener){
        loadImageInto(url, null , listener);
    }

    public void loadImageInto(String url, ImageView imageView){
        loadImageInto(url, imageView, null);
    }

    /**
     * Cache hits are delivered synchronously on the calling thread; misses register the view and
     * listener under the URL and start a download only if nothing was registered for it before.
     */
    public void loadImageInto(String url, ImageView imageView, ImageLoadListener listener) {

        if (cacheManager == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.INFO, "Cannot use ImageManager After clear()");
            return;
        }

        if (imageView != null) {
            // Clearing first keeps a reused view from showing its previous image while the new one
            // loads.
            imageView.setImageBitmap(null);
        }
        Bitmap cachedImage = cacheManager.getBitmapFromMemCache(url);

        if (cachedImage != null) {

            if (imageView != null) {
                imageView.setImageBitmap(cachedImage);
                // A download this view still waits on for another URL then leaves it alone.
                imageView.setTag(url);
            }

            if (listener != null) {
                listener.imageHasLoaded(url, cachedImage);
            }

        }
        else {

            // Computed before this call registers anything, since the registrations below would
            // otherwise make the URL always look requested. Example: two views asking for the same
            // uncached URL start one task; the second only joins the set.
            boolean urlIsAlreadyRequested =
                    (mCurrentImageLoaders != null && mCurrentImageLoaders.containsKey(url)) ||
                            (mCurrentImageViews != null && mCurrentImageViews.containsKey(url));

            // Handle progress spinner for loading imageViews
            if (imageView != null && imageView.getParent() != null) {

                ProgressBar relativeProgressBar = null;

                // Reuse a spinner already attached to the parent
                if (imageView.getParent() instanceof View) {
                    // After a first wrap the image's parent is the RelativeLayout wrapper, whose
                    // tag holds its spinner, so a view asked to load again while still wrapped is
                    // not wrapped a second time.
                    Object tag = ((View) imageView.getParent()).getTag();
                    if (tag instanceof ProgressBar) {
                        relativeProgressBar = (ProgressBar) tag;
                    }
                }

                // If not, add one
                if (relativeProgressBar == null) {
                    // Wraps the view and stores the spinner in the tag of the new wrapper, which
                    // is the view's parent from here on.
                    relativeProgressBar = (ProgressBar) replaceImageViewByAddingSpinner(imageView);
                    ((View)imageView.getParent()).setTag(relativeProgressBar);
                }

                // Prepare for progress
                relativeProgressBar.setVisibility(View.VISIBLE);
                // Also tags the view with this URL, which updateAllImageViews compares before
                // writing, so the latest request for a view wins.
                addImageView(url, imageView);

            }

            if (listener != null) {
                addLoadListener(url,listener);
            }

            if (!urlIsAlreadyRequested) {
                // The thread pool executor lets several downloads run in parallel; plain execute
                // is used before Honeycomb.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new ImageLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                } else {
                    new ImageLoadTask(this).execute(url);
                }
            }

        }

    }

    protected void addLoadListener(String url, ImageLoadListener listener) {

        if (mCurrentImageLoaders == null) { return; }

        List<ImageLoadListener> currentList;

        if (mCurrentImageLoaders.containsKey(url)) {
            currentList = mCurrentImageLoaders.get(url);
        } else {
            currentList = new ArrayList<>();
        }

        // A listener added twice is notified twice, since the list keeps duplicates.
        currentList.add(listener);
        mCurrentImageLoaders.put(url, currentList);

    }

    protected void updateAllLoadListener(String url, Bitmap bitmap) {

        if (mCurrentImageLoaders == null) { return; }

        if(mCurrentImageLoaders.containsKey(url)) {

            // Removed before notifying, so a listener that requests the same URL again, even one
            // that misses the cache, starts a fresh download instead of joining this list.
            List<ImageLoadListener> availableList = mCurrentImageLoaders.remove(url);

            for (ImageLoadListener l : availableList) {

                try {
                    if (bitmap != null) {
                        l.imageHasLoaded(url, bitmap);
                    } else {
                        l.imageFailedToLoad(url);
                    }
                } catch (Exception e) {
                    // Failures of a single listener are ignored
                }
            }
        }
    }

    protected void addImageView(String url, ImageView imageView) {

        if (mCurrentImageViews == null) { return; }

        Set<ImageView> currentSet;

        if (mCurrentImageViews.containsKey(url)) {
            currentSet = mCurrentImageViews.get(url);
        } else {
            currentSet = Collections.newSetFromMap(new WeakHashMap<ImageView, Boolean>());
        }

        imageView.setTag(url);
        currentSet.add(imageView);
        mCurrentImageViews.put(url, currentSet);

    }

    protected void updateAllImageViews(String url, Bitmap bitmap) {

        if (mCurrentImageViews == null) { return; }

        if(mCurrentImageViews.containsKey(url)) {

            Set<ImageView> availableImageViewList = mCurrentImageViews.get(url);

            for (ImageView l : availableImageViewList) {

                try {

                    // Skips views that have since been tagged with another URL, whether by a cache
                    // hit or by a newer pending request.
                    if (l != null && l.getTag() != null && TextUtils.equals((String) l.getTag(), url)) {
                        l.setImageBitmap(bitmap);
                        updateImageViewByRemovingSpinner(l);
                    }

                } catch (Exception e) {
                    // Failures of a single image view are ignored
                }

            }

            // Removed only after the loop, so every view registered for this URL is visited once.
            mCurrentImageViews.remove(url);
        }

    }

    @Override
    public void onSuccess(String url, Bitmap response) {

        // Cached before anyone is notified, so a listener that asks for the same URL again gets a
        // cache hit.
        if (cacheManager != null) {
            cacheManager.addBitmapToMemoryCache(url, response);
        }

        updateAllLoadListener(url, response);
        updateAllImageViews(url, response);

    }

    @Override
    public void onFailure(String url, String message) {

        // Views are given the fallback bitmap first, so a listener retrying the URL starts a new
        // download. Listeners get null, which leads to imageFailedToLoad.
        updateAllImageViews(url, getErrorImage());
        updateAllLoadListener(url, null);
        BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not load image : " + message, "ImageManager", null, "URL", url);

    }

    /**
     * Nulling the cache and maps turns later loads and task results into no-ops; the catch absorbs
     * the NullPointerException a second call raises on the already-null maps.
     */
    public void clear() {

        try {
            cacheManager = null;
            mCurrentImageLoaders.clear();
            mCurrentImageLoaders = null;
            mCurrentImageViews.clear();
            mCurrentImageViews = null;
        } catch (Exception e) {
            // It is ok to fail!
        }
    }

    /**
     * Embeds the ImageView in a RelativeLayout and adds a spinner to it. Then returns that spinner
     */
    public View replaceImageViewByAddingSpinner(final ImageView imageView) {

        // Returns null when there is no parent to swap in; loadImageInto only calls it for views
        // that have one.
        if (imageView == null) {
            return null;
        }

        ViewGroup parent = (ViewGroup) imageView.getParent();

        if (parent == null) {
            return null;
        }

        Context context = imageView.getContext();

        // Index and layout params are read before removal so the wrapper can take the image's
        // exact slot and sizing in the parent.
        int index = parent.indexOfChild(imageView);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

        parent.removeView(imageView);

        // Create parent
        RelativeLayout relativeLayout = new RelativeLayout(context);

        // Add Spinner in middle of parent
        ProgressBar spinner;
        try {
            // Asks for the theme's default spinner style, falling back to the plain constructor if
            // that throws.
            spinner = new ProgressBar(context, null, android.R.attr.progressBarStyle);

        } catch (Exception e) {
            spinner = new ProgressBar(context);
        }

        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        relativeLayout.addView(spinner, spinnerParams);

        if (layoutParams == null) {
            // A view that was never given params makes the wrapper wrap its content.
            layoutParams = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        relativeLayout.setLayoutParams(layoutParams);

        // The image keeps its original width and height inside the wrapper, centered and added
        // after the spinner so it draws above it; for example params of 200 by MATCH_PARENT give a
        // 200-pixel-wide image filling the wrapper's height.
        RelativeLayout.LayoutParams rlImageParams = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
        rlImageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        relativeLayout.addView(imageView, rlImageParams);
        parent.addView(relativeLayout, index);
        relativeLayout.requestLayout();

        // The wrapper takes the image's id, so layout rules in the original parent that point at
        // that id now apply to the wrapper.
        relativeLayout.setId(imageView.getId());

        return spinner;

    }

    /**
     * Reverses replaceImageViewByAddingSpinner; a RelativeLayout parent is taken as the wrapper by
     * its type alone, and nothing happens unless that wrapper itself has a ViewGroup parent.
     */
    public void updateImageViewByRemovingSpinner(final ImageView imageView) {

        if (imageView == null) {
            return;
        }

        ViewGroup parentRelativeLayout = (ViewGroup) imageView.getParent();
        if (! (parentRelativeLayout instanceof RelativeLayout) ) {
            return;
        }

        RelativeLayout relativeLayout = (RelativeLayout) parentRelativeLayout;
        ViewParent root = relativeLayout.getParent();

        if (! (root instanceof ViewGroup) ) {
            return;
        }

        ViewGroup parent = (ViewGroup) root;

        // The wrapper's params are the ones the image had before wrapping, so the image returns to
        // the same slot and size, and the wrapper with the spinner in its tag is dropped.
        int index = parent.indexOfChild(relativeLayout);
        ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();

        parent.removeView(relativeLayout);
        relativeLayout.removeView(imageView);
        parent.addView(imageView, index, layoutParams);
        parent.requestLayout();

    }

}
