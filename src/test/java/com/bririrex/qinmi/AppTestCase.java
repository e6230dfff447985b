/*
 * Base for the Robolectric tests. The shared Backend server starts once per class, and
 * Host.prepare readies the application before each test. After each test the ChatManager and
 * NotificationCenter singletons are stopped and cleared, so no state or late callback reaches the
 * next test. The helpers post JSON with HttpURLConnection, register and log in fresh accounts, and
 * run the main looper until a condition holds.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bririrex.chat.ChatManager;
import com.bririrex.data.MD5;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.NotificationCenter;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.Backend;

/** Starts the server stand-in, does the host's part and resets the app's singletons between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Starts at 13800000000 plus the clock's last six nanosecond digits times 100; for example,
	 * 123456 gives 13812345600. Separate runs against one server therefore tend to differ, and
	 * incrementAndGet gives each caller its own number.
	 */
	static final AtomicLong PHONES = new AtomicLong(13800000000L + System.nanoTime() % 1000000 * 100);
	protected static Backend server;

	@BeforeClass
	public static void startServer() {
		server = Backend.shared();
	}

	@Before
	public void prepareHost() {
		Host.prepare(RuntimeEnvironment.getApplication());
	}

	@After
	public void resetSingletons() throws Exception {
		ChatManager chat = ChatManager.instance;
		if (chat != null) {
			// Lets a connect under way finish first, so its late answer doesn't reach the next test.
			Field lost = ChatManager.class.getDeclaredField("connectionLost");
			Field client = ChatManager.class.getDeclaredField("client");
			lost.setAccessible(true);
			client.setAccessible(true);
			// The wait is capped at 5 s and ends early once the connection is lost, absent or
			// established.
			long end = System.currentTimeMillis() + 5000;
			while (!lost.getBoolean(chat) && client.get(chat) != null
					&& !((MqttAndroidClient) client.get(chat)).isConnected() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
				Thread.sleep(20);
			}
			// A short pause and a full idle let callbacks already posted run before stop.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			chat.stop();
		}
		// The NotificationCenter singleton is cleared by reflection, so the next test builds fresh
		// instances of both.
		ChatManager.instance = null;
		Field f = NotificationCenter.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper until cond holds; answers from the servers arrive on other threads. */
	protected static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Each round runs 50 ms of main-looper time and then sleeps 20 ms; the whole wait
			// fails after 15 s with a message naming what was awaited.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String newPhone() {
		return String.valueOf(PHONES.incrementAndGet());
	}

	/** Posts JSON to the server stand-in as the app does and returns its answer. */
	protected static JSONObject post(String api, String token, Object... kv) throws Exception {
		JSONObject body = new JSONObject();
		// kv alternates keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
		// missing value.
		for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
		HttpURLConnection c = (HttpURLConnection) new URL(UserAccount.MAIN_HOST + api).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		if (token != null) c.setRequestProperty("Authorization", token);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws IOException for an error HTTP status, so only successful answers
		// get parsed.
		return JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Registers a secretary and her company on the server; returns the login data. */
	protected static JSONObject register(String phone, String password) throws Exception {
		post("sms/sendcode", null, "mobilePhone", phone, "module", "register");
		// substring(7) keeps the last four digits of the 11-digit phone, so 13812345601 gives
		// 秘书5601 and 公司5601.
		return post("user/register", null, "deviceId", "test", "mobilePhone", phone, "smsCode",
				server.smsCode(phone), "username", "秘书" + phone.substring(7), "companyName", "公司" + phone.substring(7),
				"password", MD5.getMD5(password)).getJSONObject("data");
	}

	/** Registers a secretary and stores her account in the app as a successful login does. */
	protected static JSONObject loggedIn() throws Exception {
		String phone = newPhone();
		JSONObject data = register(phone, "123456");
		UserAccount a = UserAccount.account;
		a.uid = data.getString("uid");
		a.authToken = data.getString("sessionToken");
		a.companyId = data.getString("companyId");
		a.company = data.getString("company");
		a.username = data.getString("username");
		a.staffType = data.getIntValue("staffType");
		a.customerServiceUid = data.getString("customServiceUid");
		a.status = data.getIntValue("status");
		a.loginId = phone;
		a.loginType = "2";
		a.password = MD5.getMD5("123456");
		a.save(RuntimeEnvironment.getApplication());
		return data;
	}
}
