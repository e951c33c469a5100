package com.velrotor.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotor.reader.FullRSSListActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.listener.SimpleAnimationListener;
import com.velrotor.reader.model.content.RSSItem;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.statistic.AnalyticsTracker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A Horizontal RSS Fragment.
 * <p>
 * The RSS Fragment does the following.
 * <p>
 * 1) RSSItems are fetched from the RSS feed on a regular basis, with a time between fetches defined by
 * <code>time_between_rss_downloads</code> (milliseconds).
 * <p>
 * 2) It loops through all the items, switching every <code>rss_sleep_time</code> milliseconds.
 * <p>
 * 3) If the RSS Item is clicked the specified url is opened in the native browser
 * (<code>rss_use_browser</code>), the full RSS list (<code>rss_open_in_full_rss</code>)
 * or the built-in web page view.
 * <p>
 * The feed is set with the string <code>url_rss</code>; if it is empty the fragment shows nothing.
 */
public class RSSFragment extends Fragment {
    private static final String TAG = RSSFragment.class.toString();

    // The list of RSSItems.
    private final List<RSSItem> rssItems = new ArrayList<RSSItem>();

    // handler is used to start animations in proper GUI thread.
    private final Handler handler = new Handler();

    // The current RSSItem showed.
    private RSSItem shownItem;
    /**
     * Stays null when the activity is not an AbstractServerActivity, and then onResume starts no
     * changer thread.
     */
    private SoftReference<AbstractServerActivity> activitySoftReference;

    // Time when the RSS List last was fetched.
    private long lastFetched = 0;

    // Two views that will be interchanged when showing RSSItem labels.
    private TextView visibleTextView;
    private TextView invisibleTextView;
    private View layout_2;

    // to animation the transition between items.
    private Animation out;
    private Animation in;

