package com.velrotor.reader.model.network;

/**
 * Receiver of ScrollHandler's MESSAGE_UPDATE_PAGES.
 */
public interface PostUpdater {
	/**
	 * Updates the thread this class is running by posting a runnable. This update should contain all the updates
	 * that a user should see.
	 */
	void postUpdate();
}
