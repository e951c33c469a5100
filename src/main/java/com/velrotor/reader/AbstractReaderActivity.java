package com.velrotor.reader;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SearchView;

import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.providers.ArticleHistorySuggestionsProvider;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.ReaderExceptionHandler;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends the Activity with more menu functionality. Basic
 * functionality for all the sub view Activities. (Spread, pages, articles,
 * search and section).
 */
public abstract class AbstractReaderActivity extends AbstractServerActivity {

    private static final String TAG = AbstractReaderActivity.class.toString();

    protected ActivityUtility.ActivityAction closeState = ActivityUtility.ActivityAction.FINISH;

    protected boolean inLandscape = false;

    protected boolean hasArticles = false;

    protected boolean hasSections = false;

    protected List<Section> sections;

    /**
     * A volatile boolean that can be used by background threads to determine if
     * the Activity is running or not. It is set to true in onCreate.
     */
    private volatile boolean running = true;

    /**
     * We keep a list of the Fragments associated with this Activity.
     */
    private final List<WeakReference<Fragment>> fragmentList = new ArrayList<>();

    /**
     * @return a list of all the Fragments associated with this Activity.
     */
    @Override
    protected List<Fragment> getFragments() {
        // Builds a new list on each call, skipping fragments that have already been collected.
        List<Fragment> returnList = new ArrayList<>();
        for (WeakReference<Fragment> weakFragment : fragmentList) {
            Fragment fragment = weakFragment.get();
            if (fragment != null) {
                returnList.add(fragment);
            }
        }
        return returnList;
    }

    /**
     * Used when the dummy menu item for thumbs has been clicked.
     * 
     * @param item
     *            a MenuItem
     */
    public final void startSpreadActivity(MenuItem item) {
        SpreadActivity.startSpreadViewActivity(this, getCatalogID(), getCurrentPageNumber(), closeState, 0);

    }

    /**
     * Used when the dummy menu item for pages has been clicked.
     * 
     * @param item
     *            a MenuItem
     */
    public final void startPagesActivity(MenuItem item) {
        PagesActivity.startPagesActivity(this, getCatalogID(), getCurrentPageNumber(), 0, closeState);
    }

    /**
     * Used when the dummy menu item for section has been clicked.
     * 
     * @param item
     *            a MenuItem
     */
    public final void startSectionActivity(MenuItem item) {
        SectionActivity.startSectionActivity(this, getCatalogID(), getCurrentPageNumber(), 0, closeState);
    }

    /**
     * Used when the dummy menu item for articles has been clicked.
     * 
     * @param item
     *            a MenuItem
     */
    public final void startArticlesActivity(MenuItem item) {
        // Unlike the other start methods, this one passes no closeState.
        ArticlesActivity.startArticlesActivity(this, getCatalogID(), getCurrentPageNumber(), 0);
    }

    /**
     * Used when the dummy menu item for search has been clicked.
     * 
     * @param item
     *            a MenuItem
     */
    @Override
    public void startSearch(MenuItem item) {
        onSearchRequested();
    }

    /**
     * Used when the dummy menu item for archive search has been clicked.
     * 
     * @param item
     *            a MenuItem
     */
    public final void startArchiveSearchActivity(MenuItem item) {
        SearchActivity.startArchiveSearchActivity(this, getResultSet(), getCatalogID(), hasArticles);
    }

    /**
     * Handle menu items that are not dummy event.
     * 
     * @param item
     *            a MenuItem
     */
    public void onMenuItemClick(MenuItem item) {
        Log.w(TAG, "Menu item selected without proper action");
    }

    /**
     * Implemented by the different super sub activity types. Used to show and
     * hide the indeterminate progress bar.
     * 
     * @param on
     *            a boolean
     */
    @Override
    public void setSpinnerState(boolean on) {
    }

    /**
     * Called when the activity is starting. This is where most initialization
     * should go: calling setContentView(int) to inflate the activity's UI, and
     * using findViewById(int) to programmatically interact with widgets in the
     * UI.
     * 
     * @param savedInstanceState
     *            a Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the volatile variable to show the Activity is running
        running = true;
        // Installs the exception handler only if it is not already the default, so creating later
        // activities does not replace it. The application context keeps the handler from holding
        // this activity.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ReaderExceptionHandler)) {
            ReaderExceptionHandler.setExceptionHandler(getApplicationContext());
        }
    }

    /**
     * Called when a fragment is attached to this activity.
     * 
     * @param fragment
     *            a Fragment
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        fragmentList.add(new WeakReference<>(fragment));
    }

    /**
     * Marks the Activity as no longer running.
     */
    @Override
    public void onPause() {
        super.onPause();
        running = false;
    }

