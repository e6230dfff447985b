package utils.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

	@Test
	public void fixFromTheDeviceGoesWithTheLogin() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		fix.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) MyApplication.instance.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		GPSService gps = MyApplication.instance.gpsService;
		gps.requestLocation();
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
		assertEquals("121.4737", user.getString("longitude"));
		assertEquals("31.2304", user.getString("latitude"));
	}
}
