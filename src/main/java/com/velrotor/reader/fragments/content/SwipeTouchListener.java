/*
 * Turns touches into gestures for a SwipeCallback. A confirmed single tap goes to
 * handleClickEvent, and a horizontal fling moves the callback's position to the nearest enabled
 * index in that direction: right-to-left moves forward by 1, left-to-right moves back by 1.
 */
package com.velrotor.reader.fragments.content;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
	private final GestureDetector gestureDetector;
	private final SwipeCallback callback;

	public SwipeTouchListener(Context context, SwipeCallback callBack) {
		// sogl is an instance field initializer, so it already holds its listener when the
		// constructor body runs.
		gestureDetector = new GestureDetector(context,sogl);
		callback = callBack;
	}

	public interface SwipeCallback {
		public int getPosition();
		public int getCount();
		public void setPosition(int position);
		public boolean isEnabled(int position);
		public boolean handleClickEvent(MotionEvent event);
	}

	private boolean findEnabledItem(int direction) {
		if (direction != 0) {
			// Example: at position 2 of 5 with direction 1, if index 3 is disabled and 4 is
			// enabled, the position becomes 4. If no enabled index is found before the end, the
			// position is unchanged and false is returned.
			for (int tempPosition = callback.getPosition() + direction; tempPosition >= 0 && tempPosition < callback.getCount(); tempPosition = tempPosition + direction) {
				if (callback.isEnabled(tempPosition)) {
					callback.setPosition(tempPosition);
					return true;
				}
			}
		}
		return false;
	}

	GestureDetector.SimpleOnGestureListener sogl = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return callback.handleClickEvent(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			int direction = 0;
			// Flings whose raw vertical movement is 100 pixels or more, or that have no horizontal
			// movement, leave direction at 0 and are ignored.
			if ((e1.getRawX() > e2.getRawX()) && (StrictMath.abs(e1.getRawY()-e2.getRawY()) < 100f)) {
				direction = 1;
			}
			else if ((e1.getRawX() < e2.getRawX()) && (StrictMath.abs(e1.getRawY()-e2.getRawY()) < 100f)) {
				direction = -1;
			}
			return findEnabledItem(direction);
		}

	};
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		boolean gesture = gestureDetector.onTouchEvent(e);
		// The event is consumed only when the detector handled a gesture and the event is a move;
		// all other events are passed on.
		return gesture && (e.getAction() == MotionEvent.ACTION_MOVE);
	}
}
