package com.velrotor.reader.fragments.helper;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * A WebChromeClient that shows HTML5 videos full screen: the video view is put into the
 * given container while the non-video view (the WebView) is hidden.
 * Adapted from VideoEnabledWebChromeClient by Cristian Perez (github.com/cprcrack/VideoEnabledWebView).
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullScreenCallback {
        public void toggledFullscreen(boolean fullscreen);
    }

    private final View nonVideoView;
    private final ViewGroup videoContainer;
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private boolean isVideoFullscreen = false;
    private ToggledFullScreenCallback toggledFullScreenCallback;

    /**
     * @param nonVideoView The view hidden while a video is full screen
     * @param videoContainer The view group the full screen video is added to
     */
    public VideoEnabledWebChromeClient(View nonVideoView, ViewGroup videoContainer) {
        this.nonVideoView = nonVideoView;
        this.videoContainer = videoContainer;
    }

    public void setOnToggledFullScreenCallback(ToggledFullScreenCallback callback) {
        this.toggledFullScreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoViewCallback = callback;
        isVideoFullscreen = true;

        nonVideoView.setVisibility(View.GONE);
        videoContainer.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (toggledFullScreenCallback != null) {
            toggledFullScreenCallback.toggledFullscreen(true);
        }
    }

    /** Leaves full screen; does nothing when no video is full screen. */
    @Override
    public void onHideCustomView() {
        if (isVideoFullscreen) {
            isVideoFullscreen = false;

            videoContainer.removeView(videoView);
            nonVideoView.setVisibility(View.VISIBLE);
            videoView = null;

            videoViewCallback.onCustomViewHidden();
            videoViewCallback = null;

            if (toggledFullScreenCallback != null) {
                toggledFullScreenCallback.toggledFullscreen(false);
            }
        }
    }

    /**
     * Call from the activity's onBackPressed().
     * @return true if a full screen video was closed, false if the back press is the activity's
     */
    public boolean onBackPressed() {
        if (isVideoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
