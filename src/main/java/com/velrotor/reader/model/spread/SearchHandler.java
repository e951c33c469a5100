/*
 * Shows search hits on the spread's visible pages and keeps the search bar's counts current. The
 * result set is restored from the intent or saved state in onIntent and saved back in
 * onSaveInstanceState. On each flip, nothing is fetched if word boxes for every shown page are
 * already cached. Otherwise a DownloadWordBoxes thread is started for the results on those pages;
 * it reports back through setWords, which merges the boxes into a page-keyed cache and redraws on
 * the activity's handler. getWordBoxes hands the view the cached boxes for the pages on screen.
 */
package com.velrotor.reader.model.spread;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.fragments.search.SearchBarFragment;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Word;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.network.DownloadWordBoxes;
import com.velrotor.reader.model.network.WordBoxesNotifier;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.view.AbstractSpreadView;

import java.util.ArrayList;
import java.util.List;

public class SearchHandler implements WordBoxesNotifier, Model {
    private static final String TAG = SearchHandler.class.toString();

    private SpreadActivity spreadActivity;
    private Context context;

    /**
     * Word boxes keyed by page number and merged across downloads; null until the first setWords
     * and again after clearSearchResults.
     */
    private SparseArray<List<Word>> words;
    private SpreadModel spreadModel;
    private SearchResultSet searchResults;

    private SearchBarFragment searchBarFragment;

    public SearchHandler(SpreadActivity spreadActivity, SpreadModel spreadModel) {
        this.spreadActivity = spreadActivity;
        this.context = spreadActivity.getApplicationContext();
        this.spreadModel = spreadModel;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("com.velrotor.reader.search_result_set", searchResults);
    }

    @Override
    public void onDestroy() {
        context = null;
        spreadActivity = null;
        spreadModel = null;
        searchResults = null;
    }

    @Override
    public void onIntent(Intent intent, Bundle savedInstanceState) {
        searchResults = ActivityUtility.get(intent, savedInstanceState,
                "com.velrotor.reader.search_result_set");
    }

    /**
     * Always returns true. The search bar is refreshed first so its counts follow the new page
     * even when no download is needed.
     */
    public boolean onPageFlip(Direction direction) {
        updateSearchBarFragment();
        if (words != null) {
            int[] pages = getPages();
            boolean haveWordBoxes = true;
            // A single missing page is enough to fetch again, and the download then covers all
            // shown pages, not just the missing ones.
            for (int page : pages) {
                if (words.get(page) == null) {
                    haveWordBoxes = false;
                    break;
                }
            }
            if (haveWordBoxes) {
                return true;
            }
        }
        // Without a result set no download is started, even when the cache lacks the shown pages.
        if (searchResults != null) {
            List<SearchResult> results = findResultsToShow();
            String query = searchResults.getQuery();
            int[] pagesShown = getPages();
            new Thread(new DownloadWordBoxes(context, this, results, pagesShown, query)).start();
        }
        return true;
    }

