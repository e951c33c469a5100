/*
 * Shows one article at a time by placing an ArticleDialogFragment, built from the launching
 * intent's extras, into the article_fragment container. Leaving by back press or back key finishes
 * with result code 10021 and puts the shown article and the marker 31 in the result intent.
 * ArticlesActivity checks for that marker under request code 10021 and then clears its saved
 * article. Swiping to another article replaces this activity with a new instance that gets the
 * fragment's saved state plus the new article. The two static starters allow only ArticlesActivity
 * or SearchActivity as the caller.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.velrotor.reader.fragments.ArticleDialogFragment;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

/**
 *
 * Displays a single article.
 * <p/>
 * This activity is purely used to display one article at a time.
 *
 */
public class ArticleActivity extends AbstractArticleActivity {

    @SuppressWarnings("unused")
    private static final String TAG = ArticleActivity.class.toString();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState != null) {// A recreated instance is closed instead of restored
            finish();
        } else {
            // The sizes field comes from the superclass and is filled from the intent's text size
            // extra only while it is still null, so a value that is already set is kept.
            if (sizes == null) {
                if (getIntent().getFloatArrayExtra("com.velrotor.reader.text_size") != null) {
                    sizes = getIntent().getFloatArrayExtra("com.velrotor.reader.text_size");
                }
            }
    
            setContentView(R.layout.article_fragment);
    
            // The layout may or may not include the compat action bar view, and this choice sets
            // up a bar with an empty title or removes the bar.
            if (findViewById(R.id.actionbar_compat) != null) {
                Compatibility.get().setupActionBar(this, getString(R.string.empty));
            } else {
                Compatibility.get().removeActionBar(this);
            }
    
            final ArticleDialogFragment frag = new ArticleDialogFragment();
            // All of the intent's extras, such as the article, the search result set and the text
            // sizes, become the fragment's arguments.
            frag.setArguments(this.getIntent().getExtras());
    
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
    
            // Using replace instead of add leaves only this fragment in the container, under the
            // given tag.
            ft.replace(R.id.article_fragment, frag, "com.velrotor.reader.article_fragment");
            ft.commit();
        }        
    }

    /**
     * The article may be null when no fragment is attached. The marker 31 is what
     * ArticlesActivity.onActivityResult compares against before it clears its saved article.
     */
    private void finishWithResult() {
        final Intent intent = new Intent();
        intent.putExtra("com.velrotor.reader.article", getCurrentArticle());
        intent.putExtra("com.velrotor.reader.activity.result", 31);
        setResult(10021, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The superclass hook setBackPressed runs only on this path. The KEYCODE_BACK path in
        // onKeyUp calls finishWithResult without it.
        setBackPressed();
        finishWithResult();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            // Back returns the result itself and reports the event as consumed. Every other key
            // goes to the superclass.
            case KeyEvent.KEYCODE_BACK:
                finishWithResult();
                ret = true;
                break;
            default:
                ret = super.onKeyUp(keyCode, event);
        }

        return ret;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        final ArticleDialogFragment frag = getArticleFragment();
        // The text sizes are stored only while the article fragment is present.
        if (frag != null) {
            outState.putFloatArray("com.velrotor.reader.text_size", sizes);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The articles menu item is disabled each time the menu is prepared, and returning true
        // keeps the menu displayed.
        MenuItem item = menu.findItem(R.id.menu_articles);
        Compatibility.get().disableMenuButton(item);
        return true;
    }

    @Override
    public void showArticle(final Article article, final GestureHelper.Swipe direction) {
        // Opens a new instance that carries the fragment's saved state and the new article,
        // without a request code. A RIGHT swipe uses the left-to-right slide and a LEFT swipe uses
        // the right-to-left slide. Any other direction keeps the default transition.
        finish();
        final Intent intent = new Intent(this, ArticleActivity.class);
        final ArticleDialogFragment frag = getArticleFragment();
        if (frag != null) {
            frag.saveState(intent);
        }
        intent.putExtra("com.velrotor.reader.article", article);
        startActivity(intent);
        switch (direction) {
        case RIGHT:
            overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
            break;
        case LEFT:
            overridePendingTransition(R.anim.slide_rigth_to_left_in, R.anim.slide_rigth_to_left_out);
            break;
        }
        finish();
    }

    @Override
    ArchiveSearchResultSet getResultSet() {
        // This screen keeps no archive result set.
        return null;
    }

    @Override
    public CatalogID getCatalogID() {
        // Unlike getCurrentArticle, this and getCurrentPageNumber dereference the fragment and its
        // article without a null check, so both must exist.
        return getArticleFragment().getArticle().getCatalogID();
    }

    @Override
    public int getCurrentPageNumber() {
        return getArticleFragment().getArticle().getPage();
    }

    private Article getCurrentArticle() {
        // Returns null when no article fragment is attached.
        Article resultArticle = null;

        final ArticleDialogFragment articleFragment = getArticleFragment();
        if (articleFragment != null) {
            resultArticle = articleFragment.getArticle();
        }

        return resultArticle;
    }

    /**
     * Starts this activity as result of parent. Only {@link com.velrotor.reader.ArticlesActivity} is allowed to start this activity this way.
     * 
     * @param parent
     *            activity which is the parent of this activity
     * @param article
     *            the article to be displayed
     * @param resultCode
     *            the result code returned to activity when child returns
     * @param fin
     *            action after successful start  
     * @throws SecurityException
     *            when parent is not ArticlesActivity
     */
    public static void startArticleActivity(final Activity parent,
                                             Article article,
                                             final int resultCode,
                                             final ActivityUtility.ActivityAction fin) throws SecurityException {
        // The caller's type is checked first. With CLEAR_TOP and SINGLE_TOP, an ArticleActivity
        // already in the task is reused and anything above it is cleared. The given code is passed
        // as the request code, which lets the 10021 result reach ArticlesActivity when 10021 is
        // used.
        if (parent instanceof ArticlesActivity) {
            final Intent intent = new Intent(parent, ArticleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("com.velrotor.reader.article", article);
            parent.startActivityForResult(intent, resultCode);
            ActivityUtility.ActivityAction.fulfill(parent, fin);
        } else {
            // The exception message is the localized cant_start_article_activity string.
            throw new SecurityException(parent.getString(R.string.cant_start_article_activity));
        }
    }

    /**
     * Parent should only be {@link com.velrotor.reader.SearchActivity}
     * 
     * @param parent
     *            Instance of {@link com.velrotor.reader.SearchActivity}
     * @param article
     *            Article to be shown
     * @param resultSet
     *            Search result set
     * @param fin
     *            {@link ActivityUtility.ActivityAction} to be fulfilled after successful start
     */
    public static void startArticleActivity(final Activity parent,
                                             final Article article,
                                             final SearchResultSet resultSet,
                                             final ActivityUtility.ActivityAction fin) throws SecurityException {
        // Here the start uses startActivity, not startActivityForResult, so the result set in
        // finishWithResult is not delivered back to SearchActivity.
        if (parent instanceof SearchActivity) {
            final Intent intent = new Intent(parent, ArticleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("com.velrotor.reader.article", article);
            intent.putExtra("com.velrotor.reader.search_result_set", resultSet);
            parent.startActivity(intent);
            ActivityUtility.ActivityAction.fulfill(parent, fin);
        } else {
            throw new SecurityException(parent.getString(R.string.cant_start_article_activity));
        }
    }
}
