package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.helper.GetAdsFromDatabase;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * The launcher: shows the splash screen (and the splash ad) for integer/splash_time while it loads the kiosk list,
 * then starts the main activity, or the library when there is no network, handing on its extras (the push message).
 */
public class SplashScreenActivity extends Activity implements GetAdsFromDatabase.Callback {

    private static final String TAG = SplashScreenActivity.class.toString();

    private final Handler handler = new Handler();
    private final Intent next = new Intent();
    private LoadProvisionalsTask loadProvisionalsTask;
    private ImageView splash;

    private final Runnable startNext = new Runnable() {
        @Override
        public void run() {
            // Copied only at start time, after the kiosk list extras are in place.
            next.putExtras(getIntent());
            ActivityUtility.startMainActivity(SplashScreenActivity.this, next);
            // Finished so that back does not return to the splash.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        splash = (ImageView) findViewById(R.id.splash);
        createUniqueId(getApplicationContext());

        // Opened from a push notification: no need to wait
        int splashTime = getIntent().getBooleanExtra("com.velrotor.reader.is_started_from_notification", false)
                ? 0 : getResources().getInteger(R.integer.splash_time);
        AdTypes adType = AdTypes.getSplash(this, Screen.getScreenSize(getResources()));
        new Thread(new GetAdsFromDatabase(this, getApplicationContext(), handler, adType, null, null)).start();
        // postAtTime measures time on the uptimeMillis clock, so the deadline is taken from the
        // same clock. For example, with splash_time 2000 at uptime 10000, the main activity starts
        // at 12000, or as soon as the list is in if that takes longer. A deadline already past
        // runs at once.
        loadProvisionalsTask = new LoadProvisionalsTask(SystemClock.uptimeMillis() + splashTime);
        Compatibility.get().startTask(loadProvisionalsTask, getApplicationContext());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // startNext reads getIntent() when it runs, so extras of a later intent (another push) are
        // the ones handed on.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so startNext is not posted after the splash
        // is gone.
        loadProvisionalsTask.cancel(true);
        // Drops a startNext already waiting, so leaving the splash before the time is over starts
        // nothing.
        handler.removeCallbacks(startNext);
    }

    /**
     * Shows the least shown splash ad.
     */
    @Override
    public void doneAds(List<Ad> ads) {
        // No ad is loaded once the splash is on its way out.
        if (!ads.isEmpty() && !isFinishing()) {
            Compatibility.get().startTask(new ShowSplashAdTask(getApplicationContext()), ads.get(0));
        }
    }

    /**
     * Creates the device id "preference_unique_id" when it is not set. It is put into urls as it is and shown
     * URL-decoded in the preferences, so it is a random UUID (hex digits and dashes).
     */
    private static void createUniqueId(Context context) {
        // Set only once, so the id stays the same on every later start.
        if (ReaderPreferenceUtilities.getPreferencesString(context, ReaderPreferenceActivity.PREF_UNIQUE_ID) == null) {
            ReaderPreferenceUtilities.setPreferenceValue(context, ReaderPreferenceActivity.PREF_UNIQUE_ID, UUID.randomUUID().toString());
        }
    }

    /**
     * Downloads the kiosk list of the chosen region and puts it on the intent of the main activity as
     * "com.velrotor.reader.provisional"+i, then starts it when the splash time is over. Without a region (first
     * start) or when the download fails, the main activity loads the list itself.
     */
    private class LoadProvisionalsTask extends AsyncTask<Context, Void, List<Provisional>> {

        private final long startTime;

        public LoadProvisionalsTask(long startTime) {
            this.startTime = startTime;
        }

        @Override
        protected List<Provisional> doInBackground(Context... params) {
            List<Provisional> provisionals = null;
            Context context = params[0];
            // No customer prefix means no region is chosen yet; null is returned and no extras are
            // added.
            if (StringHelper.getCustomerPrefix(context) != null) {
                try {
                    provisionals = Provisional.getProvisionals(context);
                } catch (IOException e) {
                    // The failure is only logged; the null result leaves the loading to the main
                    // activity.
                    Log.w(TAG, context.getString(R.string.log_error_opening_url, StringHelper.getKioskSourceLog(context)), e);
                }
            }
            return provisionals;
        }

        @Override
        protected void onPostExecute(List<Provisional> provisionals) {
            if (provisionals != null) {
                for (int i = 0; i < provisionals.size(); i++) {
                    // No count is stored: the list ends at the first index with no extra, and the
                    // keys follow the list order from 0.
                    next.putExtra("com.velrotor.reader.provisional" + i, provisionals.get(i));
                }
            }
            // Posted whether or not the list was loaded, so a failed download only means fewer
            // extras, never a stuck splash.
            handler.postAtTime(startNext, startTime);
        }
    }

    /**
     * Loads the image of the splash ad (from the ad cache, else the server), shows it and counts the ad as shown.
     */
    private class ShowSplashAdTask extends AsyncTask<Ad, Void, Bitmap> {

        private final Context context;

        public ShowSplashAdTask(Context context) {
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(Ad... params) {
            Bitmap bitmap = null;
            Ad ad = params[0];
            // Without a targeted source there is no image, and the ad is not counted.
            AdSource adSource = ad.getTargetedAdSource(context);
            if (adSource != null) {
                boolean debug = context.getResources().getBoolean(R.bool.debug);
                Storage storage = Storage.getStorage(context);
                bitmap = BitmapHelper.loadBitmap(storage.writeFileAndLoad(adSource.getSource(), adSource.getLocalFilename(context), debug)).get();
            }
            // Counted only when the image loaded, so a failed load does not push the ad down the
            // least-shown order.
            if (bitmap != null) {
                ad.increaseTimesShown();
                DatabaseHelper.getDatabaseHelper(context).updateAd(ad);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // On null the layout's own splash image stays.
            if (bitmap != null) {
                splash.setImageBitmap(bitmap);
            }
        }
    }
}
