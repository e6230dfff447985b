/*
 * Checks that a refused session token ends the chat. Once the same account logs in again, a
 * request with the old token is refused. The app then finishes ChatActivity, starts LoginActivity,
 * shows the expiry toast and empties the token in memory and in the account preferences.
 */
package com.bririrex.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.bririrex.data.MD5;
import com.bririrex.data.UserAccount;
import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.LoginActivity;
import com.bririrex.qinmi.UserInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A request answering -3 ("sessionTokenError") sends the user from chat back to login. */
public class SessionExpiredTest extends AppTestCase {

	@Test
	public void expiredSessionReturnsToLogin() throws Exception {
		loggedIn();
		Context app = RuntimeEnvironment.getApplication();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("send_to", UserAccount.account.customerServiceUid)).setup().get();
		// another device logs in with the same account: the app's token is no longer valid
		post("user/login", null, "type", "2", "loginId", UserAccount.account.loginId, "password", MD5.getMD5("123456"));
		// This screen is set up so that a request goes out with the stale token; ChatActivity is
		// already open to receive the redirect.
		Robolectric.buildActivity(UserInfoActivity.class, new Intent(app, UserInfoActivity.class)).setup();
		waitFor("back to login", chat::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		assertEquals("身份过期，请重新登录", ShadowToast.getTextOfLatestToast());
		// The token is emptied rather than removed, so the stored preference reads as an empty
		// string and not as the null default.
		assertEquals("", UserAccount.account.authToken);
		assertEquals("", app.getSharedPreferences("account", Context.MODE_PRIVATE).getString("auth_token", null));
	}
}
