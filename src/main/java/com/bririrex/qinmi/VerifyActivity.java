/*
 * Collects a business-license image and a staff count for the user's company and submits them for
 * review. The image is picked through BitmapUtils, then decoded and uploaded via onActivityResult
 * and uploadLicense. The returned url is kept in licenseUrl, which enables the tap-to-enlarge view
 * and gates submission. requestVerify validates, posts company id, uid, url and size to
 * company/update, and on success posts "editLicense" and finishes after a delay. The from extra
 * sets both layout and exit: from registration there is a skip button and the flow ends in the
 * customer-service chat, while from user info there is a back button and the screen just closes.
 */
package com.bririrex.qinmi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.bririrex.chat.ChatActivity;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.QMConstants;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.NotificationCenter;
import com.bririrex.views.CustomToast;
import com.bririrex.views.LoadingDialog;
import com.bririrex.views.NavigationBar;

import java.util.HashMap;

import utils.image.BitmapUtils;
import utils.network.ResponseListenerWrapper;

public class VerifyActivity extends BaseActivity implements View.OnClickListener {
	public static final int FROM_REGISTER = 1;
	public static final int FROM_USERINFO = 2;
	public static final String EXTRA_FROM = "from";
	/**
	 * Which caller opened the screen; initView reads it once and defaults to FROM_REGISTER when
	 * the extra is absent.
	 */
	int from;
	ImageView licenseImageView;
	TextView staffNumberTextView;
	
	/**
	 * The decoded image, kept until the upload callback shows it in licenseImageView.
	 */
	Bitmap license;
	/**
	 * Server url of the uploaded license; it stays empty until an upload succeeds.
	 */
	String licenseUrl = "";

	public static void launch(Context context, int from) {
		Intent intent = new Intent(context, VerifyActivity.class);
		intent.putExtra(EXTRA_FROM, from);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
	}

