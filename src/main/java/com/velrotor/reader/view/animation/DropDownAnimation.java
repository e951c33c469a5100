/*
 * Animates a view's layout height, rather than a drawn transform, by rewriting its LayoutParams on
 * every frame. The height runs from initialHeight up to initialHeight plus targetHeight when down
 * is set, and back again otherwise. With a target of 200 and an initial height of 40, down gives
 * 140 at t=0.5, while up gives 190 at t=0.25. When a parent is supplied, every ancestor is asked
 * to lay out again so the surrounding views move with it.
 */
package com.velrotor.reader.view.animation;

import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DropDownAnimation extends Animation {

    private static final String TAG = DropDownAnimation.class.toString();
    private final View parent;
    private final int targetHeight;
    private final int initialHeight;
    private final boolean down;
    private final View view;

    public DropDownAnimation(View view, int targetHeight, int initialHeight, boolean down) {
        this(view, targetHeight, initialHeight, down, null);
    }

    public DropDownAnimation(View view, int targetHeight, int initialHeight, boolean down, View parent){
        this.view = view;
        this.targetHeight = targetHeight;
        this.initialHeight = initialHeight;
        this.down = down;
        this.parent = parent;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {

        int newHeight;

        if (down) {
            newHeight = (int) (targetHeight * interpolatedTime);
        } else {
            // Going up, the offset shrinks from the full targetHeight to 0, ending at
            // initialHeight.
            newHeight = (int) (targetHeight * (1 - interpolatedTime));
        }
        // This relies on the view already having layout params, meaning it is attached or was
        // given params.
        view.getLayoutParams().height = initialHeight + newHeight;
        view.requestLayout();

        if (parent != null) {
            requestLayout(parent);
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    /**
     * Request layout for the given view and all of its parents
     */
    private void requestLayout(View parent) {
        // This walks up to the top of the hierarchy, where getParent returns null.
        ViewParent temporaryParent = parent.getParent();
        parent.requestLayout();
        while (temporaryParent != null) {
            temporaryParent.requestLayout();
            temporaryParent = temporaryParent.getParent();
        }
    }
}
