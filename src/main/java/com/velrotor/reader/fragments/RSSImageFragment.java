/*
 * Shows the images of an RSS feed in a ViewPager, as a dialog unless the fragment is placed in a
 * layout. The list field is shared by the pager adapter, the saved-state code and a background
 * RSSImageFeedLoader. onCreate restores items from the saved bundle and starts the loader only
 * when none were restored. The loader posts its result to the handler, which refills the list,
 * reselects the chosen item and refreshes the adapter. A click opens either the item's web page or
 * the RSS image activity.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.RSSImageActivity;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.content.RSSImageItem;
import com.velrotor.reader.utilities.ActivityUtility;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * An image RSS Fragment.
 * <p>
 * The images from the RSS feed are loaded once, unless restored from a saved state,
 * and shown in a view pager.
 */
public class RSSImageFragment extends DialogFragment implements ImagePagerAdapter.ImagePagerAdapterParent {
    private static final String TAG = RSSImageFragment.class.toString();

    /**
     * Used on its own for the selected item and with an index suffix for each saved list entry.
     */
    private static final String RSS_IMAGE_ITEM = "com.velrotor.reader.rss_image_item";

    private SoftReference<Activity> activitySoftReference;
    private Context context;

    private ImagePagerAdapter imagePagerAdapter;
    private ViewPager viewPager;
    private RSSImageItem selectedItem;
    private final Handler handler = new Handler();
    final List<ImageContainer> list = new ArrayList<>();

    private boolean openRssUrl = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown as a dialog only when the fragment is not embedded in the activity layout.
        setShowsDialog(!isInLayout());
        Activity activity = getActivity();
        context = activity.getApplicationContext();
        activitySoftReference = new SoftReference<Activity>(activity);
        selectedItem = ActivityUtility.get(activity.getIntent(), savedInstanceState, RSS_IMAGE_ITEM);

        // loading from Bundle since app might have been killed since invoked last
        onLoadInstanceState(savedInstanceState);

        // Items restored from the bundle skip the network fetch.
        if (list.isEmpty()) {
            new Thread(new RSSImageFeedLoader(context, this, list)).start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_image_fragment, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.rss_view_pager);
        // The adapter gets the same list instance, so items added later by the loader appear after
        // notifyDataSetChanged.
        imagePagerAdapter = new ImagePagerAdapter(context, this, container, list);
        viewPager.setAdapter(imagePagerAdapter);
        setSelectedPostion();
        return view;
    }

    /**
     * The index counts only RSSImageItem entries, and the last entry whose guid matches the
     * selected item wins.
     */
    private void setSelectedPostion() {
        if (selectedItem != null) {
            int i = 0;
            for (ImageContainer imageContainer : list) {
                if (imageContainer instanceof RSSImageItem) {
                    RSSImageItem rssImageItem = (RSSImageItem) imageContainer;
                    if (rssImageItem.getGuid().equals(selectedItem.getGuid())) {
                        viewPager.setCurrentItem(i);
                    }
                    i++;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (int i = 0; i < list.size(); i++) {
            outState.putSerializable(RSS_IMAGE_ITEM + i, (RSSImageItem) list.get(i));
        }
    }

    /**
     * Reads numbered keys from 0 upward and stops at the first missing one; keys ending in 0, 1
     * and 2 restore three items.
     */
    private void onLoadInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // we need to delete the list if we know the system is restarting when an instance is retrieved
            list.clear();
            int i = 0;
            while (savedInstanceState.getSerializable(RSS_IMAGE_ITEM + i) != null) {
                list.add((ImageContainer) savedInstanceState.getSerializable(RSS_IMAGE_ITEM + i));
                i++;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imagePagerAdapter.destroy();
    }

    private Handler getHandler() {
        return handler;
    }

    private ImagePagerAdapter getImagePagerAdapter() {
        return imagePagerAdapter;
    }

    private boolean hasImagePagerAdapter() {
        return imagePagerAdapter != null;
    }

    /**
     * Holds the fragment through a SoftReference so the running thread does not keep it strongly
     * reachable.
     */
    private static class RSSImageFeedLoader implements Runnable {
        final Context context;
        final SoftReference<RSSImageFragment> rssImageFragmentSoftReference;
        final List<ImageContainer> list;

        public RSSImageFeedLoader(Context c, RSSImageFragment rssImageFragment, List<ImageContainer> list) {
            this.context = c;
            this.rssImageFragmentSoftReference = new SoftReference<RSSImageFragment>(rssImageFragment);
            this.list = list;
        }

        @Override
        public void run() {
            List<RSSImageItem> rssItems;
            try {
                rssItems = RSSImageItem.getRSSItems(context);
            } catch (IOException e) {
                Log.e(TAG, context.getString(R.string.log_debug_io_exception_caught), e);
                return;
            }

            final List<RSSImageItem> temp = rssItems;

            final RSSImageFragment rssImageFragment = rssImageFragmentSoftReference.get();
            if (rssImageFragment == null) {
                return;
            }

            // The list is changed on the handler's thread, the same thread that created the
            // fragment's handler, rather than on the loader thread.
            rssImageFragment.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    list.clear();
                    list.addAll(temp);
                    // When no view exists yet, onCreateView later builds the adapter from the
                    // filled list.
                    if (rssImageFragment.hasImagePagerAdapter()) {
                        rssImageFragment.setSelectedPostion();
                        rssImageFragment.getImagePagerAdapter().notifyDataSetChanged();
                    }
                }
            });

        }
    }

    public void setRssImageItem(RSSImageItem rssImageItem) {
        this.selectedItem = rssImageItem;
    }

    public void setOpensRssUrl() {
        this.openRssUrl = true;
    }

    @Override
    public void onItemClick(ImageContainer imageContainer) {
        if (imageContainer instanceof RSSImageItem) {
            RSSImageItem rssImageItem = (RSSImageItem) imageContainer;
            Activity activity = activitySoftReference.get();
            if (activity == null) {
                return;
            }


            // setOpensRssUrl switches clicks from the image activity to the item's web page.
            if (openRssUrl) {
                WebPageActivity.startWebPageActivity(activity, rssImageItem.getUrl());
            } else {
                RSSImageActivity.start(activity, null, rssImageItem);
            }
        }
    }
}
