package com.velrotor.reader.view.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.listener.ScreenReceiver;
import com.velrotor.reader.model.spread.SpreadLoader;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.InputStream;

/**
 * Loads the page thumbnail in the background, showing a grey placeholder while it is missing or
 * while loading runs out of memory.
 */
public class LoadPageThumbnailTask
extends AsyncTask<Void, Void, Void>
{

	/*****************************************************************************************
	 * Constants
	 ****************************************************************************************/

	private final static String TAG = LoadPageThumbnailTask.class.toString();

	/*****************************************************************************************
	 * Fields
	 ****************************************************************************************/

	private SpreadActivity spreadActivity;
	private BitmapFactory.Options options;
	private Bitmap thumbnail;
	private boolean showAnimation = true;

	/*****************************************************************************************
	 * Constructors
	 ****************************************************************************************/

	public LoadPageThumbnailTask(SpreadActivity spreadActivity)
	{
		this.spreadActivity = spreadActivity;
	}

	/*****************************************************************************************
	 * Callbacks
	 ****************************************************************************************/

	public static interface LoadPageThumbnailTaskCallback
	{
		
		// Methods
		
		void setPageThumbnail(
			final Bitmap bitmap,
			final BitmapFactory.Options options,
			final ScreenReceiver receiver
			);
		
		/**
		 * Callback for notifying when page is fully loaded.
		 * 
		 */
		void pageLoaded();
		
	}

	/*****************************************************************************************
	 * Background processing
	 ****************************************************************************************/

	@Override
	public final Void doInBackground(Void... params)
	{
		final SpreadLoader spreadLoader = spreadActivity.getSpreadLoader();
		
		/*
		 * If the thumbnail does not exist yet, show a grey background
		 * while it is being loaded
		 */
		if (!spreadLoader.checkBitmapExistence(null))
		{
			// Publishing from the background makes the UI thread draw the grey placeholder before
			// the slow load starts.
			publishProgress((Void) null);
		}

		// Try loading the thumbnail
		tryLoadingThumbnail(spreadLoader);
		return null;
	}

	/***********************
	 * During processing *
	 ***********************/
	
	/**
	 * Shows a grey placeholder instead of the thumbnail.
	 * 
	 */
	@Override
	public final void onProgressUpdate(Void... avoid) {
		
		// Grey is set instead of the thumbnail
		Log.d(TAG, spreadActivity.getString(R.string.log_debug_set_grey_background));
		final LoadPageThumbnailTaskCallback pageView = (LoadPageThumbnailTaskCallback) spreadActivity.getSpreadView();
		if (pageView == null) {
			return;
		}
		// A fresh Options is used here so this method does not touch the field that the background
		// thread writes.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		pageView.setPageThumbnail(createGreyDrawable(options), options, spreadActivity.getScreenReceiver());
		spreadActivity.postDrawTemporaryThumbnail(showAnimation);
		// Only the first placeholder animates. Later placeholders from out-of-memory retries do
		// not.
		showAnimation = false;
	}

	/********************
	 * After processing *
	 ********************/

	/**
	 * Sets the background of the SpreadActivity.
	 * 
	 * @param avoid (Void) - unused parameter, but required for the onPostExecute-method to work
	 */
	@Override
	public final void onPostExecute(Void avoid)
	{
		final LoadPageThumbnailTaskCallback pageView = (LoadPageThumbnailTaskCallback) spreadActivity.getSpreadView();
		if (pageView != null) {
			updateSpreadActivity(pageView);
		}
		// References are dropped once handed to the view, so the task no longer holds the bitmap.
		thumbnail = null;
		options = null;
	}
	
	/*****************************************************************************************
	 * Help methods
	 ****************************************************************************************/
	
	private void updateSpreadActivity(LoadPageThumbnailTaskCallback pageView)
	{
		Log.d(TAG, spreadActivity.getString(R.string.log_debug_set_background, (thumbnail != null)));
		
		// Set the background
		setPageViewBackground(pageView);
		
		// showAnimation is false if any placeholder was shown, so the final image does not animate
		// a second time.
		spreadActivity.postDrawTemporaryThumbnail(showAnimation);
		
		// Notify when page is loaded
		pageView.pageLoaded();
	}

	/**
	 * This method sets the page thumbnail on the callback. If the thumbnail has been
	 * loaded it will be used, otherwise a grey drawable will be used.
	 * 
	 * @param pageView The callback to set the thumbnail on
	 */
	private void setPageViewBackground(LoadPageThumbnailTaskCallback pageView)
	{
		// Null when every attempt ran out of memory or the loader returned null.
		if (thumbnail == null)
		{
			pageView.setPageThumbnail(createGreyDrawable(options), options, spreadActivity.getScreenReceiver());
		}
		else
		{
			pageView.setPageThumbnail(thumbnail, options, spreadActivity.getScreenReceiver());
		}
	}

	/**
	 * Creates a grey drawable, scaled to fit the display, to be used for the background.
	 * The scaled size is written to the given options.
	 * 
	 * @return grey drawable, or null if it could not be created
	 */
	private Bitmap createGreyDrawable(BitmapFactory.Options options)
	{
		final SpreadLoader spreadLoader = spreadActivity.getSpreadLoader();
		final DisplayMetrics displayMetrics = spreadActivity.getDisplayMetrics();
		final int spreadWidth = spreadLoader.getWidth() * spreadLoader.getNumberOfPagesToShow();
		final int spreadHeight = spreadLoader.getHeight();

		// Calculate ratios
		final float ratioWidth = (float) displayMetrics.widthPixels / spreadWidth;
		final float ratioHeight = (float) displayMetrics.heightPixels / spreadHeight;
		// The smaller ratio fits the whole spread on screen and keeps its shape. Two 800x1000
		// pages (1600x1000) on a 1280x720 display give 0.8 and 0.72, so 0.72 and a size of
		// 1152x720.
		final float ratioMin = Math.min(ratioWidth, ratioHeight);

		// Calculate scaled width and height
		int width = (int) (spreadWidth * ratioMin);
		int height = (int) (spreadHeight * ratioMin);

		// Set options
		options.outHeight = height;
		// The width is per page, 576 in that example.
		options.outWidth = width / spreadLoader.getNumberOfPagesToShow();

		Bitmap bitmap = createBitmap(width, height);
		Canvas canvas = null;
		if (bitmap != null)
		{
			canvas = new Canvas(bitmap);
			canvas.drawColor(spreadActivity.getResources().getColor(R.color.missing_image));
		}
		return bitmap;
	}

	private Bitmap createBitmap(int width, int height)
	{
		Bitmap bitmap = null;
		try
		{
			// RGB_565 uses 2 bytes per pixel with no alpha. On out of memory the result is null
			// and no colour is drawn.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		}
		catch (OutOfMemoryError oome)
		{
			Log.d(TAG, spreadActivity.getString(R.string.log_warn_oome_caught));
		}
		return bitmap;
	}
	
	/**
	 * Try loading the thumbnail up to the configured number of times. Stops as soon as
	 * it could be loaded.
	 * 
	 * @param loader The {@link SpreadLoader}
	 */
	private void tryLoadingThumbnail(final SpreadLoader loader)
	{
		InputStream imageStream = loader.getBitmap(null);
		// The size is read once and reused for every attempt.
		options = BitmapHelper.loadBitmapSize(imageStream);
		final int tryUntil = spreadActivity.getResources().getInteger(R.integer.number_of_times_to_load_background_image);
		
		for (int i = 0; i < tryUntil; i++)
		{
			if (loadThumbnail(loader)) {
				break;
			}
		}
		
	}
	
	private boolean loadThumbnail(final SpreadLoader loader) {
		try {
			// Counts as success even if the loader returns null, in which case the grey drawable
			// is used.
			thumbnail = loader.getThumbnailBitmaps(options);
			return true;
		} catch (OutOfMemoryError oome) {
			// On out of memory a placeholder is shown and the thread waits before the next try.
			publishProgress((Void) null);
			final Resources resources = spreadActivity.getResources();
			final int sleep = resources.getInteger(R.integer.thread_sleep_normal);
			final boolean debug = resources.getBoolean(R.bool.debug);
			ThreadUtilities.sleep(spreadActivity, TAG, debug, sleep);
		}
		return false;
	}
}
