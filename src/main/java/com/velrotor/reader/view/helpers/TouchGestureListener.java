package com.velrotor.reader.view.helpers;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.velrotor.reader.R;
import com.velrotor.reader.listener.SimpleAnimationListener;
import com.velrotor.reader.utilities.ThreadUtilities;

import java.lang.ref.SoftReference;

/**
 * Shows the article buttons on any touch and fades them out once no touch has happened for about
 * delay milliseconds.
 */
public class TouchGestureListener implements View.OnTouchListener, ResetListener {

	/** The TAG used for logging. */
    private static final String TAG = TouchGestureListener.class.toString();


	/**
	 * This callback controller is used to show the article view buttons.
	 */
	public interface FadeViewController {
		
		View findView(int id);
		Context getContext();
		Handler getHandler();
		boolean isShowingView();
		void setIsShowingView(boolean boolean1);

	}

	/** The action. */
	private int action;

	/** The runningThread that need to be stopped. */
	private Thread runningThread;

	/** The timer that count down at n milliseconds before it hides the article buttons views. */
    private Thread timer;

	/** Gesture detector used for tracking the touch event to see if we need to show the button views. */
    private final GestureDetector gestureDetector;

	/** The time at which the fade out may start; it is reset when a touch happens. */
    private volatile long startFadeOutTime = 0;

	/**
	 * In milliseconds; it is both the sleep step of the countdown and the length of the quiet
	 * period after a touch.
	 */
	private final long delay;

	/** The fade view controller used for hiding and showing the article view buttons. */
	private final FadeViewController fadeViewController;

	/**
	 * Constructor of TouchGestureListener.
	 *
	 * @param fadeViewController The fade view controller used to show and hide the article view controller.
	 * @param gestureDetector    The gesture detector used to detect the gestures.
	 * @param delay It's the fade delay time
	 */
    public TouchGestureListener(FadeViewController fadeViewController, GestureDetector gestureDetector, long delay) {
		this.action = -1;
		this.runningThread = null;
		this.timer = null;
		this.gestureDetector = gestureDetector;
        this.fadeViewController = fadeViewController;
		this.delay = delay;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
        boolean gestureState = gestureDetector.onTouchEvent(event);

		// Reset my counter (this will also make the timer popup again).
        reset();

		// Are we hiding the button views?
        if (!fadeViewController.isShowingView()) {
			// We need to show it
            startFadeInAnimation();
		}
		// Remember the last action
        if (gestureState || event.getAction() != action) {
            action = event.getAction();
		}
		// The touch is never consumed, so the view and other listeners still receive it.
		return false;
	}

	/**
	 * Stop the current used threads.
	 */
	public void stop() {

		if (runningThread != null && runningThread.isInterrupted() == false) {
			runningThread.interrupt();
			runningThread = null;
		}

        if (timer != null && timer.isInterrupted() == false) {
            timer.interrupt();
            // With timer set to null, the countdown loop exits at its next wake-up and the
            // fade-out animation is still posted.
            timer = null;
		}

	}

	/**
	 * Let's the timer count down n milliseconds before hiding the button views.
	 * 
	 * It is used to make sure that all touch events have {@code delay} milliseconds to happen before the fade animation
	 * is started.
	 * 
	 */
	public void mayStartFadOut() {
		final boolean debug = fadeViewController.getContext().getResources().getBoolean(R.bool.debug);
		// Sleeps a whole delay before each check, so the fade starts between delay and twice delay
		// after the last touch. With delay 3000, touches at 0 and 2000 give a deadline of 5000;
		// the check at 3000 fails, so the fade starts at 6000.
		do {
			ThreadUtilities.sleep(fadeViewController.getContext(), TAG, debug, (int) delay);
            boolean timerIsStopped = timer == null || timer.isInterrupted();
            boolean timeToFade = startFadeOutTime < System.currentTimeMillis();
            if (timerIsStopped || timeToFade){
                // we break out of the while loop
                // if the timer is stopped or the time is up
                break;
            }
            // do nothing, only let the thread sleep

		} while (true);

	}

	/**
	 * Tells the listener that it should start a counter to fade out the button article view.
	 */
	@Override
	public void reset() {
		// Written on the UI thread and read by the timer thread, which is why the field is
		// volatile.
		startFadeOutTime = System.currentTimeMillis() + delay;
	}

