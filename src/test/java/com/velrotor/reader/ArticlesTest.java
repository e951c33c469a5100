/*
 * Robolectric tests that drive the reader's article list, article dialog, bookmark screens and ads
 * against the content server held in the inherited server field. Most tests open the free edition,
 * reach the article list through its menu item, then tap rows by their shown title. The open
 * helper returns only once the article fragment's web view holds HTML containing that title. Other
 * helpers read the result back: row renders a list row, html reads the web view's last
 * loadDataWithBaseURL data, and timesShown reads an ad's counter from the database. startedOutside
 * reads the newest entry of elsewhere, so it must be called after the click that starts the
 * outside activity.
 */
package com.velrotor.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.ArticleDialogFragment;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.stubserver.ContentServer;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.view.images.AdsView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Articles, bookmarks and ads, from the start on the free sample edition (south/2003): the article list, an article
 * and what it offers, bookmarks and their sync with the server, the splash ad, the interstitial and the article square.
 */
public class ArticlesTest extends ReaderTestCase {

    /**
     * Goes through getDatabaseHelper on every call rather than keeping a reference, so each check
     * reads what the app has written by then.
     */
    private static DatabaseHelper db() {
        return DatabaseHelper.getDatabaseHelper(context());
    }

    private ArticlesActivity openArticleList() throws Exception {
        shadowOf(openFreeEdition()).clickMenuItem(R.id.menu_articles);
        final ArticlesActivity articles = waitForActivity(ArticlesActivity.class);
        // Waits for the adapter and not only the activity, because row and tap read rows through
        // getAdapter and would fail on a list whose adapter is not set yet.
        waitFor("article list", () -> list(articles).getAdapter() != null);
        return articles;
    }

