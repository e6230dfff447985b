package com.bririrex.data.extra;

/**
 * The app's debug log: writes through android.util.Log only in debug builds.
 */
public class Log {

	public static void d(String tag, String msg) {
		if (com.bririrex.qinmi.BuildConfig.DEBUG)
			android.util.Log.d(tag, String.valueOf(msg));
	}
}
