/*
 * Shows a three-page swipeable intro, then routes the user to a version-update prompt, the login
 * screen or the chat screen. initView builds the pages and the dot indicator from one layout, and
 * the start button on the last page calls start. start checks the minimum version first, then
 * whether an account is logged in, and only then calls requestInfo. A successful login response
 * flows through onLoginSucceed, which saves the session fields into UserAccount.account and checks
 * the minimum version again against the server's value.
 */
package com.bririrex.qinmi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocation;
import com.bririrex.chat.ChatActivity;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.VersionManager;
import com.bririrex.views.LoadingDialog;
import com.bririrex.views.SlideDotView;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.network.ResponseListenerWrapper;

public class GuideActivity extends BaseActivity {
	ViewPager viewPager;
	SlideDotView slideDotView;
	View[] pages;
	String minVersion;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	void initView(){
		setContentView(R.layout.activity_guide);
		// The minimum version saved by a previous onLoginSucceed is used here, so the update check
		// in start works before any network call; with nothing saved it falls back to "1.0.0".
		minVersion=PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).getString("minVersion", "1.0.0");
		// Stores a true flag under a key built from the current app version, so each new version
		// gets its own key.
		PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit().putBoolean("guide"+MyApplication.appVersion,true).commit();
		pages=new View[3];
		viewPager=(ViewPager)findViewById(R.id.viewPager);
		slideDotView=(SlideDotView)findViewById(R.id.slideDotView);
		LayoutInflater inflater=LayoutInflater.from(this);
		// The pages are inflated without attaching (false), because PageAdapter adds and removes
		// them from the ViewPager itself.
		pages[0]=inflater.inflate(R.layout.guide_page, viewPager,false);
		pages[1]=inflater.inflate(R.layout.guide_page, viewPager,false);
		pages[2]=inflater.inflate(R.layout.guide_page, viewPager,false);
		((ImageView)pages[0].findViewById(R.id.page_img)).setImageResource(R.drawable.s01);
		((ImageView)pages[1].findViewById(R.id.page_img)).setImageResource(R.drawable.s02);
		((ImageView)pages[2].findViewById(R.id.page_img)).setImageResource(R.drawable.s03);
		// All three pages share one layout, so only the third page makes its start button visible.
		View startButton=pages[2].findViewById(R.id.start_btn);
		startButton.setVisibility(View.VISIBLE);
		startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				start();
			}
		});
		// The dot count must match pages.length (3), or setSelected would get positions with no
		// dot.
		slideDotView.init(3);
		slideDotView.setSelected(0);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				slideDotView.setSelected(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	viewPager.setAdapter(new PageAdapter());
	}
	
	/**
	 * Hands out the three pre-inflated views, never creating new ones. Each view is returned as
	 * its own page key, so isViewFromObject can compare by identity.
	 */
	class PageAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
		   /** 创建该页 **/
       public Object instantiateItem(ViewGroup container, int position) {  
    	   container.addView(pages[position]);//添加页卡  
           return pages[position];
       }      
       /** Remove该页 **/
         public void destroyItem(ViewGroup container, int position, Object object) {
    	   // The view is only detached, not discarded, so the same object can be added again when
    	   // the user swipes back.
    	   container.removeView(pages[position]);//删除页卡
      } 
	}
	
	/**
	 * Finds http/https links in text and logs each one. A link ends at the first whitespace or CJK
	 * ideograph, and the appended space closes a link that runs to the end.
	 */
	void detectUrl(String str){
		StringBuffer sb=new StringBuffer(str+" ");
		Pattern p = Pattern.compile("(https?)");//正则表达式
		Matcher matcher=p.matcher(str);
		int count=0;
		while(matcher.find()){
			sb.insert(matcher.start()+count, ' ');
			count++;
		}
		Log.d("qinmi","sb="+sb);
		p= Pattern.compile("(https?://[^\\s]*?)([\\u4e00-\\u9fa5]|\\s)");
		matcher=p.matcher(sb);
		while(matcher.find()){
			Log.d("qinmi","url="+matcher.group(1));
		}
	}
	void requestInfo(){
		final SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
		// 24*3600*1000 = 86,400,000 ms, which fits in an int. Within a day of the last successful
		// login, the request is skipped and chat opens directly.
		if(System.currentTimeMillis()-sp.getLong("last_login", 0)<24*3600*1000){
			ChatActivity.launch(GuideActivity.this, UserAccount.account.customerServiceUid);
			finish();
		}else{
			// Login body built from the stored account credentials. The push token is sent empty.
			HashMap<String,String> postBody=new HashMap<String,String>();
			postBody.put("type", "2");
			postBody.put("loginId", UserAccount.account.loginId);
			postBody.put("password", UserAccount.account.password);
			postBody.put("pushType", "2");
			postBody.put("pushToken", "");
			postBody.put("lastDevice", MyApplication.platform);
			// Coordinates are added only when the location service already has a fix; otherwise
			// the keys are left out.
			BDLocation location=MyApplication.instance.gpsService.getLocation();
			if(location!=null){
				postBody.put("longitude", ""+location.getLongitude());
				postBody.put("latitude", ""+location.getLatitude());
			}
			final LoadingDialog loadingDialog=LoadingDialog.createLoadingDialog(this);
			RequestQueue requestQueue=Volley.newRequestQueue(this);
			FastJsonRequest request=new FastJsonRequest(Request.Method.POST,UserAccount.MAIN_HOST+"user/login", JSON.toJSONString(postBody), new ResponseListenerWrapper() {

				@Override
				public void onReceiveResponse(Object response) {
					loadingDialog.dismiss();
					// A code of 0 means success (a missing code reads as -1). Only then is
					// last_login refreshed, which lets the next start within a day skip this
					// request.
					if(JsonUtils.getInteger(response, "code",-1)==0){
						sp.edit().putLong("last_login", System.currentTimeMillis()).commit();
						onLoginSucceed(JsonUtils.getObject(response, "data"));
					}else{
						LoginActivity.launch(GuideActivity.this);
						finish();
					}
				}
			},new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// On a network failure the dialog is closed and the user stays on the last
					// guide page, where the start button can retry.
					loadingDialog.dismiss();
				}
			});
			// The dialog is shown before the request is queued, so both response paths have a
			// visible dialog to dismiss.
			loadingDialog.show();
			requestQueue.add(request);
		}
	}
	/**
	 * Copies the session fields from the response's data object into the shared account; a missing
	 * field becomes "".
	 */
	void onLoginSucceed(Object dataJson){
		UserAccount.account.uid=JsonUtils.getString(dataJson, "uid", "");
		UserAccount.account.authToken=JsonUtils.getString(dataJson, "sessionToken", "");
		UserAccount.account.companyId=JsonUtils.getString(dataJson, "companyId","");
		UserAccount.account.username=JsonUtils.getString(dataJson, "username", "");
		// The fallback customer-service ID is applied both when the key is absent and when the
		// server returns it empty.
		UserAccount.account.customerServiceUid=JsonUtils.getString(dataJson, "customServiceUid", "7914325415");
		if(TextUtils.isEmpty(UserAccount.account.customerServiceUid)){
			UserAccount.account.customerServiceUid="7914325415";
		}
		minVersion=JsonUtils.getString(dataJson, "androidMinVersion", "1.0.0");
		// Saving the server's minimum version lets the next initView check against it even before
		// logging in again.
		PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit().putString("minVersion", minVersion).commit();
		if(!showVersionDialog(minVersion)){
			ChatActivity.launch(GuideActivity.this, UserAccount.account.customerServiceUid);
			finish();
		}
	}
	/**
	 * Returns true when an update dialog was shown, so callers know not to navigate on.
	 * VersionManager.isNeedUpdate compares minVersion with the running app version.
	 */
	boolean showVersionDialog(String minVersion){
		if(VersionManager.isNeedUpdate(minVersion, MyApplication.appVersion)){
			AlertDialog.Builder alert=new AlertDialog.Builder(GuideActivity.this);
			alert.setTitle("重要消息！");
			alert.setMessage("您的亲秘版本过低，请更新！");
			alert.setPositiveButton("点击下载", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openBrowser();
					finish();
				}
			});
			// Not cancelable, so the download button, which opens the browser and finishes the
			// activity, is the only way out.
			alert.setCancelable(false);
			alert.show();
			return true;
		}
		return false;
	}
	void openBrowser(){
		Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("https://download.example/app/client_signed.apk"));
		startActivity(intent);
	}
	/**
	 * The version check runs first, so an outdated app never reaches login or chat. A logged-in
	 * account goes through requestInfo; otherwise the login screen opens and this activity
	 * finishes.
	 */
	void start(){
		if(!showVersionDialog(minVersion)){
			if(UserAccount.account.isLogin())requestInfo();
			else{
				LoginActivity.launch(GuideActivity.this);
				finish();
			}
		}
	}
}
