/*
 * Checks that, when the app starts with no last known location, the first fix the device gets
 * later is the one GPSService keeps and the one sent with the user's login. It feeds two fixes
 * through Robolectric's shadow LocationManager, idling the main looper after each so posted work
 * runs. Then it logs in through LoginActivity and reads back the coordinates the backend stored
 * for that phone.
 */
package utils.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.LoginActivity;
import com.bririrex.qinmi.MyApplication;
import com.bririrex.qinmi.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GPSServiceTest extends AppTestCase {

	/**
	 * The time is set to now; the location client picks the newest last known location by this
	 * time.
	 */
	private static Location fix(String provider, double latitude, double longitude) {
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	@Test
	public void firstFixAfterStartGoesWithTheLogin() throws Exception {
		// the app has started with no last known location; the device gets a fix later
		shadowOf(Looper.getMainLooper()).idle();
		GPSService gps = MyApplication.instance.gpsService;
		assertNull(gps.getLocation());
		LocationManager manager = (LocationManager) MyApplication.instance.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.2304, 121.4737));
		// Idling here delivers the GPS fix before the network fix is simulated; the assertions
		// below expect this first fix to stay, not the later one at other coordinates.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 39.9042, 116.4074));
		shadowOf(Looper.getMainLooper()).idle();
		BDLocation location = gps.getLocation();
		assertNotNull(location);
		assertEquals(31.2304, location.getLatitude(), 1e-9);
		assertEquals(121.4737, location.getLongitude(), 1e-9);

		String phone = newPhone();
		register(phone, "abc123");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.phone_numsber_et)).setText(phone);
		((EditText) login.findViewById(R.id.password_et)).setText("abc123");
		login.findViewById(R.id.login_btn).performClick();
		waitFor("login", login::isFinishing);
		JSONObject user = server.userByPhone(phone);
		// The backend copies longitude and latitude from the login body onto the user, so these
		// values show the first fix went with the login.
		assertEquals("121.4737", user.getString("longitude"));
		assertEquals("31.2304", user.getString("latitude"));
	}
}
