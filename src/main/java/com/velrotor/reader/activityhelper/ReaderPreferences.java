package com.velrotor.reader.activityhelper;

/**
 * Marks the activity that edits the reader's preferences. Its keys are declared in
 * {@link com.velrotor.reader.ReaderPreferenceActivity} and read through {@link ReaderPreferenceUtilities}.
 */
public interface ReaderPreferences {
}
