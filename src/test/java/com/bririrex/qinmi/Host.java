package com.bririrex.qinmi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;

/**
 * The host's part that a device does for the app: it tells Robolectric which service answers the
 * bind of MqttAndroidClient, so the app's chat runs through a real MqttService.
 */
public final class Host {

	private Host() {
	}

	public static void prepare(Application app) {
		Intent intent = new Intent(app, MqttService.class);
		MqttService service = Robolectric.buildService(MqttService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MqttService.class), service.onBind(intent));
	}
}
