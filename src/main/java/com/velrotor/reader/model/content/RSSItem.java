package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.parsers.RSSParser;
import com.velrotor.reader.model.network.URLHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * A headline of the RSS feed (<code>url_rss</code>): title, link and published date ("date time").
 * Two items are equal when their links are, so a headline of the RSS feed finds its item in the full RSS feed.
 */
public class RSSItem implements RSSListItem {
    private static final String TAG = RSSItem.class.toString();

    private static final long serialVersionUID = -2946263117342658715L;

    protected final String title;
    private final String url;
    private final String published;

    public RSSItem(String title, String url, String published) {
        this.title = title;
        this.url = url;
        this.published = published;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public String getPublished() {
        return published;
    }

    /** The RSS feed has no categories. */
    @Override
    public String getCategory() {
        return "";
    }

    @Override
    public String getPublishedTime() {
        return published;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RSSItem)) {
            return false;
        }
        RSSItem other = (RSSItem) o;
        return url == null ? other.url == null : url.equals(other.url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    /**
     * Downloads and parses the RSS feed.
     *
     * @throws FileNotFoundException if <code>url_rss</code> is empty or the server has no feed there.
     */
    public static List<RSSItem> getRSSItems(final Context context) throws IOException {
        final String url = context.getString(R.string.url_rss);
        if (url.length() == 0) {
            throw new FileNotFoundException(context.getString(R.string.log_error_rss_fragment_url_empty));
        }
        return new RSSParser(URLHelper.getInputStream(url), context).getRSSItems();
    }
}
