/*
 * Tests the library and the downloader end to end. Editions are read from the kiosk so that they
 * download, then they are shelved, opened, paused, continued and deleted through the library's
 * grid and its long-press menu. Partial downloads are staged through the test server's page gate,
 * which the tests hold from page 2 and later release. Progress is read from the notification
 * manager's shadow and from the stored catalog. Helpers carry the navigation: back finishes the
 * top activity and waits for the one below, library reaches the shelves from the kiosk menu, and
 * contextMenu and choose work the long-press dialog; two tests call DownloadXml and Storage
 * directly, without the UI.
 */
package com.velrotor.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadXml;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The library and the downloads: the shelves, opening, pausing, continuing and deleting editions, the download
 * notifications, the demo edition, and the library opened without a network.
 */
public class LibraryTest extends ReaderTestCase {

    /**
     * Reads the stored catalog row; the tests expect null once the edition has been deleted.
     */
    private static CatalogID catalog(final String customer, final int catalog) {
        return DatabaseHelper.getDatabaseHelper(context()).getCatalog(customer, catalog);
    }

    /**
     * True when the South edition's page is on storage at this screen's image size; a missing
     * catalog counts as no page instead of failing.
     */
    private static boolean hasPage(final int page) {
        final CatalogID catalogID = catalog("south", 2003);
        return catalogID != null && catalogID.checkPageExists(context(), page, Screen.getImageID(context().getResources()));
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Waits until the reader is on top and shows the edition with this payload, such as
     * south/2003; a reader showing another edition doesn't count.
     */
    private void reading(final String payload) throws Exception {
        waitFor(payload + " read", () -> top() instanceof SpreadActivity && payload.equals(((SpreadActivity) top()).getCatalogID().getPayload()));
    }

    /**
     * Finishes the top activity and waits until the given one is on top again, so the next step
     * acts on it.
     */
    private void back(final Object below) throws Exception {
        top().finish();
        waitFor("back", () -> top() == below);
    }

    /** Starts the app in the South region and taps its free edition: the reader opens it at its first page. */
    private KioskActivity readSouthEdition() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("South");
        tapEdition(kiosk, 2003);
        reading("south/2003");
        return kiosk;
    }

    /**
     * The demo is opened from the kiosk's menu, so the reader on top is left first.
     */
    private void readDemo(final KioskActivity kiosk) throws Exception {
        back(kiosk);
        chooseMenuItem(kiosk, R.id.menu_demo);
        reading("north/1001");
    }

    /**
     * The shelves count as ready once the grid has an adapter; reading items before that would
     * find none.
     */
    private LibraryActivity library(final KioskActivity kiosk) throws Exception {
        back(kiosk);
        chooseMenuItem(kiosk, R.id.menu_library);
        final LibraryActivity library = waitForActivity(LibraryActivity.class);
        waitFor("the shelves", () -> shelves(library).getAdapter() != null);
        return library;
    }

    private static GridView shelves(final LibraryActivity library) {
        return (GridView) library.findViewById(R.id.library_grid);
    }

    /** The editions on the shelves (the grid ends with empty places). */
    private static List<String> shelved(final LibraryActivity library) {
        final List<String> payloads = new ArrayList<String>();
        // Counting stops at the first null item, the first empty place, so an edition placed after
        // a gap would not be listed.
        for (int i = 0; i < shelves(library).getCount() && shelves(library).getItemAtPosition(i) != null; i++) {
            payloads.add(((CatalogID) shelves(library).getItemAtPosition(i)).getPayload());
        }
        return payloads;
    }

    /** Long-presses the edition on the shelf: the list of its context menu. */
    private ListView contextMenu(final LibraryActivity library, final int position) {
        // Pending work is run first so that the grid's child at the position can be long-pressed;
        // the menu is then read from the latest dialog shown.
        step();
        assertTrue(shelves(library).getChildAt(position).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * Reads the menu's item ids in order, then dismisses the dialog so that the next long press
     * opens a fresh one.
     */
    private List<Integer> contextMenuItems(final LibraryActivity library, final int position) {
        final ListView list = contextMenu(library, position);
        final List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((MenuItem) list.getAdapter().getItem(i)).getItemId());
        }
        ShadowDialog.getLatestDialog().dismiss();
        return ids;
    }

