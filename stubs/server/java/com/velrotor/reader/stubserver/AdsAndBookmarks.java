/*
 * Part of the stand-in for the publisher's content server: NOT the real service. It answers the
 * ad list (/ads), the bookmark sync (/bookmarks) and the share token (/share/token).
 */
package com.velrotor.reader.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ad list, the bookmark sync and the share token of the stand-in server.
 * <ul>
 * <li>{@code /ads?customer&device&udid}: {@code data/ads.json}, the ad list as AdUtility reads it.</li>
 * <li>{@code /bookmarks?udid&email}: the body is a JSON array of bookmarks ({"customer", "catalog", "page",
 * "refid", "void": 0|1}); those with void 1 (or true) are removed, the others kept, per e-mail (per udid when the
 * e-mail is empty). The answer is the JSON array of all kept bookmarks, "void": false.</li>
 * <li>{@code /share/token?customer&catalog&refid}: a token made from the three, as plain text.</li>
 * </ul>
 */
final class AdsAndBookmarks implements HttpHandler {

    /** One flat JSON object and one of its "name": value pairs (a string or a bare number/literal). */
    private static final Pattern OBJECT = Pattern.compile("\\{([^{}]*)\\}");
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,\\s]+)");

    private final Publication publication;

    /** Bookmarks per user ("email:..." or "udid:..."): refid (as sent, a JSON string) to the bookmark's JSON. */
    private final Map<String, Map<String, String>> bookmarks = new HashMap<String, Map<String, String>>();

    private AdsAndBookmarks(final Publication publication) {
        this.publication = publication;
    }

    /** Serves /ads, /bookmarks and /share/token on the server. */
    static void register(final HttpServer server, final Publication publication) {
        final AdsAndBookmarks handler = new AdsAndBookmarks(publication);
        server.createContext("/ads", handler);
        server.createContext("/bookmarks", handler);
        server.createContext("/share/token", handler);
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> query = ContentServer.parseQuery(exchange.getRequestURI().getRawQuery());
            final String host = exchange.getRequestHeaders().getFirst("Host");
            final String base = "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
            if ("/ads".equals(path)) {
                ContentServer.send(exchange, 200, "application/json", publication.text(publication.file("ads.json"), base));
            } else if ("/bookmarks".equals(path)) {
                final String email = query.getOrDefault("email", "");
                final String user = email.length() > 0 ? "email:" + email : "udid:" + query.getOrDefault("udid", "");
                final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                ContentServer.send(exchange, 200, "application/json", sync(user, body));
            } else if ("/share/token".equals(path)) {
                if (query.getOrDefault("refid", "").length() == 0) {
                    throw new IllegalArgumentException("missing refid");
                }
                final String article = query.getOrDefault("customer", "") + "/" + query.getOrDefault("catalog", "") + "/" + query.get("refid");
                ContentServer.send(exchange, 200, "text/plain", UUID.nameUUIDFromBytes(article.getBytes(StandardCharsets.UTF_8)).toString());
            } else {
                ContentServer.send(exchange, 404, "text/plain", "Not found");
            }
        } catch (IllegalArgumentException e) {
            ContentServer.send(exchange, 400, "text/plain", "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            ContentServer.send(exchange, 500, "text/plain", "Server error: " + e);
        } finally {
            exchange.close();
        }
    }

    /** Keeps the user's bookmarks from the sent JSON array and answers all the user's bookmarks. */
    private synchronized String sync(final String user, final String sent) {
        Map<String, String> kept = bookmarks.get(user);
        if (kept == null) {
            kept = new LinkedHashMap<String, String>();
            bookmarks.put(user, kept);
        }
        final Matcher object = OBJECT.matcher(sent);
        while (object.find()) {
            final Map<String, String> fields = new HashMap<String, String>();
            final Matcher field = FIELD.matcher(object.group(1));
            while (field.find()) {
                fields.put(field.group(1), field.group(2));
            }
            final String refid = fields.get("refid");
            if (refid == null) {
                throw new IllegalArgumentException("bookmark without refid");
            }
            final String isVoid = fields.getOrDefault("void", "0");
            if ("1".equals(isVoid) || "true".equals(isVoid)) {
                kept.remove(refid);
            } else {
                kept.put(refid, "{\"customer\": " + fields.get("customer") + ", \"catalog\": " + fields.get("catalog") + ", \"page\": "
                        + fields.get("page") + ", \"refid\": " + refid + ", \"void\": false}");
            }
        }
        return "[" + String.join(",\n", kept.values()) + "]\n";
    }
}
