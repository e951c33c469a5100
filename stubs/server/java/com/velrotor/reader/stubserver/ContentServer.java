/*
 * Stand-in for the publisher's content server: NOT the real service. It serves a small sample
 * publication (stubs/server/data) in the formats the reader's parsers read, so that the app's
 * jobs can run and be tested on this machine. Its sign-in and paywall answers grant only the
 * editions that the data marks free and refuse every other edition, whatever the credentials.
 */
package com.velrotor.reader.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The stand-in content server, on the JDK's HTTP server. Tests run it in-process with
 * {@link #start()} / {@link #stop()}; {@link #main(String[])} runs it alone. The port is the
 * system property {@value #PORT_PROPERTY} (default {@value #DEFAULT_PORT}), the data folder
 * {@value #DATA_PROPERTY} (default {@value #DEFAULT_DATA}, relative to the working directory).
 * The paths and query names are those of the app's URL resources (README beside this folder).
 */
public final class ContentServer {

    public static final String PORT_PROPERTY = "reader.server.port";
    public static final String DATA_PROPERTY = "reader.server.data";
    public static final int DEFAULT_PORT = 8086;
    public static final String DEFAULT_DATA = "stubs/server/data";

    /** The app's main prefix: the customer of the structure XML and the pull notification. */
    static final String MAIN_PREFIX = "reader";

    private static final Pattern PAGE_FILE = Pattern.compile("/page/([^/]+)/(\\d+)/(vector|backdrop|teaser-high|teaser-small)-(\\d+)\\.(vec|png)");
    private static final Pattern IMAGE = Pattern.compile("/image/(?:([^/]+)/(\\d+)/)?.*?(?:-(\\d+)x(\\d+))?\\.png");
    private static final int MAX_IMAGE_SIDE = 4096;
    /** Light shades, so that dark text stays readable on the images. */
    private static final Color[] SHADES = {new Color(0xF4B6B6), new Color(0xB6D7F4), new Color(0xC3E6B4), new Color(0xF6DFA4),
            new Color(0xD9C2F0), new Color(0xA8E0DA), new Color(0xF7C9A0)};

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private final int port;
    private final File dataDir;
    private Publication publication;
    private HttpServer server;
    private ExecutorService executor;

    private final PageGate pageGate = new PageGate();
    private final PathGate pathGate = new PathGate();

    private final Set<String> pushRegistrations = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final List<String> notificationReceipts = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** A server on the port and data folder of the system properties. */
    public ContentServer() {
        this(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT), new File(System.getProperty(DATA_PROPERTY, DEFAULT_DATA)));
    }

    /** A server on this port (0: any free port) serving this data folder. */
    public ContentServer(final int port, final File dataDir) {
        this.port = port;
        this.dataDir = dataDir;
    }

    public static void main(final String[] args) throws IOException {
        final ContentServer contentServer = new ContentServer();
        contentServer.start();
        System.out.println("Stand-in content server (not the real service) on http://localhost:" + contentServer.getPort()
                + "/ serving " + contentServer.dataDir.getAbsolutePath());
    }

    /** Reads the data and starts serving on the loopback interface. */
    public synchronized void start() throws IOException {
        publication = new Publication(dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "content-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", pathGate.wrap(this::handle));
        server.createContext("/page/", pageGate.wrap(this::handle));
        AdsAndBookmarks.register(server, publication);
        server.createContext("/rss", new RssFeeds(publication));
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The port served on (the chosen one when started on port 0). */
    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    /** For tests: holds the page files (/page/…) from a page on. */
    public PageGate getPageGate() {
        return pageGate;
    }

    /** For tests: holds the answers of a path that "/" answers (/region, /authenticate, …). */
    public PathGate getPathGate() {
        return pathGate;
    }

    /** Registration ids sent to push/register and not unregistered since. */
    public Set<String> getPushRegistrations() {
        synchronized (pushRegistrations) {
            return new LinkedHashSet<String>(pushRegistrations);
        }
    }

    /** "customer/id" of each pull-notification receipt received (/notification with an id). */
    public List<String> getNotificationReceipts() {
        synchronized (notificationReceipts) {
            return new ArrayList<String>(notificationReceipts);
        }
    }

    /** Path and query of every request that "/" answered (not /rss, /ads, /bookmarks, /share), in order. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            requests.add(exchange.getRequestURI().toString());
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            final String host = exchange.getRequestHeaders().getFirst("Host");
            final String base = "http://" + (host != null ? host : "localhost:" + getPort());
            switch (path) {
                case "/kiosk":
                    kiosk(exchange, base, publication.kiosk(query.get("customer"), query.get("folder"), query.get("date"), query.get("bias"), MAIN_PREFIX));
                    break;
                case "/item":
                    item(exchange, base, query);
                    break;
                case "/authenticate":
                    authenticate(exchange, base, query);
                    break;
                case "/content":
                    content(exchange, base, query);
                    break;
                case "/region":
                    dataFile(exchange, "regions.xml", base, "application/xml");
                    break;
                case "/structure":
                    dataFile(exchange, safeName(query.get("customer")) + "/structure.xml", base, "application/xml");
                    break;
                case "/notification":
                    notification(exchange, base, query);
                    break;
                case "/push/register":
                    pushRegistrations.add(required(query, "token"));
                    send(exchange, 200, "text/plain", "OK");
                    break;
                case "/push/unregister":
                    pushRegistrations.remove(required(query, "token"));
                    send(exchange, 200, "text/plain", "OK");
                    break;
                case "/validate":
                    send(exchange, 200, "application/json", "{\"access_granted\": false, \"reason\": \"unknown_user\", "
                            + "\"message\": \"No subscription matches these details.\"}");
                    break;
                case "/password/forgotten":
                    send(exchange, 200, "text/plain", "A new password has been sent to " + query.getOrDefault("email", "") + ".");
                    break;
                case "/subscription":
                    send(exchange, 200, "application/json", "{\"password\": \"\"}");
                    break;
                case "/order":
                    send(exchange, 200, "application/json", "{\"error\": \"unpaid\", \"message\": \"The order has not been paid.\"}");
                    break;
                case "/search":
                    send(exchange, 200, "application/xml", ArchiveSearch.search(publication, base, query));
                    break;
                case "/wordbox":
                    send(exchange, 200, "application/json", ArchiveSearch.wordBoxes(publication, query));
                    break;
                default:
                    other(exchange, base, path);
                    break;
            }
        } catch (IllegalArgumentException | DateTimeException e) {
            send(exchange, 400, "text/plain", "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", "Server error: " + e);
        } finally {
            exchange.close();
        }
    }

    /** Page files, images and web pages; 404 for anything else. */
    private void other(final HttpExchange exchange, final String base, final String path) throws IOException {
        final Matcher page = PAGE_FILE.matcher(path);
        final Matcher image = IMAGE.matcher(path);
        if (page.matches()) {
            pageFile(exchange, page);
        } else if (image.matches()) {
            image(exchange, image);
        } else if (path.endsWith(".html") && !path.contains("..")) {
            dataFile(exchange, "web" + path, base, "text/html");
        } else {
            notFound(exchange);
        }
    }

    /** /kiosk (and /item with one item): kiosk XML as KioskContentParser reads it. */
    private void kiosk(final HttpExchange exchange, final String base, final List<Publication.Edition> editions) throws IOException {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kiosk>\n");
        for (Publication.Edition edition : editions) {
            final String images = base + "/image/" + edition.customer + "/" + edition.catalog + "/cover-";
            xml.append("  <item>\n")
                    .append("    <customer>").append(escape(edition.customer)).append("</customer>\n")
                    .append("    <title>").append(escape(edition.title)).append("</title>\n")
                    .append("    <catalog>").append(edition.catalog).append("</catalog>\n")
                    .append("    <published>").append(edition.published()).append("</published>\n")
                    .append("    <pages>").append(edition.pages).append("</pages>\n")
                    .append("    <version>").append(edition.version).append("</version>\n")
                    .append("    <bytes>").append(edition.bytes).append("</bytes>\n")
                    .append("    <width>").append(edition.width).append("</width>\n")
                    .append("    <height>").append(edition.height).append("</height>\n")
                    .append("    <folder>").append(escape(edition.folder)).append("</folder>\n")
                    .append("    <edition>").append(escape(edition.title)).append("</edition>\n")
                    .append("    <images>\n");
            for (Integer front : edition.sectionFronts) {
                xml.append("      <frontpage page=\"").append(front).append("\">").append(escape(images + front + ".png")).append("</frontpage>\n");
            }
            xml.append("    </images>\n");
            if (!edition.free) {
                xml.append("    <products>\n      <product><product_id>reader.edition.").append(edition.customer).append('.').append(edition.catalog)
                        .append("</product_id><price>NOK 25</price><description>This edition</description></product>\n    </products>\n");
            }
            xml.append("  </item>\n");
        }
        xml.append("</kiosk>\n");
        send(exchange, 200, "application/xml", xml.toString());
    }

    /** /item: one edition by customer and catalog, as a kiosk XML with one item. */
    private void item(final HttpExchange exchange, final String base, final Map<String, String> query) throws IOException {
        final Publication.Edition edition = edition(query);
        if (edition == null) {
            notFound(exchange);
        } else {
            kiosk(exchange, base, Collections.singletonList(edition));
        }
    }

    /** /authenticate: page-file templates for a free edition, an error for every other one. */
    private void authenticate(final HttpExchange exchange, final String base, final Map<String, String> query) throws IOException {
        final Publication.Edition edition = edition(query);
        final String json;
        if (edition == null) {
            json = "{\"error\": \"No access!\", \"message\": \"There is no such edition.\", \"reason\": \"unknown\"}";
        } else if (!edition.free) {
            json = "{\"error\": \"No access!\", \"message\": \"This edition is for subscribers.\", \"reason\": \"paid\"}";
        } else {
            final String pages = base + "/page/" + edition.customer + "/" + edition.catalog + "/";
            final String teaser = "small".equals(query.get("display")) ? "teaser-small" : "teaser-high";
            json = "{\"vector\": \"" + pages + "vector-%d.vec\", \"backdrop\": \"" + pages + "backdrop-%d.png\", \"teaser\": \""
                    + pages + teaser + "-%d.png\", \"reason\": \"free\", \"user_data\": {\"access_type\": \"free\"}}";
        }
        send(exchange, 200, "application/json", json);
    }

    /** /content: the content XML of a free edition (403 for the others, which never pass /authenticate). */
    private void content(final HttpExchange exchange, final String base, final Map<String, String> query) throws IOException {
        final Publication.Edition edition = edition(query);
        if (edition == null) {
            notFound(exchange);
        } else if (!edition.free) {
            send(exchange, 403, "text/plain", "Forbidden");
        } else {
            send(exchange, 200, "application/xml", publication.text(new File(edition.dir, "content.xml"), base));
        }
    }

    /** /page/customer/catalog/kind-N.ext of a free edition: the vector file from the data, images drawn. */
    private void pageFile(final HttpExchange exchange, final Matcher matcher) throws IOException {
        final Publication.Edition edition = publication.find(matcher.group(1), Integer.parseInt(matcher.group(2)));
        final String kind = matcher.group(3);
        final int page = Integer.parseInt(matcher.group(4));
        if (edition == null || page < 1 || page > edition.pages || "vector".equals(kind) != "vec".equals(matcher.group(5))) {
            notFound(exchange);
        } else if (!edition.free) {
            send(exchange, 403, "text/plain", "Forbidden");
        } else if ("vector".equals(kind)) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(new File(edition.dir, "page-" + page + ".vec").toPath()));
        } else {
            final int divisor = "backdrop".equals(kind) ? 1 : "teaser-high".equals(kind) ? 2 : 4;
            send(exchange, 200, "image/png", png(edition.width / divisor, edition.height / divisor, edition.customer + "/" + edition.catalog + "/" + page));
        }
    }

    /** /image/… and folder images: a PNG of the size at the end of the name, else of the edition's page size. */
    private void image(final HttpExchange exchange, final Matcher matcher) throws IOException {
        int width = 0;
        int height = 0;
        if (matcher.group(3) != null) {
            width = Integer.parseInt(matcher.group(3));
            height = Integer.parseInt(matcher.group(4));
        } else if (matcher.group(1) != null) {
            final Publication.Edition edition = publication.find(matcher.group(1), Integer.parseInt(matcher.group(2)));
            if (edition != null) {
                width = edition.width;
                height = edition.height;
            }
        }
        if (width < 1 || height < 1 || width > MAX_IMAGE_SIDE || height > MAX_IMAGE_SIDE) {
            notFound(exchange);
        } else {
            send(exchange, 200, "image/png", png(width, height, matcher.group().replaceFirst("(-\\d+x\\d+)?\\.png$", "")));
        }
    }

    /** /notification: the pull notification of a customer; with an id, a receipt that is recorded. */
    private void notification(final HttpExchange exchange, final String base, final Map<String, String> query) throws IOException {
        final String customer = safeName(query.get("customer"));
        final String id = query.getOrDefault("id", "");
        if (!publication.file(customer + "/notification.json").isFile()) {
            notFound(exchange);
        } else if (id.length() == 0) {
            dataFile(exchange, customer + "/notification.json", base, "application/json");
        } else {
            notificationReceipts.add(customer + "/" + Integer.parseInt(id));
            send(exchange, 200, "text/plain", "OK");
        }
    }

    private void dataFile(final HttpExchange exchange, final String name, final String base, final String type) throws IOException {
        final String text = publication.text(publication.file(name), base);
        if (text == null) {
            notFound(exchange);
        } else {
            send(exchange, 200, type, text);
        }
    }

    private Publication.Edition edition(final Map<String, String> query) {
        return publication.find(query.getOrDefault("customer", ""), Integer.parseInt(required(query, "catalog")));
    }

    private static String required(final Map<String, String> query, final String name) {
        final String value = query.get(name);
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    /** A customer prefix used as a folder name: letters, digits, '-' and '_' only. */
    private static String safeName(final String name) {
        if (name == null || !name.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("bad customer " + name);
        }
        return name;
    }

    /**
     * Query values, %-decoded. A '+' stays a '+': the app puts some values (the e-mail of the
     * forgotten-password request) into URLs unencoded.
     */
    static Map<String, String> parseQuery(final String rawQuery) {
        final Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int equals = pair.indexOf('=');
                final String name = equals < 0 ? pair : pair.substring(0, equals);
                final String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(decode(name), decode(value));
            }
        }
        return query;
    }

    private static String decode(final String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A white image with one solid rectangle in a light shade that the name picks: names that differ in one
     * character (cover-1 and cover-2, the pages of an edition) get different shades, the sizes of one image the same.
     */
    private static byte[] png(final int width, final int height, final String name) throws IOException {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(SHADES[name.chars().sum() % SHADES.length]);
        graphics.fillRect(width / 8, height / 8, width - width / 4, height - height / 4);
        graphics.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void notFound(final HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "Not found");
    }

    static void send(final HttpExchange exchange, final int status, final String type, final String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        sendBytes(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(final HttpExchange exchange, final int status, final String type, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        sendBytes(exchange, status, body);
    }

    private static void sendBytes(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
