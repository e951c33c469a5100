/*
 * Runs a full-text search over stored articles, optionally limited to one catalog, and lists the
 * hits. The query and catalog come from saved state, the arguments set by newInstance, or the host
 * activity's search intent. onViewCreated resolves them, fills the list through showResults and
 * then reports the hit count. The articles list is shared state: showResults refills it, and
 * showArticle wraps it with the query before handing the chosen hit to the SearchActivity. update
 * runs the search again for a new query.
 */
package com.velrotor.reader.fragments.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.SearchActivity;
import com.velrotor.reader.fragments.helper.AbstractSearchResultsFragment;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.providers.ArticleHistorySuggestionsProvider;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.content.search.XMLSearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.network.SearchResultReporting;
import com.velrotor.reader.utilities.statistic.AnalyticsTracker;
import com.velrotor.reader.view.adapters.SearchResultAdapter;

import java.util.ArrayList;
import java.util.List;

public class XMLSearchResultFragment extends AbstractSearchResultsFragment {

    private static final String TAG = XMLSearchResultFragment.class.toString();

    /**
     * Null when no catalog was supplied; reportStatistic then reports the Local action instead of
     * Current.
     */
    private CatalogID catalogID;
    private String query;

    /**
     * Handed to the adapter in onCreateView and to XMLSearchResultSet in showArticle, so it must
     * hold the current hits whenever an article is shown.
     */
    private final List<Article> articles;

    private SearchResultAdapter<Article> adapter;
    /**
     * Row index of the last tapped hit, saved in onSaveInstanceState and restored so that a
     * dual-pane layout reopens the same article; defaults to 0.
     */
    private int lastSelectedPosition;

    public static final String FTS_TABLE_NAME = "fts_table";
    /**
     * DDL for an SQLite FTS3 virtual table with ten article columns, exposed as a public constant.
     */
    public static final String CREATE_VIRTUAL_FTS_TABLE = "CREATE VIRTUAL TABLE " + FTS_TABLE_NAME + " USING FTS3 " +
            "(article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);";

