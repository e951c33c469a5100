/*
 * Wraps one or two page numbers of a catalog and resolves their image locations through the
 * CatalogID, passing the index i through unchanged. getTitle returns an empty string when page
 * numbers are turned off, a dual-page label from the first two numbers when more than one is held,
 * and a single-page label otherwise. The resource ids are plain holders: pageResourceIds stays
 * null and resourceId zero until they are set.
 */
package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;

public class PageImageContainer {

    private static final String TAG = PageImageContainer.class.toString();

    private final CatalogID catalogID;
    private final int[] pageNumber;
    private int pageResourceIds[];
    private int resourceId;

    public PageImageContainer(CatalogID catalogID, int ... pageNumber) {
        this.catalogID = catalogID;
        this.pageNumber = pageNumber;
    }

    public String getOnlineLocation(Context context, Bitmaps filename, int i) {
        return this.catalogID.getOnlineFileLocation(context, filename, i);
    }

    public String getLocalLocation(Context context, Bitmaps filename, int i) {
        return this.catalogID.getLocalFileLocation(context, filename, i);
    }

    public String getTitle(Context context) {
        if (context.getResources().getBoolean(R.bool.page_bar_show_page_number)) {
            // Any page numbers after the second are not shown.
            if (pageNumber.length > 1) {
                return String.format(context.getResources().getString(R.string.pages_predicator_dual), pageNumber[0], pageNumber[1]);
            } else {
                return String.format(context.getResources().getString(R.string.pages_predicator), pageNumber[0]);
            }
        } else {
            return "";
        }
    }

    public CatalogID getCatalogID() {
        return catalogID;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public int[] getPageResourceIds() {
        return pageResourceIds;
    }

    public void setPageResourceIds(int ... pageResourceIds) {
        this.pageResourceIds = pageResourceIds;
    }

    public int[] getPageNumber() {
        return pageNumber;
    }
}
