/*
 * Host callbacks for an article list: show an article with a swipe direction, read the current
 * article and catalog, and clear the saved article.
 */
package com.velrotor.reader.fragments.helper;

import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;

public interface ListFragmentCallback {

   public void updateShownArticle(final Article article, GestureHelper.Swipe swipe);

   public Article getArticle();

   public CatalogID getCatalogID();

   void clearSavedArticle();

}
