/*
 * Supplies a ViewPager with one inflated page per image container and hands image loading to an
 * ImageAdapterDelegate that fetches large page thumbnails. Each loaded file name is mapped to its
 * view holder, so when the delegate calls imageReady the drawable lands in the right page. Clicks
 * on a page are passed to the parent with the container at that position, and destroy marks the
 * delegate destroyed.
 */
package com.velrotor.reader.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageAdapterDelegate;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerHolder;
import com.velrotor.reader.model.Bitmaps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Implementation of PagerAdapter for use in a ImagePager */
public class ImagePagerAdapter extends PagerAdapter implements ImageAdapterDelegate.ImageAdapter
{

    private static final String TAG = ImagePagerAdapter.class.toString();
    private final Context context;
    private ViewGroup container;
    private List<ImageContainer> imageContainers;
    private int itemLayoutID = R.layout.rss_image_view_item;
    private int imageViewResourceID = R.id.rss_image_view_item_image;
    /**
     * Keyed by the local file name that loadImage returns; a second page using the same file
     * replaces the first entry, and only the newer page then receives the image.
     */
    private Map<String, ImageContainerHolder> holders = new HashMap<String, ImageContainerHolder>();
    ImageAdapterDelegate delegate;
    private LayoutInflater layoutInflater;
    private final ImagePagerAdapterParent parent;

    public interface ImagePagerAdapterParent
    {
        public void onItemClick(ImageContainer imageContainer);
    }

    public ImagePagerAdapter(Context context, ImagePagerAdapterParent parent, ViewGroup container,
            List<ImageContainer> rssList)
    {
        this.context = context;
        this.container = container;
        imageContainers = rssList;
        this.parent = parent;

        delegate = new ImageAdapterDelegate(context, this, Bitmaps.LARGE_THUMBNAIL_PAGE);
        delegate.setTextViewID(R.id.image_item_text);

        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public void destroy()
    {
        delegate.setDestroyed();
    }

    @Override
    public int getCount()
    {
        return imageContainers.size();
    }

    @Override
    public Object instantiateItem(View root, int position)
    {

        // Inflated against the container given to the constructor for its layout parameters rather
        // than against root, and attached only below.
        final View v = layoutInflater.inflate(itemLayoutID, container, false);

        ImageContainerHolder holder = delegate.initializeView(v, position, imageViewResourceID);
        String localFile = delegate.loadImage(holder);
        
        holders.put(localFile, holder);
        
        addOnClickListener(v, position);
        
        if (root instanceof ViewPager)
        {
            ((ViewPager) root).addView(v);
        }

        // The page view itself is the key object, which isViewFromObject matches by identity.
        return v;
    }

    private void addOnClickListener(View v, final int position)
    {
        // Without a parent, pages get no click listener.
        if (parent != null)
        {
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The position captured when the page was created picks the container.
                    parent.onItemClick(getItem(position));
                }
            });
        }
    }

    @Override
    public void destroyItem(View root, int position, Object view)
    {
        if (root instanceof ViewPager)
        {
            ((ViewPager) root).removeView((View) view);
        }
    }

    @Override
    public void startUpdate(View root)
    {
    }

    @Override
    public void finishUpdate(View root)
    {
    }

    @Override
    public boolean isViewFromObject(View root, Object object)
    {
        return root == object;
    }

    /**
     * Nothing is saved, so the pager has no state to restore.
     */
    @Override
    public Parcelable saveState()
    {
        return null;
    }

    @Override
    public void restoreState(Parcelable bundle, ClassLoader classLoader)
    {
    }

    @Override
    public void imageReady(String localFilename, Drawable drawable) {
        final ImageContainerHolder holder = holders.get(localFilename);

        // A file name with no holder is ignored, but the pager is still told its data changed.
        if (holder != null)
        {
                holder.imageView.setImageDrawable(drawable);
                holder.imageView.invalidate();
        }
        notifyDataSetChanged();
    }

    @Override
    public Drawable createDrawable(Bitmap bitmap)
    {
        // Passing the resources lets the drawable scale the bitmap for the screen density.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    public ImageContainer getItem(int position)
    {
        return imageContainers.get(position);
    }
}
