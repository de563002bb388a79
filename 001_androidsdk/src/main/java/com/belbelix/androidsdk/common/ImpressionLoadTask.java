/*
 * Sends one impression request off the main thread and reports the outcome to the ad's impression
 * listener. doInBackground issues a GET and counts only status 200 as success; any exception gives
 * false. onPostExecute then hands that result, with the stored URL, to the AdFormat's listener on
 * the UI thread.
 */
package com.belbelix.androidsdk.common;

import android.os.AsyncTask;

import com.belbelix.androidsdk.utils.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ImpressionLoadTask extends AsyncTask<String, String, Boolean> {
    private final static String ENCODING = "UTF-8";

    // Need parent object to call impressionResult()
    private AdFormat mAdFormat = null;

    // The URL of the impression
    private String mUrl;

    ImpressionLoadTask(AdFormat nativeAd, String url) {
        mAdFormat = nativeAd;
        mUrl = url;
    }

    @Override
    protected Boolean doInBackground(String... uri) {
        HttpClient httpclient = HttpClientFactory.create();
        Boolean result = false;
        try {
            // Only the first argument is requested, while mUrl is what gets reported, so both
            // should be the same URL.
            HttpResponse response = httpclient.execute(new HttpGet(uri[0]));
            // Only return success after gets OK status
            result = response.getStatusLine().getStatusCode() == 200;
        } catch (Exception e) {
            Logger.BelbelixLog(Logger.Levels.WARN, "Impression URL destination could not be reached: " + e.toString());
        }
        return result;
    }

    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        try {
            // A null ad or listener throws here and is only logged, so that result is lost.
            mAdFormat.getImpressionListener().impressionResult(result, mUrl);
        } catch (Exception e) {
            Logger.BelbelixLog(Logger.Levels.WARN, "Impression result is available but Native Ad Object could not be reached: " + e.toString());
        }
    }
}
