/*
 * A compound view with three wheels for year, month and day that reports the selected date to a
 * listener. The year wheel covers startYear to startYear + yearStep, while the month and day
 * wheels wrap around. onChanged rebuilds the day range when the year or month changes and then
 * notifies. setInitTime positions the wheels, and setOnDateChangeListener fires an immediate
 * callback with the current selection.
 */
package com.bririrex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.bririrex.qinmi.R;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class DateWheel extends LinearLayout implements OnWheelChangedListener {

	WheelView yearWheelView;
	WheelView monthWheelView;
	WheelView dayWheelView;
	OnDateChangeListener onDateChangeListener;
	/**
	 * The year is read from the clock when the view is built; every year wheel index is an offset
	 * from it.
	 */
	int startYear;
	int yearStep = 1;

	public DateWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public DateWheel(Context context) {
		super(context);
		initView(context);
	}
	
	void initView(Context context){
		LayoutInflater.from(context).inflate(R.layout.view_datewheel,
				this, true);
		yearWheelView = (WheelView) findViewById(R.id.year_wheel);
		monthWheelView = (WheelView) findViewById(R.id.month_wheel);
		dayWheelView = (WheelView) findViewById(R.id.day_wheel);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		startYear = calendar.get(Calendar.YEAR);
		yearWheelView.setViewAdapter(new NumericWheelAdapter(context, startYear,
				startYear + yearStep, "%d年"));
		monthWheelView.setCyclic(true);
		monthWheelView.setViewAdapter(
				new NumericWheelAdapter(getContext(), 1, 12, "%d月"));
		dayWheelView.setCyclic(true);
		// Starts with 31 days; the range is only narrowed after a year or month wheel change.
		dayWheelView.setViewAdapter(
				new NumericWheelAdapter(getContext(), 1, 31, "%d日"));
		
		yearWheelView.addChangingListener(this);
		monthWheelView.addChangingListener(this);
		dayWheelView.addChangingListener(this);
	}
	
	public void setInitTime(long time){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// the year wheel shows startYear through startYear + yearStep inclusive
		for (int i = 0; i <= yearStep; i++) {
			// A year outside the shown range matches no index, leaving the year wheel where it
			// was.
			if (calendar.get(Calendar.YEAR) == (startYear + i)) {
				yearWheelView.setCurrentItem(i);
				break;
			}
		}
		// Calendar.MONTH is zero-based, which matches the wheel index directly: the third month
		// gives index 2, shown as 3. Day of month is one-based, so day 15 becomes index 14.
		monthWheelView.setCurrentItem(calendar.get(Calendar.MONTH));
		dayWheelView.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH)-1);
	}

	public void setOnDateChangeListener(
			OnDateChangeListener onDateChangeListener) {
		this.onDateChangeListener = onDateChangeListener;
		// Fires at once so the new listener receives the current selection.
		onDateChange();
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == yearWheelView) {
			// A year change also resets the month adapter, then sizes the day range for the new
			// year with the current month.
			monthWheelView.setViewAdapter(
					new NumericWheelAdapter(getContext(), 1, 12, "%d月"));
			dayWheelView.setViewAdapter(
					new NumericWheelAdapter(getContext(), 1,
							getDays(startYear + newValue,
									monthWheelView.getCurrentItem() + 1), "%d日"));
		} else if (wheel == monthWheelView) {
			// A year or month change rebuilds the day range. newValue + 1 is the month, e.g. index 1
			// gives February with 28 or 29 days.
			dayWheelView.setViewAdapter(
					new NumericWheelAdapter(getContext(), 1,
							getDays(startYear + yearWheelView.getCurrentItem(),
									newValue + 1), "%d日"));
		}
		onDateChange();
	}

	void onDateChange() {
		if (onDateChangeListener != null) {
			// A day past the month's end reports its last day: index 30 in a 29-day February
			// reports 29.
			onDateChangeListener
					.onDateChange(
							this,
							startYear + yearWheelView.getCurrentItem(),
							monthWheelView.getCurrentItem() + 1,
							Math.min(dayWheelView.getCurrentItem() + 1,
									getDays(
											startYear
													+ yearWheelView.getCurrentItem(),
											monthWheelView.getCurrentItem() + 1)));
		}
	}

	int getDays(int year, int month) {
		switch (month) {
		// Divisible by 400, or by 4 but not by 100, gives 29; a year divisible by 100 but not by
		// 400 gets 28.
		case 2:
			return (year % 400 == 0 || (year % 4 == 0 && (!(year % 100 == 0)))) ? 29
					: 28;
		// Months are numbered 1 to 12; these four have 30 days and all others 31.
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		default:
			return 31;
		}
	}

	public interface OnDateChangeListener {
		public void onDateChange(DateWheel view, int year, int month, int day);
	}
}
