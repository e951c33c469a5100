/*
 * Holds the shared state and arithmetic behind the double-tap zoom and fling handling of its
 * subclasses. The constructor reads zoom limits, throttling time and fling settings from resources
 * once, and picks the double-tap maximum zoom by current screen orientation. Subclasses reuse the
 * matrixValues and viewRect buffers as scratch space and throttle gestures through
 * lastGestureDetection and lastPageShift. setView must be called before any gesture arrives,
 * because calculateTranslation and the subclasses read the view directly. The helpers give a
 * relative double-tap scale factor, a pivot clamped to the drawn image, and the shift needed to
 * keep the image placed after a zoom.
 */
package com.velrotor.reader.listener.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.GestureDetector;

import com.velrotor.reader.R;
import com.velrotor.reader.listener.helpers.AbstractGeometry;
import com.velrotor.reader.listener.helpers.Geometry;
import com.velrotor.reader.listener.helpers.GeometryHelper;
import com.velrotor.reader.model.spread.SpreadModel;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.view.AbstractSpreadView;

public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    private static final String TAG = GestureListener.class.toString();
    /**
     * Scratch buffer that each caller overwrites with Matrix.getValues before reading, so its
     * contents only hold for the current call.
     */
    protected final float[] matrixValues = new float[Geometry.MATRIX_ARRAY_SIZE];
    protected final RectF viewRect = new RectF();
    /**
     * Wall-clock time of the last page flip; GestureHelper.pageFlipCalculator refuses a new flip
     * until the minimum gap from this value has passed.
     */
    protected long lastPageShift = 0;
    /**
     * Time of the last handled gesture; each subclass picks the clock it stores here and ignores
     * gestures until minTimeBetweenGestures has passed.
     */
    protected long lastGestureDetection = 0;
    /**
     * Multiplier, not an absolute scale: subclasses multiply it by the geometry's minimum zoom
     * factor to get the double-tap zoom-in target.
     */
    protected final float scaleMax;
    protected final float scaleNormal;
    protected final Context context;
    protected final SpreadModel spreadModel;
    protected final AbstractGeometry geometry;
    protected final int minTimeBetweenGestures;
    /**
     * Threshold multiplier: scales above it times the base scale count as zoomed in, which turns
     * double tap into zoom-out and stops fling page flips.
     */
    protected final float maxScaleBeforeScalingDown;
    protected final boolean useFlingAnimation;
    protected final long flingAnimationDuration;
    /**
     * Null until setView is called.
     */
    protected AbstractSpreadView view;

    public GestureListener(Context context, SpreadModel spreadModel, AbstractGeometry geometry) {
        this.geometry = geometry;
        this.spreadModel = spreadModel;
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (Screen.isInLandscape(metrics)) {
            // getFraction with base 1 returns the resource fraction unchanged.
            this.scaleMax = context.getResources().getFraction(R.dimen.default_landscape_double_click_max_zoom_level, 1, 1);
        } else {
            this.scaleMax = context.getResources().getFraction(R.dimen.default_double_click_max_zoom_level, 1, 1);
        }
        scaleNormal = context.getResources().getFraction(R.dimen.default_double_click_min_zoom_level, 1, 1);
        minTimeBetweenGestures = context.getResources().getInteger(R.integer.time_between_user_actions);
        maxScaleBeforeScalingDown = context.getResources().getFraction(R.dimen.max_scale_factor_before_considering_normal_scale, 1, 1);
        useFlingAnimation = context.getResources().getBoolean(R.bool.use_fling_animations);
        flingAnimationDuration = context.getResources().getInteger(R.integer.fling_animation_duration);
    }

    public void setView(AbstractSpreadView view) {
        this.view = view;
    }

    /**
     * Returns a relative factor to post-multiply onto the current matrix, not a new absolute
     * scale. Example with scaleBack 1, maxScaleBeforeScalingDown 1.1 and scaleTo 2.5: at scale 1.0
     * the limit 1.1 is not passed, giving 2.5/1.0 = 2.5; at scale 2.5 it is passed, giving 1/2.5 =
     * 0.4, which returns to scale 1.
     */
    protected float calculateDoubleClickScale(final float scale, final float scaleTo, final float scaleBack) {
        final float maxZoomBeforeDoubleTapScalesBack = maxScaleBeforeScalingDown * scaleBack;
        final float newScale;
        if (scale <= maxZoomBeforeDoubleTapScalesBack) {
            newScale = scaleTo / scale;
        } else {
            newScale = scaleBack / scale;
        }
        return newScale;
    }

    protected PointF calculatePivotPoint(float scale, final PointF pivot) {
        PointF returnPivot;
        // Above the minimum zoom the pivot is clamped into the drawn image; otherwise a copy is
        // returned, so callers never share the caller's PointF.
        if (scale > geometry.getMinZoomFactor()) {
            returnPivot = calculatePivotPointWhenClickOutside(scale, pivot);
        } else {
            returnPivot = new PointF(pivot.x, pivot.y);
        }
        return returnPivot;
    }

    protected PointF calculateTranslation(float[] matrixValues) {
        RectF boundsOnScreen = geometry.getViewRectF();
        // Rebuilds the image's on-screen bounds from the translation and X scale in matrixValues,
        // assuming uniform scaling, so matrixValues must already hold the target matrix.
        RectF boundsOfImage = GeometryHelper.calculateDrawingRect(matrixValues[Matrix.MTRANS_X],
                matrixValues[Matrix.MTRANS_Y], matrixValues[Matrix.MSCALE_X], view.getBitmapWidth(), view.getBitmapHeight(), 0, 0);
        float marginLeftRight = GeometryHelper.calculateMarginLeftRight(boundsOfImage, boundsOnScreen);
        float marginTopBottom = GeometryHelper.calculateMarginTopBottom(boundsOfImage, boundsOnScreen);
        // Zero requested movement means the result is only the correction GeometryHelper computes
        // from the bounds and margins.
        return GeometryHelper.calculateMovement(0, 0, boundsOnScreen,
                new PointF(), boundsOfImage, marginLeftRight,
                marginTopBottom);
    }

    protected PointF movePivotPointToCenter(final PointF pivot) {
        RectF boundsOnScreen = geometry.getViewRectF();
        // Taking half of right and bottom gives the view centre only because the view rect starts
        // at the origin.
        final float midX = boundsOnScreen.right / 2;
        final float midY = boundsOnScreen.bottom / 2;
        // Example: a 1000x800 view and pivot (200,100) give the offset (300,300), which moves the
        // pivot onto the centre.
        return new PointF(midX - pivot.x, midY - pivot.y);
    }

    /**
     * Generates a new pivot point when the focus point is not inside image bounds. The new pivot point 
     * is guaranteed to be a pixel point inside the image boundaries.
     *
     * @param scale
     * @param focusPoint
     */
    private PointF calculatePivotPointWhenClickOutside(float scale, PointF focusPoint) {
        // Clamps the focus into a band set in from each edge of the drawing rect by half the view
        // size divided by the scale. Example: drawing rect 0..1000 wide, view 800 wide, scale 2
        // gives half-width 200, so x is kept in 200..800 and a focus x of 50 becomes 200. When the
        // band is empty the lower bound check wins; the local viewRect hides the field of the same
        // name, which stays untouched.
        PointF newPivotPoint = new PointF(focusPoint.x, focusPoint.y);
        RectF drawingRect    = geometry.getDrawingRect();
        RectF viewRect       = geometry.getViewRectF();

        // Calculate distances between edge of view bound and drawing rect bound
        float leftBoundWidth = (drawingRect.left + (viewRect.right / 2 / scale));
        float rightBoundWidth = (drawingRect.right - (viewRect.right / 2 / scale));
        float upperBoundHeight = (drawingRect.top + (viewRect.bottom / 2 / scale));
        float lowerBoundHeight = (drawingRect.bottom - (viewRect.bottom / 2 / scale));

        if (leftBoundWidth > focusPoint.x) {
            newPivotPoint.x = leftBoundWidth;
        } else if (rightBoundWidth < focusPoint.x) {
            newPivotPoint.x = rightBoundWidth;
        }
        if (upperBoundHeight > focusPoint.y) {
            newPivotPoint.y = (upperBoundHeight);
        } else if (lowerBoundHeight < focusPoint.y) {
            newPivotPoint.y = (lowerBoundHeight);
        }

        return newPivotPoint;
    }
}
