/*
 * Shows the article list of one catalog and keeps it in step with an article pane that sits in the
 * same activity layout. The article, catalog and page come from the activity intent or saved
 * state; an adapter is then built and attached through a Handler post, and the article to select
 * is found by ID, by page or as the first article. Dual-pane mode is chosen when the layout has a
 * visible article frame: the list highlights and scrolls to the current article and the pane
 * replaces its fragment on each change. In single-pane mode pane visibility and weights are
 * switched from integer resources, and the back key returns from the article to the list. The
 * fields article, selectedItemPosition and shownArticle are shared by click handling, swipe
 * callbacks, section buttons and loading.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.ArticlesActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Activity2Fragment;
import com.velrotor.reader.fragments.helper.ListFragmentCallback;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.view.adapters.ArticlesViewAdapter;

import java.lang.ref.SoftReference;
import java.util.Map;

public class ArticleListFragment extends ListFragment implements Activity2Fragment, ListFragmentCallback, ArticlesViewAdapter.SelectedArticle {

    private static final String TAG = ArticleListFragment.class.toString();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; both
     * loading paths post their UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onActivityCreated from whether the layout has a visible article frame.
     */
    private boolean mDualPane;
    /**
     * Adapter position of the highlighted row; starts at 1 and is set to -1 in single-pane mode
     * after loading, so nothing counts as highlighted.
     */
    private int selectedItemPosition = 1;
    private CatalogID catalogID;
    private Article article;
    /**
     * Read with default 1; a value above 1 makes findArticle choose the first article whose page
     * is at least this value.
     */
    private int page;
    private ArticlesViewAdapter articlesViewAdapter = null;
    /**
     * True while the article pane is displayed; set by showArticle() and cleared by
     * clearSavedArticle or by showArticle(false).
     */
    private boolean shownArticle = false;
    /**
     * Swipe direction written by updateShownArticle and determineRightArticle and read by
     * setAnimation.
     */
    private GestureHelper.Swipe direction;
    private TextView articleBarTitle = null;
    /**
     * Background loader thread; onStop and loadArticleDataHelper set this to null.
     */
    private Thread loadArticles = null;

    public ArticleListFragment() {
    }

    /*
     * Fragment lifecycle methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is dereferenced inside, so this relies on the fragment already being
        // attached, which holds by onCreate.
        handleIntent(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With neither a catalog nor an article there is nothing to list, so the host activity is
        // closed.
        if (catalogID == null && article == null) {
            getActivity().finish();
            return;
        }

        View articleFrame = getActivity().findViewById(R.id.article_fragment);
        mDualPane = articleFrame != null && articleFrame.getVisibility() == View.VISIBLE;
        articleBarTitle = (TextView) getActivity().findViewById(R.id.articlebar_title);

        // A preselected article in single-pane mode is opened at once; otherwise the flag is reset
        // and single choice mode is set, which setItemChecked in updateSelectedItem needs to mark
        // a row.
        if (article != null && !mDualPane && !shownArticle) {
            showArticle();
        } else {
            shownArticle = false;
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        // The adapter is created synchronously here, so setupSectionButtonGroup below can read its
        // part count and parts.
        loadArticleDataHelper();
        setupSectionButtonGroup();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies pane visibility and weights with the landscape or portrait resource values for
        // the new configuration, keeping the current shownArticle state.
        showArticle(shownArticle);
    }

    @Override
    public void onStart() {
        super.onStart();
        getListView().setBackgroundColor(getResources().getColor(R.color.article_list_divider));

        final ArticlesActivity articlesActivity = (ArticlesActivity) getActivity();
        // The flag is cleared first so a new intent is handled only once; article, catalog and
        // page are then re-read with the fragment arguments as the bundle, and the article is
        // shown.
        if (articlesActivity != null && articlesActivity.getOnNewIntentReceived()) {
            articlesActivity.setOnNewIntentReceived(false);
            handleIntent(getArguments());
            showArticle();
        }
        // A one-pixel divider in the same color as the list background.
        getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.article_list_divider)));
        getListView().setDividerHeight(1);
    }

    @Override
    public void clearSavedArticle() {
        article = null;
        shownArticle = false;
        final Activity activity = getActivity();
        if (activity != null && activity.getIntent() != null) {
            // Removing the extra stops a later handleIntent from reading this article back from
            // the intent.
            activity.getIntent().removeExtra("com.velrotor.reader.article");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new loader thread is started each time the view is created; it only posts
        // loadArticleDataHelper back through the handler.
        loadArticles = new Thread(new LoadArticleData(this));
        loadArticles.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loadArticles != null) {
            // The field is cleared before interrupting, so the thread is interrupted at most once.
            Thread tmp = loadArticles;
            loadArticles = null;
            tmp.interrupt();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (articlesViewAdapter != null) {
            articlesViewAdapter.stop();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in handleIntent, so a recreated fragment restores catalog, article
        // and page; page is boxed as an Integer.
        outState.putSerializable("com.velrotor.reader.catalog", catalogID);
        outState.putSerializable("com.velrotor.reader.article", article);
        outState.putSerializable("com.velrotor.reader.page", page);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The clicked row becomes the current article; determineRightArticle then finds its
        // position by ID and sets the swipe direction relative to the old selection.
        article = (Article) articlesViewAdapter.getItem(position);

        int positionOfHighestArticle = determineRightArticle();

        if (mDualPane) {
            updateSelectedItem(positionOfHighestArticle);
        }

        showArticle();
    }


    /*
     * SelectedArticle interface methods
     */

    @Override
    public int getSelectedPosition() {
        return selectedItemPosition;
    }

    @Override
    public CatalogID getCatalogID() {
        return catalogID;
    }

    @Override
    public Article getArticle() {
        return article;
    }

    /*
     * Other methods
     */

    private void setupSectionButtonGroup() {
        LinearLayout buttonGroupView = null;
        LinearLayout.LayoutParams parms = null;
        Map<Integer, String> parts = null;

        // Only when the resource flag is set and the adapter reports parts; one button is added
        // per part.
        if (getResources().getBoolean(R.bool.section_buttons_articles_list)) {
            int partCount = articlesViewAdapter.getPartCount();
            buttonGroupView = (LinearLayout) getActivity().findViewById(R.id.article_sectionbuttons);
            if (partCount > 0 && buttonGroupView != null) {
                buttonGroupView.setVisibility(View.VISIBLE);
                // Weights split the row evenly: 4 parts give weight 250 each and 3 parts give 333
                // each by integer division; every button shares this one params object.
                parms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1000 / partCount);
                parms.setMargins(4, 0, 4, 0);

                parts = articlesViewAdapter.getParts();

                for (int position : parts.keySet()) {

                    String name = parts.get(position);

                    Button button = createSectionButton(name, position);

                    button.setLayoutParams(parms);
                    button.requestLayout();
                    buttonGroupView.addView(button);
                }
            }
        }

    }

    private Button createSectionButton(String name, final int position) {
        // Inflated without a parent, so the caller sets the layout params.
        Button button = (Button) getActivity().getLayoutInflater().inflate(R.layout.article_section_name_button, null);

        button.setText(name);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The part key from getParts is used directly as an adapter position.
                article = (Article) articlesViewAdapter.getItem(position);
                updateSelectedItem(position);
                scrollToIndex();
                // In single-pane mode a section button only highlights and scrolls; the article
                // opens only in dual-pane mode.
                if (mDualPane) {
                    showArticle();
                }
            }
        });
        return button;
    }

    @Override
    public void updateShownArticle(Article article, GestureHelper.Swipe direction) {
        // Called through ListFragmentCallback when the shown article changes with a swipe; the
        // stored direction is overwritten by determineRightArticle, while scrolling uses the
        // direction passed in.
        this.article = article;
        this.direction = direction;

        int positionOfHighestArticle = determineRightArticle();

        if (mDualPane) {
            updateSelectedItem(positionOfHighestArticle);
            scrollToIndex(direction);
        }

        showArticle();
    }

    /**
     * Returns the adapter position to select. With an article or a page above 1 it defers to
     * findArticle; otherwise it takes the first article row from index 1 and adopts it as the
     * article only when a pane is shown or in dual-pane mode. Direction is LEFT when the new
     * position is before the current selection: selected 5, new 3 gives LEFT, new 5 or more gives
     * RIGHT.
     */
    private int determineRightArticle() {
        int positionOfHighestArticle = 1;
        if (article != null || page > 1) {
            positionOfHighestArticle = findArticle();
        } else {
            // Index 0 is skipped; if no article row is found the result stays 1.
            for (int i = 1; i < articlesViewAdapter.getCount(); i++) {
                if (articlesViewAdapter.getItemViewType(i) == ArticlesViewAdapter.TYPE_ARTICLE) {
                    positionOfHighestArticle = i;
                    if (shownArticle || mDualPane) {
                        article = (Article) articlesViewAdapter.getItem(positionOfHighestArticle);
                    }
                    break;
                }
            }
        }

        if (positionOfHighestArticle < selectedItemPosition) {
            this.direction = GestureHelper.Swipe.LEFT;
        } else {
            this.direction = GestureHelper.Swipe.RIGHT;
        }

        return positionOfHighestArticle;
    }


    private void handleIntent(Bundle savedInstanceState) {
        Activity activity = getActivity();
        article = ActivityUtility.get(activity.getIntent(), savedInstanceState, "com.velrotor.reader.article");
        catalogID = ActivityUtility.get(activity.getIntent(), savedInstanceState, "com.velrotor.reader.catalog");
        // A catalog missing from intent and state is taken from the article.
        if (catalogID == null && article != null) {
            catalogID = article.getCatalogID();
        }

        // The page defaults to 1 when neither source has it.
        page = ActivityUtility.get(getActivity().getIntent(), savedInstanceState, "com.velrotor.reader.page", 1);
    }

    /**
     * Scans every article row. With an article set it returns the row with the same ID, or 0 with
     * the article unchanged if none matches. Without one, for page 3 and rows at positions 1 to 4
     * with pages 1, 2, 2, 4 it stops at position 4 and adopts that article; with pages 1, 2, 2
     * only it falls back to the last row seen, position 3. With no article rows it returns 1 and
     * the article stays null.
     */
    private int findArticle() {
        int positionOfHighestArticle = 0;

        int positionOfSecondHighestArticle = 1;
        Article highestArticleLessPageNumber = null;

        for (int i = 0; i < articlesViewAdapter.getCount(); i++) {
            if (articlesViewAdapter.getItemViewType(i) == ArticlesViewAdapter.TYPE_ARTICLE) {
                Article articleAtIndex = (Article) articlesViewAdapter.getItem(i);
                if (article != null && article.getArticleID() == articleAtIndex.getArticleID()) {
                    positionOfHighestArticle = i;
                    break;
                } else if (article != null) {
                    //Do nothing
                } else if (page > 1 && articleAtIndex.getPage() >= page) {
                    positionOfHighestArticle = i;
                    article = articleAtIndex;
                    break;
                } else {
                    positionOfSecondHighestArticle = i;
                    highestArticleLessPageNumber = articleAtIndex;
                }
            }
        }
        if (article == null) {
            positionOfHighestArticle = positionOfSecondHighestArticle;
            article = highestArticleLessPageNumber;
        }
        return positionOfHighestArticle;
    }

    private void showArticle() {
        if (article != null) {
            ArticleDialogFragment articleFragment = (ArticleDialogFragment) getFragmentManager().findFragmentById(R.id.article_fragment);
            // The fragment is replaced only when none exists, it shows nothing, or it shows a
            // different article ID, so the same article is not rebuilt.
            if (articleFragment == null || articleFragment.getShownArticle() == null ||
                    (articleFragment.getShownArticle() != null && article.getArticleID() != articleFragment.getShownArticle().getArticleID())) {
                Fragment newArticleFragment = ArticleDialogFragment.newInstance(article);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.article_fragment, newArticleFragment, "com.velrotor.reader.article_fragment");
                fragmentTransaction.commit();
            }
            shownArticle = true;
            showArticle(shownArticle);
            if (articleBarTitle != null) {
                // The bar title shows the catalog's published date formatted with the date and
                // locale string resources, first letter upper-cased.
                String date = DateHelper.convertYYYYMMDD2Format(article.getCatalogID().getPublished(),
                        getString(R.string.article_date), getString(R.string.custom_locale));
                date = StringHelper.upperCaseFirstLetter(date);
                articleBarTitle.setText(date);
            }
        }
    }

    /**
     * The parameter shadows the field: the result uses the old field value and the field is
     * updated last. When the content and list widths sum to the total, both panes stay visible and
     * the result is false; for example total 100, list 40, content 60. Otherwise only the article
     * frame or only the list is visible. With no activity nothing changes and false is returned.
     */
    private boolean showArticle(boolean shownArticle) {
        boolean result = false;

        AbstractServerActivity activity = (AbstractServerActivity) getActivity();

        if (activity != null) {

            activity.setDisplayMetrics();
            boolean inLandscape = Screen.isInLandscape(activity.getDisplayMetrics());

            int widthTotal = getResources().getInteger(R.integer.article_total_layout_width);
            int widthListWhenShowArticle = inLandscape ? getResources().getInteger(R.integer.article_list_layout_width_landscape)
                    : getResources().getInteger(R.integer.article_list_layout_width_portrait);
            int widthContent = inLandscape ? getResources().getInteger(R.integer.article_content_layout_width_landscape)
                    : getResources().getInteger(R.integer.article_content_layout_width_portrait);
            boolean hideArticleList = false;

            hideArticleList = widthTotal == widthContent + widthListWhenShowArticle;
            result = this.shownArticle && !hideArticleList;

            View articleFrame = activity.findViewById(R.id.article_fragment);
            View articleList = activity.findViewById(R.id.article_list_container);
            articleFrame.setVisibility(shownArticle || hideArticleList ? View.VISIBLE : View.GONE);
            articleList.setVisibility(!shownArticle || hideArticleList ? View.VISIBLE : View.GONE);
            articleFrame.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, widthContent));
            articleList.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, widthListWhenShowArticle));

            this.shownArticle = shownArticle;
        }
        return result;
    }

    /**
     * The old row must be recolored before selectedItemPosition is overwritten; only rows
     * currently on screen change color.
     */
    private void updateSelectedItem(int position) {
        final Activity activity = getActivity();
        if (activity != null) {
            setColorOnItem(selectedItemPosition, R.color.un_selected_article);

            getListView().setItemChecked(position, true);

            selectedItemPosition = position;

            setColorOnItem(selectedItemPosition, R.color.selected_article);
        }
    }


    private void scrollToIndex() {
        scrollToIndex(selectedItemPosition);
    }

    /**
     * Leaves a row of context above the target: target 5, not a category, selects 4; if row 5 is a
     * category, 3 is selected.
     */
    private void scrollToIndex(int scrollToPosition) {
        int position = scrollToPosition;
        if (isPreviousItemACategory(position)) {
            position--;
        }
        if (position > 0) {
            position--;
        }
        setSelection(position);
    }

    /**
     * Nudges the list one row per swipe, then, if the selection is at or beyond a visible edge,
     * jumps to the row above it. With selection 10 and visible rows 2 to 8, row 9 is selected, or
     * 8 if row 9 is a category.
     */
    private void scrollToIndex(GestureHelper.Swipe direction) {
        switch (direction) {
            case LEFT:
                scrollForwards();
                break;
            case RIGHT:
                scrollBackwards();
                break;
            default:
                break;
        }

        if ((getListView().getFirstVisiblePosition() >= selectedItemPosition ||
                getListView().getLastVisiblePosition() <= selectedItemPosition)) {

            int scrollToItem = selectedItemPosition;

            if (scrollToItem > 0) {
                scrollToItem--;
            }

            if (isPreviousItemACategory(scrollToItem)) {
                scrollToItem--;
            }

            setSelection(scrollToItem);
        }
    }

    private void scrollForwards() {
        int position = getListView().getFirstVisiblePosition();
        position++;
        setSelection(position);
    }

    private void scrollBackwards() {
        // Moves up one row from the top visible row, one more if that row is a category header.
        int position = getListView().getFirstVisiblePosition();
        position--;
        if (isPreviousItemACategory(position)) {
            position--;
        }
        setSelection(position);
    }

    private boolean isPreviousItemACategory(int item) {
        // Despite the name it tests the row at the given index itself; index 0 and below always
        // give false.
        return item > 0 && articlesViewAdapter.getItemViewType(item) == ArticlesViewAdapter.TYPE_CATEGORY;
    }

    private void setColorOnItem(int wanted, int colorID) {

        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        // getChildAt counts only visible children, so the adapter position is shifted: wanted 7
        // with first visible 4 gives child 3; off-screen rows give null and are skipped.
        int position = (wanted - firstVisiblePosition);

        if (getListView().getChildAt(position) != null) {
            Resources resources = getActivity().getResources();
            int color = resources.getColor(colorID);

            getListView().getChildAt(position).setBackgroundColor(color);
        }
    }

    private void setAnimation(FragmentTransaction fragmentTransaction) {
        // LEFT fades the new fragment in and slides the old out to the right; RIGHT slides the new
        // in from the right and fades the old out.
        switch (direction) {
            case LEFT:
                fragmentTransaction.setCustomAnimations(R.anim.fade_in,
                        R.anim.slide_left_to_right_out);
                break;
            case RIGHT:
                fragmentTransaction.setCustomAnimations(R.anim.slide_rigth_to_left_in,
                        R.anim.fade_out);
                break;
            default:
                break;
        }
    }

    private void loadArticleDataHelper() {

        // This runs both directly from onActivityCreated and from the loader thread's post, and
        // each run builds a new adapter and posts its attachment again.
        loadArticles = null;
        Activity activity = getActivity();

        if (activity != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            articlesViewAdapter = new ArticlesViewAdapter(getListView(), this, activity.getApplicationContext(), catalogID);

            // Attaching the adapter and selecting the article is done on the UI thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setListAdapter(articlesViewAdapter);

                    // Runs after the adapter is attached, so the position search sees the
                    // adapter's rows.
                    int positionOfHighestArticle = determineRightArticle();

                    if (!mDualPane) {
                        // In single-pane mode nothing stays highlighted; the list only scrolls to
                        // the article.
                        selectedItemPosition = -1;
                        scrollToIndex(positionOfHighestArticle);
                    } else {
                        // In dual-pane mode the row is highlighted, scrolled into view and its
                        // article opened.
                        updateSelectedItem(positionOfHighestArticle);
                        scrollToIndex();
                        showArticle();
                    }
                }
            });
        }
    }

    @Override
    public void toggleInterfaceEnabled(boolean enabled) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return false;
    }

    private static class LoadArticleData implements Runnable {
        /**
         * A soft reference, so the thread does not hold the fragment strongly; if it has been
         * cleared the run does nothing.
         */
        private final SoftReference<ArticleListFragment> articleListFragmentSoftReference;

        public LoadArticleData(ArticleListFragment articleListFragment) {
            articleListFragmentSoftReference = new SoftReference<ArticleListFragment>(articleListFragment);
        }

        @Override
        public void run() {
            final ArticleListFragment articleListFragment = articleListFragmentSoftReference.get();
            if (articleListFragment != null) {
                // Loading is posted back through the fragment's handler so the adapter work runs
                // on the handler's thread.
                articleListFragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        articleListFragment.loadArticleDataHelper();
                    }
                });
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // True only when the article pane was shown alone, so back is consumed; with an activity
        // it also hides the article pane.
        return showArticle(false);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back is delegated to onBackPressed; false lets the host handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (onBackPressed())
                return true;
        }
        return false;
    }
}
