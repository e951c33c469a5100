/*
 * Starts catalog downloads. It authenticates the catalog request, records the catalog in the
 * database and launches the downloader service, optionally waiting until the first page can be
 * shown. The blocking path binds a client to the service and first waits until the download task
 * for the catalog is running. It then polls until the catalog is ready or the task stops, and
 * unbinds the client whenever one was bound. The background path only authenticates and starts the
 * service. Helpers split a customer/catalog payload and star old catalogs when auto delete is set
 * up.
 */
package com.velrotor.reader.utilities.network;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.CatalogDownloaderClient;
import com.velrotor.reader.model.network.Client;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.ThreadUtilities;

import java.io.IOException;
import java.util.Calendar;

/**
     * Contains useful functions for downloading.
     */
    public final  class DownloadUtilities {

        private static final String TAG =  DownloadUtilities.class.toString();
        private static float DAYS = (24f * 60f * 60f * 1000f); // one day in milliseconds

        private DownloadUtilities() {
        }

        /**
         * Same as the full overload, but with no buffer for the authentication message and without
         * overwriting pages already on disk.
         */
        public static boolean startDownloadService(final AbstractServerActivity mActivity, final AbstractCatalogData resultData) throws IOException {
            return startDownloadService(mActivity, resultData, null, false);

        }

        /**
         * Authenticate and download
         *
         * @param resultData
         * @return
         * @throws java.io.IOException
         */
        public static boolean startDownloadService(final AbstractServerActivity mActivity, final AbstractCatalogData resultData, final StringBuilder authentication_message, boolean overwriteDownloadedPages) throws IOException {

            // Pause between polls of the downloader client.
            int threadSleep = mActivity.getResources().getInteger(R.integer.thread_sleep_normal);
            CatalogDownloaderClient client = null;
            boolean result = false;
            Bitmaps bitmaps = Screen.getImageID(mActivity.getResources());

            // Returns true without contacting the server when the last page already exists for
            // this screen's bitmap set, unless overwriteDownloadedPages asks for a new download.
            if (resultData.checkPageExists(mActivity, resultData.getPages(), bitmaps) && !overwriteDownloadedPages) {
                return true;
            } else {

                try {
                    AuthenticateParser authenticateParser = Authenticate.authenticate(mActivity.getApplicationContext(), resultData);
                    // Any server message is appended to the caller's buffer even when
                    // authentication fails, so the caller can show why false was returned.
                    if (authentication_message != null && authenticateParser.getMessage() != null) {
                        authentication_message.append(authenticateParser.getMessage());
                    }
                    if (authenticateParser.getError() != null) {
                        return false;
                    }

                    resultData.setAuthenticateParser(authenticateParser);

                    DisplayMetrics displayMetrics = mActivity.getDisplayMetrics();
                    // Inserts the catalog, reads it back and starts the service before any client
                    // is bound, so the waits below have a task to watch.
                    CatalogID newCatalogData = startDownloadService(mActivity, resultData, displayMetrics, authenticateParser);

                    if (mActivity.getResources().getBoolean(R.bool.debug)) {
                        Log.d(TAG, mActivity.getString(R.string.log_debug_starting_download_of_catalog, resultData));
                    }

                    client = Client.connectToClient(mActivity);

                    // Without this wait, the loop below could find no running task while the
                    // service is still starting and throw at once.
                    waitForDownloaderTaskIsRunning(mActivity, threadSleep, client, newCatalogData);

                    // Returns true once the client reports the catalog ready, and throws if the
                    // task has stopped. If the client disconnects, the loop ends with result still
                    // false.
                    while (client.isConnected()) {
                        if (client.isCatalogReadyToDownload(newCatalogData)) {
                            Log.d(TAG, mActivity.getString(R.string.log_debug_downloaded_first_page));
                            result = true;
                            break;
                        } else if (!client.isDownloaderTaskRunning(newCatalogData)) {
                            throw new IOException(mActivity.getString(R.string.log_warn_downloading_catalog_stopped, resultData.getPayload()));
                        } else {
                            ThreadUtilities.sleep(mActivity.getApplicationContext(), TAG, threadSleep);
                        }
                    }
                } catch (IOException e) {
                    // IO failures, including the stopped-task case above, are logged and shown as
                    // a network error toast when the activity has a handler; the method then
                    // returns false.
                    Log.e(TAG, mActivity.getString(R.string.log_error_reading_data), e);
                    if (mActivity.getHandler() != null) {
                        mActivity.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(mActivity, R.string.network_error, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                } finally {
                    // Unbinds whenever a client was bound, whether polling succeeded or threw.
                    if (client != null) {
                        client.doUnbindService();
                    }
                }
            }
            return result;

        }

        /**
         * Returns the part of a payload before its first slash, so "shop/42" gives "shop". A null
         * payload or one without a slash throws NullPointerException.
         */
        public static String getCustomer(final String payload) {
            if (payload == null) throw new NullPointerException("Payload is null");
            int index = payload.indexOf("/");
            if (index == -1) throw new NullPointerException("Payload don't contain '/'");
            return payload.substring(0, index);
        }

        public static int getCatalog(final String payload) {
            if (payload == null) throw new NullPointerException("Payload is null");
            int index = payload.indexOf("/");
            if (index == -1) throw new NullPointerException("Payload don't contain '/'");
            // Everything after the first slash must be an integer, so "shop/42" gives 42;
            // otherwise Integer.valueOf throws NumberFormatException.
            return Integer.valueOf(payload.substring(index + 1));
        }

        /**
         * Wait for the downloader task is running.
         * The service needs time to start.
         *
         * @param activity
         * @param threadSleep
         * @param client
         * @param newCatalogData
         */
        private static void waitForDownloaderTaskIsRunning(final Context activity, final int threadSleep, final CatalogDownloaderClient client, final CatalogID newCatalogData) {

            // Returns as soon as the task is running or the client is no longer connected.
            while (client.isConnected()) {
                if (client.isDownloaderTaskRunning(newCatalogData)) {
                    break;
                } else {
                    ThreadUtilities.sleep(activity, TAG, threadSleep);
                }
            }

        }

        public static void startBackgroundDownloadService(final Context activity, final AbstractCatalogData resultData, final DisplayMetrics displayMetrics) throws IOException {

            // Starts the service without binding a client or waiting. An authentication error
            // skips the download without notice, while IO failures reach the caller.
            AuthenticateParser authenticateParser = Authenticate.authenticate(activity, resultData);
            if (authenticateParser.getError() == null) {
                startDownloadService(activity, resultData, displayMetrics, authenticateParser);
            }
        }

        private static CatalogID startDownloadService(final Context activity, final AbstractCatalogData resultData, final DisplayMetrics displayMetrics, final AuthenticateParser authenticateParser) {

            // The parser is set on both the request and, below, the CatalogID read back from the
            // database, since that is a separate object.
            resultData.setAuthenticateParser(authenticateParser);

            // Add catalog to the database
            insertCatalogID(activity, resultData);

            CatalogID newCatalogData = getCatalogID(activity, resultData);
            newCatalogData.setAuthenticateParser(authenticateParser);

            // Update lock status according to the auto delete setting and the catalog's age
            updateLockStatus(activity, newCatalogData);

            int version = getNewestVersion(resultData, newCatalogData);

            // The service is started with the smaller of the two versions and the caller's display
            // metrics.
            DownloaderService.startDownloadService(activity, newCatalogData, version, displayMetrics, authenticateParser);

            return newCatalogData;

        }

        private static void updateLockStatus(final Context mContext, final CatalogID newCatalogData) {
            if (mContext.getResources().getBoolean(R.bool.auto_delete_enable)) {

                // A preference of "0", which is also the default when unset, turns auto delete
                // off; any other value must parse as a day count.
                String auto_delete_in_days = ReaderPreferenceUtilities.getPreferencesString(mContext, "auto_delete", "0");
                if (!"0".equals(auto_delete_in_days)) {
                    int days = Integer.parseInt(auto_delete_in_days);
                    Calendar today = Calendar.getInstance();
                    Calendar published = DateHelper.convertYYYYMMDD2Date(newCatalogData.getPublished());

                    long diffInMilliSeconds = today.getTimeInMillis() - published.getTimeInMillis();
                    // Age in days as a fraction. A catalog published 45.5 days ago, with the
                    // preference set to 30, is starred and its star state saved.
                    float daysDiff = diffInMilliSeconds / DAYS;

                    if (daysDiff > days) {
                        newCatalogData.setStar(true);
                        DatabaseHelper db = DatabaseHelper.getDatabaseHelper(mContext);
                        db.updateCatalogStarState(newCatalogData);
                    }
                }
            }
        }

        private static CatalogID getCatalogID(final Context activity, final AbstractCatalogData resultData) {
            DatabaseHelper db = DatabaseHelper.getDatabaseHelper(activity);
            // We get the CatalogID from the database, because we have the id from the database
            return db.getCatalog(resultData.getCustomer(), resultData.getCatalog());
        }

        private static int insertCatalogID(final Context activity, final AbstractCatalogData resultData) {
            DatabaseHelper db = DatabaseHelper.getDatabaseHelper(activity);
            // The database row id is narrowed to int.
            return (int) db.insertContainer(resultData);
        }

        /**
         * Version check, download the lowest version
         */
        private static int getNewestVersion(final AbstractCatalogData resultData, final CatalogID newCatalogData) {
            // Takes the smaller of the requested and stored versions, so a requested 5 and a
            // stored 3 give 3.
            int version = resultData.getVersion();
            if (version > newCatalogData.getVersion()) {
                version = newCatalogData.getVersion();
            }
            return version;
        }


    }
