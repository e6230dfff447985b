// Stand-in for the Baidu location SDK's LocationClient. While started, start() and
// requestLocation() hand the newest last known location of android's LocationManager (any
// provider) to the registered listeners on the main thread; with no location nothing is called.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {

	Context context;
	ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	boolean started;
	Handler handler = new Handler(Looper.getMainLooper());

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener l) {
		listeners.add(l);
	}

	/** The options change nothing here (LocationClientOption). */
	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
		post();
	}

	public void stop() {
		started = false;
	}

	public void requestLocation() {
		if (started)
			post();
	}

	void post() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started)
					return;
				Location last = lastKnownLocation();
				if (last == null)
					return;
				BDLocation location = new BDLocation();
				location.latitude = last.getLatitude();
				location.longitude = last.getLongitude();
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(location);
				}
			}
		});
	}

	Location lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			Location l = manager.getLastKnownLocation(provider);
			if (l != null && (newest == null || l.getTime() > newest.getTime()))
				newest = l;
		}
		return newest;
	}
}
