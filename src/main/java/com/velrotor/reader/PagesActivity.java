package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageView;

import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.listener.gesture.GestureHelper.Swipe;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.model.network.ScrollHandler;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.ActivityUtility.ActivityAction;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.adapters.PagesAdapter;
import com.velrotor.reader.view.images.PagesHolder;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;

/**
 * Displays all the pages in a catalog.
 */
public class PagesActivity extends AbstractReaderActivity implements PostUpdater {

    private static final String TAG = PagesActivity.class.toString();
    private ImageView previous;
    private ImageView next;
    private PagesAdapter pagesAdapter;
    private MotionEvent lastMotionEvent;
    private CatalogID catalogID = null;
    private Storage storage;
    private int sectionNumber = 0;
    private int page = 1;
    private int scrollTo = -1;
    private int pageSpacing;
    private int pageWidth;
    private int librarySpacing;
    private int columnWidth;
    private GridView gv;
    private List<Section> sections = null;
    private Section section = null;
    private ScrollHandler scrollHandler;
    private int mScrollState = 0;
    private boolean fingerUp = true;
    private boolean isDoneLoading = false;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.pages_view);
        getWindowManager().getDefaultDisplay().getMetrics(getDisplayMetrics());
        catalogID = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.catalog");
        if (catalogID == null) {
            Log.d(TAG, getString(R.string.log_error_catalog_not_found));
            finish();
        }
        storage = Storage.getStorage(getApplicationContext());
        handleIntent(getIntent(), savedInstanceState);

        pageWidth = getResources().getInteger(R.integer.page_size);
        pageSpacing = getResources().getInteger(R.integer.pages_spacing);
        librarySpacing = getResources().getInteger(R.integer.library_spacing);

        if (pageWidth * 2 + pageSpacing > getDisplayMetrics().widthPixels) {
            pageWidth = (int) (pageWidth * 0.66F);
        }

        columnWidth = pageWidth * 2 + pageSpacing;
        prepareUserInterface();

        ActivityUtility.setProgressBarVisibility(this, true);
        scrollHandler = new ScrollHandler(PagesActivity.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        new Thread(new Runnable() {
            public void run() {
                final boolean isNotSectionNull = (section != null);
                if (isNotSectionNull) {
                    getHandler().post(new Runnable() {
                        public void run() {
                            pagesAdapter = new PagesAdapter(PagesActivity.this, section);
                            gv.setAdapter(pagesAdapter);
                        }
                    });
                }

                final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
                final List<Section> loadedSections = databaseHelper.getSections(catalogID);

                getHandler().post(new Runnable() {
                    public void run() {
                        sections = loadedSections;
                        if (section == null) {
                            section = getSectionToShow();
                        }
                        setupUserInterface();
                        isDoneLoading = true;

                        if (!isNotSectionNull) {
                            pagesAdapter = new PagesAdapter(PagesActivity.this, section);
                            gv.setAdapter(pagesAdapter);
                        } else {
                            gv.invalidateViews();
                        }

                        ActivityUtility.setProgressBarVisibility(PagesActivity.this, false);
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem menuPages = menu.findItem(R.id.menu_pages);
        Compatibility.get().disableMenuButton(menuPages);
        return true;
    }

    
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        outState.putSerializable("com.velrotor.reader.catalog", catalogID);

        outState.putInt("com.velrotor.reader.section", sectionNumber);
        outState.putInt("com.velrotor.reader.page", page);
        outState.putSerializable("com.velrotor.reader.section_object", section);
        if (gv.getSelectedItemPosition() != GridView.INVALID_POSITION) {
            int scroll = gv.getSelectedItemPosition();
            outState.putInt("com.velrotor.reader.scroll", scroll);
        } else if (scrollTo != -1) {
            outState.putInt("com.velrotor.reader.scroll", scrollTo);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onPause() {
        super.onPause();
        mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    }

    public void postUpdate() {
        new Thread(new HandlePageUpdate(this)).start();
    }

    /**
     * Get the current page number. Page number, is relative to the catalog not
     * the section.
     * 
     * @return the current page number.
     */
    public final int getCurrentPageNumber() {
        return section.getFirst();
    }

    @Override
    public final CatalogID getCatalogID() {
        return this.catalogID;
    }

    @Override
    ArchiveSearchResultSet getResultSet() {
        return null;
    }
    
    /**
     * Gets the gap between two thumbnails.
     * 
     * @return the gap between two thumbnails.
     */
    public int getPageSpacing() {
        return pageSpacing;
    }

    /**
     * Gets the width of the thumbnail.
     * 
     * @return the width of the thumbnail.
     */
    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * Gets the space between the thumbnail and the edge of the list.
     * 
     * @return the space between the thumbnail and the edge of the list.
     */
    public int getLibrarySpacing() {
        return librarySpacing;
    }

    public String getLocalFilename(final int pageId) {
        return catalogID.getLocalFileLocation(getApplicationContext(), Screen.getImageID(getResources()), pageId);
    }

    /**
     * Determine if it seems the activity is in a mode where it's possible to
     * load thumbnails from the disk.
     * 
     * @return true if this activity is in page scrolling mode, otherwise false
     */
    public boolean canLoadBitmaps() {
        return getScrollState() != OnScrollListener.SCROLL_STATE_FLING && fingerUp && isDoneLoading;
    }

    public InputStream loadBitmap(int pageId) {
        return storage.loadFile(getLocalFilename(pageId), getResources().getBoolean(R.bool.debug));
    }

    public int getScrollState() {
        return mScrollState;
    }

    /**
     * Center all user interface elements, populate with data from database, do
     * animation and such.
     */
    private void setupUserInterface() {
        final String sectionName = section.getName();
        final String topBarTitle = getResources().getString(R.string.pages_activity_title);
        if (topBarTitle.length() > 0) {
            ActivityUtility.setTitle(this, topBarTitle);
        } else {
            if(getResources().getBoolean(R.bool.show_section_name) && getResources().getBoolean(R.bool.catalog_have_sections)) {
                ActivityUtility.setTitle(this, sectionName);    
            } else {
                ActivityUtility.setTitle(this, getString(R.string.empty));
            }
        }

        if (sectionNumber == 0) {
            previous.setVisibility(View.INVISIBLE);
        } else {
            previous.setVisibility(View.VISIBLE);
        }

        if (sectionNumber == sections.size() - 1) {
            next.setVisibility(View.INVISIBLE);
        } else {
            next.setVisibility(View.VISIBLE);
        }

        setupGridViewGestureListener(gv);

        if (scrollTo != -1) {
            gv.setSelection(scrollTo);
        }
    }

    /**
     * Populate user interface elements
     */
    private void prepareUserInterface() {
        gv = (GridView) findViewById(R.id.pages_layout);
        gv.setColumnWidth(columnWidth);
        gv.setHorizontalSpacing(librarySpacing);
        gv.setVerticalSpacing(librarySpacing);

        gv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                startPageActivity(view, position);
            }
        });

        gv.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if(getResources().getBoolean(R.bool.activite_long_click_in_pages_activity)) {
                   startPageActivity(view, position); 
                }
                return true;
            }
        });

        previous = (ImageView) findViewById(R.id.pages_previous);
        previous.setOnClickListener(new OnPreviousClickListener());

        next = (ImageView) findViewById(R.id.pages_next);
        next.setOnClickListener(new OnNextClickListener());

        if (findViewById(R.id.actionbar_compat) != null) {
            Compatibility.get().setupActionBar(this, getString(R.string.empty));
        } else {
            Compatibility.get().removeActionBar(this);
        }
        ActivityUtility.addIndeterminateProgress(this);
    }

    private void handleIntent(final Intent intent, final Bundle savedInstanceState) {
        sectionNumber = ActivityUtility.get(intent, savedInstanceState, "com.velrotor.reader.section", sectionNumber);
        page = ActivityUtility.get(intent, savedInstanceState, "com.velrotor.reader.page", page);
        scrollTo = ActivityUtility.get(intent, savedInstanceState, "com.velrotor.reader.scroll", scrollTo);
        section = ActivityUtility.get(intent, savedInstanceState, "com.velrotor.reader.section_object");
    }

    /**
     * Start this activity for another section.
     * 
     * @param sectionId
     *            the sectionId to goto
     * @param backwards
     *            goto previous section
     */
    private void startPagesActivity(final int sectionId, final boolean backwards) {
        final Intent intent = new Intent(this, PagesActivity.class);
        intent.putExtra("com.velrotor.reader.catalog", catalogID);
        intent.putExtra("com.velrotor.reader.section", sectionId);
        intent.putExtra("com.velrotor.reader.section_object", sections.get(sectionId));
        startActivity(intent);
        finish();

        if (backwards) {
            overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        } else {
            overridePendingTransition(R.anim.slide_rigth_to_left_in, R.anim.slide_rigth_to_left_out);
        }
    }

    /**
     * Calls startPageActivity with appropriate viewpager index.
     * 
     * @param view
     *            the view where its clicked on
     * @param position
     *            the view's position in the layout
     */
    private void startPageActivity(View view, int position) {

        // Calculates the absolute center between the two pages in a spread.
        int halfWayPoint = (view.getRight() - view.getLeft()) / 2;

        // point is on right half of the spread if true, else on left half.
        if (lastMotionEvent != null && view.getLeft() + halfWayPoint < lastMotionEvent.getX()) {
            startPageActivity(position * 2);
        } else {
            startPageActivity(position * 2 - 1);
        }
    }

    /**
     * Determine if the finger is up, meaning no touch event currently.
     * 
     * @return true if no touch, otherwise false
     */
    private boolean isFingerUp() {
        return fingerUp;
    }

    /**
     * start a new PageView inside the current stack. Do not create a new task.
     * 
     * @param pvPage
     *            the view-pager page to which to scroll
     */
    private void startPageActivity(int pvPage) {
        if (pvPage < 0) {
            pvPage = 0;
        }

        int size = section.getLast() - section.getFirst();

        if (pvPage > size) {
            pvPage = size;
        }

        int currentPage = section.getFirst() + pvPage;
        SpreadActivity.startSpreadViewActivity(this, catalogID, currentPage, ActivityUtility.ActivityAction.FINISH,
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * Setup the selection, gestures and scroll handling of the grid.
     * 
     * @param grid
     *            the grid showing the pages
     */
    private void setupGridViewGestureListener(final GridView grid) {
        grid.setSelection(calculateSelectedPage());

        final GestureDetector gestureDetector = new GestureDetector(getApplicationContext(), new OnPagesGestureListener(this, sections, sectionNumber));

        grid.setOnTouchListener(new GestureTouchListener(gestureDetector));

        grid.setOnScrollListener(new PagesScrollManager());
    }

    /**
     * Gets the online location of a page image.
     * 
     * @param first
     *            page in a section
     * @return the online location of the page image
     */
    public String getURL(final int first) {
        final CatalogID catalogID = this.section.getCatalogID();
        return catalogID.getOnlineFileLocation(getApplicationContext(), Screen.getImageID(getResources()), first);
    }

    private Section getSectionToShow() {
        if (page != 1 && sectionNumber == 0) {
            for (int i = 0; i < sections.size(); ++i) {
                final Section section = sections.get(i);

                if (section.getFirst() <= page && section.getLast() >= page) {
                    sectionNumber = i;
                    break;
                }
            }
        }
        return sections.get(sectionNumber);
    }

    /**
     * Calculate the selected page in the section
     * 
     * @return the selected page in a section
     */
    private int calculateSelectedPage() {
        int offset = this.section.getFirst();
        int selectedPage = 0;

        for (int i = 0; ((i + offset) < this.section.getLast()); ++i) {
            final int calculatedPage = i * 2;
            if (page == (calculatedPage + offset) || page == (calculatedPage + offset + 1)) {
                selectedPage = i;
                break;
            }
        }
        return selectedPage;
    }

    /**
     * Send a post update message to the message handler, which in turn will notify the adapter to redraw the cells.
     */
    private void postUpdatePages() {
        final Message message = scrollHandler.obtainMessage(ScrollHandler.MESSAGE_UPDATE_PAGES, this);
        scrollHandler.removeMessages(ScrollHandler.MESSAGE_UPDATE_PAGES);
        scrollHandler.sendMessage(message);
    }
    
    /**
     * Start a new activity PagesActivity, with the given catalog
     * 
     * @param currentActivity are the current activity that should start a new one.
     * @param flags for the intent that should be created
     * @param catalogID this is catalog that should be opened
     * @param gotoPage is the page number that should be opened, if an invalid page is found, we default to page 1.
     * @param activityAction a future action to perform on the activity.
     * 
     * @throws NullPointerException if the catalogID is null.
     */
    public static void startPagesActivity(Activity currentActivity, CatalogID catalogID, int gotoPage, int intentFlags, ActivityAction activityAction) throws NullPointerException {
        if (catalogID == null) {
            throw new NullPointerException(currentActivity.getString(R.string.log_error_catalog_is_null));
        }

        final Intent intent = new Intent(currentActivity, PagesActivity.class);
        intent.putExtra("com.velrotor.reader.catalog", catalogID);

        int finalGotoPage = gotoPage;
        if (finalGotoPage < 1) {
            finalGotoPage = 1;
        }

        intent.putExtra("com.velrotor.reader.page", finalGotoPage);
        if (intentFlags > 0) {
            intent.addFlags(intentFlags);
        }
        currentActivity.startActivity(intent);
        ActivityAction.fulfill(currentActivity, activityAction);
    }

    /**
     * Inner private class that triggers load image when scrolling has stopped.
     */
    private static class HandlePageUpdate implements Runnable {
        private final SoftReference<PagesActivity> pagesActivitySoftReference;

        public HandlePageUpdate(final PagesActivity pagesActivity) {
            pagesActivitySoftReference = new SoftReference<PagesActivity>(pagesActivity);
        }

        public void run() {
            final PagesActivity pagesActivity = pagesActivitySoftReference.get();
            if (pagesActivity != null) {
                final GridView gv = pagesActivity.gv;
                final int childCount = gv.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    final View view = gv.getChildAt(i);

                    if (view != null) {
                        final PagesHolder holder = (PagesHolder) view.getTag();
                        
                        if (!holder.imageDrawn && pagesActivity.isFingerUp()) {
                            pagesActivity.getHandler().post(new Runnable() {
                                public void run() {
                                    holder.imageDrawn = pagesActivity.pagesAdapter.loadImages(holder);
                                    gv.invalidate();
                                }
                            });

                            final Resources resources = pagesActivity.getResources();
                            final int sleep = resources.getInteger(R.integer.thread_sleep_normal);
                            final boolean debug = resources.getBoolean(R.bool.debug);
                            ThreadUtilities.sleep(pagesActivity.getApplicationContext(), TAG, debug, sleep);
                        }
                    } else {
                        if (!pagesActivity.isFingerUp()) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Inner private class that manages the touch listener for the gesture
     * detector.
     */
    private class GestureTouchListener implements OnTouchListener {
        private final GestureDetector gestureDetector;

        public GestureTouchListener(final GestureDetector gestureDetector) {
            this.gestureDetector = gestureDetector;
        }

        public boolean onTouch(final View v, final MotionEvent event) {
            final int eventAction = event.getAction();
            if (lastMotionEvent != null) {
                lastMotionEvent.recycle();
            }
            lastMotionEvent = MotionEvent.obtain(event);

            fingerUp = eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL;

            if (isFingerUp() && mScrollState != OnScrollListener.SCROLL_STATE_FLING) {
                postUpdatePages();
            }
            return gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Inner private class that manages gestures for this activity
     */
    private static class OnPagesGestureListener extends SimpleOnGestureListener {
        private final int sectionNumber;
        private final List<Section> sections;
        private final SoftReference<PagesActivity> pages;

        public OnPagesGestureListener(final PagesActivity pagesActivity, final List<Section> sections, final int selectedSection) {
            this.sectionNumber = selectedSection;
            this.sections = sections;
            pages = new SoftReference<PagesActivity>(pagesActivity);
        }

        @Override
        public boolean onFling(final MotionEvent event1, final MotionEvent event2, final float velocityX, final float velocityY) {
            final PagesActivity pagesActivity = pages.get();

            if (pagesActivity != null) {
                final Swipe swipe = GestureHelper.calculateSwipe(pagesActivity.getApplicationContext(), event1, event2, velocityX, pagesActivity.getDisplayMetrics().widthPixels);

                int next;
                switch (swipe) {
                case LEFT:
                    next = sectionNumber + 1;
                    break;
                case RIGHT:
                    next = sectionNumber - 1;
                    break;
                default:
                    return false;
                }

                if (next >= 0 && next < sections.size()) {
                    boolean backwards = false;
                    if (next < sectionNumber) {
                        backwards = true;
                    }
                    pagesActivity.startPagesActivity(next, backwards);
                }
            }
            return false;
        }
    }

    /**
     * Manages which pages should be loaded.
     */
    private class PagesScrollManager implements OnScrollListener {

        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            /* Currently left empty */
        }

        public void onScrollStateChanged(AbsListView view, final int scrollState) {
            if (mScrollState == OnScrollListener.SCROLL_STATE_FLING && scrollState != OnScrollListener.SCROLL_STATE_FLING) {
                final Message message = scrollHandler.obtainMessage(ScrollHandler.MESSAGE_UPDATE_PAGES, PagesActivity.this);
                scrollHandler.removeMessages(ScrollHandler.MESSAGE_UPDATE_PAGES);

                final int updateDelay;
                if (fingerUp) {
                    updateDelay = 0;
                } else {
                    updateDelay = getResources().getInteger(R.integer.delay_medium);
                }

                scrollHandler.sendMessageDelayed(message, updateDelay);

            } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                scrollHandler.removeMessages(ScrollHandler.MESSAGE_UPDATE_PAGES);
            }
            mScrollState = scrollState;
        }
    }

    /**
     * Inner private class which triggers start of a new pages activity for the catalog.
     */
    private class OnNextClickListener implements OnClickListener {
        public void onClick(final View v) {
            startPagesActivity(sectionNumber + 1, false);
        }
    }

    /**
     * Inner private class which triggers start of a new pages activity for the catalog.
     */
    private class OnPreviousClickListener implements OnClickListener {
        public void onClick(final View v) {
            startPagesActivity(sectionNumber - 1, true);
        }
    }
}
