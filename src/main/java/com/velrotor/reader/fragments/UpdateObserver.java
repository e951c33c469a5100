package com.velrotor.reader.fragments;

/**
 * Is told about new data, e.g. loaded items or search results. May be called on a background thread.
 */
public interface UpdateObserver {

    void update(Object object);
}
