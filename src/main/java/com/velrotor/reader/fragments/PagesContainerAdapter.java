/*
 * Supplies page-bar row views for a list of PageImageContainer items, where each row shows a title
 * and one or more page images. getView inflates a row if none is given, reads a WrapperContainer
 * from the view tag or starts a new one, and builds one holder per image id. Each holder then goes
 * through loadImage, which uses a soft-reference drawable cache or starts a background download,
 * and then through useMissingImage. Download state lives in taskPool, keyed by image location, and
 * tasks run through one TaskPoolController at a time. Finished downloads fill the cache and call
 * notifyDataSetChanged, so getView runs again and finds the drawable; destroy stops this cycle.
 */
package com.velrotor.reader.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.DownloadImageTask;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerView;
import com.velrotor.reader.fragments.helper.TaskPoolController;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.PageImageContainer;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.view.ImageContainerGallery;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An image container adapter.
 */
public class PagesContainerAdapter extends BaseAdapter implements DownloadImageTask.Notify, TaskPoolController.Notify {
    private static final String TAG = PagesContainerAdapter.class.toString();

    /**
     * Maps an image key to its download state: false while a task is queued or running, true once
     * a bitmap arrived, and absent if it was never requested. Every access synchronizes on the map
     * itself.
     */
    private final Map<String, Boolean> taskPool;
    /**
     * Soft references let the collector reclaim drawables under memory pressure; loadImage treats
     * a cleared reference the same as a missing entry.
     */
    private final Map<String, SoftReference<Drawable>> cachedImages;

    private PageBarFragment parent;
    private TaskPoolController taskPoolController;

    /**
     * width is the target width handed to each DownloadImageTask together with sourceWidth;
     * textViewID names the title TextView, and -1 turns title updates off.
     */
    private int width, sourceWidth, textViewID;
    private Context context;
    private Bitmaps file;
    private List<PageImageContainer> pageImageContainers;
    private LayoutInflater layoutInflater;
    private Drawable missingImage;
    /**
     * Set by destroy; once true, isDoneDownloadingImage drops incoming bitmaps.
     */
    private boolean isDestroyed;

    /**
     * parent must be non-null, and imageContainerView must be a View because the context comes
     * from it. A scaledWidth of 0 or less falls back to the screen width, so 0 on a
     * 1080-pixel-wide display gives width 1080.
     */
    public PagesContainerAdapter(ImageContainerView imageContainerView, PageBarFragment parent, List<PageImageContainer> pageImageContainers,
                                 DisplayMetrics metrics, Drawable missingImage, int scaledWidth, int sourceWidth)
            throws IllegalArgumentException, NullPointerException {
        this.taskPool = new HashMap<String, Boolean>();
        this.cachedImages = new HashMap<String, SoftReference<Drawable>>();
        this.taskPoolController = null;
        this.isDestroyed = false;
        this.textViewID = R.id.page_bar_view_text;

        if (parent == null) {
            throw new NullPointerException("Creator object must not be null");
        }

        if (!(imageContainerView instanceof View)) {
            throw new IllegalArgumentException("ImageContainerView must also extend the View class");
        }

        this.context = ((View) imageContainerView).getContext();
        this.parent = parent;
        this.pageImageContainers = pageImageContainers;
        // Resolved once so every key and every download uses the same value, which keeps cache and
        // pool keys consistent.
        this.file = Screen.getImageID(context.getResources());
        this.missingImage = missingImage;
        if (scaledWidth > 0) {
            this.width = scaledWidth;
        } else {
            this.width = metrics.widthPixels;
        }
        this.sourceWidth = sourceWidth;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return pageImageContainers.size();
    }

