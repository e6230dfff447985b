/*
 * A single checked flag drives both the background and where onDraw places the knob. onClick flips
 * the flag, swaps the background and redraws, then notifies the listener.
 */
package com.bririrex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.bririrex.qinmi.R;

/**
 * An on/off switch, off at first. Each tap flips it and tells the OnCheckStateChangeListener.
 * The track is slip_blue when on and slip_gray when off; the knob (slip_btn) sits right when on.
 */
public class SlipButton extends View implements View.OnClickListener {

	public interface OnCheckStateChangeListener {
		void onChanged(View v, boolean checkState);
	}

	boolean checked;
	Drawable knob;
	OnCheckStateChangeListener listener;

	public SlipButton(Context context) {
		this(context, null);
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		knob = getResources().getDrawable(R.drawable.slip_btn);
		setBackgroundResource(R.drawable.slip_gray);
		setOnClickListener(this);
	}

	public void setOnCheckStateChangeListener(OnCheckStateChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		checked = !checked;
		setBackgroundResource(checked ? R.drawable.slip_blue : R.drawable.slip_gray);
		// invalidate is needed because the knob position is computed from checked in onDraw; the
		// background swap alone would not move the knob.
		invalidate();
		// The listener is told after the view is updated, with the new state.
		if (listener != null)
			listener.onChanged(this, checked);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Default size is 56 by 28 dp, for example 112 by 56 px at density 2; resolveSize lets an
		// exact or smaller parent spec override it.
		setMeasuredDimension(resolveSize((int) (56 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = getHeight();
		// The knob is a square as tall as the view. When on, its left edge is width minus height:
		// 112 - 56 = 56, so it touches the right end.
		int left = checked ? getWidth() - h : 0;
		knob.setBounds(left, 0, left + h, h);
		knob.draw(canvas);
	}
}
