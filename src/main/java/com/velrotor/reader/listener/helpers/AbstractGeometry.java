/*
 * Keeps the pan and zoom maths for content drawn through a shared Matrix, with the content's
 * unscaled width and height and a zoom range read from resources. Scale requests are clamped
 * against the matrix's current x-scale, and each drag is turned into a drawing rectangle and a
 * correction that keeps the content inside the view or centred in it. Subclasses supply the view,
 * drawing and touch state through the abstract getters and set width and height, which stay -1
 * until then. calculateScaleBounds needs the context, so the constructor assigns it first.
 */
package com.velrotor.reader.listener.helpers;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.velrotor.reader.R;

public abstract class AbstractGeometry implements Geometry {

    /**
     * One scratch buffer shared by every instance; each getValues call overwrites it, so a value
     * must be read straight after the call that filled it.
     */
    private static float[] matrixValues = new float[MATRIX_ARRAY_SIZE];
    protected final boolean debug;
    /**
     * -1 means the content size is not yet known; calculateCurrentWidth and calculateDrawingRect
     * use these values unchecked, so a rect built before they are set has a negative size.
     */
    protected float height = -1;
    protected float width = -1;
    protected Matrix matrix = new Matrix();
    /**
     * Bounds on the matrix's absolute x-scale, not on the relative factor passed to
     * calculateScale.
     */
    protected float minZoom;
    protected float maxZoom;
    private final Context context;

    public AbstractGeometry(Context context) {
        this.context = context;
        // Runs before debug is read and needs context to be set already.
        calculateScaleBounds(1f);
        debug = context.getResources().getBoolean(R.bool.debug);
    }

    /**
     * Each resource fraction is read with base 1, so a stored 50% gives 0.5, and is then
     * multiplied by scale; 50% with scale 2 gives a bound of 1.0.
     */
    protected void calculateScaleBounds(float scale) {
        minZoom = context.getResources().getFraction(R.dimen.min_scale_factor, 1, 1) * scale;
        maxZoom = context.getResources().getFraction(R.dimen.max_scale_factor, 1, 1) * scale;
    }

    @Override
    public final float calculateScale(float scaleFactor) {
        return calculateScale(scaleFactor, maxZoom, minZoom);
    }

    @Override
    public final float calculateScale(float scaleFactor, float maxZoom, float minZoom) {
        // Index 0 is the x-scale, so the clamp assumes uniform scaling.
        matrix.getValues(matrixValues);
        float widthNow = matrixValues[0];
        // Example: current scale 2, maxZoom 4, requested factor 3 gives 6, which is above 4, so
        // the factor becomes 4 / 2 = 2. Both lower branches clamp to minZoom / widthNow in the
        // same way.
        if (scaleFactor * widthNow > maxZoom) {
            scaleFactor = maxZoom / widthNow;
        } else if (scaleFactor * widthNow < minZoom && minZoom == 1f) {
            scaleFactor = minZoom / widthNow;
        } else if (scaleFactor * widthNow < minZoom) {
            scaleFactor = minZoom / widthNow;
        }
        return scaleFactor;
    }

    @Override
    public final void calculateMovementWhenVertical(MotionEvent event, RectF viewRect, PointF lastTouchPoint, PointF movementPoint, RectF drawingRect) {
        calculateDrawingRect(event.getX(), event.getY(), lastTouchPoint, movementPoint, drawingRect);
        // Despite its name, this holds the drawing height, with bottom cut to an int before top is
        // subtracted.
        float widthNow = (int) drawingRect.bottom - drawingRect.top;
        float availableHeight = viewRect.bottom - viewRect.top;
        // Corrects only when the content fits vertically; taller content pans freely.
        if (availableHeight >= widthNow) {
            float offset = (availableHeight - widthNow) / 2f;
            // Example: view 0..1000, content 100..400 after the drag, offset 350; both terms are
            // 250, so bottom is 250 > 0 and y moves 250 down, which centres the content.
            float bottom = Math.min(viewRect.bottom - offset - drawingRect.bottom, (viewRect.top + offset) - drawingRect.top);
            float top = Math.max(viewRect.bottom - offset - drawingRect.bottom, (viewRect.top + offset) - drawingRect.top);
            if (bottom > 0) {
                movementPoint.y += bottom;
            }
            if (top < 0) {
                movementPoint.y += top;
            }
        }
    }

