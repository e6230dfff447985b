/*
 * Builds every item view at once from the adapter into one horizontal LinearLayout inside the
 * scroll view, with no recycling. No observer is registered on the adapter, so changed data shows
 * only after setAdapter is called again.
 */
package com.bririrex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontally scrolling row holding one view per adapter item. The item click listener gets
 * no parent AdapterView (null), the item's view, its position and its id.
 */
public class LandscapeListView extends HorizontalScrollView {

	LinearLayout container;
	ListAdapter adapter;
	AdapterView.OnItemClickListener onItemClickListener;

	public LandscapeListView(Context context) {
		this(context, null);
	}

	public LandscapeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		// The container wraps its width so the row can grow past the screen and scroll sideways;
		// it fills the view's height.
		addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		// Old item views are dropped first, so a second setAdapter call replaces the row rather
		// than appending to it.
		container.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			// convertView is null, so the adapter must build a fresh view for each item.
			final View item = adapter.getView(i, null, container);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener and the adapter are read at click time, so a listener set after
					// setAdapter still receives clicks.
					if (onItemClickListener != null)
						onItemClickListener.onItemClick(null, item, position, LandscapeListView.this.adapter.getItemId(position));
				}
			});
			container.addView(item);
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		onItemClickListener = listener;
	}
}
