/*
 * Collects a phone number, SMS code, name, company and password, checks them on the device and
 * posts them to the backend to create an account. Clicks go through onClick. The code button runs
 * requestCode, which asks for an SMS code and starts a one-second countdown that blocks resends
 * while ticker is above zero. The register button runs requestRegister. Both requests use the
 * Volley queue built in initView and stopped in onDestroy, with a loading dialog shown until the
 * reply or error arrives. On success, onRegisterSuccess fills and saves the shared
 * UserAccount.account, opens VerifyActivity for the company step and closes this screen.
 */
package com.bririrex.qinmi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.MD5;
import com.bririrex.data.QMConstants;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.NotificationCenter;
import com.bririrex.views.CustomToast;
import com.bririrex.views.LoadingDialog;
import com.bririrex.views.NavigationBar;

import java.util.HashMap;
import java.util.Map;

import utils.network.ResponseListenerWrapper;

public class UserRegisterActivity extends BaseActivity
		implements View.OnClickListener {
	EditText phoneEditText, codeEditText, nameEditText, 
			 companyEditText, passwordEditText, confirmPasswordEditText;
	Button sendSmsButton;
	/**
	 * Created in initView and stopped in onDestroy; the register request and the SMS-code request
	 * share it.
	 */
	RequestQueue requestQueue;
	/**
	 * Seconds left before another SMS code may be requested; 0 or less means a request is allowed.
	 * startTicker sets it and requestCode reads it.
	 */
	int ticker = 0;

	/**
	 * Starts the screen with no extras.
	 */
	public static void launch(Context context) {
		Intent intent = new Intent(context, UserRegisterActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue's dispatchers so queued requests are not sent after the screen is gone.
		requestQueue.stop();
	}

	void initView() {
		setContentView(R.layout.activity_user_register);

		requestQueue = Volley.newRequestQueue(this);

		phoneEditText = (EditText) findViewById(R.id.phone_et);
		codeEditText = (EditText) findViewById(R.id.identifying_code_et);
		nameEditText = (EditText) findViewById(R.id.user_name_tv);
		companyEditText = (EditText) findViewById(R.id.company_name_et);
		passwordEditText = (EditText) findViewById(R.id.password_et);
		confirmPasswordEditText = (EditText) findViewById(R.id.confirm_password_et);
		sendSmsButton = (Button) findViewById(R.id.get_identifying_code_btn);
		// Both buttons share this activity as their listener; onClick tells them apart by view id.
		sendSmsButton.setOnClickListener(this);

		findViewById(R.id.register_btn).setOnClickListener(this);

		initRegisterTips();

		initNavigation();
	}

	/**
	 * Makes two fixed character ranges of the register_tips string clickable, 9 to 13 for the user
	 * agreement and 16 to 20 for the privacy policy, each drawn blue and underlined. If the
	 * resource text changes, these offsets must move with it.
	 */
	void initRegisterTips() {
		TextView privacyTextView = (TextView) findViewById(R.id.register_tips_tv);
		SpannableString ss = new SpannableString(
				getResources().getString(R.string.register_tips));

		// Without LinkMovementMethod the ClickableSpans below would be drawn but would not respond
		// to taps.
		privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

		// 软件用户协议
		ss.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {

				openSoftwareProtocalActivity();
			}

			@Override
			public void updateDrawState(TextPaint ds) {

				ds.setColor(getResources().getColor(R.color.text_blue));
				ds.setUnderlineText(true); // 设置下划线
			}
		}, 9, 13, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		// 隐私权相关政策
		ss.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {

				openPrivacyActivity();
			}

			@Override
			public void updateDrawState(TextPaint ds) {

				ds.setColor(getResources().getColor(R.color.text_blue));
				ds.setUnderlineText(true); // 设置下划线
			}
		}, 16, 20, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		// The text is set only after both spans are attached, so the view gets the styled copy.
		privacyTextView.setText(ss);
	}

	void initNavigation() {
		NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navi_bar);
		navigationBar.setLeftText(R.string.back);
		navigationBar.setCenterText("新用户注册");

		navigationBar.setOnNavigationBarClickListener(new NavigationBar.OnNavigationBarClickListener() {

			@Override
			public void onRightClick(View navi) {

			}

			@Override
			public void onLeftClick(View navi) {
				// Back only closes the screen; no result is set.
				UserRegisterActivity.this.finish();
			}

			@Override
			public void onCenterClick(View navi) {

			}
		});
	}

	/**
	 * Opens WebActivity with the user-agreement page passed as its url extra.
	 */
	void openSoftwareProtocalActivity() {
		Intent it = new Intent(this, WebActivity.class);
		it.putExtra("url", "http://www.portal.example/app/useragreement.html");
		startActivity(it);
	}

	/**
	 * Opens WebActivity with the privacy-policy page passed as its url extra.
	 */
	void openPrivacyActivity() {
		Intent it = new Intent(this, WebActivity.class);
		it.putExtra("url", "http://www.portal.example/app/privacypolicy.html");
		startActivity(it);
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, showing one toast for it
	 * and returning false. It returns true only when every check passes. Name and company are
	 * rejected both when empty and when they hold only whitespace.
	 */
	boolean areAllParamValid() {
		if (isPhoneNumberValid()) {

			if (TextUtils.isEmpty(codeEditText.getText())) {
				CustomToast.showToast("请填写验证码", false, false);
			} else if (TextUtils.isEmpty(nameEditText.getText())) {
				CustomToast.showToast("姓名不能为空", false, false);
			} else if (TextUtils.isEmpty(nameEditText.getText().toString()
					.trim())) {
				CustomToast.showToast("姓名不能为空", false, false);
			} else if (TextUtils.isEmpty(companyEditText.getText())) {
				CustomToast.showToast("公司名不能为空", false, false);
			} else if (TextUtils.isEmpty(companyEditText.getText().toString()
					.trim())) {
				CustomToast.showToast("公司名不能为空", false, false);
			} else if (TextUtils.isEmpty(passwordEditText.getText())) {
				CustomToast.showToast("密码不能为空", false, false);
			} else if (TextUtils.isEmpty(confirmPasswordEditText.getText())) {
				CustomToast.showToast("确认密码不能为空", false, false);
			} else if (!passwordEditText.getText().toString()
					.equals(confirmPasswordEditText.getText().toString())) {
				CustomToast.showToast("两次输入的密码不匹配", false, false);
			} else if (confirmPasswordEditText.getText().length() < 6) {
				CustomToast.showToast("密码长度不能低于6位", false, false);
			} else {
				return true;
			}
		}

		return false;
	}

	/**
	 * Accepts only an 11-character entry that starts with "1". For example, "13800000000" passes,
	 * "23800000000" gets the wrong-number toast and a 10-character entry gets the 11-digit toast.
	 * Each failing path shows a toast before returning false.
	 */
	boolean isPhoneNumberValid() {
		if (!TextUtils.isEmpty(phoneEditText.getText())
				&& phoneEditText.getText().length() == 11) {

			if (!phoneEditText.getText().toString().startsWith("1")) {
				CustomToast.showToast("请填写正确的手机号码", false, false);
			} else {
				return true;
			}
		} else {
			CustomToast.showToast("请填写11位手机号码", false, false);
		}

		return false;
	}

	/**
	 * Builds the JSON body from the form and posts it to user/register. The password is sent as
	 * the MD5 of the confirm field, which equals the password field once validation has passed.
	 */
	void requestRegister() {
		if (areAllParamValid()) {
			final LoadingDialog loadingDialog = LoadingDialog
					.createLoadingDialog(this);

			Map<String, String> postBody = new HashMap<String, String>();
			postBody.put("type", "2");
			postBody.put("deviceId", MyApplication.getUUID());
			postBody.put("mobilePhone", phoneEditText.getText().toString());
			postBody.put("smsCode", codeEditText.getText().toString());
			postBody.put("username", nameEditText.getText().toString());
			postBody.put("companyName", companyEditText.getText().toString());
			postBody.put("password",
					MD5.getMD5(confirmPasswordEditText.getText().toString()));

			String url = UserAccount.MAIN_HOST + "user/register";
			FastJsonRequest request = new FastJsonRequest(Request.Method.POST,
					url, JSON.toJSONString(postBody),
					new ResponseListenerWrapper() {

						@Override
						public void onReceiveResponse(Object response) {
							loadingDialog.dismiss();

							// A reply with no code reads as -1 and takes the error branch. The
							// message lookup there defaults to -105, so such a reply is reported
							// under -105.
							int code = JsonUtils.getInteger(response, "code",
									-1);

							if (code == 0) {
								// Only a code of 0 counts as success; the reply's data object goes
								// to onRegisterSuccess.
								onRegisterSuccess(JsonUtils.getObject(response,
										"data"));
							} else {
								CustomToast
										.showToast(QMConstants.RequestResultCode
												.getErrorMessage(JsonUtils
														.getInteger(response,
																"code",
																-105)), false, false);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							loadingDialog.dismiss();
							CustomToast.showToast("服务器连接错误", false, false);
						}
					});

			// The dialog is shown before the request is queued, and both listeners dismiss it.
			loadingDialog.show();
			requestQueue.add(request);
		}
	}

	/**
	 * Sets ticker to 61 and posts the runnable at once, so its first run lowers it to 60. The
	 * button then counts 60 down to 1 in one-second steps and its label resets at 0, giving 60
	 * seconds before requestCode accepts another click.
	 */
	void startTicker() {
		ticker = 61;

		codeEditText.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (ticker > 0) {
					ticker--;
				}

				// Reposting only while ticker stays positive is what ends the loop.
				// View.postDelayed runs each step on the UI thread, so the button text can be set
				// directly.
				if (ticker > 0) {
					codeEditText.postDelayed(this, 1000);
					sendSmsButton.setText(ticker + "秒后重新发送");
				} else {
					sendSmsButton.setText("获取验证码");
				}
			}
		}, 0);
	}

	void requestCode() {
		// While the countdown runs, a click is ignored without a message, though the phone check
		// still shows its own toast.
		if (isPhoneNumberValid() && ticker <= 0) {
			final LoadingDialog loadingDialog = LoadingDialog
					.createLoadingDialog(this);
			loadingDialog.show();
			HashMap<String, String> postBody = new HashMap<String, String>();
			postBody.put("mobilePhone", phoneEditText.getText().toString());
			postBody.put("module", "register");

			String url = UserAccount.MAIN_HOST + "sms/sendcode";
			FastJsonRequest request = new FastJsonRequest(Request.Method.POST,
					url, JSON.toJSONString(postBody),
					new ResponseListenerWrapper() {

						@Override
						public void onReceiveResponse(Object response) {
							loadingDialog.dismiss();

							int code = JsonUtils.getInteger(response, "code",
									-1);

							if (code == 0) {
								// The countdown starts only after the server accepts the send, so
								// a failed request leaves the button usable at once.
								CustomToast.showToast("验证码已发送，请注意查收", true, false);

								startTicker();
							} else {
								// When the reply has no code, the message lookup falls back to
								// -101.
								CustomToast
										.showToast(QMConstants.RequestResultCode
												.getErrorMessage(JsonUtils
														.getInteger(response,
																"code",
																-101)), false, false);
							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							loadingDialog.dismiss();
							CustomToast.showToast("服务器连接错误", false, false);
						}
					});
			requestQueue.add(request);

		}
	}

	/**
	 * Saves the login time, fills UserAccount.account from the reply's data object plus the form,
	 * and saves it before opening VerifyActivity. That screen reads uid, companyId and
	 * customerServiceUid from the shared account. Missing string fields become empty, and
	 * staffType defaults to 0.
	 */
	void onRegisterSuccess(Object dataJson) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(MyApplication.instance);
		sp.edit().putLong("last_login", System.currentTimeMillis())
				.commit();

		UserAccount.account.uid = JsonUtils.getString(dataJson, "uid", "");
		UserAccount.account.authToken = JsonUtils.getString(dataJson,
				"sessionToken", "");

		UserAccount.account.companyId = JsonUtils.getString(dataJson,
				"companyId", "");
		// The company name comes from the form, not from the reply.
		UserAccount.account.company = companyEditText.getText().toString();
		UserAccount.account.username = JsonUtils.getString(dataJson, "username",
				"");
		UserAccount.account.staffType = JsonUtils.getInteger(dataJson,
				"staffType", 0);
		UserAccount.account.customerServiceUid = JsonUtils.getString(dataJson,
				"customServiceUid", "");
		UserAccount.account.status = 1;
		UserAccount.account.avatarUrl = UserAccount.account
				.getAvatar(UserRegisterActivity.this);
		// register user must have avatar now
		if (TextUtils.isEmpty(UserAccount.account.avatarUrl)) {
			// Falls back to one of four names chosen from the clock. For example, a millisecond
			// time of 1002 gives 1002 % 4 + 1 = 3, so the name is "user3".
			UserAccount.account.avatarUrl = "user"
					+ (System.currentTimeMillis() % 4 + 1);
		}
		UserAccount.account.loginId = phoneEditText.getText().toString();
		UserAccount.account.loginType = "2";
		// Stores the MD5 of the password field, the same hash that was sent to the server.
		UserAccount.account.password = MD5.getMD5(passwordEditText.getText()
				.toString());
		UserAccount.account.pushType = "2";

		UserAccount.account.save(this);

		VerifyActivity.launch(this, VerifyActivity.FROM_REGISTER);

		// Posts the "register" notification with null for the other two arguments.
		NotificationCenter.getInstance().postNotification(null, "register", null);

		// Keeps the phone number in the default preferences under mobilePhone.
		PreferenceManager.getDefaultSharedPreferences(MyApplication.instance)
				.edit()
				.putString("mobilePhone",
						phoneEditText.getText().toString()).commit();

		// Finishing here takes the form off the back stack, so leaving the verify screen does not
		// return to it.
		finish();
	}

	@Override
	public void onClick(View v) {
		// Chooses between the two buttons wired in initView by their view id.
		if (v.getId() == R.id.get_identifying_code_btn) {
			requestCode();
		} else if (v.getId() == R.id.register_btn) {
			requestRegister();
		}

	}

}
