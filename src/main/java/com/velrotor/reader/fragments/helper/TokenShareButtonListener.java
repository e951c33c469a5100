package com.velrotor.reader.fragments.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.IOException;

/**
 * Shares a link to an article: a token for the article is fetched from the server
 * (url_social_sharing_generate_token) and the link url_social_sharing_send_token with that token is shared.
 */
public class TokenShareButtonListener extends ShareButtonListener {

    private static final String TAG = TokenShareButtonListener.class.toString();

    public TokenShareButtonListener(Activity activity, Article article) {
        super(activity, article);
    }

    @Override
    public void onClick(View v) {
        String url = activity.getString(R.string.url_social_sharing_generate_token, article.getCustomer(), article.getCatalog(), article.getRefID());
        new FetchTokenTask(this).execute(url);
    }

    private void shareToken(String token) {
        String link = activity.getString(R.string.url_social_sharing_send_token, token);
        share(activity.getString(R.string.text_plain), activity.getString(R.string.share_link, link));
    }

    /**
     * Fetches the token off the UI thread; the answer of the server is the token as plain text.
     */
    private static class FetchTokenTask extends AsyncTask<String, Void, String> {

        private final TokenShareButtonListener listener;

        public FetchTokenTask(TokenShareButtonListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                return StreamHandling.getContent(URLHelper.getInputStream(urls[0])).trim();
            } catch (IOException e) {
                Log.e(TAG, listener.activity.getString(R.string.log_error_fetching_sharing_token, urls[0]), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String token) {
            if (token != null) {
                listener.shareToken(token);
            }
        }
    }
}
