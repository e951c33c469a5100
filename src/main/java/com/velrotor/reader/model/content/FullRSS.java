/*
 * A feed item that carries a guid, a category and a source link, and also drives the full-RSS
 * pipeline. A static path downloads the feed XML into storage when the stored copy is stale, then
 * parses the stored copy with FullRSSParser. Per-item methods download each item's content to a
 * file named from its guid. The XML file name and the request URL both depend on the email and
 * password saved in "user_preferences", so each login gets its own cached XML. A cache record in
 * "fullRSSCache.data" lets cleanup delete content files of items no longer listed.
 */
package com.velrotor.reader.model.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.CacheManager;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class FullRSS extends RSSItem {
    private static final String TAG = FullRSS.class.toString();

    private static final long serialVersionUID = 3828475597435178623L;

    public static final String GUID = "guid";
    public static final String CATEGORY = "category";
    public static final String SOURCE = "source";

    /**
     * The guid names the item's local content file, and source is the link its content is
     * downloaded from. The url passed to the superclass is not used for either.
     */
    private final String guid;
    private final String category;
    private final String source;

    public FullRSS(String guid, String title, String category, String source, String url, String published) {
        super(title, url, published);
        this.guid = guid;
        this.category = category;
        this.source = source;
    }

    public String getGUID() {
        return guid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getCategory() {
        return category;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String getPublishedTime() {
        // Returns everything from the first space onward, keeping the space, so "Mon 10:30" gives
        // " 10:30". With no space, indexOf is -1 and substring(-1) throws
        // StringIndexOutOfBoundsException.
        int spaceIndex = getPublished().indexOf(' ');
        return getPublished().substring(spaceIndex);
    }

    public String getLocalName(Context context) {
        return getLocalName(context.getString(R.string.local_url_full_rss_items_content));
    }

    /**
     * localUrl is a format pattern whose single %s receives the file-name form of the guid.
     */
    public String getLocalName(final String localUrl) {
        return String.format(localUrl, toFileNameComponent(getGUID()));
    }

    /**
     * Splits on both slash kinds. If any segment is exactly "..", every separator becomes an
     * underscore, so "a/../b" becomes "a_.._b", while "a/b" keeps its slashes. A null guid returns
     * null, which String.format then writes as "null".
     */
    private static String toFileNameComponent(final String guid) {
        if (guid == null) {
            return null;
        }
        for (String segment : guid.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return guid.replace('/', '_').replace('\\', '_');
            }
        }
        return guid;
    }

    /**
     * Refreshing before loading means the parser reads the newest stored XML. When the refresh is
     * skipped, for example with no network, the parser reads the older copy.
     */
    public static FullRSSParser getFullRSSItems(final Context context, final String fullRSSUrl) throws IOException {
        if (!context.getResources().getBoolean(R.bool.full_rss_enabled)) {
            throw new InvalidConfigurationException(context.getString(R.string.full_rss_not_correctly_set_up));
        }

        initDownloadFullRssItems(context, fullRSSUrl);
        return loadFullRSSItems(context, fullRSSUrl);
    }

    public static void initDownloadFullRssItems(final Context context, final String fullRSSUrl) throws IOException {
        // Skips when the feature is off or the URL pattern is empty. The last-download key carries
        // the login suffix, so each login is timed separately. The state flag has no suffix and
        // forces a download whenever it is false. With a period of 3600000 and a last download two
        // hours ago, a new download runs.
        if (context.getResources().getBoolean(R.bool.full_rss_enabled) && !"".equals(fullRSSUrl)) {
            final String suffix = xmlFileNameSuffix(context);
            long lastDownload = ReaderPreferenceUtilities.getPreferencesLong(context, "com.velrotor.reader.full_rss_xml_last_downloaded_key" + suffix);
            long downloadGracePeriod = context.getResources().getInteger(R.integer.full_rss_xml_re_download_period);
            if (NetworksUtility.isNetworkAvailable(context)
                    && (lastDownload < System.currentTimeMillis() - downloadGracePeriod || !ReaderPreferenceUtilities.getPreferenceBoolean(context, "com.velrotor.reader.rss.full_rss_last_downloaded_state"))) {
                downloadFullRSSItems(context, fullRSSUrl);
            }
        }
    }

    /**
     * The timestamp is written only after writeFile returns, so a failed fetch or write leaves it
     * unchanged and the next check retries. If the write fails after the delete, loadFullRSSItems
     * finds no file and fetches it again.
     */
    private static synchronized void downloadFullRSSItems(final Context context, final String fullRSSUrl) throws IOException {
        InputStream is = URLHelper.getInputStream(getFullRSSUrl(context, fullRSSUrl));
        final String suffix = xmlFileNameSuffix(context);
        String xmlFilename = context.getString(R.string.local_url_full_rss_xml, suffix);

        Storage storage = Storage.getStorage(context);

        storage.deleteFile(xmlFilename);
        storage.writeFile(is, xmlFilename);

        ReaderPreferenceUtilities.setPreferenceValue(context, "com.velrotor.reader.full_rss_xml_last_downloaded_key" + suffix, System.currentTimeMillis());
    }

    /**
     * url must be the unformatted pattern, because getFullRSSUrl fills it in only when no stored
     * XML exists.
     */
    public static synchronized FullRSSParser loadFullRSSItems(Context context, String url) throws IOException {
        final String xmlFileName = context.getString(R.string.local_url_full_rss_xml, xmlFileNameSuffix(context));

        Storage storage = Storage.getStorage(context);
        final boolean debug = context.getResources().getBoolean(R.bool.debug);
        InputStream is;
        if (storage.doesFileExists(xmlFileName)) {
            is = storage.loadFile(xmlFileName, debug);
        } else {
            is = storage.writeFileAndLoad(getFullRSSUrl(context, url), xmlFileName, debug);
        }

        return new FullRSSParser(is, context);
    }

    /**
     * The pattern's four %s slots are filled in order: unique id, screen size name, URI-encoded
     * email, URI-encoded password. The last two are empty when no login is saved.
     */
    private static String getFullRSSUrl(Context context, String fullRSSUrl) {
        String udid = ReaderPreferenceUtilities.getPreferencesString(context, "preference_unique_id");
        Screen.ScreenTypes screenTypes = Screen.getScreenSize(context.getResources());
        SharedPreferences settings = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        String email = settings.getString("user_email", "");
        String password = settings.getString("user_password", "");

        return String.format(fullRSSUrl, udid, screenTypes.getName(), Uri.encode(email), Uri.encode(password));
    }

    /**
     * The suffix is the MD5 of the email only when both email and password are non-empty.
     * Otherwise it is empty, and all such users share one XML file and one timestamp key.
     */
    private static String xmlFileNameSuffix(Context context) {
        SharedPreferences settings = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

        String email = settings.getString("user_email", "");
        String password = settings.getString("user_password", "");

        if(email != null && password != null && email.length() > 0 && password.length() > 0) {
            return StringHelper.md5(email);
        }

        return "";
    }

    public static void downloadAndCleanupFullRSSContent(Context context, List<FullRSS> fullRSSes) throws IOException {
        CacheManager manager = new CacheManager(context, "fullRSSCache.data");
        // Current items are recorded with this value, one millisecond before now. Entries with a
        // smaller value, such as those written in earlier runs, are then returned by getUrlsOlder
        // and deleted.
        long threshold = System.currentTimeMillis() - 1;
        Storage storage = Storage.getStorage(context);

        // Download each item's content and mark it as current in the cache
        final String localURL = context.getString(R.string.local_url_full_rss_items_content);
        for (FullRSS fullRSS : fullRSSes) {
            String localUrlName = fullRSS.getLocalName(localURL);
            // Content comes from the item's source field, not its url.
            InputStream is = URLHelper.getInputStream(fullRSS.source);
            storage.writeFile(is, localUrlName);
            manager.update(localUrlName, threshold);
        }

        // Delete files no longer referenced by the current items
        List<String> outdatedFullRSSUrls = manager.getUrlsOlder(threshold);
        for (String outdatedFullRSSUrl : outdatedFullRSSUrls) {
            storage.deleteFile(outdatedFullRSSUrl);
            manager.remove(outdatedFullRSSUrl);
        }
        // If any download throws, this line is not reached and the cache record from this run is
        // not saved.
        manager.store();
    }

    /**
     * Downloads one item's content without touching the cache record. cleanupFullRSSContent must
     * run afterwards for old files to be removed.
     */
    public static void downloadFullRSSContent(Context context, FullRSS fullRSS) throws IOException {
        Storage storage = Storage.getStorage(context);
        final String fullRSSContentPlacement =  context.getString(R.string.local_url_full_rss_items_content);
        String localUrlName = fullRSS.getLocalName(fullRSSContentPlacement);
        InputStream is = URLHelper.getInputStream(fullRSS.source);
        storage.writeFile(is, localUrlName);
    }

    /**
     * Same bookkeeping as downloadAndCleanupFullRSSContent but with no downloads. Any stored file
     * whose item is missing from fullRSSes is deleted.
     */
    public static void cleanupFullRSSContent(Context context, List<FullRSS> fullRSSes) throws IOException {
        CacheManager manager = new CacheManager(context, "fullRSSCache.data");
        long threshold = System.currentTimeMillis() - 1;
        Storage storage = Storage.getStorage(context);

        // Mark the current items as up to date in the cache
        final String localURL = context.getString(R.string.local_url_full_rss_items_content);
        for (FullRSS fullRSS : fullRSSes) {
            String localUrlName = fullRSS.getLocalName(localURL);
            manager.update(localUrlName, threshold);
        }

        // Delete files no longer referenced by the current items
        List<String> outdatedFullRSSUrls = manager.getUrlsOlder(threshold);
        for (String outdatedFullRSSUrl : outdatedFullRSSUrls) {
            storage.deleteFile(outdatedFullRSSUrl);
            manager.remove(outdatedFullRSSUrl);
        }
        manager.store();
    }
}
