/*
 * Tests each RSS surface against the test server's feed: the kiosk's headline list and rotating
 * ticker, the full RSS list with its category buttons, offline reading and next and previous
 * arrows, the image gallery pager, and the home-screen widget. Helpers find lists through their
 * ListFragments and read rows by building adapter views. reader waits until the content fragment
 * shows the wanted item loaded from its stored copy under rss/. The widget test swaps in the
 * HomeScreen shadow of AppWidgetManager, which applies the widget's RemoteViews, and binds the
 * list's RemoteViewsService by hand as a launcher would. The last two tests cut off the feed to
 * check the stored copy and the error message.
 */
package com.velrotor.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.velrotor.reader.fragments.FullRSSContentFragment;
import com.velrotor.reader.providers.FullRSSUpdateService;
import com.velrotor.reader.providers.FullRSSWidgetProvider;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * RSS: the kiosk's headline list and ticker, the full RSS reader and the image gallery from the menu, the home-screen
 * widget, and a feed that can't be reached.
 */
public class RSSTest extends ReaderTestCase {

    /**
     * Headlines of the test feed in its order: BRIDGE at 0, DERBY at 1, FERRY at 2 and PAINTER at
     * 3 in the full list.
     */
    private static final String BRIDGE = "Harbour bridge opens after two years of work";
    private static final String DERBY = "North beats South 3-1 in the derby";
    private static final String FERRY = "Ferry timetable changes from Monday";
    private static final String PAINTER = "Interview: the painter who came home";

    private static ListView list(final FragmentActivity activity, final int id) {
        final ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentById(id);
        // Gives null while the fragment has no view, since getListView throws before the view
        // exists; callers poll until the result is non-null.
        return fragment.getView() == null ? null : fragment.getListView();
    }

