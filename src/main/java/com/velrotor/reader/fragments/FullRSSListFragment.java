/*
 * Shows a list of full RSS items and fills it from a download that runs on a background thread. It
 * filters the list by the chosen category and opens one item, either in a side content pane (dual
 * pane) or by starting a separate content activity. loadItems runs on the thread made by
 * createLoadRssThread. It posts the parsed items back to the UI thread through handler, then saves
 * each item's source to local storage. The inherited items list is the filtered view of allItems,
 * and it is rebuilt under a lock on items whenever the data or the category changes.
 * selectedPosition and selectedCategory are kept in the saved state bundle.
 */
package com.velrotor.reader.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.velrotor.reader.FullRSSContentActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;

public class FullRSSListFragment extends RSSListFragment {

  private static final String TAG = FullRSSListFragment.class.toString();
  /**
   * An empty string means no filter, and updateListItems then copies every item.
   */
  private String selectedCategory = "";
  /**
   * The currently chosen category button. It is disabled so it cannot be clicked again, and it is
   * re-enabled and recoloured when another category is picked.
   */
  private View selectedCategoryView;
  /**
   * True only when the activity layout holds a visible full_rss_content_pane. It decides whether a
   * selection replaces the pane's fragment or starts FullRSSContentActivity.
   */
  private boolean dualPane = false;
  /**
   * Index into the filtered items list, not into allItems.
   */
  private int selectedPosition = 0;

