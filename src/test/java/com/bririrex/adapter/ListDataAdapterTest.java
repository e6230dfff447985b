/*
 * Tests how ListDataAdapter maps positions to data rows and to its header, more, empty and error
 * rows, and how it routes clicks and long clicks. ProbeCell records every call in the static
 * events list. The show helper opens an Activity, wires a PullToRefreshListView through
 * PullListViewHelper with a ProbeAdapter, and waits until loading leaves STATE_LOADING. Tests then
 * compare the recorded events with the expected position and name pairs.
 */
package com.bririrex.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.cell.ListCell;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.RemoteListDataModel;
import com.bririrex.data.RemoteListDataModelTest;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.PullListViewHelper;
import com.bririrex.qinmi.AppTestCase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ListDataAdapterTest extends AppTestCase {
	/**
	 * Static because the adapter builds cells through newInstance and cannot hand them a list;
	 * tests that read it clear it first.
	 */
	static final List<String> events = new ArrayList<>();

	/** A row that records the clicks it gets with its position and name. */
	public static class ProbeCell extends ListCell {
		String name;

		@Override
		public View loadView(ViewGroup parent, int position) {
			return new TextView(parent.getContext());
		}

		@Override
		public void setData(Object json, int position) {
			// A missing username gives "", so each event string still has its position and a name
			// part.
			name = JsonUtils.getString(json, "username", "");
		}

		@Override
		public void onCellClick(ViewGroup parent, View view, int position) {
			events.add("click " + position + " " + name);
		}

		@Override
		public boolean onCellLongClick(ViewGroup parent, View view, int position) {
			events.add("long " + position + " " + name);
			return true;
		}
	}

	static class ProbeAdapter extends ListDataAdapter {
		@Override
		Class<? extends ListCell> getCellType(Object object, int position) {
			return ProbeCell.class;
		}
	}

	private static ProbeAdapter show(String api, String key) {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshListView list = new PullToRefreshListView(a);
		a.setContentView(list);
		PullListViewHelper helper = new PullListViewHelper(list);
		helper.setApi(api);
		ProbeAdapter adapter = new ProbeAdapter();
		helper.setAdapter(adapter);
		helper.setListKey(key);
		helper.load();
		// Waiting only for the state to leave loading lets the same helper serve successful, empty
		// and failed loads.
		waitFor("list answer", () -> adapter.listData.getDataState() != RemoteListDataModel.STATE_LOADING);
		return adapter;
	}

	@Test
	public void dataRowsGetTheClicksAndPlaceholderRowsDoNot() throws Exception {
		events.clear();
		RemoteListDataModelTest.members(11);
		ProbeAdapter adapter = show(UserAccount.MAIN_HOST + "company/listmember/" + UserAccount.account.companyId + "/" + UserAccount.account.uid, "staff");
		// The adapter keeps the PullToRefreshListView it was given, so the inner ListView comes
		// from getRefreshableView.
		ListView list = (ListView) ((PullToRefreshListView) adapter.listView).getRefreshableView();
		assertEquals(11, adapter.getCount());
		// Eleven members give a count of 11 with the more row at index 10, so the first page holds
		// ten data rows.
		assertSame(adapter.moreView, adapter.getView(10, null, list));
		String first = UserAccount.account.username;

		// List positions are one above adapter positions because of the refresh header. Row 0 is
		// the logged-in user and later rows are the added members in order, so row 3 is 员工2.
		list.performItemClick(adapter.getView(0, null, list), 1, 0);
		list.performItemClick(adapter.getView(3, null, list), 4, 0);
		// A click on the more row reaches no cell, so only two events are recorded.
		list.performItemClick(adapter.moreView, 11, 0);
		assertEquals(Arrays.asList("click 0 " + first, "click 3 员工2"), events);

		View header = new View(list.getContext());
		// A header shifts every data row down by one: the count grows to 12 and data row 0 moves
		// to adapter position 1.
		adapter.setHeaderView(header);
		assertEquals(12, adapter.getCount());
		assertSame(header, adapter.getView(0, null, list));
		events.clear();
		list.performItemClick(header, 1, 0);
		// The header click is dropped, and the click at adapter position 1 reaches data row 0, so
		// cells receive data indexes, not adapter positions.
		list.performItemClick(adapter.getView(1, null, list), 2, 0);
		assertFalse(adapter.onItemLongClick(list, header, 1, 0));
		// Long clicks return the cell's answer: false for the header, and true from ProbeCell for
		// data row 1.
		assertTrue(adapter.onItemLongClick(list, adapter.getView(2, null, list), 3, 0));
		assertEquals(Arrays.asList("click 0 " + first, "long 1 员工0"), events);

		adapter.onLastItemVisible();
		// With the header still in, 13 means the header, all 11 data rows and one last row that is
		// no longer the more view.
		waitFor("next page", () -> adapter.getCount() == 13);
		assertNotEquals(adapter.moreView, adapter.getView(12, null, list));
		adapter.onLastItemVisible();
		assertNotEquals(RemoteListDataModel.STATE_LOADING, adapter.listData.getDataState()); // no request without more
	}

	@Test
	public void emptyAndFailedListsShowOnePlaceholderRow() throws Exception {
		RemoteListDataModelTest.members(0);
		ProbeAdapter empty = show(UserAccount.MAIN_HOST + "order/list/" + UserAccount.account.uid + "/" + UserAccount.account.companyId, "orders");
		// An empty answer and a failed request each yield one row, the emptyView or the errorView,
		// rather than an empty list.
		assertEquals(1, empty.getCount());
		assertSame(empty.emptyView, empty.getView(0, null, empty.listView));
		// A host that does not resolve makes the request fail.
		ProbeAdapter failed = show("http://unknown.example/order/list", "orders");
		assertEquals(1, failed.getCount());
		assertSame(failed.errorView, failed.getView(0, null, failed.listView));
	}
}
