/*
 * Checks how AdResponse turns an HTTP response into answer fields. Only status 200 is valid, only
 * a valid answer with isFilled can be filled, and the ads, placement details and request id come
 * from the body. Bodies that are empty, lack message and code, or claim a fill with no ads make
 * reading fail.
 */
package com.belbelix.androidsdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdResponseTest {

    /**
     * createFromHttpResponse wraps the response and processResponse parses it; the getters are
     * read only after both.
     */
    private static AdResponse read(int status, String body) throws Exception {
        // The reason phrase is "status" plus the code, so the status line is predictable, e.g.
        // "HTTP/1.1 503 status 503".
        BasicHttpResponse http = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "status " + status);
        http.setEntity(new StringEntity(body, "UTF-8"));
        AdResponse response = AdResponse.createFromHttpResponse(http);
        response.processResponse();
        return response;
    }

    @Test
    public void onlyHttp200IsValidAndOnlyAValidFilledAnswerCarriesAds() throws Exception {
        AdResponse filled = read(200, "{\"code\":0,\"message\":\"Filled\",\"requestId\":\"r1\",\"isFilled\":true,"
                + "\"placement\":{\"ctaColor\":\"#FF8800\"},\"ads\":[{\"html\":\"<p>first</p>\"},{\"html\":\"<p>second</p>\"}]}");
        assertTrue(filled.isValid());
        assertTrue(filled.isFilled());
        // getHtmlAd returns the first ad's html while getJSONSlots keeps both.
        assertEquals("<p>first</p>", filled.getHtmlAd());
        assertEquals(2, filled.getJSONSlots().length());
        assertEquals("#FF8800", filled.getPlacementDetails().getString("ctaColor"));
        assertEquals("r1", filled.getRequestID());

        AdResponse unfilled = read(200, "{\"code\":1,\"message\":\"No ad\",\"requestId\":\"r2\",\"isFilled\":false}");
        assertTrue(unfilled.isValid());
        assertFalse(unfilled.isFilled());
        assertEquals("No ad", unfilled.getMessage());
        assertNull(unfilled.getJSONSlots());

        AdResponse refused = read(401, "{\"code\":401,\"message\":\"Unknown API key\",\"isFilled\":true,\"ads\":[]}");
        assertFalse(refused.isValid());
        // The body's isFilled true counts for nothing once the status is not 200.
        assertFalse(refused.isFilled());
        assertEquals("Unknown API key", refused.getMessage());
        assertEquals(401, refused.getCode());
    }

    @Test
    public void aBodyWithoutMessageCodeOrFirstAdIsAnError() {
        Exception empty = assertThrows(UnsupportedOperationException.class, () -> read(503, ""));
        // With an empty body the exception's message is the status line.
        assertEquals("HTTP/1.1 503 status 503", empty.getMessage());
        assertThrows(Exception.class, () -> read(500, "{\"error\":\"down\"}"));
        // Filled with an empty ads array fails because there is no first ad.
        assertThrows(Exception.class, () -> read(200, "{\"code\":0,\"message\":\"m\",\"requestId\":\"r\",\"isFilled\":true,\"placement\":{},\"ads\":[]}"));
    }
}
