/*
 * Shows a section's pages as two-page spreads, one adapter row per spread. getItem maps a row
 * position to a pair of page numbers, and getView reuses or inflates a row and fills its
 * PagesHolder. It then draws each page from a soft-reference bitmap cache, or starts a worker
 * thread that either downloads the page file or decodes it from storage. Decoded bitmaps are
 * cached on the Handler's thread, then loadImages runs again for the same holder. Downloads report
 * back through callBack, which reposts loadImages. Until a page is drawn, its ImageView gets a
 * sized, coloured placeholder.
 */
package com.velrotor.reader.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrotor.reader.PagesActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;
import com.velrotor.reader.view.images.PagesHolder;

import java.io.InputStream;
import java.lang.ref.SoftReference;

public class PagesAdapter extends BaseAdapter implements BitmapHelper.CallBack {

    private static final String TAG = PagesAdapter.class.toString();
    /**
     * Marks the empty slot left of the section's first page in the opening spread; drawn
     * transparent, never loaded.
     */
    public static final int PAGE_ZERO = 0;
    /**
     * Marks the slot after the section's last page when the final spread has only one page; also
     * drawn transparent.
     */
    public static final int NO_PAGE = -1;

    private final PagesActivity pagesActivity;
    private final LayoutInflater inflater;
    private final Storage storage;

    private final int width;
    private final int height;
    private final int pageSpacing;
    private final Section section;
    /**
     * Page number to true once a download thread has been started for it; nothing in this class
     * resets an entry, so each page is downloaded at most once per adapter.
     */
    private final SparseBooleanArray threadPool;
    /**
     * Keyed by page number; soft references let the collector drop bitmaps under memory pressure,
     * so every read must check both the entry and its referent.
     */
    private final SparseArray<SoftReference<Bitmap>> cachedBitmaps;
    private final Handler handler;

