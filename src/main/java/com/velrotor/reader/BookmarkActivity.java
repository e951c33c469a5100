/*
 * Shows the user's bookmarks from the bookmarks_layout and sets up or removes the compat action
 * bar. The options menu is inflated from bookmarks_menu, and then each attached Activity2Fragment
 * can add its own items. The home item not taken by the superclass returns to the main activity,
 * and the spinner hook does nothing.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.velrotor.reader.activityhelper.Activity2Fragment;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

import java.util.List;

/**
 *
 * This activity enables the user to access bookmarks.
 *
 */
public class BookmarkActivity extends AbstractServerActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.bookmarks_layout);
        
        if (findViewById(R.id.actionbar_compat) != null) {
            Compatibility.get().setupActionBar(this, getString(R.string.action_bar_bookmarks));
        } else {
            Compatibility.get().removeActionBar(this);
        }       
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bookmarks_menu, menu);
        
        // Fragments receive the menu after inflation, so their items follow the activity's own.
        List<Fragment> fragments = getFragments();
        for (Fragment f : fragments) {
            if (f instanceof Activity2Fragment) {
                ((Activity2Fragment) f).onCreateOptionsMenu(menu);
            }
        }
        return true;                
    }    
    
    @Override
    public boolean onMenuItemSelected(final int featureID, final MenuItem item) {
        // Only home is handled here. Other items return false unless the superclass took them.
        boolean ret = false;
        if (super.onMenuItemSelected(featureID, item)) {
            // Handled by superclass
            ret = true;
        } else {
            final int itemid = item.getItemId(); // Get ID of the menu item
            switch (itemid) {
            case android.R.id.home:
                ActivityUtility.startMainActivity(this, null);
                ret = true;
                break;
            default:
                break;
            }
        }
        return ret;
    }


    /**
     * Calls that toggle the spinner have no effect on this screen.
     */
    @Override
    public void setSpinnerState(boolean enabled) {
        // No spinner in this activity
        
    }
    
    public static void startBookmarkActivity(final Activity intentStarter) {
        // Started with no flags or extras.
        final Intent intent = new Intent(intentStarter, BookmarkActivity.class);
        intentStarter.startActivity(intent);
    }    
}
