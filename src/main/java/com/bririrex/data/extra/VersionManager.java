package com.bririrex.data.extra;

public class VersionManager {

	/**
	 * Compares dotted versions part by part as numbers ("1.10" is above "1.9"); a missing part
	 * counts as 0. True when appVersion is below minVersion.
	 */
	public static boolean isNeedUpdate(String minVersion, String appVersion) {
		String[] min = minVersion.split("\\.");
		String[] app = appVersion.split("\\.");
		for (int i = 0; i < Math.max(min.length, app.length); i++) {
			int m = i < min.length ? Integer.parseInt(min[i].trim()) : 0;
			int a = i < app.length ? Integer.parseInt(app[i].trim()) : 0;
			if (a != m)
				return a < m;
		}
		return false;
	}
}
