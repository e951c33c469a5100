package com.velrotor.reader.activityhelper;

/**
 * Receives the button clicks of a dialog fragment, identified by the fragment's tag.
 */
public interface HandleDialogInteractions {

	/**
	 * @return true when the click was handled
	 */
	boolean positiveButtonClick(String tag);

	/**
	 * @return true when the click was handled
	 */
	boolean negativeButtonClick(String tag);
}
