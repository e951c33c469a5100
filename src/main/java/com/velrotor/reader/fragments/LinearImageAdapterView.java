/*
 * Lays out every adapter item in a single horizontal row centred in the view, and turns a touch
 * release over a child into an item click. setAdapter and each data change drop all children and
 * request a layout. onLayout then builds one view per adapter item, but only while the view has no
 * children, measures each against the view width and hands them to positionItems for placement.
 * The selection is only an index that getSelectedView reads back; nothing else in the class uses
 * it.
 */
package com.velrotor.reader.fragments;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.velrotor.reader.fragments.helper.ImageContainerView;
import com.velrotor.reader.model.network.PostUpdater;

public class LinearImageAdapterView extends AdapterView implements ImageContainerView{

    private static final String TAG = LinearImageAdapterView.class.toString();
    /**
     * Held here because AdapterView keeps no adapter of its own.
     */
    private Adapter adapter;
    private int selection = 0;
    private int INVALID_INDEX = -1;
    private Rect mRect;

    public LinearImageAdapterView(Context context) {
        super(context);
    }

    public LinearImageAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearImageAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // onLayout only builds children when there are none, so without clearing them here a data
        // change would keep showing the old views.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                removeAllViewsInLayout();
                requestLayout();
            }

            @Override
            public void onInvalidated() {
            }
        });

        removeAllViewsInLayout();
        requestLayout();
    }

    public View getSelectedView() {
        return getChildAt(selection);
    }

    public void setSelection(int itemPosition) {
        selection = itemPosition;
    }

    @Override
    public boolean canUpdateUI() {
        return true;
    }

    @Override
    public void setPostUpdater(PostUpdater postUpdater) {

    }

    /**
     * DOWN returns true so that the later UP is delivered to this view. UP clicks the child under
     * the point, MOVE returns false, and a view with no children ignores every touch.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean result=false;
        Log.d(TAG, "onTouchEvent ");
        if (getChildCount() == 0)
        {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                result = true;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                clickChildAt((int)event.getX(), (int)event.getY());
                result = true;
                break;
            default:
                result = super.onTouchEvent(event);
        }
        return result;
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter != null) {
            if (getChildCount() == 0) {
                // Every item is built at once with no convertView, so no views are recycled.
                for (int i = 0; i < adapter.getCount(); i++) {
                    View newBottomChild = adapter.getView(i, null, this);
                    addAndMeasureChild(newBottomChild);
                }
            }
            positionItems();
            invalidate();
        }
    }
    private void clickChildAt(int x, int y) {
        int viewIndex = getContainingChildIndex(x, y);
        if (viewIndex != INVALID_INDEX) {
            View itemView = getChildAt(viewIndex);
            // Child index equals adapter position because children are added in adapter order.
            long id = adapter.getItemId(viewIndex);
            performItemClick(itemView, viewIndex, id);
        }
    }
    private int getContainingChildIndex(int x, int y) {
        // Created once and reused for every hit test.
        if (mRect == null) {
            mRect = new Rect();
        }
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).getHitRect(mRect);
            if (mRect.contains(x, y)) {
                return index;
            }
        }
        return INVALID_INDEX;
    }


    private void addAndMeasureChild(View child) {
        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        addViewInLayout(child, -1, layoutParams, true);
        int itemWidth ;

        itemWidth = getWidth();
        // Children may be as wide as the view but no wider, and the unspecified height spec lets
        // each child choose its own height.
        int itemWidthSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.AT_MOST);
        int itemHeightSpec = MeasureSpec.UNSPECIFIED;

        child.measure(itemWidthSpec, itemHeightSpec);
    }

    /**
     * Centres the row on the current child's width times the child count, so it assumes equal
     * widths, and the stride per item is w + 6. Example: view 1000x300 and three 200x200 children
     * give x = 200, lefts 197, 403 and 609, y = 50 and bottom 250.
     */
    protected void positionItems() {
        int top = getHeight();
        int padding = 6;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();

            int x = (getWidth() - (getChildCount() * w) ) / 2;
            int y = (top - h) / 2;

            if (y < padding) {
                y = padding;
            }

            int left =  x - 3 + (padding + w) * i;
            int right = left + w;
            // When the view is at most 6 px taller than the child, y has already been clamped to
            // 6, so bottom becomes h - 6.
            int bottom = top - padding <= h ? -y  + h : y + h;

            child.layout(left, y, right, bottom);
        }
    }

}
