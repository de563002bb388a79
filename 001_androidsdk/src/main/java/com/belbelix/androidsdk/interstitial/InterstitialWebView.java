package com.belbelix.androidsdk.interstitial;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;

/**
 * Component that gets created on load of the Interstitial Ad by the BelbelixInterstitial Controller
 */
public class InterstitialWebView extends WebView {
    public InterstitialWebView(Context context, BelbelixInterstitial adapter){
        // Built on the application context rather than the Activity passed in.
        super(context.getApplicationContext());
        setWebViewClient(new InterstitialViewClient(adapter));
        getSettings().setJavaScriptEnabled(true);
        getSettings().setSupportZoom(false);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        // Alpha 0 makes the background fully transparent, so the Activity shows through wherever
        // the HTML paints nothing.
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        setHorizontalScrollBarEnabled(true);
        setHorizontalScrollbarOverlay(false);
        setVerticalScrollBarEnabled(true);
        setVerticalScrollbarOverlay(false);
    }

    /**
     * Load HTML Ad into WebView
     * @param html HTML Ad to be loaded
     */
    public void loadHtmlAd(String html){
        // A null base URL loads the HTML under about:blank.
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
