/*
 * Warns the user when the number of catalogs in the database exceeds a counter kept in default
 * shared preferences under NUMBER_OF_DOWNLOADS. newInstance reads the counter and the catalog
 * count and, when the warning is due, posts a runnable to the activity's handler that shows a
 * fresh instance. Static fields carry the count, the application context and a running flag from
 * newInstance to that shown instance. Each choice in the dialog updates the counter in its own
 * way, and every choice handler clears the running flag so a later newInstance can show the
 * warning again.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velrotor.reader.LibraryActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;

import java.util.List;

public class DownloadIssueDialogFragment extends DialogFragment {

	public static final String NUMBER_OF_DOWNLOADS = "number_of_downloads";

	/**
	 * Counter value read in newInstance and later formatted into the warning text.
	 */
	private static int downloadCount;
	
	/**
	 * Application context saved by newInstance; the preference handlers read it instead of the
	 * fragment's activity.
	 */
	private static Context context;
	
	/**
	 * True from posting the dialog until one of its choice handlers runs; newInstance does nothing
	 * while it is set.
	 */
	private static boolean dialogRunning;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.warning_on_number_of_downloads);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.download_warning_when_limit_reached, null);
		TextView textView = (TextView) layout.findViewById(R.id.warning_on_number_of_downloads_view);
		// The stored counter fills the string's format placeholder, e.g. a counter of 5 puts 5
		// into the warning.
		String warning = String.format(getResources().getString(R.string.warning_on_number_of_downloads), downloadCount);
		textView.setText(warning);
		builder.setCustomTitle(layout);
		String[] menuArray = {getResources().getString(R.string.go_to_remove), getResources().getString(R.string.remind_me_later), getResources().getString(R.string.do_not_show_message)};
		ListAdapter downloadCountListAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, menuArray);
		// Positions 0, 1 and 2 follow the order of menuArray: go to remove, remind later, do not
		// show again.
		builder.setAdapter(downloadCountListAdapter, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0)
					goToLibraryActivity();
				if(which == 1)
					remindMeLater();
				if(which == 2)
					doNotShowMessageAgain();
               return;
            }
		});
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelDialogBox();
			}
		});
		return builder.create();
	}
	
	/**
	 * Raises the counter by one before opening the library, e.g. with 6 catalogs and a counter of
	 * 5 the counter becomes 6, and 6 > 6 no longer triggers the warning.
	 */
	private void goToLibraryActivity(){
		addOneToDownloadCount();
		LibraryActivity.startLibraryActivity(getActivity(), false, -1);
		dialogRunning = false;
	}
	
	private void remindMeLater(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Integer value = sharedPreferences.getInt(NUMBER_OF_DOWNLOADS, 0);
		Integer numberOfDownloadBeforeWarning = getResources().getInteger(R.integer.number_of_downloads_before_warning);
		// Adds the configured resource amount, e.g. a counter of 5 and a resource value of 10
		// gives 15, so the warning waits until there are more than 15 catalogs.
		Integer newValue = value + numberOfDownloadBeforeWarning;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(NUMBER_OF_DOWNLOADS, newValue);
		editor.commit();
		dialogRunning = false;
	}
	
	private void doNotShowMessageAgain(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// newInstance shows the warning only when the catalog count exceeds the counter, so
		// writing 9999 keeps it hidden until there are more than 9999 catalogs.
		editor.putInt(NUMBER_OF_DOWNLOADS, 9999);
		editor.commit();
		dialogRunning = false;
	}
	
	/**
	 * Cancel is treated like going to the library: the counter rises by one.
	 */
	private void cancelDialogBox(){
		addOneToDownloadCount();
		dialogRunning = false;
	}
	
	private void addOneToDownloadCount(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Integer value = sharedPreferences.getInt(NUMBER_OF_DOWNLOADS, 0);
		// A missing preference counts as 0 here, while newInstance reads a missing one as -1.
		Integer newValue = value.intValue() + 1;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(NUMBER_OF_DOWNLOADS, newValue);
		editor.commit();
	}
	
	public static DownloadIssueDialogFragment newInstance(final AbstractServerActivity activity){
		DownloadIssueDialogFragment fragment = null;
		if ( !dialogRunning){
			context = activity.getApplicationContext();
			
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// With the default of -1, a device with no stored counter always passes the check
			// below, since a list size is never below 0.
			downloadCount = sharedPreferences.getInt(NUMBER_OF_DOWNLOADS, -1);
			
			DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(activity.getApplicationContext());
			// Only the size of this list is used, compared against the stored counter.
			List<CatalogID> catalogIDs = databaseHelper.getCatalogs(null, null, null);
			int catalogCount = catalogIDs.size();
			if(catalogCount > downloadCount){
				// Showing is deferred to the activity's handler; the flag is set right after
				// posting, so a second call before the runnable runs already returns null.
				Runnable runnable = new Runnable(){
					public void run(){
						DownloadIssueDialogFragment downloadIssueDialog = new DownloadIssueDialogFragment();
						downloadIssueDialog.show(activity.getSupportFragmentManager(), "DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
					}
				};
				activity.getHandler().post(runnable);
				dialogRunning = true;
			}
			// This returned instance is separate from the one the runnable shows; the method
			// returns null only while the running flag is set.
			fragment = new DownloadIssueDialogFragment();
		}
		return fragment;
	}
}
