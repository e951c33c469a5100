package com.velrotor.reader.model.spread;

/**
 * Direction of a page flip; NONE yields no hit pages.
 */
public enum Direction {
    /**
     * Next page
     */
    NEXT,

    /**
     * previous page
     */
    PREVIOUS,

    /**
     * None of the above pages
     */
    NONE
}
