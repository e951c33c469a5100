package com.velrotor.reader.utilities;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the ad list of the server into the database and keeps the ads' images in the storage.
 * <p>
 * The ad list is a JSON array of ads, their keys named as the columns of the ads and adsource tables:
 * <pre>
 * [{"type": "interstitial", "name": "Sample", "url": "http://...", "tracking": "http://...?id=1",
 *   "folder": "", "catalogs": ",1001,1002,", "pages": ",3,", "date_from": "2015-01-01 00:00:00", "date_to": "2015-12-31 23:59:59",
 *   "sources": [{"source": "http://.../interstitial.png", "type": "image", "resolution": "high", "orientation": "portrait",
 *                "width": 768, "height": 1024}]}]
 * </pre>
 * type is an {@link AdTypes} value; type, name and sources must be given, every other key may be left out (empty: any
 * folder, catalog, page and date; resolution "high"/"small" and orientation "portrait"/"landscape" empty: any screen).
 */
public final class AdUtility {

    private static final String TAG = AdUtility.class.toString();

    /** Key of an ad's list of image sources in the ad list. */
    private static final String SOURCES = "sources"; // NON-NLS

    private AdUtility() {
        // Hide constructor for static class
    }

    /**
     * Downloads the ad list and stores it: an ad already stored (same name, url, type and folder) keeps its row and
     * times shown, new ads are inserted with their sources, stored ads no longer in the list are deleted. Then the
     * images of the ads are downloaded into the storage, as AdsView reads them.
     * @throws IOException if the list could not be downloaded or read.
     */
    public static void fetchAds(String url, Context context) throws IOException {
        List<Ad> ads = parseAds(StreamHandling.getContent(URLHelper.getInputStream(url)), context);
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        List<Ad> storedAds = databaseHelper.getAds(null, null, null, null, null);
        for (Ad storedAd : storedAds) {
            if (!contains(ads, storedAd)) {
                databaseHelper.deleteAd(storedAd);
            }
        }
        for (Ad ad : ads) {
            if (!contains(storedAds, ad)) {
                long adId = databaseHelper.insertContainer(ad);
                if (adId != -1) {
                    for (AdSource adSource : ad.getAdSources()) {
                        adSource.setAdId((int) adId);
                    }
                    databaseHelper.insertContainers(ad.getAdSources());
                }
            }
        }
        cacheImages(ads, context);
    }

    /**
     * Deletes the stored ad images.
     */
    public static void deleteLocalAdFiles(Context context) {
        Storage.getStorage(context).deleteDirectory(context.getString(R.string.local_url_paper_ads, ""));
    }

    private static List<Ad> parseAds(String content, Context context) throws IOException {
        List<Ad> ads = new ArrayList<Ad>();
        try {
            JSONArray list = new JSONArray(content);
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                AdTypes type = AdTypes.getAdType(json.getString(Ad.TYPE));
                if (type != null) {
                    ads.add(new Ad(0, type, json.getString(Ad.NAME), json.optString(Ad.URL), 0, json.optString(Ad.TRACKING), json.optString(Ad.FOLDER),
                            json.optString(Ad.CATALOGS), json.optString(Ad.PAGES), json.optString(Ad.DATE_FROM), json.optString(Ad.DATE_TO),
                            parseAdSources(json.getJSONArray(SOURCES))));
                }
            }
        } catch (JSONException e) {
            throw Compatibility.get().createIOException(context.getString(R.string.log_error_parsing_json), e);
        }
        return ads;
    }

    private static List<AdSource> parseAdSources(JSONArray list) throws JSONException {
        List<AdSource> adSources = new ArrayList<AdSource>(list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            AdSource adSource = new AdSource();
            adSource.setSource(json.getString(AdSource.SOURCE));
            adSource.setType(json.optString(AdSource.TYPE));
            adSource.setResolution(json.optString(AdSource.RESOLUTION));
            adSource.setOrientation(json.optString(AdSource.ORIENTATION));
            adSource.setWidth(json.optString(AdSource.WIDTH));
            adSource.setHeight(json.optString(AdSource.HEIGHT));
            adSources.add(adSource);
        }
        return adSources;
    }

    private static boolean contains(List<Ad> ads, Ad ad) {
        for (Ad other : ads) {
            if (Arrays.equals(other.getDatabaseSelect(), ad.getDatabaseSelect())) {
                return true;
            }
        }
        return false;
    }

    private static void cacheImages(List<Ad> ads, Context context) {
        boolean debug = context.getResources().getBoolean(R.bool.debug);
        Storage storage = Storage.getStorage(context);
        for (Ad ad : ads) {
            for (AdSource adSource : ad.getAdSources()) {
                InputStream image = storage.writeFileAndLoad(adSource.getSource(), adSource.getLocalFilename(context), debug);
                if (image != null) {
                    StreamHandling.closeInputStream(image, context);
                }
            }
        }
    }
}
