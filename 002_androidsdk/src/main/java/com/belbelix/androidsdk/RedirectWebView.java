/*
 * Follows an ad's click-through URL in a full-screen WebView, fires tracker URLs for
 * "click_"-prefixed events, and hands deep links to an external app. The constructor first tries
 * to open the URL externally, and builds the WebView, spinner and back-key handling only if that
 * fails. Each redirect restarts a delayed timer, and its firing marks the last redirection. Load,
 * first page finish and market hand-off each fire their own event. Subclasses decide how to close
 * through onNeedToClose, which is called after an external launch, a load error or a back press.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class RedirectWebView extends RelativeLayout implements View.OnKeyListener {
    /**
     * trackEvent looks up PREFIX plus an event name in trackers, so the map keys must be
     * "click_load", "click_finish", "click_market" and "click_lastRedirection".
     */
    final String PREFIX = "click_";
    WebView mWebView;
    ProgressBar mProgressBar;
    HashMap<String, List<String>> trackers;
    /**
     * Null means no debug keywords are configured, and checkLoadedResource then does nothing.
     */
    List<String> keywords = null;
    /**
     * Read once when the class loads and shared by all instances. postDelayed uses it as a delay
     * in milliseconds.
     */
    private static final Integer latestRedirection = DynamicConfiguration.getIntFallbackToDefault("general",
            DynamicConfiguration.Settings.latestRedirection);

    public RedirectWebView(Context context, String url, HashMap<String, List<String>> trackers) {
        super(context);

        this.trackers = trackers;
        // Keywords must be ready before loadUrl so that onLoadResource can match them from the
        // first resource.
        setupDebugKeywords();

        // If the initial URL is a deep link with a handling activity, it is opened and the view
        // closes. In that case mWebView and mProgressBar stay null and the layout has no children.
        if (canForwardToGooglePlay(url)) {
            return;
        }

        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setWebViewClient(new WebViewClient() {
            // Counts finish callbacks for this client. Each redirect can produce another
            // onPageFinished, so "click_finish" fires only on the first.
            int finishCalled = 0;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);

                // Removing the pending callback before posting keeps only the latest redirect's
                // timer. The event therefore fires latestRedirection ms after the redirects stop.
                // Once the runnable has run, it sets itself to null, so this block is skipped from
                // then on.
                if (checkLatestRedirection != null) {
                    removeCallbacks(checkLatestRedirection);
                    postDelayed(checkLatestRedirection, latestRedirection);
                }

                BelbelixLogger.BelbelixLog(
                        true,
                        BelbelixLogger.Levels.DEBUG,
                        "Funnel|RedirectWebView redirect",
                        null,
                        "url", url
                );

                // Returning true stops the WebView from loading a URL that was already handed to
                // another app. Returning false lets it load normally.
                return canForwardToGooglePlay(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error, the failing URL is offered to the system as ACTION_VIEW and the
                // view closes. If no activity accepts it, the error is logged and the view stays
                // open.
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl)));
                    onNeedToClose();
                } catch (Exception e) {
                    BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR,
                            "RedirectFragment | Could not start redirect Activity",
                            e,
                            "url", failingUrl
                    );
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (finishCalled < 1) {
                    trackEvent(PREFIX + "finish");
                }

                finishCalled++;
                // The spinner is hidden after every page finish, not only the first.
                mProgressBar.setVisibility(GONE);

                BelbelixLogger.BelbelixLog(
                        true,
                        BelbelixLogger.Levels.DEBUG,
                        "Funnel|RedirectWebView Finished",
                        null,
                        "url", url,
                        "times", Integer.toString(finishCalled)
                );
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                checkLoadedResource(url);
            }
        });
        mWebView.loadUrl(url);

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        mProgressBar.setVisibility(VISIBLE);

        LayoutParams progressParams = new LayoutParams(Utils.convertToPixels(60.0F, context),
                Utils.convertToPixels(60.0F, context));
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        setBackgroundColor(Color.WHITE);

        addView(mProgressBar, progressParams);
        addView(mWebView);

        setContentDescription("RedirectLayout");
        // Focus in touch mode is needed so that key events, including back, reach onKey.
        mWebView.setFocusableInTouchMode(true);
        mWebView.requestFocus();
        mWebView.setOnKeyListener(this);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        trackEvent(PREFIX + "load");

        BelbelixLogger.BelbelixLog(
                true,
                BelbelixLogger.Levels.DEBUG,
                "Funnel|RedirectWebView load",
                null,
                "url", url
        );
    }

    /**
     * Fires "click_lastRedirection" at most once: after running, it clears the field, which turns
     * off the rescheduling in shouldOverrideUrlLoading.
     */
    Runnable checkLatestRedirection = new Runnable() {
        @Override
        public void run() {
            trackEvent(PREFIX + "lastRedirection");

            BelbelixLogger.BelbelixLog(
                    true,
                    BelbelixLogger.Levels.DEBUG,
                    "Funnel|RedirectWebView latestRedirection",
                    null
            );

            checkLatestRedirection = null;
        }
    };

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back always closes the whole view rather than going back in WebView history. Returning
        // true stops the host from also handling the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BelbelixLogger.BelbelixLog(
                    true,
                    BelbelixLogger.Levels.DEBUG,
                    "Funnel|RedirectWebView_KEYCODE_BACK",
                    null
            );

            try {
                onNeedToClose();
            } catch (Exception e) {
                // do nothing
            }

            return true;
        }

        return false;
    }

    abstract void onNeedToClose();

    /**
     * Returns true only when Utils.isDeepLink accepts the URL and some activity can take an
     * ACTION_VIEW intent for it. In that case it also fires "click_market", starts the activity
     * and closes the view.
     */
    boolean canForwardToGooglePlay(String url) {
        if (url == null) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        if (Utils.isDeepLink(url) && Utils.isActivityAvailable(getContext(), intent)) {
            trackEvent(PREFIX + "market");

            getContext().startActivity(intent);
            onNeedToClose();

            return true;
        } else {
            return false;
        }
    }

    void trackEvent(String event) {
        // trackers is null when the fragment could not unpack its arguments. In that case, or when
        // the key is absent, nothing fires.
        if (trackers != null && trackers.containsKey(event)) {
            Utils.triggerTracker(trackers.get(event));
        }
    }

    protected void setupDebugKeywords() {
        try {
            JSONObject debug = DynamicConfiguration.getObject("general",
                    DynamicConfiguration.Settings.debug);

            if (debug == null || !debug.has("clickResources")) {
                return;
            }

            // The list is created before the array is read. If getJSONArray or getString throws,
            // the error is swallowed and keywords stays empty or partly filled, not null.
            keywords = new ArrayList<String>();

            JSONArray debugKeywords = debug.getJSONArray("clickResources");
            int debugKeywordsCount = debugKeywords.length();
            for (int i = 0; i < debugKeywordsCount; i++) {
                keywords.add(debugKeywords.getString(i));
            }

        } catch (Exception e) {
            // do nothing
        }
    }

    void checkLoadedResource(String url) {
        if (null == keywords) {// skip if no keywords are defined
            return;
        }

        // There is no break, so a URL that contains several keywords is logged once for each
        // match.
        for (String keyword : keywords) {
            if (url.contains(keyword)) {
                BelbelixLogger.BelbelixLog(
                        true,
                        BelbelixLogger.Levels.DEBUG,
                        "Funnel|RedirectWebView Resource",
                        null,
                        "url", url
                );
            }
        }
    }
}
