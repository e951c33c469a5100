/*
 * Shows archive search snippets and opens the catalog behind a chosen snippet. On first creation a
 * background CheckBillingSupported task is started with this activity as its callback, and
 * setBillingSupported and setSpinnerState serve as those callback methods; after re-creation the
 * billing flag is read from the saved state instead. openCatalogWithSearchResults narrows the
 * result set to the clicked item's catalog and customer. It then either opens the spread view
 * directly, when the intent already names a catalog, or starts a background StartDownloadCatalog
 * task. Once that download has begun, the next spinner change closes an ArchiveSnippetActivity.
 */
package com.velrotor.reader;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.widget.Toast;

import com.velrotor.reader.billing.utilities.BillingSupportedCallback;
import com.velrotor.reader.billing.utilities.CheckBillingSupported;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Contains the BillingSupportedCallback and the static StartDownloadCatalog
 * for the archive snippet activities.
 */
public abstract class AbstractArchiveSnippetActivity extends AbstractServerActivity implements BillingSupportedCallback {

    private static final String TAG = AbstractArchiveSnippetActivity.class.toString();

    /**
     * Written through setBillingSupported and kept across re-creation; its value is copied into
     * the task when a catalog download starts.
     */
    protected boolean billingSupported = false;

    /**
     * Set only after a download thread has been started; from then on setSpinnerState finishes an
     * ArchiveSnippetActivity.
     */
    private boolean startedDownloadCatalog = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so subclasses call
        // setContentView only after this super.onCreate returns.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        if (savedInstanceState == null) {
            // Check whether billing is supported
            final Thread checkBillingSupported = new Thread(new CheckBillingSupported(this, this));
            checkBillingSupported.start();
        } else {
            // The key and the default of false must match what onSaveInstanceState writes, so a
            // restored activity keeps the earlier billing result without checking again.
            billingSupported = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.billing_supported", false);
        }
        ActivityUtility.addIndeterminateProgress(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.velrotor.reader.billing_supported", billingSupported);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown at all.
        return false;
    }

    @Override
    public void setBillingSupported(boolean billingSupported) {
        this.billingSupported = billingSupported;
    }

    @Override
    public void setSpinnerState(boolean on) {
        ActivityUtility.setProgressBarVisibility(AbstractArchiveSnippetActivity.this, on);
        // Both turning the spinner on and turning it off finish the activity here. The call at the
        // start of openCatalogWithSearchResults runs before the flag is set, so it does not close
        // the screen.
        if(startedDownloadCatalog && (AbstractArchiveSnippetActivity.this instanceof ArchiveSnippetActivity)) {
            AbstractArchiveSnippetActivity.this.finish();
        }
    }

    /**
     * Opens a catalog with a SearchResultSet and a SearchResult (Must be instances of
     * ArchiveSearchResultSet and ArchiveSearchResult).
     *
     * @param results a SearchResultSet
     * @param item a SearchResult
     */
    public void openCatalogWithSearchResults(ArchiveSearchResultSet results, ArchiveSearchResult item) {
        setSpinnerState(true);
        ArchiveSearchResultSet searchForThisCatalog = getSearchArchiveSearchResultsForCatalog(results, item);
        // Read from the intent only, with no saved state; a catalog here means the activity was
        // opened for a known catalog, so no download is needed.
        CatalogID id = ActivityUtility.get(getIntent(), null, "com.velrotor.reader.catalog");

        if (id == null) {
            // An extra catalog must be downloaded since we are not in a sub-activity (yet).
            final Thread startDownloadCatalog = new Thread(
                    new StartDownloadCatalog(this, item, billingSupported, searchForThisCatalog));
            startDownloadCatalog.start();
            startedDownloadCatalog = true;
        } else {
            // Opens at the clicked item's page with only that catalog's results, passing the
            // FINISH action.
            SpreadActivity.startSpreadViewActivity(this, id, item.getPage(), ActivityUtility.ActivityAction.FINISH, "", searchForThisCatalog);
        }
    }

    /**
     * Finds the search results for a certain catalog.
     *
     * @param searchResults a ArchiveSearchResultSet
     * @param item a ArchiveSearchResult
     * @return a ArchiveSearchResultSet
     */
    private ArchiveSearchResultSet getSearchArchiveSearchResultsForCatalog(ArchiveSearchResultSet searchResults, ArchiveSearchResult item) {

        List<ArchiveSearchResult> results = new ArrayList<>();

        // Keeps results with the same catalog, compared with ==, and an equal customer. Each match
        // is cast to ArchiveSearchResult, so a matching entry of another SearchResult type throws
        // ClassCastException.
        for (SearchResult searchResult : searchResults.getSearchResults()) {
            if (item.getCatalog() == searchResult.getCatalog() && item.getCustomer().equals(searchResult.getCustomer())) {
                results.add((ArchiveSearchResult) searchResult);
            }
        }

        // Offset, rows and query come from the original set, while the second argument is the
        // filtered count; for example, 3 matches among 10 results give a set of 3 entries with 3
        // as that argument.
        ArchiveSearchResultSet resultSet = new ArchiveSearchResultSet(searchResults.getOffset(), results.size(),
                searchResults.getRows(), results);
        resultSet.setQuery(searchResults.getQuery());

        return resultSet;
    }

    /**
     * Downloads a catalog when an archive snippet has been clicked.
     */
    private static class StartDownloadCatalog implements Runnable {

        /**
         * A soft reference lets the activity be reclaimed while the thread waits; run does nothing
         * if it already was.
         */
        private final SoftReference<AbstractServerActivity> activitySoftReference;

        private final ArchiveSearchResult item;

        /**
         * Copied when the task is built, so a billing result that arrives after the click is not
         * seen by this download.
         */
        private final boolean billingSupported;

        private final ArchiveSearchResultSet results;

        public StartDownloadCatalog(AbstractServerActivity activity, ArchiveSearchResult item, boolean billingSupported, ArchiveSearchResultSet results) {
            super();
            activitySoftReference = new SoftReference<>(activity);
            this.item = item;
            this.billingSupported = billingSupported;
            this.results = results;
        }

        @Override
        public void run() {
            final AbstractServerActivity activity = activitySoftReference.get();
            if (activity != null) {
                try {
                    Provisional provisional = Provisional.getProvisional(activity, item.getCustomer(), item.getCatalog());
                    DownloaderService.downloadProvisional(activity, provisional, billingSupported, item.getPage(), false, results);
                } catch (IOException e) {
                    Log.w(TAG, activity.getString(R.string.log_debug_io_exception_caught));
                    // run executes on a background thread, so the toast is posted through the
                    // activity's handler.
                    activity.getHandler().post(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.error_logging_in), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (JSONException e) {
                    // A JSON failure is only logged; the user gets no message.
                    Log.w(TAG, activity.getString(R.string.log_error_json_exception, e.getMessage()));
                }
            }
        }
    }

}
