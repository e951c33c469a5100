package com.velrotor.reader.view.helpers;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.listener.NewSpreadViewAnimationListener;
import com.velrotor.reader.listener.OldSpreadViewAnimationListener;
import com.velrotor.reader.model.spread.Direction;
import com.velrotor.reader.model.spread.SpreadModel;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.view.AbstractSpreadView;

/**
 * Builds the slide-in and slide-out animations for replacing one spread view with another. Below
 * HIGH_PERFORMANCE it finishes the swap right away without animating.
 */
public class SpreadActivityAnimations {

	
	/** The log tag. */
	@SuppressWarnings("unused")
	private static final String TAG = SpreadActivityAnimations.class.toString();
	
	private final SpreadActivity spreadActivity;

	public SpreadActivityAnimations(final SpreadActivity spreadActivity) {
		this.spreadActivity = spreadActivity;
	}

	/**
	 * Drops the hardware layer that addPageInAnimation set for the animation, shows the view and
	 * updates the title.
	 */
	public void onAnimationInEnded(final AbstractSpreadView view) {
		view.setLayerType(View.LAYER_TYPE_SOFTWARE);
		view.setVisibility(View.VISIBLE);
		ActivityUtility.setTitle(spreadActivity, spreadActivity.getSpreadModel().getPageTitle());
	}

	public void onAnimationOutEnded() {
		// Posted rather than called directly, so the old view is removed after the current
		// callback has returned.
		spreadActivity.getHandler().post(new Runnable() {
			public void run() {
				spreadActivity.removeOldView();
			}
		});
	}

	/**
	 * Create a new AnimationSet for the animation.
	 *
	 * @param newView The new view to animate in.
	 * @param oldView The old viewer to animate out or {@code null}.
	 * @return A new {@code AnimationSet} with a in and a out animation.
	 */
	public AnimationSet createPageAnimations(final AbstractSpreadView newView, final AbstractSpreadView oldView) {
		// false lets each child keep the DecelerateInterpolator set on it instead of sharing one.
		AnimationSet animationSet = new AnimationSet(false);
		switch (spreadActivity.getPerformance()) {
			case HIGH_PERFORMANCE:
				animationSet.addAnimation(addPageInAnimation(newView));
				Animation animation = addPageOutAnimation(oldView);
				if (animation != null) {
					animationSet.addAnimation(animation);
				}
				break;

			// No animation here: the old view is removed, the new one is shown, and the returned
			// set is empty.
			default:
				onAnimationOutEnded();
				onAnimationInEnded(newView);
				break;
		}

		return animationSet;
	}

	/**
	 * @param oldView The old view to animate out or {@code null}.
	 * @return The current animation or {@code null}.
	 */
	private Animation addPageOutAnimation(final AbstractSpreadView oldView) {
		SpreadModel spreadModel = spreadActivity.getSpreadModel();
		Animation animation = null;
		if (oldView != null) {
			oldView.preOutAnimationCleanup();

			// Decide how to move the old view
			final Direction direction = spreadModel.getLastDirection();

			animation = createPageOutAnimation(direction);
			// The hardware layer lasts for the animation; this view is removed afterwards, not
			// switched back.
			oldView.setLayerType(View.LAYER_TYPE_HARDWARE);
			oldView.setAnimation(animation);			
		}
		return animation;
	}

	/**
	 * Create the page out animation.
	 *
	 * @param direction The direction to move the old view. PREVIOUS moves it to the right,
	 * anything else moves it to the left.
	 * @return The new animation.
	 */
	private Animation createPageOutAnimation(final Direction direction) {
		final Resources resources = spreadActivity.getResources();
		final DisplayMetrics displayMetrics = spreadActivity.getDisplayMetrics();

		float toX;
		float fromX = 0.0f;
		final float fromY = 0.0f;
		final float toY = fromY;
		final int animationDuration = resources.getInteger(R.integer.page_move_out_animation_duration);
		final float decelerateInterpolatorFactor = resources.getFraction(R.dimen.decelate_interpolator_factor, 1, 1);
		// PREVIOUS slides the old view right by the full screen width and anything else slides it
		// left, so a width of 1080 gives toX 1080 or -1080.
		switch (direction) {
			case PREVIOUS:
				fromX = 0;
				toX = displayMetrics.widthPixels;
				break;
			default:
				// Should be NEXT. As a guard direction is NEXT 
				fromX = 0;
				toX = -1 * displayMetrics.widthPixels;
				break;
		}
		Animation animation = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX, Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY);
		animation.setDuration(animationDuration);
		animation.setInterpolator(new DecelerateInterpolator(decelerateInterpolatorFactor));
		animation.setAnimationListener(new OldSpreadViewAnimationListener(this));
		return animation;
	}

	/**
	 * Creates the page in animation.
	 *
	 * @param spreadView The new page to display.
	 * @return The animation.
	 */
	private Animation addPageInAnimation(final AbstractSpreadView spreadView) {

		final Resources resources = spreadActivity.getResources();
		final SpreadModel spreadModel = spreadActivity.getSpreadModel();
		Animation animation;
		final Direction directions = spreadModel.getLastDirection();
		// Show the AbstractSpreadView
		final float factor = resources.getFraction(R.dimen.decelate_interpolator_factor, 1, 1);
		switch (directions) {
			case PREVIOUS:
				animation = AnimationUtils.loadAnimation(spreadActivity, R.anim.slide_left_to_right_in);
				animation.setInterpolator(new DecelerateInterpolator(factor));
				break;
			default:
				// Should be go to NEXT
				animation = AnimationUtils.loadAnimation(spreadActivity, R.anim.slide_rigth_to_left_in);
				animation.setInterpolator(new DecelerateInterpolator(factor));
				break;
		}
			
		spreadView.setLayerType(View.LAYER_TYPE_HARDWARE);
		spreadView.setAnimation(animation);
		// When the animation ends, the listener calls onAnimationInEnded, which makes the view
		// visible.
		animation.setAnimationListener(new NewSpreadViewAnimationListener(spreadView, this));
		return animation;
	}
	
	
}
