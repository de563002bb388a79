/*
 * Activity that shows the URL given in EXTRA_URL in a RedirectWebView and finishes when that view
 * asks to close. If the URL is missing, empty or cannot be read, it finishes at once and shows
 * nothing.
 */
package com.belbelix.androidsdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

public class RedirectActivity extends Activity {
    public static final String EXTRA_URL = "URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = "";
        try {
            url = getIntent().getStringExtra(EXTRA_URL);
        }
        catch (Exception e) {
            /* Possible NullPointer or Bundle unmarshalling exception */
        }

        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        // onNeedToClose can run inside this constructor when the URL is handed straight to another
        // app, so finish may be called before setContentView.
        RedirectWebView redirectWebView = new RedirectWebView(this, url) {
            @Override
            void onNeedToClose() {
                finish();
            }
        };

        setContentView(redirectWebView);
    }
}
