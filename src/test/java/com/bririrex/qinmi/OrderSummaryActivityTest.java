/*
 * Tests the monthly bill screen. Paid orders are placed this month and one is moved back 40 days.
 * The screen must show one table per month, newest month first, each with a header, a row per
 * category and a totals row; rowTexts reads the four cells of a row. A second test builds an
 * ExcelLayout in code and draws it before it has any columns.
 */
package com.bririrex.qinmi;

import static com.bririrex.qinmi.StaffListActivityTest.column;
import static com.bririrex.qinmi.StaffListActivityTest.views;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bririrex.data.UserAccount;
import com.bririrex.views.ExcelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OrderSummaryActivityTest extends AppTestCase {

	private static List<String> rowTexts(ExcelLayout table, int row) {
		List<String> texts = new ArrayList<>();
		for (int c = 0; c < 4; c++) texts.add(table.getCell(row, c).getText().toString());
		return texts;
	}

	@Test
	public void billsShowOneTablePerMonthWithCategoriesAndTotals() throws Exception {
		loggedIn();
		server.setPayLimit(UserAccount.account.companyId, 100000);
		String old = OrderListActivityTest.order(1, 1, "送水", 500, 4).get(0);
		// createTime is kept in seconds, so 40 days is 40*24*3600 here, while the month check
		// below uses milliseconds for the same span.
		server.orders.get(old).put("createTime", server.orders.get(old).getLongValue("createTime") - 40L * 24 * 3600);
		OrderListActivityTest.order(2, 1, "送水", 1800, 4);
		OrderListActivityTest.order(1, 2, "订餐", 3000, 5);
		OrderListActivityTest.order(1, 3, "打印", 700, 1); // unpaid: not billed
		OrderSummaryActivity a = Robolectric.buildActivity(OrderSummaryActivity.class).setup().get();
		waitFor("bill/info", () -> column(a, R.id.month_tv).size() == 2);
		java.text.SimpleDateFormat month = new java.text.SimpleDateFormat("yyyy年MM月");
		long now = System.currentTimeMillis();
		assertEquals(Arrays.asList(month.format(now), month.format(now - 40L * 24 * 3600 * 1000)),
				column(a, R.id.month_tv));

		List<android.view.View> tables = views(a, R.id.excel_layout);
		ExcelLayout thisMonth = (ExcelLayout) tables.get(0), lastMonth = (ExcelLayout) tables.get(1);
		// This month has four rows: the header, 订餐, 送水 and the total. The older month has one
		// category, so it has three rows.
		assertEquals(4, thisMonth.getChildCount());
		assertEquals(Arrays.asList("类别", "自付金额", "亲秘支付金额", "总金额"), rowTexts(thisMonth, 0));
		// 订餐 at pay type 5 falls under 亲秘支付金额 and 送水 at pay type 4 under 自付金额. This month that
		// gives 2 × ￥18.00 = ￥36.00, plus ￥30.00, for ￥66.00.
		assertEquals(Arrays.asList("订餐", "￥0.00", "￥30.00", "￥30.00"), rowTexts(thisMonth, 1));
		assertEquals(Arrays.asList("送水", "￥36.00", "￥0.00", "￥36.00"), rowTexts(thisMonth, 2));
		assertEquals(Arrays.asList("合计", "￥36.00", "￥30.00", "￥66.00"), rowTexts(thisMonth, 3));
		assertEquals(3, lastMonth.getChildCount());
		assertEquals(Arrays.asList("合计", "￥5.00", "￥0.00", "￥5.00"), rowTexts(lastMonth, 2));
	}

	@Test
	public void tableMadeInCodeDrawsBeforeItHasColumns() {
		ExcelLayout table = new ExcelLayout(RuntimeEnvironment.getApplication());
		table.layout(0, 0, 100, 40);
		table.draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
		// With no columns the table still holds one child, and drawing it completes.
		assertEquals(1, table.getChildCount());
	}
}
