package com.velrotor.reader.activityhelper;

import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;

/**
 * An activity that shows a search result picked from a result list.
 */
public interface SearchShowSnippet {

	void showSnippet(SearchResultSet resultSet, SearchResult result);
}