    private static String headline(final ListView list, final int position) {
        // Each row is built fresh from the adapter, with no recycled view, so the headline can be
        // read even for rows not on screen.
        final View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.headline)).getText().toString();
    }

    private static FullRSSContentFragment content(final FullRSSContentActivity reader) {
        return (FullRSSContentFragment) reader.getSupportFragmentManager().findFragmentById(R.id.full_rss_content_fragment);
    }

    /** The full RSS reader once it shows the item's body, read from the stored copy. */
    private FullRSSContentActivity reader(final String title, final String guid) throws Exception {
        final FullRSSContentActivity reader = waitForActivity(FullRSSContentActivity.class);
        // The item must be the shown one and its WebView must have loaded the stored body whose
        // path ends in /rss/<guid>.html; a title match alone would pass before the body is read.
        waitFor(title, () -> content(reader) != null && content(reader).getShownItem() != null
                && content(reader).getShownItem().getTitle().equals(title)
                && String.valueOf(shadowOf((WebView) content(reader).getView().findViewById(R.id.full_content_webview)).getLastLoadedUrl()).endsWith("/rss/" + guid + ".html"));
        return reader;
    }

    /** The text the ticker shows on top. */
    private static String ticker(final KioskActivity kiosk) {
        final ViewGroup ticker = (ViewGroup) kiosk.findViewById(R.id.rss_layout);
        // The ticker's last child is the text on top; a hidden text counts as empty, so the
        // rotation shows as the text changing.
        final TextView top = (TextView) ticker.getChildAt(ticker.getChildCount() - 1);
        return top.getVisibility() == View.VISIBLE ? top.getText().toString() : "";
    }

    @Test
    public void theKioskListsTheHeadlinesAndOneOpensItsItem() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("North");
        waitFor("headlines", () -> list(kiosk, R.id.rss_list_fragment).getCount() == 3);
        final ListView headlines = list(kiosk, R.id.rss_list_fragment);
        assertEquals(BRIDGE, headline(headlines, 0));
        assertEquals(DERBY, headline(headlines, 1));

        // Row 1 is DERBY, whose guid is sport-1.
        headlines.performItemClick(null, 1, 1);

        reader(DERBY, "sport-1");
    }

    @Test
    public void shareBeforeTheItemIsLoadedDoesNothing() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("North");
        waitFor("headlines", () -> list(kiosk, R.id.rss_list_fragment).getCount() == 3);
        // The server is stopped once the headlines are in, so the item can't be fetched and the
        // reader has nothing shown when share is tapped; no activity is started.
        server.stop();
        list(kiosk, R.id.rss_list_fragment).performItemClick(null, 1, 1);
        final FullRSSContentActivity reader = waitForActivity(FullRSSContentActivity.class);
        waitFor("the reader's view", () -> content(reader) != null && content(reader).getView() != null);

        content(reader).getView().findViewById(R.id.share).performClick();

        assertNull(content(reader).getShownItem());
        assertNull(shadowOf((Application) context()).getNextStartedActivity());
    }

    @Test
    public void theTickerRotatesTheHeadlinesAndOneOpensItsItem() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("North");
        // The ticker starts at the first headline and moves on to the second.
        waitFor("first headline", () -> ticker(kiosk).equals(BRIDGE));
        waitFor("next headline", () -> ticker(kiosk).equals(DERBY));

        kiosk.findViewById(R.id.rss_layout).performClick();

        reader(DERBY, "sport-1");
    }

    @Test
    public void theFullRSSReaderFromTheMenu() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("North");
        chooseMenuItem(kiosk, R.id.menu_full_rss);
        final FullRSSListActivity news = waitForActivity(FullRSSListActivity.class);
        // The full list holds four items, against the kiosk's three.
        waitFor("news", () -> list(news, R.id.full_rss_list_fragment) != null && list(news, R.id.full_rss_list_fragment).getCount() == 4);
        final ListView items = list(news, R.id.full_rss_list_fragment);
        assertEquals(BRIDGE, headline(items, 0));
        assertEquals(PAINTER, headline(items, 3));
        // One item is for subscribers: the feed is limited, and the reader says so.
        assertEquals(context().getString(R.string.limited_rss_content), ShadowToast.getTextOfLatestToast());

        final ViewGroup categories = (ViewGroup) news.findViewById(R.id.list_category_buttons);
        assertEquals(View.VISIBLE, categories.getVisibility());
        // Category button 1 narrows the same list to one item, DERBY; button 0 brings back all
        // four.
        categories.getChildAt(1).performClick();
        assertEquals(1, items.getCount());
        assertEquals(DERBY, headline(items, 0));
        categories.getChildAt(0).performClick();
        assertEquals(4, items.getCount());

        // The bodies are stored as the list loads; then they are read offline.
        final Storage storage = Storage.getStorage(context());
        waitFor("bodies stored", () -> storage.doesFileExists("rss/news-1.html") && storage.doesFileExists("rss/sport-1.html")
                && storage.doesFileExists("rss/news-2.html") && storage.doesFileExists("rss/culture-1.html"));
        // With the server stopped and no network, the item opens from its stored body.
        server.stop();
        setNetwork(-1);
        items.performItemClick(null, 2, 2);
        final FullRSSContentActivity reader = reader(FERRY, "news-2");

        final View next = content(reader).getView().findViewById(R.id.rss_next);
        waitFor("arrows", () -> next.getVisibility() == View.VISIBLE);
        // The zone around the arrow takes the tap; moving from FERRY at 2 to PAINTER at 3, the
        // last item, hides the next arrow and shows the previous one.
        content(reader).getView().findViewById(R.id.rss_next_zone).performClick();
        reader(PAINTER, "culture-1");
        waitFor("arrows", () -> content(reader).getView().findViewById(R.id.rss_previous).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, content(reader).getView().findViewById(R.id.rss_next).getVisibility());

        content(reader).getView().findViewById(R.id.share).performClick();
        // Share wraps a send intent in a chooser, and the text carries the item's link.
        final Intent chooser = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("/rss/item/culture-1.html"));

        content(reader).getView().findViewById(R.id.rss_previous_zone).performClick();
        reader(FERRY, "news-2");
        // Going back to FERRY offline shows no loading-error toast.
        assertFalse(ShadowToast.showedToast(context().getString(R.string.error_loading_full_rss)));
    }

    @Test
    public void theImageGalleryFromTheMenu() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("North");
        chooseMenuItem(kiosk, R.id.menu_gallery);
        final RSSImageActivity gallery = waitForActivity(RSSImageActivity.class);
        final ViewPager pager = (ViewPager) gallery.findViewById(R.id.rss_view_pager);
        // Three images are expected; a page is found by its caption and counts as loaded once its
        // ImageView has a drawable.
        waitFor("images", () -> pager.getAdapter().getCount() == 3 && page(pager, "The new harbour bridge at dawn") != null
                && ((ImageView) page(pager, "The new harbour bridge at dawn").findViewById(R.id.rss_image_view_item_image)).getDrawable() != null);

        // The swipe runs from right to left and brings item 1.
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        waitFor("second image", () -> page(pager, "The winning goal") != null
                && ((ImageView) page(pager, "The winning goal").findViewById(R.id.rss_image_view_item_image)).getDrawable() != null);

        page(pager, "The winning goal").performClick();

        final WebPageActivity page = waitForActivity(WebPageActivity.class);
        // Tapping the image opens its item's link in the web page activity.
        assertTrue(page.getIntent().getStringExtra("com.velrotor.reader.link").endsWith("/rss/item/sport-1.html"));
    }

    /**
     * Finds the pager child showing the caption among the children already built; returns null
     * while that page isn't built, so callers poll.
     */
    private static View page(final ViewPager pager, final String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            final TextView text = (TextView) pager.getChildAt(i).findViewById(R.id.image_item_text);
            if (text != null && title.equals(text.getText().toString())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * A synthetic swipe across the view at mid-height: down at 90% of the width, moves at 70% and
     * 40%, up at 10%, over 30 ms; on a 480-pixel view, for example, x goes 432, 336, 192, 48.
     */
    private static void swipeLeft(final View view) {
        final long t = SystemClock.uptimeMillis();
        final float y = view.getHeight() / 2f;
        final float w = view.getWidth();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w * 0.7f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w * 0.4f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
    }

    /** The home screen: it shows the widget's views in an AppWidgetHostView, as a launcher does. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        /**
         * Set on each updateAppWidget call to a new host holding the applied views; it is static
         * so that the test can read the last widget shown.
         */
        static AppWidgetHostView widget;

        @Implementation
        protected void updateAppWidget(final int id, final RemoteViews views) {
            widget = new AppWidgetHostView(context());
            widget.addView(views.apply(context(), widget));
        }
    }

    @Test
    @Config(shadows = HomeScreen.class)
    public void theWidgetListsTheNewsAndOpensTheReader() throws Exception {
        final AppWidgetManager widgets = AppWidgetManager.getInstance(context());
        // Creating the widget runs the provider's update, which fills HomeScreen.widget.
        shadowOf(widgets).createWidget(FullRSSWidgetProvider.class, R.layout.full_rss_widget);
        final ListView items = (ListView) HomeScreen.widget.findViewById(R.id.items);

        // The home screen binds the list's service, has its factory load the items the first time and shows its rows.
        final Intent service = ((RemoteViewsAdapter) items.getAdapter()).getRemoteViewsServiceIntent();
        // The factory is reached through the service's binder and the interface stub;
        // onDataSetChanged runs before getCount as the first load.
        final IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(
                Robolectric.buildService(FullRSSUpdateService.class, service).create().get().onBind(service));
        factory.onDataSetChanged();
        final List<RemoteViews> rows = new ArrayList<RemoteViews>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(factory.getViewAt(i));
        }
        // The rows are shown by an ArrayAdapter that applies each RemoteViews in place of the
        // RemoteViewsAdapter's own binding; measuring and laying out at 480 × 800 makes the
        // ListView create its four children.
        items.setAdapter(new ArrayAdapter<RemoteViews>(context(), 0, rows) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                return getItem(position).apply(parent.getContext(), parent);
            }
        });
        items.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 480, 800);
        assertEquals(4, items.getChildCount());
        final TextView derby = (TextView) items.getChildAt(1).findViewById(R.id.headline);
        assertEquals(DERBY, derby.getText().toString());

        // Clicking the headline opens the reader, and the full RSS list is expected at the bottom
        // of the stack.
        derby.performClick();

        reader(DERBY, "sport-1");
        assertTrue(activities.get(0).get() instanceof FullRSSListActivity);
    }

    @Test
    public void withTheFeedUnreachableTheStoredCopyIsShown() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("North");
        chooseMenuItem(kiosk, R.id.menu_full_rss);
        final FullRSSListActivity first = waitForActivity(FullRSSListActivity.class);
        waitFor("news", () -> list(first, R.id.full_rss_list_fragment) != null && list(first, R.id.full_rss_list_fragment).getCount() == 4);
        // The first visit stores the feed, and it is closed before the feed is made unreachable.
        first.finish();
        step();

        server.stop();
        setNetwork(-1);
        chooseMenuItem(kiosk, R.id.menu_full_rss);
        final FullRSSListActivity news = waitForActivity(FullRSSListActivity.class);
        // The second visit shows the four stored items with no server and no network.
        waitFor("stored news", () -> list(news, R.id.full_rss_list_fragment) != null && list(news, R.id.full_rss_list_fragment).getCount() == 4);
    }

    @Test
    public void withTheFeedUnreachableAndNoCopyTheMessageIsShown() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("North");
        // The feed was never opened before the server stopped, so no copy exists: the error toast
        // shows and the screen closes back to the kiosk.
        server.stop();
        chooseMenuItem(kiosk, R.id.menu_full_rss);

        waitFor("message", () -> context().getString(R.string.error_loading_full_rss).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("back in the kiosk", () -> top() == kiosk);
    }
}
