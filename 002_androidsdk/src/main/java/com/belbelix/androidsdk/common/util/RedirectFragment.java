/*
 * Shows a URL inside a WebView with a centered progress bar, as a Fragment that the caller adds to
 * an activity. newInstance and the two-argument constructor build the WebView, progress bar and
 * RelativeLayout up front from the given activity. onCreateView then starts the load and returns
 * that prebuilt layout. Followed links stay inside the WebView, while a page error hands the
 * failing URL to an ACTION_VIEW intent and removes the fragment.
 */
package com.belbelix.androidsdk.common.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belbelix.androidsdk.common.logging.AvocarotLogger;
import com.belbelix.androidsdk.common.logging.BelbelixSentryEvent;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RedirectFragment extends Fragment {

    protected WebView mWebView;
    protected String mUrl;
    protected Activity mActivity;
    protected RelativeLayout mRelativeLayout;
    protected ProgressBar mProgressBar;

    /**
     * Builds nothing, so all fields stay null and onCreateView returns null without loading
     * anything.
     */
    public RedirectFragment() {
    }

    public static RedirectFragment newInstance(Activity activity, String url) {
        return new RedirectFragment(activity, url);
    }

    /**
     * Views are made with the activity as their context and kept in fields, so they exist before
     * the fragment is attached.
     */
    public RedirectFragment(final Activity activity, final String url) {
        this.mActivity = activity;
        this.mUrl = url;

        if (this.mWebView == null) {
            this.mWebView = new WebView(activity);
            this.mWebView.setWebViewClient(
                    new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description,
                                                    String failingUrl) {
                            try {
                                // A page that fails to load is handed to whatever app handles
                                // ACTION_VIEW for its URL. The fragment is then removed so the
                                // failed page is not left showing.
                                startActivity(
                                        new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(failingUrl)));
                                activity.getFragmentManager()
                                        .beginTransaction()
                                        .remove(RedirectFragment.this)
                                        .commit();
                            } catch (Exception e) {
                                // If starting that activity or removing the fragment throws, the
                                // failure is logged to the error-tracking log as a
                                // FAILED_TO_REDIRECT_TO_AD event and to the local log, and the
                                // fragment stays in place.
                                Map<String, String> tags = new HashMap<String, String>();
                                tags.put("Caller", "Utils");
                                tags.put("Message", e.toString());
                                tags.put("Url", failingUrl);
                                AvocarotLogger.BelbelixLogSentry(AvocarotLogger.Levels.WARN,
                                        BelbelixSentryEvent.FAILED_TO_REDIRECT_TO_AD.toString(), tags);
                                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN,
                                        "Could not start redirect Activity: " + e.toString());
                            }
                        }
                    });
            this.mWebView.setWebChromeClient(
                    new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int newProgress) {
                            mProgressBar.setProgress(newProgress * 1000);
                        }
                    });
            WebSettings webSettings = this.mWebView.getSettings();
            // JavaScript is on and zoom support is off; wide view port with overview mode fits
            // wide pages to the screen width.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }

        if (this.mProgressBar == null) {
            this.mProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
            this.mProgressBar.setVisibility(View.VISIBLE);
        }

        if (this.mRelativeLayout == null) {
            RelativeLayout.LayoutParams relativeParams
                    = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams progressParams
                    = new RelativeLayout.LayoutParams(
                    Utils.convertToPixels(60, activity),
                    Utils.convertToPixels(60, activity)
            );
            // The 60-unit square progress bar sits in the center of the white layout; the WebView
            // is added after it, so it is drawn on top.
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.mRelativeLayout = new RelativeLayout(activity);
            this.mRelativeLayout.setBackgroundColor(Color.WHITE);
            this.mRelativeLayout.addView(this.mProgressBar, progressParams);
            this.mRelativeLayout.addView(this.mWebView);
            this.mRelativeLayout.setContentDescription("Redirect Layout");
        }
    }

    public WebView extractWebView() {
        return mWebView;
    }

    public Activity extractActivity() {
        return mActivity;
    }

    public String extractUrl() {
        return mUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The URL is loaded only when there is no saved state, so a restored fragment does not
        // start the load again.
        if (savedInstanceState == null && mWebView != null) {
            this.mWebView.loadUrl(this.mUrl);
        }
        return this.mRelativeLayout;
    }

    @Override
    public void onDestroy() {
        // The WebView goes with the fragment, so it holds neither the activity nor the page.
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

}
