/*
 * Tests the service-choice flow of the chat screen against the shared test server. The user picks
 * a service from the grid and the choice reaches the staff. When that staff is off duty, the
 * dispatcher answer (type 2) moves the user to the other staff, and a console assignment (type 5)
 * moves the user back. After a pause and resume, the advertisement banner shows and rotates the
 * configured texts.
 */
package com.bririrex.chat;

import static com.bririrex.chat.ChatTextTest.open;
import static com.bririrex.chat.ChatTextTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ChatServiceTest extends AppTestCase {

	static String text(ChatActivity chat, int id) {
		return ((TextView) chat.findViewById(id)).getText().toString();
	}

	/**
	 * Fills the input field and taps send, as a user would.
	 */
	static void type(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.input_et)).setText(text);
		chat.findViewById(R.id.send_btn).performClick();
	}

	@Test
	public void pickedServiceIsSentAndDispatcherAnswersSetTheStaff() throws Exception {
		JSONObject me = loggedIn();
		String uid = me.getString("uid"), first = me.getString("customServiceUid");
		// Takes whichever of the two staff uids is not the one first assigned.
		String other = first.equals("9000000001") ? "9000000002" : "9000000001";
		ActivityController<ChatActivity> c = open(first);
		ChatActivity chat = c.get();
		GridView grid = chat.findViewById(R.id.service_gv);
		// The grid fills in asynchronously and is expected to hold 8 services.
		waitFor("service grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 8);
		assertEquals("您好，请选择您需要的服务", text(chat, R.id.msg_tv));
		waitFor("connect notice", () -> texts(first).stream().anyMatch(t -> t.contains("用户已进入应用")));

		// the dispatcher (type 2) hands the user to the staff on duty
		server.setOnDuty(first, false);
		// The finally block puts the staff back on duty, so a failed assertion does not leave the
		// server changed.
		try {
			// Clicks position 1 with a view built by the adapter for that position; that position
			// is expected to be 快递.
			grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
			assertEquals("快递", text(chat, R.id.selected_service_tv));
			assertEquals("请告诉我们寄件地址和收件地址", text(chat, R.id.prompt_tv));
			waitFor("choice at the staff", () -> texts(first).contains("[用户选择了：快递]"));
			waitFor("dispatcher's answer", () -> texts(first).contains("[该安卓用户目前被转接，由 " + other + " 服务]"));
		} finally {
			server.setOnDuty(first, true);
		}
		type(chat, "寄一份文件");
		waitFor("text at the new staff", () -> texts(other).contains("寄一份文件"));

		// the console hands the user back (type 5)
		server.assignStaff(uid, first, 2);
		// The answer to the console's assignment reaches the staff who served until now.
		waitFor("type 5 answer", () -> texts(other).contains("[该安卓用户目前被转接，由 " + first + " 服务]"));
		type(chat, "再寄一份");
		waitFor("text at the assigned staff", () -> texts(first).contains("再寄一份"));
		// back from another screen the banner rotates the config's texts
		c.pause().resume();
		// Runs the queued main-looper tasks so the banner shows its first text.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("亲秘为您的公司提供一站式行政服务", text(chat, R.id.advertise_tv));
		// Seven seconds later the banner is expected to have moved on to the config's next text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals("工作日8-20点在线", text(chat, R.id.advertise_tv));
	}
}
