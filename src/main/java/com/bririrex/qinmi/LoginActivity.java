/*
 * Lets a user sign in with an 11-digit phone number and password. The credentials are posted as
 * JSON to the user/login endpoint, and on success the code fills the shared UserAccount.account
 * and records the login time and minimum version in default preferences. It then routes to the
 * password-change screen, the chat screen, or a forced-update dialog. initView prefills the phone
 * number and registers for notifications; onClick validates the input, saves the phone number and
 * calls login, whose response callback drives onLoginSucceed. MainActivity reads the "last_login"
 * and "minVersion" preferences written here on the next start.
 */
package com.bririrex.qinmi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocation;
import com.umeng.analytics.MobclickAgent;
import com.bririrex.chat.ChatActivity;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.MD5;
import com.bririrex.data.QMConstants;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.NotificationCenter;
import com.bririrex.data.extra.VersionManager;
import com.bririrex.views.CustomToast;
import com.bririrex.views.LoadingDialog;
import com.bririrex.views.NavigationBar;

import java.util.HashMap;

import utils.network.ResponseListenerWrapper;

public class LoginActivity extends BaseActivity implements View.OnClickListener,NotificationCenter.OnReceiveNotificationListener{

	EditText phoneEditText;
	EditText passwordEditText;
	CheckBox autoLoginCheckBox;
	
