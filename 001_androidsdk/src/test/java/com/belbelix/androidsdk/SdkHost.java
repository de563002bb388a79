/*
 * Gives every Robolectric test of the SDK one host. Before each test it starts an AdServer on a
 * free port, puts that server's URL into belbelix.adserver.url, stores a known ANDROID_ID in
 * Settings.Secure and builds a visible Activity; after each test the server stops. Tests load ads,
 * drive the main looper with waitFor until the listener or server shows a result, and read what
 * Events recorded for any of the three formats.
 */
package com.belbelix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.belbelix.androidsdk.custom.CustomAdItem;
import com.belbelix.stubs.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for a test: the stand-in ad server, a device's ANDROID_ID and an activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHost {

    protected static final String API_KEY = "example-api-key";
    protected static final String ANDROID_ID = "0123456789abcdef";

    protected AdServer server;
    protected Activity activity;
    protected final Events events = new Events();

    @Before
    public void startHost() throws Exception {
        server = AdServer.start(0);
        System.setProperty("belbelix.adserver.url", server.getUrl());
        // The SDK reads this value for the request's user uuid and the device's didsha1, as
        // BelbelixTest checks.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ANDROID_ID);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /**
     * Runs the main looper and moves Robolectric's clock on until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time because Robolectric's clock moves only when idled;
        // each round moves it 100 ms and sleeps 20 ms so work on other threads can post its
        // results.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * Checks that the activity was asked to open the URL in a browser.
     */
    protected void assertBrowserOpened(String url) {
        // getNextStartedActivity consumes the recorded intent, so a second call sees the next one
        // or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * Records what each format's listener hears, one line an event.
     */
    public static class Events implements BelbelixInterstitialListener, BelbelixCustomListener, BelbelixInstreamListener {
        /**
         * Callbacks may run on threads other than the test's; a copy-on-write list and a volatile
         * item let the test thread read them while they are written.
         */
        public final List<String> heard = new CopyOnWriteArrayList<>();
        public volatile CustomAdItem item;

        public void adDidLoad() { heard.add("adDidLoad"); }
        /**
         * The item is stored before the event is recorded, so a test that sees adDidLoad can read
         * it.
         */
        public void adDidLoad(CustomAdItem adItem) { item = adItem; heard.add("adDidLoad"); }
        public void adDidNotLoad(String message) { heard.add("adDidNotLoad: " + message); }
        public void adDidFailToLoad(Exception exception) { heard.add("adDidFailToLoad: " + exception.getMessage()); }
        public void userWillLeaveApp() { heard.add("userWillLeaveApp"); }
        public void onAdImpression(String message) { heard.add("onAdImpression: " + message); }
        public void onAdClick(String message) { heard.add("onAdClick: " + message); }
        public void adWillAppear() { heard.add("adWillAppear"); }
        public void adDidAppear() { heard.add("adDidAppear"); }
        public void adWillDisappear() { heard.add("adWillDisappear"); }
        public void adDidDisappear() { heard.add("adDidDisappear"); }
    }
}
