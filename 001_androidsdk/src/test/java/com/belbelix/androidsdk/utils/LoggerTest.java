/*
 * Tests the SDK's two loggers, Logger and AvocarotLogger. The first test shows that setLogger
 * passes only the one level named and that nothing is written before it is called. The second
 * shows that AvocarotLogger sends ERROR logs, with their request id and the SDK's tags, to Sentry.
 * Here Sentry is a local HTTP server set up once for the class, whose address goes into
 * belbelix.sentry.dsn.
 */
package com.belbelix.androidsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.debug.AvocarotLogger;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /** What a Sentry endpoint on this machine received. */
    private static final List<String> sentryEnvelopes = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void pointSentryAtThisMachine() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer sentry = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        sentry.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            // Bodies may arrive gzip-compressed; they are inflated so tests can search the text.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            sentryEnvelopes.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            // -1 sends a 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        sentry.start();
        // Set in @BeforeClass so the DSN exists before any test calls initWithKey.
        System.setProperty("belbelix.sentry.dsn", "http://publickey@127.0.0.1:" + sentry.getAddress().getPort() + "/1");
    }

    private static List<String> logged() {
        List<String> messages = new ArrayList<>();
        // Only lines under the Belbelix tag, in the order written.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Belbelix")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void bothLoggersPassOnlyTheExactLevelSet() {
        Logger.BelbelixLog(Logger.Levels.ERROR, "before setLogger");
        // WARN passes WARN alone, not the ERROR above it: the ERROR line just after is dropped.
        Belbelix.setLogger(true, "WARN");
        Logger.BelbelixLog(Logger.Levels.ERROR, "logger error");
        Logger.BelbelixLog(Logger.Levels.WARN, "logger warn");
        // For AvocarotLogger the second argument is a request id and the fourth a detail appended
        // to the message; here both are null.
        AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.INFO, null, "avocarot info", null);
        AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, null, "avocarot warn", null);
        // Only the exact upper-case names pick a level; anything else means ALL.
        Belbelix.setLogger(true, "info");
        Belbelix.setLogger(false, "ERROR");
        Logger.BelbelixLog(Logger.Levels.INFO, "logger info");
        AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, null, "avocarot error", null);

        // The prefixes differ in spacing by logger and level and are compared literally.
        assertEquals(Arrays.asList("- [WARNING]: logger warn", "-  [WARN]: avocarot warn",
                "-    [INFO]: logger info", "- [ERROR]: avocarot error"), logged());
    }

    @Test
    public void avocarotErrorsReachSentryWithTheirTags() {
        Belbelix.initWithKey(RuntimeEnvironment.getApplication(), "example-api-key");
        // WARN is not sent to Sentry.
        AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, "request-1", "not reported", null);
        // The message and the detail are joined with a space in the event.
        AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "request-2", "Could not get remote image,", "out of memory");
        // flush blocks up to 5000 ms so the envelopes have arrived before the asserts.
        io.sentry.Sentry.flush(5000);

        String envelope = String.join("\n", sentryEnvelopes);
        assertFalse(envelope, envelope.contains("not reported"));
        assertTrue(envelope, envelope.contains("Could not get remote image, out of memory"));
        assertTrue(envelope, envelope.contains("\"Request ID\":\"request-2\""));
        assertTrue(envelope, envelope.contains("\"SDK Version\":\"3.1\""));
        assertTrue(envelope, envelope.contains("\"API Key\":\"example-api-key\""));
        assertTrue(envelope, envelope.contains("\"App Name\":\"Belbelix Example\""));
    }
}
