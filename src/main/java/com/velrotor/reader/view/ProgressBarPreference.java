/*
 * A read-only preference row that shows a value against a maximum as a progress bar plus a text
 * line, with sizes treated as megabytes. Values set before the row's view exists are only kept in
 * fields, because the bar is still null. onCreateView inflates the layout and replays them through
 * the setters. The default value from XML is clamped to the current maximum first.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.R;

@SuppressWarnings("unused")
public class ProgressBarPreference extends Preference {
	private static final String TAG = ProgressBarPreference.class.toString();
	private TextView text = null;
	private float maximumValue = 0;
	private float value = 0;
	private ProgressBar bar = null;
	private static final int MEGA_IN_GIGA = 1024;

	public ProgressBarPreference(Context context) {
		super(context);
	}

	public ProgressBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.progress_bar_preference, null);
		text = (TextView) view.findViewById(R.id.progress_bar_text);
		bar = (ProgressBar) view.findViewById(R.id.progress_bar_preference);
		// Replays values stored while the bar was null, so setter calls made before inflation
		// still show up.
		setMaximumValue(maximumValue);
		setValue(value);
		// A disabled view does not react to touches, so the row is display-only.
		view.setEnabled(false);
		view.setEnabled(false);

		return view;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Clamps against the maximum held at this moment; with a maximum of 500, a default of 700
		// becomes 500 and -3 becomes 0.
		int dValue = a.getInt(index, 0);

		return validateValue(dValue);
	}

	/**
	 * The branches are exclusive, so a fractional value is rounded only when it is already within
	 * range.
	 */
	private float validateValue(float value) {

		if (value > maximumValue)
			value = maximumValue;
		else if (value < 0)
			value = 0;
		else if (value % 1 != 0)
			value = Math.round(value);

		return value;
	}

	public void setMaximumValue(float maximumValue) {
		this.maximumValue = maximumValue;
		if (bar != null) {
			// The cast truncates, so a maximum of 2047.9 gives the bar a max of 2047.
			bar.setMax((int) this.maximumValue);
		}
		notifyChanged();
	}

	public void setValue(float value) {
		this.value = value;
		if (bar != null) {
			bar.setProgress((int) value);
			// Sizes are in megabytes; show gigabytes once the maximum exceeds one gigabyte
			if (maximumValue > MEGA_IN_GIGA) {
				float maxText = maximumValue / MEGA_IN_GIGA;
				float valueText = this.value / MEGA_IN_GIGA;
				text.setText(getContext().getResources().getString(R.string.space_available_giga, valueText, maxText));
			} else {
				// Uses the bar's integer progress and max, which the bar keeps clamped to its
				// range, rather than the float fields.
				text.setText(getContext().getResources().getString(R.string.space_available_mega, bar.getProgress(),
						bar.getMax()));
			}
		}

		notifyChanged();
	}

}
