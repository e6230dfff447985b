/*
 * Checks the service list screen for a logged-in user. The header shows the user's uid, and the
 * grid holds the ten supply items in a fixed order. The chat link starts the chat screen with
 * send_to set to the user's customer-service uid.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bririrex.chat.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServiceListActivityTest extends AppTestCase {

	@Test
	public void gridShowsTheTenSuppliesAndChatLinkOpensChat() throws Exception {
		JSONObject me = loggedIn();
		ServiceListActivity a = Robolectric.buildActivity(ServiceListActivity.class).setup().get();
		assertEquals(me.getString("uid"), ((TextView) a.findViewById(R.id.service_pandect_tv)).getText().toString());
		GridView grid = (GridView) a.findViewById(R.id.service_gv);
		assertEquals(10, grid.getAdapter().getCount());
		String[] names = {"桶装水", "矿泉水", "抽纸", "厕纸", "垃圾袋", "纸杯", "洗手液", "空气清新剂", "水果", "零食"};
		for (int i = 0; i < names.length; i++) {
			// The adapter builds each cell fresh with no recycled view, so the name read is the
			// one bound to position i.
			TextView name = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.service_name_tv);
			assertEquals(names[i], name.getText().toString());
		}

		a.findViewById(R.id.chat_tv).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(me.getString("customServiceUid"), next.getStringExtra("send_to"));
	}
}
