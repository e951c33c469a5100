package com.velrotor.reader.fragments.helper;

import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.model.content.Article;

/**
 * An activity that shows another article, reached by a swipe in the given direction.
 */
public interface StartArticleCallback {

    void showArticle(Article article, GestureHelper.Swipe direction);
}
