/*
 * Opens the live video player in two ways: from the kiosk's menu, where the test server refuses
 * the stream and the player shows the refusal, and through a stream link handed to the web TV
 * page's WebView client. The player test also checks the validation request sent for the north
 * customer and that no video view was added.
 */
package com.velrotor.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The live video stream: from the menu, and from a link on a web page.
 */
public class LiveVideoTest extends ReaderTestCase {

    @Test
    public void theMenuOpensThePlayerWhichShowsTheServersRefusal() throws Exception {
        chooseMenuItem(startAndChooseRegion("North"), R.id.menu_media_player);
        final MediaPlayerActivity player = waitForActivity(MediaPlayerActivity.class);

        // The refusal shows both as a dialog with the limited-content text and as the server's
        // toast; the player's layout is left with no children.
        waitFor("refusal", () -> dialogWith(context().getString(R.string.limited_rss_content)) != null);
        assertTrue(ShadowToast.showedToast("No subscription matches these details."));
        assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("/validate?customer=north&")));
        assertEquals(0, ((ViewGroup) player.findViewById(R.id.mediaplayer_layout)).getChildCount());
    }

    @Test
    public void aStreamLinkOnAWebPageOpensThePlayer() throws Exception {
        chooseMenuItem(startAndChooseRegion("North"), R.id.menu_web_tv);
        final WebPageActivity page = waitForActivity(WebPageActivity.class);
        final WebView webView = (WebView) page.findViewById(R.id.webview);
        // The web TV page loads the link stored in its string resource.
        assertEquals(context().getString(R.string.web_page_link), shadowOf(webView).getLastLoadedUrl());

        // The WebView hands a tapped link to its client.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, context().getString(R.string.url_live_video_stream)));

        // Handing over the stream URL starts the player.
        waitForActivity(MediaPlayerActivity.class);
    }
}
