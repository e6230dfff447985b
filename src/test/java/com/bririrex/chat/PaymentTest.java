/*
 * Drives the service-card payment flow against the shared Backend server. A card sent by the
 * server shows in the chat, and its confirm button opens ConfirmPayActivity. Each pay option is
 * tried and its order checked in server.orders, then the result goes back to the chat and on to
 * grading. confirm builds the pay screen directly for message 4, and finished checks the common
 * success ending. The helpers read UserAccount.account, so an account must be logged in first.
 */
package com.bririrex.chat;

import static com.bririrex.chat.DemandCardTest.openChat;
import static com.bririrex.chat.DemandCardTest.row;
import static com.bririrex.chat.DemandCardTest.sentBy;
import static com.bririrex.chat.DemandCardTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.RatingBar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bririrex.data.UserAccount;
import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.GradeActivity;
import com.bririrex.qinmi.R;
import com.bririrex.qinmi.wxapi.WXPayEntryActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends AppTestCase {

	/** A service card of one page; the server adds its suggestResultId. */
	static JSONArray card(String content, long cents) {
		JSONArray pages = new JSONArray();
		// Each page is a list of fields; the price field carries cents, so 3000 is shown as
		// ￥30.00.
		pages.add(JSON.parseArray("[{key:'content',name:'服务内容',dataType:'string',value:'" + content + "'},"
				+ "{key:'price',name:'价格',dataType:'price',value:" + cents + "}]"));
		server.sendServiceCard(UserAccount.account.uid, 7, "复印", pages);
		return pages;
	}

	/** The confirm screen for a card's page as ChatActivity starts it for message 4, without the chat. */
	static ConfirmPayActivity confirm(long cents, long payLimit) throws Exception {
		loggedIn();
		// The limit is set on the server for the company and on the in-memory account, so the app
		// and the server start from the same value.
		server.setPayLimit(UserAccount.account.companyId, payLimit);
		UserAccount.account.qinmiPayLimit = payLimit;
		// Only the card's first page is passed, as a JSON string; R1, service type 7 and index 4
		// come back in the order and in the result intent.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmPayActivity.class)
				.putExtra(ConfirmPayActivity.EXTRA_ATTR, card("复印 100 页", cents).getJSONArray(0).toJSONString())
				.putExtra(ConfirmPayActivity.EXTRA_REQUEST_ID, "R1")
				.putExtra(ConfirmPayActivity.EXTRA_SERVICE_TYPE, 7)
				.putExtra(ConfirmPayActivity.EXTRA_MESSAGE_INDEX, 4);
		return Robolectric.buildActivity(ConfirmPayActivity.class, intent).setup().get();
	}

	static void payWith(ConfirmPayActivity pay, int option) {
		pay.findViewById(option).performClick();
		assertTrue(((CheckedTextView) pay.findViewById(option)).isChecked());
		pay.findViewById(R.id.confirm_btn).performClick();
	}

	static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the success toast and the 2 s pause; checks the grade screen opens and answers the result for the chat. */
	static Intent finished(ConfirmPayActivity pay, String payType, int messageIndex) {
		waitForToast("下单成功，您可以在聊天界面右上角用户信息->历史订单查看");
		// Moves the main looper clock 2 s ahead so the delayed finish and the start of
		// GradeActivity run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(pay.isFinishing());
		assertEquals(GradeActivity.class.getName(), shadowOf(pay).peekNextStartedActivity().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		Intent result = shadowOf(pay).getResultIntent();
		assertEquals(messageIndex, result.getIntExtra("message_index", -1));
		assertEquals(payType, result.getStringExtra("payType"));
		return result;
	}

	static JSONObject order(Intent result) {
		return result.getStringExtra("orderId") == null ? null : server.orders.get(result.getStringExtra("orderId"));
	}

	static JSONObject lastOrder() {
		// Walks orders while holding the server's monitor; the answer is the last matching entry
		// in the map's iteration order, or null when the account has none.
		synchronized (server) {
			JSONObject last = null;
			for (JSONObject o : server.orders.values())
				if (o.getString("uid").equals(UserAccount.account.uid)) last = o;
			return last;
		}
	}

	@Test
	public void serviceCardIsPaidOnDeliveryAfterRefusedAndUnpaidOptionsThenGraded() throws Exception {
		ChatActivity chat = openChat(2000);
		String uid = UserAccount.account.uid;
		// 3000 cents shows as ￥30.00; the card has no plan-number field, so no 方案编号 line appears.
		card("午餐套餐", 3000);
		waitFor("the service card", () -> row(chat, "服务内容：午餐套餐", 0) != null);
		View cardView = row(chat, "服务内容：午餐套餐", 0);
		assertTrue(texts(cardView).contains("价格：￥30.00"));
		assertFalse(texts(cardView).contains("方案编号"));
		cardView.findViewById(R.id.confirm_btn).performClick();
		// Robolectric records started activities without running them, so the pay screen is built
		// from the captured intent.
		Intent payIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
		ConfirmPayActivity pay = Robolectric.buildActivity(ConfirmPayActivity.class, payIntent).setup().get();
		assertEquals("服务内容：午餐套餐\n价格：￥30.00\n", texts(pay.findViewById(R.id.attrs_layout)));
		assertTrue(((CheckedTextView) pay.findViewById(R.id.weixinpay_ctv)).isChecked());

		// ￥30.00 is over the ￥20.00 limit named in the toast, so company pay is refused before any
		// order reaches the server.
		payWith(pay, R.id.otherpay_ctv);
		assertEquals("该订单金额已超过亲秘垫付额度：￥20.00\n请选择其他支付方式。", ShadowToast.getTextOfLatestToast());
		assertNull(lastOrder());

		// The order is created with payType 1 before Alipay reports failure, so it exists although
		// unpaid.
		payWith(pay, R.id.alipay_ctv);
		waitForToast("支付失败");
		assertEquals(1, lastOrder().getIntValue("payType"));

		// Cleared so the wait below sees only the activity started by the WeChat choice.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		payWith(pay, R.id.weixinpay_ctv);
		waitFor("WeChat", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent wx = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), wx.getComponent().getClassName());
		// WXPayEntryActivity reports the WeChat failure, and the pay screen stays open for another
		// choice.
		Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup();
		assertEquals("微信支付失败", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());

		// Cash on delivery gives payType 4; the expected message index is read from the chat's own
		// intent.
		payWith(pay, R.id.on_delivery_ctv);
		Intent result = finished(pay, "货到付款", payIntent.getIntExtra("message_index", -1));
		String orderId = result.getStringExtra("orderId");
		assertEquals(4, order(result).getIntValue("payType"));
		// Passing the result to the chat posts the payment line with the order id and hides the
		// card's confirm button.
		shadowOf(chat).receiveResult(payIntent, Activity.RESULT_OK, result);
		waitFor("the payment in the chat", () -> sentBy(uid, "[用户已支付，支付方式：货到付款，订单号：" + orderId + "]") != null);
		assertEquals(View.GONE, row(chat, "服务内容：午餐套餐", 0).findViewById(R.id.confirm_btn).getVisibility());

		// A rating of 4 on the grade screen is stored on the order as evaluatedService.
		GradeActivity grading = Robolectric.buildActivity(GradeActivity.class, shadowOf(pay).getNextStartedActivity()).setup().get();
		((RatingBar) grading.findViewById(R.id.rating_bar)).setRating(4);
		grading.findViewById(R.id.submit_btn).performClick();
		waitForToast("评分成功");
		assertTrue(grading.isFinishing());
		assertEquals(4, server.orders.get(orderId).getIntValue("evaluatedService"));
	}

	@Test
	public void cardPagesShowAgainAfterSwipingAwayAndBack() throws Exception {
		ChatActivity chat = openChat();
		JSONArray pages = new JSONArray();
		for (String s : new String[]{"甲", "乙", "丙"})
			pages.add(JSON.parseArray("[{key:'content',name:'服务内容',dataType:'string',value:'" + s + "'}]"));
		server.sendServiceCard(UserAccount.account.uid, 7, "复印", pages);
		waitFor("the service card", () -> row(chat, "服务内容：甲", 0) != null);
		ViewPager pager = row(chat, "服务内容：甲", 0).findViewById(R.id.viewpager);
		// Item 2 is two pages from item 0, and ViewPager keeps one page on each side by default,
		// so page 0's view is dropped here and must be rebuilt on return.
		pager.setCurrentItem(2, false);
		assertFalse(texts(pager).contains("服务内容：甲"));
		pager.setCurrentItem(0, false);
		assertTrue(texts(pager).contains("服务内容：甲"));
	}

	@Test
	public void companyPayWithinLimitIsChargedToTheCompany() throws Exception {
		// The 5000 limit covers the 3000 price, so the company's qinmiPay falls to 5000 − 3000 =
		// 2000; the order records payType 5, service type 7 and request R1.
		ConfirmPayActivity pay = confirm(3000, 5000);
		payWith(pay, R.id.otherpay_ctv);
		JSONObject order = order(finished(pay, "代付", 4));
		assertEquals("5 7 R1", order.get("payType") + " " + order.get("serviceType") + " " + order.get("serviceRequestId"));
		assertEquals(2000, server.companies.get(UserAccount.account.companyId).getLongValue("qinmiPay"));
	}

	@Test
	public void freeServiceNeedsNoPaymentAndNoLimitHidesCompanyPay() throws Exception {
		// A price of 0 hides the pay options and the price line, and a limit of 0 hides company
		// pay; confirm then places an on-delivery order.
		ConfirmPayActivity pay = confirm(0, 0);
		assertEquals(View.GONE, pay.findViewById(R.id.pay_layout).getVisibility());
		assertEquals(View.GONE, pay.findViewById(R.id.otherpay_ctv).getVisibility());
		assertFalse(texts(pay.findViewById(R.id.attrs_layout)).contains("价格"));
		pay.findViewById(R.id.confirm_btn).performClick();
		assertEquals(4, order(finished(pay, "货到付款", 4)).getIntValue("payType"));
	}

	@Test
	public void alipayPendingAndPaidResultsAndServerRefusalAreTold() throws Exception {
		ConfirmPayActivity pay = confirm(3000, 0);
		pay.findViewById(R.id.alipay_ctv).performClick();
		// Status 8000 only shows the pending toast and keeps the screen open; status 9000 finishes
		// it as 支付宝支付.
		pay.onAlipayResult(1, "resultStatus={8000};result={};memo={处理中}");
		assertEquals("支付结果确认中", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
		pay.onAlipayResult(1, "resultStatus={9000};result={success=\"true\"};memo={}");
		finished(pay, "支付宝支付", 4);

		pay = confirm(3000, 0);
		// Without the suggestion the screen refers to, the server refuses the order; the failure
		// toast shows and the screen stays open.
		server.suggestions.remove(pay.suggestId);
		payWith(pay, R.id.on_delivery_ctv);
		waitForToast("订单提交失败");
		assertFalse(pay.isFinishing());
	}
}
