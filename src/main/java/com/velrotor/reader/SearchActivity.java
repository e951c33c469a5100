/*
 * Shows search results from a local catalog or library, or from an archive search, and sends a
 * tapped result to an article view or an archive snippet view. onCreate restores its settings
 * through handleIntent and then picks searchTarget and the title. The results fragment is created
 * on the first update call, and later updates go to the registered observers. searchLocal decides
 * between the local and archive branches, both when the results fragment is built and when a
 * snippet is shown. In a dual-pane layout a result opens in the snippet_presentation container;
 * otherwise a separate activity is started.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.velrotor.reader.activityhelper.SearchShowSnippet;
import com.velrotor.reader.fragments.ArticleDialogFragment;
import com.velrotor.reader.fragments.UpdateObserver;
import com.velrotor.reader.fragments.helper.AbstractSearchResultsFragment;
import com.velrotor.reader.fragments.helper.RequestArchiveSearchResults;
import com.velrotor.reader.fragments.search.ArchiveSearchResultFragment;
import com.velrotor.reader.fragments.search.ArchiveSnippetFragment;
import com.velrotor.reader.fragments.search.XMLSearchResultFragment;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.providers.ArticleHistorySuggestionsProvider;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AbstractArchiveSnippetActivity
  implements SearchShowSnippet, UpdateObserver, RequestArchiveSearchResults {

  private static final String TAG = SearchActivity.class.toString();
  /**
   * Clear-top plus single-top reuses an existing kiosk activity and finishes the activities above
   * it.
   */
  public static final int FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;

  private ProgressBar progressBar;
  /**
   * Holds the results fragment restored in onCreate or the one created by the first update; the
   * shown code only ever adds to this list.
   */
  private List<UpdateObserver> observers = new ArrayList<UpdateObserver>();
  /**
   * True when the layout has a snippet_presentation container, so results are shown beside the
   * list instead of in a new activity.
   */
  private boolean dualPane = false;
  /**
   * Stays None only when there is no catalog, no local query and archive search is disabled; it is
   * saved and restored with the instance state.
   */
  private SearchType searchTarget = SearchType.None;
  private CatalogID catalogID = null;
  /**
   * Cleared in handleIntent whenever no catalog is known, so it can only be true with a catalog.
   */
  private boolean hasArticles = false;
  private String query = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.search_layout);

    // Must run before the branch below, because it fills catalogID, query and any restored
    // searchTarget that the branch reads.
    handleIntent(savedInstanceState);

    // Search in the open catalog if there is one, in the library if a query
    // is given and archive search is not requested, otherwise fall back onto
    // the archive search when it is enabled.

    // Set up the action bar
    String title = getString(R.string.search_headline);
    // For example, with no catalog, a restored target of Archive and a query of "x", the second
    // branch is skipped and the third picks Archive if it is enabled; with a catalog, the target
    // is Local whatever was restored.
    if (isCurrent()) {
      title = getString(R.string.search_in_catalog);
      searchTarget = SearchType.Local;
    } else if (searchTarget != SearchType.Archive && query != null) {
      title = getString(R.string.search_in_library);
      searchTarget = SearchType.Local;
    } else if (archiveSearchEnabled()) {
      searchTarget = SearchType.Archive;
    }

    if (findViewById(R.id.actionbar_compat) != null) {
      Compatibility.get().setupActionBar(this, title);
    } else {
      Compatibility.get().removeActionBar(this);
    }

    ActivityUtility.addIndeterminateProgress(this);

    // Check wether it is split list or dialog
    dualPane = findViewById(R.id.snippet_presentation) != null;
    progressBar = (ProgressBar) findViewById(R.id.progress);

    // Get previous send results or add a fragment
    AbstractSearchResultsFragment fragment = (AbstractSearchResultsFragment) getSupportFragmentManager()
      .findFragmentByTag("com.velrotor.reader.ARCHIVE_SEARCH_RESULTS");
    // After a configuration change the fragment manager brings back the results fragment under
    // this tag; registering it as an observer makes update forward results instead of adding a
    // second fragment.
    if (fragment != null) {
      findViewById(R.id.archive_search_results).setVisibility(View.VISIBLE);
      observers.add(fragment);
    }
  }

  private enum SearchType {
    None,
    Local,
    Archive
  }

  private boolean isCurrent() {
    return catalogID != null;
  }

  @Override
  protected boolean isPageVisit() {
    return isCurrent();
  }

  @Override
