/*
 * Hosts the subscription authorization screen and its progress indicators. Purchase requests,
 * purchase results and email updates are forwarded to attached fragments implementing
 * SubscriptionPasswordDialogCallback. Purchase requests and results stop at the first fragment
 * that reports handling them, while email updates go to every matching fragment. The static
 * starter passes a Provisional under the catalog_id_key extra.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.velrotor.reader.activityhelper.ToggleInterface;
import com.velrotor.reader.fragments.dialogs.SubscriptionPasswordDialogFragment.SubscriptionPasswordDialogCallback;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

import java.util.List;

/**
 *
 * Class to authorize a subscription.
 * 
 */
public class AuthActivity extends AbstractServerActivity implements ToggleInterface, SubscriptionPasswordDialogCallback {

    @SuppressWarnings("unused")
    private static final String TAG = AuthActivity.class.toString();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show progress indicator
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Must follow requestWindowFeature, because Android accepts window features only before
        // the content is set.
        setContentView(R.layout.auth_view);


        if (findViewById(R.id.actionbar_compat) != null) {
            Compatibility.get().setupActionBar(this, getString(R.string.action_bar_auth));
        } else {
            Compatibility.get().removeActionBar(this);
        }

        // The indeterminate progress indicator is added and then hidden immediately, so the screen
        // starts without a busy indicator.
        ActivityUtility.addIndeterminateProgress(this);
        ActivityUtility.setProgressBarVisibility(this, false);
    }

    /**
     * Lets the fragments handle purchase results first; all other activity results go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!requestPurchase(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Use a 32-bit window format.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public boolean onMenuItemSelected(final int featureID, final MenuItem item) {
        // Starts as handled. Home opens the main activity and the kiosk item opens KioskActivity
        // with CLEAR_TOP and SINGLE_TOP. Any other item not taken by the superclass returns false.
        boolean handled = true;
        if (super.onMenuItemSelected(featureID, item)) {
            // Do nothing, since item was handled in superclass.
        } else {
            final int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                ActivityUtility.startMainActivity(this, null);
            } else if (itemId == R.id.menu_kiosk) {
                KioskActivity.startKioskActivity(this, null, false, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else {
                handled = false;
            }
        }

        return handled;
    }

    @Override
    public void toggleInterfaceEnabled(boolean enabled) {
        // Enabling the interface shows the spinner, and disabling it hides the spinner.
        setSpinnerState(enabled);
    }

    @Override
    public void setSpinnerState(final boolean enabled) {
        final ProgressBar bar = (ProgressBar) findViewById(R.id.auth_progress);
        final AuthActivity act = this;
        // The view is found now, but its visibility changes are posted to the activity's handler.
        // INVISIBLE keeps the bar's layout space, and the window's progress indicator follows the
        // same state.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    bar.setVisibility(View.VISIBLE);
                    bar.bringToFront();
                } else {
                    bar.setVisibility(View.INVISIBLE);
                }

                ActivityUtility.setProgressBarVisibility(act, enabled);
            }
        });
    }

    @Override
    public void updateEmail(String email) {
        // Every matching fragment receives the email, with no early stop.
        List<Fragment> fragments = getFragments();
        for (Fragment f : fragments) {
            if (f instanceof SubscriptionPasswordDialogCallback) {
                ((SubscriptionPasswordDialogCallback) f).updateEmail(email);
            }
        }
    }

    @Override
    public void toggleResult(boolean accessGranted) {
        
    }

    @Override
    public boolean requestPurchase() {
        // Returns true as soon as one fragment starts a purchase, and false when there are none or
        // all decline.
        List<Fragment> fragments = getFragments();
        for (Fragment f : fragments) {
            if (f instanceof SubscriptionPasswordDialogCallback) {
                if (((SubscriptionPasswordDialogCallback) f).requestPurchase()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean requestPurchase(int requestCode, int resultCode, Intent data) {
        // Called from onActivityResult. True means a fragment consumed the result, so the
        // superclass does not see it.
        List<Fragment> fragments = getFragments();
        for (Fragment f : fragments) {
            if (f instanceof SubscriptionPasswordDialogCallback) {
                if (((SubscriptionPasswordDialogCallback) f).requestPurchase(requestCode, resultCode, data)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void startAuthActivity(Activity activity, Provisional provisional) {
        // The Provisional goes under the catalog_id_key extra.
        Intent intent = new Intent(activity, AuthActivity.class);
        intent.putExtra("catalog_id_key", provisional);
        activity.startActivity(intent);
    }
}
