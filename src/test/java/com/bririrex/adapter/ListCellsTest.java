/*
 * Integration test that logs in, adds one staff member through the server API and then loads the
 * company's member list. The list is loaded through PullListViewHelper with TestAdapter. It checks
 * which cell class each row gets, its background and text, and that item clicks reach the adapter
 * listener while taps on a row's own view stay in the row. A second part drives a plain ListView
 * with an inline ListDataAdapter that always picks ServiceCell and compares a row's text with its
 * JSON item.
 */
package com.bririrex.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bririrex.cell.ListCell;
import com.bririrex.cell.RightListCell;
import com.bririrex.cell.ServiceCell;
import com.bririrex.cell.TestListCell;
import com.bririrex.data.RemoteListDataModel;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.PullListViewHelper;
import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ListCellsTest extends AppTestCase {

	@Test
	public void rowsAlternateCellTypesAndPassClicksOn() throws Exception {
		JSONObject me = loggedIn();
		// The member added here is the second row the wait below expects, after the logged-in
		// user.
		post("company/addmember", me.getString("sessionToken"), "companyId", me.getString("companyId"), "staffType", "2",
				"mobilePhone", newPhone(), "username", "员工", "password", "x");
		String api = UserAccount.MAIN_HOST + "company/listmember/" + me.getString("companyId") + "/" + me.getString("uid");
		Activity host = Robolectric.setupActivity(Activity.class);

		PullToRefreshListView ptr = new PullToRefreshListView(host);
		host.setContentView(ptr);
		List<String> asked = new ArrayList<>();
		TestAdapter adapter = new TestAdapter();
		PullListViewHelper helper = new PullListViewHelper(ptr);
		helper.setApi(api);
		helper.setAdapter(adapter);
		// Each question a cell asks is recorded, so the item clicks below can be checked through
		// the asked list.
		helper.setAdapterListener((question, params) -> asked.add(question));
		helper.setListKey("staff");
		helper.load();
		// Loading is asynchronous, so the test polls until both rows are present before it reads
		// any child views.
		waitFor("staff rows", () -> adapter.getRowCount() == 2);

		ListView lv = ptr.getRefreshableView();
		View row0 = lv.getChildAt(1), row1 = lv.getChildAt(2); // child 0 is the list's refresh header
		assertTrue(row0.getTag(R.id.tag_cell) instanceof RightListCell);
		assertEquals(Color.BLUE, ((ColorDrawable) row0.getBackground()).getColor());
		assertTrue(row1.getTag(R.id.tag_cell) instanceof TestListCell);
		TextView name1 = (TextView) row1.findViewById(R.id.name_tv);
		assertTrue(name1.getText().toString().endsWith("row=1"));
		assertTrue(name1.getText().toString().contains("员工"));

		// List positions count the refresh header, so adapter rows 0 and 1 are clicked at
		// positions 1 and 2.
		lv.performItemClick(row0, 1, 0);
		lv.performItemClick(row1, 2, 0);
		// Both rows ask the same question, whichever cell class they use.
		assertEquals(List.of("question", "question"), asked);
		// A tap on the name view itself is handled inside the row and shows a toast instead of
		// asking the listener.
		name1.performClick();
		assertEquals("name textView clicked", ShadowToast.getTextOfLatestToast());

		// a ServiceCell row shows its item whole
		RemoteListDataModel model = new RemoteListDataModel(host);
		model.setApi(api);
		model.setListKey("staff");
		// getCellType is package-private, so this anonymous override compiles only because the
		// test sits in the adapter package.
		ListDataAdapter services = new ListDataAdapter() {
			@Override
			Class<? extends ListCell> getCellType(Object object, int position) {
				return ServiceCell.class;
			}
		};
		services.setDataModel(model);
		ListView plain = new ListView(host);
		services.setListView(plain);
		services.loadData();
		// The wait reads the model directly, because this adapter has no pull-to-refresh helper
		// around it.
		waitFor("service rows", () -> model.getListSize() == 2);
		View cell = services.getView(0, null, plain);
		assertEquals(model.getJsonItemAt(0).toString(), ((TextView) cell.findViewById(R.id.name_tv)).getText().toString());
	}
}
