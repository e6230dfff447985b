/*
 * Walks the company verification screen opened after registration. It refuses to submit without a
 * license, then uploads a license picked from the image list and checks the staff count. It marks
 * the company under review on the test server and then opens chat with customer service. Results
 * from the image list are passed back by hand, and the verify-later button is checked on a second
 * instance.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.bririrex.chat.ChatActivity;
import com.bririrex.data.UserAccount;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class VerifyActivityTest extends AppTestCase {

	/**
	 * The origin is passed as the EXTRA_FROM int extra, the only extra this helper puts on the
	 * intent.
	 */
	private static VerifyActivity start(int from) {
		return Robolectric.buildActivity(VerifyActivity.class, new Intent(RuntimeEnvironment.getApplication(), VerifyActivity.class)
				.putExtra(VerifyActivity.EXTRA_FROM, from)).setup().get();
	}

	/**
	 * Reads the toast right after the click with no wait, so it suits only checks answered
	 * locally.
	 */
	private static void clickAndExpectToast(VerifyActivity a, String text) {
		a.findViewById(R.id.verify_btn).performClick();
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickedLicenseIsUploadedAndCompanyGoesUnderReview() throws Exception {
		JSONObject me = loggedIn();
		// Prepares media store entry 81 so the image list has an image at position 0.
		ImageListActivityTest.mediaStore(81);
		VerifyActivity a = start(VerifyActivity.FROM_REGISTER);
		clickAndExpectToast(a, "请上传营业执照");

		a.findViewById(R.id.upload_license_btn).performClick();
		// Item 1 of the source dialog leads to the in-app image list, as the next assertion
		// checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ImageListActivity.class.getName(), pick.intent.getComponent().getClassName());
		ImageListActivity list = Robolectric.buildActivity(ImageListActivity.class, pick.intent).setup().get();
		((GridView) list.findViewById(R.id.image_gv)).performItemClick(null, 0, 0);
		list.findViewById(R.id.right_tv).performClick();
		// The picked image reaches the screen only through the list's result, handed over here by
		// hand.
		shadowOf(a).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		waitFor("license upload", () -> !a.licenseUrl.isEmpty());
		// Finds the upload record by the URL the screen stored rather than taking the last one, so
		// an unrelated upload cannot match.
		JSONObject upload = server.uploads.stream().filter(u -> a.licenseUrl.equals(u.getString("url"))).findFirst().get();
		assertEquals("license", upload.getString("module"));
		assertEquals(me.getString("uid"), upload.getString("uid"));
		assertTrue(upload.getIntValue("size") > 0);

		EditText staff = a.findViewById(R.id.staff_number_et);
		// With the staff count still empty, the numeric check fires first. 2 then fails the range
		// check, and 25 passes.
		clickAndExpectToast(a, "公司人数请填写数字(3人以上)");
		staff.setText("2");
		clickAndExpectToast(a, "公司人数应在合理范围内");
		staff.setText("25");
		a.findViewById(R.id.verify_btn).performClick();
		waitFor("company/update", () -> "审核通过后，亲秘专员会及时与您联系。".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject company = server.companies.get(me.getString("companyId"));
		// After submission the server holds status 1, the license URL, and the size as the string
		// "25".
		assertEquals(1, company.getIntValue("status"));
		assertEquals(a.licenseUrl, company.getString("licenseUrl"));
		assertEquals("25", company.getString("size"));
		// Two seconds of looper time let the delayed finish and the chat start run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(a.isFinishing());
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(UserAccount.account.customerServiceUid, chat.getStringExtra("send_to"));

		// A second instance shows that verify-later finishes and opens chat without submitting
		// anything.
		VerifyActivity later = start(VerifyActivity.FROM_REGISTER);
		later.findViewById(R.id.verify_later_btn).performClick();
		assertTrue(later.isFinishing());
		assertEquals(ChatActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
	}
}
