/*
 * Shows the full content of one RSS list item inside a fragment slot. The item, url and landscape
 * override flag arrive as intent extras from startFullRSSContentActivity and are written back to
 * the instance state on recreation. When the landscape redraw resource is set and the override is
 * off, the activity in landscape hands the item back as its result and finishes without drawing
 * anything. Otherwise the fragment talks to it through the callback methods: progress spinner,
 * network errors, reading or storing the current item, and swapping in a new item with a slide
 * animation that follows the last swipe.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.velrotor.reader.fragments.FullRSSContentFragment;
import com.velrotor.reader.fragments.RSSListFragmentCallBack;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

/**
 * Activity showing the full content of an rss list item. Uses a fragment to
 * write the view.
 */
public class FullRSSContentActivity extends AbstractServerActivity implements RSSListFragmentCallBack {

    /**
     * Current item; the fragment can replace it through setRSSListItem, and it is saved with the
     * instance state.
     */
    private RSSListItem item;
    private String url;
    private static final String TAG = FullRSSContentActivity.class.toString();
    /**
     * When true, the activity stays open in landscape instead of returning the item to its caller.
     */
    private boolean overrideLandscape = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overrideLandscape = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.fragments.override_landscape_false", overrideLandscape);
        item = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.fragments.rss_list_item");
        url = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.url", url);
        // On recreation the saved bundle values overwrite those just read, so state written in
        // onSaveInstanceState wins over the original intent extras.
        if (savedInstanceState != null) {
            item = (RSSListItem)savedInstanceState.getSerializable("com.velrotor.reader.fragments.rss_list_item");
            url = savedInstanceState.getString("com.velrotor.reader.url");
            overrideLandscape = savedInstanceState.getBoolean("com.velrotor.reader.fragments.override_landscape_false");
        }
        // Example: with the resource true, no override and a landscape screen, the caller receives
        // RESULT_OK with the item in its extras, or RESULT_CANCELED if no item was available.
        if (getResources().getBoolean(R.bool.full_rss_redraw_when_portrait_to_landscape) && !overrideLandscape
                && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            Intent returnIntent = new Intent();
            if (item != null) {
                returnIntent.putExtra("com.velrotor.reader.fragments.rss_list_item", item);
                setResult(RESULT_OK, returnIntent);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
            // Returning here keeps a finishing activity from inflating its layout and committing a
            // fragment.
            return;
        }
        setContentView(R.layout.full_rss_content_layout);
        FullRSSContentFragment fragment = new FullRSSContentFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment the fragment manager restored into the slot, so the slot
        // holds only the freshly created one.
        ft.replace(R.id.full_rss_content_fragment, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
        setupActionBar();
    }

    @SuppressWarnings("deprecation")
    private void setupActionBar() {
        // Only layouts that contain the compat action bar view get the untitled bar and progress
        // indicator; any other layout has the bar removed.
        if (findViewById(R.id.actionbar_compat) != null) {
            Compatibility.get().setupActionBar(this, "");
            ActivityUtility.addIndeterminateProgress(this);
        } else {
            Compatibility.get().removeActionBar(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads, or rotation loses the item, url or
        // override flag.
        outState.putSerializable("com.velrotor.reader.fragments.rss_list_item", item);
        outState.putString("com.velrotor.reader.url", url);
        outState.putBoolean("com.velrotor.reader.fragments.override_landscape_false", overrideLandscape);
    }

    @Override
    public void setSpinnerState(boolean screenLocked) {
        // The fragment's locked state drives whether the progress bar is visible.
        ActivityUtility.setProgressBarVisibility(this, screenLocked);
    }

    @Override
    public void networkError() {
        // This method is called when the fragment cannot load the full content
        // and the activity is used on a phone. Should show a little label or toast with error.
        Toast.makeText(this, R.string.error_loading_full_rss,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void setRSSListItem(RSSListItem item) {
        this.item = item;
    }

    @Override
    public RSSListItem getRSSListItem() {
        return item;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void updateShownItem(RSSListItem item) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FullRSSContentFragment fullRSSContentFragment = (FullRSSContentFragment)fragmentManager
                .findFragmentById(R.id.full_rss_content_fragment);
        // If the fragment already shows the item we do nothing.
        if (fullRSSContentFragment != null && item.equals(fullRSSContentFragment.getShownItem())) {
            return;
        }
        // The direction must be read from the old fragment before it is replaced; with no fragment
        // it stays NO_SWIPE and no custom animation is set.
        GestureHelper.Swipe direction = GestureHelper.Swipe.NO_SWIPE;
        if (fullRSSContentFragment != null) {
            direction = fullRSSContentFragment.getDirection();
        }
        // The new fragment is built with the activity's url, which stays the same for every item
        // shown.
        fullRSSContentFragment = FullRSSContentFragment.newInstance(item, url);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.full_rss_content_fragment, fullRSSContentFragment);
        switch (direction) {
            case LEFT:
                ft.setCustomAnimations(R.anim.slide_left_to_right_out, R.anim.slide_left_to_right_in);
                break;
            case RIGHT:
                ft.setCustomAnimations(R.anim.slide_rigth_to_left_out, R.anim.slide_rigth_to_left_in);
                break;
            default:
                break;
        }
        ft.commit();
    }

    public static void startFullRSSContentActivity(Activity activity, RSSListItem item, String url, boolean overrideLandscape) {
        Intent intent = new Intent(activity, FullRSSContentActivity.class);
        intent.putExtra("com.velrotor.reader.fragments.rss_list_item", item);
        intent.putExtra("com.velrotor.reader.url", url);
        intent.putExtra("com.velrotor.reader.fragments.override_landscape_false", overrideLandscape);
        // The request code is what the caller sees in its result, including when the activity
        // returns the item from landscape.
        activity.startActivityForResult(intent, 10011);
    }
}
