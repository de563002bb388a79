/*
 * Sends one GET to an impression URL on a background thread using the supplied HttpClient and
 * reports the outcome on the UI thread. Only an HTTP 200 counts as success; any other status or
 * any exception produces onFailure, and exceptions are also logged locally and to Sentry along
 * with the URL. The client's connection manager is shut down after the request, so that client is
 * not reusable.
 */
package com.belbelix.androidsdk.common;

import android.os.AsyncTask;

import com.belbelix.androidsdk.common.logging.AvocarotLogger;
import com.belbelix.androidsdk.common.logging.BelbelixSentryEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;

/**
 * Executes GET request with the Impression Url provided by the Belbelix endpoint
 *
 */
public class ImpressionLoadTask extends AsyncTask<String, String, Boolean> {

    private ImpressionLoadTaskListener mImpressionLoadTaskListener = null;
    private HttpClient mHttpClient = null;

    private static final String ENCODING = "UTF-8";

    public ImpressionLoadTask(ImpressionLoadTaskListener impressionLoadTaskListener,HttpClient httpClient){
        mImpressionLoadTaskListener = impressionLoadTaskListener;
        mHttpClient = httpClient;
    }

    @Override
    protected Boolean doInBackground(String... uri) {
        // Starts false, so every path except a 200 reply reports failure; for example, a 204 or
        // 302 reply returns false.
        Boolean success = false;
        try{

            // Only the first argument is used, and it is also the URL reported in the Sentry tags
            // on failure.
            final HttpGet httpGet = new HttpGet(uri[0]);

            final HttpResponse httpResponse = mHttpClient.execute(httpGet);

            if(httpResponse.getStatusLine().getStatusCode() == 200) success = true;

        } catch(Exception e){

            Map<String, String> tags = new HashMap<String, String>();
            tags.put("Message", e.toString());
            tags.put("Url", uri[0]);
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, "Impression URL destination could not be reached: " + e.toString());
            AvocarotLogger.BelbelixLogSentry(AvocarotLogger.Levels.WARN, BelbelixSentryEvent.FAILED_TO_REGISTER_IMPRESSION.toString(), tags);
        } finally {
            // Runs on success and failure alike, releasing the passed client's connections before
            // the result is returned.
            if(mHttpClient != null) {
                ClientConnectionManager connectionManager = mHttpClient.getConnectionManager();
                if (connectionManager != null) {
                    connectionManager.shutdown();
                }
                mHttpClient = null;
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // A listener that throws is only logged, so the task itself never fails here.
        try{

            //Call back Model
            if (result) {
                mImpressionLoadTaskListener.onSuccess();
            } else {
                mImpressionLoadTaskListener.onFailure();
            }

        } catch(Exception e){
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, "Impression result fetched but Caller could not be reached: " + e.toString());

        }

    }

    //Listener class for Impression requests
    public static interface ImpressionLoadTaskListener{
        public void onSuccess();
        public void onFailure();
    }
}
