package com.velrotor.reader.stubserver;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The archive search of the stand-in server (/search) and the word boxes of its hits (/wordbox), made from the
 * articles in the content XML of every edition in the data.
 * <p>
 * An article is a hit when each word of the query occurs in its text (supertitle, title, subtitle,
 * blurb, byline, content and image captions, tags removed, case ignored, as a part of a word too).
 * Each hit is one row: its edition and page, and a snippet of the text around the first occurrence,
 * the query words in bold.
 */
final class ArchiveSearch {

    /** Rows per answer of the archive search, as the app expects. */
    static final int ROWS = 40;
    /** Overrides {@link #ROWS} (tests: to reach a second page with the small sample data). */
    static final String ROWS_PROPERTY = "reader.server.search.rows";

    private static final int SNIPPET_BEFORE = 60;
    private static final int SNIPPET_AFTER = 120;
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern SPACES = Pattern.compile("\\s+");

    private ArchiveSearch() {
    }

    /**
     * {@code /search?q&to&from&catalog&section&offset&customer&lang}, the XML ArchiveSearchParser
     * reads. Dates (yyyy-MM-dd) bound the publishing date, both ends included; a catalog number
     * restricts the search to that edition; customer empty, "null" or the main prefix searches every
     * region. The section and the language are not used. Newest editions first.
     */
    static String search(final Publication publication, final String base, final Map<String, String> query) throws IOException {
        final long start = System.nanoTime();
        final String text = query.getOrDefault("q", "");
        final List<String> words = words(text);
        final String customer = query.get("customer");
        final String catalog = query.get("catalog");
        final String from = query.get("from");
        final String to = query.get("to");
        final LocalDate fromDate = Publication.isEmpty(from) ? null : LocalDate.parse(from);
        final LocalDate toDate = Publication.isEmpty(to) ? null : LocalDate.parse(to);
        final int catalogNumber = Publication.isEmpty(catalog) ? 0 : Integer.parseInt(catalog);
        final String offsetValue = query.get("offset");
        final int offset = Publication.isEmpty(offsetValue) ? 0 : Integer.parseInt(offsetValue);
        if (offset < 0) {
            throw new IllegalArgumentException("negative offset " + offset);
        }

        final List<Hit> hits = new ArrayList<Hit>();
        for (EditionArticles edition : editions(publication)) {
            final LocalDate published = edition.edition.published();
            if ((Publication.isEmpty(customer) || customer.equals(ContentServer.MAIN_PREFIX) || customer.equals(edition.edition.customer))
                    && (catalogNumber == 0 || catalogNumber == edition.edition.catalog)
                    && (fromDate == null || !published.isBefore(fromDate))
                    && (toDate == null || !published.isAfter(toDate))) {
                for (Article article : edition.articles) {
                    if (!words.isEmpty() && article.holdsAll(words)) {
                        hits.add(new Hit(edition.edition, article));
                    }
                }
            }
        }
        hits.sort(Comparator.comparing((Hit hit) -> hit.edition.published()).reversed()
                .thenComparing(hit -> hit.edition.customer).thenComparing(hit -> hit.edition.catalog)
                .thenComparing(hit -> hit.article.page));

        final List<Hit> rows = hits.subList(Math.min(offset, hits.size()), Math.min(offset + Integer.getInteger(ROWS_PROPERTY, ROWS), hits.size()));
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<search>\n");
        xml.append("  <query>").append(escape(text)).append("</query>\n")
                .append("  <time>").append(String.format(Locale.ROOT, "%.3f", (System.nanoTime() - start) / 1e9)).append("</time>\n")
                .append("  <info><results>").append(hits.size()).append("</results><offset>").append(offset)
                .append("</offset><rows>").append(rows.size()).append("</rows></info>\n")
                .append("  <results>\n");
        for (Hit hit : rows) {
            final Publication.Edition edition = hit.edition;
            final String images = base + "/image/" + edition.customer + "/" + edition.catalog + "/";
            xml.append("    <result>\n")
                    .append("      <customer>").append(escape(edition.customer)).append("</customer>\n")
                    .append("      <catalog>").append(edition.catalog).append("</catalog>\n")
                    .append("      <page>").append(hit.article.page).append("</page>\n")
                    .append("      <published>").append(edition.published()).append("</published>\n")
                    .append("      <title>").append(escape(edition.title + " - " + hit.article.title)).append("</title>\n")
                    .append("      <thumb>").append(escape(images + "thumb-" + hit.article.page + "-" + edition.width / 4 + "x" + edition.height / 4 + ".png")).append("</thumb>\n")
                    .append("      <url>").append(escape(images + "page-" + hit.article.page + ".png")).append("</url>\n")
                    .append("      <snippet>").append(escape(hit.article.snippet(words))).append("</snippet>\n")
                    .append("      <snippet_url></snippet_url>\n")
                    .append("    </result>\n");
        }
        xml.append("  </results>\n</search>\n");
        return xml.toString();
    }

