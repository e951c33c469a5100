package com.velrotor.reader.listener.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

import com.velrotor.reader.R;
import com.velrotor.reader.listener.helpers.AbstractGeometry;
import com.velrotor.reader.model.spread.SpreadModel;

/**
 * Applies zoom by setting the matrix directly, with no animation. Gesture times here use
 * System.currentTimeMillis().
 */
public class LowPerformanceGestureListener extends GestureListener {

    private static final String TAG = LowPerformanceGestureListener.class.toString();

    public LowPerformanceGestureListener(Context context, SpreadModel spreadModel, AbstractGeometry geometry) {
        super(context, spreadModel, geometry);
        
    }

    /**
     * {@inheritDoc}
     * <p>
     * Performs a scale to (and back from) based on if the view has already been scaled or not, using the
     * clicked point as pivot.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        boolean result = false;

        if (System.currentTimeMillis() >= lastGestureDetection + minTimeBetweenGestures) {
            // Update current scale factor and keep around for later use
            Matrix matrix = view.getImageMatrix();
            matrix.getValues(matrixValues);
            final float scale = matrixValues[Matrix.MSCALE_X];

            Log.d(TAG, context.getString(R.string.log_debug_double_click_detected, scale));
            
            PointF focusPoint = new PointF(e.getX(), e.getY());
            viewRect.set(0, 0, view.getWidth(), view.getHeight());
            
            
            // focusPoint is passed through the geometry before it is used as the pivot.
            geometry.calculateClickPoint(viewRect, focusPoint); 
            
            // Update the current view matrix with new scale factor and use as "hint" for the user
            final float scaleTo = scaleMax * geometry.getMinZoomFactor();
            final float scaleBack = scaleNormal * geometry.getMinZoomFactor();
            final float newScale = calculateDoubleClickScale(scale, scaleTo, scaleBack);
            
            // newScale is relative, so postScale multiplies the current scale and lands on scaleTo
            // or scaleBack.
            matrix.postScale(newScale, newScale, focusPoint.x, focusPoint.y);
            view.setTransformationMatrix(matrix);
            // Update last user gesture detection time and return
            lastGestureDetection = System.currentTimeMillis();
            result = true;
        }
        
        return result;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        if (System.currentTimeMillis() >= lastGestureDetection + minTimeBetweenGestures) {
            Log.d(TAG, context.getString(R.string.log_debug_fling_event, e1.getX(), e1.getY(), e2.getX(), e2.getY(), velocityX, velocityY));
            view.getImageMatrix().getValues(matrixValues);
            float scale = matrixValues[Matrix.MSCALE_X];

            // Page flips are only possible near the baseline zoom, as in the high-performance
            // listener, but a fling that does not flip does nothing here.
            if (scale < maxScaleBeforeScalingDown * geometry.getMinZoomFactor()) {
                result = GestureHelper.pageFlipCalculator(context, spreadModel, e1, e2, velocityX, lastPageShift);
                if (result) {
                    lastGestureDetection = System.currentTimeMillis();
                    lastPageShift = System.currentTimeMillis();
                }
            }
        } else {
            result = false;
        }
        
        return result;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        boolean result = false;

        if (System.currentTimeMillis() < lastGestureDetection + minTimeBetweenGestures) {
            return result;
        }
        
        if (GestureHelper.calculateMarginClick(view, spreadModel, event)) {
            result = true;
        } else {
            // Calculate the x and y values of the point clicked on underlying bitmap in page coordinates
            PointF pt = new PointF(0, 0);
            GestureHelper.calculateClickPoint(view, matrixValues, spreadModel, event, geometry, pt);

            // Determine if we touched right page or left page
            int currentPageNumber = spreadModel.getCurrentPageNumber();
            // Right-page taps are rebased to that page's own coordinates, with the page number
            // raised by one.
            if (pt.x > spreadModel.getWidth()) {
                // Right page: convert to its own coordinates and adjust currentPage accordingly
                pt.x = pt.x - spreadModel.getWidth();
                currentPageNumber++;
            }
            
            // If click event was performed on a link, we break
            if (view.onClick(pt.x, pt.y, currentPageNumber)) {
                lastGestureDetection = System.currentTimeMillis();
                result       = false;
            }   
        }

        return result;
    }
}
