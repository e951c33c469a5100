/*
 * Tests the kiosk's edition model, Provisional. It checks how the kiosk lists a region's editions
 * and loads older ones before a date, how the stored time of the last download gates fetching the
 * kiosk list again, and that a server which doesn't answer sends the user to the library. kioskOf
 * saves the region prefix before starting the kiosk, so the kiosk opens on that region.
 */
package com.velrotor.reader;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Gallery;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.network.AvailableDataDownloader;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The kiosk model: the kiosk list as the kiosk downloads it, the re-download period, and a server that can't be reached.
 */
public class ProvisionalTest extends ReaderTestCase {

    private KioskActivity kioskOf(final String region) throws Exception {
        Provisional.saveCustomerPrefix(context(), region);
        return start(KioskActivity.class, new Intent());
    }

    /**
     * Reads the gallery's catalog numbers in position order.
     */
    private static List<Integer> catalogs(final KioskActivity kiosk) {
        final Gallery gallery = (Gallery) kiosk.findViewById(R.id.image_gallery);
        final List<Integer> catalogs = new ArrayList<Integer>();
        for (int i = 0; i < gallery.getCount(); i++) {
            catalogs.add(((Provisional) gallery.getItemAtPosition(i)).getCatalog());
        }
        return catalogs;
    }

    @Test
    public void theKioskListsTheRegionNewestFirstAndOlderOnesBeforeADate() throws Exception {
        final KioskActivity kiosk = kioskOf("north");
        waitFor("newest editions", () -> catalogs(kiosk).equals(List.of(1003, 1002)));
        pass(500);

        // The published date of the second edition, 1002, is the bound: with the PAST bias, 1001
        // is added after the two already shown.
        final String yesterday = ((Provisional) ((Gallery) kiosk.findViewById(R.id.image_gallery)).getItemAtPosition(1)).getPublished();
        new AvailableDataDownloader(kiosk, "north", null, yesterday, Bias.PAST).run();
        waitFor("older editions", () -> catalogs(kiosk).contains(1001));
        assertEquals(List.of(1003, 1002, 1001), catalogs(kiosk));
    }

    @Test
    public void theKioskListIsFetchedAgainOnlyAfterTheRedownloadPeriod() throws Exception {
        Provisional.saveCustomerPrefix(context(), "south");
        // With no time stored yet for south, the list is due; getProvisionals fetches it and
        // records the time, after which it is not due.
        assertTrue(Provisional.exceedLastDownloadTime(context(), null, null));

        assertEquals(2, Provisional.getProvisionals(context()).size());
        assertFalse(Provisional.exceedLastDownloadTime(context(), null, null));

        // The time is stored under a key built from the region and the folder id; moving it back
        // by the period plus one second makes the list due again, for example now minus 3,601,000
        // ms for a period of 3,600,000 ms.
        final String key = String.format(ReaderPreferenceActivity.KIOSK_XML_LAST_DOWNLOADED_KEY, "south", com.velrotor.reader.utilities.StringHelper.getFolderId(context()));
        final long period = context().getResources().getInteger(R.integer.kiosk_xml_redownload_period);
        ReaderPreferenceUtilities.setPreferenceValue(context(), key, System.currentTimeMillis() - period - 1000);
        assertTrue(Provisional.exceedLastDownloadTime(context(), null, null));
    }

    @Test
    public void withTheServerDownTheLibraryOpens() throws Exception {
        // With the server stopped before the kiosk starts, the kiosk finishes itself and the
        // library opens.
        server.stop();
        final KioskActivity kiosk = kioskOf("north");

        waitForActivity(LibraryActivity.class);
        assertTrue(kiosk.isFinishing());
    }
}
