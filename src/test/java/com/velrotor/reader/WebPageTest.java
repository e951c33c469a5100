/*
 * Opens WebPageActivity from the kiosk's menu and action bar and from the library, and checks its
 * WebView through Robolectric's ShadowWebView. The shadow records the last URL loaded and a
 * history that the tests fill by hand with pushEntryToHistory. The opens helper is the shared
 * check: wait for the page screen, compare the URL, finish it and wait until the screen that
 * opened it is on top again, so the next item is chosen from there. Links, mail and full-screen
 * video are driven by calling the view's WebViewClient and WebChromeClient directly.
 */
package com.velrotor.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StreamHandling;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The publisher's web pages in WebPageActivity: info, help (and its page in the app when offline), contact, the
 * web TV page and the menu link, from the menu and the kiosk's action bar; navigating; a mail link.
 */
public class WebPageTest extends ReaderTestCase {

    private static ShadowWebView webView(final Activity activity) {
        // Shadow of the screen's WebView; the cast holds only for screens whose webview id is a
        // WebView.
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** Waits for the web page screen, checks the page it loads and goes back to the screen below. */
    private void opens(final Activity from, final String url) throws Exception {
        final WebPageActivity page = waitForActivity(WebPageActivity.class);
        assertEquals(url, webView(page).getLastLoadedUrl());
        page.finish();
        // Waiting for the opening screen to return keeps the next menu choice or button click
        // aimed at it rather than at the closing page.
        waitFor("back", () -> top() == from);
    }

    @Test
    public void theMenuAndTheKiosksButtonsOpenTheServersPages() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("North");
        // These arrays are parallel: menu item i must load urls[i]. The last URL is the first
        // entry of menu_links.
        final int[] items = {R.id.menu_info, R.id.menu_help, R.id.menu_contact, R.id.menu_web_tv, R.id.menu_link_velrotor};
        final String[] urls = {context().getString(R.string.info_url), context().getString(R.string.help_url), context().getString(R.string.contact_url),
            context().getString(R.string.web_page_link), context().getResources().getStringArray(R.array.menu_links)[0]};
        for (int i = 0; i < items.length; i++) {
            // Each URL is fetched directly first. That way, a failure separates a page missing on
            // the server from a screen that loads the wrong URL.
            assertTrue(StreamHandling.getContent(URLHelper.getInputStream(urls[i])).contains("<html>"));
            chooseMenuItem(kiosk, items[i]);
            opens(kiosk, urls[i]);
        }

        // The three action bar buttons reuse the first three URLs: info, help and contact.
        final int[] buttons = {R.id.action_bar_info, R.id.actionbar_help, R.id.actionbar_contact};
        for (int i = 0; i < buttons.length; i++) {
            kiosk.getActionBar().getCustomView().findViewById(buttons[i]).performClick();
            opens(kiosk, urls[i]);
        }
    }

    @Test
    public void offlineTheHelpIsTheAppsOwnPage() throws Exception {
        // Offline, the splash screen leads to the library instead of the kiosk.
        setNetwork(-1);
        start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        final LibraryActivity library = waitForActivity(LibraryActivity.class);

        chooseMenuItem(library, R.id.menu_help);

        final String fallback = context().getString(R.string.help_fallback_url);
        // The asset's name is the part of the fallback URL after its last '/', so "x/y/help.html"
        // would open "help.html".
        assertTrue(StreamHandling.getContent(context().getAssets().open(fallback.substring(fallback.lastIndexOf('/') + 1))).contains("<h1>Help</h1>"));
        opens(library, fallback);
    }

    @Test
    public void aPageNavigatesBackForwardAndHomeAndItsMailLinkOpensTheMailChooser() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion("North");
        chooseMenuItem(kiosk, R.id.menu_contact);
        final WebPageActivity page = waitForActivity(WebPageActivity.class);
        final WebView view = (WebView) page.findViewById(R.id.webview);
        final ShadowWebView web = shadowOf(view);
        final String contact = context().getString(R.string.contact_url);
        final String webTv = context().getString(R.string.web_page_link);
        // The shadow's history starts empty, so the contact page already loaded is pushed for back
        // to return to.
        web.pushEntryToHistory(web.getLastLoadedUrl());

        // Calling the client stands in for following a link; for this web TV URL the view loads
        // it.
        web.getWebViewClient().shouldOverrideUrlLoading(view, webTv);
        assertEquals(webTv, web.getLastLoadedUrl());
        web.pushEntryToHistory(webTv);
        // Back, forward and home walk the history pushed above. Home then loads the contact URL
        // again.
        chooseMenuItem(page, R.id.menu_back);
        assertEquals(contact, view.getUrl());
        chooseMenuItem(page, R.id.menu_forward);
        assertEquals(webTv, view.getUrl());
        chooseMenuItem(page, R.id.menu_home);
        assertEquals(contact, web.getLastLoadedUrl());

        // A mailto link loads nothing; it starts an ACTION_SEND chooser with the address as the
        // first of EXTRA_EMAIL.
        web.getWebViewClient().shouldOverrideUrlLoading(view, "mailto:editors@example.com");
        final Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("editors@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void backLeavesAFullScreenVideoBeforeGoingBackAPage() throws Exception {
        chooseMenuItem(startAndChooseRegion("North"), R.id.menu_contact);
        final WebPageActivity page = waitForActivity(WebPageActivity.class);
        final WebView view = (WebView) page.findViewById(R.id.webview);
        final ShadowWebView web = shadowOf(view);
        final String webTv = context().getString(R.string.web_page_link);
        web.pushEntryToHistory(web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(view, webTv);
        web.pushEntryToHistory(webTv);
        final View video = new View(page);
        // Showing a full-screen view hides the WebView.
        web.getWebChromeClient().onShowCustomView(video, () -> { });
        assertEquals(View.GONE, view.getVisibility());

        // The first back removes the video and shows the WebView again, while the page stays on
        // web TV instead of going back to contact.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertNull(video.getParent());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(webTv, view.getUrl());
    }
}
