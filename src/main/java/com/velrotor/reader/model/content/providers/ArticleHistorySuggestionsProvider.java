/*
 * Search suggestions provider that stores recent article queries under an authority derived from
 * its package name.
 */
package com.velrotor.reader.model.content.providers;

import android.content.SearchRecentSuggestionsProvider;

public class ArticleHistorySuggestionsProvider extends SearchRecentSuggestionsProvider {

    private static final String TAG = ArticleHistorySuggestionsProvider.class.toString();

    public static final String AUTHORITY =  ArticleHistorySuggestionsProvider.class.getPackage().getName() + ".ArticleHistorySuggestionsProvider";
    /**
     * DATABASE_MODE_QUERIES keeps only the query text, with no second description line per
     * suggestion.
     */
    public static final int MODE = DATABASE_MODE_QUERIES;

    public ArticleHistorySuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
