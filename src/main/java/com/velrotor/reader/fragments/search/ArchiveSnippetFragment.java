/*
 * Shows one archive search result as an HTML preview in a WebView, plus a button whose label
 * depends on whether the user can open that result's catalog. The result and its result set arrive
 * through newInstance arguments, saved instance state, or the public updateView.
 * composeSnippetHtml fills a raw HTML template by swapping placeholders for values taken from the
 * result. A background thread works out the button action and posts the label change back through
 * the host activity's handler. The WebView is paused and resumed along with the fragment.
 */
package com.velrotor.reader.fragments.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.velrotor.reader.AbstractArchiveSnippetActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSnippet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;

public class ArchiveSnippetFragment extends Fragment {

    private static final String TAG = ArchiveSnippetFragment.class.toString();

    private AbstractArchiveSnippetActivity activity;
    private ArchiveSearchResultSet resultSet;
    private ArchiveSearchResult result;
    private WebView snippetContent;
    private Button open;

    /**
     * Placeholders are matched by position with contentReplacements in composeSnippetHtml, so both
     * arrays must keep the same order and length; "[PAGE]" appears twice, and each of those slots
     * is given the page number.
     */
    private static final String[] contentHolders =  {
        "[THUMB]",
        "[PAGE]",
        "[SEARCHTERMS]",
        "[PAGE]", 
        "[PUBLICATION]",
        "[DATE]",
        "[SNIPPET]"
    };
   
