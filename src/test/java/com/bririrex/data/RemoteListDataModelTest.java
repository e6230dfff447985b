/*
 * Exercises RemoteListDataModel paging on the company member list. members logs in a secretary,
 * adds staff and points a model at company/listmember with staff as the list key. answers records
 * each callback, and run starts a request and waits for one more answer. The test checks that
 * pages hold 10 rows, that loadMore appends, that refresh starts from the first page again, and
 * that release stops a pending load from answering.
 */
package com.bririrex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bririrex.qinmi.AppTestCase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class RemoteListDataModelTest extends AppTestCase {

	/** Logs a secretary in and adds n staff to her company; answers a model of its member list. */
	public static RemoteListDataModel members(int n) throws Exception {
		loggedIn();
		UserAccount me = UserAccount.account;
		for (int i = 0; i < n; i++)
			post("company/addmember", me.authToken, "companyId", me.companyId, "secretaryUid", me.uid, "staffType", "2",
					"mobilePhone", newPhone(), "username", "员工" + i, "password", MD5.getMD5("123456"));
		RemoteListDataModel model = new RemoteListDataModel(RuntimeEnvironment.getApplication());
		model.setApi(UserAccount.MAIN_HOST + "company/listmember/" + me.companyId + "/" + me.uid);
		model.setListKey("staff");
		return model;
	}

	private static List<Object> answers(RemoteListDataModel model) {
		List<Object> answers = new ArrayList<>();
		model.addCallback((m, json) -> answers.add(json));
		return answers;
	}

	private static void run(RemoteListDataModel model, List<Object> answers, Runnable request) {
		// Counting answers before the request makes the wait end on this request's answer, not on
		// an earlier one.
		int n = answers.size();
		request.run();
		waitFor("list answer", () -> answers.size() > n);
	}

	private static Set<String> uids(RemoteListDataModel model) {
		Set<String> uids = new HashSet<>();
		for (int i = 0; i < model.getListSize(); i++) uids.add(JsonUtils.getString(model.getJsonItemAt(i), "uid", ""));
		return uids;
	}

	@Test
	public void nextPageAppendsNewRowsAndRefreshStartsOver() throws Exception {
		// 11 staff plus the secretary make 12 members, so the first page holds 10 and loadMore
		// adds 2.
		RemoteListDataModel model = members(11);
		List<Object> answers = answers(model);
		run(model, answers, model::load);
		assertEquals(10, model.getListSize());
		assertTrue(model.hasMore());
		Set<String> first = uids(model);

		run(model, answers, model::refresh);
		assertEquals(first, uids(model));
		run(model, answers, model::loadMore);
		assertEquals(12, uids(model).size());
		assertTrue(uids(model).containsAll(first));
		assertFalse(model.hasMore());

		run(model, answers, model::refresh);
		assertEquals(first, uids(model));
		assertTrue(model.hasMore());

		// Four answers came before: load, refresh, loadMore and refresh. Calling release right
		// after load must keep a fifth from arriving, even after a second of waiting.
		model.load();
		model.release();
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertEquals(4, answers.size());
	}
}
