package com.bririrex.chat;

import static com.bririrex.chat.DemandCardTest.openChat;
import static com.bririrex.chat.DemandCardTest.row;
import static com.bririrex.chat.DemandCardTest.sentBy;
import static com.bririrex.chat.DemandCardTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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

	static JSONArray page(String content, long cents) {
		return JSON.parseArray("[{key:'content',name:'服务内容',dataType:'string',value:'" + content + "'},"
				+ "{key:'price',name:'价格',dataType:'price',value:" + cents + "}]");
	}

	/** Sends a one-page service card, taps its pay button and opens the confirm screen as the chat starts it. */
	static ConfirmPayActivity payScreen(ChatActivity chat, String content, long cents) {
		JSONArray pages = new JSONArray();
		pages.add(page(content, cents));
		server.sendServiceCard(UserAccount.account.uid, 3, "订餐", pages);
		waitFor("the service card", () -> row(chat, "服务内容：" + content) != null);
		row(chat, "服务内容：" + content).findViewById(R.id.confirm_btn).performClick();
		Intent intent = shadowOf(chat).getNextStartedActivityForResult().intent;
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

	static JSONObject lastOrder() {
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
		ConfirmPayActivity pay = payScreen(chat, "午餐套餐", 3000);
		View card = row(chat, "服务内容：午餐套餐");
		assertTrue(texts(card).contains("价格：￥30.00"));
		assertFalse(texts(card).contains("方案编号"));
		assertEquals("服务内容：午餐套餐\n价格：￥30.00\n", texts(pay.findViewById(R.id.attrs_layout)));
		assertTrue(((CheckedTextView) pay.findViewById(R.id.weixinpay_ctv)).isChecked());

		payWith(pay, R.id.otherpay_ctv);
		assertEquals("该订单金额已超过亲秘垫付额度：￥20.00\n请选择其他支付方式。", ShadowToast.getTextOfLatestToast());
		assertEquals(null, lastOrder());

		payWith(pay, R.id.alipay_ctv);
		waitForToast("支付失败");
		assertEquals(1, lastOrder().getIntValue("payType"));

		payWith(pay, R.id.weixinpay_ctv);
		waitFor("WeChat", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent wx = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), wx.getComponent().getClassName());
		Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup();
		assertEquals("微信支付失败", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());

		payWith(pay, R.id.on_delivery_ctv);
		waitForToast("下单成功，您可以在聊天界面右上角用户信息->历史订单查看");
		String orderId = lastOrder().getString("orderId");
		assertEquals(4, lastOrder().getIntValue("payType"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(pay.isFinishing());
		Intent grade = shadowOf(pay).getNextStartedActivity();
		assertEquals(GradeActivity.class.getName(), grade.getComponent().getClassName());

		shadowOf(chat).receiveResult(pay.getIntent(), Activity.RESULT_OK, shadowOf(pay).getResultIntent());
		waitFor("the payment in the chat", () -> sentBy(uid, "[用户已支付，支付方式：货到付款，订单号：" + orderId + "]") != null);
		assertEquals(View.GONE, row(chat, "服务内容：午餐套餐").findViewById(R.id.confirm_btn).getVisibility());

		GradeActivity grading = Robolectric.buildActivity(GradeActivity.class, grade).setup().get();
		((RatingBar) grading.findViewById(R.id.rating_bar)).setRating(4);
		grading.findViewById(R.id.submit_btn).performClick();
		waitForToast("评分成功");
		assertTrue(grading.isFinishing());
		assertEquals(4, server.orders.get(orderId).getIntValue("evaluatedService"));
	}
}
