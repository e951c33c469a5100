/*
 * Robolectric tests of the app's start: the splash, the region asked on first start, the chosen
 * region's kiosk, and what tapping a free, a paid or a mobile-network edition does. The tests
 * start through ReaderTestCase helpers against its content server and read the kiosk's gallery by
 * catalog number. They then check the database, the notifications and the server's request log.
 * Region tests count /region requests to tell when the region list is downloaded, and hold that
 * path at the server's gate to decide when its answer arrives.
 */
package com.velrotor.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Test;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The start: the splash, the region asked on first start, the kiosk of the chosen region, and an edition tapped.
 */
public class KioskTest extends ReaderTestCase {

    private static Provisional edition(final KioskActivity kiosk, final int catalog) {
        // Returns the first gallery item with the catalog number; the test fails if none has it.
        for (int i = 0; i < editions(kiosk).getCount(); i++) {
            if (((Provisional) editions(kiosk).getItemAtPosition(i)).getCatalog() == catalog) {
                return (Provisional) editions(kiosk).getItemAtPosition(i);
            }
        }
        throw new AssertionError("edition " + catalog + " not in the kiosk");
    }

    /** Opens the region chooser from the kiosk's menu and chooses the region, as the user would. */
    private void changeRegion(final KioskActivity kiosk, final String region) throws Exception {
        chooseMenuItem(kiosk, R.id.menu_region);
        chooseRegion(kiosk, region);
    }

    private long regionDownloads() {
        // Counts only the exact /region path, so a request with a query string is not counted.
        return server.getRequests().stream().filter(r -> r.equals("/region")).count();
    }

    @Test
    public void firstStartAsksRegionAndDownloadsAFreeEdition() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("South");

        // South lists 2003 first and 2002 after it; 2003 downloads, while 2002 leads to the buy
        // screen.
        assertEquals(2, editions(kiosk).getCount());
        assertEquals(2003, ((Provisional) editions(kiosk).getItemAtPosition(0)).getCatalog());
        assertEquals(2002, ((Provisional) editions(kiosk).getItemAtPosition(1)).getCatalog());
        final Provisional free = edition(kiosk, 2003);
        waitFor("cover", () -> Storage.getStorage(context()).doesFileExists(free.getLocalFrontpage(context(), null)));

        tapEdition(kiosk, 2003);
        final NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("progress notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // The reader may still be writing a page that it fetched itself when the download's notification goes.
        waitFor("download done", () -> shadowOf(notifications).getAllNotifications().isEmpty() && downloaded("south", 2003));
        // Page 1 there, the reader opened it; being read, the edition gets no "downloaded" notification.
        assertTrue(top() instanceof SpreadActivity);
        final CatalogID catalog = DatabaseHelper.getDatabaseHelper(context()).getCatalog("south", 2003);
        assertEquals(AbstractCatalogData.PartialContent.Full, catalog.getPartialContent());
        // Stored as Full, with -1 as its first non-downloaded set for this screen's image id, and
        // with its articles in the database.
        assertEquals(-1, catalog.calculateFirstNonDownloadedSetOfFiles(context(), Screen.getImageID(context().getResources())));
        assertFalse(DatabaseHelper.getDatabaseHelper(context()).getArticles(catalog, null).isEmpty());
    }

    @Test
    public void aPaidEditionIsRefusedAndOpensTheBuyScreen() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("South");

        tapEdition(kiosk, 2002);

        final AuthActivity auth = waitForActivity(AuthActivity.class);
        // No catalog is stored for 2002, since the tap led to AuthActivity instead of a download.
        assertNull(DatabaseHelper.getDatabaseHelper(context()).getCatalog("south", 2002));
        assertNotNull(auth);
    }

    @Test
    public void onAMobileNetworkTheWarningComesFirst() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("South");
        setNetwork(ConnectivityManager.TYPE_MOBILE);

        tapEdition(kiosk, 2003);

        waitFor("warning", () -> kiosk.getSupportFragmentManager().findFragmentByTag("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG") != null);
        // While the warning shows, no 2003 catalog exists yet, so nothing is downloaded before the
        // user answers.
        assertNull(DatabaseHelper.getDatabaseHelper(context()).getCatalog("south", 2003));
    }

    @Test
    public void theRegionChosenIsKeptForTheNextStart() throws Exception {
        // The first start chooses North and finishes the kiosk; the second start goes through the
        // splash again.
        startAndChooseRegion("North").finish();
        step();

        start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        final KioskActivity kiosk = waitForActivity(KioskActivity.class);

        // The kiosk is started with a provisional0 extra, and the region dialog does not show.
        assertNotNull(kiosk.getIntent().getSerializableExtra("com.velrotor.reader.provisional0"));
        waitFor("editions", () -> onlyEditionsOf(kiosk, "north"));
        assertEquals(1003, ((Provisional) editions(kiosk).getItemAtPosition(0)).getCatalog());
        assertNull(dialogWith(context().getString(R.string.region_slider_text)));
    }

    @Test
    public void theRegionListIsDownloadedAgainOnceItsPeriodRunsOutThoughTheChooserWasOpenedMeanwhile() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("South");
        assertEquals(1, regionDownloads());
        // The last download lies almost a period back.
        final long period = context().getResources().getInteger(R.integer.region_xml_re_download_period);
        // Setting the last download to one period minus 5 s ago leaves 5 s. The change to North
        // inside that time downloads nothing; after 6 s more, the change to South finds the period
        // over and downloads again, 2 in all.
        ReaderPreferenceUtilities.setPreferenceValue(context(), ReaderPreferenceActivity.REGION_LAST_DOWNLOADED_KEY, System.currentTimeMillis() - period + 5000);

        changeRegion(kiosk, "North");
        assertEquals(1, regionDownloads());
        pass(6000);
        changeRegion(kiosk, "South");

        assertEquals(2, regionDownloads());
    }

    @Test
    public void theRegionDialogShowsAtOnceAndItsRegionsWhenTheirListArrives() throws Exception {
        server.getPathGate().hold("/region");
        final KioskActivity kiosk = startAndAnswerRegionQuestion();
        // Should the dialog wait for the list, the list comes after 10 s, so that the test fails and does not hang.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                server.getPathGate().release();
            }
        }, 10000);
        // After one step the dialog is up, with no region buttons and no /region answer received
        // yet.
        step();

        assertFalse("region list answered before the dialog was shown", server.getRequests().contains("/region"));
        assertEquals(0, regionButtons(kiosk).getChildCount());

        // Releasing the gate lets the list arrive; North is then chosen and its newest edition,
        // 1003, comes first.
        server.getPathGate().release();
        chooseRegion(kiosk, "North");
        assertEquals(1003, ((Provisional) editions(kiosk).getItemAtPosition(0)).getCatalog());
    }
}
