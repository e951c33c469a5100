/*
 * A row of dot images, one per item, in which the dot at the selected index shows a different
 * drawable. setNumberOfItems rebuilds every dot and marks the current selection. setSelectedItem
 * resets the old dot to the plain image and then marks the new one. Both drawables are loaded from
 * resources on first use. setNumberOfItems must run before setSelectedItem, because both work on
 * existing children by index.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrotor.reader.R;

public class PageControlView extends LinearLayout {
	private static final String TAG = PageControlView.class.toString();

	/**
	 * Index into the child dots; it is not clamped, so callers keep it below the item count.
	 */
	private int selectedItem = 0;

	private int items;

	private Drawable circle = null;

	private Drawable selectedCircle = null;

	public PageControlView(Context context) {
		super(context);
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSelectedItem(int position) {
		unSelectItem();
		selectedItem = position;
		selectItem();
	}

	public void setNumberOfItems(int items) {
		this.items = items;
		setUpView();
	}

	private void unSelectItem() {
		// Depends on circle having been loaded by setUpView.
		ImageView circleView = (ImageView)this.getChildAt(selectedItem);
		circleView.setImageDrawable(circle);
	}

	private void selectItem() {
		if (selectedCircle == null) {
			selectedCircle = getContext().getResources().getDrawable(R.drawable.selected_circle);
		}

		ImageView circleView = (ImageView)this.getChildAt(selectedItem);
		circleView.setImageDrawable(selectedCircle);
	}

	private void setUpView() {
		// Rebuilding removes the old dots first, so the child count always equals items.
		removeAllViews();
		
		if (circle == null) {
			circle = getContext().getResources().getDrawable(R.drawable.circle);
		}
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are given in pixels, 20 on each side of every dot.
		layoutParams.setMargins(20, 0, 20, 0);
		
		for (int i = 0; i < items; i++) {
			ImageView circleView = new ImageView(getContext());
			circleView.setImageDrawable(circle);
			circleView.setScaleType(ImageView.ScaleType.CENTER);
			circleView.setLayoutParams(layoutParams);

			this.addView(circleView, i);
		}
		
		// The previous selected index is kept across rebuilds and marked again.
		selectItem();
	}
}
