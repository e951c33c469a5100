/*
 * Sets the contract for zoom and pan geometry: clamping scale factors, turning touch events into
 * drawing rectangles and movement corrections, mapping click points into content, and exposing the
 * view, drawing and touch state the calculations read.
 */
package com.velrotor.reader.listener.helpers;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

public interface Geometry {

    /**
     * Length of the array Matrix.getValues fills, one entry per cell of a 3x3 matrix.
     */
    public static final int MATRIX_ARRAY_SIZE = 9;

    float calculateCurrentWidth();

    float calculateScale(float scaleFactor);

    /**
     * The explicit bounds let callers clamp against a range other than the stored zoom factors.
     */
    float calculateScale(float scaleFactor, float maxZoom, float minZoom);

    void calculateMovementWhenVertical(MotionEvent event, RectF viewRect, PointF lastTouchPoint, PointF movementPoint, RectF drawingRect);

    /**
     * Applies both vertical and horizontal centring corrections on top of the drag.
     */
    void calculateMovementWhenContentIsSmaller(MotionEvent event, RectF viewRect, PointF lastTouchPoint, PointF movementPoint, RectF drawingRect);

    void calculateMovement(MotionEvent event, RectF viewRect, PointF lastTouchPoint, PointF movementPoint, RectF drawingRect);

    void calculateMovement(float x, float y, RectF viewRect, PointF lastTouchPoint, PointF movementPoint, RectF drawingRect);

    void calculateDrawingRect(float x, float y, PointF lastTouchPoint, PointF movementPoint, RectF drawingRect);

    RectF getDrawingRect();

    RectF getViewRectF();

    PointF getLastTouchPoint();

    PointF getMovementPoint();

    void calculateClickPoint(PointF clickPoint);

    void calculateClickPoint(RectF viewRect, PointF clickPoint);

    float getMinZoomFactor();

    float getMaxZoomFactor();
}