	void initView() {
		setContentView(R.layout.activity_verify);

		from = getIntent().getIntExtra(EXTRA_FROM, FROM_REGISTER);
		
		findViewById(R.id.upload_license_btn).setOnClickListener(this);
		findViewById(R.id.verify_btn).setOnClickListener(this);
		findViewById(R.id.verify_later_btn).setOnClickListener(this);
		
		// When opened from user info, the post-registration text and the skip button are hidden.
		if(from == FROM_USERINFO) {
			findViewById(R.id.register_success_tv).setVisibility(View.GONE);
			findViewById(R.id.verify_later_btn).setVisibility(View.GONE);
		}
		
		licenseImageView = (ImageView) findViewById(R.id.license_img);
		staffNumberTextView = (TextView) findViewById(R.id.staff_number_et);
		licenseImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping does nothing until an upload has set licenseUrl.
				if(!TextUtils.isEmpty(licenseUrl)) {
					ViewLargeImageActivity.launch(VerifyActivity.this, licenseUrl);
				}
			}
		});
		
		initNavigation();
	}
	
	void initNavigation() {
		NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navi_bar);
		navigationBar.setCenterText("验证公司");
		
		// Only the user-info path gets a back button; from registration no navigation listener is
		// attached.
		if(from == FROM_USERINFO) {
			navigationBar.setLeftText(R.string.back);
			
			navigationBar.setOnNavigationBarClickListener(new NavigationBar.OnNavigationBarClickListener() {
				
				@Override
				public void onRightClick(View navi) {
					
				}
				
				@Override
				public void onLeftClick(View navi) {
					VerifyActivity.this.finish();
				}
				
				@Override
				public void onCenterClick(View navi) {
					
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.upload_license_btn: {
			BitmapUtils.showChooseImageDialog(this);
		}
			break;
		case R.id.verify_btn: {
			requestVerify();
		}
			break;
		case R.id.verify_later_btn: {
			// Skipping opens the chat with the customer-service uid saved at registration, then
			// closes this screen.
			ChatActivity.launch(this, UserAccount.account.customerServiceUid);
			finish();
		}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Camera results use whatever BitmapUtils.imageUri already holds. Gallery results carry
		// the uri in data, which is copied there before uploading.
		if (resultCode == RESULT_OK) {
			if (requestCode == BitmapUtils.REQUEST_CODE_CHOOSE_CAMERA_IMAGE) {
				uploadLicense();
			} else if (requestCode == BitmapUtils.REQUEST_CODE_CHOOSE_GALLERY_IMAGE) {
				BitmapUtils.imageUri = data.getData();

				uploadLicense();
			}
		}
	}

	@SuppressWarnings("deprecation")
	void uploadLicense() {
		final LoadingDialog loadingDialog = LoadingDialog
				.createLoadingDialog(this);
		loadingDialog.show();
		// Decodes from the shared imageUri before that field is cleared below.
		license = BitmapUtils.decodeBitmap(this,
				BitmapUtils.imageUri, 2);

		HashMap<String, Object> postBody = new HashMap<String, Object>();
		postBody.put("image" + ".jpg", license);
		postBody.put("module", "license");
		postBody.put("desc", "license");
		postBody.put("uid", UserAccount.account.uid);
		
		// The callback treats what == 0 as success: it shows the decoded bitmap and reads data.url
		// from msg.obj. Any other value only shows a failure toast.
		MyApplication.instance.fileManager.upload(UserAccount.UPLOAD_SERVER + "/upload/picture", postBody, new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				loadingDialog.dismiss();
				
				if(msg.what == 0) {
					licenseImageView.setImageBitmap(license);
					
					Object dataJson = JsonUtils.getObject(msg.obj, "data");
					licenseUrl = JsonUtils.getString(dataJson, "url", "");
				} else {
					CustomToast.showToast("上传失败，请稍候再试", false, false);
				}
				
				return true;
			}
		});
		
		// Cleared right after the upload call because the bitmap is already decoded, so a later
		// pick must set it again.
		BitmapUtils.imageUri = null;

	}
	
	/**
	 * Requires an uploaded license, then a staff count from 3 to 10,000,000 inclusive. For
	 * example, "2" gets the range toast, while "abc" or an empty field throws in parseInt and gets
	 * the numeric toast.
	 */
	boolean allParamValid() {
		if(TextUtils.isEmpty(licenseUrl)) {
			CustomToast.showToast("请上传营业执照", false, false);
		} else {
			try {
				int staffNumber = Integer.parseInt(staffNumberTextView.getText().toString());
				
				if(staffNumber >= 3 && staffNumber <= 10000000) {
					return true;
				} else {
					CustomToast.showToast("公司人数应在合理范围内", false, false);
				}
				
			} catch(Exception e) {
				CustomToast.showToast("公司人数请填写数字(3人以上)", false, false);
				return false;
			}
		}
		
		return false;
	}
	
	void requestVerify() {
		if(allParamValid()) {
			HashMap<String, String> postBody = new HashMap<String, String>();
			postBody.put("companyId", UserAccount.account.companyId);
			postBody.put("secretaryUid", UserAccount.account.uid);
			postBody.put("licenseUrl", licenseUrl);
			postBody.put("size", staffNumberTextView.getText().toString());
			
			final LoadingDialog loadingDialog = LoadingDialog
					.createLoadingDialog(this);
			
			// A new queue is created for each submission rather than kept on the activity.
			RequestQueue requestQueue = Volley.newRequestQueue(this);
			FastJsonRequest request = new FastJsonRequest(Request.Method.POST, UserAccount.MAIN_HOST + "company/update", JSON.toJSONString(postBody), new ResponseListenerWrapper() {
				
				@Override
				public void onReceiveResponse(Object response) {
					loadingDialog.dismiss();
					
					int code = JsonUtils.getInteger(response, "code", -1);
					if(code == 0) {
						CustomToast.showToast("审核通过后，亲秘专员会及时与您联系。",
								true, false);
						
						// Stores a fixed note on the application instance.
						MyApplication.instance.registerMessage = "[用户已上传营业执照]";
						
						NotificationCenter.getInstance().postNotification(null, "editLicense", null);
						
						// RESULT_OK reports success to a caller that started this screen for a
						// result; closing then waits 2000 ms.
						setResult(RESULT_OK);
						delayFinish(2000);
					} else {
						CustomToast.showToast(QMConstants.RequestResultCode.getErrorMessage(JsonUtils.getInteger(response, "code", -1)), false, false);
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
			
			loadingDialog.show();
			requestQueue.add(request);
		}
	}
	
	/**
	 * The runnable is posted through licenseImageView, so it runs on the UI thread after the
	 * delay. A registration flow then moves on to the customer-service chat, while a user-info
	 * flow only closes.
	 */
	void delayFinish(long delay) {
		
		licenseImageView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(from == FROM_REGISTER) {
					ChatActivity.launch(VerifyActivity.this, UserAccount.account.customerServiceUid);
				}
				VerifyActivity.this.finish();
			}
		}, delay);
	}
}
