package com.velrotor.reader.view.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.listener.MultiTouchListener;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.spread.SpreadLoader;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.PageParser;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.utilities.Triple;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Parses the glyph data and loads a new background.
 */
public class LoadVectorDataTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Required callback method for this task.
	 */
	public interface LoadVectorDataTaskCallback {

		/**
		 * Adds the parsed glyphs to the current page view.
		 *
		 * @param glyphs The parsed glyphs.
		 */
		public void addGlyphs(final List<Glyph> glyphs);

		/**
		 * Add the new loaded background.
		 *
		 * @param background The new background.
		 */
		public void setBackdrop(final Bitmap background, BitmapFactory.Options options);

	}

	/** The log tag. */
	private static final String TAG = LoadVectorDataTask.class.toString();

	/** The {@code SpreadActivity} that started the task. */
	private SpreadActivity spreadActivity;

	/** The parsed background. */
	private Bitmap background;

	/** The size of the parsed background. */
	private BitmapFactory.Options options;

	/**
	 * Scales glyph coordinates by 1/16 at parse time, so a point at (160, 320) ends up at (10,
	 * 20).
	 */
	private Matrix vectorMatrix = new Matrix();
	
	/**
	 * Constructor.
	 *
	 * @param spreadActivity The {@code SpreadActivity} to callback on.
	 */
	public LoadVectorDataTask(SpreadActivity spreadActivity) {
		this.spreadActivity = spreadActivity;
		vectorMatrix.setScale(0.0625f, 0.0625f);
	}
    
	/**
	 * Load the vector data in a background thread.
	 *
	 * @param voids
	 *            Empty
	 */
	@Override
	protected Boolean doInBackground(final Void... voids) {
		// Stays false on every cancel or failure path, so onPostExecute only sets a backdrop after
		// a bitmap was actually decoded.
		Boolean loadBackgroundImage = false;
		boolean allGlyphsLoaded = true;
		SpreadLoader spreadLoader = spreadActivity.getSpreadLoader();

		int currentPage = spreadLoader.getCurrentPageNumber();
		int pages = spreadLoader.getNumberOfPagesToShow();

		// Load the glyphs that are not loaded
		prepareCachedVectorData(spreadActivity, pages);

		// The cache was refreshed above even if cancelled; only the view update and background
		// load are skipped.
		if (isCancelled()) {
			cleanup();
			return loadBackgroundImage;
		}

        // Now add the glyph data from cache.  Breaking doesn't make sense since we
        // hope that all the data is there
        int currentOffset;
        // prepareCachedVectorData adds offsets from last to first with addFirst, so index i should
        // hold offset i. For example, pages 2 and current page 5 give [5, 6, ...].
        LinkedList<Triple<Integer, Integer, List<Glyph>>> glyphsCache = spreadActivity.getCachedGlyphs();
        // Does not stop at a mismatch, so the pages that are present still reach the view while
        // the background is withheld.
        for(currentOffset = 0; currentOffset < pages; ++currentOffset) {
            if(glyphsCache.size() > currentOffset) {
                if(glyphsCache.get(currentOffset) != null) {
                    if(glyphsCache.get(currentOffset).getFirst().intValue() == currentPage + currentOffset) {
                        // All seems to be fine
                        Triple<Integer, Integer, List<Glyph>> vectorData = glyphsCache.get(currentOffset);

                        // Read on each pass; a null view ends the task with false and nothing else
                        // is added.
                        final LoadVectorDataTaskCallback pageView = (LoadVectorDataTaskCallback) spreadActivity.getSpreadView();
                        if(pageView == null) {
                            cleanup();
                            return loadBackgroundImage;
                        }

                        // Runs on the background thread, not the UI thread.
                        pageView.addGlyphs(vectorData.getThird());
                        // Log vector data
                        Log.d(TAG, spreadActivity.getString(R.string.log_debug_added_glyphs, vectorData.getFirst(), vectorData.getThird().size()));
                    } else {
                        // Not all the data is there.
                        allGlyphsLoaded = false;
                    }
                } else {
                    // Not all the data is there.
                    allGlyphsLoaded = false;
                }
            } else {
                // Not all the data is there.
                allGlyphsLoaded = false;
            }
        }

		if (isCancelled()) {
			cleanup();
			return loadBackgroundImage;
		}

		// Only load the background if we have all the glyphs
		if (allGlyphsLoaded) {
			// Read only the size of the bitmap
			final InputStream backgroundStream = spreadLoader.getBitmap(Bitmaps.BACKGROUND);
			// At this point only the dimensions are filled in; the returned options are reused
			// below for the actual decode.
			options = BitmapHelper.loadBitmapSize(backgroundStream);

			// Did we get a size?
			if (options.outWidth > 0 && options.outHeight > 0) {
				// Limit the size to the size of the spread
				if (spreadLoader.getNumberOfPagesToShow() > 1 && options.outWidth > spreadLoader.getWidth()) {
					options.outWidth = spreadLoader.getWidth();
					options.outHeight = spreadLoader.getHeight();
					Compatibility.get().setPreferQualityOverSpeed(options);
				}

				if (isCancelled()) {
					cleanup();
					return loadBackgroundImage;
				}

				// Each failed attempt sleeps thread_sleep_very_long before the next one; if every
				// attempt fails the result stays false.
				int newBackgroundImages = spreadActivity.getResources().getInteger(R.integer.number_of_times_to_load_background_image);
				for (int i = 0; i < newBackgroundImages; i++) {
					// Cleared so a failed attempt cannot leave the previous bitmap behind.
					background = null;
					try {
						background = spreadLoader.getBackgroundBitmap(options);
					} catch (OutOfMemoryError error) {
						Log.d(TAG, spreadActivity.getString(R.string.log_warn_oome_caught), error);
					}

					if (background != null) {
						loadBackgroundImage = true;
						// Blocks until the multi touch listener is in mode NONE, so the backdrop
						// is only swapped while the screen is not being touched.
						waitUntilUserDoNotTouchScreen();
						break;
					}

					if (isCancelled()) {
						cleanup();
						return loadBackgroundImage;
					}

					Resources resources = spreadActivity.getResources();
					ThreadUtilities.sleep(spreadActivity, TAG, resources.getBoolean(R.bool.debug), resources.getInteger(R.integer.thread_sleep_very_long));
				}
			}
		}

		return loadBackgroundImage;
	}

	/**
	 * Add the new background to the page view.
	 *
	 * @param backgroundBitmapIsLoaded {@code true} indicates that the new {@code background} is loaded
	 */
	@Override
	public final void onPostExecute(final Boolean backgroundBitmapIsLoaded) {
		
		// The activity reference is null after the first call, so a second call only clears the
		// fields.
		if (spreadActivity != null) {
			
			final LoadVectorDataTaskCallback backGroundAndGlyphsView = (LoadVectorDataTaskCallback) spreadActivity.getSpreadView();

			if (backgroundBitmapIsLoaded && backGroundAndGlyphsView != null) {
				backGroundAndGlyphsView.setBackdrop(background, options);
			}

			// The spinner is turned off whether or not a background was loaded.
			spreadActivity.setSpinnerState(false);
			
		}

		// The view already has the bitmap and options, so this only drops this task's references.
		cleanup();
		spreadActivity = null;
		
	}

	/** Cleanup async task. */
	private void cleanup() {
		background = null;
		options = null;
	}

	/**
	 * Prepare the vector data for the current page plus additional pages (see {@code getNumberOfPagesToShow()}).
	 * This is found in the cache or loaded and put into the cache. This method parse the size (width,height) and then the vector data.
	 *
	 * @param spread The current activity
	 * @param pages The number of pages to show.
	 */
	private void prepareCachedVectorData(SpreadActivity spread, final int pages) {
		SpreadLoader spreadLoader = spread.getSpreadLoader();
		// Get the current page to show
		int currentPage = spreadLoader.getCurrentPageNumber();

		// Go through every page to show
		for(int offset = pages -1; offset >=0; --offset) {
			boolean pageInCache = false;

			// Get the glyphs cache
            LinkedList<Triple<Integer, Integer, List<Glyph>>> glyphsCache = spread.getCachedGlyphs();

			final Iterator<Triple<Integer, Integer, List<Glyph>>> iterator = glyphsCache.iterator();
			Triple<Integer, Integer, List<Glyph>> vectorDataInCache = null;

			// Check if page is in the cache
			while (iterator.hasNext()) {
				vectorDataInCache = iterator.next();
				// An entry matches only on both page number and offset with a non-empty glyph
				// list; an empty list counts as a miss and is loaded again.
				if (vectorDataInCache.getFirst().intValue() == currentPage + offset && vectorDataInCache.getSecond().intValue() == offset && vectorDataInCache.getThird() != null && !vectorDataInCache
						.getThird().isEmpty()) {
					// Move the page to the front of the cache
					glyphsCache.remove(vectorDataInCache);
					// Moving the entry to the front keeps the offset order that doInBackground
					// indexes by, and keeps it away from eviction.
					glyphsCache.addFirst(vectorDataInCache);

					// Log
					Log.d(TAG, spread.getString(R.string.log_debug_moved_page, vectorDataInCache.getFirst(), vectorDataInCache.getSecond()));

					// The page already exists
					pageInCache = true;
					break;
				}
			}

			// The page wasn't in the cache
			if (pageInCache == false) {

				// Try to load it
				final List<Glyph> glyphs = loadVectorData(spread, currentPage + offset, offset);
				// Did we get it?
				if (!isCancelled() && glyphs != null) {

					// Put the data into the front of the cache
                    glyphsCache.addFirst(new Triple<Integer, Integer, List<Glyph>>(currentPage + offset, offset, glyphs));

					// Log
					Log.d(TAG, spread.getString(R.string.log_debug_added_page_with_offset, glyphsCache.getFirst().getFirst(), glyphsCache.getFirst().getSecond()));
				}
			}

            // At most one entry is evicted per pass, always from the tail, which holds the least
            // recently used entry.
            int maxNumberOfPages = spread.getResources().getInteger(R.integer.maximum_number_of_cached_pages);
            // Remove pages from the cache where the size exceeds the maximum number of pages.
            if (spread.getCachedGlyphs().size() > maxNumberOfPages) {
                int pageRemoved = glyphsCache.removeLast().getFirst().intValue();

				// Log
				Log.d(TAG, spread.getString(R.string.log_debug_deleted_page, pageRemoved));
			}
		}
	}

	/**
	 * This method loads the vector data and parse it.
	 *
	 * @param spread The current activity.
	 * @param currentPage The page to load.
	 * @param offset The offset of the page within the pages to show.
	 * @return The glyphs that we have found
	 */
	private List<Glyph> loadVectorData(final SpreadActivity spread, final int currentPage, int offset) {

		List<Glyph> parsedGlyphs = new ArrayList<Glyph>();

		// The reader for the vector data
		Reader vectorDataReader = null;
	    final SpreadLoader spreadLoader = spread.getSpreadLoader();

		// The activity's array is filled in place by parseOffSetAndSize and read back below.
		int[] boundingBox = spread.getBoundingBox();
		// Buffer for reading the size information
		char[] contentForParsing = new char[PageParser.CHAR_BUFFER_SIZE];

		try {
			vectorDataReader = spreadLoader.getVectorDataReader(currentPage);
			// Try to read the size
			final String sizeInformation = PageParser.readSizeInformation(vectorDataReader, contentForParsing);
			try {
				PageParser.parseOffSetAndSize(boundingBox, sizeInformation);
			} catch (NumberFormatException nfe) {
				// Rethrown as an IOException so that a malformed size takes the same path as a
				// read error and returns null.
				final String messageForLog = spread.getApplicationContext().getResources().getString(R.string.log_error_parsing_size, currentPage, spreadLoader.getCatalogID().getCatalog());
				throw Compatibility.get().createIOException(messageForLog, nfe);
			}

			// But for debugging we would like to know how long it took
			final long readVectorDataTime = System.nanoTime();
			
			// Returning here still closes the reader in the finally block, and no partial glyph
			// list is cached.
			if (isCancelled()) {				
				return null;				
			}

			// Horizontal offset of the page within the spread
			int calc = offset * boundingBox[2];
			PageParser.parseContent(this, vectorDataReader, vectorMatrix, parsedGlyphs, sizeInformation.length(), calc);

			// We have read the vector data, this is how long we took
			final int nanoSecondsInMilliseconds = spread.getResources().getInteger(R.integer.nano_seconds_in_milliseconds);
			Log.d(TAG, spread.getApplicationContext().getResources().getString(R.string.log_time_parsing_vector_format, ( System.nanoTime() - readVectorDataTime) / nanoSecondsInMilliseconds,
					currentPage, isCancelled()));
		} catch (IOException e) {
			Log.e(TAG, spread.getApplicationContext().getResources().getString(R.string.log_error_parsing_content), e);
			return null;
		} finally {
			// Runs on every exit, including the cancelled and error returns.
			if (vectorDataReader != null) {
				try {
					vectorDataReader.close();
				} catch (IOException e) {
					Log.w(TAG, spread.getApplicationContext().getResources().getString(R.string.log_error_closing_reader), e);
				}
			}
		}

		return parsedGlyphs;

	}

	/**
	 * Go to sleep until the multi touch listener is in the mode None.
	 */
	private void waitUntilUserDoNotTouchScreen() {
		// Returns only when the mode becomes NONE; cancellation is not checked while waiting.
		final Resources resources = spreadActivity.getResources();
		final int threadSleep = resources.getInteger(R.integer.thread_sleep_shot);
		final boolean debug = resources.getBoolean(R.bool.debug);

		final MultiTouchListener multiTouchListener = spreadActivity.getMultiTouchListener();
		while (multiTouchListener.getMode() != MultiTouchListener.Mode.NONE) {
			ThreadUtilities.sleep(spreadActivity, TAG, debug, threadSleep);
		}
	}


}
