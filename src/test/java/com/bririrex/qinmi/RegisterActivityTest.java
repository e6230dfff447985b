/*
 * Tests the company registration form. apply writes name, email, company and mobile into each
 * row's value field, clears toasts, taps 提交申请 and returns the latest toast. A valid form reaches
 * the test server as an application that includes the spinner's position text, shows the success
 * toast and closes the screen. Invalid input gives one toast per check in field order and leaves
 * the screen open.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Apply for company registration. */
public class RegisterActivityTest extends AppTestCase {

	private static RegisterActivity open() {
		return Robolectric.buildActivity(RegisterActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)).setup().get();
	}

	private static String apply(RegisterActivity a, String name, String email, String company, String mobile) {
		String[] values = {name, email, company, mobile};
		int[] rows = {R.id.name_layout, R.id.email_layout, R.id.company_layout, R.id.mobile_layout};
		for (int i = 0; i < rows.length; i++)
			((TextView) a.findViewById(rows[i]).findViewById(R.id.item_value_et)).setText(values[i]);
		ShadowToast.reset();
		LoginActivityTest.findByText(a.getWindow().getDecorView(), "提交申请").performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void applicationReachesServerAndScreenCloses() {
		RegisterActivity a = open();
		assertEquals("邮箱", ((TextView) a.findViewById(R.id.email_layout).findViewById(R.id.item_name_tv)).getText().toString());
		// Spinner position 2 is sent as 秘书 in the post field.
		a.positionSpinner.setSelection(2);
		// Recording the size first picks out this application even if earlier tests added others.
		int before = server.applications.size();
		String phone = newPhone();
		apply(a, "李四", "li@example.com", "四方公司", phone);
		waitFor("applied", () -> ShadowToast.shownToastCount() > 0);
		assertEquals("申请成功，请等待亲秘客服联系您", ShadowToast.getTextOfLatestToast());
		JSONObject sent = server.applications.get(before);
		assertEquals("李四", sent.getString("contact"));
		assertEquals("li@example.com", sent.getString("email"));
		assertEquals("四方公司", sent.getString("name"));
		assertEquals(phone, sent.getString("phone"));
		assertEquals("秘书", sent.getString("post"));
		waitFor("close", a::isFinishing);
	}

	@Test
	public void applyFieldChecksShowToasts() {
		RegisterActivity a = open();
		String p = "13800000000";
		assertEquals("姓名不能为空", apply(a, "", "a@b.c", "c", p));
		// A name of only spaces counts as empty.
		assertEquals("姓名不能为空", apply(a, "  ", "a@b.c", "c", p));
		assertEquals("邮箱不能为空", apply(a, "n", "", "c", p));
		assertEquals("请填写正确的邮箱地址", apply(a, "n", "a@b", "c", p));
		assertEquals("公司名不能为空", apply(a, "n", "a@b.c", " ", p));
		assertEquals("手机不能为空", apply(a, "n", "a@b.c", "c", ""));
		assertEquals("请填写11位手机号", apply(a, "n", "a@b.c", "c", "1380000000"));
		assertEquals("请填写正确的手机号码", apply(a, "n", "a@b.c", "c", "23800000000"));
		assertTrue(!a.isFinishing());
	}
}
