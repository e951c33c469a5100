/*
 * Shows a browsable grid of edition folders and routes each tap either deeper into the folder tree
 * or to the kiosk for a catalog. The current folder comes from the intent or saved state. Failing
 * that, a background Load runs loadStructure by reflection, fetches the structure through
 * StructureParser and posts the grid refresh to the UI handler. A folder with subfolders opens
 * another instance of this activity holding that edition. A leaf either starts KioskActivity
 * directly or is stored in clickedEdition while a save dialog asks about making it the default;
 * the button callbacks then read it back.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.HandleDialogInteractions;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.ImageContainerAdapter;
import com.velrotor.reader.fragments.dialogs.SaveFolderIDDialogFragment;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.StructureParser;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.view.ImageContainerGridView;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the dialog, grid-parent and post-update callbacks itself, which is why several
 * methods below are empty or return fixed values.
 */
public class StructureEditionActivity extends AbstractServerActivity implements HandleDialogInteractions, ImageContainerParent, PostUpdater {

    private static final String TAG = StructureEditionActivity.class.toString();

    /**
     * Holds the last refresh thread started by postUpdate, which checks it so that at most one
     * such refresh runs at a time.
     */
    private Thread postUpdateThread = null;

    /**
     * Root of the shown tree, taken from the intent or saved state or filled later by
     * loadStructure; null means nothing is loaded yet.
     */
    private Edition folder = null;

    private ImageContainerAdapter adapter;

    private ImageContainerGridView editionSelectorView;

    /**
     * Leaf edition kept between the tap and the save-dialog button callbacks, which read its
     * customer and folder ID.
     */
    private Edition clickedEdition = null;

    /**
     * Only read by isFirst; nothing in this class assigns it.
     */
    private boolean first = false;

