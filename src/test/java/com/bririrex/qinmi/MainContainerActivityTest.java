/*
 * Walks the main container end to end. The home fragment shows first with the service list hidden,
 * its banner and panels react to taps, and the service button swaps the two fragments. In the
 * service grid, tapping a cell shows its controls; add puts the supply in the cart with a flying
 * image that lands on the count. The cart list then shows that supply, and modify opens the
 * check/modify screen with the service as JSON. idle advances the main looper's clock by the given
 * milliseconds, so timed posts and animations run.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainContainerActivityTest extends AppTestCase {

	@Test
	public void homePanelsThenServiceGridAddsToCartAndOpensModify() throws Exception {
		loggedIn();
		MainContainerActivity a = Robolectric.buildActivity(MainContainerActivity.class).setup().get();
		Fragment home = a.getSupportFragmentManager().findFragmentById(R.id.home_fragment);
		Fragment services = a.getSupportFragmentManager().findFragmentById(R.id.servicelist_fragment);
		assertTrue(services.isHidden());
		assertFalse(home.isHidden());

		// home: banner, panels, user-info link
		WebView banner = (WebView) a.findViewById(R.id.webview);
		assertEquals("http://app.example/banner.php", shadowOf(banner).getLastLoadedUrl());
		// The banner height is 40% of the screen width, truncated to int, e.g. a width of 1080
		// gives 432.
		assertEquals((int) (MyApplication.screenWidth * 0.4), banner.getLayoutParams().height);
		// The panels exclude each other: opening one hides the other.
		a.findViewById(R.id.more_bg_img).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.more_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.company_layout).getVisibility());
		a.findViewById(R.id.company_bg_img).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.company_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.more_layout).getVisibility());
		home.getView().findViewById(R.id.right_tv).performClick();
		assertEquals(UserInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// service list: pick the first supply, add it to the cart
		home.getView().findViewById(R.id.service_bg_img).performClick();
		// The fragment swap gets 300 ms of looper time before visibility is checked.
		idle(300);
		assertTrue(home.isHidden());
		assertFalse(services.isHidden());
		View root = services.getView();
		GridView grid = (GridView) root.findViewById(R.id.service_gv);
		assertEquals(10, grid.getAdapter().getCount());
		View cell = grid.getChildAt(0);
		assertEquals("桶装水", ((TextView) cell.findViewById(R.id.service_name_tv)).getText().toString());
		// Tapping the cell's container shows its select layout, and the add and modify buttons are
		// used after that.
		cell.findViewById(R.id.container_layout).performClick();
		assertEquals(View.VISIBLE, cell.findViewById(R.id.select_layout).getVisibility());
		cell.findViewById(R.id.add_btn).performClick();
		assertEquals(View.VISIBLE, root.findViewById(R.id.cart_list_layout).getVisibility());
		// 100 ms in, the flying image is visible; the count reads 1 only once it lands, and then
		// the image is hidden again.
		idle(100);
		assertEquals(View.VISIBLE, root.findViewById(R.id.cart_anim_img).getVisibility());
		TextView count = (TextView) root.findViewById(R.id.item_count_tv);
		waitFor("the flying image to land", () -> "1".equals(count.getText().toString()));
		assertEquals(View.GONE, root.findViewById(R.id.cart_anim_img).getVisibility());

		// the cart list shows the supply
		root.findViewById(R.id.bottom_cart_layout).performClick();
		idle(100);
		ListView cart = (ListView) root.findViewById(R.id.listview);
		assertEquals(View.VISIBLE, cart.getVisibility());
		assertEquals(1, cart.getAdapter().getCount());
		assertEquals("桶装水", ((TextView) cart.getChildAt(0).findViewById(R.id.name_tv)).getText().toString());
		// The top cart icon closes the list that the bottom bar opened.
		root.findViewById(R.id.top_cart_img).performClick();
		assertEquals(View.GONE, cart.getVisibility());

		// modify opens the check/modify screen with the supply
		cell = grid.getChildAt(1);
		cell.findViewById(R.id.container_layout).performClick();
		cell.findViewById(R.id.modify_btn).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CheckModifyServiceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("矿泉水", JSON.parseObject(next.getStringExtra(CheckModifyServiceActivity.EXTRA_SERVICE_INFO)).getString("serviceName"));
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
