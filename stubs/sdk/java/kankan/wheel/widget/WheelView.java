// Stand-in for the kankan wheel widget's WheelView: shows its current item's text. A tap on the
// upper half steps to the previous item, on the lower half to the next (wrapping when cyclic);
// each change of the current item is told to the changing listeners. Like the wheel it stands
// for, it draws its own light background, with black text on it, whatever the dialog's theme.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends TextView {

	AbstractWheelTextAdapter adapter;
	boolean cyclic;
	int currentItem;
	ArrayList<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFEEEEEE);
		setTextColor(Color.BLACK);
	}

	/**
	 * Keeps the current index, even past the new adapter's end (the text then wraps).
	 */
	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		this.adapter = adapter;
		setTextSize(TypedValue.COMPLEX_UNIT_SP, adapter.getTextSize());
		showCurrentItem();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index outside the items wraps when cyclic and is ignored otherwise.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic)
				return;
			index = (index % count + count) % count;
		}
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		showCurrentItem();
		for (OnWheelChangedListener l : changingListeners) {
			l.onChanged(this, old, index);
		}
	}

	public void addChangingListener(OnWheelChangedListener l) {
		changingListeners.add(l);
	}

	void showCurrentItem() {
		int count = adapter.getItemsCount();
		setText(count == 0 ? "" : adapter.getItemText(currentItem % count));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			setCurrentItem(currentItem + (event.getY() < getHeight() / 2 ? -1 : 1));
		}
		return true;
	}
}
