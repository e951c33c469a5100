/*
 * Animates gesture results instead of applying them at once. A double tap on a page view builds a
 * target matrix from the relative zoom factor and a clamped pivot, then plays a scale animation,
 * combined with a translate animation when zooming in needs the image moved, before the view
 * repositions to that matrix. A fling flips the spread when not zoomed in, and otherwise, if
 * enabled and the view is a PageView, plays a fling animation to a post-translated matrix. A
 * single tap first checks the side click zones, then maps the tap to page coordinates and forwards
 * it to the view. All three throttle through lastGestureDetection using SystemClock.uptimeMillis.
 */
package com.velrotor.reader.listener.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.velrotor.reader.R;
import com.velrotor.reader.listener.SimpleAnimationListener;
import com.velrotor.reader.listener.helpers.AbstractGeometry;
import com.velrotor.reader.model.spread.SpreadModel;
import com.velrotor.reader.view.AbstractPageView;
import com.velrotor.reader.view.PageView;
import com.velrotor.reader.view.animation.FlingAnimation;

public class HighPerformanceGestureListener extends GestureListener {

    private static final String TAG = HighPerformanceGestureListener.class.toString();

    public HighPerformanceGestureListener(Context context, SpreadModel spreadModel, AbstractGeometry geometry) {
        super(context, spreadModel, geometry);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        boolean result = false;

        // Double tap is only handled for page views
        if (SystemClock.uptimeMillis() >= lastGestureDetection + minTimeBetweenGestures && view instanceof AbstractPageView) {
            AbstractPageView imageView = (AbstractPageView)view;
            // Works on a copy so the view keeps its current matrix while the animation runs; the
            // copy becomes the final matrix.
            Matrix matrix = new Matrix(imageView.getImageMatrix());
            matrix.getValues(matrixValues);
            final float scale = matrixValues[Matrix.MSCALE_X];
            Log.d(TAG, context.getString(R.string.log_debug_double_click_detected, scale));

            // Bounds of the view
            viewRect.set(0, 0, imageView.getWidth(), imageView.getHeight());

            // Point clicked in view coordinates
            PointF focusPoint = new PointF(e.getX(), e.getY());

            // Both limits scale with the geometry's minimum zoom, so zoom levels stay relative to
            // the fitted page size.
            final float scaleTo = scaleMax * geometry.getMinZoomFactor();
            final float scaleBack = scaleNormal * geometry.getMinZoomFactor();
            float newScale = calculateDoubleClickScale(scale, scaleTo, scaleBack);
            // Pivot is clamped for the new factor before scaling so the zoom centres on a point
            // inside the image.
            PointF newFocusPoint = calculatePivotPoint(newScale, focusPoint);
            
            matrix.postScale(newScale, newScale, newFocusPoint.x, newFocusPoint.y);

            matrix.getValues(matrixValues);
            // Start and end scales are expressed as multiples of scaleBack; example: scaleBack 1,
            // scale 1, factor 2.5 give 1.0 before and 2.5 after.
            final float normalizedScaleBefore = (scale / scaleBack);
            final float normalizedScaleAfter = (matrixValues[0] / scaleBack);

            // True when the relative factor does not pass the threshold, e.g. a zoom-out factor of
            // 0.4 against 1.1, and false for a zoom-in factor such as 2.5.
            final boolean applyMatrixBefore = !(newScale > maxScaleBeforeScalingDown * scaleBack);

            Animation scaleAnimation = new ScaleAnimation(
                    normalizedScaleBefore, normalizedScaleAfter,
                    normalizedScaleBefore, normalizedScaleAfter,
                    Animation.ABSOLUTE, newFocusPoint.x,
                    Animation.ABSOLUTE, newFocusPoint.y);
            final float interpolateAmount = context.getResources().getFraction(R.dimen.decelate_interpolator_factor, 1, 1);
            final int animationTime = context.getResources().getInteger(R.integer.matrix_animation_duration);
            Interpolator interpolator = new DecelerateInterpolator(interpolateAmount);
            scaleAnimation.setInterpolator(interpolator);
            scaleAnimation.setDuration(animationTime);

            // Shift needed to place the scaled image, computed from the target matrix values just
            // read.
            PointF translation = calculateTranslation(matrixValues);

            // If there is no need for moving the image (eg when zooming way in) move the pivotpoint to center instead.
            if (translation.x == 0 && translation.y == 0) {
                translation = movePivotPointToCenter(focusPoint);
            }

            Animation animationToPlay = scaleAnimation;
            // The translate animation is added only when zooming in and a move is needed; zooming
            // out plays the scale animation alone.
            if (scale < newScale && (translation.x != 0 || translation.y != 0)) {
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(scaleAnimation);

                // Translation before the shift is kept so the translate animation can run from
                // zero to the real change in the matrix.
                float currentX = matrixValues[Matrix.MTRANS_X];
                float currentY = matrixValues[Matrix.MTRANS_Y];

                // Calculate the actual translation relative to current scale
                matrix.postTranslate(translation.x, translation.y);
                matrix.getValues(matrixValues);
                // The animation runs to -translationX, which is the new translation minus the old,
                // so it matches the final matrix.
                float translationX = currentX - matrixValues[Matrix.MTRANS_X];
                float translationY = currentY - matrixValues[Matrix.MTRANS_Y];

                TranslateAnimation translateAnim = new TranslateAnimation(
                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -translationX,
                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -translationY);
                translateAnim.setDuration(animationTime);
                animationSet.addAnimation(translateAnim);
                animationToPlay = animationSet;
            }

            // The final matrix is handed over with the animation, which the view plays before
            // repositioning to it.
            imageView.startAnimationAndReposition(animationToPlay, matrix, applyMatrixBefore);

            lastGestureDetection = SystemClock.uptimeMillis();
            result = true;
        }

        return result;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean shifted = false;

        // Log the current swipe details
        Log.d(TAG, context.getString(R.string.log_debug_fling_event, e1.getX(), e1.getY(), e2.getX(), e2.getY(), velocityX, velocityY));

        // Throttle: flings within minTimeBetweenGestures of the last handled gesture are ignored
        // and return false.
        if (SystemClock.uptimeMillis() >= lastGestureDetection + minTimeBetweenGestures) {
            view.getImageMatrix().getValues(matrixValues);
            float scale = matrixValues[Matrix.MSCALE_X];

            // Page flips happen only while the scale is below the zoomed-in threshold, so panning
            // a zoomed page never turns the page.
            if (scale < maxScaleBeforeScalingDown * geometry.getMinZoomFactor()) {
                shifted = GestureHelper.pageFlipCalculator(context, spreadModel, e1, e2, velocityX, lastPageShift);
                if (shifted) {
                    lastGestureDetection = SystemClock.uptimeMillis();
                    // Stored as wall-clock time because pageFlipCalculator compares it with
                    // System.currentTimeMillis.
                    lastPageShift = System.currentTimeMillis();
                }
            }

            // If no page was flipped, animate the fling instead
            if (!shifted && useFlingAnimation && view instanceof PageView) {
                PageView pageView = (PageView)view;

                FlingAnimation anim = new FlingAnimation(velocityX, velocityY);
                anim.setDuration(flingAnimationDuration);
                anim.setFillEnabled(true);
                anim.setFillBefore(true);
                // Final offset of the fling; post-translating the current matrix by it gives the
                // matrix the view ends on.
                PointF translation = anim.calculateEndTransformation();

                Matrix matrix = new Matrix(view.getImageMatrix());
                matrix.postTranslate(translation.x, translation.y);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(anim);

                final boolean resetImageMatrixWhenDone = true;
                pageView.startAnimationAndReposition(anim, matrix, resetImageMatrixWhenDone);

                // Only the gesture timestamp is updated here, so a fling animation does not delay
                // later page flips; the method still returns false.
                lastGestureDetection = SystemClock.uptimeMillis();    
            }
        }

        return shifted;
    }
    
