/*
 * Pins down JsonUtils. Parse takes a String or UTF-8 bytes and answers null for null or truncated
 * input. The typed getters read an object by key or an array by index, converting numbers,
 * booleans and numeric strings, and fall back to the default when the key, index or container
 * doesn't fit.
 */
package com.bririrex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class JsonUtilsTest {

	@Test
	public void parseTakesTextAndUtf8BytesAndGivesNullForBadInput() {
		Object o = JsonUtils.Parse("{\"a\":1,\"list\":[\"x\",2]}");
		assertTrue(o instanceof JSONObject);
		assertTrue(JsonUtils.getObject(o, "list") instanceof JSONArray);
		assertEquals("亲秘", JsonUtils.getString(JsonUtils.Parse("{\"c\":\"亲秘\"}".getBytes(StandardCharsets.UTF_8)), "c", ""));
		// A bare number is valid JSON and comes back as the Integer 12.
		assertEquals(12, JsonUtils.Parse("12"));
		assertNull(JsonUtils.Parse("{\"a\":"));
		assertNull(JsonUtils.Parse((String) null));
		assertNull(JsonUtils.Parse((byte[]) null));
		assertNull(JsonUtils.Parse("{\"a\":".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void bytesParseRightOnTwoThreadsAtOnce() throws Exception {
		// 4000 characters of three UTF-8 bytes each make a 12000-byte value; each of the 200
		// parses on two threads must give back all 4000 characters.
		byte[] bytes = ("{\"c\":\"" + "亲秘".repeat(2000) + "\"}").getBytes(StandardCharsets.UTF_8);
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<Object>> parsed = new ArrayList<>();
		for (int i = 0; i < 200; i++) parsed.add(pool.submit(() -> JsonUtils.Parse(bytes)));
		for (Future<Object> f : parsed) assertEquals(4000, JsonUtils.getString(f.get(), "c", "").length());
		pool.shutdown();
	}

	@Test
	public void typedGettersConvertNumbersAndFallBackToDefaults() {
		Object o = JsonUtils.Parse("{\"i\":7,\"big\":4294967297,\"neg\":-2.9,\"yes\":true,\"num\":\"12\",\"s\":\"t\",\"bad\":\"1.5\"}");
		assertEquals(7, JsonUtils.getInteger(o, "i", -1));
		// 4294967297 is 2^32 + 1; as an int only the low 32 bits remain, giving 1, while getLong
		// keeps the whole value.
		assertEquals(1, JsonUtils.getInteger(o, "big", -1));
		assertEquals(4294967297L, JsonUtils.getLong(o, "big", -1));
		// Doubles are cut toward zero, so -2.9 gives -2; true counts as 1, and the string "12" is
		// parsed.
		assertEquals(-2, JsonUtils.getInteger(o, "neg", -1));
		assertEquals(1, JsonUtils.getInteger(o, "yes", -1));
		assertEquals(12, JsonUtils.getInteger(o, "num", -1));
		assertEquals(7.0, JsonUtils.getDouble(o, "i", -1), 0);
		assertEquals(-1, JsonUtils.getInteger(o, "missing", -1));
		assertEquals(-1, JsonUtils.getInteger("text", "i", -1));
		// A non-integer string doesn't fall back to the default: the NumberFormatException reaches
		// the caller.
		assertThrows(NumberFormatException.class, () -> JsonUtils.getInteger(o, "bad", -1));
		assertThrows(NumberFormatException.class, () -> JsonUtils.getLong(o, "bad", -1));

		assertEquals("t", JsonUtils.getString(o, "s", "d"));
		assertEquals("d", JsonUtils.getString(o, "i", "d"));
		assertEquals("d", JsonUtils.getString(null, "s", "d"));

		Object a = JsonUtils.Parse("[3,\"x\"]");
		assertEquals(3, JsonUtils.getInteger(a, 0, -1));
		assertEquals("x", JsonUtils.getString(a, 1, "d"));
		// Index 2 is past the end and -1 is before the start, and an index on an object also
		// misses; each gives the default.
		assertEquals(-1, JsonUtils.getInteger(a, 2, -1));
		assertEquals(-1, JsonUtils.getInteger(a, -1, -1));
		assertEquals(-1, JsonUtils.getInteger(o, 0, -1));

		// A boolean reports TYPE_INTEGER, matching getInteger's 1 for true, while the quoted 12
		// stays TYPE_STRING.
		assertEquals(JsonUtils.TYPE_INTEGER, JsonUtils.getType(o, "yes"));
		assertEquals(JsonUtils.TYPE_FLOAT, JsonUtils.getType(o, "neg"));
		assertEquals(JsonUtils.TYPE_STRING, JsonUtils.getType(o, "num"));
		assertEquals(JsonUtils.TYPE_JSON, JsonUtils.getType(JsonUtils.Parse("[[1]]"), 0));
		assertEquals(JsonUtils.TYPE_UNKNOW, JsonUtils.getType(o, "missing"));
	}
}
