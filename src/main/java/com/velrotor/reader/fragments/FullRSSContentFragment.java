/*
 * Shows the full content of one feed item in a WebView and lets the user step to the previous or
 * next item of the same feed by swiping or by tapping edge buttons. The start item and feed URL
 * come from the fragment arguments, the activity intent or saved state; onStart then runs a worker
 * thread that parses the feed into items, matches the start item to an entry, and posts back to
 * the UI thread to set up the buttons and load the content. Content loading runs on a second
 * worker thread, which copies the item's source into local storage when no copy exists and posts a
 * WebView load of that local file. Navigation never swaps the shown item itself; it asks the
 * hosting activity through updateShownItem. The host must implement RSSListFragmentCallBack and
 * extend AbstractServerActivity, and is held only by a soft reference.
 */
package com.velrotor.reader.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.RSSNavigationButtonListener;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.listener.helpers.WebZoomClickListener;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.utilities.statistic.AnalyticsTracker;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.helpers.ResetListener;
import com.velrotor.reader.view.helpers.TouchGestureListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FullRSSContentFragment extends DialogFragment implements TouchGestureListener.FadeViewController {
    /**
     * Forwards fling gestures to the fragment. It holds the fragment by soft reference, so once
     * the fragment has been collected every fling is reported as not consumed.
     */
    public static class NavigateGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final SoftReference<FullRSSContentFragment> fullRSSSoftReference;

        public NavigateGestureListener(final FullRSSContentFragment fragment) {
            fullRSSSoftReference = new SoftReference<FullRSSContentFragment>(fragment);
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            boolean returnValue = false;
            final FullRSSContentFragment fragment = fullRSSSoftReference.get();
            if (fragment != null) {
                try {
                    // Any exception raised while working out the swipe is logged, and the fling is
                    // then reported as not handled.
                    returnValue = fragment.onFling(e1, e2, velocityX);
                } catch (final Exception e) {
                    Log.w(TAG, fragment.getString(R.string.log_error_unexpected_exception), e);
                }
            }
            return returnValue;
        }
    }

    /**
     * Makes the WebView visible each time a page finishes loading, so it keeps whatever visibility
     * the layout gave it until the first load completes.
     */
    public class FullRSSWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            view.setVisibility(View.VISIBLE);
        }
    }

    private static final String TAG = FullRSSContentFragment.class.toString();

    /**
     * Stores the item as a Serializable and the feed URL under the same two keys that
     * onActivityCreated reads back, and that onSaveInstanceState and the intent fallback also use.
     */
    public static FullRSSContentFragment newInstance(final RSSListItem item, final String url) {
        final FullRSSContentFragment fragment = new FullRSSContentFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable("com.velrotor.reader.fragments.rss_list_item", item);
        arguments.putString("com.velrotor.reader.url", url);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The hosting activity, cast in onActivityCreated. It is told which item is shown, is asked to
     * switch items, and is told about network errors.
     */
    private RSSListFragmentCallBack callBack;

    /**
     * First set to the inflated view's context in onCreateView, then replaced by the application
     * context in onActivityCreated, which runs after onCreateView.
     */
    private Context context;

    /**
     * The feed items in order; that order defines next and previous. loadList replaces the whole
     * contents while holding this list's lock.
     */
    private final List<FullRSS> items = new ArrayList<FullRSS>();

    /**
     * The item to show while it is not yet a FullRSS. It is set to null once it is matched to an
     * entry of items or found to already be a FullRSS.
     */
    private RSSListItem startRssItem;

    /**
     * Feed address handed to FullRSS.loadFullRSSItems to fetch the item list.
     */
    private String url;

    // Variables used with the fragment.
    private FullRSS fullRSS;

    /**
     * Read by getHandler, loadFullRSSContent and loadContent, and each of them copes with it
     * yielding null.
     */
    private SoftReference<AbstractServerActivity> activitySoftReference;

    /**
     * Fallback handler, bound to the thread that constructs the fragment, normally the UI thread.
     */
    private Handler handler = new Handler();

    // The WebView used to display the full RSS contents.
    private WebView webView;

    /**
     * True when the activity layout also holds the list fragment; in that case the activity
     * spinner is never toggled here.
     */
    private boolean dualPane = false;

    /**
     * The last swipe computed in onFling; it stays NO_SWIPE until the first fling.
     */
    private GestureHelper.Swipe direction = GestureHelper.Swipe.NO_SWIPE;

    /**
     * Created in onCreateView and shared with the zoom click listeners and the navigation zones as
     * their reset listener.
     */
    private TouchGestureListener touchListener;

    // Whether the loaded feed is limited or normal, used for tracking.
    private AnalyticsTracker.Action action = null;

    /**
     * Returns null for every id, so no view of this fragment is handed out through the
     * FadeViewController interface.
     */
    @Override
    public View findView(int id) {
        return null;
    }

    public GestureHelper.Swipe getDirection() {
        return direction;
    }

    @Override
    public  Handler getHandler() {
        final AbstractServerActivity activity = activitySoftReference.get();
        // Prefers the activity's handler and falls back to the fragment's own handler once the
        // activity has been collected.
        return activity != null ? activity.getHandler() : handler;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Null until an item has been resolved, either directly from the arguments or by matching in
     * loadList.
     */
    public FullRSS getShownItem() {
        return fullRSS;
    }

    @Override
    public boolean isShowingView() {
        // Always false; setIsShowingView below ignores its argument, so this state never changes.
        return false;
    }

    /**
     * Uses the same mapping as onFling: LEFT means the next item and RIGHT the previous one. At
     * either end of the list no item is found and nothing is requested. fullRSS must be non-null,
     * because the lookups call equals on it.
     */
    public void changeRss(final GestureHelper.Swipe direction) {
        FullRSS item = null;
        switch (direction) {
        case LEFT:
            item = getNextItem();
            break;
        case RIGHT:
            item = getPreviousItem();
            break;
        default:
            break;
        }
        if (item != null) {
            callBack.updateShownItem(item);
        }
    }

    /**
     * Checks the host, captures the activity and context, and resolves the start item, finishing
     * the activity when any of these steps fails.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The hosting activity must implement RSSListFragmentCallBack; otherwise it is finished.
        try {
            // Throws ClassCastException when the activity does not implement the callback
            // interface; that case is logged and the activity finished.
            callBack = (RSSListFragmentCallBack) getActivity();
        } catch (final ClassCastException e) {
            Log.e(TAG, getString(R.string.log_must_implement_full_rss_content_fragment_call_back), e);
            getActivity().finish();
            return;
        }
        // The host must also extend AbstractServerActivity, since its handler, spinner and view
        // lookup are used later.
        if (!(callBack instanceof AbstractServerActivity)) {
            Log.e(TAG, getString(R.string.log_must_implement_full_rss_content_fragment_call_back));
            getActivity().finish();
            return;
        } else {

            final AbstractServerActivity activity = (AbstractServerActivity) getActivity();
            activitySoftReference = new SoftReference<AbstractServerActivity>(activity);

            // The application context replaces the view context stored in onCreateView, so
            // background work does not hold the activity's context.
            context = activity.getApplicationContext();

            // Check if we have a dual pane FullRSSContentFragment.
            if (activity.findViewById(R.id.full_rss_list_fragment) != null) {
                // Dual pane is detected by the list fragment's container being present in the same
                // activity layout.
                dualPane = true;
            }

            // From the fragment's arguments we extract the RSS list item and URL which are used when loading the items.
            if (getArguments() != null) {
                // Arguments take priority; the intent extras below are read only for a fragment
                // created without arguments.
                startRssItem = (RSSListItem) getArguments().getSerializable("com.velrotor.reader.fragments.rss_list_item");
                url = getArguments().getString("com.velrotor.reader.url");
            } else {
                // Same keys as in newInstance, so the activity can pass the item and URL directly
                // as intent extras.
                final Intent intent = getActivity().getIntent();
                startRssItem = (RSSListItem) intent.getSerializableExtra("com.velrotor.reader.fragments.rss_list_item");
                url = intent.getStringExtra("com.velrotor.reader.url");
            }

            // On a fresh instance fullRSS is still null here, so the title is only set when this
            // instance already holds an item.
            if (getResources().getBoolean(R.bool.full_rss_change_title_on_category_change)) {
                // Set the category title to the corrected category.
                final TextView categoryTitle = (TextView) activity.findViewById(R.id.full_rss_category_title);
                if (categoryTitle != null && fullRSS != null) {
                    // toUpperCase uses the default locale of the device.
                    categoryTitle.setText(fullRSS.getCategory().toUpperCase());
                }
            }

            // Check if we have anything in our instance state to restore.
            if (savedInstanceState != null) {
                // Saved state overrides both arguments and intent. onSaveInstanceState stores
                // fullRSS under the item key, so the restored value is a FullRSS and is handled by
                // the next check.
                startRssItem = (RSSListItem) savedInstanceState.getSerializable("com.velrotor.reader.fragments.rss_list_item");
                url = savedInstanceState.getString("com.velrotor.reader.url");
            }

            // A FullRSS can be shown at once; a plain list item must wait until loadList finds the
            // matching entry.
            if (startRssItem instanceof FullRSS) {
                fullRSS = (FullRSS) startRssItem;
                startRssItem = null;
            }

            // With neither an item to show nor one to match there is nothing to display, so the
            // activity is finished.
            if (fullRSS == null && startRssItem == null) {
                Log.e(TAG, getString(R.string.log_no_full_rss_item));
                activity.finish();
                return;
            }
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 lets DialogFragment pick its default theme; from Honeycomb on, Holo Light
        // Dialog is used instead.
        int theme = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            theme = android.R.style.Theme_Holo_Light_Dialog;
        }
        // STYLE_NO_TITLE drops the dialog's title area when the fragment is shown as a dialog.
        int style = STYLE_NO_TITLE;

        setStyle(style, theme);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.full_rss_content, container, false);

        // Note: Container and savedInstanceState might be null.

        // Store the context for the fragment for later usage.
        context = rootView.getContext();

        // The share button sends the shown item's title as the subject and its link as the text
        // through a chooser.
        final ImageView share = (ImageView) rootView.findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Until an item has been resolved, taps are ignored.
                if (fullRSS == null) {
                    return;
                }
                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType(getString(R.string.text_plain));

                // Use subject if set (depends on target)
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject, fullRSS.getTitle()));

                // Always set using link, crude but solid.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link, fullRSS.getUrl()));

                // Sharing is tracked with no action and a value of 0, unlike the feed view tracked
                // in loadList.
                AnalyticsUtilities.getTracker().trackFeed(fullRSS, AnalyticsTracker.Type.SharingRSS, null, 0);

                // Wrapping the intent in a chooser makes the system list the matching targets
                // every time.
                FullRSSContentFragment.this.startActivity(Intent.createChooser(sharingIntent,
                        getString(R.string.share_this)));
            }
        });

        // We register a GestureDetector to handle navigation to next/previous items.
        final GestureDetector gestureDetector = new GestureDetector(context, new NavigateGestureListener(this));
        // We replace the gesture listener as we want to standard gesture to control zoom, but also do some more.
        touchListener = new TouchGestureListener(this, gestureDetector, 0L);

        // Get the WebView from the layout.
        webView = (WebView) rootView.findViewById(R.id.full_content_webview);

        // Set the on touch listener to our TouchGestureListener. This will listen for touch events and pass them on to
        // the gesture detector.
        webView.setOnTouchListener(touchListener);
        // Built-in WebView zoom is off; zooming goes only through the controls wired below.
        webView.getSettings().setBuiltInZoomControls(false);
        // JavaScript stays disabled for the loaded article pages.
        webView.getSettings().setJavaScriptEnabled(false);

        // A plain WebChromeClient is installed; onDestroy removes it again.
        webView.setWebChromeClient(new WebChromeClient());

        // This client reveals the WebView once each page has finished loading.
        webView.setWebViewClient(new FullRSSWebViewClient());

        // Two flags choose the zoom UI. For example, with zoom enabled but standard zoom off, the
        // separate button layout is shown and the ZoomControls widget is hidden. With both flags
        // on and the widget present, the widget is used.
        final boolean useZoomControls = context.getResources().getBoolean(R.bool.full_rss_using_standard_zoom);

        final boolean zoomEnabled = getResources().getBoolean(R.bool.full_rss_zoom);

        final ZoomControls zoomControls = (ZoomControls) rootView.findViewById(R.id.full_rss_zoom);
        if (zoomEnabled) {

            if (zoomControls != null && useZoomControls) {
                // The last argument tells the listener whether this is zoom in (true) or zoom out
                // (false).
                zoomControls.setOnZoomInClickListener(new WebZoomClickListener(webView, touchListener, zoomControls, true));

                zoomControls
                        .setOnZoomOutClickListener(new WebZoomClickListener(webView, touchListener, zoomControls, false));
            } else {
                // Also reached when standard zoom is requested but the layout has no ZoomControls
                // widget.
                final View zoomButtons = rootView.findViewById(R.id.full_rss_zoom_buttons_layout);
                if (zoomButtons != null) {
                    zoomButtons.setVisibility(View.VISIBLE);
                    final ImageButton zoomIn = (ImageButton) zoomButtons.findViewById(R.id.rss_zoom_in);
                    final ImageButton zoomOut = (ImageButton) zoomButtons.findViewById(R.id.rss_zoom_out);
                    // Both buttons are passed to each listener, so a click can update either
                    // button.
                    zoomIn.setOnClickListener(new WebZoomClickListener(webView, touchListener, zoomIn, zoomOut, true));
                    zoomOut.setOnClickListener(new WebZoomClickListener(webView, touchListener, zoomIn, zoomOut, false));
                }
            }
        }

        // Hides the widget whenever it is not the active zoom UI, including when zoom is disabled
        // altogether.
        if (zoomControls != null && (!zoomEnabled || !useZoomControls)) {
            zoomControls.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Detaching the listeners and stopping the load before dropping the reference lets any
        // later posted load see a null webView and do nothing.
        webView.setOnTouchListener(null);
        webView.setWebChromeClient(null);
        webView.stopLoading();
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing is delegated to the Compatibility helper and paired with the resume call in
        // onResume.
        Compatibility.get().pauseWebView(webView);
    }

    @Override
    public void onResume() {
        super.onResume();

        Compatibility.get().resumeWebView(webView);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // fullRSS, not startRssItem, is saved, so a restore can display the item without waiting
        // for a lookup in the list.
        outState.putSerializable("com.velrotor.reader.fragments.rss_list_item", fullRSS);
        outState.putString("com.velrotor.reader.url", url);
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the item is already known, content loads right away. loadList always posts another
        // loadFullRSSContent, so content is requested a second time; loadContent then finds the
        // stored copy and skips the download.
        if (fullRSS != null) {
            loadFullRSSContent();
        }
        loadFullRSSList();
    }

    /**
     * This method will find the next FullRSS item based on the current shown. If no items left
     * then it will return null
     *
     * @return Return the next item to be shown
     */
    private FullRSS getNextItem() {
        // Linear scan that returns the element after the one equal to fullRSS. For example, with
        // items [A, B, C], showing B gives C, and showing C gives null.
        FullRSS item = null;
        boolean returnNext = false;
        for (final FullRSS element : items) {
            if (returnNext) {
                item = element;
                break;
            }
            if (this.fullRSS.equals(element)) {
                returnNext = true;
            }
        }
        return item;
    }

    private FullRSS getPreviousItem() {
        FullRSS item = null;

        for (final FullRSS element : items) {
            // For example, with items [A, B, C], showing B ends the loop holding A, and showing A
            // breaks before anything is stored, so the result is null.
            if (this.fullRSS.equals(element)) {
                break;
            }
            // The last element seen before the shown item is the previous one.
            item = element;
        }
        return item;
    }

    /**
     * Load the items.
     */
    private void loadFullRSSList() {
        // Load the full rss items in a new thread.
        new Thread(new Load(this, "loadList")).start();
    }

    /**
     * This method is called on another thread to load the full rss list.
     */
    public void loadList() {
        // Called only through Load on a worker thread. It must stay public and take no parameters,
        // because Load finds it with getMethod.
        try {
            final FullRSSParser parser = FullRSS.loadFullRSSItems(context, url);
            // Whether the parser reports the feed as limited decides the action that is tracked
            // for this feed.
            action = parser.isLimited() ? AnalyticsTracker.Action.Limited : AnalyticsTracker.Action.Normal;

            // Wait for fullRSS to be set
            final int sleepTime = getResources().getInteger(R.integer.thread_sleep_normal);
            // Polls with a sleep from resources until onActivityCreated has set one of the two
            // fields. That can happen after this thread starts, because onStart and
            // onActivityCreated do not wait for each other.
            while (fullRSS == null && startRssItem == null) {
                ThreadUtilities.sleep(getContext(), TAG, sleepTime);
            }

            final List<FullRSS> tmpList = parser.getFullRSSItems();
            // The lock covers only the replacement of the list; the new entries are added in
            // parser order.
            synchronized (items) {
                items.clear();
                items.addAll(tmpList);
            }

            // If we don't have full rss set then check if the item is the full rss item.
            if (fullRSS == null) {
                // Once a match sets startRssItem to null, later calls to equals(null) return false
                // by contract, so the first equal entry is the one kept.
                for (final FullRSS rss : items) {
                    if (rss.equals(startRssItem)) {
                        fullRSS = rss;
                        startRssItem = null;
                    }
                }
            }
            // fullRSS may still be null here if no entry matched the start item.
            AnalyticsUtilities.getTracker().trackFeed(fullRSS, AnalyticsTracker.Type.Feed, action, 0);
        } catch (final IOException e) {
            // On failure nothing is posted, so neither the navigation buttons nor the content are
            // set up from this path.
            Log.w(TAG, getString(R.string.error_loading_full_rss), e);
            return;
        }

        // Schedule the next previous/next rss button setup on the UI-thread.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, because view visibility and click listeners must be
                // changed there.
                setupPreviousAndNextRSSButtons(FullRSSContentFragment.this, getView(), fullRSS, items, touchListener);

                // Load the full rss content.
                loadFullRSSContent();
            }

        });
    }

    /**
     * Load the content for the RSS item from the URL.
     */
    private void loadFullRSSContent() {
        // Needs fullRSS to be non-null, since it is reported to the host and its date is read
        // below.
        final AbstractServerActivity activity = activitySoftReference.get();
        if (activity != null) {
            if (!dualPane) {
                // The spinner switched on here is switched off by the last post in loadContent.
                activity.setSpinnerState(true);
            }

            // Tells the host which item is now being displayed, before the content has arrived.
            callBack.setRSSListItem(fullRSS);

            // Load the content in a new thread so UI is not blocked.
            new Thread(new Load(this, "loadContent")).start();

            final TextView contentDate = (TextView) activity.findViewById(R.id.full_rss_date);
            if (contentDate != null) {
                // The date is converted from its yyyyMMdd form using the format and locale held in
                // resources.
                if (getResources().getBoolean(R.bool.full_rss_date_in_content)) {
                    // The date of the article is shown in the page. We convert the date string from
                    // "yyyyMMdd" format to the format specified in the resources.
                    String date = DateHelper.convertYYYYMMDD2Format(fullRSS.getPublished(),
                            context.getString(R.string.full_rss_date_format), context.getString(R.string.custom_locale));
                    // All uppercase or only the first letter of a sentence uppercase depending on the value specified in
                    // the resource.
                    if (getResources().getBoolean(R.bool.full_rss_date_all_uppercase)) {
                        // Uses the device's default locale for the uppercase conversion.
                        date = date.toUpperCase();
                    } else {
                        date = StringHelper.upperCaseFirstLetter(date);
                    }
                    contentDate.setText(date);
                } else {
                    // Otherwise the date is not shown, so we hide the text view with the date.
                    contentDate.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * This method is called on another thread to load the content.
     */
    public void loadContent() {
        // Runs on a worker thread through Load, and is public for the same reason as loadList.
        final AbstractServerActivity activity = activitySoftReference.get();
        if (activity != null) {
            try {
                // The local copy works as a cache: the source is downloaded only when no file
                // exists for this item's local name. A second request for the same item reads the
                // stored file.
                final Storage storage = Storage.getStorage(context);
                final String localURL = fullRSS.getLocalName(context);
                if (!storage.doesFileExists(localURL)) {
                    final InputStream in = URLHelper.getInputStream(fullRSS.getSource());
                    storage.writeFile(in, localURL);
                }
                // The WebView may only be touched on the UI thread, so the load of the local path
                // is posted there.
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateContentWithURL(storage.getFilename(localURL).getAbsolutePath());
                    }
                });
            } catch (final IOException e) {
                // Logged at debug level with the source address; the user is then told through the
                // host's networkError on the UI thread.
                Log.d(TAG, context.getString(R.string.log_io_exception_caught_while_loading_data, fullRSS.getSource()),
                        e);

                // Notify user of IO Exception
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.networkError();
                    }
                });

            }

            // Set the spinner state to not spinning.
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // This post sits outside the try, so the spinner stops after both success and
                    // failure.
                    if (!dualPane) {
                        activity.setSpinnerState(false);
                    }
                }
            });
        }
    }

    /**
     * Update the content.
     *
     * @param string
     *            The string to show.
     */
    @Deprecated
    private void updateContent(final String string) {
        // webView is null after onDestroy, so late calls do nothing.
        if (webView != null) {
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            // We load the data using the HTML mime type and indicating it is UTF-8 encoded.
            webView.loadDataWithBaseURL(getString(R.string.fake_path), string, getString(R.string.text_html), "UTF-8",
                    context.getString(R.string.fake_path));
        }
    }

    /**
     * Turns the absolute local path into a URL using a format string from resources; it is ignored
     * once the view has been destroyed.
     */
    private void updateContentWithURL(final String localLocation) {
        if (webView != null) {

            final String url = getString(R.string.file_absolute_path, localLocation);
            webView.loadUrl(url);
        }
    }

    /**
     * Passes the fragment view's width so calculateSwipe can judge the fling against the visible
     * area.
     */
    private boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX) {
        // LEFT and RIGHT count as handled even at the ends of the list where no item is found;
        // only other directions return false.
        boolean returnValue = true;
        FullRSS item = null;

        final int width = getView().getWidth();
        direction = GestureHelper.calculateSwipe(context, e1, e2, velocityX, width);

        // We only check for swipe from right to left and swipe from left to right.
        switch (direction) {
        case LEFT:
            item = getNextItem();
            break;
        case RIGHT:
            item = getPreviousItem();
            break;
        default:
            returnValue = false;
        }

        // If we found an item, show it.
        if (item != null) {
            callBack.updateShownItem(item);
        }
        return returnValue;
    }

    /**
     * We setup the previous and next buttons so that they will appear on the outer edge of the WebView. This function
     * must be called within a UI-thread.
     *
     * @param touchListener
     *            used to reset fade on the touch listener
     */
    private void setupPreviousAndNextRSSButtons(final FullRSSContentFragment fragment, final View view,
            final FullRSS rssListItem, final List<FullRSS> rssListItems, final ResetListener touchListener) {

        // getView is null before onCreateView or after the view has been destroyed, so the buttons
        // are skipped.
        if (view == null) {
            Log.w(TAG, context.getString(R.string.log_warn_getView_is_null));
            return;
        }

        final View rssButtons = view.findViewById(R.id.rss_buttons_layout);

        // Layouts without a navigation button block need no setup.
        if (rssButtons == null || fragment == null) {
            // The layout has no navigation buttons.
            return;
        }

        // With arrows turned off in resources, the whole button block is hidden and no zone gets a
        // listener.
        if (!context.getResources().getBoolean(R.bool.show_navigate_arrows)) {
            rssButtons.setVisibility(View.GONE);
        }

        else {
            final View previous = view.findViewById(R.id.rss_previous);
            // The first item has no predecessor, so its previous arrow is hidden.
            if (rssListItem.equals(rssListItems.get(0))) {
                previous.setVisibility(View.GONE);
            } else {
                // bringToFront moves the arrow above its siblings, such as the WebView, so it is
                // drawn on top.
                previous.bringToFront();
                previous.setVisibility(View.VISIBLE);
                final View previousRssZone = view.findViewById(R.id.rss_previous_zone);
                if (previousRssZone != null) {
                    // RIGHT is the direction that changeRss and onFling map to the previous item.
                    previousRssZone.setOnClickListener(new RSSNavigationButtonListener(fragment, touchListener,
                            GestureHelper.Swipe.RIGHT));
                }
            }

            final View next = view.findViewById(R.id.rss_next);
            // The last item has no successor, so its next arrow is hidden.
            if (rssListItem.equals(rssListItems.get(rssListItems.size() - 1))) {
                next.setVisibility(View.GONE);
            } else {
                next.bringToFront();
                next.setVisibility(View.VISIBLE);
                final View nextRssZone = view.findViewById(R.id.rss_next_zone);
                if (nextRssZone != null) {
                    // LEFT is the direction that changeRss and onFling map to the next item.
                    nextRssZone.setOnClickListener(new RSSNavigationButtonListener(fragment, touchListener,
                            GestureHelper.Swipe.LEFT));
                }
            }
        }
    }

    /**
     * Ignores its argument, so isShowingView keeps returning false.
     */
    @Override
    public void setIsShowingView(final boolean show) {

    }

    /**
     * Runs a named public method of the fragment on the current thread by reflection; onStart and
     * loadFullRSSContent use it with new threads. The soft reference avoids holding the fragment
     * strongly while the thread waits to start.
     */
    private static class Load implements Runnable {
        private final SoftReference<FullRSSContentFragment> fullRSSSoftReference;
        private final String methodName;

        public Load(final FullRSSContentFragment fragment, final String methodName) {
            fullRSSSoftReference = new SoftReference<FullRSSContentFragment>(fragment);
            this.methodName = methodName;
        }

        @Override
        public void run() {
            final FullRSSContentFragment fragment = fullRSSSoftReference.get();
            // Skips the call when the fragment has been collected or is no longer attached to an
            // activity.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            try {
                // getMethod finds only public methods, and a null parameter-type array means a
                // method with no parameters.
                final Method method = FullRSSContentFragment.class.getMethod(methodName, (Class[]) null);
                // Exceptions thrown inside the target method arrive wrapped in
                // InvocationTargetException and are logged with their stack trace.
                method.invoke(fragment);
            } catch (final NoSuchMethodException e) {
                Log.e(TAG,
                        fragment.getString(R.string.log_warn_no_such_method, FullRSSContentFragment.class, methodName));
            } catch (final IllegalArgumentException e) {
                Log.e(TAG, fragment.getString(R.string.log_debug_illegal_argument_exception, e.getLocalizedMessage()));
            } catch (final IllegalAccessException e) {
                Log.e(TAG, fragment.getString(R.string.log_debug_illegal_access_exception, e.getLocalizedMessage()));
            } catch (final InvocationTargetException e) {
                Log.e(TAG, fragment.getString(R.string.log_debug_invocation_target_exception, e.getLocalizedMessage()),
                        e);
            } catch (final Exception e) {
                // Catches anything else, so a failing load only logs and the worker thread ends
                // quietly.
                Log.w(TAG, fragment.getString(R.string.log_error_unexpected_exception), e);
            }
        }
    }
}
