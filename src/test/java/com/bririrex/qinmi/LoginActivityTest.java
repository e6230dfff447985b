/*
 * Tests the login screen against the test server. tryLogin fills the phone and password fields,
 * clears recorded toasts, taps login and returns the latest toast. openLink taps one clickable
 * span in the privacy text and returns the url extra of the WebActivity it starts. The cases cover
 * a good login that saves the account and opens chat, the local field checks, the server's error
 * codes, and the forgot-password and register links, which findByText locates by their label.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.bririrex.chat.ChatActivity;
import com.bririrex.data.UserAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login: the way to chat, the field checks, the server's codes as messages. */
public class LoginActivityTest extends AppTestCase {

	private LoginActivity login() {
		return Robolectric.buildActivity(LoginActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
	}

	/** Types phone and password, taps login and answers the toast shown (after the server's answer if waiting). */
	private String tryLogin(LoginActivity a, String phone, String password, boolean waiting) {
		a.phoneEditText.setText(phone);
		a.passwordEditText.setText(password);
		// Resetting first means the returned toast, and the count waited on, belong to this tap
		// alone.
		ShadowToast.reset();
		a.findViewById(R.id.login_btn).performClick();
		if (waiting) waitFor("login answer", () -> ShadowToast.shownToastCount() > 0);
		return ShadowToast.getTextOfLatestToast();
	}

	private String openLink(LoginActivity a, int span) {
		TextView privacy = a.findViewById(R.id.privacy_tv);
		((Spanned) privacy.getText()).getSpans(0, privacy.length(), ClickableSpan.class)[span].onClick(privacy);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		return web.getStringExtra("url");
	}

	@Test
	public void loginStoresAccountAndOpensChat() throws Exception {
		String phone = newPhone();
		register(phone, "123456");
		LoginActivity a = login();
		assertTrue(openLink(a, 0).endsWith("useragreement.html"));
		assertTrue(openLink(a, 1).endsWith("privacypolicy.html"));
		// Auto-login is ticked before the tap; the "account" preferences are checked below once
		// chat has opened.
		a.autoLoginCheckBox.setChecked(true);
		// The toast is ignored here, because success is judged by the activity finishing.
		tryLogin(a, phone, "123456", false);
		waitFor("chat", a::isFinishing);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// Chat is addressed to the customServiceUid kept in the server's record for this phone.
		assertEquals(server.userByPhone(phone).getString("customServiceUid"), chat.getStringExtra("send_to"));
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE);
		assertEquals(UserAccount.account.authToken, saved.getString("auth_token", null));
		assertEquals(server.userByPhone(phone).getString("uid"), saved.getString("uid", null));
		assertEquals(phone, saved.getString("login_id", null));
		// the MD5 of "123456", as the server keeps it
		assertEquals("e14fcd72fc01736928c70c08a0328de5", saved.getString("password", null));
	}

	@Test
	public void loginFieldChecksShowToasts() {
		LoginActivity a = login();
		assertEquals("手机号不能为空", tryLogin(a, "", "123456", false));
		// Ten digits fail the length check and eleven digits starting with 2 fail the number
		// check. The empty password is reported only once the phone passes.
		assertEquals("请填写11位手机号", tryLogin(a, "1380000000", "123456", false));
		assertEquals("请填写正确的手机号码", tryLogin(a, "23800000000", "123456", false));
		assertEquals("密码不能为空", tryLogin(a, "13800000000", "", false));
	}

	@Test
	public void loginServerCodesShowTheirMessages() throws Exception {
		String phone = newPhone();
		register(phone, "123456");
		LoginActivity a = login();
		// A wrong password for a registered phone and a never-registered phone give two different
		// server messages, and the screen stays open.
		assertEquals("用户名或密码错误", tryLogin(a, phone, "654321", true));
		assertEquals("用户不存在", tryLogin(a, newPhone(), "123456", true));
		assertTrue(!a.isFinishing());
	}

	@Test
	public void forgotAndRegisterLinksOpenTheirScreens() {
		LoginActivity a = login();
		// The two links are searched by their text under the login button's parent.
		View links = (View) a.findViewById(R.id.login_btn).getParent();
		View forgot = findByText(links, "忘记密码？"), register = findByText(links, "新用户注册");
		forgot.performClick();
		assertEquals(RetrievePasswordActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		register.performClick();
		assertEquals(UserRegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Depth-first search that returns the first TextView, or subclass such as a Button, whose text
	 * equals the string exactly, or null if none does. ModifyPasswordActivityTest and
	 * RegisterActivityTest reuse it to find their submit buttons.
	 */
	static View findByText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = findByText(((android.view.ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}
}
