// Stand-in for the Baidu location SDK's LocationClient. While started, start() and
// requestLocation() hand the newest last known location of android's LocationManager (any
// provider) to the registered listeners on the main thread. With none there, it listens to the
// LocationManager's providers and hands the first fix that arrives to the listeners; stop()
// stops listening.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {

	Context context;
	ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	boolean started;
	Handler handler = new Handler(Looper.getMainLooper());
	LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location fix) {
			manager().removeUpdates(this);
			if (started)
				report(fix);
		}
	};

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
		manager().removeUpdates(updates);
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
				if (last != null) {
					report(last);
					return;
				}
				for (String provider : manager().getAllProviders())
					manager().requestLocationUpdates(provider, 0, 0, updates, Looper.getMainLooper());
			}
		});
	}

	void report(Location fix) {
		BDLocation location = new BDLocation();
		location.latitude = fix.getLatitude();
		location.longitude = fix.getLongitude();
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
			l.onReceiveLocation(location);
		}
	}

	LocationManager manager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	Location lastKnownLocation() {
		Location newest = null;
		for (String provider : manager().getAllProviders()) {
			Location l = manager().getLastKnownLocation(provider);
			if (l != null && (newest == null || l.getTime() > newest.getTime()))
				newest = l;
		}
		return newest;
	}
}
