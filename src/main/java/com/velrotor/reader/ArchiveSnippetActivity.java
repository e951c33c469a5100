/*
 * Archive snippet screen: sets its layout, shows a compatibility action bar when the layout has
 * one and removes it otherwise. Billing checks and opening a catalog come from the parent class.
 * The static starter passes the result set and the clicked item as intent extras.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

public class ArchiveSnippetActivity extends AbstractArchiveSnippetActivity {

    private static final String TAG = ArchiveSnippetActivity.class.toString();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the correct layout file
        setContentView(R.layout.archive_search_snippet_activity_layout);

        // The layout decides whether the compatibility action bar is used; without that view the
        // bar is removed.
        if (findViewById(R.id.actionbar_compat) != null) {
            Compatibility.get().setupActionBar(this, this.getString(R.string.action_bar_kiosk));
        } else {
            Compatibility.get().removeActionBar(this);
        }

        ActivityUtility.addIndeterminateProgress(this);
    }

    @Override
    public void setSpinnerState(boolean on) {
        // A plain delegate, so the parent still finishes this activity once a catalog download has
        // started.
        super.setSpinnerState(on);
    }

    /**
     * Starts a ArchiveSnippetActivity.
     * 
     * @param activity
     *            the current Activity
     * @param results
     *            the search result set to be shown
     * @param item
     *            the current item to be shown
     */
    public static void startArchiveSnippetActivity(final Activity activity, ArchiveSearchResultSet results, ArchiveSearchResult item) {
        Intent intent = new Intent(activity, ArchiveSnippetActivity.class);
        // Both values travel as intent extras, so their types must be ones putExtra accepts, such
        // as serializable or parcelable.
        intent.putExtra("com.velrotor.reader.search_result_set", results);
        intent.putExtra("com.velrotor.reader.search_archive_result", item);
        activity.startActivity(intent);
    }

}
