/*
 * Fetches one ad in the background. doInBackground builds an AdRequest for a placement, posts it
 * as JSON to Config.getAdRequestEndpoint with the API key in the Authorization header, and parses
 * the reply into an AdResponse. onPostExecute then hands that response to the BelbelixBase caller.
 * Each task owns one HttpClient, which the constructor creates and which is shut down after the
 * single request.
 */
package com.belbelix.androidsdk.common;

import android.os.AsyncTask;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.BelbelixBase;
import com.belbelix.androidsdk.utils.Config;
import com.belbelix.androidsdk.utils.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;

public class AdLoadTask extends AsyncTask<String, Void, AdResponse> {

    protected boolean mPreloaded;
    protected int mSlots;
    protected HttpClient mHttpClient;
    protected BelbelixBase mCaller;
    protected Exception mException;

    /**
     * The timeout goes to both the connect and read limits, in milliseconds; the other constructor
     * uses HttpClientFactory.DEFAULT_TIMEOUT instead.
     */
    public AdLoadTask(boolean preloaded, int timeout, int slots, BelbelixBase caller) {
        mHttpClient = HttpClientFactory.createWithTimeout(timeout);
        mPreloaded = preloaded;
        mSlots = slots;
        mCaller = caller;
    }

    public AdLoadTask(boolean preloaded, int slots, BelbelixBase caller) {
        mHttpClient = HttpClientFactory.create();
        mPreloaded = preloaded;
        mSlots = slots;
        mCaller = caller;
    }

    /**
     * Only the first placement argument is used. A failure while building, sending or parsing is
     * kept for onPostExecute, which reports it on the main thread; the task then returns null.
     */
    protected AdResponse doInBackground(String... placement) {
        AdResponse adResponse = null;
        try {
            AdRequest request = AdRequestFactory.createWithPlacementName(placement[0], mPreloaded, mSlots);
            HttpPost httpPost = new HttpPost(Config.getAdRequestEndpoint());
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.addHeader("Authorization", Belbelix.getApiKey());
            httpPost.setEntity(request.getStringEntity());

            // A non-200 status does not throw here; AdResponse decides whether the reply is valid.
            HttpResponse response = mHttpClient.execute(httpPost);
            adResponse = AdResponse.createFromHttpResponse(response);
            // processResponse throws on an empty body or on missing JSON keys. That exception
            // lands in the catch below and turns into a null result.
            adResponse.processResponse();

        } catch (Exception e) {
            Logger.BelbelixLog(Logger.Levels.ERROR, "Could not fetch Ad: " + e.toString());
            mException = e;
            adResponse = null;
        } finally {
            // Runs on both the success and the failure path, so the connections are released and
            // the client is dropped after this one request.
            if (mHttpClient != null) {
                ClientConnectionManager manager = mHttpClient.getConnectionManager();
                if (manager != null) {
                    manager.shutdown();
                }
                mHttpClient = null;
            }
        }
        return adResponse;
    }

    /**
     * A null response means doInBackground failed: the failure is reported as adDidFailToLoad and
     * the caller is reset. Exceptions thrown by the caller are logged rather than rethrown.
     */
    protected void onPostExecute(AdResponse response) {
        super.onPostExecute(response);
        if (response == null) {
            Logger.BelbelixLog(Logger.Levels.ERROR, "Ad response was empty ");
            mCaller.sendToAdListener(AdListenerEvents.adDidFailToLoad, null, mException, null);
            mCaller.resetControllerState();
        } else {
            try {
                mCaller.adHasLoaded(response);
            } catch (Exception e) {
                Logger.BelbelixLog(Logger.Levels.WARN, "Response was fetched but couldn't notify controller: " + e.toString());
            }
        }
    }

}
