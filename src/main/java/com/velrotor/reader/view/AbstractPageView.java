/*
 * Turns taps on a page bitmap into article, web or article-list launches, and draws hit-zone
 * overlays, zone indicator badges and search highlights scaled to the current image matrix. Zones
 * are loaded lazily on a worker thread the first time a draw method runs, and readyToShowHitzones
 * and hasStartedHitZonesThread track that load until cleanup resets them. In indicator-only click
 * mode, drawZoneIndicators fills clickingZones and onClick tests taps against that list, so
 * indicators must have been drawn before taps can hit anything. Zone paths hold page-unit
 * coordinates that every draw method multiplies by one factor taken from bitmap size and matrix
 * scale, then offsets by the matrix translation.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.velrotor.reader.ArticlesActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.listener.ScreenReceiver;
import com.velrotor.reader.listener.helpers.Geometry;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Word;
import com.velrotor.reader.model.content.WordBox;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.model.spread.Navigation;
import com.velrotor.reader.model.spread.SearchHandler;
import com.velrotor.reader.model.spread.SpreadLoader;
import com.velrotor.reader.model.spread.SpreadModel;
import com.velrotor.reader.model.spread.ZoneHandler;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.statistic.AnalyticsTracker;
import com.velrotor.reader.view.helpers.LoadPageThumbnailTask;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPageView extends AbstractSpreadView implements LoadPageThumbnailTask.LoadPageThumbnailTaskCallback {

	private static final String TAG = AbstractPageView.class.toString();
	/**
	 * Shared by every instance; bitmap filtering and dithering smooth the page image when it is
	 * drawn scaled.
	 */
	protected static final Paint BACKGROUND_IMAGE_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	protected final SpreadLoader spreadLoader;
	/**
	 * Scratch buffer reused by every method that reads the image matrix; each getValues call
	 * overwrites it, so read its values right after filling it.
	 */
	protected final float[] matrixValues = new float[Geometry.MATRIX_ARRAY_SIZE];
	private LoadPageThumbnailTask loadPageThumbnailTask = null;
	private boolean readyToShowHitzones = false;
	private boolean hasStartedHitZonesThread = false;
	/**
	 * All hit zones from the zone handler; null until loadHitZones runs and again after cleanup.
	 */
	private List<Zone> zones = null;
	/**
	 * Zones to highlight after a tap; assigned on the UI thread by drawHitZones(List).
	 */
	protected List<Zone> clickedZones = null;
	/**
	 * Enlarged rectangles around drawn indicators, in page units; cleared and rebuilt on each
	 * indicator draw and read by onClick.
	 */
	protected final List<Zone> clickingZones = new ArrayList<Zone>();
	/**
	 * Built once, at the first indicator draw, using that draw's text size, and reused afterwards
	 * even if zoom changes.
	 */
	private Bitmap textImage = null;

	/**
	 * Keywords compared against the alignment strings from resources in calculateHitZoneOffset.
	 */
	private static final String TOP = "top";
	private static final String CENTER = "center";
	private static final String BOTTOM = "bottom";
	private static final String LEFT = "left";
	private static final String RIGHT = "right";

	public AbstractPageView(SpreadActivity spreadActivity, SpreadLoader spreadLoader) {
		super(spreadActivity);
		this.spreadLoader = spreadLoader;
		
		// Runs on every construction, so each new page view reports its pages for reading
		// analytics.
		track();
	}

	/**
	 * Returns true when the tap was consumed by a zone or by the article-list fallback;
	 * bitmapPageNumber chooses which page's zones are tested.
	 */
	public boolean onClick(float x, float y, int bitmapPageNumber) {

		boolean clicked = false;
		if (spreadActivity != null) {

			Context context = spreadActivity.getApplicationContext();
			CatalogID catalogID = spreadActivity.getCatalogID();
			SpreadModel spreadModel = spreadActivity.getSpreadModel();
			ZoneHandler zoneHandler = spreadModel.getZoneHandler();

			List<Zone> zones = zoneHandler.getHitZones(bitmapPageNumber);

			boolean spreadAllHitzoneAreOnlyClickableWithHitzoneIndicator = context.getResources().getBoolean(
			        R.bool.spread_all_hitzone_are_only_clickable_with_hitzone_indicator);
			// In indicator-only mode, taps count only while indicators are shown; otherwise the
			// tap goes to the activity as a plain page tap and false is returned.
			if (spreadAllHitzoneAreOnlyClickableWithHitzoneIndicator) {

				if (spreadActivity.showHitzoneIndicator()) {
					// These entries are plain Zone objects, never Enrichment, so a hit on one
					// always opens the article activity.
					zones = clickingZones;
				} else {
					spreadActivity.userClickedOnPage();
					return clicked;
				}
			}

			clicked = handleZoneClick(x, y, bitmapPageNumber, context, catalogID, zoneHandler, zones);

			// A tap that misses every indicator is still passed on as a plain page tap.
			if (spreadAllHitzoneAreOnlyClickableWithHitzoneIndicator && !clicked) {
				spreadActivity.userClickedOnPage();
			}
		}

		return clicked;
	}

	/**
	 * Zones are tested in list order and the first one containing the point wins; the break makes
	 * sure only one activity is started per tap.
	 */
	private boolean handleZoneClick(float x, float y, int bitmapPageNumber, Context context, CatalogID catalogID,
			ZoneHandler zoneHandler, List<Zone> zones) {
		boolean clicked = false;
		boolean foundAnyArticleZones = false;

		for (Zone zone : zones) {
			if (zone instanceof Article) {
				foundAnyArticleZones = true;
			}
			if (zone.isInside(x, y)) {
				clicked = true;

				// Optional visual feedback: the tapped zone, plus its article when it is a
				// HitZone, is highlighted before navigating.
				boolean showHitZoneClick = context.getResources().getBoolean(R.bool.show_hit_zone_click);

				if (showHitZoneClick) {
					List<Zone> clickedZones = new ArrayList<Zone>();
					clickedZones.add(zone);
					if (zone instanceof HitZone) {
						Article article = zoneHandler.getArticleZone((HitZone) zone);
						if (article != null) {
							clickedZones.add(article);
						}
					}
					drawHitZones(clickedZones);
				}

				// Enrichments open their URL in a web page and are tracked as a click; any other
				// zone opens the article view.
				if (zone instanceof Enrichment) {
					Enrichment enrichment = (Enrichment) zone;

					String url = enrichment.getUrl();
					trackEnrichment(catalogID, AnalyticsTracker.Action.Click, url);
					WebPageActivity.startWebPageActivity(spreadActivity, url);

				} else {

					Log.d(TAG, context.getString(R.string.log_debug_article_found, zone));
					spreadActivity.startArticleActivity(zone);
				}
				break;
			}
		}
		// When hit zones are not all clickable, a tap that misses every zone on a page that has
		// article zones opens the article list for that page at index 0 and counts as consumed.
		if (!context.getResources().getBoolean(R.bool.spread_all_hitzone_are_clickable)) {
			if (!clicked && foundAnyArticleZones) {
				Log.d(TAG, context.getString(R.string.log_debug_no_articles_found));
				ArticlesActivity.startArticlesActivity(spreadActivity, catalogID, bitmapPageNumber, 0);
				clicked = true;
			}
		}
		return clicked;
	}

	/**
	 * Resetting both flags makes the next draw start a fresh zone load.
	 */
	public void cleanup() {
		zones = null;
		readyToShowHitzones = false;
		hasStartedHitZonesThread = false;
		clearDrawable();
		setImageBitmap(null);
		clearAnimation();
		setAnimation(null);
	}

	/**
	 * Cancels the thumbnail task; reInitialize starts a new one, so call them as a pair.
	 */
	public void stop() {
		stopTask(loadPageThumbnailTask);
		loadPageThumbnailTask = null;
	}

	public void reInitialize() {
		// A new task is created every time, because an AsyncTask instance can be executed only
		// once.
		loadPageThumbnailTask = new LoadPageThumbnailTask(spreadActivity);
		Compatibility.get().startTask(loadPageThumbnailTask, (Void) null);
	}

	public int getNumberOfPages() {
		return spreadLoader.getNumberOfPagesToShow();
	}

	public float getOffsetX() {
		return offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	/**
	 * Plain animations post the update straight away, while an AnimationSet posts it with a 1 ms
	 * delay; doingAnimation is cleared only when the view has a handler.
	 */
	@Override
	protected final void postWork(final Animation animation, final boolean end, final Matrix animationMatrix,
			final boolean matrixBefore) {
		Runnable updatePageView = new UpdatePageView(this, end, animationMatrix, matrixBefore);
		Handler handler = getHandler();
		if (handler != null) {
			if (!(animation instanceof AnimationSet)) {
				handler.post(updatePageView);
			} else {
				handler.postDelayed(updatePageView, 1);
			}
			doingAnimation = false;
		}
	}

	@Override
	public void setTransformationMatrix(final Matrix imageMatrix) {

		// While the finger is down, the view draws from a cached hardware layer and just swaps the
		// matrix; when the finger lifts, the view is repositioned instead.
		if (fingerUp) {
			repositionView();
		} else {
			setLayerType(View.LAYER_TYPE_HARDWARE);
			useCached = true;
			updateView(imageMatrix);
			invalidateView();
		}
	}

	/**
	 * If the receiver holds saved matrix values, scale and offsets are restored from it and its
	 * values reset, so they are applied once; otherwise calculateBitmapMatrix gets null values.
	 */
	public void setPageThumbnail(Bitmap bitmap, BitmapFactory.Options bitmapOptions, ScreenReceiver mReceiver) {

		float[] tmpValues = null;
		if (mReceiver != null) {
			if (mReceiver.getImageMatrixValues() != null) {
				bitmapScaleFactor = mReceiver.getBitmapScaleFactor();
				offsetX = mReceiver.getOffsetX();
				offsetY = mReceiver.getOffsetY();
				tmpValues = mReceiver.getImageMatrixValues();
				mReceiver.resetValues();
			}
		}
		calculateBitmapMatrix(bitmapOptions, tmpValues);
		setForceSoftwareAcc(false);
		clearDrawable();
		setImageBitmap(bitmap);
	}

	public void startAnimationAndReposition(Animation animation, Matrix imageMatrix, boolean matrixBefore) {

		setAnimation(animation);
		startAnimation(imageMatrix, true, matrixBefore);
	}

	/**
	 * Cancels with interruption unless the task is null or already cancelled.
	 */
	protected void stopTask(AsyncTask<?, ?, ?> asynctask) {

		if (asynctask != null && !asynctask.isCancelled()) {
			asynctask.cancel(true);
		}
	}

	protected void invalidateView() {

		// Redraw only when no animation is running, or always on low-performance devices
		if (getAnimation() == null || spreadActivity.getPerformance() == SpreadActivity.Performance.LOW_PERFORMANCE) {
			invalidate();
		}
	}

	/**
	 * Until zones are loaded, this frame draws nothing and starts the loader thread; unlike the
	 * indicator variant, no redraw is posted, so overlays show on the next invalidate.
	 */
	protected void drawHitZones(Canvas canvas) {
		if (readyToShowHitzones) {
			for (Zone zone : zones) {
				drawZone(canvas, zone);
			}
		} else {

			if (!hasStartedHitZonesThread) {
				new Thread(new Runnable() {

					public void run() {
						loadHitZones();
					}
				}).start();
			}
		}
	}

	protected void drawHitZoneIndicators(Canvas canvas) {
		if (readyToShowHitzones) {
			// Cleared before redrawing so the clickable rectangles always match the latest layout;
			// zones skipped by drawZoneIndicators leave no entry.
			clickingZones.clear();

			for (Zone zone : zones) {
				drawZoneIndicators(canvas, zone);
			}
		} else {

			if (!hasStartedHitZonesThread) {
				new Thread(new Runnable() {

					public void run() {
						// After loading, a redraw is posted to the UI thread so indicators appear
						// without waiting for another invalidate.
						loadHitZones();
						Handler handler = getHandler();
						if (handler != null) {
							getHandler().post(new Runnable() {

								public void run() {
									invalidate();
								}
							});
						}
					}
				}).start();
			}
		}
	}

	/**
	 * The path is a comma-separated list of x,y pairs in page units, and fewer than two values
	 * draws nothing. Example factor: bitmapWidth 500 with two pages gives 1000; against a loader
	 * width of 800 that is 1.25, while a height of 700 against 600 is about 1.167; the smaller,
	 * 1.167, is used, times the zoom ratio MSCALE_X / bitmapScaleFactor.
	 */
	protected void drawZone(Canvas canvas, Zone zone, int color) {
		String[] coordinates = zone.getPath().split(",");

		if (coordinates.length < 2) {
			return;
		}

		Matrix matrix = getImageMatrix();
		matrix.getValues(matrixValues);

		float bitmapWidth = this.bitmapWidth * spreadLoader.getNumberOfPagesToShow();

		float widthFactor = bitmapWidth / spreadLoader.getWidth();
		float heightFactor = bitmapHeight / spreadLoader.getHeight();

		float factor = Math.min(widthFactor, heightFactor) * (matrixValues[Matrix.MSCALE_X] / bitmapScaleFactor);

		Float offsetX = matrixValues[Matrix.MTRANS_X];
		Float offsetY = matrixValues[Matrix.MTRANS_Y];

		Pair<Float, Float> offset = new Pair<Float, Float>(offsetX, offsetY);

		// A zone on a later page than the current one, which is the right page of a spread, is
		// shifted right by one scaled page width.
		if (zone.getPage() > spreadLoader.getCurrentPageNumber()) {
			float pageWidthOffset = spreadLoader.getWidth() * factor;
			offsetX = offset.first;
			offsetX += pageWidthOffset;

			offset = new Pair<Float, Float>(offsetX, offset.second);
		}

		Path path = new Path();

		Pair<Float, Float> point = calculatePoints(offset, coordinates[0], coordinates[1], factor);

		path.moveTo(point.first, point.second);

		// A trailing unpaired coordinate is ignored.
		for (int i = 2; (i + 1) < coordinates.length; i += 2) {
			point = calculatePoints(offset, coordinates[i], coordinates[i + 1], factor);
			path.lineTo(point.first, point.second);
		}

		Paint p = new Paint();
		p.setColor(color);
		// The alpha from resources replaces whatever alpha the color carried.
		p.setAlpha(getContext().getResources().getInteger(R.integer.alpha_hit_zone_overlay));
		canvas.drawPath(path, p);
	}

	/**
	 * Draws a rounded badge aligned to the zone's bounding box and, in indicator-only mode,
	 * records its enlarged clickable rectangle.
	 */
	protected void drawZoneIndicators(Canvas canvas, Zone zone) {
		String[] coordinates = zone.getPath().split(",");

		if (coordinates.length < 2) {
			return;
		}

		Matrix matrix = getImageMatrix();
		matrix.getValues(matrixValues);

		// Indicators appear only at the base zoom, where the ratio is exactly 1; when zoomed, no
		// badge and no clicking zone is produced.
		if ((matrixValues[Matrix.MSCALE_X] / bitmapScaleFactor) != 1) {
			return;
		}

		String hitzoneIndicatorText = getContext().getResources().getString(R.string.hitzone_indicator_text);

		float bitmapWidth = this.bitmapWidth * spreadLoader.getNumberOfPagesToShow();

		float widthFactor = bitmapWidth / spreadLoader.getWidth();
		float heightFactor = bitmapHeight / spreadLoader.getHeight();

		float factor = Math.min(widthFactor, heightFactor) * (matrixValues[Matrix.MSCALE_X] / bitmapScaleFactor);

		Float offsetX = matrixValues[Matrix.MTRANS_X];
		Float offsetY = matrixValues[Matrix.MTRANS_Y];

		Pair<Float, Float> offset = new Pair<Float, Float>(offsetX, offsetY);

		if (zone.getPage() > spreadLoader.getCurrentPageNumber()) {
			float pageWidthOffset = spreadLoader.getWidth() * factor;
			offsetX = offset.first;
			offsetX += pageWidthOffset;

			offset = new Pair<Float, Float>(offsetX, offset.second);
		}

		Pair<Float, Float> point = calculatePoints(offset, coordinates[0], coordinates[1], factor);

		Pair<Float, Float> minimum = point;
		Pair<Float, Float> maximum = point;

		// Tracks the bounding box of all points, treating x and y separately.
		for (int i = 2; (i + 1) < coordinates.length; i += 2) {
			point = calculatePoints(offset, coordinates[i], coordinates[i + 1], factor);
			if (minimum.first > point.first) {
				minimum = new Pair<Float, Float>(point.first, minimum.second);
			}

			if (minimum.second > point.second) {
				minimum = new Pair<Float, Float>(minimum.first, point.second);
			}

			if (maximum.first < point.first) {
				maximum = new Pair<Float, Float>(point.first, maximum.second);
			}

			if (maximum.second < point.second) {
				maximum = new Pair<Float, Float>(maximum.first, point.second);
			}
		}

		// Badge size and font come from dimension resources in page units and are scaled like the
		// zone itself.
		float width = getContext().getResources().getDimension(R.dimen.hitzone_indicator_width) * factor;
		float height = getContext().getResources().getDimension(R.dimen.hitzone_indicator_height) * factor;
		float textSize = getContext().getResources().getDimension(R.dimen.hitzone_indicator_font) * factor;
		float cornerRadiusFactor = 10 * factor;
		Pair<Float, Float> hitzoneIndicatorOffset = calculateHitZoneOffset(minimum, maximum, width, height);

		float rectLeft = hitzoneIndicatorOffset.first.intValue();
		float rectTop = hitzoneIndicatorOffset.second.intValue();
		float rectRight = hitzoneIndicatorOffset.first.intValue() + width;
		float rectBottom = hitzoneIndicatorOffset.second.intValue() + height;

		RectF softwareAccRect = new RectF(rectLeft, rectTop, rectRight, rectBottom);

		Paint p = new Paint();
		p.setColor(getContext().getResources().getColor(R.color.hitzone_indicator));
		int hitZoneIndicatorAlpha = getContext().getResources().getInteger(R.integer.alpha_hit_zone_indicator);

		p.setAlpha(hitZoneIndicatorAlpha);
		canvas.drawRoundRect(softwareAccRect, cornerRadiusFactor, cornerRadiusFactor, p);

		p.setTextAlign(Paint.Align.LEFT);
		p.setTypeface(Typeface.create("HelveticaNeue", Typeface.BOLD));
		p.setTextSize(textSize * 1.1f);
		Rect textBounds = new Rect();
		p.getTextBounds(hitzoneIndicatorText, 0, hitzoneIndicatorText.length(), textBounds);
		// Centers the text inside the badge using the measured bounds.
		float wOffset = (width - textBounds.width()) / 2;
		float hOffset = (height - textBounds.height()) / 2;

		p.setColor(getContext().getResources().getColor(R.color.hitzone_indicator_font));
		// The cached bitmap keeps its first size, so later badges with another textSize reuse it
		// unchanged.
		if (textImage == null) {
			textImage = createImageFromText(hitzoneIndicatorText, textBounds, textSize);
		}
		canvas.drawBitmap(textImage, hitzoneIndicatorOffset.first + wOffset, hitzoneIndicatorOffset.second + hOffset, p);

		// Uses the page-shifted offset so the stored rectangle stays relative to the zone's own
		// page origin.
		saveClickingHitZone(zone, hitzoneIndicatorOffset, offset, factor, width, height);
	}

	/**
	 * Renders the text into a bitmap exactly the size of its measured bounds, with the baseline at
	 * the bottom edge.
	 */
	private Bitmap createImageFromText(final String hitzoneIndicatorText, final Rect textBounds, final float textSize) {
		Paint textPaint = new Paint() {
			{
				setColor(getContext().getResources().getColor(R.color.hitzone_indicator_font));
				setTextAlign(Paint.Align.LEFT);
				setTypeface(Typeface.create("HelveticaNeue", Typeface.BOLD));
				setTextSize(textSize);
				setAntiAlias(true);
			}
		};

		Bitmap bmp = Bitmap.createBitmap(textBounds.width(), textBounds.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawText(hitzoneIndicatorText, 0, textBounds.height(), textPaint);
		return bmp;
	}

	/**
	 * Unknown alignment values fall back to left and top. Example: a bounding box from x 100 to
	 * 300 with a badge width of 80 and center alignment gives (100 + 300 - 80) / 2 = 160, so the
	 * badge spans 160 to 240, centered on 200.
	 */
	private Pair<Float, Float> calculateHitZoneOffset(Pair<Float, Float> minimum, Pair<Float, Float> maximum, float width, float height) {
		String spreadHitzoneIndicatorHorizontalAlignment = getContext().getString(R.string.spread_hitzone_indicator_horizontal_alignment);
		String spreadHitzoneIndicatorVerticalAlignment = getContext().getString(R.string.spread_hitzone_indicator_vertical_alignment);

		float newX;
		float newY;

		if (LEFT.equals(spreadHitzoneIndicatorHorizontalAlignment)) {
			newX = minimum.first;

		} else if (CENTER.equals(spreadHitzoneIndicatorHorizontalAlignment)) {
			newX = (minimum.first + maximum.first - width) / 2;

		} else if (RIGHT.equals(spreadHitzoneIndicatorHorizontalAlignment)) {
			newX = maximum.first - width;

		} else {
			newX = minimum.first;
		}

		if (TOP.equals(spreadHitzoneIndicatorVerticalAlignment)) {
			newY = minimum.second;

		} else if (CENTER.equals(spreadHitzoneIndicatorVerticalAlignment)) {
			newY = (minimum.second + maximum.second - height) / 2;

		} else if (BOTTOM.equals(spreadHitzoneIndicatorVerticalAlignment)) {
			newY = maximum.second - height;

		} else {
			newY = minimum.second;
		}

		return new Pair<Float, Float>(newX, newY);

	}

	private void saveClickingHitZone(Zone zone, Pair<Float, Float> offset, Pair<Float, Float> imageoffset, float scaleFactor, float hitZoneWidth,
			float hitZoneHeight) {

		boolean onlyHitzoneIndicatorIsClickable = getContext().getResources().getBoolean(
		        R.bool.spread_all_hitzone_are_only_clickable_with_hitzone_indicator);

		// Clicking zones are needed only when just the indicators are clickable.
		if (!onlyHitzoneIndicatorIsClickable) {
			return; // Clicking zones are only needed when just the indicators are clickable
		}

		// Converts the badge back to page units by removing the image offset and dividing by the
		// scale. Example: factor 2, badge at screen x 300 with image offset 100 gives x 100, width
		// 80 gives 40, and the 50 px margin gives 25, so the rectangle spans x 75 to 165.
		int x = (int) ((offset.first - imageoffset.first) / scaleFactor);
		int y = (int) ((offset.second - imageoffset.second) / scaleFactor);
		int width = (int) (hitZoneWidth / scaleFactor);
		int height = (int) (hitZoneHeight / scaleFactor);

		int enlarge = (int) (50 / scaleFactor);

		// A closed rectangle of five points, its first corner repeated, in the same comma format
		// as zone paths.
		String path = (x - enlarge) + "," + (y - enlarge) + "," + (x + width + enlarge) + "," + (y - enlarge) + "," + (x + width + enlarge) + ","
		        + (y + height + enlarge) + "," + (x - enlarge) + "," + (y + height + enlarge) + "," + (x - enlarge) + "," + (y - enlarge);

		// Keeps the source zone's reference id, page and z position so a tap resolves to the same
		// content.
		clickingZones.add(new Zone(zone.getRefID(), path, zone.getPage(), zone.getZPosition()));
	}

	/**
	 * Walks the shown pages starting at the current one; i is the page's position in the spread
	 * and lets calculateWordBoxRect shift right-page words.
	 */
	protected void drawSearchHighlight(Canvas canvas) {
		Path path = new Path();
		int i;
		int currentPageNumberToShow;
		List<Word> wordBoxesForPage;
		Word word;
		List<WordBox> wordbBoxes;
		WordBox wordBox;
		int numberOfPages = spreadLoader.getNumberOfPagesToShow();
		SpreadModel spreadModel = spreadActivity.getSpreadModel();
		SearchHandler searchHandler = spreadModel.getSearchHandler();
		SparseArray<List<Word>> searchResults = searchHandler.getWordBoxes();
		boolean hasSearchResults = searchHandler.hasSearchResults();

		for (i = 0, currentPageNumberToShow = spreadLoader.getCurrentPageNumber(); i < numberOfPages; i++, currentPageNumberToShow++) {
			wordBoxesForPage = searchResults.get(currentPageNumberToShow);
			for (int j = 0; wordBoxesForPage != null && j < wordBoxesForPage.size(); j++) {
				word = wordBoxesForPage.get(j);
				wordbBoxes = word.getBoxes();
				for (int k = 0; k < wordbBoxes.size(); k++) {
					wordBox = wordbBoxes.get(k);
					RectF rectF = calculateWordBoxRect(word, wordBox, i);
					Matrix matrix = getImageMatrix();
					matrix.getValues(matrixValues);
					// The corner radius grows with vertical zoom so the rounding looks constant on
					// screen.
					float maxRadius = 5 * matrixValues[Matrix.MSCALE_Y];
					path.addRoundRect(rectF, maxRadius, maxRadius, Path.Direction.CW);
				}
			}
		}

		// With results, software drawing is forced; on a hardware canvas words get a translucent
		// fill, otherwise everything outside them is darkened through a DIFFERENCE clip, then the
		// full clip is restored with REPLACE.
		if (hasSearchResults) {

			setForceSoftwareAcc(true);
			if (Compatibility.get().isHardwareAccelerated(canvas)) {

				Paint paint = new Paint();
				paint.setColor(getContext().getResources().getColor(R.color.hitzone_indicator));
				paint.setAlpha(getContext().getResources().getInteger(R.integer.alpha_hit_zone_indicator));
				canvas.drawPath(path, paint);
			} else {
				canvas.clipPath(path, Region.Op.DIFFERENCE);
				canvas.drawARGB(150, 9, 0, 0);
				canvas.clipRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), Region.Op.REPLACE);
			}
		} else if (this instanceof ArchivePageView) {
			setForceSoftwareAcc(true);
		}

	}

	/**
	 * Word boxes are in the word's own page units; wordFactor converts them to loader units and
	 * padding is added before scaling, so it grows with zoom. Example: word page width 1000,
	 * loader width 800, x1 500 gives 400, minus 20 is 380; with factor 1.5 that is 570 plus the x
	 * offset.
	 */
	protected RectF calculateWordBoxRect(Word word, WordBox wordBox, int i) {
		float px = 20;
		float py = 10;

		RectF rectF = null;
		Matrix matrix = getImageMatrix();
		matrix.getValues(matrixValues);

		float wordFactorX = (float) spreadLoader.getWidth() / word.getPageWidth();
		float wordFactorY = (float) spreadLoader.getHeight() / word.getPageHeight();

		float bitmapWidth = this.bitmapWidth * spreadLoader.getNumberOfPagesToShow();

		float widthFactor = bitmapWidth / spreadLoader.getWidth();
		float heightFactor = bitmapHeight / spreadLoader.getHeight();

		float factor = Math.min(widthFactor, heightFactor) * (matrixValues[Matrix.MSCALE_X] / bitmapScaleFactor);

		Pair<Float, Float> offset = new Pair<Float, Float>(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);

		// Any page after the first in the spread is shifted by one scaled page width.
		if (i > 0) {
			offset = new Pair<Float, Float>(offset.first + (spreadLoader.getWidth() * factor), offset.second);
		}

		Pair<Float, Float> p1 = calculatePoints(offset, (wordBox.getX1() * wordFactorX) - px, (wordBox.getY1() * wordFactorY) - py, factor);
		Pair<Float, Float> p2 = calculatePoints(offset, (wordBox.getX2() * wordFactorX) + px, (wordBox.getY2() * wordFactorY) + py, factor);

		Float left = p1.first;
		Float top = p1.second;
		Float right = p2.first;
		Float bottom = p2.second;

		rectF = new RectF(left, top, right, bottom);

		return rectF;
	}

	protected void trackEnrichment(CatalogID catalogID, AnalyticsTracker.Action action, String url) {
		// Enrichment events are reported as external hotspot ads.
		AnalyticsUtilities.getTracker().trackAd(catalogID, url, AnalyticsTracker.Type.HotspotExternal, action);
	}

	private void drawZone(Canvas canvas, Zone zone) {
		// Articles and hit zones get different overlay colors; any other zone type uses the
		// article color.
		int color = getContext().getResources().getColor(R.color.article_overlay);

		if (zone instanceof HitZone) {
			color = getContext().getResources().getColor(R.color.hitzone_overlay);
		}
		drawZone(canvas, zone, color);
	}

	private void updateView(Matrix imageMatrix) {

		setImageMatrix(imageMatrix);
	}

	private void track() {

		// The left page is checked every time; the right page is checked only in two-page mode.
		// The loader decides whether a page still needs reporting, and both reports use the left
		// page's section.
		int currentPageLeft = spreadLoader.getCurrentPageNumber();
		CatalogID catalogID = spreadActivity.getCatalogID();
		Navigation navigationType = spreadActivity.getSpreadModel().getLastNavigation();
		Section section = spreadLoader.getSection(currentPageLeft);
		if (spreadLoader.shouldUpdateAnalyticsTrackerLeftPage(currentPageLeft)) {
			AnalyticsUtilities.getTracker().trackReading(catalogID, section, currentPageLeft, navigationType, getDisplayMetrics());
		}

		if (spreadLoader.getNumberOfPagesToShow() != 1) {
			if (spreadLoader.shouldUpdateAnalyticsTrackerRightPage(currentPageLeft + 1)) {
				AnalyticsUtilities.getTracker().trackReading(catalogID, section, currentPageLeft + 1, navigationType, getDisplayMetrics());
			}
		}
	}

	/**
	 * Posts to the UI thread so clickedZones changes and the redraw happen there; when the view
	 * has no handler, the highlight is dropped.
	 */
	protected void drawHitZones(List<Zone> zones) {
		Handler handler = getHandler();
		if (handler != null) {

			final List<Zone> finalZones = zones;
			handler.post(new Runnable() {

				public void run() {
					clickedZones = finalZones;
					invalidate();
				}
			});
		}
	}

	/**
	 * Runs on a worker thread; zones is assigned before the ready flag is raised, because the draw
	 * methods iterate zones as soon as that flag is true.
	 */
	private void loadHitZones() {

		if (!readyToShowHitzones) {
			hasStartedHitZonesThread = true;
			SpreadModel spreadModel = spreadActivity.getSpreadModel();
			ZoneHandler zoneHandler = spreadModel.getZoneHandler();
			zones = zoneHandler.getHitZones();
			readyToShowHitzones = true;
		}
	}

	/**
	 * Float.valueOf throws NumberFormatException for a coordinate that is not a number.
	 */
	private Pair<Float, Float> calculatePoints(Pair<Float, Float> offset, String x, String y, float factor) {
		return calculatePoints(offset, Float.valueOf(x), Float.valueOf(y), factor);
	}

	/**
	 * Scales the page point and then adds the screen offset.
	 */
	private Pair<Float, Float> calculatePoints(Pair<Float, Float> offset, float x, float y, float factor) {

		return new Pair<Float, Float>(offset.first + (x * factor), offset.second + (y * factor));
	}

	/**
	 * Held by a soft reference so a pending post does not keep a discarded page view alive. It
	 * returns to a software layer, drops the cache when the animation has not ended, applies the
	 * animation matrix only if it was not applied before, and repositions the view at the end.
	 */
	private static class UpdatePageView implements Runnable {

		private final SoftReference<AbstractPageView> pageViewSoftReference;
		private final boolean end;
		private final Matrix animationMatrix;
		private final boolean matrixBefore;

		public UpdatePageView(AbstractPageView pageView, boolean end, Matrix animationMatrix, boolean matrixBefore) {

			pageViewSoftReference = new SoftReference<AbstractPageView>(pageView);
			this.end = end;
			this.animationMatrix = animationMatrix;
			this.matrixBefore = matrixBefore;
		}

		public void run() {

			AbstractPageView pageView = pageViewSoftReference.get();
			if (pageView != null) {
				if (pageView.spreadActivity != null) {
					pageView.setLayerType(View.LAYER_TYPE_SOFTWARE);
					if (!end) {
						pageView.useCached = false;
					}
					if (animationMatrix != null && !matrixBefore) {

						pageView.setImageMatrix(animationMatrix);
					}
					if (end) {

						pageView.repositionView();
					}
				}
			}
		}
	}

}