    /**
     * Updates the transformation of the drawable image after the zoom/scroll animation ends.
     */
    private static class UpdateViewListener extends SimpleAnimationListener {
        private Matrix matrix;
        private PageView view;
        
        public UpdateViewListener(Matrix matrix, PageView view) {
            this.matrix = matrix;
            this.view = view;
        }
        
        @Override
        public void onAnimationEnd(Animation animation) {
            // Posting to the view's handler runs setTransformationMatrix on that handler's thread
            // after the animation has finished.
            view.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    view.setTransformationMatrix(matrix);
                }
            });
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        boolean result = false;
        // Down time shares the SystemClock.uptimeMillis base, so taps that began inside the
        // throttle window are dropped.
        if (event.getDownTime() < lastGestureDetection + minTimeBetweenGestures) {
            return result;
        }

        // First priority is to check if the user has tapped on a page navigation area
        // (X to the far left and/or far right of the screen)
        if (GestureHelper.calculateMarginClick(view, spreadModel, event)) {
            result = true;
        } else {
            // Calculate the x and y values of the point clicked on underlying bitmap in page coordinates
            PointF pt = new PointF(0, 0);
            // Maps the tap into the bitmap's page coordinates, spanning both pages when a spread
            // is shown.
            GestureHelper.calculateClickPoint(view, matrixValues, spreadModel, event, geometry, pt);
            // Determine if we touched right page or left page
            int currentPageNumber = spreadModel.getCurrentPageNumber();
            // Pages are assumed equal width, so x beyond one page width means the right page.
            // Example: width 600 and x 750 give x 150 on the current page number plus one.
            if (pt.x > spreadModel.getWidth()) {
                // Right page: convert to its own coordinates and adjust currentPage accordingly
                pt.x = pt.x - spreadModel.getWidth();
                currentPageNumber++;
            }
            
            // If click event was performed on a link, we break
            if (view.onClick(pt.x, pt.y, currentPageNumber)) {
                // Only a tap the view handled as a click starts a new throttle window.
                lastGestureDetection = SystemClock.uptimeMillis();
                result = true;
            }
        }
        
        return result;
    }
}
