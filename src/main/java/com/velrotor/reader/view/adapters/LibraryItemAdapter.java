/*
 * Binds a list of catalogs to grid cells for a library screen, followed by one blank, disabled
 * position per grid column. getView reuses or inflates a cell through createView, stores the
 * catalog and position on a LibraryHolder kept as the view's tag, clears leftover per-cell state
 * in resetView, then fills in the label, the cached cover and the star. Cover bitmaps live in a
 * position-keyed cache of soft references that callers fill through putCachedBitmap, and
 * deleteCatalog shifts that cache so it stays aligned with the list. Star taps flip the catalog's
 * flag on the UI thread and write it to the database on a separate thread.
 */
package com.velrotor.reader.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotor.reader.LibraryActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.view.images.LibraryHolder;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class LibraryItemAdapter extends BaseAdapter {
    public static final int LIBRARY_ITEM = 0;

    /**
     * Two view types are reported; trailing blank positions use the framework's
     * IGNORE_ITEM_VIEW_TYPE, so the list does not hand their views back for conversion into
     * library cells.
     */
    private static final int TYPES = 2;
    private static final int EMPTY_ITEM = LIBRARY_ITEM + TYPES - 1;

    private static final String TAG = LibraryItemAdapter.class.toString();

    private final List<CatalogID> catalogIDs;
    private final LibraryActivity libraryActivity;
    private final LayoutInflater inflater;
    private final int shelfHeight;
    /**
     * Cover bitmaps keyed by adapter position; soft references let the runtime reclaim them under
     * memory pressure, after which lookups return null and the cell shows the missing-image color
     * instead.
     */
    private final SparseArray<SoftReference<Bitmap>> cachedBitmaps;
    /**
     * Positions whose delete selector is shown; while null, getItemsForDelete treats it as an
     * empty list, so no selector is visible.
     */
    private List<Integer> itemsForDelete;

    public LibraryItemAdapter(LibraryActivity libraryActivity, List<CatalogID> catalogIDs) {
        super();
        this.cachedBitmaps = new SparseArray<SoftReference<Bitmap>>();
        this.libraryActivity = libraryActivity;
        this.catalogIDs = catalogIDs;
        inflater = (LayoutInflater) libraryActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Shelf height is used both as the minimum height of each cell and as the height of its
        // layout.
        shelfHeight = libraryActivity.getResources().getInteger(R.integer.library_shelf_height);
    }

    @Override
    public int getViewTypeCount() {
        return TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the last catalog are the trailing blank cells; they get
        // IGNORE_ITEM_VIEW_TYPE rather than a type of their own.
        return position < catalogIDs.size() ? LIBRARY_ITEM : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only real catalogs can be clicked; blank cells are disabled, which is why
        // areAllItemsEnabled must return false.
        return position < catalogIDs.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // Adds one position per grid column, a blank final row, except when there are no catalogs,
        // where the grid stays empty. Example: 5 catalogs in 3 columns give 8 positions, of which
        // 5, 6 and 7 are blank.
        return (catalogIDs.isEmpty()) ? 0 : catalogIDs.size() + libraryActivity.getNumberOfColumns();
    }

    @Override
    public Object getItem(int position) {
        return (position >= 0 && position < catalogIDs.size()) ? catalogIDs.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Real catalogs use their database ID; blank positions get their negated position, so
        // position 6 in the example above gets id -6.
        return (position >= 0 && position < catalogIDs.size()) ? catalogIDs.get(position).getDatabaseID() : position * -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        CatalogID catalogID = null;
        Resources resources = libraryActivity.getResources();
        // catalogID stays null for blank positions, and the holder then carries null.
        if (getItemViewType(position) == LIBRARY_ITEM) {
            catalogID = catalogIDs.get(position);
        }
        if (view == null) {
            // Every view is tagged with a LibraryHolder in createView, which the cast below relies
            // on.
            view = createView(parent, catalogID, getItemViewType(position));
        }
        LibraryHolder holder = (LibraryHolder) view.getTag();

        // We assign class members of holder.
        holder.catalogID = catalogID;
        holder.position = position;

        // Must come after holder.position is set, because resetView decides from that position
        // whether the cell is a library item.
        resetView(holder);

        // Detaches the old drawable's callback and clears the image so a recycled cell does not
        // keep showing the previous cover.
        if (holder.imageView.getDrawable() != null) {
            holder.imageView.getDrawable().setCallback(null);
            holder.imageView.setImageBitmap(null);
        }
        if (getItemViewType(position) == LIBRARY_ITEM) {
            String title;
            // The label is either the catalog title, or its published date formatted with the
            // configured pattern and locale and optionally prefixed by an edition title.
            if (resources.getBoolean(R.bool.library_item_use_title)) {
                title = holder.catalogID.getTitle();
            } else {
                title = DateHelper.convertYYYYMMDD2Format(holder.catalogID.getPublished(), resources.getString(R.string.library_date), resources.getString(R.string.custom_locale));
                if (resources.getBoolean(R.bool.multiple_editions)) {
                    title = prefixTitleWithEditionTitle(holder, title);
                }
            }
            holder.textView.setText(StringHelper.upperCaseFirstLetter(title));
            loadImage(holder);
            ImageView star = (ImageView) view.findViewById(R.id.star);
            // The star is only updated when createView left it visible, which depends on the
            // use_star_in_library setting.
            if (star.getVisibility() != View.GONE) {
                star.setImageResource(holder.catalogID.getStar() ? R.integer.library_drawable_on : R.integer.library_drawable_off);
            }
        } else if (getItemViewType(position) == EMPTY_ITEM) {
            int color = resources.getColor(android.R.color.transparent);
            setImageViewBackgroundColor(holder, color);
            holder.imageDrawn = true;
        }
        return view;
    }

    /**
     * Looks up the catalog's folder ID in the parallel edition_folder_ids array and prefixes the
     * entry at the same index of edition_titles, stopping at the first match or the end of the
     * shorter array. Example: a match at index 1 with edition title "E" turns "T" into "E T"; with
     * no match the title comes back unchanged.
     */
    private String prefixTitleWithEditionTitle(LibraryHolder holder, String title) {
        Resources resources = libraryActivity.getResources();
        String[] editionTitles = resources.getStringArray(R.array.edition_titles);
        String[] editionFolderIDs = resources.getStringArray(R.array.edition_folder_ids);
        for (int i = 0; i < editionTitles.length && i < editionFolderIDs.length; i++) {
            if (holder.catalogID.getFolderId().equals(editionFolderIDs[i])) {
                title = String.format("%s %s", editionTitles[i], title);
                break;
            }
        }
        return title;
    }

    /**
     * Removes the catalog, then moves each cached cover one position down so cache keys keep
     * matching adapter positions. Example: deleting position 2 puts the bitmap from 3 at 2, from 4
     * at 3, and so on up to the new count; an out-of-range position leaves the list as it is.
     */
    public void deleteCatalog(int position) {
        if (position < catalogIDs.size())
            catalogIDs.remove(position);
        notifyDataSetChanged();

        // Shift the cached bitmaps after the deleted position one step back.
        for (int i = position +1; i < getCount(); i++) {
            // b is null when nothing was cached or the reference was cleared; putCachedBitmap then
            // stores a reference to null, which getCachedBitmap reports as null.
            Bitmap b = getCachedBitmap(i);
            deleteCache(i);
            putCachedBitmap(i - 1, b);
        }
    }

    public void deleteAllCatalogs() {
        catalogIDs.clear();
        notifyDataSetChanged();
    }

    public Bitmap getCachedBitmap(int position) {
        SoftReference<Bitmap> cachedBitmapRef = cachedBitmaps.get(position);
        // Null both when nothing was stored and when the runtime has cleared the soft reference.
        return cachedBitmapRef == null ? null : cachedBitmapRef.get();
    }

    public void deleteCache(int position) {
        cachedBitmaps.remove(position);
    }

    public void putCachedBitmap(int position, Bitmap bitmap) {
        // Remove any old value for this position before adding the new one.
        if (cachedBitmaps.get(position) != null) {
            cachedBitmaps.remove(position);
        }
        cachedBitmaps.put(position, new SoftReference<Bitmap>(bitmap));
    }

    /**
     * Expects a view created by this adapter for a library item, since only those holders have a
     * deleteSelector.
     */
    public void setSelectedForDeleting(View view, boolean isSelected) {
        LibraryHolder holder = (LibraryHolder) view.getTag();
        if (isSelected) {
            holder.deleteSelector.setVisibility(View.VISIBLE);
        } else {
            holder.deleteSelector.setVisibility(View.GONE);
        }
    }

    /**
     * Clears download-progress state a recycled holder may carry over, shows the delete selector
     * according to itemsForDelete, resizes the image for the new catalog and makes the cell
     * background transparent; blank cells are left untouched.
     */
    private void resetView(LibraryHolder holder) {
        if (getItemViewType(holder.position) == LIBRARY_ITEM) {
            holder.blackedOutDrawn = false;
            holder.isDownloaderRunning = false;
            holder.indeterminate.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
            holder.progressInBytes = 0;
            holder.deleteSelector.setVisibility(getItemState(holder.position));
            setupImageViewSize(holder.catalogID, holder.imageView);
            holder.relativeLayout.setBackgroundColor(libraryActivity.getResources().getColor(android.R.color.transparent));
        }
    }

    private int getItemState(int position) {
        return (getItemsForDelete().contains(position)) ? View.VISIBLE : View.GONE;
    }

    private List<Integer> getItemsForDelete() {
        return (itemsForDelete == null) ? new ArrayList<Integer>() : itemsForDelete;
    }

    public void setItemsForDelete(List<Integer> items) {
        itemsForDelete = items;
    }

    /**
     * Shows a cached cover only when the grid is not flinging and either the finger is up or a
     * cache entry exists for this position. It never decodes images itself, so a cover appears
     * only after putCachedBitmap has stored one.
     */
    private void loadImage(LibraryHolder holder) {
        // If we are trying to load an empty item we can skip this method.
        if (getItemViewType(holder.position) == EMPTY_ITEM) {
            holder.imageDrawn = true;
        } else {
            if (libraryActivity.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING && (libraryActivity.isFingerUp() || cachedBitmaps.get(holder.position) != null)) {
                Bitmap bitmap = getCachedBitmap(holder.position);

                if (bitmap != null) {
                    holder.imageView.setImageBitmap(bitmap);
                    holder.imageDrawn = true;
                }
            }
        }

        // When no cover was drawn, the cell shows the missing-image color in its place.
        if (!holder.imageDrawn) {
            int missingImageColor = libraryActivity.getResources().getColor(R.color.missing_image);
            setImageViewBackgroundColor(holder, missingImageColor);
            holder.imageDrawn = false;
        }
    }

    private void setImageViewBackgroundColor(LibraryHolder holder, int color) {
        holder.imageView.setBackgroundColor(color);
    }

    /**
     * Inflates a cell and builds its holder; only library-item cells get their text, progress,
     * selector and layout views looked up, so those holder fields stay null for blank cells.
     */
    private View createView(ViewGroup parent, CatalogID catalogID, int type) {
        View view = inflater.inflate(R.layout.library_view_item, parent, false);

        view.setMinimumHeight(shelfHeight);

        LibraryHolder holder = new LibraryHolder();
        view.setTag(holder);
        holder.imageView = (ImageView) view.findViewById(R.id.library_view_item_image);

        // Items other than library items only get the star hidden.
        if (type == LIBRARY_ITEM) {
            holder.textView = (TextView) view.findViewById(R.id.library_view_item_date);
            holder.relativeLayout = (RelativeLayout) view.findViewById(R.id.library_view_item_layout);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
            holder.indeterminate = (ProgressBar) view.findViewById(R.id.download_progress_indeterminate);
            holder.progress = (TextView) view.findViewById(R.id.download_progress_text);
            holder.deleteSelector = (ImageView) view.findViewById(R.id.deleting_selector);
            setupImageViewSize(catalogID, holder.imageView);
            // The cast holds because inflate was given the list as parent, so the root gets
            // AbsListView layout params.
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) holder.relativeLayout.getLayoutParams();
            params.height = shelfHeight;
            // The cell is 10% wider than the page image, e.g. a 300 px page gives a 330 px cell,
            // and as tall as a shelf.
            params.width = (int) (libraryActivity.getPageWidth() * 1.10);
            holder.relativeLayout.setLayoutParams(params);

            boolean useStar = libraryActivity.getResources().getBoolean(R.bool.use_star_in_library);
            ImageView star = (ImageView) view.findViewById(R.id.star);
            // The star is wired up only when the layout shows it and the setting enables it;
            // otherwise it is hidden for the life of this view and getView leaves it alone.
            if (star.getVisibility() != View.GONE && useStar) {
                if (catalogID.getStar()) {
                    star.setImageResource(R.integer.library_drawable_on);
                }
                star.setOnClickListener(new StarClickListener(libraryActivity.getApplicationContext()));
            } else {
                star.setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.star).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Scales the catalog's aspect ratio to the page width and pins the size by setting min and max
     * equal. Example: a 300 px page with a 600 x 800 catalog gives 300 x 400.
     */
    private void setupImageViewSize(CatalogID catalogID, ImageView imageView) {
        Context context = libraryActivity.getApplicationContext();
        int width = libraryActivity.getPageWidth();
        int height = (int) (((float) width / (float) catalogID.getWidth(context)) * (float) catalogID.getHeight(context));
        imageView.setMaxWidth(width);
        imageView.setMinimumWidth(width);
        imageView.setMinimumHeight(height);
        imageView.setMaxHeight(height);
    }

    /**
     * Toggles a catalog's star from a tap on the star image. It finds the LibraryHolder through
     * the star's direct parent, so the star must be a direct child of the tagged cell root.
     */
    private static final class StarClickListener implements View.OnClickListener {
        private final Context context;

        private StarClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            final ImageView star = (ImageView) view;

            final View parent = (View) star.getParent();

            final LibraryHolder holder = (LibraryHolder) parent.getTag();

            // Negate current star state.
            final boolean newStarValue = !holder.catalogID.getStar() ? true : false;

            // Set newStarValue.
            holder.catalogID.setStar(newStarValue);

            // The image changes immediately on the UI thread, before the database write has run.
            if (newStarValue) {
                star.setImageResource(R.integer.library_drawable_on);
            } else {
                star.setImageResource(R.integer.library_drawable_off);
            }

            // Puts the database update on background.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The database write runs off the UI thread and reads holder.catalogID when it
                    // runs; the star flag is already set in memory, so the UI does not wait for
                    // it.
                    DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
                    databaseHelper.updateCatalogStarState(holder.catalogID);
                }
            }).start();
        }
    }
}
