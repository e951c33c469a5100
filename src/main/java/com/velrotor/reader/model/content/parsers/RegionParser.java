/*
 * Parses a stream of region elements into RegionItem objects, each holding the text of its name
 * and prefix children. The constructor sets the inherited handler to a nested SAX handler and then
 * calls the inherited parse; getRegionItems casts the handler back to read the list. The child
 * element names come from RegionItem.NAME and RegionItem.PREFIX, so changing those constants
 * changes which tags are read.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

public class RegionParser extends AbstractParser {

	private static final String TAG = RegionParser.class.toString();

    /**
     * Parsing completes during construction, so getRegionItems can be called right after.
     */
    public RegionParser(final InputStream is, final Context context) throws IOException {
    	handler = new RegionHandler();
    	parse(is, context);
    }

    public List<RegionItem> getRegionItems() {
    	return ((RegionHandler) handler).getRegionItems();
    }

    private static class RegionHandler extends DefaultHandler {
        private static final String REGION = "region";

        private final List<RegionItem> items = new ArrayList<RegionItem>();

        // Control flags and buffers to hold information about the RegionItems
        private boolean inName = false;
        private boolean inPrefix = false;
        private StringBuilder name = new StringBuilder();
        private StringBuilder prefix = new StringBuilder();

        @Override
        public final void characters(char[] chars, int start, int length) {
            // Appends because text may arrive in several chunks; name is checked first if both
            // flags are set.
            if (inName)
                name.append(chars, start, length);
            else if (inPrefix)
            	prefix.append(chars, start, length);
        }
        @Override
        public final void startElement(final String namespaceURI, final String localName, final String qName, final org.xml.sax.Attributes atts) {
            if (RegionItem.NAME.equals(localName))
                inName = true;
            else if (RegionItem.PREFIX.equals(localName))
                inPrefix = true;
        }

        @Override
        public final void endElement(final String namespaceURI, final String localName, final String qName) {
            // A region missing a name or prefix child yields an empty string for that field.
            if (REGION.equals(localName)) {
                RegionItem item = new RegionItem(name.toString(), prefix.toString());
            	items.add(item);
                name = new StringBuilder();
                prefix = new StringBuilder();
            }
            else if (RegionItem.NAME.equals(localName))
                inName = false;
            else if (RegionItem.PREFIX.equals(localName))
            	inPrefix = false;
        }

        /**
         * Live list in document order; RegionItem.compareTo can sort it by prefix.
         */
        public List<RegionItem> getRegionItems() {
            return items;
        }
    }

}
