/*
 * Drives ExampleActivity from setup to destroy in one test, with runFor letting the main looper
 * and clock run between steps so that loads and clicks can finish.
 */
package com.belbelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Runs the example app under Robolectric, its host here: starts ExampleActivity, lets its looper
 * and clock run while the ads load and count impressions, taps the interstitial's close link and
 * the custom ad, then closes the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        runFor(4000);
        ViewGroup content = app.get().findViewById(android.R.id.content);
        View top = content.getChildAt(content.getChildCount() - 1);
        if (top instanceof WebView) {
            // Robolectric's WebView loads no page, so the close link is followed by calling the
            // client's handler directly.
            shadowOf((WebView) top).getWebViewClient().shouldOverrideUrlLoading((WebView) top, "belbelix://close");
        }
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        runFor(500);
        System.out.println("browser opens: " + shadowOf(app.get()).getNextStartedActivity().getDataString());
        app.pause().stop().destroy();
    }

    /** Lets the main looper and Robolectric's clock run for about the given real time. */
    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper clock 100 ms and sleeps 20 ms of real time. So
            // runFor(4000) makes at most 200 passes, or at most 20 s of looper time, while
            // background threads get real time.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
