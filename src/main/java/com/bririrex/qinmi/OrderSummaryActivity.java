/*
 * Spending-overview screen, built on ListDataActivity in the same way as the order list. It
 * supplies a bill endpoint made from the account's uid and companyId, an OrderSummaryAdapter for
 * the rows and the key "bills". Its navigation bar's left button closes the screen.
 */
package com.bririrex.qinmi;

import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.bririrex.adapter.ListDataAdapter;
import com.bririrex.adapter.OrderSummaryAdapter;
import com.bririrex.data.UserAccount;
import com.bririrex.views.NavigationBar;

public class OrderSummaryActivity extends ListDataActivity {

	@Override
	public String getAPI() {
		return UserAccount.MAIN_HOST + "bill/info/" + UserAccount.account.uid
				+ "/" + UserAccount.account.companyId;
	}

	@Override
	public ListDataAdapter getDataAdapter() {
		return new OrderSummaryAdapter();
	}

	@Override
	protected void onInitNavigaionBar(NavigationBar navigationBar) {
		navigationBar.setLeftText(R.string.back);
		navigationBar.setCenterText("消费总览");
		navigationBar
				.setOnNavigationBarClickListener(new NavigationBar.OnNavigationBarClickListener() {

					@Override
					public void onRightClick(View navi) {
					}

					@Override
					public void onLeftClick(View navi) {
						finish();
					}

					@Override
					public void onCenterClick(View navi) {

					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public String getListKey() {
		return "bills";
	}
}
