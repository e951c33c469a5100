package com.velrotor.reader.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The sample publication in the data folder of the stand-in server. Every folder
 * {@code <customer>/<catalog>/} holds one edition: its content XML (whose header describes the
 * edition) and a vector file per page. {@code free.txt} lists the editions anyone may read.
 * Dates in the data are written {@code {today}} or {@code {today-N}} (N days ago) and base URLs
 * {@code {base}}; both are filled in when a file is served.
 */
final class Publication {

    /** Number of editions in a kiosk list without a date, and at most before/after a date. */
    static final int KIOSK_SIZE = 2;

    private static final Pattern TODAY = Pattern.compile("\\{today(?:-(\\d+))?\\}");
    private static final String BASE = "{base}";

    /** One edition, as described by the header of its content XML. */
    static final class Edition {
        String customer;
        int catalog;
        String title;
        int daysAgo;
        int pages;
        int version;
        int bytes;
        int width;
        int height;
        String folder;
        final List<Integer> sectionFronts = new ArrayList<Integer>();
        boolean free;
        File dir;

        LocalDate published() {
            return LocalDate.now().minusDays(daysAgo);
        }
    }

    private final File dataDir;
    private final List<Edition> editions = new ArrayList<Edition>();

    Publication(final File dataDir) throws IOException {
        this.dataDir = dataDir;
        final Set<String> free = new HashSet<String>();
        for (String line : Files.readAllLines(new File(dataDir, "free.txt").toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                free.add(line);
            }
        }
        final File[] customers = dataDir.listFiles();
        if (customers == null) {
            throw new IOException("No data folder " + dataDir.getAbsolutePath());
        }
        for (File customer : customers) {
            final File[] catalogs = customer.listFiles();
            for (int i = 0; catalogs != null && i < catalogs.length; i++) {
                final File content = new File(catalogs[i], "content.xml");
                if (content.isFile()) {
                    final Edition edition = readHeader(content);
                    edition.dir = catalogs[i];
                    edition.free = free.contains(edition.customer + "/" + edition.catalog);
                    editions.add(edition);
                }
            }
        }
    }

    /** The edition with this customer prefix and catalog number, or null. */
    Edition find(final String customer, final int catalog) {
        for (Edition edition : editions) {
            if (edition.customer.equals(customer) && edition.catalog == catalog) {
                return edition;
            }
        }
        return null;
    }

    /**
     * The kiosk list, newest first. The main prefix means all customers, an empty customer or
     * "null" (no region chosen yet) none; an empty folder or "null" all folders. Without a date: the newest
     * {@link #KIOSK_SIZE}; with a bias, the editions around the date: the one of the date (or the
     * next older), {@link #KIOSK_SIZE} more on the side of the bias (PAST: older, FUTURE: newer) and
     * one on the other side, so that the kiosk keeps the date's edition inside its gallery;
     * with a date alone: that day's.
     */
    List<Edition> kiosk(final String customer, final String folder, final String date, final String bias, final String mainPrefix) {
        final List<Edition> result = new ArrayList<Edition>();
        for (Edition edition : editions) {
            if ((mainPrefix.equals(customer) || edition.customer.equals(customer))
                    && (isEmpty(folder) || folder.equals(edition.folder))) {
                result.add(edition);
            }
        }
        final Comparator<Edition> newestFirst = Comparator.comparing(Edition::published).thenComparing(e -> e.catalog).reversed();
        Collections.sort(result, newestFirst);
        if (isEmpty(date)) {
            return first(result, KIOSK_SIZE);
        }
        final LocalDate day = LocalDate.parse(date);
        final boolean past = "PAST".equalsIgnoreCase(bias);
        if (past || "FUTURE".equalsIgnoreCase(bias)) {
            int at = 0;
            while (at < result.size() && result.get(at).published().isAfter(day)) {
                at++;
            }
            final int start = Math.max(0, at - (past ? 1 : KIOSK_SIZE));
            final int end = Math.min(result.size(), at + 1 + (past ? KIOSK_SIZE : 1));
            return new ArrayList<Edition>(result.subList(start, end));
        }
        result.removeIf(e -> !e.published().isEqual(day));
        return result;
    }

    /** A data file as text with dates and the base URL filled in, or null if it does not exist. */
    String text(final File file, final String base) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        final String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        final Matcher matcher = TODAY.matcher(raw.replace(BASE, base));
        final StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            final int daysAgo = matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1));
            matcher.appendReplacement(result, LocalDate.now().minusDays(daysAgo).toString());
        }
        matcher.appendTail(result);
        return result.toString();
    }

    File file(final String name) {
        return new File(dataDir, name);
    }

    static boolean isEmpty(final String value) {
        return value == null || value.length() == 0 || "null".equals(value);
    }

    private static List<Edition> first(final List<Edition> list, final int count) {
        return new ArrayList<Edition>(list.subList(0, Math.min(count, list.size())));
    }

    /** Reads the header fields (children of the root) and the section fronts of a content XML. */
    private static Edition readHeader(final File content) throws IOException {
        final Edition edition = new Edition();
        final DefaultHandler handler = new DefaultHandler() {
            private int depth = 0;
            private final StringBuilder text = new StringBuilder();

            @Override
            public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
                depth++;
                text.setLength(0);
                if ("section".equals(qName)) {
                    edition.sectionFronts.add(Integer.valueOf(attributes.getValue("first")));
                }
            }

            @Override
            public void characters(final char[] ch, final int start, final int length) {
                text.append(ch, start, length);
            }

            @Override
            public void endElement(final String uri, final String localName, final String qName) {
                if (depth == 2) {
                    final String value = text.toString().trim();
                    switch (qName) {
                        case "customer": edition.customer = value; break;
                        case "catalog": edition.catalog = Integer.parseInt(value); break;
                        case "title": edition.title = value; break;
                        case "published": edition.daysAgo = daysAgo(value); break;
                        case "pages": edition.pages = Integer.parseInt(value); break;
                        case "version": edition.version = Integer.parseInt(value); break;
                        case "bytes": edition.bytes = Integer.parseInt(value); break;
                        case "width": edition.width = Integer.parseInt(value); break;
                        case "height": edition.height = Integer.parseInt(value); break;
                        case "folderID": edition.folder = value; break;
                        default: break;
                    }
                }
                depth--;
            }
        };
        try {
            SAXParserFactory.newDefaultInstance().newSAXParser().parse(content, handler);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("Cannot read " + content, e);
        }
        return edition;
    }

    private static int daysAgo(final String published) {
        final Matcher matcher = TODAY.matcher(published);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Dates in the data are {today} or {today-N}: " + published);
        }
        return matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1));
    }
}
