/*
 * A compound view that picks a date within about ten years from now, plus an hour and a minute,
 * and reports the result as a timestamp. initDates fills a label array that backs the date wheel,
 * and setInitTime matches a time against those labels to position the wheels. Each wheel change
 * rebuilds a datetime string and passes it to TimeUtils for conversion. Setting a listener
 * triggers an immediate callback.
 */
package com.bririrex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.bririrex.data.extra.TimeUtils;
import com.bririrex.qinmi.R;

import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class DatetimeWheel extends LinearLayout implements
		OnWheelChangedListener {

	WheelView dateWheelView;
	WheelView hourWheelView;
	WheelView minuWheelView;
	/**
	 * One label per day from the moment the view was built, index 0 being today; its indexes match
	 * the date wheel's items.
	 */
	String[] dates;
	OnDatetimeChangeListener onDatetimeChangeListener;

	public DatetimeWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public DatetimeWheel(Context context) {
		super(context);
		initView(context);
	}

	void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_datetimewheel, this,
				true);
		initDates();
		dateWheelView = (WheelView) findViewById(R.id.date_wheel);
		hourWheelView = (WheelView) findViewById(R.id.hour_wheel);
		minuWheelView = (WheelView) findViewById(R.id.minu_wheel);

		ArrayWheelAdapter<String> dateAdapter = new ArrayWheelAdapter<String>(
				context, dates);
		dateAdapter.setTextSize(12);
		dateWheelView.setViewAdapter(dateAdapter);
		dateWheelView.addChangingListener(this);

		hourWheelView.setViewAdapter(new NumericWheelAdapter(context, 0, 23,
				"%02d"));
		hourWheelView.setCyclic(true);
		hourWheelView.addChangingListener(this);

		minuWheelView.setViewAdapter(new NumericWheelAdapter(context, 0, 59,
				"%02d"));
		minuWheelView.setCyclic(true);
		minuWheelView.addChangingListener(this);

	}

	void initDates() {
		// 10 × 365 = 3650 entries; leap days are not counted, so the span is a few days short of
		// ten calendar years.
		dates = new String[10 * 365];
		Calendar calendar = Calendar.getInstance();
		long time = System.currentTimeMillis();
		for (int i = 0; i < dates.length; i++) {
			// The long literals force long arithmetic; in int, i × 86400000 would overflow from i
			// = 25.
			long nextTime = time + i * 24l * 3600l * 1000l;
			calendar.setTimeInMillis(nextTime);
			dates[i] = String.format(Locale.getDefault(), "%d年%02d月%02d日",
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DAY_OF_MONTH));
		}
	}

	public void setOnDatetimeChangeListener(OnDatetimeChangeListener listener) {
		this.onDatetimeChangeListener = listener;
		onDatetimeChange();
	}

	public void setInitTime(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// Formats with the same pattern as initDates so equals can match; a date before today or
		// beyond the last label leaves the date wheel unchanged.
		String date = String.format(Locale.getDefault(), "%d年%02d月%02d日",
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH));
		for (int i = 0; i < dates.length; i++) {
			if (date.equals(dates[i])) {
				dateWheelView.setCurrentItem(i);
				break;
			}
		}
		hourWheelView.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
		minuWheelView.setCurrentItem(calendar.get(Calendar.MINUTE));
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		onDatetimeChange();
	}

	void onDatetimeChange() {
		if (onDatetimeChangeListener != null) {
			// Hour and minute are appended without zero padding, e.g. hour 9 and minute 5 give
			// "9:5", before the string is converted with the HH:mm pattern.
			String datetimeString = dates[dateWheelView.getCurrentItem()] + " "
					+ hourWheelView.getCurrentItem() + ":"
					+ minuWheelView.getCurrentItem();
			onDatetimeChangeListener.onDatetimeChange(TimeUtils
					.dateStringToTimestamp(datetimeString,
							"yyyy年MM月dd日 HH:mm"));
		}
	}

	public interface OnDatetimeChangeListener {
		public void onDatetimeChange(long timestamp);
	}

}
