package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.parsers.RSSImageParser;
import com.velrotor.reader.model.network.URLHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * An image of the RSS image feed (<code>url_rss_image</code>), shown in the image gallery with its title.
 * The image is stored as <code>local_url_rss_image</code> of its guid; description, category and
 * publication of the feed are not shown.
 */
public class RSSImageItem implements ImageContainer, Serializable {
    private static final String TAG = RSSImageItem.class.toString();

    private static final long serialVersionUID = 5203371862405377150L;

    private final String title;
    private final String url;
    private final String imageUrl;
    private final String guid;

    public RSSImageItem(String title, String url, String imageUrl, String description, String category, String guid, String publication) {
        this.title = title;
        this.url = url;
        this.imageUrl = imageUrl;
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }

    /** The page the image belongs to. */
    public String getUrl() {
        return url;
    }

    @Override
    public String getOnlineLocation(Context context, Bitmaps fileID) {
        return imageUrl;
    }

    @Override
    public String getLocalLocation(Context context, Bitmaps fileID) {
        return context.getString(R.string.local_url_rss_image, guid);
    }

    @Override
    public String getTitle(Context context) {
        return title;
    }

    /** Downloads and parses the RSS image feed. */
    public static List<RSSImageItem> getRSSItems(final Context context) throws IOException {
        return new RSSImageParser(URLHelper.getInputStream(context.getString(R.string.url_rss_image)), context).getRSSItems();
    }
}
