/*
 * Exercises the user info screen against the test server. Rows show account and company data, and
 * the avatar and chat-background choosers set built-in or gallery images. Menu rows open their
 * screens, and logout clears the saved password and makes the old token useless. A company address
 * edited on its own screen is saved and shown. The helpers read a row's value, drive the chooser
 * sheet and wait for the first load; choose depends on the sheet's layout, with built-in images in
 * a nested group of its first child and the gallery entry as its fifth child.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bririrex.data.UserAccount;
import com.bririrex.dialog.ActionSheetDialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserInfoActivityTest extends AppTestCase {

	/**
	 * Each row layout holds its value under the shared item_value_tv id, so one helper reads any
	 * row.
	 */
	private static String row(Activity a, int layout) {
		return ((TextView) a.findViewById(layout).findViewById(R.id.item_value_tv)).getText().toString();
	}

	/** Opens the image chooser from the given row; clicks a built-in image (index) or, with -1, the gallery item. */
	private static ShadowActivity.IntentForResult choose(UserInfoActivity a, int layout, int index) {
		a.findViewById(layout).performClick();
		ViewGroup items = ((ActionSheetDialog) ShadowDialog.getLatestDialog()).getCustomLayout();
		// Index 2 clicks the third built-in image. A negative index clicks child 4 of the sheet,
		// the gallery entry, which starts an activity for result that the caller receives.
		if (index >= 0) ((ViewGroup) ((ViewGroup) items.getChildAt(0)).getChildAt(0)).getChildAt(index).performClick();
		else items.getChildAt(4).performClick();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private static UserInfoActivity open(String what) {
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// Name and verify status both come from the server, so the screen counts as loaded only
		// when both rows are non-empty.
		waitFor(what, () -> !row(a, R.id.name_layout).isEmpty() && !row(a, R.id.verify_status_layout).isEmpty());
		return a;
	}

	@Test
	public void rowsShowServerDataAndImagesLinksAndLogoutWork() throws Exception {
		JSONObject me = loggedIn();
		// The token is saved before logout so it can be replayed at the end.
		String token = UserAccount.account.authToken;
		UserInfoActivity a = open("user/info and company/brief");
		assertEquals(me.getString("username"), row(a, R.id.name_layout));
		assertEquals(me.getString("company"), row(a, R.id.company_layout));
		assertEquals(UserAccount.account.loginId, row(a, R.id.mobile_layout));
		assertEquals("未验证，点击验证", row(a, R.id.verify_status_layout));

		choose(a, R.id.avatar_layout, 2);
		// Picking the third built-in avatar stores the name user3 rather than a URL, and the
		// change is confirmed by a toast.
		assertEquals("user3", UserAccount.account.avatarUrl);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		choose(a, R.id.modify_chat_bg_layout, 1);
		assertEquals("bkg2", UserAccount.account.chatBgUrl);

		// Prepares media store entry 91, the one the picked content URI below points to.
		ImageListActivityTest.mediaStore(91);
		Intent picked = new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 91));
		ShadowActivity.IntentForResult gallery = choose(a, R.id.modify_chat_bg_layout, -1);
		assertEquals(ImageListActivity.class.getName(), gallery.intent.getComponent().getClassName());
		// The gallery result is fed back by hand. For the chat background, the content URI string
		// itself becomes the stored value.
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
		assertEquals(picked.getDataString(), UserAccount.account.chatBgUrl);
		gallery = choose(a, R.id.avatar_layout, -1);
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
		// The avatar, unlike the background, is uploaded. Its URL changes only after the upload,
		// and the latest recorded upload must carry the avatar module.
		waitFor("avatar upload", () -> UserAccount.account.avatarUrl.startsWith("http://upload.example/files/"));
		assertEquals("avatar", server.uploads.get(server.uploads.size() - 1).getString("module"));

		// rows and screens are parallel arrays: clicking rows[i] must start screens[i].
		int[] rows = {R.id.history_layout, R.id.consumption_layout, R.id.staff_layout, R.id.verify_status_layout, R.id.agreement_layout};
		Class<?>[] screens = {OrderListActivity.class, OrderSummaryActivity.class, StaffListActivity.class, VerifyActivity.class, WebActivity.class};
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}

		a.findViewById(R.id.logout_btn).performClick();
		waitFor("logout", a::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Logout leaves an empty string under password rather than removing the key, since a
		// missing key would read as the null default.
		assertEquals("", a.getSharedPreferences("account", 0).getString("password", null));
		// Replaying the pre-logout token on a user info request is refused with code -3.
		assertEquals(-3, post("user/info/" + me.getString("uid") + "/" + me.getString("uid"), token).getIntValue("code"));
	}

	@Test
	public void editedCompanyAddressIsSavedAndShownInItsRow() throws Exception {
		JSONObject me = loggedIn();
		UserInfoActivity info = open("user info");
		info.findViewById(R.id.company_addr_layout).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(info).getNextStartedActivityForResult();
		EditCompanyAddrActivity e = Robolectric.buildActivity(EditCompanyAddrActivity.class, edit.intent).setup().get();
		EditText addr = e.findViewById(R.id.addr_et);
		addr.setText("浦东新区");
		e.findViewById(R.id.confirm_btn).performClick();
		// Four characters are below the five-character minimum, so the toast appears at once with
		// no request.
		assertEquals("公司地址不应少于5个字", ShadowToast.getTextOfLatestToast());
		addr.setText("上海市浦东新区世纪大道100号");
		e.findViewById(R.id.confirm_btn).performClick();
		waitFor("company/update", () -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("上海市浦东新区世纪大道100号", server.companies.get(me.getString("companyId")).getString("addr"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(e.isFinishing());
		// The edit screen's result is handed to the info screen by hand, which must update the
		// address row from it.
		shadowOf(info).receiveResult(edit.intent, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		assertEquals("上海市浦东新区世纪大道100号", row(info, R.id.company_addr_layout));
		// A fresh screen loads the address from the server, which shows it persisted and was not
		// only passed back in the result.
		assertEquals("上海市浦东新区世纪大道100号", row(open("user info again"), R.id.company_addr_layout));
	}
}
