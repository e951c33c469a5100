/*
 * Click listener for an article's bookmark button: each click toggles the bookmark through
 * BookmarkUtility, then updates the icon and shows a toast for the new state. The initial state is
 * read on construction, and the icon is set right away.
 */
package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.utilities.BookmarkUtility;

import java.lang.ref.SoftReference;

public class BookmarkButtonListener implements View.OnClickListener {

    private static final String TAG = BookmarkButtonListener.class.toString();
    private final Context context;
    /**
     * The soft reference lets the article be collected under memory pressure; after that, a click
     * does nothing.
     */
    private final SoftReference<Article> articleSoftReference;
    private boolean favored = false;
    private ImageView favoredButton;

    public BookmarkButtonListener(Context context, Article article, ImageView favoredButton) {
        this.context = context;
        this.articleSoftReference = new SoftReference<>(article);
        this.favored = BookmarkUtility.isArticleFavored(context, article);
        this.favoredButton = favoredButton;
        updateFavoredImage(favoredButton);
    }

    @Override
    public void onClick(View v) {
        Article article = articleSoftReference.get();
        if (article != null) {
            // The value returned by bookmarkArticle is taken as the new bookmarked state, and it
            // drives both the icon and the message.
            favored = BookmarkUtility.bookmarkArticle(context, article);
            updateFavoredImage(favoredButton);
            showUserMessage();
        }
    }

    private void updateFavoredImage(ImageView favoredButton) {
        if (favoredButton != null) {
            favoredButton.setImageResource(favored ? R.drawable.favorite_selected : R.drawable.favorite_unselected);
        }
    }

    private void showUserMessage() {
        Toast.makeText(context, favored ? R.string.bookmark_saved : R.string.bookmark_removed, Toast.LENGTH_SHORT).show();
    }
}
