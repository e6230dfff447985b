// Stand-in for the kankan wheel widget's text adapter base: the item texts a WheelView shows.
package kankan.wheel.widget.adapters;

import android.content.Context;

public abstract class AbstractWheelTextAdapter {

	protected Context context;
	int textSize = 18;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	/** In sp. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public int getTextSize() {
		return textSize;
	}

	public abstract int getItemsCount();

	public abstract CharSequence getItemText(int index);
}
