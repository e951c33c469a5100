package com.velrotor.reader.activityhelper;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.ReaderPreferenceActivity;

/**
 * Reads and writes the values of the reader's own SharedPreferences file ("reader_preferences").
 */
public final class ReaderPreferenceUtilities {

	private ReaderPreferenceUtilities() {
		// Empty for static class
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(ReaderPreferenceActivity.PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the value; null removes the key.
	 */
	public static void setPreferenceValue(Context context, String key, String value) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void setPreferenceValue(Context context, String key, long value) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static void setPreferenceValue(Context context, String key, int value) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void setPreferenceValue(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * @return the value, or null when it is not set
	 */
	public static String getPreferencesString(Context context, String key) {
		return getPreferences(context).getString(key, null);
	}

	public static String getPreferencesString(Context context, String key, String defaultValue) {
		return getPreferences(context).getString(key, defaultValue);
	}

	/**
	 * @return the value, or 0 when it is not set
	 */
	public static long getPreferencesLong(Context context, String key) {
		return getPreferences(context).getLong(key, 0L);
	}

	/**
	 * @return the value, or 0 when it is not set
	 */
	public static int getPreferencesInt(Context context, String key) {
		return getPreferences(context).getInt(key, 0);
	}

	/**
	 * @return the value, or false when it is not set
	 */
	public static boolean getPreferenceBoolean(Context context, String key) {
		return getPreferences(context).getBoolean(key, false);
	}

	public static boolean getPreferenceBoolean(Context context, String key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}
}
