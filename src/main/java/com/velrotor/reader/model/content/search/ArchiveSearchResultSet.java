package com.velrotor.reader.model.content.search;

import java.util.ArrayList;
import java.util.List;

/**
 * The hits of an archive search: the rows read so far, the total number of hits and the offset of the first row.
 */
public class ArchiveSearchResultSet implements SearchResultSet {

    private final int offset;
    private final int results;
    private int rows;
    private String query;
    private final List<SearchResult> searchResults;

    /**
     * @param offset The offset of the first row
     * @param results The total number of hits
     * @param rows The number of rows
     * @param searchResults The rows
     */
    public ArchiveSearchResultSet(int offset, int results, int rows, List<ArchiveSearchResult> searchResults) {
        this.offset = offset;
        this.results = results;
        this.rows = rows;
        this.searchResults = new ArrayList<SearchResult>(searchResults);
    }

    @Override
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public List<SearchResult> getSearchResults() {
        return searchResults;
    }

    /**
     * Adds the rows of a following page of the same search.
     */
    public void addSearchResults(List<SearchResult> searchResults) {
        this.searchResults.addAll(searchResults);
    }

    public int getOffset() {
        return offset;
    }

    public int getResults() {
        return results;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }
}
