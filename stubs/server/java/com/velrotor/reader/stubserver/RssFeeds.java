package com.velrotor.reader.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * The RSS requests of the stand-in server, under {@code /rss}, answered from the files in
 * {@code data/rss/} ({@code {base}} and {@code {today-N}} filled in as for every data file):
 * <ul>
 * <li>{@code /rss}: the RSS ticker feed, {@code rss.xml} (RSSParser);</li>
 * <li>{@code /rss/image}: the RSS image feed, {@code image.xml} (RSSImageParser);</li>
 * <li>{@code /rss/full?udid&display&email&password}: the full RSS feed, {@code full.xml}
 * (FullRSSParser), the same for everyone: one of its items is for subscribers, so the feed says
 * {@code <type>limited</type>} and that item's body is a teaser;</li>
 * <li>{@code /rss/item/<guid>.html}: an item's body, {@code items/<guid>.html};</li>
 * <li>{@code /rss/authenticate?email&password&udid&os&display&platform}: the access check, which
 * refuses whatever the credentials ({@code "No access!"} and a message).</li>
 * </ul>
 * Anything else under {@code /rss}, or a missing file: 404.
 */
final class RssFeeds implements HttpHandler {

    static final String ACCESS_REFUSED = "{\"error\": \"No access!\", \"message\": \"The full news are for subscribers.\", \"reason\": \"paid\"}";

    private final Publication publication;

    RssFeeds(final Publication publication) {
        this.publication = publication;
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final String host = exchange.getRequestHeaders().getFirst("Host");
            final String base = "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
            if ("/rss/authenticate".equals(path)) {
                ContentServer.send(exchange, 200, "application/json", ACCESS_REFUSED);
            } else if ("/rss".equals(path)) {
                dataFile(exchange, "rss.xml", base, "application/xml");
            } else if ("/rss/image".equals(path)) {
                dataFile(exchange, "image.xml", base, "application/xml");
            } else if ("/rss/full".equals(path)) {
                dataFile(exchange, "full.xml", base, "application/xml");
            } else if (path.matches("/rss/item/[A-Za-z0-9_-]+\\.html")) {
                dataFile(exchange, "items/" + path.substring("/rss/item/".length()), base, "text/html");
            } else {
                ContentServer.send(exchange, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ContentServer.send(exchange, 500, "text/plain", "Server error: " + e);
        } finally {
            exchange.close();
        }
    }

    private void dataFile(final HttpExchange exchange, final String name, final String base, final String type) throws IOException {
        final String text = publication.text(publication.file("rss/" + name), base);
        if (text == null) {
            ContentServer.send(exchange, 404, "text/plain", "Not found");
        } else {
            ContentServer.send(exchange, 200, type, text);
        }
    }
}
