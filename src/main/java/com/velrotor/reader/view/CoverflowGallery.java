/*
 * Gallery that draws every child with a 3D camera transform. The child at the gallery centre faces
 * forward, and others turn around the Y axis in proportion to their distance from that centre, up
 * to mMaxRotationAngle. Each constructor enables static transformations so
 * getChildStaticTransformation runs for every child. A fling moves by exactly one item through a
 * DPAD key press.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class CoverflowGallery extends ImageContainerGallery {

	private static final String TAG = CoverflowGallery.class.toString();
	public static final int    DEFAULT_MAX_ZOOM     = -120;
	public static final int    DEFAULT_MAX_ROTATION_ANGLE = 40;
	private final Camera mCamera = new Camera();
	private int mMaxRotationAngle = DEFAULT_MAX_ROTATION_ANGLE;

	public CoverflowGallery(Context context) {
		super(context);
		this.setStaticTransformationsEnabled(true);
	}
	
	public CoverflowGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
	}
	
	public CoverflowGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(true);
	}
	
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		super.getChildStaticTransformation(child, t);

		// Example with a width of 200 and the centre at 500: a child centred at 300 turns 200 /
		// 200 * 40 = 40 degrees, and one at 450 turns 10 degrees.
		final int childCenter = getCenterOfView(child);
		final int childWidth = child.getWidth();
		t.clear();
	    t.setTransformationType(Transformation.TYPE_MATRIX);

	    if (childCenter == mCoveflowCenter) // The view is in the center
	    {
	        transformView(child, t, 0);
	    } else {
	    	// Rotate by the distance from the center, clamped to the max rotation angle
            float rotationAngle = (mCoveflowCenter - childCenter)/(float)childWidth * ((float)mMaxRotationAngle);
	        // Children further than one width from the centre keep the maximum angle and its sign.
	        if (Math.abs(rotationAngle) >mMaxRotationAngle) {
	            rotationAngle = (rotationAngle < 0) ? -mMaxRotationAngle : mMaxRotationAngle;
	        }
	        transformView(child, t, rotationAngle);
	    }
	    child.invalidate();
		return true;
	}
	
	// Turn a fling into a single key step
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int keyCode = isScrollingLeft(velocityX) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		// A positive velocity maps to DPAD left, so each fling steps one item whatever its speed.
		onKeyDown(keyCode, null);
		return true;
	}

	public int getMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}

	private void transformView(View child, Transformation t, float rotationAngle) {
	    // save and restore bracket the camera changes so each child starts from the same camera
	    // state.
	    mCamera.save();
	    final Matrix imageMatrix = t.getMatrix();
	    // Sizes come from the inner image view found by imageViewID, not from the child itself.
	    ImageView iv = ((ImageView) child.findViewById(imageViewID));
	    final int imageHeight = iv.getHeight();
	    final int imageWidth = iv.getWidth();
	    final int rotation = Math.abs((int) rotationAngle);

	    mCamera.translate(0, 0, 100.0f);

	    // As the angle of the view gets less, zoom in
	    if (rotation <= mMaxRotationAngle) {
	    	// The z offset is 100 - 120 = -20 for the centred child and 100 - 60 = 40 at 40
	    	// degrees, so the depth shift grows with the angle.
	    	float zoomAmount = DEFAULT_MAX_ZOOM + rotation * 1.5f;
	    	mCamera.translate(0, 0, zoomAmount);
	    }

	    mCamera.rotateY(rotationAngle);
	    mCamera.getMatrix(imageMatrix);
	    // The translations shift the origin to the image centre and back, so the rotation and
	    // depth apply about the middle of the image.
	    imageMatrix.preTranslate(-(imageWidth / 2.0f), -(imageHeight / 2.0f));
	    imageMatrix.postTranslate(imageWidth / 2.0f, imageHeight / 2.0f);
	    mCamera.restore();
	}

	private boolean isScrollingLeft(float velocityX) {
	    return velocityX > 0;
	}
}
