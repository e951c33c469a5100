/*
 * Shows one Article in a WebView inflated from the article_tab layout. The article comes either
 * from setContent or from the saved-instance bundle under the key "com.velrotor.reader.article".
 * setupView does nothing until a context, a root view and an article are all present, which is why
 * both onCreateView and setContent call it. The lifecycle callbacks pause, resume and release the
 * WebView. handleClickEvent starts a short background thread that watches the chrome client to
 * decide whether a tap should open the image gallery.
 */
package com.velrotor.reader.fragments.content;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.GenericContentFragment;
import com.velrotor.reader.fragments.ImageGalleryDialogFragment;
import com.velrotor.reader.fragments.helper.ArticleHelpers;
import com.velrotor.reader.fragments.helper.ArticleWebChromeClient;
import com.velrotor.reader.fragments.helper.ArticleWebViewClient;
import com.velrotor.reader.fragments.helper.ShareButtonListener;
import com.velrotor.reader.fragments.helper.TokenShareButtonListener;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;

/**
 * Displays a single article in a web view.
 */
public class ArticleContentFragment extends GenericContentFragment {
	private static final String TAG = ArticleContentFragment.class.toString();
	private Article article;
	/**
	 * Thread started by the most recent handleClickEvent; it is kept so that a newer tap can
	 * interrupt one that is still waiting.
	 */
	private Thread clicker;

	/**
	 * Created once per fragment, so handleClickEvent can read its getLastUpdated and isShowGallery
	 * state after the page has reacted to a tap.
	 */
	private ArticleWebChromeClient articleWebChromeClient = new ArticleWebChromeClient();
	private ArticleWebViewClient articleWebViewClient = new ArticleWebViewClient();
	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The article must be restored before setupView, because setupView skips all work while
		// article is null.
		onSavedInstanceState(savedInstanceState);
		rootView = inflater.inflate(R.layout.article_tab, container, false);
		setupView(getActivity().getApplicationContext(), rootView);
		return rootView;
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			/*
			 * Disable and release everything before destroy.
			 */
			Compatibility.get().setDisplayZoomControls(webView, false);
			// Listeners and clients are detached and loading stopped before super.onDestroy;
			// nulling webView afterwards makes onPause and onResume skip it.
			webView.setOnTouchListener(null);
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.stopLoading();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (webView != null) {
			Compatibility.get().pauseWebView(webView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			Compatibility.get().resumeWebView(webView);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same key that onSavedInstanceState reads back.
		outState.putSerializable("com.velrotor.reader.article", article);
	}

	@Override
	public void setContent(Context context, Object object) {
		// The cast throws ClassCastException for anything other than an Article. If rootView is
		// still null here, setupView does nothing and onCreateView later builds the view from the
		// stored article.
		this.article = (Article) object;
		setupView(context, rootView);
		if (webView != null) {
			Compatibility.get().resumeWebView(webView);
		}
	}

	protected void onSavedInstanceState(Bundle savedInstanceState) {
		// The bundle is read only when setContent has not already supplied an article, so a newer
		// article is never replaced by the saved one.
		if (article == null) {
			article = ActivityUtility.get(null, savedInstanceState, "com.velrotor.reader.article");
		}
	}

	protected void setupView(Context context, View rootView) {
		if (context != null && rootView != null && article != null) {
			/*
			 * Setup the button listeners for the article tab.
			 */
			ShareButtonListener shareButtonListener = null;
			// Full-content sharing wins when both flags are set; when both are false the listener
			// stays null and is passed on as null.
			if (context.getResources().getBoolean(R.bool.enable_share_article_with_full_content)) {
				shareButtonListener = new ShareButtonListener(getActivity(), article);
			} else if (context.getResources().getBoolean(R.bool.enable_share_article_with_token)) {
				shareButtonListener = new TokenShareButtonListener(getActivity(), article);
			}

			webView = ArticleHelpers.getArticleContent(rootView);
			webView.setOnTouchListener(touchListener);
			// JavaScript is needed by the page scripts that handleClickEvent gives time to react
			// to a tap.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebChromeClient(articleWebChromeClient);
			webView.setWebViewClient(articleWebViewClient);

			boolean bigScreen = Screen.isBigScreen(context.getResources());
			boolean landScape = Screen.isInLandscape(context.getResources().getDisplayMetrics());
			Section section = Section.findArticleSection(context, article);
			int bookmarksResourceId = bigScreen ? R.raw.article_bookmarks : R.raw.article_bookmarks_mobile;
			ArticleHelpers.setupArticle(rootView, context, article, section, handler, shareButtonListener, bigScreen, landScape, false, null, bookmarksResourceId);
		}
	}

	@Override
	public boolean handleClickEvent(MotionEvent event) {
		// Marks the moment of the tap; any client update stamped before it belongs to an earlier
		// event.
		final long start = System.currentTimeMillis();
		final ArticleWebChromeClient client = articleWebChromeClient;
		// An interrupted thread only logs and exits, so only the latest tap can open the gallery.
		if (clicker != null && clicker.isAlive()) {
			clicker.interrupt();
		}
		clicker = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// We give the scripts and webkit some time to handle the event
					Thread.sleep(250);
					int wait = 250;
					// Timing: after the first 250 ms sleep, the loop sleeps 50 ms at a time while
					// the client has no update newer than start, so wait runs 300, 350, 400, 450,
					// 500. If the loop ends with wait at 500, openGallery is false even when
					// isShowGallery is true.
					while (client != null && client.getLastUpdated() < start && wait < 500) {
						// Still waiting for the chrome client to handle the event, wait some more.
						Thread.sleep(50);
						wait += 50;
					}
					boolean openGallery = client != null && client.isShowGallery() && wait < 500;
					// Posting through handler moves the dialog call off this background thread.
					if (openGallery && handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								ImageGalleryDialogFragment.showDialog(ArticleContentFragment.this.getActivity(), article, R.layout.article_gallery, R.id.article_gallery_caption, 0, 0);
							}
						});
					}
				} catch (InterruptedException e) {
					Log.w(TAG, ArticleContentFragment.this.getActivity().getString(R.string.log_thread_interrupted));
				}
			}
		});
		clicker.start();
		// Returns false at once, because the gallery decision happens later on the background
		// thread.
		return false;
	}
}
