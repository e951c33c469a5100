package com.velrotor.reader.model.content.search;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ContentContainer;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.utilities.DateHelper;

/**
 * One hit of the archive search: a page of a catalog, with its snippet. Shown as a row of the archive search
 * result list (title, date and snippet).
 */
public class ArchiveSearchResult implements SearchResult, ContentContainer {

    private final int page;
    private final String published;
    private final String title;
    private final String customer;
    private final int catalog;
    private final String thumb;
    private final String url;
    private final ArchiveSearchResultSnippet snippet;

    public ArchiveSearchResult(int page, String published, String title, String customer, int catalog, String thumb,
            String url, ArchiveSearchResultSnippet snippet) {
        this.page = page;
        this.published = published;
        this.title = title;
        this.customer = customer;
        this.catalog = catalog;
        this.thumb = thumb;
        this.url = url;
        this.snippet = snippet;
    }

    @Override
    public String getCustomer() {
        return customer;
    }

    @Override
    public int getCatalog() {
        return catalog;
    }

    /**
     * The archive search answers no folder.
     */
    @Override
    public String getFolderID() {
        return null;
    }

    @Override
    public int getPage() {
        return page;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return The publishing date, yyyy-MM-dd
     */
    public String getPublished() {
        return published;
    }

    public String getThumb() {
        return thumb;
    }

    public String getUrl() {
        return url;
    }

    public ArchiveSearchResultSnippet getSnippet() {
        return snippet;
    }

    @Override
    public String getOnlineLocation(Context context, Bitmaps fileID) {
        return thumb;
    }

    /**
     * The result rows show no image, so the thumb is never stored (null: the adapter would otherwise try to show it).
     */
    @Override
    public String getLocalLocation(Context context, Bitmaps fileID) {
        return null;
    }

    @Override
    public String getTitle(Context context) {
        return title;
    }

    @Override
    public String getSubTitle(Context context) {
        return DateHelper.convertYYYYMMDD2Format(published, context.getString(R.string.archive_search_date),
                context.getString(R.string.custom_locale));
    }

    @Override
    public String getContent(Context context) {
        return snippet.getSnippet();
    }
}
