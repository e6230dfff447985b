/*
 * Screen of the user's past orders, built on ListDataActivity. It supplies an endpoint made from
 * the account's uid and companyId, an OrderAdapter for the rows and the key "orders" from
 * getListKey. Its navigation bar's left button closes the screen.
 */
package com.bririrex.qinmi;

import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.bririrex.adapter.ListDataAdapter;
import com.bririrex.adapter.OrderAdapter;
import com.bririrex.data.UserAccount;
import com.bririrex.views.NavigationBar;

public class OrderListActivity extends ListDataActivity {

	@Override
	public String getAPI() {

		return UserAccount.MAIN_HOST + "order/list/" + UserAccount.account.uid
				+ "/" + UserAccount.account.companyId;
	}

	@Override
	public ListDataAdapter getDataAdapter() {
		return new OrderAdapter();
	}

	@Override
	protected void onInitNavigaionBar(NavigationBar navigationBar) {
		navigationBar.setLeftText(R.string.back);
		navigationBar.setCenterText("历史订单");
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
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public String getListKey() {
		return "orders";
	}
}