    private void choose(final LibraryActivity library, final int position, final int id) {
        // The menu's items change with the edition's state (pause or continue), so the id's index
        // is looked up from one long press and clicked in a second one.
        final int index = contextMenuItems(library, position).indexOf(id);
        contextMenu(library, position).performItemClick(null, index, 0);
        step();
    }

    /**
     * Clicks the positive button of the dialog asking to delete the selected catalogs.
     */
    private static void confirmDeletion() {
        dialogWith(context().getString(R.string.confirm_delete_selected_catalogs)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void withoutANetworkTheStartOpensTheLibrary() throws Exception {
        // setNetwork(-1) is used here for a device with no network.
        setNetwork(-1);

        start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));

        waitForActivity(LibraryActivity.class);
        assertEquals(context().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDemoMenuAndTheDemoTabOpenTheDemoEdition() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("South");

        chooseMenuItem(kiosk, R.id.menu_demo);
        reading("north/1001");
        waitFor("the demo edition downloaded", () -> downloaded("north", 1001));
        back(kiosk);
        ((ViewGroup) kiosk.findViewById(R.id.tab_bar_demo)).getChildAt(0).performClick();
        reading("north/1001");
    }

    @Test
    public void theShelvesOpenShowAndDeleteEditions() throws Exception {
        final KioskActivity kiosk = readSouthEdition();
        readDemo(kiosk);
        // Both downloads must finish before the library opens; they are expected on the shelves in
        // the order they were read.
        waitFor("the downloads", () -> downloaded("south", 2003) && downloaded("north", 1001));
        final LibraryActivity library = library(kiosk);
        assertEquals(List.of("south/2003", "north/1001"), shelved(library));

        shelves(library).performItemClick(null, 0, 0);
        reading("south/2003");
        back(library);
        // Position 1 is the demo edition; a finished edition offers show, delete and cancel.
        assertEquals(List.of(R.id.context_show, R.id.context_delete, R.id.context_cancel), contextMenuItems(library, 1));
        choose(library, 1, R.id.context_show);
        reading("north/1001");
        back(library);

        // Edit mode is switched on and both shelves are selected with their views passed; the
        // second press on edit then asks to delete the selection.
        chooseMenuItem(library, R.id.menu_edit);
        shelves(library).performItemClick(shelves(library).getChildAt(0), 0, 0);
        shelves(library).performItemClick(shelves(library).getChildAt(1), 1, 1);
        chooseMenuItem(library, R.id.menu_edit);
        confirmDeletion();
        waitFor("deleted", () -> catalog("south", 2003) == null && catalog("north", 1001) == null && shelved(library).isEmpty());
    }

    @Test
    public void aDownloadIsPausedAndContinuedFromTheLibrary() throws Exception {
        // Page requests from 2 on are held by the server, so the download is still running while
        // the library opens.
        server.getPageGate().holdFrom(2);
        final LibraryActivity library = library(readSouthEdition());
        // The menu is read again on each check because pause only shows while the download is
        // running.
        waitFor("the download shown", () -> contextMenuItems(library, 0).contains(R.id.context_pause));

        choose(library, 0, R.id.context_pause);
        // Pausing removes the download's notification.
        waitFor("paused", () -> notifications().isEmpty());
        server.getPageGate().release();
        // The page whose request was held is finished after the release, but page 3 is not stored,
        // so the pause took effect between pages and continue is offered.
        waitFor("the page under way when paused", () -> hasPage(2));
        assertTrue(contextMenuItems(library, 0).contains(R.id.context_continue));
        assertFalse(hasPage(3));

        // Continue resumes the download, and the edition then completes.
        choose(library, 0, R.id.context_continue);
        waitFor("the download", () -> downloaded("south", 2003));
    }

    @Test
    public void anEditionDeletedWhileDownloadingLosesItsNotification() throws Exception {
        server.getPageGate().holdFrom(2);
        final LibraryActivity library = library(readSouthEdition());
        // One notification: the running download's progress.
        assertEquals(1, notifications().size());

        choose(library, 0, R.id.context_delete);
        confirmDeletion();

        // Deleting the edition during its download also removes its notification.
        waitFor("deleted", () -> catalog("south", 2003) == null && shelved(library).isEmpty());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void theDownloadNotificationShowsProgressThenDownloadedAndOpensTheEdition() throws Exception {
        server.getPageGate().holdFrom(2);
        final KioskActivity kiosk = readSouthEdition();
        // The edition's size in bytes drives the progress; for example 5,242,880 bytes give a text
        // ending in " of 5.0 MB" (5242880 / 1048576), and the bar's max is the same byte count.
        final int bytes = catalog("south", 2003).getBytes();
        // The notification's RemoteViews are applied into a throwaway FrameLayout so that its text
        // and bar can be read.
        final View progress = notifications().get(0).contentView.apply(context(), new FrameLayout(context()));
        final String text = ((TextView) progress.findViewById(R.id.status_text)).getText().toString();
        assertTrue(text, text.endsWith(String.format(" of %.1f MB", bytes / 1048576f)));
        assertEquals(bytes, ((ProgressBar) progress.findViewById(R.id.status_progress)).getMax());

        // Another edition read meanwhile: the end of the first one's download is told by a notification.
        readDemo(kiosk);
        server.getPageGate().release();
        // The text of the finished download's notification names the customer, south.
        final String done = context().getString(R.string.downloaded_catalog_with_name, "south");
        waitFor("the downloaded notification", () -> notifications().size() == 1
                && done.equals(String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT))));

        // Sending the notification's intent opens the reader on the finished edition.
        notifications().get(0).contentIntent.send();
        reading("south/2003");
        assertTrue(downloaded("south", 2003));
    }

