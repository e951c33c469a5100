/*
 * Loads every article in the same catalog as a given article from the local database, on whatever
 * thread runs it. It then posts the list through the handler, so the callback receives it on that
 * handler's thread. After delivering, it nulls all of its references, so an instance serves a
 * single run.
 */
package com.velrotor.reader.fragments.helper.article;

import android.content.Context;
import android.os.Handler;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;

import java.util.List;

public class GetArticlesFromDatabase implements Runnable {

    private static final String TAG = GetArticlesFromDatabase.class.toString();

    private Context context;
    private Handler handler;
    private Callback callback;
    private CatalogID catalogID;

    public GetArticlesFromDatabase(Callback callback,Context context, Handler handler, Article article) {
        this.context = context;
        this.handler = handler;
        this.callback = callback;
        // Only the catalog ID is kept from the article; the article itself is not referenced after
        // construction.
        this.catalogID = article.getCatalogID();
    }

    @Override
    public void run() {

        // Retrieve all the articles of the catalog
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
               
        final List<Article> articles = databaseHelper.getArticles(catalogID,null);

        handler.post(new Runnable() {

            @Override
            public void run() {
                callback.done(articles);
                // Cleanup runs on the handler's thread after the callback, so the fields stay
                // valid until the callback has used the list.
                cleanup();
            }
        });
    }

    private void cleanup() {
        
        this.context = null;
        this.handler = null;
        this.callback = null;
        this.catalogID = null;
    }

    public interface Callback {
        
        public void done(List<Article> articles);
    }
}
