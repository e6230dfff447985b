/*
 * Unit-tests DataTypeUtils on plain fastjson objects, with no Android involved. setValue converts
 * entered text according to an attribute's dataType and stores it under the attribute's key, and
 * getFormattedText turns a stored or own value back into display text. isAttrVisible hides some
 * attributes because of their key, and price or date attributes because of an empty value.
 */
package com.bririrex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class DataTypeUtilsTest {

	static JSONObject attr(String key, String dataType) {
		// Uses fastjson's lenient syntax with unquoted keys and single quotes; key and dataType
		// are spliced in raw, so they must not contain a quote.
		return JSON.parseObject("{key:'" + key + "',dataType:'" + dataType + "'}");
	}

	static JSONObject attr(String key, String dataType, Object value) {
		JSONObject a = attr(key, dataType);
		a.put("value", value);
		return a;
	}

	@Test
	public void enteredTextIsStoredTypedAndReadBackInItsFormat() {
		JSONObject data = new JSONObject();
		String[][] cases = {{"date", "2027年03月05日"}, {"datetime", "2027年03月05日 08:09"}, {"int", "12"},
				{"float", "12.5"}, {"string", "国贸 3 号"}, {"mobile", "13800000000"}};
		for (String[] c : cases) {
			JSONObject a = attr("k_" + c[0], c[0]);
			// setValue is expected to return the same data object it was given.
			assertTrue(data == DataTypeUtils.setValue(data, a, c[1]));
			// Each entered text must format back to exactly the same string.
			assertEquals(c[0], c[1], DataTypeUtils.getFormattedText(a, data));
		}
		// The stored values are typed: a date becomes a Long timestamp, an int an Integer and a
		// float the Double 12.5.
		assertTrue(data.get("k_date") instanceof Long);
		assertEquals(12, data.get("k_int"));
		assertEquals(12.5, data.get("k_float"));
		// A price is entered in cents, so "1250" is stored as 1250 and shown as ￥12.50.
		DataTypeUtils.setValue(data, attr("fee", "price"), "1250");
		assertEquals(1250, data.get("fee"));
		assertEquals("￥12.50", DataTypeUtils.getFormattedText(attr("fee", "price"), data));
		// A missing int value formats as "0".
		assertEquals("0", DataTypeUtils.getFormattedText(attr("none", "int"), data));
	}

	@Test
	public void attributeOwnValueIsFormattedByType() {
		// 123405 cents become ￥1234.05.
		assertEquals("￥1234.05", DataTypeUtils.getFormattedText(attr("price", "price", 123405)));
		assertEquals("是", DataTypeUtils.getFormattedText(attr("invoice", "checkbox", 1)));
		assertEquals("否", DataTypeUtils.getFormattedText(attr("invoice", "checkbox", 0)));
		// A checkbox with no value reads as 否, the same as 0.
		assertEquals("否", DataTypeUtils.getFormattedText(attr("invoice", "checkbox")));
		// An unknown dataType shows its value as it is.
		assertEquals("文本", DataTypeUtils.getFormattedText(attr("t", "other", "文本")));
	}

	@Test
	public void idsImagesInvoicesAndUnsetPricesOrDatesAreHidden() {
		// These three are hidden by key, whatever their value.
		assertFalse(DataTypeUtils.isAttrVisible(attr("suggestResultId", "string", "S1")));
		assertFalse(DataTypeUtils.isAttrVisible(attr("imageUrl", "string", "http://upload.example/files/1.jpg")));
		assertFalse(DataTypeUtils.isAttrVisible(attr("invoice", "checkbox", 1)));
		// The zero price is hidden here but the zero fee below is shown, so hiding a zero price
		// depends on the key price and not only on the type.
		assertFalse(DataTypeUtils.isAttrVisible(attr("price", "price", 0)));
		assertFalse(DataTypeUtils.isAttrVisible(attr("day", "date", 0)));
		assertFalse(DataTypeUtils.isAttrVisible(attr("at", "datetime")));
		assertTrue(DataTypeUtils.isAttrVisible(attr("price", "price", 100)));
		assertTrue(DataTypeUtils.isAttrVisible(attr("day", "date", 1798761600000L)));
		assertTrue(DataTypeUtils.isAttrVisible(attr("fee", "price", 0)));
		// A string with no value stays visible.
		assertTrue(DataTypeUtils.isAttrVisible(attr("addr", "string")));
	}
}
