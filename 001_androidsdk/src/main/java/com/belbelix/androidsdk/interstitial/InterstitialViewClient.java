/*
 * Routes each page navigation in the interstitial's web view: links using the belbelix scheme are
 * treated as commands, and all other URLs are handed to the adapter instead of loading in the
 * view.
 */
package com.belbelix.androidsdk.interstitial;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belbelix.androidsdk.debug.AvocarotLogger;

class InterstitialViewClient extends WebViewClient {

    private BelbelixInterstitial mAdapter;

    public InterstitialViewClient(BelbelixInterstitial adapter) {
        this.mAdapter = adapter;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        try {
            Uri redirectPage = Uri.parse(url);

            // A URL with no scheme makes getScheme return null, so the exception is caught and
            // false lets the WebView load that URL itself.
            if (redirectPage.getScheme().contains("belbelix")) {
                if (redirectPage.getHost().contains("close")) {
                    mAdapter.getTransactionListener().adWillClose();
                }
                // Belbelix-scheme URLs are consumed whatever their host; only a host containing
                // "close" triggers a callback.
                return true;
            }

            mAdapter.willRedirectOutsideApp(url);
            return true;
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, null, "Could not notify to parent adapter that web view is ready: " + e.toString(), null);
        }
        return false;
    }

}
