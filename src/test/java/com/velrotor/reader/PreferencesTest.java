/*
 * Checks the preference screen reached from the kiosk's menu: the device details it shows, the
 * list choices it stores, the mobile-network switch that removes the download warning, and the
 * automatic download it schedules with the alarm manager. List preferences are set through their
 * dialogs by choose, and results are read back from the shared preferences through
 * ReaderPreferenceUtilities. The alarm test fires the scheduled PendingIntent with every activity
 * closed, to show that the download runs without any screen.
 */
package com.velrotor.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.receivers.AutoDownloadReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Calendar;

/**
 * The preferences, opened from the kiosk's menu, and the automatic download they switch on.
 */
public class PreferencesTest extends ReaderTestCase {

    private ReaderPreferenceActivity preferences(final KioskActivity kiosk) throws Exception {
        chooseMenuItem(kiosk, R.id.menu_preferences);
        return waitForActivity(ReaderPreferenceActivity.class);
    }

    /** Chooses the entry of a list preference in its dialog. */
    private void choose(final ReaderPreferenceActivity preferences, final String key, final String entry) throws Exception {
        // Clicking the preference opens its list dialog, which is read as the latest one shown.
        clickPreference(preferences, key);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their shown text; an entry that isn't listed clicks nothing.
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
            }
        }
        // The list's dialog closes itself through a post to its window that Robolectric leaves waiting: close it.
        dialog.dismiss();
        step();
    }

    @Test
    public void thePreferencesShowTheDeviceAndKeepTheChoices() throws Exception {
        ShadowStatFs.registerStats("/", 262144, 131072, 131072); // 1 GB of 4 KB blocks, half of them free
        final KioskActivity kiosk = startAndChooseRegion("South");
        final ReaderPreferenceActivity preferences = preferences(kiosk);

        // The shown unique id must equal the stored one, and the app summary must contain the
        // version string.
        assertEquals(ReaderPreferenceUtilities.getPreferencesString(context(), ReaderPreferenceActivity.PREF_UNIQUE_ID),
                ((EditTextPreference) preferences.findPreference(ReaderPreferenceActivity.PREF_UNIQUE_ID)).getText());
        assertTrue(((EditTextPreference) preferences.findPreference(ReaderPreferenceActivity.APP_SUMMARY_ID)).getText().contains(context().getString(R.string.version)));

        choose(preferences, ReaderPreferenceActivity.STORAGE_LOCATION, "Internal storage");
        assertEquals("INTERNAL", ReaderPreferenceUtilities.getPreferencesString(context(), ReaderPreferenceActivity.STORAGE_LOCATION));
        // The space row is the preference keyed none; its view is built so that its text can be
        // read.
        final View space = preferences.findPreference("none").getView(null, preferences.getListView());
        // 512 and 1024 come from the registered stats: 131,072 × 4 KB = 512 MB free out of 262,144
        // × 4 KB = 1024 MB.
        assertEquals(context().getString(R.string.space_available_mega, 512, 1024), ((TextView) space.findViewById(R.id.progress_bar_text)).getText().toString());

        choose(preferences, ReaderPreferenceActivity.AUTO_DELETE, "After 7 days");
        assertEquals("7", ReaderPreferenceUtilities.getPreferencesString(context(), ReaderPreferenceActivity.AUTO_DELETE));

        // Clicking this preference allows downloads on a mobile network, so the tap after
        // switching to mobile opens the reader with no warning fragment.
        clickPreference(preferences, ReaderPreferenceActivity.DOWNLOAD_ON_MOBILE_NETWORK);
        preferences.finish();
        waitFor("the kiosk", () -> top() == kiosk);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        tapEdition(kiosk, 2003);
        waitForActivity(SpreadActivity.class);
        assertNull(kiosk.getSupportFragmentManager().findFragmentByTag("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG"));
    }

    @Test
    public void theAutoDownloadAlarmDownloadsTodaysFreeEditionAtNight() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("South");
        final ReaderPreferenceActivity preferences = preferences(kiosk);

        clickPreference(preferences, ReaderPreferenceActivity.AUTO_DOWNLOAD_PREFERENCE);

        final ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        final Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The alarm's hour of day must be no later than the last entry of
        // AutoDownloadReceiver.HOURS.
        assertTrue(at.get(Calendar.HOUR_OF_DAY) <= AutoDownloadReceiver.HOURS[AutoDownloadReceiver.HOURS.length - 1]);
        // Every activity is closed before the alarm fires, and none is on top after the download.
        finishAll();

        alarm.operation.send();

        waitFor("today's free edition downloaded", () -> downloaded("south", 2003));
        assertNull(top());
        // After the run, another alarm is scheduled.
        waitFor("the alarm of the next night", () -> alarms.peekNextScheduledAlarm() != null);
    }
}
