/*
 * Records each JavaScript alert from the article page instead of showing it: it keeps the arrival
 * time and whether the message starts with "show", taken as a gallery request. It then confirms
 * the alert so the script continues.
 */
package com.velrotor.reader.fragments.helper;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ArticleWebChromeClient extends WebChromeClient {

    private long lastUpdated = 0L;
    private boolean showGallery = false;

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult jsResult) {
        lastUpdated = System.currentTimeMillis();
        showGallery = message.startsWith("show");
        jsResult.confirm();
        return true;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public boolean isShowGallery() {
        return showGallery;
    }
}