    /**
     * @return true
     */
    @Override
    protected boolean isPageVisit() {
        return true;
    }

    /**
     * Initialize the contents of the Activity's standard options menu. You
     * should place your menu items in to menu.
     * 
     * @param menu
     *            a Menu
     * @return a boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // hasSections is usually still false here because it is loaded in the background after the
        // window is attached. onPrepareOptionsMenu and the later menu invalidation correct the
        // visibility.
        inflater.inflate(R.menu.reader_activities_menu, menu);
        // Hide section menu if section is not available.
        MenuItem item = menu.findItem(R.id.menu_sections);
        if (item != null && !hasSections) {
            setMenuItemsVisibility(item, false);
        }

        // Setup search in the menu
        MenuItem searchItem = menu.findItem(R.id.menu_search_articles);

        // Without a usable SearchView, the search item falls back to onSearchRequested through
        // onMenuItemSelected.
        if (canSetupSearchManager(searchItem)) {
            setupSearchView(searchItem);
        }

        return true;
    }

    /**
     * Prepare the Screen's standard options menu to be displayed. This is
     * called right before the menu is shown, every time it is shown.
     * 
     * @param menu
     *            a Menu
     * @return a boolean
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem articles = menu.findItem(R.id.menu_articles);
        MenuItem sections = menu.findItem(R.id.menu_sections);
        MenuItem searchArticles = menu.findItem(R.id.menu_search_articles);
        MenuItem archiveSearchArticles = menu.findItem(R.id.menu_archive_search);

        // Use local search or Archive search
        boolean isSearchEnabled = false;
        if (this.getResources().getBoolean(R.bool.archive_search_enabled) || this.getResources().getBoolean(R.bool.extended_search_enabled)) {
            isSearchEnabled = true;
        }

        // Hide/Show menus
        setMenuItemsVisibility(articles, hasArticles);
        setMenuItemsVisibility(sections, hasSections);

        // Local article search wins when the catalog has articles. Otherwise archive search is
        // shown only if its menu item exists and either search flag is set; if not, both search
        // items are hidden.
        if (hasArticles) {
            setMenuItemsVisibility(searchArticles, true);
            setMenuItemsVisibility(archiveSearchArticles, false);
        } else {
            if (archiveSearchArticles != null && isSearchEnabled) {
                setMenuItemsVisibility(searchArticles, false);
                setMenuItemsVisibility(archiveSearchArticles, true);
            } else {
                setMenuItemsVisibility(searchArticles, false);
                setMenuItemsVisibility(archiveSearchArticles, false);
            }
        }

        return true;
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * 
     * @param featureID
     *            a int
     * @param item
     *            a MenuItem
     * @return a boolean
     */
    @Override
    public boolean onMenuItemSelected(int featureID, MenuItem item) {
        boolean menuKnown = true;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_articles) {
            startArticlesActivity(item);
        } else if (itemId == R.id.menu_pages) {
            startPagesActivity(item);
        } else if (itemId == R.id.menu_search_articles) {
            startSearch(item);
        } else if (itemId == R.id.menu_sections) {
            startSectionActivity(item);
        } else if (itemId == R.id.menu_archive_search) {
            startArchiveSearchActivity(item);
        } else if (itemId == R.id.menu_spread) {
            startSpreadActivity(item);
        } else {
            // Unknown item IDs are passed to the superclass, and its result is returned.
            menuKnown = super.onMenuItemSelected(featureID, item);
        }
        return menuKnown;
    }

    /**
     * Set up search in the action bar.
     * 
     * @return a boolean
     */
    @Override
    public boolean onSearchRequested() {
        Bundle bundle = new Bundle();

        // These keys match the intent extras set in startSearch(String), so both ways of starting
        // a search pass the same data.
        bundle.putSerializable("com.velrotor.reader.catalog", getCatalogID());
        bundle.putSerializable("com.velrotor.reader.has_article", hasArticles);
        startSearch(null, false, bundle, false);
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);

        // Check if the catalog has articles and sections. This will potentially
        // show them
        // in the menu
        new Thread(new Runnable() {
            public void run() {
                DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
                hasArticles = dbHelper.hasArticles(getCatalogID(), null);
                hasSections = dbHelper.hasSections(getCatalogID());
                // getSections must not return null, because its size is read on the next line.
                sections = dbHelper.getSections(getCatalogID());
                // If we have less than 2 sections we don't want to see then menu item
                if (sections.size() < 2) {
                    hasSections = false;
                }
                // If the catalog has neither articles nor sections, the menu is not refreshed and
                // dataLoaded is never called.
                if (hasArticles || hasSections) {
                    getHandler().post(new Runnable() {
                        public void run() {
                            // The menu is invalidated only while the activity is running and on
                            // Honeycomb or later. dataLoaded runs even after a pause.
                            if (running && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                Compatibility.get().invalidateOptionsMenu(AbstractReaderActivity.this);
                            }
                            dataLoaded();

                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Possibility for super classes to do something when the section and
     * article data is loaded.
     */
    protected void dataLoaded() {
    }

    /**
     * Sets the visibility of a MenuItem.
     * 
     * @param menuItem
     *            a MenuItem
     * @param visible
     *            a boolean
     */
    private void setMenuItemsVisibility(MenuItem menuItem, boolean visible) {
        if (menuItem != null) {
            // Disabling the item as well as hiding it keeps a hidden item from being triggered.
            menuItem.setEnabled(visible);
            menuItem.setVisible(visible);
        }
    }

    private void setupSearchView(MenuItem searchItem) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true tells the SearchView the query was handled, so it does not fire
                // its own default search.
                AbstractReaderActivity.this.startSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves suggestion handling to the SearchView.
                return false;
            }

        });
    }

    private void startSearch(String query) {

        Intent intent = new Intent(AbstractReaderActivity.this, SearchActivity.class);

        intent.putExtra("com.velrotor.reader.catalog", getCatalogID());
        intent.putExtra("com.velrotor.reader.has_article", hasArticles);
        intent.putExtra("com.velrotor.reader.query", query);

        startActivity(intent);
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                ArticleHistorySuggestionsProvider.AUTHORITY, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        // The null second line fits DATABASE_MODE_QUERIES, which stores only the query text.
        suggestions.saveRecentQuery(query, null);
    }

    /**
     * Checks whether the search item can be backed by a SearchView.
     *
     * @param searchItem
     *            a MenuItem
     * @return true if the search view can be set up
     */
    private boolean canSetupSearchManager(MenuItem searchItem) {
        boolean isHoneycombOrHigher = Compatibility.get().supportSearchManager();
        // All three checks are needed before setupSearchView casts the action view to SearchView.
        return isHoneycombOrHigher && searchItem != null && searchItem.getActionView() instanceof SearchView;
    }

    /**
     * To be implemented by all the extending activities of this activity; used to get the catalog id.
     * 
     * @return the CatalogID of the catalog
     */
    abstract CatalogID getCatalogID();

    /**
     * To be implemented by all the extending activities of this activity; used to get the current page number.
     *
     * @return an int specifying the page number
     */
    abstract int getCurrentPageNumber();

    /**
     * To be implemented by all the extending activities of this activity; used to get the result set.
     *
     * @return a SearchResultSet
     */
    abstract SearchResultSet getResultSet();

    /**
     * Used on views that want to start the PagesActivity.
     */
    protected static class StartOnPagesViewClickListener implements View.OnClickListener {

        private final SoftReference<AbstractReaderActivity> activitySoftReference;

        public StartOnPagesViewClickListener(AbstractReaderActivity activity) {
            activitySoftReference = new SoftReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            AbstractReaderActivity activity = activitySoftReference.get();
            if (activity != null) {
                // Passing null is fine because the start methods never read the MenuItem.
                activity.startPagesActivity(null);
            }
        }
    }

    /**
     * Used on views that want to start the SearchActivity.
     */
    protected static class StartOnSearchViewClickListener implements View.OnClickListener {

        private final SoftReference<AbstractReaderActivity> activitySoftReference;

        public StartOnSearchViewClickListener(AbstractReaderActivity activity) {
            activitySoftReference = new SoftReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            AbstractReaderActivity activity = activitySoftReference.get();
            if (activity != null) {
                activity.onSearchRequested();
            }
        }
    }

    /**
     * Used on views that want to start the ArticlesActivity.
     */
    protected static class StartOnArticlesViewClickListener implements View.OnClickListener {

        private final SoftReference<AbstractReaderActivity> activitySoftReference;

        public StartOnArticlesViewClickListener(AbstractReaderActivity activity) {
            activitySoftReference = new SoftReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            AbstractReaderActivity activity = activitySoftReference.get();
            if (activity != null) {
                activity.startArticlesActivity(null);
            }
        }
    }

    /**
     * Used on views that want to start the SectionActivity.
     */
    protected static class StartOnSectionsViewClickListener implements View.OnClickListener {

        private final SoftReference<AbstractReaderActivity> activitySoftReference;

        public StartOnSectionsViewClickListener(AbstractReaderActivity activity) {
            activitySoftReference = new SoftReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            AbstractReaderActivity activity = activitySoftReference.get();
            if (activity != null) {
                activity.startSectionActivity(null);
            }
        }
    }
}
