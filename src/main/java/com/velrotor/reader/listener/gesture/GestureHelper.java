package com.velrotor.reader.listener.gesture;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;

import com.velrotor.reader.R;
import com.velrotor.reader.listener.helpers.Geometry;
import com.velrotor.reader.model.spread.Direction;
import com.velrotor.reader.model.spread.Navigation;
import com.velrotor.reader.model.spread.SpreadModel;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.view.AbstractSpreadView;

/**
 * Static helpers that turn touch events into page flips, margin-tap navigation and page-coordinate
 * click points for a spread of one or two pages.
 */
public final class GestureHelper {
    private static final String TAG = GestureHelper.class.toString();

    public enum Swipe { LEFT, RIGHT, NO_SWIPE }

    private GestureHelper() {
        // Helper constructor
    }

    /**
     * Calculates whether a swipe gesture should result in actually being interpreted as a swipe gesture.
     *
     * @param context
     * @param spreadModel
     * @param e1
     * @param e2
     * @param velocityX
     * @return True, if the spread model has navigated to the next or previous spread; false, otherwise.
     */
    public static boolean pageFlipCalculator(Context context, SpreadModel spreadModel, MotionEvent e1, MotionEvent e2, float velocityX, long lastPageShift) {
        // Stays false when the cooldown has not elapsed or the gesture is not a swipe.
        boolean didShift = false;

        // lastPageShift is wall-clock milliseconds, so callers must record it with
        // System.currentTimeMillis() for this comparison to hold.
        int minTimeBetweenPageShift = context.getResources().getInteger(R.integer.minimum_time_between_page_shift);
        if (minTimeBetweenPageShift + lastPageShift <= System.currentTimeMillis()) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The screen width is the reference distance, so dragging more than half the screen
            // flips even at low velocity.
            switch (GestureHelper.calculateSwipe(context, e1, e2, velocityX, metrics.widthPixels)) {
                // A finger moving left advances to the next spread, and a finger moving right goes
                // back.
                case LEFT:
                    didShift = spreadModel.onPageFlip(Direction.NEXT);
                    break;
                case RIGHT:
                    didShift = spreadModel.onPageFlip(Direction.PREVIOUS);
                    break;
            }
        }

