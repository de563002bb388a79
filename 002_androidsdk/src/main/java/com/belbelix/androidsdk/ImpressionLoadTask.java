/*
 * Sends one GET request on a background thread to the URL given as the task's first argument, then
 * tells the listener on the UI thread whether the server answered with status 200. doInBackground
 * returns a Boolean, and onPostExecute maps it to onSuccess or onFailure. The HttpClient passed in
 * is shut down after its request and then dropped.
 */
package com.belbelix.androidsdk;

import android.os.AsyncTask;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;

/**
 * Requests an impression URL and reports to the listener whether it answered with HTTP 200.
 */
class ImpressionLoadTask extends AsyncTask<String, String, Boolean> {

    private final static String ENCODING = "UTF-8";

    public interface ImpressionLoadTaskListener {
        public void onSuccess();
        public void onFailure();
    }

    private ImpressionLoadTaskListener mImpressionLoadTaskListener = null;
    private HttpClient mHttpClient = null;

    public ImpressionLoadTask(ImpressionLoadTaskListener impressionLoadTaskListener, HttpClient httpClient) {
        mImpressionLoadTaskListener = impressionLoadTaskListener;
        mHttpClient = httpClient;
    }

    @Override
    public Boolean doInBackground(String... uri) {
        // Stays false if execute throws, for example on an unreachable host or a malformed URL, so
        // every exception is reported as a failure.
        Boolean result = false;
        try {
            // Only the first argument is used, and any further URIs are ignored.
            HttpGet httpGet = new HttpGet(uri[0]);
            HttpResponse httpResponse = mHttpClient.execute(httpGet);
            // Any status other than 200, such as 204 or an unfollowed redirect, counts as failure.
            result = (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
        } catch (Exception e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Impression URL destination could not be reached: ", "ImpressionLoadTask", e, "URL", uri[0]);
        } finally {
            // The client is used for a single request only
            if (mHttpClient != null) {
                ClientConnectionManager manager = mHttpClient.getConnectionManager();
                if (manager != null)
                    manager.shutdown();
                mHttpClient = null;
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        try {
            // An exception thrown by the listener is caught and logged as a warning, not
            // propagated.
            if (result)
                mImpressionLoadTaskListener.onSuccess();
            else
                mImpressionLoadTaskListener.onFailure();
        } catch (Exception e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Impression result fetched but Caller could not be reached: " + e.toString());
        }
    }
}
