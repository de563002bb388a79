/*
 * Downloads one URL with a fresh DefaultHttpClient on a background thread and hands the wrapped
 * reply to an ImageLoadTaskListener. Failures are reported from doInBackground, on the background
 * thread, while success is reported from onPostExecute, on the UI thread.
 */
package com.belbelix.androidsdk.common;

import android.os.AsyncTask;

import com.belbelix.androidsdk.common.logging.AvocarotLogger;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoadTask extends AsyncTask<String, Void, ImageResponse > {


    private ImageLoadTaskListener mImageLoadListener = null;
    public ImageLoadTask(ImageLoadTaskListener imageLoadListener){
        mImageLoadListener = imageLoadListener;
    }

    @Override
    protected ImageResponse doInBackground(String... myurl) {
        ImageResponse imageResponse = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();

            // Prepare a request object
            HttpGet request = new HttpGet();
            // Only the first argument is used; a malformed URL throws URISyntaxException here, and
            // its text goes to onFailure.
            request.setURI(new URI(myurl[0]));

            // Execute the request
            final HttpResponse response = httpclient.execute(request);

            // If anything above threw, the result stays null, which makes onPostExecute skip
            // onSuccess, so the listener hears a single outcome.
            imageResponse = new ImageResponse(response);

        }catch(Exception e){
            mImageLoadListener.onFailure(e.toString());
        } catch(Error e){
            mImageLoadListener.onFailure(e.toString());
        }

        return imageResponse;
    }

    @Override
    protected void onPostExecute(ImageResponse imageResponse) {

        try {

            //Call back Model
            if (imageResponse != null) {
                mImageLoadListener.onSuccess(imageResponse);
            }

        } catch (Exception e){
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, "Fetched image asset but could not notify Caller: " + e.toString());
        }

    }

    public static interface ImageLoadTaskListener {

        public void onSuccess(ImageResponse imageResponse);

        public void onFailure(String reason);
    }
}