	/**
	 * In a separated thread this method make the button views visible.
	 * This is done in an animation (which is a slow process); when it ends the timer starts counting down.
	 */
	private void startFadeInAnimation() {
        // Set before the thread starts, so further touches do not start a second fade-in.
        fadeViewController.setIsShowingView(true);

		// Are buttons to be hidden?
        final boolean hideArticleNavigationArrows = fadeViewController.getContext().getResources().getBoolean(R.bool.hide_article_navigation_arrows);
		// When false, the flag still becomes true but nothing is shown and no timer is started.
		if (hideArticleNavigationArrows) {
			runningThread = new Thread(new Runnable() {
				@Override
                public void run() {
                    final ViewGroup articlesButtonsLayout = (ViewGroup) fadeViewController.findView(R.id.articles_buttons_layout);
					if (articlesButtonsLayout != null) {
						final Animation animationFadeIn = AnimationUtils.loadAnimation(fadeViewController.getContext(), R.anim.fade_in);
						articlesButtonsLayout.setAnimation(animationFadeIn);
						animationFadeIn.setAnimationListener(new FadeInAnimationListener(TouchGestureListener.this, articlesButtonsLayout));
                        // The view calls are posted to the handler; the worker thread only loads
                        // the animation.
                        fadeViewController.getHandler().post(new Runnable() {
							@Override
							public void run() {
								articlesButtonsLayout.bringToFront();
								articlesButtonsLayout.setVisibility(View.VISIBLE);
								articlesButtonsLayout.startAnimation(animationFadeIn);
							}
						});
					}
				}
			});
			runningThread.start();
		}
	}

	/**
	 * Start the timer that count down and make the button views invisible when it's done.
	 */
	public void startFadeOutTimer() {

        // Get the article buttons layout
        final RelativeLayout articlesButtonsLayout = (RelativeLayout) fadeViewController.findView(R.id.articles_buttons_layout);

        // Create timer the counts down n milliseconds, before we fade out the button articles view
        timer = new Thread(new Runnable() {
            public void run() {
                mayStartFadOut();
                final Animation animationFadeOut = AnimationUtils.loadAnimation(fadeViewController.getContext(), R.anim.fade_out);
                animationFadeOut.setAnimationListener(new FadeOutAnimationListener(TouchGestureListener.this, articlesButtonsLayout, fadeViewController));
                // Offer the task to the event queue
                fadeViewController.getHandler().post(new Runnable() {
                    public void run() {
                        articlesButtonsLayout.startAnimation(animationFadeOut);
                    }
                });
            }
        });
        timer.start();
    }

    private static class FadeOutAnimationListener extends SimpleAnimationListener {

        private final View view;
        /**
         * If the reference is cleared, the showing flag stays true and later touches no longer
         * fade in.
         */
        private final SoftReference<FadeViewController> articleFadeViewReference;
        private final TouchGestureListener touchGestureListener;

        public FadeOutAnimationListener(TouchGestureListener touchGestureListener, View view, FadeViewController fadeViewController) {
            this.view = view;
            this.articleFadeViewReference = new SoftReference<FadeViewController>(fadeViewController);
            this.touchGestureListener = touchGestureListener;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
                // Hiding the layout first and then clearing the flag lets the next touch fade the
                // buttons in again.
                view.setVisibility(View.INVISIBLE);
                FadeViewController fadeViewController = articleFadeViewReference.get();
                if (fadeViewController != null) {
                    fadeViewController.setIsShowingView(false);
                }


        }
    }

    /**
     * Listener for the fade view.
     */
    private static class FadeInAnimationListener extends SimpleAnimationListener {

        private final View articlesButtonsLayout;
        private final TouchGestureListener touchGestureListener;

        /**
         * Constructor.
         *
         * @param touchGestureListener The listener that starts the fade out timer.
         * @param articlesButtonsLayout The view that show the article buttons.
         */
        public FadeInAnimationListener(TouchGestureListener touchGestureListener, View articlesButtonsLayout) {
            this.touchGestureListener = touchGestureListener;
            this.articlesButtonsLayout = articlesButtonsLayout;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            articlesButtonsLayout.setVisibility(View.VISIBLE);
            // After stop() has nulled runningThread, a fade-in that ends later does not start a
            // new timer.
            if (touchGestureListener.runningThread != null && !touchGestureListener.runningThread.isInterrupted()) {
                touchGestureListener.startFadeOutTimer();
            }
        }
    }
}