    @Override
    public View onCreateView(
        LayoutInflater inflater, 
        ViewGroup container, 
        Bundle savedInstanceState) {
       
        View view = inflater.inflate(
            R.layout.archive_snippet_layout,
            container,
            false);

        // The WebView is built in code with the application context and then added to the
        // archive_snippet frame of the inflated layout.
        snippetContent = new WebView(getActivity().getApplicationContext());
        
        FrameLayout webViewReplace = (FrameLayout) view.findViewById(R.id.archive_snippet);
        webViewReplace.addView(snippetContent);
        snippetContent.setBackgroundColor(getResources().getColor(R.color.dark_grey));
        snippetContent.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        open = (Button) view.findViewById(R.id.snippet_open);
        
        // On a fresh instance, result and resultSet are still null here, so this first load fills
        // every placeholder with an empty string; the real values are loaded after
        // onActivityCreated.
        setHTMLInWebView();

        // The host must be an AbstractArchiveSnippetActivity or this cast throws; the field has to
        // be set before onActivityCreated runs updateView, because the click listener and the
        // background thread both use it.
        activity = (AbstractArchiveSnippetActivity) getActivity();
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      
        super.onActivityCreated(savedInstanceState);
        
        // Saved state takes precedence over the arguments, so a recreated fragment shows the
        // result it last displayed rather than the one it was first built with.
        handleArguments(savedInstanceState);
        
        updateView();
       
        snippetContent.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The page may finish after the screen is left.
                if (getActivity() != null) {
                    // Hides the progress bar that the host turned on while the preview loads.
                    ActivityUtility.setProgressBarVisibility(getActivity(), false);
                }
            }
        });
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        
        super.onSaveInstanceState(outState);
        
        // These keys must match the ones used by newInstance and read by loadFromBundle.
        outState.putSerializable("com.velrotor.reader.search_result_set", resultSet);
        
        outState.putSerializable("com.velrotor.reader.search_archive_result", result);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        Compatibility.get().resumeWebView(snippetContent);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        Compatibility.get().pauseWebView(snippetContent);
    }
    
    @Override
    public void onDestroy() {
        
        super.onDestroy();
        
        // Clears the references so the detached fragment no longer holds the activity or the
        // result data.
        this.activity = null;
        this.resultSet = null;
        this.result = null;
    }
    
    /**
     * Swaps in a different result, turns the host's spinner on, and redraws; the fragment must be
     * attached, since getActivity is cast directly.
     */
    public void updateView(
        ArchiveSearchResultSet resultSet,
        ArchiveSearchResult result) {
      
        this.resultSet = resultSet;
        this.result = result;

        ((AbstractArchiveSnippetActivity)getActivity()).setSpinnerState(true);
        
        updateView();
    }

    /**
     * Each call replaces the click listener and starts a new thread; earlier threads are not
     * stopped, so several may post label updates, and the last one to post wins.
     */
    private void updateView() {
        
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openCatalogWithSearchResults(resultSet, result);
            }
        });

        // Copies the fields into finals so the thread works with the values present at start time,
        // not later changes or the nulls set by onDestroy.
        final AbstractArchiveSnippetActivity activity = this.activity;
        final ArchiveSearchResult result = this.result;
        new Thread(new Runnable() {
            @Override
            public void run() {
                authenticateUserForSearchResult(activity, result);
            }
        }).start();
        
        setHTMLInWebView();
    }
    
    private void setHTMLInWebView() {
       
        String html = composeSnippetHtml();
        
        snippetContent.loadDataWithBaseURL(
            getString(R.string.fake_path),
            html,
            getString(R.string.text_html),
            "UTF-8",
            getString(R.string.fake_path));
    }

    /**
     * If the raw template cannot be read, the error is only logged and the template text stays
     * empty.
     */
    private String composeSnippetHtml() {
        
        Context context = getActivity().getApplicationContext();
       
        String content = "";
       
        try {
            content = StreamHandling.getContent(
                context.getResources().openRawResource(R.raw.archive_search_preview));
        } catch (IOException e) {
            Log.d(TAG, context.getString(R.string.log_error_reading_data));
        }
        
        String snippetHTML = "";
        String publication = "";
        String date = "";
        String thumb = "";
        String query = "";
        String page = "";

        // Both objects are needed; if either is missing, every replacement stays an empty string.
        if (result != null && resultSet != null) {
            // The title is cut at the first occurrence of the limit substring. For example, if the
            // marker is found at index 10, publication is the first 10 characters. An index of 0
            // or -1 keeps the whole title.
            int index = result.getTitle().indexOf(
                getResources().getString(R.string.archive_title_substring_limit));
            if (index > 0) {
                publication = result.getTitle().substring(0, index);
            } else {
                publication = result.getTitle();
            }

            date = DateHelper.convertYYYYMMDD2Format(result.getPublished(),
                    context.getString(R.string.archive_search_date),
                    context.getString(R.string.custom_locale));
            thumb = result.getThumb();
            query = resultSet.getQuery();
            page = String.valueOf(result.getPage());
            ArchiveSearchResultSnippet snippet = result.getSnippet();
            // A non-empty snippet URL is shown as an image; otherwise the snippet text is placed
            // inside a div.
            if (snippet.getSnippetURL() != null && snippet.getSnippetURL().length() > 0) {
                snippetHTML = String.format("<img class=\"snippet\" src=\"%s\"/>",
                        snippet.getSnippetURL());
            } else {
                snippetHTML = String.format("<div class=\"snippet\">%s</div>",
                        snippet.getSnippet());
            }
        }
     
        String[] contentReplacements = {
            thumb,
            page, 
            query, 
            page, 
            publication, 
            date,
            snippetHTML
        };
        
        return StringHelper.replaceConstants(
            content,
            contentReplacements,
            contentHolders);
    }
    
    /**
     * Chooses the open button's label: BUY after a failed authentication, OPEN after a successful
     * one, SHOW when a catalog ID is already known.
     */
    private enum ButtonAction {
        OPEN,
        BUY,
        SHOW
    }
    
    /**
     * Runs off the main thread because it may query the database and the network. It first looks
     * for a catalog ID in the intent, then in the database by customer and catalog. Only when both
     * lookups give null does it authenticate. If an IOException is thrown, it is logged and the
     * button keeps its current label.
     */
    private void authenticateUserForSearchResult(final AbstractArchiveSnippetActivity activity, final ArchiveSearchResult result) {

        try {
            CatalogID catalogID = ActivityUtility
                .get(activity.getIntent(), null, "com.velrotor.reader.catalog");
            if (catalogID == null) {
                DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(activity);
                catalogID = databaseHelper.getCatalog(result.getCustomer(), result.getCatalog());
            }

            final ButtonAction buttonAction;
            if (catalogID == null) {
                AuthenticateParser authenticateParser = Authenticate.authenticate(activity, result);
                // Any non-empty error text counts as failure; a null or empty error means
                // authentication succeeded.
                if (authenticateParser.getError() != null &&
                    authenticateParser.getError().length() > 0) {
                    buttonAction = ButtonAction.BUY;
                } else {
                    buttonAction = ButtonAction.OPEN;
                }
            } else {
                buttonAction = ButtonAction.SHOW;
            }

            // The label change is posted to the activity's handler so it runs there instead of on
            // this worker thread. isAdded skips the update once the fragment is detached, because
            // getString would otherwise fail.
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        updateOpenButtonText(buttonAction);
                    }
                }
            });
        } catch (IOException e) {
            Log.d(TAG, activity.getString(R.string.log_debug_io_exception_caught));
        }
    }
    
    private void updateOpenButtonText(final ButtonAction buttonAction) {
     
        String button;
        switch (buttonAction) {
            case BUY:
                button = getString(R.string.buy);
                break;
            case SHOW:
                button = getString(R.string.show_catalog);
                break;
            case OPEN:
            // Any value not listed falls back to the open label, the same as OPEN.
            default:
                button = getString(R.string.open);
                break;
        }
        open.setText(button);
    }

    private void handleArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            loadFromBundle(savedInstanceState);
        } else {
            loadFromBundle(getArguments());
        }
    }
    
    /**
     * Reads both values under the same keys that newInstance and onSaveInstanceState write,
     * passing the host intent along with the bundle.
     */
    private void loadFromBundle(Bundle bundle) {

        Intent intent = getActivity().getIntent();
        this.result = ActivityUtility.get(
            intent,
            bundle,
            "com.velrotor.reader.search_archive_result");
        this.resultSet = ActivityUtility.get(
            intent,
            bundle,
            "com.velrotor.reader.search_result_set");
    }
    
    /**
     * Stores the result set and the result as serializable arguments so they survive fragment
     * recreation; handleArguments reads them back when there is no saved state.
     */
    public static ArchiveSnippetFragment newInstance(
        ArchiveSearchResultSet resultSet,
        ArchiveSearchResult result) {
        
        ArchiveSnippetFragment fragment = new ArchiveSnippetFragment();
                
        Bundle arguments = new Bundle();
        
        arguments.putSerializable("com.velrotor.reader.search_result_set", resultSet);
        
        arguments.putSerializable("com.velrotor.reader.search_archive_result", result);
        
        fragment.setArguments(arguments);
        
        return fragment;
    }
}
