/*
 * Stand-in for the TapRTC backend, which can't be had here: a small working HTTPS server on this
 * machine (localhost, port 443) that serves the rtc/v1 calls of TapRTCSyncRequestImpl for one app.
 * Its key store is the trust store that the build makes for the tests (javax.net.ssl.trustStore).
 */
package com.taptap.taprtc.backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RTCBackendStub {
    private static final int PORT = 443;
    private static final long FIRST_OPEN_ID = 10001;

    private final String appId;
    private final String appKey;
    private final String gmeAppId;
    private final HttpsServer server;
    /** Tap user id to GME open id, and back. */
    private final Map<String, String> openIds = new HashMap<>();
    private final Map<String, String> userIds = new HashMap<>();

    private RTCBackendStub(String appId, String appKey, String gmeAppId) throws Exception {
        this.appId = appId;
        this.appKey = appKey;
        this.gmeAppId = gmeAppId;
        String storePath = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/rtc/v1/", this::handle);
    }

    /** Serves the app with this id and key, whose GME app id is gmeAppId. */
    public static RTCBackendStub start(String appId, String appKey, String gmeAppId) throws Exception {
        RTCBackendStub backend = new RTCBackendStub(appId, appKey, gmeAppId);
        backend.server.start();
        return backend;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!appId.equals(exchange.getRequestHeaders().getFirst("X-LC-Id"))
                    || !appKey.equals(exchange.getRequestHeaders().getFirst("X-LC-Key"))) {
                reply(exchange, 401, "unknown app");
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String userId = query.getOrDefault("userId", "");
            switch (exchange.getRequestURI().getPath().substring("/rtc/v1/".length())) {
                case "sdkAppId":
                    Map<String, String> ids = new HashMap<>();
                    ids.put("providerId", gmeAppId);
                    ids.put("userId", openIdOf(userId));
                    reply(exchange, 200, new Gson().toJson(ids));
                    break;
                case "room/convertUser":
                    String tapUserId = userIdOf(userId);
                    reply(exchange, tapUserId == null ? 404 : 200, tapUserId == null ? "unknown open id" : tapUserId);
                    break;
                case "room/token":
                    roomToken(exchange, userId, query.getOrDefault("roomId", ""), query.getOrDefault("authBuffer", ""));
                    break;
                default:
                    reply(exchange, 404, "unknown call");
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    private void roomToken(HttpExchange exchange, String userId, String roomId, String authority) throws Exception {
        if (authority.isEmpty()) {
            reply(exchange, 400, "empty authBuffer");
            return;
        }
        String openId;
        synchronized (this) {
            openId = openIds.get(userId);
        }
        if (openId == null) {
            reply(exchange, 404, "unknown user");
            return;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] token = mac.doFinal((gmeAppId + "/" + roomId + "/" + openId).getBytes(StandardCharsets.UTF_8));
        Map<String, String> result = new HashMap<>();
        result.put("authBuffer", Base64.getEncoder().encodeToString(token));
        result.put("roomId", roomId);
        reply(exchange, 200, new Gson().toJson(result));
    }

    /** A new user gets the next free numeric open id; a known one keeps its id. */
    private synchronized String openIdOf(String userId) {
        String openId = openIds.get(userId);
        if (openId == null) {
            openId = String.valueOf(FIRST_OPEN_ID + openIds.size());
            openIds.put(userId, openId);
            userIds.put(openId, userId);
        }
        return openId;
    }

    private synchronized String userIdOf(String openId) {
        return userIds.get(openId);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
