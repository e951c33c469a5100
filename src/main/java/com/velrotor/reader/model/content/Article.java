package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;
import android.util.SparseArray;

import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.StringHelper;

import java.util.List;

/**
 * An article zone on a catalog page. It supplies its database row, its full-text search row and
 * optionally highlights search words.
 */
public class Article extends Zone implements Container, SearchResult {

    private static final long serialVersionUID = -6901131326863368613L;

    @SuppressWarnings("unused")
    private static final String TAG = Article.class.toString();

    public static final String ARTICLE_TABLE_NAME = "articles";
    public static final String ARTICLE_ID = "article_id";
    public static final String PAGE = "page";
    public static final String REFID = "refid";
    public static final String TITLE = "title";
    public static final String PATH = "path";
    public static final String BLURB = "blurb";
    public static final String CONTENT = "content";
    public static final String BY_LINE = "byline";
    public static final String IMAGE_CAPTIONS = "image_captions";
    public static final String EXTRA = "extra";
    public static final String SUBTITLE = "subtitle";
    public static final String SUPERTITLE = "supertitle";
    public static final String EXID = "exid";
    public static final String EXTERNAL_ID = "external_id";
    public static final String EXTRACONTENT = "extracontent";

    /**
     * Articles are deleted together with their catalog through the cascade. The UNIQUE pair allows
     * a refid only once per catalog, so inserting the same catalog and refid twice violates the
     * constraint. The literal names "catalogID" and "z_position" must match those used in
     * getInsertValues and getFTSValues.
     */
    public static final String CREATE_ARTICLE_STATEMENT =
            "CREATE TABLE IF NOT EXISTS " + ARTICLE_TABLE_NAME + " (" + ARTICLE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, catalogID int, " + PAGE + " int, " + REFID + " text, " + TITLE + " blurb, " + PATH + " text, " +
                    BLURB + " blurb, " + CONTENT + " blurb, " + BY_LINE + " text, " + EXTRA + " text," + SUBTITLE + " blurb, " + SUPERTITLE + " text, z_position int, " + EXTERNAL_ID + " varchar(64), FOREIGN KEY(" +
                    "catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, " + REFID + "))";

    private String[] query = null;
    private boolean fetchedImages = false;
    private int articleID;
    private final CatalogID catalogID;

    private final String supertitle;
    private final String title;
    private final String subtitle;
    private final String blurb;
    private final String byLine;
    private final String content;
    private String extra = "";
    private final String externalId;

    private List<Image> images;

    public Article(int aArticleID, CatalogID aCatalogID, int aPage, String aRefID, String aTitle, String aPath, String aBlurb, String aByLine, String aContent,
                   String aExtra, String aSubtitle, String aSupertitle, int aPosition, String aExternalId, List<Image> aImages) {

        super(aRefID, aPath, aPage, aPosition);

        articleID = aArticleID;
        catalogID = aCatalogID;

        supertitle = aSupertitle;
        title = aTitle;
        subtitle = aSubtitle;
        blurb = aBlurb;
        byLine = aByLine;
        content = aContent;
        // extra is never null, so callers and stripHtml always get a string.
        if(aExtra == null) {
            extra = "";
        } else {
            extra = aExtra;
        }

        externalId = aExternalId;

        images = aImages;
    }

    @Override
    public String getTableName() {
        return ARTICLE_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues val = new ContentValues();
        val.put("catalogID", catalogID.getDatabaseID());
        val.put(PAGE, page);
        val.put(REFID, refID);
        val.put(TITLE, title);
        val.put(PATH, path);
        val.put(BLURB, blurb);
        val.put(BY_LINE, byLine);
        val.put(CONTENT, content);
        val.put(EXTRA, extra);
        val.put(SUBTITLE, subtitle);
        val.put(SUPERTITLE, supertitle);
        val.put("z_position", zPosition);
        val.put(EXTERNAL_ID, externalId);
        return val;
    }

