/*
 * Tests the demand card and holds helpers shared by the other chat tests. openChat logs in, sets
 * the company's pay limit on the server and waits until the chat has greeted the staff. sentBy
 * searches what the server received, row lays out the chat list and finds a row by text, and
 * stepWheel drives a wheel dialog. In the test, a card sent by the server is shown and edited in
 * ModifyDemandCardActivity; the edit is returned to the chat and then confirmed back as a type
 * 11003 message.
 */
package com.bririrex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.TimeUtils;
import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.R;

import java.util.Calendar;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DemandCardTest extends AppTestCase {

	/** Opens the chat as the app does after login and waits until it is connected to the server. */
	static ChatActivity openChat() throws Exception {
		return openChat(0);
	}

	/** Opens the chat for a new secretary whose company may pay up to payLimit cents (qinmi pay). */
	static ChatActivity openChat(long payLimit) throws Exception {
		loggedIn();
		server.setPayLimit(UserAccount.account.companyId, payLimit);
		String uid = UserAccount.account.uid;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("send_to", UserAccount.account.customerServiceUid);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		// Waits for the greeting and also for the pay limit to reach the account, so the account
		// state is current when the chat is returned.
		waitFor("the chat to greet the staff", () -> sentBy(uid, "用户已进入应用") != null && UserAccount.account.qinmiPayLimit == payLimit);
		return chat;
	}

	/** The last message of uid that reached the staff and holds text, or null. */
	static JSONObject sentBy(String uid, String text) {
		synchronized (server) {
			// Searches newest first, so the latest matching message wins.
			for (int i = server.received.size() - 1; i >= 0; i--) {
				JSONObject m = server.received.get(i).getJSONObject("message");
				if (uid.equals(m.getString("from")) && m.toJSONString().contains(text)) return m;
			}
		}
		return null;
	}

	/** The shown list row holding text and (unless id is 0) a view with the id, or null. */
	static View row(ChatActivity chat, String text, int id) {
		// An exact 1080x20000 measure and layout gives the list room to create a child view for
		// every row that fits, and only children are searched; "" as text matches any row.
		chat.listView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		chat.listView.layout(0, 0, 1080, 20000);
		for (int i = 0; i < chat.listView.getChildCount(); i++) {
			View v = chat.listView.getChildAt(i);
			if (texts(v).contains(text) && (id == 0 || v.findViewById(id) != null)) return v;
		}
		return null;
	}

	static String texts(View v) {
		// A TextView, EditText included, gives its own text and a newline and ends the recursion;
		// other leaf views add nothing.
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Opens the field's wheel dialog, taps the lower half of one wheel (its next item) and confirms. */
	static String stepWheel(TextView field, int wheelId) {
		field.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// readable on the dialog's dark background: the wheel draws its own, far from its text's shade
		TextView wheel = dialog.findViewById(wheelId);
		// The wheel's background and text luminance must differ by more than half the 0 to 1
		// scale.
		assertTrue(Math.abs(shade(((ColorDrawable) wheel.getBackground()).getColor()) - shade(wheel.getCurrentTextColor())) > 0.5);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 100000, 0));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-looper tasks so the field shows the confirmed value before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return field.getText().toString();
	}

	static double shade(int color) {
		// Weighted luminance from 0 for black to 1 for white; for example pure red gives 0.299.
		return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
	}

	/**
	 * One day in milliseconds.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	@Test
	public void demandCardShowsFieldsModifiesThemAndGoesBackConfirmed() throws Exception {
		ChatActivity chat = openChat();
		String uid = UserAccount.account.uid;
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, 1);
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 10, 0, 0, 0);
		// Midnight on the 10th of next month; Calendar.set leaves the milliseconds in place, so
		// dividing and multiplying by 1000 drops them.
		long date = c.getTimeInMillis() / 1000 * 1000;
		// 9 h 30 min after that midnight, shown as 09:30.
		long datetime = date + 9 * 3600 * 1000L + 30 * 60 * 1000L;
		JSONArray attrs = JSON.parseArray("[{key:'addr',name:'地址',dataType:'string',value:'国贸'},"
				+ "{key:'count',name:'人数',dataType:'int',value:3},{key:'budget',name:'预算',dataType:'float',value:12.5},"
				+ "{key:'day',name:'日期',dataType:'date',value:" + date + "},{key:'time',name:'送达',dataType:'datetime',value:" + datetime + "},"
				+ "{key:'note',name:'备注',dataType:'string'}]");
		server.sendDemandCard(uid, 3, "订餐", attrs);
		waitFor("the card", () -> row(chat, "订餐", 0) != null);
		View card = row(chat, "订餐", 0);
		String shown = texts(card.findViewById(R.id.attrs_layout));
		String day = TimeUtils.timestampToDateString(date, "yyyy年MM月dd日");
		// An attribute with no value is shown as [请补充].
		assertEquals("地址：国贸\n人数：3\n预算：12.5\n日期：" + day + "\n送达：" + day + " 09:30\n备注：[请补充]\n", shown);

		card.findViewById(R.id.modify_btn).performClick();
		// The modify button starts ModifyDemandCardActivity for a result, which is built here from
		// the same intent.
		Intent modifyIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
		ModifyDemandCardActivity modify = Robolectric.buildActivity(ModifyDemandCardActivity.class, modifyIntent).setup().get();
		assertEquals("订餐", ((TextView) modify.findViewById(R.id.service_name_tv)).getText().toString());
		LinearLayout rows = modify.findViewById(R.id.attrs_layout);
		assertEquals("国贸", value(rows, 0).getText().toString());
		((EditText) value(rows, 0)).setText("望京");
		((EditText) value(rows, 1)).setText("5");
		((EditText) value(rows, 2)).setText("20.75");
		String nextDay = TimeUtils.timestampToDateString(date + DAY, "yyyy年MM月dd日");
		assertEquals(nextDay, stepWheel(value(rows, 3), R.id.day_wheel));
		// One step of the minute wheel turns 09:30 into 09:31 on the same day.
		assertEquals(day + " 09:31", stepWheel(value(rows, 4), R.id.minu_wheel));
		((EditText) value(rows, 5)).setText("少辣");
		modify.findViewById(R.id.ok_btn).performClick();
		assertTrue(modify.isFinishing());

		// The edit screen's result code and intent are passed to the chat by hand.
		shadowOf(chat).receiveResult(modifyIntent, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
		card = row(chat, "订餐", 0);
		assertEquals("地址：望京\n人数：5\n预算：20.75\n日期：" + nextDay + "\n送达：" + day + " 09:31\n备注：少辣\n",
				texts(card.findViewById(R.id.attrs_layout)));

		card.findViewById(R.id.confirm_btn).performClick();
		// After confirming, the card's button row is hidden.
		assertEquals(View.GONE, card.findViewById(R.id.btn_layout).getVisibility());
		waitFor("the confirmed card at the staff", () -> sentBy(uid, "\"type\":11003") != null && sentBy(uid, "用户已确认需求卡") != null);
		JSONArray back = sentBy(uid, "\"type\":11003").getJSONObject("data").getJSONArray("serviceContent");
		// The confirmed values come back typed: date plus one day and datetime plus 60000 ms, one
		// minute.
		assertEquals("望京 5 20.75 " + (date + DAY) + " " + (datetime + 60000) + " 少辣", back.stream()
				.map(a -> String.valueOf(((JSONObject) a).get("value"))).collect(Collectors.joining(" ")));
	}

	/**
	 * The value view of row i in the edit screen's attribute list.
	 */
	static TextView value(LinearLayout rows, int i) {
		return (TextView) rows.getChildAt(i).findViewById(R.id.item_value);
	}
}
