/*
 * Shows a search bar over the page spread: a count of results, a clear button, and previous/next
 * buttons that jump to the nearest search hit outside the current view. The result set is read
 * from saved state or fragment arguments when the view is created, and the click listeners are
 * wired after that. The next/previous targets come from the hosting SpreadActivity's own result
 * set and current page, and are recomputed after each jump.
 */
package com.velrotor.reader.fragments.search;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.spread.Navigation;
import com.velrotor.reader.model.spread.SpreadModel;
import com.velrotor.reader.utilities.ActivityUtility;

import java.util.List;

public class SearchBarFragment extends Fragment {

    private static final String TAG = SearchBarFragment.class.toString();
    private View previous;
    /**
     * Targets of the previous and next buttons, reassigned by the setup methods each time the
     * buttons are refreshed.
     */
    private SearchResult previousResult;
    private View next;
    private SearchResult nextResult;
    private TextView searchResults;
    private SearchResultSet searchResultSet;
    private View clearResults;

    public SearchBarFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_bar_layout, container, false);
        searchResults = (TextView) view.findViewById(R.id.search_results);
        clearResults = view.findViewById(R.id.clear_search);
        previous = view.findViewById(R.id.previous);
        next = view.findViewById(R.id.next);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The result set must be loaded first, because setupSearchResultListListener reads it to
        // decide whether the count text is clickable.
        handleIntent(savedInstanceState);
        setupClearSearch();
        setupNavigateButtons();
        setupSearchResultListListener();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as newInstance and handleBundle; all three must match or restored
        // fragments lose their result set.
        outState.putSerializable("com.velrotor.reader.search_result_set", searchResultSet);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        previousResult = null;
        nextResult = null;
        searchResultSet = null;
    }

    /**
     * Shows the number of pages shown with search results and the number of pages where hits were found.
     */
    public void updateText(int numberOfPagesShownWithResults, int numberOfPagesWithHits) {
        // Skipped while the fragment is detached, since getResources needs a host activity.
        if (isAdded()) {
            Resources resource = getResources();
            // The first count picks the plural form and fills the first phrase. For example, 3 and
            // 12 yield the "showing 3" phrase followed by the "of 12" phrase.
            String text = resource.getQuantityString(R.plurals.showing_search_results_of, numberOfPagesShownWithResults, numberOfPagesShownWithResults) + " " + resource.getString(R.string.of_results, numberOfPagesWithHits);
            searchResults.setText(text);
        }
    }

    private void setupSearchResultListListener() {
        // Only archive result sets make the count clickable, opening a dialog that lists their
        // results.
        if (searchResultSet != null && searchResultSet instanceof ArchiveSearchResultSet) {
            final ArchiveSearchResultSet archiveSearchResultSet = (ArchiveSearchResultSet) searchResultSet;
            searchResults.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArchiveSearchResultFragment.showSearchResultDialogFragment(getActivity(), archiveSearchResultSet);
                }
            });
        }
    }

    private void setupClearSearch() {
        clearResults.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                final SpreadActivity activity = (SpreadActivity) getActivity();
                activity.clearSearchResults();
            }

        });
    }

    private void setupNavigateButtons() {
        setupNextResult();
        setupPreviousResult();
    }

    private void setupNextResult() {
        // The button is shown only when a later result exists; otherwise it is hidden.
        if (next != null && setResultsAfter()) {
            next.setVisibility(View.VISIBLE);
            next.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goToResult(nextResult);
                }

            });
        } else if (next != null) {
            next.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true and stores the first result in list order whose page lies past the last page on
     * screen. For example, current page 10 showing 2 pages gives lastPageShown 11, so a hit on
     * page 11 is skipped and one on page 12 is chosen.
     */
    private boolean setResultsAfter() {
        boolean result = false;
        final SpreadActivity activity = (SpreadActivity) getActivity();
        SpreadModel spreadModel = activity.getSpreadModel();
        int page = spreadModel.getCurrentPageNumber();
        int numberOfPages = spreadModel.getNumberOfPagesToShow();
        int lastPageShown = page + numberOfPages - 1;
        SearchResultSet searchResultSet = activity.getResultSet();
        List<SearchResult> searchResults = searchResultSet.getSearchResults();
        for (SearchResult searchResult : searchResults) {
            if (searchResult.getPage() > lastPageShown) {
                nextResult = searchResult;
                return true;
            }
        }
        return result;
    }

    private void setupPreviousResult() {
        if (previous != null && setResultBefore()) {
            previous.setVisibility(View.VISIBLE);
            previous.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goToResult(previousResult);
                }

            });
        } else if (previous != null) {
            previous.setVisibility(View.GONE);
        }
    }

    /**
     * Walks the results until the first one on or after the current page and keeps the one just
     * before it. For example, on page 10 with hits on pages 4, 7 and 12, it stops at 12 and picks
     * 7. If the first hit is already on or after page 10, no earlier result exists, so it returns
     * false.
     */
    private boolean setResultBefore() {
        final SpreadActivity activity = (SpreadActivity) getActivity();
        SpreadModel spreadModel = activity.getSpreadModel();
        int page = spreadModel.getCurrentPageNumber();
        SearchResultSet searchResultSet = activity.getResultSet();
        List<SearchResult> searchResults = searchResultSet.getSearchResults();
        SearchResult lastSearchResult = null;
        for (SearchResult searchResult : searchResults) {
            if (searchResult.getPage() >= page) {
                previousResult = lastSearchResult;
                break;
            } else {
                lastSearchResult = searchResult;
            }
        }
        previousResult = lastSearchResult;
        return previousResult != null;
    }

    private void goToResult(SearchResult result) {
        final SpreadActivity activity = (SpreadActivity) getActivity();
        final SpreadModel spreadModel = activity.getSpreadModel();
        // The navigation kind is set before the page change so the model can tell this jump apart
        // from other kinds of navigation.
        spreadModel.setLastNavigation(Navigation.Pages);
        // Buttons are refreshed only when the page actually changed, since the previous and next
        // targets depend on the current page.
        if (spreadModel.goToPage(result.getPage())) {
            setupNavigateButtons();
        }
    }

    private void handleIntent(Bundle savedInstanceState) {
        // Saved state takes precedence over the creation arguments, so the result set survives
        // recreation.
        if (savedInstanceState != null) {
            handleBundle(savedInstanceState);
        } else {
            handleBundle(getArguments());
        }
    }

    private void handleBundle(Bundle bundle) {
        // Passes both the activity intent and the bundle, leaving ActivityUtility to choose which
        // source supplies the value.
        searchResultSet = ActivityUtility.get(getActivity().getIntent(), bundle, "com.velrotor.reader.search_result_set");
    }

    /**
     * Creates the fragment with the result set stored under the key that handleBundle reads back.
     */
    public static SearchBarFragment newInstance(SearchResultSet resultSet) {
        SearchBarFragment searchBarFragment = new SearchBarFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.velrotor.reader.search_result_set", resultSet);
        searchBarFragment.setArguments(bundle);
        return searchBarFragment;
    }

}
