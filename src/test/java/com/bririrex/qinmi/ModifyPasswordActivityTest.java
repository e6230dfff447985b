/*
 * Tests the password change screen. open starts it and sets EXTRA_FIRST_TIME when asked. confirm
 * fills the old, new and confirm fields, clears toasts, taps the button labelled 确定 and returns
 * the latest toast. A first-time change shows a notice and refuses back and the empty left corner;
 * on success it updates the server's hash and status and the local account, then opens chat. The
 * normal mode walks each field check in turn and lets back close the screen.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bririrex.chat.ChatActivity;
import com.bririrex.data.MD5;
import com.bririrex.data.UserAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Modify password. */
public class ModifyPasswordActivityTest extends AppTestCase {

	private static ModifyPasswordActivity open(boolean firstTime) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyPasswordActivity.class);
		// Without the extra the screen runs in its normal mode, where the first-time notice is
		// hidden.
		if (firstTime) intent.putExtra(ModifyPasswordActivity.EXTRA_FIRST_TIME, true);
		return Robolectric.buildActivity(ModifyPasswordActivity.class, intent).setup().get();
	}

	private static String confirm(ModifyPasswordActivity a, String old, String pw, String again) {
		a.oldPasswordEditText.setText(old);
		a.newPasswordEditText.setText(pw);
		a.confirmPasswordEditText.setText(again);
		ShadowToast.reset();
		LoginActivityTest.findByText(a.getWindow().getDecorView(), "确定").performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void firstTimeModifyBlocksBackThenGoesToChat() throws Exception {
		loggedIn();
		server.userByPhone(UserAccount.account.loginId).put("status", 0);
		ModifyPasswordActivity a = open(true);
		assertEquals(View.VISIBLE, a.findViewById(R.id.first_time_tv).getVisibility());
		// Back is refused with a toast while the first-time change is pending.
		a.onBackPressed();
		assertEquals("首次登陆需要修改密码！", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// the title bar has no back text here, and its empty left corner takes no tap
		a.findViewById(R.id.left_layout).performClick();
		assertFalse(a.isFinishing());
		// The old password 123456 is the same one the old-password check accepts in
		// modifyFieldChecksShowToasts.
		confirm(a, "123456", "abcdef", "abcdef");
		waitFor("changed", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		waitFor("chat", a::isFinishing);
		assertEquals(ChatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The server and the local account both end up holding the MD5 of the new password, and
		// the server status moves from 0 to 1.
		assertEquals(MD5.getMD5("abcdef"), server.userByPhone(UserAccount.account.loginId).getString("password"));
		assertEquals(1, server.userByPhone(UserAccount.account.loginId).getIntValue("status"));
		assertEquals(MD5.getMD5("abcdef"), UserAccount.account.password);
	}

	@Test
	public void modifyFieldChecksShowToasts() throws Exception {
		loggedIn();
		ModifyPasswordActivity a = open(false);
		assertEquals(View.GONE, a.findViewById(R.id.first_time_tv).getVisibility());
		// The checks come in this order: empty old, wrong old, empty new, empty confirm, mismatch,
		// unchanged, length. So abcde passes everything else and fails only on the six-character
		// minimum.
		assertEquals("旧密码不能为空", confirm(a, "", "abcdef", "abcdef"));
		assertEquals("旧密码错误", confirm(a, "123457", "abcdef", "abcdef"));
		assertEquals("新密码不能为空", confirm(a, "123456", "", "abcdef"));
		assertEquals("确认密码不能为空", confirm(a, "123456", "abcdef", ""));
		assertEquals("两次输入的密码不匹配", confirm(a, "123456", "abcdef", "abcdeg"));
		assertEquals("密码没有修改", confirm(a, "123456", "123456", "123456"));
		assertEquals("密码长度不能低于6位", confirm(a, "123456", "abcde", "abcde"));
		a.onBackPressed();
		assertEquals(true, a.isFinishing());
	}
}
