// Stand-in for the Umeng online parameters SDK's OnlineConfigAgent. The parameters come from
// onlineconfig.properties next to this class on the class path (stubs/sdk/resources).
package com.umeng.onlineconfig;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class OnlineConfigAgent {

	private static OnlineConfigAgent instance;

	Properties params;

	public static OnlineConfigAgent getInstance() {
		if (instance == null)
			instance = new OnlineConfigAgent();
		return instance;
	}

	public void updateOnlineConfig(Context context) {
		Properties loaded = new Properties();
		try {
			InputStream in = OnlineConfigAgent.class.getResourceAsStream("onlineconfig.properties");
			loaded.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		params = loaded;
	}

	/**
	 * An unknown key gives "".
	 */
	public String getConfigParams(Context context, String key) {
		if (params == null)
			updateOnlineConfig(context);
		return params.getProperty(key, "");
	}
}
