/*
 * Base ImageView for a spread of pages whose zoom and pan live entirely in the image matrix.
 * calculateBitmapMatrix fits the decoded bitmap into the view and centres it, carrying over any
 * earlier zoom and pan. repositionView clamps the zoom to the Geometry limits and pans the image
 * back into bounds. It applies the corrected matrix at once and animates from the old look to the
 * new. startAnimation either runs that animation on a hardware layer with an OnAnimationEnd
 * listener, or applies the matrix at once. Subclasses supply the page count, bitmap size and the
 * postWork step run when an animation ends.
 */
package com.velrotor.reader.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.listener.SimpleAnimationListener;
import com.velrotor.reader.listener.helpers.Geometry;
import com.velrotor.reader.listener.helpers.GeometryHelper;
import com.velrotor.reader.utilities.Compatibility;

import java.lang.ref.SoftReference;

public
abstract
class AbstractSpreadView
  extends ImageView
{
  private static final String TAG = AbstractSpreadView.class.toString();

  /**
   * Scale that fits the whole spread into the view; set by calculateBitmapScaleFactor and used to
   * turn matrix scales into zoom relative to the fit.
   */
  protected float bitmapScaleFactor = 0f;
  /**
   * Offsets that centre the fitted bitmap in the view, kept so a later recalculation can subtract
   * them from the old translation.
   */
  protected float offsetX           = 0f;
  protected float offsetY           = 0f;
  protected float bitmapWidth       = 0f;
  protected float bitmapHeight      = 0f;
  /**
   * Zoom relative to the fit scale, where 1 means the spread exactly fits.
   */
  protected float oldScale;
  /**
   * Scratch array for reading matrix values, reused by repositionView on each call.
   */
  protected float[] values          = new float[Geometry.MATRIX_ARRAY_SIZE];
  /**
   * Set while a hardware-layer animation is running; startAnimation is set to true only after
   * animation.start() has been called.
   */
  protected boolean doingAnimation  = false;
  protected boolean startAnimation  = false;
  protected boolean fingerUp        = false;

  protected SpreadActivity spreadActivity;

  private boolean debug;

  private PointF start = new PointF(0f, 0f);

  protected static
  class OnAnimationEnd
    extends SimpleAnimationListener
  {

    /**
     * A SoftReference keeps the listener from holding the view alive; if the view is collected,
     * both callbacks do nothing.
     */
    private final SoftReference<AbstractSpreadView> view;
    private final Matrix animationMatrix;
    private final boolean reposition;
    private final boolean applyMatrixBefore;

    public OnAnimationEnd(AbstractSpreadView view, Matrix matrix, boolean reposition, boolean applyMatrixBefore) {
      this.view = new SoftReference<AbstractSpreadView>(view);
      this.animationMatrix = matrix;
      this.reposition = reposition;
      this.applyMatrixBefore = applyMatrixBefore;
    }

    /**
     * At the start the view switches to its cached state and, when asked, takes the target matrix,
     * so the animation plays relative to the final matrix.
     */
    @Override
    public void onAnimationStart(Animation animation) {
      AbstractSpreadView spv = view.get();
      if (spv != null) {
        useCached(spv);
        applyMatrix(spv);
      }
    }

    /**
     * The end callback hands the matrix and flags back to the subclass's postWork.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
      AbstractSpreadView spv = view.get();
      if (spv != null) {
        spv.postWork(animation, reposition, animationMatrix, applyMatrixBefore);
      }
    }

    private void useCached(AbstractSpreadView spv) {
      spv.useCached = true;
    }

    private void applyMatrix(AbstractSpreadView spv) {
      if (applyMatrixBefore) {
        spv.setImageMatrix(animationMatrix);
      }
    }
  }

  public
  abstract
  void cleanup();

  /**
   * Reinitialize view
   */
  public
  abstract
  void reInitialize();

  public
  abstract
  boolean onClick(float x, float y, int pointerId);

  public
  abstract
  void setTransformationMatrix(Matrix newMatrix);

  public
  abstract
  void stop();

  public
  abstract
  boolean isDoingWork();

  public
  abstract
  float getBitmapHeight();

  public
  abstract
  float getBitmapWidth();

  public
  abstract
  float getOffsetX();

  public
  abstract
  float getOffsetY();

  public
  void preOutAnimationCleanup() {

  }

  protected
  abstract
  void postWork(Animation animation, boolean reposition, Matrix animationMatrix, boolean applyMatrixBefore);

  protected
  abstract
  int getNumberOfPages();

  /**
   * The ImageView is built on the application context, while the activity is kept for display
   * metrics, the Geometry listener and the performance mode.
   */
  public
  AbstractSpreadView(SpreadActivity spreadActivity) {
    super(spreadActivity.getApplicationContext());
    this.spreadActivity = spreadActivity;
    debug = getResources().getBoolean(R.bool.debug);
  }

  /**
   * After this, getDisplayMetrics returns null and repositionView does nothing.
   */
  public void destroy () {
    spreadActivity = null;
  }

  public float getBitmapScaleFactor () {
    return bitmapScaleFactor;
  }

  public
  void
  setLayerType(int layerType) {
    // A forced software mode overrides any requested type, including the hardware layer asked for
    // during animation.
    if (isForceSoftwareAcc()) {
      layerType = View.LAYER_TYPE_SOFTWARE;
    }
    // Logs only when the type really changes and debug mode is on.
    if (debug && layerType != Compatibility.get().getLayerType(this)) {
      String layerName = layerType == View.LAYER_TYPE_HARDWARE ? "LAYER_TYPE_HARDWARE" : "LAYER_TYPE_SOFTWARE";
      Log.d(TAG, getResources().getString(R.string.log_debug_layer_type_changed, layerName));
    }
    Compatibility.get().setLayerType(this, layerType);
  }

  private boolean forceSoftwareAcc = false;

  protected
  boolean
  isForceSoftwareAcc() {
    return forceSoftwareAcc;
  }

  protected
  void
  setForceSoftwareAcc(boolean forceSoftwareAcc) {
    this.forceSoftwareAcc = forceSoftwareAcc;
  }

  public
  DisplayMetrics
  getDisplayMetrics() {
    return spreadActivity != null ? spreadActivity.getDisplayMetrics() : null;
  }

  public
  void setFingerUp(boolean isUp) {
    this.fingerUp = isUp;
  }

  /**
   * Set to true when an animation starts; cleared when the matrix is applied directly with no
   * animation.
   */
  protected boolean useCached = false;

  protected
  void
  clearDrawable() {
    // Callbacks are detached and the bitmap is removed from the view before it is recycled, so the
    // view never draws a recycled bitmap; the background gets the same treatment.
    if (getDrawable() != null) {
      getDrawable().setCallback(null);
      if (getDrawable() instanceof BitmapDrawable) {
        Bitmap b = ((BitmapDrawable) getDrawable()).getBitmap();
        if (b != null && !b.isRecycled()) {
          this.setImageBitmap(null);
          b.recycle();
        }
      }
    }
    if (getBackground() != null) {
      getBackground().setCallback(null);
      if (getBackground() instanceof BitmapDrawable) {
        Bitmap b = ((BitmapDrawable) getBackground()).getBitmap();
        if (b != null && !b.isRecycled()) {
          Compatibility.get().setViewBackgroundDrawable(this, null);
          b.recycle();
        }
      }
    }
  }

  protected
  void repositionView() {
    if (spreadActivity != null) {
      if (debug) {
        Log.d(TAG, getContext().getString(R.string.log_debug_reposition_view));
      }
      boolean scaleToFit = false;
      boolean applyMatrixBefore = true;
      // The current matrix is copied so corrections can be computed without changing what is shown
      // until the animation starts.
      Matrix newMatrix = new Matrix(getImageMatrix());
      newMatrix.getValues(values);
      AnimationSet animation = new AnimationSet(true);
      Geometry geometry = spreadActivity.getMultiTouchListener();
      float minScale = geometry.getMinZoomFactor();
      float maxScale = geometry.getMaxZoomFactor();
      RectF viewRect = geometry.getViewRectF();
      final float matrixScaleFrom = values[Matrix.MSCALE_X];

      // Make sure the image fits within the allowed min and max scale values
      if (matrixScaleFrom > maxScale || matrixScaleFrom < minScale) {
        float scaleTo;
        if (matrixScaleFrom > maxScale) {
          // Image is shown bigger than max zoom factor
          scaleTo = maxScale / matrixScaleFrom;
        } else {
          // Image is shown smaller than min zoom factor
          scaleTo = minScale / matrixScaleFrom;
        }
        newMatrix.postScale(scaleTo, scaleTo, viewRect.right/2, viewRect.bottom/2);
        newMatrix.getValues(values);
        float animationScaleTo;
        float animationScaleFrom;
        // The new matrix is applied before the animation, so the animation scales run as old /
        // new. Over the maximum this gives 6 / 4 = 1.5 down to 1. Under a minimum of 1 from a
        // scale of 0.5, it gives 0.5 up to 1. The first frame therefore looks like the old zoom.
        if (matrixScaleFrom > maxScale) {
          animationScaleTo = maxScale/geometry.getMaxZoomFactor();
          animationScaleFrom = matrixScaleFrom/geometry.getMaxZoomFactor();
        } else {
          animationScaleTo = values[Matrix.MSCALE_X]/geometry.getMinZoomFactor();
          animationScaleFrom = matrixScaleFrom/geometry.getMinZoomFactor();
        }
        ScaleAnimation scaleAnimation = new ScaleAnimation(animationScaleFrom,
                                                           animationScaleTo,
                                                           animationScaleFrom,
                                                           animationScaleTo,
                                                           ScaleAnimation.ABSOLUTE,
                                                           viewRect.right/2,
                                                           ScaleAnimation.ABSOLUTE,
                                                           viewRect.bottom/2);
        animation.addAnimation(scaleAnimation);
        scaleToFit = true;
      }

      // Make sure that the image is positioned within the allowed area
      newMatrix.getValues(values);
      RectF drawingRect = GeometryHelper.calculateDrawingRect(values[Matrix.MTRANS_X],
                                                              values[Matrix.MTRANS_Y],
                                                              values[Matrix.MSCALE_X],
                                                              getBitmapWidth(),
                                                              getBitmapHeight(),
                                                              0,
                                                              0);
      float marginX = GeometryHelper.calculateMarginLeftRight(drawingRect, viewRect);
      float marginY = GeometryHelper.calculateMarginTopBottom(drawingRect, viewRect);
      // point is the shift GeometryHelper.calculateMovement reports for bringing the drawing
      // rectangle back within the view with the given margins; (0, 0) means it is already in
      // place.
      PointF point = GeometryHelper.calculateMovement(0, 0, viewRect, start, drawingRect, marginX, marginY);

      if (point.y != 0 || point.x != 0) {
        final float oldTransX = values[Matrix.MTRANS_X];
        final float oldTransY = values[Matrix.MTRANS_Y];
        newMatrix.postTranslate(point.x, point.y);
        newMatrix.getValues(values);
        // The translation animates from old minus new to 0. Example: old x -300 moved by +100
        // gives a new x of -200 and a start of -100, so the image first appears where it was.
        float transX = oldTransX - values[Matrix.MTRANS_X];
        float transY = oldTransY - values[Matrix.MTRANS_Y];

        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE,
                                                                       transX,
                                                                       TranslateAnimation.ABSOLUTE,
                                                                       0,
                                                                       TranslateAnimation.ABSOLUTE,
                                                                       transY,
                                                                       TranslateAnimation.ABSOLUTE,
                                                                       0);
        animation.addAnimation(translateAnimation);
      }

      // Animate only if scaling or moving is needed
      if (!animation.getAnimations().isEmpty()) {
        Resources resources = getResources();
        float decelerateInterpolatorFactor = resources.getFraction(R.dimen.decelate_interpolator_factor, 1, 1);
        animation.setInterpolator(new DecelerateInterpolator(decelerateInterpolatorFactor));

        // Duration scales with the squared distance to move, full duration when rescaling
        float distanceToMoveSquared = point.y * point.y + point.x * point.x;
        float factor = distanceToMoveSquared
            / (float) resources.getInteger(R.integer.squared_distance_before_full_duration);
        if (factor > 1f || scaleToFit) {
          factor = 1f;
        }

        float duration = factor * getContext().getResources().getInteger(R.integer.matrix_animation_duration);
        animation.setDuration((int) duration);
        setAnimation(animation);
        startAnimation(animation);
        // View.startAnimation must come first: the overload below only attaches its listener while
        // the view's animation is set but not yet started.
        startAnimation(newMatrix, applyMatrixBefore);
      } else {
        // Simply clear the cache to show the new image with correct matrix
        useCached = false;
        setLayerType(View.LAYER_TYPE_SOFTWARE);
        invalidate();
      }
    }
  }

  protected void startAnimation(Matrix newMatrix, boolean reposition, boolean applyMatrixBefore) {
    if (debug) {
      Log.d(TAG, getContext().getString(R.string.log_debug_start_animation, newMatrix == null ? newMatrix : newMatrix.toShortString(), applyMatrixBefore));
    }

    switch (spreadActivity.getPerformance()) {
      case HIGH_PERFORMANCE:
        // Fill-before makes the first frame use the animation's start transform, hiding the matrix
        // just applied by onAnimationStart.
        if (getAnimation() != null && !getAnimation().hasStarted()) {
          Animation animation = getAnimation();
          animation.setFillEnabled(true);
          animation.setFillBefore(true);
          animation.setAnimationListener(new
                                             OnAnimationEnd(this,
                                                            newMatrix,
                                                            reposition,
                                                            applyMatrixBefore));
          startAnimation = false;
          setLayerType(View.LAYER_TYPE_HARDWARE);
          doingAnimation = true;
          animation.start();
          startAnimation = true;
          invalidate();
        } else {
          if (getAnimation() == null || getAnimation().hasEnded()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE);
            invalidate();
          }
        }
        break;
      // Lower performance modes skip the listener and apply the target matrix at once.
      default:
        setLayerType(View.LAYER_TYPE_SOFTWARE);
        useCached = false;
        if (newMatrix != null) {
          setImageMatrix(newMatrix);
        }
        invalidate();
        break;
    }
  }

  private void startAnimation(Matrix newMatrix, boolean applyMatrixBefore) {
    startAnimation(newMatrix, false, applyMatrixBefore);
  }

  protected
  void calculateBitmapMatrix(BitmapFactory.Options options) {
    calculateBitmapMatrix(options, null);
  }

  protected
  void calculateBitmapMatrix(BitmapFactory.Options options, float[] temporaryValues) {
    // Without earlier values the zoom is 1 with no pan, so the bitmap is simply fitted and
    // centred.
    oldScale   = 1f;
    float oldTransX = 0f;
    float oldTransY = 0f;
    if (temporaryValues != null) {
      // Zoom and pan are taken relative to the previous fit scale and centring offsets, before
      // calculateBitmapScaleFactor replaces them, so a higher-resolution bitmap keeps the user's
      // view.
      oldScale   = temporaryValues[Matrix.MSCALE_X] / bitmapScaleFactor;
      oldTransX = temporaryValues[Matrix.MTRANS_X] - offsetX;
      oldTransY = temporaryValues[Matrix.MTRANS_Y] - offsetY;
    }
    calculateBitmapScaleFactor(options);
    // Example: a 1000 x 800 view showing 2 pages of 400 x 600 gives a factor of 1.25, a spread of
    // 1000 x 750, and offsets of 0 and 25.
    bitmapWidth  = getNumberOfPages() * (float) options.outWidth * bitmapScaleFactor;
    bitmapHeight =                      (float) options.outHeight * bitmapScaleFactor;
    offsetX  = (this.getWidth()  - this.bitmapWidth)  / 2;
    offsetY  = (this.getHeight() - this.bitmapHeight) / 2;
    // A local array, so the shared values scratch array is left untouched.
    float[] values = new float[Geometry.MATRIX_ARRAY_SIZE];
    Matrix matrix = new Matrix();
    matrix.getValues(values);
    values[Matrix.MTRANS_X] += offsetX + oldTransX;
    values[Matrix.MTRANS_Y] += offsetY + oldTransY;
    // The values start from identity, so only translation and a uniform scale are set; the copied
    // image matrix is fully overwritten by setValues.
    values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = oldScale * bitmapScaleFactor;
    Matrix scaledMatrix = new Matrix(getImageMatrix());
    scaledMatrix.setValues(values);
    setImageMatrix(scaledMatrix);
  }

  private
  void
  calculateBitmapScaleFactor(BitmapFactory.Options options) {
    float scaleX = (float) this.getWidth() / (getNumberOfPages() * (float) options.outWidth);
    float scaleY = (float) this.getHeight() / options.outHeight;
    // The smaller of the two ratios makes the whole spread fit in both directions.
    bitmapScaleFactor = Math.min(scaleX, scaleY);
  }

}
