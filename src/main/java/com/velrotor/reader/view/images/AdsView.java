/*
 * Shows one interstitial ad image as a single-page spread view. The constructor always records an
 * analytics impression. When the emediate flag resource is set, it also either sends a tracking
 * GET or, offline, raises the ad's stored shown count. It then starts a thread that posts a
 * bounds-only decode to build the image matrix and afterwards posts the decoded bitmap, both
 * through the activity's handler so they run in that order. reInitialize starts a LoadImageTask
 * that can download a missing file again before doing the same steps, and stop cancels it. Taps
 * open the ad URL in WebPageActivity.
 */
package com.velrotor.reader.view.images;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.utilities.statistic.AnalyticsTracker;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AbstractSpreadView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AdsView extends AbstractSpreadView {

    /**
     * Tag used in debug
     */
    private static final String TAG = AdsView.class.toString();

    /**
     * Show animation flag
     * True, when we still want the animation to be shown
     * Otherwise false, all other times
     */
    private boolean showAnimation = true;

    /**
     * Read once from the debug resource; it gates warning logs in the tracking thread and is
     * passed to Storage when the matrix is set up.
     */
    private boolean debug;

    /**
     * Set to null by cleanup; loadAdImage returns null and setAdImageBitmapMatrix does nothing
     * when it is null.
     */
    private Ad ad;

    /**
     * The activity's handler, captured at construction; getHandler returns it, and postRunnable
     * sends all UI work through it.
     */
    private final Handler handler;

    /**
     * Task started by reInitialize; stop cancels it and sets this back to null.
     */
    private LoadImageTask task;

    public AdsView(SpreadActivity spreadActivity, Ad ad) {
        super(spreadActivity);
        debug = spreadActivity.getResources().getBoolean(R.bool.debug);
        this.handler = spreadActivity.getHandler();
        this.ad = ad;
        // The analytics impression is recorded for every view created, whatever the flag below
        // says.
        this.trackAdShow();
        if (getResources().getBoolean(R.bool.have_emediate_ads)) {
            final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getContext());
            // Online, the impression goes to the ad server as a fire-and-forget GET on a new
            // thread, made by appending &impressions=1 to the tracking string; failures are only
            // logged, and only in debug.
            if (NetworksUtility.isNetworkAvailable(getContext())) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = ad.getTracking();
                        final String sendUrl = url + "&impressions=1";
                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        HttpGet httpRequest = new HttpGet(sendUrl);
                        try {
                            httpClient.execute(httpRequest);
                        } catch (IOException e) {
                            if (AdsView.this.debug) {
                                Log.w(TAG, getResources().getString(R.string.log_debug_url, sendUrl), e);
                            }
                        }
                    }
                }).start();
            } else {
                // Offline, the impression is counted on the ad and saved instead; LoadImageTask
                // counts only when the flag is off, so the two places never count under the same
                // flag setting.
                ad.increaseTimesShown();
                databaseHelper.updateAd(ad);
            }
        }
        // Load the image
        new Thread(new Runnable() {
            @Override
            public void run() {
                // After waiting thread_sleep_long, the cached file is opened twice: once for the
                // bounds-only decode that builds the matrix, once for the full bitmap. Both
                // results are posted from this thread to the same handler, so the matrix is set
                // before the image.
                ThreadUtilities.sleep(getContext(), TAG, debug, getResources().getInteger(R.integer.thread_sleep_long));
                AdsView.this.setAdImageBitmapMatrix();
                final SoftReference<Bitmap> bitmapWeakReference = AdsView.this.loadAdImage();
                // Null only without an ad or a targeted source; the referenced bitmap can still be
                // null if decoding fails.
                if (bitmapWeakReference != null) {
                    AdsView.this.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            AdsView.this.setImageBitmap(bitmapWeakReference.get());
                        }
                    });
                }
            }
        }).start();
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the first attach posts the temporary-thumbnail draw; clearing the flag keeps later
        // attaches from doing it again.
        if (this.showAnimation) {
            this.spreadActivity.postDrawTemporaryThumbnail(this.showAnimation);
            this.showAnimation = false;
        }
    }

    @Override
    public float getBitmapWidth() {
        return getDrawable().getIntrinsicWidth();
    }

    @Override
    public float getBitmapHeight() {
        return getDrawable().getIntrinsicHeight();
    }

    @Override
    public boolean isDoingWork() {
        return false;
    }

    @Override
    public float getOffsetX() {
        return offsetX;
    }

    @Override
    public float getOffsetY() {
        return offsetY;
    }

    @Override
    public void setTransformationMatrix(Matrix newMatrix) {
        // While the inherited fingerUp flag is set, the given matrix is ignored and the view
        // repositions itself; otherwise the matrix is applied as is.
        if(fingerUp) {
            repositionView();
        } else {
            setImageMatrix(newMatrix);
        }
    }

    @Override
    public void cleanup() {
        // Afterwards onClick and the tracking methods must not run, since they read ad and
        // spreadActivity.
        this.clearDrawable();
        this.ad = null;
        this.spreadActivity = null;
    }

    @Override
    public void stop() {
        // Cancels with interruption only a task that exists and is not already cancelled; the
        // field is cleared either way.
        if (this.task != null && !this.task.isCancelled()) {
            this.task.cancel(true);
        }
        this.task = null;
    }

    @Override
    protected void postWork(Animation animation, boolean reposition, Matrix animationMatrix, boolean applyMatrixBefore) {}

    @Override
    public void reInitialize() {
        // Replaces task; a task already running is not cancelled here, only by stop.
        this.task = new LoadImageTask(this);
        Compatibility.get().startTask(task, (Void)null);
    }

    @Override
    public int getNumberOfPages() {
        // An ad is always one page, so onClick ignores its page argument.
        return 1;
    }

    @Override
    public boolean onClick(float x, float y, int page) {
        // With the in-app browser flag set, the URL opens unchecked and no click is tracked.
        // Otherwise it opens, and the click is tracked, only for a non-empty URL while a network
        // is available. The tap is always reported as handled.
        if (getResources().getBoolean(R.bool.open_interstitial_in_app_webpage_activity_browser)) {
            WebPageActivity.startWebPageActivity(this.spreadActivity, this.ad.getUrl());
        } else if (this.ad.getUrl() != null && this.ad.getUrl().length() > 0 && NetworksUtility.isNetworkAvailable(getContext())) {
            WebPageActivity.startWebPageActivity(spreadActivity, this.ad.getUrl());
            this.trackAdClick();
        }
        return true;
    }

    /**
     * Load the image that the ad points to, and returns it.
     * Used by the loading thread started in the constructor and by the LoadImageTask.
     * @return A soft reference pointing to the bitmap.
     */
    private SoftReference<Bitmap> loadAdImage() {
        // Each call opens a new stream from Storage for the source and its local filename;
        // BitmapHelper.loadBitmap decodes it as unscaled RGB_565 and closes it.
        SoftReference<Bitmap> reference = null;
        final AdSource adSource = this.ad != null ? this.ad.getTargetedAdSource(getContext()) : null;
        if (adSource != null) {
            final String filename = adSource.getLocalFilename(getContext());
            final boolean debug = getContext().getResources().getBoolean(R.bool.debug);
            final Storage storage = Storage.getStorage(getContext());
            final InputStream bitmapData = storage.writeFileAndLoad(adSource.getSource(), filename, debug);
            reference = BitmapHelper.loadBitmap(bitmapData);
        }
        return reference;
    }

    /**
     * Runs on a worker thread: only the stream is opened here, while the bounds decode and matrix
     * calculation are posted. Nothing happens without an ad, a targeted source or a handler.
     */
    private void setAdImageBitmapMatrix() {
        if (this.ad != null) {
            final AdSource adSource = this.ad.getTargetedAdSource(getContext());
            if (adSource != null) {
            final String filename = adSource.getLocalFilename(getContext());
            final Storage storage = Storage.getStorage(getContext());
                final InputStream bitmapData = storage.writeFileAndLoad(adSource.getSource(), filename, debug);
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        AdsView.this.setAdImageBitmapMatrix(bitmapData);
                    }
                });
            }
        }
    }


    private void postRunnable(Runnable runnable) {
        // With no handler the runnable is dropped, so that matrix or image is never applied.
        if(this.getHandler() != null) {
            this.getHandler().post(runnable);
        }
    }

    @Override
    public Handler getHandler() {
        return handler;
    }


    /**
     * Create the bitmap matrix. This will happen in the UI-thread
     * @param bitmapData the data from the bitmap, as a input stream.
     */
    private void setAdImageBitmapMatrix(InputStream bitmapData) {
        // Decodes only the bounds, putting width and height in options without keeping pixels, and
        // closes the stream; calculateBitmapMatrix then builds the view matrix from them.
        final BitmapFactory.Options options = BitmapHelper.loadBitmapSize(bitmapData);
        calculateBitmapMatrix(options);
    }

    /**
     * Reload path started by reInitialize; it holds the view strongly until onPostExecute clears
     * the reference.
     */
    private static class LoadImageTask extends AsyncTask<Object, Bitmap, Object> {

        private AdsView adsView;

        public LoadImageTask(AdsView adsView) {
            this.adsView = adsView;
        }

        @Override
        protected Object doInBackground(Object... params) {
            final Ad ad = this.adsView.ad;
            final AdSource adSource = ad.getTargetedAdSource(this.adsView.getContext());
            final String filename = adSource != null ? adSource.getLocalFilename(this.adsView.getContext()) : null;
            final String source = adSource != null ? adSource.getSource() : null;
            final boolean debug = this.adsView.getContext().getResources().getBoolean(R.bool.debug);
            final Storage storage = Storage.getStorage(this.adsView.getContext());
            // If the cached load gives no stream, the file is deleted and downloaded again from
            // the source URL; a failed download deletes the file and ends the task with no image.
            final InputStream bitmapData = storage.writeFileAndLoad(source, filename, debug);
            if (bitmapData == null) {
                storage.deleteFile(filename);
                try {
                    storage.writeFile(URLHelper.getInputStream(source), filename);
                } catch (IOException ioe) {
                    storage.deleteFile(filename);
                    return null;
                }
            }
            // The bitmap comes from a second, fresh stream, while bitmapData goes to the UI
            // runnable for the bounds decode, which runs before setImageBitmap inside that same
            // runnable.
            final SoftReference<Bitmap> bitmapWeakReference = this.adsView.loadAdImage();
            this.adsView.postRunnable(new Runnable() {
                public void run() {
                    AdsView.LoadImageTask.this.adsView.setAdImageBitmapMatrix(bitmapData);
                    AdsView.LoadImageTask.this.adsView.setImageBitmap(bitmapWeakReference.get());
                    AdsView.LoadImageTask.this.adsView.spreadActivity.postDrawTemporaryThumbnail(true);
                    AdsView.LoadImageTask.this.adsView.spreadActivity.setSpinnerState(false);
                }
            });
            Resources resources = this.adsView.getResources();
            // The showing is counted here only when the emediate flag is off; with it on, the
            // constructor handles impressions.
            if (!resources.getBoolean(R.bool.have_emediate_ads)) {
                ad.increaseTimesShown();
                final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(this.adsView.getContext());
                databaseHelper.updateAd(ad);
            }
            return null;
        }
                 
        @Override
        protected void onProgressUpdate(Bitmap... values) {
            this.adsView.setImageBitmap(values[0]);
            this.adsView.showAnimation = false;
            this.adsView.spreadActivity.postDrawTemporaryThumbnail(this.adsView.showAnimation);
            this.adsView.spreadActivity.setSpinnerState(false);
        }
                 
        @Override
        protected void onPostExecute(Object result) {
            // Releases the view so a finished task does not keep it alive.
            this.adsView = null;
        }

    }

    /**
     * Impressions and clicks go to analytics with the spread's catalog ID and the ad's tracking
     * string, typed as Interstitial.
     */
    private void trackAdShow() {
        final CatalogID catalogID = this.spreadActivity.getCatalogID();
        AnalyticsUtilities.getTracker().trackAd(catalogID, this.ad.getTracking(), AnalyticsTracker.Type.Interstitial, AnalyticsTracker.Action.Impression);
    }

    private void trackAdClick() {
        final CatalogID catalogID = this.spreadActivity.getCatalogID();
        AnalyticsUtilities.getTracker().trackAd(catalogID, this.ad.getTracking(), AnalyticsTracker.Type.Interstitial, AnalyticsTracker.Action.Click);
    }
}
