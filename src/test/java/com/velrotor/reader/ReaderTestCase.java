package com.velrotor.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;

import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.stubserver.ContentServer;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * Base of the app's tests. It runs the stand-in content server on this machine (the port the URL resources name)
 * while a test runs, and plays Android's part: it starts the activities and services that the app asks for, in
 * turn, and runs the main looper while the app's threads work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ReaderTestCase {

    protected ContentServer server;

    /** The activities started, the one on top last. */
    protected final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();

    /** The activities asked for that another app on the device would answer (a chooser, the mail app, ...). */
    protected final List<Intent> elsewhere = new ArrayList<Intent>();

    /** Every activity started, in order. */
    private final List<Activity> created = new ArrayList<Activity>();

    /** The services running, one instance a class as on Android. */
    protected final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
    private int startId;

    @Before
    public void startDevice() throws Exception {
        if (System.getProperty("reader.log") != null) {
            ShadowLog.stream = System.out;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        server = new ContentServer();
        server.start();
        // The download service is bound as well as started: Android hands its binder to the app's connections.
        final ServiceController<DownloaderService> downloader = Robolectric.buildService(DownloaderService.class).create();
        services.put(DownloaderService.class, downloader);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), DownloaderService.class), downloader.get().onBind(null));
    }

    @After
    public void stopDevice() throws Exception {
        for (int i = activities.size() - 1; i >= 0; i--) {
            final ActivityController<? extends Activity> controller = activities.get(i);
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        server.stop();
        // The app's threads end once the main looper has taken their results. Left running, they would reach the
        // next test's install through the app's singletons, and hold the AsyncTask threads that all tests share.
        // What a result does to the screens already gone is past the test.
        final long end = System.currentTimeMillis() + 10000;
        while (appThreadRunning() && System.currentTimeMillis() < end) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } catch (RuntimeException e) {
                // a result for a screen already gone
            }
            Thread.sleep(20);
        }
    }

    /** Whether a thread other than this one runs the app's code (the stand-in server's aside). */
    private static boolean appThreadRunning() {
        return threadRunning(name -> name.startsWith("com.velrotor.reader.")
                && !name.startsWith(ContentServer.class.getPackage().getName())) != null;
    }

    /** A thread other than this one running code of a class whose name the test accepts, or null. */
    protected static Thread threadRunning(final Predicate<String> className) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread() && className.test(frame.getClassName())) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes the device's active network one of the given type, or none for -1. */
    protected static void setNetwork(final int type) {
        final ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = type == -1 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).clearAllNetworks();
        if (info != null) {
            shadowOf(manager).addNetwork(ShadowNetwork.newInstance(type), info);
        }
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    /** Starts the activity as the launcher would, and what it starts in turn until the main looper is idle. */
    protected <T extends Activity> T start(final Class<T> type, final Intent intent) {
        intent.setComponent(new ComponentName(context(), type));
        context().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        final int before = created.size();
        step();
        return type.cast(created.get(before));
    }

    /** The activity on top, or null. */
    protected Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** The activity on top once it is one of the given class. */
    protected <T extends Activity> T waitForActivity(final Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), () -> type.isInstance(top()));
        return type.cast(top());
    }

    /** Runs the main looper, the app's threads and what they start until the condition holds. */
    protected void waitFor(final String what, final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            step();
            Thread.sleep(20);
        }
        step();
    }

    /** Lets the app run for a while, as time passes on a device. */
    protected void pass(final long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        waitFor("time", () -> System.currentTimeMillis() >= end);
    }

    /**
     * Does what Android does with what the app asked for: starts each activity (pausing the one below, or
     * bringing back an instance that CLEAR_TOP asks for) and each service, and ends finished activities.
     */
    @SuppressWarnings("unchecked")
    protected void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            final ComponentName component = intent.resolveActivity(context().getPackageManager());
            if (component == null || !component.getPackageName().equals(context().getPackageName())) {
                elsewhere.add(intent);
                continue;
            }
            final Class<? extends Activity> type = (Class<? extends Activity>) load(component.getClassName());
            int existing = -1;
            for (int i = 0; i < activities.size(); i++) {
                if (type.isInstance(activities.get(i).get()) && !activities.get(i).get().isFinishing()) {
                    existing = i;
                }
            }
            if (existing != -1 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (activities.size() > existing + 1) {
                    activities.remove(activities.size() - 1).pause().stop().destroy();
                }
                activities.get(existing).newIntent(intent).resume();
            } else {
                final Activity below = top();
                if (below != null && !below.isFinishing()) {
                    activities.get(activities.size() - 1).pause();
                }
                activities.add(Robolectric.buildActivity(type, intent).setup());
                created.add(top());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            final Class<? extends Service> type = (Class<? extends Service>) load(intent.getComponent().getClassName());
            if (!services.containsKey(type)) {
                services.put(type, Robolectric.buildService(type, intent).create());
            }
            services.get(type).withIntent(intent).startCommand(0, ++startId);
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            final ActivityController<? extends Activity> controller = activities.get(i);
            if (controller.get().isFinishing()) {
                activities.remove(i);
                controller.pause().stop().destroy();
                if (i == activities.size() && i > 0) {
                    activities.get(i - 1).resume();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Class<?> load(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from the launcher and chooses the region on first start; returns the kiosk with its editions. */
    protected KioskActivity startAndChooseRegion(final String region) throws Exception {
        return chooseRegion(startAndAnswerRegionQuestion(), region);
    }

    /** Starts the app from the launcher and chooses OK on the region question of the first start; returns the kiosk. */
    protected KioskActivity startAndAnswerRegionQuestion() throws Exception {
        start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        final KioskActivity kiosk = waitForActivity(KioskActivity.class);
        waitFor("region question", () -> dialogWith(context().getString(R.string.region_slider_text)) != null);
        dialogWith(context().getString(R.string.region_slider_text)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return kiosk;
    }

    /** Taps the region in the region dialog once its buttons are shown; returns the kiosk with the region's editions. */
    protected KioskActivity chooseRegion(final KioskActivity kiosk, final String region) throws Exception {
        waitFor("regions shown", () -> regionButtons(kiosk) != null && regionButtons(kiosk).getChildCount() > 0 && regionButtons(kiosk).isShown());
        final ViewGroup buttons = regionButtons(kiosk);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(region)) {
                buttons.getChildAt(i).performClick();
            }
        }
        waitFor("editions of " + region, () -> onlyEditionsOf(kiosk, region.toLowerCase()));
        return kiosk;
    }

    protected static boolean onlyEditionsOf(final KioskActivity kiosk, final String customer) {
        for (int i = 0; i < editions(kiosk).getCount(); i++) {
            if (!((Provisional) editions(kiosk).getItemAtPosition(i)).getCustomer().equals(customer)) {
                return false;
            }
        }
        return editions(kiosk).getCount() > 0;
    }

    protected static ViewGroup regionButtons(final KioskActivity kiosk) {
        final DialogFragment fragment = (DialogFragment) kiosk.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.region_slider_fragment");
        return fragment == null || fragment.getView() == null ? null : (ViewGroup) fragment.getView().findViewById(R.id.region_group);
    }

    protected static Gallery editions(final KioskActivity kiosk) {
        return (Gallery) kiosk.findViewById(R.id.image_gallery);
    }

    /** The dialog on screen whose message holds the text, or null. */
    protected static AlertDialog dialogWith(final String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                final CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                if (message != null && message.toString().contains(text)) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    /**
     * Chooses the item of the activity's options menu as the user would, once it is shown (some items show only when
     * the screen's data is loaded); returns whether the activity handled it.
     */
    protected boolean chooseMenuItem(final Activity activity, final int id) throws Exception {
        final RoboMenu menu = new RoboMenu(activity);
        waitFor("menu item " + activity.getResources().getResourceEntryName(id), () -> {
            menu.clear();
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            return menu.findItem(id) != null && menu.findItem(id).isVisible() && menu.findItem(id).isEnabled();
        });
        final boolean handled = activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        step();
        return handled;
    }

    /** Each test is a new install: the app's singletons must not keep the database and storage of the last one. */
    @Before
    public void forgetTheLastInstall() throws Exception {
        final Field helper = DatabaseHelper.class.getDeclaredField("databaseHelper");
        helper.setAccessible(true);
        final Object last = helper.get(null);
        if (last != null) {
            final Field db = DatabaseHelper.class.getDeclaredField("db");
            db.setAccessible(true);
            ((SQLiteDatabase) db.get(last)).close();
            helper.set(null, null);
        }
        final Field storage = Storage.class.getDeclaredField("storage");
        storage.setAccessible(true);
        storage.set(null, null);
    }

    /** Clicks the preference with the key in the list of the preference screen. */
    protected static void clickPreference(final PreferenceActivity activity, final String key) {
        final ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("preference not shown: " + key);
    }

    /** Taps the cover of the edition in the kiosk. */
    protected static void tapEdition(final KioskActivity kiosk, final int catalog) {
        for (int i = 0; i < editions(kiosk).getCount(); i++) {
            if (((Provisional) editions(kiosk).getItemAtPosition(i)).getCatalog() == catalog) {
                editions(kiosk).performItemClick(null, i, i);
            }
        }
    }

    /**
     * Starts from the launcher, chooses South and taps its free edition 2003; returns the reader it opens, once the
     * edition is downloaded in full.
     */
    protected SpreadActivity openFreeEdition() throws Exception {
        tapEdition(startAndChooseRegion("South"), 2003);
        final SpreadActivity reader = waitForActivity(SpreadActivity.class);
        waitFor("download of south/2003", () -> {
            final CatalogID catalog = DatabaseHelper.getDatabaseHelper(context()).getCatalog("south", 2003);
            return catalog != null && catalog.getPartialContent() == AbstractCatalogData.PartialContent.Full
                    && catalog.calculateFirstNonDownloadedSetOfFiles(context(), Screen.getImageID(context().getResources())) == -1
                    && reader.getSpreadView() != null;
        });
        return reader;
    }

    /** Whether every page of the edition is on the device. */
    protected static boolean downloaded(final String customer, final int catalog) {
        final CatalogID catalogID = DatabaseHelper.getDatabaseHelper(context()).getCatalog(customer, catalog);
        final Bitmaps bitmaps = Screen.getImageID(context().getResources());
        return catalogID != null && catalogID.checkPageExists(context(), catalogID.getPages(), bitmaps)
                && catalogID.calculateFirstNonDownloadedSetOfFiles(context(), bitmaps) == -1;
    }

    /** Ends every activity, as leaving the app with the back button does. */
    protected void finishAll() {
        for (ActivityController<? extends Activity> controller : activities) {
            controller.get().finish();
        }
        step();
    }
}
