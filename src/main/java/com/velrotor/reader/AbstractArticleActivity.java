/*
 * Handles input shared by activities that show an article in an ArticleDialogFragment found by
 * tag. Trackball motion changes the article at a throttled rate, and the volume keys page the
 * article's WebView up and down when a resource flag allows it. Back, from onBackPressed or a back
 * key-up, can reopen the spread view instead of just finishing, depending on another resource
 * flag. Button clicks from the language and text-to-speech dialogs are relayed by tag to every
 * attached fragment that implements HandleDialogInteractions.
 */
package com.velrotor.reader;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.velrotor.reader.activityhelper.HandleDialogInteractions;
import com.velrotor.reader.fragments.ArticleDialogFragment;
import com.velrotor.reader.fragments.dialogs.ChooseLanguageDialogFragment;
import com.velrotor.reader.fragments.dialogs.InstallT2SDialogFragment;
import com.velrotor.reader.fragments.helper.StartArticleCallback;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.utilities.ActivityUtility;

import java.util.List;

/**
 * Base activity to show an article.
 * <p>
 * The super class for all the different activities that can open an article.
 * Passes negative/positive button clicks of the dialog fragments on to the
 * attached fragments that handle dialog interactions.
 * 
 */
public abstract class AbstractArticleActivity extends AbstractReaderActivity implements ChooseLanguageDialogFragment.ButtonCallback,
        InstallT2SDialogFragment.ButtonCallback, StartArticleCallback {

    private static final String TAG = AbstractArticleActivity.class.toString();

    /**
     * Time in milliseconds of the last trackball event that passed the throttle; zero lets the
     * first event through.
     */
    private long timeForLastTrackballEvent = 0;

    protected float[] sizes = null;

    /**
     * Returns null when no fragment with this tag is attached, which every caller checks first.
     */
    protected ArticleDialogFragment getArticleFragment() {
        return (ArticleDialogFragment) getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.article_fragment");
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (getArticleFragment() != null) {
            // Example: with a minimum of 500 ms and a last shift at 1000, an event at 1400 fails
            // this test and returns false, while one at 1600 passes.
            if (timeForLastTrackballEvent + getResources().getInteger(R.integer.minimum_time_between_page_shift) < System.currentTimeMillis()) {
                timeForLastTrackballEvent = System.currentTimeMillis();
                // An event with zero X movement still passes the throttle, resets the timer and is
                // consumed without changing the article.
                if (event.getX() > 0) {
                    getArticleFragment().changeArticle(GestureHelper.Swipe.RIGHT);
                } else if (event.getX() < 0) {
                    getArticleFragment().changeArticle(GestureHelper.Swipe.LEFT);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * We change the default onKeyDown since we want to be able to scroll with
     * the volume buttons in the WebKit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (getResources().getBoolean(R.bool.use_volume_buttons_as_page_up_down) && getArticleFragment() != null) {
            View v = getArticleFragment().getView();
            final int PAGE_UP_DOWN_DIFF = getResources().getInteger(R.integer.page_up_down_diff);
            // Assumes the fragment's view exists and holds a WebView with this id; otherwise this
            // line throws.
            WebView wv = (WebView) v.findViewById(R.id.article_content);
            int offSet = wv.getHeight();
            int scrollY = wv.getScrollY();

            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Scrolls by one visible height less an overlap; with height 800, scrollY 2000 and
                // overlap 50, volume up goes to 1250 and volume down to 2750.
                wv.scrollTo(wv.getScrollX(), scrollY - offSet + PAGE_UP_DOWN_DIFF);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                wv.scrollTo(wv.getScrollX(), scrollY + offSet - PAGE_UP_DOWN_DIFF);
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
            }

        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * We override handle back button for supertype activities that opens articles
     */
    @Override
    public void onBackPressed() {
        // Make sure that back button is handled
        setBackPressed();
        // super.onBackPressed is never called, so the default back behavior is replaced by either
        // the spread view or finish.
        boolean didHandle = handleBack();
        if (!didHandle) {
            finish();
        }
    }

    /**
     * We change the default onKeyUp since we want to be able to scroll with the
     * volume buttons in the WebKit.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;

        if (getResources().getBoolean(R.bool.use_volume_buttons_as_page_up_down) && getArticleFragment() != null) {
            switch (keyCode) {
            // Volume key-up is consumed with no action, so the scroll done on key-down is the only
            // effect.
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            // Back is handled on key-up here without calling setBackPressed, unlike onBackPressed.
            case KeyEvent.KEYCODE_BACK:
                boolean didHandle = handleBack();
                if (!didHandle) {
                    finish();
                }
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                boolean didHandle = handleBack();
                if (!didHandle) {
                    finish();
                }
            } else {
                handled = super.onKeyUp(keyCode, event);
            }
        }

        return handled;
    }

    @Override
    public void negativeChooseLanguageButton() {
        // These tag strings must match the tags the HandleDialogInteractions fragments check for.
        handleNegativeClicks("CHOOSE_LANGUAGE_DIALOG");
    }

    @Override
    public void positiveChooseLanguageButton() {
        handlePositiveClicks("CHOOSE_LANGUAGE_DIALOG");
    }

    @Override
    public void negativeInstallT2SButton() {
        handleNegativeClicks("INSTALL_T2S");
    }

    @Override
    public void positiveInstallT2SButton() {
        handlePositiveClicks("INSTALL_T2S");
    }

    /**
     * We respond to the back button as the article was closed.
     * 
     * @return true if we took steps to manage the back button otherwise false
     */
    private boolean handleBack() {
        if (getResources().getBoolean(R.bool.back_from_article_opens_spread)) {
            // Opens the spread at the current page with the FINISH action; returning true tells
            // callers not to finish themselves.
            SpreadActivity.startSpreadViewActivity(this, getCatalogID(), getCurrentPageNumber(), ActivityUtility.ActivityAction.FINISH);
            return true;
        }
        return false;
    }

    private void handlePositiveClicks(String tag) {
        List<Fragment> fragmentList = getFragments();

        // Every attached fragment that implements HandleDialogInteractions receives the click,
        // even after one reports it handled; the result is only logged.
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof HandleDialogInteractions) {
                boolean handled = ((HandleDialogInteractions) fragment).positiveButtonClick(tag);
                Log.d(TAG, getString(R.string.log_debug_handled_positive_button, tag, handled));
            }
        }
    }

    private void handleNegativeClicks(String tag) {
        List<Fragment> fragmentList = getFragments();

        for (Fragment fragment : fragmentList) {
            if (fragment instanceof HandleDialogInteractions) {
                // Same relay as handlePositiveClicks, for the negative button.
                boolean handled = ((HandleDialogInteractions) fragment).negativeButtonClick(tag);
                Log.d(TAG, getString(R.string.log_debug_handled_negative_button, tag, handled));
            }
        }
    }

}
