/*
 * Tests the custom format's life after a load. The app reads the item's fields and binds a view,
 * and the SDK counts an impression once the view has been on screen long enough with the required
 * fields read. Only after that does it accept a single click, which opens the destination in a
 * browser. Each test starts from the @Before load, with a 200 by 100 view as the activity's
 * content and events.item set.
 */
package com.belbelix.androidsdk.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.SdkHost;
import com.belbelix.androidsdk.common.ImpressionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class BelbelixCustomTest extends SdkHost {

    /**
     * The exact listener line for a counted impression, which tests wait on.
     */
    private static final String IMPRESSION = "onAdImpression: Registered Ad impression successfully";

    private final BelbelixCustom custom = new BelbelixCustom();
    private View adView;

    @Before
    public void loadAd() throws Exception {
        Belbelix.initWithKey(activity, API_KEY);
        custom.setAdListener(events);
        adView = new View(activity);
        activity.setContentView(adView, new ViewGroup.LayoutParams(200, 100));
        custom.loadAdForPlacement(activity, "main");
        // Waits on item rather than the event list since the item arrives with adDidLoad.
        waitFor(() -> events.item != null);
    }

    /** Binds the ad's view and waits until the impression is counted. */
    private void showAndCountImpression(CustomAdItem item) throws Exception {
        // Binding starts tracking; the wait covers the time the view must stay visible.
        item.bindView(adView);
        waitFor(() -> events.heard.contains(IMPRESSION));
    }

    @Test
    public void loadedAdCountsItsImpressionThenTakesAClick() throws Exception {
        CustomAdItem item = events.item;
        assertEquals("Fresh coffee every morning", item.getHeadline());
        assertEquals("Beans roasted this week", item.getSubHeadline());
        assertEquals("Order", item.getCTAText());
        assertEquals(320, item.getImage().getWidth());
        assertEquals(64, item.getIcon().getHeight());
        assertEquals(180, item.getImageHeight());
        assertEquals(64, item.getIconWidth());

        showAndCountImpression(item);
        assertEquals(1, server.getImpressions().size());
        item.handleClick();

        // A click after the impression is registered, then the app is left for the destination.
        assertEquals(Arrays.asList("adDidLoad", IMPRESSION, "onAdClick: Registered Ad click", "userWillLeaveApp"), events.heard);
        assertBrowserOpened("https://coffee.example/order");
    }

    @Test
    public void aClickBeforeTheImpressionOrASecondClickIsRefused() throws Exception {
        CustomAdItem item = events.item;
        // Headline and icon are read so the required fields are met without the image.
        item.getHeadline();
        item.getIcon();
        // This click comes before any impression, so it is reported as refused and opens nothing.
        item.handleClick();
        showAndCountImpression(item);
        item.handleClick();
        item.handleClick();

        assertEquals(Arrays.asList("adDidLoad",
                "onAdClick: Cannot register Ad click because impression has not been tracked", IMPRESSION,
                "onAdClick: Registered Ad click", "userWillLeaveApp",
                "onAdClick: Can not register more than one click"), events.heard);
        assertBrowserOpened("https://coffee.example/order");
        // Only one browser intent was started: the refused clicks started none.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aViewHiddenBeforeItsSecondOnScreenStartsItsSecondAgain() throws Exception {
        CustomAdItem item = events.item;
        item.getHeadline();
        item.getIcon();
        // The tracker passes every 500 ms of real time; Robolectric's clock moves only when the
        // test moves it.
        item.bindView(adView);
        Thread.sleep(1200); // passes see the view on screen
        adView.setVisibility(View.INVISIBLE);
        Thread.sleep(600); // a pass sees it hidden
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(1200); // passes 2 s later, the view still hidden
        // Nothing counted: the clock moved only while the view was hidden.
        assertEquals(0, server.getImpressions().size());

        adView.setVisibility(View.VISIBLE);
        // Visible again, the view needs its full on-screen time anew before the impression counts.
        showAndCountImpression(item);
        assertEquals(1, server.getImpressions().size());
    }

    @Test
    public void aLoadAfterTheTrackerWasStoppedStartsItAgain() throws Exception {
        // Stopping the tracker would leave a newly bound view uncounted unless the next load
        // starts it again; otherwise the wait below times out.
        ImpressionManager.stop();
        custom.loadAdForPlacement(activity, "main");
        waitFor(() -> events.heard.size() == 2);
        CustomAdItem item = events.item;
        item.getHeadline();
        item.getIcon();
        showAndCountImpression(item);
    }

    @Test
    public void anAdWhoseHeadlineAndImageWereNotReadIsNotCounted() throws Exception {
        CustomAdItem item = events.item;
        item.getImage();
        // Only the image was read, so the headline requirement is unmet.
        item.bindView(adView);
        waitFor(() -> events.heard.size() == 2);

        assertEquals("onAdImpression: Could not track impression because you haven't used required fields: Image/Icon, Headline.",
                events.heard.get(1));
        assertEquals(0, server.getImpressions().size());
    }
}
