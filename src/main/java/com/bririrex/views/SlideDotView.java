/*
 * Page indicator built from plain ImageViews. init adds the dots, and setSelected swaps every
 * dot's drawable, comparing each child's index with the chosen one.
 */
package com.bririrex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bririrex.qinmi.R;

/**
 * A row of page dots; the selected page's dot is highlighted.
 */
public class SlideDotView extends LinearLayout {

	public SlideDotView(Context context) {
		this(context, null);
	}

	public SlideDotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	/** Adds count dots, none selected. */
	public void init(int count) {
		// Each dot is 8 dp square, with half its size as margin on each side; at density 2 that
		// gives 16 px dots with 8 px margins, so 16 px between neighbouring dots.
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		// Dots are appended to any existing children, so calling init twice doubles the row.
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			dot.setImageResource(R.drawable.dot_unselect);
			LayoutParams lp = new LayoutParams(size, size);
			lp.leftMargin = lp.rightMargin = size / 2;
			addView(dot, lp);
		}
	}

	public void setSelected(int index) {
		// An index outside 0 to childCount-1 leaves every dot unselected.
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setImageResource(i == index ? R.drawable.dot_select : R.drawable.dot_unselect);
		}
	}
}
