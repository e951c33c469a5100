/*
 * Stand-in for DateSlider (com.googlecode.android.widgets.DateSlider, the "android-dateslider" widget, here the
 * fork that is a support DialogFragment), which no registry serves: only the members the app calls. Instead of the
 * original's sliding year/month/day rows it puts a platform DatePicker into the layout's dateSliderContainer; the
 * day it lets the user pick stays between min and max, and OK hands it to the listener.
 */
package com.googlecode.android.widgets.DateSlider;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.velrotor.reader.R;

import java.text.DateFormat;
import java.util.Calendar;

public class DateSlider extends DialogFragment implements DatePicker.OnDateChangedListener {

    public interface OnDateSetListener {
        void onDateSet(DateSlider view, Calendar selectedDate);
    }

    private final int layoutId;
    private final OnDateSetListener onDateSetListener;
    private final Calendar minTime;
    private final Calendar maxTime;
    private final Calendar chosenTime;
    private TextView titleText;

    public DateSlider(int layoutId, OnDateSetListener l, Calendar initialTime, Calendar minTime, Calendar maxTime) {
        this.layoutId = layoutId;
        this.onDateSetListener = l;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.chosenTime = (Calendar) initialTime.clone();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        titleText = (TextView) view.findViewById(R.id.dateSliderTitleText);

        DatePicker datePicker = new DatePicker(getActivity());
        ((ViewGroup) view.findViewById(R.id.dateSliderContainer)).addView(datePicker);
        datePicker.init(chosenTime.get(Calendar.YEAR), chosenTime.get(Calendar.MONTH),
                chosenTime.get(Calendar.DAY_OF_MONTH), this);
        onDateChanged(datePicker, chosenTime.get(Calendar.YEAR), chosenTime.get(Calendar.MONTH),
                chosenTime.get(Calendar.DAY_OF_MONTH));

        view.findViewById(R.id.dateSliderOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDateSetListener != null) {
                    onDateSetListener.onDateSet(DateSlider.this, chosenTime);
                }
                dismiss();
            }
        });
        view.findViewById(R.id.dateSliderCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Keeps the chosen day between min and max (DatePicker's own limits came with API 11) and shows it as title.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        chosenTime.set(year, monthOfYear, dayOfMonth);
        Calendar limit = null;
        if (dayOf(chosenTime) < dayOf(minTime)) {
            limit = minTime;
        } else if (dayOf(chosenTime) > dayOf(maxTime)) {
            limit = maxTime;
        }
        if (limit != null) {
            chosenTime.set(limit.get(Calendar.YEAR), limit.get(Calendar.MONTH), limit.get(Calendar.DAY_OF_MONTH));
            view.updateDate(limit.get(Calendar.YEAR), limit.get(Calendar.MONTH), limit.get(Calendar.DAY_OF_MONTH));
        }
        titleText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(chosenTime.getTime()));
    }

    private static int dayOf(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
