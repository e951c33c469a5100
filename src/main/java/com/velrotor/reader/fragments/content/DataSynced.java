package com.velrotor.reader.fragments.content;

/**
 * Called when a synchronisation with the server has ended.
 */
public interface DataSynced {

    void syncDone(boolean success);
}
