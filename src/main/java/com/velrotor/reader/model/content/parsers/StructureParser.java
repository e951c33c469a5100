/*
 * Builds a tree of Edition nodes from a structure XML document, which is cached in app-private
 * storage and fetched again once a configured period has passed. getStructure(Context) checks the
 * last-download time kept in preferences, calls downloadStructure when needed to copy the source
 * into a local file, then loadStructure opens that file and parseStructure hands it to the
 * constructor. The constructor runs a SAX parse with StructureHandler, which tracks the current
 * folder and a stack of its ancestors and fills per-field text buffers that are applied to the
 * current folder as each element closes.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class StructureParser {

    private static final String TAG = StructureParser.class.toString();
    /**
     * Preference key holding the time of the last successful download in milliseconds;
     * downloadStructure writes it and getStructure reads it.
     */
    private static final String KIOSK_XML_LAST_DOWNLOADED = "structure_xml_last_downloaded_key";

    /**
     * The whole parse happens here, so a constructed instance already holds the finished tree; SAX
     * and configuration errors are logged and rethrown as IOException with only the message, and
     * the stream is closed in every case.
     */
    public StructureParser(InputStream is, Context context) throws IOException {

        structureHandler = new StructureHandler(context);
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser parser = saxParserFactory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // External entities resolve to empty content instead of being fetched
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            reader.setContentHandler(structureHandler);
            // A character stream is passed, so the bytes are decoded as UTF-8 whatever encoding
            // the XML prolog declares; the buffer size comes from a resource.
            reader.parse(new InputSource(new BufferedReader(new InputStreamReader(is, "UTF-8"), context.getResources().getInteger(R.integer.buffer_size_2k))));
        } catch (SAXException e) {
            Log.e(TAG, context.getString(R.string.log_debug_sax_parser_exception), e);
            throw new IOException(e.getMessage());
        } catch (ParserConfigurationException e) {
            Log.e(TAG, context.getString(R.string.log_debug_parser_configuration_caught), e);
            throw new IOException(e.getMessage());
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Each recognised field element sets its own flag while open, and characters sends text to the
     * buffer of the first set flag in a fixed order, so the buffers only hold text from the
     * element that is currently open.
     */
    private static class StructureHandler extends DefaultHandler {
        private static final String CUSTOMER = "customer";
        private static final String NAME = "name";
        private static final String URL = "url";
        private static final String FOLDER = "folder";
        private static final String CATALOG = "catalog";
        private static final String VERSION = "version";
        private static final String DATE = "date";

        /**
         * Top of the tree; any field element outside every folder element sets its value on this
         * node.
         */
        private final Edition root;
        /**
         * Ancestors of currentFolder, so its size equals the current folder nesting depth.
         */
        private final Stack<Edition> stack = new Stack<Edition>();

        public StructureHandler(Context context) {
            root = new Edition(context.getString(R.string.empty));
            currentFolder = root;
        }

        public Edition getRoot() {
            return root;
        }

        /**
         * Node that receives the field values as their elements close; it starts at root.
         */
        private Edition currentFolder;

        private StringBuilder customer = new StringBuilder();
        private StringBuilder name = new StringBuilder();
        private StringBuilder image = new StringBuilder();
        private StringBuilder catalog = new StringBuilder();
        private StringBuilder version = new StringBuilder();
        private StringBuilder date = new StringBuilder();

        private boolean inCustomer = false;
        private boolean inName = false;
        private boolean inImage = false;
        private boolean inCatalog = false;
        private boolean inVersion = false;
        private boolean inDate = false;


        /**
         * SAX may deliver one element's text in several chunks, so each chunk is appended rather
         * than assigned.
         */
        @Override
        public final void characters(char[] ch, int start, int length) {
            if (inCustomer) {
                customer.append(ch, start, length);
            } else if (inName) {
                name.append(ch, start, length);
            } else if (inImage) {
                image.append(ch, start, length);
            } else if (inCatalog) {
                catalog.append(ch, start, length);
            } else if (inVersion) {
                version.append(ch, start, length);
            } else if (inDate) {
                date.append(ch, start, length);
            }
        }

        @Override
        public final void startElement(String uri, String tagName, String qName, Attributes attributes) {
            if (FOLDER.equals(tagName)) {
                // The folder's id comes from its "id" attribute and is null when that attribute is
                // absent.
                Edition folder = new Edition(attributes.getValue("id"));
                changeToSubFolder(folder);
            } else if (CUSTOMER.equals(tagName)) {
                inCustomer = true;
            } else if (NAME.equals(tagName)) {
                inName = true;
            } else if (URL.equals(tagName)) {
                inImage = true;
            } else if (CATALOG.equals(tagName)) {
                inCatalog = true;
            } else if (VERSION.equals(tagName)) {
                inVersion = true;
            } else if (DATE.equals(tagName)) {
                inDate = true;
            }
        }

        @Override
        public final void endElement(String uri, String tagName, String qName) {
            // Closing a field element copies its buffer into the current folder, replaces the
            // buffer so the next element starts empty, and clears the flag; for <folder
            // id="a"><name>X</name></folder> the child "a" gets name X and the closing folder
            // returns to root.
            if (FOLDER.equals(tagName)) {
                returnToParentFolder();
            } else if (CUSTOMER.equals(tagName)) {
                currentFolder.setCustomer(customer.toString());
                customer = new StringBuilder();
                inCustomer = false;
            } else if (NAME.equals(tagName)) {
                currentFolder.setName(name.toString());
                name = new StringBuilder();
                inName = false;
            } else if (URL.equals(tagName)) {
                currentFolder.setImage(image.toString());
                image = new StringBuilder();
                inImage = false;
            } else if (CATALOG.equals(tagName)) {
                currentFolder.setCatalog(catalog.toString());
                catalog = new StringBuilder();
                inCatalog = false;
            } else if (VERSION.equals(tagName)) {
                currentFolder.setVersion(version.toString());
                version = new StringBuilder();
                inVersion = false;
            } else if (DATE.equals(tagName)) {
                currentFolder.setDate(date.toString());
                date = new StringBuilder();
                inDate = false;
            }
        }

        /**
         * The parent is pushed before currentFolder moves, so the matching returnToParentFolder
         * can restore it; the child is linked to its parent both ways.
         */
        private void changeToSubFolder(Edition folder) {
            stack.add(currentFolder);
            currentFolder.addEdition(folder);
            folder.setParent(currentFolder);
            currentFolder = folder;
        }

        /**
         * Relies on each closing folder tag pairing with an earlier push, which a well-formed
         * document guarantees.
         */
        private void returnToParentFolder() {
            currentFolder = stack.pop();
        }

    }

    private final StructureHandler structureHandler;

    public Edition getStructure() {
        return structureHandler.getRoot();
    }

    /**
     * Downloads first when the stored time is older than the period, counted in milliseconds
     * because it is compared with currentTimeMillis; a failed download throws and the load is
     * skipped.
     */
    public static Edition getStructure(Context context) throws IOException {
        long lastXMLDownloadTime = ReaderPreferenceUtilities.getPreferencesLong(context, KIOSK_XML_LAST_DOWNLOADED);
        int structureXMLReDownloadPeriod = context.getResources().getInteger(R.integer.structure_xml_redownload_period);

        if(lastXMLDownloadTime < System.currentTimeMillis() - structureXMLReDownloadPeriod) {
            Log.d(TAG, context.getString(R.string.log_debug_download_kiosk_xml));
            downloadStructure(context);
        }

        return loadStructure(context);
    }

    /**
     * openFileInput throws FileNotFoundException, an IOException, when no copy has been downloaded
     * yet.
     */
    private static Edition loadStructure(Context context) throws IOException {

        String xmlFileName = context.getString(R.string.local_url_structure_xml);
        InputStream is = context.openFileInput(xmlFileName);
        return parseStructure(context, is);
    }

    private static Edition parseStructure(Context context, InputStream is) throws IOException {

        StructureParser structureParser = new StructureParser(is, context);

        return structureParser.getStructure();
    }

    public static void downloadStructure(Context context) throws IOException {
        InputStream is = getStructureInputStream(context);
        String xmlFilename = context.getString(R.string.local_url_structure_xml);
        FileOutputStream fos = context.openFileOutput(xmlFilename, Context.MODE_PRIVATE);
        StreamHandling.writeData(context, fos, is);

        // Update time
        ReaderPreferenceUtilities.setPreferenceValue(context, KIOSK_XML_LAST_DOWNLOADED, System.currentTimeMillis());
    }

    private static InputStream getStructureInputStream(Context context) throws IOException {
        // The source address is a string resource formatted with the main prefix; one that starts
        // with the assets marker names a bundled asset by the text after that marker, and any
        // other source is opened through URLHelper.
        final String source = context.getString(R.string.url_structure_source, context.getString(R.string.main_prefix));
        final String assets = context.getString(R.string.android_assets);
        return source.startsWith(assets)
                ? context.getResources().getAssets().open(source.substring(assets.length()))
                : URLHelper.getInputStream(source);
    }
}
