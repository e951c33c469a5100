package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.content.DataSynced;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadXml;
import com.velrotor.reader.utilities.statistic.AnalyticsTracker;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Bookmarked articles, kept in the bookmarks table. With use_cloud_bookmarks they are synced with the server
 * (url_bookmark_sync): a bookmark is NEW until the server has it, SYNCED after, and a removed bookmark the server has
 * stays as DELETE until the next sync tells the server.
 * <p>
 * The sync POSTs the NEW and DELETE bookmarks as a JSON array ({@link Bookmark#toJson()}, "void" 1 for a removed one)
 * and the server answers all bookmarks it keeps for the user (or this device when no user is logged in), as a JSON
 * array read by {@link Bookmark#json2bookmark}.
 */
public final class BookmarkUtility {

    private static final String TAG = BookmarkUtility.class.toString();

    private BookmarkUtility() {
        // Hide constructor for static class
    }

    /**
     * @return Whether the article is bookmarked (and not removed).
     */
    public static boolean isArticleFavored(Context context, Article article) {
        Bookmark bookmark = DatabaseHelper.getDatabaseHelper(context).getBookmark(article);
        return bookmark != null && bookmark.getStatus() != Bookmark.BookmarkStatus.DELETE;
    }

    /**
     * Bookmarks the article, or removes its bookmark.
     * @return Whether the article is bookmarked now.
     */
    public static boolean bookmarkArticle(Context context, Article article) {
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        boolean cloud = context.getResources().getBoolean(R.bool.use_cloud_bookmarks);
        Bookmark bookmark = databaseHelper.getBookmark(article);
        if (bookmark == null) {
            databaseHelper.insertContainer(new Bookmark(article.getCustomer(), article.getCatalog(), article.getPage(), article.getRefID()));
        } else if (bookmark.getStatus() == Bookmark.BookmarkStatus.DELETE) {
            databaseHelper.updateBookmark(bookmark, Bookmark.BookmarkStatus.NEW);
        } else {
            if (cloud && bookmark.getStatus() == Bookmark.BookmarkStatus.SYNCED) {
                // the server has it: removed at the next sync
                databaseHelper.updateBookmark(bookmark, Bookmark.BookmarkStatus.DELETE);
            } else {
                databaseHelper.deleteBookmark(bookmark);
            }
            return false;
        }
        AnalyticsUtilities.getTracker().trackBookmark(article, cloud ? AnalyticsTracker.Action.Cloud : AnalyticsTracker.Action.Local);
        return true;
    }

    /**
     * Forgets what was synced for the user that logged in or out: the bookmarks are sent anew at the next sync, the
     * removals that were still to be sent are dropped.
     */
    public static void resetBookmarkSync(Context context) {
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        for (Bookmark bookmark : databaseHelper.getBookmarks(Bookmark.BookmarkStatus.SYNCED)) {
            databaseHelper.updateBookmark(bookmark, Bookmark.BookmarkStatus.NEW);
        }
        for (Bookmark bookmark : databaseHelper.getBookmarks(Bookmark.BookmarkStatus.DELETE)) {
            databaseHelper.deleteBookmark(bookmark);
        }
    }

    /**
     * Syncs the bookmarks with the server (with use_cloud_bookmarks) and downloads the article content of bookmarks
     * from other devices whose editions are not on this device. A bookmark whose edition can not be had is left out.
     * Runs in the calling (background) thread.
     * @param callback Told whether the sync succeeded; always success without cloud bookmarks.
     */
    public static synchronized void syncBookmarksAndArticleContent(Context context, DataSynced callback) {
        if (!context.getResources().getBoolean(R.bool.use_cloud_bookmarks)) {
            callback.syncDone(true);
            return;
        }
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        // getBookmarks(status) reads every bookmark as NEW, so the removed ones get their status back here
        List<Bookmark> newBookmarks = databaseHelper.getBookmarks(Bookmark.BookmarkStatus.NEW);
        List<Bookmark> deletedBookmarks = databaseHelper.getBookmarks(Bookmark.BookmarkStatus.DELETE);
        boolean success;
        try {
            JSONArray sent = new JSONArray();
            for (Bookmark bookmark : newBookmarks) {
                sent.put(bookmark.toJson());
            }
            for (Bookmark bookmark : deletedBookmarks) {
                bookmark.setStatus(Bookmark.BookmarkStatus.DELETE);
                sent.put(bookmark.toJson());
            }
            JSONArray received = new JSONArray(post(getSyncUrl(context), sent.toString()));

            for (Bookmark bookmark : deletedBookmarks) {
                databaseHelper.deleteBookmark(bookmark);
            }
            Set<String> kept = new HashSet<String>();
            for (int i = 0; i < received.length(); i++) {
                Bookmark bookmark = Bookmark.json2bookmark(received.getJSONObject(i));
                Bookmark local = databaseHelper.getBookmark(bookmark.getCustomer(), bookmark.getCatalog(), bookmark.getPage(), bookmark.getRefID());
                if (bookmark.getStatus() == Bookmark.BookmarkStatus.DELETE) {
                    if (local != null) {
                        databaseHelper.deleteBookmark(local);
                    }
                } else if (local != null) {
                    databaseHelper.updateBookmark(local, Bookmark.BookmarkStatus.SYNCED);
                    kept.add(bookmark.getRefID());
                } else if (hasArticleContent(context, databaseHelper, bookmark)) {
                    databaseHelper.insertContainer(bookmark);
                    kept.add(bookmark.getRefID());
                }
            }
            // removed on another device
            for (Bookmark bookmark : databaseHelper.getBookmarks(Bookmark.BookmarkStatus.SYNCED)) {
                if (!kept.contains(bookmark.getRefID())) {
                    databaseHelper.deleteBookmark(bookmark);
                }
            }
            success = true;
        } catch (IOException e) {
            Log.w(TAG, context.getString(R.string.log_error_downloading_content), e);
            success = false;
        } catch (JSONException e) {
            Log.w(TAG, context.getString(R.string.log_error_parsing_json), e);
            success = false;
        }
        callback.syncDone(success);
    }

    /**
     * @return url_bookmark_sync for this device and the logged-in user (empty if none).
     */
    private static String getSyncUrl(Context context) {
        String udid = ReaderPreferenceUtilities.getPreferencesString(context, "preference_unique_id");
        SharedPreferences userPreferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        String email = Uri.encode(userPreferences.getString("user_email", ""));
        return context.getString(R.string.url_bookmark_sync, udid, email);
    }

    private static String post(String url, String json) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        StringEntity entity = new StringEntity(json, "UTF-8");
        entity.setContentType("application/json");
        httpPost.setEntity(entity);
        HttpResponse response = httpClient.execute(httpPost);
        return StreamHandling.getContent(response.getEntity().getContent());
    }

    /**
     * Downloads the content of the bookmark's edition if it is not in the database (it is stored as partial content,
     * see {@link DownloadXml}).
     * @return Whether the edition is in the database now.
     */
    private static boolean hasArticleContent(Context context, DatabaseHelper databaseHelper, Bookmark bookmark) {
        if (databaseHelper.getCatalog(bookmark.getCustomer(), bookmark.getCatalog()) == null) {
            new DownloadXml(context, bookmark.getCustomer(), bookmark.getCatalog(), context.getString(R.string.local_bookmarks_lock_file), -1).run();
        }
        return databaseHelper.getCatalog(bookmark.getCustomer(), bookmark.getCatalog()) != null;
    }
}
