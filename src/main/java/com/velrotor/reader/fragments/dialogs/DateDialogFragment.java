/*
 * Shows a date picker in a dialog fragment: newInstance stores the starting year, month and day in
 * the arguments Bundle, and onCreateDialog reads them back to build a DatePickerDialog. The date
 * listener and the optional earliest and latest dates live only in fields, so callers set them
 * through the setters before the dialog is created, and a recreated instance starts with them
 * null.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.velrotor.reader.R;

import java.util.Calendar;

public class DateDialogFragment extends DialogFragment {
	
	private static final String moduleTAG = DateDialogFragment.class.toString(); 
	
	private DatePickerDialog.OnDateSetListener listener;
	private Calendar last; 
	private Calendar first;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		int year = bundle.getInt("com.velrotor.reader.year");
		int month = bundle.getInt("com.velrotor.reader.month");
		int day = bundle.getInt("com.velrotor.reader.day");
		// The month is passed through unchanged, so it must use the zero-based Calendar numbering
		// that DatePickerDialog expects.
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), listener, year, month, day);
		// Both buttons get the dialog itself as click handler, so the dialog's own handling
		// decides whether the listener hears of the chosen date.
		datePickerDialog.setButton(DatePickerDialog.BUTTON1, getString(R.string.date_picker_ok_button), datePickerDialog);
		datePickerDialog.setButton(DatePickerDialog.BUTTON2, getString(R.string.date_picker_anuller_button), datePickerDialog);
		
		DatePicker dp = datePickerDialog.getDatePicker();
		// A null bound leaves that side of the picker unlimited.
		if (first != null) dp.setMinDate(first.getTimeInMillis());
		if (last != null) dp.setMaxDate(last.getTimeInMillis());
		return datePickerDialog;
	}

	public void setOnDateChangedListener(DatePickerDialog.OnDateSetListener listener){
		this.listener = listener;
	}

	public void setFirstAndLastDate(Calendar first, Calendar last){
		this.first = first;
		this.last = last;
	}

	public static DateDialogFragment newInstance(int year, int month, int day) {
		DateDialogFragment fragment = new DateDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("com.velrotor.reader.year", year);
		bundle.putInt("com.velrotor.reader.month", month);
		bundle.putInt("com.velrotor.reader.day", day);
		fragment.setArguments(bundle);
		return fragment;
	}
}
