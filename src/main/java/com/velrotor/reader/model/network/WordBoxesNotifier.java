package com.velrotor.reader.model.network;

import android.util.SparseArray;

import com.velrotor.reader.model.content.Word;

import java.util.List;

/**
 * Receives the downloaded word boxes of search hits, keyed by page number. Called on a background thread.
 */
public interface WordBoxesNotifier {

    void setWords(SparseArray<List<Word>> words);
}