    @Test
    public void aNewerVersionOfAStoredEditionIsStoredWithItsContent() throws Exception {
        final DatabaseHelper db = DatabaseHelper.getDatabaseHelper(context());
        // A row for north/1001 is stored beforehand with no sections, so the XML download meets an
        // existing edition.
        db.insertContainer(new CatalogID(-1, "north", "20200101", 1001, 4, 0, 160000, 1024, 768, "", "north", false, false, "", "Full"));

        // run() is called directly, so the download runs on the test thread; afterwards the row is
        // at version 1 and has sections.
        new DownloadXml(context(), "north", 1001, "kiosk_north_1001.lck", 0).run();

        assertEquals(1, catalog("north", 1001).getVersion());
        assertFalse(db.getSections(catalog("north", 1001)).isEmpty());
    }

    @Test
    public void theDownloadsStopWhenTheServiceIsDestroyed() throws Exception {
        server.getPageGate().holdFrom(2);
        readSouthEdition();
        assertEquals(1, notifications().size());

        // Destroying the downloader service stops the work: after the gate opens, the notification
        // goes and page 3 is still not written a second later.
        services.get(DownloaderService.class).destroy();
        server.getPageGate().release();
        waitFor("the notification gone", () -> notifications().isEmpty());
        pass(1000);
        assertFalse(hasPage(3));
    }

    @Test
    public void aPageFileCutOffByTheNetworkIsNotKept() throws Exception {
        final Storage storage = Storage.getStorage(context());
        // A stream that gives 100 zero bytes and then fails like a reset connection, as a download
        // cut off midway.
        final java.io.InputStream cutOff = new SequenceInputStream(new ByteArrayInputStream(new byte[100]), new java.io.InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("Connection reset");
            }
        });
        try {
            // writeFile must throw the IOException and leave no partial file under the path.
            storage.writeFile(cutOff, "south/2003/page-1.vec");
            fail("the write succeeded");
        } catch (IOException e) {
            assertFalse(storage.doesFileExists("south/2003/page-1.vec"));
        }
    }
}
