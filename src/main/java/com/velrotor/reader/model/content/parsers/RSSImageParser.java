/*
 * Parses an RSS-style stream into RSSImageItem objects, one per item element, capturing the title,
 * url, image, description, category, guid and publication text. The constructor installs the
 * nested handler in the inherited handler field and then calls the inherited parse; getRSSItems
 * later casts that same field back to read the collected list. Within the handler, startElement
 * raises a flag per field, characters appends text to the buffer of the first raised flag, and
 * endElement lowers that flag or, on a closing item, builds an item and starts new buffers.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;

import com.velrotor.reader.model.content.RSSImageItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

public class RSSImageParser extends AbstractParser {

	private static final String TAG = AbstractParser.class.toString();

    /**
     * The handler is assigned before parse is called; getRSSItems casts handler to
     * RSSImageHandler, so storing another handler type here would make that cast throw
     * ClassCastException.
     */
    public RSSImageParser(final InputStream is, final Context context) throws IOException {
    	handler = new RSSImageHandler();
    	parse(is, context);
    }

    public List<RSSImageItem> getRSSItems() {
    	return ((RSSImageHandler) handler).getRSSItems();
    }

    private static class RSSImageHandler extends DefaultHandler {
        private static final String ITEM = "item";

        private final List<RSSImageItem> items = new ArrayList<RSSImageItem>();

        // Control flags
        private boolean inTitle = false;
        private boolean inURL = false;
        private boolean inImageUrl = false;
        private boolean inDescription = false;
        private boolean inCategory = false;
        private boolean inGuid = false;
        private boolean inPublication = false;

        // Buffers to hold information about the RSSImageItems
        private StringBuilder title = new StringBuilder();
        private StringBuilder url = new StringBuilder();
        private StringBuilder imageUrl = new StringBuilder();
        private StringBuilder description = new StringBuilder();
        private StringBuilder category = new StringBuilder();
        private StringBuilder guid = new StringBuilder();
        private StringBuilder publication = new StringBuilder();


        /**
         * Appends because SAX may deliver one element's text in pieces; the if-else order means
         * title wins when several flags are set at once.
         */
        @Override
        public final void characters(char[] chars, int start, int length) {
            if (inTitle)
                title.append(chars, start, length);
            else if (inURL)
            	url.append(chars, start, length);
            else if (inImageUrl)
            	imageUrl.append(chars, start, length);
            else if (inDescription)
            	description.append(chars, start, length);
            else if (inCategory)
            	category.append(chars, start, length);
            else if (inGuid)
            	guid.append(chars, start, length);
            else if (inPublication)
            	publication.append(chars, start, length);
        }
        /**
         * Raises one flag per known child element; note that the image element feeds the imageUrl
         * buffer.
         */
        @Override
        public final void startElement(final String namespaceURI, final String localName, final String qName, final org.xml.sax.Attributes atts) {
            // Clearing all buffers when an item opens discards text gathered from matching
            // elements before it, such as a feed-level title or description, so that text does not
            // leak into the item.
            if (ITEM.equals(localName)) {
                title.setLength(0);
                url.setLength(0);
                imageUrl.setLength(0);
                description.setLength(0);
                category.setLength(0);
                guid.setLength(0);
                publication.setLength(0);
            }
            else if ("title".equals(localName))
                inTitle = true;
            else if ("url".equals(localName))
                inURL = true;
            else if ("image".equals(localName))
                inImageUrl = true;
            else if ("description".equals(localName))
                inDescription = true;
            else if ("category".equals(localName))
                inCategory = true;
            else if ("guid".equals(localName))
                inGuid = true;
            else if ("publication".equals(localName))
                inPublication = true;
        }

        @Override
        public final void endElement(final String namespaceURI, final String localName, final String qName) {
            if (ITEM.equals(localName)) {
                // A child element missing from the item leaves an empty string in that field.
                RSSImageItem item = new RSSImageItem(title.toString(), url.toString(), imageUrl.toString(), description.toString(), category.toString(), guid.toString(), publication.toString());
            	items.add(item);
                // New builders are allocated even though the next item start clears them as well,
                // so text after the last item lands in buffers that are never read.
                title = new StringBuilder();
                url = new StringBuilder();
                imageUrl = new StringBuilder();
                description = new StringBuilder();
                category = new StringBuilder();
                guid = new StringBuilder();
                publication =  new StringBuilder();
            }
            else if ("title".equals(localName))
                inTitle = false;
            else if ("url".equals(localName))
            	inURL = false;
            else if ("image".equals(localName))
            	inImageUrl = false;
            else if ("description".equals(localName))
            	inDescription = false;
            else if ("category".equals(localName))
            	inCategory = false;
            else if ("guid".equals(localName))
            	inGuid = false;
            else if ("publication".equals(localName))
            	inPublication = false;
        }

        /**
         * Returns the live list in document order.
         */
        public List<RSSImageItem> getRSSItems() {
            return items;
        }
    }

}
