/*
 * Parses a feed into FullRSS items and a limited flag, using a SAX handler stored in the inherited
 * handler field. The handler collects the text of guid, title, category, source, url and published
 * into builders. Each time an item element closes, it creates one item and clears those builders.
 * Text from type elements never reaches the items; it sets the outer limited flag instead, which
 * is why the handler is a non-static inner class. Items are sorted by their published text when
 * they are fetched.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;

import com.velrotor.reader.model.content.FullRSS;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class FullRSSParser extends AbstractParser {

    private static final String TAG = FullRSSParser.class.toString();

    /**
     * Written by the handler during the parse. It is true only if the last type element read held
     * exactly limited.
     */
    private boolean limited = false;

    /**
     * @param is inputstream to the data
     * @throws java.io.IOException
     */
    public FullRSSParser(final InputStream is, final Context context) throws IOException {
        super();
        // The handler is assigned before the inherited parse call. getFullRSSItems later reads the
        // results through this same field by casting it back.
        handler = new FullRSSHandler();
        parse(is, context);
    }

    public List<FullRSS> getFullRSSItems() {
        return ((FullRSSHandler) handler).getItems();
    }

    public boolean isLimited() {
        return limited;
    }

    private class FullRSSHandler extends DefaultHandler {

        private static final String LIMITED = "limited";
        private static final String ITEM = "item";


        private List<FullRSS> items = new ArrayList<FullRSS>();

        private StringBuilder guid = new StringBuilder();
        private StringBuilder title = new StringBuilder();
        private StringBuilder category = new StringBuilder();
        private StringBuilder source = new StringBuilder();
        private StringBuilder url = new StringBuilder();
        private StringBuilder published = new StringBuilder();
        private StringBuilder type = new StringBuilder();

        private boolean inGUID = false;
        private boolean inTitle = false;
        private boolean inCategory = false;
        private boolean inSource = false;
        private boolean inURL = false;
        private boolean inPublished = false;
        private boolean inType = false;

        /**
         * The flags are not tied to item, so text of a matching element anywhere in the feed, such
         * as a channel-level title, is appended as well. Builders are cleared only when an item
         * closes, so such text becomes part of the next item's field.
         */
        @Override
        public final void characters(final char[] ch, final int start, final int length) {
            if (inGUID) {
                guid.append(ch, start, length);
            } else if (inTitle) {
                title.append(ch, start, length);
            } else if (inCategory) {
                category.append(ch, start, length);
            } else if (inSource) {
                source.append(ch, start, length);
            } else if (inURL) {
                url.append(ch, start, length);
            } else if (inPublished) {
                published.append(ch, start, length);
            } else if (inType) {
                type.append(ch, start, length);
            }
        }

        @Override
        public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
            if ("guid".equals(localName)) {
                inGUID = true;
            } else if ("title".equals(localName)) {
                inTitle = true;
            } else if ("category".equals(localName)) {
                inCategory = true;
            } else if ("source".equals(localName)) {
                inSource = true;
            } else if ("url".equals(localName)) {
                inURL = true;
            } else if ("published".equals(localName)) {
                inPublished = true;
            } else if ("type".equals(localName)) {
                inType = true;
            }
        }

        @Override
        public final void endElement(final String uri, final String localName, final String qName) {
            // Only the end of an item creates a record. The builders are then replaced so the next
            // item starts empty, and type is not part of the item.
            if (ITEM.equals(localName)) {
                final FullRSS item = new FullRSS(
                        guid.toString(),
                        title.toString(),
                        category.toString(),
                        source.toString(),
                        url.toString(),
                        published.toString()
                );
                items.add(item);
                guid = new StringBuilder();
                title = new StringBuilder();
                category = new StringBuilder();
                source = new StringBuilder();
                url = new StringBuilder();
                published = new StringBuilder();
            } else if ("guid".equals(localName)) {
                inGUID = false;
            } else if ("title".equals(localName)) {
                inTitle = false;
            } else if ("category".equals(localName)) {
                inCategory = false;
            } else if ("source".equals(localName)) {
                inSource = false;
            } else if ("url".equals(localName)) {
                inURL = false;
            } else if ("published".equals(localName)) {
                inPublished = false;
            } else if ("type".equals(localName)) {
                // Each closing type element overwrites the flag, so the last one decides. The
                // comparison is exact and case-sensitive.
                limited = LIMITED.equals(type.toString());
                type = new StringBuilder();
                inType = false;
            }
        }

        public List<FullRSS> getItems() {
            // Sorts the list in place on every call and returns that same list.
            Collections.sort(this.items, new PublishedComparator());
            return items;
        }

        public class PublishedComparator implements Comparator<FullRSS> {
            @Override
            public int compare(FullRSS fullRSS1, FullRSS fullRSS2) {
                // The arguments are swapped to sort in descending order of the published string,
                // compared as text rather than as dates. For example, an item published b sorts
                // before one published a.
                return fullRSS2.getPublished().compareTo(fullRSS1.getPublished());
            }
        }
    }
}
