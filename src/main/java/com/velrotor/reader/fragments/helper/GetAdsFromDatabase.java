/*
 * Refreshes ads from a remote source and then delivers matching ads from the local database to a
 * callback. run builds the request URL from resources and preferences and lets AdUtility fetch it.
 * It then queries DatabaseHelper with the stored type, folder and catalog filters and posts the
 * list through the handler. After the callback runs, cleanup drops the context, handler, callback
 * and type, so each instance serves one run.
 */
package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.Screen;

import java.io.IOException;
import java.util.List;
import java.util.TimerTask;

public class GetAdsFromDatabase extends TimerTask implements Runnable {

   private static final String TAG = GetAdsFromDatabase.class.toString();

   private Context context;
   private Handler handler;
   private Callback callback;
   private AdTypes adType;
   private final Integer catalog;
   private final String folderId;

   public interface Callback {
      void doneAds(List<Ad> ads);
   }

   public GetAdsFromDatabase(Callback callback, Context context, Handler handler, AdTypes adType, String folderId, Integer catalog) {
      this.context = context;
      this.handler = handler;
      this.callback = callback;
      this.adType = adType;
      this.folderId = folderId;
      this.catalog = catalog;
   }
   @Override
   public void run() {
      final Resources resouce = context.getResources();
      String addSource = null;
      // The chosen template is filled by position with customer prefix, device type name and
      // unique id, so both templates must take three string arguments in that order.
      if (resouce.getBoolean(R.bool.have_emediate_ads)) {
         addSource = resouce.getString(R.string.url_emediateads);
      } else {
         addSource = resouce.getString(R.string.url_adssource);
      }
      String udid = ReaderPreferenceUtilities.getPreferencesString(context, "preference_unique_id");
      String deviceType = Screen.getScreenDeviceType(resouce).getName();
      String customer = resouce.getString(R.string.customer_prefix);
      String url = String.format(addSource, customer, deviceType, udid);
      if (url != null && url.length() > 0) {
         try {
            AdUtility.fetchAds(url, context);
         } catch (IOException e) {
            Log.w(TAG, context.getString(R.string.log_warn_fetching_ads));
         }
      }
      final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
      final List<Ad> ads = databaseHelper.getAds(adType, null, folderId, catalog, null);
      // Without a handler the callback is never called and cleanup never runs.
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               callback.doneAds(ads);
               // After this, context is null, so this instance must not be run again.
               cleanup();
            }
         });
      }
   }

   private void cleanup() {
      context = null;
      handler = null;
      callback = null;
      adType = null;
   }

}
