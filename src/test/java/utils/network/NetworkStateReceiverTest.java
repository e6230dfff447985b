/*
 * Checks that chat recovers when the network comes back. With the network reported off, a send is
 * refused with a toast. The broker then drops the chat's MQTT connection and a message is sent to
 * the user; turning the network on must reconnect and show that message in the chat list.
 * network() drives the app's connectivity state through the shadow ConnectivityManager and a
 * connectivity broadcast, and connected() watches NotificationCenter for the reconnect.
 */
package utils.network;

import static com.bririrex.chat.ChatTextTest.open;
import static com.bririrex.chat.ChatTextTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bririrex.chat.ChatActivity;
import com.bririrex.chat.ChatManager;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.NotificationCenter;
import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class NetworkStateReceiverTest extends AppTestCase {

	static void network(Application app, boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network gives no connection; on gives a connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// The broadcast makes receivers read the state set above.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("broadcast", () -> true);
	}

	/** Set once the app's chat has connected and subscribed. */
	static AtomicBoolean connected() {
		AtomicBoolean up = new AtomicBoolean();
		// The listener checks the name itself and sets the flag only for "mqttConnected".
		NotificationCenter.getInstance().registerListener(null, null, (sender, name, param) -> {
			if ("mqttConnected".equals(name)) up.set(true);
		});
		return up;
	}

	@Test
	public void networkBackReconnectsChat() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject me = loggedIn();
		String uid = me.getString("uid"), staff = me.getString("customServiceUid");
		ChatActivity chat = open(staff).get();
		// Waits until the staff account has seen the notice that the user entered, so the chat is
		// connected before the network goes off.
		waitFor("connect notice", () -> texts(staff).stream().anyMatch(t -> t.contains("用户已进入应用")));
		try {
			network(app, false);
			((EditText) chat.findViewById(R.id.input_et)).setText("在吗");
			chat.findViewById(R.id.send_btn).performClick();
			assertEquals("未连接网络", ShadowToast.getTextOfLatestToast());

			// The callback registered under "test" only records that the chat's connection was
			// lost.
			AtomicBoolean lost = new AtomicBoolean();
			ChatManager.instance.addCallback("test", new MqttCallback() {
				public void connectionLost(Throwable cause) {
					lost.set(true);
				}

				public void messageArrived(String topic, MqttMessage message) {
				}

				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			// the broker drops the chat's connection (a client with its id takes over) and keeps a message for it
			MqttClient other = new MqttClient(UserAccount.IM_SERVER, uid, new MemoryPersistence());
			MqttConnectOptions options = new MqttConnectOptions();
			// A session that is not clean stays on the broker after the disconnect, which lets it
			// hold the message sent below.
			options.setCleanSession(false);
			other.connect(options);
			other.disconnect();
			other.close();
			waitFor("connection lost", lost::get);
			// Sent while the chat has no connection, so it can reach the list only after the
			// reconnect.
			server.sendText(uid, "您的快递已寄出");

			// Registered before the network comes back so the reconnect notification cannot be
			// missed.
			AtomicBoolean up = connected();
			network(app, true);
			waitFor("reconnect", up::get);
			ListView list = chat.findViewById(R.id.listview);
			// The test expects the list to hold only the held text; the message refused while
			// offline is not in it.
			waitFor("message after reconnecting", () -> list.getAdapter().getCount() == 1);
			TextView text = list.getAdapter().getView(0, null, list).findViewById(R.id.msg_tv);
			assertEquals("您的快递已寄出", text.getText().toString().trim());
		} finally {
			// Runs even when an assertion fails, so later tests in the same JVM start with the
			// static flag set back to available.
			NetworkStateReceiver.networkAvailable = true;
		}
	}
}
