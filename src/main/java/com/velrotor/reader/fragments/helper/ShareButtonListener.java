/*
 * On a click, builds an HTML share text from the article's image caption and sharing content,
 * converts it to styled text and hands it to share(). share() fills an ACTION_SEND intent, records
 * the share with the analytics tracker and opens the system chooser. Subclasses reuse share() with
 * their own MIME type and text.
 */
package com.velrotor.reader.fragments.helper;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.statistic.AnalyticsTracker;

/**
 * Shares an article with its full content (built from raw/article_share) through ACTION_SEND.
 */
public class ShareButtonListener implements View.OnClickListener {

    /**
     * Protected so subclasses can build their own share text from the same activity and article.
     */
    protected final Activity activity;
    protected final Article article;

    public ShareButtonListener(Activity activity, Article article) {
        this.activity = activity;
        this.article = article;
    }

    @Override
    public void onClick(View v) {
        String caption = ArticleHelpers.composeArticleImageCaption(article, activity);
        String content = ArticleHelpers.composeArticleSharingContent(article, activity, null, caption, "", "", "");
        // text_html supplies the MIME type, and Html.fromHtml turns the markup into styled text
        // for the receiving app.
        share(activity.getString(R.string.text_html), Html.fromHtml(content));
    }

    /**
     * Lets the user choose where to send the text; the subject is the article title.
     */
    protected void share(String type, CharSequence text) {
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType(type);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_subject, article.getTitle()));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

        // The share is recorded before the chooser opens, so it is counted even if the user backs
        // out without picking a target.
        AnalyticsUtilities.getTracker().trackSharing(article, AnalyticsTracker.Action.Unknown);

        // The chooser asks for the target app each time instead of using a default.
        activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.share_this)));
    }
}