    @Override
    public String toString() {
        return "Article (" + (catalogID != null ? catalogID.getDatabaseID() : "no catalog") + "): page " + page + ", refID: '" + refID + "', Title: '" + title + "', path: '" + path + "'";
    }

    /**
     * Get the catalogs
     * @return The id on the catalog (from the publisher)
     */
    @Override
    public int getCatalog() {
        // Unlike toString, these accessors need a non-null catalogID.
        return catalogID.getCatalog();
    }

    /**
     * Get the customer (the customer for which we see this issue)
     * @return The customer to whom this issue belongs
     */
    @Override
    public String getCustomer() {
        return catalogID.getCustomer();
    }

    /**
     * Get the id on the folder that this catalog belongs to (if the catalog belongs to any
     * at all).
     * @return The any id on the folder the catalog belongs to
     */
    @Override
    public String getFolderID() {
        return catalogID.getFolderId();
    }

    public void setQuery(String aQuery) {
        // A null or empty string keeps any earlier query. Splitting on single spaces turns
        // repeated spaces into empty words, for example "red  car" gives "red", "" and "car".
        // getIndexes skips those empty words.
        if(aQuery != null && aQuery.length() != 0) {
            query = aQuery.split(" ");
        }
    }

    public void setArticleID(int aArticleID) {
        articleID = aArticleID;
    }

    public CatalogID getCatalogID() {
        return catalogID;
    }

    /**
     * Once a query is set, title, supertitle, subtitle, blurb and content come back with highlight
     * markup; extra and byLine are always returned unchanged.
     */
    public String getTitle() {
        return highLightQuery(title);
    }

    public String getSupertitle() {
        return highLightQuery(supertitle);
    }

    public String getSubtitle() {
        return highLightQuery(subtitle);
    }

    public String getBlurb() {
        return highLightQuery(blurb);
    }

    public String getContent() {
        return highLightQuery(content);
    }

    public String getExtra() {
        return extra;
    }

    public String getExternalId() {
        return externalId;
    }

    /**
     * Gets the images of the article, loading them from the database the first time.
     * @param context
     * @return The images of the article
     */
    public List<Image> getImages(Context context) {
        // The database is queried at most once. Images passed to the constructor suppress the
        // query, and fetchedImages prevents repeating it when the result is null.
        if(!this.fetchedImages && images == null) {
            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
            images = databaseHelper.getImages(this);
            fetchedImages = true;
        }

        return images;
    }

    /**
     * Never touches the database and may return null before images are loaded.
     */
    public List<Image> getImages() {
        return images;
    }

    public int getArticleID() {
        return articleID;
    }

    public String getByLine() {
        return byLine;
    }

    public ContentValues getFTSValues(long aId) {
        ContentValues values = new ContentValues();
        values.put(ARTICLE_ID, aId);
        // Takes the catalog from catalogID; the overload below uses an explicit catalog id
        // instead.
        values.put("catalogID", catalogID.getDatabaseID());
        //We need to make sure that there are no html content
        // like <a href= etc because it interferes badly with the match.
        // Therefore we remove everything that looks like a tag entirely, inclusive the content.
        values.put(TITLE, StringHelper.stripHtml(title));
        values.put(BLURB, StringHelper.stripHtml(blurb));
        values.put(BY_LINE, StringHelper.stripHtml(byLine));
        values.put(CONTENT, StringHelper.stripHtml(content));
        values.put(EXTRA, StringHelper.stripHtml(extra));
        values.put(SUBTITLE, StringHelper.stripHtml(subtitle));
        values.put(SUPERTITLE, StringHelper.stripHtml(supertitle));
        // getCaptions only sees images that are already loaded, because it calls getImages without
        // a context.
        values.put(IMAGE_CAPTIONS, StringHelper.stripHtml(getCaptions()));
        return values;
    }