    /**
     * True by default; false only when start(Activity, Edition) adds the extra under
     * set_subfolder_layout, which switches the layout, column width and item views.
     */
    private boolean inRootFolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.edition_layout);

        //Variable determins if we should start structure edition layout or sub folder layout.
        inRootFolder = getIntent().getBooleanExtra("com.velrotor.structure_first_start", true);
        // True only through the app-start entry point; passed negated to setupActionBar and
        // required for the kiosk auto-open below.
        boolean first = getIntent().getBooleanExtra("com.velrotor.reader.starting",false);
        // Replaces the root layout before any view lookup, so the action bar check and the grid
        // lookup see the subfolder views.
        if(!inRootFolder)super.setContentView(R.layout.edition_layout_subfolder);


        // The action bar is set up only if the current layout contains the compat action bar view;
        // otherwise it is removed.
        if (findViewById(R.id.actionbar_compat) != null){
            Compatibility.get().setupActionBar(this,getString(R.string.edition),!first);
        } else{
            Compatibility.get().removeActionBar(this);
        }
        ActivityUtility.addIndeterminateProgress(this);
        // Must run before setupEditionView, since it fills folder, which the adapter is built
        // from.
        int selection = handleIntent(savedInstanceState);
        // On a fresh app start with a stored default customer and folder ID, the kiosk opens
        // straight away; on recreation savedInstanceState is non-null, so it does not open again.
        if (hasDefaultFolderID() && first && savedInstanceState == null) {
            KioskActivity.startKioskActivity(this, null, true);
        }
        setupEditionView();
        // The grid starts empty while folder is null, so the selection is set only when items
        // exist.
        if (adapter.getCount() > 0) {
            editionSelectorView.setSelection(selection);
        }
        // Folder is still null when neither the intent nor saved state held an edition; the
        // spinner stays on until dataStructureChanged or the error path turns it off.
        if (doInitiateDownload()) {
                setSpinnerState(true);
                // Load reaches loadStructure by reflection, so that method must stay public and
                // take no parameters.
                new Thread(new Load(this, "loadStructure")).start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // handleIntent reads both keys back on recreation, so the folder is not fetched again.
        outState.putSerializable("com.velrotor.reader.model.content.edition", folder);
        outState.putInt("com.velrotor.reader.selected_position", editionSelectorView.getSelectedItemPosition());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        MenuItem editionItem = menu.findItem(R.id.menu_edition);
        if (editionItem != null) {
            editionItem.setEnabled(false);
        }
        return result;
    }

    @Override
    public boolean onMenuItemSelected(int featureID, MenuItem item) {
        // The superclass gets the first chance; unhandled items fall through to home, kiosk and
        // finally the context item handler.
        if (super.onMenuItemSelected(featureID,item)){
            return true;
        }

        if (item.getItemId() == android.R.id.home){
            ActivityUtility.startMainActivity(this,null);
            return true;
        }

        if (item.getItemId() == R.id.menu_kiosk) {
            //catalog view
            KioskActivity.startKioskActivity(this, null, false);
            return true;
        }
        return onContextItemSelected(item);
    }

    @Override
    public void setSpinnerState(boolean spinning) {
        ActivityUtility.setProgressBarVisibility(this,spinning);
    }

    private boolean doInitiateDownload() {
        return (folder == null);
    }


    /**
     * Runs on a worker thread via Load. On IOException it posts to the main thread a jump to the
     * library screen, clearing activities above it, and finishes this one.
     */
    public void loadStructure() {
        try {
            getFolderStructure(false);
            dataStructureChanged();
        } catch (IOException e) {
            Log.w(TAG, getString(R.string.log_error_opening_url, getString(R.string.url_kiosksource, "", "", "")), e);
            this.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    LibraryActivity.startLibraryActivity(StructureEditionActivity.this, true, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    StructureEditionActivity.this.setSpinnerState(false);
                    StructureEditionActivity.this.finish();
                }
            });
        }
    }

    /**
     * The adapter and views are touched only inside the post to the UI handler; the forced refresh
     * reloads every visible thumbnail.
     */
    private void dataStructureChanged() {
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                adapter.updateImageContainers(getEditionImageContainers(folder),true);
                updatePages(true);
                setSpinnerState(false);
            }
        });
    }

    /**
     * Returns an empty list for a null folder, so the adapter can be built before loading ends;
     * the remove_empty_folders_structure_edition flag picks getNonEmptyEditions over getEditions.
     */
    private List<ImageContainer> getEditionImageContainers(Edition folder){
        List<ImageContainer> imageContainers = new ArrayList<ImageContainer>();
        boolean removeEmptyFolders = getResources().getBoolean(R.bool.remove_empty_folders_structure_edition);
        if(folder != null && removeEmptyFolders){
            //If the array has been set to remove empty folders, then just return folders with elements
            imageContainers.addAll(folder.getNonEmptyEditions());
        }else if(folder != null && !removeEmptyFolders){
            //Otherwise return all folders
            imageContainers.addAll(folder.getEditions());
        }
        return imageContainers;
    }

    private void setupEditionView() {

        // Height is width times the thumbnail ratio, truncated; for example, width 200 with ratio
        // 1.4 gives 280.
        int pageWidth = getResources().getInteger(R.integer.page_size);
        if(!inRootFolder){
            pageWidth = getResources().getInteger(R.integer.page_size_subfolder);
        }

        float ratio = UIHelper.calculateThumbHWRatio(getResources());
        int pageHeight = (int) (pageWidth * ratio);
        editionSelectorView = (ImageContainerGridView) findViewById(R.id.edition_grid);
        // Folder may still be null here; dataStructureChanged swaps in the items once loading
        // ends.
        adapter = new ImageContainerAdapter(editionSelectorView, this, getEditionImageContainers(folder), getDisplayMetrics(), pageWidth, pageHeight);
        if(inRootFolder){
            adapter.setItemLayoutID(R.layout.edition_layout_item);
            adapter.setTextTitleViewID(R.id.edition_title_view);
        }else{
            adapter.setItemLayoutID(R.layout.edition_layout_item_subfolder);
            adapter.setTextTitleViewID(R.id.edition_title_view_subfolder);
        }
        adapter.setImageViewResourceID(R.id.edition_view_item_image);
        editionSelectorView.setAdapter(adapter);
        editionSelectorView.setColumnWidth(pageWidth);
        editionSelectorView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the grid position to the adapter item and forwards it to the interface
                // onItemClick.
                StructureEditionActivity.this.onItemClick((ImageContainer) StructureEditionActivity.this.adapter.getItem(position));
            }
        });
    }

    /**
     * Collects Provisional extras keyed provisional0, provisional1 and so on, stopping at the
     * first missing index, so entries after a gap are not read.
     */
    private List<Provisional> getFullProvisionalList() {
        List<Provisional> kioskData = new ArrayList<Provisional>();
        for (int i = 0;; i++) {
            if (getIntent().getSerializableExtra("com.velrotor.reader.provisional" + i) == null) {
                break;
            }
            kioskData.add(((Provisional) getIntent().getSerializableExtra("com.velrotor.reader.provisional" + i)));
        }
        return kioskData;
    }

    /**
     * With force false the parser is called only while folder is null; true always refetches.
     */
    private void getFolderStructure(boolean force) throws IOException {
        if (force || folder == null) {
            folder = StructureParser.getStructure(getApplication());
        }
    }

    @Override
    public void reached(ImageContainerParent.End end, ImageContainer imageContainer) {

    }

    /**
     * Using the activity resources sets the drawable's density to the display's, so bitmaps scale
     * to match.
     */
    public Drawable createDrawable(Bitmap bitmap) {
        return new BitmapDrawable(getResources(), bitmap);
    }

    public void setLayoutParams(View view) {

    }

    public void setLayoutParams(View view, ImageContainer imageContainer) {

    }

    @Override
    public void onItemClick(ImageContainer imageContainer) {

        // The cast relies on the adapter holding only Edition items, which
        // getEditionImageContainers supplies.
        Edition clickedEdition = (Edition) imageContainer;
        if (clickedEdition.hasSubFolders()) {
            // Open a new Structure activity - folder, not a catalog
            start(this,clickedEdition);
        } else {
            // Set saved fields, so the appropriate catalog is viewed, when KioskActivity is started.
            this.clickedEdition = clickedEdition;
            // With edition_enable_selection_save on, starting the kiosk is left to the dialog's
            // button callbacks, which read clickedEdition stored above.
            if (getResources().getBoolean(R.bool.edition_enable_selection_save)) {
                DialogFragment saveFolderID = SaveFolderIDDialogFragment.newInstance();
                saveFolderID.show(getSupportFragmentManager(), "SAVE_FOLDER_ID_DIALOG");
            } else {
                String customer = clickedEdition.getCustomer();
                String folderId = clickedEdition.getFolderId();
                // A null customer together with an empty folder ID shows a toast instead of
                // opening the kiosk; any other pair is passed on unchanged.
                if (customer == null && "".equals(folderId)) {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.no_catalog_in_subfolder), Toast.LENGTH_LONG).show();
                    return;
                }
                else{
                    startKioskActivity(customer, folderId);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(ImageContainer imageContainer) {
        return false;
    }

    @Override
    public void postUpdate() {
        // Calls made while the thread is alive are dropped, not queued.
        if (postUpdateThread == null || !postUpdateThread.isAlive()) {
            postUpdateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Not forced, so only thumbnails whose holder is not yet loaded are fetched.
                    updatePages(false);
                }
            });
            postUpdateThread.start();
        }
    }

    /**
     * Walks child views by index while the index is below both the grid and adapter counts and the
     * grid allows UI updates. For example, with 12 items but 6 children, getChildAt returns null
     * for indexes 6 to 11 and those are skipped.
     */
    public void updatePages(boolean forced) {
        int c = 0;
        while (c < editionSelectorView.getCount() && c < adapter.getCount() && editionSelectorView.canUpdateUI()) {
            View v = editionSelectorView.getChildAt(c);
            if (v != null) {
                ImageContainerAdapter.ImageContainerHolder viewHolder = (ImageContainerAdapter.ImageContainerHolder) v.getTag();
                if (!viewHolder.imageLoaded || forced) {
                    // Clearing the flag first means a forced reload also marks the holder as not
                    // loaded.
                    viewHolder.imageLoaded = false;
                    adapter.loadImage(viewHolder);
                }
            }
            c++;
        }
    }

    public boolean isFirst() {
        return first;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing KioskActivity in the task, removing
     * activities above it, instead of stacking a new one.
     */
    private void startKioskActivity(String customer, String folderID) {
        KioskActivity
        .startKioskActivity(this, null, true,
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                customer, folderID);
    }

    /**
     * Store the selected folder ID as the new "home" / default folder. This will be showed immediately when a user starts
     * the app the next time. Of course the user still has the option to browse to the folder normally.
     *
     * @param folderID
     */
    private void saveFolderIDAsDefault(String customer, String folderID) {
        // Both keys are written, since hasDefaultFolderID treats a default as set only when both
        // are non-null.
        ReaderPreferenceUtilities.setPreferenceValue(getApplicationContext(), "com.velrotor.reader.default_customer_prefix", customer);
        ReaderPreferenceUtilities.setPreferenceValue(getApplicationContext(), "com.velrotor.reader.default_folder_id", folderID);
    }

    private boolean hasDefaultFolderID() {

        // True only when both the customer prefix and the folder ID preferences are stored.
        return ReaderPreferenceUtilities.getPreferencesString(getApplicationContext(), "com.velrotor.reader.default_customer_prefix") != null
                && ReaderPreferenceUtilities.getPreferencesString(getApplicationContext(), "com.velrotor.reader.default_folder_id") != null;
    }

    /**
     * Needs clickedEdition set by onItemClick first, and finds the dialog by the tag used there;
     * returns false, while negativeButtonClick returns true.
     */
    @Override
    public boolean positiveButtonClick(String tag) {
        // Add the selected folder ID to be the new default folder.
        saveFolderIDAsDefault(clickedEdition.getCustomer(), clickedEdition.getFolderId());
        // Start KioskActivity
        startKioskActivity(clickedEdition.getCustomer(), clickedEdition.getFolderId());
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("SAVE_FOLDER_ID_DIALOG");
        fragment.dismiss();
        return false;
    }

    /**
     * Opens the kiosk for the tapped edition without storing a default.
     */
    @Override
    public boolean negativeButtonClick(String tag) {
        // Start KioskActivity
        startKioskActivity(clickedEdition.getCustomer(), clickedEdition.getFolderId());
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("SAVE_FOLDER_ID_DIALOG");
        fragment.dismiss();
        return true;
    }

    /*
     * Handles an intent determines and loads the correct folder.
     */
    private int handleIntent(Bundle savedInstanceState) {
        // A null result starts a background load.
        folder = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.model.content.edition");
        if (folder == null) {
            new Thread(new Load(this, "loadStructure")).start();
        }
        // The saved grid position, or 0 on a fresh start.
        return savedInstanceState != null ? savedInstanceState.getInt("com.velrotor.reader.selected_position", 0) : 0;
    }


    /**
     * A null intent is replaced by a plain one for this activity; the starting flag is written
     * onto whichever intent is used.
     */
    public static void start(Activity startingActivity,Intent intent,boolean starting){
        if(intent == null){
            intent = new Intent(startingActivity,StructureEditionActivity.class);
            intent.addFlags(0);
        }
        intent.putExtra("com.velrotor.reader.starting", starting);
        startingActivity.startActivity(intent);
    }

    /**
     * The edition travels in the intent, so handleIntent finds it and skips loading; starting is
     * false, so the kiosk auto-open in onCreate does not fire.
     */
    public static void start(Activity startingActivity, Edition folder){
        Intent intent = new Intent(startingActivity,StructureEditionActivity.class);
        intent.putExtra("com.velrotor.reader.model.content.edition", folder);
        // Without set_subfolder_layout, subfolders reuse the root layout and page size.
        if(startingActivity.getResources().getBoolean(R.bool.set_subfolder_layout)){
            intent.putExtra("com.velrotor.structure_first_start", false);
        }
        start(startingActivity, intent, false);
    }

    /**
     * Ignores the given intent and starts this activity with a new one, with starting set to true.
     */
    public static void start(Activity startingActivity, Intent intent){
        start(startingActivity,null,true);
    }


    /*
     * Static private class that handles the loading of data for this activity.
     * Using an inner class with a soft reference to the activity will allow the garbage collector to clean up correctly.
     * Nothing refers to activity so it will be disposed and removed even though we're running an asynchronous thread
     */
    private static class Load implements Runnable{

        /**
         * A soft reference, so the pending load does not keep the activity reachable.
         */
        private final SoftReference<StructureEditionActivity> structureEditionActivitySoftReference;
        private final String methodName;

        public Load(StructureEditionActivity structureEditionActivity,String methodName){
            this.structureEditionActivitySoftReference = new SoftReference<StructureEditionActivity>(structureEditionActivity);
            this.methodName = methodName;
        }

        @Override
        public void run() {
            // Null once the activity has been collected, in which case nothing runs.
            StructureEditionActivity editionActivity = this.structureEditionActivitySoftReference.get();
            if (editionActivity != null) {
                try {
                    // Looks up a public no-argument method by name; a missing, inaccessible or
                    // throwing method is only logged, and the activity gets no other signal.
                    Method method = StructureEditionActivity.class.getMethod(this.methodName, (Class<?>[]) null);
                    method.invoke(editionActivity);
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, editionActivity.getString(R.string.log_warn_no_such_method, EditionActivity.class, this.methodName));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, editionActivity.getString(R.string.log_debug_illegal_argument_exception, e.getLocalizedMessage()));
                } catch (IllegalAccessException e) {
                    Log.e(TAG, editionActivity.getString(R.string.log_debug_illegal_access_exception, e.getLocalizedMessage()));
                } catch (InvocationTargetException e) {
                    Log.e(TAG, editionActivity.getString(R.string.log_debug_invocation_target_exception, e.getLocalizedMessage()));
                } catch (Exception e) {
                    Log.w(TAG, editionActivity.getString(R.string.log_error_unexpected_exception), e);
                }
            }
        }

    }
}
