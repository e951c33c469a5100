package com.velrotor.reader.utilities.network;

import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.statistic.AnalyticsTracker;

/**
 * Reports a search to the analytics tracker.
 *
 */
public class SearchResultReporting implements Runnable{

    private static final String TAG = SearchResultReporting.class.toString();
    private final CatalogID catalogID;
    /**
     * The defaults, an empty query and a count of 0, are reported if the setters are never called.
     */
    private String query = "";
    private int count = 0;
    private final AnalyticsTracker.Action action;

    public SearchResultReporting(final CatalogID catalogData, final AnalyticsTracker.Action action) {
        this.catalogID = catalogData;
        this.action = action;
    }


    @Override
    public void run() {
        // The tracker is fetched on the reporting thread each time run executes.
        AnalyticsTracker gat = AnalyticsUtilities.getTracker();
        gat.trackSearch(catalogID, query, action, count);
    }

    /**
     * Set the number of search results.
     *
     * @param count
     */
    public void setCount(final int count) {
        this.count = count;
    }

    /**
     * Set the search query string.
     *
     * @param query
     */
    public void setQuery(final String query) {
        this.query = query;
    }

    /**
     * Run the report on a new thread.
     */
    public void report() {
        // Each call starts a new thread. Set the query and count before calling, since later
        // changes may not be seen by that thread.
        new Thread(this).start();
    }
}
