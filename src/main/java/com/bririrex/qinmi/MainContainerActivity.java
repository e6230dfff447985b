/*
 * Hosts two fragments from the layout, a home view and a service list, and switches between them
 * from two tab images, hiding one and showing the other with a direction-specific slide. On
 * creation it registers with MyApplication and starts the chat service. It also hides the service
 * list so the visible fragment matches the initial index 0.
 */
package com.bririrex.qinmi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.MD5;
import com.bririrex.data.UserAccount;

import java.util.HashMap;

import utils.network.ResponseListenerWrapper;

public class MainContainerActivity extends FragmentActivity implements View.OnClickListener{

	Fragment[] fragments;
	int currentFragmentIndex=0;
	
	Fragment currentFragment;
	
	public static void launch(Context context) {
		Intent intent=new Intent(context, MainContainerActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.instance.addActivity(this);
		initView();
	}

	void initView() {
		setContentView(R.layout.activity_main_container);
		findViewById(R.id.pandect_img).setOnClickListener(this);
		findViewById(R.id.service_img).setOnClickListener(this);
		
		// setPackage restricts the implicit "chat.service" action to this app, which startService
		// requires on Android 5.0 and later.
		Intent intent=new Intent("chat.service").setPackage(getPackageName());
		startService(intent);
		
		initFragments();
	}
	
	/**
	 * Posts the uid, with the same fixed password digest as both the old and the new value, to
	 * user/chgpwd; both callbacks only log.
	 */
	void modifyPassword() {
		HashMap<String, String> postBody=new HashMap<String, String>();
		postBody.put("uid", UserAccount.account.uid);
		postBody.put("oldPassword", MD5.getMD5("abcd1234"));
		postBody.put("newPassword", MD5.getMD5("abcd1234"));
		Log.d("qinmi", "uid="+UserAccount.account.uid);
		RequestQueue requestQueue=Volley.newRequestQueue(this);
		FastJsonRequest request=new FastJsonRequest(Request.Method.POST, UserAccount.MAIN_HOST+"user/chgpwd", JSON.toJSONString(postBody), new ResponseListenerWrapper() {
			
			@Override
			public void onReceiveResponse(Object response) {
				Log.d("qinmi", "login success" + response);
				
				JsonUtils.getInteger(response, "code" , -1);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("qinmi", "login fail" + error.getMessage());
			}
		});
		
		requestQueue.add(request);
	}
	
	void initFragments() {
		// Only slots 0 and 1 are filled, so switchFragment must be passed 0 or 1. Hiding slot 1
		// here keeps the visible fragment in step with currentFragmentIndex = 0.
		fragments=new Fragment[5];
		fragments[0]=getSupportFragmentManager().findFragmentById(R.id.home_fragment);
		fragments[1]=getSupportFragmentManager().findFragmentById(R.id.servicelist_fragment);
		getSupportFragmentManager().beginTransaction().hide(fragments[1]).commit();
	}
	
	public void switchFragment(int index) {
		// Passing the current index does nothing. Moving from 0 to 1 slides right to left, 1 to 0
		// slides left to right, and any other pair uses the default open transition.
		// currentFragmentIndex is updated after the commit so the next call hides the right
		// fragment.
		if(index!=currentFragmentIndex)
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if(currentFragmentIndex==0 && index==1)
				ft.setCustomAnimations(R.anim.in_right_to_left, R.anim.out_right_to_left);
			else if(currentFragmentIndex==1 && index==0)
				ft.setCustomAnimations(R.anim.in_left_to_right, R.anim.out_left_to_right);
			else
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			
			ft.hide(fragments[currentFragmentIndex]);
			ft.show(fragments[index]);
			ft.commit();
			currentFragmentIndex=index;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pandect_img:
			switchFragment(0);
			break;
		case R.id.service_img:
			switchFragment(1);
			break;
		default:
			break;
		}
	}
}
