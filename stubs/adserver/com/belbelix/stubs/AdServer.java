/*
 * Stand-in for the Belbelix ad server, not the real one: it answers POST /requests for the API
 * keys, placements and ads in ads.json beside it, serves the ad images and answers impression
 * calls, so that the SDK can run on this machine. Run it in-process with start(port), or by
 * itself through main, on the port that the system property belbelix.adserver.port gives.
 */
package com.belbelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class AdServer {

    public static final String PORT_PROPERTY = "belbelix.adserver.port";

    /**
     * One ad request as the server received it.
     */
    public static class Received {
        public final String apiKey;
        public final JSONObject body;

        Received(String apiKey, JSONObject body) {
            this.apiKey = apiKey;
            this.body = body;
        }
    }

    private final HttpServer mServer;
    private final JSONObject mData;
    private final List<Received> mRequests = new CopyOnWriteArrayList<>();
    private final List<String> mImpressions = new CopyOnWriteArrayList<>();

    private AdServer(int port) throws Exception {
        mData = new JSONObject(new String(readResource("ads.json"), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/requests", this::handleAdRequest);
        mServer.createContext("/images/", this::handleImage);
        mServer.createContext("/impressions/", this::handleImpression);
        mServer.start();
    }

    /**
     * Starts a server on the loopback address; port 0 takes any free port.
     */
    public static AdServer start(int port) throws Exception {
        return new AdServer(port);
    }

    public static void main(String[] args) throws Exception {
        AdServer server = start(Integer.getInteger(PORT_PROPERTY, 8080));
        System.out.println("Stand-in ad server at " + server.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public List<Received> getRequests() {
        return mRequests;
    }

    /**
     * The paths of the impression calls received, in order.
     */
    public List<String> getImpressions() {
        return mImpressions;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handleAdRequest(HttpExchange exchange) throws IOException {
        try {
            String apiKey = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            mRequests.add(new Received(apiKey, body));
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendJson(exchange, 405, refusal(405, "Ad requests are sent with POST"));
            } else if (!contains(mData.getJSONArray("apiKeys"), apiKey)) {
                sendJson(exchange, 401, refusal(401, "Unknown API key"));
            } else {
                JSONObject placement = body.getJSONObject("placement");
                sendJson(exchange, 200, answer(placement.getString("name"), placement.getInt("slots"),
                        "http://" + exchange.getRequestHeaders().getFirst("Host")));
            }
        } catch (Exception e) {
            sendJson(exchange, 400, refusal(400, "Bad ad request: " + e.getMessage()));
        }
    }

    /**
     * A filled answer with the given number of ads for a known placement, an unfilled one otherwise.
     */
    private JSONObject answer(String placementName, int slots, String base) throws Exception {
        String requestId = UUID.randomUUID().toString();
        JSONObject answer = new JSONObject().put("code", 0).put("requestId", requestId);
        JSONObject placement = mData.getJSONObject("placements").optJSONObject(placementName);
        if (placement == null) {
            return answer.put("message", "No ad for placement " + placementName).put("isFilled", false);
        }
        JSONArray ads = new JSONArray();
        JSONArray creatives = mData.getJSONArray("ads");
        for (int i = 0; i < slots; i++) {
            JSONObject creative = creatives.getJSONObject(i % creatives.length());
            JSONObject json = new JSONObject(creative.toString())
                    .put("image", imageObject("image", base))
                    .put("iconImage", imageObject("iconImage", base))
                    .put("trackers", new JSONArray().put(new JSONObject().put("type", "impression")
                            .put("url", base + "/impressions/" + requestId + "/" + i)));
            ads.put(new JSONObject().put("html", html(json)).put("json", json));
        }
        return answer.put("message", "Filled").put("isFilled", true).put("placement", placement).put("ads", ads);
    }

    private JSONObject imageObject(String name, String base) throws Exception {
        JSONObject image = mData.getJSONObject(name);
        return new JSONObject().put("url", base + "/images/" + image.getString("path"))
                .put("width", image.getInt("width")).put("height", image.getInt("height"));
    }

    private static String html(JSONObject json) throws Exception {
        return "<html><body>"
                + "<a href=\"belbelix://close\">Close</a>"
                + "<a href=\"" + json.getString("destinationUrl") + "\">"
                + "<img src=\"" + json.getJSONObject("image").getString("url") + "\"/>"
                + "<h1>" + json.getString("headline") + "</h1>"
                + "<p>" + json.getString("subHeadline") + "</p>"
                + "<button>" + json.getString("ctaText") + "</button></a>"
                + "</body></html>";
    }

    private static JSONObject refusal(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        byte[] image = name.matches("[a-z]+\\.png") ? readResource(name) : null;
        if (image == null) {
            send(exchange, 404, "text/plain", "No such image".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/png", image);
        }
    }

    private void handleImpression(HttpExchange exchange) throws IOException {
        mImpressions.add(exchange.getRequestURI().getPath());
        send(exchange, 200, "text/plain", new byte[0]);
    }

    private static boolean contains(JSONArray values, String value) throws Exception {
        for (int i = 0; i < values.length(); i++) {
            if (values.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] readResource(String name) throws IOException {
        try (InputStream in = AdServer.class.getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
