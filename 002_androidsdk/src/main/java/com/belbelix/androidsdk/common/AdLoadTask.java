/*
 * Fetches an ad for one placement off the UI thread. doInBackground builds a JSON request through
 * AdRequestFactory, posts it with the API key in the Authorization header, and parses the reply
 * into an AdResponse. A dynamic layout is requested only while DynamicLayoutManager.contains
 * reports none for the placement, and any layout returned is stored there for later requests.
 * onPostExecute then reports onSuccess with the response, or onFailure with the caught exception,
 * to the AdLoadTaskListener. The given HttpClient is shut down after its single request, so each
 * task needs its own client.
 */
package com.belbelix.androidsdk.common;

import android.os.AsyncTask;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.common.logging.AvocarotLogger;
import com.belbelix.androidsdk.common.logging.BelbelixSentryEvent;
import com.belbelix.androidsdk.common.managers.DynamicLayoutManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;

/**
 * Executes Fetch Ad Request HTTP Post request to the Belbelix Server
 *
 */
public class AdLoadTask extends AsyncTask<String, Void, AdResponse> {

    private boolean mPreloaded = false;
    private int mSlots = 0;
    private AdLoadTaskListener mAdLoadTaskListener = null;
    private HttpClient mHttpClient = null;
    /**
     * Set only in the catch block; onPostExecute checks this flag rather than a null result to
     * choose between onSuccess and onFailure.
     */
    private boolean mFailed = false;
    private Exception mException = null;

    public AdLoadTask(boolean preloaded, int slots,HttpClient httpClient, AdLoadTaskListener adLoadTaskListener) {
        mHttpClient = httpClient;
        mPreloaded = preloaded;
        mSlots = slots;
        mAdLoadTaskListener = adLoadTaskListener;
    }

    @Override
    protected AdResponse doInBackground(String... placement) {
        AdResponse adResponse = null;
        try {
            // Only the first argument is read; if execute is called with no placement name, the
            // index error is caught below and reported as a failure.
            String placementName = placement[0];

            boolean requestDynamicLayout = !DynamicLayoutManager.contains(placementName);

            AdRequest adRequest = AdRequestFactory.createWithPlacementName(placementName,mPreloaded,mSlots,requestDynamicLayout);

            //Execute HTTP Post Request
            HttpPost httpPostRequest = new HttpPost("https://ads.adserver.example/requests");
            httpPostRequest.addHeader("Content-Type", "application/json");
            httpPostRequest.addHeader("Authorization", Belbelix.getApiKey());
            httpPostRequest.setEntity(adRequest.getStringEntity());
            HttpResponse response = mHttpClient.execute(httpPostRequest);

            //Process Response
            adResponse = AdResponse.createFromHttpResponse(response);
            // processResponse throws on an empty body or missing JSON keys, which lands in the
            // catch below; a non-200 status alone does not throw, so the listener can receive a
            // response whose isValid is false.
            adResponse.processResponse();

            if(adResponse.getDynamicLayout() != null){
                DynamicLayoutManager.addLayoutForPlacement(placementName,adResponse.getDynamicLayout());
            }

        } catch (Exception e) {
            // This block runs on the background thread, so the failure is kept for onPostExecute,
            // which calls onFailure on the UI thread as it calls onSuccess.
            Map<String, String> tags = new HashMap<String, String>();
            tags.put("Caller", "AdLoadTask");
            tags.put("Message",e.toString());
            AvocarotLogger.BelbelixLogSentry(AvocarotLogger.Levels.ERROR, BelbelixSentryEvent.FAILED_TO_PROCESS_AD.toString(), tags);
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR,"Could not load Ad for placement: "  + e.toString());

            // onPostExecute notifies the caller of the failure instead of calling onSuccess.
            mException = e;
            mFailed = true;
            return null;

        } finally {
            // Runs after either return path, so the client's connections are released on failure
            // as well as on success.
            if(mHttpClient != null) {
                ClientConnectionManager connectionManager = mHttpClient.getConnectionManager();
                if (connectionManager != null) {
                    connectionManager.shutdown();
                }
                mHttpClient = null;
            }
        }

        return adResponse;
    }

    @Override
    protected void onPostExecute(AdResponse adResponse) {
        super.onPostExecute(adResponse);

        // Exceptions thrown by the listener's own callbacks are caught and only logged, so a
        // throwing onSuccess never falls through to onFailure.
        try{
            //Caller has not been notified about any errors
            if(!mFailed) {
                //Notify Caller
                mAdLoadTaskListener.onSuccess(adResponse);
            } else {
                //Notify Caller for failure
                mAdLoadTaskListener.onFailure(mException);
            }
        } catch(Exception e){
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, "AdResponse was fetched but controller could not be notified");
        }
    }
    //Listener class for Ad load notifications
    public static interface AdLoadTaskListener {
        /**
         * Both callbacks are invoked on the UI thread from onPostExecute, and at most one of them
         * is called per task.
         */
        public void onSuccess(AdResponse adResponse);
        public void onFailure(Exception e);
    }
}
