/*
 * Tests the paged order history. order creates n orders through the test server's service card and
 * order/submit, and pullDown replays a finger drag from the top of the list. The first page must
 * show the ten newest orders with pay type, price and contents. Scrolling to the end must load the
 * other two with no duplicates, and a pull must reload the first page with a newly placed order at
 * the top.
 */
package com.bririrex.qinmi;

import static com.bririrex.qinmi.StaffListActivityTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bririrex.data.UserAccount;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OrderListActivityTest extends AppTestCase {

	/** Orders n services for the logged-in user as the chat does: a service card from the staff, then order/submit. */
	static List<String> order(int n, int serviceType, String name, long price, int payType) throws Exception {
		JSONArray pages = new JSONArray();
		// Each page is one choice on the card: a content line numbered from 1 and a price in
		// cents, e.g. 1800 is shown as ￥18.00.
		for (int i = 0; i < n; i++)
			pages.add(JSONArray.parseArray("[{key:'content',name:'服务内容',dataType:'string',value:'" + name + (i + 1) + "号'},"
					+ "{key:'price',name:'价格',dataType:'price',value:" + price + "}]"));
		JSONObject card = server.sendServiceCard(UserAccount.account.uid, serviceType, name, pages);
		List<String> ids = new java.util.ArrayList<>();
		for (Object page : pages) {
			// sendServiceCard adds a third entry to each page in place, and its value is the
			// suggestResultId that order/submit is sent with.
			JSONObject sid = (JSONObject) ((JSONArray) page).get(2);
			ids.add(post("order/submit", UserAccount.account.authToken, "uid", UserAccount.account.uid, "companyId",
					UserAccount.account.companyId, "serviceType", serviceType, "serviceRequestId",
					card.getJSONObject("data").getString("serviceRequestId"), "suggestResultId", sid.getString("value"),
					"payType", payType).getJSONObject("data").getString("orderId"));
		}
		return ids;
	}

	/** Drags the list down from its top and lets go, as a finger does. */
	static void pullDown(View list) {
		long t = SystemClock.uptimeMillis();
		// The gesture goes down at y=10, moves in 20-pixel steps from 30 to 1230, and goes up at
		// 1230, with event times rising like a real drag.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 1230; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1230, 0));
	}

	@Test
	public void historyPagesOnAtTheEndAndStartsOverOnPull() throws Exception {
		loggedIn();
		List<String> ids = order(12, 1, "送水", 1800, 4);
		OrderListActivity a = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		waitFor("order/list", () -> column(a, R.id.order_id_tv).size() == 10);
		// Newest first: the twelfth order made, ids index 11, is at the top.
		assertEquals("订单号：" + ids.get(11), column(a, R.id.order_id_tv).get(0));
		assertEquals("付款方式：货到付款", column(a, R.id.pay_type_tv).get(0));
		assertEquals("价格：￥18.00", column(a, R.id.price_tv).get(0));
		assertEquals("订单内容：\n--服务内容：送水12号\n--价格：￥18.00", column(a, R.id.description_tv).get(0));

		PullToRefreshListView ptr = a.findViewById(R.id.listView);
		ListView list = ptr.getRefreshableView();
		int n = list.getAdapter().getCount();
		// Telling the view that the last of the n items is visible and that scrolling has stopped
		// asks it for the next page.
		ptr.onScroll(list, 0, n, n);
		ptr.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("next page", () -> column(a, R.id.order_id_tv).size() == 12);
		List<String> shown = column(a, R.id.order_id_tv);
		assertEquals("订单号：" + ids.get(0), shown.get(11));
		// The set size shows that the twelve ids shown are distinct.
		assertEquals(12, new java.util.HashSet<>(shown).size());

		String newest = order(1, 2, "订餐", 3000, 4).get(0);
		pullDown(ptr);
		// The refresh replaces the list with a fresh first page of ten, puts the new order on top
		// and ends the refreshing state.
		waitFor("refresh", () -> column(a, R.id.order_id_tv).size() == 10);
		assertEquals("订单号：" + newest, column(a, R.id.order_id_tv).get(0));
		assertFalse(ptr.isRefreshing());
	}
}
