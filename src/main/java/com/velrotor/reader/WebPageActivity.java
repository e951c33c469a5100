/*
 * Shows a web page in a WebView, plus static launchers that route a link to an email intent, the
 * media player or this activity. Launchers pass the link, page width and action-bar flag as intent
 * extras. onCreate rewrites the link through the regex resource arrays and finishes early when an
 * http link has no network. Otherwise it sets up the clients, scale and action bar, and then
 * either restores saved state or loads the link. The nested client rewrites clicked links the same
 * way and drives the spinner and menu refresh, while the url and canNavigate fields feed the
 * navigation buttons and menu handlers.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velrotor.reader.fragments.helper.VideoEnabledWebChromeClient;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.NetworksUtility;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the full-screen callback so the chrome client can hide the action bar while a video
 * fills the screen.
 */
public class WebPageActivity extends AbstractServerActivity implements VideoEnabledWebChromeClient.ToggledFullScreenCallback {
	/**
	 * False for file-path pages and for the info and help pages; it gates the back, forward and
	 * home buttons and menu items.
	 */
	private boolean canNavigate;
	/**
	 * The link after stringReplaceURL rewriting; home reloads this starting link, not the current
	 * page.
	 */
	private String url;
	private WebView webView;
	/**
	 * Assigned only on the load path of onCreate; it handles full-screen video and reports toggles
	 * through toggledFullscreen.
	 */
	private VideoEnabledWebChromeClient webChromeClient;

    private static final String TAG = WebPageActivity.class.toString();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this precedes the layout.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// The link extra falls back to null when absent, and it is rewritten before any check or
		// load uses it.
		url = stringReplaceURL(ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.link", null));
		setContentView(R.layout.webpage_view);

		webView = (WebView) findViewById(R.id.webview);

		// When cantLoadURL returns true it has already shown a toast and called finish(), so all
		// WebView setup is skipped.
		if(!cantLoadURL()){
			canNavigate = canNavigateWebPage();

			ActivityUtility.addIndeterminateProgress(this);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setJavaScriptEnabled(true);

			webView.setWebViewClient(new WebPageActivityClient(this));
			webChromeClient = new VideoEnabledWebChromeClient(webView, (ViewGroup) findViewById(R.id.webpage_view_root));
			webChromeClient.setOnToggledFullScreenCallback(this);
			webView.setWebChromeClient(webChromeClient);

			// Example: a 720 px display and a width extra of 980 give getScale 73, an initial
			// scale of 73 percent; the default width of 0 leaves the WebView's own scale.
			int displayWidth = getDisplayMetrics().widthPixels;
			int width = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.width", 0);

			if(width > 0) {
				webView.setInitialScale(getScale(displayWidth, width));
			}

			// The action bar defaults to shown, with an empty-string title unless a title_id extra
			// is given; navigation buttons are added only when canNavigate is true.
			if(ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.show_action_bar", true)) {
				int titleID = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.title_id", R.string.empty);
				Compatibility.get().setupActionBar(this, getString(titleID));
				configureNavigationButtons(canNavigate);
			} else {
				Compatibility.get().removeActionBar(this);
			}

			// Restoring saved state instead of reloading keeps the page history across recreation,
			// such as a rotation.
			if(savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(url);
			}
		}

	}

