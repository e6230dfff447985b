/*
 * Runs once at process start, publishes itself in the static instance field and fills static
 * runtime values (version, channel, device, screen metrics) for other classes to read. It creates
 * the shared FileManager, GPSService and activity list, loads the saved UserAccount, and then
 * starts chat, logging the error instead of crashing if that fails. The static helpers getUUID and
 * copyText go through instance, so they work only after onCreate has run.
 */
package com.bririrex.qinmi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bririrex.chat.ChatManager;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.DeviceUuidFactory;
import com.bririrex.data.extra.NotificationCenter;

import java.util.ArrayList;

import utils.file.FileManager;
import utils.location.GPSService;

public class MyApplication extends Application {

	public String registerMessage = "";

	public static String appVersion;
	public static String channel;
	public static String platform;
	public static float screenDensity;
	public static float scaledScreenDensity;
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Filled by addActivity and emptied by removeActivity; finishAll walks whatever is still
	 * listed.
	 */
	ArrayList<Activity> activities;
	public GPSService gpsService;

	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned first so the static helpers can reach the application from here on.
		instance = this;
		NotificationCenter.getInstance();
		fileManager = new FileManager();
		gpsService = new GPSService(this);
		activities = new ArrayList<Activity>();

		loadRuntimeParams();

		// The account is loaded before ChatManager.init runs.
		UserAccount.account = new UserAccount();
		UserAccount.account.load(this);

		// A chat setup exception is caught and logged, so application start continues without
		// chat.
		try {
			ChatManager.init(this);
		} catch (Exception e) {
			Log.e("mqtt", "chat setup failed", e);
		}

		Log.d("mqtt", "application onCreate");

	}

	public FileManager fileManager;
	public static MyApplication instance;
	public static String uuid;

	/**
	 * Computes the device UUID on the first call and caches it in the static field; synchronizing
	 * on instance stops two threads from both computing it.
	 */
	public static String getUUID() {
		synchronized (instance) {
			if (null == uuid) {
				uuid = new DeviceUuidFactory(instance).getDeviceUuid()
						.toString();
			}

			return uuid;
		}
	}

	/**
	 * If the package lookup fails, the trace is printed and appVersion and channel stay null.
	 * platform takes the form "MANUFACTURER:MODEL".
	 */
	private void loadRuntimeParams() {
		PackageInfo pkgInfo = null;
		ApplicationInfo appInfo = null;
		try {
			pkgInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
			appInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pkgInfo != null) {
			appVersion = pkgInfo.versionName;
		}
		if (appInfo != null) {
			// The channel is read from the UMENG_CHANNEL key in the manifest meta-data.
			channel = appInfo.metaData.getString("UMENG_CHANNEL");
		}
		platform = Build.MANUFACTURER + ":" + Build.MODEL;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		screenDensity = dm.density;
		scaledScreenDensity = dm.scaledDensity;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Only calls finish on each entry; this method does not remove entries from the list.
	 */
	public void finishAll() {
		for (Activity activity : activities) {
			activity.finish();
		}
	}

	/**
	 * Uses the framework ClipboardManager on Honeycomb and later and the older text
	 * ClipboardManager before that. Any exception is printed and the copy is dropped.
	 */
	@SuppressLint("NewApi")
	static public void copyText(String text) {

		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager board = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("label", text);

				board.setPrimaryClip(clip);
			} else {
				android.text.ClipboardManager board = (android.text.ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
				board.setText(text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
