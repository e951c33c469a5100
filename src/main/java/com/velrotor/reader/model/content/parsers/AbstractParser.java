/*
 * Base for SAX-driven parsers. A subclass assigns handler and then calls parse, which decodes the
 * stream as UTF-8 through a buffered reader and feeds it to the SAX reader, whose callbacks go to
 * that handler. Parser setup errors and SAX errors come back as IOException with a localized
 * message, and parseInteger turns text collected by a handler into an int.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.Compatibility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AbstractParser {

	private static final String TAG = AbstractParser.class.toString();

	/**
	 * Receives all SAX callbacks, so it must be set before parse is called.
	 */
	protected DefaultHandler handler;
	
	protected int parseInteger(StringBuilder value) {
		return parseInteger(value, 0);
	}
	
	/**
	 * Integer.parseInt does not trim, so empty text or " 12" yields defaultValue and logs a
	 * warning, while "12" yields 12.
	 */
	protected int parseInteger(final StringBuilder value, final int defaultValue) {
		int result = defaultValue;
		try {
			result = Integer.parseInt(value.toString());
		} catch (NumberFormatException e) {
			Log.w(TAG, "no value found or invalid integer, use default value:" + value.toString());
		}
		return result;
	}
	
	/**
	 * Parse the content of an InputStream with the provided DefaultHandler. 
	 * 
	 * @param inputStream the InputStream to parse.
	 * @param context a Context to use for retrieving text messages.
	 * @throws IOException if something goes wrong.
	 */
	protected void parse(final InputStream inputStream, final Context context) throws IOException {
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			final SAXParser saxParser = factory.newSAXParser();
			final XMLReader reader = saxParser.getXMLReader();
			// Do not resolve external entities; ignored where the parser does not support these features
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (final SAXException ignored) {
			}
			reader.setContentHandler(handler);
			// The reader is handed a character stream, so SAX uses this UTF-8 decoding rather than
			// any encoding named in the XML declaration.
			final InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
			final BufferedReader bufferedReader = new BufferedReader(streamReader, context.getResources().getInteger(R.integer.buffer_size_2k));
			reader.parse(new InputSource(bufferedReader));
		} catch (final ParserConfigurationException exception) {
			throw Compatibility.get().createIOException(context.getString(R.string.log_error_xml_exception), exception);
		} catch (final SAXException exception) {
			throw Compatibility.get().createIOException(context.getString(R.string.log_error_xml_exception), exception);
		}
	}
	
}
