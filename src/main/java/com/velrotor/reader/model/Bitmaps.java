/*
 * Ties each bitmap kind to an Android string resource id holding its file name, and converts
 * between ids, constants and resolved names. getBitmap reverses getValue by checking the id
 * against each constant in declaration order and returns null when none matches, while getFilename
 * resolves a constant's id to text through a Context.
 */
package com.velrotor.reader.model;

import android.content.Context;

import com.velrotor.reader.R;

public enum Bitmaps {
    BACKGROUND(R.string.local_no_text_page),
    THUMBNAIL_PAGE(R.string.local_thumbnail_page_small),
    LARGE_THUMBNAIL_PAGE(R.string.local_thumbnail_page),
    VECTOR_FORMAT(R.string.local_vector_format),
    ARCHIVE_LARGE(R.string.local_archive_large);

    private final int filename;

    Bitmaps(int filename) {
        this.filename = filename;
    }

    public int getValue() {
        return filename;
    }

    public static Bitmaps getBitmap(int value) {
        // Ids are compared by value, so if two constants shared an id the one earlier in this
        // chain would win.
        return BACKGROUND.filename == value ? BACKGROUND : THUMBNAIL_PAGE.filename == value ? THUMBNAIL_PAGE : LARGE_THUMBNAIL_PAGE.filename == value ? LARGE_THUMBNAIL_PAGE : VECTOR_FORMAT.filename == value ? VECTOR_FORMAT : ARCHIVE_LARGE.filename == value ? ARCHIVE_LARGE
                : null;
    }

    public static String getFilename(Context context, Bitmaps bitmap) {
        String filename;
        // Switching on a null bitmap throws NullPointerException before any case runs.
        switch (bitmap) {
        case BACKGROUND:
            filename = context.getString(BACKGROUND.filename);
            break;
        case THUMBNAIL_PAGE:
            filename = context.getString(THUMBNAIL_PAGE.filename);
            break;
        case LARGE_THUMBNAIL_PAGE:
            filename = context.getString(LARGE_THUMBNAIL_PAGE.filename);
            break;
        case VECTOR_FORMAT:
            filename = context.getString(VECTOR_FORMAT.filename);
            break;
        case ARCHIVE_LARGE:
            filename = context.getString(ARCHIVE_LARGE.filename);
            break;
        default:
            filename = null;
            break;
        }
        return filename;
    }
}
