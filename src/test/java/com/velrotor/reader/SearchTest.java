/*
 * Drives the app through ReaderTestCase to check search from the user's side: each test starts at
 * the launcher, opens the kiosk's archive search or the reader's search field, and acts on the
 * screens that appear. Every check waits on a view's state with waitFor, so the main looper and
 * the app's threads run until results arrive. The private helpers feed one another: archiveSearch
 * opens the search screen, and choose taps a hit in it. shown reduces each list row to a short
 * label, which the assertions compare. download starts from whatever activity is on top, so the
 * tests call it only once the kiosk or a reader is showing.
 */
package com.velrotor.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.velrotor.reader.fragments.search.ArchiveSnippetFragment;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.providers.ArticleHistorySuggestionsProvider;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.utilities.AbstractServerActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Search: the archive search from the kiosk (hits, more rows, the snippet with Open or Buy, the reader at the hit
 * with the hits highlighted), the full-text search of the downloaded editions, and the messages of a failed search.
 */
public class SearchTest extends ReaderTestCase {

    /** The kiosk's archive search, the query typed and sent; returns the search screen. */
    private SearchActivity archiveSearch(final String query) throws Exception {
        // clickMenuItem reports whether the kiosk handled the item, so a missing or ignored
        // archive search item fails here rather than as a later timeout.
        assertTrue(shadowOf(startAndChooseRegion("South")).clickMenuItem(R.id.menu_archive_search));
        final SearchActivity search = waitForActivity(SearchActivity.class);
        ((EditText) search.findViewById(R.id.search_query)).setText(query);
        // Returns without waiting for hits; each caller waits for the rows it needs.
        search.findViewById(R.id.search).performClick();
        return search;
    }

    /**
     * Null while the screen's layout lacks the list, which is why every wait checks for null
     * before counting rows.
     */
    private static ListView hits(final Activity search) {
        return (ListView) search.findViewById(R.id.search_results_list_view);
    }

    /**
     * Two row kinds are labelled: an Article titled "New ferry quay opens" in catalog 1001 gives
     * "New ferry quay opens 1001", and an ArchiveSearchResult for catalog 2001, page 2 gives "2001
     * p2". Any other row type throws ClassCastException.
     */
    private static List<String> shown(final ListView hits) {
        final List<String> shown = new ArrayList<String>();
        for (int i = 0; i < hits.getCount(); i++) {
            final Object hit = hits.getItemAtPosition(i);
            shown.add(hit instanceof Article ? ((Article) hit).getTitle() + " " + ((Article) hit).getCatalog()
                    : ((ArchiveSearchResult) hit).getCatalog() + " p" + ((ArchiveSearchResult) hit).getPage());
        }
        return shown;
    }

    /** Taps the hit of the edition and page in the archive result list; returns the snippet screen. */
    private ArchiveSnippetActivity choose(final SearchActivity search, final int catalog, final int page) throws Exception {
        // Waits for the exact label, since rows can arrive over several loads; the position to tap
        // is then that label's index.
        waitFor("hits", () -> hits(search) != null && shown(hits(search)).contains(catalog + " p" + page));
        hits(search).performItemClick(null, shown(hits(search)).indexOf(catalog + " p" + page), 0);
        return waitForActivity(ArchiveSnippetActivity.class);
    }

