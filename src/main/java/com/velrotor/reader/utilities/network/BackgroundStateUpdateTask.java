/*
 * Polls the catalog download state stored in the database and mirrors it on an optional progress
 * bar, an optional percentage label, or both. The constructor reads the state once and sets the
 * views. doInBackground then repeats the query on a worker thread and publishes the downloaded and
 * total byte counts until they match or the task is cancelled. AsyncTask delivers each pair to
 * onProgressUpdate on the UI thread, and the views hide themselves once the download is complete.
 */
package com.velrotor.reader.utilities.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.ThreadUtilities;

/**
 * May be used to update catalog download progress on a ProgressBar, a TextView or both
 */
public class BackgroundStateUpdateTask extends AsyncTask<Void, Integer, Void> {

    private static final String TAG = BackgroundStateUpdateTask.class.toString();

    /**
     * Cleared by the polling loop once the downloaded bytes reach the total; onProgressUpdate
     * reads it so the final update hides the views.
     */
    boolean running = true;

    private final Context context;
    private ProgressBar progressBar;
    private TextView textView;
    private final AbstractCatalogData provisional;

    public BackgroundStateUpdateTask(final Context context, final AbstractCatalogData provisional, final ProgressBar progressBar) {
        this(context,provisional,progressBar,null);
    }

    public BackgroundStateUpdateTask(final Context context, final AbstractCatalogData provisional, final TextView textView) {
        this(context,provisional,null,textView);
    }

    public BackgroundStateUpdateTask(final Context context, final AbstractCatalogData provisional, final ProgressBar progressBar, final TextView textView) {
        this.context = context;
        this.provisional = provisional;
        this.progressBar = progressBar;
        this.textView = textView;
        // Runs on the thread that builds the task, so the views show the current state before the
        // task is executed.
        setInitialProgress(context, provisional);
    }

    @Override
    protected Void doInBackground(final Void... params) {

        int threadSleep = context.getResources().getInteger(R.integer.thread_sleep_very_long);

        while(running) {
            int[] progress = getProgressInBytes(context, provisional);
            int progressInBytes = progress[0];
            int total = progress[1];
            // Ends the loop after this pass when progress reaches the total, for example 1000 of
            // 1000 bytes; that final pair is still published so the views show completion.
            running = progressInBytes < total;

            Log.d(TAG, "progressInBytes " + progressInBytes + ", total " + total);

            publishProgress(progressInBytes, total);
            if (isCancelled() || !running) {
                break;
            }

            // Waits thread_sleep_very_long between database queries.
            ThreadUtilities.sleep(context, TAG, context.getResources().getBoolean(R.bool.debug), threadSleep);

        }
        return null;
    }

    @Override
    public void onProgressUpdate(final Integer... values) {

        if (values != null && values.length >= 1) {
            // values[0] is the byte count and values[1] the total; the views stay visible only
            // while polling continues and the two differ.
            updatePageBar(running && values[0].intValue() != values[1].intValue(), values[0], values[1]);
        }

    }

    private void setInitialProgress(final Context context, final AbstractCatalogData provisional) {

        int[] progress = getProgressInBytes(context, provisional);
        int progressInBytes = progress[0];
        int total = progress[1];

        boolean show = progressInBytes < total;

        updatePageBar(show, progressInBytes, total);

    }

    /**
     * Query the database to get the catalog status.
     *
     * @param context The context
     * @param provisional The provisional data
     * @return Return the bytes downloaded and the total of bytes to be downloaded
     */
    private int[] getProgressInBytes(final Context context, final AbstractCatalogData provisional) {

        DatabaseHelper db = DatabaseHelper.getDatabaseHelper(context);
        CatalogID catalog = db.getCatalog(provisional.getCustomer(), provisional.getCatalog());

        // These defaults of 1 and 1 are kept when the database has no such catalog, and they read
        // as complete: the views are hidden and the label shows 100%.
        int progressInBytes = 1;
        int total = 1;

        if (catalog != null) {

            progressInBytes = catalog.getNumberOfDownloadedFiles(context);

            total = catalog.getNumberOfFilesPerPage(context);

            // Estimate the downloaded bytes from the share of files already downloaded
            if (catalog.getPages() * total != progressInBytes) {
                // The bytes per file are truncated to int before multiplying. For example, 1000
                // bytes over 4 pages of 2 files gives 125 per file, so 3 downloaded files give
                // 375.
                progressInBytes = (int) (catalog.getBytes() / (float) (catalog.getPages() * total)) * progressInBytes;
            } else {
                progressInBytes = catalog.getBytes();
            }
            // From here on the total is the catalog's byte size rather than a file count.
            total = catalog.getBytes();
        }

        return new int[] {
                progressInBytes, total
        };

    }

    private void updatePageBar(final boolean show, int progressInBytes, int total) {

        if(progressBar!=null) {
            progressBar.setVisibility((show) ? View.VISIBLE : View.GONE);
            progressBar.bringToFront();

            progressBar.setProgress(progressInBytes);
            progressBar.setMax(total);
        }
        if(textView!=null) {
            textView.setVisibility((show) ? View.VISIBLE : View.GONE);
            // Multiplies as long so the product cannot overflow int; 375 of 1000 bytes shows
            // "37%".
            textView.setText(((progressInBytes*100L)/total)+"%");
        }
    }
}
