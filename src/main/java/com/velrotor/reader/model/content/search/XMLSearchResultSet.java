/*
 * Holds a query and the articles found for it; both are fixed at construction, and the articles
 * are copied into a list typed as SearchResult so callers can use this set like any other search
 * result set.
 */
package com.velrotor.reader.model.content.search;

import com.velrotor.reader.model.content.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * The hits of a search in the downloaded catalogs: the articles found.
 */
public class XMLSearchResultSet implements SearchResultSet {

    private final String query;
    private final List<SearchResult> searchResults;

    public XMLSearchResultSet(String query, List<Article> articles) {
        this.query = query;
        // A new list is needed because a List<Article> cannot be returned as a List<SearchResult>;
        // later changes to the caller's list do not reach this one.
        this.searchResults = new ArrayList<SearchResult>(articles);
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public List<SearchResult> getSearchResults() {
        return searchResults;
    }
}
