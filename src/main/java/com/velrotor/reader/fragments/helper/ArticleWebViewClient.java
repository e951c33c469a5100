/*
 * Keeps the WebView from following links: each tapped URL is stored with a flag that callers read
 * and reset through setShowWebView. The view is made visible once a page finishes loading.
 */
package com.velrotor.reader.fragments.helper;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ArticleWebViewClient extends WebViewClient {

    private boolean showWebView = false;
    private String url = null;

    public ArticleWebViewClient() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Link tapped by user
        showWebView = true;
        this.url = url;
        // Returning true tells the WebView not to load the URL itself.
        return true;
    }

    public boolean isShowWebView() {
        return showWebView;
    }

    public void setShowWebView(boolean showWebView) {
        this.showWebView = showWebView;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.setVisibility(View.VISIBLE);
    }
}
