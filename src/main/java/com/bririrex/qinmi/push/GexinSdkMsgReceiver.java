/*
 * Receives push SDK broadcasts and acts on their int "action" extra. A message payload becomes a
 * system notification that opens MainActivity, and a client id is saved on the shared UserAccount
 * and posted to the server as this device's push token. Other actions are ignored.
 */
package com.bririrex.qinmi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.Log;
import com.bririrex.qinmi.MainActivity;
import com.bririrex.qinmi.MyApplication;
import com.bririrex.qinmi.R;

import java.util.HashMap;

import utils.network.ResponseListenerWrapper;

public class GexinSdkMsgReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		Log.d("qinmi", "onReceive() action=" +bundle.getInt("action"));
		
		switch (bundle.getInt("action")) {
		// message payload received
		case 10001:
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				// The payload is parsed as JSON and its "c" field, defaulting to "", becomes the
				// notification text; an empty or missing field posts nothing.
				String msg = JsonUtils.getString(JsonUtils.Parse(payload), "c", "");
				if (TextUtils.isEmpty(msg))
					break;
				Intent intentj = new Intent();
				// The raw payload bytes, not the parsed text, are handed to MainActivity when the
				// notification is tapped.
				intentj.putExtra("payload", payload);
				intentj.setClass(context, MainActivity.class);
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification();
				notification.icon = R.drawable.ic_launcher;
				notification.tickerText = msg;
				notification.defaults = Notification.DEFAULT_SOUND;
				notification.audioStreamType = -1;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				String title = "亲秘";
				// Request code 0 with FLAG_CANCEL_CURRENT cancels the previous pending intent, so
				// a tap delivers the newest payload.
				PendingIntent pintent = PendingIntent.getActivity(context, 0, intentj,
						PendingIntent.FLAG_CANCEL_CURRENT);
				notification.setLatestEventInfo(context, title, msg, pintent);
				// The fixed id 0 means each new message replaces the notification already shown
				// instead of stacking.
				manager.notify(0, notification);
			}
			break;

		// client id received
		case 10002:
			String cid = bundle.getString("clientid");
			// Stored before the request is sent, so the token is kept locally even if the request
			// fails.
			UserAccount.account.pushToken = cid;
			sendPushToken(context, cid);
			break;

		default:
			break;
		}
	
	}

	void sendPushToken(Context context, String pushToken) {
		// A new request queue is created on every call.
		RequestQueue queue = Volley.newRequestQueue(context);
		HashMap<String, String> paramObj = new HashMap<String, String>();
		paramObj.put("uid", UserAccount.account.uid);
		paramObj.put("deviceType", "2");
		paramObj.put("deviceId", MyApplication.getUUID());
		paramObj.put("deviceInfo", MyApplication.platform);
		paramObj.put("pushType", "2");
		paramObj.put("pushToken", pushToken);
		// POSTs the params as a JSON body to the device/add endpoint; both listeners are empty, so
		// success and failure are ignored and nothing retries here.
		FastJsonRequest request = new FastJsonRequest(
				Request.Method.POST,
				(UserAccount.MAIN_HOST + "device/add"),
				JSON.toJSONString(paramObj),
				new ResponseListenerWrapper() {
					@Override
					public void onReceiveResponse(Object ret) {
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		queue.add(request);
	}
	
	
}
