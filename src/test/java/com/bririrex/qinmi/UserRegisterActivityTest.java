/*
 * Tests registering a user together with a new company. One test takes the full path from the
 * login link through the SMS code to the verify screen. The other covers each check the form makes
 * before or after a request. fill sets all six fields at once, so each case changes one field of a
 * valid set. register clears the toast record before clicking so the returned text belongs to that
 * click.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bririrex.data.MD5;
import com.bririrex.data.UserAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Register user and company. */
public class UserRegisterActivityTest extends AppTestCase {

	private static void fill(UserRegisterActivity a, String phone, String code, String name, String company, String pw, String confirm) {
		a.phoneEditText.setText(phone);
		a.codeEditText.setText(code);
		a.nameEditText.setText(name);
		a.companyEditText.setText(company);
		a.passwordEditText.setText(pw);
		a.confirmPasswordEditText.setText(confirm);
	}

	/**
	 * This overloads the unqualified two-string register used below, which creates an account on
	 * the server. This one clicks the form's button, and when waiting is false the toast must
	 * already exist when the click returns.
	 */
	private static String register(UserRegisterActivity a, boolean waiting) {
		ShadowToast.reset();
		a.findViewById(R.id.register_btn).performClick();
		if (waiting) waitFor("register answer", () -> ShadowToast.shownToastCount() > 0);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void registerSendsCodeThenOpensVerifyAndClosesLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		LoginActivityTest.findByText(login.getWindow().getDecorView(), "新用户注册").performClick();
		UserRegisterActivity a = Robolectric.buildActivity(UserRegisterActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		String phone = newPhone();
		a.phoneEditText.setText(phone);
		a.sendSmsButton.performClick();
		// The label turning into a count of seconds shows the send succeeded before the code is
		// read from the server.
		waitFor("sms code", () -> a.sendSmsButton.getText().toString().matches("\\d+秒后重新发送"));
		assertEquals("验证码已发送，请注意查收", ShadowToast.getTextOfLatestToast());
		fill(a, phone, server.smsCode(phone), "王秘书", "亲亲公司", "abc123", "abc123");
		a.findViewById(R.id.register_btn).performClick();
		// A successful registration finishes this screen, starts verify marked as coming from
		// registration, and also finishes the login screen.
		waitFor("verify", a::isFinishing);
		Intent verify = shadowOf(a).getNextStartedActivity();
		assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
		assertEquals(VerifyActivity.FROM_REGISTER, verify.getIntExtra(VerifyActivity.EXTRA_FROM, -1));
		assertTrue(login.isFinishing());
		assertEquals("王秘书", server.userByPhone(phone).getString("username"));
		assertEquals("亲亲公司", server.companies.get(server.userByPhone(phone).getString("companyId")).getString("name"));
		assertEquals(MD5.getMD5("abc123"), server.userByPhone(phone).getString("password"));
		// The in-memory account becomes the new user, so registering also logs the user in.
		assertEquals(server.userByPhone(phone).getString("uid"), UserAccount.account.uid);
	}

	@Test
	public void registerFieldChecksAndTakenPhone() throws Exception {
		UserRegisterActivity a = Robolectric.buildActivity(UserRegisterActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserRegisterActivity.class)).setup().get();
		// A well-formed number used for the local checks that follow, each of which fails before
		// any request.
		String p = "13800000000";
		fill(a, "", "1", "n", "c", "123456", "123456");
		assertEquals("请填写11位手机号码", register(a, false));
		fill(a, "23800000000", "1", "n", "c", "123456", "123456");
		assertEquals("请填写正确的手机号码", register(a, false));
		fill(a, p, "", "n", "c", "123456", "123456");
		assertEquals("请填写验证码", register(a, false));
		// A single space is rejected as an empty name, and the same holds for the company name two
		// lines down.
		fill(a, p, "1", " ", "c", "123456", "123456");
		assertEquals("姓名不能为空", register(a, false));
		fill(a, p, "1", "n", " ", "123456", "123456");
		assertEquals("公司名不能为空", register(a, false));
		fill(a, p, "1", "n", "c", "", "123456");
		assertEquals("密码不能为空", register(a, false));
		fill(a, p, "1", "n", "c", "123456", "");
		assertEquals("确认密码不能为空", register(a, false));
		fill(a, p, "1", "n", "c", "123456", "123457");
		assertEquals("两次输入的密码不匹配", register(a, false));
		fill(a, p, "1", "n", "c", "12345", "12345");
		assertEquals("密码长度不能低于6位", register(a, false));
		String taken = newPhone();
		register(taken, "123456");
		// A register-module code is requested directly so the taken phone has a valid code,
		// leaving the taken number as the only error.
		post("sms/sendcode", null, "mobilePhone", taken, "module", "register");
		fill(a, taken, server.smsCode(taken), "n", "c", "123456", "123456");
		assertEquals("该手机号已被注册", register(a, true));
		// A fresh phone with a code the server never issued isolates the wrong-code reply.
		fill(a, newPhone(), "000000x", "n", "c", "123456", "123456");
		assertEquals("验证码错误", register(a, true));
	}
}
