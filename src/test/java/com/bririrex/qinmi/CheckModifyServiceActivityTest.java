/*
 * Starts the check/modify screen with a service given as a JSON string extra. It checks that the
 * service name lands in the name label and the unit becomes the amount hint, with "无" as the
 * remark hint. It also checks that two taps on the slip switch give the on text and then the off
 * text, and that the back button finishes the activity.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CheckModifyServiceActivityTest extends AppTestCase {

	@Test
	public void showsServiceAndSlipSwitchTogglesStateText() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckModifyServiceActivity.class);
		intent.putExtra(CheckModifyServiceActivity.EXTRA_SERVICE_INFO,
				"{\"serviceType\":2,\"serviceName\":\"矿泉水\",\"unit\":\"箱（12瓶）\"}");
		// setup() takes the activity through create, start and resume, so its views are filled
		// before the lookups below.
		CheckModifyServiceActivity a = Robolectric.buildActivity(CheckModifyServiceActivity.class, intent).setup().get();
		assertEquals("矿泉水", ((TextView) a.findViewById(R.id.service_name_tv)).getText().toString());
		assertEquals("箱（12瓶）", ((EditText) a.findViewById(R.id.amount_et)).getHint().toString());
		assertEquals("无", ((EditText) a.findViewById(R.id.remark_et)).getHint().toString());

		TextView state = (TextView) a.findViewById(R.id.service_state_tv);
		// The same state view is read after each click, so the first click is the one that gives
		// the on text.
		a.findViewById(R.id.slipbutton).performClick();
		assertEquals("服务已开启", state.getText().toString());
		a.findViewById(R.id.slipbutton).performClick();
		assertEquals("服务已关闭", state.getText().toString());

		a.findViewById(R.id.back_btn).performClick();
		assertTrue(a.isFinishing());
	}
}
