package com.velrotor.reader.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.listener.helpers.AbstractGeometry;
import com.velrotor.reader.listener.helpers.GeometryHelper;
import com.velrotor.reader.model.spread.Direction;
import com.velrotor.reader.model.spread.Navigation;
import com.velrotor.reader.view.AbstractSpreadView;

/**
* Wraps gesture detectors and handles summing up the multi-touch events and
* takes the decision on the type of the event. This holds all the handling of
* move events and what flip to do when the user flips a page.
*/
public class MultiTouchListener extends AbstractGeometry implements View.OnTouchListener {
	private final static String TAG = MultiTouchListener.class.toString();

	public enum Mode {
		NONE, DRAG, ZOOM
	}

	/**
	 * Two-finger spacing must exceed this both to enter ZOOM and to apply a zoom step. This keeps
	 * oldDist, the divisor for the scale ratio, away from tiny values.
	 */
	private final static float MINIMUM_SPACING = 20f;

	private RectF viewRect;

	private final PointF start = new PointF();

	private final PointF mid = new PointF();

	private float oldDist = 1f;

	private final PointF lastTouch = new PointF();

	private final PointF newPoint = new PointF();

	private final float[] temporaryValues = new float[MATRIX_ARRAY_SIZE];

	private final Matrix savedMatrix = new Matrix();

	private Mode mode = Mode.NONE;

	protected RectF drawingRect = new RectF();

	private GestureDetector gestureDetector = null;

	private final SpreadActivity spreadActivity;

	private final float maxScaleBeforePageFlipAlowed;

	private final int swipeMinDistance;

	public MultiTouchListener(SpreadActivity spreadActivity) {
		super(spreadActivity.getApplicationContext());
		this.spreadActivity = spreadActivity;
		// getFraction with base 1 yields the fraction itself. For example, a resource of 150%
		// gives 1.5.
		maxScaleBeforePageFlipAlowed = spreadActivity.getResources().getFraction(R.dimen.max_scale_factor_before_considering_normal_scale, 1, 1);
		SharedPreferences sharedPreferences = spreadActivity.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
		// A stored preference overrides the resource default.
		swipeMinDistance = sharedPreferences.getInt("swipe_min_distance_key", spreadActivity.getResources().getInteger(R.integer.swipe_min_distance));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		AbstractSpreadView spreadView = null;
		if (v instanceof AbstractSpreadView) {
			spreadView = (AbstractSpreadView) v;
		}
	
		// Don't handle events if we haven't got a drawable ready or the view is
		// busy.
		if (spreadView == null || spreadView.getDrawable() == null || spreadView.isDoingWork()) {
			// The mode is reset so a drag or zoom started before the view became busy is not
			// resumed on later move events.
			mode = Mode.NONE;
			return false;
		}

		boolean handled = true;
		// The raw action is compared, so only the last finger lifting or a cancel counts as finger
		// up. A secondary finger lifting reports ACTION_POINTER_UP and does not count.
		spreadView.setFingerUp((event.getAction() == MotionEvent.ACTION_UP) || event.getAction() == MotionEvent.ACTION_CANCEL);
		boolean transformMatrix = false;

		// This is recorded before the gesture detector runs, so getLastTouchPoint is current even
		// when the detector consumes the event.
		lastTouch.x = event.getX();
		lastTouch.y = event.getY();

		// Pass on to the gesture detector
		if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
			if (debug) {
				Log.d(TAG, spreadActivity.getString(R.string.log_debug_gesture_event_detected));
			}

		} else // No gesture detected, check and handle multitouch
		{
			// This is calling an expensive matrix operation for each touch
			// change.
			// Instead if the current image size is equal to the bitmap size ,
			// then do nothing.
			// It is fast enough to calculate a new matrix if the image is of a
			// new size.

			if (height != spreadView.getBitmapHeight() || width != spreadView.getBitmapWidth()) {
				// We need to recalculate the view matrix.

				height = spreadView.getBitmapHeight();
				width = spreadView.getBitmapWidth();

				viewRect = new RectF(0, 0, spreadView.getWidth(), spreadView.getHeight());
				calculateScaleBounds(spreadView.getBitmapScaleFactor());

				// Set the matrix, we could loose a bit of precision from the
				// original matrix.
				matrix.set(spreadView.getImageMatrix());

				// Doing it for the starting view and for all move events will
				// loose precision, because for small zoomed scales the
				// translation of the image
				// will not be exactly the right one. Repeating for multiple
				// move events will increase the error, so recalculate this for
				// all move events.
				calculateDrawingRect(drawingRect, 0.0f, 0.0f);
				// The bitmap size changed, so savedMatrix and start belong to the old image.
				// Dropping the mode ignores further moves until a new ACTION_DOWN.
				mode = Mode.NONE;
			}

			// Masking strips the pointer index, so POINTER_DOWN and POINTER_UP match for any
			// finger.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				matrix.set(spreadView.getImageMatrix());
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = Mode.DRAG;
				if (debug) {
					Log.d(TAG, spreadActivity.getString(R.string.log_debug_on_touch, mode, transformMatrix));
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = GeometryHelper.spacing(event);
				// When the fingers are too close, the mode stays unchanged, usually DRAG from the
				// first finger.
				if (oldDist > MINIMUM_SPACING) {
					savedMatrix.set(matrix);
					GeometryHelper.midPoint(mid, event);
					if (debug) {
						Log.d(TAG, spreadActivity.getString(R.string.log_debug_on_touch, mode, transformMatrix));
					}

					mode = Mode.ZOOM;
				}
				break;
			case MotionEvent.ACTION_UP:
			// Any finger lifting ends both drag and zoom. Lifting one of two fingers does not
			// resume dragging with the remaining one.
			case MotionEvent.ACTION_POINTER_UP:
				if (debug) {
					Log.d(TAG, spreadActivity.getString(R.string.log_debug_on_touch, mode, transformMatrix));
				}
				mode = Mode.NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == Mode.DRAG) {
					// Calculation the position of the image from scratch for
					// all moves, this seems only to be precise enough when
					// reverting to the 100% scale.

					matrix.set(savedMatrix);
					calculateMovementWhenVertical(event, viewRect, start, newPoint, drawingRect);
					matrix.postTranslate(newPoint.x, newPoint.y);
					transformMatrix = true;

					// The flip threshold is relative to the bitmap scale factor. For example, a
					// factor of 0.5 and a fraction of 1.1 give 0.55, so a flip is checked only
					// while the x-scale is at most 0.55.
					float maxScaleBeforePageFlipAloow = spreadView.getBitmapScaleFactor() * (maxScaleBeforePageFlipAlowed);
					isDragAPageFlip(event, matrix, maxScaleBeforePageFlipAloow);

				} else if (mode == Mode.ZOOM) {

					float newDist = GeometryHelper.spacing(event);

					// Sometimes the scale of 1 is global for the image. This
					// jumps back and forth as the scale change is a delta
					// change.
					if (newDist > MINIMUM_SPACING) {

						// Calculation the position of the image from scratch
						// for all moves, this seems only to be precise enough
						// when.
						// switching back to the original scale.
						matrix.set(savedMatrix);
						// This is a ratio against the spacing at POINTER_DOWN, not against the
						// previous move. For example, 200 over 100 gives 2, which doubles the
						// saved matrix around mid.
						float direktScale = newDist / oldDist;
						// Meant to prevent zooming too far. It is a factor,
						// that needs to be updated.
						float zoomMaxFactor = 2.0f;

						// The limits passed are widened by zoomMaxFactor. For example, maxZoom 3
						// and minZoom 0.5 become 6 and 0.25.
						direktScale = calculateScale(direktScale, maxZoom * zoomMaxFactor, minZoom / zoomMaxFactor);

						matrix.postScale(direktScale, direktScale, mid.x, mid.y);
						// start still holds the first finger's ACTION_DOWN position, because
						// POINTER_DOWN does not update it.
						calculateMovementWhenContentIsSmaller(event, viewRect, start, newPoint, drawingRect);
						matrix.postTranslate(newPoint.x, newPoint.y);

						transformMatrix = true;
					}
				}
				break;
			default:
				// Unhandled actions return false, but the view still gets its own image matrix
				// re-applied below.
				handled = false;
				break;
			}

