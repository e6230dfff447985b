package com.bririrex.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririrex.qinmi.R;

/**
 * The title bar: a text on the left, a text or an image in the center, a text on the right. Taps
 * on each part go to the OnNavigationBarClickListener, which gets the bar itself; a part that has
 * been given no text or image takes none.
 */
public class NavigationBar extends FrameLayout implements View.OnClickListener {

	public interface OnNavigationBarClickListener {
		void onLeftClick(View navi);

		void onCenterClick(View navi);

		void onRightClick(View navi);
	}

	TextView leftTextView, centerTextView, rightTextView;
	ImageView centerImageView;
	OnNavigationBarClickListener listener;

	public NavigationBar(Context context) {
		this(context, null);
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.navi_bar, this, true);
		leftTextView = (TextView) findViewById(R.id.left_tv);
		centerTextView = (TextView) findViewById(R.id.center_tv);
		centerImageView = (ImageView) findViewById(R.id.center_img);
		rightTextView = (TextView) findViewById(R.id.right_tv);
		int[] parts = { R.id.left_layout, R.id.left_tv, R.id.center_layout, R.id.center_tv,
				R.id.center_img, R.id.right_layout, R.id.right_tv };
		for (int id : parts)
			findViewById(id).setOnClickListener(this);
	}

	public void setOnNavigationBarClickListener(OnNavigationBarClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (listener == null)
			return;
		int id = v.getId();
		if (id == R.id.left_layout || id == R.id.left_tv) {
			if (!isEmpty(leftTextView))
				listener.onLeftClick(this);
		} else if (id == R.id.right_layout || id == R.id.right_tv) {
			if (!isEmpty(rightTextView))
				listener.onRightClick(this);
		} else if (centerImageView.getVisibility() == View.VISIBLE || !isEmpty(centerTextView))
			listener.onCenterClick(this);
	}

	/** A part given no text and no image shows nothing, so it takes no tap either. */
	static boolean isEmpty(TextView part) {
		for (Drawable d : part.getCompoundDrawables())
			if (d != null)
				return false;
		return part.length() == 0;
	}

	public void setLeftText(String text) {
		leftTextView.setText(text);
	}

	public void setLeftText(int resId) {
		leftTextView.setText(resId);
	}

	public void setCenterText(String text) {
		centerTextView.setText(text);
		centerTextView.setVisibility(View.VISIBLE);
		centerImageView.setVisibility(View.GONE);
	}

	public void setCenterText(int resId) {
		setCenterText(getResources().getString(resId));
	}

	/** Shows the image in the center in place of the text. */
	public void setCenterImage(int resId) {
		centerImageView.setImageResource(resId);
		centerImageView.setVisibility(View.VISIBLE);
		centerTextView.setVisibility(View.GONE);
	}

	public void setRightText(String text) {
		rightTextView.setText(text);
	}

	public void setRightText(int resId) {
		rightTextView.setText(resId);
	}

	public TextView getLeftTextView() {
		return leftTextView;
	}

	public TextView getRightTextView() {
		return rightTextView;
	}

	public ImageView getCenterImageView() {
		return centerImageView;
	}
}
