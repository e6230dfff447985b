/*
 * Tests the text chat end to end against the shared test server. A sent text reaches the staff and
 * gets its delivery mark, and the input clears. An incoming text with a link can be copied by long
 * press and opens WebActivity from its span. While the screen is paused, a message raises a
 * notification. The database keeps the conversation, and the title menu clears it. The texts, open
 * and row helpers are also used by other chat tests.
 */
package com.bririrex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bririrex.data.JsonUtils;
import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.R;
import com.bririrex.qinmi.WebActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatTextTest extends AppTestCase {

	/** Texts that reached the staff's topic. */
	public static List<String> texts(String staff) {
		List<String> out = new ArrayList<>();
		// Holds the server's lock while walking its received list, so the walk sees the list in
		// one state.
		synchronized (server) {
			// The trailing slash in the prefix keeps a staff uid from matching a longer uid that
			// starts with it.
			for (JSONObject r : server.received)
				if (r.getString("topic").startsWith("/qinmi/chat/" + staff + "/"))
					out.add(r.getJSONObject("message").getJSONObject("data").getString("text"));
		}
		return out;
	}

	public static ActivityController<ChatActivity> open(String staff) {
		// send_to names the staff to chat with; setup runs create, start and resume.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("send_to", staff);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup();
	}

	static View row(ChatActivity chat, int position) {
		// Builds a fresh row view from the adapter instead of reading the list's children, so no
		// layout pass is needed.
		return chat.messageAdapter.getView(position, null, chat.listView);
	}

	@Test
	public void textChatSendsReceivesKeepsHistoryAndClears() throws Exception {
		JSONObject me = loggedIn();
		String uid = me.getString("uid"), staff = me.getString("customServiceUid");
		ActivityController<ChatActivity> c = open(staff);
		ChatActivity chat = c.get();
		// Sending waits for the connect notice, so the text follows the greeting.
		waitFor("connect notice", () -> texts(staff).stream().anyMatch(t -> t.contains("用户已进入应用")));

		((EditText) chat.findViewById(R.id.input_et)).setText("请帮我订午餐");
		chat.findViewById(R.id.send_btn).performClick();
		waitFor("text at the staff", () -> texts(staff).contains("请帮我订午餐"));
		// The index of the own message just appended, used as the reference for the reply below.
		int mine = chat.messageAdapter.getCount() - 1;
		// The row's progress bar disappears once the message is marked delivered.
		waitFor("delivery mark", () -> row(chat, mine).findViewById(R.id.progressbar).getVisibility() == View.GONE);
		assertEquals("", ((EditText) chat.findViewById(R.id.input_et)).getText().toString());

		server.sendText(uid, "菜单见 http://menu.example/a 请查看");
		// The reply appears one position after the own message.
		waitFor("reply in the list", () -> chat.messageAdapter.getCount() == mine + 2);
		TextView reply = row(chat, mine + 1).findViewById(R.id.msg_tv);
		assertTrue(reply.getText().toString().contains("菜单见"));
		// A long press copies the whole text and shows the 已复制 toast.
		reply.performLongClick();
		assertEquals("已复制", ShadowToast.getTextOfLatestToast());
		ClipboardManager board = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(reply.getText().toString(), board.getPrimaryClip().getItemAt(0).getText().toString());
		// The URL in the reply is turned into a clickable span that opens WebActivity with that
		// url.
		ClickableSpan[] links = ((Spanned) reply.getText()).getSpans(0, reply.length(), ClickableSpan.class);
		links[0].onClick(reply);
		Intent web = shadowOf(chat).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://menu.example/a", web.getStringExtra("url"));

		// in the background a message shows a notification
		c.pause();
		// The screen is paused now, so this message is expected to show a notification.
		server.sendText(uid, "午餐已送到");
		NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notification", () -> shadowOf(nm).getAllNotifications().size() > 0);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("午餐已送到", n.tickerText.toString());
		c.resume();

		// the conversation is kept in the database
		Object stored = ChatManager.instance.databaseHelper.getMessages(chat.chatTopic);
		// Three rows are stored: the own text, the reply and the message received while paused;
		// the connect notice is not among them, and the own text comes first.
		assertEquals(3, JsonUtils.length(stored));
		assertEquals("请帮我订午餐", JsonUtils.getString(JsonUtils.getObject(JsonUtils.getObject(stored, 0), "data"), "text", ""));

		// A long press on the navigation bar's center image opens a menu whose item 2 clears the
		// conversation from both the adapter and the database.
		chat.navigationBar.getCenterImageView().performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(2);
		assertEquals(0, chat.messageAdapter.getCount());
		assertEquals(0, ChatManager.instance.databaseHelper.getMessageTotalCount(chat.chatTopic));
	}
}