			// Apply the transformations
			if (transformMatrix) {
				spreadView.setTransformationMatrix(matrix);
			} else {
				// With no transform this event, the view's image matrix is applied again
				// unchanged.
				spreadView.setTransformationMatrix(spreadView.getImageMatrix());
			}
		}
	
		return handled;

	}

	/**
	 * The returned instances are live fields, overwritten on every touch event, not copies.
	 */
	@Override
	public PointF getMovementPoint() {
		return newPoint;
	}

	@Override
	public PointF getLastTouchPoint() {
		return lastTouch;
	}

	@Override
	public RectF getDrawingRect() {
		return drawingRect;
	}

	/**
	 * This stays null until the first touch that gets past the busy check.
	 */
	@Override
	public RectF getViewRectF() {
		return viewRect;
	}

	public Mode getMode() {
		return mode;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	/**
	 * A flip is tried only while zoomed out to the threshold and only once the horizontal travel
	 * from start exceeds swipeMinDistance. If onPageFlip returns false, the drag continues. Swipe
	 * is recorded as the last navigation whenever the scale check passes, even with no flip.
	 */
	private void isDragAPageFlip(MotionEvent event, Matrix matrix, float maxScaleBeforePageFlipAllow) {
		// Check for a flipped page. If it really is a flip over a page then
		// we reset the mode to NONE.
		// All other move events will be ignored. The value for the logic
		// could be
		// adjusted with a short display to the user, or it could be user
		// adjustable.

		matrix.getValues(temporaryValues);
		if (temporaryValues[Matrix.MSCALE_X] <= maxScaleBeforePageFlipAllow) {
			spreadActivity.getSpreadModel().setLastNavigation(Navigation.Swipe);

			// left to right
			if ((start.x + swipeMinDistance) < event.getX()
					&& spreadActivity.getSpreadModel().onPageFlip(Direction.PREVIOUS)) {
				if (debug) {
					Log.d(TAG, spreadActivity.getString(R.string.log_debug_is_drag_a_flip, Direction.PREVIOUS));
				}

				// NONE makes the remaining moves of this swipe do nothing, so one swipe flips at
				// most one page.
				mode = Mode.NONE;
			// right to left
			} else if ((start.x - swipeMinDistance) > event.getX()
					&& spreadActivity.getSpreadModel().onPageFlip(Direction.NEXT)) {
				if (debug) {
					Log.d(TAG, spreadActivity.getString(R.string.log_debug_is_drag_a_flip, Direction.NEXT));
				}

				mode = Mode.NONE;
			}
		}
	}

}