    public ContentValues getFTSValues(long aId, int aCatID) {
        ContentValues values = new ContentValues();
        values.put(ARTICLE_ID, aId);
        values.put("catalogID", aCatID);
        //We need to make sure that there are no html content
        // like <a href= etc because it interferes badly with the match. 
        // Therefore we remove everything that looks like a tag entirely, inclusive the content.
        values.put(TITLE, StringHelper.stripHtml(title));
        values.put(BLURB, StringHelper.stripHtml(blurb));
        values.put(BY_LINE, StringHelper.stripHtml(byLine));
        values.put(CONTENT, StringHelper.stripHtml(content));
        values.put(EXTRA, StringHelper.stripHtml(extra));
        values.put(SUBTITLE, StringHelper.stripHtml(subtitle));
        values.put(SUPERTITLE, StringHelper.stripHtml(supertitle));
        values.put(IMAGE_CAPTIONS, StringHelper.stripHtml(getCaptions()));
        return values;
    }

    /**
     * Add's span tags around the text so search hits are highlighted.
     */
    private String highLightQuery(String aStringWithoutQuery) {
        // Only split query when we actually have a query
        StringBuffer buffer;
        String result = aStringWithoutQuery;
        // For example, with the query "car", the text "a car" becomes "a <span
        // class="search_hit">car</span>".
        if(query != null && query.length != 0 && aStringWithoutQuery != null) {
            SparseArray<String> startIndexes = getIndexes(aStringWithoutQuery);
            buffer = new StringBuffer();

            // The current match we expect to be in
            String currentExpectedWord = null;
            // Whether we are inside a highlighted word and need to close the span tag.
            boolean addSpan = false;

            // Position within the current matched word.
            int position = 0;

            // Whether we are inside an html tag, where no span may be inserted.
            boolean inTag = false;

            // Iterate
            for (int i = 0; i < aStringWithoutQuery.length(); i++) {
                // inTag is set before the match check, so a match starting at '<' or inside a tag
                // gets no span.
                if (aStringWithoutQuery.charAt(i) == '<') {
                    inTag = true;
                }

                // See if we are in the indexes
                String spanWord = startIndexes.get(i);
                // A match starting while a span is still open opens another span and restarts the
                // count for the new word.
                if (spanWord != null && !inTag) {
                    buffer.append("<span class=\"search_hit\">");
                    currentExpectedWord = spanWord;
                    addSpan = true;
                    position = 0;
                }

                Character c = aStringWithoutQuery.charAt(i);
                buffer.append(c);
                // inTag is cleared only after '>' is appended, so a match may start on the next
                // character.
                if (c == '>') {
                    inTag = false;
                }

                // Add the closing span tag if we should
                if (addSpan) {
                    ++position;
                    // The span closes once as many characters have been copied as the matched word
                    // has.
                    if (position == currentExpectedWord.length()) {
                        buffer.append("</span>");
                        addSpan = false;
                    }
                }
            }
            result = buffer.toString();
        }
        return result;
    }

    /**
     * @param aString String to search in
     * @return A Map with index as key and the word as the value.
     */
    private SparseArray<String> getIndexes(String aString) {
        SparseArray<String> result = new SparseArray<String>();
        for (String s : query) {
            // Empty words (from repeated spaces) would match everywhere and never terminate
            if (s.length() == 0) {
                continue;
            }
            // The first search starts at 0 and each later one at one past the previous hit, so
            // overlapping hits are found: "aa" in "aaa" matches at 0 and 1.
            boolean start = true;
            int startIndex = 0;
            while (startIndex != -1) {
                if(start)
                    start = false;
                else
                    startIndex++;
                startIndex = aString.indexOf(s, startIndex);
                if(startIndex != -1) {
                    // When two words start at the same index, the later word in the query replaces
                    // the earlier one.
                    result.append(startIndex, s);
                }
            }
        }
        return result;
    }

    private String getCaptions() {
        String caption = "";
        List<Image> images = getImages();
        if(images != null) {
            for (Image image : images) {
                // Each caption is followed by a space, so captions "A" and "B" give "A B ".
                caption += image.getCaption() + " ";
            }
        }
        return caption;
    }
}
