/*
 * Serializable pairing of a search query with the results it produced.
 */
package com.velrotor.reader.model.content.search;

import java.io.Serializable;
import java.util.List;

public interface SearchResultSet extends Serializable {

    String getQuery();

    List<SearchResult> getSearchResults();

}
