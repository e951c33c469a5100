/*
 * Schedules and handles the nightly automatic issue download. Construction with a context
 * schedules the first alarm when the auto-download preference is set; each alarm broadcast reaches
 * ReaderReceiver, which forwards it to a fresh instance's onReceive. There a worker thread checks
 * for Wi-Fi, takes the first provisional issue and, if it is still current, starts the background
 * download service with the screen's metrics. The next alarm is then scheduled back on the
 * receiving thread, whether the download started, was skipped, or an IOException was caught.
 */
package com.velrotor.reader.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * Class used as a listener that handles the automatic downloads.
 * 
 * When on Wi-Fi it starts the background download of the latest issue, if that issue is from today.
 */
public class AutoDownloadReceiver extends BroadcastReceiver {

    private static final String TAG = AutoDownloadReceiver.class.toString();

    public static final String AUTO_DOWNLOAD = "com.velrotor.reader.AUTO_DOWNLOAD";

    /**
     * Hours of the day, 24-hour form, at which an attempt may run; they must ascend from the
     * earliest, since the search below takes the first entry later than the current hour and uses
     * the first as the next-day fallback.
     */
    public static final int[] HOURS = {0, 1, 2, 3, 4, 5, 6};

    public static final int SECONDS_IN_A_DAY = 86400;

    /**
     * Used by ReaderReceiver when forwarding a broadcast; it schedules nothing.
     */
    public AutoDownloadReceiver() {

    }

    public AutoDownloadReceiver(Context context) {
        boolean useAutoDownload = ReaderPreferenceUtilities.getPreferenceBoolean(context,
                "com.velrotor.reader.use_auto_download");
        if (useAutoDownload) {
            // False here means no download has started, so the regular hour search picks the first
            // alarm.
            startAlarm(context, false);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, context.getString(R.string.log_debug_started));
        // Created on the thread running onReceive, so the runnable posted below schedules the
        // alarm on that thread, not the worker.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {

            public void run() {
                boolean issueDownloading = false;
                if (NetworksUtility.getConnectionType(context) == ConnectivityManager.TYPE_WIFI) {
                    try {
                        List<Provisional> provisionals = Provisional.getProvisionals(context);
                        // Only the first provisional is considered; an empty list yields null and
                        // skips the download.
                        Provisional provisional = provisionals.isEmpty() ? null : provisionals.get(0);
                        if (provisional != null && isProvisionalFromToDay(provisional)) {
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            WindowManager windowManager = (WindowManager) context
                                    .getSystemService(Context.WINDOW_SERVICE);
                            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                            DownloadUtilities.startBackgroundDownloadService(context, provisional, displayMetrics);
                            issueDownloading = true;
                        }
                    } catch (IOException exception) {
                        Log.w(TAG, context.getString(R.string.log_debug_io_exception_caught));
                    }
                }
                final boolean issueDownloadingFinal = issueDownloading;
                handler.post(new Runnable() {
                    public void run() {
                        startAlarm(context, issueDownloadingFinal);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Compares now with the issue's publish date after the time fields below are set; the issue
     * counts as today's only while now is earlier.
     */
    private boolean isProvisionalFromToDay(Provisional provisional) {
        Calendar provisionalDate = DateHelper.convertYYYYMMDD2Date(provisional.getPublished());
        provisionalDate.set(Calendar.HOUR, 23);
        provisionalDate.set(Calendar.MINUTE, 1);
        provisionalDate.set(Calendar.SECOND, 0);
        provisionalDate.set(Calendar.MILLISECOND, 0);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        return today.before(provisionalDate);
    }

    private void startAlarm(Context context, boolean issuedStartedDownloading) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long calcuatedNextTimeToStartAlarm = calculateNextTimeToStartAlarm(issuedStartedDownloading);
        // The PendingIntent is equal on every call, so each set replaces any alarm still pending.
        am.set(AlarmManager.RTC_WAKEUP, calcuatedNextTimeToStartAlarm, createPendingIntent(context));
    }

    /**
     * Picks the first HOURS entry later than the current hour, today at minute and second zero: at
     * 03:40 it yields 04:00 today. If no entry is later (at 14:10) or a download was started (even
     * at 03:40), it yields 00:00 tomorrow.
     */
    private long calculateNextTimeToStartAlarm(boolean issuedStartedDownloading) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int nextHour = HOURS[0];
        for (int i = 0; i < HOURS.length; i++) {
            if (hour < HOURS[i]) {
                nextHour = HOURS[i];
                break;
            }
        }
        calendar.set(Calendar.HOUR_OF_DAY, nextHour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Moving to the first hour of the next day means a started download ends the attempts for
        // that night.
        if (nextHour == HOURS[0] || issuedStartedDownloading) {
            calendar.set(Calendar.HOUR_OF_DAY, HOURS[0]);
            calendar.add(Calendar.SECOND, SECONDS_IN_A_DAY);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Request code 0 with a fixed target and action makes each call give an equal PendingIntent,
     * letting startAlarm replace and cancelAlarms remove one alarm; ReaderReceiver routes the
     * action back here.
     */
    private static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, ReaderReceiver.class);
        intent.setAction(AUTO_DOWNLOAD);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelAlarms(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createPendingIntent(context));
    }

}