    public PagesAdapter(PagesActivity pagesActivity, Section section) {
        super();
        // Bound to the looper of the thread building the adapter, so posted work runs there;
        // worker threads use it to reach the views and the cache.
        this.handler = new Handler();
        this.cachedBitmaps = new SparseArray<SoftReference<Bitmap>>();
        this.threadPool = new SparseBooleanArray();
        this.pagesActivity = pagesActivity;
        this.section = section;
        CatalogID catalog = section.getCatalogID();

        this.inflater = (LayoutInflater) pagesActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.storage = Storage.getStorage(pagesActivity);

        // Retrieve width from pagesActivity.
        this.width = pagesActivity.getPageWidth();

        // Pagespacing is the space from right edge of first page to left edge of second page.
        this.pageSpacing = pagesActivity.getPageSpacing();

        // Calculate height.
        Context context = pagesActivity.getApplicationContext();
        // Scales the catalog's aspect ratio to the page width, e.g. width 400 and a catalog of
        // 800x1200 gives 400/800*1200 = 600.
        int height = (int) (((float) width / (float) catalog.getWidth(context)) * (float) catalog.getHeight(context));

        // If height is not positive, use default sizes.
        if (height <= 0) {
            int defaultWidth = pagesActivity.getResources().getInteger(R.integer.default_catalog_thumb_width);
            int defaultHeight = pagesActivity.getResources().getInteger(R.integer.default_catalog_thumb_height);
            // Same scaling with the resource defaults, e.g. width 400, defaults 200x300 gives 600.
            height = (int) (((float) width / (float) defaultWidth) * (float) defaultHeight);
        }
        this.height = height;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.pages_view_item, parent, false);
        }
        Pair<Integer, Integer> pages = (Pair<Integer, Integer>) getItem(position);

        // Set all variables on holder.
        setupView(view, pages);

        PagesHolder pagesHolder = (PagesHolder) view.getTag();

        // Try to load from cache.
        if (haveCachedPages(pages.first, pages.second)) {
            pagesHolder.page1.setImageBitmap(getCachedBitmap(pages.first));
            pagesHolder.page2.setImageBitmap(getCachedBitmap(pages.second));
            pagesHolder.imageDrawn = true;
        } else if (pagesActivity.canLoadBitmaps()) {
            pagesHolder.imageDrawn = loadImages(pagesHolder);
        }

        // If image isn't loaded, show a temporary image.
        if (!pagesHolder.imageDrawn) {
            setupTemporaryImage(pagesHolder.page1, pages.first);
            setupTemporaryImage(pagesHolder.page2, pages.second);
            pagesHolder.imageDrawn = false;
        }
        return view;
    }

    @Override
    public void callBack(final Object object, SoftReference<Bitmap> bitmapSoftReference) {
        // We post because we are in a different thread.
        // The handler will / should process on UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reloads whatever pages the holder points to now; a recycled row may have been
                // rebound to other pages since the work started.
                loadImages((PagesHolder) object);
            }
        });
    }

    public void setupTemporaryImage(ImageView imageView, int pageNumber) {
        // Sentinel slots stay transparent; real pages without a bitmap show the missing-image
        // colour.
        int color = (pageNumber == PAGE_ZERO || pageNumber == NO_PAGE) ? android.R.color.transparent : R.color.missing_image;
        setupViewSizeAndColor(imageView, pagesActivity.getResources().getColor(color));
    }

    @Override
    public int getCount() {
        // One row per two pages plus the opening row, e.g. pages 1..10 gives 10/2+1 = 6 rows:
        // (0,1), (2,3), ... (8,9), (10,-1).
        return (section.getLast() - section.getFirst() + 1) / 2 + 1;
    }

    @Override
    public Object getItem(int position) {
        // Row 0 yields -1 here and becomes PAGE_ZERO; row n starts at page first+2n-1, e.g. first
        // 1, row 2 gives page 4.
        int first = (position * 2) - 1;
        first = (first < 0) ? PAGE_ZERO : first + section.getFirst();
        int second = (first == PAGE_ZERO) ? section.getFirst() : first + 1;
        // Past the last page the right slot becomes NO_PAGE, e.g. pages 1..10, row 5 gives (10,
        // NO_PAGE).
        second = (second > section.getLast()) ? NO_PAGE : second;
        return new Pair<Integer, Integer>(first, second);
    }

    @Override
    public long getItemId(int position) {
        return position + 1;
    }

    public Bitmap getCachedBitmap(int page) {
        return haveCachedPage(page) ? cachedBitmaps.get(page).get() : null;
    }

    public boolean haveCachedPages(int first, int second) {
        return haveCachedPage(first) && haveCachedPage(second);
    }

    public boolean loadImages(PagesHolder holder) {
        Pair<Integer, Integer> pages = holder.pages;

        // Short-circuits: while the left page is not drawn, the right page is not attempted; its
        // load starts only after a later callBack reruns this.
        return loadImage(holder, holder.page1, pages.first)
                && loadImage(holder, holder.page2, pages.second);
    }

    private void setupView(View view, Pair<Integer, Integer> pages) {
        PagesHolder pagesHolder = (PagesHolder) view.getTag();
        if (pagesHolder == null) {
            pagesHolder = new PagesHolder();
            view.setTag(pagesHolder);
        }
        pagesHolder.pages = pages;
        pagesHolder.page1 = (ImageView) view.findViewById(R.id.pages_images1);
        pagesHolder.page2 = (ImageView) view.findViewById(R.id.pages_images2);
        // Reset per bind so a recycled row never reports an image from its previous pages.
        pagesHolder.imageDrawn = false;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pagesHolder.page1.getLayoutParams();
        // The left page's right margin makes the gap between the two pages of a spread.
        params.rightMargin = pageSpacing;
        pagesHolder.page1.setLayoutParams(params);
    }

    private boolean haveCachedPage(int page) {
        return cachedBitmaps.get(page) != null && cachedBitmaps.get(page).get() != null;
    }

    private boolean loadImage(final PagesHolder holder, ImageView imageView, final int page) {
        boolean imageDrawn = false;
        if (imageView.getDrawable() != null) {
            // Detaches the old drawable from the view before it is replaced, so it no longer calls
            // back into a view it no longer belongs to.
            imageView.getDrawable().setCallback(null);
        }
        SoftReference<Bitmap> cachedBitmap = cachedBitmaps.get(page);
        if (page == PAGE_ZERO || page == NO_PAGE) {
            imageDrawn = true;
            setupEmptyPage(imageView);
        } else {
            if (cachedBitmap != null && cachedBitmap.get() != null) {
                imageDrawn = true;
                imageView.setImageBitmap(getCachedBitmap(page));
            } else {
                // A missing file with no download yet starts one; an existing file is decoded; a
                // missing file whose download is already running starts nothing and waits for its
                // callBack.
                if (!storage.doesFileExists(pagesActivity.getLocalFilename(page)) && !threadPool.get(page)) {
                    startDownloadThread(holder, page);
                } else if (storage.doesFileExists(pagesActivity.getLocalFilename(page))) {
                    startLoadImageThread(holder, page);
                }
            }
        }
        if (!imageDrawn) {
            setupTemporaryImage(imageView, page);
        }
        return imageDrawn;
    }

    private void setupEmptyPage(ImageView imageView) {
        setupViewSizeAndColor(imageView, pagesActivity.getResources().getColor(android.R.color.transparent));
    }

    private void setupViewSizeAndColor(ImageView imageView, int color) {
        if (imageView.getDrawable() != null) {
            imageView.getDrawable().setCallback(null);
        }
        imageView.setImageDrawable(null);

        imageView.setMinimumHeight(height);
        // The extra pageSpacing keeps the placeholder as wide as a drawn page plus its gap.
        imageView.setMinimumWidth(width + pageSpacing);
        imageView.setBackgroundColor(color);
    }

    private void startDownloadThread(final PagesHolder holder, final int page) {
        // Marked before the thread starts, on the calling thread, so a repeat getView for the same
        // page sees it and does not start a second download.
        threadPool.put(page, true);

        final Context context = pagesActivity.getApplicationContext();
        final String cacheName = pagesActivity.getLocalFilename(page);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The online location may ask the server first, so it is looked up off the UI thread.
                String url = pagesActivity.getURL(page);
                // Runs the download on this worker thread, passing this adapter as the callback
                // and the holder.
                new BitmapHelper.DownloadImage(context, url, cacheName, PagesAdapter.this, holder).run();
            }
        }).start();
    }

    private void startLoadImageThread(final PagesHolder holder, final int page) {
        // We start a new thread here so everything wont be running on the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // We wait for the bitmap to load. No callback here.
                InputStream inStream = pagesActivity.loadBitmap(page);
                Context context = pagesActivity.getApplicationContext();

                // We wait for the bitmap to be scaled and set. No callback here.
                final Bitmap bitmap = BitmapHelper.loadScaledBitmap(inStream, context, width, Bitmap.Config.RGB_565, false, 0).get();

                // We post because we are in a different thread.
                // The handler will / should process on UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // PagesAdapter callBack, populates the PagesHolder
                        // and sets the image.
                        cachedBitmaps.put(page, new SoftReference<Bitmap>(bitmap));
                        // callBack posts again, so loadImages runs in a later message and finds
                        // this page in the cache.
                        callBack(holder, cachedBitmaps.get(page));
                    }
                });
            }
        }).start();
    }
}
