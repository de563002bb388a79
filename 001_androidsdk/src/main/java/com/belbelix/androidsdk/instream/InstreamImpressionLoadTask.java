/*
 * Sends one impression request in the background and reports whether it counted. doInBackground
 * issues a GET to the URL given to execute. It succeeds only when the HTTP status is 200 and the
 * JSON body has a message and a code of 0. Any other outcome, including network or parse errors,
 * yields false. onPostExecute passes the result and the URL given at construction to the ad's
 * impression listener, which is the ad itself.
 */
package com.belbelix.androidsdk.instream;

import android.os.AsyncTask;

import com.belbelix.androidsdk.common.HttpClientFactory;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InstreamImpressionLoadTask extends AsyncTask<String, String, Boolean> {

    private static final String ENCODING = "UTF-8";

    private InstreamAd mInstreamAd = null;
    private String url;

    InstreamImpressionLoadTask(InstreamAd nativeAd, String url) {
        this.mInstreamAd = nativeAd;
        this.url = url;
    }

    @Override
    protected Boolean doInBackground(String... uri) {
        Boolean result = false;
        String serverMessage = null;
        int statusCode = 0;

        HttpClient httpclient = HttpClientFactory.create();

        try {
            HttpGet httpget = new HttpGet(uri[0]);
            HttpResponse response = httpclient.execute(httpget);
            String sResponse = EntityUtils.toString(response.getEntity(), ENCODING);
            JSONObject tempResponse = new JSONObject(sResponse);

            // check status code
            StatusLine status = response.getStatusLine();
            Boolean isValid = (status.getStatusCode() == 200);

            // get message and status code from json response
            serverMessage = tempResponse.getString("message");
            statusCode = tempResponse.getInt("code");
            // For example, status 200 with code 0 gives true, which the ad records as state 2.
            // Code 5 or status 500 gives false, which the ad records as state 0.
            result = (isValid && statusCode == 0) ? true : false;

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e) {

        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Reports with the constructor URL, so it must be the same string passed to execute for
        // the ad's map entry to match.
        this.mInstreamAd.getImpressionListener().impressionResult(result, this.url);
    }

}
