/*
 * Opens the service tab of MainContainerActivity and adds grid items to the cart. It checks the
 * count label and the cart list's height, which grows 50 dp per row up to three and a half rows.
 */
package com.bririrex.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.MainContainerActivity;
import com.bririrex.qinmi.MyApplication;
import com.bririrex.qinmi.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServiceListFragmentTest extends AppTestCase {

	@Test
	public void cartCountsItemsAndListHeightStopsAtThreeAndAHalfRows() throws Exception {
		loggedIn();
		MainContainerActivity a = Robolectric.buildActivity(MainContainerActivity.class).setup().get();
		a.switchFragment(1);
		waitFor("service grid", () -> ((GridView) a.findViewById(R.id.service_gv)).getChildCount() > 4);
		GridView grid = (GridView) a.findViewById(R.id.service_gv);
		TextView count = (TextView) a.findViewById(R.id.item_count_tv);
		ListView cart = (ListView) a.findViewById(R.id.listview);

		add(grid, 0, 1);
		waitFor("two in the cart", () -> "2".equals(count.getText().toString()));
		// Two rows give 2 × 50 dp times screenDensity, cut to an int.
		assertEquals((int) (2 * 50 * MyApplication.screenDensity), cart.getLayoutParams().height);

		add(grid, 2, 3, 4);
		waitFor("five in the cart", () -> "5".equals(count.getText().toString()));
		// Five rows would pass the cap, so the height stays at 3.5 × 50 dp while the adapter still
		// holds all 5.
		assertEquals((int) (3.5f * 50 * MyApplication.screenDensity), cart.getLayoutParams().height);
		assertEquals(5, cart.getAdapter().getCount());
	}

	static void add(GridView grid, int... cells) {
		for (int i : cells) {
			View cell = grid.getChildAt(i);
			// Each listed index is a position among the grid's current child views; its cell is
			// tapped, then its add button.
			cell.findViewById(R.id.container_layout).performClick();
			cell.findViewById(R.id.add_btn).performClick();
		}
	}
}
