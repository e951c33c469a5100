/*
 * Parses the XML reply of an archive search into an ArchiveSearchResultSet, plus the echoed query
 * and time text. The constructor installs the handler and parses at once, so the getters hold
 * their final values when it returns. The handler tracks open elements with boolean flags, and
 * characters routes text into the buffer of the first open flag. Closing a result element turns
 * the per-result buffers into an ArchiveSearchResult, and closing a results element outside info
 * builds the set from all collected results.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;

import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSnippet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;

public class ArchiveSearchParser extends AbstractParser {

	private static final String TAG = ArchiveSearchParser.class.toString();
	
	/**
	 * The text of every query or time element is appended, so repeated elements run together.
	 */
	private final StringBuilder query = new StringBuilder();
	private final StringBuilder time = new StringBuilder();
	
	/**
	 * Stays null unless a results element closes while no info element is open.
	 */
	private ArchiveSearchResultSet resultSet;
	
	public ArchiveSearchParser(final InputStream inputStream, final Context context) throws IOException {
		handler = new SearchHandler();
		parse(inputStream, context);
	}

	public StringBuilder getQuery() {
		return query;
	}

	public ArchiveSearchResultSet getResultSet() {
		return resultSet;
	}

	public StringBuilder getTime() {
		return time;
	}


	/**
	 * Flags change only on start and end tags and are not reset anywhere else. Per-result fields
	 * are recognized only while a result element is open, whereas offset and rows are recognized
	 * anywhere.
	 */
	private class SearchHandler extends DefaultHandler2 {
		private static final String QUERY = "query";
		private static final String TIME = "time";
		private static final String DEBUG = "debug";
		private static final String RESULT = "result";
		
		private boolean inQuery = false;
		private boolean inTime = false;
		private boolean inInfo = false;
		private boolean inOffset = false;
		private boolean inResults = false;
		private boolean inRows = false;
		private boolean inResult = false;
    private boolean inSnippet = false;
		private boolean inPage = false;
		private boolean inPublished = false;
		private boolean inTitle = false;
		private boolean inCustomer = false;
		private boolean inCatalog = false;
		private boolean inSnippetURL = false;
		private boolean inURL = false;
		private boolean inThumb = false;

		/**
		 * Not final because they are replaced after each result and released once the set is
		 * built.
		 */
		private StringBuilder offset = new StringBuilder();
		private StringBuilder results = new StringBuilder();
		private StringBuilder rows = new StringBuilder();
		private StringBuilder snippet = new StringBuilder();
		private StringBuilder page = new StringBuilder();
		private StringBuilder published = new StringBuilder();
		private StringBuilder title = new StringBuilder();
		private StringBuilder customer = new StringBuilder();
		private StringBuilder catalog = new StringBuilder();
		private StringBuilder snippetURL = new StringBuilder();
		private StringBuilder url = new StringBuilder();
		private StringBuilder thumb = new StringBuilder();

		private final List<ArchiveSearchResult> searchResults = new ArrayList<ArchiveSearchResult>();

		/**
		 * SAX may split one text node over several calls, hence appending. The chain picks the
		 * first true flag, so its order decides the routing when flags overlap. Results text is
		 * kept only inside info, because a results element outside info is treated as the
		 * container of the result list.
		 */
		@Override
		public final void characters(final char[] buffer, final int start, final int length) {
			if (inQuery) {
				query.append(buffer, start, length);
			} else if (inTime) {
				time.append(buffer, start, length);
			} else if (inOffset) {
				offset.append(buffer, start, length);
			} else if (inRows) {
				rows.append(buffer, start, length);
			} else if (inInfo && inResults) {
				results.append(buffer, start, length);
			} else if (inSnippet) {
				snippet.append(buffer, start, length);
			} else if (inPage) {
				page.append(buffer, start, length);
			} else if (inPublished) {
				published.append(buffer, start, length);
			} else if (inTitle) {
				title.append(buffer, start, length);
			} else if (inCustomer) {
				customer.append(buffer, start, length);
			} else if (inCatalog) {
				catalog.append(buffer, start, length);
			} else if (inURL) {
				url.append(buffer, start, length);
			} else if (inSnippetURL) {
				snippetURL.append(buffer, start, length);
			} else if (inThumb) {
				thumb.append(buffer, start, length);
			}
		}

		@Override
		public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
			if (QUERY.equals(localName)) {
				inQuery = true;
			} else if (TIME.equals(localName)) {
				inTime = true;
			} else if ("info".equals(localName)) {
				inInfo = true;
			} else if ("results".equals(localName)) {
				inResults = true;
			} else if ("offset".equals(localName)) {
				inOffset = true;
			} else if ("rows".equals(localName)) {
				inRows = true;
			} else if (RESULT.equals(localName)) {
				// Child names such as page or title are matched only while inResult is true, so
				// the same names elsewhere are ignored.
				inResult = true;
			} else if (inResult && "snippet".equals(localName)) {
				inSnippet = true;
			} else if (inResult && "page".equals(localName)) {
				inPage = true;
			} else if (inResult && "published".equals(localName)) {
				inPublished = true;
			} else if (inResult && "title".equals(localName)) {
				inTitle = true;
			} else if (inResult && "customer".equals(localName)) {
				inCustomer = true;
			} else if (inResult && "catalog".equals(localName)) {
				inCatalog = true;
			} else if (inResult && "thumb".equals(localName)) {
				inThumb = true;
			} else if (inResult && "snippet_url".equals(localName)) {
				inSnippetURL = true;
			} else if (inResult && "url".equals(localName)) {
				inURL = true;
			}
		}
		
		@Override
		public final void endElement(final String uri, final String localName, final String qName) {
			if (QUERY.equals(localName)) {
				inQuery = false;
			} else if (TIME.equals(localName)) {
				inTime = false;				
			} else if ("info".equals(localName)) {
				inInfo = false;
			} else if ("offset".equals(localName)) {
				inOffset = false;				
			} else if ("results".equals(localName)) {
				inResults = false;
				if(!inInfo){
					resultSet = new ArchiveSearchResultSet(parseInteger(offset), parseInteger(results), parseInteger(rows), searchResults);
					cleanup();				
				}
			} else if ("rows".equals(localName)) {
				inRows = false;				
			} else if (RESULT.equals(localName)) {
				// Saving must come before clearing, or the result would be built from empty
				// buffers.
				inResult = false;
				saveSearchResult();
				clearArchiveSearchResultValues();
			} else if (inResult && "snippet".equals(localName)) {
				inSnippet = false;
			} else if (inResult && "page".equals(localName)) {
				inPage = false;
			} else if (inResult && "published".equals(localName)) {
				inPublished = false;
			} else if (inResult && "title".equals(localName)) {
				inTitle = false;
			} else if (inResult && "customer".equals(localName)) {
				inCustomer = false;
			} else if (inResult && "catalog".equals(localName)) {
				inCatalog = false;
			} else if (inResult && "thumb".equals(localName)) {
				inThumb = false;
			} else if (inResult && "snippet_url".equals(localName)) {
				inSnippetURL = false;
			} else if (inResult && "url".equals(localName)) {
				inURL = false;
			}
		}

		/**
		 * Drops the buffers once the set has been built; offset, results and rows have already
		 * been consumed by then.
		 */
		private void cleanup() {
			offset = null;
			results = null;				
			rows = null;
			snippet = null;
			page = null;
			published = null;
			title = null;
			customer = null;
			catalog = null;			
			thumb = null;
			snippetURL = null;
			url = null;
		}

		/**
		 * page and catalog become ints, 0 if absent or not numeric; for example, page text "7"
		 * gives 7. The other fields are plain strings, empty when their element was missing.
		 */
		private void saveSearchResult() {
			final ArchiveSearchResultSnippet archiveSearchResultSnippet = new ArchiveSearchResultSnippet(snippet.toString(), snippetURL.toString());
			final ArchiveSearchResult searchResult = new ArchiveSearchResult(parseInteger(page), published.toString(), title.toString(), customer.toString(), parseInteger(catalog), thumb.toString(), url.toString(), archiveSearchResultSnippet);
			searchResults.add(searchResult);
		}

		/**
		 * Fresh buffers, so the next result does not inherit text from this one.
		 */
		private void clearArchiveSearchResultValues() {
			snippet = new StringBuilder();
			page = new StringBuilder();
			published = new StringBuilder();
			title = new StringBuilder();
			customer = new StringBuilder();
			catalog = new StringBuilder();			
			thumb = new StringBuilder();
			snippetURL = new StringBuilder();
			url = new StringBuilder();
		}
	}
	
	
}
