/*
 * Tracks which catalog page or two-page spread the reader shows, and keeps the search, zone and ad
 * handlers in step with page changes. onIntent reads the catalog and start page from the intent or
 * saved state, then loads the sections on a worker thread. The result is posted back to the main
 * looper, and the start page is applied again because section bounds change how pages pair into
 * spreads. onPageFlip first lets the ad handler take the flip; otherwise it moves to the next or
 * previous page. pageFlip then tells the search and zone handlers and finally the activity.
 */
package com.velrotor.reader.model.spread;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.listener.helpers.Geometry;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.view.AbstractSpreadView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SpreadModel implements Model {

	private static final String TAG = SpreadModel.class.toString();

	/**
	 * In a two-page spread this holds the left page, which is always even; for example, 5
	 * requested in a spread is stored as 4, showing pages 4 and 5.
	 */
	private int page;

	/**
	 * Filled once on the main thread by GetSectionsFromDatabase and empty until then, so the
	 * section checks in showingOnePage all return false before loading finishes.
	 */
	private final List<Section> sections = new ArrayList<Section>();
	private Context context;
	private CatalogID catalogID;
	private SpreadActivity spreadActivity;

	private SearchHandler searchHandler;

	private AdvertisementHandler adsHandler;

	private ZoneHandler zoneHandler;

	/**
	 * ignorePageChange compares new moves against this while an ad was showing.
	 */
	private Direction lastDirection = Direction.NONE;

	private Navigation lastNavigation = Navigation.None;

	/**
	 * -1 means no page is stored; otherwise it is an odd page seen in one-page view, kept so
	 * restoreLastPageInPortrait can return to it.
	 */
	private int lastPageInPortrait = -1;

	/**
	 * Time in milliseconds of the last notified flip, used by onPageFlip to drop flips that come
	 * too soon.
	 */
	private long lastPageFlip = 0;

	public SpreadModel(SpreadActivity context) {
		spreadActivity = context;
		// The handlers other than search get the application context; the search handler gets the
		// activity itself.
		this.context = context.getApplicationContext();
		searchHandler = new SearchHandler(context, this);
		adsHandler = new AdvertisementHandler(this.context, this);
		zoneHandler = new ZoneHandler(this.context, this);
	}

	public int getPage() {
		return page;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// When two pages are shown, odd pages are moved down to the even left page, so an odd
		// single page is remembered here.
		if (showingOnePage() && getCurrentPageNumber() % 2 != 0) {
			lastPageInPortrait = getCurrentPageNumber();
		}
		outState.putInt("com.velrotor.reader.page_watched_in_portrait", lastPageInPortrait);
		outState.putSerializable("com.velrotor.reader.catalog", catalogID);
		// The saved page is worked out from the view's current image matrix rather than taken from
		// the page field.
		saveShownPage(outState);

		searchHandler.onSaveInstanceState(outState);
		zoneHandler.onSaveInstanceState(outState);
		adsHandler.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		context = null;
		spreadActivity = null;
		catalogID = null;
		sections.clear();

		searchHandler.onDestroy();
		searchHandler = null;
		zoneHandler.onDestroy();
		zoneHandler = null;
		adsHandler.onDestroy();
		adsHandler = null;
	}

	@Override
	public void onIntent(Intent intent, Bundle savedInstanceState) {
		lastPageInPortrait = ActivityUtility.get(intent, savedInstanceState, "com.velrotor.reader.page_watched_in_portrait", -1);
		catalogID = getCatalogIDFromIntent(intent, savedInstanceState);
		if (context.getResources().getBoolean(R.bool.debug)) {
			Log.d(TAG, context.getString(R.string.log_debug_catalog_loaded, catalogID));
		}
		// The page is chosen before sections exist; the loader thread calls setCurrentPageNumber
		// with it again once they arrive.
		page = getPageToOpen(intent, savedInstanceState);
		// The loader holds the model only through a soft reference and checks the model's fields
		// before it uses them.
		new Thread(new GetSectionsFromDatabase(this, page)).start();

		searchHandler.onIntent(intent, savedInstanceState);
		zoneHandler.onIntent(intent, savedInstanceState);
		adsHandler.onIntent(intent, savedInstanceState);
	}

	@Override
	public boolean onPageFlip(Direction direction) {
		int minTimeBetweenPageShift = context.getResources().getInteger(R.integer.minimum_time_between_page_shift);
		// If the resource were 300 and the last flip was at 1000 ms, a call at 1200 ms returns
		// false and nothing changes.
		if (lastPageFlip > System.currentTimeMillis() - minTimeBetweenPageShift) {
			return false;
		}

		boolean flip;
		// Read before adsHandler.onPageFlip, so this is the ad state from before this flip.
		boolean wasShowingAd = adsHandler.isShowingAd();
		// A true result means the ad handler took the flip, and the page number is left unchanged.
		flip = adsHandler.onPageFlip(direction);
		if (!flip) {
			switch (direction) {
			case NEXT:
				flip = setCurrentPageNumber(getNextPageNumber(), wasShowingAd);
				break;
			case PREVIOUS:
				flip = setCurrentPageNumber(getPreviousPageNumber(), wasShowingAd);
				break;
			case NONE:
				// NONE changes no page but still counts as a flip, so the handlers and the
				// activity are notified.
				flip = true;
				break;
			default:
				flip = false;

			}
		}

		if (flip) {
			pageFlip(direction);
		}

		return flip;
	}

	/**
	 * Throws IllegalArgumentException when neither the intent nor the saved state holds a catalog.
	 */
	private CatalogID getCatalogIDFromIntent(Intent intent, Bundle savedInstanceState) {
		CatalogID catalogID = ActivityUtility.get(intent, savedInstanceState, "com.velrotor.reader.catalog");
		if (catalogID == null) {
			throw new IllegalArgumentException("CatalogID is null, this must never happen");
		}
		return catalogID;
	}

	public boolean inFirstPage() {
		return 1 == page;
	}

	public boolean isLastPage() {
		return page == catalogID.getPages();
	}

	public SearchHandler getSearchHandler() {
		return searchHandler;
	}

	public ZoneHandler getZoneHandler() {
		return zoneHandler;
	}

	public AdvertisementHandler getAdsHandler() {
		return adsHandler;
	}

	public CatalogID getCatalogID() {
		return catalogID;
	}

	public Direction getLastDirection() {
		return lastDirection;
	}

	public Navigation getLastNavigation() {
		return lastNavigation;
	}

	public void setLastNavigation(Navigation lastNavigation) {
		this.lastNavigation = lastNavigation;
	}

	public int getWidth() {
		return catalogID.getWidth(context);
	}

	public int getHeight() {
		return catalogID.getHeight(context);
	}

	/**
	 * Linear scan over the loaded sections; always false before they load.
	 */
	public boolean isFirstPageInSection(int page) {
		for (Section section : sections) {
			if (page == section.getFirst()) {
				return true;
			}
		}
		return false;
	}

	public int getNumberOfPagesToShow() {
		return showingOnePage() ? 1 : 2;
	}

	public boolean showingOnePage() {
		return showingOnePage(page);
	}

	public String getPageTitle() {
		// The context is nulled by onDestroy, and an empty title is returned after that.
		if (context == null) {
			return "";
		}

		Resources resources = context.getResources();

		boolean showPageNumbering = resources.getBoolean(R.bool.show_page_numbering_in_spread_view);
		boolean showDateInTitle = resources.getBoolean(R.bool.show_date_in_spread_view);

		String title = "";

		// Checks run in order: ad time blanks the title, then the issue title, then the date
		// variants, then plain numbering; a spread at page 4 of 20 passes 4, 5 and 20.
		if (showPageNumbering) {
			if (adsHandler.isItTimeToShowAd()) {
				title = resources.getString(R.string.empty);
			} else if (context.getResources().getBoolean(R.bool.use_issue_number_in_spreadview)) {
				title = catalogID.getTitle();
			} else if (showDateInTitle) {
				String spreadTitleDateFormat = resources.getString(R.string.spread_title_date_format);
				String date = DateHelper.convertYYYYMMDD2Format(catalogID.getPublished(), spreadTitleDateFormat);
				if (showingOnePage()) {
					title = resources.getString(R.string.spread_title_with_date, date, page, catalogID.getPages());
				} else {
					title = resources.getString(R.string.spread_title_two_pages_with_date, date, page, page + 1,
							catalogID.getPages());
				}
			} else {
				if (showingOnePage()) {
					title = resources.getString(R.string.spread_title, page, catalogID.getPages());
				} else {
					title = resources.getString(R.string.spread_title_two_pages, page, page + 1, catalogID.getPages());
				}
			}
		} else {
			title = resources.getString(R.string.empty);
		}

		return title;
	}

	/**
	 * Sets the current page; in a two-page spread the left page is used.
	 * 
	 * @param page number to change to
	 * @return false if the page is out of range
	 */
	public boolean setCurrentPageNumber(int page) {
		return setCurrentPageNumber(page, false);
	}

	/**
	 * Returns true without changing anything when ignorePageChange rejects the move. If the page
	 * is out of range, the old page is restored and false is returned.
	 */
	public boolean setCurrentPageNumber(int page, boolean wasShowingAd) {
		boolean success = true;
		int oldPage = this.page;

		if (!ignorePageChange(wasShowingAd, page, oldPage)) {

			this.page = page;

			if (!showingOnePage(page) && page % 2 == 1) {
				// Previous page number in spread view
				this.page--;
			}

			// The direction is taken from the requested page, not the adjusted one; null marks a
			// page outside 1 to getPages().
			Direction direction = getDirection(page, oldPage);
			if (direction != null) {
				lastDirection = direction;
			} else {
				this.page = oldPage;
				success = false;
			}
		}

		return success;
	}

	private boolean ignorePageChange(boolean wasShowingAd, int page, int oldPage) {
		// While an ad was showing, only a move in the same direction as the last flip goes
		// through; others are skipped, yet the caller still sees success.
		return wasShowingAd && getDirection(page, oldPage) != lastDirection;
	}

	private Direction getDirection(int page, int oldPage) {
		Direction direction;
		boolean isValidPage = 1 <= page && page <= catalogID.getPages();
		if (isValidPage) {
			if (oldPage > page) {
				direction = Direction.PREVIOUS;
			} else if (oldPage < page) {
				direction = Direction.NEXT;
			} else {
				direction = Direction.NONE;
			}
		} else {
			direction = null;
		}
		return direction;
	}

	/**
	 * The current landed page number
	 * 
	 * @return the current page number
	 */
	public final int getCurrentPageNumber() {
		return page;
	}

	/**
	 * Only restores when a single page is shown; reset clears the stored page even when nothing
	 * was restored.
	 */
	public void restoreLastPageInPortrait(boolean reset) {
		if (lastPageInPortrait != -1 && showingOnePage()) {
			setCurrentPageNumber(lastPageInPortrait);
			lastPageInPortrait = -1;
		}
		if (reset) {
			lastPageInPortrait = -1;
		}
	}

	public boolean goToPage(int page) {
		// No flip is sent when the page is out of range or the direction works out as NONE.
		if (setCurrentPageNumber(page) && lastDirection != Direction.NONE) {
			pageFlip(lastDirection);
			return true;
		}
		return false;
	}

	/**
	 * Redraws the current page in place with direction NONE, which also updates the time the
	 * throttle uses.
	 */
	public boolean goToPage() {
		spreadActivity.flip(Direction.NONE);
		pageFlip(Direction.NONE);
		if (searchHandler != null) {
			searchHandler.onPageFlip(Direction.NONE);
		}

		return true;
	}

	/**
	 * The handlers are told first and the activity last; the timestamp here drives the throttle in
	 * onPageFlip.
	 */
	private void pageFlip(Direction direction) {
		searchHandler.onPageFlip(direction);
		zoneHandler.onPageFlip(direction);
		lastDirection = direction;
		lastPageFlip = System.currentTimeMillis();
		spreadActivity.flip(direction);
	}

	// ***************************************************
	// Private methods
	// ***************************************************

	private int getPageToOpen(Intent intent, Bundle savedInstanceState) {
		int page = ActivityUtility.get(intent, savedInstanceState, "com.velrotor.reader.page", -1);
		// -1, the value putExtra stores for pages below 1, falls back to the catalog bookmark, and
		// anything still below 1 becomes 1.
		if (page == -1) {
			page = catalogID.getBookmark(CatalogID.Bookmark.Page);
		}
		if (page < 1) {
			page = 1;
		}
		return page;
	}

	private void saveShownPage(Bundle outState) {
		AbstractSpreadView view = spreadActivity.getSpreadView();
		Geometry geometry = spreadActivity.getMultiTouchListener();
		// A copy of the view's matrix is passed, so the calculation cannot alter the matrix the
		// view draws with.
		Matrix matrix = new Matrix(view.getImageMatrix());
		int page = GestureHelper.calculateShownPages(view, matrix, this, geometry);
		outState.putInt("com.velrotor.reader.page", page);
	}

	private boolean showingOnePage(int page) {
		// Any one condition forces a single page. For example, in landscape with 20 pages, page 1
		// stands alone, while page 2 pairs with 3 unless a section starts at 2.
		return cannotDetermineNumberOfPages() || !spreadActivity.inLandscape() || isCatalogEnds(page)
				|| isFirstPageInSection(page) || showLastSectionPageAlone(page) || isArchive();
	}

	private boolean cannotDetermineNumberOfPages() {
		return catalogID == null || spreadActivity == null;
	}

	private boolean isCatalogEnds(int page) {
		return page == 1 || page == catalogID.getPages();
	}

	private boolean isArchive() {
		return catalogID.isArchive()
				&& (!Screen.isBigScreen(spreadActivity.getResources()) || !Compatibility.get()
						.supportBitmapRegionDecoder());
	}

	private boolean showLastSectionPageAlone(int page) {
		for (Section section : sections) {
			// An even page that ends a section or the catalog stands alone; because this sits
			// inside the loop, the catalog-end case is only found once sections are loaded.
			if ((section.getLast() == page || catalogID.getPages() == page) && page % 2 == 0) {
				return true;
			}
		}
		return false;
	}

	private int getPreviousPageNumber() {
		// From 6 in a spread, 5 is tried; if 5 would not stand alone, the result is 4.
		int prevPage = getCurrentPageNumber() - 1;
		if (!showingOnePage(prevPage)) {
			prevPage--;
		}
		return prevPage;
	}

	private int getNextPageNumber() {
		int nextPage = getCurrentPageNumber() + 1;
		// The step depends on the current page's mode: from a lone page 1 the next is 2, from the
		// spread at 4 it is 6.
		if (!showingOnePage(page)) {
			nextPage++;
		}
		return nextPage;
	}

	/**
	 * Fills the extras that onIntent reads back; a page below 1 is stored as -1, so the bookmark
	 * is used instead.
	 */
	public static Intent putExtra(Intent intent, CatalogID catalogID, int currentPageToOpen,
			SearchResultSet searchResultSet) {
		intent.putExtra("com.velrotor.reader.catalog", catalogID)
				.putExtra("com.velrotor.reader.page", (currentPageToOpen < 1) ? -1 : currentPageToOpen)
				.putExtra("com.velrotor.reader.search_result_set", searchResultSet);
		return intent;
	}

	/**
	 * Reads the context and catalog on the worker thread, queries sections, then posts the result
	 * to the main looper so sections is only changed there.
	 */
	private static class GetSectionsFromDatabase implements Runnable {

		private final SoftReference<SpreadModel> spreadModelSoftReference;
		private final int pageNumber;

		public GetSectionsFromDatabase(SpreadModel spreadModel, int pageNumber) {
			spreadModelSoftReference = new SoftReference<SpreadModel>(spreadModel);
			this.pageNumber = pageNumber;
		}

		@Override
		public void run() {
			final SpreadModel spreadModel = spreadModelSoftReference.get();
			if (spreadModel != null) {
				Context context = spreadModel.context;
				CatalogID catalogID = spreadModel.catalogID;
				if (context == null || catalogID == null) {
					return;
				}
				DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
				final Collection<? extends Section> result = databaseHelper.getSections(catalogID);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// A null catalog here means onDestroy ran first, so the result is dropped.
						if (spreadModel.catalogID != null) {
							spreadModel.sections.addAll(result);
							// Reapplies the start page now that section bounds can change how it
							// pairs into a spread.
							spreadModel.setCurrentPageNumber(pageNumber);
						}
					}
				});
			}
		}

	}
}
