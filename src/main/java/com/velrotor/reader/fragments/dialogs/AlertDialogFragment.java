package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Singly nested AlertDialog.Builder wrapped in a DialogFragment.
 */
public class AlertDialogFragment extends DialogFragment {

	private static final String EXTRA_DIALOG_TAG="com.velrotor.reader.dialog_tag";
	private static final String EXTRA_TITLE_ID="com.velrotor.reader.title_id";
	private static final String EXTRA_MESSAGE_ID="com.velrotor.reader.message_id";
	private static final String EXTRA_MESSAGE="com.velrotor.reader.message";
	private static final String EXTRA_CANCELABLE="com.velrotor.reader.cancelable";
	private static final String EXTRA_ICON="com.velrotor.reader.icon_id";
	private static final String EXTRA_POSITIVE_BUTTON="com.velrotor.reader.positive_id";
	private static final String EXTRA_NEGATIVE_BUTTON="com.velrotor.reader.negative_id";

	/**
	 * Optional callback for the hosting activity; the tag passed back tells apart several dialogs
	 * shown by the same activity.
	 */
	public interface AlertDialog2Activity {
	
		public void doPositiveClick(String tag);
		
		public void doNegativeClick(String tag);
	
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String tag=getArguments().getString(EXTRA_DIALOG_TAG);
		assert(tag!=null && tag.length() != 0);
		// -1 marks an absent resource id or button; every optional setter below is skipped for it.
		int titleID=getArguments().getInt(EXTRA_TITLE_ID,-1);
		int messageID=getArguments().getInt(EXTRA_MESSAGE_ID,-1);
		String message=getArguments().getString(EXTRA_MESSAGE);
		int icon=getArguments().getInt(EXTRA_ICON,-1);
		int positive=getArguments().getInt(EXTRA_POSITIVE_BUTTON,-1);
		int negative=getArguments().getInt(EXTRA_NEGATIVE_BUTTON,-1);
		boolean cancelable=getArguments().getBoolean(EXTRA_CANCELABLE,true);
		
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity())
			.setTitle(titleID)
			.setCancelable(cancelable);
		
		if(messageID!=-1)
			builder.setMessage(messageID);
		// The factories store only one of the two message forms; if both were present, the string
		// is set second and wins.
		if(message!=null)
			builder.setMessage(message);		
		if(icon!=-1)
			builder.setIcon(icon);
		if(positive!=-1) {
			// Each button is added only when its label id was given, so a dialog can have neither,
			// one or both.
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog,int whichButton) {
	        	  // The activity is read at click time, so a host recreated since creation still
	        	  // gets the call; a host not implementing the interface just sees the dialog
	        	  // close.
	        	  if(getActivity() instanceof AlertDialog2Activity)
	        		  ((AlertDialog2Activity)getActivity()).doPositiveClick(tag);
	        	  AlertDialogFragment.this.dismiss();
	        	  return;
	           }
			});
		}
		if(negative!=-1) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog,int whichButton) {
 	        	  if(getActivity() instanceof AlertDialog2Activity)
	        		  ((AlertDialog2Activity)getActivity()).doNegativeClick(tag);
 	        	  AlertDialogFragment.this.dismiss();
	        	  return;
 	           }
			});
		}
        return builder.create();
    }

	/**
	 * Create and return a new AlertDialogFragment with the most commonly used parameter, a tag and
	 * a title and a message and a default negative button.
	 * @param tag For the application to be able to distinguish this dialog from other dialogs if there are more than
	 * one and for being able to delegate doPositiveClick() and doNegativeClick() to the originating activity
	 */
	public static AlertDialogFragment newInstance(String tag,int titleID,int messageID,int negative) {
		// Shorthand for a cancelable dialog with no icon and no positive button.
		return newInstance(tag,titleID,messageID,true,-1,-1,negative);
	}
	
	/**
	 * Create and return a new AlertDialogFragment with title and message given.
	 * Note that either messageID or message should be -1 - if both are -1, no message will be shown
	 * - if both are !=-1, message takes precedence.
	 * @param tag For the application to be able to distinguish this dialog from other dialogs if there are more than
	 * one and for being able to delegate doPositiveClick() and doNegativeClick() to the originating activity
	 */
	public static AlertDialogFragment newInstance(String tag,int titleID,int messageID,boolean cancelable,int icon,int positive,int negative) {
		// Settings go into the arguments Bundle rather than fields so they are still there when
		// the framework recreates the fragment.
		AlertDialogFragment f=new AlertDialogFragment();
		Bundle args=new Bundle();
		args.putString(EXTRA_DIALOG_TAG, tag);
		args.putInt(EXTRA_TITLE_ID, titleID);
		args.putInt(EXTRA_MESSAGE_ID, messageID);
		args.putBoolean(EXTRA_CANCELABLE, cancelable);
		args.putInt(EXTRA_ICON, icon);
		args.putInt(EXTRA_POSITIVE_BUTTON, positive);
		args.putInt(EXTRA_NEGATIVE_BUTTON, negative);
		f.setArguments(args);
		return(f);
	}
	
	/**
	 * Create and return a new AlertDialogFragment with title and message given.
	 * Note that either messageID or message should be -1 - if both are -1, no message will be shown
	 * - if both are !=-1, message takes precedence.
	 * @param tag For the application to be able to distinguish this dialog from other dialogs if there are more than
	 * one and for being able to delegate doPositiveClick() and doNegativeClick() to the originating activity
	 */
	public static AlertDialogFragment newInstance(String tag,int titleID,String message,int negative) {
		// Same shorthand as the id form: cancelable, no icon, no positive button.
		return newInstance(tag,titleID,message,true,-1,-1,negative);
	}
	
	/**
	 * Create and return a new AlertDialogFragment with title and message given.
	 * Note that either messageID or message should be -1 - if both are -1, no message will be shown
	 * - if both are !=-1, message takes precedence.
	 * @param tag For the application to be able to distinguish this dialog from other dialogs if there are more than
	 * one and for being able to delegate doPositiveClick() and doNegativeClick() to the originating activity
	 */
	public static AlertDialogFragment newInstance(String tag,int titleID,String message,boolean cancelable,int icon,int positive,int negative) {
		AlertDialogFragment f=new AlertDialogFragment();
		Bundle args=new Bundle();
		args.putString(EXTRA_DIALOG_TAG, tag);
		args.putInt(EXTRA_TITLE_ID, titleID);
		args.putString(EXTRA_MESSAGE, message);
		args.putBoolean(EXTRA_CANCELABLE, cancelable);
		args.putInt(EXTRA_ICON, icon);
		args.putInt(EXTRA_POSITIVE_BUTTON, positive);
		args.putInt(EXTRA_NEGATIVE_BUTTON, negative);
		f.setArguments(args);
		return(f);
	}
	

}
