// Stand-in for the kankan wheel widget's NumericWheelAdapter: the numbers minValue..maxValue,
// each shown through a String.format pattern.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	int minValue;
	int maxValue;
	String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		return String.format(format, minValue + index);
	}
}
