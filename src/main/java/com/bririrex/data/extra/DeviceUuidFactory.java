package com.bririrex.data.extra;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * A UUID that stays the same for the device: derived from ANDROID_ID (a random one when there is
 * none) and kept in shared preferences, so later calls return the same value.
 */
public class DeviceUuidFactory {
	static final String PREFS_FILE = "device_id.xml";
	static final String PREFS_DEVICE_ID = "device_id";

	UUID uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id != null) {
			uuid = UUID.fromString(id);
			return;
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			uuid = androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8")) : UUID.randomUUID();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
