/*
 * Lets the signed-in user change their password. onConfirmClick runs submit, which checks the
 * three fields locally and then POSTs MD5 hashes of the old and new passwords. On a success code
 * it updates the shared UserAccount.account (session token, stored hash, status) and saves it,
 * then either opens a chat screen or closes after a delay. The EXTRA_FIRST_TIME intent flag
 * changes the screen: it shows a notice, leaves the back label off the navigation bar and blocks
 * the back key, so the user stays until the change succeeds.
 */
package com.bririrex.qinmi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;
import com.bririrex.chat.ChatActivity;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.MD5;
import com.bririrex.data.UserAccount;
import com.bririrex.views.CustomToast;
import com.bririrex.views.LoadingDialog;
import com.bririrex.views.NavigationBar;

import java.util.HashMap;
import java.util.Map;

import utils.network.ResponseListenerWrapper;

public class ModifyPasswordActivity extends BaseActivity {

	/**
	 * Intent extra key, read with default false in onCreate, in onBackPressed and in the success
	 * handler.
	 */
	public static final String EXTRA_FIRST_TIME = "first_time";

	public static void launch(Context context) {
		Intent intent = new Intent(context, ModifyPasswordActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Starts the screen with the first-time flag set to true in the intent.
	 */
	public static void launch(Context context, boolean isFirstTimeModify) {
		Intent intent = new Intent(context, ModifyPasswordActivity.class);
		intent.putExtra(EXTRA_FIRST_TIME, true);
		context.startActivity(intent);
	}

	EditText oldPasswordEditText;
	EditText newPasswordEditText;
	EditText confirmPasswordEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This local serves only the layout choices below; the later handlers read the intent
		// again.
		final boolean firstTime = getIntent().getBooleanExtra(EXTRA_FIRST_TIME, false);

		setContentView(R.layout.activity_modify_password);
		if (firstTime) {
			findViewById(R.id.first_time_tv).setVisibility(View.VISIBLE);
		}

		oldPasswordEditText = (EditText) findViewById(R.id.old_password_et);
		newPasswordEditText = (EditText) findViewById(R.id.new_password_et);
		confirmPasswordEditText = (EditText) findViewById(R.id.confirm_password_et);

		NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navi_bar);
		if (!firstTime) {
			navigationBar.setLeftText(R.string.back);
		}
		navigationBar.setCenterText("修改密码");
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

	/**
	 * Runs the checks in a fixed order, toasts only the first failure and returns true only when
	 * every check passes. The old password is verified on the device by hashing it and comparing
	 * the result with UserAccount.account.password, so the account must already be loaded.
	 */
	boolean areAllParamsValid() {
		boolean ret = false;

		if (TextUtils.isEmpty(oldPasswordEditText.getText())) {
			CustomToast.showToast("旧密码不能为空", false, false);
		} else if (!UserAccount.account.password
				.equals(MD5.getMD5(oldPasswordEditText.getText().toString()))) {
			CustomToast.showToast("旧密码错误", false, false);
		} else if (TextUtils.isEmpty(newPasswordEditText.getText())) {
			CustomToast.showToast("新密码不能为空", false, false);
		} else if (TextUtils.isEmpty(confirmPasswordEditText.getText())) {
			CustomToast.showToast("确认密码不能为空", false, false);
		} else if (!newPasswordEditText.getText()
				.toString()
				.equals(confirmPasswordEditText.getText().toString())) {
			CustomToast.showToast("两次输入的密码不匹配", false, false);
		} else if (oldPasswordEditText
				.getText()
				.toString()
				.equals(confirmPasswordEditText
						.getText()
						.toString())) {
			CustomToast.showToast("密码没有修改", false, false);
		} else if (confirmPasswordEditText.getText().length() < 6) {
			CustomToast.showToast("密码长度不能低于6位", false, false);
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * Returns before any network work when validation fails; otherwise both response paths dismiss
	 * the loading dialog created here.
	 */
	void submit() {
		if (!areAllParamsValid()) {
			return;
		}

		final LoadingDialog loadingDialog = LoadingDialog
				.createLoadingDialog(this);

		RequestQueue queue = Volley.newRequestQueue(this);
		String url = UserAccount.MAIN_HOST + "user/chgpwd";
		// The server gets the uid plus MD5 hashes of the old and new passwords, serialized as a
		// JSON object.
		Map<String, String> body = new HashMap<String, String>();
		body.put("uid", UserAccount.account.uid);
		body.put("oldPassword",
				MD5.getMD5(oldPasswordEditText.getText().toString()));
		body.put("newPassword",
				MD5.getMD5(newPasswordEditText.getText().toString()));

		FastJsonRequest request = new FastJsonRequest(
				Request.Method.POST,
				url,
				JSON.toJSONString(body),
				new ResponseListenerWrapper() {

					@Override
					public void onReceiveResponse(Object json) {
						loadingDialog.dismiss();
						// A missing code defaults to -1 and is handled as a failure.
						int code = JsonUtils.getInteger(json, "code", -1);
						if (code == 0) {
							CustomToast.showToast("修改成功", true, false);

							Object data = JsonUtils.getObject(json, "data");
							// The session token in data replaces the stored one; if it is absent,
							// the current token is kept.
							UserAccount.account.authToken = JsonUtils
									.getString(data, "sessionToken",
											UserAccount.account.authToken);
							// The stored hash is updated so later local old-password checks
							// compare against the new password; status and the account are then
							// saved before the screen leaves.
							UserAccount.account.password = MD5
									.getMD5(newPasswordEditText.getText()
											.toString());
							UserAccount.account.status = 1;
							UserAccount.account
									.save(ModifyPasswordActivity.this);

							boolean firstTime = getIntent()
									.getBooleanExtra(EXTRA_FIRST_TIME, false);

							// First-time users are taken to chat with the customer service uid
							// after 2000 ms; others just close after 1500 ms, which leaves the
							// success toast on screen.
							if (firstTime) {
								startChatActivity();
							} else {
								delayedFinish(1500);
							}
						} else {
							// The failure text comes from data.msg, with a generic failure message
							// as the fallback.
							Object data = JsonUtils.getObject(json, "data");
							CustomToast.showToast(JsonUtils.getString(data,
									"msg", "修改失败"), false, false);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						CustomToast.showToast("服务器连接错误", false, false);
					}
				});
		// The dialog is shown before the request is queued, so it is already showing when a
		// callback dismisses it.
		loadingDialog.show();
		queue.add(request);
	}

	public void onConfirmClick(View v) {
		submit();
	}

	/**
	 * In first-time mode the back key only shows a reminder toast and the screen stays open.
	 */
	@Override
	public void onBackPressed() {
		boolean firstTime = getIntent().getBooleanExtra(EXTRA_FIRST_TIME,
				false);

		if (firstTime) {
			CustomToast.showToast("首次登陆需要修改密码！", false, false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Posts finish through the view's handler, so it runs on the UI thread after the given number
	 * of milliseconds.
	 */
	void delayedFinish(long delayed) {
		oldPasswordEditText.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, delayed);
	}

	/**
	 * After a fixed 2000 ms, opens ChatActivity and then finishes this screen.
	 */
	void startChatActivity() {
		oldPasswordEditText.postDelayed(new Runnable() {
			@Override
			public void run() {
				ChatActivity.launch(ModifyPasswordActivity.this,
						UserAccount.account.customerServiceUid);
				finish();
			}
		}, 2000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the call in onPause so the analytics SDK can time this page.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
