package com.velrotor.reader.model.content.parsers;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.dialogs.RegionSelectorFragment;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Implementation of KioskSelectable interface
 * that provides functionality to download and
 * load the possible region items.
 */
public class RegionItem implements RegionSelectorFragment.KioskSelectable, Comparable {

	private static final String TAG = RegionItem.class.toString();

	public static final String NAME = "name";
	public static final String PREFIX = "prefix";

	private final String name;
	private final String prefix;

	/**
	 * Constructing a new RegionItem.
	 */
	public RegionItem(final String name, final String prefix) {
		this.name = name;
		this.prefix = prefix;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public String getFolderId(){
		return "";
	}

	@Override
	public int compareTo(final Object obj) {
		return prefix.compareTo(((RegionItem) obj).prefix);
	}

	/**
	 * Static method that downloads (if outdated) and parses the regions.
	 */
	public static List<RegionItem> getRegionItems(final Context context) throws IOException {

		// Check if the region.xml or some-such should be (re)downloaded.
		final long lastDownloadTime = ReaderPreferenceUtilities.getPreferencesLong(context,
				"com.velrotor.reader.region_last_downloaded_key");
		final int regionXMLReDownloadPeriod = context.getResources().getInteger(R.integer.region_xml_re_download_period);
		if (lastDownloadTime < System.currentTimeMillis() - regionXMLReDownloadPeriod) {
			downloadRegionItems(context);
		}

		// Parsing the file from local storage
		return loadRegionItems(context);
	}

	/**
	 * Method responsible for downloading a xml file with the
	 * possible regions. Save the data in local storage.
	 */
	public static void downloadRegionItems(final Context context) throws IOException {

		// Getting the Kiosk region data from the remote resource
		final String remoteUrl = context.getString(R.string.url_region);
		if (remoteUrl != null && remoteUrl.length() != 0) { // if the url isn't set - don't try to download
			final InputStream is = URLHelper.getInputStream(remoteUrl);

			// Writing to local storage for later use
			final String localRegionFileName = context.getString(R.string.local_url_region_xml);
			final FileOutputStream fos = context.openFileOutput(localRegionFileName,
					Context.MODE_PRIVATE);
			StreamHandling.writeData(context, fos, is);

			// Update last downloaded.
			ReaderPreferenceUtilities.setPreferenceValue(context, "com.velrotor.reader.region_last_downloaded_key", System.currentTimeMillis());
		}
	}

	/**
	 * Loading the local xml.
	 */
	private static List<RegionItem> loadRegionItems(final Context context) throws IOException {
		// Reading from the local file
		final String localRegionFileName = context.getString(R.string.local_url_region_xml);
		final InputStream is = context.openFileInput(localRegionFileName);

		// Parsing the data
		final RegionParser parser = new RegionParser(is, context);

		return parser.getRegionItems();
	}

}
