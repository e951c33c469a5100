/*
 * Runs the archive search screen: a query field, an optional date range and catalog, and either a
 * local search handed to the hosting SearchActivity or an online search run on a background
 * thread. Lifecycle callbacks restore the query, dates and advanced-mode flag from preferences and
 * saved state, and onStart may run a search again. search builds a URL; a Search runnable parses
 * the response off the UI thread and posts the result set and row counts back through the
 * activity's handler. The static listener classes reach the fragment through soft references.
 * onPause interrupts a running search so its result is not posted.
 */
package com.velrotor.reader.fragments.search;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.SearchActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.helper.RequestArchiveSearchResults;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.ArchiveSearchParser;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment used to handle the search interface for the archive
 */
public class SearchInterfaceFragment extends Fragment implements RequestArchiveSearchResults {
    private static final String TAG = SearchInterfaceFragment.class.toString();
    /**
     * A query must be longer than this to search, so four characters is the shortest that enables
     * the button or reaches a local search.
     */
    private static final int MIN_QUERY_LENGTH_SEARCH = 3;

    /**
     * Last result set, restored from saved state or arguments in handleBundle and pushed to the
     * activity again in onActivityCreated.
     */
    private SearchResultSet resultSet;
    /**
     * When set, search sends its catalog number and blanks both dates, and the advanced options
     * stay hidden.
     */
    private CatalogID catalogID;
    private Button search;
    private EditText query;
    /**
     * Assigned only in onActivityCreated; search and the save and pause callbacks depend on it, so
     * none of them may run before that point.
     */
    private SearchActivity activity;
    private TextView dateFrom;
    private TextView dateTo;
    private TextView rowResults;
    private Button simpleSearch;
    private Button advancedSearch;
    private View advancedOptions;
    /**
     * Total result count and shown row count from the last parsed page, computed in
     * updateResultText and read back from saved state in onCreateView.
     */
    private int result;
    private int row;
    private boolean showSearchResult = false;
    boolean showAdvancedOptions = false;
    boolean showSpinner = false;
    private String dateSplitter;
    /**
     * The thread of the most recent online search, kept so onPause can interrupt it.
     */
    private Thread searchThread;
    /**
     * Number of result pages received since the search button last reset it to zero;
     * updateResultText adds 40 rows per page to the row count.
     */
    private int counter;
    /**
     * The query last submitted, handed to the activity in onSaveInstanceState so onStart can
     * search for it again.
     */
    private String queryText;
    /**
     * Starts as today and is replaced either on the UI thread from resources or later from a
     * background thread in GetExtendedSearchEarliestDate.
     */
    private Calendar searchEarliest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_interface, parent, false);

        // The query field gets three listeners: the editor action and Enter key both start a
        // search, while the text watcher only toggles the search button.
        query = (EditText) view.findViewById(R.id.search_query);
        query.setOnEditorActionListener(new SendEditorListener(this));
        query.addTextChangedListener(new QueryTextWatcher(this));
        query.setOnKeyListener(new QueryKeyListener(this));

        search = (Button) view.findViewById(R.id.search);
        rowResults = (TextView) view.findViewById(R.id.rows_and_results);
        simpleSearch = (Button) view.findViewById(R.id.simple_search_button);
        advancedSearch = (Button) view.findViewById(R.id.advanced_search_button);
        dateTo = (TextView) view.findViewById(R.id.date_to);
        dateFrom = (TextView) view.findViewById(R.id.date_from);
        advancedOptions = view.findViewById(R.id.advanced_options);

        // Simple mode is the default look: options hidden, simple button white, advanced grey;
        // saved state can switch this below.
        advancedOptions.setVisibility(View.GONE);
        simpleSearch.setTextColor(getResources().getColor(R.color.white));
        advancedSearch.setTextColor(getResources().getColor(R.color.grey));

        // The preference is written by the simple and advanced buttons, so the chosen mode
        // survives beyond this fragment instance.
        showAdvancedOptions = ReaderPreferenceUtilities.getPreferenceBoolean(getActivity(), "com.velrotor.reader.archive_search_advanced");

        // Separator used by openDatePicker to split the shown date text into year, month and day.
        dateSplitter = getString(R.string.date_splitter);

        if (savedInstanceState != null) {
            showSearchResult = savedInstanceState.getBoolean("show_search_result");
            row = savedInstanceState.getInt("row_found");
            result = savedInstanceState.getInt("result_found");
            counter = savedInstanceState.getInt("result_count");

            // The count text is rebuilt from the saved numbers instead of being searched again.
            if (showSearchResult) {
                rowResults.setVisibility(View.VISIBLE);
                String rowsAndResults = getString(R.string.rows_of_results, row, result);
                rowResults.setText(rowsAndResults);
            }

            if (showAdvancedOptions) {
                advancedOptions.setVisibility(View.VISIBLE);
                simpleSearch.setTextColor(getResources().getColor(R.color.grey));
                advancedSearch.setTextColor(getResources().getColor(R.color.white));
            }
        }
        return view;
    }

    /**
     * Initialize activity elements that requires the fragment's view hierarchy to be established
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Query and dates are read from preferences written in onPause; getActivity is used here
        // because the activity field is not assigned until onActivityCreated.
        String savedSearchQuery = ReaderPreferenceUtilities.getPreferencesString(getActivity(), "com.velrotor.reader.archive_search_query");
        query.setText(savedSearchQuery);
        queryText = savedSearchQuery;
        // Sets the search button state to match the restored text, since setText alone may run
        // before the watcher's state matters.
        enableDisableQuery();
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (savedInstanceState != null) {
            mgr.hideSoftInputFromWindow(query.getWindowToken(), 0);
        }

        // Catalog and result set must be loaded before setupAdvancedOptionsLayout, which hides the
        // options when a catalog is present.
        handleArguments(savedInstanceState);

        setupSearchButton();
        setupSimpleAndAdvancedButtons();
        setupAdvancedOptionsLayout();
        setupClearDateButtons(view);
        setupDatePickerFields();

        // Hints run last so they sit under any date text restored from preferences; the hint shows
        // only when a field is empty.
        setupHintToTextViews();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        activity = (SearchActivity) this.getActivity();

        // A result set recovered from saved state or arguments is shown again without a new
        // network request.
        if (resultSet != null) {
            activity.update(resultSet);
        }

        setEarliestSearchDate();

        // True when the search button was disabled at save time, which is how onSaveInstanceState
        // records a search in progress.
        showSpinner = ActivityUtility.get(null, bundle,
                "com.velrotor.reader.showing_spinner", false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The query comes from the activity, where onSaveInstanceState stored queryText.
        String searchQuery = activity.getQuery();
        if (showSpinner) {
            search(0);
        } else if (searchQuery != null) {
            query.setText(searchQuery);
            queryText = searchQuery;
            search(0);
        }
        // Runs after any search started above, leaving the activity spinner off and the search
        // button enabled.
        setSpinnerState(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save current search query
        String queryString = query.getText().toString();
        ReaderPreferenceUtilities.setPreferenceValue(activity, "com.velrotor.reader.archive_search_query", queryString);

        // Save current date to
        String dateToString = (String) dateTo.getText();
        ReaderPreferenceUtilities.setPreferenceValue(activity, "com.velrotor.reader.archive_date_to", dateToString);

        // Save current date from
        String dateFromString = (String) dateFrom.getText();
        ReaderPreferenceUtilities.setPreferenceValue(activity, "com.velrotor.reader.archive_date_from", dateFromString);

        // An interrupted Search thread checks Thread.interrupted after parsing and then posts
        // nothing to the UI.
        if (searchThread != null
                && searchThread.isAlive()) {
            searchThread.interrupt();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("com.velrotor.reader.search_result_set", resultSet);
        outState.putSerializable("com.velrotor.reader.catalog", catalogID);
        // setSpinnerState(true) disables the button, so a disabled button is saved as a running
        // search for onStart to repeat.
        outState.putSerializable("com.velrotor.reader.showing_spinner", !search.isEnabled());
        activity.setQuery(queryText);
    }

    @Override
    public void requestArchiveSearchResults(int offset) {
        search(offset);
    }

    /**
     * If the arguments have not been consumed previously, this function does it.<br />
     * <p/>
     * The has not previously been used, if <tt>savedInstanceState</tt> is {@code null}.
     *
     * @param savedInstanceState State saved from a previous instance.
     */
    private void handleArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            handleBundle(savedInstanceState);
        } else {
            handleBundle(getArguments());
        }
    }

    /**
     * Reads the catalog and result set by key through ActivityUtility, giving it both the activity
     * intent and the bundle.
     */
    private void handleBundle(Bundle bundle) {
        Intent intent = getActivity().getIntent();

        catalogID = ActivityUtility.get(intent, bundle, "com.velrotor.reader.catalog");
        resultSet = ActivityUtility.get(intent, bundle, "com.velrotor.reader.search_result_set");
    }

    /**
     * The button is the inverse of the spinner, so a second search cannot start from it while one
     * is running.
     */
    private void setSpinnerState(boolean enabled) {
        activity.setSpinnerState(enabled);
        search.setEnabled(!enabled);
    }

    /**
     * Calendar.MONTH is zero-based, hence the plus one for the date-to hint; the date-from hint
     * takes the start year, month and day from integer resources as they are.
     */
    private void setupHintToTextViews() {
        Calendar cal = Calendar.getInstance();
        setDate(dateTo, R.string.date_hint_to, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), true);
        int year = getResources().getInteger(R.integer.date_picker_start_year);
        int month = getResources().getInteger(R.integer.date_picker_start_month);
        int date = getResources().getInteger(R.integer.date_picker_start_date);
        setDate(dateFrom, R.string.date_hint_from, year, month, date, true);
    }

    /**
     * @param isHint Uses hint if {@code true} - otherwise text
     */
    private void setDate(TextView dateField, int dateStringId, int year, int month, int day, boolean isHint) {
        // Month and day pass through StringHelper.addLeadingZero before being formatted into the
        // string resource with the year.
        String date = getString(dateStringId, year, StringHelper.addLeadingZero(month), StringHelper.addLeadingZero(day));
        if (isHint) {
            dateField.setHint(date);
        } else {
            dateField.setText(date);
        }
    }

    private void setupDatePickerFields() {
        String dateToText = ReaderPreferenceUtilities.getPreferencesString(getActivity(), "com.velrotor.reader.archive_date_to");
        dateTo.setText(dateToText);
        // Date-to opens the picker on both focus and click, while date-from opens it only on
        // click.
        dateTo.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    openDatePicker(dateTo);
                }
            }
        });
        dateTo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openDatePicker(dateTo);
            }
        });

        String dateFromText = ReaderPreferenceUtilities.getPreferencesString(getActivity(), "com.velrotor.reader.archive_date_from");
        dateFrom.setText(dateFromText);
        dateFrom.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openDatePicker(dateFrom);
            }
        });
    }

    private void setupSimpleAndAdvancedButtons() {
        // Each button toggles the options panel and the highlight colors, then saves the mode
        // under the preference key that onCreateView reads.
        simpleSearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                advancedOptions.setVisibility(View.GONE);
                simpleSearch.setTextColor(getResources().getColor(R.color.white));
                advancedSearch.setTextColor(getResources().getColor(R.color.grey));
                ReaderPreferenceUtilities.setPreferenceValue(getActivity(), "com.velrotor.reader.archive_search_advanced", false);
            }
        });
        advancedSearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                advancedOptions.setVisibility(View.VISIBLE);
                simpleSearch.setTextColor(getResources().getColor(R.color.grey));
                advancedSearch.setTextColor(getResources().getColor(R.color.white));
                ReaderPreferenceUtilities.setPreferenceValue(getActivity(), "com.velrotor.reader.archive_search_advanced", true);
            }
        });
    }

    private void openDatePicker(final TextView textView) {
        // The listener writes the chosen date as text, not as a hint, using the mysql_date format
        // that search sends.
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            /**
             * The callback used to indicate the user is done filling in the date they picked<br />
             * <b><tt>monthOfYear</tt></b> is zero-based as in Calendar, so one is added before display
             */
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                setDate(textView, R.string.mysql_date, year, monthOfYear + 1, dayOfMonth, false);
            }
        };

        // Today's date is the fallback when the field is empty or cannot be parsed.
        Calendar tempCalc = Calendar.getInstance();
        int year = tempCalc.get(Calendar.YEAR);
        int monthOfYear = tempCalc.get(Calendar.MONTH);
        int dayOfMonth = tempCalc.get(Calendar.DAY_OF_MONTH);

        // Sets date in date picker depending on date exists
        String date = textView.getText().toString();
        // Any parse failure, such as fewer than three parts or a non-numeric part, is only logged,
        // and the picker opens on today. For example, parts 2015, 03 and 09 open it at year 2015,
        // month index 2, day 9.
        if (date.length() > 0) {
            try {
                String[] seq = date.split(dateSplitter);
                year = Integer.parseInt(seq[0]);
                // The shown month is one-based, the picker expects zero-based
                monthOfYear = Integer.parseInt(seq[1]) - 1;
                dayOfMonth = Integer.parseInt(seq[2]);
            } catch (Exception e) {
                Log.d(TAG, getString(R.string.log_debug_error_parsing_date, date));
            }
        }

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, year, monthOfYear, dayOfMonth);
        // Passing the dialog itself as the click listener keeps DatePickerDialog's own button
        // handling, through which the date reaches the listener above.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.date_picker_ok_button), dialog);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.date_picker_anuller_button), dialog);
        dialog.show();
    }

    private void setEarliestSearchDate() {
        /*
         * Defaults to today; replaced once the earliest searchable date is known
         */
        searchEarliest = Calendar.getInstance();

        // With extended search enabled, the earliest date comes from provisionals on a background
        // thread, and searchEarliest stays today until that thread assigns it.
        if (getResources().getBoolean(R.bool.extended_search_enabled)) {
            Thread thread = new Thread(new GetExtendedSearchEarliestDate(this));
            thread.start();
        } else {
            // Use the first archive date from the resources
            searchEarliest = DateHelper.createFirstArchiveCalendar(getResources());
        }
    }

    private void setupSearchButton() {
        search.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the search button resets counter, so the row count starts again from the
                // first page.
                queryText = query.getText().toString();
                counter = 0;
                search(0);
            }
        });
    }

    private void search(int offset) {
        // The keyboard is hidden first so the results are not covered by it.
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(query.getWindowToken(), 0);

        String url;
        // The query is lowercased for both paths; the local path uses it as is, the online path
        // encodes it for the URL.
        String queryString = query.getText().toString().toLowerCase();

        if (activity.searchLocal()) {
            // Local search passes the query to the activity only if it is longer than
            // MIN_QUERY_LENGTH_SEARCH.
            notifyObservers(queryString);
        } else {
            setSpinnerState(true);

			/* Prepare for an online search */
            queryString = Uri.encode(queryString);
            String dateToString = dateTo.getText().toString();
            // The from date may be filled with the first archive date when only the to date is
            // set.
            String dateFromString = createDateFromString(dateToString);

            String catalog = "";
            if (catalogID != null) {
                catalog = String.valueOf(catalogID.getCatalog());

				/*
                 * TODO: Is dateToString and DateFromString needed to be set to "" before searching a specific catalog?
				 */
                dateToString = "";
                dateFromString = "";
            }

            String customer = StringHelper.getCustomerPrefix(activity);
            String language = StringHelper.getSearchLanguage(activity);
            // Format arguments in order: encoded query, to date, from date, catalog, an empty
            // value, page offset, customer prefix and search language.
            url = getString(R.string.url_search, queryString, dateToString, dateFromString, catalog, "", offset,
                    customer, language);

            if (getResources().getBoolean(R.bool.debug)) {
                Log.d(TAG, getString(R.string.log_debug_url, url));
            }
            // Network access and parsing happen on this thread, and the Search runnable posts the
            // UI update back through the activity's handler.
            searchThread = new Thread(new Search(this, url));
            searchThread.start();
        }
    }

    // Get date from, using the first archive date when only date to is set
    private String createDateFromString(String dateToString) {
        String dateFromString = dateFrom.getText().toString();
        // Only a set to-date with an empty from-date triggers the fallback; otherwise the
        // from-date text is returned unchanged, possibly empty.
        if (dateToString != null && 0 != dateToString.length()
                && (dateFromString == null || 0 == dateFromString.length())) {
            // Date to exists but date from does not - search from first archive date
            Calendar firstArchiveDate = DateHelper.createFirstArchiveCalendar(getResources());
            int year = firstArchiveDate.get(Calendar.YEAR);
            String dayString = StringHelper.addLeadingZero(firstArchiveDate.get(Calendar.DAY_OF_MONTH));
            // Calendar.MONTH is zero-based, so a first archive date in March gives month 2 and is
            // shown as month 3.
            String monthString = StringHelper.addLeadingZero(firstArchiveDate.get(Calendar.MONTH) + 1);
            dateFromString = getString(R.string.mysql_date, year, monthString, dayString);
        }
        return dateFromString;
    }

    private void setupAdvancedOptionsLayout() {
        // Searching a specific catalog ignores the dates, so the date options are kept hidden.
        if (catalogID != null) {
            advancedOptions.setVisibility(View.GONE);
        } else {
            showAdvancedOptions = ReaderPreferenceUtilities.getPreferenceBoolean(getActivity(), "com.velrotor.reader.archive_search_advanced", false);
        }
    }

    /**
     * Called on the UI thread after a page has been shown. For example, with counter 1, 40 rows on
     * the page and 95 results, row becomes 40 + 1 * 40 = 80; with 25 results, row is simply 25.
     */
    public void updateResultText(final ArchiveSearchParser finalParser) {
        row = finalParser.getResultSet().getRows() + counter * 40;
        result = finalParser.getResultSet().getResults();

        // Fewer than 40 results fit on one page, so every result is counted as shown.
        if (result < 40) {
            row = result;
        }

        String rowsAndResults = getString(R.string.rows_of_results, row, result);
        rowResults.setText(rowsAndResults);
        // The count line is shown only when there are results, and showSearchResult records that
        // for saved state.
        if (finalParser.getResultSet().getResults() > 0) {
            rowResults.setVisibility(View.VISIBLE);
            showSearchResult = true;
        } else {
            rowResults.setVisibility(View.GONE);
            showSearchResult = false;
        }
        // Each received page advances the page count used for the next row total.
        counter++;
    }

    /**
     * Clearing sets the text to null, so the field falls back to the hint from
     * setupHintToTextViews and counts as empty for search.
     */
    private void setupClearDateButtons(View view) {
        View clearDateTo = view.findViewById(R.id.clear_date_to);
        clearDateTo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dateTo.setText(null);
            }
        });
        View clearDateFrom = view.findViewById(R.id.clear_date_from);
        clearDateFrom.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dateFrom.setText(null);
            }
        });
    }

    /**
     * A null parser means parseSearchResult caught an IOException, so the user sees a network
     * error toast instead of results.
     */
    private void notifyObservers(ArchiveSearchParser parser) {
        if (parser != null) {
            ArchiveSearchResultSet resultSet = parser.getResultSet();
            // The result set is tagged with the current text of the query field before the
            // activity gets it.
            resultSet.setQuery(query.getText().toString());
            activity.update(resultSet);
        } else {
            Toast.makeText(activity.getApplicationContext(),
                    R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Local counterpart of the parser overload, used when the activity searches locally.
     */
    private void notifyObservers(String query) {
        if (query != null && query.length() > MIN_QUERY_LENGTH_SEARCH) {
            activity.update(query);
        }
    }

    /**
     * Runs on the Search thread and returns null on an IOException, which notifyObservers turns
     * into an error toast.
     */
    private ArchiveSearchParser parseSearchResult(String url) {
        ArchiveSearchParser parser = null;
        try {
            InputStream in = URLHelper.getInputStream(url);
            parser = new ArchiveSearchParser(in,
                    activity.getApplicationContext());
        } catch (IOException e) {
            Log.w(TAG, getString(R.string.log_debug_io_exception_caught), e);
        }
        return parser;
    }

    /**
     * Called by the text watcher after every edit and once after the saved query is restored; more
     * than three characters enables the button.
     */
    private void enableDisableQuery() {
        if (query.getText().length() > MIN_QUERY_LENGTH_SEARCH) {
            search.setEnabled(true);
        } else {
            search.setEnabled(false);
        }
    }

    /**
     * A soft reference lets the fragment be reclaimed while the thread runs; if it is gone,
     * nothing is loaded.
     */
    private static class GetExtendedSearchEarliestDate implements Runnable {
        private final SoftReference<SearchInterfaceFragment> fragmentSoftReference;

        public GetExtendedSearchEarliestDate(SearchInterfaceFragment fragment) {
            this.fragmentSoftReference = new SoftReference<SearchInterfaceFragment>(fragment);
        }

        public void run() {
            SearchInterfaceFragment fragment = fragmentSoftReference.get();
            if (fragment != null) {
                /*
                 * Find the earliest published date among the provisionals
                 * and use it as the earliest searchable date.
                 */
                try {
                    List<Provisional> provisionalList = Provisional.getProvisionals(fragment.activity);
                    String date = null;
                    // The earliest date is the smallest published string by string comparison,
                    // which follows date order only for year-first, zero-padded text.
                    for (Provisional provisional : provisionalList) {
                        if (date == null) {
                            date = provisional.getPublished();
                        } else if (date.compareTo(provisional.getPublished()) > 0) {
                            date = provisional.getPublished();
                        }
                    }
                    // The field is assigned from this background thread.
                    fragment.searchEarliest = DateHelper.convertMySQLDate2Date(date);
                } catch (IOException e) {
                    Log.w(TAG, fragment.getString(R.string.log_io_exception_caught_while_loading_data));
                }
            }
        }
    }

    /**
     * Parses search results off the UI thread and posts the outcome, so network work never blocks
     * the screen.
     */
    private static class Search implements Runnable {
        private final SoftReference<SearchInterfaceFragment> fragmentSoftReference;

        private final String url;

        public Search(SearchInterfaceFragment fragment, String url) {
            this.fragmentSoftReference = new SoftReference<SearchInterfaceFragment>(fragment);
            this.url = url;
        }

        @Override
        public void run() {
            final SearchInterfaceFragment fragment = fragmentSoftReference.get();
            if (fragment != null) {
                AbstractServerActivity activity = fragment.activity;
                final ArchiveSearchParser finalParser = fragment.parseSearchResult(url);
                // Thread.interrupted is checked only after parsing completes; an interrupt from
                // onPause drops the result but does not stop the request.
                if (!Thread.interrupted()) {
                    activity.getHandler().post(new Runnable() {

                        public void run() {
                            fragment.notifyObservers(finalParser);

                            /*
                             * Show the number of rows and results found
                             * */
                            if (finalParser != null) {
                                fragment.updateResultText(finalParser);
                            }
                            // The spinner is turned off even when the parser is null, so the
                            // search button is re-enabled after a network error.
                            fragment.setSpinnerState(false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Starts a search from a hardware Enter key.
     */
    private static class QueryKeyListener implements OnKeyListener {
        private final SoftReference<SearchInterfaceFragment> fragmentSoftReference;

        public QueryKeyListener(SearchInterfaceFragment fragment) {
            this.fragmentSoftReference = new SoftReference<SearchInterfaceFragment>(fragment);
        }

        public boolean onKey(View view, int keyCode, KeyEvent event) {
            boolean result = false;
            // Only the key-down event searches, so the matching key-up does not start a second
            // search.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        SearchInterfaceFragment fragment = fragmentSoftReference.get();
                        if (fragment != null) {
                            fragment.queryText = fragment.query.getText().toString();
                            fragment.search(0);
                            // Returning true consumes Enter so the field does not handle it too;
                            // if the fragment is gone the event is passed on.
                            result = true;
                        }
                        break;
                }
            }
            return result;
        }
    }

    /**
     * Starts a search from the soft keyboard's search action.
     */
    private static class SendEditorListener implements OnEditorActionListener {
        private final SoftReference<SearchInterfaceFragment> fragmentSoftReference;

        public SendEditorListener(SearchInterfaceFragment fragment) {
            this.fragmentSoftReference = new SoftReference<SearchInterfaceFragment>(fragment);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionID, KeyEvent event) {
            boolean result = false;

            SearchInterfaceFragment fragment = fragmentSoftReference.get();
            if (fragment != null) {
                // The text is stored for any editor action, but only IME_ACTION_SEARCH starts a
                // search and consumes the event.
                fragment.queryText = v.getText().toString();

                if (actionID == EditorInfo.IME_ACTION_SEARCH) {
                    fragment.search(0);
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Keeps the search button state in step with the query length; the other two callbacks are
     * left empty.
     */
    private static class QueryTextWatcher implements TextWatcher {
        private final SoftReference<SearchInterfaceFragment> fragmentSoftReference;

        public QueryTextWatcher(SearchInterfaceFragment fragment) {
            this.fragmentSoftReference = new SoftReference<SearchInterfaceFragment>(fragment);
        }

        @Override
        public void afterTextChanged(Editable s) {
            SearchInterfaceFragment fragment = fragmentSoftReference.get();
            if (fragment != null) {
                fragment.enableDisableQuery();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
