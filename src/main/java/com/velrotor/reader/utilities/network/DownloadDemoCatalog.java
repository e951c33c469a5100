/*
 * Downloads a demo catalog, named by a customer and a catalog number taken from resources or given
 * by the caller, and then opens it. run() resolves the catalog data and runs the blocking download
 * start. On success it posts the opening of SpreadActivity at page 1 to the activity's handler.
 * Whatever the outcome, it also posts a call that turns the activity's spinner off.
 */
package com.velrotor.reader.utilities.network;

import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

import java.io.IOException;

import org.json.JSONException;

public class DownloadDemoCatalog implements Runnable {

    private static final String TAG = DownloadDemoCatalog.class.toString();

    private final AbstractServerActivity activity;
    private final String demoCustomer;
    private final int demoCatalog;

    /**
     * Download the demo catalog from activity resource id's.
     *
     * @param activity
     */
    public DownloadDemoCatalog(final AbstractServerActivity activity) {
        // The customer comes from the demo_catalog_customer string and the catalog number from the
        // demo_catalog_catalog integer resource.
        this(activity,
             activity.getString(R.string.demo_catalog_customer),
             activity.getResources().getInteger(R.integer.demo_catalog_catalog));
    }

    /**
     * Download the demo catalog, defined by the customer and the catalog parameter.
     *
     * @param activity
     * @param customer
     * @param catalog
     */
    public DownloadDemoCatalog(final AbstractServerActivity activity, final String customer, final int catalog) {
        this.activity = activity;
        this.demoCustomer = customer;
        this.demoCatalog = catalog;
    }

    @Override
    public void run() {

        try {
            final Provisional provisional = Provisional.getProvisional(activity, demoCustomer, demoCatalog);

            // Blocks while it polls the downloader client, so run() belongs on a worker thread; it
            // returns true at once if the pages already exist.
            boolean demoDownloadResult = DownloadUtilities.startDownloadService(activity, provisional);

            if (!demoDownloadResult) {
                Log.e(TAG, activity.getString(R.string.log_error_demo_catalog_cant_be_downloaded, demoCustomer, demoCatalog));
            } else {
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The handler post moves the activity start off the worker thread onto the
                        // handler's thread.
                        SpreadActivity.startSpreadViewActivity(activity, provisional, 1, ActivityUtility.ActivityAction.KEEP_RUNNING );
                    }
                });
            }
        } catch (JSONException e) {
            // JSON and IO failures are only logged as warnings; the finally block below still
            // resets the spinner.
            Log.w(TAG, activity.getString(R.string.log_warn_json_error), e);
        } catch (IOException e) {
            Log.w(TAG, activity.getString(R.string.log_error_opening_url), e);
        } finally {
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    activity.setSpinnerState(false);
                }
            });
        }
    }

}
