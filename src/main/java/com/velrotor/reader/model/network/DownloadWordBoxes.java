/*
 * Runs once per instance, on the thread that runs it: for each page in the pages array, it finds
 * the search hit for that page, downloads the page's word JSON and builds one Word per entry, then
 * passes the whole page map to the notifier in a single call. An IOException or JSONException on
 * any page is logged and stops the run, so the notifier gets nothing, not even the pages that were
 * already read.
 */
package com.velrotor.reader.model.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Word;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the word boxes of the search hits on the pages shown and hands them to the notifier, keyed by page.
 * A page with hits is fetched from url_word_box (customer, catalog, page, query) as
 * {"width": .., "height": .., "words": [{"word": .., "boxes": [{"x1": .., "y1": .., "x2": .., "y2": ..}]}]};
 * a page without hits gets an empty list.
 */
public class DownloadWordBoxes implements Runnable {
	private static final String TAG = DownloadWordBoxes.class.toString();

	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String WORDS = "words";

	private final Context context;
	private final WordBoxesNotifier notifier;
	private final List<SearchResult> results;
	private final int[] pages;
	private final String query;

	public DownloadWordBoxes(Context context, WordBoxesNotifier notifier, List<SearchResult> results, int[] pages, String query) {
		this.context = context;
		this.notifier = notifier;
		this.results = results;
		this.pages = pages;
		this.query = query;
	}

	@Override
	public void run() {
		final SparseArray<List<Word>> words = new SparseArray<List<Word>>();
		try {
			for (int page : pages) {
				final List<Word> wordsForPage = new ArrayList<Word>();
				// Pages with no hit skip the download but still get an entry below.
				final SearchResult result = findResult(page);
				if (result != null) {
					// The query is percent-encoded so spaces and reserved characters stay inside
					// the URL parameter.
					final String url = context.getString(R.string.url_word_box, result.getCustomer(), result.getCatalog(), page, Uri.encode(query));
					final JSONObject json = new JSONObject(StreamHandling.getContent(URLHelper.getInputStream(url)));
					// Each Word gets the page size so its boxes can be read against it.
					final int pageWidth = json.getInt(WIDTH);
					final int pageHeight = json.getInt(HEIGHT);
					final JSONArray wordArray = json.getJSONArray(WORDS);
					for (int i = 0; i < wordArray.length(); i++) {
						wordsForPage.add(new Word(wordArray.getJSONObject(i), pageWidth, pageHeight));
					}
				}
				// Adds the list even when it is empty, so every requested page gets a key.
				words.put(page, wordsForPage);
			}
			notifier.setWords(words);
		} catch (IOException e) {
			Log.w(TAG, context.getString(R.string.log_error_reading_data), e);
		} catch (JSONException e) {
			Log.e(TAG, context.getString(R.string.log_error_parsing_json), e);
		}
	}

	/**
	 * Linear scan that returns the first hit on the page, or null; with several hits on one page,
	 * only the first one's customer and catalog are used.
	 */
	private SearchResult findResult(int page) {
		for (SearchResult result : results) {
			if (result.getPage() == page) {
				return result;
			}
		}
		return null;
	}
}
