/*
 * Describes one article image with small, medium and large source URLs, an HTML caption and its
 * dimensions, and maps it to a row of the images table. The URL picked for a screen size or bitmap
 * kind becomes a local path by joining the article's catalog directory with the URL's last path
 * segment, and that same path is used to check for, download and locate the file. The article must
 * be set before any catalog lookup or insert, since those read the catalog id and article id from
 * it.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;
import android.text.Html;

import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.Serializable;

public class Image implements ImageContainer, Container, Serializable { 

    private static final String TAG = Image.class.toString();

    private static final long serialVersionUID = 3458646488138L;

    public static final String CREATE_IMAGE_TABLE = "CREATE TABLE IF NOT EXISTS images (article_id int, small text, medium text, large text, caption text, width int, height int, FOREIGN KEY (article_id) REFERENCES articles(article_id) ON DELETE CASCADE)";
    public static final String IMAGE_TABLE_NAME = "images";
    public static final String SMALL = "small";
    public static final String MEDIUM = "medium";
    public static final String LARGE = "large";
    public static final String CAPTION = "caption";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    /**
     * The only field that can change after construction, through setArticle.
     */
    private Article article;
    private final String small;
    private final String medium;
    private final String large;
    private final String caption;
    private final int width;
    private final int height;

    public Image(Article article, String small, String medium, String large, String caption, int width, int height) {
        this.article = article;
        this.small = small;
        this.medium = medium;
        this.large = large;
        this.caption = caption;
        this.width = width;
        this.height = height;
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    public Article getArticle() {
        return this.article;
    }

    public String getSmall() {
        return this.small;
    }

    public String getMedium() {
        return this.medium;
    }

    public String getLarge() {
        return this.large;
    }

    public String getCaption() {
        // Parses the stored caption as HTML and returns its plain text, so tags are dropped and
        // entities decoded; getInsertValues still stores the raw HTML.
        return Html.fromHtml(this.caption).toString();
    }

    public int getWidth() {
        return this.width;
    }

    public String getBasename(String url) {
        // With no slash, lastIndexOf gives -1 and the whole string is returned; "img/a.jpg" gives
        // "a.jpg".
        int startIndex = url.lastIndexOf('/');
        return url.substring(startIndex + 1);
    }

    public String getImageLocation(final Context context, final String imageLink) {
        CatalogID catalogID = this.getArticle().getCatalogID();
        String storageLocation = catalogID.getDirectorForCatalog(context);            
        String localImageName = this.getBasename(imageLink);
        // The directory and name are joined without adding a separator, and URLs ending in the
        // same name within one catalog map to the same local path.
        return storageLocation + localImageName;
    }

    public boolean doesFileExists(final Context context, final String imageLink) {
        CatalogID catalogID = this.getArticle().getCatalogID();
        String storageLocation = catalogID.getDirectorForCatalog(context); 
        String localFilename = this.getBasename(imageLink);

        Storage storage = Storage.getStorage(context);
        return storage.doesFileExists(storageLocation + localFilename);
    }

    public String getImageURL(boolean bigScreen){
        String imageLink = getMedium();
        // Large is chosen only for a big screen with a non-empty large URL; otherwise medium is
        // returned, including when large is empty.
        if (bigScreen && getLarge().length() > 0) {
            imageLink = getLarge();
        }        
        return imageLink;   
    }

    public String getImageLocation(final Context context, boolean bigScreen) {
        String imageLink = getImageURL(bigScreen);
        return getImageLocation(context, imageLink);
    }

    public String getImageURL(Bitmaps filename) {
        // Unlike the boolean overload there is no empty check, so LARGE_THUMBNAIL_PAGE returns the
        // large URL even when it is empty.
        switch (filename) {
            case LARGE_THUMBNAIL_PAGE:
                return getLarge();
            default :
                return getMedium();
        }
    }

    public long downloadLocalFile(final Context context, final String imageLink) throws IOException {
        CatalogID catalogID = this.getArticle().getCatalogID();
        String storageLocation = catalogID.getDirectorForCatalog(context);            
        String localImageName = this.getBasename(imageLink);
        Storage storage = Storage.getStorage(context);
        // The image is streamed from its link straight to the path that getImageLocation builds
        // for the same link.
        final long writeFile = storage.writeFile(URLHelper.getInputStream(imageLink), storageLocation + localImageName);
        return writeFile;

    }

    public int getHeight() {
        return this.height;
    }

    @Override
    public String getTableName() {
        return IMAGE_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues imgVls = new ContentValues();
        // Requires the article to be set; the row refers to it by article id and is deleted along
        // with that article.
        imgVls.put("article_id", this.article.getArticleID());
        imgVls.put(SMALL, this.small);
        imgVls.put(MEDIUM, this.medium);
        imgVls.put(LARGE, this.large);
        imgVls.put(CAPTION, this.caption);
        imgVls.put(WIDTH, this.width);
        imgVls.put(HEIGHT, this.height);
        return imgVls;
    }

    @Override
    public String getOnlineLocation(Context context, Bitmaps filename) {
        return getImageURL(filename);
    }

    @Override
    public String getLocalLocation(Context context, Bitmaps filename) {
        // The local path is derived from the online URL for the same bitmap kind, matching where
        // downloadLocalFile writes it.
        String imageLink = getOnlineLocation(context, filename);
        return getImageLocation(context, imageLink);
    }

    @Override
    public String getTitle(Context context) {
        return getCaption();
    }
}
