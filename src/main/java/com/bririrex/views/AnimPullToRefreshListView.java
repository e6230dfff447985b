/*
 * Pull-to-refresh list that keeps all of PullToRefreshListView's behaviour and only changes which
 * loading layout is built for the pull header and footer.
 */
package com.bririrex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.AnimLoadingLayout;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

/**
 * Pull-to-refresh list whose header and footer are AnimLoadingLayouts.
 */
public class AnimPullToRefreshListView extends PullToRefreshListView {

	public AnimPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
		// The layout is built for the given mode and for the list's own scroll direction.
		LoadingLayout layout = new AnimLoadingLayout(context, mode, getPullToRefreshScrollDirection(), attrs);
		// INVISIBLE keeps the layout's space in the layout but draws nothing until something makes
		// it visible.
		layout.setVisibility(View.INVISIBLE);
		return layout;
	}
}
