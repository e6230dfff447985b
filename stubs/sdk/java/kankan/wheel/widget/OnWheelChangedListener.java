// Stand-in for the kankan wheel widget's OnWheelChangedListener.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
