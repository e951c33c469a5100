/*
 * Shows a configurable list and opens the chosen item's content, either in a content fragment
 * beside the list or in a separate activity. XML attributes read at inflation supply the loader,
 * adapter and content-fragment class names plus colour resources; missing names fall back to the
 * defaults below. onActivityCreated builds the loader and adapter by name, detects the
 * side-by-side content fragment, then loads data on a worker thread and posts the rendering back
 * through the handler. Selection flows from onListItemClick to showContent, and then to
 * setPosition or GenericContentActivity.start. The groups, content and position fields are written
 * on the worker thread and read inside posted runnables.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velrotor.reader.GenericContentActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Activity2Fragment;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.fragments.content.DataLoadedCallback;
import com.velrotor.reader.fragments.content.GenericContentItem;
import com.velrotor.reader.fragments.content.GenericListAdapter;
import com.velrotor.reader.fragments.content.GenericListContentLoader;
import com.velrotor.reader.fragments.content.SwipeTouchListener;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.utilities.ActivityUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Passed as the callback when the swipe listener is built, and as the data callback to the
 * loader's updater, so those objects reach the list through the overrides below.
 */
public class GenericListFragment extends ListFragment implements Activity2Fragment, DataLoadedCallback, SwipeTouchListener.SwipeCallback {

  private static final String TAG = GenericListFragment.class.toString();
  /**
   * Class names used when the matching XML attribute is absent or empty;
   * ActivityUtility.newInstance resolves them at runtime.
   */
  private static final String contentAdapterNameDefault = "com.velrotor.reader.fragments.content.GenericListAdapter";
  private static final String contentLoaderNameDefault = "com.velrotor.reader.fragments.content.ArticleContentLoader";
  private static final String contentFragmentNameDefault = "com.velrotor.reader.fragments.GenericContentFragment";

  /**
   * A Handler made with no arguments binds to the looper of the thread that constructs the
   * fragment, so posted runnables run there and not on the loading threads.
   */
  protected final Handler handler = new Handler();
  /**
   * Sentinel for "no row chosen"; compared against position before showing or searching.
   */
  private static final int NO_SELECTION = -1;

  /**
   * These int fields are later handed to getResources().getColor or setDividerHeight, so the
   * colour ones are used as colour resource ids.
   */
  private int listDividerColor;
  private int listDividerHeight;
  private int backgroundColor;
  private int unselectedColor;
  private int selectedColor;
  private int contentListLayout;

  private String contentLoaderName;
  private String contentAdapterName;
  private String contentFragmentName;

  protected Context context;
  private GenericListAdapter adapter;
  private GenericListContentLoader contentLoader;
  private GenericContentFragment contentFragment;

  private ArrayAdapter<GenericContentItem> groups;
  private ArrayAdapter<GenericContentItem> content;
  private SwipeTouchListener swipeTouchListener;
  private AlertDialogFragment alertDialog;

  /**
   * Index of the selected list row; restored from saved state only after loading finishes.
   */
  private int position = NO_SELECTION;
  /**
   * True when the activity layout contains content_fragment, meaning content shows beside the list
   * instead of in a new activity.
   */
  private boolean dualPane = false;

  @Override
  public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
    super.onInflate(activity, attrs, savedInstanceState);

