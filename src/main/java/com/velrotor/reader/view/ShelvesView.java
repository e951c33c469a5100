/*
 * A grid of items that paints a repeating shelf bitmap behind its rows. The constructors that take
 * attributes load the bitmap named by the shelfBackground attribute, record its size and use its
 * height as the vertical spacing between rows. dispatchDraw lays shelves from the first child's
 * top downward, then lets the grid draw the items over them. The single-argument constructor skips
 * loading, so no shelves are drawn.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.GridView;

import com.velrotor.reader.R;
import com.velrotor.reader.listener.helpers.Geometry;

@SuppressWarnings("unused")
public class ShelvesView extends GridView {
    private static final String TAG = ShelvesView.class.toString();

    private Bitmap mShelfBackground;
    private int mShelfWidth;
    private int mShelfHeight;

    public ShelvesView(Context context) {
        super(context);
    }

    public ShelvesView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        load(context, attributeSet, 0);
    }

    public ShelvesView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        load(context, attributeSet, defStyle);
    }

    private void load(Context context, AttributeSet attributeSet, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ShelvesView, defStyle, 0);
        Resources resources = getResources();
        // Gives 0 when the attribute is absent; decoding then yields null and the width and height
        // stay 0.
        int resourceId = typedArray.getResourceId(R.styleable.ShelvesView_shelfBackground, 0);
        Bitmap shelfBackground = BitmapFactory.decodeResource(resources, resourceId);
        if (shelfBackground != null) {
            mShelfWidth = shelfBackground.getWidth();
            mShelfHeight = shelfBackground.getHeight();
            mShelfBackground = shelfBackground;
        }
        // Returns the styled attribute array to the framework once its values have been read.
        typedArray.recycle();

        // Every row gap is exactly one shelf high, or 0 when no bitmap was loaded.
        setVerticalSpacing(mShelfHeight);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The first visible child's top shifts as the grid scrolls, so the shelves scroll with the
        // items; an empty grid starts at 0.
        int firstViewTop = getChildCount() > 0 ? getChildAt(0).getTop() : 0;
        int offset = getResources().getInteger(R.integer.library_shelf_height);
        int width = getWidth();
        int height = canvas.getHeight();
        Bitmap bitmap = mShelfBackground;
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            float[] values = new float[Geometry.MATRIX_ARRAY_SIZE];
            // Starts from identity values, so the Y scale stays 1 and the bitmap keeps its own
            // height.
            matrix.getValues(values);
            values[Matrix.MTRANS_X] = 0;
            int top = firstViewTop+offset;
            // Draw the shelf bitmap stretched to full width, once per row
            while (top<height) {
                // With a width of 1080 and a shelf width of 540, the X scale is 2.0.
                values[Matrix.MSCALE_X] = (float)width/mShelfWidth;
                values[Matrix.MTRANS_Y] = top-getResources().getInteger(R.integer.library_offset);
                matrix.setValues(values);
                canvas.drawBitmap(bitmap, matrix, null);
                // With a first top of 0, an offset of 20 and a shelf height of 100, shelves start
                // at 20, 140 and 260 until the canvas height.
                top += mShelfHeight+offset;
            }
        }
        // Runs after the shelves, so the items are drawn on top of them.
        super.dispatchDraw(canvas);
    }
}
