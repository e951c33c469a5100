/*
 * A ListView that reports through canUpdateUI whether a finger is touching it. On every up or
 * cancel event it replaces any pending update with one postUpdate call on the attached
 * PostUpdater. That call is delayed by the coverflow animation duration resource, so repeated
 * releases end in a single update.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainerView;
import com.velrotor.reader.model.network.PostUpdater;

public class ImageContainerListView extends ListView implements ImageContainerView {

		private static final String TAG = ImageContainerListView.class.toString();

		/**
		 * True before any touch and after each up or cancel; false during a gesture.
		 */
		private boolean fingerUp = true;

		private PostUpdater postUpdater = null;

		private static final int MESSAGE_UPDATE_PAGES = 1;

		private final Handler handler = new TouchHandler();

		public ImageContainerListView(Context context) {
			super(context);
		}

		public ImageContainerListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ImageContainerListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		public boolean canUpdateUI() {
			return fingerUp;
		}

		@Override
		public void setPostUpdater(PostUpdater postUpdater) {
			this.postUpdater = postUpdater;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();
			fingerUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
			// Without an updater only the finger state changes.
			if (fingerUp && postUpdater != null) {
				Message message = handler.obtainMessage(MESSAGE_UPDATE_PAGES, postUpdater);
				// Dropping the queued message first keeps at most one update waiting, timed from
				// the latest release.
				handler.removeMessages(MESSAGE_UPDATE_PAGES);
				handler.sendMessageDelayed(message, getContext().getResources().getInteger(R.integer.coverflow_animation_duration));
			}
			return super.onTouchEvent(event);
		}

		/**
		 * Static handler that reads the target updater from the message object instead of the
		 * view.
		 */
		private static class TouchHandler extends Handler {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MESSAGE_UPDATE_PAGES:
						((PostUpdater)msg.obj).postUpdate();
						break;
				}
			}
		}
	}
