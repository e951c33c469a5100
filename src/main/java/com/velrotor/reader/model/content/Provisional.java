package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.ReaderPreferenceActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.parsers.KioskContentParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * An edition offered by the kiosk, as read from the kiosk xml. The static methods fetch the kiosk list and
 * single editions from the server, and keep the region (customer) and folder the user chose.
 */
public class Provisional extends AbstractCatalogData implements ImageContainer, Serializable {
    private static final long serialVersionUID = -6013523466373930270L;

    /** The page of the cover; the first front page of the kiosk xml. */
    private static final int COVER_PAGE = 1;

    /** The title of the publication. */
    private final String title;

    /** The front pages (cover and section fronts) with the urls of their images. */
    private final FrontPage[] frontPages;

    /** The products that can be bought for this provisional. */
    private List<Product> products = new ArrayList<Product>();

    /** The edition this provisional belongs to, empty when none. */
    private String edition = EMPTY;

    public Provisional(String customer, String title, String published, int catalog, int pages, int version,
                       int width, int height, int bytes, String folderID, boolean archive, List<FrontPage> frontPages) {
        super(customer, published, catalog, pages, version, width, height, bytes, folderID, archive);
        this.title = title;
        this.frontPages = frontPages.toArray(new FrontPage[frontPages.size()]);
    }

    public FrontPage[] getFrontPages() {
        return frontPages;
    }

    /**
     * Gets a front page.
     *
     * @param section the index of the front page, zero-based
     * @return the front page
     */
    public FrontPage getOnlineFrontPage(int section) {
        return frontPages[section];
    }

    /**
     * Gets the url of the cover image.
     *
     * @return the url of the first front page, null when there is none
     */
    public String getOnlineFrontPage() {
        return frontPages.length > 0 ? frontPages[0].url : null;
    }

    /**
     * Gets the name of the cover image in the storage.
     *
     * @param context  current context
     * @param fileID   the kind of image the screen uses
     * @return the name of the cover image in the storage
     */
    public String getLocalFrontpage(Context context, Bitmaps fileID) {
        return context.getString(R.string.local_url_kiosk, customer, catalog, COVER_PAGE);
    }

    @Override
    public String getOnlineLocation(Context context, Bitmaps fileID) {
        return getOnlineFrontPage();
    }

    @Override
    public String getLocalLocation(Context context, Bitmaps fileID) {
        return getLocalFrontpage(context, fileID);
    }