    /**
     * {@code /wordbox?customer&catalog&page&q}, the word boxes of one page:
     * {@code {"width": W, "height": H, "words": [{"word": w, "boxes": [{"x1", "y1", "x2", "y2"}]}]}}
     * in the edition's page size. For each word of the query that occurs on the page, one box per
     * zone (bounding box of the path) of each article on the page that holds the word. An unknown
     * edition or page is a bad request.
     */
    static String wordBoxes(final Publication publication, final Map<String, String> query) throws IOException {
        final String customer = query.getOrDefault("customer", "");
        final int catalog = Integer.parseInt(query.getOrDefault("catalog", ""));
        final int page = Integer.parseInt(query.getOrDefault("page", ""));
        final Publication.Edition edition = publication.find(customer, catalog);
        if (edition == null || page < 1 || page > edition.pages) {
            throw new IllegalArgumentException("no page " + page + " of " + customer + "/" + catalog);
        }
        final List<Article> articles = readArticles(new File(edition.dir, "content.xml")).articles;
        final StringBuilder json = new StringBuilder("{\"width\": ").append(edition.width)
                .append(", \"height\": ").append(edition.height).append(", \"words\": [");
        boolean firstWord = true;
        for (String word : words(query.getOrDefault("q", ""))) {
            final StringBuilder boxes = new StringBuilder();
            for (Article article : articles) {
                if (article.page == page && article.text.contains(word)) {
                    for (int[] box : article.boxes) {
                        boxes.append(boxes.length() == 0 ? "" : ", ").append("{\"x1\": ").append(box[0]).append(", \"y1\": ").append(box[1])
                                .append(", \"x2\": ").append(box[2]).append(", \"y2\": ").append(box[3]).append("}");
                    }
                }
            }
            if (boxes.length() > 0) {
                json.append(firstWord ? "" : ", ").append("{\"word\": \"").append(jsonEscape(word)).append("\", \"boxes\": [").append(boxes).append("]}");
                firstWord = false;
            }
        }
        return json.append("]}").toString();
    }

    /** The distinct words of a query, lower case. */
    private static List<String> words(final String query) {
        final Set<String> words = new LinkedHashSet<String>();
        for (String word : SPACES.split(query.toLowerCase(Locale.ROOT).trim())) {
            if (word.length() > 0) {
                words.add(word);
            }
        }
        return new ArrayList<String>(words);
    }

    /** The editions of the data with their articles: every folder {@code <customer>/<catalog>/} with a content XML. */
    private static List<EditionArticles> editions(final Publication publication) throws IOException {
        final List<EditionArticles> editions = new ArrayList<EditionArticles>();
        final File[] customers = publication.file("").listFiles();
        for (int i = 0; customers != null && i < customers.length; i++) {
            final File[] catalogs = customers[i].listFiles();
            for (int j = 0; catalogs != null && j < catalogs.length; j++) {
                final File content = new File(catalogs[j], "content.xml");
                if (content.isFile()) {
                    final EditionArticles edition = readArticles(content);
                    edition.edition = publication.find(edition.customer, edition.catalog);
                    if (edition.edition != null) {
                        editions.add(edition);
                    }
                }
            }
        }
        return editions;
    }