	public static void launch(Context context) {
		Intent intent=new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	void initView() {
		setContentView(R.layout.activity_login);
		
		autoLoginCheckBox=(CheckBox) findViewById(R.id.auto_login_cb);
		
		phoneEditText=(EditText) findViewById(R.id.phone_numsber_et);
		passwordEditText=(EditText) findViewById(R.id.password_et);
		
		findViewById(R.id.login_btn).setOnClickListener(this);
		
		TextView privacyTextView=(TextView) findViewById(R.id.privacy_tv);
		SpannableString ss=new SpannableString(getResources().getString(R.string.privacy_tips));
		// Without LinkMovementMethod the ClickableSpans below would draw but never receive taps.
		privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
		// Span offsets are character indices into the privacy_tips string with an exclusive end.
		// So 9..13 links the four characters at indices 9–12, and 16..20 links those at 16–19.
		// Editing that string's text moves the links unless these numbers are changed to match.
		ss.setSpan(new ClickableSpan() {
			
			@Override
			public void onClick(View widget) {
				openSoftwareProtocalActivity();
			}
			@Override
			public void updateDrawState(TextPaint ds) {
			     ds.setColor(getResources().getColor(R.color.text_blue));  
			     ds.setUnderlineText(true);  
			}
		}, 9, 13, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		ss.setSpan(new ClickableSpan() {
			
			@Override
			public void onClick(View widget) {
				openPrivacyActivity();
			}
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(getResources().getColor(R.color.text_blue));  
				ds.setUnderlineText(true);  
			}
		}, 16, 20, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		privacyTextView.setText(ss);
		
		NavigationBar naviBar=(NavigationBar) findViewById(R.id.navi_bar);
		naviBar.setCenterText(R.string.login);
		
		// The prefill uses the number that onClick saved on the previous attempt, so it appears
		// even when that attempt failed.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
		
		phoneEditText.setText(sp.getString("mobilePhone", ""));
		
		// Registers with null sender and name arguments; onReceive does its own filtering on the
		// notification name.
		NotificationCenter.getInstance().registerListener(null, null, this);
	}
	
	/**
	 * Flips the "is_test" preference and tells the user which environment is now active, asking
	 * for an app restart. A missing key reads as true, so on a fresh install the first call stores
	 * false and shows the switched-to-production message.
	 */
	void switchTestMode() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
		boolean isTest=sp.getBoolean("is_test", true);
		sp.edit().putBoolean("is_test", !isTest).commit();
		if(isTest)
			CustomToast.showToast("已切换到正式环境，请杀死应用后重启", true, false);
		else
			CustomToast.showToast("已切换到测试环境，请杀死应用后重启", true, false);
	}
	
	void openSoftwareProtocalActivity() {
		Intent intent=new Intent(this, WebActivity.class);
		intent.putExtra("url", "http://www.vendor.example/app/useragreement.html");
		startActivity(intent);
	}
	
	void openPrivacyActivity() {
		Intent intent=new Intent(this, WebActivity.class);
		intent.putExtra("url", "http://www.vendor.example/app/privacypolicy.html");
		startActivity(intent);
	}
	
	/**
	 * Checks run in order and stop at the first failure, showing only that toast. An empty field
	 * fails the first check, "1380013800" (10 digits) fails the length check, "23800138000" passes
	 * the length check but fails the leading-1 check, and a valid number with an empty password
	 * fails the last check.
	 */
	boolean areAllParamsValid() {
		
		if(TextUtils.isEmpty(phoneEditText.getText()))
		{
			CustomToast.showToast("手机号不能为空", false, false);
			return false;
		}
		if(phoneEditText.getText().length()!=11)
		{
			CustomToast.showToast("请填写11位手机号", false, false);
			return false;
		}
		if(!phoneEditText.getText().toString().startsWith("1"))
		{
			CustomToast.showToast("请填写正确的手机号码", false, false);
			return false;
		}
		if(TextUtils.isEmpty(passwordEditText.getText()))
		{
			CustomToast.showToast("密码不能为空", false, false);
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onClick(View v) {
		if(areAllParamsValid())
		{
  	  		// The phone number is persisted before the request is sent, so it is stored whether or
  	  		// not the login succeeds.
  	  		PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit().putString("mobilePhone", phoneEditText.getText().toString()).commit();
  	  		login();
		}
	}
	
	void login() {
		HashMap<String, String> postBody=new HashMap<String, String>();
		
		// "type" and "pushType" are both sent as "2", the same values onLoginSucceed writes into
		// loginType and pushType.
		postBody.put("type", "2");
		postBody.put("loginId", phoneEditText.getText().toString());
		// Only the MD5 digest is sent; onLoginSucceed stores the same digest, and MainActivity
		// later resends it unchanged.
		postBody.put("password",MD5.getMD5(passwordEditText.getText().toString()));
		postBody.put("pushType", "2");
		postBody.put("pushToken", "");
		postBody.put("lastDevice", MyApplication.platform);
		// Coordinates are added only when getLocation returns non-null; otherwise both keys are
		// left out.
		BDLocation location = MyApplication.instance.gpsService.getLocation();
		if(location!=null)
		{
			postBody.put("longitude","" + location.getLongitude());
			postBody.put("latitude", "" + location.getLatitude());
		}
		final LoadingDialog loadingDialog = LoadingDialog.createLoadingDialog(this);
		
		// A new request queue is created on every call rather than shared.
		RequestQueue requestQueue=Volley.newRequestQueue(this);
		FastJsonRequest request=new FastJsonRequest(Request.Method.POST, UserAccount.MAIN_HOST+"user/login", JSON.toJSONString(postBody), new ResponseListenerWrapper() {
			
			@Override
			public void onReceiveResponse(Object response) {
				loadingDialog.dismiss();
				
				// A missing code reads as -1 and counts as a failure. In the else branch the code
				// is read again with -104 as the default, so a response without a code shows the
				// message for -104.
				if(JsonUtils.getInteger(response, "code" , -1)==0)
				{
					onLoginSucceed(JsonUtils.getObject(response, "data"));
				}
				else
				{
					CustomToast.showToast(QMConstants.RequestResultCode.getErrorMessage(JsonUtils.getInteger(response, "code" , -104)), false, false);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("qinmi", "login fail" + error.getMessage());
				CustomToast.showToast("连接服务器失败", false, false);
				loadingDialog.dismiss();
			}
		});
		
		// The dialog is shown before the request is queued, and both the response and error
		// callbacks dismiss it.
		loadingDialog.show();
		
		requestQueue.add(request);
	
	}
	
	void onLoginSucceed(Object dataJson) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
		// MainActivity.requestInfo reads this timestamp to skip a repeat login within a day of
		// this one.
		sp.edit().putLong("last_login", System.currentTimeMillis()).commit();
		
		UserAccount.account.uid=JsonUtils.getString(dataJson, "uid", "");
		UserAccount.account.authToken=JsonUtils.getString(dataJson, "sessionToken", "");
		UserAccount.account.companyId=JsonUtils.getString(dataJson, "companyId", "");
		UserAccount.account.company=JsonUtils.getString(dataJson, "company", "");
		UserAccount.account.username=JsonUtils.getString(dataJson, "username", "");
		UserAccount.account.staffType=JsonUtils.getInteger(dataJson, "staffType", 0);
		UserAccount.account.customerServiceUid=JsonUtils.getString(dataJson, "customServiceUid", "");
		// When getAvatar yields nothing, a fallback from user1 to user4 is picked from the clock.
		// For example, 1007 ms gives 1007 % 4 + 1 = 4, so the name is "user4".
		UserAccount.account.avatarUrl=UserAccount.account.getAvatar(this);
		if(TextUtils.isEmpty(UserAccount.account.avatarUrl))
			UserAccount.account.avatarUrl="user"+(System.currentTimeMillis()%4+1);
		
		UserAccount.account.loginId=phoneEditText.getText().toString();
		UserAccount.account.loginType="2";
		
		UserAccount.account.password=MD5.getMD5(passwordEditText.getText().toString());
		
		UserAccount.account.pushType="2";
		UserAccount.account.status=JsonUtils.getInteger(dataJson, "status", -1);
		// The account is persisted only when auto-login is checked; otherwise the fields stay only
		// in the static in-memory account.
		if(autoLoginCheckBox.isChecked())
		{
			UserAccount.account.save(this);
		}
		
		
		// A missing androidMinVersion defaults to "1.0.0"; it is stored so MainActivity can check
		// it before the next login.
		String version = JsonUtils.getString(dataJson, "androidMinVersion", "1.0.0");
		PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit().putString("minVersion", version).commit();
		// When the update dialog is shown, this screen stays open and nothing else is launched.
		// Otherwise status 0 goes to the password-change screen, and any other status goes to chat
		// with the customer service uid.
		if(!showVersionDialog(version))
		{
			if(UserAccount.account.status == 0)
			{
				ModifyPasswordActivity.launch(this,true);
			}
			else
			{
				ChatActivity.launch(this, UserAccount.account.customerServiceUid);
			}
			finish();
		}
		
	}
	
	void onLoginFail() {
		
	}
	
	void onLoginError() {
		
	}
	

	public void onForgetPasswordClick(View view) {
		RetrievePasswordActivity.launch(this);
	}

	
	public void onRegisterClick(View view) {
		// Logs an analytics event before opening registration.
		MobclickAgent.onEvent(this,"kEvtRegisterCompany","进入页面");
		UserRegisterActivity.launch(this);
	}
	
	/**
	 * Returns true only when VersionManager reports that an update is needed for the installed
	 * appVersion, in which case the dialog has been shown.
	 */
	boolean showVersionDialog(String version) {
		boolean result=false;
		if(VersionManager.isNeedUpdate(version, MyApplication.appVersion))
		{
			AlertDialog.Builder alert=new AlertDialog.Builder(this);
			alert.setTitle("重要消息！");
			alert.setMessage("您的亲秘版本过低，请更新！");
			alert.setPositiveButton("点击下载", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openBrowser();
					finish();
				}
			});
			// Non-cancelable, so back presses and outside taps don't dismiss it; the only way out
			// is the download button, which opens the browser and finishes this activity.
			alert.setCancelable(false);
			alert.show();
			result=true;
		}
		
		return result;
	}
	
	void openBrowser() {
		Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://file.vendor.example/app/client_singed.apk"));
		startActivity(intent);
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
	public void onReceive(Object sender, String name, Object param) {
		// Any notification other than "register" is ignored; "register" closes this login screen.
		if("register".equals(name))
		{
			finish();
		}
	}

}
