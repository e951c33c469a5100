/*
 * Five navigation kinds; the constants carry no data or behaviour of their own.
 */
package com.velrotor.reader.model.spread;

public enum Navigation {
    None,
    Click,
    Swipe,
    Pages,
    Redirect
}
