/*
 * Covers the staff list and adding a staff member. At first the list shows only the logged-in
 * user. The add screen rejects a ten-digit phone and then accepts eleven digits. The result handed
 * back refreshes the list to two rows, and the new member's first login leads to the
 * password-change screen. The package-visible helpers views and column read rows straight from the
 * pull-to-refresh list's adapter.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class StaffListActivityTest extends AppTestCase {

	/** The view with the given id in each row the list shows. */
	static List<View> views(ListDataActivity a, int id) {
		// Rows are requested from the adapter one by one rather than read from the list's laid-out
		// children, so every row counts. A row without the id is skipped, so the result can be
		// shorter than the adapter count.
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.listView)).getRefreshableView();
		ListAdapter adapter = list.getAdapter();
		List<View> views = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list).findViewById(id);
			if (v != null) views.add(v);
		}
		return views;
	}

	/**
	 * Returns the text of the given TextView id in each row, in row order.
	 */
	static List<String> column(ListDataActivity a, int textId) {
		List<String> texts = new ArrayList<>();
		for (View v : views(a, textId)) texts.add(((TextView) v).getText().toString());
		return texts;
	}

	@Test
	public void addedStaffAppearsInListAndMustChangePasswordAtFirstLogin() throws Exception {
		JSONObject me = loggedIn();
		StaffListActivity a = Robolectric.buildActivity(StaffListActivity.class).setup().get();
		waitFor("company/listmember", () -> column(a, R.id.name_tv).size() == 1);
		assertEquals(Arrays.asList(me.getString("username")), column(a, R.id.name_tv));
		assertTrue(((TextView) a.findViewById(R.id.add_staff_tips)).getText().toString().contains(me.getString("company")));

		a.findViewById(R.id.add_staff_layout).performClick();
		ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
		AddStaffActivity s = Robolectric.buildActivity(AddStaffActivity.class, add.intent).setup().get();
		// The phone is first entered without its first digit, so the add screen's eleven-digit
		// check fires and shows its toast before any request.
		String phone = newPhone();
		((EditText) s.findViewById(R.id.name_et)).setText("小王");
		((EditText) s.findViewById(R.id.phone_et)).setText(phone.substring(1));
		((EditText) s.findViewById(R.id.password_et)).setText("abc123");
		s.findViewById(R.id.add_staff_btn).performClick();
		assertEquals("请填写员工11位手机号", ShadowToast.getTextOfLatestToast());
		((EditText) s.findViewById(R.id.phone_et)).setText(phone);
		s.findViewById(R.id.add_staff_btn).performClick();
		waitFor("company/addmember", () -> "添加成功，请提醒小王下载亲秘登录。".equals(ShadowToast.getTextOfLatestToast()));
		// Advancing the main looper two seconds lets anything the add screen posted with a delay
		// run, including the finish checked next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(s.isFinishing());
		// The add screen's result is passed to the list by hand, because activities built
		// separately with Robolectric do not deliver results to each other.
		shadowOf(a).receiveResult(add.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		waitFor("list refresh", () -> column(a, R.id.name_tv).size() == 2);
		assertTrue(column(a, R.id.name_tv).contains("小王"));
		assertTrue(column(a, R.id.phone_tv).contains(phone));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.phone_numsber_et)).setText(phone);
		((EditText) login.findViewById(R.id.password_et)).setText("abc123");
		login.findViewById(R.id.login_btn).performClick();
		// Login finishing is the sign the server answered. The screen it starts must be the
		// password change, not the main screen.
		waitFor("user/login", login::isFinishing);
		assertEquals(ModifyPasswordActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The server records the added member with staffType 2.
		assertEquals(2, server.userByPhone(phone).getIntValue("staffType"));
	}
}
