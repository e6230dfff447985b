/*
 * Drives the service list screen under Robolectric: it taps rows of the service grid and moves the
 * paused main looper's clock forward. The checks are that opening one row's selection layout
 * closes the row that was open before, that the ten-second auto-close restarts with each opening,
 * and that a second tap on an open row closes it. Two small helpers read a row's select layout and
 * advance the looper.
 */
package com.bririrex.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.R;
import com.bririrex.qinmi.ServiceListActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServiceAdapterTest extends AppTestCase {

	@Test
	public void oneRowOpenAtATimeAndTheChoiceClearsAfterTenSeconds() throws Exception {
		loggedIn();
		ServiceListActivity a = Robolectric.buildActivity(ServiceListActivity.class).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.service_gv);
		// Runs the tasks already queued on the main looper so the grid has laid out its child rows
		// before they are tapped.
		shadowOf(Looper.getMainLooper()).idle();

		grid.getChildAt(0).findViewById(R.id.container_layout).performClick();
		idle(Duration.ofSeconds(6));
		// Six seconds after the first tap, row 0 is still inside its ten seconds, so row 0 closing
		// here comes from row 1 opening and not from the timer.
		grid.getChildAt(1).findViewById(R.id.container_layout).performClick();
		idle(Duration.ofMillis(100));
		assertEquals(View.GONE, selectLayout(grid, 0).getVisibility());
		assertEquals(View.VISIBLE, selectLayout(grid, 1).getVisibility());

		// the countdown restarted with the second opening
		idle(Duration.ofSeconds(6));
		assertEquals(View.VISIBLE, selectLayout(grid, 1).getVisibility());
		// The earlier 0.1 s and 6 s plus these 5 s put 11.1 s after the second tap, past the ten
		// seconds, so row 1 is now expected to be closed.
		idle(Duration.ofSeconds(5));
		assertEquals(View.GONE, selectLayout(grid, 1).getVisibility());

		// tapping an open row closes it
		grid.getChildAt(2).findViewById(R.id.container_layout).performClick();
		// Two taps with no time between them: the first opens row 2 and the second must close it
		// again.
		grid.getChildAt(2).findViewById(R.id.container_layout).performClick();
		idle(Duration.ofMillis(100));
		assertEquals(View.GONE, selectLayout(grid, 2).getVisibility());
	}

	static View selectLayout(GridView grid, int i) {
		return grid.getChildAt(i).findViewById(R.id.select_layout);
	}

	static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}
}
