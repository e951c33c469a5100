package com.velrotor.reader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.activityhelper.SearchShowSnippet;
import com.velrotor.reader.fragments.ArticleDialogFragment;
import com.velrotor.reader.fragments.PageBarFragment;
import com.velrotor.reader.fragments.search.SearchBarFragment;
import com.velrotor.reader.listener.MultiTouchListener;
import com.velrotor.reader.listener.ScreenReceiver;
import com.velrotor.reader.listener.gesture.GestureListener;
import com.velrotor.reader.listener.gesture.HighPerformanceGestureListener;
import com.velrotor.reader.listener.gesture.LowPerformanceGestureListener;
import com.velrotor.reader.listener.helpers.Geometry;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.spread.Direction;
import com.velrotor.reader.model.spread.Navigation;
import com.velrotor.reader.model.spread.SearchHandler;
import com.velrotor.reader.model.spread.SpreadLoader;
import com.velrotor.reader.model.spread.SpreadModel;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.PageParser;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.Triple;
import com.velrotor.reader.utilities.network.DownloadDemoCatalog;
import com.velrotor.reader.view.AbstractSpreadView;
import com.velrotor.reader.view.helpers.SpreadActivityAnimations;
import com.velrotor.reader.view.helpers.SpreadViewFactory;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The page reader. Shows the pages of a catalog one page or one spread at a time, with the vector
 * glyphs drawn over the page backdrop. It wires the spread model, the loader, the touch and gesture
 * listeners and the spread views together; the page bar and the search bar are its fragments.
 */
public class SpreadActivity extends AbstractReaderActivity implements SearchShowSnippet {

    private static final String TAG = SpreadActivity.class.toString();

    /**
     * Tags to find the fragments again after a recreation, so they are not added twice.
     */
    private static final String PAGE_BAR_FRAGMENT = "com.velrotor.reader.page_bar_fragment";
    private static final String SEARCH_BAR_FRAGMENT = "com.velrotor.reader.search_bar_fragment";

    /**
     * How the spread views animate: with hardware layers and page animations, or by setting the
     * matrix directly.
     */
    public enum Performance {
        HIGH_PERFORMANCE,
        LOW_PERFORMANCE
    }

    private SpreadModel spreadModel;
    private SpreadLoader spreadLoader;
    private MultiTouchListener multiTouchListener;
    private GestureListener gestureListener;
    private SpreadViewFactory spreadViewFactory;
    private SpreadActivityAnimations spreadActivityAnimations;
    private ScreenReceiver screenReceiver;
    private Performance performance;

    private ViewGroup pageLayout;
    private View pageLoading;

    /** The view of the current page; read by the loading tasks on their background threads. */
    private volatile AbstractSpreadView spreadView;

    /** The view whose page animation was started last. */
    private AbstractSpreadView shownView;

    /** Views flipped away from, removed once the new view has taken their place. */
    private final List<AbstractSpreadView> oldViews = new ArrayList<AbstractSpreadView>();

    /**
     * Volatile so a flip's start and end are seen from any thread reading isFlipInProcess.
     */
    private volatile boolean flipInProcess = false;

    private boolean showHitzoneIndicator = false;

    /** Glyphs of recently shown pages: (page, offset in the spread, glyphs), most recent first. */
    private final LinkedList<Triple<Integer, Integer, List<Glyph>>> cachedGlyphs = new LinkedList<Triple<Integer, Integer, List<Glyph>>>();