  private Context context;
  private RSSListFragmentCallBack callBack;
  /**
   * The inverse of the resource flag. When the flag is true, a failed download only shows a toast;
   * when it is false, the activity is also finished.
   */
  private boolean doNotIgnoreErrorDownloadingContent;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The superclass view is discarded; this fragment's own layout is returned instead.
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.full_rss_list_fragment, container, false);

    if (getResources().getBoolean(R.bool.full_rss_category_button_enabled)) {

      View categoryButtons = view.findViewById(R.id.list_category_buttons);

      if (categoryButtons != null) {
        // default selected category button
        selectedCategoryView = view.findViewById(R.id.default_category_button);
        selectedCategoryView.setEnabled(false);
        selectedCategoryView.setSelected(true);
        // Each button's content description holds the category string that updateListItems
        // compares with each item's getCategory.
        selectedCategory = selectedCategoryView.getContentDescription().toString();

        categoryButtons.setVisibility(View.VISIBLE);
      }
    }
    doNotIgnoreErrorDownloadingContent = getResources().getBoolean(R.bool.full_rss_ignore_error_downloading_content) ? false : true;

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (savedInstanceState != null) {
      // Restored values replace the defaults set in onCreateView, so recreation keeps the chosen
      // row and category.
      selectedPosition = savedInstanceState.getInt("com.velrotor.reader.selected_position", 0);
      selectedCategory = ActivityUtility.get(null, savedInstanceState, "com.velrotor.reader.selected_category", "");
    }

    // The hosting activity must implement RSSListFragmentCallBack, because getRSSListItem decides
    // which item to open.
    if (!(getActivity() instanceof RSSListFragmentCallBack))
      throw new ClassCastException(getActivity().getString(R.string.log_error_rss_list_fragment_callback));

    callBack = (RSSListFragmentCallBack) getActivity();
    context = getActivity().getApplicationContext();

    // A pane that exists but is not visible still counts as single pane.
    View content = getActivity().findViewById(R.id.full_rss_content_pane);
    if (content != null)
      if (content.getVisibility() == View.VISIBLE)
        dualPane = true;

    if (dualPane) {
      getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      getListView().setDrawSelectorOnTop(true);
    }
    else {
      // In single pane, an item already held by the callback is opened straight away, with the
      // landscape override set to false.
      if (callBack.getRSSListItem() != null)
        FullRSSContentActivity.startFullRSSContentActivity(getActivity(), callBack.getRSSListItem(), url, false);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("com.velrotor.reader.selected_position", selectedPosition);
    outState.putString("com.velrotor.reader.selected_category", selectedCategory);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    showDetails(position);
  }

  @Override
  protected void createLoadRssThread() {
    // The thread gets a runnable that holds the fragment only through a SoftReference. If the
    // fragment has been collected before run, nothing is loaded.
    loadRssThread = new Thread(new LoadFullRSSListItems(this));
  }

  /**
   * Static, so the runnable has no implicit reference to an outer fragment instance.
   */
  public static class LoadFullRSSListItems implements Runnable {

    private final SoftReference<FullRSSListFragment> fragmentSoftReference;

    public LoadFullRSSListItems(FullRSSListFragment fragment) {
      fragmentSoftReference = new SoftReference<FullRSSListFragment>(fragment);
    }

    @Override
    public void run() {
      FullRSSListFragment fragment = fragmentSoftReference.get();
      if (fragment != null) {
        fragment.loadItems();
      }
    }
  }

  public void onCategoryButtonClick(View view) {
    selectedCategory = view.getContentDescription().toString();
    if (selectedCategoryView != null) {
      selectedCategoryView.setSelected(false);
      selectedCategoryView.setEnabled(true);
      ((Button) selectedCategoryView).setTextColor(getResources().getColor(R.color.full_rss_category_font));
    }
    view.setSelected(true);
    view.setEnabled(false);

    // updatedItems also rewrites items under the same lock, so the clear and the refill happen as
    // one step for anything that locks items.
    synchronized (items) {
      items.clear();
      updateListItems(allItems, items, selectedCategory);
    }
    selectedCategoryView = view;
    ((Button) selectedCategoryView).setTextColor(getResources().getColor(R.color.full_rss_category_font_selected));

    adapter.notifyDataSetChanged();
    // In dual pane, the first row of the newly filtered list is shown in the content pane.
    if (dualPane)
      showDetails(0);
  }

  /**
   * Returns false for an out-of-range index or a missing FragmentManager. selectedPosition is
   * stored even in those cases.
   */
  protected boolean showDetails(int index) {
    selectedPosition = index;

    if (index < 0 || index >= adapter.getCount()) {
      return false;
    }
    FullRSS item = (FullRSS) adapter.getItem(index);

    if (dualPane) {
      FragmentManager fm = getFragmentManager();
      if (fm == null) {
        return false;
      }
      FullRSSContentFragment fullRSSContent = (FullRSSContentFragment) getFragmentManager().findFragmentById(R.id.full_rss_content_pane);

      // The pane is replaced only when it shows a different item, so reselecting the same item
      // does not rebuild its fragment.
      if (fullRSSContent == null || !item.equals(fullRSSContent.getShownItem())) {
        // Make new fragment to show this selection.
        fullRSSContent = FullRSSContentFragment.newInstance(item, url);

        // Execute a transaction, replacing any existing fragment
        // with this one inside the frame.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.full_rss_content_pane, fullRSSContent);
        ft.commit();
      }
      getListView().setItemChecked(index, true);
    }
    else {
      // The landscape flag passed to the activity is true when the device is currently in
      // landscape.
      boolean overrideLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
      FullRSSContentActivity.startFullRSSContentActivity(getActivity(), adapter.getItem(index), url, overrideLandscape);
    }
    return true;
  }

  private void loadItems() {
    FragmentActivity activity = getActivity();
    // Once the fragment is detached, nothing is loaded. context was set in onActivityCreated.
    if (activity == null) {
      Log.e(TAG, context.getString(R.string.log_context_is_null));
      return;
    }
    // This stays true until the parse succeeds. An IOException thrown later, while saving, reaches
    // the catch with false, so it shows a toast but never finishes the activity.
    boolean errorDownloadingContent = true;
    try {
      Storage storage = Storage.getStorage(context);
      final FullRSSParser parser = FullRSS.getFullRSSItems(context, url);
      final List<FullRSS> loadedFullRSS = parser.getFullRSSItems();

      // The preference records whether the last download was limited. A full download first clears
      // the files left by an earlier limited one.
      if (parser.isLimited()) {
        ReaderPreferenceUtilities.setPreferenceValue(context, "com.velrotor.reader.rss.full_rss_last_downloaded_state", false);
      }
      else {
        deleteLimitedContentFromDisc(context, storage);
        ReaderPreferenceUtilities.setPreferenceValue(context, "com.velrotor.reader.rss.full_rss_last_downloaded_state", true);
      }
      errorDownloadingContent = false;
      // This method runs off the UI thread, so the list and adapter updates are posted through
      // handler.
      handler.post(new Runnable() {
        @Override
        public void run() {
          updatedItems(loadedFullRSS);
          updateAdapter();
          if (parser.isLimited()) {
            Toast.makeText(context, R.string.limited_rss_content, Toast.LENGTH_LONG).show();
          }
        }
      });
      // Saving runs after the post, so the list can appear before the files are written.
      saveRSSItemsToStorage(context, parser, storage);
    }
    catch (IOException e) {
      closeActivityIfErrorDownloading(errorDownloadingContent, activity);
    }
  }

  /**
   * Replaces the whole data set and recomputes the filtered list under the lock on items.
   */
  private void updatedItems(List<FullRSS> loadedFullRSS) {
    synchronized (items) {
      allItems.clear();
      allItems.addAll(loadedFullRSS);
      items.clear();
      updateListItems(allItems, items, selectedCategory);
    }
  }

  private void deleteLimitedContentFromDisc(Context context, Storage storage) {

    if (!ReaderPreferenceUtilities.getPreferenceBoolean(context, "com.velrotor.reader.rss.full_rss_last_downloaded_state")) {
      // saveRSSItemsToStorage skips files that already exist, so without this deletion the pages
      // from a limited download would be kept.
      File path = storage.getFilename("rss");
      storage.deleteDirectory(path, "html");
    }
  }

  private void updateAdapter() {
    adapter.notifyDataSetChanged();
    setSpinnerState(false);
    // showDetails returns true only for a valid index, and it has just set selectedPosition to
    // that index before the list scrolls there.
    if (dualPane && showDetails(getRSSListItemPosition())) {
      getListView().setSelection(selectedPosition);
    }
  }

  private void closeActivityIfErrorDownloading(final boolean errorDownloadingContent, final FragmentActivity activity) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(activity, R.string.error_loading_full_rss, Toast.LENGTH_LONG).show();
        // The activity finishes only when the failure came before parsing completed and the
        // configuration does not ignore download errors.
        if (doNotIgnoreErrorDownloadingContent && errorDownloadingContent) {
          activity.finish();
        }
      }
    });
  }

  private void saveRSSItemsToStorage(Context context, FullRSSParser parser, Storage storage) throws IOException {
    Log.d(TAG, context.getString(R.string.log_start_saving_rss_content));

    List<FullRSS> items = parser.getFullRSSItems();
    for (FullRSS item : items) {
      String localURL = item.getLocalName(context);
      // Files already present locally are skipped, so a reload downloads only items that have not
      // been saved yet.
      if (!storage.doesFileExists(localURL)) {
        InputStream in = URLHelper.getInputStream(item.getSource());
        storage.writeFile(in, localURL);
      }
    }
    Log.d(TAG, context.getString(R.string.log_done_saving_rss_content));
  }

  /**
   * Appends to items, so the caller clears it first. For example, with category "sport" and items
   * of categories sport, news, sport, the two sport items are added. A category that matches
   * nothing adds all three.
   */
  private void updateListItems(List<RSSListItem> allItems, List<RSSListItem> items, String category) {
    if (!"".equals(category)) {
      boolean addAllItems = true;
      for (RSSListItem fullRSS : allItems) {
        if (category.equals(fullRSS.getCategory())) {
          items.add(fullRSS);
          addAllItems = false;
        }
      }
      if (addAllItems) {
        items.addAll(allItems);
      }
    }
    else {
      items.addAll(allItems);
    }
  }

  /**
   * Finds the callback's item in the filtered list and falls back to selectedPosition when it is
   * absent or null. For items [A, B, C] and a callback item B, the result is 1.
   */
  protected int getRSSListItemPosition() {
    int pos = selectedPosition;
    RSSListItem rssListItem = callBack.getRSSListItem();
    for (int i = 0; i < items.size(); i++) {
      RSSListItem item = items.get(i);
      if (item.equals(rssListItem)) {
        pos = i;
        break;
      }
    }
    return pos;
  }

  @Override
  public void updateList() {
    int pos = getRSSListItemPosition();
    showDetails(pos);
  }
}
