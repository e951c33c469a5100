/*
 * Lists archive search results, either embedded in the search screen or shown as a dialog. It also
 * fetches further pages when the user reaches the end of the list. Initial results come from saved
 * state or from the arguments in onViewCreated, and onStart then builds the adapter over that same
 * items list. Later pages arrive through update(), which either appends them or replaces
 * everything. Tapping a row hands the result and its set to the host activity to show a snippet,
 * and in dual-pane mode the last shown row is remembered and shown again on start.
 */
package com.velrotor.reader.fragments.search;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.SearchActivity;
import com.velrotor.reader.activityhelper.SearchShowSnippet;
import com.velrotor.reader.fragments.ImageContainerAdapter;
import com.velrotor.reader.fragments.helper.AbstractSearchResultsFragment;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.fragments.helper.ReachedOnItemSelectedListener;
import com.velrotor.reader.fragments.helper.ReachedOnScrollListener;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.network.SearchResultReporting;
import com.velrotor.reader.utilities.statistic.AnalyticsTracker;
import com.velrotor.reader.view.ImageContainerListView;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArchiveSearchResultFragment extends AbstractSearchResultsFragment implements ImageContainerParent {

    @SuppressWarnings("unused")
    private static final String TAG = ArchiveSearchResultFragment.class.toString();
   
    private AbstractServerActivity activity;
    private ImageContainerAdapter adapter;
    private ImageContainerListView listView;
    private ArchiveSearchResultSet resultSet;
    private final List<ImageContainer> items = new ArrayList<ImageContainer>();
    private TextView noResults;
    /**
     * Set while a further page is being fetched, so reached() does not ask for the same offset
     * again; update() clears it.
     */
    private boolean requested = false;
    /**
     * Row of the last shown snippet. It is saved and restored across recreation, and reset to 0 on
     * start when it lies beyond the current list.
     */
    private int lastSelectedPosition = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // In dialog mode, API 11 and later use the Holo Light dialog theme; older versions pass
        // theme 0, which leaves setStyle on its default theme.
        if (getShowsDialog()) {
            int theme = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                theme = android.R.style.Theme_Holo_Light_Dialog;
            }
            
            setStyle(0, theme);
        }
    }
    
    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
       
        View view = inflater.inflate(
            R.layout.search_results_layout,
            container,
            false);
        
        listView = (ImageContainerListView) view.findViewById(R.id.search_results_list_view);
        noResults = (TextView) view.findViewById(R.id.no_results);
        
        // getDialog() only exists when the fragment is shown as a dialog, hence the check.
        if (getShowsDialog()) {
            getDialog().setTitle(R.string.choose_search_result_dialog);
        }
        
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
       
        super.onViewCreated(view, savedInstanceState);
       
        // Items must be loaded here, before onStart creates the adapter over the same items list.
        handleArguments(savedInstanceState);
       
        activity = (AbstractServerActivity) getActivity();
       
        // Throws IllegalArgumentException when the host is neither a SearchActivity nor a
        // SearchShowSnippet.
        checkActivity(); 
    }
    
    @Override
    public void onStart() {
       
        super.onStart();
       
        // The adapter and list wiring are rebuilt on every start, wrapping whatever items
        // currently holds.
        setupAdapter();
        setupListView();
       
        // If the list shrank below the remembered row, for example position 5 with 3 results, the
        // first row is shown and the position becomes 0. With an empty list no snippet is shown.
        if (isActivityDualPane()) {
            if (adapter.getCount() > lastSelectedPosition) {
                showSnippet((ArchiveSearchResult) adapter.getItem(lastSelectedPosition));
            } else if (adapter.getCount() > 0) {
                lastSelectedPosition = 0;
                showSnippet((ArchiveSearchResult) adapter.getItem(lastSelectedPosition));
            }
           
            listView.setSelection(lastSelectedPosition);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
       
        super.onSaveInstanceState(outState);
       
        // Item i is stored under the list key with i appended (…archive_result_list0, …list1, …),
        // and each item is cast to Serializable. loadData reads these keys back until the first
        // index that is missing.
        outState.putSerializable("com.velrotor.reader.search_result_set", resultSet);
       
        for (int i = 0; i < items.size(); i++) {
            ImageContainer item = items.get(i);
            outState.putSerializable(
                "com.velrotor.reader.archive_result_list" + i,
                (Serializable) item);
        }
     
        outState.putInt(
            "com.velrotor.reader.selected_position",
            lastSelectedPosition);
    }
    
    @Override
    public void update(Object object) {
        
        ArchiveSearchResultSet newResults = (ArchiveSearchResultSet) object;
        
        // A page counts as a continuation when a set already exists, the new offset is non-zero
        // and the query matches. For example, with 20 rows shown, a page at offset 20 with 20 rows
        // makes the row count 40 and adds 20 items. Anything else, such as a first page or a new
        // query, replaces the list, moves the selection to the top and reports the search.
        if (resultSet != null && newResults.getOffset() != 0
                && resultSet.getQuery().equals(newResults.getQuery())) {
            resultSet.addSearchResults(newResults.getSearchResults());
            resultSet.setRows(resultSet.getRows() + newResults.getRows());
            addSearchResultList(newResults.getSearchResults(), items);
            adapter.notifyDataSetChanged();
        } else {
            resultSet = newResults;
            List<ImageContainer> newItems = new ArrayList<ImageContainer>();
            addSearchResultList(resultSet.getSearchResults(), newItems);
            adapter.updateImageContainers(newItems);
            if (adapter.getCount() > 0) {
                listView.setSelection(0);
                if (isActivityDualPane()) {
                    showSnippet((ArchiveSearchResult) adapter.getItem(0));
                }
            }
            reportSearch();
        }
        
        // The no-results label follows the adapter count after either branch.
        if (adapter.getCount() == 0) {
            noResults.setVisibility(View.VISIBLE);
        } else {
            noResults.setVisibility(View.GONE);
        }

        // Cleared even when the page brought nothing, so the next time the end is reached a
        // request can be sent again.
        requested = false;
    }

    @Override
    public Drawable createDrawable(Bitmap bitmap) {
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Both setLayoutParams overloads leave item views untouched.
     */
    @Override
    public void setLayoutParams(View view) { }

    @Override
    public void setLayoutParams(View view, ImageContainer imageContainer) { }
    
    @Override
    public void onItemClick(ImageContainer imageContainer) {
        setSpinnerState(true);
        ArchiveSearchResult result = (ArchiveSearchResult) imageContainer;
        showSnippet(result);
    }
    

    @Override
    public boolean onItemLongClick(ImageContainer item) {
        return false;
    }

    @Override
    public void reached(End end, ImageContainer imageContainer) {
        // More results are fetched only at the list end, with no request pending, and only while
        // the set's result count exceeds the rows shown. The shown count becomes the offset: with
        // 20 of 57 shown, offset 20 is requested.
        if (!requested && end == End.END && resultSet.getResults() > adapter.getCount()) {
            requestArchiveSearchResults(adapter.getCount());
        }
    }
    
    /**
     * Only results that are also ImageContainers are copied; any others are skipped without
     * notice.
     */
    private void addSearchResultList(List<SearchResult> searchResults, List<ImageContainer> items) {
      
        for (SearchResult searchResult : searchResults) {
            if (searchResult instanceof ImageContainer) {
                items.add((ImageContainer) searchResult);
            }
        }
    }
    
    private void setupListView() {

        listView.setAdapter(adapter);
        
        // A tap is routed to onItemClick with the adapter's item at the tapped position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArchiveSearchResultFragment.this.onItemClick((ImageContainer) adapter.getItem(position));
            }
        });

        // Both selection changes and scrolling can report that an end of the list was reached,
        // which drives reached().
        listView.setOnItemSelectedListener(new ReachedOnItemSelectedListener(adapter, this, false));
        listView.setOnScrollListener(new ReachedOnScrollListener(adapter, this, false));
    }

    private void setupAdapter() {
        
        // A plain bitmap in the missing-image color is drawn for rows without an image.
        int missingImageColor = getResources().getColor(R.color.missing_image);
        BitmapDrawable missingImage = new BitmapDrawable(getResources(), BitmapHelper.createColoredBitmap(activity.getApplicationContext(), 340, 70, missingImageColor));
       
        adapter = new ImageContainerAdapter(listView, this, items, activity.getDisplayMetrics(), missingImage);
        adapter.setItemLayoutID(R.layout.search_article_item);
        adapter.setTextTitleViewID(R.id.search_article_title);
        adapter.setSubTitleID(R.id.search_articles_date);
        adapter.setTextContentViewID(R.id.search_article_snippet);
        adapter.setImageViewResourceID(-1);
    }
    
    private void showSnippet(ArchiveSearchResult result) {
       
        // Finds the row of the shown result with equals(); if no row matches, lastSelectedPosition
        // keeps its previous value.
        for (int i=0; i<adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(result)) {
                lastSelectedPosition = i;
                break;
            }
        }
        
        showSnippet(resultSet, result);
    }

    private void setSpinnerState(boolean enabled) {
        activity.setSpinnerState(enabled);
    }

    private void handleArguments(Bundle savedInstanceState) {

        // Saved state takes precedence over arguments. The arguments from newInstance hold only
        // the result set, so on first creation the items come from the set below.
        if (savedInstanceState != null) {
            loadData(savedInstanceState);
        } else {
            loadData(getArguments());
        }
        
        // Only on first creation are items filled from the set and the search reported. After
        // recreation, the saved items are used and no second report is sent.
        if (savedInstanceState == null && resultSet != null && resultSet.getSearchResults().size() > 0) {
            for (SearchResult result : resultSet.getSearchResults()) {
                items.add((ArchiveSearchResult) result);
            }
            reportSearch();
        }
    }

    private void reportSearch() {
        
        // Reports the query and the set's result count under the archive analytics action.
        SearchResultReporting searchResultReporting = new SearchResultReporting(null, AnalyticsTracker.Action.Archive);
        searchResultReporting.setQuery(resultSet.getQuery());
        searchResultReporting.setCount(resultSet.getResults());
        searchResultReporting.report();
    }

    private void loadData(Bundle bundle) {
        
        // Missing keys leave resultSet null and the position at 0.
        resultSet = (ArchiveSearchResultSet) bundle
            .getSerializable("com.velrotor.reader.search_result_set");
        lastSelectedPosition = bundle.getInt("com.velrotor.reader.selected_position", 0);
        
        // Loop through the item list and restore
        for (int i = 0; bundle.getSerializable("com.velrotor.reader.archive_result_list"
            + i) != null; i++) {
            items.add((ImageContainer) bundle
                .getSerializable("com.velrotor.reader.archive_result_list" + i));
        }
    }

    private boolean isActivityDualPane() {
        // Dual pane applies only when the host is a SearchActivity that reports dual-pane mode.
        return activity instanceof SearchActivity && ((SearchActivity) activity).isDualPane();
    }

    private void requestArchiveSearchResults(final int offset) {
        
        // Only a SearchActivity can fetch more. With any other host nothing is requested and
        // requested stays false; otherwise it stays true until update() runs.
        if (activity instanceof SearchActivity) {
            requested = true;
            Toast.makeText(getActivity(),
                getString(R.string.loading_more_search_results),
                Toast.LENGTH_SHORT)
                .show();
            ((SearchActivity) activity).requestArchiveSearchResults(offset);
        }
    }
    
    private void showSnippet(SearchResultSet resultSet, SearchResult result) {
        ((SearchShowSnippet) activity).showSnippet(resultSet, result);
    }
    
    private void checkActivity() {
        if (!(activity instanceof SearchActivity)
                && !(activity instanceof SearchShowSnippet)) {
            throw new IllegalArgumentException("Error implementing wrong interface");
        }
    }
    
    /**
     * Arguments carry only the result set; the items and the selection are derived from it in
     * handleArguments.
     */
    public static ArchiveSearchResultFragment newInstance(ArchiveSearchResultSet resultSet) {
        
        ArchiveSearchResultFragment fragment = new ArchiveSearchResultFragment();
        
        
        Bundle arguments = new Bundle();
        
        arguments.putSerializable("com.velrotor.reader.search_result_set", resultSet);
        
        fragment.setArguments(arguments);
        
        return fragment;
    }
    
    /**
     * Within one transaction, any fragment already under the shared tag is removed and the
     * transaction is put on the back stack, so Back undoes it. A new instance is then shown as a
     * dialog under that tag.
     */
    public static void showSearchResultDialogFragment(FragmentActivity activity, ArchiveSearchResultSet resultSet) {
        
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        
        Fragment previous = activity.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.SEARCH_RESULT_FRAGMENT");
        
        if (previous != null) {
            ft.remove(previous);
        }
        
        ft.addToBackStack(null);
        
        DialogFragment dialogFragment = ArchiveSearchResultFragment.newInstance(resultSet);
        
        dialogFragment.show(ft, "com.velrotor.reader.SEARCH_RESULT_FRAGMENT");
    }
}
