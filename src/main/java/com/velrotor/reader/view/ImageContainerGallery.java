/*
 * A Gallery that tracks whether a finger is on the screen and reports it through canUpdateUI. When
 * the finger lifts or the gesture is cancelled, it schedules one delayed postUpdate on the
 * attached PostUpdater, and each new release restarts that delay. On each static-transformation
 * pass it finds the child whose center equals the stored coverflow center. When that child
 * changes, it posts a title update using the name from the child's Holder tag. The center is set
 * in onSizeChanged, so title tracking depends on a size pass having run.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainerView;
import com.velrotor.reader.model.network.PostUpdater;

public class ImageContainerGallery extends Gallery implements ImageContainerView {

	private static final String TAG = ImageContainerGallery.class.toString();

	/**
	 * Starts true so updates are allowed before any touch, and turns false on any event other than
	 * up or cancel, including down and move.
	 */
	private boolean fingerUp = true;

	private PostUpdater postUpdater = null;

	/**
	 * Horizontal center of the padded content area, refreshed in onSizeChanged.
	 */
	protected int mCoveflowCenter;

	/**
	 * Remembers the child that last set the title, so the same centered child does not repost the
	 * same text on every pass.
	 */
	private View lastCenterChild = null;

	private static final int MESSAGE_UPDATE_PAGES = 1;

	protected final Handler handler = new TouchHandler();

	protected int imageViewID = 0;

	protected TextView title = null;

	public ImageContainerGallery(Context context) {
		super(context);
	}

	public ImageContainerGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageContainerGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int childCenter = getCenterOfView(child);
		// Only an exact pixel match counts. With width 480 and no padding the center is 240, so a
		// child at left 180 with width 120 (center 240) is chosen.
		if (childCenter == mCoveflowCenter) {
			Holder holder = null;
			if (child.getTag() instanceof Holder) {
				holder = (Holder) child.getTag();
			}
			if (holder != null && title != null) {
				if (child != lastCenterChild) {
					lastCenterChild = child;
					final Holder finalHolder = holder;
					// The text change is posted rather than applied here, because this runs during
					// the drawing pass.
					handler.post(new Runnable() {

						@Override
						public void run() {
							title.setText(finalHolder.getName());
						}
					});
				}
			}
		} else {
			// Children that are not centered are invalidated so they are drawn and checked again.
			child.invalidate();
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Computed before the super call so the stored center matches the new width.
		mCoveflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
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
		if (fingerUp && postUpdater != null) {
			int delay = getContext().getResources().getInteger(R.integer.coverflow_animation_duration);
			Message message = handler.obtainMessage(MESSAGE_UPDATE_PAGES, postUpdater);
			// Clearing pending messages before sending keeps at most one update queued, so only
			// the last release counts.
			handler.removeMessages(MESSAGE_UPDATE_PAGES);
			handler.sendMessageDelayed(message, delay);
		}
		return super.onTouchEvent(event);
	}

	public void setImageViewID(int imageViewID) {
		this.imageViewID = imageViewID;
	}

	public void setTitleView(TextView TitleView) {
		this.title = TitleView;
	}

	private int getCenterOfCoverflow() {
		// Width 500 with left padding 20 and right padding 40 gives 440 / 2 + 20 = 240.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	protected static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	/**
	 * Children whose tag implements this supply the text shown in the title view.
	 */
	public interface Holder {
		public String getName();
	}

	/**
	 * Static, so it holds no reference to the view; the PostUpdater travels in the message object.
	 */
	private static class TouchHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case MESSAGE_UPDATE_PAGES:
					((PostUpdater)message.obj).postUpdate();
					break;
			}
		}
	}
}
