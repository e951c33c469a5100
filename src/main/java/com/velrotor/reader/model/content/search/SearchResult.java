/*
 * Serializable reference to one search hit: customer, catalog, folder id and page.
 */
package com.velrotor.reader.model.content.search;

import java.io.Serializable;

public interface SearchResult extends Serializable {
    String getCustomer();

    int getCatalog();

    String getFolderID();

    int getPage();
}
