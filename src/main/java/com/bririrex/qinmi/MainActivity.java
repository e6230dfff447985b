/*
 * Runs at startup: after a one-second splash delay it shows the guide once per app version and
 * enforces the minimum version stored at the last login. It then sends a logged-in user through
 * requestInfo and everyone else to LoginActivity. requestInfo reuses the stored credentials to log
 * in again unless the last login was recent, updating UserAccount.account and the "last_login" and
 * "minVersion" preferences before routing to the password-change or chat screen. Any failure falls
 * back to LoginActivity.
 */
package com.bririrex.qinmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocation;
import com.umeng.analytics.MobclickAgent;
import com.bririrex.adapter.AdapterListener;
import com.bririrex.chat.ChatActivity;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.VersionManager;
import com.bririrex.views.CustomToast;
import com.bririrex.views.LoadingDialog;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.network.ResponseListenerWrapper;

public class MainActivity extends Activity implements AdapterListener{

	String minVersion;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read up front so the version check in the delayed runnable uses the value saved by the
		// previous successful login, or "1.0.0" if none was saved.
		minVersion=PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).getString("minVersion", "1.0.0");
		
		switchTestMode();
		
		setContentView(R.layout.activity_main);
                
        // Posting on the splash image delays the decision by 1000 ms. The isFinishing check stops
        // screens from being launched if the activity was closed during the wait.
        findViewById(R.id.splash_img).postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(isFinishing())
					return;
				// The key includes appVersion, so each new app version shows the guide again even
				// when an older version's flag is set.
				if(!PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).getBoolean("guide"+MyApplication.appVersion, false))
	        	{
	        		startGuideActivity();
	        		finish();
	        	}
				else if(!showVersionDialog(minVersion))
				{
				
					if(UserAccount.account.isLogin())
		        	{
		        		requestInfo();
		        	}
		        	else
		        	{
		        		LoginActivity.launch(MainActivity.this);
		        		finish();
		        	}
				}
			}
		}, 1000);
                
	}
	
	void switchTestMode() {
		
	}
	
	void startGuideActivity() {
		Intent intent=new Intent(this, GuideActivity.class);
		startActivity(intent);
	}
	
	void detectUrl(String content) {
		StringBuffer sb=new StringBuffer(content+" ");
		final Pattern TENCENT_URL_PATTERN = Pattern.compile("(https?)");
		Matcher m=TENCENT_URL_PATTERN.matcher(content);
		int start;
		int bias=0;
		while(m.find())
		{
			start=m.start();
			sb.insert(start+bias, ' ');
			bias++;
		}
		Log.d("qinmi", "sb="+sb);
		
		m=Pattern.compile("(https?://[^\\s]*?)([\\u4e00-\\u9fa5]|\\s)").matcher(sb);
		while(m.find())
		{
			Log.d("qinmi", "url="+m.group(1));
		}
		
	}
	
	@Override
	public Object ask(String question, Object params) {
		// Always returns null whatever the question.
		return null;
	}
	
	void requestInfo() {
		
		
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
		final long now=System.currentTimeMillis();
		// last_login defaults to 0, so with no recorded login the difference equals the full
		// current epoch time and the request is sent.
		long lastLogin=sp.getLong("last_login", 0);
		// skip the login request when the last login was less than a day ago
		if(now-lastLogin<86400000l)
		{
			// Same routing as onLoginSucceed: status 0 goes to the password-change screen,
			// anything else to chat.
			if(UserAccount.account.status==0)
			{
				ModifyPasswordActivity.launch(this, true);
			}
			else
			{
				ChatActivity.launch(this, UserAccount.account.customerServiceUid);
			}
			finish();
			return;
		}

		HashMap<String, String> postBody=new HashMap<String, String>();
		
		postBody.put("type", "2");
		postBody.put("loginId", UserAccount.account.loginId);
		// The stored password is already the MD5 digest saved by LoginActivity, so it is sent as
		// is, without hashing again.
		postBody.put("password",UserAccount.account.password);
		postBody.put("pushType", "2");
		postBody.put("pushToken", "");
		postBody.put("lastDevice", MyApplication.platform);
		BDLocation location = MyApplication.instance.gpsService.getLocation();
		if(location!=null)
		{
			postBody.put("longitude","" + location.getLongitude());
			postBody.put("latitude", "" + location.getLatitude());
		}
		
		final LoadingDialog loadingDialog = LoadingDialog.createLoadingDialog(this);
		
		RequestQueue requestQueue=Volley.newRequestQueue(this);
		FastJsonRequest request=new FastJsonRequest(Request.Method.POST, UserAccount.MAIN_HOST+"user/login", JSON.toJSONString(postBody), new ResponseListenerWrapper() {
			
			@Override
			public void onReceiveResponse(Object response) {
				loadingDialog.dismiss();
				
				if(JsonUtils.getInteger(response, "code" , -1)==0)
				{
					// Stores now, the time captured before the request was sent, not the time the
					// response arrives.
					sp.edit().putLong("last_login", now).commit();
					onLoginSucceed(JsonUtils.getObject(response, "data"));
				}
				else
				{
					// Any non-zero or missing code sends the user back to manual login.
					LoginActivity.launch(MainActivity.this);
		        	finish();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				CustomToast.showToast("服务器连接错误", false, false);
				loadingDialog.dismiss();
				LoginActivity.launch(MainActivity.this);
				finish();
			}
		});
		
		loadingDialog.show();
		
		requestQueue.add(request);
	}
	
	/**
	 * Unlike LoginActivity.onLoginSucceed, this leaves company, avatar and login id untouched and
	 * saves the account unconditionally.
	 */
	void onLoginSucceed(Object dataJson) {
		UserAccount.account.uid=JsonUtils.getString(dataJson, "uid", "");
		UserAccount.account.authToken=JsonUtils.getString(dataJson, "sessionToken", "");
		UserAccount.account.companyId=JsonUtils.getString(dataJson, "companyId", "");
		UserAccount.account.username=JsonUtils.getString(dataJson, "username", "");
		UserAccount.account.staffType=JsonUtils.getInteger(dataJson, "staffType", 0);
		UserAccount.account.customerServiceUid=JsonUtils.getString(dataJson, "customServiceUid", "");
		UserAccount.account.status=JsonUtils.getInteger(dataJson, "status", -1);
		UserAccount.account.save(this);
		// Updates the field as well as the preference, so both the check just below and the next
		// startup use the server's value.
		minVersion = JsonUtils.getString(dataJson, "androidMinVersion", "1.0.0");
		PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit().putString("minVersion", minVersion).commit();
		
		if(!showVersionDialog(minVersion))
		{
			if(UserAccount.account.status==0)
			{
				ModifyPasswordActivity.launch(this, true);
			}
			else
			{
				ChatActivity.launch(this, UserAccount.account.customerServiceUid);
			}
			finish();
		}
	}
	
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
			alert.setCancelable(false);
			alert.show();
			result=true;
		}
		
		return result;
	}
	
	void openBrowser() {
		Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://file.vendor.example/app/client_singed.apk"));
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
}
