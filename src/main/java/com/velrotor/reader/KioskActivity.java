/*
 * Shows a gallery of catalog issues (Provisional objects) and opens or downloads the issue the
 * user taps. The provisionals list is filled from the launching intent or saved state and filtered
 * by customer and folder id. It is reloaded on a background thread through
 * AvailableDataDownloader, which reports back through rearrangeProvisionals and provisionalsReady;
 * the gallery fragment, the optional section fragment and the optional RSS fragment are built
 * around that one list. A tap runs HandleClick on its own thread, which either opens the spread
 * view, starts a download, or asks about downloading over a mobile network. In onCreate,
 * handleIntent must run before the action bar and fragments are set up, because they read the
 * customer, title and list it sets.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.KioskContentSorter;
import com.velrotor.reader.billing.utilities.BillingSupportedCallback;
import com.velrotor.reader.billing.utilities.CheckBillingSupported;
import com.velrotor.reader.fragments.ImageGalleryDialogFragment;
import com.velrotor.reader.fragments.ImageGalleryFragment;
import com.velrotor.reader.fragments.ImageViewDialogFragment;
import com.velrotor.reader.fragments.RSSListFragment;
import com.velrotor.reader.fragments.UpdateObserver;
import com.velrotor.reader.fragments.dialogs.MobileNetworkFragmentDialog;
import com.velrotor.reader.fragments.dialogs.RegionSelectorFragment;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.listener.OnDateChosenListener;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.AvailableDataDownloader;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.CacheManager;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateChooserFactory;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.ReaderExceptionHandler;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.storage.OnlineStorage;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The billing check and every AvailableDataDownloader are given this activity as their callback
 * target, so billing support and list results arrive through the overridden methods below.
 */
public class KioskActivity extends AbstractServerActivity implements BillingSupportedCallback, MobileNetworkFragmentDialog.MobileNetworkDialogCallback, ImageContainerParent, AvailableDataDownloader.AvailableDataCallBack {
    private static final String TAG = KioskActivity.class.toString();
    /**
     * Set by HandleClick on its worker thread and read by onPositiveClick, so the mobile-network
     * dialog knows which issue to download once the user agrees.
     */
    private Provisional clickedProvisional = null;
    /**
     * This same list object is passed to the gallery fragment in setupCatalogGalleryFragment and
     * to the image task; provisionalsReady and loadProvisionalsFromSavedInstanceState replace its
     * contents in place while holding its monitor rather than assigning a new list.
     */
    private final List provisionals = new ArrayList();
    /**
     * Set by the mobile-network dialog through setRemember; when true, the next positive or
     * negative answer is written to preferences by saveDialogChoice.
     */
    private boolean remember = false;
    /**
     * These defaults apply only until the first onResume, which overwrites both fields from the
     * saved preferences.
     */
    private boolean showDialog = true;
    private boolean downloadOnMobileNetwork = false;
    /**
     * Written by the CheckBillingSupported thread started in every onResume and passed to each
     * download, so a download started before that thread finishes uses the previous value.
     */
    private boolean billingSupported;
    /**
     * Saved in onSaveInstanceState and read back in handleIntent, so the spinner survives a
     * configuration change.
     */
    private boolean showingSpinner = false;
    /**
     * Thumbnail size in pixels computed in setupCatalogGalleryFragment; onItemLongClick reuses it
     * for the sections dialog.
     */
    private int width;
    private int height;
    private String folderId = null;
    private String customer = null;
    /**
     * Gallery position to restore; -1 means no selection. It comes from saved state or the intent
     * and is overwritten by provisionalsReady when a date matches.
     */
    private int selectedPosition = -1;

    private ImageViewDialogFragment sectionFragment;
    private ImageGalleryFragment imageGalleryFragment;
    /**
     * Read in onCreate before either gallery is set up, because both scale-factor methods branch
     * on it.
     */
    private boolean createReflectedBitmaps;
    private DialogFragment regionDialogFragment;
    private int titleId;
    /**
     * Exists only when onCreate started the front-page image task; onDestroy cancels it.
     */
    private DownloadKioskImagesTask downloader;
    /**
     * Deep-link target taken from the intent: a published date or catalog number, plus a page.
     * provisionalsReady consumes it on the first load that contains a match and then clears both
     * fields.
     */
    private String targetProvisional;
    private String targetPage;
    /**
     * True from the moment loadAvailableData starts a thread until provisionalsReady's posted
     * runnable resets it; reached() ignores scroll-end events while it is set so loads do not
     * overlap.
     */
    private boolean loadingContent = false;
    /**
     * Only threads started by triggerProvisionalDownload are kept here; threads from
     * loadAvailableData are not tracked or interrupted.
     */
    private Thread availableDownloadThread;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // setContentView comes before handleIntent because handleIntent calls setSpinnerState,
        // which looks up the progress bar view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kiosk_view);
        handleIntent(getIntent(), savedInstanceState);
        setupActionBar();

        Resources res = getResources();

        // Must be read before the two gallery setup calls, since calculateFrontPagesScaleFactor
        // and calculateSectionPagesScaleFactor branch on it.
        createReflectedBitmaps = res.getBoolean(R.bool.use_reflections_in_kiosk);
        setupCatalogGalleryFragment(res);
        // Must follow setupCatalogGalleryFragment because it registers an update observer on
        // imageGalleryFragment.
        setupSectionGalleryFragment(res, savedInstanceState);

        setupRssListFragment();

