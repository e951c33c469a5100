/*
 * Provides the images and vector data for the spread's current page or pair. Each file is read
 * from local storage when present and otherwise downloaded to that location first. Bitmaps are
 * decoded in RGB_565, halved on small screens or low-memory two-page layouts, and multi-page
 * images are drawn side by side onto one canvas. Large archive images use region decoding with a
 * growing sample size per retry, or a shrinking scale where region decoding is unsupported. The
 * loader also remembers the last left and right page numbers so callers can tell when analytics
 * need updating.
 */
package com.velrotor.reader.model.spread;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class SpreadLoader {

    private static final String TAG = SpreadLoader.class.toString();

    private final Context context;
    private final CatalogID catalogID;
    /**
     * Starts at -1 so the first call reporting any real page counts as a change.
     */
    private int leftPageNumber = -1;
    private int rightPageNumber = -1;
    private SpreadModel spreadModel;
    private List<Section> sections;
    private final Resources resources;
    private final Storage storage;
    private final boolean debug;

    public SpreadLoader(Context context, SpreadModel spreadModel, CatalogID catalogID) {
        this.context = context;
        this.spreadModel = spreadModel;
        this.catalogID = catalogID;
        resources = context.getResources();
        debug = resources.getBoolean(R.bool.debug);
        storage = Storage.getStorage(context);
    }

    public CatalogID getCatalogID() {
        return catalogID;
    }

    public int getWidth() {
        return catalogID.getWidth(context);
    }

    public int getHeight() {
        return catalogID.getHeight(context);
    }

    public Section getSection(int pageNumber) {
        return Section.findSectionInPage(sections, pageNumber);
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public int getCurrentPageNumber() {
        return spreadModel.getCurrentPageNumber();
    }

    public int getNumberOfPagesToShow() {
        return spreadModel.getNumberOfPagesToShow();
    }

    /**
     * Returns true when the page differs from the last one passed, then stores it; repeating the
     * same page returns false.
     */
    public boolean shouldUpdateAnalyticsTrackerLeftPage(int page) {
        boolean changed = leftPageNumber != page;
        leftPageNumber = page;
        return changed;
    }

    public boolean shouldUpdateAnalyticsTrackerRightPage(int page) {
        boolean changed = rightPageNumber != page;
        rightPageNumber = page;
        return changed;
    }

    public final Bitmap getThumbnailBitmaps(BitmapFactory.Options options) {
        // Without the image's dimensions in the options there is nothing to size the combined
        // bitmap from.
        if (options.outHeight <= 0 || options.outWidth <= 0) {
            return null;
        }
        // The thumbnail file kind is chosen from the screen's resources.
        Bitmaps thumbnailID = Screen.getImageID(resources);
        return loadBitmaps(options, thumbnailID, 1f);
    }

    public final Bitmap getBackgroundBitmap(BitmapFactory.Options options) {
        return loadBitmaps(options, Bitmaps.BACKGROUND, 1f);
    }

    /**
     * tryNumber selects a smaller image on each retry. With region decoding the sample size is 2
     * to the power tryNumber (try 2 gives 4); otherwise the width scale drops by 0.1 per try (try
     * 2 gives 0.8). Options are never halved here because canScale is false.
     */
    public final Bitmap getArchiveBitmap(int delta, BitmapFactory.Options options, int tryNumber) {
        Bitmap.Config config = setupBitmapOptions(options, false);

        return Compatibility.get().supportBitmapRegionDecoder() ?
                loadBitmapWithRegionDecoder(delta, options, tryNumber)
                : loadBitmap(options, Bitmaps.ARCHIVE_LARGE, config, delta, 1f - (tryNumber * 0.1f));
    }

    public final InputStream getBitmap(Bitmaps bitmap) {
        return getBitmap(bitmap, 0);
    }

    /**
     * A null kind is replaced by the screen's image kind. The file for the current page plus
     * pageDelta is read locally or, if absent, downloaded and written there. A null stream is
     * logged and returned to the caller.
     */
    public final InputStream getBitmap(Bitmaps bitmap, int pageDelta) {
        CatalogID catalogID = spreadModel.getCatalogID();
        int page = spreadModel.getCurrentPageNumber();
        bitmap = getBitmaps(bitmap);
        String bitmapFilename = catalogID.getLocalFileLocation(context, bitmap, page + pageDelta);

        InputStream data;
        if (storage.doesFileExists(bitmapFilename)) {
            data = storage.loadFile(bitmapFilename, debug);
        } else {
            String url = catalogID.getOnlineFileLocation(context, bitmap, page + pageDelta);
            data = storage.writeFileAndLoad(url, bitmapFilename, debug);
        }

        if (data == null) {
            Log.e(TAG, context.getString(R.string.log_error_getting_inputstream_for_bitmap,
                    bitmapFilename));
        }
        return data;
    }

    /**
     * Unlike getBitmap, a missing stream deletes the local file so a later call downloads it
     * again, and the failure is thrown as IOException. The reader buffers with a size taken from
     * resources.
     */
    public final Reader getVectorDataReader(int page) throws IOException {
        CatalogID catalogID = spreadModel.getCatalogID();
        String vectorFilename = catalogID.getLocalFileLocation(context, Bitmaps.VECTOR_FORMAT, page);

        InputStream in;
        if (storage.doesFileExists(vectorFilename)) {
            in = storage.loadFile(vectorFilename, debug);
        } else {
            String url = catalogID.getOnlineFileLocation(context, Bitmaps.VECTOR_FORMAT, page);
            in = storage.writeFileAndLoad(url, vectorFilename, debug);
        }

        if (in == null) {
            storage.deleteFile(vectorFilename);
            String error = context.getString(R.string.log_error_getting_inputstream_for_bitmap,
                    vectorFilename);
            Log.w(TAG, error);
            throw new IOException(error);
        }
        return new BufferedReader(new InputStreamReader(in), context.getResources().getInteger(R.integer.buffer_size_2k));
    }

    /**
     * Checks only local storage for the current page; nothing is downloaded.
     */
    public final boolean checkBitmapExistence(Bitmaps bitmap) {
        CatalogID catalogID = spreadModel.getCatalogID();
        int page = spreadModel.getCurrentPageNumber();
        bitmap = getBitmaps(bitmap);
        String bitmapFilename = catalogID.getLocalFileLocation(context, bitmap, page);
        return storage.doesFileExists(bitmapFilename);
    }

    /**
     * Small screens always scale. Big screens scale only when showing more than one page on a
     * device reporting low memory.
     */
    public boolean shouldScaleVector() {
        boolean isSmallScreen = !Screen.isBigScreen(resources);
        boolean isShowingTwoPages = spreadModel.getNumberOfPagesToShow() > 1;
        return isSmallScreen
                || (isShowingTwoPages && Compatibility.get().hasLowMemory(context));
    }

    private Bitmap loadBitmapWithRegionDecoder(int delta, BitmapFactory.Options options, int tryNumber) {
        // The sample size doubles per try: 1, 2, 4 and 8 for tries 0 to 3.
        options.inSampleSize = (int) Math.pow(2, tryNumber);
        Bitmap bitmap = null;
        BitmapRegionDecoder decoder = null;
        InputStream data = null;
        try {
            data = loadBitmapInputStream(Bitmaps.ARCHIVE_LARGE, delta);
            decoder = BitmapRegionDecoder.newInstance(data, true);
            // The region spans the full image size from the options, and the sample size shrinks
            // the decoded result; for example, 1200 by 1600 at sample 2 gives about 600 by 800.
            Rect rect = new Rect(0, 0, options.outWidth, options.outHeight);
            bitmap = decoder.decodeRegion(rect, options);
        } catch (IOException e) {
            // Decoding failed; null is returned
        } finally {
            // The decoder and stream are released even when decoding fails, and a failure to close
            // the stream is only logged.
            if (decoder != null) {
                decoder.recycle();
            }
            if (data != null) {
                try {
                    data.close();
                } catch (IOException e) {
                    Log.w(TAG, context.getString(R.string.log_warn_closing_stream));
                }
            }
        }
        return bitmap;
    }

    /**
     * Creates one bitmap wide enough for every shown page and draws each page at its own offset.
     * Example: with outWidth 600, two pages and scale 1, the bitmap is 1200 wide and the second
     * page starts at x = 600. If any page fails to load, the partial result is recycled and null
     * is returned.
     */
    private Bitmap loadBitmaps(BitmapFactory.Options options, Bitmaps file, float scaleFactor) {
        // Must run before the width is read, since it may halve outWidth and outHeight in place.
        Bitmap.Config config = setupBitmapOptions(options, true);

        int pages = spreadModel.getNumberOfPagesToShow();
        int page = spreadModel.getCurrentPageNumber();

        Bitmap bitmap = Bitmap.createBitmap(
                (int) (options.outWidth * pages * scaleFactor),
                (int) (options.outHeight * scaleFactor), config);
        Canvas combined = new Canvas(bitmap);

        // Iterate over the pages
        for (int delta = 0; delta < pages; delta++) {
            Log.d(TAG, context.getString(R.string.log_debug_loading_page, page + delta));
            Bitmap pageBitmap = loadBitmap(options, file, config, delta, scaleFactor);
            if (pageBitmap == null || pageBitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
                break;
            }
            combined.drawBitmap(pageBitmap, options.outWidth * delta * scaleFactor, 0f, null);
            // Each page is drawn and then released at once, so only one page bitmap is held beside
            // the combined one.
            pageBitmap.recycle();
        }
        return bitmap;
    }

    /**
     * Decodes the file for the current page plus pageDelta, scaled to a target width of outWidth
     * times scaleFactor.
     */
    private Bitmap loadBitmap(BitmapFactory.Options options, Bitmaps file,
                              Bitmap.Config config, int pageDelta, float scaleFactor) {
        InputStream data = loadBitmapInputStream(file, pageDelta);
        return BitmapHelper.loadScaledBitmap(data, context,
                (int) (options.outWidth * scaleFactor), config, false, 0).get();
    }

    private InputStream loadBitmapInputStream(Bitmaps file, int pageDelta) {
        CatalogID catalogID = spreadModel.getCatalogID();
        int page = spreadModel.getCurrentPageNumber();
        String bitmapFilename = catalogID.getLocalFileLocation(context, file, page + pageDelta);

        InputStream data;
        if (storage.doesFileExists(bitmapFilename)) {
            data = storage.loadFile(bitmapFilename, debug);
        } else {
            String url = catalogID.getOnlineFileLocation(context, file, page + pageDelta);
            data = storage.writeFileAndLoad(url, bitmapFilename, debug);
        }
        return data;
    }

    /**
     * Changes the caller's options object. When canScale and shouldScaleVector are both true,
     * outWidth and outHeight are halved, and each call on the same object halves them once more.
     */
    private Bitmap.Config setupBitmapOptions(BitmapFactory.Options options, boolean canScale) {
        Bitmap.Config config = Bitmap.Config.RGB_565;
        options.inScaled = true;

        if (canScale && shouldScaleVector()) {
            options.outWidth /= 2;
            options.outHeight /= 2;
        }
        return config;
    }

    private Bitmaps getBitmaps(Bitmaps bitmap) {
        Bitmaps returnBitmap = bitmap;
        if (bitmap == null) {
            returnBitmap = Screen.getImageID(resources);
        }
        return returnBitmap;
    }
}
