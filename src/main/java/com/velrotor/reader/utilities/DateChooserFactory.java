/*
 * Builds a dialog fragment that lets the user pick a date within a first-to-last range, choosing
 * between a DateSlider and the standard date picker dialog. Both builders wrap the caller's
 * listener so that it always receives year, a one-based month and the day of month, whichever
 * widget reports the choice.
 */
package com.velrotor.reader.utilities;

import android.app.DatePickerDialog;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.dialogs.DateDialogFragment;
import com.velrotor.reader.listener.OnDateChosenListener;

import java.util.Calendar;

public class DateChooserFactory {

    @SuppressWarnings("unused")
    private static final String TAG = DateChooserFactory.class.toString();

    private DateChooserFactory() {
        // Empty for static class
    }

    public static DialogFragment getDateChooser(boolean alwaysDateSlider,
            Calendar firstDate, Calendar lastDate, Calendar chosenDate,
            OnDateChosenListener listener) {

        boolean useDateSlider = Compatibility.get().useDateSlider();

        // The slider wins if either the compatibility check or the caller's flag asks for it; the
        // standard picker is built only when both are false.
        if (useDateSlider || alwaysDateSlider) {
            return createDateSliderDialog(firstDate, lastDate, chosenDate, listener);
        } else {
            return createStandardDatePickerDialog(firstDate, lastDate, chosenDate, listener);
        }
    }

    private static DialogFragment createDateSliderDialog(Calendar firstDate, Calendar lastDate,
            Calendar chosenDate, final OnDateChosenListener listener) {

        DateSlider.OnDateSetListener onDateChangedListener = new DateSlider.OnDateSetListener() {
            @Override
            public void onDateSet(DateSlider dateSlider, Calendar calendar) {
                int year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so March arrives as 2 and reaches the listener as
                // 3, matching what the standard picker path delivers.
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                listener.onDateChosen(year, month, day);
            }
        };

        // This constructor takes the chosen date before the first and last dates, a different
        // order from this method's parameters.
        DialogFragment dialogFragment = new DateSlider(R.layout.vertical_date_slider,
                onDateChangedListener, chosenDate, firstDate, lastDate);

        return dialogFragment;
    }

    private static DialogFragment createStandardDatePickerDialog(Calendar firstDate, Calendar lastDate,
            Calendar chosenDate, final OnDateChosenListener listener) {

        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Traditional month int values start at 0
                int oneBasedMonth = monthOfYear + 1;

                listener.onDateChosen(year, oneBasedMonth, dayOfMonth);
            }
        };

        // The month goes in zero-based straight from the Calendar, because the wrapped listener
        // adds one only when a date is reported back.
        DateDialogFragment dialogFragment = DateDialogFragment.newInstance(chosenDate.get(Calendar.YEAR),
                chosenDate.get(Calendar.MONTH), chosenDate.get(Calendar.DAY_OF_MONTH));
        dialogFragment.setOnDateChangedListener(onDateSetListener);
        dialogFragment.setFirstAndLastDate(firstDate, lastDate);

        return dialogFragment;
    }

}