    @Override
    public Object getItem(int position) {
        return pageImageContainers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Positions past the end of the list get the default item layout with nothing bound to it.
        boolean inside = position < pageImageContainers.size();

        if (view == null) {
            if (inside) {
                int id = ((PageImageContainer) getItem(position)).getResourceId();
                view = layoutInflater.inflate(id, parent, false);
            } else {
                view = layoutInflater.inflate(R.layout.page_bar_view_item, parent, false);
            }
        }
        if (view != null) {
            if (inside) {
                PageImageContainer pageImageContainer = (PageImageContainer) getItem(position);
                WrapperContainer wrapperContainer = (WrapperContainer) view.getTag();
                // the first time that method is called, the wrapper container is null since there has not yet bee
                // a wrapper container associated with the view
                if (wrapperContainer == null) {
                    wrapperContainer = new WrapperContainer();
                }
                // ids and pageNumber are read in parallel, so pageNumber needs at least as many
                // entries as ids; each id is both the ImageView looked up in the row and the
                // holder's map key.
                updateText(view, pageImageContainer.getTitle(view.getContext()));
                int[] pageNumber = pageImageContainer.getPageNumber();
                int ids[] = pageImageContainer.getPageResourceIds();
                for (int i = 0; i < ids.length; i++) {

                    ImageContainerHolder imageContainerHolder = initializeView(view, pageImageContainer, wrapperContainer.holders.get(ids[i]), position, ids[i], pageNumber[i]);
                    // Detaches the drawable already shown, so it stops invalidating this ImageView
                    // before a new drawable may replace it.
                    if (imageContainerHolder.imageView != null && imageContainerHolder.imageView != null &&
                            imageContainerHolder.imageView.getDrawable() != null) {
                        imageContainerHolder.imageView.getDrawable().setCallback(null);
                    }
                    wrapperContainer.holders.put(ids[i], imageContainerHolder);
                    // Order matters: loadImage sets imageLoaded to true only on a cache hit, and
                    // useMissingImage then shows the placeholder if it is still false.
                    loadImage( imageContainerHolder );
                    useMissingImage( imageContainerHolder );
                }

            }
        }

        return view;
    }

