/*
 * Drives the password-retrieval screen under Robolectric. One test goes from the login screen's
 * forgot-password link, through sending an SMS code, to saving a new password on the test server.
 * The other walks each input check and each server error reply. The helpers share no state: each
 * test builds its own activity, and tap clears the toast record before clicking so that the text
 * it returns belongs to that click.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bririrex.data.MD5;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Retrieve password. */
public class RetrievePasswordActivityTest extends AppTestCase {

	/**
	 * With a null button the SMS-send button is clicked; otherwise it clicks the view found by its
	 * label. When waiting is false, the toast must already exist when performClick returns, which
	 * is the case for the local field checks. If no toast appeared, the text read back is that of
	 * a cleared record.
	 */
	private static String tap(RetrievePasswordActivity a, String button, boolean waiting) {
		ShadowToast.reset();
		(button == null ? a.sendSmsButton : LoginActivityTest.findByText(a.getWindow().getDecorView(), button)).performClick();
		if (waiting) waitFor("answer", () -> ShadowToast.shownToastCount() > 0);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void fill(RetrievePasswordActivity a, String code, String pw, String confirm) {
		a.codeEditText.setText(code);
		a.newPasswordEditText.setText(pw);
		a.confirmEditText.setText(confirm);
	}

	private static RetrievePasswordActivity open() {
		return Robolectric.buildActivity(RetrievePasswordActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RetrievePasswordActivity.class)).setup().get();
	}

	@Test
	public void smsCodeResetsPasswordOnServer() throws Exception {
		String phone = newPhone();
		register(phone, "123456");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		LoginActivityTest.findByText(login.getWindow().getDecorView(), "忘记密码？").performClick();
		RetrievePasswordActivity a = Robolectric.buildActivity(RetrievePasswordActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		a.phoneEditText.setText(phone);
		// This is the code the server holds before the send. It is kept so the test can show below
		// that sending replaced it.
		String registerCode = server.smsCode(phone);
		assertEquals("验证码已发送，请注意查收", tap(a, null, true));
		// The countdown label shows the send was handled before the test reads the new code from
		// the server.
		waitFor("ticker", () -> a.sendSmsButton.getText().toString().endsWith("秒后重新发送"));
		fill(a, server.smsCode(phone), "654321", "654321");
		assertEquals(false, server.smsCode(phone).equals(registerCode));
		assertEquals("密码修改成功，请登录", tap(a, "确定", true));
		assertEquals(true, a.isFinishing());
		// The server stores the MD5 of the password, so the new password is compared in that form.
		assertEquals(MD5.getMD5("654321"), server.userByPhone(phone).getString("password"));
	}

	@Test
	public void retrieveFieldChecksAndServerCodes() throws Exception {
		RetrievePasswordActivity a = open();
		a.phoneEditText.setText("1380000000");
		assertEquals("请填写11位手机号码", tap(a, null, false));
		a.phoneEditText.setText("23800000000");
		assertEquals("请填写正确的手机号码", tap(a, null, false));
		a.phoneEditText.setText(newPhone());
		// A well-formed but unregistered number passes every local check. Only the server refuses
		// it, so this call waits for the reply.
		assertEquals("用户不存在", tap(a, null, true));
		// Each fill below breaks one field of an otherwise valid set. Each rule fires locally, so
		// no wait is needed.
		fill(a, "", "123456", "123456");
		assertEquals("请输入验证码", tap(a, "确定", false));
		fill(a, "1", "", "123456");
		assertEquals("新密码不能为空", tap(a, "确定", false));
		fill(a, "1", "123456", "");
		assertEquals("确认密码不能为空", tap(a, "确定", false));
		fill(a, "1", "123456", "123457");
		assertEquals("两次输入的密码不匹配", tap(a, "确定", false));
		fill(a, "1", "12345", "12345");
		assertEquals("密码长度不能低于6位", tap(a, "确定", false));
		// A registered phone paired with a code the server never issued gets past the local checks
		// and draws the server's wrong-code reply.
		String phone = newPhone();
		register(phone, "123456");
		a.phoneEditText.setText(phone);
		fill(a, "x", "123456", "123456");
		assertEquals("验证码错误", tap(a, "确定", true));
	}
}
