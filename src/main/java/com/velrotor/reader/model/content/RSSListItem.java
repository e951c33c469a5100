package com.velrotor.reader.model.content;

import java.io.Serializable;

/**
 * An item of an RSS list: a headline of the RSS feed ({@link RSSItem}) or of the full RSS feed ({@link FullRSS}).
 * Items are passed between activities in intents, so they are Serializable.
 */
public interface RSSListItem extends Serializable {

    String getTitle();

    /** The time shown in a list row. */
    String getPublishedTime();

    String getUrl();

    /** The category, matched against the category buttons of the full RSS list. */
    String getCategory();
}
