package com.velrotor.reader.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ContentContainer;
import com.velrotor.reader.fragments.helper.DownloadImageTask;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.fragments.helper.ImageContainerView;
import com.velrotor.reader.fragments.helper.TaskPoolController;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.view.ImageContainerGallery;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageContainerAdapter extends BaseAdapter implements DownloadImageTask.Notify, TaskPoolController.Notify {
	// Name of ImageContainerAdapter
	private static final String TAG = ImageContainerAdapter.class.toString();

	// Imperative objects
	private final Context context;
	private final LayoutInflater layoutInflater;
	private final List<ImageContainer> imageContainers;
	private final Map<String, Boolean> taskPool = new HashMap<String, Boolean>();
	private int sourceWidth = 0, sourceHeight = 0;
	
	// Cached data
	private final Map<String, SoftReference<Drawable>> cachedImages = new HashMap<String, SoftReference<Drawable>>();
	
	// Size of the missing image and the item layout / image view ids
	private int width, height;
	private final ImageContainerParent parent;
	private final Bitmaps file;
	private TaskPoolController taskPoolController = null;
	private int itemLayoutID = R.layout.kiosk_view_item, imageViewResourceID = R.id.kiosk_view_item_image;

	// Title and content view id's
	private int textViewID = -1;
	private int subtitleID = -1;
	private int contentTextID = -1;
	
	// If this class has been destroyed...
	private boolean isDestroyed = false;

	/**
	 * Constructor; when width or height is not positive the display metrics are used instead.
	 * 
	 * @throws IllegalArgumentException - Thrown if the ImageContainerView does not also extend the View class.
	 * @throws NullPointerException - Thrown if the ImageContainerParent is null
	 */
	public ImageContainerAdapter(ImageContainerView imageContainerView, ImageContainerParent parent, List<ImageContainer> imageContainers, DisplayMetrics displayMetrics, int width, int height) throws IllegalArgumentException, NullPointerException {
		if (parent == null) {
			throw new NullPointerException("Creator object must not be null");
		}
		
		if (!(imageContainerView instanceof View)) {
			throw new IllegalArgumentException("ImageContainerView must also extend the View class");
		}
		
		this.context = ((View) imageContainerView).getContext();
		this.parent = parent;
		this.imageContainers = imageContainers;
		file = Screen.getImageID(context.getResources());
		
		// Determine the width and height of the image
		if (width > 0) {
			this.width = width;
		} else {
			this.width = displayMetrics.widthPixels;
		}
		
		if (height > 0) {
			this.height = height;
		} else {
			this.height = displayMetrics.heightPixels;
		}
		
		// Finally save the layoutinflater for later usage
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Constructor that will use the display metrics to determine the total width and height of the screen.
	 * The missingImage parameter is not used.
	 * 
	 * @throws IllegalArgumentException - Thrown if the ImageContainerView does not also extend the View class.
	 * @throws NullPointerException - Thrown if the ImageContainerParent is null
	 */
	public ImageContainerAdapter(ImageContainerView imageContainerView, ImageContainerParent parent, List<ImageContainer> imageContainers, DisplayMetrics displayMetrics, Drawable missingImage) throws IllegalArgumentException, NullPointerException {
		this(imageContainerView, parent, imageContainers, displayMetrics, 0, 0);
	}
	
	/**
	 * Returns the number of ImageContainer objects.
	 */
	@Override
	public int getCount() {
		return imageContainers.size();
	}

	@Override
	public Object getItem(int position) {
		return imageContainers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// If the convertView is null, we inflate a new view
		if (view == null) {
			view = layoutInflater.inflate(itemLayoutID, parent, false);
		}
		
		// Initialize view, detach callback and execute changes in the view
		ImageContainerHolder holder = initializeView(view, position);
		if (holder.imageView != null && holder.imageView.getDrawable() != null) {
			holder.imageView.getDrawable().setCallback(null);
		}
		
		updateText(holder);
		loadImage(holder);
		useMissingImage(holder);
		return view;
	}
	
	@Override
	public void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap bitmap) {
		if (isDestroyed) {
			return;
		}
		
		// Cache the downloaded image under its key and mark it as done; a failed one is not tried again
		String name = getKey(imageContainer, context, file);
		if (bitmap != null) {
			Drawable drawable = parent.createDrawable(bitmap);
			cachedImages.put(name, new SoftReference<Drawable>(drawable));
			setDoneDownloading(name);
		}
		notifyDataSetChanged();
	}

	@Override
	public void isDone() {
		notifyDataSetChanged();
	}
	
	// *************************
	// * CLASS HELPER METHODS
	// *************************
	// 
	// 	- updateImageContainers(List<ImageContainer> imageContainers)
	// 	- updateImageContainers(List<ImageContainer> imageContainers, boolean clearCachedImages)
	// 	- loadImage(ImageContainerHolder holder)
	//
	//  - setItemLayoutID(int itemLayoutID)
	//	- setImageViewResourceID(int resourceID)
	//	- destroy()
	//	- updateText(ImageContainerHolder holder)
	//	- useMissingImage
	
	/**
	 * Updates the list of ImageContainers.
	 * 
	 * The previous list will be replaced by this list, and the image cache will be unchanged.
	 */
	public void updateImageContainers(List<ImageContainer> imageContainers) {
		updateImageContainers(imageContainers, false);
	}
	
	public void setSourceSize(int width, int height) {
		sourceWidth = width;
		sourceHeight = height;
	}
	
	/**
	 * Updates the list of ImageContainers. 
	 * 
	 * @param imageContainers - The new set of ImageContainers that we want to show in the view.
	 * @param clearCachedImages - When set to true the image cache will be cleared. 
	 */
	public void updateImageContainers(List<ImageContainer> imageContainers, boolean clearCachedImages) {
		// First clear the task pool, because new list does not contain the old ImageContainer objects
		clearTaskPool();
		
		// Now clear the cached images if that is set
		if (clearCachedImages) {
			cachedImages.clear();
		}
		
		// Now let us add all the ImageContainer objects to the current class
		this.imageContainers.clear();
		this.imageContainers.addAll(imageContainers);
		
		// Finally remember to update the visual representation
		notifyDataSetChanged();
	}
	
	/**
	 * This method loads the ImageContainer image for the current holder.
	 * 
	 * If the bitmap is not yet loaded we execute an asynchronous task
	 */
	public void loadImage(ImageContainerHolder holder) {
		Drawable drawable = null;
		ImageContainer imageContainer = (ImageContainer) getItem(holder.position);
		
		String name = getKey(imageContainer, context, file);
		if (textViewID != -1) {
			holder.titleView.setText(holder.name);
		}
		if (holder.imageView == null) {
			return;
		}
		
		if (cachedImages.get(name) != null) {
			drawable = cachedImages.get(name).get();
		}
		
		if (drawable != null) {
			holder.imageView.setImageDrawable(drawable);
			holder.imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.imageLoaded = true;
		} else if (doStartDownload(name)) {
			holder.imageLoaded = false;
			startDownload(holder);
		}
	}

	/**
	 * Clear the task pool
	 */
	private void clearTaskPool() {
		synchronized (taskPool) {
			taskPool.clear();
		}
	}
	
	/**
	 * Will mark the image name as done
	 */
	private void setDoneDownloading(String name) {
		synchronized (taskPool) {
			taskPool.put(name, true);
		}		
	}
	
	/**
	 * Will mark the image name as being downloaded
	 */
	private void setBeingDownloaded(String name) {
		synchronized (taskPool) {
			taskPool.put(name, false);
		}		
	}
	
	/**
	 * Checks if the Bitmap referred by the name is being downloaded.
	 * 
	 * @return true if the Bitmap is being processed or false if it's not.
	 */
	private boolean isBeingDownloaded(String name) {
		synchronized (taskPool) {
			Boolean value = taskPool.get(name);
			return value != null && !value;
		}		
	}
	
	/**
	 * Check if we should start a ImageDownloaderTask
	 * 
	 * @return true if we should start a new ImageDownloaderTask, otherwise false
	 */
	private boolean doStartDownload(String name) {
		synchronized (taskPool) {
			Boolean value = taskPool.get(name);
			return !taskPool.containsKey(name) || value != null && value;
		}
	}
	
	// ***********************
	// * HELPER METHODS
	// ***********************
	//  
	// 	- getKey(ImageContainer imageContainer, Context context, Bitmaps file)
	// 
	// ***********************
	
	/**
	 * Fetches the local location, or if it does not exists, then it will
	 * return the online location.
	 * 
	 * @param imageContainer The ImageContainer that we want the key for
	 * @param context The Context object used to resolve the locations
	 * @param file The image identifier used to resolve the locations
	 */
	private String getKey(ImageContainer imageContainer, Context context, Bitmaps file) {
		String localName = imageContainer.getLocalLocation(context, file);
		if (localName == null || localName.length() == 0) {
			return imageContainer.getOnlineLocation(context, file);
		} else {
			return localName;
		}
	}
	
	// ***********************
	// * LOCAL INNER CLASS
	// ***********************
	/**
	 * A holder class to keep track of local information regarding thumbnails 
	 */
	public class ImageContainerHolder implements ImageContainerGallery.Holder {
		
		/** An integer representing the position of the holder object */
		public int position;
		public String name;
		public boolean imageLoaded;
		public ImageView imageView;
		public TextView titleView = null, subtitleView = null, contentView = null; 
		
		/*
		 * Override method from the interface
		 */
		@Override
		public String getName() {
			return name;
		}
	}

	// ****************************
	// * MEMBER VARIABLE METHODS
	// ****************************
	// 
	//  - setItemLayoutID(int itemLayoutID)
	//	- setImageViewResourceID(int resourceID)
	//	- destroy()
	//
	// ****************************
	
	/**
	 * Sets the layout resource id of each item.
	 */
	public void setItemLayoutID(int itemLayoutID) {
		this.itemLayoutID = itemLayoutID;
	}
	
	/**
	 * Sets the resource id of the ImageView.
	 * 
	 * This id determines which ImageView that will receive the images.
	 */
	public void setImageViewResourceID(int resourceID) {
		this.imageViewResourceID = resourceID;
	}
	
	/**
	 * Sets the ID of the TextView where to show the title
	 */
	public void setTextTitleViewID(int viewID) {
		this.textViewID = viewID;
	}

	/**
	 * Sets the id of the view where to show the subtitle text
	 */
	public void setSubTitleID(int viewID) {
		this.subtitleID = viewID;
	}
	
	/**
	 * Sets the ID of the TextView where to show the content
	 */
	public void setTextContentViewID(int viewID) {
		this.contentTextID = viewID;
	}
	
	/**
	 * Will destroy the content in the adapter.
	 * 
	 * This method must be called so you don't leak the entire Activity.
	 */
	public void destroy() {
		isDestroyed = true;
		if (taskPoolController != null && !taskPoolController.isCancelled()) {
			taskPoolController.cancel(true);
		}

		clearTaskPool();
	}
	
	/**
	 * Sets the title text in the holder view.
	 */
	private void updateText(ImageContainerHolder holder) {
		ImageContainer imageContainer = (ImageContainer) getItem(holder.position);
		
		if (textViewID != -1) {
			holder.titleView.setText(holder.name);
		}
		
		// Determine what additional text if any we should show
		if (imageContainer instanceof ContentContainer) {
			if (subtitleID != -1) {
				String text = ((ContentContainer) imageContainer).getSubTitle(context);
				holder.subtitleView.setText(Html.fromHtml(text));
				holder.subtitleView.setVisibility(View.VISIBLE);
				if (text.length() == 0) {
					holder.subtitleView.setVisibility(View.GONE);
				}
			}
			
			if (contentTextID != -1) {
				String text = ((ContentContainer) imageContainer).getContent(context);
				holder.contentView.setText(Html.fromHtml(text));
				holder.contentView.setVisibility(View.VISIBLE);
				if (text.length() == 0) {
					holder.contentView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Will use the missing image for the holder, if no image exists.
	 */
	private void useMissingImage(ImageContainerHolder holder) {
		if (!holder.imageLoaded && holder.imageView != null) {
			holder.imageView.setImageResource(R.drawable.missing_image);
			holder.imageView.getLayoutParams().width = width;
			holder.imageView.getLayoutParams().height = height;
		}
	}
	
	/**
	 * Method that can be used to check whether the image in a view has been loaded
	 * 
	 * @param view - The view that we want to load
	 * @param position - The position that we expect this holder to show
	 * 
	 * @return - true if the Image has been loaded, this is not the case otherwise
	 */
	private boolean isViewLoaded(View view, int position) {
		ImageContainerHolder holder = (ImageContainerHolder) view.getTag();
		return holder != null && holder.imageLoaded && holder.position == position;
	}
	
	/**
     * Starts a new asynchronous image download task, unless the image is
     * already being downloaded.
     */
	private void startDownload(ImageContainerHolder holder) {
		ImageContainer imageContainer = (ImageContainer) getItem(holder.position);
		String name = getKey(imageContainer, context, file);
		
        if (!isBeingDownloaded(name)) {
        	setBeingDownloaded(name);
            DownloadImageTask task = new DownloadImageTask(context, this, imageContainer, width, sourceWidth, file);
            
        	// Start the task or add it to an existing TaskPoolController
            if (taskPoolController != null && taskPoolController.getStatus() == AsyncTask.Status.RUNNING && !taskPoolController.isCancelled()) {
            	taskPoolController.addToPool(task);
            } else {
            	taskPoolController = new TaskPoolController(context, this);
            	Compatibility.get().startTask(taskPoolController, task);
            }
        }
    }
	
	/**
	 * Instantiates the Holder and the ImageView
	 */
	private ImageContainerHolder initializeView(View view, int position) {
		ImageContainerHolder holder = (ImageContainerHolder) view.getTag();
		
		// Create the holder object along with setting the imageView in the created View
		if (holder == null) {
			holder = new ImageContainerHolder();
			holder.imageView = (ImageView) view.findViewById(imageViewResourceID);
            if (holder.imageView != null) {
            	Compatibility.get().setLayerType(holder.imageView, View.LAYER_TYPE_HARDWARE, null);
                parent.setLayoutParams(holder.imageView);
            }
            
            view.setTag(holder);
            
            if (textViewID != -1) {
            	holder.titleView = (TextView) view.findViewById(textViewID);
            }
            
            if (subtitleID != -1) {
            	holder.subtitleView = (TextView) view.findViewById(subtitleID);
            }
            
            if (contentTextID != -1) {
            	holder.contentView = (TextView) view.findViewById(contentTextID);
            }
		}
		
		// Set the name and the position of the holder
		ImageContainer imageContainer = (ImageContainer) getItem(position);
		holder.name = StringHelper.upperCaseFirstLetter(imageContainer.getTitle(context));        
        parent.setLayoutParams(view, imageContainer);
		holder.position = position;
		holder.imageLoaded = holder.imageView == null;
		return holder;
	}
}
