/*
 * Shows the catalogs whose content is fully stored, newest published first, in a grid, fills in
 * their front-page thumbnails and download progress in the background, and lets the user open,
 * pause, resume or delete them. onCreate reads the catalog IDs from the database on a worker
 * thread, then posts ItemsReady to attach the adapter. onStart binds the download client through
 * ConnectToClient, onResume starts BackgroundStateUpdateTask to poll visible cells, and onPause
 * unbinds and cancels that work. Thumbnail drawing is requested through ScrollHandler messages and
 * done by one PostUpdateThread at a time; it pauses while a finger is down or the grid is
 * flinging. Deletion gathers adapter positions in itemsForDelete, asks for confirmation, deletes
 * on a worker thread and then removes those positions from the adapter on the main thread.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.RemoveCatalogDownloadNotification;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.CatalogDownloaderClient;
import com.velrotor.reader.model.network.Client;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.model.network.ScrollHandler;
import com.velrotor.reader.thread.RunnableWithTerminate;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.ReaderExceptionHandler;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.network.DownloadUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.adapters.LibraryItemAdapter;
import com.velrotor.reader.view.images.BitmapHelper;
import com.velrotor.reader.view.images.LibraryHolder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A view of the library of catalogs we want to browse.
 */
public class LibraryActivity extends AbstractServerActivity implements PostUpdater {
    /**
     * Log tag; Class.toString gives the fully qualified name with a leading "class ".
     */
    public static final String TAG = LibraryActivity.class.toString();
    /**
     * Message code for thumbnail refresh requests on the ScrollHandler; removing messages with
     * this code before sending a new one keeps at most one request pending.
     */
    private static final int MESSAGE_UPDATE_PAGES = 1;
    private static final String ORDER_BY_PUBLISHED_DESC = "published DESC";
    /**
     * Selection for the database query: only rows whose partialcontent column equals the name of
     * the Full constant are listed.
     */
    private static final String SELECT_FULL_CONTENT = "partialcontent = '" + AbstractCatalogData.PartialContent.Full.name() + "'";

    private GridView gv;
    private LibraryItemAdapter libraryItemAdapter = null;
    /**
     * Filled on the worker thread in onCreate and handed to the adapter, so it is the adapter's
     * backing list once ItemsReady has run.
     */
    private final List<CatalogID> catalogIDs = new ArrayList<CatalogID>();
    /**
     * Download client; set by ConnectToClient only once a connected client is found and null
     * before that, so every use checks for null or runs after connection.
     */
    private CatalogDownloaderClient client = null;
    private Storage storage;
    /**
     * Resource page_size, used as the grid column width, as the target width of scaled thumbnails
     * and as the divisor when columns are counted by hand.
     */
    private int pageSize;
    /**
     * Image variant for this screen; used to build both the local file name and the online
     * location of a catalog's thumbnail.
     */
    private Bitmaps thumbnailID;
    /**
     * Created in onResume and cancelled in stopRunningThreads.
     */
    private AsyncTask<Void, LibraryHolder, Void> backgroundStateUpdateTask;
    /**
     * True when the last touch event on the grid was an up or a cancel; PostUpdateThread stops
     * drawing while it is false.
     */
    private boolean fingerUp = true;