	@Override
	public void onBackPressed() {
		setBackPressed();
		// Back first leaves full-screen video, then walks WebView history, and only when neither
		// applies closes the activity.
		if (!webChromeClient.onBackPressed()) { // If fullscreen the back-button should go back to minimized screen, else go back to previous screen.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				super.onBackPressed();
			}
		}
	}

    @Override
    public void onResume()
    {
        super.onResume();
        Compatibility.get().resumeWebView(webView);
    }

    @Override
    public void onPause()
    {
        super.onPause();
		webChromeClient.onHideCustomView();  // Stop any full screen videos
        Compatibility.get().pauseWebView(webView);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView history in the bundle that onCreate later hands to restoreState.
		webView.saveState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Stop the webview loading.
        if(webView != null) {
            // Clients are cleared so no callbacks reach the destroyed activity; loading empty data
            // and stopping halts any page still in progress.
            Compatibility.get().setDisplayZoomControls(webView, false);
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.loadDataWithBaseURL("", "", "", "", "");
            webView.stopLoading();
            // Destroy the webview on the handler's thread after the zoom controls timeout.
            final Handler handler = getHandler();
            long timeout = ViewConfiguration.getZoomControlsTimeout();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // The Timer runs its task on its own thread, so the destroy call is posted to
                    // the handler rather than run there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.destroy();
                        }
                    });
                }
            }, timeout);
        }
    }

	/**
	 * Adds back, forward and home views to the action bar only when navigation is allowed; home
	 * reloads the rewritten starting url.
	 */
	private void configureNavigationButtons(final boolean canNavigate) {
		if(canNavigate) {
			View.OnClickListener listenerBackButton = new View.OnClickListener() {
				public void onClick(View v) {
					webView.goBack();
				}
			};

			ActivityUtility.addViewToActionBar(this, R.drawable.sub_honeycomb_actionbar_webpage_back, null, R.id.menu_back, listenerBackButton, true, true, 0, true);

            View.OnClickListener listenerForwardButton = new View.OnClickListener() {
                public void onClick(View v) {
                    webView.goForward();
                }
            };

            ActivityUtility.addViewToActionBar(this, R.drawable.sub_honeycomb_actionbar_webpage_forward, null, R.id.menu_forward, listenerForwardButton, true, true, 0, true);

			View.OnClickListener listenerHomeButton = new View.OnClickListener() {
				public void onClick(View v) {
					webView.loadUrl(url);
				}
			};

			ActivityUtility.addViewToActionBar(this, R.drawable.sub_honeycomb_actionbar_webpage_home, null, R.id.menu_home, listenerHomeButton, true, true, 0, true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webpage_menu, menu);

		// Home visibility depends only on canNavigate, so it is fixed here; back and forward
		// depend on history and are set in onPrepareOptionsMenu.
		final MenuItem homeItem = menu.findItem(R.id.menu_home);
		if (homeItem != null) {
			homeItem.setVisible(canNavigate);
			homeItem.setEnabled(canNavigate);
		}
		return true;
	}

	public boolean canNavigate() {
		return canNavigate;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Recomputed each time the menu is prepared; onPageFinished invalidates the menu so this
		// runs after each page load.
		final MenuItem backItem = menu.findItem(R.id.menu_back);
        final MenuItem forwardItem = menu.findItem(R.id.menu_forward);

		if (backItem != null) {
			backItem.setVisible(canNavigate && webView.canGoBack());
			backItem.setEnabled(canNavigate && webView.canGoBack());
		}

        if (forwardItem != null) {
            forwardItem.setVisible(canNavigate && webView.canGoForward());
            forwardItem.setEnabled(canNavigate && webView.canGoForward());
        }
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returned;

		// The back key is taken over only when the WebView has history; it then closes full-screen
		// video or goes back, and the event is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			if (!webChromeClient.onBackPressed()) { // If fullscreen the back-button should go back to minimized screen.
				webView.goBack();
			}
			returned = true;
		}

		else {
			returned = super.onKeyDown(keyCode, event);
		}

		return returned;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean returned;

		// The parent handles the item first; otherwise the known ids are handled here, and only an
		// unknown id returns false.
		if(super.onMenuItemSelected(featureId, item)) {
			returned = true;
		}

		else {
			returned = true;
			int itemId = item.getItemId();

			if(itemId == android.R.id.home) {
				ActivityUtility.startMainActivity(this, null);
			}

			else if(itemId == R.id.menu_kiosk) {
				KioskActivity.startKioskActivity(this, null, false);
			}

			else if(itemId == R.id.menu_back) {
				webView.goBack();
			}

			else if(itemId == R.id.menu_forward) {
				webView.goForward();
			}

            else if (itemId == R.id.menu_home) {
                webView.loadUrl(url);
            }

			else {
				returned = false;
			}
		}
		return returned;
	}

	@Override
	public void setSpinnerState(boolean enabled) {
		ActivityUtility.setProgressBarVisibility(this, enabled);
	}

	public String getURL(){
		return url;
	}

	/**
	 * Ensuring that there is network if the url we want to open needs it.
	 * @return Return true if there's no network, else false.
	 * */
	private boolean cantLoadURL(){
		// Starts as true and becomes false unless the link starts with the http string resource
		// while no network is available.
		boolean noURL = true;

		if(url.startsWith(getString(R.string.http)) && !NetworksUtility.isNetworkAvailable(getApplicationContext())){
			Toast noNetworkToast = Toast.makeText(getApplicationContext(),
					R.string.no_network,
					Toast.LENGTH_LONG);
			noNetworkToast.show();
			finish();
		} else {
			noURL = false;
		}

		return noURL;
	}
	
	/**
	 * Check if is allowed to navigate for this web page
	 * @return Return true if allowed, else false
	*/
	private boolean canNavigateWebPage(){
		// Local file paths and the info and help pages get no back, forward or home navigation.
		return !url.startsWith(getString(R.string.file_path))
				&& !url.equals(getString(R.string.info_url))
				&& !url.equals(getString(R.string.help_url));
	}

	/**
	 * To be able to modify url links in the web pages.
	 * This methode replace the clickedURL from the variable 'web_page_link_regex' and
	 * 'web_page_link_replacement'
	 * @param clickedUrl
	 */
	private String stringReplaceURL(String clickedUrl) {
		// The arrays pair up by index, and the replacements run in order, so a later pattern sees
		// the output of earlier ones.
		String[] regex = getResources().getStringArray(R.array.web_page_link_regex);
		String[] replacements = getResources().getStringArray(R.array.web_page_link_replacement);

		// A null link or an empty regex array returns the input unchanged; arrays of differing
		// lengths throw.
		if(regex.length != 0 && clickedUrl != null) {
			if (regex.length != replacements.length) {
				throw new IllegalArgumentException(getString(R.string.log_error_web_string_array_unmatched_size, TAG));
			}

			for (int i = 0; i < regex.length; i++) {
				// replaceAll treats each replacement as a regex replacement string, so $1 refers
				// to a captured group and a literal $ or backslash must be escaped.
				clickedUrl = clickedUrl.replaceAll(regex[i], replacements[i]);
			}
		}
		return clickedUrl;
	}

    @Override
    public void toggledFullscreen(boolean fullscreen) {
        // Hides the action bar while a video is full screen and shows it again afterwards.
        Compatibility.get().showHideActionBar(this, !fullscreen);
    }

	/**
	 * This methode makes it possible to scale the view not the webpage.
	 * @param viewWidth
	 * @param webpageWidth
	 * @return
	*/
	private static int getScale(int viewWidth, int webpageWidth) {
		// Example: a 480 px view and a 1024 px page give 0.46875, truncated to 46 percent; callers
		// pass only widths above zero.
		double scale = (double) viewWidth / webpageWidth;
		return (int) (scale * 100.0d);
	}

	//------------------------------------------------------------------------------
	//--	METHODES FOR STARTING THIS ACTIVITY
	//------------------------------------------------------------------------------
	/**
	 * Create an sending email intent.
	 * @param context
	 * @param emailAddress
	 * @param emailSubject
	 * @param emailContent
	 * @param emailCCAddress
	 * @return intent
	 */
	public static Intent newEmailIntent(Context context, String emailAddress, String emailSubject, String emailContent, String emailCCAddress) {
		// A send intent with the single address in a one-element array and the MIME type taken
		// from a string resource.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailContent);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_CC, emailCCAddress);
		emailIntent.setType(context.getString(R.string.message_rfc822));

		return emailIntent;
	}

	/**
	 * Defaults to width 0, meaning no initial scale.
	 */
	public static void startWebPageActivity(Activity activity, String url) {
		startWebPageActivity(activity, url, 0);
	}

	public static void startWebPageActivity(Activity activity, String url, int width) {
		// Defaults to showing the action bar.
		startWebPageActivity(activity, url, width, true);
	}

	public static void startWebPageAsInfo(Activity activity) {
		// The info page's action bar visibility comes from a boolean resource, and its title is
		// added as an extra after the intent is built.
		final boolean showActionBar = activity.getResources().getBoolean(R.bool.actionbar_info);
		final String url = activity.getString(R.string.info_url);

		Intent webPageIntent = createIntent(activity, url, 0, showActionBar);
		webPageIntent.putExtra("com.velrotor.reader.title_id", R.string.action_bar_info);
		activity.startActivity(webPageIntent);
	}

	public static void startWebPageAsHelp(Activity activity) {
		String url = activity.getString(R.string.help_url);

		// Without network, the fallback help link is opened instead of the help link.
		if(NetworksUtility.noNetworkAvailable(activity.getApplicationContext())) {
			url = activity.getString(R.string.help_fallback_url);
		}

		Intent webPageIntent = createIntent(activity, url, 0, true);
		webPageIntent.putExtra("com.velrotor.reader.title_id", R.string.action_bar_help);
		activity.startActivity(webPageIntent);
	}

    private static void startWebPageActivity(Activity activity, String url, int width, boolean showActionBar) {
        // A null link fails here, before any routing.
        if (url == null) {
            throw new IllegalArgumentException(activity.getString(R.string.log_error_url_is_null));
        }

        Context context = activity.getApplicationContext();

        // mailto links become an email intent, and links ending in the m3u8 string open the media
        // player, which receives no link; info and help links skip this routing.
        if (url.startsWith(context.getString(R.string.mailto))) {
            MailTo mt = MailTo.parse(url);
            Intent i = newEmailIntent(context, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
            activity.startActivity(i);
        } else if (url.endsWith(context.getString(R.string.m3u8))) {
            MediaPlayerActivity.start(activity);
        } else {
            Intent webPageIntent = createIntent(activity, url, width, showActionBar);
            activity.startActivity(webPageIntent);
        }
    }

	/**
	 * Sets no title_id, so callers that want a title add that extra themselves.
	 */
	private static Intent createIntent(Activity activity, String url, int width, boolean showActionBar) {
		Intent webPageIntent = new Intent(activity, WebPageActivity.class);
		webPageIntent.putExtra("com.velrotor.reader.link", url);
		webPageIntent.putExtra("com.velrotor.reader.width", width);
		webPageIntent.putExtra("com.velrotor.reader.show_action_bar", showActionBar);
		return webPageIntent;
	}

	//------------------------------------------------------------------------------
	//--	WEBPAGE CLIENT
	//------------------------------------------------------------------------------

	/**
	 * Extension of WebViewClient to give the web view callbacks.
	 */
	public static final class WebPageActivityClient extends WebViewClient {
		/**
		 * The soft reference lets the activity be collected while the WebView still holds this
		 * client; each callback checks for null first.
		 */
		private SoftReference<WebPageActivity> activitySoftReference;

		public WebPageActivityClient(WebPageActivity activity) {
			this.activitySoftReference = new SoftReference<WebPageActivity>(activity);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String clickedUrl) {
			WebPageActivity activity = activitySoftReference.get();
			if (activity != null) {
				Context con = activity.getApplicationContext();
				//check if clicked url is need replace
				clickedUrl = activity.stringReplaceURL(clickedUrl);
				if(clickedUrl != null) {
					if (clickedUrl.startsWith(con.getString(R.string.mailto))) {
						MailTo mt = MailTo.parse(clickedUrl);
						Intent i = WebPageActivity.newEmailIntent(con, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
						activity.startActivity(i);
						view.reload();
						return true;
					} else if (clickedUrl.endsWith(con.getString(R.string.m3u8))) {
						MediaPlayerActivity.start(activity);
						return true;
					}
				}
			}

			// Any other link, and every link once the activity is gone, loads in this same
			// WebView; returning true stops the WebView from handling it itself.
			view.loadUrl(clickedUrl);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			WebPageActivity activity = activitySoftReference.get();
			if (activity != null) {
				// Refreshing the menu lets onPrepareOptionsMenu update back and forward for the
				// new history, and the spinner is hidden.
				Compatibility.get().invalidateOptionsMenu(activity);
				activity.setSpinnerState(false);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favIcon) {
			WebPageActivity activity = activitySoftReference.get();
			if (activity != null) {
				activity.setSpinnerState(true);
			}
		}
	}

}