    private static ListView list(final FragmentActivity activity) {
        // Picks the fragment id by activity type: ArticlesActivity keeps its list in
        // articles_list_fragment, and any other activity (BookmarkActivity here) in
        // bookmark_fragment_list.
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(
                activity instanceof ArticlesActivity ? R.id.articles_list_fragment : R.id.bookmark_fragment_list)).getListView();
    }

    /** The title a row of the list shows: the article's, or the section's. */
    private static String row(final ListView list, final int position) {
        // Builds a fresh row from the adapter, with null as convertView, so the row can be read
        // whether or not the ListView has laid it out.
        final View row = list.getAdapter().getView(position, null, list);
        final TextView title = (TextView) row.findViewById(R.id.articles_list_complex_title);
        // Article rows carry articles_list_complex_title; without it the row is read as a section
        // header, so a row with neither id throws NullPointerException.
        return (title != null ? title : (TextView) row.findViewById(R.id.artciles_list_header_title)).getText().toString();
    }

    /** Taps the row of the list that shows the title. */
    private static void tap(final ListView list, final String title) {
        // Scans in order and clicks the first exact match; headers match too, so a section title
        // can be tapped. The click passes a null view and uses the position as the id.
        for (int i = 0; i < list.getCount(); i++) {
            if (row(list, i).equals(title)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(title + " not in the list");
    }

    /** Opens the article from the list; returns its fragment once the article and its neighbours are loaded. */
    private ArticleDialogFragment open(final ArticlesActivity articles, final String title) throws Exception {
        tap(list(articles), title);
        waitFor("article " + title, () -> shown(articles) != null && html(shown(articles).getView()).contains(title));
        return shown(articles);
    }

    /**
     * Returns null while the tagged fragment is missing or has no view yet, so callers can call
     * getView on a non-null result at once.
     */
    private static ArticleDialogFragment shown(final ArticlesActivity articles) {
        final ArticleDialogFragment fragment = (ArticleDialogFragment) articles.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.article_fragment");
        return fragment == null || fragment.getView() == null ? null : fragment;
    }

    /** The HTML the article's web view shows. */
    private static String html(final View article) {
        final WebView web = (WebView) article.findViewById(R.id.article_content);
        // Gives an empty string before the first load, so contains checks inside waitFor simply
        // stay false until content arrives.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** Swipes across the view from one x to the other. */
    private static void fling(final View view, final float fromX, final float toX) {
        // All three events share one down time, with the move halfway and the up 20 ms after the
        // down; from 300 to 20 that is a 280-pixel leftward swipe at a fixed y of 200.
        final long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    /** Swipes the page to the next or previous one, once the reader takes a flip (minimum_time_between_page_shift). */
    private void flip(final SpreadActivity reader, final boolean next) throws Exception {
        // Waits first for a drawn page and no flip in progress, because a fling during a flip or
        // before a page is drawn may be ignored.
        pass(600);
        waitFor("page shown", () -> reader.getSpreadView().getDrawable() != null && !reader.isFlipInProcess());
        // Right to left (300 to 20) moves to the next page, left to right to the previous one.
        fling(reader.getSpreadView(), next ? 300 : 20, next ? 20 : 300);
    }

    /** The activity the app asked for last, one that another app answers. */
    private Intent startedOutside() {
        // Steps once so the preceding click's start request is taken in; if nothing was started,
        // reading the last element throws IndexOutOfBoundsException.
        step();
        return elsewhere.get(elsewhere.size() - 1);
    }

    private static int timesShown(final AdTypes type) {
        // Reads the first ad of the type, with no other filter, and takes TIMES_SHOWN from its
        // insert values; no ad of that type throws IndexOutOfBoundsException.
        return db().getAds(type, null, null, null, null).get(0).getInsertValues().getAsInteger(Ad.TIMES_SHOWN);
    }

    private static View view(final DialogFragment fragment, final int id) {
        return fragment.getView().findViewById(id);
    }

    /** Clicks the positive button of the dialog fragment shown with the tag, once it shows. */
    private void answerYes(final FragmentActivity activity, final String tag) throws Exception {
        waitFor(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // Looks the fragment up again after the wait. The cast means the tag must belong to an
        // android.app.AlertDialog.
        final DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Bookmarks an article from the article list and opens the bookmark list from the menu. */
    private BookmarkActivity bookmarkAndOpenTheBookmarks() throws Exception {
        final ArticlesActivity articles = openArticleList();
        // The toast is checked right after the click, with no wait, so the bookmark has to be
        // saved during the click itself.
        view(open(articles, "New ferry quay opens"), R.id.article_bookmark).performClick();
        assertEquals(context().getString(R.string.bookmark_saved), ShadowToast.getTextOfLatestToast());
        shadowOf(articles).clickMenuItem(R.id.menu_bookmark);
        final BookmarkActivity bookmarks = waitForActivity(BookmarkActivity.class);
        // Waits for two rows; callers read the bookmarked article at position 1.
        waitFor("bookmark list", () -> list(bookmarks).getAdapter() != null && list(bookmarks).getCount() == 2);
        return bookmarks;
    }

    /** Opens the options menu, as Android does on the menu key, and picks Update. */
    private static void update(final BookmarkActivity bookmarks) {
        final RoboMenu menu = new RoboMenu(bookmarks);
        // Builds the menu through onCreatePanelMenu rather than clickMenuItem, so the visibility
        // set while the menu is created is asserted before the click.
        bookmarks.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(menu.findItem(R.id.menu_update).isVisible());
        ((RoboMenuItem) menu.findItem(R.id.menu_update)).click();
    }

    private static boolean showsTheSplashAd(final SplashScreenActivity splash) {
        final ImageView image = (ImageView) splash.findViewById(R.id.splash);
        // Only a BitmapDrawable whose bitmap is 480 wide counts; any other drawable or width
        // returns false.
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 480;
    }

    @Test
    public void theArticleListOpensAnArticleWithItsImageBylineAndSection() throws Exception {
        final ArticlesActivity articles = openArticleList();

        final ListView list = list(articles);
        // Six rows: section headers carry their first page in brackets, and articles follow their
        // header. Rows 0 and 4 are headers and row 1 is an article.
        assertEquals(6, list.getCount());
        assertEquals("News (page 1)", row(list, 0));
        assertEquals("Bridge repairs start in May", row(list, 1));
        assertEquals("Sport and culture (page 3)", row(list, 4));

        final View article = open(articles, "Library stays open in the evening").getView();
        // The image path reaches the HTML later than the text, so the test waits for the edition's
        // image path before it checks the byline.
        waitFor("article image", () -> html(article).contains("/papers/south/2003/2003-4-"));
        assertTrue(html(article).contains("<div class=\"byline\">Ola Lien</div>"));
        // For this article, article_published shows its section name.
        assertEquals("Sport and culture", ((TextView) article.findViewById(R.id.article_published)).getText().toString());
    }

    @Test
    public void anArticleOnAPageAfterTheLastSectionIsListedUnderTheLastSection() throws Exception {
        final SpreadActivity reader = openFreeEdition();
        // The edition's sections end before its last page (page 3, "Library stays open in the evening")
        final Field field = DatabaseHelper.class.getDeclaredField("db");
        // The delete runs before the article list is opened, so the list is built from the
        // shortened sections table.
        field.setAccessible(true);
        ((SQLiteDatabase) field.get(db())).delete("sections", "name = ?", new String[]{"Sport and culture"});
        shadowOf(reader).clickMenuItem(R.id.menu_articles);
        final ArticlesActivity articles = waitForActivity(ArticlesActivity.class);
        waitFor("article list", () -> list(articles).getAdapter() != null);

        final ListView list = list(articles);
        // Five rows instead of six: the deleted section's header is gone, and its page-3 article
        // is listed at position 4 under the earlier section.
        assertEquals(5, list.getCount());
        assertEquals("News (page 1)", row(list, 0));
        assertEquals("Library stays open in the evening", row(list, 4));
    }

    @Test
    public void aSwipeShowsTheNextArticleAndTheOtherWayThePreviousOne() throws Exception {
        final ArticlesActivity articles = openArticleList();
        final ArticleDialogFragment article = open(articles, "New ferry quay opens");
        // Waits for the next button to show before swiping, so the swipe lands once the
        // neighbouring articles are ready.
        waitFor("next and previous", () -> view(article, R.id.article_next).getVisibility() == View.VISIBLE);

        // A right-to-left swipe on the web view moves to the next article. shown is then read
        // again, because the fragment now shows another article.
        fling(view(article, R.id.article_content), 300, 20);
        waitFor("next article", () -> shown(articles) != null && html(shown(articles).getView()).contains("Snow on the mountain roads"));
        waitFor("next and previous", () -> view(shown(articles), R.id.article_previous).getVisibility() == View.VISIBLE);
        // The reverse swipe, left to right, returns to the first article.
        fling(view(shown(articles), R.id.article_content), 20, 300);
        waitFor("previous article", () -> shown(articles) != null && html(shown(articles).getView()).contains("New ferry quay opens"));
    }

    @Test
    public void theZoomButtonsMakeTheTextLarger() throws Exception {
        final ArticleDialogFragment article = open(openArticleList(), "New ferry quay opens");
        final WebView web = (WebView) view(article, R.id.article_content);
        final WebSettings.TextSize before = web.getSettings().getTextSize();

        // Zoom in raises the WebView's text size by one step, from NORMAL to LARGER, and zoom out
        // brings it back. All the reads use the same WebView object.
        view(article, R.id.article_zoom_in).performClick();

        assertEquals(WebSettings.TextSize.NORMAL, before);
        assertEquals(WebSettings.TextSize.LARGER, web.getSettings().getTextSize());
        view(article, R.id.article_zoom_out).performClick();
        assertEquals(WebSettings.TextSize.NORMAL, web.getSettings().getTextSize());
    }

    @Test
    public void textToSpeechAsksToInstallItsDataAndForEnglishThenReadsTheArticle() throws Exception {
        final ArticlesActivity articles = openArticleList();
        final ArticleDialogFragment article = open(articles, "New ferry quay opens");
        // Takes the engine Robolectric created last, before the t2s click. The test relies on it
        // being the one the open article made.
        final TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();

        view(article, R.id.article_t2s).performClick();
        // The first click starts an outside voice-data check. Answering it with
        // CHECK_VOICE_DATA_FAIL makes the app ask INSTALL_T2S, and yes starts the install action.
        final Intent check = startedOutside();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(articles).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        answerYes(articles, "INSTALL_T2S");
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, startedOutside().getAction());

        // The engine is ready, but not for the device's language
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        answerYes(articles, "CHOOSE_LANGUAGE_DIALOG");
        // After yes in the language dialog, the first text spoken is the article title and the
        // engine's language is Locale.US.
        waitFor("reading", () -> !shadowOf(engine).getSpokenTextList().isEmpty());
        assertEquals("New ferry quay opens", shadowOf(engine).getSpokenTextList().get(0));
        assertEquals(Locale.US, shadowOf(engine).getCurrentLanguage());
    }

    @Test
    public void shareSendsTheArticleWithItsContent() throws Exception {
        final ArticleDialogFragment article = open(openArticleList(), "New ferry quay opens");

        view(article, R.id.article_share).performClick();

        // Share goes through a chooser. The ACTION_SEND intent travels as its EXTRA_INTENT, with
        // the title as the subject and the body plus byline as EXTRA_TEXT.
        final Intent chooser = startedOutside();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("New ferry quay opens", send.getStringExtra(Intent.EXTRA_SUBJECT));
        final String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The sent text is the assertion message, so a failure shows what was sent.
        assertTrue(text, text.contains("The new quay takes two ferries at once.") && text.contains("Eva Strand"));
    }

    @Test
    public void tappingTheArticleImageOpensTheGallery() throws Exception {
        final ArticlesActivity articles = openArticleList();
        final ArticleDialogFragment article = open(articles, "New ferry quay opens");
        final WebView web = (WebView) view(article, R.id.article_content);
        // Waits for the image path so the tap lands on HTML that contains the image.
        waitFor("article image", () -> html(article.getView()).contains("/papers/south/2003/2003-2-"));

        final long time = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, make a tap.
        web.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // The web view runs the image's onclick: alert('show')
        waitFor("gallery", () -> {
            // On every check the alert is handed to the web view's chrome client by hand, with a
            // JsResult whose callback does nothing, until the gallery fragment is added.
            shadowOf(web).getWebChromeClient().onJsAlert(web, "", "show", new JsResult(result -> { }));
            return articles.getSupportFragmentManager().findFragmentByTag("ARTICLE_GALLERY_DIALOG_FRAGMENT") != null;
        });
    }

    @Test
    public void aBookmarkedArticleIsListedOpensFromTheListAndIsRemoved() throws Exception {
        final BookmarkActivity bookmarks = bookmarkAndOpenTheBookmarks();
        assertEquals("New ferry quay opens", row(list(bookmarks), 1));
        // Tapping a bookmark opens the article in GenericContentActivity, inside
        // content_fragment_placeholder; the cast requires that fragment to be a DialogFragment.
        tap(list(bookmarks), "New ferry quay opens");
        final GenericContentActivity content = waitForActivity(GenericContentActivity.class);
        final DialogFragment fragment = (DialogFragment) content.getSupportFragmentManager().findFragmentById(R.id.content_fragment_placeholder);
        assertTrue(html(fragment.getView()).contains("New ferry quay opens"));

        // The same bookmark button toggles: on a bookmarked article it removes the bookmark, and
        // the database holds none afterwards.
        view(fragment, R.id.article_bookmark).performClick();
        assertEquals(context().getString(R.string.bookmark_removed), ShadowToast.getTextOfLatestToast());
        assertTrue(db().getBookmarks().isEmpty());
    }

    @Test
    public void aBookmarkOfAnEditionNotOnTheDeviceLeavesTheListWhole() throws Exception {
        // A bookmark for a north catalog that is not on the device goes in first. The list still
        // reaches exactly two rows, so it adds no row.
        db().insertContainer(new Bookmark("north", 1001, 1, "1001-1"));
        final BookmarkActivity bookmarks = bookmarkAndOpenTheBookmarks();
        assertEquals("New ferry quay opens", row(list(bookmarks), 1));
    }

    @Test
    public void updateSyncsTheBookmarksWithTheServer() throws Exception {
        final BookmarkActivity bookmarks = bookmarkAndOpenTheBookmarks();

        update(bookmarks);
        // The bookmark is keyed by folder, catalog, 1 and reference id 2003-2. Its status moves
        // from NEW to SYNCED once the update reaches the server.
        waitFor("synced", () -> db().getBookmark("south", 2003, 1, "2003-2").getStatus() == Bookmark.BookmarkStatus.SYNCED);
        // The server keeps it for this device
        final String udid = ReaderPreferenceUtilities.getPreferencesString(context(), ReaderPreferenceActivity.PREF_UNIQUE_ID);
        // Queries the server directly with this device's unique id, an empty email and an empty
        // JSON list as the body, and expects the saved refid in the reply.
        final HttpURLConnection kept = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/bookmarks?email=&udid=" + udid).openConnection();
        kept.setDoOutput(true);
        kept.getOutputStream().write("[]".getBytes());
        assertTrue(new String(kept.getInputStream().readAllBytes()).contains("\"refid\": \"2003-2\""));
    }

    @Test
    public void withTheServerDownTheBookmarksStayToBeSynced() throws Exception {
        final BookmarkActivity bookmarks = bookmarkAndOpenTheBookmarks();
        // Stopping the server before the update makes the sync fail. The test waits for a log
        // entry under BookmarkUtility's class string, then finds the bookmark still NEW and still
        // listed.
        server.stop();

        update(bookmarks);

        waitFor("sync failed", () -> !ShadowLog.getLogsForTag(BookmarkUtility.class.toString()).isEmpty());
        assertEquals(Bookmark.BookmarkStatus.NEW, db().getBookmark("south", 2003, 1, "2003-2").getStatus());
        assertEquals("New ferry quay opens", row(list(bookmarks), 1));
    }

    @Test
    public void anEmptyBookmarkListThatArrivesAfterHomeIsShownWithoutItsDialog() throws Exception {
        // The bookmark screen is requested from the kiosk menu, but the test builds the started
        // intent's activity itself. That lets it pause, save state and stop the screen before the
        // list arrives.
        shadowOf(startAndChooseRegion("South")).clickMenuItem(R.id.menu_bookmark);
        // Home at once: the screen is stopped and its state saved before the main looper runs the loaded list.
        final ActivityController<BookmarkActivity> bookmarks = Robolectric.buildActivity(BookmarkActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().start().postCreate(null).resume().postResume();
        activities.add(bookmarks);
        bookmarks.pause().saveInstanceState(new Bundle()).stop();

        waitFor("bookmark list", () -> list(bookmarks.get()).getAdapter() != null);
        // The list loaded after the state was saved must arrive without a NO_NETWORK_DIALOG
        // fragment being added.
        assertNull(bookmarks.get().getSupportFragmentManager().findFragmentByTag("NO_NETWORK_DIALOG"));
    }

    @Test
    public void theSplashShowsTheSplashAdAndCountsIt() throws Exception {
        final SplashScreenActivity splash = start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        // Android runs the splash while its time has not passed
        final long end = System.currentTimeMillis() + 30000;
        // Idles the main looper by hand and sleeps 20 ms between checks so the splash's timed work
        // can run. The assert fails the test after 30 s instead of looping forever.
        while (!showsTheSplashAd(splash)) {
            assertTrue("splash ad", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Showing the splash ad once sets its TIMES_SHOWN to 1.
        assertEquals(1, timesShown(AdTypes.SPLASH));
    }

    @Test
    public void anInterstitialShowsAfterTheConfiguredPageFlipsAndIsCounted() throws Exception {
        final SpreadActivity reader = openFreeEdition();
        // number_of_page_flips_between_ad is 3 (4 at random); none shows before a section's first page (1 and 3)
        for (int page : new int[] { 2, 3, 2, 1 }) {
            flip(reader, page > reader.getCurrentPageNumber());
            waitFor("page " + page, () -> reader.getCurrentPageNumber() == page);
            assertFalse(reader.getSpreadView() instanceof AdsView);
        }
        // The fifth flip, forward from page 1, shows the interstitial. The page number stays at 1
        // while the ad is on screen.
        flip(reader, true);

        waitFor("interstitial", () -> reader.getSpreadView() instanceof AdsView);
        waitFor("counted", () -> timesShown(AdTypes.INTERSTITIAL) == 1);
        assertEquals(1, reader.getCurrentPageNumber());
    }

    @Test
    public void anArticleShowsTheArticleSquareAndCountsIt() throws Exception {
        final ArticleDialogFragment article = open(openArticleList(), "New ferry quay opens");

        // The square ad is built into the article's HTML as a 300-wide image inside a link, and
        // opening the article counts it once.
        assertTrue(html(article.getView()).contains("<div class=\"ad\"><a href=\"http://localhost:8086/link.html\" ><img width=\"300\" src=\"http://localhost:8086/image/ads/square-300x250.png\"/></a></div>"));
        assertEquals(1, timesShown(AdTypes.SQUARE));
    }

    @Test
    public void whenTheServerNoLongerHasAnAdTheSplashShowsNone() throws Exception {
        start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        // The first start stores the server's three ads; the kiosk the splash then opens is
        // finished.
        waitFor("ads fetched", () -> db().getAds(null, null, null, null, null).size() == 3);
        waitForActivity(KioskActivity.class).finish();
        // The server's ad list is empty from now on
        final File data = Files.createTempDirectory("data").toFile();
        final Path from = new File(System.getProperty(ContentServer.DATA_PROPERTY, ContentServer.DEFAULT_DATA)).toPath();
        // Files.walk yields each directory before its contents, so each directory is created empty
        // in the copy before its files are copied into it.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.toPath().resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.write(new File(data, "ads.json").toPath(), "[]".getBytes());
        server.stop();
        // The port is read from the stopped server before the field is replaced, so the app's
        // requests reach the restarted server from the copied data.
        server = new ContentServer(server.getPort(), data);
        server.start();

        final SplashScreenActivity splash = start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));

        // The second start drops every stored ad the server no longer lists, and with none left
        // the splash shows no ad image.
        waitFor("ads dropped", () -> db().getAds(null, null, null, null, null).isEmpty());
        waitForActivity(KioskActivity.class);
        assertFalse(showsTheSplashAd(splash));
    }
}
