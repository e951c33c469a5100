/*
 * Lists the articles of one catalog through a list fragment held in the articles_list_fragment
 * container. Back presses and key events go first to attached fragments implementing
 * Activity2Fragment, and the activity handles them only when none does. Showing an article and
 * reading the page or catalog are delegated to that list fragment. When ArticleActivity returns
 * request code 10021 with the marker 31, the list fragment's saved article is cleared. The static
 * starters build intents holding a catalog ID and either an article with an optional search result
 * set or a page number.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.velrotor.reader.activityhelper.Activity2Fragment;
import com.velrotor.reader.fragments.helper.ListFragmentCallback;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.Compatibility;

/**
 *
 * An activity representing a list of Articles from one publication.
 *
 */
public class ArticlesActivity extends AbstractArticleActivity {

    @SuppressWarnings("unused")
    private static final String TAG = ArticlesActivity.class.toString();
    
    /**
     * Becomes true in onNewIntent and is reset only through setOnNewIntentReceived, so callers
     * read it and then clear it.
     */
    private boolean onNewIntentReceived = false;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.article_list_fragment);
        // Text sizes are taken from the saved state only when the inherited field is still null
        // and a stored array exists.
        if (sizes == null) {
            if (savedInstanceState != null && savedInstanceState.getFloatArray("com.velrotor.reader.text_size") != null) {
                sizes = savedInstanceState.getFloatArray("com.velrotor.reader.text_size");
            }
        }

        if (findViewById(R.id.actionbar_compat) != null) {
            Compatibility.get().setupActionBar(this, getString(R.string.empty));
        } else {
            Compatibility.get().removeActionBar(this);
        }
    }       
        
    @Override
    public void onBackPressed() {
        boolean handled = false;
        // Fragments are asked in list order and the first one returning true stops the loop. When
        // no fragment handles the press, the default back behavior runs.
        for (Fragment f : getFragments()) {
            if (f instanceof Activity2Fragment) {
                handled = ((Activity2Fragment) f).onBackPressed();
                if (handled) {
                    break;
                }
            }
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        boolean ret = false;
        // Uses the same first-handler-wins order as onBackPressed. A key that no fragment consumes
        // falls through to the superclass.
        for (Fragment f : getFragments()) {
            if (f instanceof Activity2Fragment) {
                ret = ((Activity2Fragment) f).onKeyUp(keyCode, msg);
                if (ret) {
                    break;
                }
            }
        }
        if (!ret) {
            ret = super.onKeyUp(keyCode, msg);
        }
        return ret;
    }

    @Override 
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
                
        switch (requestCode) {
        case 10021:
            if (data != null) {
                // A missing extra reads as 0, which never equals 31, so the saved article is kept.
                // For example, an ArticleActivity closed by back sends 31 and the saved article is
                // cleared.
                final int result = data.getIntExtra("com.velrotor.reader.activity.result", 0);
                if (result == 31) {
                    getArticleListFragment().clearSavedArticle();
                }                
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onNewIntent (Intent intent){
        super.onNewIntent(intent);
        // The flag is set and the intent replaced so that later getIntent calls and fragments see
        // the newest extras, not the ones from creation.
        onNewIntentReceived = true;
        setIntent(intent);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        MenuItem item = menu.findItem(R.id.menu_articles);
        Compatibility.get().disableMenuButton(item);             
        
        return true;
    }

    @Override
    public int getCurrentPageNumber() {
        // Falls back to page 1 when no list fragment or no article is available.
        int ret = 1;
        final ListFragmentCallback frag = getArticleListFragment();
        if (frag != null && frag.getArticle() != null) {
            ret = frag.getArticle().getPage();
        }
        return ret;
    }

    @Override
    public CatalogID getCatalogID() {
        ListFragmentCallback frag = getArticleListFragment();
        // Returns null when the list fragment is absent.
        return (frag != null) ? frag.getCatalogID() : null;
    }

    @Override
    ArchiveSearchResultSet getResultSet() {
        return null;
    }

    @Override
    public void showArticle(final Article article, final GestureHelper.Swipe direction) {
        // No null check here, so the list fragment must be attached.
        ListFragmentCallback listFragment = getArticleListFragment();
        listFragment.updateShownArticle(article, direction);
    }

    private ListFragmentCallback getArticleListFragment() {
        ListFragmentCallback listFragment = null;
        // Returns null when the container holds nothing or holds a fragment that does not
        // implement ListFragmentCallback.
        final Fragment f = getSupportFragmentManager().findFragmentById(R.id.articles_list_fragment);
        if (f instanceof ListFragmentCallback) {
            listFragment = (ListFragmentCallback) f;
        }
        return listFragment;
    }
    
    public boolean getOnNewIntentReceived(){
        return onNewIntentReceived;
    }
    
    
    public void setOnNewIntentReceived(boolean b){
        onNewIntentReceived = b;
    }
    
    public static void startArticlesActivity(final Activity intentStarter, 
            final CatalogID catalogID, 
            final Article article,
            final int intentFlags) throws NullPointerException {
        // Delegates with a null search result set.
        startArticlesActivity(intentStarter, catalogID, article, null, intentFlags);
    }
    
    public static void startArticlesActivity(final Activity intentStarter, 
            final CatalogID catalogID, 
            final Article article,
            final SearchResultSet set,
            final int intentFlags) throws NullPointerException {
        Intent intent = createArticleIntent(intentStarter, catalogID, article, intentFlags);
        // createArticleIntent writes only the catalog ID, so the article and the result set
        // (either of which may be null) are added here.
        intent.putExtra("com.velrotor.reader.article", article);
        intent.putExtra("com.velrotor.reader.search_result_set", set);
        intentStarter.startActivity(intent);
    }
    
    public static void startArticlesActivity(final Activity intentStarter,
            final CatalogID catalogID,
            final int page,
            final int intentFlags) throws NullPointerException {
        // With no article passed, the catalog ID must be non-null or createArticleIntent throws.
        Intent intent = createArticleIntent(intentStarter, catalogID, null, intentFlags);
        intent.putExtra("com.velrotor.reader.page", page);
        intentStarter.startActivity(intent);
    }

    private static Intent createArticleIntent(final Activity intentStarter, 
            final CatalogID catalogID, 
            final Article article,
            final int intentFlags) throws NullPointerException {
        // At least one of the catalog ID and the article must be given. The catalog extra is
        // written even when it is null. Flags are added only when non-zero, so passing 0 keeps the
        // intent's default flags.
        if (catalogID == null && article == null) {
            throw new NullPointerException(intentStarter.getString(R.string.log_error_cant_start_articles_activity));
        }
        Intent articlesIntent = new Intent(intentStarter, ArticlesActivity.class);
        articlesIntent.putExtra("com.velrotor.reader.catalog", catalogID);
        if (intentFlags != 0) {
            articlesIntent.addFlags(intentFlags);
        }
        return articlesIntent;
    }
}
