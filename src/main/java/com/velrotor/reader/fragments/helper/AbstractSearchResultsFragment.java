/*
 * Abstract DialogFragment that implements UpdateObserver. It adds only a private tag string taken
 * from its class.
 */
package com.velrotor.reader.fragments.helper;

import android.support.v4.app.DialogFragment;

import com.velrotor.reader.fragments.UpdateObserver;

public abstract class AbstractSearchResultsFragment extends DialogFragment implements UpdateObserver {

   private static final String TAG = AbstractSearchResultsFragment.class.toString();

}
