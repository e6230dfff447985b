/*
 * Shows each dialog on a bare Activity and checks what its controls do. ActionSheetDialog reports
 * the tapped row or the cancel index and closes. CommonDialog passes clicks to its listeners and
 * stays open, and OpenQinmiDialog closes on either button. RemarkDialog shows its text field, and
 * OrderCommisionerDialog keeps its date label in step with its wheels.
 */
package com.bririrex.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DialogsTest extends AppTestCase {
	Activity host;

	@Before
	public void openHost() {
		// A fresh plain Activity hosts the dialogs in each test, so no app screen or login is
		// involved.
		host = Robolectric.setupActivity(Activity.class);
	}

	@Test
	public void actionSheetReportsTheTappedRowOrCancelAndCloses() {
		List<Integer> picked = new ArrayList<>();
		ActionSheetDialog sheet = new ActionSheetDialog(host);
		sheet.setTitle("选择图片");
		sheet.setItems(new String[]{"拍照", "选择手机中的图片"}, (d, which) -> picked.add(which));
		sheet.show();
		TextView title = (TextView) sheet.findViewById(R.id.title_tv);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("选择图片", title.getText().toString());
		LinearLayout rows = sheet.getCustomLayout();
		assertEquals(4, rows.getChildCount()); // two rows, each with its separator
		// Child 2 holds the second item's text, so tapping it reports which = 1.
		assertEquals("选择手机中的图片", ((TextView) rows.getChildAt(2)).getText().toString());
		rows.getChildAt(2).performClick();
		assertFalse(sheet.isShowing());
		sheet.show();
		sheet.findViewById(R.id.cancel_btn).performClick();
		assertFalse(sheet.isShowing());
		// Cancel goes through the same listener with CANCEL_BUTTON_INDEX, after the row's 1.
		assertEquals(List.of(1, ActionSheetDialog.CANCEL_BUTTON_INDEX), picked);
	}

	@Test
	public void commonDialogHandsEachButtonToItsListenerAndStaysOpen() {
		List<String> clicks = new ArrayList<>();
		CommonDialog dialog = new CommonDialog(host);
		dialog.setDialogTitle("提示");
		dialog.setContentText("确定退出？");
		dialog.setOnLeftClickListener("取消", v -> clicks.add("left"));
		// The right label comes from the string resource R.string.back, which is shown as 返回.
		dialog.setOnRightClickListener(R.string.back, v -> clicks.add("right"));
		dialog.show();
		assertEquals("确定退出？", ((TextView) dialog.findViewById(R.id.content_tv)).getText().toString());
		assertEquals("返回", ((TextView) dialog.findViewById(R.id.right_button)).getText().toString());
		dialog.findViewById(R.id.right_button).performClick();
		dialog.findViewById(R.id.left_button).performClick();
		assertEquals(List.of("right", "left"), clicks);
		// Neither button dismisses this dialog; closing is left to the listeners.
		assertTrue(dialog.isShowing());
		// Hiding the right button also hides the vertical separator between the buttons.
		dialog.hideRightButton();
		assertEquals(View.GONE, dialog.findViewById(R.id.right_button).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.vertical_sep_view).getVisibility());
	}

	@Test
	public void openQinmiClosesOnEitherButtonAndRemarkShowsItsField() {
		OpenQinmiDialog open = new OpenQinmiDialog(host);
		open.show();
		open.findViewById(R.id.open_btn).performClick();
		assertFalse(open.isShowing());
		open.show();
		open.findViewById(R.id.back_btn).performClick();
		assertFalse(open.isShowing());

		RemarkDialog remark = new RemarkDialog(host);
		remark.show();
		assertTrue(remark.isShowing());
		assertNotNull(remark.findViewById(R.id.remark_et));
	}

	@Test
	public void orderCommissionerLabelFollowsTheDateWheel() {
		OrderCommisionerDialog dialog = new OrderCommisionerDialog(host);
		dialog.show();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		TextView label = (TextView) dialog.findViewById(R.id.brand_tv);
		// The label starts at January 1 of the current year; the wheels count from zero, so month
		// item 2 and day item 7 give March 8.
		assertEquals(year + "年1月1日", label.getText().toString());
		((WheelView) dialog.findViewById(R.id.month_wheel)).setCurrentItem(2);
		((WheelView) dialog.findViewById(R.id.day_wheel)).setCurrentItem(7);
		assertEquals(year + "年3月8日", label.getText().toString());
	}
}
