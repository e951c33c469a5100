/*
 * Builds the settings screen from an XML resource and binds each option to the private
 * shared-preferences file. onCreate fills display-only rows (free storage bar, unique id, app
 * version), then runs one setup method per feature; several remove their whole category when a
 * resource flag disables the feature. One Editor from onCreate is shared by every listener, and
 * each writes and commits its own key. Changing storage location records the old location in two
 * fields, which the delete-old-storage dialog reads when showDialog builds it.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gcm.GCMRegistrar;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.activityhelper.ReaderPreferences;
import com.velrotor.reader.receivers.AutoDownloadReceiver;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.ProgressBarPreference;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLDecoder;

public class ReaderPreferenceActivity extends PreferenceActivity implements ReaderPreferences {

	private static final String TAG = ReaderPreferenceActivity.class.toString();

	/**
	 * Name of the private shared-preferences file opened in onCreate; the keys below are read from
	 * and written to it.
	 */
	public static final String PREFERENCES = "reader_preferences";

	public static final String PREFERENCE_SCREEN = "preference_screen";

	public static final String PREF_EAS_UID = "preference_eas_uid";
	public static final String PREF_UNIQUE_ID = "preference_unique_id";

	public static final String APP_SUMMARY_ID = "app_summary";

	public static final String AUTO_DELETE = "auto_delete";

	/**
	 * Storage location values; EXTERNAL is the fallback when no location is saved, and ONLINE
	 * never triggers the delete-old-storage prompt.
	 */
	public static final String EXTERNAL_STORAGE = "EXTERNAL";
	public static final String INTERNAL_STORAGE = "INTERNAL";
	public static final String ONLINE = "ONLINE";

	public static final String RSS_XML_LAST_DOWNLOADED_KEY = "com.velrotor.reader.rss_xml_last_downloaded_key";
    public static final String RSS_IMAGE_XML_LAST_DOWNLOADED_KEY = "com.velrotor.reader.rss_image_xml_last_downloaded_key";
	public static final String FULL_RSS_XML_LAST_DOWNLOADED_LEY = "com.velrotor.reader.full_rss_xml_last_downloaded_key";
	public static final String FULL_RSS_LAST_DOWNLOADED_STATED = "com.velrotor.reader.rss.full_rss_last_downloaded_state";

	public static final String STRUCTURE_XML_LAST_DOWNLOADED_KEY = "structure_xml_last_downloaded_key";
	/**
	 * Contains two %s placeholders, so it is a format pattern that must be filled in before use as
	 * a key.
	 */
	public static final String KIOSK_XML_LAST_DOWNLOADED_KEY = "kiosk_xml_last_downloaded_key.%s.%s";
	public static final String REGION_LAST_DOWNLOADED_KEY = "com.velrotor.reader.region_last_downloaded_key";
	public static final String REGION_LAST_DOWNLOADED_STATED = "com.velrotor.reader.region_rss_last_downloaded_state";

	public static final String SHOW_NO_NETWORK_MESSAGE_KEY = "show_no_network_key";
	public static final String SCREEN_WIDTH_KEY = "com.velrotor.reader.screen_width_key";
	public static final String SWIPE_MIN_DISTANCE_KEY = "swipe_min_distance_key";
	public static final String SWIPE_THRESHOLD_VELOCITY_KEY = "swipe_threshold_velocity_key";
	public static final String SWIPE_MAX_OFF_PATH_KEY = "swipe_max_path_key";
	public static final String ZOOM_FACTOR_FOR_WEB_VIEW_KEY = "com.velrotor.reader.zoom_factor_for_web_view_key";
	public static final String EDITIONS_PREFERENCES = "com.velrotor.reader.use_editions";
	public static final String CLEAR_EDITION_PREFERENCE = "com.velrotor.reader.clear_default_edition";
	public static final String STORAGE_LOCATION = "storage_location";
	public static final String AUTO_DOWNLOAD_PREFERENCE = "com.velrotor.reader.use_auto_download";
	public static final String DEFAULT_FOLDER_ID_KEY = "com.velrotor.reader.default_folder_id";
	public static final String DEFAULT_CUSTOMER_PREFIX_KEY = "com.velrotor.reader.default_customer_prefix";
	public static final String CATALOG_READ_KEY = "catalog_read_key";
	public static final String DOWNLOAD_ON_MOBILE_NETWORK = "download_on_mobile_network";
	public static final String SEE_MOBILE_NETWORK_DIALOG = "see_mobile_network_dialog";
	
	/**
	 * One id links showDialog, onCreateDialog and removeDialog for the delete-old-storage prompt.
	 */
	private static final int DELETE_OLD_STORAGE_DIALOG = 1;

    private static final String APP = "app";
    private static final String NONE = "none";

    /**
     * Refilled from resources on each cloud-messaging preference change before it is used for
     * registration.
     */
    private String SENDER_ID = "";

	/**
	 * Index of the previous location in the storage arrays, -1 until a match is found; set by
	 * PreferenceChangeListener and read by createDeleteOldStorageDialog.
	 */
	private int oldStorage = -1;
	private String oldStorageString = null;
	private static final String GOOGGLE_C2DM_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first: every setup method below looks its preferences up by key and casts them
		// to specific types.
		addPreferencesFromResource(R.xml.preferences);

		SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// This single editor is passed to all listeners below, and each of them commits after
		// writing.
		SharedPreferences.Editor editor = settings.edit();

        //  Set up Preferences dependent on external conditions
        setProgressBar(settings.getString(STORAGE_LOCATION, EXTERNAL_STORAGE));
        // Displays the stored unique id, URL-decoded, in its text preference.
        setUDID(settings.getString(PREF_UNIQUE_ID, null));

        setupMobileNetworkSettings(settings, editor);
        setupAutoDownloadPreferences(settings, editor);
        setupEditionPreferences();
        setupListPreference(settings, editor);
        setupAutoDelete(settings, editor);
        setupGoogleAnalyticsPreferences(settings, editor);
        setupGoogleCloudMessagingPreferences(settings, editor);
        setupAppSummary();

				// Called last, after every preference is in place.
				Compatibility.get().setupActionBar(this, getString(R.string.preferences));
    }

		@Override
		public boolean onMenuItemSelected(int featureID, MenuItem item) {
			// The action-bar home item leads back to the main activity; all other items go to the
			// default handling.
			if(item.getItemId() == android.R.id.home){
				ActivityUtility.startMainActivity(this, null);
				return true;
			}

			return super.onMenuItemSelected(featureID, item);
		}

	@Override
    public final Dialog onCreateDialog(final int id) {
        switch(id) {
        case DELETE_OLD_STORAGE_DIALOG:
            return createDeleteOldStorageDialog();
        default:
            return null;
        }
    }

    private void setupMobileNetworkSettings(final SharedPreferences settings,
            final SharedPreferences.Editor editor){
        final CheckBoxPreference downloadOnMobileNetwork = (CheckBoxPreference) findPreference(DOWNLOAD_ON_MOBILE_NETWORK);
        // The two checkboxes have different defaults: mobile-network download starts off, the
        // mobile-network dialog starts on.
        downloadOnMobileNetwork.setChecked(settings.getBoolean(DOWNLOAD_ON_MOBILE_NETWORK, false));
        downloadOnMobileNetwork.setOnPreferenceChangeListener(
                new MobileNetworkDownloadListener(editor, DOWNLOAD_ON_MOBILE_NETWORK));
        final CheckBoxPreference seeMobileNetworkDialog = (CheckBoxPreference) findPreference(SEE_MOBILE_NETWORK_DIALOG);
        seeMobileNetworkDialog.setChecked(settings.getBoolean(SEE_MOBILE_NETWORK_DIALOG, true));
        seeMobileNetworkDialog.setOnPreferenceChangeListener(
                new MobileNetworkDownloadListener(editor, SEE_MOBILE_NETWORK_DIALOG));
    }

    private void setupAutoDownloadPreferences(final SharedPreferences settings,
            final SharedPreferences.Editor editor) {
        PreferenceCategory autoDownloadPreferences = (PreferenceCategory) findPreference("use_auto_download_category");
        PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCE_SCREEN);
        // With the feature flag off, the whole category is removed, so its checkbox is never
        // looked up or bound.
        if(!getResources().getBoolean(R.bool.auto_download_enable)){
            preferenceScreen.removePreference(autoDownloadPreferences);
        } else {
            CheckBoxPreference autoDownloadCheckBox = (CheckBoxPreference) findPreference(AUTO_DOWNLOAD_PREFERENCE);
            autoDownloadCheckBox.setChecked(settings.getBoolean(AUTO_DOWNLOAD_PREFERENCE, false));
            autoDownloadCheckBox.setOnPreferenceChangeListener(new AutoDownloadListener(this, editor));
        }
    }
    
    private void setupGoogleAnalyticsPreferences(final SharedPreferences settings,
            final SharedPreferences.Editor editor) {
        PreferenceCategory category = (PreferenceCategory) findPreference("com.velrotor.reader.google_analytics");
        PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCE_SCREEN);
        boolean hideOption = getResources().getBoolean(R.bool.hide_google_analytics_opt_out_option);
        // The category is hidden either by the explicit flag or when no analytics property id is
        // configured.
        if (hideOption || "".equals(getResources().getString(R.string.google_analytics_property_id))) {
            preferenceScreen.removePreference(category);
        } else {
            CheckBoxPreference checkbox = (CheckBoxPreference) findPreference("com.velrotor.reader.google_analytics_opt_out");
            checkbox.setChecked(settings.getBoolean("com.velrotor.reader.google_analytics_opt_out", false));
            checkbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object value) {
                    // The choice is committed before the analytics instance is recreated, so it is
                    // stored by the time the new instance exists.
                    editor.putBoolean("com.velrotor.reader.google_analytics_opt_out", (Boolean) value);
                    editor.commit();
                    //  Set opted out or back in, depending
                    AnalyticsUtilities.forceNewInstance(getApplicationContext());
                    return true;
                }
            });
        }
    }

    private void setupGoogleCloudMessagingPreferences(final SharedPreferences settings,
                                                      final SharedPreferences.Editor editor) {
        PreferenceCategory category = (PreferenceCategory) findPreference("com.velrotor.reader.google_push_messaging");
        PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCE_SCREEN);
        boolean hideOption = getResources().getBoolean(R.bool.hide_google_cloud_messaging_opt_out_option);
        if (hideOption || "".equals(getResources().getString(R.string.google_cloud_messaging_app_sender_id))) {
            preferenceScreen.removePreference(category);
        } else {
            CheckBoxPreference checkbox = (CheckBoxPreference) findPreference("com.velrotor.reader.google_cloud_messaging_opt_out");
            // The opt-out checkbox defaults to checked when nothing is saved.
            checkbox.setChecked(settings.getBoolean("com.velrotor.reader.google_cloud_messaging_opt_out", true));
            checkbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object value) {
                    editor.putBoolean("com.velrotor.reader.google_cloud_messaging_opt_out", (Boolean) value);
                    editor.commit();
                    // Despite the opt-out key name, a checked box is treated as opted in, and
                    // unchecking unregisters.
                    final boolean optIn = (Boolean) value;

                    SENDER_ID = getString(R.string.google_cloud_messaging_app_sender_id);

                    if (!optIn) {
                        // Opting out starts the UNREGISTER service in the Google services package
                        // and identifies the app with a broadcast PendingIntent under the "app"
                        // extra.
                        Intent unregIntent = new Intent(GOOGGLE_C2DM_UNREGISTER);
                        unregIntent.setPackage("com.google.android.gsf");
                        unregIntent.putExtra(APP, PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(), 0));
                        startService(unregIntent);
                    } else {

                        // GCMRegistrar checks the device and the manifest before registering, and
                        // these checks throw when GCM cannot be used.
                        GCMRegistrar.checkDevice(getApplicationContext());

                        GCMRegistrar.checkManifest(getApplicationContext());

                        final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
                        // An empty registration id means the device is not yet registered, so
                        // registration is requested with the sender id; otherwise only a log entry
                        // is written.
                        if (regId.equals("")) {

                            // Registers the application with GCM.
                            GCMRegistrar.register(getApplicationContext(), SENDER_ID);

                        } else {
                            // Device is already registered on GCM.
                            Log.v(TAG, getString(R.string.cloud_messaging_already_registered));
                        }

                    }
                    return true;
                }
            });
        }
    }

    private void setupEditionPreferences() {
        final PreferenceCategory editionPreferences = (PreferenceCategory) findPreference(EDITIONS_PREFERENCES);
        // With editions disabled, the category is removed; otherwise the clear item resets the
        // saved default edition.
        if(!getResources().getBoolean(R.bool.edition_view_enabled)){
            final PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCE_SCREEN);
            preferenceScreen.removePreference(editionPreferences);
        } else {
            final Preference editionPreference = findPreference(CLEAR_EDITION_PREFERENCE);
            editionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Both default keys are set to null together, so the folder id and customer
                    // prefix are cleared as a pair.
                    ReaderPreferenceUtilities.setPreferenceValue(getApplicationContext(),
                            ReaderPreferenceActivity.DEFAULT_FOLDER_ID_KEY, null);
                    ReaderPreferenceUtilities.setPreferenceValue(getApplicationContext(),
                            ReaderPreferenceActivity.DEFAULT_CUSTOMER_PREFIX_KEY, null);
                    return true;
                }
            });
        }
    }

    private void setupListPreference(SharedPreferences settings, SharedPreferences.Editor editor) {
        ListPreference storageLocations = (ListPreference) findPreference(STORAGE_LOCATION);
        storageLocations.setOnPreferenceChangeListener(new PreferenceChangeListener(this, editor, settings));
        
        Storage externalStorage = Storage.getStorage(getApplicationContext(), EXTERNAL_STORAGE);
        // When external storage cannot be written, position 0 is dropped from both entries and
        // entry values, which keeps the two arrays aligned; three options become two.
        if (!externalStorage.isStorageWritable()) {
            CharSequence[] entries = storageLocations.getEntries();
            CharSequence[] entryValues = storageLocations.getEntryValues();
            
            // Requires at least one entry; length - 1 sets the size of the shortened copies.
            final CharSequence[] revisedEntries = new CharSequence[entries.length - 1];
            final CharSequence[] revisedEntryValues = new CharSequence[entryValues.length - 1];
            System.arraycopy(entries, 1, revisedEntries, 0, revisedEntries.length);
            System.arraycopy(entryValues, 1, revisedEntryValues, 0, revisedEntryValues.length);
            
            storageLocations.setEntries(revisedEntries);
            storageLocations.setEntryValues(revisedEntryValues);
        }

        ProgressBarPreference nonePreference = (ProgressBarPreference) findPreference(NONE);
        // The storage bar only displays values, so it is disabled and cannot be clicked.
        nonePreference.setEnabled(false);    
    }
    
    private void setupAutoDelete(final SharedPreferences settings, final SharedPreferences.Editor editor) {
        final ListPreference autoDelete = (ListPreference) findPreference(AUTO_DELETE);
        final PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference("storage_group");
        
        // With auto-delete disabled in resources, the list is removed from the storage group and
        // never gets a listener.
        if (getResources().getBoolean(R.bool.auto_delete_enable)) {
            setSavedAutoDeleteValue(settings, autoDelete);
            autoDelete.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // The value is stored by hand and then pushed back to the list through
                    // setSavedAutoDeleteValue; returning false stops the framework from setting it
                    // a second time.
                    editor.putString(AUTO_DELETE, (String) newValue);
                    editor.commit();
                    setSavedAutoDeleteValue(settings, autoDelete);
                    return false;
                }
            });
        } else {
            preferenceGroup.removePreference(autoDelete);
        }
        
    }

    private void setSavedAutoDeleteValue(final SharedPreferences settings,
            final ListPreference autoDelete) {
        // Selects the list entry whose value equals the saved string; if none matches (including
        // the empty default), the list selection is left as it is.
        String autoDeleteValue = settings.getString(AUTO_DELETE, "");
        int index = 0;
        for (CharSequence value : autoDelete.getEntryValues()) {
            if (autoDeleteValue.equals(value)) {
                autoDelete.setValueIndex(index);
                break;
            }
            index++;
        }
    }

    private void setProgressBar(String location) {
        ProgressBarPreference nonePreference = (ProgressBarPreference) findPreference(NONE);
        Storage storage = Storage.getStorage(getApplicationContext(), location);
        // Byte counts are cast to float before dividing, so fractions survive: with a divisor of
        // 1000, 5500 free bytes shows as 5.5 rather than 5.
        int one_mega = getResources().getInteger(R.integer.one_mega);
        if (storage != null) {
            // If no Storage exists for the location, the bar keeps its previous maximum and value.
            nonePreference.setMaximumValue((float) storage.totalBytes() / one_mega);
            nonePreference.setValue((float) storage.freeBytes() / one_mega);
        }
    }

    private void setUDID(final String key) {
        EditTextPreference udidPreference = (EditTextPreference) findPreference(PREF_UNIQUE_ID);
        try {
            // URLDecoder turns %xx sequences into characters and '+' into spaces before the id is
            // shown.
            udidPreference.setText(URLDecoder.decode(key, "UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalArgumentException(getApplicationContext().getString(
                    R.string.log_error_unsupported_encoding_exception), e);
        }
    }

    private void setupAppSummary() {
        int versionCode = Compatibility.getVersionCode(getApplicationContext());
        String versionName = getResources().getString(R.string.version);
        String velrotorVersionName = getResources().getString(R.string.generic_android_version);
        // The summary combines package name, version name, version code and the generic version
        // string, and is URL-decoded before display.
        String summary = getString(R.string.preference_app_version_summary, getPackageName(), versionName, versionCode, velrotorVersionName);
        EditTextPreference appPreference = (EditTextPreference) findPreference(APP_SUMMARY_ID);
        try {
            appPreference.setText(URLDecoder.decode(summary, "UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalArgumentException(getApplicationContext().getString(
                    R.string.log_error_unsupported_encoding_exception), e);
        }
    }

	private Dialog createDeleteOldStorageDialog() {
		String[] storageEntries = getResources().getStringArray(R.array.storage_locations);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// storageEntries is indexed by oldStorage, so storage_locations must list names in the
		// same order as storage_locations_values; the Yes button captures oldStorageString at
		// build time.
		builder.setMessage(
				getString(R.string.delete_old_storage, storageEntries[oldStorage])).setCancelable(false)
				.setPositiveButton(getString(R.string.yes), new StorageChangeListener(this, oldStorageString))
				.setNegativeButton(getString(R.string.no), new DismissDialogListener(this));
		return builder.create();
	}

	public static void startReaderPreferenceActivity(final Activity activity) {
	    final Intent intent = new Intent(activity, ReaderPreferenceActivity.class);
	    activity.startActivity(intent);
	}
	
	public static void startReaderPreferenceActivity(final Activity activity, final int flags) {
	    final Intent intent = new Intent(activity, ReaderPreferenceActivity.class);
	    intent.addFlags(flags);
	    activity.startActivity(intent);
	}
	
	private static class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {

		/**
		 * Listeners keep the activity only through a soft reference; once it is cleared, a change
		 * is neither saved nor acted on.
		 */
		private final SoftReference<ReaderPreferenceActivity> readerPreferenceActivitySoftReference;
		private final SharedPreferences.Editor editor;
		private final SharedPreferences preferences;

		public PreferenceChangeListener(ReaderPreferenceActivity readerPreferenceActivity,
				SharedPreferences.Editor editor, SharedPreferences preferences) {
			this.readerPreferenceActivitySoftReference = new SoftReference<ReaderPreferenceActivity>(
					readerPreferenceActivity);
			this.editor = editor;
			this.preferences = preferences;
		}

		@Override
		public boolean onPreferenceChange(final Preference preference, final Object newValue) {
			final ReaderPreferenceActivity readerPreferenceActivity = readerPreferenceActivitySoftReference
					.get();
			if (readerPreferenceActivity != null) {
				String newValueString = ((String) newValue);
                // The old location is read before the new one is written, since the new value
                // overwrites the same key below.
                readerPreferenceActivity.oldStorageString = preferences.getString(
                        ReaderPreferenceActivity.STORAGE_LOCATION, null);
                String[] storage_values = readerPreferenceActivity.getResources().getStringArray(
                        R.array.storage_locations_values);
                // Finds the old value's position so the dialog can show its display name; for
                // example, a saved "INTERNAL" at index 1 sets oldStorage to 1.
                for (int i = 0; i < storage_values.length; i++) {
                    if (storage_values[i].equals(readerPreferenceActivity.oldStorageString)) {
                        readerPreferenceActivity.oldStorage = i;
                        break;
                    }
                }

                Log.i(TAG, readerPreferenceActivity.getString(
                        R.string.log_info_change_storage, readerPreferenceActivity.oldStorageString,
                        readerPreferenceActivity.oldStorage, newValueString));

                // Asks about deleting old data only if the old location was found, was not ONLINE
                // and differs from the new choice; moving from INTERNAL to EXTERNAL shows the
                // prompt, while picking INTERNAL again does not.
                if (readerPreferenceActivity.oldStorage != -1
                        && !ONLINE.equals(readerPreferenceActivity.oldStorageString)
                        && !newValueString.equals(readerPreferenceActivity.oldStorageString)) {
                	readerPreferenceActivity.showDialog(DELETE_OLD_STORAGE_DIALOG);
                }

                // The new location is saved whether or not the prompt appears; the dialog only
                // decides whether the old directory is deleted.
                editor.putString(ReaderPreferenceActivity.STORAGE_LOCATION, newValueString);
                editor.commit();
                ((ListPreference) preference).setValue(newValueString);
				
				readerPreferenceActivity.setProgressBar(newValueString);
			}
			// False keeps the framework from storing the value, because it was already committed
			// and set on the list above.
			return false;
		}
	}

	private static class DismissDialogListener implements DialogInterface.OnClickListener {

		private final SoftReference<ReaderPreferenceActivity> reader;

		public DismissDialogListener(final ReaderPreferenceActivity readerActivity) {
			this.reader = new SoftReference<ReaderPreferenceActivity>(readerActivity);
		}

		@Override
		public void onClick(final DialogInterface dialog, final int id) {
			final ReaderPreferenceActivity readerActivity = reader.get();
			if (readerActivity != null) {
				// removeDialog discards the cached dialog, so the next showDialog rebuilds it with
				// the current old-storage name.
				dialog.cancel();
				readerActivity.removeDialog(DELETE_OLD_STORAGE_DIALOG);
			}
		}
	}

	private static class StorageChangeListener implements DialogInterface.OnClickListener {

		private final SoftReference<Activity> reader;
		private final String oldStorageString;

		public StorageChangeListener(final Activity activity, final String oldStorageString) {
			this.reader = new SoftReference<Activity>(activity);
			this.oldStorageString = oldStorageString;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int id) {
			final Activity activity = reader.get();
			if (activity != null) {
				Storage storage = Storage.getStorage(activity.getApplicationContext(),
						oldStorageString);
				// Deletes the directory that the old location's Storage returns for a null
				// filename, then discards the dialog so it is rebuilt next time.
				storage.deleteDirectory(storage.getFilename(null));

				activity.removeDialog(DELETE_OLD_STORAGE_DIALOG);
			}
		}
	}

	public static class AutoDownloadListener implements Preference.OnPreferenceChangeListener {

		/**
		 * Unlike the other listeners, this one keeps a strong reference to the context it is
		 * given.
		 */
		private final Context context;
		private final SharedPreferences.Editor editor;

		public AutoDownloadListener(final Context context, final SharedPreferences.Editor editor) {
			this.context = context;
			this.editor = editor;
		}

		@Override
		public boolean onPreferenceChange(final Preference preference, final Object newValue) {
			editor.putBoolean(AUTO_DOWNLOAD_PREFERENCE, (Boolean) newValue);
			editor.commit();
			((CheckBoxPreference)preference).setChecked((Boolean) newValue);
			// Enabling constructs an AutoDownloadReceiver with the context; disabling calls
			// AutoDownloadReceiver.cancelAlarms.
			if ((Boolean)newValue) {
				new AutoDownloadReceiver(context);
			} else {
				AutoDownloadReceiver.cancelAlarms(context);
			}

			return false;
		}

	}

	private static class MobileNetworkDownloadListener implements Preference.OnPreferenceChangeListener {

        private final SharedPreferences.Editor editor;
        /**
         * The same class serves both mobile-network checkboxes; key selects which boolean is
         * written.
         */
        private final String key;

        public MobileNetworkDownloadListener(final SharedPreferences.Editor editor, final String key) {
            this.editor = editor;
            this.key = key;
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            editor.putBoolean(key, (Boolean) newValue);
            editor.commit();
            ((CheckBoxPreference)preference).setChecked((Boolean) newValue);
            // The checkbox is updated by hand above, so false stops the framework from applying
            // the change again.
            return false;
        }
    }
}