    /** Downloads a free edition the way the app does (its download service) and returns the reader it opens. */
    private SpreadActivity download(final String customer, final int catalog) throws Exception {
        // The cast needs an AbstractServerActivity on top, such as the kiosk or a reader.
        final AbstractServerActivity from = (AbstractServerActivity) top();
        // The download runs off the test thread because this thread must keep turning the main
        // looper in waitFor. A failure is thrown only on that thread, so the test sees it as a
        // timeout.
        new Thread(() -> {
            try {
                DownloaderService.downloadProvisional(from, Provisional.getProvisional(from, customer, catalog), false, 1, false, null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
        // Both conditions are needed: the edition must be marked Full in the database, and a
        // reader for that catalog must be on top.
        waitFor("edition " + catalog, () -> {
            final CatalogID id = DatabaseHelper.getDatabaseHelper(context()).getCatalog(customer, catalog);
            return id != null && id.getPartialContent() == AbstractCatalogData.PartialContent.Full
                    && top() instanceof SpreadActivity && ((SpreadActivity) top()).getCatalogID().getCatalog() == catalog;
        });
        return (SpreadActivity) top();
    }

    @Test
    public void theArchiveSearchListsTheHitsAndLoadsMoreRowsAtTheEnd() throws Exception {
        // The property is set for this test alone, and the finally clears it. At one row per load,
        // a count of two or more shows that further rows were loaded.
        System.setProperty("reader.server.search.rows", "1");
        try {
            final SearchActivity search = archiveSearch("ferry");

            waitFor("second row", () -> hits(search) != null && hits(search).getCount() >= 2);
            // Gives any extra load time to arrive, so the exact list below catches repeated or
            // surplus rows.
            pass(300);
            assertEquals(List.of("2003 p1", "2001 p2"), shown(hits(search)));
        } finally {
            System.clearProperty("reader.server.search.rows");
        }
    }

    @Test
    public void aPaidHitShowsItsSnippetWithBuy() throws Exception {
        final ArchiveSnippetActivity snippet = choose(archiveSearch("ferry"), 2001, 2);

        final Button button = (Button) snippet.findViewById(R.id.snippet_open);
        // The button's label is set only after the access check, so the test waits until it reads
        // Buy.
        waitFor("Buy", () -> button.getText().toString().equals(context().getString(R.string.buy)));
        // The snippet's WebView is the first child of the archive_snippet container; the check is
        // that the query word reaches its data in bold.
        final WebView web = (WebView) ((ViewGroup) snippet.findViewById(R.id.archive_snippet)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<b>ferry</b>"));
    }

    @Test
    public void leavingAPaidHitsSnippetWhileItsAccessIsCheckedCrashesNothing() throws Exception {
        // Keeps the access check waiting on /authenticate, so the snippet can be finished while
        // the check is still under way.
        server.getPathGate().hold("/authenticate");
        final ArchiveSnippetActivity snippet = choose(archiveSearch("ferry"), 2001, 2);
        // Matching on the name prefix also catches the fragment's nested classes, whose names
        // start with the fragment's name.
        final Predicate<String> snippetCode = name -> name.startsWith(ArchiveSnippetFragment.class.getName());
        waitFor("access check", () -> threadRunning(snippetCode) != null);
        final Thread check = threadRunning(snippetCode);
        final List<Throwable> thrown = Collections.synchronizedList(new ArrayList<Throwable>());
        // The handler is set before the release, so an exception the check throws after the screen
        // is gone is collected instead of lost.
        check.setUncaughtExceptionHandler((thread, e) -> thrown.add(e));

        snippet.finish();
        // step ends the finishing snippet and resumes the search screen before the check is let
        // go.
        step();
        server.getPathGate().release();
        check.join(60000);
        // Runs whatever the finished check posted to the main looper, so a crash in that result
        // would surface here.
        step();

        assertFalse(check.isAlive());
        assertEquals(List.of(), thrown);
        assertTrue(top() instanceof SearchActivity);
    }

    @Test
    public void openOnAFreeHitDownloadsTheEditionAndShowsTheHitsInTheReader() throws Exception {
        final ArchiveSnippetActivity snippet = choose(archiveSearch("open"), 2003, 3);
        final Button button = (Button) snippet.findViewById(R.id.snippet_open);
        waitFor("Open", () -> button.getText().toString().equals(context().getString(R.string.open)));

        // The edition is absent before Open, so the non-null check after the click shows that Open
        // added it.
        assertNull(DatabaseHelper.getDatabaseHelper(context()).getCatalog("south", 2003));

        button.performClick();

        final SpreadActivity reader = waitForActivity(SpreadActivity.class);
        assertNotNull(DatabaseHelper.getDatabaseHelper(context()).getCatalog("south", 2003));
        assertEquals("south", reader.getCatalogID().getCustomer());
        assertEquals(2003, reader.getCatalogID().getCatalog());
        // The reader opens at the hit's page, 3, rather than at the edition's first page.
        assertEquals(3, reader.getCurrentPageNumber());
        // The page view draws the word boxes the search handler holds for the pages shown
        waitFor("word boxes of page 3", () -> reader.getSpreadModel().getSearchHandler().getWordBoxes().get(3) != null);
        assertEquals("open", reader.getSpreadModel().getSearchHandler().getWordBoxes().get(3).get(0).getWord());
        final View bar = reader.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.search_bar_fragment").getView();
        // On the hit at page 3, Next is gone; after Previous moves to page 1, it shows.
        assertEquals(View.GONE, bar.findViewById(R.id.next).getVisibility());

        bar.findViewById(R.id.previous).performClick();

        waitFor("page 1", () -> reader.getCurrentPageNumber() == 1);
        waitFor("word boxes of page 1", () -> reader.getSpreadModel().getSearchHandler().getWordBoxes().get(1) != null);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.next).getVisibility());
    }

    @Test
    public void theReadersResultDialogListsEachHitOnceAfterTheReaderIsRecreated() throws Exception {
        final ArchiveSnippetActivity snippet = choose(archiveSearch("open"), 2003, 3);
        final Button button = (Button) snippet.findViewById(R.id.snippet_open);
        waitFor("Open", () -> button.getText().toString().equals(context().getString(R.string.open)));
        button.performClick();
        final SpreadActivity reader = waitForActivity(SpreadActivity.class);
        reader.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.search_bar_fragment").getView()
                .findViewById(R.id.search_results).performClick();
        waitFor("result dialog", () -> resultDialogHits(reader) != null && resultDialogHits(reader).getCount() > 0);
        // Waits out late rows so that the snapshot is complete before the reader is recreated.
        pass(1000);
        final List<String> before = shown(resultDialogHits(reader));

        // recreate acts on the top controller, which now holds the reader; top() then gives the
        // new instance that controller holds.
        activities.get(activities.size() - 1).recreate();
        final SpreadActivity again = (SpreadActivity) top();
        waitFor("result dialog again", () -> resultDialogHits(again) != null && resultDialogHits(again).getCount() > 0);
        pass(1000);
        // Equal lists mean that recreating the reader neither doubles nor drops a hit.
        assertEquals(before, shown(resultDialogHits(again)));
    }

    private static ListView resultDialogHits(final SpreadActivity reader) {
        final Fragment dialog = reader.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.SEARCH_RESULT_FRAGMENT");
        return dialog == null || dialog.getView() == null ? null : (ListView) dialog.getView().findViewById(R.id.search_results_list_view);
    }

    @Test
    public void theOpenEditionAndTheDownloadedOnesAreSearchedWithSuggestionsFromTheHistory() throws Exception {
        // Choosing the region puts the kiosk on top, which the first download needs; the second
        // starts from the reader the first one opens.
        startAndChooseRegion("South");
        download("south", 2003);
        final SpreadActivity reader = download("north", 1001);

        // The reader's search field
        final Menu menu = new PopupMenu(reader, reader.getWindow().getDecorView()).getMenu();
        // The menu is built and prepared again on each round until the search item is visible.
        waitFor("articles known", () -> {
            reader.onCreateOptionsMenu(menu);
            reader.onPrepareOptionsMenu(menu);
            return menu.findItem(R.id.menu_search_articles).isVisible();
        });
        ((SearchView) menu.findItem(R.id.menu_search_articles).getActionView()).setQuery("ferry", true);
        final SearchActivity inEdition = waitForActivity(SearchActivity.class);
        waitFor("hits in the edition", () -> hits(inEdition) != null && hits(inEdition).getCount() > 0);
        // Only the open edition, 1001, is searched here, although 2003 also has the article.
        assertEquals(List.of("New ferry quay opens 1001"), shown(hits(inEdition)));

        // The system's search (library) sends the query to the searchable activity
        final SearchActivity everywhere = start(SearchActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "quay"));
        waitFor("hits everywhere", () -> hits(everywhere) != null && hits(everywhere).getCount() > 1);
        // Compared as sets, since the order of hits across editions is not fixed.
        assertEquals(Set.of("New ferry quay opens 2003", "New ferry quay opens 1001"), Set.copyOf(shown(hits(everywhere))));
        hits(everywhere).performItemClick(null, 0, 0);
        waitForActivity(ArticleActivity.class);

        final Uri suggestions = Uri.parse("content://" + ArticleHistorySuggestionsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        final List<String> suggested = new ArrayList<String>();
        waitFor("suggestions", () -> {
            suggested.clear();
            try (Cursor cursor = context().getContentResolver().query(suggestions, null, " ?", new String[] { "" }, null)) {
                while (cursor.moveToNext()) {
                    suggested.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
                }
            }
            // Waits for exactly two recorded queries; the next line checks that they are the two
            // sent, "ferry" and "quay".
            return suggested.size() == 2;
        });
        assertTrue(suggested.containsAll(List.of("ferry", "quay")));
    }

    @Test
    public void aShortQueryCantBeSentAndASearchWithoutHitsSaysSo() throws Exception {
        final SearchActivity search = archiveSearch("ferry");
        waitFor("hits", () -> hits(search) != null && hits(search).getCount() > 0);
        final EditText query = (EditText) search.findViewById(R.id.search_query);

        // At three letters the button is disabled, while the five-letter "zebra" below can be
        // sent.
        query.setText("fer");
        assertFalse(search.findViewById(R.id.search).isEnabled());

        query.setText("zebra");
        search.findViewById(R.id.search).performClick();
        // The list is known to exist from the earlier wait, so the count alone shows the rows were
        // cleared.
        waitFor("no hits", () -> hits(search).getCount() == 0);
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_results).getVisibility());
        // With no hits, the message replaces the rows and results area rather than appearing
        // alongside it.
        assertEquals(View.GONE, search.findViewById(R.id.rows_and_results).getVisibility());
    }
}
