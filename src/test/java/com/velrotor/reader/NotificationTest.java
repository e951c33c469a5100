/*
 * Tests two message paths. A GCM push is registered after the user opts in from the preferences,
 * and it shows as a notification that reopens the app through the splash. The server's pull
 * message is fetched by the kiosk, shown in a dialog and acknowledged with a receipt. Shown
 * dialogs are counted through Robolectric's ShadowDialog, and requests to the server's
 * notification endpoint are counted to prove the message is asked for again without being shown
 * twice. Activity pause and resume are driven by hand to check that a message arriving while
 * paused waits for the next resume.
 */
package com.velrotor.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Push messages through GCM and the server's pull message.
 */
public class NotificationTest extends ReaderTestCase {

    private static final String PULL_MESSAGE = "Welcome to the reader. Today's editions are in the kiosk.";

    /**
     * Counts the alert dialogs shown so far whose message is exactly this text, so a repeat would
     * count 2.
     */
    private static int dialogsWith(final String text) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts the requests the app sent for the pull message: the exact path, with customer reader
     * and an empty id.
     */
    private long messageRequests() {
        return server.getRequests().stream().filter(r -> r.equals("/notification?customer=reader&id=")).count();
    }

    @Test
    public void optingInRegistersAndAPushMessageOpensTheAppWithIt() throws Exception {
        // Opted out before; the preference screen opts in again.
        context().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("com.velrotor.reader.google_cloud_messaging_opt_out", false).commit();
        chooseMenuItem(startAndChooseRegion("North"), R.id.menu_preferences);
        final ReaderPreferenceActivity preferences = waitForActivity(ReaderPreferenceActivity.class);
        final ListView list = preferences.getListView();
        final Preference optIn = preferences.findPreference("com.velrotor.reader.google_cloud_messaging_opt_out");
        // The opt-in preference is clicked through the list row that holds it, as a tap would.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == optIn) {
                list.performItemClick(null, i, i);
            }
        }
        waitFor("registration", () -> !server.getPushRegistrations().isEmpty());
        // Exactly one registration reaches the server, carrying the id GCM gave the app.
        assertEquals(List.of(GCMRegistrar.getRegistrationId(context())), List.copyOf(server.getPushRegistrations()));

        // A broadcast with the GCM receive action, limited to this package, plays the push
        // message.
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context().getPackageName())
                .putExtra("message", "An extra edition tonight"));
        final NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);

        // The notification's intent targets the splash; starting it from the context rather than
        // from an activity needs FLAG_ACTIVITY_NEW_TASK.
        final Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
        context().startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        waitFor("the message", () -> top() instanceof KioskActivity && dialogWith("An extra edition tonight") != null);
    }

    @Test
    public void thePullMessageShowsOnceAndIsAcknowledged() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("North");
        // The server keeps one receipt for each acknowledged message, written as customer/id, here
        // reader/1.
        waitFor("receipt", () -> server.getNotificationReceipts().equals(List.of("reader/1")));
        assertEquals(1, dialogsWith(PULL_MESSAGE));

        // Opening the login screen makes the app ask for the message again; since it was
        // acknowledged, no second dialog and no second receipt follow.
        final long asked = messageRequests();
        chooseMenuItem(kiosk, R.id.menu_login);
        waitForActivity(LoginActivity.class);
        waitFor("message of the day asked again", () -> messageRequests() > asked);
        pass(300);
        assertEquals(1, dialogsWith(PULL_MESSAGE));
        assertEquals(List.of("reader/1"), server.getNotificationReceipts());
    }

    @Test
    public void aPullMessageArrivingWhileThePageIsPausedShowsOnResume() throws Exception {
        startAndChooseRegion("North");
        waitFor("receipt", () -> server.getNotificationReceipts().size() == 1);
        dialogWith(PULL_MESSAGE).dismiss();
        // A new message on the server: the app has seen none yet.
        context().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE).edit().putInt("PULL_NOTIFICATION_ID", 0).commit();

        // The resume asks the server again, and the pause right after it makes the answer arrive
        // while the page is paused: the receipt is sent, but no dialog shows until the next
        // resume.
        activities.get(activities.size() - 1).pause().resume().pause();
        waitFor("second receipt", () -> server.getNotificationReceipts().size() == 2);
        pass(300);
        assertNull(dialogWith(PULL_MESSAGE));

        activities.get(activities.size() - 1).resume();
        waitFor("the message on resume", () -> dialogWith(PULL_MESSAGE) != null);
    }
}