    // The thread that fetches new RSSItems and changes which one to show.
    private Thread rssChanger;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.rss, viewGroup, false);
        Activity activity = getActivity();
        // Any other activity gets an invisible placeholder view.
        if (!(activity instanceof AbstractServerActivity)) {
            return createEmptyView();
        }
        activitySoftReference = new SoftReference<AbstractServerActivity>((AbstractServerActivity) activity);

        layout_2 = view.findViewById(R.id.rss_layout);

        // clicking the layout should open the RSS feed
        layout_2.setOnClickListener(new RSSClickListener(this));

        // With no feed URL the fragment shows a GONE placeholder, and the text views and
        // animations stay unset.
        if (activity.getString(R.string.url_rss) == null || activity.getString(R.string.url_rss).length() == 0) {
            return createEmptyView();
        }

        // Get the textviews from the layout.
        visibleTextView = (TextView) view.findViewById(R.id.rss_first);
        invisibleTextView = (TextView) view.findViewById(R.id.rss_second);

        // Load up the animations. Animation out self destructs the current TextView and animation in
        // brings in the new one.
        out = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.rss_animation_out);
        in = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.rss_animation_in);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activitySoftReference == null) {
            return;
        }

        // start a new Thread for fetching and changing which item to be shown.
        rssChanger = new Thread(new RSSChanger(this));
        rssChanger.start();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Stop the thread for fetching and changing which item to be shown.
        if (rssChanger != null && rssChanger.isAlive()) {
            // The interrupt ends the loop. A sleeping thread gets InterruptedException at once,
            // and one still fetching gets it at its next sleep.
            rssChanger.interrupt();
        }
        rssChanger = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        layout_2 = null;
    }

    private View createEmptyView() {
        LinearLayout emptyLinearLayout = new LinearLayout(getActivity());
        emptyLinearLayout.setVisibility(View.GONE);
        return emptyLinearLayout;

    }

    /**
     * Listener on click
     */
    public static class RSSClickListener implements View.OnClickListener {

        /**
         * Soft references here and in the other nested classes let the fragment be collected while
         * a listener, thread or animation still holds it.
         */
        public final SoftReference<RSSFragment> rssFragmentSoftReference;

        public RSSClickListener(RSSFragment rssFragment) {
            rssFragmentSoftReference = new SoftReference<RSSFragment>(rssFragment);
        }

        @Override
        public void onClick(View v) {
            RSSFragment rssFragment = rssFragmentSoftReference.get();
            if (rssFragment == null) {
                return;
            }
            // Nothing happens before the first item is shown, or without a network connection.
            if (rssFragment.shownItem == null) {
                return;
            }
            AbstractServerActivity activity = rssFragment.activitySoftReference.get();
            if (activity == null) {
                return;
            }

            // Data connection is needed to do anything here.
            if (NetworksUtility.isNetworkAvailable(activity)) {
                String urlString = rssFragment.shownItem.getUrl();

                // rss_use_browser takes precedence over rss_open_in_full_rss. If neither is set,
                // the built-in web page opens.
                if (activity.getResources().getBoolean(R.bool.rss_use_browser)) {

                    // Open in native browser
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(urlString));
                    activity.startActivity(i);
                } else {
                    if (activity.getResources().getBoolean(R.bool.rss_open_in_full_rss)) {
                        FullRSSListActivity.startFullRSSActivity(activity, v, rssFragment.shownItem);
                    } else {
                        WebPageActivity.startWebPageActivity(activity, urlString);
                    }
                }
                // Tracked only when the item was actually opened.
                rssFragment.track(rssFragment.shownItem);
            }
        }

    }

    /**
     * The runnable that changes which RSSItem to show
     */
    public static class RSSChanger implements Runnable {

        private final SoftReference<RSSFragment> rssFragmentSoftReference;

        public RSSChanger(RSSFragment rssFragment) {
            rssFragmentSoftReference = new SoftReference<RSSFragment>(rssFragment);
        }

        @Override
        public void run() {
            RSSFragment rssFragment = rssFragmentSoftReference.get();
            if (rssFragment == null) {
                return;
            }
            // A fragment that is not attached when the thread starts ends it at once.
            if (!rssFragment.isAdded()) {
                return;
            }

            int shownRSSItemIndex = 0;
            // Runs until interrupted or the activity is collected. Each pass fetches if due, shows
            // one item and sleeps rss_sleep_time milliseconds.
            while (true) {
                shownRSSItemIndex = rssFragment.fetchRSSItems(shownRSSItemIndex);

                // Change the shownItem to next position. If fetching failed
                // this will be -1, which does nothing.
                shownRSSItemIndex = rssFragment.changeRSSItem(shownRSSItemIndex);

                Activity activity = rssFragment.activitySoftReference.get();
                if (activity == null) {
                    return;
                }

                try {
                    Thread.sleep(activity.getResources().getInteger(
                            R.integer.rss_sleep_time));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Checks if time between fetches has past and if so fetches all the RSS
     * items again.
     * If a fetch was attempted the index is reset to zero, or -1 if the feed was not found.
     *
     * @param shownRSSItemIndex the current index
     * @return the index to show next
     */
    private int fetchRSSItems(int shownRSSItemIndex) {
        Activity activity = activitySoftReference.get();
        if (activity == null) {
            return shownRSSItemIndex;
        }

        Context context = activity.getApplicationContext();
        int timeBetweenFetch = context.getResources().getInteger(R.integer.time_between_rss_downloads);
        // lastFetched starts at 0, so the first pass always fetches. For example, with 60000 ms
        // between downloads and lastFetched at 1000, the next fetch happens once the clock passes
        // 61000.
        if (lastFetched + timeBetweenFetch < System.currentTimeMillis()) {
            // Every attempted fetch restarts rotation at index 0, even one that fails with an
            // IOException.
            shownRSSItemIndex = 0;
            try {
                List<RSSItem> readItems = RSSItem.getRSSItems(context);
                // An empty result keeps the previous items.
                if (readItems.isEmpty()) {
                    //No rss-items received
                } else {
                    rssItems.clear();
                    rssItems.addAll(readItems);
                }
                lastFetched = System.currentTimeMillis();
                setLayoutVisibility(rssItems.isEmpty());
            } catch (FileNotFoundException e) {
                Log.e(TAG, context.getString(R.string.log_error_rss_fragment_url_empty));
                // Interrupting the changer ends its loop at the next sleep. Meanwhile -1 keeps
                // changeRSSItem from showing anything.
                rssChanger.interrupt();
                shownRSSItemIndex = -1;
            } catch (IOException e) {
                // lastFetched is not updated, so the next pass tries again.
                Log.w(TAG, context.getString(R.string.log_debug_io_exception_caught), e);
            }
        }
        return shownRSSItemIndex;

    }


    /**
     * If the list is empty, set the layout invisible.
     *
     * @param empty true if the list is empty.
     */
    private void setLayoutVisibility(boolean empty) {
        final boolean tmpE = empty;
        // Called from the changer thread, so the view change is posted to the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // layout_2 is cleared in onDestroy, so it is read and checked when the post runs.
                View tmp = layout_2;
                if (tmp != null) {
                    tmp.setVisibility(tmpE ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Changes the visible and the invisible TextViews, so that the next time a
     * RSS feed is changed the invisible view will be set to the new RSS Item
     * and animation in will be performed.
     */
    private void changeViews() {
        TextView tmp = visibleTextView;
        visibleTextView = invisibleTextView;
        invisibleTextView = tmp;
    }

    /**
     * Sets the the next position to be shown, if there is one. Updates the
     * animation to bring in the next RSSItem and let the current one out.
     *
     * @param index the starting position
     * @return the next position, 0 when the end of the list is reached, or the given index if it is out of range.
     */
    private int changeRSSItem(int index) {
        // For example, with 3 items an index of 2 shows the last item and returns 0. An index of
        // -1 is returned unchanged, and with an empty list 0 stays 0.
        if ((index >= 0) && (index < rssItems.size())) {
            shownItem = rssItems.get(index);
            index++;

            final AnimationSet set = new AnimationSet(false);
            set.addAnimation(in);
            set.addAnimation(out);
            // The listener takes shownItem now, so the title set at animation start belongs to
            // this item even if shownItem changes first.
            set.setAnimationListener(new AnimationListener(this));
            // The views are touched only in the posted runnable, not on the changer thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    visibleTextView.setAnimation(out);
                    invisibleTextView.setAnimation(in);
                    visibleTextView.startAnimation(set);
                }
            });
        }

        return (index == rssItems.size() ? 0 : index);
    }

    private void track(RSSListItem item) {
        AnalyticsUtilities.getTracker().trackFeed(item, AnalyticsTracker.Type.Feed, AnalyticsTracker.Action.Normal, 0);
    }

    /**
     * Listener for Animation events.
     */
    public static class AnimationListener extends SimpleAnimationListener {

        private final RSSItem item;
        private final SoftReference<RSSFragment> softReference;

        public AnimationListener(RSSFragment rssFragment) {
            item = rssFragment.shownItem;
            softReference = new SoftReference<RSSFragment>(rssFragment);
        }


        /**
         * Sets the text and starts the animation
         */
        @Override
        public void onAnimationStart(Animation animation) {
            RSSFragment rssFragment = softReference.get();
            if (rssFragment == null) {
                return;
            }

            // The incoming view gets the new title and is raised above the outgoing one.
            rssFragment.invisibleTextView.setText(item.getTitle());
            rssFragment.invisibleTextView.setVisibility(View.VISIBLE);
            rssFragment.invisibleTextView.bringToFront();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            RSSFragment rssFragment = softReference.get();
            if (rssFragment == null) {
                return;
            }

            // After the swap, the view just shown becomes visibleTextView for the next change.
            rssFragment.visibleTextView.setVisibility(View.GONE);
            rssFragment.changeViews();
        }


    }


}
