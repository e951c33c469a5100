/*
 * Reads a catalog XML stream with a SAX parser and turns it into catalog header data plus lists of
 * articles with their images, hit zones, sections, categories and enrichments. The constructor
 * runs the whole parse and closes the stream, and the getters only hand out what the private
 * handler collected. The handler keeps a set of boolean "in" flags and text builders as shared
 * state. startElement raises a flag, characters appends text to the builder that the raised flags
 * select, and endElement lowers the flag. At the end of a record element, endElement instead
 * builds the record, adds it to its list and resets the builders. Every record gets the same
 * CatalogID, which is built lazily from the header text the first time a record closes.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Section;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CatalogContentParser {
    private static final String TAG = CatalogContentParser.class.toString();

    /**
     * Holds all parse results. It is filled entirely inside the constructor, so the getters below
     * read finished state and never start any parsing.
     */
    private final CatalogContentHandler contentHandler;

    /**
     * @param is inputstream to the data
     * @throws java.io.IOException
     */
    public CatalogContentParser(final InputStream is, final Context context) throws IOException {
        contentHandler = new CatalogContentHandler();
        try {

            // Parsing
            final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            final SAXParser parser = saxParserFactory.newSAXParser();
            final XMLReader reader = parser.getXMLReader();

            reader.setContentHandler(contentHandler);
            // The parser is given a character reader rather than the raw stream, so the bytes are
            // decoded as UTF-8 whatever encoding the XML declaration names. The buffer size comes
            // from an app resource.
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"), context.getResources().getInteger(R.integer.buffer_size_2k));
            final InputSource source = new InputSource(bufferedReader);
            // Parsing is synchronous: when this call returns, the handler already holds every
            // list, and nothing more is needed before the getters are used.
            reader.parse(source);

        } catch (final SAXException e) {
            // SAX failures and parser configuration failures are both logged and rethrown as an
            // IOException that carries only the message. Callers therefore handle one checked
            // exception type, and the full original exception appears only in the log.
            Log.e(TAG, context.getString(R.string.log_debug_sax_parser_exception), e);
            throw new IOException(e.getMessage());

        } catch (final ParserConfigurationException e) {
            Log.e(TAG, context.getString(R.string.log_debug_parser_configuration_caught), e);
            throw new IOException(e.getMessage());
        } finally {
            // The stream is closed on every path, including success and an IOException thrown by
            // the reader itself, so the caller must not reuse it afterwards.
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Returns the cached CatalogID if a record already built it. Otherwise it is built now from
     * the header text, and it throws NumberFormatException when a numeric header field such as
     * catalog or pages was missing or was not a plain integer.
     */
    public CatalogID getCatalogID() {
        return contentHandler.getCatalogID();
    }

    /**
     * Each list getter returns null when its container element (for example articles) never
     * appeared. It returns an empty list when the container was present but held no entries.
     */
    public List<Article> getArticles() {
        return contentHandler.getArticles();
    }

    public List<HitZone> getHitZones() {
        return contentHandler.getHitZones();
    }

    public List<Section> getSections() {
        return contentHandler.getSections();
    }

    public List<Category> getCategories() {
        return contentHandler.getCategories();
    }

    public List<Enrichment> getEnrichments() {
        return contentHandler.getEnrichments();
    }

    /**
     * Callbacks arrive in document order from the single parse call, and the fields below are
     * mutable state shared by characters, startElement and endElement. A new instance is created
     * for each parser, and the cached CatalogID would carry over if an instance were reused.
     */
    private static class CatalogContentHandler extends DefaultHandler {

        private static final String ARTICLES = "articles";
        private static final String ARTICLE = "article";
        private static final String Z_POSITION = "z-position";
        private static final String IMAGES = "images";
        private static final String IMAGE = "image";
        private static final String HITZONES = "hitzones";
        private static final String HITZONE = "hitzone";
        private static final String SECTIONS = "sections";
        private static final String SECTION = "section";
        private static final String CATEGORIES = "categories";
        private static final String CATEGORY = "category";
        private static final String ENRICHMENTS = "enrichments";
        private static final String ENRICHMENT = "enrichment";

        // Catalog
        private StringBuilder title = new StringBuilder();
        private StringBuilder published = new StringBuilder();
        private StringBuilder pages = new StringBuilder();
        private StringBuilder customer = new StringBuilder();
        private StringBuilder catalog = new StringBuilder();
        private StringBuilder width = new StringBuilder();
        private StringBuilder height = new StringBuilder();
        private StringBuilder bytes = new StringBuilder();
        private StringBuilder version = new StringBuilder();
        private StringBuilder folderID = new StringBuilder();
        private StringBuilder type = new StringBuilder();

        //Sections
        private StringBuilder section = new StringBuilder();

        //Category
        private StringBuilder category = new StringBuilder();

        //Articles
        private StringBuilder page = new StringBuilder();
        private StringBuilder refID = new StringBuilder();
        private StringBuilder articleSuperTitle = new StringBuilder();
        private StringBuilder articleTitle = new StringBuilder();
        private StringBuilder articleSubtitle = new StringBuilder();
        /**
         * Shared by articles, hit zones and enrichments. It is set from a z-position attribute and
         * reset to 1 after each such record closes, so 1 is the value whenever the attribute is
         * absent.
         */
        private int zPosition = 1;
        private StringBuilder path = new StringBuilder();
        private StringBuilder blurb = new StringBuilder();
        private StringBuilder byLine = new StringBuilder();
        private StringBuilder content = new StringBuilder();
        private StringBuilder externalId = new StringBuilder();

        //Images
        private List<Image> images = null;
        private StringBuilder small = new StringBuilder();
        private StringBuilder medium = new StringBuilder();
        private StringBuilder large = new StringBuilder();
        private StringBuilder caption = new StringBuilder();
        /**
         * -1 means no image is open. startElement sets both to 0 before reading the optional
         * attributes, so an image without width or height gets 0, not -1.
         */
        private int imageWidth = -1;
        private int imageHeight = -1;

        // Extra content / Bihang
        private StringBuilder extraContent = new StringBuilder();

        // Used to get from-to which is used by categories and sections
        private int first = -1;
        /**
         * first and last are shared by sections and categories. They are read from required
         * attributes when the element starts and reset to -1 when it ends.
         */
        private int last = -1;

        // Section width and height
        private int sectionWidth = -1;
        /**
         * Unlike first and last, these are not reset when a section ends. A section without width
         * or height attributes therefore keeps the value from the previous section that had them,
         * or -1 if none did.
         */
        private int sectionHeight = -1;

        // Category colors
        private String colors = "";

        // Enrichments
        private StringBuilder enrichmentRefID = new StringBuilder();
        private StringBuilder enrichmentPage = new StringBuilder();
        private StringBuilder enrichmentPath = new StringBuilder();
        private StringBuilder enrichmentUrl = new StringBuilder();

        //Results
        private CatalogID catalogID = null;
        /**
         * Each result list stays null until its container element starts, and each container start
         * replaces it with a new empty list.
         */
        private List<Article> articles = null;
        private List<HitZone> hitzones = null;
        private List<Section> sections = null;
        private List<Category> categories = null;
        private List<Enrichment> enrichments = null;

        //In-flags - catalog (catalogID)
        private boolean inSuperTitle = false;
        private boolean inTitle = false;
        private boolean inSubtitle = false;
        private boolean inPublished = false;
        private boolean inPages = false;
        private boolean inCustomer = false;
        private boolean inCatalog = false;
        private boolean inWidth = false;
        private boolean inHeight = false;
        private boolean inBytes = false;
        private boolean inVersion = false;
        private boolean inFolderID = false;
        private boolean inType = false;

        //In-flags - article
        private boolean inArticle = false;
        private boolean inPage = false;
        private boolean inRefID = false;
        private boolean inPath = false;
        private boolean inBlurb = false;
        private boolean inContent = false;
        private boolean inByLine = false;
        private boolean inExtra = false;
        private boolean inExternalId = false;

        //In-flags - images
        private boolean inImage = false;
        private boolean inSmall = false;
        private boolean inMedium = false;
        private boolean inLarge = false;
        private boolean inCaption = false;

        //inFlags - hitzones
        private boolean inHitZone = false;

        //In-flags - sections
        private boolean inSection = false;

        //In-flags - categories
        private boolean inCategory = false;

        //In-flags - enrichments
        private boolean inEnrichment = false;
        private boolean inEnrichmentRefID = false;
        private boolean inEnrichmentPath = false;
        private boolean inEnrichmentPage = false;
        private boolean inEnrichmentUrl = false;

        /**
         * Text can arrive in several chunks per element, so every branch appends rather than
         * assigns. When more than one flag is up, branch order decides where the text lands.
         * Article checks come first, so a title inside an article fills articleTitle, not the
         * catalog title. The extra-and-content check also precedes plain content, so text inside
         * extra content goes to extraContent. Text outside any flagged element is dropped.
         */
        @Override
        public final void characters(final char[] ch, final int start, final int length) {
            if (inArticle && inPage) {
                page.append(ch, start, length);
            } else if (inArticle && inRefID) {
                refID.append(ch, start, length);
            } else if (inArticle && inSuperTitle) {
                articleSuperTitle.append(ch, start, length);
            } else if (inArticle && inTitle) {
                articleTitle.append(ch, start, length);
            } else if (inArticle && inSubtitle) {
                articleSubtitle.append(ch, start, length);
            } else if (inArticle && inBlurb) {
                blurb.append(ch, start, length);
            } else if (inArticle && inPath) {
                path.append(ch, start, length);
            } else if (inArticle && inExtra && inContent) {
                extraContent.append(ch, start, length);
            } else if (inArticle && inContent) {
                content.append(ch, start, length);
            } else if (inArticle && inByLine) {
                byLine.append(ch, start, length);
            } else if (inArticle && inSmall) {
                small.append(ch, start, length);
            } else if (inArticle && inMedium) {
                medium.append(ch, start, length);
            } else if (inArticle && inLarge) {
                large.append(ch, start, length);
            } else if (inArticle && inCaption) {
                caption.append(ch, start, length);
            } else if (inArticle && inExternalId) {
                externalId.append(ch, start, length);
            } else if (inHitZone && inRefID) {
                refID.append(ch, start, length);
            } else if (inHitZone && inPath) {
                path.append(ch, start, length);
            } else if (inHitZone && inPage) {
                page.append(ch, start, length);
            } else if (inSection) {
                section.append(ch, start, length);
            } else if (inCategory) {
                category.append(ch, start, length);
            } else if (inTitle) {
                title.append(ch, start, length);
            } else if (inPublished) {
                published.append(ch, start, length);
            } else if (inPages) {
                pages.append(ch, start, length);
            } else if (inCustomer) {
                customer.append(ch, start, length);
            } else if (inCatalog) {
                catalog.append(ch, start, length);
            } else if (inWidth) {
                width.append(ch, start, length);
            } else if (inHeight) {
                height.append(ch, start, length);
            } else if (inBytes) {
                bytes.append(ch, start, length);
            } else if (inVersion) {
                version.append(ch, start, length);
            } else if (inFolderID) {
                folderID.append(ch, start, length);
            } else if (inType) {
                type.append(ch, start, length);
            } else if (inEnrichmentRefID) {
                enrichmentRefID.append(ch, start, length);
            } else if (inEnrichmentPath) {
                enrichmentPath.append(ch, start, length);
            } else if (inEnrichmentPage) {
                enrichmentPage.append(ch, start, length);
            } else if (inEnrichmentUrl) {
                enrichmentUrl.append(ch, start, length);
            }
        }

        /**
         * Branches are tried in order, and at most one applies per element. Container elements
         * (articles, hitzones, sections, categories, enrichments) only allocate a list, while
         * record elements raise a scope flag. Child names such as page, refid and path are matched
         * only while that scope is up, because the same names occur under articles, hit zones and
         * enrichments.
         */
        @Override
        public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
            if (ARTICLES.equals(localName)) {
                articles = new ArrayList<Article>();
            } else if (ARTICLE.equals(localName)) {
                inArticle = true;
            } else if (inArticle && "extra".equals(localName)) {
                inExtra = true;
            } else if (inArticle && "extracontent".equals(localName.toLowerCase())) {
                inContent = true;
                inExtra = true;
            } else if (inArticle && "page".equals(localName)) {
                inPage = true;
            } else if (inArticle && "refid".equals(localName)) {
                inRefID = true;
            } else if (inArticle && "supertitle".equals(localName)){
                inSuperTitle = true;
            } else if (inArticle && "title".equals(localName)) {
                inTitle = true;
            } else if (inArticle && "subtitle".equals(localName)) {
                inSubtitle = true;
            } else if (inArticle && "blurb".equals(localName)) {
                inBlurb = true;
            } else if (inArticle && "path".equals(localName)) {
                // An article's z-position comes from its path element; when the attribute is
                // absent, parseZPosition yields 1.
                inPath = true;
                zPosition = parseZPosition(attributes);
            } else if (inArticle && "content".equals(localName)) {
                inContent = true;
            } else if (inArticle && "byline".equals(localName)) {
                inByLine = true;
            } else if (inArticle && "exid".equals(localName)) {
                inExternalId = true;
            } else if (inArticle && IMAGES.equals(localName)) {
                images = new ArrayList<Image>();
            } else if (inArticle && IMAGE.equals(localName)) {
                inImage = true;
                // Width and height are optional, and each defaults to 0. A value that is present
                // must be a plain integer, or parseInt throws NumberFormatException and the parse
                // stops.
                final String widthString = attributes.getValue("width");
                imageWidth = 0;
                if (widthString != null) {
                    imageWidth = Integer.parseInt(widthString);
                }
                imageHeight = 0;
                final String heightString = attributes.getValue("height");
                if (heightString != null) {
                    imageHeight = Integer.parseInt(heightString);
                }
            } else if (inImage && "small".equals(localName)) {
                inSmall = true;
            } else if (inImage && "medium".equals(localName)) {
                inMedium = true;
            } else if (inImage && "large".equals(localName)) {
                inLarge = true;
            } else if (inImage && "caption".equals(localName)) {
                inCaption = true;
            } else if (HITZONES.equals(localName)) {
                hitzones = new ArrayList<HitZone>();
            } else if (HITZONE.equals(localName)) {
                inHitZone = true;
                // The hitzone element's own z-position is read here, but a nested path element
                // calls parseZPosition again and overwrites it, with 1 if that path has no
                // z-position attribute. For example, hitzone z-position="3" with a path that has
                // no attribute ends with zPosition 1.
                zPosition = parseZPosition(attributes);
            } else if (inHitZone && "refid".equals(localName)){
                inRefID = true;
            } else if (inHitZone && "path".equals(localName)){
                inPath = true;
                zPosition = parseZPosition(attributes);
            } else if (inHitZone && "page".equals(localName)){
                inPage = true;
            } else if (SECTIONS.equals(localName)){
                sections = new ArrayList<Section>();
            } else if (SECTION.equals(localName)){
                inSection = true;
                // first and last are required. A missing attribute gives null, and
                // Integer.parseInt then throws NumberFormatException.
                first = Integer.parseInt(attributes.getValue("first"));
                last = Integer.parseInt(attributes.getValue("last"));

                // Since this is optional, it must be handled depending on wether it is there or not
                final int widthIndex = attributes.getIndex("width");
                // getIndex returns -1 when the attribute is absent, which leaves the earlier
                // sectionWidth in place.
                if (widthIndex != -1) {
                    sectionWidth = Integer.parseInt(attributes.getValue(widthIndex));
                }

                final int heightIndex = attributes.getIndex("height");
                if (heightIndex != -1) {
                    sectionHeight = Integer.parseInt(attributes.getValue(heightIndex));
                }
            } else if (CATEGORIES.equals(localName)) {
                categories = new ArrayList<Category>();
            } else if (CATEGORY.equals(localName)) {
                inCategory = true;
                first = Integer.parseInt(attributes.getValue("first"));
                last = Integer.parseInt(attributes.getValue("last"));
                // colors is null when the attribute is missing, and that null is passed on to the
                // Category.
                colors = attributes.getValue("colors");
            } else if ("title".equals(localName)){
                inTitle = true;
            } else if ("published".equals(localName)){
                inPublished = true;
            } else if ("pages".equals(localName)){
                inPages = true;
            } else if ("customer".equals(localName)){
                inCustomer = true;
            } else if ("catalog".equals(localName)){
                inCatalog = true;
            } else if ("width".equals(localName)){
                inWidth = true;
            } else if ("height".equals(localName)){
                inHeight = true;
            } else if ("bytes".equals(localName)){
                inBytes = true;
            } else if ("version".equals(localName)){
                inVersion = true;
            } else if ("folderID".equals(localName)){
                inFolderID = true;
            } else if ("type".equals(localName)){
                inType = true;
            } else if (ENRICHMENTS.equals(localName)){
                enrichments = new ArrayList<Enrichment>();
            } else if (ENRICHMENT.equals(localName)){
                inEnrichment = true;
            } else if (inEnrichment && "refid".equals(localName)){
                inEnrichmentRefID = true;
            } else if (inEnrichment && "path".equals(localName)){
                inEnrichmentPath = true;
                zPosition = parseZPosition(attributes);
            } else if (inEnrichment && "page".equals(localName)){
                inEnrichmentPage = true;
            } else if (inEnrichment && "url".equals(localName)){
                inEnrichmentUrl = true;
            }
        }

        /**
         * Returns the z-position attribute as an int, or 1 when it is absent. A value that is not
         * an integer throws NumberFormatException.
         */
        private int parseZPosition(final Attributes attributes) {
            final String value = attributes.getValue(Z_POSITION);
            if (value != null) {
                return Integer.parseInt(value);
            }
            return 1;
        }

        /**
         * An empty builder, such as a page that never appeared, makes parseInt throw
         * NumberFormatException. Surrounding whitespace does the same, since the text is not
         * trimmed.
         */
        private int parseInteger(final StringBuilder s) {
            return Integer.parseInt(s.toString());
        }

        @Override
        public final void endElement(final String uri, final String localName, final String qName) {
            // Closing an article builds it from everything gathered since the previous article
            // closed, then gives each builder a fresh instance so the next article starts empty.
            // page must hold a plain integer. Because the CatalogID is fetched here, the numeric
            // catalog header fields must appear before the first article ends.
            if (ARTICLE.equals(localName)) {
                inArticle = false;
                // images is null when the article had no images element; otherwise it is the list
                // filled by the image ends in between.
                articles.add(new Article(
                        -1,
                        getCatalogID(),
                        parseInteger(page),
                        refID.toString(),
                        articleTitle.toString(),
                        path.toString(),
                        blurb.toString(),
                        byLine.toString(),
                        content.toString(),
                        extraContent.toString(),
                        articleSubtitle.toString(),
                        articleSuperTitle.toString(),
                        zPosition,
                        externalId.toString(),
                        images
                ));
                images = null;
                page = new StringBuilder();
                byLine = new StringBuilder();
                refID = new StringBuilder();
                articleSuperTitle = new StringBuilder();
                articleTitle = new StringBuilder();
                articleSubtitle = new StringBuilder();
                zPosition = 1;
                path = new StringBuilder();
                blurb = new StringBuilder();
                content = new StringBuilder();
                extraContent = new StringBuilder();
                externalId = new StringBuilder();
                images = null;
            } else if (inArticle && "page".equals(localName)) {
                inPage = false;
            } else if (inArticle && "refid".equals(localName)) {
                inRefID = false;
            } else if (inArticle && "supertitle".equals(localName)) {
                inSuperTitle = false;
            } else if (inArticle && "title".equals(localName)) {
                inTitle = false;
            } else if (inArticle && "subtitle".equals(localName)) {
                inSubtitle = false;
            } else if (inArticle && "blurb".equals(localName)) {
                inBlurb = false;
            } else if (inArticle && "path".equals(localName)) {
                inPath = false;
            } else if (inArticle && "extra".equals(localName)) {
                inExtra = false;
            } else if (inArticle && "extracontent".equals(localName.toLowerCase())) {
                inContent = false;
                inExtra = false;
            } else if (inArticle && "content".equals(localName)) {
                inContent = false;
            } else if (inArticle && "byline".equals(localName)) {
                inByLine = false;
            } else if (inArticle && "exid".equals(localName)) {
                inExternalId = false;
            } else if (IMAGE.equals(localName)) {
                inImage = false;
                images.add(new Image(
                        null,
                        small.toString(),
                        medium.toString(),
                        large.toString(),
                        caption.toString(),
                        imageWidth,
                        imageHeight
                ));
                small = new StringBuilder();
                medium = new StringBuilder();
                large = new StringBuilder();
                caption = new StringBuilder();

                // Both go back to -1 until the next image start sets them again.
                imageWidth = -1;
                imageHeight = -1;
            } else if (inImage && "small".equals(localName)) {
                inSmall = false;
            } else if (inImage && "medium".equals(localName)) {
                inMedium = false;
            } else if (inImage && "large".equals(localName)) {
                inLarge = false;
            } else if (inCaption && "caption".equals(localName)) {
                inCaption = false;
            } else if (HITZONE.equals(localName)) {
                hitzones.add(new HitZone(
                        getCatalogID(),
                        refID.toString(),
                        path.toString(),
                        parseInteger(page),
                        zPosition
                ));
                refID = new StringBuilder();
                path = new StringBuilder();
                zPosition = 1;
                page = new StringBuilder();
                inHitZone = false;
            } else if (inHitZone && "refid".equals(localName)) {
                inRefID = false;
            } else if (inHitZone && "path".equals(localName)) {
                inPath = false;
            } else if (inHitZone && "page".equals(localName)) {
                inPage = false;
            } else if (SECTION.equals(localName)) {
                inSection = false;
                sections.add(new Section(
                        getCatalogID(),
                        first,
                        last,
                        sectionWidth,
                        sectionHeight,
                        section.toString()
                ));

                first = -1;
                last = -1;
                section = new StringBuilder();
            } else if (CATEGORY.equals(localName)) {
                inCategory = false;
                categories.add(new Category(
                        getCatalogID(), first, last,
                        category.toString(), colors
                ));
                category = new StringBuilder();
                first = -1;
                last = -1;
                colors = "";
            } else if ("title".equals(localName)){
                inTitle = false;
            } else if ("published".equals(localName)){
                inPublished = false;
            } else if ("pages".equals(localName)){
                inPages = false;
            } else if ("customer".equals(localName)){
                inCustomer = false;
            } else if ("catalog".equals(localName)){
                inCatalog = false;
            } else if ("width".equals(localName)){
                inWidth = false;
            } else if ("height".equals(localName)){
                inHeight = false;
            } else if ("bytes".equals(localName)){
                inBytes = false;
            } else if ("version".equals(localName)){
                inVersion = false;
            } else if ("folderID".equals(localName)){
                inFolderID = false;
            } else if ("type".equals(localName)){
                inType = false;
            } else if (ENRICHMENT.equals(localName)){
                // Enrichments use their own builders but share zPosition, which comes from their
                // path element. enrichmentPage must hold a plain integer.
                enrichments.add(new Enrichment(
                        getCatalogID(),
                        enrichmentRefID.toString(),
                        enrichmentPath.toString(),
                        parseInteger(enrichmentPage),
                        enrichmentUrl.toString(),
                        zPosition
                ));
                inEnrichment = false;
                enrichmentRefID = new StringBuilder();
                enrichmentPage = new StringBuilder();
                enrichmentPath = new StringBuilder();
                enrichmentUrl = new StringBuilder();
                zPosition = 1;
            } else if (inEnrichment && "refid".equals(localName)) {
                inEnrichmentRefID = false;
            } else if (inEnrichment && "path".equals(localName)) {
                inEnrichmentPath = false;
            } else if (inEnrichment && "page".equals(localName)) {
                inEnrichmentPage = false;
            } else if (inEnrichment && "url".equals(localName)) {
                inEnrichmentUrl = false;
            }
        }

        /**
         * Built once on the first call and cached, so every later call, and therefore every
         * record, gets the same instance, even if more header text arrives later. Six header
         * fields must be plain integers, or NumberFormatException is thrown. The -1L, false, empty
         * string and Full arguments are the same for every parsed catalog.
         */
        public CatalogID getCatalogID() {
            if (catalogID == null) {
                final int catalogNumber = parseInteger(catalog);
                final int catalogPages = parseInteger(pages);
                final int catalogVersion = parseInteger(version);
                final int catalogBytes = parseInteger(bytes);
                final int catalogHeight = parseInteger(height);
                final int catalogWidth = parseInteger(width);

                catalogID = new CatalogID(
                        -1L,
                        customer.toString(),
                        published.toString(),
                        catalogNumber,
                        catalogPages,
                        catalogVersion,
                        catalogBytes,
                        catalogHeight,
                        catalogWidth,
                        title.toString(),
                        folderID.toString(),
                        isArchive(type),
                        false,
                        "",
                        AbstractCatalogData.PartialContent.Full.name()
                );
            }
            return catalogID;
        }

        /**
         * True only for the exact, case-sensitive text archive with no whitespace around it; an
         * empty type yields false.
         */
        private boolean isArchive(final StringBuilder type) {
            return "archive".equals(type.toString());
        }

        public List<Article> getArticles() {
            return articles;
        }

        public List<HitZone> getHitZones() {
            return hitzones;
        }

        public List<Section> getSections() {
            return sections;
        }

        public List<Category> getCategories() {
            return categories;
        }

        public List<Enrichment> getEnrichments() {
            return enrichments;
        }
    }

}
