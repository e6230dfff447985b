/*
 * Form for requesting a company registration. initView builds four labeled input rows from one
 * shared row layout plus a position spinner. onRegisterClick runs requestRegister, which validates
 * the fields and POSTs them as JSON. On success it shows a toast, logs an analytics event and
 * closes after 2 s; on failure it shows the server message or a connection error.
 */
package com.bririrex.qinmi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.UserAccount;
import com.bririrex.views.CustomToast;
import com.bririrex.views.LoadingDialog;
import com.bririrex.views.NavigationBar;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.network.ResponseListenerWrapper;

public class RegisterActivity extends BaseActivity {

	/**
	 * Spinner choices; selectedPositionIndex indexes this array, and the chosen text itself is
	 * sent as "post".
	 */
	static final String[] POSITIONS = new String[] { "前台", "行政", "秘书", "老板",
			"其他" };

	View nameLayout;
	View emailLayout;
	View companyLayout;
	View mobileLayout;
	View positionLayout;
	Spinner positionSpinner;
	/**
	 * Starts at 0, the first entry, so a value exists even if no selection event ever fires.
	 */
	int selectedPositionIndex = 0;

	public static void launch(Context context) {
		Intent intent = new Intent(context, RegisterActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
	}

	void initView() {
		setContentView(R.layout.activity_register);

		nameLayout = findViewById(R.id.name_layout);
		emailLayout = findViewById(R.id.email_layout);
		companyLayout = findViewById(R.id.company_layout);
		mobileLayout = findViewById(R.id.mobile_layout);
		positionLayout = findViewById(R.id.position_layout);

		positionSpinner = (Spinner) findViewById(R.id.position_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.view_spinner, POSITIONS);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		positionSpinner.setAdapter(adapter);
		positionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				selectedPositionIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		fillLayout(nameLayout, "姓名");
		fillLayout(emailLayout, "邮箱");
		fillLayout(companyLayout, "公司名");
		fillLayout(mobileLayout, "手机", InputType.TYPE_CLASS_NUMBER);

		NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navi_bar);
		navigationBar.setLeftText(R.string.back);
		navigationBar.setCenterText("申请注册");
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

	void fillLayout(View layout, String itemName) {
		fillLayout(layout, itemName, InputType.TYPE_CLASS_TEXT);
	}

	/**
	 * Each row layout holds item_name_tv and item_value_et. This sets the label and the keyboard
	 * type, for example number entry for the mobile row.
	 */
	void fillLayout(View layout, String itemName, int inputType) {
		TextView nameTV = (TextView) layout.findViewById(R.id.item_name_tv);
		nameTV.setText(itemName);
		EditText valueET = (EditText) layout.findViewById(R.id.item_value_et);
		valueET.setInputType(inputType);
	}

	public void onRegisterClick(View v) {
		requestRegister();
	}

	/**
	 * Returns the typed text as entered, without trimming.
	 */
	String getItemValue(View item) {
		TextView valueET = (TextView) item.findViewById(R.id.item_value_et);
		return valueET.getText().toString();
	}

	/**
	 * Runs the checks in order, toasts only the first failure and returns true only if all of them
	 * pass. Name and company are checked both for emptiness and for blankness after trim.
	 */
	boolean areAllParamValid() {
		boolean ret = false;

		if (TextUtils.isEmpty(getItemValue(nameLayout))) {
			CustomToast.showToast("姓名不能为空", false, false);
		} else if (TextUtils.isEmpty(getItemValue(nameLayout).trim())) {
			CustomToast.showToast("姓名不能为空", false, false);
		} else if (TextUtils.isEmpty(getItemValue(emailLayout))) {
			CustomToast.showToast("邮箱不能为空", false, false);
		} else if (!isEmailAddr(getItemValue(emailLayout))) {
			CustomToast.showToast("请填写正确的邮箱地址", false, false);
		} else if (TextUtils.isEmpty(getItemValue(companyLayout))) {
			CustomToast.showToast("公司名不能为空", false, false);
		} else if (TextUtils.isEmpty(getItemValue(companyLayout).trim())) {
			CustomToast.showToast("公司名不能为空", false, false);
		} else if (TextUtils.isEmpty(getItemValue(mobileLayout))) {
			CustomToast.showToast("手机不能为空", false, false);
		} else if (getItemValue(mobileLayout).length() != 11) {
			CustomToast.showToast("请填写11位手机号", false, false);
		} else if (!getItemValue(mobileLayout).startsWith("1")) {
			CustomToast.showToast("请填写正确的手机号码", false, false);
		} else {
			ret = true;
		}

		return ret;
	}

	boolean isEmailAddr(String email) {
		Pattern pattern = Pattern.compile(".+@.+\\..+");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	void requestRegister() {
		if (!areAllParamValid()) {
			return;
		}

		final LoadingDialog loadingDialog = LoadingDialog
				.createLoadingDialog(this);

		// JSON names differ from the labels: contact is the person's name, name is the company
		// name, phone is the mobile and post is the position text. Values are sent untrimmed.
		Map<String, String> params = new HashMap<String, String>();
		params.put("contact", getItemValue(nameLayout));
		params.put("email", getItemValue(emailLayout));
		params.put("name", getItemValue(companyLayout));
		params.put("phone", getItemValue(mobileLayout));
		params.put("post", POSITIONS[selectedPositionIndex]);

		RequestQueue queue = Volley.newRequestQueue(this);
		String url = UserAccount.MAIN_HOST + "company/apply";
		FastJsonRequest request = new FastJsonRequest(Request.Method.POST, url,
				JSON.toJSONString(params), new ResponseListenerWrapper() {
					@Override
					public void onReceiveResponse(Object json) {
						loadingDialog.dismiss();

						int code = JsonUtils.getInteger(json, "code", -1);
						// A missing code defaults to -1 and counts as a failure.
						if (code == 0) {
							CustomToast.showToast("申请成功，请等待亲秘客服联系您", true,
									true);
							MobclickAgent.onEvent(RegisterActivity.this,
									"kEvtRegisterCompany", "申请成功");

							// Finishing through the view's handler keeps it on the UI thread; the
							// 2000 ms delay leaves the success toast visible.
							nameLayout.postDelayed(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							}, 2000);
						} else {
							// The error text here is read from the top-level "message" field, with
							// a generic failure message as the fallback.
							CustomToast.showToast(JsonUtils.getString(json,
									"message", "申请失败"), false, false);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						CustomToast.showToast("服务器连接错误", false, false);
					}
				});
		// The dialog is shown before the request is queued, so either callback can dismiss it.
		loadingDialog.show();
		queue.add(request);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the call in onResume so the analytics SDK can time this page.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
