/*
 * Checks the SDK's gate and the body of its first ad request in one sequence. Three formats are
 * asked to load before initWithKey and must each refuse through their listener without reaching
 * the server. After init with sandbox on, a custom load must reach the server carrying the key,
 * the placement, the sandbox flag and the device's identity, and its adDidLoad becomes the fourth
 * heard event.
 */
package com.belbelix.androidsdk;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.widget.ArrayAdapter;

import com.belbelix.androidsdk.custom.BelbelixCustom;
import com.belbelix.androidsdk.instream.BelbelixInstream;
import com.belbelix.androidsdk.interstitial.BelbelixInterstitial;
import com.belbelix.stubs.AdServer;

import org.json.JSONObject;
import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public class BelbelixTest extends SdkHost {

    @Test
    public void requestsFailBeforeInitWithKeyAndCarryKeyAndDeviceAfter() throws Exception {
        BelbelixInterstitial interstitial = new BelbelixInterstitial();
        interstitial.setAdListener(events);
        BelbelixCustom custom = new BelbelixCustom();
        custom.setAdListener(events);
        BelbelixInstream instream = new BelbelixInstream(new ArrayAdapter<>(activity, 0, Arrays.asList("a", "b")));
        instream.setAdListener(events);

        // No wait follows these loads, so each refusal has to reach the listener before the call
        // returns.
        interstitial.loadAdForPlacement("main");
        custom.loadAdForPlacement(activity, "main");
        instream.loadAdForPlacement(activity, "main");
        String refusal = "adDidFailToLoad: Please Initialize the SDK before making a request.";
        assertEquals(Arrays.asList(refusal, refusal, refusal), events.heard);
        assertEquals(0, server.getRequests().size());

        Belbelix.initWithKey(activity, API_KEY);
        Belbelix.setSandbox(true);
        custom.loadAdForPlacement(activity, "main");
        // Four events: the three refusals plus this load's adDidLoad.
        waitFor(() -> events.heard.size() == 4);

        assertEquals("adDidLoad", events.heard.get(3));
        AdServer.Received request = server.getRequests().get(0);
        assertEquals(API_KEY, request.apiKey);
        JSONObject placement = request.body.getJSONObject("placement");
        assertEquals("main", placement.getString("name"));
        // A custom load asks for one slot.
        assertEquals(1, placement.getInt("slots"));
        assertEquals(true, request.body.getJSONObject("meta").getBoolean("sandbox"));
        assertEquals(ANDROID_ID, request.body.getJSONObject("user").getString("uuid"));
        assertEquals(Build.MANUFACTURER, request.body.getJSONObject("device").getString("make"));
        assertEquals(Build.MODEL, request.body.getJSONObject("device").getString("model"));
        // didsha1 is the SHA-1 of the ANDROID_ID's UTF-8 bytes as 40 lowercase hex digits; %040x
        // keeps leading zeros that BigInteger's plain hex form would drop.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(ANDROID_ID.getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%040x", new BigInteger(1, digest)),
                request.body.getJSONObject("device").getString("didsha1"));
    }
}
