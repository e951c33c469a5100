/*
 * Parses a stream into RSSItem objects holding the title, url and published text of each item
 * element. The constructor sets the inherited handler to a nested SAX handler and calls the
 * inherited parse; afterwards getRSSItems and hasRssItems read the handler's list through a cast.
 * Flags raised in startElement route text to buffers in characters, and each closing item builds
 * one RSSItem and replaces the buffers.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;

import com.velrotor.reader.model.content.RSSItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

public class RSSParser extends AbstractParser {

	private static final String TAG = RSSParser.class.toString();

    /**
     * The handler is assigned first so that the getters' cast to RSSHandler matches.
     */
    public RSSParser(final InputStream is, final Context context) throws IOException {
    	handler = new RSSHandler();
    	parse(is, context);
    }

    public List<RSSItem> getRSSItems() {
    	return ((RSSHandler) handler).getRSSItems();
    }

    /**
     * True once at least one closing item element has been parsed.
     */
    public boolean hasRssItems() {
    	return ((RSSHandler) handler).hasRSSItems();
    }

    private static class RSSHandler extends DefaultHandler {
        private static final String ITEM = "item";

        private final List<RSSItem> items = new ArrayList<RSSItem>();

        // Control flags
        private boolean inTitle = false;
        private boolean inURL = false;
        private boolean inPublished = false;

        // Buffers to hold information about the RSSItems
        private StringBuilder title = new StringBuilder();
        private StringBuilder url = new StringBuilder();
        private StringBuilder published = new StringBuilder();


        @Override
        public final void characters(char[] chars, int start, int length) {
            // Text is appended because SAX may split it; title takes precedence if flags overlap.
            if (inTitle)
                title.append(chars, start, length);
            else if (inURL)
            	url.append(chars, start, length);
            else if (inPublished)
            	published.append(chars, start, length);
        }
        @Override
        public final void startElement(final String namespaceURI, final String localName, final String qName, final org.xml.sax.Attributes atts) {
            if ("title".equals(localName))
                inTitle = true;
            else if ("url".equals(localName))
                inURL = true;
            else if ("published".equals(localName))
                inPublished = true;
        }

        @Override
        public final void endElement(final String namespaceURI, final String localName, final String qName) {
            // Buffers are reset only here, when an item ends, and not when an item opens.
            if (ITEM.equals(localName)) {
                RSSItem item = new RSSItem(title.toString(), url.toString(), published.toString());
            	items.add(item);
                title = new StringBuilder();
                url = new StringBuilder();
                published = new StringBuilder();
            }
            else if ("title".equals(localName))
                inTitle = false;
            else if ("url".equals(localName))
            	inURL = false;
            else if ("published".equals(localName))
            	inPublished = false;
        }

        /**
         * Private, yet reachable from RSSParser because Java lets an outer class use a nested
         * class's private members.
         */
        private List<RSSItem> getRSSItems() {
            return items;
        }

        private boolean hasRSSItems() {
        	return items.size() > 0;
        }

    }

}
