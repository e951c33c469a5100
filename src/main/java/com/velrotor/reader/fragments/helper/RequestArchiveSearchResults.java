package com.velrotor.reader.fragments.helper;

/**
 * Asks for the next page of archive search results, starting at offset.
 */
public interface RequestArchiveSearchResults {

    /**
     * Called once for each further page; offset is where that page starts.
     */
    void requestArchiveSearchResults(int offset);
}
