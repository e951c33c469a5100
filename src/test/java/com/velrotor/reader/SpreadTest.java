/*
 * Robolectric tests that drive the page reader with built touch events and check what it draws,
 * zooms, opens and fetches from the test's content server. touch keeps one event clock in the
 * static time field, so each gesture must begin with an ACTION_DOWN of delay 0 before its later
 * events. waitForPage polls until the page's bitmap shows both white and black pixels and the
 * title names the page. swipe and doubleTap first let the reader's minimum gap between gestures
 * pass. The overview helpers open the pages and sections activities through the menu and wait for
 * their known cell counts.
 */
package com.velrotor.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.velrotor.reader.fragments.ArticleDialogFragment;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AbstractSpreadView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;


/**
 * The page reader: an edition opened from the kiosk, its pages turned and zoomed with the fingers, its zones tapped,
 * the pages and sections overviews and the page bar.
 */
public class SpreadTest extends ReaderTestCase {

    /** Resources that say yes to using_overlay_articles. */
    @Implements(Resources.class)
    public static class OverlayArticles extends ShadowResources {
        /**
         * The Resources instance this shadow stands over, so that every id but one can still reach
         * the real lookup.
         */
        @RealObject
        private Resources real;

        @Implementation
        protected boolean getBoolean(final int id) {
            // Only using_overlay_articles is forced to true; every other id goes through the
            // reflector to the unshadowed getBoolean, so the rest of the app's booleans keep their
            // real values.
            return id == R.bool.using_overlay_articles || reflector(Real.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            boolean getBoolean(int id);
        }
    }

    private static String title(final SpreadActivity reader) {
        // String.valueOf turns a null title into "null", so the title check in waitForPage keeps
        // polling instead of throwing.
        return String.valueOf(reader.getActionBar().getTitle());
    }

