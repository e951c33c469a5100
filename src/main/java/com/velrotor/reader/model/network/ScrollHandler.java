/*
 * Turns update messages into a postUpdate call on a PostUpdater. The PostUpdater is held by soft
 * reference, so the handler never keeps it alive. Other message codes are only logged.
 */
package com.velrotor.reader.model.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.SoftReference;

public class ScrollHandler extends Handler {
	private static final String TAG = ScrollHandler.class.toString();
	private final SoftReference<PostUpdater> postUpdater;
	public final static int MESSAGE_UPDATE_PAGES = 1;


	public ScrollHandler(PostUpdater postUpdater) {
		this.postUpdater = new SoftReference<PostUpdater>(postUpdater);
	}
	
	@Override
	public void handleMessage(Message msg) {
		Log.d(TAG, "Receiving message " + msg.what);
		switch(msg.what) {
		case(MESSAGE_UPDATE_PAGES):
			// If the updater has already been collected, the message is dropped.
			final PostUpdater postUpdaterObj = postUpdater.get();
			if (postUpdaterObj != null) {
				postUpdaterObj.postUpdate();
			}
		}
	}
}
