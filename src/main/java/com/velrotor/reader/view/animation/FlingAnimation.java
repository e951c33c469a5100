/*
 * Translates the content from an offset of (-deltaX, -deltaY) back to zero. The square-root easing
 * makes it move fast at first and then slow. The offsets come from the start velocity and the
 * duration, and they are set only inside setDuration, so setDuration must run before the animation
 * starts. Otherwise both deltas stay at 0 and nothing moves. calculateEndTransformation reports
 * that total distance.
 */
package com.velrotor.reader.view.animation;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlingAnimation extends Animation {

    private static final String TAG = FlingAnimation.class.toString();
    private final float startVelocityX;
    private final float startVelocityY;
    private float deltaX;
    private float deltaY;

    public FlingAnimation(float velocityX, float velocityY) {
        startVelocityX = velocityX;
        startVelocityY = velocityY;
    }

    @Override
    public void setDuration(long durationMillis) {
        super.setDuration(durationMillis);
        // The deltas depend on the duration, so they are recomputed whenever it changes.
        initialise();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {

        // With deltaX 60, dx is -60 at t=0, -30 at t=0.25 and 0 at t=1.
        float dx = -deltaX + (float) Math.sqrt(interpolatedTime) * deltaX;
        float dy = -deltaY + (float) Math.sqrt(interpolatedTime) * deltaY;

        transformation.getMatrix().setTranslate(dx,dy);

    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return true;
    }

    public PointF calculateEndTransformation() {
        return new PointF(deltaX, deltaY);
    }

    private void initialise() {

        long mDuration = getDuration();

        float x = 30.0F;
        float div = - 1F / x;
        float factor = div * mDuration;

        // The factor is -duration/30, so delta equals velocity*30/duration. For example, a
        // velocity of 600 over 300 ms gives 60.
        deltaX = - (startVelocityX / factor);
        deltaY = - (startVelocityY / factor);
    }
}
