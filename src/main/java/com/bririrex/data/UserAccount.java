/*
 * Holds the signed-in user's profile and credentials and persists them in the private "account"
 * SharedPreferences file. save writes every persisted field and load reads them back. The avatar
 * and chat-background keys are suffixed with uid, so those values are per user and depend on uid
 * being set first. logout sends a logout request and wipes the session fields right away, without
 * waiting for the response. isLogin reports a session whenever authToken is non-empty.
 */
package com.bririrex.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import utils.network.ResponseListenerWrapper;

public class UserAccount
{
	private static final String KEY_PUSH_TYPE = "push_type";
	private static final String KEY_LOGIN_ID = "login_id";
	private static final String KEY_LOGIN_TYPE = "login_type";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_COMPANY_ID = "company_id";
	private static final String KEY_COMPANY = "company";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_UID = "uid";
	private static final String KEY_AVATAR_URL = "avatar_url";
	private static final String KEY_AUTH_TOKEN = "auth_token";
	private static final String KEY_CUSTOMER_SERVICE = "customer_service";
	private static final String KEY_CHAT_BG = "chat_bg";
	private static final String KEY_STAFF_TYPE = "staff_type";
    private static final String KEY_STATUS = "status";
	public static final boolean IS_DEBUG = false;

	public static final String TEST_MAIN_HOST = "http://test.service.example/";
	public static final String TEST_UPLOAD_SERVER = "http://test.upload.example";
	public static final String TEST_IM_SERVER = "tcp://test.im.example:1883";
	/**
	 * Unlike the TEST_* constants, these hosts are non-final statics, so they can be reassigned at
	 * runtime. MAIN_HOST is used to build the logout URL.
	 */
	public static String MAIN_HOST = "http://service.example/";
	public static String IM_SERVER = "tcp://im.example:1883";
	public static String UPLOAD_SERVER = "http://upload.example";
	public static UserAccount account;

	public String uid = "";
	public String authToken;
	public String customerServiceUid= "";
	public String companyId = "";
	public String company = "";
	public String username = "";
	public String pushToken = "";
	public String avatarUrl = "";
	public String password = "";
	public String loginType = "";
	public String pushType = "";
	public String loginId = "";
	public String chatBgUrl = "";
	public int staffType = 0;
	/**
	 * pushToken and qinmiPayLimit are not written by save or read by load, so they exist only in
	 * memory.
	 */
	public long qinmiPayLimit = 0;
    public int status = -1;


	/**
	 * uid is read first because the avatar and chat-background keys are built from it. When no
	 * avatar is stored, the default is "user" followed by 1 to 4, taken from the current time
	 * modulo 4, plus 1; for example, a time ending in 7 gives 7 % 4 + 1 = 4, so "user4".
	 */
	public void load(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("account",Context.MODE_PRIVATE);
		uid = sp.getString(KEY_UID,uid);
		authToken = sp.getString(KEY_AUTH_TOKEN,authToken);
		customerServiceUid = sp.getString(KEY_CUSTOMER_SERVICE,customerServiceUid);
		companyId = sp.getString(KEY_COMPANY_ID,"");
		company = sp.getString(KEY_COMPANY,"");
		username = sp.getString(KEY_USERNAME,"");
		avatarUrl = sp.getString(KEY_AVATAR_URL+uid,"user"+(System.currentTimeMillis()%4+1));
        password = sp.getString(KEY_PASSWORD,"");
        loginType = sp.getString(KEY_LOGIN_TYPE,"");
        loginId = sp.getString(KEY_LOGIN_ID,"");
        pushType = sp.getString(KEY_PUSH_TYPE,"");
		chatBgUrl = sp.getString(KEY_CHAT_BG+uid,"");
		staffType = sp.getInt(KEY_STAFF_TYPE,0);
        // This default of 0 differs from the field's initial value of -1, so after load an unsaved
        // status reads as 0.
        status = sp.getInt(KEY_STATUS,0);
    }

	/**
	 * Unlike load, which defaults chatBgUrl to "", this picks one of "bkg1" to "bkg5" from the
	 * current time, so repeated calls can return different defaults.
	 */
	public String getChatBg(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("account",Context.MODE_PRIVATE);
		return sp.getString(KEY_CHAT_BG+uid,"bkg"+(System.currentTimeMillis()%5+1));
	}

	public String getAvatar(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("account",Context.MODE_PRIVATE);
		return sp.getString(KEY_AVATAR_URL+uid,"user"+(System.currentTimeMillis()%4+1));
	}

	public boolean isLogin()
	{
		return !TextUtils.isEmpty(authToken);
	}

	/**
	 * Set uid before saving, since the avatar and chat background are stored under keys that
	 * include it. commit writes synchronously on the calling thread.
	 */
	public void save(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("account",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(KEY_UID,uid);
		editor.putString(KEY_AUTH_TOKEN,authToken);
		editor.putString(KEY_CUSTOMER_SERVICE,customerServiceUid);
		editor.putString(KEY_COMPANY_ID,companyId);
		editor.putString(KEY_COMPANY,company);
		editor.putString(KEY_USERNAME,username);
		editor.putString(KEY_AVATAR_URL+uid,avatarUrl);
        editor.putString(KEY_LOGIN_TYPE,loginType);
        editor.putString(KEY_PASSWORD,password);
        editor.putString(KEY_PUSH_TYPE,pushType);
        editor.putString(KEY_LOGIN_ID,loginId);
		editor.putString(KEY_CHAT_BG+uid,chatBgUrl);
		editor.putInt(KEY_STAFF_TYPE,staffType);
        editor.putInt(KEY_STATUS,status);
		editor.commit();
	}

	/**
	 * This resets memory only. Stored preferences and the status field are left unchanged, so a
	 * later load restores the saved account.
	 */
	public void clear()
	{
		uid = "";
		authToken = "";
		customerServiceUid= "";
		companyId = "";
		company = "";
		username = "";
		avatarUrl = "";
		password = "";
		loginType = "";
		loginId = "";
		pushType = "";
		chatBgUrl = "";
		staffType = 0;
	}

	/**
	 * A new request queue is created for each call. The session fields are cleared before the
	 * server replies, so isLogin becomes false even if the request fails.
	 */
	public void logout(Context context, ResponseListenerWrapper responseListener, Response.ErrorListener errorListener)
	{
		HashMap<String,String> postBody = new HashMap<>();
		postBody.put("uid",uid);
		RequestQueue requestQueue = Volley.newRequestQueue(context);
		FastJsonRequest fastJsonRequest =
				new FastJsonRequest(Request.Method.POST,MAIN_HOST+"user/logout", JSON.toJSONString(postBody)
						,responseListener,errorListener);
		requestQueue.add(fastJsonRequest);
		uid = "";
		authToken = "";
		customerServiceUid= "";
		companyId = "";
		password = "";
		SharedPreferences sp = context.getSharedPreferences("account",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Only uid, token, customer-service id and password are blanked on disk. The company,
		// username, login type and per-user avatar keys stay stored.
		editor.putString(KEY_UID,"");
		editor.putString(KEY_AUTH_TOKEN,"");
		editor.putString(KEY_CUSTOMER_SERVICE,"");
		editor.putString(KEY_PASSWORD,"");
		editor.commit();
	}
}
