/*
 * Stateless maths shared by the geometry classes. It measures two-finger pinch distance and
 * midpoint, builds a scaled and translated content rect, computes centring margins when content is
 * smaller than the view, and derives the correction that keeps content inside the view or centred
 * in it.
 */
package com.velrotor.reader.listener.helpers;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

public final class GeometryHelper {

    private GeometryHelper() {
    }

    /**
     * Reads pointers 0 and 1, so the event must carry at least two pointers.
     */
    public static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public static void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Example: matrix translation (10, 20), scale 2, bitmap 100x50, drag (5, 0) gives the rect
     * (15, 20, 215, 120).
     */
    public static RectF calculateDrawingRect(float translX, float translY, float scale, float bitmapWidth, float bitmapHeight, float translateX, float translateY) {
        float width = bitmapWidth * scale;
        float heigth = bitmapHeight * scale;

        float left = translX + translateX;
        float top = translY + translateY;

        return new RectF(left, top, left + width, top + heigth);
    }

    public static PointF calculateMovement(float x, float y, RectF viewRect, PointF lastTouchPoint, RectF drawingRect, float marginX, float marginY) {

        // Gaps between the view edges, inset by the margins, and the content edges; a positive
        // value on the low side means content sits too far up or left.
        float bottom = viewRect.bottom - marginY - drawingRect.bottom;
        float top = viewRect.top + marginY - drawingRect.top;

        float right = viewRect.left + marginX - drawingRect.left;
        float left = viewRect.right - marginX - drawingRect.right;

        // Order the pairs so that bottom/right hold the smaller and top/left the larger value
        if (bottom > top) {
            float temp = bottom;
            bottom = top;
            top = temp;
        }

        if (right > left) {
            float temp = right;
            right = left;
            left = temp;
        }

        PointF point = new PointF();
        // Example: view height 1000, content 0..600 moved to 300..900, margin 200; bottom is
        // 1000-200-900=-100 and top is 200-300=-100, so top < 0 and y becomes -100, which pulls
        // the content back to centre.
        if (bottom > 0) {
            point.y += bottom;
        }
        if (top < 0) {
            point.y += top;
        }
        if (right > 0) {
            point.x += right;
        }
        if (left < 0) {
            point.x += left;
        }

        return point;
    }

    /**
     * Zero when the content is as wide or wider, so wide content can pan to its edges.
     */
    public static float calculateMarginLeftRight(RectF drawingRect, RectF viewRect) {
        float marginX = 0;
        float drawingWidth = drawingRect.right - drawingRect.left;
        float viewWidth = viewRect.right - viewRect.left;
        if (viewWidth > drawingWidth) {
            marginX = (viewWidth - drawingWidth) / 2;
        }
        return marginX;
    }

    public static float calculateMarginTopBottom(RectF drawingRect, RectF viewRect) {
        float drawingHeight = drawingRect.bottom - drawingRect.top;
        float viewHeight = viewRect.bottom - viewRect.top;
        float marginY = 0;
        // At equal heights the margin is zero, the same result as the width check.
        if (viewHeight >= drawingHeight) {
            marginY = (viewHeight - drawingHeight) / 2;
        }
        return marginY;
    }
}