        Storage storage = Storage.getStorage(getApplicationContext());
        // The image task runs only when storage is writable and the intent carries the starting
        // flag set by the static start helpers.
        if (storage.isStorageWritable() && getIntent() != null && getIntent().getBooleanExtra("com.velrotor.reader.starting", false)) {
            downloader = new DownloadKioskImagesTask(this);
            // toArray hands the task a snapshot of the provisionals restored from the intent or
            // saved state; on a fresh start with no such extras the snapshot is empty and the task
            // only prunes old cache entries.
            Compatibility.get().startTask(downloader, provisionals.toArray());
        } else {
            // The exception handler is installed only on this branch, not when the image task
            // starts.
            ReaderExceptionHandler.setExceptionHandler(getApplicationContext());
        }

        // handleIntent already falls back to StringHelper.getCustomerPrefix, so this prompt
        // appears only when that fallback also yields null and the region slider is enabled.
        if (res.getBoolean(R.bool.use_region_slider) && customer == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.region_slider_title);
            builder.setMessage(R.string.region_slider_text);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showRegionChooserDialog();
                    dialog.dismiss();
                }
            });
            // Not cancelable, so the user has to go through OK, which opens the region chooser.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null bundle means only the new intent and defaults supply the values; setIntent runs
        // afterwards so later getIntent calls see the new intent.
        handleIntent(intent, null);
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; addGalleryFragment replaces the container only when it holds some
        // other fragment instance.
        addGalleryFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The region dialog is dismissed on pause and the reference dropped, so
        // showRegionChooserDialog always creates a fresh fragment.
        if (regionDialogFragment != null && regionDialogFragment.isVisible()) {
            regionDialogFragment.dismiss();
            regionDialogFragment = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, getString(R.string.log_debug_number_provisionals, provisionals.size()));
        // A new billing-check thread starts on every resume and reports through
        // setBillingSupported.
        new Thread(new CheckBillingSupported(this, this)).start();
        SharedPreferences sharedPreferences = getSharedPreferences("reader_preferences", MODE_PRIVATE);
        // Preferences are read again here so choices saved from the mobile-network dialog take
        // effect on the next click.
        extractDownloadOptions(sharedPreferences);
        showSpinnerIfDownloading(sharedPreferences);
        // The list is reloaded when it is empty or Provisional reports that the last download time
        // was exceeded; otherwise only the previous gallery selection is restored.
        if (provisionalsOutDated()) {
            triggerProvisionalDownload();
        } else if (selectedPosition != -1) {
            // The selection is posted instead of set directly, so it runs after the current
            // lifecycle callback has returned.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    imageGalleryFragment.getGallery().setSelection(selectedPosition);
                }
            });
        }
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public void triggerProvisionalDownload() {
        // The previous loader gets an interrupt before a new one starts; interrupt only sets the
        // thread's flag, so the old runnable stops only if it checks that flag.
        stopAvailableDownloadThread();
        // Uses the stored customer and folder, the start-up archive date from getDate (empty when
        // that feature is off) and no scroll bias.
        availableDownloadThread = new Thread(new AvailableDataDownloader(this, customer, folderId, getDate(), Bias.EMPTY));
        availableDownloadThread.start();
    }

    private void stopAvailableDownloadThread() {
        if (availableDownloadThread!=null && availableDownloadThread.isAlive()) {
            availableDownloadThread.interrupt();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloader != null) {
            // cancel(true) interrupts the task thread; doInBackground also checks isCancelled
            // after each front page.
            downloader.cancel(true);
            downloader = null;
        }
        stopAvailableDownloadThread();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each provisional is stored under the prefix plus its index, starting at 0 with no gaps,
        // so loadProvisionalsFromSavedInstanceState can read keys until the first missing one.
        synchronized (provisionals) {
            for (int i = 0; i < provisionals.size(); i++) {
                outState.putSerializable("com.velrotor.reader.provisional" + i, (Serializable) provisionals.get(i));
            }
        }
        outState.putBoolean("com.velrotor.reader.showing_spinner", showingSpinner);
        // Saved so handleIntent can restore selectedPosition and onResume can reselect that item.
        outState.putInt("com.velrotor.reader.selected_position", imageGalleryFragment.getGallery().getSelectedItemPosition());
        if (sectionFragment != null) {
            // The key without an index holds the section fragment's current issue;
            // setupSectionGalleryFragment reads it back from the bundle.
            outState.putSerializable("com.velrotor.reader.provisional", sectionFragment.getSelection());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        disableKioskMenuItem(menu);
        setupArchiveMenuItem(menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureID, MenuItem item) {
        boolean handled = true;

        // The superclass gets the first chance; only items it leaves unhandled are dispatched
        // here, and any unknown item falls through to onContextItemSelected, whose result is
        // returned.
        if (!super.onMenuItemSelected(featureID, item)) {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                ActivityUtility.startMainActivity(this, null);
                handled = true;
            } else if (itemId == R.id.menu_archive) {
                showArchiveDateChooserDialog();
                handled = true;
            } else if (itemId == R.id.menu_region) {
                showRegionChooserDialog();
                handled = true;
            } else if (itemId == R.id.menu_archive_search) {
                SearchActivity.startArchiveSearchActivity(this);
                handled = true;
            } else {
                handled = onContextItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    public void reached(End end, ImageContainer imageContainer) {
        if (getResources().getBoolean(R.bool.archive_enabled) && !loadingContent) {
            Bias bias = Bias.EMPTY;
            if (end == End.START) {
                bias = Bias.FUTURE;
            } else if (end == End.END) {
                bias = Bias.PAST;
            }
            loadAvailableData(null, null, ((Provisional) imageContainer).getPublished(), bias);
        }
    }

    @Override
    public Drawable createDrawable(Bitmap bitmap) {
        BitmapDrawable bitmapDrawable;
        if (createReflectedBitmaps) {
            // getFraction with base 1 and pbase 1 returns the raw fraction of the image height to
            // use for the reflection.
            float reflectionFraction = getResources().getFraction(R.dimen.kiosk_size_of_reflection, 1, 1);
            try {
                bitmapDrawable = BitmapHelper.createReflectedBitmap(getResources(), bitmap, reflectionFraction);
            } finally {
                // Save some memory
                if (bitmap != null) {
                    // The source bitmap is recycled in finally, even when creating the reflection
                    // throws, because only the new reflected bitmap is used from here on.
                    bitmap.recycle();
                }
            }
        } else {
            // Without reflections the drawable wraps the original bitmap, so it must not be
            // recycled on this path.
            bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        }
        return bitmapDrawable;
    }

    @Override
    public void setLayoutParams(View view, ImageContainer imageContainer) {
    }

    @Override
    public void setLayoutParams(View view) {
    }

    @Override
    public void onItemClick(final ImageContainer imageContainer) {
        Log.d(TAG, getString(R.string.log_debug_setting_progress_bar_visible));
        // The spinner is shown on the calling thread before HandleClick moves the decision and any
        // download start to a worker thread.
        setSpinnerState(true);
        new Thread(new HandleClick(imageContainer)).start();
    }

    @Override
    public boolean onItemLongClick(ImageContainer imageContainer) {
        boolean handled = false;
        if (getResources().getBoolean(R.bool.support_show_sections_in_kiosk_view)) {
            Provisional provisional = (Provisional) imageContainer;
            // The sections dialog opens only for issues with more than one front page; otherwise
            // false is returned and the gallery treats the long click as not handled.
            if (provisional.getFrontPages().length > 1) {
                ImageGalleryDialogFragment.showDialog(this, (Provisional) imageContainer, width, height);
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void setSpinnerState(boolean spinnerState) {
        showingSpinner = spinnerState;
        ProgressBar pb = (ProgressBar) findViewById(R.id.kiosk_progress);
        if (spinnerState) {
            pb.setVisibility(View.VISIBLE);
        } else {
            pb.setVisibility(View.GONE);
        }
        ActivityUtility.setProgressBarVisibility(this, showingSpinner);
    }

    @Override
    public void provisionalsReady(List<Provisional> provisionals, final String date) {
        boolean haveIssueOnDate = false;
        for (int i = 0; i < provisionals.size(); i++) {
            Provisional provisional = provisionals.get(i);
            // Published dates are compared as plain strings with compareTo.
            int compare = provisional.getPublished().compareTo(date);
            if (compare == 0) {
                selectedPosition = i;
                haveIssueOnDate = true;
                break;
            } else if (!"".equals(date)) {
                if (compare > 0) {
                    selectedPosition = i;
                }
            }
        }
        synchronized (this.provisionals) {
            this.provisionals.clear();
            this.provisionals.addAll(provisionals);
        }
        if (provisionals.size() > 0) {
            Provisional provisional = provisionals.get(0);
            // The first issue's source dimensions are given to the gallery before the containers
            // are added.
            imageGalleryFragment.setSourceSize(provisional.getWidth(), provisional.getHeight());
        }
        // The field list is passed here, not the argument, so the gallery receives the shared list
        // that was just refilled.
        imageGalleryFragment.addImageContainers(this.provisionals);
        final boolean showNoIssueWarning = !haveIssueOnDate;
        // The selection, the spinner and the toast are posted to the activity handler instead of
        // being changed on the calling thread; loadingContent is reset only there, once those
        // updates have run.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (selectedPosition != -1) {
                    imageGalleryFragment.getGallery().setSelection(selectedPosition);
                }
                setSpinnerState(false);
                if (showNoIssueWarning && !"".equals(date) && getResources().getBoolean(R.bool.archive_search_no_issue_on_date_warning)) {
                    Toast.makeText(KioskActivity.this, R.string.no_issue_on_date, Toast.LENGTH_LONG).show();
                }
                loadingContent = false;
            }
        });
        if (targetProvisional != null) {
            for (Provisional provisional : provisionals) {
                // The target matches either the published date string or the catalog number turned
                // into a string.
                if (provisional.getPublished().equals(targetProvisional) || ("" + provisional.getCatalog()).equals(targetProvisional)) {
                    int startingPage = 0;
                    try {
                        // A page that does not parse stays 0, and HandleClick turns any page below
                        // 1 into page 1.
                        startingPage = Integer.parseInt(targetPage);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, getString(R.string.log_warn_page_number_not_a_number, targetPage));
                    }
                    // The target is cleared before the download starts, so later list loads do not
                    // open the same issue again; with no match it is kept for the next load.
                    targetProvisional = null;
                    targetPage = null;
                    showToastFromBackgroundThread(R.string.attempting_to_download, Toast.LENGTH_SHORT);
                    new Thread(new HandleClick(provisional, startingPage)).start();
                    // Only the first matching issue is opened.
                    return;
                }
            }
        }
    }

    @Override
    public void rearrangeProvisionals(List<Provisional> provisionals) {
        Context context = getApplicationContext();
        Object instance = ActivityUtility.newInstance(context, context.getString(R.string.kiosk_sorting_comparator));
        if (instance != null) {
            KioskContentSorter kioskSorter = (KioskContentSorter) instance;
            kioskSorter.setContext(context);
            Collections.sort(provisionals, kioskSorter);
        }
        if (getResources().getBoolean(R.bool.reverse_kiosk_gallery)) {
            Collections.reverse(provisionals);
        }
    }

    /**
     * Ensures that only the provisionals matching the customer and the folder
     * id, where those are set, are kept.
     *
     * @param provisionals
     *            the provisionals to iterate and alter
     */
    public void weedOutProvisionals(List<Provisional> provisionals) {
        ArrayList<Provisional> tempList = new ArrayList<Provisional>();
        // An empty string counts the same as null, so that field adds no filter.
        boolean customerNull = customer == null || customer.length() == 0;
        boolean folderIdNull = folderId == null || folderId.length() == 0;
        for (Provisional provisional : provisionals) {
            if (!customerNull && !customer.equals(provisional.getCustomer())) {
                continue;
            }
            if (!folderIdNull && !folderId.equals(provisional.getFolderId())) {
                continue;
            }
            tempList.add(provisional);
        }
        // The argument is refilled in place so the caller's list reference sees the filtered
        // result; this refill takes no lock on the list.
        provisionals.clear();
        provisionals.addAll(tempList);
    }

    @Override
    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    @Override
    public void onPositiveClick() {
        if (remember) {
            // The answer is saved only when the user ticked remember; saveDialogChoice also turns
            // the dialog off for later clicks.
            saveDialogChoice(true);
        }
        // Starts at page 1 and continues a download only when CatalogID reports partial content
        // for this issue.
        startCatalogDownload(clickedProvisional);

        // Looks up the dialog by the same tag HandleClick used to show it.
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");

        dialog.dismiss();
    }

    @Override
    public void onNegativeClick() {
        if (remember) {
            saveDialogChoice(false);
        }
        // No download starts on this path, so the spinner shown by onItemClick is turned off here.
        setSpinnerState(false);

        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");

        dialog.dismiss();
    }

    @Override
    public void setBillingSupported(boolean billingSupported) {
        this.billingSupported = billingSupported;
    }

    private void disableKioskMenuItem(Menu menu) {
        MenuItem kioskItem = menu.findItem(R.id.menu_kiosk);
        if (kioskItem != null) {
            kioskItem.setEnabled(false);
        }
    }

    private void showSpinnerIfDownloading(SharedPreferences sharedPreferences) {
        // Uses the same test as onResume, so the spinner is visible while the reload that onResume
        // starts is running.
        if (provisionalsOutDated()) {
            setSpinnerState(true);
        }
    }

    private boolean provisionalsOutDated() {
        // An empty list always counts as outdated, whatever the last download time says.
        return provisionals.isEmpty() || Provisional.exceedLastDownloadTime(this, customer, folderId);
    }

    private void setupArchiveMenuItem(Menu menu) {
        // These items are only ever made visible and enabled here; when a flag is off they keep
        // the state they already have in the menu.
        if (getResources().getBoolean(R.bool.archive_enabled)) {
            MenuItem archiveItem = menu.findItem(R.id.menu_archive);

            if (archiveItem != null) {
                archiveItem.setVisible(true);
                archiveItem.setEnabled(true);
            }
        }

        if (getResources().getBoolean(R.bool.archive_search_enabled) || getResources().getBoolean(R.bool.extended_search_enabled)) {
            MenuItem archiveSearchItem = menu.findItem(R.id.menu_archive_search);

            if (archiveSearchItem != null) {
                archiveSearchItem.setVisible(true);
                archiveSearchItem.setEnabled(true);
            }
        }
    }

    @Override
    protected void setupRegionMenuItem(Menu menu) {
        MenuItem regionItem = menu.findItem(R.id.menu_region);

        if (regionItem != null) {
            // Visibility and enabled state both follow the region-slider flag.
            regionItem.setEnabled(getResources().getBoolean(R.bool.use_region_slider));
            regionItem.setVisible(getResources().getBoolean(R.bool.use_region_slider));
        }
    }

    /** Extract the options from the saved shared preferences. */
    private void extractDownloadOptions(SharedPreferences sharedPreferences) {
        // The current field values serve as defaults, so before any choice is saved the dialog is
        // shown and mobile downloads are off.
        showDialog = sharedPreferences.getBoolean("see_mobile_network_dialog", showDialog);
        downloadOnMobileNetwork = sharedPreferences.getBoolean("download_on_mobile_network", downloadOnMobileNetwork);
    }

    private void showToastFromBackgroundThread(final int messageID, final int length) {
        // Posting to the handler lets worker threads such as HandleClick show toasts.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(KioskActivity.this, messageID, length).show();
            }
        });
    }

    private void setupCatalogGalleryFragment(Resources res) {
        float scaleFactor = calculateFrontPagesScaleFactor(res);
        // Height is the display height times the scale factor, and width is that height times the
        // thumbnail ratio, both cut to int. For example, 1280 px at 0.5 gives 640, and a 0.75
        // ratio gives a width of 480.
        height = (int) (getDisplayMetrics().heightPixels * scaleFactor);
        float ratio = UIHelper.calculateThumbWHRatio(res);
        width = (int) (height * ratio);

        // onlyOneToChoice is true exactly when single_catalog is false.
        boolean onlyOneToChoice = !getResources().getBoolean(R.bool.single_catalog);
        boolean reverseGallery = getResources().getBoolean(R.bool.reverse_kiosk_gallery);
        // The fragment receives the shared provisionals list itself, which provisionalsReady later
        // refills.
        imageGalleryFragment = ImageGalleryFragment.newInstance(provisionals, width, height, onlyOneToChoice, reverseGallery);
    }

    private void addGalleryFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.gallery_fragment);
        // After recreation the container can hold a restored fragment instance that differs from
        // the new imageGalleryFragment; in that case it is replaced, and when it is already this
        // instance nothing is committed.
        if (fragment != imageGalleryFragment) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.gallery_fragment, imageGalleryFragment, "com.reader.velrotor.gallery_fragment");
            fragmentTransaction.commit();
        }
    }

    @SuppressWarnings("unused")
    private void removeGalleryFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("com.reader.velrotor.gallery_fragment");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }

    private float calculateFrontPagesScaleFactor(Resources res) {
        // With reflections one fraction is used in both orientations; without them landscape and
        // portrait each have their own fraction.
        float ratio;
        if (createReflectedBitmaps) {
            ratio = res.getFraction(R.dimen.kiosk_image_fraction, 1, 1);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ratio = res.getFraction(R.dimen.image_size_when_no_reflection_landscape, 1, 1);
        } else {
            ratio = res.getFraction(R.dimen.image_size_when_no_reflection_portrait, 1, 1);
        }
        return ratio;
    }

    private float calculateSectionPagesScaleFactor(Resources res) {
        // Same choice as calculateFrontPagesScaleFactor, but using the section image dimensions.
        float ratio;
        if (createReflectedBitmaps) {
            ratio = res.getFraction(R.dimen.kiosk_section_image_fraction, 1, 1);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ratio = res.getFraction(R.dimen.section_size_when_no_reflection_landscape, 1, 1);
        } else {
            ratio = res.getFraction(R.dimen.section_size_when_no_reflection_portrait, 1, 1);
        }
        return ratio;
    }

    private void setupSectionGalleryFragment(Resources resources, Bundle savedInstanceState) {
        View sectionContainerView = findViewById(R.id.gallery_fragment_sections);
        // The section gallery exists only in layouts that contain this container; otherwise
        // sectionFragment stays null.
        if (sectionContainerView != null) {
            // The issue comes from the unindexed provisional key written by onSaveInstanceState;
            // on a fresh start there is no bundle to read it from.
            Provisional provisional = ActivityUtility.get(null, savedInstanceState, "com.velrotor.reader.provisional");
            float scaleFactor = calculateSectionPagesScaleFactor(resources);
            int imageHeight = (int) (getDisplayMetrics().heightPixels * scaleFactor);
            float ratio = UIHelper.calculateThumbWHRatio(resources);
            int imageWidth = (int) (imageHeight * ratio);

            sectionFragment = ImageViewDialogFragment.newInstance(provisional, imageWidth, imageHeight);
            // The observer is registered before the fragment is committed, so gallery updates are
            // routed to sectionFragment.
            setupUpdateObservers();
            FragmentTransaction sectionFragmentTransaction = getSupportFragmentManager().beginTransaction();
            sectionFragmentTransaction.replace(R.id.gallery_fragment_sections, sectionFragment, "com.reader.velrotor.gallery_fragment_sections");
            sectionFragmentTransaction.commit();
        }
    }

    /** Write down the choice the user made. */
    private void saveDialogChoice(boolean answer) {
        SharedPreferences preferences = getSharedPreferences("reader_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("download_on_mobile_network", answer);
        // Writing false here stops the dialog from appearing again, so later clicks on a mobile
        // network follow the saved answer.
        editor.putBoolean("see_mobile_network_dialog", false);
        // commit writes synchronously, so the next onResume reads the new values.
        editor.commit();
    }

    private void startCatalogDownload(Provisional provisional) {
        startCatalogDownload(provisional, 1, CatalogID.isPartialContent(getApplicationContext(), provisional));
    }

    private void startCatalogDownload(Provisional provisional, int page, boolean continueDownload) {
        // Each download request is started on its own new thread.
        new Thread(new DownloaderService.StartDownloadService(this, provisional, billingSupported, page, continueDownload)).start();
    }

    private void setupActionBar() {
        if (findViewById(R.id.actionbar_compat) != null) {

            // titleId has to be set by handleIntent before this call.
            Compatibility.get().setupActionBar(this, getString(titleId));
            ActivityUtility.addIndeterminateProgress(this);
            boolean showIcon = getResources().getBoolean(R.bool.actionbar_use_icons);
            setupContactButton(showIcon);
            setupInfoButton(showIcon);
            setupHelpButton();
        } else {
            Compatibility.get().removeActionBar(this);
        }
    }

    private void setupContactButton(boolean showIcon) {
        if (getResources().getBoolean(R.bool.kiosk_actionbar_button_contact)) {
            View.OnClickListener contactListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startContactPage();
                }
            };

            ActivityUtility.addViewToActionBar(this, 0, getString(R.string.contact), R.id.actionbar_contact, contactListener, false, true, 0, showIcon);
        }
    }

    private void setupInfoButton(boolean showIcon) {
        if (getResources().getBoolean(R.bool.kiosk_actionbar_button_info)) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebPageActivity.startWebPageAsInfo(KioskActivity.this);
                }
            };

            ActivityUtility.addViewToActionBar(this, R.drawable.sub_honeycomb_actionbar_info_icon, getString(R.string.info), R.id.action_bar_info, listener, false, true, 0, showIcon);
        }
    }

    private void setupHelpButton() {
        if (getResources().getBoolean(R.bool.kiosk_actionbar_button_help)) {
            View.OnClickListener contactListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startHelpPage();
                }
            };
            // Unlike the contact and info buttons, the help button always passes false for
            // showIcon.
            ActivityUtility.addViewToActionBar(this, 0, getString(R.string.help), R.id.actionbar_help, contactListener, false, true, 0, false);
        }
    }

    private void setupRssListFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.rss_list_fragment);
        // The RSS list exists only when the layout declares it; otherwise nothing is wired.
        if (fragment != null) {
            RSSListFragment rssListFragment = (RSSListFragment) fragment;
            rssListFragment.setRSSListFragmentDelegate(new RSSListFragmentDelegate(this));
            rssListFragment.setItemLayout(R.layout.kiosk_rss_list_item);
        }
    }

    private void setupUpdateObservers() {
        imageGalleryFragment.addUpdateObserver(new UpdateObserver() {

            @Override
            public void update(final Object object) {
                // Only Provisional updates are forwarded to the section fragment, through the
                // handler; any other object is ignored.
                if (object instanceof Provisional) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            sectionFragment.update((Provisional) object);
                        }
                    });
                }
            }

        });
    }

    /**
     * Static and holding only a SoftReference, so the RSS fragment's delegate does not keep the
     * activity strongly reachable; once the reference is cleared, showDetails does nothing.
     */
    private static class RSSListFragmentDelegate implements com.velrotor.reader.fragments.RSSListFragmentDelegate {

        SoftReference<AbstractServerActivity> softReference;

        public RSSListFragmentDelegate(AbstractServerActivity activity) {
            softReference = new SoftReference<AbstractServerActivity>(activity);
        }

        @Override
        public void showDetails(RSSListItem rssListItem) {
            AbstractServerActivity activity = softReference.get();
            if (activity != null) {
                // With full RSS enabled the whole item opens in FullRSSListActivity; otherwise its
                // URL opens in a web page, and a null URL is only logged.
                if (activity.getResources().getBoolean(R.bool.full_rss_enabled)) {
                    FullRSSListActivity.startFullRSSActivity(activity, null, rssListItem);
                } else {
                    String url = rssListItem.getUrl();
                    if (url != null) {
                        WebPageActivity.startWebPageActivity(activity, url);
                    } else {
                        Log.e(TAG, activity.getString(R.string.log_error_opening_rss_list_item));
                    }
                }
            }
        }

    }

    public void showRegionChooserDialog() {
        // Kept in the field so onPause can dismiss it.
        regionDialogFragment = new RegionSelectorFragment();
        regionDialogFragment.show(getSupportFragmentManager(), "com.velrotor.reader.region_slider_fragment");
    }

    private void showArchiveDateChooserDialog() {
        Resources resources = getResources();

        Calendar first = DateHelper.createFirstArchiveCalendar(resources);

        Calendar toDayCalendar = Calendar.getInstance();

        boolean forceDateSlider = resources.getBoolean(R.bool.use_date_slider);
        // The chooser runs from the first archive date to today and starts on today; a chosen date
        // reloads the list for the current customer and folder.
        DialogFragment dialogFragment = DateChooserFactory.getDateChooser(forceDateSlider, first, toDayCalendar, toDayCalendar, new OnDateChosenListener() {
            @Override
            public void onDateChosen(final int year, final int month, final int day) {
                loadAvailableData(customer, folderId, year, month, day);
            }
        });

        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "ARCHIVE_DATE_CHOOSER");

        // Tracking happens when the chooser is shown, whether or not a date is chosen.
        AnalyticsUtilities.getTracker().trackArchive();

    }

    private void loadAvailableData(String customer, String folderID, String date, Bias bias) {
        // The spinner and loadingContent are set before the thread starts, so reached() cannot
        // start a second load in the meantime; this thread is not stored in
        // availableDownloadThread.
        setSpinnerState(true);
        loadingContent = true;
        new Thread(new AvailableDataDownloader(this, customer, folderID, date, bias)).start();
    }

    private void loadAvailableData(String customer, String folderId, int year, int monthOfYear,
            int dayOfMonth) {
            // Month and day are zero-padded and formatted with the mysql_date string resource; the
            // bias is null here, unlike the explicit biases used by reached.
            String monthString = StringHelper.addLeadingZero(monthOfYear);
            String dayString = StringHelper.addLeadingZero(dayOfMonth);
            String date = getString(R.string.mysql_date, year, monthString, dayString);
            loadAvailableData(customer, folderId, date, null);
    }

    private String getDate() {
        String date = "";
        // Returns the empty string unless start-up archive mode is on.
        if (getResources().getBoolean(R.bool.start_up_archive_catalog)) {
            Calendar calendar = Calendar.getInstance();
            // The year is moved back by the configured offset, while month and day stay those of
            // today.
            int subtractYear = getApplicationContext().getResources().getInteger(R.integer.kiosk_start_year_offset);
            String monthString = StringHelper.addLeadingZero(calendar.get(Calendar.MONTH) + 1);
            String dayString = StringHelper.addLeadingZero(calendar.get(Calendar.DAY_OF_MONTH));
            int year = calendar.get(Calendar.YEAR) - subtractYear;
            boolean isSaturday = (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) ? true : false;
            // A Saturday is moved forward one day and month, day and year are read again, because
            // the added day can roll over a month or year; for example, a Saturday on the last day
            // of the year yields the first day of the next year, minus the offset.
            if (isSaturday) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                monthString = StringHelper.addLeadingZero(calendar.get(Calendar.MONTH) + 1);
                dayString = StringHelper.addLeadingZero(calendar.get(Calendar.DAY_OF_MONTH));
                year = calendar.get(Calendar.YEAR) - subtractYear;
            }
            date = getApplicationContext().getString(R.string.mysql_date, year, monthString, dayString);
        }
        return date;
    }

    private void handleIntent(Intent intent, Bundle inState) {
        // finish only schedules the close, so the rest of this method still runs and reads the
        // extras.
        if (NetworksUtility.noNetworkAvailable(this)) {
            Log.d(TAG, getString(R.string.no_network));
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            finish();
        }
        customer = ActivityUtility.get(intent, inState, "com.velrotor.reader.customer_prefix", null);
        // A missing customer or folder falls back to the application-wide value from StringHelper.
        if (customer == null) {
            customer = StringHelper.getCustomerPrefix(getApplicationContext());
        }
        folderId = ActivityUtility.get(intent, inState, "com.velrotor.reader.folder_id", null);
        if (folderId == null) {
            folderId = StringHelper.getFolderId(getApplicationContext());
        }
        titleId = ActivityUtility.get(intent, inState, "com.velrotor.reader.title_id", R.string.action_bar_kiosk);
        showingSpinner = ActivityUtility.get(intent, inState, "com.velrotor.reader.showing_spinner", false);
        // Applied right away, so a restored spinner is visible before any reload begins.
        setSpinnerState(showingSpinner);
        selectedPosition = ActivityUtility.get(intent, inState, "com.velrotor.reader.selected_position", -1);
        targetProvisional = ActivityUtility.get(intent, inState, "com.velrotor.reader.uri.target.provisional", null);
        // The page defaults to 0, which HandleClick later turns into page 1.
        targetPage = ActivityUtility.get(intent, inState, "com.velrotor.reader.uri.target.page", "0");
        loadProvisionalsFromSavedInstanceState(intent, inState);
        // Filtering runs after loading, so provisionals from the intent or bundle that belong to
        // another customer or folder are dropped.
        weedOutProvisionals(provisionals);
    }

    private void loadProvisionalsFromSavedInstanceState(Intent intent, Bundle inState) {
        List<Provisional> temporaryProvisionalList = new ArrayList<Provisional>();
        int i = 0;
        // The intent keys are read from index 0 up to the first missing one.
        while (intent != null && intent.getSerializableExtra("com.velrotor.reader.provisional" + i) != null) {
            temporaryProvisionalList.add((Provisional) intent.getSerializableExtra("com.velrotor.reader.provisional" + (i++)));
        }
        // The bundle is read only when the intent supplied nothing; i is still 0 then, because the
        // first loop added nothing.
        if (temporaryProvisionalList.isEmpty()) {
            while (inState != null && inState.getSerializable("com.velrotor.reader.provisional" + i) != null ) {
                temporaryProvisionalList.add((Provisional) inState.getSerializable("com.velrotor.reader.provisional" + (i++)));
            }
        }
        // An empty result leaves the current list untouched, so onNewIntent without provisional
        // extras keeps the issues already shown.
        if (!temporaryProvisionalList.isEmpty()) {
            synchronized (provisionals) {
                provisionals.clear();
                provisionals.addAll(temporaryProvisionalList);
            }
        }
    }

    /**
     * Intent used to start the KioskActivity.
     *
     * @param activity
     *            the activity to use.
     * @param startDownload
     *            whether or not the front page images should be downloaded
     *            on start.
     * @return an intent for starting the KioskActivity
     */
    public static Intent getKioskActivityIntent(Activity activity, Intent intent, boolean startDownload) {
        // A caller's intent is reused by retargeting its class, so its extras, such as deep-link
        // targets, go along to the activity.
        if(intent != null) {
            intent.setClass(activity, KioskActivity.class);
        } else {
            intent = new Intent(activity, KioskActivity.class);
        }
        intent.putExtra("com.velrotor.reader.starting", startDownload);
        return intent;

    }

    /**
     * Starts the KioskActivity, clearing the activities above it.
     *
     * @param activity
     *            the activity calling the KioskActivity
     * @param startDownload
     *            whether or not the front page images should be downloaded
     *            on start.
     */
    public static void startKioskActivity(Activity activity, Intent intent, boolean startDownload) {
        Intent intentInner = getKioskActivityIntent(activity, intent, startDownload);
        // With SINGLE_TOP and CLEAR_TOP, an existing instance is brought to the front and receives
        // the intent in onNewIntent instead of a new instance being created.
        intentInner.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intentInner);
    }

    public static void startKioskActivity(Activity activity, Intent intent, boolean startDownload, int flags) {
        // Both customer and folder are set to the same empty string resource instead of being left
        // out.
        String empty = activity.getString(R.string.empty);
        startKioskActivity(activity, intent, startDownload, flags, empty, empty);
    }

    public static void startKioskActivity(Activity activity, Intent intent, boolean startDownload, int flags, String customer, String folderID) {
        Intent baseIntent = getKioskActivityIntent(activity, intent, startDownload);
        baseIntent.putExtra("com.velrotor.reader.customer_prefix", customer);
        baseIntent.putExtra("com.velrotor.reader.folder_id", folderID);
        // addFlags keeps any flags the reused intent already carries and adds the caller's flags
        // to them.
        baseIntent.addFlags(flags);
        activity.startActivity(baseIntent);
    }

    public static void start(Activity activity, Intent intent) {
        // Always requests the front-page image download on start.
        startKioskActivity(activity, intent, true);
    }

    public static void start(Activity activity, String customer, String folderID) {
        startKioskActivity(activity, null, true, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, customer, folderID);
    }

    /**
     * Runs on a worker thread. Issues that exist locally and have a database record are opened or
     * resumed; otherwise the network type decides whether to download, ask the user first, or
     * refuse.
     */
    private class HandleClick implements Runnable {

        public final ImageContainer imageContainer;
        public final int requestedStartPage;

        public HandleClick(ImageContainer imageContainer) {
            this.imageContainer = imageContainer;
            // A plain tap opens at page 1.
            this.requestedStartPage = 1;
        }

        public HandleClick(ImageContainer imageContainer, int requestedStartPage) {
            this.imageContainer = imageContainer;
            this.requestedStartPage = requestedStartPage;
        }

        @Override
        public void run() {
            Provisional provisional;
            // Any requested page below 1 becomes 1; a FrontPage container replaces it with its own
            // page.
            int startPage = requestedStartPage > 0 ? requestedStartPage : 1;
            if (imageContainer instanceof Provisional) {
                provisional = (Provisional) imageContainer;
            } else if (imageContainer instanceof Provisional.FrontPage) {
                provisional = ((Provisional.FrontPage)imageContainer).getProvisional();
                // one-based
                startPage = ((Provisional.FrontPage) imageContainer).getPage();
            } else {
                // Containers of any other type are ignored, and the spinner shown by onItemClick
                // is not reset here.
                return;
            }
            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
            CatalogID catalogID = databaseHelper.getCatalog(provisional.getCustomer(), provisional.getCatalog());
            // The local copy counts only when the page files exist for this screen's image size
            // and the database has a catalog record for this customer and catalog.
            if (provisional.checkPageExists(getApplicationContext(), provisional.getPages(), Screen.getImageID(getResources())) && catalogID != null) {
                clickedProvisional = provisional;
                // A partial local catalog resumes downloading from startPage; a full one opens the
                // spread view through the handler.
                if (catalogID.getPartialContent() != AbstractCatalogData.PartialContent.Full) {
                    startCatalogDownload(provisional, startPage, true);
                } else {
                    getHandler().post(new SpreadActivity.StartSpreadActivity(KioskActivity.this, provisional, null, startPage));
                }
            } else if (NetworksUtility.getConnectionType(getApplicationContext()) == ConnectivityManager.TYPE_MOBILE) {
                // A saved yes downloads at once, an unanswered choice shows the dialog, and a
                // saved no only shows a toast.
                if (downloadOnMobileNetwork) {
                    startCatalogDownload(provisional, startPage, false);
                    showToastFromBackgroundThread(R.string.download_on_mobile_network, Toast.LENGTH_SHORT);
                } else if (showDialog) {
                    clickedProvisional = provisional;
                    final DialogFragment fragment = MobileNetworkFragmentDialog.newInstance();
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The tag must match the one onPositiveClick and onNegativeClick look
                            // up.
                            fragment.show(getSupportFragmentManager(), "DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
                        }
                    });
                } else {
                    showToastFromBackgroundThread(R.string.download_not_start_on_mobile_network, Toast.LENGTH_SHORT);
                }
            } else if (NetworksUtility.isNetworkAvailable(getApplicationContext())) {
                // On a non-mobile connection the download starts without asking.
                startCatalogDownload(provisional, startPage, false);
            } else {
                showToastFromBackgroundThread(R.string.no_network, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Static and keeping only the application context, so the task does not hold the activity
     * while it runs.
     */
    private static class DownloadKioskImagesTask extends AsyncTask<Object, Integer, Long> {

        /**
         * Progress is logged for every third item, and for every item once any data has been
         * written.
         */
        private static final int BETWEEN_UPDATES = 3;

        private final long startTime;
        private final CacheManager cacheManager;
        private final Context context;
        private final Storage storage;
        /**
         * Once true it stays true for the rest of the run, so after the first successful write
         * every item is logged.
         */
        private volatile Boolean downloadedData = false;
        private int updates = 0;

        public DownloadKioskImagesTask(AbstractServerActivity activity) {
            context = activity.getApplicationContext();
            cacheManager = new CacheManager(context, context.getString(R.string.kiosk_cache_filename));
            // The start time is recorded at construction and later passed to getUrlsOlder when
            // deciding which cached files to delete.
            startTime = System.currentTimeMillis();
            storage = Storage.getStorage(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
            String storageString = sharedPreferences.getString("storage_location", "EXTERNAL");
            // Shows a toast when the saved preference is not ONLINE but Storage returned online
            // storage. The preference value is looked up in the values array, and the label at the
            // same index is shown; index 0 is used when nothing matches.
            if (!storageString.equals("ONLINE") && storage instanceof OnlineStorage) {
                String[] values = context.getResources().getStringArray(R.array.storage_locations_values);
                int storageIndex = 0;
                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(storageString)) {
                        storageIndex = i;
                        break;
                    }
                }
                String[] storageLocations = context.getResources().getStringArray(R.array.storage_locations);
                showToast(activity, storageLocations[storageIndex]);
                return;
            }
        }

        private void showToast(final AbstractServerActivity activity, final String storageLocation) {
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(activity, context.getString(R.string.using_online_storage, storageLocation), Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }

        @Override
        protected Long doInBackground(Object... catalogIDs) {
            long writtenDataSize = 0;
            Bitmaps imageID = Screen.getImageID(context.getResources());
            Log.d(TAG, context.getString(R.string.log_debug_available_size, catalogIDs.length));
            for (Object object : catalogIDs) {
                if (object instanceof Provisional) {
                    Provisional provisional = (Provisional) object;
                    String file = provisional.getLocalFrontpage(context, imageID);
                    try {
                        // Each front page is streamed from its online URL to its local file; only
                        // a positive byte count adds to the total and sets downloadedData.
                        long written = storage.writeFile(URLHelper.getInputStream(provisional.getOnlineFrontPage()), file);
                        if (written > 0) {
                            writtenDataSize += written;
                            downloadedData = true;
                        }
                        // The cache entry is updated even when nothing was written; an IOException
                        // skips this update and the loop goes on with the next issue.
                        cacheManager.update(file);
                    } catch (IOException e) {
                        Log.e(TAG, context.getString(R.string.log_error_writing_data), e);
                    }
                    if (updates % BETWEEN_UPDATES == 0 || downloadedData) {
                        Log.d(TAG, context.getString(R.string.log_debug_status_for_download, updates));
                    }
                    updates++;
                    // Cancellation is checked after each issue, so the issue being processed is
                    // finished before the loop stops.
                    if (isCancelled()) {
                        break;
                    }
                }
            }
            // Files the cache manager reports as older than startTime are deleted; only entries
            // whose deletion succeeded are removed from the cache, so failed ones stay listed.
            List<String> filesForDeletion = cacheManager.getUrlsOlder(startTime);
            Log.d(TAG, context.getString(R.string.log_debug_files_for_deletion, filesForDeletion.size()));
            for (String file : filesForDeletion) {
                boolean result = storage.deleteFile(file);
                if (!result) {
                    Log.w(TAG, context.getString(R.string.log_warn_kiosk_file_not_deleted, file));
                } else {
                    cacheManager.remove(file);
                }
            }
            // The cache index is stored once, after all updates and removals.
            cacheManager.store();
            return writtenDataSize;
        }

        @Override
        protected void onPostExecute(Long result) {
            // The byte total is divided by the one_kilo integer with integer division, so for
            // example 5000 bytes with 1024 reports 4.
            String message = String.format(context.getString(R.string.done_downloading_kioskview), result / context.getResources().getInteger(R.integer.one_kilo));
            Log.d(TAG, message);
        }
    }
}
