/*
 * Shows a page as a background bitmap with vector glyphs on top. pageLoaded starts a background
 * loading task, and addGlyphs appends glyphs to the shared CachedGlyphs list. When setBackdrop
 * receives a bitmap and glyphs exist, a DrawCache thread paints them onto a copy and posts the
 * result to setImage on the UI thread. Without glyphs, the bitmap is shown alone. onDraw paints
 * bitmap and glyphs directly only when every input is ready, and otherwise uses the superclass
 * drawing before adding hit-zone, click and search overlays. Reads and additions of CachedGlyphs
 * here synchronize on its list.
 */
package com.velrotor.reader.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.listener.ScreenReceiver;
import com.velrotor.reader.listener.helpers.Geometry;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.model.spread.SpreadLoader;
import com.velrotor.reader.model.spread.ZoneHandler;
import com.velrotor.reader.parsers.CachedGlyphs;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.PageParser;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.statistic.AnalyticsTracker;
import com.velrotor.reader.view.helpers.LoadVectorDataTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PageView extends AbstractPageView implements LoadVectorDataTask.LoadVectorDataTaskCallback {
	private static final String TAG = PageView.class.toString();

	/**
	 * Worker that composes the glyph overlay; stop clears and interrupts it.
	 */
	private DrawCache drawCacheThread;

	private Matrix vectorMatrix = new Matrix(); //Used on the background thread

	private Matrix canvasMatrix = new Matrix(); //Used on the main UI thread

	// -------------------------------------------------------------------------

	private float preScaleFactor = PageParser.PRE_SCALE_FACTOR;
	/**
	 * Raw backdrop bitmap; preOutAnimationCleanup recycles it, and it is dropped when shown alone.
	 */
	private Bitmap backgroundImage = null;
	/**
	 * Set true only by setImage when it receives a bitmap with glyphs drawn in; onDraw needs it
	 * for the direct path.
	 */
	private boolean backgroundBitmapLoaded = false;

	/**
	 * Set by cleanup and cleared by reInitialize; while it is set, onDraw draws nothing.
	 */
	private boolean notUsed = false;
	/**
	 * Set after a click highlight is drawn, so the next frame uses the superclass path, which
	 * removes the highlight; that frame clears it again.
	 */
	private boolean drawCache = false;
	private LoadVectorDataTask loadVectorDataTask = null;

	public PageView(SpreadActivity spreadActivity, SpreadLoader loader) {
		super(spreadActivity, loader);
		setFocusableInTouchMode(true);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		if (notUsed) {
			return;
		}
		// Any missing input or pending overlay falls back to the superclass; the direct path draws
		// backdrop and glyphs under the current image matrix.
		if (!hasBounds() || backgroundImage == null || !backgroundBitmapLoaded || useCached || clickedZones != null || drawCache) {
			super.onDraw(canvas);
		} else {
			canvas.save();
			canvas.concat(getImageMatrix());
			canvas.drawBitmap(backgroundImage, 0, 0, BACKGROUND_IMAGE_PAINT);
			drawVectorsOnCanvas(canvas);
			canvas.restore();
		}

		if (startAnimation && getAnimation() != null && !getAnimation().hasStarted()) {
			startAnimation = false;
		}

		Resources resources = getResources();

		if (resources.getBoolean(R.bool.show_hit_zones)) {
			drawHitZones(canvas);
		}

		if (spreadActivity != null && spreadActivity.showHitzoneIndicator()) {
			drawHitZoneIndicators(canvas);
		}

		// A click overlay takes priority; the drawCache reset happens only on a frame with no
		// clicked zones.
		if (clickedZones != null) {
			if (resources.getBoolean(R.bool.show_hit_zone_click)) {
				// A rest time of 0 redraws at once; 750 keeps the highlight for 750 ms.
				drawClickedHitZone(canvas, 0);
			} else if (resources.getBoolean(R.bool.show_enrichment_blinks)) {
				drawClickedHitZone(canvas, 750);
			}
		} else if (drawCache) {
			drawCache = false;
		}

		if (resources.getBoolean(R.bool.archive_search_enabled) || resources.getBoolean(R.bool.extended_search_enabled)) {
			drawSearchHighlight(canvas);
		}
	}

	// -------------------------------------------------------------------------

	private boolean hasBounds() {
		// && binds tighter than ||, so software mode alone is enough; otherwise a drawable with
		// non-empty bounds is needed.
		return isForceSoftwareAcc() || getDrawable() != null && !getDrawable().getBounds().isEmpty();
	}

	// -------------------------------------------------------------------------

	@Override
	public void cleanup() {
		super.cleanup();
		// Recycles the backdrop before the view is marked unused.
		preOutAnimationCleanup();
		notUsed = true;
	}

	@Override
	public void stop() {
		super.stop();
		stopVectorTask();
		if (drawCacheThread != null) {
			// The field is cleared before the interrupt; drawCache checks for interruption only
			// before each copy attempt.
			Thread tempThread = drawCacheThread;
			drawCacheThread = null;
			tempThread.interrupt();
		}
	}

	@Override
	public void reInitialize() {
		super.reInitialize();
		stopVectorTask();
		// Clears shared glyphs so vectors from an earlier page are not drawn again.
		CachedGlyphs.clearCached();
		notUsed = false;
	}

	// -------------------------------------------------------------------------

	@Override
	public final boolean isDoingWork() {
		return doingAnimation || spreadActivity != null && spreadActivity.isFlipInProcess();
	}

	// -------------------------------------------------------------------------

	@Override
	protected void calculateBitmapMatrix(BitmapFactory.Options newOptions, float[] temporaryValues) {
		super.calculateBitmapMatrix(newOptions, temporaryValues);
		// Both scale entries become oldScale times preScaleFactor, keeping x and y equal; with
		// oldScale 2 and factor 1/32 the scale is 0.0625.
		values[0] = values[4] = oldScale * preScaleFactor;
		canvasMatrix.setValues(values);
	}

	@Override
	public float getBitmapWidth() {
		// Requires a drawable and uses its intrinsic size.
		return getDrawable().getIntrinsicWidth();
	}

	@Override
	public float getBitmapHeight() {
		return getDrawable().getIntrinsicHeight();
	}

	// -------------------------------------------------------------------------

	@Override
	public void preOutAnimationCleanup() {
		// The recycled check keeps a bitmap from being recycled twice.
		if (backgroundImage != null && !backgroundImage.isRecycled()) {
			backgroundBitmapLoaded = false;
			backgroundImage.recycle();
			backgroundImage = null;
		}
	}

	// -------------------------------------------------------------------------

	@Override
	public void setPageThumbnail(Bitmap pageBitmap, BitmapFactory.Options options, ScreenReceiver mReceiver) {
		// A new thumbnail disables the direct path until setImage marks a composed bitmap as
		// loaded.
		backgroundBitmapLoaded = false;
		super.setPageThumbnail(pageBitmap, options, mReceiver);
	}

	// -------------------------------------------------------------------------

	@Override
	public void pageLoaded() {
		// load vector image
		loadVectorDataTask = new LoadVectorDataTask(spreadActivity);
		Compatibility.get().startTask(loadVectorDataTask, new Void[]{(Void) null});
		setLayerType(View.LAYER_TYPE_SOFTWARE);
		// Let the enrichments on the shown pages blink twice
		if (spreadActivity.getResources().getBoolean(R.bool.show_enrichment_blinks)) {
			ZoneHandler zoneHandler = spreadActivity.getSpreadModel().getZoneHandler();
			List<Zone> zones = zoneHandler.getHitZones(spreadActivity.getCurrentPageNumber());
			// When more than one page is shown, the next page's zones are included.
			if (spreadLoader.getNumberOfPagesToShow() != 1) {
				zones.addAll(zoneHandler.getHitZones(spreadActivity.getCurrentPageNumber() + 1));
			}
			final ArrayList<Zone> clickedZones = new ArrayList<Zone>();
			// Only Enrichment zones blink, and each one records an impression.
			for (Zone zone: zones) {
				if (!(zone instanceof Enrichment)) {
					continue;
				}
				clickedZones.add(zone);
				trackEnrichment(spreadLoader.getCatalogID(), AnalyticsTracker.Action.Impression, ((Enrichment)zone).getUrl());
			}
			// Two renders, at 750 ms and 2000 ms, give the two blinks; each Timer runs its task on
			// its own thread, not the UI thread.
			startDelayedHitZoneRendering(clickedZones, 750);
			startDelayedHitZoneRendering(clickedZones, 2000);
		}
	}

	private void startDelayedHitZoneRendering(final ArrayList<Zone> clickedZones, int resetTime) {
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				drawHitZones(clickedZones);
			}
		}, resetTime);
	}

	@Override
	public void setBackdrop(final Bitmap bitmap, final BitmapFactory.Options options) {
		Log.d(TAG, getContext().getResources().getString(R.string.log_vector_format_drawn));
		// Get the raw image.
		this.backgroundImage = bitmap;
		if (backgroundImage == null) {
			this.backgroundBitmapLoaded = false;
			Log.w(TAG, getContext().getString(R.string.log_warn_background_is_null));
		} else {
			int glyphSize = 0;
			// Reads the size under the same lock that addGlyphs uses.
			synchronized (CachedGlyphs.getGlyphs()) {
				glyphSize = CachedGlyphs.getGlyphSize();
			}
			// With no glyphs there is nothing to overlay, so the bitmap is shown on its own;
			// otherwise a worker composes the overlay.
			if (glyphSize > 0) {
				drawCacheThread = new DrawCache(this, options);
				drawCacheThread.start();
			} else {
				useBackgroundImageAsStandAlone(options);
			}
		}
	}

	/**
	 * Shows the raw bitmap in software mode, then drops the field, so onDraw later takes the
	 * superclass path.
	 */
	private void useBackgroundImageAsStandAlone(BitmapFactory.Options options) {
		setForceSoftwareAcc(true);
		setImage(this.backgroundImage, options, false);
		this.backgroundBitmapLoaded = false;
		this.backgroundImage = null;
	}

	@Override
	public void addGlyphs(List<Glyph> glyphs) {
		synchronized (CachedGlyphs.getGlyphs()) {
			CachedGlyphs.getGlyphs().addAll(glyphs);
		}
	}

	private void stopVectorTask() {
		stopTask(loadVectorDataTask);
		loadVectorDataTask = null;
	}

	// -------------------------------------------------------------------------

	private void setImage(final Bitmap bitmap, final BitmapFactory.Options options, boolean backgroundLoaded) {
		// A null bitmap, as when drawCache could not copy the backdrop, falls back to showing the
		// backdrop alone.
		if (bitmap == null) {
			useBackgroundImageAsStandAlone(options);
		} else {
			// update the matrix starting from the current image matrix values
			float[] values = new float[Geometry.MATRIX_ARRAY_SIZE];
			// The current image matrix values are the starting point for the recalculation.
			getImageMatrix().getValues(values);
			calculateBitmapMatrix(options, values);

			clearDrawable();
			// The flag is set before the bitmap so any redraw already sees the new state.
			this.backgroundBitmapLoaded = backgroundLoaded;
			setImageBitmap(bitmap);
			invalidate();
		}
	}

	private void drawClickedHitZone(Canvas canvas, int restTime) {
		// Each clicked zone is highlighted once; the list is then cleared so later frames skip
		// this overlay.
		for (Zone zone : clickedZones) {
			drawZone(canvas, zone, getResources().getColor(R.color.hit_zone_click));
		}
		clickedZones = null;
		drawCache = true;
		if (restTime <= 0) {
			invalidateView();
		} else {
			// The view's handler is captured so the timer thread can post the redraw back to the
			// UI thread.
			final Handler handler = getHandler();
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							invalidateView();
						}
					});
				}
			}, restTime);
		}
	}

	// -------------------------------------------------------------------------

	private static class DrawCache extends Thread {

		private final PageView pageView;
		private BitmapFactory.Options options = null;

		public DrawCache(PageView pageView, BitmapFactory.Options options) {
			this.pageView = pageView;
			this.options = options;
		}

		@Override
		public void run() {
			pageView.drawCache(options);
		}
	}

	// -------------------------------------------------------------------------

	private void calculatePreScaleFactorMatrix() {
		preScaleFactor = PageParser.PRE_SCALE_FACTOR;
		// Scaling vectors uses 1/32; for example, a glyph 3200 units wide becomes 100 pixels.
		if(spreadLoader.shouldScaleVector()){
			preScaleFactor = 1F/32;
		}
		//convert from original size to this drawable format, using the prescale factor
		vectorMatrix.setScale(preScaleFactor, preScaleFactor);
	}

	private void drawVectorsOnCanvas(Canvas canvas) {
		long t0 = System.nanoTime();
		Path pathDestination = new Path();

		int size = 0;
		int rejected = 0;

		synchronized (CachedGlyphs.getGlyphs()) {
			size = CachedGlyphs.getGlyphSize();
			for (Glyph glyph : CachedGlyphs.getGlyphs()) {
				// One Path is reused as the target for every glyph to avoid an allocation per
				// glyph.
				glyph.path.transform(vectorMatrix, pathDestination);
				//check if the glyph path is inside the bounds of this canvas
				try {
					// Glyphs wholly outside the clip are skipped; a canvas that throws
					// UnsupportedOperationException draws every glyph instead.
					if (!canvas.quickReject(pathDestination, Canvas.EdgeType.AA)) {
						canvas.drawPath(pathDestination, glyph.paint);
					} else {
						rejected++;
					}
				} catch (UnsupportedOperationException ignore) {
					canvas.drawPath(pathDestination,glyph.paint);
				}
			}
		}
		int conversion = getContext().getResources().getInteger(R.integer.nano_seconds_in_milliseconds);
		// Elapsed nanoseconds divided by the resource value gives milliseconds; the division is on
		// integers, so fractions are dropped.
		float duration = (System.nanoTime() - t0) / conversion;
		Log.d(TAG, getContext().getString(R.string.log_debug_drawing_time,duration, rejected,size));
	}

	// -------------------------------------------------------------------------

	/**
	 * Draws the cache onto a bitmap. And displays the drawing
	 *
	 * @param options The bitmap options passed on when the drawing is displayed.
	 */
	private void drawCache(final BitmapFactory.Options options) {
		// Runs on the DrawCache thread.
		calculatePreScaleFactorMatrix();
		final Path pathDestination = new Path();
		// A local reference keeps the bitmap fixed even if the field is changed meanwhile.
		final Bitmap tmp = backgroundImage;
		if (tmp == null) {
			this.backgroundBitmapLoaded = false;
		} else {
			// Make a mutable copy of the bitmap
			Canvas temporaryCanvas = null;
			Bitmap imageBitmap = null;
			int numberOfTries = getResources().getInteger(R.integer.number_of_times_to_load_background_image);
			int sleepTime = getResources().getInteger(R.integer.thread_sleep_long);
			// Retries the copy up to the resource count, sleeping after each OutOfMemoryError; the
			// last failure recycles the backdrop and posts nothing.
			for (int i = 0; i < numberOfTries; i++) {
				try {
					// An interrupt from stop, or a recycled backdrop, ends the work before
					// copying.
					if (Thread.interrupted() || tmp.isRecycled()) {
						return;
					}
					// The copy is mutable, so glyphs can be painted onto it without touching the
					// original.
					imageBitmap = tmp.copy(tmp.getConfig(), true);
					temporaryCanvas = new Canvas(imageBitmap);
					break;
				} catch (OutOfMemoryError e) {
					try {
						if (getContext().getResources().getBoolean(R.bool.debug)) {
							Log.d(TAG, getContext().getString(R.string.log_warn_oome_caught), e);
						}
						if (i == numberOfTries - 1) {
							tmp.recycle();
							return;
						}
						Thread.sleep(sleepTime);
					} catch (InterruptedException t) {
						// An interrupted sleep is logged, and the loop goes on to the next
						// attempt.
						Log.d(TAG, getResources().getString(R.string.log_thread_interrupted));
					}
				}
			}
			// update the matrix starting from the current image matrix values
			this.getImageMatrix().getValues(matrixValues);
			matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = matrixValues[Matrix.MSCALE_X] * preScaleFactor;
			Matrix vectorMatrix = new Matrix();
			vectorMatrix.setValues(matrixValues);

			//Still return the same image, it just does not have graphics overlaid ontop of it
			if (temporaryCanvas != null) {
				synchronized (CachedGlyphs.getGlyphs()) {
					for (Glyph glyph : CachedGlyphs.getGlyphs()) {
						if (glyph == null) {
							continue;
						}
						// Uses the pre-scale matrix set at the start of this method, putting
						// glyphs in the backdrop's pixel space.
						glyph.path.transform(this.vectorMatrix, pathDestination);
						temporaryCanvas.drawPath(pathDestination, glyph.paint);
					}
				}


			}
			// The result reaches the UI thread through the activity's handler; without an activity
			// or handler it is dropped.
			if(spreadActivity != null){
				final Bitmap finalImageBitmap = imageBitmap;
				Handler handler = spreadActivity.getHandler();
				if(handler != null){
					handler.post(new Runnable() {

						@Override
						public void run() {
							// Passing true marks the composed bitmap as loaded, enabling the
							// direct path in onDraw.
							setImage(finalImageBitmap, options, true);
						}
					});
				}
			}
		}

	}


}
