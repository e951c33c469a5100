/*
 * Reads a kiosk XML feed from a stream with a SAX parser and turns each item element into a
 * Provisional, together with any front pages, products and edition text found before that item
 * closes. Parsing runs entirely inside the constructor. The nested handler receives start, text
 * and end events, uses boolean flags to route text into per-field StringBuilders, and on each
 * closing item builds a Provisional and starts fresh buffers. Once construction returns,
 * getProvisionals hands back the handler's accumulated list, and the constructor has closed the
 * stream whatever the outcome.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Product;
import com.velrotor.reader.model.content.Provisional;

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

/**
 * Parser for Kiosk xml.
 */
public class KioskContentParser {

	private static final String TAG = KioskContentParser.class.toString();

	/**
	 * Holds every Provisional built during parsing; getProvisionals reads this same handler later,
	 * so it has to outlive the constructor.
	 */
	private final KioskContentHandler kioskContentHandler;

    /**
     * Parses the whole stream before returning and closes it on every path, so callers must not
     * reuse the stream afterwards. SAX and parser-configuration failures are logged and rethrown
     * as IOException carrying only the original message.
     */
    public KioskContentParser(final InputStream is, Context context) throws IOException {

    	kioskContentHandler = new KioskContentHandler();

        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser parser = saxParserFactory.newSAXParser();

            XMLReader xmlReader = parser.getXMLReader();
            xmlReader.setContentHandler(kioskContentHandler);

            // Decodes the bytes as UTF-8 and buffers them with a size taken from an integer
            // resource; because a character stream is supplied, the encoding is fixed here rather
            // than taken from the XML declaration.
            InputSource inputSource = new InputSource(new BufferedReader (
            		new InputStreamReader(is, "UTF-8"), context.getResources().getInteger(R.integer.buffer_size_2k) ) );
            // Blocks until the document ends; every Provisional is built by the handler callbacks
            // during this call.
            xmlReader.parse(inputSource);

        } catch (SAXException e) {
        	Log.e(TAG, context.getString(R.string.log_debug_sax_parser_exception), e);
        	// Wrapping keeps the constructor's checked exceptions to IOException; a
        	// NumberFormatException thrown inside the handler is not caught here and escapes
        	// unwrapped.
        	throw new IOException(e.getMessage());
        } catch (ParserConfigurationException e) {
        	Log.e(TAG, context.getString(R.string.log_debug_parser_configuration_caught), e);
        	throw new IOException(e.getMessage());
        } finally {
        	// Runs on success and on every failure, so this constructor owns and closes the stream
        	// passed in.
        	if (is != null)
        		is.close();
        }
    }

    /**
     * Returns the handler's live list rather than a copy; it is complete because parsing finished
     * in the constructor.
     */
    public List<Provisional> getProvisionals() {
    	return kioskContentHandler.getProvisionals();
    }

    /**
     * SAX callback target that keeps one in-progress Provisional and one in-progress Product in
     * buffers, switched on and off by the element flags below.
     */
    private static class KioskContentHandler extends DefaultHandler {
        private static final String ITEM = "item";
        private static final String FOLDER = "folder";
        private static final String FRONTPAGE = "frontpage";
        private static final String PAGE = "page";
        private static final String IMAGES = "images";

        /**
         * Grows by one entry per closing item element, in document order.
         */
        private final List<Provisional> provisionals = new ArrayList<Provisional>();

        // Buffers to hold information about the provisionals
        private StringBuilder catalog = new StringBuilder();
        private StringBuilder customer = new StringBuilder();
        private StringBuilder title = new StringBuilder();
        private StringBuilder published = new StringBuilder();
        private StringBuilder version = new StringBuilder();
        private StringBuilder pages = new StringBuilder();
        private StringBuilder width = new StringBuilder();
        private StringBuilder height = new StringBuilder();
        private StringBuilder bytes = new StringBuilder();
        private StringBuilder folder = new StringBuilder();
        private StringBuilder frontPageUrl = new StringBuilder();
        /**
         * Front pages seen since the last item closed; handed to the Provisional and then replaced
         * with a new list so each Provisional keeps its own.
         */
        private List<Provisional.FrontPage> frontPages = new ArrayList<Provisional.FrontPage>();
        /**
         * Page number of the front page being read, taken from its page attribute and reset to 1
         * after that front page closes.
         */
        private int frontPageNumber = 1;
        private StringBuilder edition = new StringBuilder();
        private StringBuilder archive = new StringBuilder();
        /**
         * Products collected since the last item closed; attached to the next Provisional built.
         */
        private List<Product> products = new ArrayList<Product>();

        // Buffers to hold information about the products
        private StringBuilder productId = new StringBuilder();
        private StringBuilder price = new StringBuilder();
        private StringBuilder description = new StringBuilder();

        // Control flags
        private boolean inCatalog = false;
        private boolean inTitle = false;
        private boolean inCustomer = false;
        private boolean inPublished = false;
        private boolean inWidth = false;
        private boolean inHeight = false;
        private boolean inVersion = false;
        private boolean inPages = false;
        private boolean inBytes = false;
        private boolean inEdition = false;
        private boolean inImages = false;
        private boolean inFolder = false;
        private boolean inFrontPage = false;
        private boolean inArchive = false;

        // Control flags for inProduct information
        private boolean inProduct = false;
        private boolean inProductId = false;
        private boolean inPrice = false;
        private boolean inDescription = false;

        /**
         * Getting the character data depending of the current sequence
         * indicated by the control flags.
         */
        @Override public final void characters(char[] chars, int start, int length) {
        	// SAX may split one element's text over several calls, so each branch appends. The
        	// chain checks flags in a fixed order, so if two flags are set at once only the
        	// earlier buffer gets the text; a title element inside a product, for example, fills
        	// the item title, not a product field.
        	if (inCustomer)
        		customer.append(chars, start, length);
            else if (inTitle)
            	title.append(chars, start, length);
            else if (inCatalog)
            	catalog.append(chars, start, length);
            else if (inPublished)
            	published.append(chars, start, length);
            else if (inWidth)
            	width.append(chars, start, length);
            else if (inHeight)
            	height.append(chars, start, length);
            else if (inPages)
            	pages.append(chars, start, length);
            else if (inVersion)
            	version.append(chars, start, length);
            else if (inBytes)
            	bytes.append(chars, start, length);
            else if (inFrontPage)
            	frontPageUrl.append(chars, start, length);
            else if (inFolder)
            	folder.append(chars, start, length);
            else if (inEdition)
            	edition.append(chars, start, length);
            else if (inArchive)
            	archive.append(chars, start, length);
            // nested product info
            else if (inProduct) {
            	// Product fields are captured only while inside a product element, so product_id,
            	// price or description text found elsewhere is dropped.
            	if (inProductId) {
            		productId.append(chars, start, length);
            	}
            	else if (inPrice)
            		price.append(chars, start, length);
            	else if (inDescription)
            		description.append(chars, start, length);
            }
        }

        /**
         * Depending on the element name we might adjust the control flags
         */
        @Override public final void startElement(String uri, String tagName, String qName, Attributes attributes) {
        	// Only raises flags; text is collected in characters and acted on in endElement.
        	// Unknown tags change nothing.
        	if ("customer".equals(tagName))
        		inCustomer = true;
        	else if ("title".equals(tagName))
                inTitle = true;
            else if ("catalog".equals(tagName))
                inCatalog = true;
            else if ("published".equals(tagName))
                inPublished = true;
            else if ("width".equals(tagName))
            	inWidth = true;
            else if ("height".equals(tagName))
            	inHeight = true;
            else if ("pages".equals(tagName))
            	inPages = true;
            else if ("version".equals(tagName))
            	inVersion = true;
            else if ("bytes".equals(tagName))
            	inBytes = true;
            else if (FRONTPAGE.equals(tagName)) {
            	// A missing or non-numeric page attribute makes Integer.parseInt throw
            	// NumberFormatException, which aborts the whole parse. Example: page="3" sets
            	// frontPageNumber to 3.
            	frontPageNumber = Integer.parseInt(attributes.getValue(PAGE));
            	inFrontPage = true;
            }
            else if (FOLDER.equals(tagName))
            	inFolder = true;
            else if ("edition".equals(tagName))
            	inEdition = true;
            else if ("archive".equals(tagName))
            	inArchive = true;
            else if ("products".equals(tagName))
            	// don't care - top tag
            	;
            // Product information
            else if ("product".equals(tagName)) {
            	inProduct = true;
            }
            else if ("product_id".equals(tagName))
            	inProductId = true;
            else if ("price".equals(tagName))
            	inPrice = true;
            else if ("description".equals(tagName))
            	inDescription = true;
        }

        /**
         * Depending on the tag name we might build a provisional or product,
         * or adjust the control flags
         */
        @Override public final void endElement(String uri, String tagName, String qName) {
            // Closing an item turns the buffered text into a Provisional, so every field element
            // for that item must have closed before this point.
            if (ITEM.equals(tagName)) {
            	// Convert StringBuilder instances to the appropriate objects
            	boolean isPremium = false;
            	// Only the exact text true marks the item premium; True, 1 or text with
            	// surrounding whitespace leave it false.
            	if ("true".equals(archive.toString()))
            		isPremium = true;

            	// catalog, pages, version and bytes go through Integer.parseInt, so an empty or
            	// non-numeric value throws and stops parsing. width and height use parseValue
            	// instead and fall back to 0, so width text auto yields 0.
            	Provisional provisional = new Provisional(
            			customer.toString(),
            			title.toString(),
            			published.toString(),
            			Integer.parseInt(catalog.toString()),
            			Integer.parseInt(pages.toString()),
            			Integer.parseInt(version.toString()),
            			parseValue(width.toString(), 0),
            			parseValue(height.toString(), 0), // Default to 0
            			Integer.parseInt(bytes.toString()),
            			folder.toString(),
            			isPremium,
            			frontPages);

            	// The Provisional is added before products and edition are set on it; this works
            	// because the list holds the same object.
            	provisionals.add(provisional);

            	// Are there any products, assign them to this provisional
            	if (products.size() > 0) {
            		provisional.setProducts(products);
            		// A new list rather than clear(), because the Provisional now holds the
            		// previous list.
            		products = new ArrayList<Product>();
            	}

            	// Are there edition information, assign them to this provisional
            	if (edition.length() > 0) {
            		// Edition is set only when some text was collected; otherwise setEdition is
            		// not called for this item.
            		provisional.setEdition(edition.toString());
            		edition = new StringBuilder();
            	}

            	// Reset the buffers
            	catalog = new StringBuilder();
            	// Fresh buffers so the next item starts empty. The boolean flags are not touched
            	// here because each field's own end tag has already cleared them.
            	pages = new StringBuilder();
            	version = new StringBuilder();
                width = new StringBuilder();
                height = new StringBuilder();
                bytes = new StringBuilder();
                archive = new StringBuilder();
                customer = new StringBuilder();
                title = new StringBuilder();
                folder = new StringBuilder();
                published = new StringBuilder();
                // Replaced rather than cleared, because the Provisional just built keeps a
                // reference to the old list.
                frontPages = new ArrayList<Provisional.FrontPage>();
            } else if ("customer".equals(tagName))
            	inCustomer = false;
            else if ("title".equals(tagName))
				inTitle = false;
			else if ("catalog".equals(tagName))
				inCatalog = false;
			else if ("published".equals(tagName))
				inPublished = false;
			else if ("width".equals(tagName))
				inWidth = false;
			else if ("height".equals(tagName))
				inHeight = false;
			else if ("pages".equals(tagName))
				inPages = false;
			else if ("version".equals(tagName))
				inVersion = false;
			else if ("bytes".equals(tagName))
				inBytes = false;
			else if (FRONTPAGE.equals(tagName)) {
				// Example: <frontpage page="2">url</frontpage> adds FrontPage(2, "url") to the
				// current item's list.
				frontPages.add(new Provisional.FrontPage(frontPageNumber, frontPageUrl.toString()));
				frontPageUrl = new StringBuilder();
				// Reset to 1 so this front page's number does not carry over; the next frontpage
				// start overwrites it from its attribute anyway.
				frontPageNumber = 1;
				inFrontPage = false;
			} else if (IMAGES.equals(tagName))
				inImages = false;
			else if (FOLDER.equals(tagName))
				inFolder = false;
			else if ("edition".equals(tagName))
            	inEdition = false;
			else if ("archive".equals(tagName))
            	inArchive = false;
			else if ("products".equals(tagName))
				// ignore/don't care
				;
			else if ("product".equals(tagName)) {
				// Builds one Product from the three buffers; any missing field becomes an empty
				// string.
				Product product = new Product(
						productId.toString(),
						price.toString(),
						description.toString());
				// Queued until the enclosing item closes and attaches the whole list.
				products.add(product);

				// cleanup
				productId = new StringBuilder();
				price = new StringBuilder();
				description = new StringBuilder();

				// Clearing inProduct stops later product_id, price or description text from being
				// captured outside a product.
				inProduct = false;
			}
			else if ("product_id".equals(tagName))
            	inProductId = false;
			else if ("price".equals(tagName))
            	inPrice = false;
			else if ("description".equals(tagName))
            	inDescription = false;
        }

        /**
         * Returns defaultValue when value is not a plain integer. With default 0, "768" gives 768,
         * while "" or "abc" gives 0.
         */
        private int parseValue(String value, int defaultValue) {
        	int rv = defaultValue;

        	try {
        		rv = Integer.parseInt(value);
        	} catch (NumberFormatException e) {
        		rv = defaultValue;
        	}

        	return rv;
        }

        /**
         * Exposes the live list, the same instance the handler appended to.
         */
        public List<Provisional> getProvisionals() {
            return provisionals;
        }
    }
}
