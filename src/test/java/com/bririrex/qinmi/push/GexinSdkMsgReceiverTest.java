/*
 * Tests the push receiver. After push init, the client id the SDK saved is registered with the
 * test server for the logged-in user. A payload without text shows no notification, and a text
 * payload shows one whose tap opens the main screen carrying the raw payload. push simulates a
 * delivery by broadcasting the SDK's action to this package with the payload as bytes.
 */
package com.bririrex.qinmi.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.MainActivity;
import com.igexin.sdk.PushManager;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GexinSdkMsgReceiverTest extends AppTestCase {

	/**
	 * The payload goes out as UTF-8 bytes in the payload extra, and the test later expects the
	 * same bytes on the notification's intent.
	 */
	static void push(Application app, String payload) {
		Intent intent = new Intent(PushManager.ACTION).setPackage(app.getPackageName()).putExtra("action", 10001)
				.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
		app.sendBroadcast(intent);
	}

	@Test
	public void clientIdIsSentToServerAndTextPayloadNotifies() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String uid = loggedIn().getString("uid");
		PushManager.getInstance().initialize(app);
		String cid = app.getSharedPreferences("igexin_push", Context.MODE_PRIVATE).getString("clientid", null);
		waitFor("device/add", () -> {
			// Every read of server.devices in this test is made while holding the server object's
			// lock.
			synchronized (server) {
				return server.devices.stream().anyMatch(d -> uid.equals(d.getString("uid")));
			}
		});
		JSONObject device;
		synchronized (server) {
			device = server.devices.stream().filter(d -> uid.equals(d.getString("uid"))).findFirst().get();
		}
		assertEquals(cid, device.getString("pushToken"));
		// The client id must be stored both on the device record and on the user.
		assertEquals(cid, server.users.get(uid).getString("pushToken"));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push(app, "{\"t\":1}");
		// The condition is already true, so this waits on nothing. The check that follows is that
		// the text-less payload left zero notifications.
		waitFor("payload without text handled", () -> true);
		assertEquals(0, shadowOf(nm).size());
		push(app, "{\"c\":\"您的订单已送达\"}");
		waitFor("notification", () -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("您的订单已送达", n.tickerText.toString());
		// The intent saved in the notification's pending intent shows where a tap leads.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("{\"c\":\"您的订单已送达\"}", new String(open.getByteArrayExtra("payload"), StandardCharsets.UTF_8));
	}
}
