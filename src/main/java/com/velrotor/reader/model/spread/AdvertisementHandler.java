/*
 * Decides on each page flip whether an interstitial ad should appear, and fetches the ad to show.
 * A background CheckForAds task reads from the database whether interstitials are enabled for the
 * catalog and which pages carry specific ads, and it sets showAd and specificAdPages. onPageFlip
 * then combines that state with a flip counter, a randomised frequency and the spread's page and
 * section boundaries. When onPageFlip answers true, hasShownAd loads the ad and resets the
 * counter. The chosen ad survives recreation through the intent or saved-state bundle key.
 */
package com.velrotor.reader.model.spread;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Screen;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdvertisementHandler implements Model {
    private static final String TAG = AdvertisementHandler.class.toString();

    public static final int SINGLE_PAGE = 1;
    public static final int DUAL_PAGE = SINGLE_PAGE + SINGLE_PAGE;
    private static final int FIRST_PAGE_IN_ARTICLE = 1;

    private Context context;
    private SpreadModel spreadModel;

    private Random random;
    /**
     * Set true only by CheckForAds on its worker thread and read by showingAdWithinCatalogPages on
     * the caller's thread; nothing shown here sets it back to false.
     */
    private volatile boolean showAd = false;

    private boolean isShowingAd = false;
    /**
     * Counts flips since the last ad; it starts from a resource value rather than zero.
     */
    private int flipCounter = 0;

    private Ad adShown = null;

    /**
     * Pages that carry a specific ad; a flip onto any of them shows an ad whatever the counter
     * says. Filled by CheckForAds.
     */
    private List<Integer> specificAdPages = new ArrayList<Integer>();

    public AdvertisementHandler(Context context, SpreadModel spreadModel) {
        this.spreadModel = spreadModel;
        this.context = context;
        flipCounter = context.getResources().getInteger(R.integer.initialFlipCounter);
        random = new Random();
    }

    @Override
    public void onDestroy() {
        context = null;
        spreadModel = null;
    }

    @Override
    public void onIntent(Intent intent, Bundle savedInstanceState) {
        // Ad settings are read off the caller's thread. Until the task finishes, showAd stays
        // false and specificAdPages stays empty, so no ad is chosen before it completes.
        new Thread(new CheckForAds(this)).start();
        adShown = ActivityUtility.get(intent, savedInstanceState, "com.velrotor.reader.ad_shown");
        // A restored ad marks the handler as mid-ad, so the next flip takes the else branch and
        // clears it rather than choosing another.
        if (adShown != null) {
            isShowingAd = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("com.velrotor.reader.ad_shown", adShown);
    }

    @Override
    public boolean onPageFlip(Direction direction) {
        boolean shouldShowAd = false;
        // isItTimeToShowAd is evaluated, and sets isShowingAd, only when no ad is currently up.
        // Any flip that shows no ad counts toward the next one and drops the previous ad, so ads
        // never appear on two consecutive flips.
        if (!isShowingAd && isItTimeToShowAd(direction)) {
            shouldShowAd = true;
        } else {
            flipCounter++;
            isShowingAd = false;
            adShown = null;
        }
        return shouldShowAd;
    }

    /**
     * Reports the flag set by the last evaluation of the Direction overload, not whether an ad has
     * been fetched.
     */
    public boolean isItTimeToShowAd() {
        return isShowingAd;
    }

    /**
     * True once hasShownAd has fetched an ad, until the next flip clears it.
     */
    public boolean isShowingAd() {
        return adShown != null;
    }

    /**
     * Resets the counter, then returns the cached ad if one is held. Otherwise it queries the next
     * interstitial, passing the first hit page when the flip landed on a specific-ad page and null
     * otherwise. Example: in landscape at page 5, flipping NEXT hits [6, 7], so page 6 is passed.
     */
    public Ad hasShownAd(Direction direction) {
        flipCounter = 0;
        if (adShown != null) {
            return adShown;
        }

        String folderId = spreadModel.getCatalogID().getFolderId();
        int catalog = spreadModel.getCatalogID().getCatalog();
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);

        if (hasHitSpecificAdPage(direction)) {
            List<Integer> pages = getHitPages(direction);
            adShown = Ad.getNextInterstitialToShow(databaseHelper, folderId, catalog, context,
                    pages.get(0));
        } else {
            adShown = Ad.getNextInterstitialToShow(databaseHelper, folderId, catalog, context, null);
        }
        return adShown;
    }

    /**
     * Holds the handler through a SoftReference so the running task does not by itself keep it
     * reachable. After onDestroy nulls context and spreadModel, the task exits without touching
     * the database.
     */
    private static class CheckForAds implements Runnable {
        private final SoftReference<AdvertisementHandler> adsHandlerSoftReference;

        public CheckForAds(AdvertisementHandler adsHandler) {
            adsHandlerSoftReference = new SoftReference<AdvertisementHandler>(adsHandler);
        }

        public void run() {
            AdvertisementHandler adsHandler = adsHandlerSoftReference.get();
            if (adsHandler != null) {
                Context context = adsHandler.context;
                SpreadModel spreadModel = adsHandler.spreadModel;
                if (context == null || spreadModel == null) {
                    return;
                }
                DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);

                CatalogID catalogID = spreadModel.getCatalogID();
                String folderId = catalogID.getFolderId();
                Integer catalog = catalogID.getCatalog();
                // The specific pages are refreshed and the counter path is unlocked only when
                // interstitials are enabled; otherwise both stay as they were.
                if (Ad.showInterstitials(databaseHelper, folderId, catalog, context, null)) {
                    adsHandler.specificAdPages.clear();
                    adsHandler.specificAdPages.addAll(Ad.getAdSpecificPages(databaseHelper, folderId, catalog, context));
                    adsHandler.showAd = true;
                }
            }
        }
    }

    private boolean isItTimeToShowAd(Direction directions) {
        // The gap is the configured frequency plus 0 or 1 at random, so with a frequency of 4 an
        // ad may come after 4 or 5 flips.
        int numBetweenAd = Ad.getInterstitialFrequency(context) + random.nextInt(2);
        // && binds tighter than ||, so a specific-ad page alone is enough. Otherwise the counter
        // must have reached the gap, interstitials must be enabled, the flip must stay inside the
        // catalog, and it must not land on a section's first page. The result is also stored in
        // isShowingAd.
        isShowingAd = hasHitSpecificAdPage(directions) || flipCounter >= numBetweenAd && showingAdWithinCatalogPages(directions)
                && notFirstOrLastPageInSection(directions);
        return isShowingAd;
    }

    private boolean hasHitSpecificAdPage(Direction direction) {
        // NONE yields no hit pages, so it never matches.
        if (direction != Direction.NONE) {
            List<Integer> pages = getHitPages(direction);
            for (Integer page : pages) {
                if (specificAdPages.contains(page)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lists the pages a flip brings into view relative to spreadModel.getPage(): landscape covers
     * two pages each way and portrait covers one. Example at 5: landscape NEXT gives 6 and 7 and
     * PREVIOUS gives 4 and 3; portrait NEXT gives 5 and PREVIOUS gives 4. NONE gives an empty
     * list.
     */
    private List<Integer> getHitPages(Direction direction) {
        List<Integer> pages = new ArrayList<Integer>();

        int pageInArticle = spreadModel.getPage();
        if (Screen.isInLandscape(context.getResources().getDisplayMetrics())) {
            if (direction == Direction.NEXT) {
                pages.add(pageInArticle + 1);
                pages.add(pageInArticle + 2);
            } else if (direction == Direction.PREVIOUS) {
                pages.add(pageInArticle - 1);
                pages.add(pageInArticle - 2);
            }
        } else {
            if (direction == Direction.NEXT) {
                pages.add(pageInArticle);
            } else if (direction == Direction.PREVIOUS) {
                pages.add(pageInArticle - 1);
            }
        }

        return pages;
    }

    /**
     * Blocks an ad when showAd is still false, when flipping NEXT from the catalog's last page, or
     * when flipping PREVIOUS from page 1.
     */
    private boolean showingAdWithinCatalogPages(Direction directions) {
        int page = spreadModel.getCurrentPageNumber();
        CatalogID catalogID = spreadModel.getCatalogID();

        return showAd && (!(directions == Direction.NEXT && page == catalogID.getPages())
                && !(directions == Direction.PREVIOUS && page == FIRST_PAGE_IN_ARTICLE));
    }

    /**
     * Looks at the page the flip lands on: current + 1 for NEXT, and current - 1 for PREVIOUS or
     * NONE. The flip is rejected if that page starts a section; for example, at page 9 with a
     * section starting at 10, NEXT is rejected.
     */
    private boolean notFirstOrLastPageInSection(Direction directions) {
        return (directions == Direction.NEXT && !isFirstPageInSection(spreadModel.getCurrentPageNumber() + 1))
                || (directions != Direction.NEXT && !(isFirstPageInSection(spreadModel.getCurrentPageNumber() - 1)));
    }

    private boolean isFirstPageInSection(int pageNumber) {
        return spreadModel.isFirstPageInSection(pageNumber);
    }
}
