/*
 * Fetches ads for one request on a background thread and reports the outcome to a listener on the
 * UI thread. doInBackground posts the request as JSON to the ad server, using the API key as the
 * Authorization header, and wraps the reply in a BaseAdResponse. It also updates or reuses the
 * cached dynamic layout for the placement and orientation. Any exception is returned as the result
 * instead of being thrown. onPostExecute then sorts the result into exactly one success or failure
 * callback.
 */
package com.belbelix.androidsdk;

import android.os.AsyncTask;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.json.JSONObject;

/**
 * Async Task to fetch ads from the server
 * */
class AdLoadTask extends AsyncTask<Void, Void, Object> {
    String apiKey;
    AdLoadTaskListener adLoadTaskListener = null;
    BaseAdRequest request = null;
    HttpClient mHttpClient = null;
    JSONObject cachedJson = null;

    interface AdLoadTaskListener {
        void onLoadAdSuccess(BaseAdRequest request, BaseAdResponse response);

        void onLoadAdFailure(BaseAdRequest request, AdError error, Exception exception);
    }

    AdLoadTask(String apiKey, BaseAdRequest request, AdLoadTaskListener listener, HttpClient httpClient) {
        this.apiKey = apiKey;
        this.adLoadTaskListener = listener;
        this.request = request;
        this.mHttpClient = httpClient;
        // The cached layout is read once, when the task is built, so a reply without a layout
        // falls back to what was cached before this request.
        cachedJson = DynamicLayoutManager.getLayoutForPlacement(request.placementName, request.deviceInfo.orientation);
    }

    /**
     * Implement async task
     *  - make api call and build an object with response's data
     * @return The ad response, an exception or null
     * */
    @Override
    public Object doInBackground(Void... params) {
        BaseAdResponse response = null;
        try {
            HttpPost httpPost = new HttpPost("https://ads.belbelix.com/requests");
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.addHeader("Authorization", apiKey);
            httpPost.setEntity(request.getStringEntity());
            HttpResponse httpResponse = mHttpClient.execute(httpPost);
            response = new BaseAdResponse(httpResponse);
            // A layout sent by the server replaces the cached entry for this placement and
            // orientation; only when none is sent is the earlier cached copy attached to the
            // response.
            if (response.getDynamicLayout()!=null) {
                DynamicLayoutManager.addLayoutForPlacement(request.placementName, request.deviceInfo.orientation, response.getDynamicLayout());
            } else if (cachedJson!=null) {
                response.setCachedDynamicLayout(cachedJson);
            }
        } catch (Exception e) {
            // The exception becomes the task's result so onPostExecute can pass it to
            // onLoadAdFailure with GENERIC; the finally block still runs first.
            return e;
        } finally {
            // The client's connection manager is shut down after one request, whether it succeeded
            // or failed, and the field is nulled so the task keeps no reference to it.
            if (mHttpClient != null) {
                ClientConnectionManager cManager = mHttpClient.getConnectionManager();
                if (cManager != null) {
                    cManager.shutdown();
                }
                mHttpClient = null;
            }
        }
        return response;
    }

    @Override
    /**
     * Implements onPostExecute function to handle the response of the api call.
     * Base on the response type invokes the appropriate callback of the result listener
     * */
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        try {
            if (result != null) {
                if (result instanceof BaseAdResponse) {
                    BaseAdResponse responseResult = (BaseAdResponse) result;
                    // Success needs both a valid and a filled response. A valid but unfilled
                    // response reaches onLoadAdFailure with the request, a null error and an
                    // exception carrying the server's message.
                    if (responseResult.isValid() && responseResult.isFilled()) {
                        adLoadTaskListener.onLoadAdSuccess(request, responseResult);
                    } else {
                        // An invalid response is reported with GENERIC, unlike the unfilled case.
                        if (!responseResult.isValid())
                            adLoadTaskListener.onLoadAdFailure(request, AdError.GENERIC, new Exception("Response not valid : " + responseResult.getMessage()));
                        else
                            adLoadTaskListener.onLoadAdFailure(request, null, new Exception("Response not filled : " + responseResult.getMessage()));
                    }
                } else if (result instanceof Exception) {
                    adLoadTaskListener.onLoadAdFailure(request, AdError.GENERIC, (Exception) result);
                } else {
                    adLoadTaskListener.onLoadAdFailure(request, AdError.GENERIC, new Exception("AdLoadTask returns unknown object " + result));
                }
            } else {
                adLoadTaskListener.onLoadAdFailure(request, AdError.GENERIC, new Exception("AdLoadTask returns null"));
            }
        } catch (Exception e) {
            // An exception thrown by a listener callback is logged as a warning here instead of
            // reaching the UI thread.
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "AdResponse was fetched but controller could not be notified");
        }
    }
}
