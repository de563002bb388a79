/*
 * Tests the interstitial's show path. showAd adds an InterstitialWebView on top of the activity's
 * content, loading first if no ad is kept, and the web view's client handles the close link and
 * any other link. Listener events trace the order, server requests show whether a show loaded
 * anew, and top() shows whether the ad's view is still on screen. Failed loads of several kinds
 * must each be reported once and leave the interstitial ready for the next show.
 */
package com.belbelix.androidsdk.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.SdkHost;
import com.belbelix.androidsdk.utils.Utils;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

public class BelbelixInterstitialTest extends SdkHost {

    private final BelbelixInterstitial interstitial = new BelbelixInterstitial();

    @Before
    public void initSdk() {
        Belbelix.initWithKey(activity, API_KEY);
        interstitial.setAdListener(events);
    }

    /** The last child of the activity's content, the one drawn on top. */
    private View top() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** The ad's web view, on top of the activity's content. */
    private InterstitialWebView shownAd() {
        assertTrue(top() instanceof InterstitialWebView);
        return (InterstitialWebView) top();
    }

    private static WebViewClient client(InterstitialWebView webView) {
        // Robolectric's shadow returns the client the SDK set, so tests drive link taps by calling
        // shouldOverrideUrlLoading themselves.
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void preloadedAdShowsOverTheContentAndClosesThroughItsCloseLink() throws Exception {
        interstitial.loadAdForPlacement("main");
        waitFor(() -> events.heard.contains("adDidLoad"));
        interstitial.showAd(activity, "main");
        // A second show while the ad is on screen stacks no second view.
        interstitial.showAd(activity, "main");

        // The ad was preloaded, so adDidLoad comes first; the second show adds no second appear
        // pair.
        assertEquals(Arrays.asList("adDidLoad", "adWillAppear", "adDidAppear"), events.heard);
        InterstitialWebView webView = shownAd();
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("href=\"belbelix://close\"") && html.contains("Fresh coffee every morning"));

        // True means the web view does not follow the link; the SDK closes the ad instead.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "belbelix://close"));
        assertEquals(Arrays.asList("adDidLoad", "adWillAppear", "adDidAppear", "adWillDisappear", "adDidDisappear"), events.heard);
        assertFalse(top() instanceof InterstitialWebView);

        // Nothing is kept after a close: the next show loads anew.
        interstitial.showAd(activity, "main");
        // Eight events: the five above plus this show's adWillAppear, adDidAppear and adDidLoad,
        // which a show during its own load reports in that order.
        waitFor(() -> events.heard.size() == 8);
        assertEquals(2, server.getRequests().size());
        // The request made by showAd carries preloading false.
        assertFalse(server.getRequests().get(1).body.getBoolean("preloading"));
        shownAd();
    }

    @Test
    public void showDuringALoadShowsTheAdAndALinkLeavesTheApp() throws Exception {
        interstitial.loadAdForPlacement("main");
        // The show comes before the answer, so the appear events lead and the ad fills the view
        // when it arrives.
        interstitial.showAd(activity, "main");
        waitFor(() -> events.heard.contains("adDidLoad"));
        InterstitialWebView webView = shownAd();

        // Any link other than close is handled by leaving the app: the ad is removed and the link
        // opens in a browser.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "https://coffee.example/order"));
        assertEquals(Arrays.asList("adWillAppear", "adDidAppear", "adDidLoad", "userWillLeaveApp"), events.heard);
        assertFalse(top() instanceof InterstitialWebView);
        assertBrowserOpened("https://coffee.example/order");
    }

    @Test
    public void anAdThatArrivesAfterItsActivityIsGoneWaitsForTheNextShow() throws Exception {
        interstitial.loadAdForPlacement("main");
        showOnAnActivityThatIsThenCollected();
        // The ad arrives with no activity left to show on, so it is kept.
        waitFor(() -> events.heard.contains("adDidLoad"));

        interstitial.showAd(activity, "main");
        shownAd();
        assertEquals(1, server.getRequests().size());
    }

    /** Shows on an Activity that nothing else holds, then lets it be collected before the ad arrives. */
    private void showOnAnActivityThatIsThenCollected() throws Exception {
        interstitial.showAd(new Activity(), "main");
        // Up to 100 rounds of gc and a 10 ms sleep, until the SDK's reference to the shown
        // activity reads null.
        for (int i = 0; i < 100 && Utils.getActivity().get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(Utils.getActivity().get());
    }

    @Test
    public void unfilledRefusedUnreachableAndUnreadableAnswersEachReachTheListenerOnce() throws Exception {
        // An unknown placement gets an unfilled answer, reported as adDidNotLoad.
        interstitial.showAd(activity, "nowhere");
        waitFor(() -> events.heard.size() == 1);
        // A key the server refuses makes the load fail as adDidFailToLoad.
        Belbelix.initWithKey(activity, "unknown-key");
        interstitial.showAd(activity, "main");
        waitFor(() -> events.heard.size() == 2);
        // Nothing answers at this address, so the connection is refused.
        System.setProperty("belbelix.adserver.url", "http://127.0.0.1:1");
        interstitial.showAd(activity, "main");
        waitFor(() -> events.heard.size() == 3);
        // A body that is no ad answer: the stand-in's plain-text 404 for an unknown image.
        System.setProperty("belbelix.adserver.url", server.getUrl() + "/images");
        interstitial.showAd(activity, "main");
        waitFor(() -> events.heard.size() == 4);
        assertFalse(top() instanceof InterstitialWebView);

        // Each failure was reported once and left the interstitial ready for the next show.
        Belbelix.initWithKey(activity, API_KEY);
        System.setProperty("belbelix.adserver.url", server.getUrl());
        interstitial.showAd(activity, "main");
        waitFor(() -> events.heard.contains("adDidLoad"));
        assertEquals(Arrays.asList("adDidNotLoad: No ad for placement nowhere", "adDidFailToLoad: Unknown API key"),
                events.heard.subList(0, 2));
        assertTrue(events.heard.get(2), events.heard.get(2).contains("Connection refused"));
        // The message names JSONObject because the body could not be parsed as one.
        assertTrue(events.heard.get(3), events.heard.get(3).contains("JSONObject"));
        assertEquals(Arrays.asList("adWillAppear", "adDidAppear", "adDidLoad"), events.heard.subList(4, events.heard.size()));
        shownAd();
    }
}
