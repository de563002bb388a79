/*
 * Full-screen layout that opens an ad's redirect URL. A deep link that an installed app can handle
 * is handed to that app. Any other URL loads in a WebView laid over a centered progress spinner.
 * Subclasses supply onNeedToClose, which is called when the flow leaves this view: a deep link
 * handed off (at the start or during redirects), a load error opened externally, or Back pressed.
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

abstract class RedirectWebView extends RelativeLayout implements View.OnKeyListener {

    WebView mWebView;
    ProgressBar mProgressBar;

    public RedirectWebView(Context context, String url) {
        super(context);

        // Calls onNeedToClose from inside this constructor, before any subclass state is set up,
        // and leaves an empty layout with a null mWebView.
        if (canForwardToGooglePlay(url)) {
            return;
        }

        mWebView = new WebView(context);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        // Returning true stops the WebView only when the URL was handed to another app. With
        // false, the WebView follows the redirect itself.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                return canForwardToGooglePlay(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl)));
                    onNeedToClose();
                } catch (Exception e) {
                    BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR,
                            "Could not start redirect Activity" , "RedirectFragment", e, "URL", failingUrl);
                }
            }
        });
        mWebView.loadUrl(url);

        // setup progress bar
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        // The bar is added before the WebView, so it sits below it in the layout's drawing order.
        mProgressBar.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                Utils.convertToPixels(60, context), Utils.convertToPixels(60, context));
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        this.setBackgroundColor(Color.WHITE);
        addView(mProgressBar, progressParams);
        addView(mWebView);

        setContentDescription("RedirectLayout");

        // The WebView takes focus so that key events, Back in particular, reach onKey.
        mWebView.setFocusableInTouchMode(true);
        mWebView.requestFocus();
        mWebView.setOnKeyListener(this);

        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Back always closes instead of going back in web history. onKey sees both key down and
        // key up, so onNeedToClose runs on key up only, and its exceptions are swallowed.
        if(keyCode == KeyEvent.KEYCODE_BACK) {

            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                try {
                    onNeedToClose();
                }
                catch (Exception e) {}
            }

            return true;
        }
        return false;
    }

    abstract void onNeedToClose();

    /**
     * Returns false for null, or when the URL is not a deep link by Utils.isDeepLink, or when no
     * activity can handle it. Otherwise it starts that activity, calls onNeedToClose and returns
     * true.
     */
    boolean canForwardToGooglePlay(String url) {
        if(url==null) return false;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (Utils.isDeepLink(url) && Utils.isActivityAvailable(getContext(), intent)) {
            getContext().startActivity(intent);
            onNeedToClose();
            return true;
        } else {
            return false;
        }
    }
}
