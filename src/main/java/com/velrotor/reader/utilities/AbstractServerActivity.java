/*
 * Base activity for the reader's screens that ties lifecycle callbacks to analytics tracking, a
 * shared options menu, notification dialogs and the cancelling of background work. onCreate sets
 * up the shared analytics tracker and the display metrics. onStart and onStop report to that
 * tracker, using static flags set by focus and back-press callbacks to tell a move to the
 * background apart from in-app navigation. onResume shows any push message carried in the intent,
 * then starts a thread that polls a pull-notification URL and posts its result back through the
 * shared handler. onPause removes those dialogs and terminates every registered runnable, while
 * menu selections route to other activities or to configured web links.
 */
package com.velrotor.reader.utilities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.velrotor.reader.BookmarkActivity;
import com.velrotor.reader.EditionActivity;
import com.velrotor.reader.ExternalOAuthAuthenticationActivity;
import com.velrotor.reader.FullRSSListActivity;
import com.velrotor.reader.KioskActivity;
import com.velrotor.reader.LibraryActivity;
import com.velrotor.reader.LoginActivity;
import com.velrotor.reader.MediaPlayerActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.RSSImageActivity;
import com.velrotor.reader.ReaderPreferenceActivity;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.StructureEditionActivity;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.thread.RunnableWithTerminate;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractServerActivity extends FragmentActivity {

    private static final String TAG = AbstractServerActivity.class.toString();

    protected static final int FLAGS = 0;

    /**
     * These three flags are static, so every instance of every subclass shares them and their
     * values carry across switches between activities.
     */
    private static boolean appWentToBackground = false; // A static variable to track application going background
    private static boolean isWindowFocused = false; // A static variable for detecting Action bar actions.
    private static boolean isBackPressed = false;

    //Common Handler for all classes inheriting AbstractServerActivity
    private final Handler handler = new Handler();

    /**
     * Filled by setDisplayMetrics in onCreate; getDisplayMetrics returns this same instance, so
     * callers see any later refresh.
     */
    private final DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Weak references, so remembering a fragment here does not keep it alive after the fragment
     * manager drops it. Entries are only added, never removed, and getFragments skips cleared
     * ones.
     */
    private final List<WeakReference<Fragment>> fragmentList = new ArrayList<WeakReference<Fragment>>();

    /**
     * Set while a pull-notification dialog is shown, so that onPause can remove it.
     */
    private AlertDialogFragment pullNotificationDialog;

    /**
     * True between onResume and onPause. showPullNotificationMessage only opens a dialog while
     * this is true, so a message that arrives from the polling thread after onPause waits in
     * pullNotificationMessage.
     */
    private boolean resumed = false;

    /**
     * Pending pull message text; it is cleared once its dialog is shown, so each message appears
     * once.
     */
    private String pullNotificationMessage;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDisplayMetrics();
        // Must run before onStart, which calls getTracker; getTracker throws
        // UnsupportedOperationException if no tracker exists. setupTracker creates the tracker
        // only once per process but refreshes its context on every call.
        AnalyticsUtilities.setupTracker(getApplicationContext());
    }

    /**
     * Reads the current display size and density into the shared displayMetrics instance.
     */
    public void setDisplayMetrics() {
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume read, through getIntent, a push-notification
        // extra delivered to an activity that is already running.
        setIntent(intent);
    }

    /**
     * Dialog for a push message taken from the intent; it is kept so that onPause can remove it.
     */
    private AlertDialogFragment pushNotificationDialog;

    @Override
    public void onStart() {
        // Clears the background flag before tracking starts, so the next onStop reports a finished
        // page visit only if the app is detected leaving again.
        applicationWillEnterForeground();
        super.onStart();
        // isPageVisit is false here; subclasses may override it to change what the start event
        // reports.
        AnalyticsUtilities.getTracker().trackActivityStart(this, isPageVisit());
    }

    private void applicationWillEnterForeground() {
        if (appWentToBackground) {
            appWentToBackground = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs after super.onStop and before the tracking call, so isPageVisitDone already
        // reflects whether this stop was the app leaving the foreground.
        applicationDidEnterBackground();
        AnalyticsUtilities.getTracker().trackActivityStop(this, isPageVisitDone());
    }

    /**
     * On minimizing the application,onWindowFocusChanged  is gives false as same as Action bar actions.
     * but onBackPressed is true only, for the back in Action bar and hard key.
     * Detecting only the background on by setting the flag isWindowFocused.
     */
    public void applicationDidEnterBackground() {
        // Example: pressing Home leaves isWindowFocused false after the focus loss, so the flag
        // becomes true. After a back press, onWindowFocusChanged forces isWindowFocused to true,
        // so the stop counts as navigation.
        if (!isWindowFocused) {
            appWentToBackground = true;
        }
    }

    /**
     * setting true, if the current class is non starter activity.
     * <p/>
     * For the top activities, onBackPressed for the system_bar, but not for Action bar
     * For the non top activities,onBackPressed for both system_bar and action bar.
     */
    @Override
    public void onBackPressed() {

        // The flag is set before super.onBackPressed, which can finish the activity and cause the
        // focus loss that consumes the flag in onWindowFocusChanged.
        if (ActivityUtility.isNonStartActivity(this)) {
            isBackPressed = true;
        }
        super.onBackPressed();
    }

    /**
     * setting true for the back in actionbar. has no effect for top activities, since onBackPressed for the back actions of SystemBar also.
     */
    protected void setBackPressed() {
        isBackPressed = true;
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // A focus loss right after a back press counts as focused: the back flag is consumed and
        // isWindowFocused is forced to true, so the following onStop does not mark the app as
        // backgrounded. Any other change simply records hasFocus.
        isWindowFocused = hasFocus;
        if (isBackPressed && !hasFocus) {
            isBackPressed = false;
            isWindowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Default value for the start event; subclasses override it to report a page visit.
     */
    protected boolean isPageVisit() {
        return false;
    }

    /**
     * Reports whether the latest stop was detected as the app going to the background.
     */
    protected boolean isPageVisitDone() {
        return appWentToBackground;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the activity resumed before any dialog code runs, since
        // showPullNotificationMessage checks this flag.
        resumed = true;
        showPushNotification();
        // Shows a pull message that arrived while paused before a new poll is started.
        showPullNotificationMessage();
        // Starts a fresh network poll on every resume; any message it finds is shown through the
        // handler only if the activity is still resumed.
        showPullNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first, so a poll result posted after this point is kept in
        // pullNotificationMessage instead of opening a dialog.
        resumed = false;

        // Dialogs are removed rather than kept across a pause. Neither returns on the next resume,
        // because the push extra was removed from the intent and the pull message was cleared when
        // each was shown.
        if (pullNotificationDialog != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(pullNotificationDialog);
            fragmentTransaction.commit();
            pullNotificationDialog = null;
        }

        if (pushNotificationDialog != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(pushNotificationDialog);
            fragmentTransaction.commit();
            pushNotificationDialog = null;
        }

        // Terminates every runnable registered through either add method and forgets them, so each
        // registration lasts only until the next pause.
        stopActivityThreads();
    }

    /**
     * Unkeyed registrations, held as weak references so this list does not keep finished runnables
     * alive.
     */
    private List<WeakReference<RunnableWithTerminate>> runnablesToBeTerminated = new ArrayList<WeakReference<RunnableWithTerminate>>();

    /**
     * Add a runnable that must terminate if the activity is paused
     */
    protected void addRunnableToBeTerminatedOnPause(final RunnableWithTerminate runnable) {
        runnablesToBeTerminated.add(new WeakReference<RunnableWithTerminate>(runnable));
    }

    /**
     * Keyed registrations, holding at most one runnable per identifier.
     */
    private Map<String, WeakReference<RunnableWithTerminate>> runnableToBeTerminated = new HashMap<String, WeakReference<RunnableWithTerminate>>();

    /**
     * Add a runnable that must terminate if the activity is paused. If a runnable with the same identifier is in the
     * list the previous runnable will be terminated.
     */
    protected void addRunnableToTerminateOnPause(final String identifier, final RunnableWithTerminate runnable) {
        // Example: registering runnable B under identifier x while A is stored under x calls
        // A.terminate and then stores B. If A has already been collected, only the replacement
        // happens.
        WeakReference<RunnableWithTerminate> previousRunnable = runnableToBeTerminated.get(identifier);
        if (previousRunnable != null) {
            RunnableWithTerminate previous = previousRunnable.get();
            if (previous != null) {
                previous.terminate();
            }
        }
        runnableToBeTerminated.put(identifier, new WeakReference<RunnableWithTerminate>(runnable));
    }

    /**
     * Terminates the list entries first and then the map entries, skipping references already
     * cleared, and empties both containers.
     */
    private void stopActivityThreads() {
        for (WeakReference<RunnableWithTerminate> runnableWeakReference : runnablesToBeTerminated) {
            RunnableWithTerminate runnable = runnableWeakReference.get();
            if (runnable != null) {
                runnable.terminate();
            }
        }
        runnablesToBeTerminated.clear();
        for (WeakReference<RunnableWithTerminate> runnableWeakReference : runnableToBeTerminated.values()) {
            RunnableWithTerminate runnable = runnableWeakReference.get();
            if (runnable != null) {
                runnable.terminate();
            }
        }
        runnableToBeTerminated.clear();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Use a 32-bit window format
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // Inflates the shared menu, and then each setup step enables or hides items according to
        // resource flags. Items missing from the inflated menu are skipped by the null checks.
        // When a flag is off, most steps leave the item in the state the menu resource gives it.
        inflater.inflate(R.menu.kiosk_view_menu, menu);
        setupLinkMenuItems(menu);
        setupDemoMenuItem(menu);
        setupFullRSSMenuItem(menu);
        setupRegionMenuItem(menu);
        setupEditionMenuItem(menu);
        setupHelpMenuItem(menu);
        setupExternalOAuthMenuItem(menu);
        setupBookmarks(menu);
        setupMediaPlayerItem(menu);
        return true;
    }

    /**
     * Common method to open Search.
     *
     * @param item - Search menu item
     */
    public void startSearch(final MenuItem item) {
    }

    private void setupExternalOAuthMenuItem(final Menu menu) {
        // Only when external OAuth is enabled, this shows login or logout but never both,
        // depending on whether a stored access token exists. Example: with a token, login is
        // hidden and disabled while logout is visible and enabled.
        if (getResources().getBoolean(R.bool.use_external_oauth)) {
            boolean hasAccessToken = ExternalOAuthAuthenticationActivity.hasAccessToken(getApplicationContext());
            final MenuItem loginMenuItem = menu.findItem(R.id.menu_login);
            final MenuItem logoutMenuItem = menu.findItem(R.id.menu_logout);
            if (loginMenuItem != null) {
                loginMenuItem.setEnabled(!hasAccessToken);
                loginMenuItem.setVisible(!hasAccessToken);
            }
            if (logoutMenuItem != null) {
                logoutMenuItem.setEnabled(hasAccessToken);
                logoutMenuItem.setVisible(hasAccessToken);
            }
        }
    }

    private void setupBookmarks(final Menu menu) {
        if (getResources().getBoolean(R.bool.use_bookmarks)) {
            final MenuItem menuItem = menu.findItem(R.id.menu_bookmark);
            if (menuItem != null) {
                menuItem.setEnabled(true);
                menuItem.setVisible(true);
            }
        }
    }

    private void setupHelpMenuItem(final Menu menu) {
        String helpURL = getString(R.string.help_url);
        // An empty help_url string leaves the item as the resource defines it; any non-empty value
        // enables and shows it.
        if (!"".equals(helpURL)) {
            final MenuItem menuItem = menu.findItem(R.id.menu_help);
            if (menuItem != null) {
                menuItem.setEnabled(true);
                menuItem.setVisible(true);
            }
        }
    }

    private void setupEditionMenuItem(final Menu menu) {
        // Enabled by the edition_view_enabled flag; on selection, startEditionActivity picks the
        // edition screen from the configured start class.
        if (getResources().getBoolean(R.bool.edition_view_enabled)) {
            final MenuItem editionMenuItem = menu.findItem(R.id.menu_edition);
            if (editionMenuItem != null) {
                editionMenuItem.setEnabled(true);
                editionMenuItem.setVisible(true);
            }
        }
    }

    private void setupFullRSSMenuItem(final Menu menu) {
        if (getResources().getBoolean(R.bool.full_rss_enabled)) {
            final MenuItem fullRSSMenuItem = menu.findItem(R.id.menu_full_rss);
            if (fullRSSMenuItem != null) {
                fullRSSMenuItem.setEnabled(true);
                fullRSSMenuItem.setVisible(true);
            }
        }
    }


    private void setupMediaPlayerItem(final Menu menu) {
        if (getResources().getBoolean(R.bool.enable_live_video_stream)) {
            final MenuItem menuItem = menu.findItem(R.id.menu_media_player);
            if (menuItem != null) {
                menuItem.setVisible(true);
                menuItem.setEnabled(true);
            }
        }
    }

    private void setupDemoMenuItem(final Menu menu) {
        final String demoCustomer = getString(R.string.demo_catalog_customer);
        final int demoCatalog = getResources().getInteger(R.integer.demo_catalog_catalog);
        // Both a positive catalog number and a non-empty customer string are required. Example:
        // catalog 0 leaves the item untouched even if the customer string is set.
        if (demoCatalog > 0 && demoCustomer != null && demoCustomer.length() > 0) {
            final MenuItem demoMenuItem = menu.findItem(R.id.menu_demo);
            if (demoMenuItem != null) {
                demoMenuItem.setEnabled(true);
                demoMenuItem.setVisible(true);
            }
        }
    }


    /**
     * Unlike the other setup steps, this one actively hides its item, and it is protected so that
     * a subclass can override it.
     */
    protected void setupRegionMenuItem(final Menu menu) {
        // Hidden per default
        MenuItem menuItem = menu.findItem(R.id.menu_region);
        if (menuItem != null) {
            menuItem.setEnabled(false);
            menuItem.setVisible(false);
        }
    }

    private void setupLinkMenuItems(final Menu menu) {
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        // Stays false, and is returned as false, for an ID that matches no branch and no
        // configured link.
        boolean completed = false;

        int itemId = item.getItemId();
        if (startExternalLinkActivity(itemId)) {
            return true;
        } else if (itemId == android.R.id.home) {
            menuHomeSelected();
            completed = true;
        } else if (itemId == R.id.menu_login) {
            // Login goes to the external OAuth flow when that is enabled, and otherwise to the
            // app's own login screen.
            if (getResources().getBoolean(R.bool.use_external_oauth)) {
                ExternalOAuthAuthenticationActivity.startAuthentication(this);
            } else {
                LoginActivity.startLoginActivity(this);
            }
            completed = true;
        } else if (itemId == R.id.menu_logout) {
            // Without external OAuth, the logout selection starts nothing but is still reported as
            // handled.
            if (getResources().getBoolean(R.bool.use_external_oauth)) {
                ExternalOAuthAuthenticationActivity.startLogout(this);
            }
            completed = true;
        } else if (itemId == R.id.menu_library) {
            LibraryActivity.startLibraryActivity(this, false, -1);
            completed = true;
        } else if (itemId == R.id.menu_preferences) {
            completed = true;
            ReaderPreferenceActivity.startReaderPreferenceActivity(this);
        } else if (itemId == R.id.menu_info) {
            completed = true;
            // The info URL is a format string filled with the app's version string resource.
            String url = getString(R.string.info_url, getString(R.string.version));
            WebPageActivity.startWebPageActivity(this, url);
        } else if (itemId == R.id.menu_demo) {
            completed = true;
            SpreadActivity.startSpreadActivityWithDemoCatalog(this);
        } else if (itemId == R.id.menu_full_rss) {
            completed = true;
            startFullRssListActivity();
        } else if (itemId == R.id.menu_media_player) {
            completed = true;
            MediaPlayerActivity.start(this);
        } else if (itemId == R.id.menu_edition) {
            completed = true;
            startEditionActivity();
        } else if (itemId == R.id.menu_kiosk) {
            completed = true;
            startKioskActivity(item);
        } else if (itemId == R.id.menu_bookmark) {
            completed = true;
            BookmarkActivity.startBookmarkActivity(this);
        } else if (itemId == R.id.menu_help) {
            completed = true;
            startHelpPage();
        } else if (itemId == R.id.menu_contact) {
            startContactPage();
            completed = true;
        } else if (itemId == R.id.menu_web_tv) {
            startWebTvPage();
            completed = true;
        } else if (itemId == R.id.menu_gallery) {
            startRssImage();
            completed = true;
        } else {
            // menu_link_ids, menu_links, menu_links_small_devices and menu_links_open_external are
            // parallel arrays matched by index. An index past the end of menu_links is never
            // matched, and missing small-device or open-external entries default to an empty link
            // and 0.
            List<Integer> linkIDs = ResourcesUtilities.getArrayResourceIDs(getApplicationContext(), R.array.menu_link_ids);
            if (linkIDs.size() > 0) {
                String[] links = getResources().getStringArray(R.array.menu_links);
                String[] linksSmallDevices = getResources().getStringArray(R.array.menu_links_small_devices);
                TypedArray linksOpenExternal = getResources().obtainTypedArray(R.array.menu_links_open_external);
                for (int i = 0; i < linkIDs.size(); i++) {
                    if (i < links.length) {
                        if (itemId == linkIDs.get(i)) {
                            String linkSmallDevice = "";
                            if (i < linksSmallDevices.length) {
                                linkSmallDevice = linksSmallDevices[i];
                            }
                            int openExternalLink = 0;
                            if (i < linksOpenExternal.length()) {
                                openExternalLink = linksOpenExternal.getResourceId(i, 0);
                            }
                            // An open-external resource ID of 0 opens the link inside the app; any
                            // non-zero ID hands it to the system as an ACTION_VIEW intent.
                            // Example: index 2 with open-external 0 and an empty small-device
                            // entry opens menu_links[2] in WebPageActivity.
                            if (openExternalLink == 0) {
                                startedWebPageActivity(links[i], linkSmallDevice);
                            } else {
                                startedWebActivity(links[i], linkSmallDevice);
                            }
                            completed = true;
                            break;
                        }
                    }
                }
            }
        }
        return completed;
    }

    private boolean startExternalLinkActivity(int itemId) {
        return false;
    }

    /**
     * On a screen that is not big, a non-empty small-device link takes precedence; otherwise the
     * regular link is used if it is non-empty. Returns false, opening nothing, when neither link
     * applies.
     */
    private boolean startedWebPageActivity(final String link, final String smallDeviceLink) {
        boolean started = false;
        if (!Screen.isBigScreen(getResources()) && StringHelper.isStringNonEmpty(smallDeviceLink)) {
            WebPageActivity.startWebPageActivity(this, smallDeviceLink);
            started = true;
        } else if (StringHelper.isStringNonEmpty(link)) {
            WebPageActivity.startWebPageActivity(this, link);
            started = true;
        }
        return started;
    }

    /**
     * Same choice of link as startedWebPageActivity, but the URL goes to whatever app handles
     * ACTION_VIEW for it instead of the in-app web page.
     */
    private boolean startedWebActivity(final String link, final String smallDeviceLink) {
        boolean started = false;
        if (!Screen.isBigScreen(getResources()) && StringHelper.isStringNonEmpty(smallDeviceLink)) {
            Uri uri = Uri.parse(smallDeviceLink);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            started = true;
        } else if (StringHelper.isStringNonEmpty(link)) {
            Uri uri = Uri.parse(link);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            started = true;
        }
        return started;
    }

    /**
     * With a network the main activity starts, and without one the library activity does. Either
     * way this activity finishes, so it is not left beneath the new screen.
     */
    protected void menuHomeSelected() {
        if (NetworksUtility.isNetworkAvailable(getApplicationContext())) {
            ActivityUtility.startMainActivity(this, null);
        } else {
            LibraryActivity.startLibraryActivity(this, true, 0);
        }
        finish();
    }

    /**
     * Same network check and finish as menuHomeSelected, but the screen started when online is the
     * kiosk.
     */
    protected final void startKioskActivity(MenuItem item) {
        if (NetworksUtility.isNetworkAvailable(getApplicationContext())) {
            KioskActivity.startKioskActivity(this, null, false, 0);
        } else {
            LibraryActivity.startLibraryActivity(this, true, 0);
        }
        finish();
    }

    private void startFullRssListActivity() {
        // Passes the RSS authentication URL and the should_check_fullrss_access flag to the full
        // RSS list.
        final String server = getResources().getString(R.string.url_rss_authenticate);
        FullRSSListActivity.startFullRSSActivity(this, null, server, Boolean.valueOf(getResources().getBoolean(R.bool.should_check_fullrss_access)));
    }

    private void startEditionActivity() {
        // The configured start class name decides the screen: a name containing
        // StructureEditionActivity selects the structure variant, and any other name selects the
        // plain edition activity.
        String start_activity = getResources().getString(R.string.start_class);
        if (start_activity.contains("StructureEditionActivity")) {
            StructureEditionActivity.start(this, null, false);
        } else {
            EditionActivity.start(this, null, false);
        }
    }

    protected void startContactPage() {
        WebPageActivity.startWebPageActivity(this, getResources().getString(R.string.contact_url));
    }

    protected void startHelpPage() {
        WebPageActivity.startWebPageAsHelp(this);
    }

    public void startHelp(MenuItem menuItem) {
        startHelpPage();
    }

    protected void startWebTvPage() {
        WebPageActivity.startWebPageActivity(this, getResources().getString(R.string.web_page_link));
    }

    protected void startRssImage(){
        RSSImageActivity.start(this, null, null);
    }

    protected List<Fragment> getFragments() {
        // Builds a new list of the fragments still reachable, in attach order; changing it does
        // not affect the tracked references.
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        for (WeakReference<Fragment> fragmentReference : fragmentList) {
            Fragment fragment = fragmentReference.get();
            if (fragment != null) {
                fragments.add(fragment);
            }
        }
        return fragments;
    }

    /**
     * One handler for the activity's lifetime; the pull-notification thread posts its result
     * through it.
     */
    public final Handler getHandler() {
        return handler;
    }

    public final DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    public abstract void setSpinnerState(boolean visible);

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Each attach adds a new entry, so a fragment attached twice appears twice in
        // getFragments.
        fragmentList.add(new WeakReference<Fragment>(fragment));
    }

    private void showPushNotification() {
        final String pushNotificationMessage = ActivityUtility.get(getIntent(), null,
                "com.velrotor.reader.push_notification_message",
                null);
        // Without the extra, nothing happens. Removing it after showing means a later resume with
        // the same intent does not show the message again.
        if (pushNotificationMessage != null) {
            pushNotificationDialog = AlertDialogFragment.newInstance("PUSH_NOTIFICATION",
                    R.string.google_push_messaging,
                    pushNotificationMessage,
                    R.string.ok
            );
            pushNotificationDialog.show(getSupportFragmentManager(), "PUSH_NOTIFICATION");
            getIntent().removeExtra("com.velrotor.reader.push_notification_message");
        }
    }

    /** Shows the pull notification that arrived, once the activity is resumed. */
    private void showPullNotificationMessage() {
        // Called from onResume and from the handler after a poll. While the activity is paused,
        // the message stays pending until the next onResume.
        if (resumed && pullNotificationMessage != null) {
            pullNotificationDialog = AlertDialogFragment.newInstance("PULL_NOTIFICATION", R.string.notification_headline, pullNotificationMessage, R.string.ok);
            pullNotificationDialog.show(getSupportFragmentManager(), "PULL_NOTIFICATION");
            pullNotificationMessage = null;
        }
    }

    protected void showPullNotification() {
        final String customer = getString(R.string.main_prefix);
        // An empty main_prefix string turns polling off.
        if (customer.length() != 0) {
            // The first request uses an empty final argument. Its response is parsed as JSON with
            // an integer id and a string message.
            final String url = getString(R.string.url_pull_notification, customer, "");
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream inputStream = URLHelper.getInputStream(url);
                        String data = StreamHandling.getContent(inputStream);
                        JSONObject json = new JSONObject(data);
                        int id = json.getInt("id");
                        int lastId = ReaderPreferenceUtilities.getPreferencesInt(getApplicationContext(), "PULL_NOTIFICATION_ID");
                        // The ID of the last notification handled persists in preferences, so a
                        // message appears once even across restarts. Example: stored 5 and fetched
                        // 6 stores 6, posts the message and requests the URL again with 6;
                        // fetching 6 on a later poll changes nothing.
                        if (lastId != id) {
                            // A new event
                            ReaderPreferenceUtilities.setPreferenceValue(getApplicationContext(), "PULL_NOTIFICATION_ID", id);
                            final String message = json.getString("message");
                            // The message is applied on the handler's thread, so
                            // pullNotificationMessage and the dialog are touched there and not on
                            // this worker thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pullNotificationMessage = message;
                                    showPullNotificationMessage();
                                }
                            });
                            // Runs after the new ID is stored and the message is posted, so a
                            // failure here is only logged and does not undo either.
                            updateReceiverCount(id, customer);
                        }
                    } catch (IOException e) {
                        // Network and JSON errors end this poll with a debug log entry, and the
                        // next resume polls again.
                        Log.d(TAG, getString(R.string.log_io_exception_caught_while_loading_data, url));
                    } catch (JSONException e) {
                        Log.d(TAG, getString(R.string.log_error_json_exception, e.getMessage()));
                    }
                }

                // Requests the pull-notification URL formatted with the new ID and reads the
                // response to the end, discarding its content.
                private void updateReceiverCount(final int id, String customer) throws IOException {
                    String url = getString(R.string.url_pull_notification, customer, id);
                    InputStream inputStream = URLHelper.getInputStream(url);
                    StreamHandling.getContent(inputStream);
                }
            })).start();
        }
    }
}
