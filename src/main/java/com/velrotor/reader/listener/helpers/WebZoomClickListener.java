/*
 * Steps a WebView's text size up or down one level on each click and saves the choice in
 * preferences. Construction reads the saved size, applies it to the WebView and enables or
 * disables the attached controls. A click moves one step, saves the new size, updates the controls
 * and notifies the reset listener. Controls come either as one ZoomControls widget or as two
 * separate views, depending on the constructor used.
 */
package com.velrotor.reader.listener.helpers;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomControls;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.view.helpers.ResetListener;

import java.lang.ref.SoftReference;

public class WebZoomClickListener implements View.OnClickListener {

    private static final String TAG = WebZoomClickListener.class.toString();
    /**
     * A soft reference lets the WebView be reclaimed; onClick does nothing once it is gone.
     */
    private final SoftReference<WebView> webViewSoftReference;
    private final ResetListener resetListener;
    private boolean zoomIn;
    private View zoomInView;
    private View zoomOutView;
    private ZoomControls zoomControls;

    /**
     * Shared setup for both public constructors; each then sets its controls before initialize,
     * because initialize updates them.
     */
    private WebZoomClickListener(WebView webView, ResetListener resetListener, boolean zoomIn) {
        webViewSoftReference = new SoftReference<WebView>(webView);
        this.resetListener = resetListener;
        this.zoomIn = zoomIn;
    }

    public WebZoomClickListener(WebView webView, ResetListener resetListener, ZoomControls zoomControls, boolean zoomIn) {
        this(webView, resetListener, zoomIn);
        this.zoomControls = zoomControls;
        initialize(webView);
    }

    public WebZoomClickListener(WebView webView, ResetListener resetListener, View zoomInView, View zoomOutView, boolean zoomIn) {
        this(webView, resetListener, zoomIn);
        this.zoomInView = zoomInView;
        this.zoomOutView = zoomOutView;
        initialize(webView);
    }

    private void initialize(WebView webView) {
        // When nothing is saved this is null, and null differs from both ends, so both controls
        // stay enabled.
        WebSettings.TextSize textSize = loadTextSize(webView);
        disableZoomControls(textSize);
    }

    @Override
    public void onClick(View v) {
        WebView webView = webViewSoftReference.get();
        if (webView != null) {
            WebSettings.TextSize textSize = webView.getSettings().getTextSize();
            WebSettings.TextSize newTextSize = determineChangedTextSize(textSize);
            // At either end the step returns the same size, so nothing is saved and reset is not
            // called.
            if (textSize != newTextSize) {
                webView.getSettings().setTextSize(newTextSize);

                saveTextSize(webView, newTextSize);
                disableZoomControls(newTextSize);
                if (resetListener != null) {
                    resetListener.reset();
                }
            }
        }
    }

    /**
     * Order SMALLEST < SMALLER < NORMAL < LARGER < LARGEST, one step per click and clamped at the
     * ends; e.g. LARGER zooming in gives LARGEST and LARGEST stays LARGEST.
     */
    private WebSettings.TextSize determineChangedTextSize(WebSettings.TextSize textSize) {
        WebSettings.TextSize newTextSize;
        if (zoomIn) {
            switch (textSize) {
                case NORMAL:
                    newTextSize = WebSettings.TextSize.LARGER;
                    break;
                case SMALLEST:
                    newTextSize = WebSettings.TextSize.SMALLER;
                    break;
                case LARGER:
                case LARGEST:
                    newTextSize = WebSettings.TextSize.LARGEST;
                    break;
                case SMALLER:
                    newTextSize = WebSettings.TextSize.NORMAL;
                    break;
                default:
                    newTextSize = WebSettings.TextSize.NORMAL;
                    break;
            }
        } else {
            //Zoom out based on current
            switch (textSize) {
                case NORMAL:
                    newTextSize = WebSettings.TextSize.SMALLER;
                    break;
                case SMALLEST:
                case SMALLER:
                    newTextSize = WebSettings.TextSize.SMALLEST;
                    break;
                case LARGEST:
                    newTextSize = WebSettings.TextSize.LARGER;
                    break;
                case LARGER:
                    newTextSize = WebSettings.TextSize.NORMAL;
                    break;
                default:
                    newTextSize = WebSettings.TextSize.NORMAL;
                    break;
            }

        }
        return newTextSize;
    }

    private void disableZoomControls(WebSettings.TextSize newTextSize) {
        // Each direction is disabled only at its own end of the scale.
        boolean zoomInState = newTextSize != WebSettings.TextSize.LARGEST;
        boolean zoomOutState = newTextSize != WebSettings.TextSize.SMALLEST;

        if (zoomControls != null) {
            zoomControls.setIsZoomInEnabled(zoomInState);
            zoomControls.setIsZoomOutEnabled(zoomOutState);
        }

        if (zoomInView != null) {
            zoomInView.setEnabled(zoomInState);
        }
        if (zoomOutView != null) {
            zoomOutView.setEnabled(zoomOutState);
        }
    }


    private void saveTextSize(WebView webView, WebSettings.TextSize newTextSize) {
        Context context = webView.getContext();
        // Stores the enum constant's name, which loadTextSize turns back into a size with valueOf.
        ReaderPreferenceUtilities.setPreferenceValue(context, "com.velrotor.reader.zoom_factor_for_web_view_key", "" + newTextSize);
    }

    private WebSettings.TextSize loadTextSize(WebView webView) {
        String textSize = ReaderPreferenceUtilities.getPreferencesString(webView.getContext(), "com.velrotor.reader.zoom_factor_for_web_view_key");
        WebSettings.TextSize webViewTextSize = null;
        if (textSize != null && textSize.length() > 0) {
            // valueOf throws IllegalArgumentException if the stored text is not a TextSize
            // constant name.
            webViewTextSize = WebSettings.TextSize.valueOf(textSize);
            webView.getSettings().setTextSize(webViewTextSize);
        }
        return webViewTextSize;
    }


}
