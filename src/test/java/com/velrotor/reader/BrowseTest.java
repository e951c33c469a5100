/*
 * Robolectric tests of moving between editions from the kiosk: the gallery loads older and newer
 * editions at its ends, the archive date picks a day's edition, a default edition is chosen on the
 * editions screen and cleared in the preferences, and the tab bar opens screens. The kiosk is read
 * back through the gallery from editions, as a list of catalog numbers. Gallery tests begin with
 * stillKiosk, which waits for the kiosk's own first requests and loading, so the test's selections
 * are not mixed up with them. Dialog fragments are found by tag after a step, and two tests
 * recreate the top activity to check that a dialog outlives it.
 */
package com.velrotor.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.content.Provisional;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Browsing from the kiosk: older and newer editions (the gallery's ends, the archive date), the editions screen and
 * its default, the tab bar.
 */
public class BrowseTest extends ReaderTestCase {

    private static List<Integer> catalogs(final KioskActivity kiosk) {
        // Catalog numbers in gallery order, e.g. [1003, 1002] for North at start. Every item must
        // be a Provisional.
        final List<Integer> catalogs = new ArrayList<Integer>();
        for (int i = 0; i < editions(kiosk).getCount(); i++) {
            catalogs.add(((Provisional) editions(kiosk).getItemAtPosition(i)).getCatalog());
        }
        return catalogs;
    }

    private static int selected(final KioskActivity kiosk) {
        final Provisional provisional = (Provisional) editions(kiosk).getSelectedItem();
        // -1 stands for no selection; no catalog in these tests has that number.
        return provisional == null ? -1 : provisional.getCatalog();
    }

    /**
     * Starts in the North region once the kiosk is still: the gallery's first cover, selected at the first layout,
     * reaches its start, and the kiosk asks for the editions around the newest.
     */
    private KioskActivity stillKiosk() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("North");
        // Its first cover shown counts as reaching the start: the newer editions are asked for once.
        waitFor("the newer editions asked for", () -> server.getRequests().toString().contains("bias=FUTURE"));
        pass(500);
        // After a 500 ms pause, the kiosk counts as still once its progress view is GONE, so no
        // load is running when the test changes the selection.
        waitFor("the kiosk still", () -> kiosk.findViewById(R.id.kiosk_progress).getVisibility() == View.GONE);
        return kiosk;
    }

    /** Chooses the day so many days ago in the Archive menu's date picker. */
    private void chooseDate(final KioskActivity kiosk, final int daysAgo) throws Exception {
        chooseMenuItem(kiosk, R.id.menu_archive);
        step();
        final DialogFragment chooser = (DialogFragment) kiosk.getSupportFragmentManager().findFragmentByTag("ARCHIVE_DATE_CHOOSER");
        final DatePickerDialog picker = (DatePickerDialog) chooser.getDialog();
        // The day comes from Calendar in local time, so daysAgo 2 is the day before yesterday.
        // Calendar.MONTH is zero-based, the same as DatePickerDialog takes it.
        final Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theGalleryEndsAndTheArchiveDateLoadOtherEditions() throws Exception {
        final KioskActivity kiosk = stillKiosk();
        assertEquals(List.of(1003, 1002), catalogs(kiosk));

        // Selecting the last cover, 1002, reaches the gallery's end: the older 1001 is appended
        // and 1002 stays selected.
        editions(kiosk).setSelection(1);
        waitFor("the older edition", () -> catalogs(kiosk).equals(List.of(1003, 1002, 1001)));
        assertEquals(1002, selected(kiosk));

        // Today's is the newest: around it, the kiosk holds it and the one before.
        editions(kiosk).setSelection(0);
        waitFor("the editions around the newest", () -> catalogs(kiosk).equals(List.of(1003, 1002)));

        // Two days back is 1001's day in the server's data, so the kiosk selects that edition.
        chooseDate(kiosk, 2);
        waitFor("the edition of the day before yesterday", () -> selected(kiosk) == 1001);
    }

    @Test
    public void theArchiveDatePickerOutlivesARotation() throws Exception {
        final KioskActivity kiosk = stillKiosk();
        chooseMenuItem(kiosk, R.id.menu_archive);
        step();

        // Recreates the last activity started, the kiosk. The new instance is reached through top,
        // and its restored chooser fragment must again hold a DatePickerDialog.
        activities.get(activities.size() - 1).recreate();
        step();

        final DialogFragment chooser = (DialogFragment) ((KioskActivity) top()).getSupportFragmentManager().findFragmentByTag("ARCHIVE_DATE_CHOOSER");
        assertTrue(chooser.getDialog() instanceof DatePickerDialog);
    }

    @Test
    public void aDateWithoutEditionShowsTheToast() throws Exception {
        final KioskActivity kiosk = stillKiosk();

        // Three days back has no edition, so the no_issue_on_date toast shows and the gallery is
        // left empty.
        chooseDate(kiosk, 3);

        waitFor("the toast", () -> context().getString(R.string.no_issue_on_date).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, editions(kiosk).getCount());
    }

    @Test
    public void anEditionChosenAsDefaultIsKeptUntilClearedInThePreferences() throws Exception {
        startAndChooseRegion("South");
        chooseMenuItem(top(), R.id.menu_edition);
        final EditionActivity editionScreen = waitForActivity(EditionActivity.class);
        final GridView grid = (GridView) editionScreen.findViewById(R.id.edition_grid);
        waitFor("the editions", () -> grid.getCount() > 0);
        // South has a single edition on the editions screen.
        assertEquals(1, grid.getCount());
        assertEquals("Reader South", ((ImageContainer) grid.getItemAtPosition(0)).getTitle(context()));

        grid.performItemClick(null, 0, 0);
        step();
        // Tapping the edition asks whether to keep it as the default. Yes stores the folder id
        // south under DEFAULT_FOLDER_ID_KEY and opens that edition's kiosk.
        final DialogFragment question = (DialogFragment) editionScreen.getSupportFragmentManager().findFragmentByTag("SAVE_FOLDER_ID_DIALOG");
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final KioskActivity kiosk = waitForActivity(KioskActivity.class);
        waitFor("the edition's kiosk", () -> onlyEditionsOf(kiosk, "south"));
        assertEquals("south", ReaderPreferenceUtilities.getPreferencesString(context(), ReaderPreferenceActivity.DEFAULT_FOLDER_ID_KEY));

        chooseMenuItem(kiosk, R.id.menu_preferences);
        final PreferenceActivity preferences = waitForActivity(ReaderPreferenceActivity.class);
        // Clearing the edition in the preferences and finishing every activity leaves no default,
        // so the next start from the splash asks for the region again.
        clickPreference(preferences, ReaderPreferenceActivity.CLEAR_EDITION_PREFERENCE);
        finishAll();

        start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        waitForActivity(KioskActivity.class);
        waitFor("the region asked again", () -> dialogWith(context().getString(R.string.region_slider_text)) != null);
    }

    @Test
    public void theDefaultEditionQuestionStillAnswersAfterTheScreenTurns() throws Exception {
        startAndChooseRegion("South");
        chooseMenuItem(top(), R.id.menu_edition);
        final GridView grid = (GridView) waitForActivity(EditionActivity.class).findViewById(R.id.edition_grid);
        waitFor("the editions", () -> grid.getCount() > 0);
        grid.performItemClick(null, 0, 0);
        step();

        // The question dialog is rebuilt with the screen. Answering no on the new instance must
        // still open the south kiosk.
        activities.get(activities.size() - 1).recreate();
        step();

        final EditionActivity turned = (EditionActivity) top();
        final DialogFragment question = (DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("SAVE_FOLDER_ID_DIALOG");
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        final KioskActivity kiosk = waitForActivity(KioskActivity.class);
        waitFor("the edition's kiosk", () -> onlyEditionsOf(kiosk, "south"));
    }

    /** The button of a tab (support-v4 wraps the view of a fragment declared in a layout). */
    private static View tab(final Activity activity, final int id) {
        // First child of the view with the id; a view with no children gives null.
        return ((ViewGroup) activity.findViewById(id)).getChildAt(0);
    }

    @Test
    public void theBuyScreenLeftBeforeItsEditionArrivesCrashesNothing() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("North");
        // Counts the /kiosk requests before the tab press, so the later wait notices when the held
        // request goes through.
        final long lists = kioskRequests();
        // The buy screen from the tab bar asks the server for the editions; the answer waits until it is left
        server.getPathGate().hold("/kiosk");
        // The held answer stays back until the buy screen is finished and the kiosk is on top
        // again.
        tab(kiosk, R.id.tab_bar_authentication).performClick();
        waitForActivity(AuthActivity.class).finish();
        waitFor("the kiosk back", () -> top() == kiosk);

        server.getPathGate().release();
        waitFor("the edition list answered", () -> kioskRequests() > lists);
        // One more second passes so the late answer is handled with its screen gone; the test
        // passes if nothing throws meanwhile.
        pass(1000);
    }

    private long kioskRequests() {
        // Counts paths that start with /kiosk, query strings included.
        return server.getRequests().stream().filter(r -> r.startsWith("/kiosk")).count();
    }

    @Test
    public void eachTabOpensItsScreen() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("North");
        // The kiosk's own tab is disabled while the kiosk is showing.
        assertFalse(tab(kiosk, R.id.tab_bar_kiosk).isEnabled());

        // Each pair holds a tab id and what it opens: an activity class, or, for tabs that open
        // WebPageActivity, the URL string from resources.
        final Object[][] tabs = {{R.id.tab_bar_library, LibraryActivity.class}, {R.id.tab_bar_login, LoginActivity.class},
            {R.id.tab_bar_authentication, AuthActivity.class}, {R.id.tab_bar_full_rss, FullRSSListActivity.class},
            {R.id.tab_bar_rss_image, RSSImageActivity.class}, {R.id.tab_bar_web_page, context().getString(R.string.web_page_link)},
            {R.id.tab_bar_help, context().getString(R.string.help_url)}};
        for (Object[] opens : tabs) {
            tab(kiosk, (Integer) opens[0]).performClick();
            @SuppressWarnings("unchecked")
            final Activity screen = waitForActivity((Class<? extends Activity>) (opens[1] instanceof String ? WebPageActivity.class : opens[1]));
            if (opens[1] instanceof String) {
                // For web tabs, the web view must have loaded that resource URL last.
                assertEquals(opens[1], shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
            }
            // Each screen is finished and the kiosk must be on top again before the next tab is
            // pressed.
            screen.finish();
            waitFor("the kiosk back", () -> top() == kiosk);
        }
    }
}