    @Override
    public void setWords(SparseArray<List<Word>> words) {
        // The first set is kept as given. Later sets overwrite per page, so a newer list for a
        // page replaces the older one while other pages stay.
        if (this.words == null) {
            this.words = words;
        } else {
            for (int i = 0; i < words.size(); i++) {
                int page = words.keyAt(i);
                List<Word> wordsForPage = words.get(page);
                this.words.put(page, wordsForPage);
            }
        }
        // The redraw and the search bar update are posted to the activity's handler, so they run
        // there rather than on the thread calling setWords.
        spreadActivity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                AbstractSpreadView spreadView = spreadActivity.getSpreadView();
                if (spreadView != null) {
                    spreadView.invalidate();
                }
                updateSearchBarFragment();
            }
        });
    }

    public void setSearchBarFragment(SearchBarFragment searchBarFragment) {
        this.searchBarFragment = searchBarFragment;
    }

    public boolean hasSearchResults() {
        return (searchResults != null && !searchResults.getSearchResults().isEmpty());
    }

    public SearchResultSet getSearchResults() {
        return searchResults;
    }

    /**
     * Invalidates the view so boxes drawn from the dropped cache disappear on the next draw.
     */
    public void clearSearchResults() {
        searchResults = null;
        words = null;

        AbstractSpreadView view = spreadActivity.getSpreadView();
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Returns a new array covering the pages on screen; pages not yet downloaded map to null, and
     * with no cache the array is empty. Example: at page 6 showing two pages, the keys are 6 and
     * 7.
     */
    public SparseArray<List<Word>> getWordBoxes() {
        SparseArray<List<Word>> words = new SparseArray<List<Word>>();

        int numberOfPagesToShow = spreadModel.getNumberOfPagesToShow();
        int currentPageNumber = spreadModel.getCurrentPageNumber();

        for (int i = 0; this.words != null && i < numberOfPagesToShow; i++) {
            int page = currentPageNumber + i;
            words.put(page, this.words.get(page));
        }

        return words;
    }

    /**
     * Both counts read searchResults, so a result set must be present whenever a fragment is
     * attached.
     */
    private void updateSearchBarFragment() {
        if (searchBarFragment != null) {
            int numberOfResultsShown =  findNumberOfResultsShown();
            int numberOfResults = findNumberOfPagesWithResults();
            searchBarFragment.updateText(numberOfResultsShown, numberOfResults);
        }
    }

    /**
     * Counts the shown pages that have at least one hit; the break keeps a page with several hits
     * from being counted twice. Example: with pages 4 and 5 shown, page 4 having three hits and
     * page 5 none, the result is 1.
     */
    private int findNumberOfResultsShown() {
        int results = 0;
        List<SearchResult> searchResultsList = searchResults.getSearchResults();
        for (int i = 0; i < spreadModel.getNumberOfPagesToShow(); i++) {
            int pageNumber = spreadModel.getCurrentPageNumber() + i;
            for (SearchResult searchResult : searchResultsList) {
                if (searchResult.getPage() == pageNumber) {
                    results += 1;
                    break;
                }
            }
        }

        return results;
    }

    /**
     * Counts distinct pages with hits across the whole set, using the array as a set keyed by
     * page.
     */
    private int findNumberOfPagesWithResults() {
        SparseArray<Boolean> pagesWithResults = new SparseArray<Boolean>();

        List<SearchResult> searchResultsList = searchResults.getSearchResults();
        for (SearchResult searchResult : searchResultsList) {
            pagesWithResults.put(searchResult.getPage(), true);
        }

        return pagesWithResults.size();
    }

    private int countWordBoxesForWords(List<Word> words) {
        int count = 0;
        for (Word word : words) {
            count += word.getBoxes().size();
        }
        return count;
    }

    /**
     * The current page alone, or it and the next when a pair is shown.
     */
    private int[] getPages() {
        int currentPageNumber = spreadModel.getCurrentPageNumber();
        boolean showingOnePage = spreadModel.showingOnePage();
        return showingOnePage ? new int[]{ currentPageNumber }
                : new int[]{ currentPageNumber, currentPageNumber + 1};
    }

    private List<SearchResult> findResultsToShow() {
        List<SearchResult> results = searchResults.getSearchResults();

        List<SearchResult> resultsToShow = new ArrayList<SearchResult>();
        for (SearchResult result : results) {
            if (getArchiveResultForTheShownPages(result)) {
                resultsToShow.add(result);
            }
        }

        return resultsToShow;
    }

    /**
     * A result belongs on screen when it comes from the same catalog and customer and its page is
     * one of the shown pages. In single-page mode both page checks compare with the current page;
     * with a pair at 8, pages 8 and 9 are accepted.
     */
    private boolean getArchiveResultForTheShownPages(SearchResult result) {
        int currentPageNumber = spreadModel.getCurrentPageNumber();
        boolean showingOnePage = spreadModel.showingOnePage();
        CatalogID catalogID = spreadModel.getCatalogID();
        int spreadPageNumber = showingOnePage ? currentPageNumber : currentPageNumber + 1;

        return result.getCatalog() == catalogID.getCatalog()
                && catalogID.getCustomer().equals(result.getCustomer())
                && (result.getPage() == currentPageNumber || result.getPage() == spreadPageNumber);
    }
}
