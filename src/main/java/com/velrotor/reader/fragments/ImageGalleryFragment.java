/*
 * Shows a list of image containers in a horizontal gallery, with an optional title, and reports
 * the selected item to registered observers. A factory stores the containers in the argument
 * bundle under numbered keys. onCreateView inflates the layout, takes the host activity as
 * ImageContainerParent and checks the gallery type. onActivityCreated then unpacks the arguments
 * into an ImageContainerAdapter and wires the listeners. The gallery calls postUpdate back, which
 * loads images for visible items and then notifies observers. destroy, setSourceSize, getContainer
 * and addImageContainers all use the adapter that onActivityCreated builds.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerOnItemClickListener;
import com.velrotor.reader.fragments.helper.ImageContainerOnItemLongClickListener;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.fragments.helper.ImageContainerView;
import com.velrotor.reader.fragments.helper.ReachedOnItemSelectedListener;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.view.ImageContainerGallery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for viewing images from a gallery.
 * Use the static ImageGalleryFragment.newInstance() method to get a new ImageGalleryFragment.
 *
 */
public final class ImageGalleryFragment extends DialogFragment implements PostUpdater
{

    private static final String TAG = ImageGalleryFragment.class.toString();

    private Gallery gallery;
    private ImageContainerAdapter adapter;
    private final List<UpdateObserver> updateListeners = new ArrayList<UpdateObserver>();
    private ImageContainerParent parent;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed the
     * fragment; addImageContainers relies on it to change the adapter on that thread.
     */
    private Handler handler = new Handler();
    private boolean reverse = false;
    /**
     * Last selection handed to observers; notifyObservers compares against it with equals so the
     * same item is not sent twice in a row.
     */
    private Object lastObjectSentToObservers = null;
    /**
     * Filled with the screen's metrics in onCreateView and passed to the adapter in
     * onActivityCreated.
     */
    private final DisplayMetrics displayMetrics = new DisplayMetrics();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState)
    {

        View retval;
        // Without a container and not shown as a dialog, the fragment has no view, so nothing is
        // inflated and null is returned.
        if (root == null && !getShowsDialog())
        {
            retval = null;
        }
        else
        {
            Bundle arguments = getArguments();
            final Activity activity = getActivity();
            // The host activity receives item clicks, long clicks and selection callbacks through
            // the listeners set in onActivityCreated.
            if (activity instanceof ImageContainerParent)
            {
                parent = (ImageContainerParent) activity;
            }
            else
            {
                throw new IllegalArgumentException(getString(R.string.log_error_activity_not_image_container_parent));
            }

            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            retval = inflater.inflate(R.layout.image_gallery, root, false);
            gallery = (Gallery) retval.findViewById(R.id.image_gallery);
            // The adapter and postUpdate cast the gallery to ImageContainerView, so a layout with
            // another gallery class is rejected here.
            if (!(gallery instanceof ImageContainerView))
            {
                throw new IllegalArgumentException(getString(R.string.log_error_view_not_image_container_view));
            }

            // A missing key means the title is shown.
            boolean showTitle = arguments.getBoolean("com.velrotor.reader.show_title", true);
            if (showTitle)
            {
                retval.findViewById(R.id.gallery_title).setVisibility(View.VISIBLE);
            }
            else
            {
                retval.findViewById(R.id.gallery_title).setVisibility(View.GONE);
            }

            // Only an ImageContainerGallery gets the post updater, the image view ID and the title
            // view it writes into.
            if (gallery instanceof ImageContainerGallery)
            {
                ImageContainerGallery imageContainerGallery = (ImageContainerGallery) gallery;
                imageContainerGallery.setPostUpdater(this);
                imageContainerGallery.setImageViewID(R.id.kiosk_view_item_image);
                imageContainerGallery.setTitleView((TextView) retval.findViewById(R.id.gallery_title));
            }

        }

        return retval;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();

        // The defaults passed are false for reverse and 0 for both sizes, for arguments that lack
        // these keys.
        reverse = ActivityUtility.get(null, arguments, "com.velrotor.reader.reverse_gallery", false);
        int width = ActivityUtility.get(null, arguments, "com.velrotor.reader.width", 0);
        int height = ActivityUtility.get(null, arguments, "com.velrotor.reader.height", 0);

        List<ImageContainer> imageContainers = getImageContainers(getArguments());
        adapter = new ImageContainerAdapter((ImageContainerView) gallery, parent, imageContainers, displayMetrics, width, height);
        gallery.setAdapter(adapter);

        // In reverse mode the gallery opens on the last item instead of the first, and the
        // selection listener below is given the same direction.
        if (reverse)
        {
            gallery.setSelection(adapter.getCount() - 1);
        }

        gallery.setOnItemClickListener(new ImageContainerOnItemClickListener(parent, adapter));
        gallery.setOnItemLongClickListener(new ImageContainerOnItemLongClickListener(parent, adapter));
        ((ImageContainerGallery) gallery).setPostUpdater(this);

        gallery.setOnItemSelectedListener(new ReachedOnItemSelectedListener(adapter, parent, reverse));

    }

    @Override
    public void postUpdate()
    {
        // Visible positions are adapter positions, but getChildAt takes indexes among visible
        // children, so the loop runs from 0 to last minus first inclusive; with positions 4 to 6
        // visible it checks children 0, 1 and 2.
        int firstPosition = gallery.getFirstVisiblePosition();
        int lastPosition = gallery.getLastVisiblePosition();
        int numberOfVisibleView = lastPosition - firstPosition;

        for (int i = 0; i <= numberOfVisibleView; i++)
        {

            // Checked before each child, so loading stops as soon as the gallery reports it cannot
            // update.
            if (!((ImageContainerView) gallery).canUpdateUI())
            {
                break;
            }

            View view = gallery.getChildAt(i);
            ImageContainerAdapter.ImageContainerHolder holder = (ImageContainerAdapter.ImageContainerHolder) view.getTag();
            // Views without a holder are skipped, and imageLoaded keeps an image that is already
            // shown from loading again.
            if (holder != null && !holder.imageLoaded)
            {
                adapter.loadImage(holder);
            }
        }

        if (((ImageContainerView) gallery).canUpdateUI())
        {
            notifyObservers();
        }

    }

    private void notifyObservers()
    {
        final Object selectedItem = gallery.getSelectedItem();
        // A null selection, or the same item as last time, sends nothing.
        if (selectedItem != null && !selectedItem.equals(lastObjectSentToObservers))
        {
            // Recorded before the thread starts, so a second call right after this one does not
            // send the same item again.
            lastObjectSentToObservers = selectedItem;
            // Listeners run on a new background thread, so update is called off the UI thread and
            // after this method has returned.
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    for (UpdateObserver listener : updateListeners)
                    {
                        listener.update(selectedItem);
                    }
                }

            });
            t.start();
        }
    }

    /**
     * Releases the adapter and drops all observers; it needs onActivityCreated to have built the
     * adapter first.
     */
    public void destroy()
    {
        adapter.destroy();
        updateListeners.clear();
    }

    public Gallery getGallery()
    {
        return gallery;
    }

    public void addImageContainers(final List<ImageContainer> updatedImageContainers)
    {
        // Posted to the handler so the adapter and the selection change on its thread; this call
        // returns before the update is applied.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.updateImageContainers(updatedImageContainers, false);
                // After new content arrives, the selection jumps back to the start for the current
                // direction, and notifyObservers sends it only if it differs from the last item
                // sent.
                if (reverse)
                {
                    gallery.setSelection(adapter.getCount() - 1);
                }
                else
                {
                    gallery.setSelection(0);
                }

                notifyObservers();

            }
        });
    }

    public void setSourceSize(int sourceWidth, int sourceHeight)
    {
        adapter.setSourceSize(sourceWidth, sourceHeight);
    }

    public void addUpdateObserver(UpdateObserver updateObserver)
    {
        updateListeners.add(updateObserver);
    }

    public ImageContainer getContainer(int position)
    {
        return (ImageContainer) adapter.getItem(position);
    }

    /**
     * @param imageContainers Respects ordering if they are serializable.
     * @return A new ImageGalleryFragment
     */
    public static ImageGalleryFragment newInstance(List<Serializable> imageContainers, int width, int height,
            boolean showTitle)
    {

        // Defaults to forward order.
        return newInstance(imageContainers, width, height, showTitle, false);
    }

    public static ImageGalleryFragment newInstance(List<Serializable> imageContainers, int width, int height,
            boolean showTitle, boolean reverse)
    {
        ImageGalleryFragment instance = new ImageGalleryFragment();
        Bundle args = new Bundle();
        putImageContainers(args, imageContainers);
        args.putInt("com.velrotor.reader.width", width);
        args.putInt("com.velrotor.reader.height", height);
        args.putBoolean("com.velrotor.reader.show_title", showTitle);
        args.putBoolean("com.velrotor.reader.reverse_gallery", reverse);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Saves image containers as serializable objects.
     *
     * @param bundle This is where the image containers will be put.
     * @param generics The list of image containers that is to be serialized.
     * @throws NullPointerException if the list generics is null.
     */
    private static void putImageContainers(Bundle bundle, List<Serializable> generics) throws NullPointerException
    {
        if (generics == null)
        {
            throw new NullPointerException("The given image containers are null");
        }

        // The key counts only stored containers, so keys stay contiguous even when other objects
        // are skipped; for a list of container, string, container the stored keys end in 0 and 1.
        int key = 0;
        for (int i = 0; i < generics.size(); i++)
        {
            if (generics.get(i) instanceof ImageContainer)
            {
                bundle.putSerializable("com.velrotor.reader.image_container" + key, generics.get(i));
                key++;
            }
        }

    }

    /**
     * @param bundle - The bundle which is expected to contain image containers as generics.
     * @return A list of the image containers in the bundle or an empty list if no image containers were found.
     */
    private static List<ImageContainer> getImageContainers(Bundle bundle)
    {

        List<ImageContainer> imageContainers = new ArrayList<ImageContainer>();

        // Reads keys 0, 1, 2 and so on in stored order until the first missing one, which is why
        // putImageContainers never leaves a gap; a null bundle yields an empty list.
        for (int i = 0; bundle != null && bundle.getSerializable("com.velrotor.reader.image_container" + i) != null; i++)
        {
            imageContainers.add((ImageContainer) bundle.getSerializable("com.velrotor.reader.image_container" + i));
        }
        return imageContainers;
    }

}