    /**
     * A null bitmap leaves the entry at false, so later loadImage calls see the image as in flight
     * and do not request it again; the list still refreshes.
     */
    @Override
    public void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap bitmap) {
        // the calls that cancel the async task may not be synchronized in relation to the process of
        // setting the cache property so we add this test in case that happens
        if (!isDestroyed) {
            String key = getKey(imageContainer, context, file);
            if (bitmap != null) {

                Drawable drawable = parent.createDrawable(bitmap);

                cachedImages.put(key, new SoftReference<>(drawable));
                // Marking the key as done lets doStartDownload allow a new download if the soft
                // reference is later cleared.
                setDoneDownloading(key);
            }

            notifyDataSetChanged();
        }
    }

    @Override
    public void isDone() {
        notifyDataSetChanged();
    }

    /**
     * Affects only later downloads and placeholders; drawables already cached keep the size they
     * were built at.
     */
    public void updateSizes(Drawable missingImage, int scaledWidth) {
        this.missingImage = missingImage;
        this.width = scaledWidth;
    }


    /**
     * load the image into the view if it has loaded previously.
     * @param holder the imagecontainer holder
     */
    public void loadImage(ImageContainerHolder holder) {
        Drawable drawable =  null;
        String localLocation = getKey( holder, context, file);
        if ( cachedImages.get( localLocation ) != null ) {
            drawable = cachedImages.get( localLocation ).get();
        }

        if (drawable != null) {
            if (holder.imageView != null) {
                holder.imageView.setImageDrawable( drawable );
                // Releases any fixed width left by useMissingImage, so the real image is sized by
                // its own content.
                holder.imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            holder.imageLoaded = true;
        } else if ( doStartDownload( localLocation ) ) {
            holder.imageLoaded = false;
            startDownload(holder);
        }

    }

    private void clearTaskPool() {
        synchronized (taskPool) {
            taskPool.clear();
        }
    }

    private void setDoneDownloading(String localLocation) {
        synchronized (taskPool) {
            taskPool.put(localLocation, true);
        }
    }

    private void setBeingDownloaded(String localLocation) {
        synchronized (taskPool) {
            taskPool.put(localLocation, false);
        }
    }

    /**
     * True only when the key exists and is marked false, that is, still in flight.
     */
    private boolean isBeingDownloaded(String localLocation) {
        boolean beingDownloaded;

        synchronized (taskPool) {
            Boolean completed = taskPool.get(localLocation);
            beingDownloaded = (completed != null && !completed);
        }

        return beingDownloaded;
    }

    /**
     * Absent gives true (never requested), false gives false (in flight) and true gives true
     * (finished, but its cache entry was reclaimed).
     */
    private boolean doStartDownload(String localLocation) {
        boolean doDownload;

        synchronized (taskPool) {
            Boolean downloading = taskPool.get(localLocation);
            boolean containsKey=taskPool.containsKey(localLocation);
            doDownload = !containsKey || (downloading != null && downloading);
        }

        return doDownload;
    }

    /**
     * Prefers the local location and uses the online one when the local value is null or empty;
     * this string keys both maps.
     */
    private String getKey(ImageContainer imageContainer, Context context, Bitmaps id) {
        String localLocation = imageContainer.getLocalLocation(context, id);
        if (localLocation == null || localLocation.length() == 0) {
            localLocation = imageContainer.getOnlineLocation(context, id);
        }
        return localLocation;
    }

    public void setTextTitleViewID(int viewID) {
        this.textViewID = viewID;
    }

    /**
     * The flag is set first so that callbacks arriving during cancellation are ignored. Clearing
     * the pool lets every image be requested again.
     */
    public void destroy() {
        isDestroyed = true;
        if (taskPoolController != null && !taskPoolController.isCancelled()) {
            taskPoolController.cancel(true);
        }
        clearTaskPool();
    }

    private void updateText(View view, String title) {
        if (this.textViewID != -1) {
            TextView textView = (TextView) view.findViewById(textViewID);
            if (textView != null) {
                textView.setText(title);
            }
        }
    }

    /**
     * A width of 0 means the view has not been laid out yet, so the placeholder's minimum width
     * divided by display density is used; for example, 300 px at density 2.0 gives 150.
     */
    private void useMissingImage(ImageContainerHolder holder) {
        if (!holder.imageLoaded && missingImage != null && holder.imageView != null) {
            holder.imageView.setImageDrawable(missingImage);
            if (holder.imageView.getWidth() == 0) {
                // If no width is set, wrap the image to its size!
                float scale = context.getResources().getDisplayMetrics().density;
                holder.imageView.getLayoutParams().width = (int) (missingImage.getMinimumWidth() / scale);
            }
        }
    }

    /**
     * The in-flight check is repeated here, and the key is marked before the task is built. A
     * running controller that is not cancelled takes the task into its pool; otherwise a new
     * controller is started with this task, replacing the reference to the old one.
     */
    private void startDownload( ImageContainerHolder imageContainerHolder ) {

        String localLocation = getKey(imageContainerHolder, context, file);

        if ( ! isBeingDownloaded ( localLocation ) ) {

            setBeingDownloaded( localLocation);

            DownloadImageTask task = new DownloadImageTask(context, this, imageContainerHolder, width, sourceWidth, file);
            if (taskPoolController == null || taskPoolController.getStatus() != AsyncTask.Status.RUNNING ||
                    taskPoolController.isCancelled()) {
                taskPoolController = new TaskPoolController(context, this);

                Compatibility.get().startTask(taskPoolController, task);
            } else {
                taskPoolController.addToPool(task);
            }
        }
    }

    /**
     * A holder is created only when none was passed in, and only then is its ImageView looked up
     * by id and given a hardware layer. The name, position and imageLoaded fields are reset on
     * every call. imageLoaded starts as true when there is no ImageView, so useMissingImage skips
     * that holder.
     */
    private ImageContainerHolder initializeView(View view, PageImageContainer pageImageContainer,
                                                ImageContainerHolder imageContainerHolder,
                                                int position, int id, int pageNumber) {
        boolean created = false;

        if (imageContainerHolder == null) {
            imageContainerHolder = new ImageContainerHolder(pageImageContainer, pageNumber);
            created = true;
        }

        if (created) {
            imageContainerHolder.imageView = (ImageView) view.findViewById(id);
            
            if (imageContainerHolder.imageView != null) {
            	Compatibility.get().setLayerType(imageContainerHolder.imageView, View.LAYER_TYPE_HARDWARE, null);
            }
        }

        imageContainerHolder.name = StringHelper.upperCaseFirstLetter(pageImageContainer.getTitle(context));
        imageContainerHolder.position = position;

        imageContainerHolder.imageLoaded = imageContainerHolder.imageView == null;

        return imageContainerHolder;
    }
    
    /**
     * Holders are keyed by ImageView resource id, one for each image in a row.
     */
    public class WrapperContainer {
        public Map<Integer, ImageContainerHolder> holders = new HashMap<Integer, ImageContainerHolder>();
    }

    /**
     * Binds a PageImageContainer to one page number, so key lookups and downloads resolve that
     * page's locations; the title always comes back null and the display name comes from the name
     * field.
     */
    public class ImageContainerHolder implements ImageContainer, ImageContainerGallery.Holder {
        public ImageView imageView;
        public String name;
        public int position;
        public boolean imageLoaded;
        public PageImageContainer container;
        public int page;

        public ImageContainerHolder(PageImageContainer container, int page) {
            this.container = container;
            this.page = page;
        }

        @Override
        public String getOnlineLocation(Context context, Bitmaps file) {
            return container.getOnlineLocation(context, file, page);
        }

        @Override
        public String getLocalLocation(Context context, Bitmaps file) {
            return container.getLocalLocation(context, file, page);
        }

        @Override
        public String getTitle(Context context) {
            return null;
        }

        @Override
        public String getName() {
            return name;
        }

    }

}
