/*
 * Wraps a Baidu LocationClient to get one-shot location fixes and pass them to registered
 * listeners. The constructor sets high accuracy, gcj02 coordinates and address lookup, then starts
 * the client at once. The inner listener caches each fix, forwards it to every registered listener
 * and then stops the client, so each later fix needs requestLocation. isOpen separately checks
 * whether the system GPS or network provider is enabled.
 */
package utils.location;

import android.content.Context;
import android.location.LocationManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bririrex.data.extra.Log;
import com.bririrex.qinmi.MyApplication;

import java.util.ArrayList;

public class GPSService {

    LocationClient locationClient;

    /**
     * Called in registration order. Adding the same listener twice makes it receive each fix
     * twice, and each remove drops only one occurrence.
     */
    ArrayList<BDLocationListener> locationListeners = new ArrayList<BDLocationListener>();
    /**
     * Null until the first fix arrives.
     */
    BDLocation location;

    public GPSService(Context context) {
        locationClient = new LocationClient(context);
        locationClient.registerLocationListener(new MyLocationListener());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("gcj02");
        option.setIsNeedAddress(true);
        option.SetIgnoreCacheException(false);
        option.setAddrType("all");
        locationClient.setLocOption(option);
        locationClient.start();
    }

    public void requestLocation() {
        // start is needed because the listener stops the client after every fix.
        locationClient.start();
        locationClient.requestLocation();
    }

    public void addLocationLisener(BDLocationListener l) {
        locationListeners.add(l);
    }

    public void removeLocationListener(BDLocationListener l) {
        locationListeners.remove(l);
    }

    public BDLocation getLocation() {
        return location;
    }

    class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // The fix is cached before forwarding, so listeners calling getLocation see the new
            // value.
            location = bdLocation;
            Log.d("qinmi", "loc" + location.getAddrStr() + "lat=" + location.getLatitude());
            for (BDLocationListener l: locationListeners) {
                l.onReceiveLocation(bdLocation);
            }
            // Stop after the first fix; requestLocation() restarts the client
            locationClient.stop();
        }

        @Override
        public void onReceivePoi(BDLocation bdLocation) {

        }
    }

    public static final boolean isOpen() {
        LocationManager locationManager = (LocationManager) MyApplication.
                instance.getSystemService(Context.LOCATION_SERVICE);
        // 通过GPS卫星定位
        boolean gps = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        // 通过WLAN或移动网络确定的位置
        boolean network = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        return false;
    }

}