    @Override
    public final void calculateMovementWhenContentIsSmaller(MotionEvent event, RectF viewRect, PointF lastTouchPoint, PointF movementPoint, RectF drawingRect) {
        // The vertical pass also writes the raw translation into movementPoint and drawingRect,
        // and the horizontal pass adds to that; drawingRect is not moved by the vertical
        // correction.
        calculateMovementWhenVertical(event, viewRect, lastTouchPoint, movementPoint, drawingRect);
        float widthNow = drawingRect.right - drawingRect.left;
        float availableWidth = viewRect.right - viewRect.left;
        if (availableWidth >= widthNow) {
            float offset = (availableWidth - widthNow) / 2f;
            float left = Math.min(viewRect.right - offset - drawingRect.right, (viewRect.left + offset) - drawingRect.left);
            float right = Math.max(viewRect.right - offset - drawingRect.right, (viewRect.left + offset) - drawingRect.left);
            if (left > 0) {
                movementPoint.x += left;
            }
            if (right < 0) {
                movementPoint.x += right;
            }
        }
    }

    @Override
    public final void calculateMovement(MotionEvent event, RectF viewRect, PointF lastTouchPoint, PointF movementPoint, RectF drawingRect) {
        final float x = event.getX();
        final float y = event.getY();
        calculateMovement(x, y, viewRect, lastTouchPoint, movementPoint, drawingRect);
    }

    @Override
    public final void calculateMovement(float x, float y, RectF viewRect, PointF lastTouchPoint, PointF movementPoint, RectF drawingRect) {
        // Raw drag translation first, then margins for whichever axis fits, then the bounded
        // correction.
        calculateDrawingRect(x, y, lastTouchPoint, movementPoint, drawingRect);
        float marginY = GeometryHelper.calculateMarginTopBottom(drawingRect, viewRect);
        float marginX = GeometryHelper.calculateMarginLeftRight(drawingRect, viewRect);
        PointF p = GeometryHelper.calculateMovement(x, y, viewRect, lastTouchPoint, drawingRect, marginX, marginY);
        // Replaces the raw translation written by calculateDrawingRect with only the correction
        // from GeometryHelper.
        movementPoint.set(p);
    }

    @Override
    public final void calculateDrawingRect(float x, float y, PointF lastTouchPoint, PointF movementPoint, RectF drawingRect) {
        // The drag delta is measured from the last touch point.
        float translateX = x - lastTouchPoint.x;
        float translateY = y - lastTouchPoint.y;
        calculateDrawingRect(drawingRect, translateX, translateY);
        movementPoint.x = translateX;
        movementPoint.y = translateY;
    }

    @Override
    public final float calculateCurrentWidth() {
        matrix.getValues(matrixValues);
        float currentScale = matrixValues[0];
        // Unscaled content width times the current x-scale.
        return width * currentScale;
    }

    @Override
    public void calculateClickPoint(PointF clickPoint) {
        calculateClickPoint(getViewRectF(), clickPoint);
    }

    @Override
    public void calculateClickPoint(RectF viewRect, PointF clickPoint) {
        // A zero translation gives the content's current on-screen rect.
        RectF drawingRect = new RectF();
        calculateDrawingRect(drawingRect, 0, 0);
        float marginX = GeometryHelper.calculateMarginLeftRight(drawingRect, viewRect);
        float marginY = GeometryHelper.calculateMarginTopBottom(drawingRect, viewRect);
        // The click is clamped into the drawn content, then shifted by the centring margins.
        if (clickPoint.x > drawingRect.right) {
            clickPoint.x = drawingRect.right;
        } else if (clickPoint.x < drawingRect.left) {
            clickPoint.x = drawingRect.left;
        }
        if (clickPoint.y > drawingRect.bottom) {
            clickPoint.y = drawingRect.bottom;
        } else if (clickPoint.y < drawingRect.top) {
            clickPoint.y = drawingRect.top;
        }
        clickPoint.x -= marginX;
        clickPoint.y -= marginY;
    }

    @Override
    public float getMinZoomFactor() {
        return minZoom;
    }

    @Override
    public float getMaxZoomFactor() {
        return maxZoom;
    }

    /**
     * The x-scale sizes both axes, and the translation offsets the rect from the matrix's own
     * translation.
     */
    protected void calculateDrawingRect(RectF drawingRect, float translateX, float translateY) {
        matrix.getValues(matrixValues);
        float translX = matrixValues[Matrix.MTRANS_X];
        float translY = matrixValues[Matrix.MTRANS_Y];

        float scale = matrixValues[Matrix.MSCALE_X];

        RectF dr = GeometryHelper.calculateDrawingRect(translX, translY, scale, width, height, translateX, translateY);
        drawingRect.set(dr);
    }

    /**
     * Used by the one-argument calculateClickPoint, which takes the view rect from here.
     */
    @Override
    public abstract RectF getDrawingRect();

    @Override
    public abstract PointF getLastTouchPoint();

    @Override
    public abstract PointF getMovementPoint();

    @Override
    public abstract RectF getViewRectF();
}
