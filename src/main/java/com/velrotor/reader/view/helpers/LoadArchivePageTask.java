/*
 * Loads the large archive bitmap for every page of the current spread on a background thread, with
 * retries. Each round must load all pages. A partial round is recycled, the GC is hinted and the
 * thread sleeps before the next round. Retries stop when the configured count runs out or the task
 * is cancelled. On the UI thread, a complete set and its options are handed to the spread view
 * callback. The spinner is then turned off and the activity reference is dropped, so the instance
 * is single-use.
 */
package com.velrotor.reader.view.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.spread.SpreadLoader;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LoadArchivePageTask
extends AsyncTask<Void, Void, Void>
{

	/*****************************************************************************************
	 * Constants
	 ****************************************************************************************/

	private final static String TAG = LoadArchivePageTask.class.toString();

	/*****************************************************************************************
	 * Fields
	 ****************************************************************************************/

	private BitmapFactory.Options options = null;
	/**
	 * This is set to null in onPostExecute, so any later reads see null.
	 */
	public SpreadActivity spreadActivity;
	/**
	 * The list is filled on the worker thread and read in onPostExecute; AsyncTask orders the two.
	 */
	private final List<Bitmap> archivePages = new ArrayList<Bitmap>();

	/*****************************************************************************************
	 * Constructors
	 ****************************************************************************************/

	public LoadArchivePageTask(SpreadActivity spreadActivity)
	{
		this.spreadActivity = spreadActivity;
	}

	/*****************************************************************************************
	 * Callbacks
	 ****************************************************************************************/

	public static interface LoadArchivePageTaskCallback
	{
		
		// Methods
		
		void setArchivePage(final List<Bitmap> bitmap, final BitmapFactory.Options options);
		
	}

	/*****************************************************************************************
	 * Background processing
	 ****************************************************************************************/

	@Override
	public final Void doInBackground(Void... params)
	{
		final SpreadLoader loader = spreadActivity.getSpreadLoader();
		final Resources resources = spreadActivity.getResources();
		final int tryUntil = resources.getInteger(R.integer.number_of_times_to_load_background_image);
		final int pagesToShow = loader.getNumberOfPagesToShow();
		// The round number is passed to getArchiveBitmap on each try.
		for (int i = 0; i < tryUntil; i++)
		{
			loadArchivePages(loader, pagesToShow, i);
			
			// If the right amount of images could be loaded, break
			if (archivePages.size() == pagesToShow)
			{
				break;
			}
			else
			{
				// If the right amount could not be loaded, clear the list and start over
				BitmapHelper.clearBitmapList(archivePages);
				// Cancellation is checked only after a failed round, so a round in progress always
				// finishes.
				if (isCancelled())
				{
					break;
				}
				else
				{
					sleep();
				}
			}
		}
		return null;
	}

	/********************
	 * After processing *
	 ********************/

	@Override
	public final void onPostExecute(Void avoid)
	{
		final SpreadLoader loader = spreadActivity.getSpreadLoader();

		
		// If the amount of pages expected is equal to the amount of pages loaded
		if (archivePages.size() == loader.getNumberOfPagesToShow()) {
			// This branch runs only when every page loaded. The options still come from the last
			// page probed, and they are patched with the size of the first bitmap.
			options.outHeight = archivePages.get(0).getHeight();
			options.outWidth = archivePages.get(0).getWidth();
			
			((LoadArchivePageTaskCallback) spreadActivity.getSpreadView()).setArchivePage(archivePages, options);
		}
		
		// If the right amount of pages was not reached
		else {
			// Clear the list
			BitmapHelper.clearBitmapList(archivePages);
		}
		
		spreadActivity.setSpinnerState(false);
		archivePages.clear();

		// Free spreadActivity
		spreadActivity = null;
	}
	
	/*****************************************************************************************
	 * Help methods
	 ****************************************************************************************/
	
	private void loadArchivePages(final SpreadLoader loader, final int pagesToShow, final int i)
	{
		
		// For every page
		for (int page = 0; page < pagesToShow; page++)
		{
			// Load a bitmap
			final InputStream imageStream = loader.getBitmap(Bitmaps.ARCHIVE_LARGE, page);
			// The options are overwritten on every page, so after the loop they reflect the last
			// page that was read.
			options = BitmapHelper.loadBitmapSize(imageStream);
			Log.d(TAG, spreadActivity.getString(R.string.log_debug_try_loading_archive_page, page, i));
			
			
			// An out-of-memory error ends the round, leaving a short list, which triggers a retry
			// in doInBackground.
			try {
				// Get archive page
				Bitmap archivePageBitmap = loader.getArchiveBitmap(page, options, i);
				
				// If archivePage has been loaded, add the bitmap
				if (archivePageBitmap != null) {
					
					// Add to archive pages list
					archivePages.add(archivePageBitmap);
				}
				else {
					// A null bitmap stops the round early, so the size check fails and the round
					// is retried.
					break;
				}
			} catch (OutOfMemoryError oome) {
				Log.d(TAG, spreadActivity.getString(R.string.log_warn_oome_caught));
				break;
			}
		}
	}
	
	/**
	 * This runs between rounds on the worker thread. The pause length and the debug flag come from
	 * resources.
	 */
	private void sleep()
	{
		// Try and force the GC to run
		System.gc();
		final Resources resources = spreadActivity.getResources();
		final int sleep = resources.getInteger(R.integer.thread_sleep_very_long);
		final boolean debug = resources.getBoolean(R.bool.debug);
		ThreadUtilities.sleep(spreadActivity, TAG, debug, sleep);
	}
}