    /** Reads the customer, the catalog and the articles of a content XML. */
    private static EditionArticles readArticles(final File content) throws IOException {
        final EditionArticles edition = new EditionArticles();
        final DefaultHandler handler = new DefaultHandler() {
            private final List<String> elements = new ArrayList<String>();
            private final StringBuilder value = new StringBuilder();
            private Article article;

            @Override
            public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
                elements.add(qName);
                value.setLength(0);
                if ("article".equals(qName) && elements.size() == 3 && "articles".equals(elements.get(1))) {
                    article = new Article();
                }
            }

            @Override
            public void characters(final char[] ch, final int start, final int length) {
                value.append(ch, start, length);
            }

            @Override
            public void endElement(final String uri, final String localName, final String qName) {
                final String trimmed = value.toString().trim();
                if (elements.size() == 2 && "customer".equals(qName)) {
                    edition.customer = trimmed;
                } else if (elements.size() == 2 && "catalog".equals(qName)) {
                    edition.catalog = Integer.parseInt(trimmed);
                } else if (article != null && "article".equals(qName)) {
                    edition.articles.add(article);
                    article = null;
                } else if (article != null) {
                    switch (qName) {
                        case "page": article.page = Integer.parseInt(trimmed); break;
                        case "path": article.boxes.add(boundingBox(trimmed)); break;
                        case "title": article.title = plain(trimmed); article.add(article.title); break;
                        case "content": article.content = plain(trimmed); article.add(article.content); break;
                        case "blurb": article.blurb = plain(trimmed); article.add(article.blurb); break;
                        case "supertitle": case "subtitle": case "byline": case "caption": article.add(plain(trimmed)); break;
                        default: break;
                    }
                }
                value.setLength(0);
                elements.remove(elements.size() - 1);
            }
        };
        try {
            SAXParserFactory.newDefaultInstance().newSAXParser().parse(content, handler);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("Cannot read " + content, e);
        }
        return edition;
    }

    /** HTML to plain text: tags removed, white space collapsed. */
    private static String plain(final String html) {
        final String text = TAG.matcher(html).replaceAll(" ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
        return SPACES.matcher(text).replaceAll(" ").trim();
    }

    /** The bounding box {x1, y1, x2, y2} of a path "x,y,x,y,...". */
    private static int[] boundingBox(final String path) {
        final String[] values = path.split("\\s*,\\s*");
        final int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i + 1 < values.length; i += 2) {
            final int x = Integer.parseInt(values[i].trim());
            final int y = Integer.parseInt(values[i + 1].trim());
            box[0] = Math.min(box[0], x);
            box[1] = Math.min(box[1], y);
            box[2] = Math.max(box[2], x);
            box[3] = Math.max(box[3], y);
        }
        return box;
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String jsonEscape(final String text) {
        final StringBuilder json = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.toString();
    }

    /** An edition of the data and its articles. */
    private static final class EditionArticles {
        String customer;
        int catalog;
        Publication.Edition edition;
        final List<Article> articles = new ArrayList<Article>();
    }

    /** An article: its page, its zones, its text fields and all its searched text in lower case. */
    private static final class Article {
        int page;
        String title = "";
        String content = "";
        String blurb = "";
        String text = "";
        final List<String> fields = new ArrayList<String>();
        final List<int[]> boxes = new ArrayList<int[]>();

        /** Adds a searched text field (in document order). */
        void add(final String field) {
            fields.add(field);
            text = text + field.toLowerCase(Locale.ROOT) + "\n";
        }

        boolean holdsAll(final List<String> words) {
            for (String word : words) {
                if (!text.contains(word)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * HTML: the text around the first occurrence of a query word (in the content first, then the
         * blurb, the titles, the byline and the captions), cut at word boundaries, the words in bold.
         */
        String snippet(final List<String> words) {
            String field = "";
            int hit = -1;
            for (String candidate : snippetFields()) {
                final String lower = candidate.toLowerCase(Locale.ROOT);
                for (String word : words) {
                    final int index = lower.indexOf(word);
                    if (index >= 0 && (hit < 0 || index < hit)) {
                        hit = index;
                    }
                }
                if (hit >= 0) {
                    field = candidate;
                    break;
                }
            }
            int start = Math.max(0, hit - SNIPPET_BEFORE);
            int end = Math.min(field.length(), hit + SNIPPET_AFTER);
            if (start > 0) {
                final int space = field.indexOf(' ', start);
                start = space >= 0 && space < hit ? space + 1 : start;
            }
            if (end < field.length()) {
                final int space = field.lastIndexOf(' ', end);
                end = space > hit ? space : end;
            }
            final StringBuilder alternatives = new StringBuilder();
            for (String word : words) {
                alternatives.append(alternatives.length() == 0 ? "" : "|").append(Pattern.quote(word));
            }
            final String cut = field.substring(start, end);
            final Matcher matcher = Pattern.compile(alternatives.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(cut);
            final StringBuilder html = new StringBuilder(start > 0 ? "... " : "");
            int last = 0;
            while (matcher.find()) {
                html.append(escape(cut.substring(last, matcher.start()))).append("<b>").append(escape(matcher.group())).append("</b>");
                last = matcher.end();
            }
            html.append(escape(cut.substring(last))).append(end < field.length() ? " ..." : "");
            return html.toString();
        }

        /** The text fields in the order the snippet looks for a hit: content, blurb, then all in document order. */
        private List<String> snippetFields() {
            final List<String> ordered = new ArrayList<String>();
            ordered.add(content);
            ordered.add(blurb);
            ordered.addAll(fields);
            return ordered;
        }
    }

    /** One row of the archive search. */
    private static final class Hit {
        final Publication.Edition edition;
        final Article article;

        Hit(final Publication.Edition edition, final Article article) {
            this.edition = edition;
            this.article = article;
        }
    }
}
