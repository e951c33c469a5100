/*
 * Click listener that asks an article fragment to switch to the neighbouring article in a fixed
 * swipe direction. It does nothing when no fragment was supplied.
 */
package com.velrotor.reader.fragments.helper.article;

import android.view.View;

import com.velrotor.reader.fragments.helper.NavigateArticleGestureListener;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.view.helpers.ResetListener;

public class NewArticleClick implements View.OnClickListener {

    private final NavigateArticleGestureListener.IArticleFragment articleFragment;
    private final GestureHelper.Swipe direction;
    private final ResetListener resetListener;

    public NewArticleClick(NavigateArticleGestureListener.IArticleFragment articleFragment,ResetListener resetListener, GestureHelper.Swipe direction) {
        this.articleFragment = articleFragment;
        this.direction = direction;
        this.resetListener = resetListener;
    }

    @Override
    public void onClick(View v) {
       
        if (articleFragment != null) {
            // The reset listener is optional and is called before changeArticle, so its reset
            // happens ahead of the article switch.
            if (resetListener != null) {
                resetListener.reset();
            }
            articleFragment.changeArticle(direction);
        }
    }
}
