/*
 * Displays one article in a WebView, either embedded or as a dialog, and lets the user move to
 * neighbouring articles, hear the article read aloud and share it. The article, the dialog flag
 * and the search results come from saved state or from the fragment arguments, read together with
 * the activity intent. Search results that are articles form the navigation list; otherwise the
 * list is loaded from the database on another thread and delivered to done. setupView starts an ad
 * lookup on a worker thread and posts its result back through the shared Handler, and only then is
 * the article rendered and its reading time tracked. Text-to-speech is set up on every start and
 * shut down on destroy.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.HandleDialogInteractions;
import com.velrotor.reader.fragments.dialogs.ChooseLanguageDialogFragment;
import com.velrotor.reader.fragments.dialogs.InstallT2SDialogFragment;
import com.velrotor.reader.fragments.helper.ArticleHelpers;
import com.velrotor.reader.fragments.helper.ArticleWebChromeClient;
import com.velrotor.reader.fragments.helper.ArticleWebViewClient;
import com.velrotor.reader.fragments.helper.NavigateArticleGestureListener;
import com.velrotor.reader.fragments.helper.ShareButtonListener;
import com.velrotor.reader.fragments.helper.StartArticleCallback;
import com.velrotor.reader.fragments.helper.TokenShareButtonListener;
import com.velrotor.reader.fragments.helper.article.GetArticlesFromDatabase;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.view.helpers.TouchGestureListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Shows an Article.
 * <p/>
 * Use {@link ArticleDialogFragment#newInstance(Article)} or {@link ArticleDialogFragment#newInstance(Article, SearchResultSet)} to start the fragment.
 */