public void onPause() {
    super.onPause();
    // Remove the snippet fragment
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.snippet_presentation);
    if (fragment != null) {
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.remove(fragment);
      ft.commit();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These keys match the ones handleIntent reads, so the search settings survive recreation.
    outState.putBoolean("com.velrotor.reader.has_article", hasArticles);
    outState.putSerializable("com.velrotor.reader.catalog", catalogID);
    outState.putSerializable("com.velrotor.reader.query", query);
    outState.putSerializable("com.velrotor.reader.search.local", searchTarget);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.search_menu, menu);
    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean menuKnown = true;
    int id = item.getItemId();
    if (id == android.R.id.home) {
      ActivityUtility.startMainActivity(this, null);
    } else if (id == R.id.menu_kiosk) {
      KioskActivity.startKioskActivity(this, null, false, FLAGS);
      finish();
    } else if (id == R.id.menu_clear_search_history) {
      clearHistory();
    } else {
      menuKnown = false;
    }
    return menuKnown;
  }

  @Override
  public void setSpinnerState(boolean value) {
    super.setSpinnerState(value);

    if (value) {
      progressBar.setVisibility(View.VISIBLE);
    } else {
      progressBar.setVisibility(View.GONE);
    }
  }

  @Override
  public void update(Object param) {
    // If no fragment is added, just add one
    if (observers.size() == 0) {
      AbstractSearchResultsFragment fragment = createResultFragment(param);
      observers.add(fragment);
      showResultFragment(fragment);
    } else {
      // Send the search results to the currently active fragments
      for (UpdateObserver observer : observers) {
        observer.update(param);
      }
    }
  }

  @Override
  public void requestArchiveSearchResults(int page) {
    Fragment fragment;
    fragment = getSupportFragmentManager().findFragmentById(R.id.archive_search_interface);
    if (fragment instanceof RequestArchiveSearchResults) {
      ((RequestArchiveSearchResults) fragment).requestArchiveSearchResults(page);
    }
  }

  @Override
  public void showSnippet(SearchResultSet searchResultSet, SearchResult result) {
    if (searchLocal()) {
      showArticle(searchResultSet, result);
    } else {
      showSnippet((ArchiveSearchResultSet) searchResultSet, (ArchiveSearchResult) result);
    }
    this.setSpinnerState(false);
  }

  public boolean isDualPane() {
    return dualPane;
  }

  public boolean searchLocal() {
    // For example, archive enabled, no articles and target Archive gives false; with archive
    // search disabled this is always true.
    return !archiveSearchEnabled() || hasArticles || searchTarget == SearchType.Local;
  }

  private boolean archiveSearchEnabled() {
    return getResources().getBoolean(R.bool.archive_search_enabled);
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  /**
   * Extracts the search settings from the intent and the saved state
   */
  private void handleIntent(final Bundle savedInstanceState) {
    // Bundle passed in from the main activity
    Bundle bundle = getIntent().getBundleExtra("app_data");
    Intent intent = getIntent();

    catalogID = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.catalog");
    if (catalogID == null && bundle != null) {
      catalogID = (CatalogID) bundle.getSerializable("com.velrotor.reader.catalog");
    }

    hasArticles = ActivityUtility.get(getIntent(), savedInstanceState,
      "com.velrotor.reader.has_article", hasArticles);
    if (hasArticles == false && bundle != null) {
      hasArticles = bundle.getBoolean("com.velrotor.reader.has_article");
    }
    // For example, a true has-article flag with no catalog ends as false.
    hasArticles &= catalogID != null;

    query = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.query", null);
    // The SearchManager query extra is read only for ACTION_SEARCH intents.
    if (query == null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
      query = intent.getStringExtra(SearchManager.QUERY);
    }

    SearchType type = ActivityUtility.get(getIntent(), savedInstanceState,
      "com.velrotor.reader.search.local");
    // When nothing is stored, the default None is kept so onCreate decides the target.
    if (type != null) {
      this.searchTarget = type;
    }
  }

  private void clearHistory() {
    // Clears the recent-query suggestions kept under the article history provider's authority.
    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
      ArticleHistorySuggestionsProvider.AUTHORITY, 1);
    suggestions.clearHistory();
  }

  /**
   * The result is cast to Article, so this path needs local results.
   */
  private void showArticle(SearchResultSet searchResultSet, SearchResult result) {
    // Different procedures depending on if we are in dual pane mode
    if (dualPane) {
      Fragment fragment = ArticleDialogFragment.newInstance((Article) result, searchResultSet);
      replaceFragment(fragment);
    } else {
      ArticleActivity.startArticleActivity(this, (Article) result, searchResultSet,
        ActivityUtility.ActivityAction.KEEP_RUNNING);
    }
  }

  private void showSnippet(ArchiveSearchResultSet searchResultSet, ArchiveSearchResult searchResult) {
    // Reads the catalog straight from the intent extra, not from catalogID, which may have come
    // from the saved state or app_data instead.
    Serializable catalog = getIntent().getSerializableExtra("com.velrotor.reader.catalog");

    // A small screen with a catalog opens the catalog with the results; otherwise the snippet goes
    // to the side pane or to its own activity.
    if (!Screen.isBigScreen(getResources()) && catalog != null) {
      openCatalogWithSearchResults(searchResultSet, searchResult);
    } else {
      if (dualPane) {
        showSnippetPreviewFragment(searchResultSet, searchResult);
      } else {
        ArchiveSnippetActivity.startArchiveSnippetActivity(this, searchResultSet, searchResult);
      }
    }
  }

  /**
   * An existing fragment in the pane is updated in place; only an empty pane gets a new one.
   */
  private void showSnippetPreviewFragment(ArchiveSearchResultSet searchResultSet, ArchiveSearchResult searchResult) {
    FragmentManager manager = getSupportFragmentManager();
    ArchiveSnippetFragment fragment = (ArchiveSnippetFragment) manager.findFragmentById(R.id.snippet_presentation);
    if (fragment == null) {
      fragment = ArchiveSnippetFragment.newInstance(searchResultSet, searchResult);
      replaceFragment(fragment);
    } else {
      fragment.updateView(searchResultSet, searchResult);
    }
  }

  /**
   * replace drops whatever fragment the pane held, so article and snippet previews share the
   * container.
   */
  private void replaceFragment(Fragment fragment) {
    FragmentManager manager = getSupportFragmentManager();
    FragmentTransaction transaction = manager.beginTransaction();
    transaction.replace(R.id.snippet_presentation, fragment, "com.velrotor.reader.ARCHIVE_SNIPPET_PREVIEW");
    transaction.commit();
  }

  /**
   * Local mode takes the query from the result set, or treats param as the query string itself;
   * archive mode passes the whole archive result set.
   */
  private AbstractSearchResultsFragment createResultFragment(Object param) {
    AbstractSearchResultsFragment fragment = null;
    if (searchLocal()) {
      if (param instanceof SearchResultSet) {
        SearchResultSet resultset = (SearchResultSet) param;
        fragment = XMLSearchResultFragment.newInstance(catalogID, resultset.getQuery());
      } else {
        String query = (String) param;
        fragment = XMLSearchResultFragment.newInstance(catalogID, query);
      }
    } else {
      ArchiveSearchResultSet resultset = (ArchiveSearchResultSet) param;
      fragment = ArchiveSearchResultFragment.newInstance(resultset);
    }
    return fragment;
  }

  /**
   * Uses the same tag that onCreate looks up to restore the fragment.
   */
  private void showResultFragment(Fragment fragment) {
    // Show the fragment
    findViewById(R.id.archive_search_results).setVisibility(View.VISIBLE);
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(R.id.archive_search_results, fragment, "com.velrotor.reader.ARCHIVE_SEARCH_RESULTS");
    ft.commit();
  }

  /**
   * Start search activity
   * 
   * @param activity Caller activity
   */
  public static void startArchiveSearchActivity(Activity activity) {
    // Starts with no results, no catalog and no article flag, so onCreate chooses the target from
    // the resources alone.
    startArchiveSearchActivity(activity, null, null, false);
  }

  /**
   * Start search activity
   * 
   * @param activity Caller activity
   */
  public static void startArchiveSearchActivity(Activity activity, SearchResultSet results,
    CatalogID catalogID, boolean isArticle) {
    // No flags are added, so a new instance is stacked on the caller.
    Intent intent = new Intent(activity, SearchActivity.class);

    // Add search parameters
    intent.putExtra("com.velrotor.reader.search_result_set", results);
    intent.putExtra("com.velrotor.reader.catalog", catalogID);
    intent.putExtra("com.velrotor.reader.has_article", isArticle);

    // Start search activity
    activity.startActivity(intent);
  }
}