    private final int[] boundingBox = new int[PageParser.SIZE_ARRAY];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_view);
        pageLayout = (ViewGroup) findViewById(R.id.page);
        pageLoading = findViewById(R.id.page_loading);

        if (findViewById(R.id.actionbar_compat) != null) {
            Compatibility.get().setupActionBar(this, getString(R.string.empty));
        } else {
            Compatibility.get().removeActionBar(this);
        }

        inLandscape = Screen.isInLandscape(getDisplayMetrics());
        // Hardware layers and view animations exist from Honeycomb on
        performance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Performance.HIGH_PERFORMANCE
                : Performance.LOW_PERFORMANCE;

        spreadModel = new SpreadModel(this);
        try {
            // Throws when the intent names no catalog. Returning before the receiver is registered
            // is what onDestroy checks for.
            spreadModel.onIntent(getIntent(), savedInstanceState);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, getString(R.string.log_error_catalog_not_found));
            finish();
            return;
        }

        spreadLoader = new SpreadLoader(getApplicationContext(), spreadModel, spreadModel.getCatalogID());
        // The gesture listeners take the touch listener, so it is created first and given the
        // detector afterwards.
        multiTouchListener = new MultiTouchListener(this);
        if (performance == Performance.HIGH_PERFORMANCE) {
            gestureListener = new HighPerformanceGestureListener(getApplicationContext(), spreadModel, multiTouchListener);
        } else {
            gestureListener = new LowPerformanceGestureListener(getApplicationContext(), spreadModel, multiTouchListener);
        }
        multiTouchListener.setGestureDetector(new GestureDetector(getApplicationContext(), gestureListener));
        spreadViewFactory = new SpreadViewFactory(this);
        spreadActivityAnimations = new SpreadActivityAnimations(this);

        // Screen on/off broadcasts are only delivered to receivers registered at run time
        screenReceiver = new ScreenReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(screenReceiver, filter);

        // Both bars read the catalog and the search handler, so they come after the spread model
        // is set up.
        addPageBar();
        addSearchBar();

        // Show the first page once the layout has its size
        pageLayout.post(new Runnable() {
            @Override
            public void run() {
                spreadModel.goToPage();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Opened again from the pages or sections overview
        int page = ActivityUtility.get(intent, null, "com.velrotor.reader.page", -1);
        if (page > 0) {
            spreadModel.setLastNavigation(Navigation.Pages);
            spreadModel.goToPage(page);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Remembers which catalog is being read under "catalog_read_key".
        ReaderPreferenceUtilities.setPreferenceValue(getApplicationContext(), "catalog_read_key", getCatalogID().getPayload());
        // The screen went off while reading: reload the page with the zoom the receiver kept
        if (screenReceiver.getImageMatrixValues() != null) {
            spreadModel.goToPage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keep the reading position
        CatalogID catalogID = getCatalogID();
        // Saved on every pause so the catalog opens at this page next time.
        catalogID.setBookmark(getCurrentPageNumber(), CatalogID.Bookmark.Page);
        DatabaseHelper.getDatabaseHelper(getApplicationContext()).updateCatalogBookmark(catalogID);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        spreadModel.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // The receiver is missing when onCreate finished without a catalog
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            // The field is cleared before the view is torn down: loading tasks then see null, and
            // runnables posted by postDrawTemporaryThumbnail find it stale and return.
            AbstractSpreadView view = spreadView;
            spreadView = null;
            // With no view on screen, removeOldView removes every old view, the one still
            // animating too.
            shownView = null;
            if (view != null) {
                view.stop();
                view.cleanup();
                view.destroy();
            }
            removeOldView();
        }
        // spreadModel is created before the catalog check, so it is set here even when onCreate
        // finished early.
        spreadModel.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Compatibility.get().disableMenuButton(menu.findItem(R.id.menu_spread));
        return true;
    }

    /**
     * Gives the loader the sections found by AbstractReaderActivity.
     */
    @Override
    protected void dataLoaded() {
        spreadLoader.setSections(sections);
    }

    @Override
    public void setSpinnerState(boolean on) {
        pageLoading.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    public CatalogID getCatalogID() {
        return spreadModel.getCatalogID();
    }

    @Override
    public int getCurrentPageNumber() {
        return spreadModel.getCurrentPageNumber();
    }

    @Override
    public SearchResultSet getResultSet() {
        return spreadModel.getSearchHandler().getSearchResults();
    }

    public SpreadModel getSpreadModel() {
        return spreadModel;
    }

    public SpreadLoader getSpreadLoader() {
        return spreadLoader;
    }

    public AbstractSpreadView getSpreadView() {
        return spreadView;
    }

    public MultiTouchListener getMultiTouchListener() {
        return multiTouchListener;
    }

    public ScreenReceiver getScreenReceiver() {
        return screenReceiver;
    }

    public Performance getPerformance() {
        return performance;
    }

    public boolean inLandscape() {
        return inLandscape;
    }

    public boolean isFlipInProcess() {
        return flipInProcess;
    }

    public LinkedList<Triple<Integer, Integer, List<Glyph>>> getCachedGlyphs() {
        return cachedGlyphs;
    }

    /**
     * The array itself is returned, not a copy, so every caller shares it.
     */
    public int[] getBoundingBox() {
        return boundingBox;
    }

    public boolean showHitzoneIndicator() {
        return showHitzoneIndicator;
    }

    /**
     * The user tapped the page outside the clickable hit-zone indicators: shows or hides them.
     */
    public void userClickedOnPage() {
        showHitzoneIndicator = !showHitzoneIndicator;
        if (spreadView != null) {
            spreadView.invalidate();
        }
    }

    /**
     * @return the values of the current view's image matrix, or null without a view
     */
    public float[] getImageMatrix() {
        // One read of the volatile field, so the null check and the use see the same view.
        AbstractSpreadView view = spreadView;
        if (view == null) {
            return null;
        }
        // Matrix.getValues needs at least 9 entries.
        float[] values = new float[Geometry.MATRIX_ARRAY_SIZE];
        view.getImageMatrix().getValues(values);
        return values;
    }

    public float getBitmapScaleFactor() {
        AbstractSpreadView view = spreadView;
        // 0 without a view; the same holds for the offsets below.
        return view != null ? view.getBitmapScaleFactor() : 0f;
    }

    public float getOffsetX() {
        AbstractSpreadView view = spreadView;
        return view != null ? view.getOffsetX() : 0f;
    }

    public float getOffsetY() {
        AbstractSpreadView view = spreadView;
        return view != null ? view.getOffsetY() : 0f;
    }

    /**
     * Replaces the current view with a new one for the page the spread model is on. The new view is
     * shown, with the page animation, when its first image is set (see postDrawTemporaryThumbnail).
     *
     * @param direction the direction of the flip, NONE to show the current page again
     */
    public void flip(Direction direction) {
        // SpreadModel.goToPage() flips twice; a view still on its way already shows the current page
        if (direction == Direction.NONE && spreadView != null && spreadView != shownView) {
            return;
        }
        // Cleared by removeOldView once the old views are gone.
        flipInProcess = true;
        setSpinnerState(true);

        AbstractSpreadView oldView = spreadView;
        if (oldView != null) {
            oldView.stop();
            oldView.setOnTouchListener(null);
            oldViews.add(oldView);
        }

        // The old view stays in the layout, stopped and deaf to touches, until the new view has
        // animated in.
        AbstractSpreadView newView = spreadViewFactory.createView(direction);
        newView.setScaleType(ImageView.ScaleType.MATRIX);
        newView.setOnTouchListener(multiTouchListener);
        // Gestures from now on move the new view.
        gestureListener.setView(newView);
        // Set before reInitialize, since the loading tasks read spreadView to know which view to
        // fill.
        spreadView = newView;
        pageLayout.addView(newView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        newView.reInitialize();
    }

    /**
     * Called by the loading tasks when an image is set on the current view.
     *
     * @param showAnimation true for the first image of a view: make it visible with the page
     *            animations; false to redraw it
     */
    public void postDrawTemporaryThumbnail(final boolean showAnimation) {
        // Taken on the calling thread; the runnable compares it with spreadView on the main
        // thread.
        final AbstractSpreadView view = spreadView;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // A flip or onDestroy since the post has replaced or cleared the view; this image
                // belongs to a view no longer current.
                if (view == null || view != spreadView) {
                    return;
                }
                // Only the first image of a view animates; later calls with true for the same view
                // just redraw.
                if (showAnimation && view != shownView) {
                    // The view on screen until now animates out
                    AbstractSpreadView oldView = shownView;
                    shownView = view;
                    spreadActivityAnimations.createPageAnimations(view, oldView);
                    if (oldView == null) {
                        // Nothing on screen to animate out
                        removeOldView();
                    }
                    pageLayout.invalidate();
                } else {
                    view.invalidate();
                }
            }
        });
    }

    /**
     * Removes the views of the pages flipped away from, once they have animated out. A view still on
     * screen (a flip started before its successor was shown) stays until it animates out.
     */
    public void removeOldView() {
        Iterator<AbstractSpreadView> iterator = oldViews.iterator();
        while (iterator.hasNext()) {
            AbstractSpreadView oldView = iterator.next();
            // The view on screen is kept; a later call removes it once another view has been
            // shown.
            if (oldView != shownView) {
                iterator.remove();
                pageLayout.removeView(oldView);
                oldView.cleanup();
                oldView.destroy();
            }
        }
        // Cleared even when a view on screen had to stay.
        flipInProcess = false;
    }

    /**
     * Opens the article of a clicked zone, as an overlay dialog or in ArticlesActivity.
     *
     * @param zone an Article or a HitZone
     */
    public void startArticleActivity(Zone zone) {
        Article article = null;
        if (zone instanceof Article) {
            article = (Article) zone;
        } else if (zone instanceof HitZone) {
            article = spreadModel.getZoneHandler().getArticleZone((HitZone) zone);
        }

        if (article == null) {
            Log.w(TAG, getString(R.string.log_error_article_not_found, zone));
        } else if (getResources().getBoolean(R.bool.using_overlay_articles)) {
            ArticleDialogFragment.showArticleDialog(this, article);
        } else {
            ArticlesActivity.startArticlesActivity(this, getCatalogID(), article, 0);
        }
    }

    /**
     * Removes the search hits and the search bar.
     */
    public void clearSearchResults() {
        SearchHandler searchHandler = spreadModel.getSearchHandler();
        searchHandler.clearSearchResults();
        searchHandler.setSearchBarFragment(null);
        // The result set is also dropped from the intent, so it is not handed on with it.
        getIntent().removeExtra("com.velrotor.reader.search_result_set");

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SEARCH_BAR_FRAGMENT);
        if (fragment != null) {
            // The commit is carried out later, on the main thread.
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * A result chosen in the archive search result list: a hit in this catalog turns to its page,
     * any other opens the snippet.
     */
    @Override
    public void showSnippet(SearchResultSet resultSet, SearchResult result) {
        setSpinnerState(false);
        CatalogID catalogID = getCatalogID();
        // Same catalog number and same customer: the hit is in this catalog.
        if (result.getCatalog() == catalogID.getCatalog() && catalogID.getCustomer().equals(result.getCustomer())) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.SEARCH_RESULT_FRAGMENT");
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismiss();
            }
            spreadModel.setLastNavigation(Navigation.Pages);
            spreadModel.goToPage(result.getPage());
        } else {
            // For a hit in another catalog, the set and the result must be archive search results,
            // or these casts throw.
            ArchiveSnippetActivity.startArchiveSnippetActivity(this, (ArchiveSearchResultSet) resultSet,
                    (ArchiveSearchResult) result);
        }
    }

    private void addPageBar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A bar restored with the activity is found by its tag and not added again.
        if (getResources().getBoolean(R.bool.use_page_bar) && fragmentManager.findFragmentByTag(PAGE_BAR_FRAGMENT) == null) {
            boolean onBottom = getResources().getBoolean(R.bool.page_bar_bottom);
            int container = onBottom ? R.id.page_bar_bottom : R.id.page_bar_top;
            fragmentManager.beginTransaction()
                    .add(container, PageBarFragment.newInstance(getCatalogID(), onBottom), PAGE_BAR_FRAGMENT).commit();
        }
    }

    private void addSearchBar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        SearchHandler searchHandler = spreadModel.getSearchHandler();
        SearchBarFragment searchBarFragment = (SearchBarFragment) fragmentManager.findFragmentByTag(SEARCH_BAR_FRAGMENT);
        // A new bar is made only when there are hits and none was restored.
        if (searchBarFragment == null && searchHandler.hasSearchResults()) {
            searchBarFragment = SearchBarFragment.newInstance(searchHandler.getSearchResults());
            fragmentManager.beginTransaction().add(R.id.search_bar_layout, searchBarFragment, SEARCH_BAR_FRAGMENT).commit();
        }
        // Set even when null, so the handler drops any bar it held before.
        searchHandler.setSearchBarFragment(searchBarFragment);
    }

    /**
     * Opens the reader.
     *
     * @param activity the starting activity
     * @param catalogID the catalog to read
     * @param page the page to open; below 1 opens the catalog's bookmark
     * @param activityAction what happens to the starting activity
     */
    public static void startSpreadViewActivity(Activity activity, CatalogID catalogID, int page,
            ActivityUtility.ActivityAction activityAction) {
        startSpreadViewActivity(activity, catalogID, page, activityAction, 0, null);
    }

    /**
     * Opens the reader, with flags added to the intent when above 0.
     */
    public static void startSpreadViewActivity(Activity activity, CatalogID catalogID, int page,
            ActivityUtility.ActivityAction activityAction, int intentFlags) {
        startSpreadViewActivity(activity, catalogID, page, activityAction, intentFlags, null);
    }

    /**
     * Opens the reader with search hits to highlight; a non-empty message is shown as a toast.
     */
    public static void startSpreadViewActivity(Activity activity, CatalogID catalogID, int page,
            ActivityUtility.ActivityAction activityAction, String message, SearchResultSet searchResultSet) {
        if (message != null && message.length() > 0) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        startSpreadViewActivity(activity, catalogID, page, activityAction, 0, searchResultSet);
    }

    /**
     * Opens the reader on the downloaded catalog of a provisional.
     */
    public static void startSpreadViewActivity(Activity activity, Provisional provisional, int page,
            ActivityUtility.ActivityAction activityAction) {
        startSpreadViewActivity(activity, getCatalogID(activity, provisional), page, activityAction, 0, null);
    }

    private static void startSpreadViewActivity(Activity activity, CatalogID catalogID, int page,
            ActivityUtility.ActivityAction activityAction, int intentFlags, SearchResultSet searchResultSet) {
        Intent intent = SpreadModel.putExtra(new Intent(activity, SpreadActivity.class), catalogID, page, searchResultSet);
        // 0 adds no flags.
        if (intentFlags > 0) {
            intent.addFlags(intentFlags);
        }
        activity.startActivity(intent);
        // Applied only after the reader has been started.
        ActivityUtility.ActivityAction.fulfill(activity, activityAction);
    }

    private static CatalogID getCatalogID(Context context, Provisional provisional) {
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context.getApplicationContext());
        return databaseHelper.getCatalog(provisional.getCustomer(), provisional.getCatalog());
    }

    /**
     * Downloads the demo catalog and opens it.
     */
    public static void startSpreadActivityWithDemoCatalog(AbstractServerActivity activity) {
        activity.setSpinnerState(true);
        new Thread(new DownloadDemoCatalog(activity)).start();
    }

    /**
     * Downloads the given catalog as a demo and opens it.
     */
    public static void startSpreadActivityWithDemoCatalog(AbstractServerActivity activity, String customer, int catalog) {
        activity.setSpinnerState(true);
        new Thread(new DownloadDemoCatalog(activity, customer, catalog)).start();
    }

    /**
     * The intent for a notification about a catalog: opens it at its bookmark.
     *
     * @param context a Context
     * @param catalogID the catalog
     * @param newTask true when started from outside an activity (a service)
     * @return a PendingIntent, one per catalog
     */
    public static PendingIntent createPendingIntent(Context context, CatalogID catalogID, boolean newTask) {
        // Page -1 opens the catalog at its bookmark.
        Intent intent = SpreadModel.putExtra(new Intent(context, SpreadActivity.class), catalogID, -1, null);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The database id as request code gives each catalog its own PendingIntent;
        // FLAG_UPDATE_CURRENT puts the newest extras into an existing one.
        return PendingIntent.getActivity(context, (int) catalogID.getDatabaseID(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the reader on a provisional once its first page is there. Posted to the handler of the
     * starting activity.
     */
    public static class StartSpreadActivity implements Runnable {

        /**
         * A soft reference, so a waiting runnable does not keep the activity alive; once it is
         * collected, run does nothing.
         */
        private final SoftReference<AbstractServerActivity> activitySoftReference;
        private final Provisional provisional;
        private final String message;
        private final int page;
        private final ArchiveSearchResultSet archiveSearchResultSet;

        public StartSpreadActivity(AbstractServerActivity activity, Provisional provisional, String message, int page) {
            this(activity, provisional, message, page, null);
        }

        public StartSpreadActivity(AbstractServerActivity activity, Provisional provisional, String message, int page,
                ArchiveSearchResultSet archiveSearchResultSet) {
            this.activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
            this.provisional = provisional;
            this.message = message;
            this.page = page;
            this.archiveSearchResultSet = archiveSearchResultSet;
        }

        @Override
        public void run() {
            final AbstractServerActivity activity = activitySoftReference.get();
            if (activity != null) {
                Log.i(TAG, activity.getString(R.string.log_info_showing_spread));
                startSpreadViewActivity(activity, getCatalogID(activity, provisional), page,
                        ActivityUtility.ActivityAction.KEEP_RUNNING, message, archiveSearchResultSet);
                activity.setSpinnerState(false);
            }
        }
    }
}