public class ArticleDialogFragment extends DialogFragment implements
        HandleDialogInteractions,
        NavigateArticleGestureListener.IArticleFragment,
        GetArticlesFromDatabase.Callback, TouchGestureListener.FadeViewController {

    /**
     * Class.toString gives "class " followed by the full class name, so log lines carry that
     * prefix.
     */
    private static final String TAG = ArticleDialogFragment.class.toString();
    /**
     * Filled in onCreate from the default display; used for landscape detection and passed along
     * with reading tracking.
     */
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    private Article article;
    private Context context;
    private View rootView;
    private Section section;
    private ArticleWebChromeClient articleWebChromeClient;
    private ArticleWebViewClient articleWebViewClient;
    /**
     * True only when the fragment is created by showArticleDialog, since the newInstance factories
     * pass false; it is restored from saved state too.
     */
    private boolean aDialog;
    private boolean showingView = false;
    private TouchGestureListener touchListener;
    private StartArticleCallback startArticleCallback;
    /**
     * Bound to the looper of the thread that constructs the fragment, normally the main thread;
     * worker threads post their results through it.
     */
    private final Handler handler = new Handler();
    private SearchResultSet searchResultSet;
    /**
     * Navigation list for previous and next; filled from search results in handleBundle or by
     * done, and cleared in onDestroy.
     */
    private final List<Article> articles = new ArrayList<Article>();
    private TextToSpeech mTts;
    /**
     * Set once the engine has initialized with a usable language; until then a button click runs
     * the voice data check instead of speaking.
     */
    private boolean t2sReady = false;
    /**
     * Set when the voice data check passes, so onInit starts reading as soon as the engine is
     * ready.
     */
    private boolean startSpeaking = false;
    private ImageView t2sButton = null;
    /**
     * Set in onStop and cleared in onAttach; done ignores results that arrive while it is set.
     */
    private boolean detached = false;

    /**
     * Zero until the first ad load finishes; after that it holds the time in milliseconds at which
     * the current article was rendered.
     */
    private long startTime = 0;

    public ArticleDialogFragment() {
        articleWebChromeClient = new ArticleWebChromeClient();
        articleWebViewClient = new ArticleWebViewClient();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills article, aDialog, searchResultSet and articles before anything else; saved state
        // takes priority over the arguments.
        handleIntent(savedInstanceState, getActivity());
        if (article == null) {
            // Without an article nothing can be shown, so the host activity is finished; the
            // style, metrics and context below are left unset.
            getActivity().finish();
        } else {
            int theme = 0;
            // Uses the Holo light dialog theme only from Honeycomb on; below that, theme 0 lets
            // setStyle pick the default for the style.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                theme = android.R.style.Theme_Holo_Light_Dialog;
            }
            int style = DialogFragment.STYLE_NO_TITLE;
            setStyle(style, theme);
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            context = getActivity().getApplicationContext();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.article_tab, container, false);
        FragmentActivity activity = getActivity();
        // The context is assigned here as well, so it is set even on the path where onCreate found
        // no article.
        context = activity.getApplicationContext();
        rootView.setBackgroundColor(context.getResources().getColor(R.color.white));
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys that handleBundle reads back on restore.
        outState.putSerializable("com.velrotor.reader.article", article);
        outState.putBoolean("com.velrotor.reader.is_dialog", aDialog);
        outState.putSerializable("com.velrotor.reader.search_result_set", searchResultSet);
        for (int i = 0; i < articles.size(); i++) {
            outState.putSerializable("com.velrotor.reader.article" + i, articles.get(i));
        }
    }

    /**
     * Copies only the search results onto an outgoing intent; a null intent is ignored.
     */
    public void saveState(Intent intent) {
        if (intent != null) {
            intent.putExtra("com.velrotor.reader.search_result_set", searchResultSet);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        detached = false;
        // The container activity may implement the callback interface. If not, the error is logged
        try {
            startArticleCallback = (StartArticleCallback) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, getString(R.string.log_error_dont_implement_startactivitycallback));
            startArticleCallback = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WebView webView = ArticleHelpers.getArticleContent(getView());
        Compatibility.get().resumeWebView(webView);
        // Views are rebuilt here only if the navigation list is already known; otherwise done
        // builds them when the database load returns.
        if (!articles.isEmpty()) {
            setupView();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, creating a new TextToSpeech each time the button is visible.
        setupT2S();
        if (articles.isEmpty()) {
            // The loader gets this fragment as its callback along with the handler, and its result
            // comes back through done.
            new Thread(new GetArticlesFromDatabase(this, getContext(), handler, article)).start();
        } else {
            ArticleHelpers.setupPreviousAndNextArticleButtons(this, getView(), article, articles, touchListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mTts != null) {
            mTts.stop();
        }

        // Any dialog fragment under the gallery tag is dismissed when pausing.
        Fragment fragment = getFragmentManager().findFragmentByTag("ARTICLE_GALLERY_DIALOG_FRAGMENT");
        if (fragment instanceof DialogFragment) {
            DialogFragment dialog = (DialogFragment) fragment;
            dialog.dismiss();
        }

        WebView webView = ArticleHelpers.getArticleContent(getView());
        Compatibility.get().pauseWebView(webView);
    }

    @Override
    public void onStop() {
        super.onStop();
        detached = true;

        // When the tracker posts events, the time spent on the current article is reported on
        // stop.
        if (AnalyticsUtilities.getTracker().postTrackEvents()) {
            trackArticleView();
        }
    }

    @Override
    public void onDestroy() {
        // Speech is stopped before shutdown releases the engine.
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }

        if (touchListener != null) {
            touchListener.stop();
        }

        articles.clear();

        articleWebViewClient = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the text-to-speech data check started in setupT2S()
        if (requestCode == 10001) {
            // A passing check sets the flag so that onInit starts reading once a newly created
            // engine finishes initializing.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                startSpeaking = true;
                if (mTts == null) {
                    mTts = new TextToSpeech(getActivity(), new TextToSpeechInitListener());
                }
                startSpeaking();
            } else {
                // A failing check offers to install voice data; positiveButtonClick handles the
                // answer under the INSTALL_T2S tag.
                DialogFragment dialog = InstallT2SDialogFragment.newInstance();
                dialog.show(getFragmentManager(), "INSTALL_T2S");
            }
        }
    }

    @Override
    public void setIsShowingView(boolean isShowingView) {
        showingView = isShowingView;
    }

    @Override
    public boolean isShowingView() {
        return showingView;
    }

    @Override
    public View findView(int resId) {
        // Relies on getView, which is null before onCreateView has returned a view.
        return getView().findViewById(resId);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public Context getContext() {
        // Application context rather than the activity, set in onCreate and onCreateView; null
        // before then.
        return context;
    }

    @Override
    public ArticleWebChromeClient getWebChromeClient() {
        return articleWebChromeClient;
    }

    @Override
    public ArticleWebViewClient getArticleWebViewClient() {
        return articleWebViewClient;
    }

    @Override
    public AbstractServerActivity getAttachedActivity() {
        // The host activity must be an AbstractServerActivity, or this cast throws
        // ClassCastException.
        return (AbstractServerActivity) getActivity();
    }

    @Override
    public boolean isADialog() {
        return aDialog;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void changeArticle(GestureHelper.Swipe direction) {
        // ArticleHelpers.changeArticle picks the neighbour in articles for the swipe direction;
        // null means there is none, and then nothing happens.
        Article newArticle = ArticleHelpers.changeArticle(article, articles, direction);
        if (newArticle != null) {
            // A host that implements StartArticleCallback shows the new article itself; otherwise
            // this fragment swaps the article in place and scrolls both the web content and its
            // container back to the top.
            if (startArticleCallback != null) {
                startArticleCallback.showArticle(newArticle, direction);
            } else {
                article = newArticle;
                setupView();
                ArticleHelpers.getArticleContent(getView()).scrollTo(0, 0);
                getView().findViewById(R.id.article_content).scrollTo(0, 0);
            }
        }
    }

    @Override
    public Article getShownArticle() {
        return article;
    }

    @Override
    public SearchResultSet getResultSet() {
        return searchResultSet;
    }

    @Override
    public void done(List<Article> articles) {
        // Results from a database load that finishes after onStop are dropped.
        if (!detached) {
            this.articles.clear();
            this.articles.addAll(articles);
            setupView();
            ArticleHelpers.setupPreviousAndNextArticleButtons(this, getView(), article, articles, touchListener);
        }
    }

    @Override
    public boolean positiveButtonClick(String tag) {
        // Returns true only for the two dialog tags this fragment owns, so the caller can route
        // any other tag elsewhere.
        boolean handled = true;
        if ("CHOOSE_LANGUAGE_DIALOG".equals(tag)) {
            positiveChooseLanguageButton();
        } else if ("INSTALL_T2S".equals(tag)) {
            positiveInstallT2SPackage();
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public boolean negativeButtonClick(String tag) {
        // Returns false in every case, even after dismissing one of its own dialogs.
        if ("CHOOSE_LANGUAGE_DIALOG".equals(tag) || "INSTALL_T2S".equals(tag)) {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(tag);
            dialog.dismiss();
        }
        return false;
    }

    /**
     * Get active article in ArticleFragment.
     *
     * @return article shown in fragment.
     */
    public Article getArticle() {
        return article;
    }

    private void positiveChooseLanguageButton() {
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("CHOOSE_LANGUAGE_DIALOG");
        dialog.dismiss();
        // After the user accepts the language prompt shown from onInit, speech switches to US
        // English and reading starts at once.
        mTts.setLanguage(Locale.US);
        startSpeaking();
    }

    private void positiveInstallT2SPackage() {
        // Starts the system flow for installing voice data, then dismisses the prompt.
        Intent installIntent = new Intent();
        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        startActivity(installIntent);
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("INSTALL_T2S");
        dialog.dismiss();
    }

    private void setupView() {
        View view = getView();
        // The ad lookup runs off the main thread; its result reaches adsLoaded through the
        // handler, and that is where the article gets rendered.
        new Thread(new LoadAdsFromDatabase(article.getCatalogID())).start();

        setupArticleGallery(view);

        final GestureDetector gestureDetector = new GestureDetector(context, new NavigateArticleGestureListener(this));

        // Each call builds a new gesture listener that replaces the previous one; swipes reach
        // changeArticle through NavigateArticleGestureListener, and delay_very_long is passed in
        // as its delay.
        touchListener = new TouchGestureListener(this, gestureDetector, context.getResources().getInteger(R.integer.delay_very_long));
        ArticleHelpers.setupTouchListener(view, touchListener);

        ArticleHelpers.setupZoomControls(context, view, touchListener);

        View articleButtons = view.findViewById(R.id.articles_buttons_layout);
        if (articleButtons != null) {
            // A resource flag can hide the navigation buttons; when shown, they are brought to the
            // front so they stay above the content.
            if (context.getResources().getBoolean(R.bool.hide_navigate_buttons)) {
                articleButtons.setVisibility(View.GONE);
            }
            articleButtons.bringToFront();
        }

        ArticleHelpers.setupPreviousAndNextArticleButtons(this, getView(), article, articles, touchListener);
    }

    private void adsLoaded(Section section, Ad ad) {

        boolean isBigScreen = Screen.isBigScreen(context.getResources());
        boolean isLandscape = Screen.isInLandscape(displayMetrics);

        this.section = section;

        // The previously shown article is reported before the clock restarts for this one.
        trackArticleView();
        startTime = System.currentTimeMillis();

        // The search query is attached to the article and is empty when there is no search result
        // set.
        String query = "";
        if (searchResultSet != null) {
            query = searchResultSet.getQuery();
        }
        article.setQuery(query);

        WebView contentView = ArticleHelpers.getArticleContent(rootView);

        contentView.setWebViewClient(articleWebViewClient);

        // Full-content sharing takes precedence over token sharing; with both flags off, a null
        // share listener is passed.
        ShareButtonListener shareButtonListener = null;
        if (context.getResources().getBoolean(R.bool.enable_share_article_with_full_content)) {
            shareButtonListener = new ShareButtonListener(getActivity(), article);
        } else if (context.getResources().getBoolean(R.bool.enable_share_article_with_token)) {
            shareButtonListener = new TokenShareButtonListener(getActivity(), article);
        }

        ArticleHelpers.setupArticle(rootView, context, article, section,
                handler, shareButtonListener, isBigScreen, isLandscape, aDialog, ad, 0);
    }

    private void setupArticleGallery(View view) {
        // JavaScript and both web clients are set up only for the embedded fragment, and only when
        // the article_gallery flag is set.
        if (aDialog || !context.getResources().getBoolean(R.bool.article_gallery)) {
            return;
        }

        WebView contentView = ArticleHelpers.getArticleContent(view);

        contentView.getSettings().setJavaScriptEnabled(true);
        contentView.setWebChromeClient(articleWebChromeClient);
        contentView.setWebViewClient(articleWebViewClient);
    }

    /**
     * Runs on a worker thread: it reads the next ad and the article's section, records the
     * impression, then posts both to adsLoaded on the handler's thread.
     */
    private class LoadAdsFromDatabase implements Runnable {

        private final CatalogID catalog;

        public LoadAdsFromDatabase(CatalogID catalog) {
            this.catalog = catalog;
        }

        @Override
        public void run() {
            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);

            // The ad may be null when none is found for this catalog's folder and catalog.
            final Ad ad = Ad.getNextArticleSquareToShow(context, databaseHelper, catalog.getFolderId(), catalog.getCatalog());
            final Section section = Section.findArticleSection(context, article);

            // Impressions are counted only when the ad flag is on and an ad exists: online, one is
            // sent to the ad's tracking URL; offline, the times-shown count is raised and saved in
            // the database.
            if (context.getResources().getBoolean(R.bool.have_emediate_ads) && ad != null) {
                if (NetworksUtility.isNetworkAvailable(context)) {
                    sendImpression(ad);
                } else {
                    ad.increaseTimesShown();
                    databaseHelper.updateAd(ad);
                }
            }

            // Posting keeps view work on the handler's thread; it runs even when the ad is null.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adsLoaded(section, ad);
                }
            });
        }

        private void sendImpression(final Ad ad) {
            String url = ad.getTracking();
            // The parameter is joined with '&', which suits a tracking URL that already has a
            // query part, so base?x=1 becomes base?x=1&impressions=1.
            url += "&impressions=1";

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            try {
                // The response is not read; a network failure is only logged, with no retry and no
                // count kept locally.
                httpClient.execute(httpPost);
            } catch (IOException e) {
                Log.w(TAG, getString(R.string.log_error_downloading_content));
            }
        }

    }

    /** Sets up the text-to-speech button if it is visible. */
    private void setupT2S() {
        t2sButton = (ImageView) getActivity().findViewById(R.id.article_t2s);
        // The engine is created only when the button exists in the activity layout and is neither
        // invisible nor gone.
        if (t2sButton != null && t2sButton.getVisibility() != View.INVISIBLE && t2sButton.getVisibility() != View.GONE) {
            mTts = new TextToSpeech(getActivity(), new TextToSpeechInitListener());
            t2sButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click stops any current speech; when idle with the engine ready it reads;
                    // otherwise it launches the voice data check, whose answer comes back to
                    // onActivityResult under request code 10001.
                    if (mTts.isSpeaking()) {
                        mTts.stop();
                    } else if (t2sReady) {
                        startSpeaking();
                    } else {
                        Intent checkIntent = new Intent();
                        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                        startActivityForResult(checkIntent, 10001);
                    }

                }
            });
        }
    }

    /** Starts reading article. */
    private void startSpeaking() {
        // The title flushes any queued speech, and the blurb and content are queued after it.
        mTts.speak(article.getTitle(), TextToSpeech.QUEUE_FLUSH, null);
        mTts.speak(article.getBlurb(), TextToSpeech.QUEUE_ADD, null);
        mTts.speak(article.getContent(), TextToSpeech.QUEUE_ADD, null);
    }

    private void trackArticleView() {
        // Tracks when a reading has started or when the tracker does not post events; the time
        // shown is whole seconds since startTime, so 65400 ms gives 65.
        if (startTime > 0 || !AnalyticsUtilities.getTracker().postTrackEvents()) {
            int timeShown = (int) ((System.currentTimeMillis() - startTime) / 1000);
            AnalyticsUtilities.getTracker().trackReading(article, section, timeShown, displayMetrics);
        }
    }

    private void handleIntent(Bundle savedInstanceState, Activity activity) {
        Intent intent = activity.getIntent();
        // Saved state takes priority over the arguments; the activity intent is passed along in
        // both cases.
        if (savedInstanceState != null) {
            handleBundle(savedInstanceState, intent);
        } else {
            handleBundle(getArguments(), intent);
        }
    }

    private void handleBundle(Bundle bundle, Intent intent) {
        article = ActivityUtility.get(intent, bundle, "com.velrotor.reader.article");
        aDialog = ActivityUtility.get(intent, bundle, "com.velrotor.reader.is_dialog", false);
        searchResultSet = ActivityUtility.get(intent, bundle, "com.velrotor.reader.search_result_set");
        if (searchResultSet != null) {
            // Only Article results enter the navigation list, in their original order; other kinds
            // of result are skipped.
            for (SearchResult searchResult : searchResultSet.getSearchResults()) {
                if (searchResult instanceof Article) {
                    articles.add((Article) searchResult);
                }
            }
        }
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @param article Article to display
     * @return A new instance of fragment ArticleDialogFragment.
     */
    public static Fragment newInstance(Article article) {
        return createArticleDialog(article, null, false);
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @param article Article to display
     * @param resultSet search result set
     * @return A new instance of fragment ArticleDialogFragment.
     */
    public static Fragment newInstance(Article article, SearchResultSet resultSet) {
        return createArticleDialog(article, resultSet, false);
    }

    /**
     * Throws NullPointerException for a null article right away rather than leaving it to
     * onCreate; the arguments carry the article, the dialog flag and the possibly null result set
     * under the keys handleBundle reads.
     */
    private static DialogFragment createArticleDialog(Article article, SearchResultSet resultSet, boolean isDialog) {
        if (article == null) {
            throw new NullPointerException("Article data is null");
        }
        ArticleDialogFragment articleDialogFragment = new ArticleDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.velrotor.reader.article", article);
        bundle.putBoolean("com.velrotor.reader.is_dialog", isDialog);
        bundle.putSerializable("com.velrotor.reader.search_result_set", resultSet);
        articleDialogFragment.setArguments(bundle);
        return articleDialogFragment;
    }

    public static void showArticleDialog(FragmentActivity activity, Article article) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment previous = activity.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.article_fragment");
        if (previous != null) {
            ft.remove(previous);
        }
        ft.addToBackStack(null);
        // Created with the dialog flag set to true, which skips the article gallery setup.
        DialogFragment dialogFragment = createArticleDialog(article, null, true);
        dialogFragment.show(activity.getSupportFragmentManager(), "com.velrotor.reader.article_fragment");
    }

    /**
     * Text to speech init listener.
     */
    public class TextToSpeechInitListener implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(int status) {
            // On success the device's default locale is tried first; missing or unsupported data
            // opens the language chooser, whose positive answer switches to US English.
            if (status == TextToSpeech.SUCCESS) {
                // Use the device's default language.
                // Note that a language may not be available, and the result will indicate this.
                int result = mTts.setLanguage(Locale.getDefault());
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // Language data is missing or the language is not supported.
                    Log.e(TAG, getString(R.string.log_error_lang_not_available));
                    DialogFragment dialog = ChooseLanguageDialogFragment.newInstance();
                    dialog.show(getFragmentManager(), "CHOOSE_LANGUAGE_DIALOG");
                } else {
                    // The TTS engine has been successfully initialized.
                    // Allow the user to press the button for the app to speak.
                    t2sButton.setEnabled(true);
                    t2sReady = true;
                    // Reading starts here only if a passing voice check already asked for it.
                    if (startSpeaking) {
                        startSpeaking();
                    }
                }
            } else {
                // Initialization failed.
                Log.e(TAG, getString(R.string.log_error_cant_initialize_t2s));
            }
        }
    }

}
