package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;

import com.velrotor.reader.R;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.Screen;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * An ad: a row of the ads table with its image sources (the adsource table).
 * The static methods choose the ads to show from the database.
 */
public class Ad implements Container, Serializable {
    private static final long serialVersionUID = 3265714702539912370L;

    /*Database fields.*/
    public static final String ADS_TABLE_NAME = "ads"; // NON-NLS
    public static final String TYPE = "type"; // NON-NLS
    public static final String FOLDER = "folder"; // NON-NLS
    public static final String PAGES = "pages"; // NON-NLS
    public static final String CATALOGS = "catalogs"; // NON-NLS
    public static final String DATE_FROM = "date_from"; // NON-NLS
    public static final String DATE_TO = "date_to"; // NON-NLS
    public static final String NAME = "name"; // NON-NLS
    public static final String URL = "url"; // NON-NLS
    public static final String TIMES_SHOWN = "timesShown"; // NON-NLS
    public static final String TRACKING = "tracking"; // NON-NLS

    /*Values of AdSource.getOrientation().*/
    public static final String PORTRAIT = "portrait"; // NON-NLS
    public static final String LANDSCAPE = "landscape"; // NON-NLS

    private final int id;
    private final AdTypes type;
    private final String name;
    private final String url;
    private int timesShown;
    private final String tracking;
    private final String folder;
    private final String catalogs;
    private final String pages;
    private final String dateFrom;
    private final String dateTo;
    private final List<AdSource> adSources;

    public Ad(int aId, AdTypes aType, String aName, String aUrl, int aTimesShown, String aTracking, String aFolder, String aCatalogs, String aPages,
              String aDateFrom, String aDateTo, List<AdSource> aAdSources) {
        id = aId;
        type = aType;
        name = aName;
        url = aUrl;
        timesShown = aTimesShown;
        tracking = aTracking;
        folder = aFolder;
        catalogs = aCatalogs;
        pages = aPages;
        dateFrom = aDateFrom;
        dateTo = aDateTo;
        adSources = aAdSources;
    }

    @Override
    public String getTableName() {
        return ADS_TABLE_NAME;
    }

    /**
     * The ad_id column is left to the database (AUTOINCREMENT).
     */
    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        values.put(TYPE, type.getTypeString());
        values.put(FOLDER, folder);
        values.put(PAGES, pages);
        values.put(CATALOGS, catalogs);
        values.put(DATE_FROM, dateFrom);
        values.put(DATE_TO, dateTo);
        values.put(NAME, name);
        values.put(URL, url);
        values.put(TIMES_SHOWN, timesShown);
        values.put(TRACKING, tracking);
        return values;
    }

    /**
     * @return The arguments of "name = ? AND url = ? AND type = ? AND folder = ?", the selection that finds this ad's row.
     */
    public String[] getDatabaseSelect() {
        return new String[] { name, url, type.getTypeString(), folder };
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTracking() {
        return tracking;
    }

    public List<AdSource> getAdSources() {
        return adSources;
    }

    public void increaseTimesShown() {
        timesShown++;
    }

    /**
     * @return The source whose resolution ("high"/"small", see {@link Screen.ScreenTypes}) and orientation
     *         ({@link #PORTRAIT}/{@link #LANDSCAPE}) fit this screen, an empty value fitting any; else the first
     *         source; null if the ad has none.
     */
    public AdSource getTargetedAdSource(Context context) {
        Resources resources = context.getResources();
        String resolution = Screen.getScreenSize(resources).getName();
        String orientation = Screen.isInLandscape(resources.getDisplayMetrics()) ? LANDSCAPE : PORTRAIT;
        for (AdSource adSource : adSources) {
            if (fits(resolution, adSource.getResolution()) && fits(orientation, adSource.getOrientation())) {
                return adSource;
            }
        }
        return adSources.isEmpty() ? null : adSources.get(0);
    }

    private static boolean fits(String wanted, String value) {
        return value == null || value.length() == 0 || wanted.equals(value);
    }

    /**
     * @param page The page the reader flips to, or null for an interstitial of any page.
     * @return The least shown interstitial for this folder, catalog and page, or null if there is none.
     */
    public static Ad getNextInterstitialToShow(DatabaseHelper databaseHelper, String folderId, Integer catalog, Context context, Integer page) {
        return first(databaseHelper.getAds(AdTypes.getInterstitial(context), null, folderId, catalog, page));
    }

    /**
     * @return Whether any interstitial applies to this folder, catalog and page (null: any page).
     */
    public static boolean showInterstitials(DatabaseHelper databaseHelper, String folderId, Integer catalog, Context context, Integer page) {
        return !databaseHelper.getAds(AdTypes.getInterstitial(context), null, folderId, catalog, page).isEmpty();
    }

    /**
     * @return The pages that interstitials of this folder and catalog are bound to (their pages field, ",3,17,").
     */
    public static Collection<Integer> getAdSpecificPages(DatabaseHelper databaseHelper, String folderId, Integer catalog, Context context) {
        Collection<Integer> adPages = new TreeSet<Integer>();
        for (Ad ad : databaseHelper.getAds(AdTypes.getInterstitial(context), null, folderId, catalog, null)) {
            if (ad.pages != null) {
                for (String page : ad.pages.split(",")) {
                    if (page.length() > 0) {
                        adPages.add(Integer.valueOf(page.trim()));
                    }
                }
            }
        }
        return adPages;
    }

    /**
     * @return The number of page flips between two interstitials.
     */
    public static int getInterstitialFrequency(Context context) {
        return context.getResources().getInteger(R.integer.number_of_page_flips_between_ad);
    }

    /**
     * Called for every page view that is not an ad. Nothing is kept to update here: the page flips are counted by
     * the AdvertisementHandler, and the interstitial to show is chosen when one is due (the least shown first, see
     * {@link #getNextInterstitialToShow}); its images were cached when the ads were fetched.
     */
    public static void updateInterstitialToShow(boolean pageChanged, Context context) {
    }

    /**
     * @return The least shown article square for this folder and catalog, or null if there is none. Without
     *         Emediate ads it is counted as shown here (with Emediate the caller sends the impression).
     */
    public static Ad getNextArticleSquareToShow(Context context, DatabaseHelper databaseHelper, String folderId, int catalog) {
        Ad ad = first(databaseHelper.getAds(AdTypes.getArticleSquare(context), null, folderId, catalog, null));
        if (ad != null && !context.getResources().getBoolean(R.bool.have_emediate_ads)) {
            ad.increaseTimesShown();
            databaseHelper.updateAd(ad);
        }
        return ad;
    }

    private static Ad first(List<Ad> ads) {
        return ads.isEmpty() ? null : ads.get(0);
    }
}
