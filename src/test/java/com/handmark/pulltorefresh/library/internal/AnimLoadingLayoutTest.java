/*
 * Drives a pull-to-refresh gesture on the order list and checks the animated loading header. While
 * pulling, it shows the image and hides progress. Once refreshing, the header inside the list
 * shows progress instead. The test waits for the first page to load, so the refresh it checks is
 * the one the gesture starts.
 */
package com.handmark.pulltorefresh.library.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.OrderListActivity;
import com.bririrex.qinmi.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AnimLoadingLayoutTest extends AppTestCase {

	@Test
	public void headerShowsImageWhilePullingAndProgressWhileRefreshing() throws Exception {
		loggedIn();
		OrderListActivity a = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.listView);
		waitFor("first page", () -> !ptr.isRefreshing());
		// Child 0 of the pull-to-refresh view is the header used during the pull.
		AnimLoadingLayout header = (AnimLoadingLayout) ptr.getChildAt(0);

		// All events share one timestamp. The moves go from y 150 to 900 in steps of 50, a drag of
		// 800 pixels below the down point at 100.
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 900; y += 50)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		assertEquals(View.VISIBLE, header.mHeaderImage.getVisibility());
		assertEquals(View.GONE, header.mHeaderProgress.getVisibility());

		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
		assertTrue(ptr.isRefreshing());
		ListView lv = ptr.getRefreshableView();
		// While refreshing, the visible header is the list's own header view at adapter position
		// 0, wrapped in a FrameLayout. It is a different object from the one read before.
		FrameLayout frame = (FrameLayout) ((HeaderViewListAdapter) lv.getAdapter()).getView(0, null, lv);
		AnimLoadingLayout refreshing = (AnimLoadingLayout) frame.getChildAt(0);
		assertEquals(View.VISIBLE, refreshing.getVisibility());
		assertEquals(View.GONE, refreshing.mHeaderImage.getVisibility());
		assertEquals(View.VISIBLE, refreshing.mHeaderProgress.getVisibility());
		// Waits for the refresh to end, so its request has finished before the test returns.
		waitFor("refreshed page", () -> !ptr.isRefreshing());
	}
}
