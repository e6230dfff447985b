/*
 * Exercises the ChatManager singleton with JSON messages built by msg. The first test covers how
 * addNewMessage drops repeats and some dispatcher messages, turns others into system texts and
 * numbers the rest, and checks that the database keeps the same entries. The second test covers
 * history: the in-memory page of recent messages, loading older pages, persisting updates,
 * trimming memory and deleting one topic's messages without touching another topic.
 */
package com.bririrex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.bririrex.data.JsonUtils;
import com.bririrex.qinmi.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ChatManagerTest extends AppTestCase {
	static final String TOPIC = "/qinmi/chat/100001/01";

	/**
	 * Builds a message string with type, code and st, plus a data object filled from alternating
	 * key/value arguments; kv must have an even length with String keys, or the loop throws.
	 */
	static String msg(int type, int code, long st, Object... kv) {
		JSONObject m = new JSONObject();
		m.put("type", type);
		m.put("code", code);
		m.put("st", st);
		JSONObject data = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) data.put((String) kv[i], kv[i + 1]);
		m.put("data", data);
		return m.toJSONString();
	}

	/**
	 * Initialises the singleton and sets isInBackground to false, then returns the instance.
	 */
	static ChatManager manager() {
		ChatManager.init(RuntimeEnvironment.getApplication());
		ChatManager.instance.isInBackground = false;
		return ChatManager.instance;
	}

	/**
	 * Reads data.text of the i-th message, or null when it is absent.
	 */
	static String text(Object messages, int i) {
		return JsonUtils.getString(JsonUtils.getObject(JsonUtils.getObject(messages, i), "data"), "text", null);
	}

	@Test
	public void addNewMessageDropsRepeatsAndSystemMessagesAndNumbersTheRest() {
		ChatManager cm = manager();
		cm.addNewMessage(TOPIC, msg(10001, 0, 100, "text", "一"));
		// This message has the same st, 100, as the one before it, and the list length checked
		// below counts it as a dropped repeat.
		cm.addNewMessage(TOPIC, msg(10001, 0, 100, "text", "重复"));
		cm.addNewMessage(TOPIC, msg(5, 0, 101, "staffUid", "9000000002"));
		cm.addNewMessage(TOPIC, msg(2, 0, 102, "staffUid", "9000000001"));
		// a dropped message is still the last one the chat screen handles
		assertEquals(102L, JsonUtils.getLong(cm.lastMessage, "st", 0));
		// The same list object is asserted on again later, so the test expects getMessages to
		// return the live list that later additions extend.
		Object list = cm.getMessages(TOPIC);
		assertEquals(1, JsonUtils.length(list));

		// Of these two dispatcher answers with an empty staffUid, exactly one adds an entry: a
		// type 10001 system text.
		cm.addNewMessage(TOPIC, msg(2, 1, 103, "staffUid", ""));
		cm.addNewMessage(TOPIC, msg(2, 2, 104, "staffUid", ""));
		assertEquals(2, JsonUtils.length(list));
		assertEquals(10001, JsonUtils.getInteger(JsonUtils.getObject(list, 1), "type", 0));
		assertTrue(text(list, 1).startsWith("亲秘目前暂时不在线哦"));
		// Moving the last system-message time one hour back lets the next code 2 answer produce a
		// new system text instead of being held back.
		cm.lastSystemMessageTime -= 3600 * 1000;
		cm.addNewMessage(TOPIC, msg(2, 2, 105, "staffUid", ""));
		assertEquals("当前客服正忙，请稍等", text(list, 2));

		// The image message becomes the fourth entry, so messageIds run 1 to 4 in arrival order,
		// the next generated id is 5 and the database holds the same 4 rows.
		cm.addNewMessage(TOPIC, msg(10003, 0, 106, "url", "http://upload.example/files/1.jpg"));
		for (int i = 0; i < 4; i++)
			assertEquals(i + 1, JsonUtils.getLong(JsonUtils.getObject(list, i), "messageId", 0));
		assertEquals(5, cm.generateMessageId(TOPIC));
		assertEquals(4, cm.databaseHelper.getMessageTotalCount(TOPIC));
		assertTrue(cm.hasNewMessage);
	}

	@Test
	public void historyLoadsEarlierPagesOldestFirst() {
		ChatManager cm = manager();
		for (int i = 0; i < 25; i++)
			cm.insertMessage(TOPIC, JSONObject.parseObject(msg(10001, 0, 200 + i, "text", "m" + i)));
		// A message on a second topic shows that later reads and the delete stay within one topic.
		cm.insertMessage("/qinmi/chat/100002/02", JSONObject.parseObject(msg(10001, 0, 300, "text", "other")));

		// The first page holds the newest 20, oldest first: m5 to m24.
		Object page = cm.getMessages(TOPIC);
		assertEquals(20, JsonUtils.length(page));
		assertEquals("m5", text(page, 0));
		assertEquals("m24", text(page, 19));
		assertTrue(cm.hasMore(TOPIC));
		// Loading more in front of the 20 shown prepends the remaining five, so m0, with messageId
		// 1, comes first.
		Object all = cm.loadMore(TOPIC, 20);
		assertEquals(25, JsonUtils.length(all));
		assertEquals("m0", text(all, 0));
		assertEquals("m24", text(all, 24));
		assertEquals(1, JsonUtils.getLong(JsonUtils.getObject(all, 0), "messageId", 0));
		assertFalse(cm.hasMore(TOPIC));
		// Both database reads in this test fit taking a message id and a count: 3 messages before
		// id 10 are ids 7 to 9, which are m6 to m8, and 1 message before id 2 is id 1.
		Object older = cm.databaseHelper.getMessages(TOPIC, 10, 3);
		assertEquals("m6", text(older, 0));
		assertEquals("m8", text(older, 2));

		Object first = JsonUtils.getObject(all, 0);
		JsonUtils.setInteger(first, "delivered", 1);
		cm.updateMessage(first);
		// Trimming memory back to 20 drops m0 to m4 again, so the delivered flag is read back from
		// the database instead.
		cm.reduceMemoryMessage(TOPIC, 20);
		assertEquals("m5", text(cm.getMessages(TOPIC), 0));
		assertEquals(1, JsonUtils.getInteger(JsonUtils.getObject(cm.databaseHelper.getMessages(TOPIC, 2, 1), 0), "delivered", 0));

		// Clears both the in-memory list and the stored rows of TOPIC; the other topic keeps its
		// single row.
		cm.deleteAllMessages(TOPIC);
		assertEquals(0, JsonUtils.length(cm.getMessages(TOPIC)));
		assertEquals(1, cm.databaseHelper.getMessageTotalCount("/qinmi/chat/100002/02"));
	}
}
