// Stand-in for the Getui push SDK's PushManager. initialize() gives this device a client id, kept
// in the app's preferences so it stays the same, and delivers it to the app's push receiver as the
// SDK does: a broadcast with the int extra "action" = 10002 (client id) and the string "clientid".
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

	/** The action the manifest declares for the app's push receiver. */
	public static final String ACTION = "com.igexin.sdk.action.PUSH_MESSAGE";
	static final int GET_CLIENTID = 10002;

	private static PushManager instance;

	public static PushManager getInstance() {
		if (instance == null)
			instance = new PushManager();
		return instance;
	}

	public void initialize(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("igexin_push", Context.MODE_PRIVATE);
		String clientId = prefs.getString("clientid", null);
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("clientid", clientId).commit();
		}
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", GET_CLIENTID);
		intent.putExtra("clientid", clientId);
		context.sendBroadcast(intent);
	}
}
