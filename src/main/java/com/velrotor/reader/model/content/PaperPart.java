/*
 * Declares a named part bounded by a first and last integer.
 */
package com.velrotor.reader.model.content;

public interface PaperPart {

    int getFirst();

    int getLast();

    String getName();
}
