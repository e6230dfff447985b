/*
 * Tests the splash once the guide is marked as seen. splash writes the guide flag for the current
 * app version into default preferences and starts MainActivity. next returns the first activity
 * the splash starts. The cases are: no account leads to login; a stored account logs in again and
 * opens chat; a failed re-login leads to login; a server status of 0 forces a password change; and
 * a server minimum version above the app shows an update dialog instead of moving on.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bririrex.chat.ChatActivity;
import com.bririrex.data.UserAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch: the branches after the guide has been seen (LaunchTest covers the first run). */
public class MainActivityTest extends AppTestCase {

	private MainActivity splash() {
		// The key includes appVersion, so a flag saved under another version would not match it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("guide" + MyApplication.appVersion, true).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private Intent next(MainActivity main) {
		// peek leaves the intent in place, and get then consumes it.
		waitFor("next screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void notLoggedInOpensLogin() {
		MainActivity main = splash();
		assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void loggedInLogsInAgainAndOpensChat() throws Exception {
		// The first session token is kept to prove that the splash logged in anew.
		String oldToken = loggedIn().getString("sessionToken");
		MainActivity main = splash();
		Intent chat = next(main);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(UserAccount.account.customerServiceUid, chat.getStringExtra("send_to"));
		assertTrue(main.isFinishing());
		// the login went to the server again: a new session, stored for the next start, the device recorded
		assertNotEquals(oldToken, UserAccount.account.authToken);
		UserAccount stored = new UserAccount();
		stored.load(main);
		assertEquals(UserAccount.account.authToken, stored.authToken);
		assertEquals(MyApplication.platform, server.userByPhone(UserAccount.account.loginId).getString("lastDevice"));
	}

	@Test
	public void failedReLoginOpensLoginAndIsTriedAgainOnTheNextStart() throws Exception {
		loggedIn();
		// A wrong password on the account makes the splash's re-login be refused.
		UserAccount.account.password = "wrong";
		MainActivity main = splash();
		assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
		// A failed re-login leaves last_login at 0.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getLong("last_login", 0));
		String host = UserAccount.MAIN_HOST;
		// MAIN_HOST is static and shared by every test, so it is restored in finally even when an
		// assertion fails.
		UserAccount.MAIN_HOST = "http://service.example:9/";
		try {
			main = splash();
			assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
			assertTrue(main.isFinishing());
		} finally {
			UserAccount.MAIN_HOST = host;
		}
	}

	@Test
	public void loggedInWithStatusZeroMustModifyPassword() throws Exception {
		loggedIn();
		// The server's record is set to status 0 before the splash logs in.
		server.userByPhone(UserAccount.account.loginId).put("status", 0);
		Intent modify = next(splash());
		assertEquals(ModifyPasswordActivity.class.getName(), modify.getComponent().getClassName());
		assertTrue(modify.getBooleanExtra(ModifyPasswordActivity.EXTRA_FIRST_TIME, false));
	}

	@Test
	public void serverMinVersionAboveAppShowsUpdateDialog() throws Exception {
		loggedIn();
		// androidMinVersion is server state shared across tests, hence the reset in finally to the
		// value the other tests run with.
		server.androidMinVersion = "9.0.0";
		try {
			MainActivity main = splash();
			waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("您的亲秘版本过低，请更新！", shadowOf(dialog).getMessage().toString());
			// While the dialog is up, no screen has been started and the splash stays open.
			assertEquals(null, shadowOf(main).peekNextStartedActivity());
			assertFalse(main.isFinishing());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor("download", main::isFinishing);
			Intent download = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			// The positive button starts an ACTION_VIEW intent with an https link, and the splash
			// finishes.
			assertEquals("https", download.getData().getScheme());
			// the next start refuses before any request
			assertEquals("9.0.0", PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).getString("minVersion", ""));
		} finally {
			server.androidMinVersion = "1.0.0";
		}
	}
}
