package utils.network;

import static com.bririrex.chat.ChatTextTest.connected;
import static com.bririrex.chat.ChatTextTest.open;
import static com.bririrex.chat.ChatTextTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.bririrex.chat.ChatActivity;
import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class NetworkStateReceiverTest extends AppTestCase {

	static void network(Application app, boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("broadcast", () -> true);
	}

	@Test
	public void networkBackReconnectsChat() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject me = loggedIn();
		String uid = me.getString("uid"), staff = me.getString("customServiceUid");
		ActivityController<ChatActivity> c = open(staff);
		ChatActivity chat = c.get();
		waitFor("connect notice", () -> texts(staff).stream().anyMatch(t -> t.contains("用户已进入应用")));
		try {
			network(app, false);
			((EditText) chat.findViewById(R.id.input_et)).setText("在吗");
			chat.findViewById(R.id.send_btn).performClick();
			assertEquals("未连接网络", ShadowToast.getTextOfLatestToast());

			// the chat closes (its connection with it); a message waits on the server
			c.pause().stop().destroy();
			server.sendText(uid, "您的快递已寄出");
			AtomicBoolean up = connected();
			network(app, true);
			waitFor("reconnect", up::get);
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			waitFor("message after reconnecting", () -> shadowOf(nm).size() == 1);
			assertEquals("您的快递已寄出", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
		} finally {
			NetworkStateReceiver.networkAvailable = true;
		}
	}
}