    /**
     * Limits the storage-write error toast to once per activity instance, however many thumbnails
     * fail.
     */
    private boolean hasShownStorageError = false;
    /**
     * Last scroll state reported to LibraryScrollManager; also read by PostUpdateThread and
     * FingerTracker to hold off drawing during a fling.
     */
    private int mScrollState;
    /**
     * Checked in postUpdate so at most one PostUpdateThread is alive at a time.
     */
    private Thread postUpdateThread = null;
    /**
     * Mirrors the spinner state; while true, deleteClickedCatalogs does nothing, so a second
     * deletion can't start during a running one.
     */
    private boolean lockInterface = false;
    private ScrollHandler scrollHandler;
    /**
     * Column count worked out in onCreate; getNumberOfColumns recomputes it when it is -1.
     */
    private int numColumns;
    /**
     * Chooses what a tap does: in editing state it toggles a cell's deletion mark, otherwise it
     * opens the catalog.
     */
    private boolean isEditingState = false;
    private MenuItem editItem;
    /**
     * Adapter positions marked for deletion; they are sorted descending before deleting so that
     * removing one entry does not shift the positions of the others still to be removed.
     */
    private List<Integer> itemsForDelete = new ArrayList<Integer>();
    private MenuItem cancelItem;
    private MenuItem deleteAllItem;
    /**
     * Grid cell highlighted while its context menu is open; cleared when the menu closes or
     * another cell is long-pressed.
     */
    private View markedView;
    private MenuItem searchItem;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.library_view);
        Compatibility.get().setupActionBar(this, getString(R.string.library));
        ActivityUtility.addIndeterminateProgress(this);
        // The spinner stays on until ItemsReady attaches the adapter after the database read.
        ActivityUtility.setProgressBarVisibility(this, true);
        thumbnailID = Screen.getImageID(getResources());
        pageSize = getResources().getInteger(R.integer.page_size);
        gv = (GridView) findViewById(R.id.library_grid);
        // Column width equals the page size, so each thumbnail fills exactly one column.
        gv.setColumnWidth(pageSize);
        gv.setOnItemClickListener(new OnCatalogItemClickListener());
        gv.setOnTouchListener(new FingerTracker());
        gv.setOnScrollListener(new LibraryScrollManager());
        registerForContextMenu(gv);
        // Needs gv and pageSize, so it runs after both are set.
        numColumns = calculateNumberOfColumns();
        storage = Storage.getStorage(getApplicationContext());

        // The flag is written by getLibraryActivityIntent; it is reset to false once the toast is
        // shown, so a later creation of this activity does not repeat the message.
        SharedPreferences sp = getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        boolean showNoNetworkMessage = sp.getBoolean("show_no_network_key", false);
        if (showNoNetworkMessage) {
            ReaderExceptionHandler.setExceptionHandler(getApplicationContext());
            showNoNetworkToast();
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("show_no_network_key", false);
            e.commit();
        }

        // The database is read off the main thread; the adapter is built there too, and ItemsReady
        // is posted to attach it on the main thread and hide the spinner.
        new Thread(new Runnable() {
            public void run() {
                catalogIDs.clear();
                DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
                catalogIDs.addAll(databaseHelper.getCatalogs(null, ORDER_BY_PUBLISHED_DESC, SELECT_FULL_CONTENT));
                libraryItemAdapter = new LibraryItemAdapter(LibraryActivity.this, catalogIDs);
                getHandler().post(new ItemsReady());
            }
        }).start();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the current selection to the adapter again so marked cells are redrawn as marked
        // after the configuration change.
        libraryItemAdapter.setItemsForDelete(itemsForDelete);
        libraryItemAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task is made on each resume because an AsyncTask instance can run only once and
        // onPause cancels the previous one.
        backgroundStateUpdateTask = new BackgroundStateUpdateTask();
        Compatibility.get().startTask(backgroundStateUpdateTask);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh ScrollHandler per start; postUpdateLibraryPages sends its refresh messages here.
        scrollHandler = new ScrollHandler(this);
        final ConnectToClient runnable = new ConnectToClient(this);
        new Thread(runnable).start();
        // Registered under a name so the connection retry loop can be told to terminate when the
        // activity pauses.
        addRunnableToTerminateOnPause("CONNECT_TO_CLIENT", runnable);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Unbinds the client and cancels the progress poller so no background work keeps touching
        // the grid while paused.
        stopRunningThreads();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Menupunktet bibliotek deaktiveres.
        MenuItem library = menu.findItem(R.id.menu_library);
        if (library != null) {
            library.setEnabled(false);
        }
        MenuItem search_catalog = menu.findItem(R.id.menu_search_articles);
        // hvis content ikke har xml, skal søg-knappen ikke vises.
        boolean CatalogHasXML = getResources().getBoolean(R.bool.catalog_has_xml);
        // The search item is shown only when the resource says catalogs carry XML; otherwise it
        // keeps whatever state the menu resource gives it.
        if (CatalogHasXML) {
            if (search_catalog != null) {
                search_catalog.setEnabled(true);
                search_catalog.setVisible(true);
            }
        }

        boolean supportSearchManager = Compatibility.get().supportSearchManager();
        // On platforms that support SearchManager, the action view is wired to this activity's
        // searchable configuration, and its text field, found by the platform id name, gets the
        // library text color.
        if ((supportSearchManager) && (CatalogHasXML) && (search_catalog != null)) {
            if (search_catalog.getActionView() instanceof SearchView) {
                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                SearchView searchView = (SearchView) search_catalog.getActionView();
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                TextView textView = (TextView) searchView.findViewById(searchTextId);
                textView.setTextColor(getResources().getColor(R.color.library_searchtext_color));
            }
        }
        // Edit is always offered; cancel and delete-all get listeners here but their visibility is
        // set only by configureEditingButtons.
        editItem = menu.findItem(R.id.menu_edit);
        if (editItem != null) {
            editItem.setEnabled(true);
            editItem.setVisible(true);
        }

        cancelItem = menu.findItem(R.id.menu_cancel);
        if (cancelItem != null) {
            cancelItem.setOnMenuItemClickListener(getCancelClickListener());
        }

        deleteAllItem = menu.findItem(R.id.menu_delete_all);
        if (deleteAllItem != null) {
            deleteAllItem.setOnMenuItemClickListener(getDeleteAllClickListener());
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
     */
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        // Returns true unless the superclass handles the item or onContextItemSelected is reached
        // and reports false.
        boolean result = true;
        if (!super.onMenuItemSelected(featureId, item)) {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                ActivityUtility.startMainActivity(this, null);
            } else if (itemId == R.id.menu_kiosk) {
                checkForNetworkAndStartKiosk();
            } else if (itemId == R.id.menu_search_articles) {
                startSearch(item);
            }

            // This is a separate chain from the one above, so home, kiosk and search items also
            // land in the final else and go to onContextItemSelected, where they match no context
            // id and reach the superclass.
            if (itemId == R.id.menu_edit) {
                startEditing(item);
            } else if (itemId == R.id.menu_cancel) {
                cancelItemsEditing();
            } else if (itemId == R.id.menu_delete_all) {
                // Marks every enabled position first, so the confirmation dialog acts on the whole
                // library.
                pickAllCatalogsToDelete();
                showConfirmationDialog(R.string.confirm_delete_all_catalogs);
            } else {
                result = onContextItemSelected(item);
            }
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.library_context_menu, menu);
        // The previously marked cell loses its highlight before the long-pressed one is marked, so
        // only one cell is highlighted at a time.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        clearSelectedView(markedView);
        markedView = info.targetView;
        setViewClicked(markedView);
        MenuItem continueItem = menu.findItem(R.id.context_continue);
        MenuItem pauseItem = menu.findItem(R.id.context_pause);

        // Pause and continue are shown or hidden from the catalog's download state; see
        // showHideMenuItems.
        showHideMenuItems(pauseItem, continueItem, position);
    }

    /**
     * Non-cancelable dialog shared by single, selected and delete-all deletion. Confirming deletes
     * whatever is in itemsForDelete; cancelling clears the selection; both leave editing state.
     */
    private void showConfirmationDialog(final int dialogCaption) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogCaption).setCancelable(false).setPositiveButton(getString(R.string.confirm_delete), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // Deletion runs on a worker thread, and itemsForDelete is cleared only by
                // NotifyViewAboutDeletedingAllCatalogs after it finishes.
                deleteSelectedCatalogs();
                setReadingState();
                dialog.cancel();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                cancelItemsEditing();
                setReadingState();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Returns true for each handled context item and the superclass's answer for anything
        // else.
        boolean returnValue = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            int itemId = item.getItemId();
            if (itemId == R.id.context_continue) {
                if (libraryItemAdapter != null) {
                    CatalogID catalogID = (CatalogID) libraryItemAdapter.getItem(info.position);
                    // Runs on a worker thread because ContinueDownload waits for a client
                    // connection before starting the download.
                    new Thread(new ContinueDownload(this, catalogID)).start();
                }
            } else if (itemId == R.id.context_delete) {
                // A single long-pressed catalog goes through the same list and dialog as a
                // multi-selection.
                itemsForDelete.add(info.position);
                showConfirmationDialog(R.string.confirm_delete_selected_catalogs);
            } else if (itemId == R.id.context_pause) {
                pauseClickedCatalog(info.position);
            } else if (itemId == R.id.context_show) {
                startSpreadActivity(info.position);
            } else if (itemId == R.id.context_cancel) {
                closeContextMenu();
            }else{
                returnValue = super.onContextItemSelected(item);
            }

        return returnValue;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onContextMenuClosed(android.view.Menu)
     */
    @Override
    public void onContextMenuClosed(final Menu menu) {
        // Removes the highlight set in onCreateContextMenu before the superclass handles the
        // close.
        clearSelectedView(markedView);
        super.onContextMenuClosed(menu);
    }

    /**
     * First press enters editing state and turns the item into a delete button; a later press asks
     * for confirmation only when something is marked and otherwise does nothing.
     */
    public void startEditing(final MenuItem item) {
        if (isEditingState) {
            if (!itemsForDelete.isEmpty()) {
                showConfirmationDialog(R.string.confirm_delete_selected_catalogs);
            }
        } else {
            isEditingState = true;
            item.setIcon(R.drawable.red_library_background);
            item.setTitle(R.string.delete_catalog);
            Compatibility.get().setupActionBar(this, getString(R.string.select_catalogs_to_delete));
            configureEditingButtons(isEditingState);
        }
    }

    /**
     * Cancel and delete-all are visible only while editing, and search only while not editing.
     */
    private void configureEditingButtons(final boolean showButtons) {
        if (cancelItem != null) {
            cancelItem.setEnabled(showButtons);
            cancelItem.setVisible(showButtons);
        }
        if (deleteAllItem != null) {
            deleteAllItem.setEnabled(showButtons);
            deleteAllItem.setVisible(showButtons);
        }
        //Hvis showButtons er sand, skal knappen ikke vises
        if (searchItem != null) {
            searchItem.setEnabled(!showButtons);
            searchItem.setVisible(!showButtons);
        }
    }

    public MenuItem.OnMenuItemClickListener getCancelClickListener() {
        return new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(final MenuItem item) {
                cancelItemsEditing();
                return true;
            }
        };
    }

    /**
     * Clears the marks, redraws the grid without them and returns to reading state; always returns
     * true.
     */
    private boolean cancelItemsEditing() {
        itemsForDelete.clear();
        libraryItemAdapter.notifyDataSetInvalidated();
        setReadingState();
        return true;
    }

    public MenuItem.OnMenuItemClickListener getDeleteAllClickListener() {
        return new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(final MenuItem item) {
                pickAllCatalogsToDelete();
                showConfirmationDialog(R.string.confirm_delete_all_catalogs);
                return true;
            }
        };
    }

    /**
     * Restores the edit item and the library title and hides the editing buttons.
     */
    private void setReadingState() {
        isEditingState = false;
        if (editItem != null) {
            editItem.setTitle(R.string.edit_catalog);
            editItem.setIcon(null);
        }
        Compatibility.get().setupActionBar(this, getString(R.string.library));
        configureEditingButtons(isEditingState);
    }

    private void deleteSelectedCatalogs() {
        // Ascending sort then reverse gives descending order, e.g. [2, 7, 4] becomes [7, 4, 2];
        // removing position 7 first leaves positions 4 and 2 still pointing at the same catalogs.
        Collections.sort(itemsForDelete); //Hvis rækkefølgen er forkert, vil indekset pege på en anden katalog,
        Collections.reverse(itemsForDelete); //da listen er blevet ændret.

        deleteClickedCatalogs();
    }

    /**
     * Only enabled positions are marked, so cells the adapter reports as not enabled are never
     * deleted.
     */
    private void pickAllCatalogsToDelete() {
        itemsForDelete.clear();
        for (int i = 0; i < libraryItemAdapter.getCount(); i++) {
            if (libraryItemAdapter.isEnabled(i)) {
                itemsForDelete.add(i);
            }
        }
        libraryItemAdapter.setItemsForDelete(itemsForDelete);
        libraryItemAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void setSpinnerState(final boolean state) {
        // Besides the spinner, this locks deletion while the spinner shows.
        ActivityUtility.setProgressBarVisibility(this, state);
        lockInterface = state;
    }

    @Override
    public void startSearch(final MenuItem item) {
        // Ignores the menu item and opens the platform search with no initial query and no app
        // data.
        startSearch(null, false, null, false);
    }

    public int getPageWidth() {
        return pageSize;
    }

    public int getScrollState() {
        return mScrollState;
    }

    public boolean isFingerUp() {
        return fingerUp;
    }

    /**
     * Returns the scaled front page (page 1) of a catalog, or null when it isn't available yet. A
     * missing file is fetched on a background thread and null is returned at once, so a later
     * drawing pass picks it up from disk.
     */
    public Bitmap getFrontPage(final CatalogID catalogID) {
        final Context context = getApplicationContext();
        Bitmap frontPage;
        final String imageFilename = catalogID.getLocalFileLocation(context, thumbnailID, 1);
        if (!storage.doesFileExists(imageFilename)) {
            new Thread(new Runnable() {
                public void run() {
                    final String imageUrl = catalogID.getOnlineFileLocation(context, thumbnailID, 1);
                    // A null stream means the file could not be written, which shows a single
                    // error toast; a non-null stream is only needed to finish the write, so it is
                    // closed right away.
                    InputStream is = storage.writeFileAndLoad(imageUrl, imageFilename, false);
                    try {
                        if (is != null) {
                            is.close();
                        } else {
                            if (!hasShownStorageError) {
                                getHandler().post(new UIHelper.DisplayToast(LibraryActivity.this, getString(R.string.error_writing_data_to_storage), Toast.LENGTH_LONG));
                                hasShownStorageError = true;
                            }
                        }
                    } catch (IOException e) {
                        Log.w(TAG, getApplicationContext().getString(R.string.log_warn_closing_stream));
                    }
                }
            }).start();
            frontPage = null;
        } else {
            final boolean debug = context.getResources().getBoolean(R.bool.debug);
            final InputStream in = storage.writeFileAndLoad(imageFilename, debug, catalogID, thumbnailID, 1);
            // Decoded at page width in RGB_565, which uses two bytes per pixel instead of four.
            frontPage = BitmapHelper.loadScaledBitmap(in, context, pageSize, Bitmap.Config.RGB_565, false, 0).get();
            if (frontPage == null) {
                // A file that doesn't decode is deleted, so the next request downloads it again
                // instead of failing the same way.
                storage.deleteFile(imageFilename);
            }
        }
        return frontPage;
    }

    public int getNumberOfColumns() {
        // A stored value of -1 makes this recompute on each call rather than return -1.
        return (numColumns == -1) ? calculateNumberOfColumns() : numColumns;
    }

    private void showNoNetworkToast() {
        Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
    }

    private void checkForNetworkAndStartKiosk() {
        if (!NetworksUtility.isNetworkAvailable(this)) {
            Log.d(TAG, getString(R.string.no_network));
            showNoNetworkToast();
        } else {
            // CLEAR_TOP with SINGLE_TOP brings back an existing kiosk instance on the stack
            // instead of stacking a new one.
            KioskActivity.startKioskActivity(this, null, false, Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
    }

    /**
     * The PostUpdateThread is not stopped here; clearing the field only lets the next postUpdate
     * start a new one. That thread was registered with addRunnableToTerminateOnPause.
     */
    private void stopRunningThreads() {
        if (client != null) {
            client.doUnbindService();
        }

        if ((backgroundStateUpdateTask != null) && (!backgroundStateUpdateTask.isCancelled())) {
            backgroundStateUpdateTask.cancel(true);
        }
        backgroundStateUpdateTask = null;
        postUpdateThread = null;
    }

    private int calculateNumberOfColumns() {
        int numberOfColumns;
        // From Honeycomb on, the grid's own count is used; before that the count is worked out
        // from the display width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            numberOfColumns = gv.getNumColumns();
        } else {
            int libraryOffset = getResources().getInteger(R.integer.library_offset);
            float actualWidth = getDisplayMetrics().widthPixels - (libraryOffset * 2);
            // The cast applies to actualWidth before dividing, so this is integer division: a 800
            // px display with an offset of 20 and page size 180 gives 760 / 180 = 4 columns.
            numberOfColumns = (int) actualWidth / pageSize;
        }
        return numberOfColumns;
    }

    /**
     * Does nothing while the interface is locked. Otherwise it turns the spinner on and, on a
     * worker thread, resolves the marked positions to catalogs, removes their download
     * notifications, deletes each one, and finally posts the view update that also hides the
     * spinner.
     */
    private void deleteClickedCatalogs() {
        if (!lockInterface) {
            setSpinnerState(true);
            Thread deleteTask = new Thread(new Runnable() {

                @Override
                public void run() {
                    List<CatalogID> catalogIDs = new ArrayList<CatalogID>();
                    for (int position : itemsForDelete) {
                        // Positions are resolved to catalogs before anything is deleted, so the
                        // adapter still holds every marked entry at this point.
                        if (libraryItemAdapter.isEnabled(position)) {
                            catalogIDs.add((CatalogID) libraryItemAdapter.getItem(position));
                        }

                    }
                    Runnable removeCatalogsFromDownloadNotificationManager = new RemoveCatalogDownloadNotification(LibraryActivity.this, catalogIDs);
                    removeCatalogsFromDownloadNotificationManager.run();

                    for (final CatalogID catalogID : catalogIDs) {
                        // A failed deletion is only logged, and on the main thread; the view
                        // update below still removes the position from the grid.
                        if (!CatalogID.deleteCatalog(getApplicationContext(), client, catalogID)) {
                            getHandler().post(new Runnable() {
                                public void run() {
                                    Log.d(TAG, getApplicationContext().getString(R.string.error_deleting_catalog, catalogID.getTitle()));
                                }
                            });
                        }
                    }
                    // The adapter is changed only on the main thread, after every catalog has been
                    // handled.
                    getHandler().post(new NotifyViewAboutDeletedingAllCatalogs(LibraryActivity.this));
                }

            });
            deleteTask.start();
        }

    }

    private void startSpreadActivity(final int position) {
        CatalogID clickedCatalogID = (CatalogID) libraryItemAdapter.getItem(position);
        if (clickedCatalogID != null) {
            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
            // The catalog is read again from the database by customer and catalog, so the spread
            // view gets the stored record rather than the adapter's copy.
            CatalogID catalogID = databaseHelper.getCatalog(clickedCatalogID.getCustomer(), clickedCatalogID.getCatalog());
            // Background work is stopped before the spread activity starts.
            stopRunningThreads();
            Log.d(TAG, getString(R.string.log_debug_starting_spread, clickedCatalogID.getPayload(), position, catalogID.getPayload()));
            SpreadActivity.startSpreadViewActivity(this, catalogID, -1, ActivityUtility.ActivityAction.KEEP_RUNNING);
        }
    }

    private void pauseClickedCatalog(final int position) {
        final CatalogID catalogID = (CatalogID) libraryItemAdapter.getItem(position);
        // Cancelling the download runs on a worker thread; the toast is posted back to the main
        // thread afterwards.
        Thread cancelTask = new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, getString(R.string.log_debug_pause_download, catalogID));
                client.cancelDownloadCatalogIDTask(catalogID);
                getHandler().post(new ShowCancelToast());

            }
        });
        cancelTask.start();
    }

    /**
     * Null-safe, because no cell is marked before the first long press.
     */
    private void clearSelectedView(final View view) {
        if (view != null) {
            LibraryHolder lh = (LibraryHolder) view.getTag();
            lh.relativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

    }

    private void setViewClicked(final View view) {
        LibraryHolder lh = (LibraryHolder) view.getTag();
        lh.relativeLayout.setBackgroundColor(getResources().getColor(R.color.selected));

    }

    private void postUpdateLibraryPages() {
        // The message carries this activity and is queued only after pending ones are removed, so
        // bursts of calls within the medium delay collapse into one refresh.
        final Message msg = scrollHandler.obtainMessage(MESSAGE_UPDATE_PAGES, this);
        scrollHandler.removeMessages(MESSAGE_UPDATE_PAGES);
        scrollHandler.sendMessageDelayed(msg, getResources().getInteger(R.integer.delay_medium));
    }

    /**
     * Entry point from PostUpdater; starts a drawing thread only when none is alive and registers
     * it to be terminated on pause.
     */
    public void postUpdate() {
        if ((postUpdateThread == null) || (!postUpdateThread.isAlive())) {
            final PostUpdateThread runnable = new PostUpdateThread(this);
            postUpdateThread = new Thread(runnable);
            postUpdateThread.start();
            addRunnableToTerminateOnPause("POST_UPDATE_THREAD", runnable);
        }
    }

    /**
     * Applies one cell's progress. While incomplete it drops the cached bitmap if the cell isn't
     * drawn darkened yet, so the next drawing pass darkens it, and shows the bar and a megabyte
     * text: with a resource of 1000000, 2500000 of 10000000 bytes shows 2.5 of 10.0.
     */
    private void updateProgress(final LibraryHolder holder) {
        final CatalogID catalogID = holder.catalogID;
        if (holder.isDownloaderRunning) {
            holder.indeterminate.setVisibility(View.VISIBLE);
        } else {
            holder.indeterminate.setVisibility(View.GONE);
        }
        if (holder.progressInBytes < catalogID.getBytes()) {
            if (!holder.blackedOutDrawn) {
                libraryItemAdapter.deleteCache(holder.position);
            }
            final int megabytes = getResources().getInteger(R.integer.bytes_in_megabyte);
            final float downloadedMB = (float) holder.progressInBytes / megabytes;
            final float totalMB = (float) catalogID.getBytes() / megabytes;
            getHandler().post(new Runnable() {
                public void run() {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setMax(catalogID.getBytes());
                    holder.progressBar.setProgress(holder.progressInBytes);
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.progress.setText(getString(R.string.downloading_catalog_progress_lib, downloadedMB, totalMB));
                }
            });
        } else if (holder.blackedOutDrawn) {
            libraryItemAdapter.deleteCache(holder.position);
            getHandler().post(new Runnable() {
                public void run() {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.progress.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Downloading: show pause only. Not downloading and last page missing from disk: show continue
     * only. Not downloading and last page on disk: hide both.
     */
    private void showHideMenuItems(final MenuItem pauseItem, final MenuItem continueItem, final int position) {

        CatalogID catalogID = (CatalogID) libraryItemAdapter.getItem(position);

        boolean isLastPageExistsOnDisk = catalogID.checkPageExists(getApplicationContext(), catalogID.getPages(), Screen.getImageID(getResources()));
        if ((client != null) && (client.isConnected()) && (client.isDownloaderTaskRunning(catalogID))) {
            // Hide the continue menu item when the item is downloading
            continueItem.setVisible(false);
            pauseItem.setVisible(true);
        } else {
            if (!isLastPageExistsOnDisk) {
                // Hide the pause menu item when the item is not downloading
                // and not downloaded
                pauseItem.setVisible(false);
                continueItem.setVisible(true);
            } else {
                pauseItem.setVisible(false);
                continueItem.setVisible(false);
            }
        }
    }

    /**
     * The flag travels through shared preferences rather than intent extras; onCreate reads it and
     * resets it after showing the toast.
     */
    public static Intent getLibraryActivityIntent(final Activity activity, final boolean showNoNetworkMessage) {
        SharedPreferences sp = activity.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        Intent intent = new Intent(activity, LibraryActivity.class);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("show_no_network_key", showNoNetworkMessage);
        e.commit();

        return intent;

    }

    public static void startLibraryActivity(final Activity activity, final boolean showNoNetworkMessage, final int intentFlag) {
        Intent intent = getLibraryActivityIntent(activity, showNoNetworkMessage);
        // -1 means no extra flags.
        if (intentFlag != -1) {
            intent.addFlags(intentFlag);
        }
        activity.startActivity(intent);
    }

    public static void startLibraryActivity(final Activity activity, final boolean showNoNetworkMessage) {
        Intent intent = getLibraryActivityIntent(activity, showNoNetworkMessage);
        activity.startActivity(intent);

    }

    /**
     * Binds the activity to a download client. It holds the activity through a SoftReference and
     * ends the loop if it has been collected. With a client already set it just rebinds; otherwise
     * it polls a candidate up to ten times, sleeping between checks, keeps it once connected, or
     * unbinds it and starts over until terminated.
     */
    private static class ConnectToClient implements RunnableWithTerminate, Runnable {
        private final SoftReference<LibraryActivity> activitySoftReference;
        private volatile boolean doRun = true;

        public ConnectToClient(final LibraryActivity libraryActivity) {
            activitySoftReference = new SoftReference<LibraryActivity>(libraryActivity);
        }

        public void run() {
            while (doRun) {
                LibraryActivity libraryActivity = activitySoftReference.get();
                if (libraryActivity != null) {
                    if (libraryActivity.client != null) {
                        libraryActivity.client.doBindService();
                        doRun = false;
                    } else {
                        final Context context = libraryActivity.getApplicationContext();
                        final Client clientToConnect = Client.getClientToConnect(context);

                        final int sleepTime = context.getResources().getInteger(R.integer.thread_sleep_long);
                        final int retries = 10;

                        // doRun is checked on every try so terminate ends the wait within one
                        // sleep.
                        for (int i = 0; (i < retries) && doRun; i++) {
                            if (clientToConnect.isConnected()) {
                                break;
                            }
                            ThreadUtilities.sleep(context, TAG, sleepTime);
                        }
                        if (clientToConnect.isConnected()) {
                            libraryActivity.client = clientToConnect;
                            doRun = false;
                        } else {
                            // An unconnected candidate is unbound before the outer loop asks for a
                            // new one.
                            clientToConnect.doUnbindService();
                        }
                    }
                } else {
                    doRun = false;
                }
            }
        }

        public void terminate() {
            doRun = false;
        }
    }

    /**
     * Resumes a catalog download off the main thread. It waits up to long_wait_time for a client;
     * if that client already runs the maximum number of downloads a toast explains the limit,
     * otherwise, including when no client was obtained, the download service is started.
     */
    private static final class ContinueDownload implements Runnable {
        private final CatalogID catalogID;
        private final SoftReference<LibraryActivity> libraryActivitySoftReference;

        private ContinueDownload(final LibraryActivity libraryActivity, final CatalogID catalogID) {
            libraryActivitySoftReference = new SoftReference<LibraryActivity>(libraryActivity);
            this.catalogID = catalogID;
        }

        public void run() {
            LibraryActivity libraryActivity = libraryActivitySoftReference.get();
            if (libraryActivity != null) {
                final int longWaitTime = libraryActivity.getResources().getInteger(R.integer.long_wait_time);
                final int numberOfActiveDownloads = libraryActivity.getResources().getInteger(R.integer.number_of_active_downloads);
                final Client client = Client.connectToClient(libraryActivity, longWaitTime);
                if ((client != null) && (client.getRunningTasks() >= numberOfActiveDownloads)) {
                    final String message = libraryActivity.getString(R.string.max_downloads_already_running, numberOfActiveDownloads);
                    final Runnable displayToast = new UIHelper.DisplayToast(libraryActivity, message, Toast.LENGTH_LONG);
                    libraryActivity.getHandler().post(displayToast);

                } else {

                    try {
                        DownloadUtilities.startDownloadService(libraryActivity, catalogID);
                    } catch (IOException e) {
                        Log.w(TAG, libraryActivity.getString(R.string.log_error_downloading_content), e);
                    }
                }
            }
        }
    }

    /**
     * Removes one position from the adapter on the main thread, redraws the grid and hides the
     * spinner, provided the activity is still reachable.
     */
    private static class NotifyViewAboutDeletedCatalog implements Runnable {
        private final SoftReference<LibraryActivity> activityReference;
        private final int position;

        public NotifyViewAboutDeletedCatalog(final LibraryActivity libraryActivity, final int position) {
            activityReference = new SoftReference<LibraryActivity>(libraryActivity);
            this.position = position;
        }

        public void run() {
            LibraryActivity libraryActivity = activityReference.get();
            if (libraryActivity != null) {
                libraryActivity.libraryItemAdapter.deleteCatalog(position);
                libraryActivity.gv.invalidateViews();
                libraryActivity.setSpinnerState(false);
            }
        }
    }

    /**
     * Runs on the main thread once the worker in onCreate has built the adapter; it attaches it
     * and hides the spinner.
     */
    private class ItemsReady implements Runnable {
        public void run() {
            gv.setAdapter(libraryItemAdapter);
            setSpinnerState(false);
        }
    }

    /**
     * Returns false so the grid still handles every touch itself. On finger lift, unless flinging,
     * a thumbnail refresh is requested.
     */
    private class FingerTracker implements View.OnTouchListener {
        public boolean onTouch(final View v, final MotionEvent event) {
            final int action = event.getAction();
            fingerUp = ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL));
            if (fingerUp && (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING)) {
                postUpdateLibraryPages();
            }
            return false;
        }
    }

    private class LibraryScrollManager implements AbsListView.OnScrollListener {
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        }

        /**
         * The old state is compared before it is overwritten: leaving a fling schedules a refresh,
         * entering one drops any pending refresh so nothing is drawn while flinging.
         */
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            if ((mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) && (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING)) {
                final Message msg = scrollHandler.obtainMessage(MESSAGE_UPDATE_PAGES, LibraryActivity.this);
                scrollHandler.removeMessages(MESSAGE_UPDATE_PAGES);
                scrollHandler.sendMessageDelayed(msg, getResources().getInteger(R.integer.delay_medium));
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                scrollHandler.removeMessages(MESSAGE_UPDATE_PAGES);
            }
            mScrollState = scrollState;
        }
    }

    private class BackgroundStateUpdateTask extends AsyncTask<Void, LibraryHolder, Void> {

        /**
         * Until cancelled: measure the progress of every visible cell, request a thumbnail
         * refresh, then sleep thread_sleep_very_long. Cancellation is checked after a pass, so one
         * last pass can run after cancel.
         */
        @Override
        protected Void doInBackground(final Void... params) {
            int threadSleep = getResources().getInteger(R.integer.thread_sleep_very_long);
            while (true) {
                final int count = gv.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = gv.getChildAt(i);
                    calculateViewProgress(view);
                }
                postUpdateLibraryPages();
                if (isCancelled()) {
                    break;
                }
                ThreadUtilities.sleep(getApplicationContext(), TAG, getResources().getBoolean(R.bool.debug), threadSleep);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(final LibraryHolder... progressHolder) {
            // Only one holder is published per call, so only the first element is used.
            updateProgress(progressHolder[0]);
        }

        /**
         * Estimates progress from files on disk, with the per-file size truncated to an int:
         * 10000000 bytes over 20 pages of 2 files each is 250000 per file, and 25 files on disk
         * give 6250000. All files present counts as complete.
         */
        private void calculateViewProgress(final View view) {
            if ((view != null) && (view.getTag() != null)) {

                final LibraryHolder holder = (LibraryHolder) view.getTag();
                if (libraryItemAdapter.getItemViewType(holder.position) == LibraryItemAdapter.LIBRARY_ITEM) {
                    final CatalogID catalogID = holder.catalogID;
                    int filesOnDisk = catalogID.getNumberOfDownloadedFiles(getApplicationContext());
                    int numberOfFilesPerPage = catalogID.getNumberOfFilesPerPage(getApplicationContext());
                    if ((catalogID.getPages() * numberOfFilesPerPage) != filesOnDisk) {
                        holder.progressInBytes = ((int) ((float) catalogID.getBytes() / (catalogID.getPages() * numberOfFilesPerPage))) * filesOnDisk;
                    } else {
                        holder.progressInBytes = catalogID.getBytes();
                    }

                    // For an incomplete catalog with a running download task, the client's own
                    // progress replaces the estimate and the cell is flagged as downloading.
                    if ((holder.progressInBytes < catalogID.getBytes()) && (client != null) && (client.isConnected()) && (client.isDownloaderTaskRunning(catalogID))) {
                        holder.progressInBytes = client.getDownloaderTaskProgress(catalogID);
                        holder.isDownloaderRunning = true;
                    } else {
                        holder.isDownloaderRunning = false;
                    }
                    publishProgress(holder);
                }

            }
        }

    }

    private static class PostUpdateThread implements RunnableWithTerminate {
        private final SoftReference<LibraryActivity> activityReference;
        private volatile boolean doRun = true;

        public PostUpdateThread(final LibraryActivity libraryActivity) {
            activityReference = new SoftReference<LibraryActivity>(libraryActivity);
        }

        /**
         * One drawing pass over the grid. It stops early and reschedules itself as soon as a
         * finger is down or a fling starts. For each catalog cell it uses the cached bitmap or
         * loads the front page, darkens it if the catalog is incomplete, and posts the image to
         * the cell on the main thread.
         */
        public void run() {
            LibraryActivity libraryActivity = activityReference.get();
            if (libraryActivity != null) {
                final Context context = libraryActivity.getApplicationContext();
                final GridView gv = libraryActivity.gv;
                final LibraryItemAdapter libraryItemAdapter = libraryActivity.libraryItemAdapter;
                final Handler handler = libraryActivity.getHandler();
                final int count = gv.getCount();
                for (int i = 0; doRun && (i < count); i++) {
                    if (!libraryActivity.isFingerUp() || (libraryActivity.mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)) {
                        libraryActivity.postUpdateLibraryPages();
                        break;
                    }
                    // getChildAt indexes only the attached children and returns null past them;
                    // the null check skips those indexes.
                    final View view = gv.getChildAt(i);
                    if ((view != null) && (view.getTag() != null)) {
                        final LibraryHolder holder = (LibraryHolder) view.getTag();
                        if (libraryItemAdapter.getItemViewType(holder.position) == LibraryItemAdapter.LIBRARY_ITEM) {
                            boolean blackedOutDrawn;
                            Bitmap frontPage = libraryItemAdapter.getCachedBitmap(holder.position);
                            if (holder.progressInBytes < holder.catalogID.getBytes()) {
                                blackedOutDrawn = true;
                            } else {
                                blackedOutDrawn = false;
                            }
                            if (frontPage == null) {
                                frontPage = libraryActivity.getFrontPage(holder.catalogID);
                                if (frontPage == null) {
                                    Log.e(TAG, context.getString(R.string.log_error_frontpage_is_null));
                                } else {
                                    // Only bitmaps of complete catalogs are put in the cache, and
                                    // that is done on the main thread; incomplete ones are
                                    // darkened and drawn but not cached.
                                    if (blackedOutDrawn) {
                                        BitmapHelper.createBlackedOutBitmap(frontPage);
                                    } else {
                                        final int position = holder.position;
                                        final Bitmap cachedPage = frontPage;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                libraryItemAdapter.putCachedBitmap(position, cachedPage);
                                            }
                                        });
                                    }
                                }
                            }

                            // this may be null, if frontPage isn't ready
                            if (frontPage != null) {
                                final Bitmap page = frontPage;
                                final boolean b = blackedOutDrawn;
                                handler.post(new Runnable() {
                                    public void run() {
                                        holder.imageView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                                        holder.imageView.setImageBitmap(page);
                                        // Records whether the cell shows the darkened image;
                                        // updateProgress reads it to decide when to drop the cache
                                        // and redraw.
                                        holder.blackedOutDrawn = b;
                                        holder.imageView.invalidate();
                                        holder.imageDrawn = true;
                                    }
                                });
                                final boolean debug = context.getResources().getBoolean(R.bool.debug);
                                final int threadSleep = context.getResources().getInteger(R.integer.thread_sleep_shot);
                                // A short pause after each drawn cell spreads the decoding over
                                // time.
                                ThreadUtilities.sleep(context, TAG, debug, threadSleep);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void terminate() {
            this.doRun = false;
        }
    }

    private class ShowCancelToast implements Runnable {

        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), R.string.pause_download, Toast.LENGTH_SHORT).show();
        }
    }
    private class OnCatalogItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * In editing state a tap toggles the cell's deletion mark; otherwise it opens the catalog.
         */
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            if (isEditingState) {
                pickCatalogForDeleting(view, position);
            } else {
                startSpreadActivity(position);
            }
        }

        /**
         * position is an Integer, so remove takes the Object overload and removes the value; with
         * [5] marked, remove(int 5) would instead ask for index 5 and fail.
         */
        private void pickCatalogForDeleting(final View view, final Integer position) {
            if (itemsForDelete.contains(position)) {
                itemsForDelete.remove(position);
                libraryItemAdapter.setSelectedForDeleting(view, false);
            } else {
                itemsForDelete.add(position);
                libraryItemAdapter.setSelectedForDeleting(view, true);
            }
        }
    }

    private class NotifyViewAboutDeletedingAllCatalogs implements Runnable {
        private final SoftReference<LibraryActivity> activityReference;

        public NotifyViewAboutDeletedingAllCatalogs(final LibraryActivity libraryActivity) {
            activityReference = new SoftReference<LibraryActivity>(libraryActivity);
        }

        /**
         * Runs on the main thread after deletion. It relies on itemsForDelete being in descending
         * order, which deleteSelectedCatalogs sets up on both the single and the delete-all path,
         * so each removal leaves the remaining positions valid.
         */
        public void run() {
            LibraryActivity libraryActivity = activityReference.get();
            if (libraryActivity != null) {
                for (int i : itemsForDelete) {
                    libraryActivity.libraryItemAdapter.deleteCatalog(i);
                }
                // Clearing here rather than in the dialog keeps the list intact while the worker
                // thread still reads it.
                itemsForDelete.clear();
                libraryActivity.gv.invalidateViews();
                libraryActivity.setSpinnerState(false);
            }
        }
    }
}