    // The TypedArray must be recycled once every value is read, which happens before the name
    // defaults are applied.
    TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.GenericListFragmentArguments);
    contentLoaderName = a.getString(R.styleable.GenericListFragmentArguments_content_loader);
    contentAdapterName = a.getString(R.styleable.GenericListFragmentArguments_content_adapter);
    contentFragmentName = a.getString(R.styleable.GenericListFragmentArguments_content_fragment);
    contentListLayout = a.getResourceId(R.styleable.GenericListFragmentArguments_content_list_layout, R.layout.generic_list_layout);
    selectedColor = a.getInt(R.styleable.GenericListFragmentArguments_content_list_selected_color, R.color.generic_list_selected_color);
    unselectedColor = a.getInt(R.styleable.GenericListFragmentArguments_content_list_unselected_color, R.color.generic_list_un_selected_color);
    backgroundColor = a.getInt(R.styleable.GenericListFragmentArguments_content_list_background_color, R.color.generic_list_background_color);
    listDividerColor = a.getInt(R.styleable.GenericListFragmentArguments_content_list_divider_color, R.color.generic_list_divider);
    // Divider height defaults to 1 and is passed unchanged to setDividerHeight in onStart.
    listDividerHeight = a.getInt(R.styleable.GenericListFragmentArguments_content_list_divider_height, 1);
    a.recycle();

    contentLoaderName = ensureValue(contentLoaderName, contentLoaderNameDefault);
    contentAdapterName = ensureValue(contentAdapterName, contentAdapterNameDefault);
    contentFragmentName = ensureValue(contentFragmentName, contentFragmentNameDefault);
  }

  /**
   * Returns defaultValue for null or "", otherwise the given string; ensureValue("", "X") gives
   * "X" and ensureValue("A", "X") gives "A".
   */
  private String ensureValue(String string, String defaultValue) {
    if (string == null || string.equals(""))
      string = defaultValue;
    return string;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(contentListLayout, container, false);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (!dualPane && contentFragment != null && !contentFragment.isVisible()) {
      position = NO_SELECTION;
    }

    // Removing the dialog at pause keeps it from outliving the visible state; the field is cleared
    // so a later pause does not remove it twice.
    if (alertDialog != null) {
      FragmentManager fm = getActivity().getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      ft.remove(alertDialog);
      ft.commit();
      alertDialog = null;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Re-applies a remembered selection: in dual pane it highlights and loads that row, otherwise
    // it opens the content activity again.
    if (position != NO_SELECTION)
      showContent(position);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // This key is read back by the loading thread started in onActivityCreated.
    outState.putInt("com.velrotor.reader.selected_position", position);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Colours are applied here because getListView only returns a view after onCreateView has
    // inflated the layout.
    getListView().setBackgroundColor(getResources().getColor(backgroundColor));
    getListView().setDivider(new ColorDrawable(getResources().getColor(listDividerColor)));
    getListView().setDividerHeight(listDividerHeight);
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    context = getActivity().getApplicationContext();

    // Both objects are created by reflection from class names; a null result is turned into an
    // InvalidConfigurationException below.
    contentLoader = (GenericListContentLoader) ActivityUtility.newInstance(context, contentLoaderName);
    adapter = (GenericListAdapter) ActivityUtility.newInstance(context, contentAdapterName);
    swipeTouchListener = new SwipeTouchListener(context, this);

    // Check to see if we have a frame for in which to embed the details fragment.
    Fragment contentFragmentLocal = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    if (contentFragmentLocal != null) {
      contentFragment = (GenericContentFragment) contentFragmentLocal;
      contentFragment.setTouchListener(swipeTouchListener);
      dualPane = true;
    }
    // The message names every component that failed to instantiate together with its configured
    // class name.
    if (contentLoader == null || adapter == null) {
      StringBuilder error = new StringBuilder(context.getString(R.string.log_error_invalid_configuration_of));
      error.append(TAG);
      if (contentLoader == null) {
        error.append(context.getString(R.string.log_error_content_loader));
        error.append(contentLoaderName);
      }
      if (adapter == null) {
        error.append(context.getString(R.string.log_error_content_list_adapter));
        error.append(contentAdapterName);
      }
      throw new InvalidConfigurationException(error.toString());
    }
    adapter.setContext(context);
    // Loading runs off the handler's thread; the results reach the UI only through the runnable
    // posted below.
    new Thread(new Runnable() {
      @Override
      public void run() {
        Pair<ArrayAdapter<GenericContentItem>, ArrayAdapter<GenericContentItem>> adapters;
        adapters = contentLoader.getContentList(context);
        groups = adapters.first;
        content = adapters.second;
        // The position is set before the post so the first updateListAndContent starts its search
        // at the saved row.
        position = savedInstanceState != null ? savedInstanceState.getInt("com.velrotor.reader.selected_position") : NO_SELECTION;
        handler.post(new Runnable() {

          @Override
          public void run() {
            // Nothing to show once detached: after a rotation the new fragment loads again.
            if (!isAdded()) {
              return;
            }
            updateListAndContent();
            // The dialog goes at onPause, so it is shown only while resumed.
            if (content.isEmpty() && isResumed()) {
              int id = contentLoader.getNoDataMessageId();
              // An id of zero or less means the loader supplies no message, so no dialog appears.
              if (id > 0) {
                alertDialog = AlertDialogFragment.newInstance("NO_NETWORK_DIALOG", R.string.info, id, R.string.ok);
                alertDialog.show(getActivity().getSupportFragmentManager(), "NO_NETWORK_DIALOG");
              }
            }
          }
        });

      }
    }).start();
  }

  /**
   * Hands both adapters to the list adapter and attaches it; in dual pane it then selects the
   * first enabled row at or after the current position.
   */
  private void updateListAndContent() {
    adapter.setGroups(groups);
    adapter.setContent(content);
    setListAdapter(adapter);
    adapter.notifyDataSetChanged();
    if (dualPane) {
      final int initialPosition = findFirstEnabledPosition();
      if (initialPosition != NO_SELECTION) {
        setPosition(initialPosition);
      }
    }
  }

  /**
   * Scans forward from the current position, or from 0 with no selection; with rows [disabled,
   * enabled] and no selection it returns 1, and it returns NO_SELECTION if no enabled row remains.
   */
  private int findFirstEnabledPosition() {
    int start = position == NO_SELECTION ? 0 : position;

    for (int i = start; i < adapter.getCount(); i++) {
      if (adapter.getItemAtPosition(i).isEnabled())
        return i;
    }
    return NO_SELECTION;
  }

  private void showContent(int position) {
    // In single pane the parameter is rebound from a list row to an index in the content adapter,
    // and the position field stays unchanged.
    if (dualPane) {
      setPosition(position);
    }
    else {
      GenericContentItem selectedItem = adapter.getItemAtPosition(position);
      List<Serializable> content = new ArrayList<Serializable>();
      // Every content item's data is collected so the activity receives the whole list; equals
      // matching turns list row 3 into content index 1 when their data match, and with duplicate
      // matches the last one wins.
      for (int i = 0; i < this.content.getCount(); i++) {
        Serializable item = this.content.getItem(i).getData();
        content.add(item);
        if (selectedItem.getData().equals(item))
          position = i;
      }

      // If no data matches, the list row index itself is passed as the start index.
      GenericContentActivity.start(getActivity(), contentFragmentName, position, content);
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    showContent(position);
  }

  @Override
  public boolean isEnabled(int position) {
    return adapter.getItemAtPosition(position).isEnabled();
  }

  @Override
  public int getPosition() {
    return position;
  }

  @Override
  public void setPosition(int position) {
    // Does nothing without a content fragment; otherwise it clears the old row's colour, checks
    // and colours the new row, then loads the row's data into the fragment.
    if (contentFragment != null) {
      // With NO_SELECTION the computed child index is negative, getChildAt returns null, and no
      // row is recoloured.
      setColorOnItem(this.position, unselectedColor);
      this.position = position;
      getListView().setItemChecked(position, true);
      setColorOnItem(this.position, selectedColor);
      GenericContentItem item = adapter.getItemAtPosition(position);
      if (item != null) {
        contentFragment.setContent(context, item.getData());
      }
    }
  }

  /**
   * Only on-screen rows have child views, so the index is made relative to the first visible row:
   * wanted 12 with first visible 10 colours child 2, and off-screen rows are skipped.
   */
  protected void setColorOnItem(int wanted, int colorID) {
    int firstVisiblePosition = getListView().getFirstVisiblePosition();
    int position = wanted - firstVisiblePosition;
    if (getListView().getChildAt(position) != null) {
      Resources resources = getActivity().getResources();
      int color = resources.getColor(colorID);
      getListView().getChildAt(position).setBackgroundColor(color);
    }
  }

  @Override
  public int getCount() {
    return adapter.getCount();
  }

  @Override
  public boolean handleClickEvent(MotionEvent e) {
    return contentFragment.handleClickEvent(e);
  }

  /**
   * The new adapters are stored right away, while the rebuild is posted so list changes run on the
   * handler's thread whatever thread calls this.
   */
  @Override
  public void dataUpdated(Pair<ArrayAdapter<GenericContentItem>, ArrayAdapter<GenericContentItem>> data) {
    groups = data.first;
    content = data.second;
    handler.post(new Runnable() {

      @Override
      public void run() {
        updateListAndContent();

      }
    });
  }

  @Override
  public void toggleInterfaceEnabled(boolean enabled) {
  }

  /**
   * The update item is shown and enabled only when the loader allows updates; a click runs the
   * loader's updater on a new thread.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.menu_update);
    if (item != null) {
      boolean enabled = contentLoader.updaterEnabled(context);
      item.setEnabled(enabled);
      item.setVisible(enabled);
      if (enabled) {
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            Runnable updater = contentLoader.getDataUpdater(GenericListFragment.this, context);
            if (updater != null) {
              Thread thread = new Thread(updater);
              thread.start();
            }
            return true;
          }
        });
      }
    }
    return true;
  }

  /**
   * Both key handlers report the event as not handled.
   */
  @Override
  public boolean onBackPressed() {
    return false;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return false;
  }


}