    /**
     * The label of the provisional: its title, or its date of publication.
     */
    @Override
    public String getTitle(Context context) {
        if (context.getResources().getBoolean(R.bool.kiosk_use_publication_title)) {
            return title;
        }
        return DateHelper.convertYYYYMMDD2Format(published, context.getString(R.string.kiosk_date), context.getString(R.string.custom_locale));
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    /**
     * Downloads the provisionals of the default customer and folder, the newest first.
     */
    public static List<Provisional> getProvisionals(Context context) throws IOException {
        return getProvisionals(context, null, null, EMPTY, Bias.EMPTY);
    }

    /**
     * Downloads and parses the kiosk xml, keeps it in the file local_url_kiosk_xml and notes the time of the
     * download for the customer and folder.
     *
     * @param context  current context
     * @param customer the customer, null for the default customer
     * @param folderID the folder id, null for the default folder
     * @param date     the date to list the provisionals around, empty for the newest ones
     * @param bias     whether to list the provisionals before or after the date
     * @return the provisionals the server lists
     * @throws IOException when the kiosk xml can not be downloaded or read
     */
    public static List<Provisional> getProvisionals(Context context, String customer, String folderID, String date, Bias bias) throws IOException {
        customer = getCustomerOrDefault(context, customer);
        folderID = getFolderIdOrDefault(context, folderID);
        final String url = StringHelper.getAvailableSource(context, R.string.url_kiosksource, date, bias, customer, folderID);

        final ByteArrayOutputStream xml = new ByteArrayOutputStream();
        StreamHandling.writeData(context, xml, URLHelper.getInputStream(url));
        StreamHandling.writeData(context, context.openFileOutput(context.getString(R.string.local_url_kiosk_xml), Context.MODE_PRIVATE),
                new ByteArrayInputStream(xml.toByteArray()));

        final List<Provisional> provisionals = new KioskContentParser(new ByteArrayInputStream(xml.toByteArray()), context).getProvisionals();

        ReaderPreferenceUtilities.setPreferenceValue(context, getLastDownloadedKey(customer, folderID), System.currentTimeMillis());
        return provisionals;
    }

    /**
     * Downloads one provisional. The server answers with a kiosk xml holding that one item.
     *
     * @throws JSONException declared for the callers, which also handle a json answer
     */
    public static Provisional getProvisional(Context context, String customer, int catalog) throws IOException, JSONException {
        final String url = context.getString(R.string.url_get_item, customer, catalog);
        return new KioskContentParser(URLHelper.getInputStream(url), context).getProvisionals().get(0);
    }

    /**
     * Checks if the provisionals of the customer and folder were downloaded longer ago than
     * integer/kiosk_xml_redownload_period (milliseconds).
     */
    public static boolean exceedLastDownloadTime(Context context, String customer, String folderId) {
        final String key = getLastDownloadedKey(getCustomerOrDefault(context, customer), getFolderIdOrDefault(context, folderId));
        final long lastDownloadTime = ReaderPreferenceUtilities.getPreferencesLong(context, key);
        final int reDownloadPeriod = context.getResources().getInteger(R.integer.kiosk_xml_redownload_period);
        return lastDownloadTime < System.currentTimeMillis() - reDownloadPeriod;
    }

    /**
     * Stores the customer (region) chosen by the user as the default customer.
     */
    public static void saveCustomerPrefix(Context context, String prefix) {
        ReaderPreferenceUtilities.setPreferenceValue(context, ReaderPreferenceActivity.DEFAULT_CUSTOMER_PREFIX_KEY, prefix);
    }

    /**
     * Stores the folder chosen by the user as the default folder.
     */
    public static void saveCustomerFolder(Context context, String folderId) {
        ReaderPreferenceUtilities.setPreferenceValue(context, ReaderPreferenceActivity.DEFAULT_FOLDER_ID_KEY, folderId);
    }

    private static String getCustomerOrDefault(Context context, String customer) {
        return customer != null ? customer : StringHelper.getCustomerPrefix(context);
    }

    private static String getFolderIdOrDefault(Context context, String folderId) {
        return folderId != null ? folderId : StringHelper.getFolderId(context);
    }

    private static String getLastDownloadedKey(String customer, String folderId) {
        return String.format(ReaderPreferenceActivity.KIOSK_XML_LAST_DOWNLOADED_KEY, customer, folderId);
    }

    /**
     * A front page of a provisional: the cover or the front of a section.
     */
    public static class FrontPage implements ImageContainer, Serializable {
        private static final long serialVersionUID = 3470871346221925165L;

        /** The page, one-based. */
        private final int page;

        /** The url of the image. */
        private final String url;

        private Provisional provisional;

        public FrontPage(int page, String url) {
            this.page = page;
            this.url = url;
        }

        public int getPage() {
            return page;
        }

        public Provisional getProvisional() {
            return provisional;
        }

        public void setProvisional(Provisional provisional) {
            this.provisional = provisional;
        }

        @Override
        public String getOnlineLocation(Context context, Bitmaps fileID) {
            return url;
        }

        @Override
        public String getLocalLocation(Context context, Bitmaps fileID) {
            return context.getString(R.string.local_url_kiosk, provisional.getCustomer(), provisional.getCatalog(), page);
        }

        @Override
        public String getTitle(Context context) {
            return String.format(context.getString(R.string.pages_predicator), page);
        }
    }
}
