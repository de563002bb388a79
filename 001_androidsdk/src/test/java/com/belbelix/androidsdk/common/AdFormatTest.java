/*
 * Checks how AdFormat reads an ad's JSON. Removing any one of image, headline, destinationUrl or
 * trackers makes the constructor throw IllegalArgumentException, and a complete ad exposes its
 * text, link and image size. ad() builds a fresh fixture on each call, so each test and each loop
 * round can change its own copy.
 */
package com.belbelix.androidsdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belbelix.androidsdk.BelbelixBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdFormatTest {

    private static JSONObject ad() throws Exception {
        return new JSONObject("{\"headline\":\"Fresh coffee\",\"subHeadline\":\"Roasted this week\",\"ctaText\":\"Order\","
                + "\"destinationUrl\":\"https://coffee.example/order\",\"unknownKey\":\"ignored\","
                + "\"image\":{\"url\":\"http://127.0.0.1:1/image.png\",\"width\":320,\"height\":180},"
                + "\"trackers\":[{\"type\":\"impression\",\"url\":\"http://127.0.0.1:1/i\"},{\"type\":\"click\",\"url\":\"http://127.0.0.1:1/c\"}]}");
    }

    @Test
    public void eachRequiredFieldMustBePresent() throws Exception {
        // A fresh copy each round means only the named field is missing.
        for (String required : new String[]{"image", "headline", "destinationUrl", "trackers"}) {
            JSONObject json = ad();
            json.remove(required);
            // The field name is the failure message, so a failing round says which field was let
            // through.
            assertThrows(required, IllegalArgumentException.class, () -> new AdFormat(json, AdTypes.CUSTOM, new BelbelixBase()));
        }
    }

    @Test
    public void aCompleteAdReadsItsFieldsAndKeepsOnlyImpressionTrackers() throws Exception {
        AdFormat format = new AdFormat(ad(), AdTypes.INSTREAM, new BelbelixBase());
        assertTrue(format.isValid());
        assertEquals("Fresh coffee", format.getHeadline());
        assertEquals("Roasted this week", format.getSubHeadline());
        assertEquals("Order", format.getCTAText());
        assertEquals("https://coffee.example/order", format.getDestinationUrl());
        assertEquals(320, format.getImageWidth());
        assertEquals(180, format.getImageHeight());
        // Only the impression tracker's URL lands in the map, with 0 as its value; the click
        // tracker is left out and unknownKey is ignored.
        assertEquals(Collections.singletonMap("http://127.0.0.1:1/i", 0), format.getImpressionUrls());
    }
}
