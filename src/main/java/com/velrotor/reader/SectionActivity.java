/*
 * Shows a catalog's sections as a gallery of images and opens the spread view at a section's first
 * page when one is chosen. onCreate reads the catalog and page, then setupGallery sizes the
 * thumbnails from the screen height and creates the gallery fragment. onResume attaches that
 * fragment and loads the sections from the database on a worker thread, then posts
 * selectRightElement through the handler to select the section that contains page. onPause
 * destroys and detaches the fragment, so every resume attaches it again and reloads the sections.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SpinnerAdapter;

import com.velrotor.reader.fragments.ImageGalleryFragment;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SectionActivity extends AbstractReaderActivity implements ImageContainerParent {

  private static final String TAG = SectionActivity.class.toString();

  private ImageGalleryFragment imageGalleryFragment;
  private CatalogID catalogID = null;
  /**
   * Page to select on resume, at least 1 when set through startSectionActivity;
   * getSelectedSectionPageNumber overwrites it with the selected section's first page.
   */
  private int page = 1;
  private final DisplayMetrics displayMetrics = new DisplayMetrics();
  /**
   * Created with the activity on the main thread, so runnables posted to it run on the UI thread.
   */
  private final Handler handler = new Handler();
  private boolean createReflectedBitmaps = false;
  /**
   * Handed to the gallery fragment when it is created; the sections are added later through
   * addImageContainers.
   */
  private final List<Serializable> sections = new ArrayList<Serializable>();

  @Override
  public final void onCreate(Bundle state) {
    super.onCreate(state);

    this.catalogID = ActivityUtility.get(getIntent(), state, "com.velrotor.reader.catalog");
    if (catalogID == null) {
      finish();
    }

    setContentView(R.layout.section_view);
    // The metrics must be filled before setupGallery, which sizes thumbnails from heightPixels.
    getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);

    this.page = ActivityUtility.get(getIntent(), state, "com.velrotor.reader.page", page);
    this.createReflectedBitmaps = getResources().getBoolean(R.bool.use_reflections_in_section);

    if (findViewById(R.id.actionbar_compat) != null) {
      Compatibility.get().setupActionBar(this, getString(R.string.empty));
    } else {
      Compatibility.get().removeActionBar(this);
    }

    setupGallery();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with the removal in onPause, so the fragment is attached once for each resume.
    addGalleryFragment();
    // Load the sections in the background, then select the current one
    new Thread(new Runnable() {

      @Override
      public void run() {
        final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
        final List<Section> list = databaseHelper.getSections(catalogID);
        imageGalleryFragment.addImageContainers(new ArrayList<>(list));

        // Selection is posted only after the sections are added, so the adapter already holds them
        // when selectRightElement walks it.
        handler.post(new Runnable() {

          @Override
          public void run() {
            selectRightElement();
          }
        });
      }
    }).start();
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    boolean value = super.onCreateOptionsMenu(menu);
    // The sections entry is disabled because this screen already shows the sections.
    final MenuItem item = menu.findItem(R.id.menu_sections);
    Compatibility.get().disableMenuButton(item);
    return value;
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    super.onPrepareOptionsMenu(menu);
    final MenuItem item = menu.findItem(R.id.menu_sections);
    Compatibility.get().disableMenuButton(item);
    return true;
  }

  @Override
  public final void onSaveInstanceState(Bundle bundle) {
    // Only the catalog is saved, so after recreation the page comes back from the intent.
    bundle.putSerializable("com.velrotor.reader.catalog", this.catalogID);
    super.onSaveInstanceState(bundle);
  }

  @Override
  public final void onPause() {
    super.onPause();
    // The gallery is destroyed before its fragment is detached.
    this.imageGalleryFragment.destroy();
    removeGalleryFragment();
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
  }

  @Override
  ArchiveSearchResultSet getResultSet() {
    return null;
  }

  /**
   * Return the current page number
   */
  @Override
  public final int getCurrentPageNumber() {
    // Reading the page also stores it in the page field.
    return getSelectedSectionPageNumber();
  }

  @Override
  public final CatalogID getCatalogID() {
    return this.catalogID;
  }

  @Override
  public Drawable createDrawable(Bitmap bitmap) {
    // The reflection size is read as a fraction of 1 and is used only when reflections are
    // enabled.
    float marginPercent = getResources().getFraction(R.dimen.section_size_of_reflection, 1, 1);
    return (this.createReflectedBitmaps ? BitmapHelper.createReflectedBitmap(getResources(), bitmap, marginPercent)
      : new BitmapDrawable(getResources(), bitmap));
  }

  @Override
  public void setLayoutParams(View view) {

  }

  @Override
  public void setLayoutParams(View view, ImageContainer entry) {

  }

  /**
   * Open spread view activity
   */
  @Override
  public void onItemClick(ImageContainer entry) {
    startSpreadViewActivity((Section) entry);
  }

  @Override
  public boolean onItemLongClick(ImageContainer entry) {
    boolean opened = false;
    if (getResources().getBoolean(R.bool.activate_long_click_in_section_activity)) {
      startSpreadViewActivity((Section) entry);
      opened = true;
    }
    return opened;
  }

  @Override
  public void reached(End boundary, ImageContainer entry) {
  }

  /**
   * Get the selected section page number
   * 
   * @return Selected page number
   */
  private int getSelectedSectionPageNumber() {
    // With no selection the result is 1; a selected section spanning pages 5 to 8 gives 5.
    Section section = (Section) this.imageGalleryFragment.getGallery().getSelectedItem();
    this.page = 1;
    if (section != null) {
      this.page = section.getFirst();
    }
    return this.page;
  }

  /**
   * Open spread view activity on the first page of the section
   * 
   */
  private void startSpreadViewActivity(Section section) {
    Log.d(TAG, getString(R.string.log_debug_open_spread_on_page, section.getFirst()));
    // The FINISH action together with clear-top and single-top sends the user to the spread view
    // and leaves this activity.
    SpreadActivity.startSpreadViewActivity(this, this.catalogID, section.getFirst(), ActivityUtility.ActivityAction.FINISH, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  }

  /**
   * Example: heightPixels 800 at fraction 0.5 gives height 400; a thumb of 300 by 200 gives ratio
   * 1.5, so width is 400 / 1.5 = 266 after truncation. Reflections use a different height fraction
   * from plain images.
   */
  private void setupGallery() {
    // Calculate thumbnail sizes

    int height;

    if (createReflectedBitmaps) {
      float heightMarginToScreen = getResources().getFraction(R.dimen.section_image_fraction, 1, 1);
      height = (int) (displayMetrics.heightPixels * heightMarginToScreen);
    } else {

      float heightMarginToScreen = getResources().getFraction(R.dimen.section_size_when_no_reflection, 1, 1);
      height = (int) (displayMetrics.heightPixels * heightMarginToScreen);

    }

    float ratio = (float) this.getResources().getInteger(R.integer.default_catalog_thumb_height) / (float) this.getResources().getInteger(R.integer.default_catalog_thumb_width);
    int width = (int) ((float) height / ratio);

    boolean showTitle = getResources().getBoolean(R.bool.section_show_title);
    boolean reverseGallery = getResources().getBoolean(R.bool.reverse_section_gallery);

    imageGalleryFragment = ImageGalleryFragment.newInstance(sections, width, height, showTitle, reverseGallery);
  }

  private void addGalleryFragment() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    // The same tag is looked up in removeGalleryFragment.
    transaction.add(R.id.gallery_fragment, imageGalleryFragment, "com.reader.velrotor.gallery_fragment");
    transaction.commit();
  }

  private void removeGalleryFragment() {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("com.reader.velrotor.gallery_fragment");
    if (fragment == null) {
      return;
    }
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.remove(fragment);
    transaction.commit();
  }

  private void selectRightElement() {
    // Selects the first section whose page range holds page; with sections 1–4 and 5–8 and page 6
    // this is index 1. If no range matches, the selection is left unchanged.
    SpinnerAdapter adapter = imageGalleryFragment.getGallery().getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      Section element = (Section) adapter.getItem(i);
      if (element.getFirst() <= page && page <= element.getLast()) {
        imageGalleryFragment.getGallery().setSelection(i);
        break;
      }
    }
  }

  /**
   * Start the section activity
   * 
   * @param activity Caller activity
   * @param catalogID The catalog
   * @param page Where to open spread view
   * @throws NullPointerException
   */
  public static void startSectionActivity(Activity activity, CatalogID catalogID, int page, int flag,
    ActivityUtility.ActivityAction act) throws NullPointerException {
    // A null catalog throws before any intent is built; a page below 1 is raised to 1, and flags
    // are added only when positive.
    if (catalogID == null) {
      throw new NullPointerException("Catalog is null");
    }

    // Create intent
    Intent intent = new Intent(activity, SectionActivity.class);
    intent.putExtra("com.velrotor.reader.catalog", catalogID);

    // Open according to page parameter
    if (page < 1) {
      page = 1;
    }
    intent.putExtra("com.velrotor.reader.page", page);
    if (flag > 0) {
      intent.addFlags(flag);
    }

    // Start activity
    activity.startActivity(intent);
    // After the start, the requested action is applied to the caller.
    ActivityUtility.ActivityAction.fulfill(activity, act);
  }
}