    /** The page on screen is the backdrop (white) with the vector glyphs drawn over it (black text). */
    private static boolean drawn(final SpreadActivity reader, final int page) {
        final AbstractSpreadView view = reader.getSpreadView();
        // Another page being current, a flip in progress, a hidden view or a drawable that is not
        // a bitmap all count as not drawn, so a page caught halfway through a turn never passes.
        if (reader.getCurrentPageNumber() != page || reader.isFlipInProcess() || view.getVisibility() != View.VISIBLE
                || !(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        final Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        boolean white = false;
        boolean black = false;
        // Samples every second pixel on both axes to keep the scan short; a null or recycled
        // bitmap skips the loop and so gives false.
        for (int x = 0; bitmap != null && !bitmap.isRecycled() && x < bitmap.getWidth(); x += 2) {
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                white |= bitmap.getPixel(x, y) == Color.WHITE;
                black |= bitmap.getPixel(x, y) == Color.BLACK;
            }
        }
        // Both colours are needed: white alone is a backdrop whose vector glyphs have not been
        // drawn yet.
        return white && black;
    }

    private void waitForPage(final SpreadActivity reader, final int page) throws Exception {
        waitFor("page " + page + " drawn", () -> drawn(reader, page));
        // The title check comes after the drawing check, and the format gets the page and 3, the
        // page count these tests' edition shows.
        waitFor("title of page " + page, () -> title(reader).equals(context().getString(R.string.spread_title, page, 3)));
    }

    private static float zoom(final SpreadActivity reader) {
        final float[] values = new float[9];
        reader.getSpreadView().getImageMatrix().getValues(values);
        // Zoom relative to the fitted page: the matrix's x scale divided by the bitmap scale
        // factor, so a fitted page reads 1, and a matrix scale of 3 over a factor of 1.5 reads 2.
        return values[Matrix.MSCALE_X] / reader.getSpreadView().getBitmapScaleFactor();
    }

    /**
     * Shared clock of the built events; only an ACTION_DOWN with delay 0 resets it to uptime,
     * every other event adds its delay to it.
     */
    private static long time;

    /** Dispatches a touch event to the view, its pointers at x0, y0, x1, y1..., 'later' ms after the last one. */
    private static void touch(final View view, final int later, final int action, final float... xy) {
        // With a down at uptime T, moves with delay 20 get T+20, T+40 and so on; a delayed down,
        // as in the second tap of doubleTap, stays on the same clock.
        time = action == MotionEvent.ACTION_DOWN && later == 0 ? SystemClock.uptimeMillis() : time + later;
        // Coordinates come in x, y pairs; an odd trailing value is dropped by the integer
        // division.
        final int pointers = xy.length / 2;
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids match their index, so pointer index 1 in the POINTER_DOWN and POINTER_UP
            // actions of the pinch is the second x, y pair.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        final MotionEvent event = MotionEvent.obtain(time, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // obtain takes events from a pool, so each one goes back once dispatched.
        event.recycle();
    }

    /** Swipes across the page once the reader takes a new turn (it ignores those that follow the last too soon). */
    private void swipe(final SpreadActivity reader, final float fromX, final float toX) throws Exception {
        // A swipe that follows the previous turn sooner than minimum_time_between_page_shift is
        // ignored, so that time is let pass first.
        pass(context().getResources().getInteger(R.integer.minimum_time_between_page_shift));
        final View view = reader.getSpreadView();
        // A horizontal stroke across the middle of the view.
        final float y = view.getHeight() / 2f;
        touch(view, 0, MotionEvent.ACTION_DOWN, fromX, y);
        // Four moves 20 ms apart in quarter steps: from 280 to 40 the moves land at 220, 160, 100
        // and 40, then the finger lifts at 40 after 100 ms in all.
        for (int i = 1; i <= 4; i++) {
            touch(view, 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y);
        }
        touch(view, 20, MotionEvent.ACTION_UP, toX, y);
    }

    /** Taps twice, once the reader takes a new gesture. */
    private void doubleTap(final View view) throws Exception {
        // Waits time_between_user_actions so the taps are not taken as part of an earlier gesture.
        pass(context().getResources().getInteger(R.integer.time_between_user_actions));
        touch(view, 0, MotionEvent.ACTION_DOWN, 160, 250);
        touch(view, 50, MotionEvent.ACTION_UP, 160, 250);
        // The second down comes 100 ms after the first up, close enough for the two taps to count
        // as one double tap.
        touch(view, 100, MotionEvent.ACTION_DOWN, 160, 250);
        touch(view, 50, MotionEvent.ACTION_UP, 160, 250);
    }

    /** Taps the page on screen where the point (x, y) of the 768 x 1024 page shows. */
    private static void tapPage(final SpreadActivity reader, final float x, final float y) {
        final View view = reader.getSpreadView();
        // The page is fitted whole and centred. In a 320 x 480 view the scale is min(0.417, 0.469)
        // = 0.417, the page shows 320 x 427 with a 26.7 top margin, and page point (384, 790)
        // lands at (160, 355.8).
        final float scale = Math.min(view.getWidth() / 768f, view.getHeight() / 1024f);
        final float viewX = (view.getWidth() - 768 * scale) / 2 + x * scale;
        final float viewY = (view.getHeight() - 1024 * scale) / 2 + y * scale;
        touch(view, 0, MotionEvent.ACTION_DOWN, viewX, viewY);
        touch(view, 50, MotionEvent.ACTION_UP, viewX, viewY);
    }

    @Test
    public void anEditionOpensAtPage1WithItsGlyphsAndTheFingersTurnItsPages() throws Exception {
        final SpreadActivity reader = openFreeEdition();
        waitForPage(reader, 1);

        // A leftward swipe (280 to 40) turns forward and a rightward one turns back.
        swipe(reader, 280, 40);
        waitForPage(reader, 2);

        swipe(reader, 40, 280);
        waitForPage(reader, 1);
    }

    @Test
    public void anEditionTappedInTheKioskOpensOnceItsFirstPageIsHereWhileTheRestComes() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("South");
        final NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // With page files held from page 1 on, the download starts but no page can arrive, so the
        // kiosk must stay on top a second later.
        server.getPageGate().holdFrom(1);
        tapEdition(kiosk, 2003);
        waitFor("download started", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        pass(1000);
        assertSame(kiosk, top());

        // Now only page 1 comes through; the reader must open on it while page 2 is still the
        // first set not downloaded.
        server.getPageGate().holdFrom(2);
        final SpreadActivity reader = waitForActivity(SpreadActivity.class);
        waitForPage(reader, 1);
        final CatalogID catalog = DatabaseHelper.getDatabaseHelper(context()).getCatalog("south", 2003);
        assertEquals(2, catalog.calculateFirstNonDownloadedSetOfFiles(context(), Screen.getImageID(context().getResources())));

        // Once released, the rest downloads, the notification goes away and -1 reports nothing
        // left to fetch, with the reader still on top.
        server.getPageGate().release();
        waitFor("download done", () -> shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(-1, catalog.calculateFirstNonDownloadedSetOfFiles(context(), Screen.getImageID(context().getResources())));
        assertSame(reader, top());
    }

    @Test
    public void aDoubleTapOrAPinchZooms() throws Exception {
        final SpreadActivity reader = openFreeEdition();
        waitForPage(reader, 1);
        final View view = reader.getSpreadView();

        doubleTap(view);
        waitFor("zoomed in", () -> zoom(reader) > 1.5f);
        doubleTap(view);
        // A second double tap returns to the fitted page within 0.01.
        waitFor("zoomed out", () -> Math.abs(zoom(reader) - 1f) < 0.01f);

        touch(view, 0, MotionEvent.ACTION_DOWN, 110, 200);
        // The second finger goes down 100 px from the first; its index is shifted into the
        // action's pointer-index bits.
        touch(view, 20, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 110, 200, 210, 200);
        // The fingers move apart to 200 px, doubling their distance, which must zoom past 1.5.
        touch(view, 300, MotionEvent.ACTION_MOVE, 60, 200, 260, 200);
        touch(view, 300, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 200, 260, 200);
        touch(view, 300, MotionEvent.ACTION_UP, 60, 200);
        waitFor("pinched in", () -> zoom(reader) > 1.5f);
        // The two-finger move must not be read as a swipe that turns the page.
        assertEquals(1, reader.getCurrentPageNumber());
    }

    @Test
    public void tappingAnArticleOpensIt() throws Exception {
        final SpreadActivity reader = openFreeEdition();
        waitForPage(reader, 1);

        // Page point (384, 790) lies in the zone of article 2003-2 on page 1.
        tapPage(reader, 384, 790);

        final ArticlesActivity articles = waitForActivity(ArticlesActivity.class);
        assertEquals("2003-2", ((Article) articles.getIntent().getSerializableExtra("com.velrotor.reader.article")).getRefID());
    }

    @Test
    @Config(shadows = OverlayArticles.class)
    public void withOverlayArticlesTappingAHitZoneShowsItsArticleOverThePage() throws Exception {
        final SpreadActivity reader = openFreeEdition();
        waitForPage(reader, 1);

        // Under the OverlayArticles shadow the hit zone opens a dialog fragment over the reader
        // rather than a new activity, so the reader stays on top.
        tapPage(reader, 384, 980);

        waitFor("article dialog", () -> reader.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.article_fragment") != null);
        final ArticleDialogFragment dialog = (ArticleDialogFragment) reader.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.article_fragment");
        assertEquals("2003-3", ((Article) dialog.getArguments().getSerializable("com.velrotor.reader.article")).getRefID());
        assertSame(reader, top());
    }

    @Test
    public void tappingAnEnrichmentOpensItsWebPage() throws Exception {
        final SpreadActivity reader = openFreeEdition();
        waitForPage(reader, 1);
        swipe(reader, 280, 40);
        waitForPage(reader, 2);

        // The same point on page 2 hits an enrichment zone whose link opens in WebPageActivity.
        tapPage(reader, 384, 790);

        final WebPageActivity web = waitForActivity(WebPageActivity.class);
        assertEquals("http://localhost:8086/info.html", web.getIntent().getStringExtra("com.velrotor.reader.link"));
    }

    @Test
    public void tappingOutsideTheZonesOpensTheArticleListOfThePage() throws Exception {
        final SpreadActivity reader = openFreeEdition();
        waitForPage(reader, 1);

        // y = 620 is outside every zone of page 1, so the list of the page opens with no article
        // chosen.
        tapPage(reader, 384, 620);

        final ArticlesActivity articles = waitForActivity(ArticlesActivity.class);
        assertEquals(1, articles.getIntent().getIntExtra("com.velrotor.reader.page", 0));
        assertNull(articles.getIntent().getSerializableExtra("com.velrotor.reader.article"));
    }

    @Test
    public void thePagesOverviewOpensTheReaderAtThePageTapped() throws Exception {
        final GridView grid = openPagesOverview();
        // The second cell holds page 2 on its left
        final View cell = grid.getChildAt(1);
        // A quarter of the cell's width falls in its left half, where page 2 shows.
        touch(grid, 0, MotionEvent.ACTION_DOWN, cell.getLeft() + cell.getWidth() / 4f, cell.getTop() + cell.getHeight() / 2f);
        touch(grid, 50, MotionEvent.ACTION_UP, cell.getLeft() + cell.getWidth() / 4f, cell.getTop() + cell.getHeight() / 2f);

        waitForPage(waitForActivity(SpreadActivity.class), 2);
    }

    @Test
    public void aPagesOverviewCellChosenWithoutATouchOpensItsLeftPage() throws Exception {
        final GridView grid = openPagesOverview();
        // Chosen with the keyboard: no touch came before the click
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));

        waitForPage(waitForActivity(SpreadActivity.class), 2);
    }

    @Test
    public void theSectionsOverviewOpensTheReaderAtTheSectionChosen() throws Exception {
        final SectionActivity sections = openSectionsOverview();
        // A null view is enough here; position 1 is the second section, which starts at page 3.
        sectionGallery(sections).performItemClick(null, 1, 1);

        waitForPage(waitForActivity(SpreadActivity.class), 3);
    }

    @Test
    public void theSectionsOverviewShowsItsSectionsAgainAfterADialogCoveredIt() throws Exception {
        final SectionActivity sections = openSectionsOverview();

        // Paused but not stopped, as under a dialog, then back
        activities.get(activities.size() - 1).pause().resume();

        // The gallery must fill again with its two sections after the pause and resume.
        waitFor("sections again", () -> sectionGallery(sections) != null && sectionGallery(sections).getCount() == 2);
        sectionGallery(sections).performItemClick(null, 1, 1);
        waitForPage(waitForActivity(SpreadActivity.class), 3);
    }

    @Test
    public void aPageThumbnailMissingHereIsFetchedForThePagesOverview() throws Exception {
        final SpreadActivity reader = openFreeEdition();
        waitForPage(reader, 1);
        // Local path of page 2's image at this screen's image id, which the pages overview shows
        // as its thumbnail.
        final String thumbnail = DatabaseHelper.getDatabaseHelper(context()).getCatalog("south", 2003)
                .getLocalFileLocation(context(), Screen.getImageID(context().getResources()), 2);
        final Storage storage = Storage.getStorage(context());
        // Deleting it forces the overview to fetch it from the server.
        storage.deleteFile(thumbnail);
        assertFalse(storage.doesFileExists(thumbnail));

        final GridView grid = openPagesOverview(reader);

        // The second cell holds page 2 on its left
        waitFor("thumbnail of page 2", () -> ((ImageView) grid.getChildAt(1).findViewById(R.id.pages_images1)).getDrawable() != null);
        // The fetched thumbnail must also be stored locally again.
        assertTrue(storage.doesFileExists(thumbnail));
    }

    /** Opens the free edition's pages overview and waits for the two cells of its first section. */
    private GridView openPagesOverview() throws Exception {
        final SpreadActivity reader = openFreeEdition();
        waitForPage(reader, 1);
        return openPagesOverview(reader);
    }

    private GridView openPagesOverview(final SpreadActivity reader) throws Exception {
        // chooseMenuItem must report the pages item as handled.
        assertTrue(chooseMenuItem(reader, R.id.menu_pages));
        final GridView grid = (GridView) waitForActivity(PagesActivity.class).findViewById(R.id.pages_layout);
        // The first section of the free edition fills two cells.
        waitFor("pages of the first section", () -> grid.getChildCount() == 2);
        return grid;
    }

    /** Opens the free edition's sections overview and waits for its two sections. */
    private SectionActivity openSectionsOverview() throws Exception {
        final SpreadActivity reader = openFreeEdition();
        waitForPage(reader, 1);

        assertTrue(chooseMenuItem(reader, R.id.menu_sections));
        final SectionActivity sections = waitForActivity(SectionActivity.class);
        waitFor("sections", () -> sectionGallery(sections) != null && sectionGallery(sections).getCount() == 2);
        return sections;
    }

    private static AdapterView<?> sectionGallery(final SectionActivity sections) {
        return (AdapterView<?>) sections.findViewById(R.id.image_gallery);
    }

    @Test
    public void thePageBarJumpsToAPage() throws Exception {
        final SpreadActivity reader = openFreeEdition();
        waitForPage(reader, 1);

        // Clicking the page bar's view opens its gallery of pages.
        final View bar = reader.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.page_bar_fragment").getView();
        bar.performClick();
        final AdapterView<?> gallery = (AdapterView<?>) bar.findViewById(R.id.pages);
        waitFor("page bar", () -> gallery.getCount() == 3);
        // Position 2 of the three-page gallery is page 3.
        gallery.performItemClick(null, 2, 2);

        waitForPage(reader, 3);
    }

    @Test
    public void aPageBarThumbnailThatCannotBeFetchedIsTriedOnce() throws Exception {
        final SpreadActivity reader = openFreeEdition();
        waitForPage(reader, 1);
        final CatalogID catalog = DatabaseHelper.getDatabaseHelper(context()).getCatalog("south", 2003);
        // Page 3's thumbnail is deleted and the server stopped, so every fetch of it fails.
        Storage.getStorage(context()).deleteFile(catalog.getLocalFileLocation(context(), Screen.getImageID(context().getResources()), 3));
        server.stop();

        reader.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.page_bar_fragment").getView().performClick();

        // Each try logs that it could not ask the stopped server where the thumbnail is online, or, where the reader
        // asked it already, that it could not fetch the thumbnail from there
        waitFor("a try", () -> failedTries() > 0);
        // Three more seconds give any second try time to log before the count is checked.
        pass(3000);
        assertEquals(1, failedTries());
    }

    private static int failedTries() {
        // Every entry under these two tags counts; the tags are the classes' toString, which
        // starts with "class ", so the logging must use that same string.
        return ShadowLog.getLogsForTag(CatalogID.class.toString()).size() + ShadowLog.getLogsForTag(Storage.class.toString()).size();
    }

    @Test
    public void aPageFileMissingHereIsFetchedWhenTheReaderComesToIt() throws Exception {
        final SpreadActivity reader = openFreeEdition();
        waitForPage(reader, 1);
        final CatalogID catalog = DatabaseHelper.getDatabaseHelper(context()).getCatalog("south", 2003);
        final String vector = catalog.getLocalFileLocation(context(), Bitmaps.VECTOR_FORMAT, 2);
        final String backdrop = catalog.getLocalFileLocation(context(), Bitmaps.BACKGROUND, 2);
        final Storage storage = Storage.getStorage(context());
        // Both the vector file and the backdrop of page 2 are removed; turning to page 2 must
        // fetch both before the page can draw.
        storage.deleteFile(vector);
        storage.deleteFile(backdrop);
        assertFalse(storage.doesFileExists(vector));

        swipe(reader, 280, 40);

        waitForPage(reader, 2);
        assertTrue(storage.doesFileExists(vector));
        assertTrue(storage.doesFileExists(backdrop));
    }

    @Test
    public void withoutACatalogTheReaderCloses() throws Exception {
        // As on Android, an activity that finishes in onCreate is destroyed without being started.
        final ActivityController<SpreadActivity> reader = Robolectric.buildActivity(SpreadActivity.class, new Intent()).create();

        // An empty Intent names no catalog, so the reader finishes during onCreate.
        assertTrue(reader.get().isFinishing());
        // Destroying the controller ends the half-built activity's lifecycle.
        reader.destroy();
    }
}