        return didShift;
    }



    /**
     * Helper method which calculate whether a fling event should be interpreted as a swipe to the <code>LEFT</code> or
     * to the <code>RIGHT</code> given the input values. If a swipe could not be identified the enum value <code>NO_SWIPE</code>
     * will be returned.
     * <p>
     * Note: The algorithm used to identify a swipe is quite simple at the moment. Further tuning might be needed to handle real 
     * edge case data.
     *
     * @param e1
     * @param e2
     * @param velocityX
     * @param maxSwipeDistance
     */
    public static Swipe calculateSwipe(Context context, MotionEvent e1, MotionEvent e2, float velocityX, int maxSwipeDistance) {
        // Null events yield NO_SWIPE rather than an exception.
        Swipe swipe = Swipe.NO_SWIPE;

        if (e1 != null && e2 != null) {
            SharedPreferences pref = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);

            Resources res = context.getResources();
            // Each threshold can be overridden in the "reader_preferences" store and otherwise
            // falls back to the integer resource.
            int swipeMaxOffPath = pref.getInt("swipe_max_path_key", res.getInteger(R.integer.swipe_max_off_path));
            int swipeMinDistance = pref.getInt("swipe_min_distance_key", res.getInteger(R.integer.swipe_min_distance));
            int swipeThresholdVelocity = pref.getInt("swipe_threshold_velocity_key", res.getInteger(R.integer.swipe_threshold_velocity));
            float swipeDistanceLeft = e1.getX() - e2.getX();
            float swipeDistanceRight = e2.getX() - e1.getX();

            // A drag that strays vertically by more than the allowed path is never a swipe,
            // whatever its length or speed.
            if (Math.abs(e1.getY() - e2.getY()) > swipeMaxOffPath) {
                swipe = Swipe.NO_SWIPE;
            } else {
                // && binds tighter than ||, so this reads (distance and velocity) or half-width.
                // velocityX is negative for a leftward fling. maxSwipeDistance / 2 is integer
                // division: 1080 gives 540.
                if (swipeDistanceLeft > swipeMinDistance && velocityX < -swipeThresholdVelocity || swipeDistanceLeft > maxSwipeDistance / 2) {
                    // Swipe Left - Next page
                    swipe = Swipe.LEFT;
                } else if (swipeDistanceRight > swipeMinDistance && velocityX > swipeThresholdVelocity || swipeDistanceRight > maxSwipeDistance / 2) {
                    // Swipe Right - Previous page
                    swipe = Swipe.RIGHT;
                } else {
                    swipe = Swipe.NO_SWIPE;
                }
            }
        }

        return swipe;
    }

    /**
     * Checks if the touch event has navigated the user to next or previous spread.
     *
     * @param spreadModel
     * @param event
     * @return True, if the touch event navigated the user to next or previous spread; false, otherwise.
     */
    public static boolean calculateMarginClick(AbstractSpreadView view, SpreadModel spreadModel, MotionEvent event) {
        // Returns true only when a side zone was tapped and the model actually flipped.
        boolean didShift = false;

        DisplayMetrics metrics = view.getDisplayMetrics();
        if (metrics != null) {
            // getFraction with base 1 returns the plain fraction value.
            float sizeForSideClick = view.getContext().getResources().getFraction(R.dimen.size_for_side_click, 1, 1);
            float percentageClickable = view.getContext().getResources().getFraction(R.dimen.percentage_clickable, 1, 1);

            // Navigate inside spreads on click events on both tablet size devices
            if (Screen.getScreenSizeInInches(metrics) > sizeForSideClick) {
                String debugMessage = view.getContext().getString(R.string.log_debug_we_have_click_zones);
                // With a width of 1200 and a fraction of 0.1 the offset is 120: x < 120 goes back
                // and x > 1080 goes forward.
                float offset = metrics.widthPixels * percentageClickable;

                // The last navigation is marked as Click whenever the screen qualifies, even when
                // the tap lands between the zones and nothing flips.
                spreadModel.setLastNavigation(Navigation.Click);
                // If touched on one of the side click areas
                if (event.getX() < offset) {
                    didShift = spreadModel.onPageFlip(Direction.PREVIOUS);
                } else if (event.getX() > metrics.widthPixels - offset) {
                    didShift = spreadModel.onPageFlip(Direction.NEXT);
                }
            }
        }

        return didShift;
    }

    /**
     * Calculate the absolute index pixel values of the point clicked/pressed.
     *
     * @param view
     * @param viewX
     * @param viewY
     * @param spreadModel
     * @param matrixValues
     * @param geometry
     */
    public static void calculateClickPoint(final AbstractSpreadView view, float[] matrixValues, final SpreadModel spreadModel, float viewX, float viewY, final Geometry geometry, PointF point) {
        // matrixValues is overwritten with the view's image matrix; the result is written into
        // point in page pixels, with a two-page spread counted as one image twice the page width.
        Matrix imageMatrix = view.getImageMatrix();
        imageMatrix.getValues(matrixValues);


        // Get the offsets needed for the click point calculation
        float pageWidth = spreadModel.getWidth();
        if (!spreadModel.showingOnePage()) {
            pageWidth              = pageWidth * 2;
        }
        Pair<Float, Float> offsetValues = calculateOffsets(view, spreadModel, pageWidth);
        
        // We assume uniform scaling
        float scale;
        // Above the minimum zoom, the view-to-page ratio comes from the current drawn width. At or
        // below it, the ratio comes from how the unzoomed image is fitted into the view.
        if (matrixValues[0] > geometry.getMinZoomFactor()) {
            float currentWidth = geometry.calculateCurrentWidth(); // Measured on view port
            
            // Invert translation values
            float translationY = matrixValues[Matrix.MTRANS_Y] * -1;
            float translationX = matrixValues[Matrix.MTRANS_X] * -1;
         
            // Here scale maps page to view pixels, so view coordinates are divided by it.
            scale = currentWidth / pageWidth;
            
            // Measure the clicked points coordinates inside the pages coordinate system
            point.x = (viewX + translationX) / scale - offsetValues.first / scale;
            point.y = (viewY + translationY) / scale - offsetValues.second / scale;
        } else {
            // Calculate absolute scale using baseline image
            float widthScale = pageWidth / view.getMeasuredWidth();
            float heightScale = spreadModel.getHeight() / (float)view.getMeasuredHeight();               
            // Here scale maps view to page pixels, and the larger ratio is the one the fitted
            // image uses. Example: pageWidth 2000, page height 1400, view 1000x800 gives 2.0 and
            // 1.75, so x = (viewX - offsetX) * 2.
            scale = Math.max(widthScale, heightScale);
            point.x = (viewX - offsetValues.first) * scale;
            point.y = (viewY - offsetValues.second) * scale;
        }

        Log.d(TAG, view.getContext().getString(R.string.log_debug_clicked_point, 
                viewX, viewY, scale, point.x, point.y));
    }
    
    /**
     * Calculates the offset of the image on screen.
     * 
     * @param view
     * @param spreadModel
     */
    public static Pair<Float, Float> calculateOffsets(final AbstractSpreadView view, final SpreadModel spreadModel, float pageWidth) {
        
        // Calculate difference between the sizes
        float smallScale  = view.getMeasuredWidth() / pageWidth;
        float largeScale  = view.getMeasuredHeight() / (float)spreadModel.getHeight();
        // Horizontal slack if the image were fitted by height, and vertical slack if fitted by
        // width. Only the fitting axis stays non-negative; the other is clamped to 0 below.
        float spaceX      = view.getMeasuredWidth() - (pageWidth) * largeScale;
        // Example: view 1000x800, pageWidth 2000, height 1400 gives spaceX = -142 (clamped to 0)
        // and spaceY = 100, so the image starts 50 px down.
        float spaceY      = view.getMeasuredHeight() - spreadModel.getHeight() * smallScale;
        float halfSpacedX = spaceX / 2;
        float halfSpacedY = spaceY / 2;
        
        // Offsets are never negative
        if (halfSpacedX < 0) {
            halfSpacedX = 0;
        }
        
        if (halfSpacedY < 0) {
            halfSpacedY = 0;
        }
        
        Log.d(TAG, view.getContext().getString(R.string.log_debug_offset, halfSpacedX, halfSpacedY));
        return new Pair<Float, Float>(halfSpacedX, halfSpacedY);
    }
    
    /**
     * Calculates the offset of the image on screen.
     * 
     * @param view
     * @param spreadModel
     */
    public static Pair<Float, Float> calculateOffsets(final AbstractSpreadView view, final SpreadModel spreadModel) {
        // A spread showing two pages is treated as one image of double width; this must match
        // calculateClickPoint.
        float pageWidth = spreadModel.getWidth();
        if (!spreadModel.showingOnePage()) {
            pageWidth              = pageWidth * 2;
        }
        
        return calculateOffsets(view, spreadModel, pageWidth);
    }
    
    public static void calculateClickPoint(AbstractSpreadView imageView, float[] matrixValues, SpreadModel spreadModel, MotionEvent event, Geometry geometry, PointF point) {
        calculateClickPoint(imageView, matrixValues, spreadModel, event.getX(), event.getY(), geometry, point);
    }

    /**
     * Calculate which page that is being shown currently. When the estimator is on a spread this means
     * that one does not know which page which is being shown on the left and on the right side.
     *
     * @param imageView
     * @param matrix
     * @param spreadModel
     * @param geometry
     */
    public static int calculateShownPages(AbstractSpreadView imageView, Matrix matrix, SpreadModel spreadModel, Geometry geometry) {
        int currentPageNumber = spreadModel.getCurrentPageNumber();

        if (!spreadModel.showingOnePage()) {
            PointF pt = new PointF(0, 0);
            float[] matrixValues = new float[Geometry.MATRIX_ARRAY_SIZE];
            matrix.getValues(matrixValues);

            // The center of the view is always visible
            float viewCenterX = imageView.getWidth()  / 2;
            float viewCenterY = imageView.getHeight() / 2;

            // Calculate the center point in coordinates relative to the bitmap
            calculateClickPoint(imageView, matrixValues, spreadModel, viewCenterX, viewCenterY, geometry, pt);

            // We presume that the width of each page is the same
            if (pt.x > spreadModel.getWidth()) {
                currentPageNumber++;
            }
        }

        return currentPageNumber;
    }
}