    /**
     * The framework recreates fragments through a public no-argument constructor, so the real
     * query, catalog and position are filled in later by handleBundle.
     */
    public XMLSearchResultFragment() {
        super();
        catalogID = null;
        articles = new ArrayList<Article>();
        lastSelectedPosition = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_results_layout, container, false);
        ListView listView = (ListView) view.findViewById(R.id.search_results_list_view);
        Context context = getActivity().getApplicationContext();
        // The query is usually still unset at this point, because handleArguments runs later in
        // onViewCreated; showResults passes the resolved query to the adapter through setQuery.
        adapter = new SearchResultAdapter<Article>(context, R.layout.search_article_item, articles, query);
        listView.setAdapter(adapter);
        // A tap and a long press both open the article, through startArticleActivity.
        listView.setOnItemClickListener(new OnSearchItemClickListener());
        listView.setOnItemLongClickListener(new OnSearchItemLongClickListener());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: the query and catalog must be resolved before the search runs, and the
        // statistic is reported after showResults so that the adapter count reflects the filled
        // list.
        handleArguments(savedInstanceState);
        showResults(this.lastSelectedPosition);
        reportStatistic();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in handleBundle and written in newInstance.
        outState.putString("com.velrotor.reader.query", this.query);
        outState.putSerializable("com.velrotor.reader.catalog", this.catalogID);
        outState.putInt("com.velrotor.reader.selected_position", this.lastSelectedPosition);
    }

    @Override
    public void update(Object aData) {
        // Accepts either a SearchResultSet or a plain String query; any other non-null type fails
        // the String cast. The position always resets to 0.
        if (aData instanceof SearchResultSet) {
            query = ((SearchResultSet) aData).getQuery();
        } else {
            query = (String) aData;
        }
        showResults(0);
    }

    private void reportStatistic() {
        AnalyticsTracker.Action action;
        if (catalogID != null) {
            action = AnalyticsTracker.Action.Current;
        } else {
            action = AnalyticsTracker.Action.Local;
        }
        SearchResultReporting statistic = new SearchResultReporting(catalogID, action);
        // The count is taken from the adapter, and is 0 if the view was never created.
        statistic.setCount(adapter == null ? 0 : adapter.getCount());
        statistic.setQuery(query);
        statistic.report();
    }

    private void handleArguments(Bundle savedInstanceState) {
        // Saved state takes priority over the original arguments, so a restore keeps the last
        // query and position.
        if (savedInstanceState != null) {
            handleBundle(savedInstanceState);
        } else {
            handleBundle(getArguments());
        }
    }

    private void handleBundle(Bundle bundle) {
        Intent intent = getActivity().getIntent();
        // The catalog from the search intent's APP_DATA wins; ActivityUtility is consulted only if
        // that yields null.
        Bundle app_data = intent.getBundleExtra(SearchManager.APP_DATA);
        if (app_data != null) {
            this.catalogID = (CatalogID) app_data.getSerializable("com.velrotor.reader.catalog");
        }
        if (this.catalogID == null) {
            this.catalogID = ActivityUtility.get(intent, bundle, "com.velrotor.reader.catalog");
        }
        // A search-dialog submission carries ACTION_SEARCH; for example, a QUERY of "x" becomes
        // the query and is stored as a recent suggestion. Otherwise the query is looked up with ""
        // as the default.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            this.query = intent.getStringExtra(SearchManager.QUERY);
            this.saveSuggestion();
        } else {
            this.query = ActivityUtility.get(intent, bundle, "com.velrotor.reader.query", "");
        }

        this.lastSelectedPosition = ActivityUtility.get(intent, bundle, "com.velrotor.reader.selected_position", 0);
    }

    private void showResults(final int aPosition) {
        SearchActivity searchActivity = (SearchActivity) getActivity();
        Context context = getActivity().getApplicationContext();
        DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper(context);

        // Shown only when the search finds nothing
        TextView textView = (TextView) getView().findViewById(R.id.no_results);

        // Hits for the current query and catalog.
        List<Article> pages = dbHelper.search(this.query, this.catalogID);
        
        // The adapter receives the query and catalog before its rows change.
        adapter.setQuery(this.query);
        adapter.setCatalogID(this.catalogID);
        if (pages.isEmpty()) {
        	textView.setVisibility(View.VISIBLE);
            adapter.clear();
        } else {
            textView.setVisibility(View.GONE);
            // articles is refilled so that the result set built in showArticle matches the visible
            // rows.
            articles.clear();
            articles.addAll(pages);
            adapter.clear();
            for( Article article : pages ) {
                adapter.add( article );
            }
            // In dual pane, the article at aPosition opens at once; for example, a restored
            // position of 3 shows the fourth hit.
            if (searchActivity.isDualPane()) {
                this.showArticle(aPosition);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void saveSuggestion() {
        Context context = getActivity().getApplicationContext();
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context, ArticleHistorySuggestionsProvider.AUTHORITY, 1);
        // The null second argument stores no second display line for the suggestion.
        suggestions.saveRecentQuery(this.query, null);
    }

    private void startArticleActivity(int position) {
        // Keep track of what the last selected position was
        this.lastSelectedPosition = position;
        this.showArticle(position);
    }

    private void showArticle(int position) {
        SearchActivity searchActivity = (SearchActivity) getActivity();
        XMLSearchResultSet searchResultSet = new XMLSearchResultSet(this.query, this.articles);
        // The selected row is read from the adapter, and the whole result list travels with it to
        // the activity.
        searchActivity.showSnippet(searchResultSet, adapter.getItem(position));
    }
    
    private class OnSearchItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            startArticleActivity(position);
        }
    }

    private class OnSearchItemLongClickListener implements
    AdapterView.OnItemLongClickListener {
        @Override  
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            startArticleActivity(position);
            return true;
        }
    }
    
    /**
     * The bundle is read by handleBundle whenever there is no saved state.
     */
    public static XMLSearchResultFragment newInstance(CatalogID id, String aQuery) {
        XMLSearchResultFragment fragment = new XMLSearchResultFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.velrotor.reader.catalog", id);
        bundle.putString("com.velrotor.reader.query", aQuery);

        fragment.setArguments(bundle);
        return fragment;
    }
}
