/*
 * Shows the attributes of a service request as text rows, lets the user pick one of four payment
 * methods, and submits the order to the server. launch puts the attributes JSON, request id,
 * service type and message index into the intent. initView builds the rows through fillAttrLayout,
 * which also records suggestId and orderPrice, and switches to pay-on-delivery when the price is
 * zero. pay posts the order, stores orderId and lets handlePay route to the WeChat request, the
 * Alipay background thread, or straight to onPayFinish. A WeChat result arrives later through
 * NotificationCenter in onReceive, and the order is queried again before onPayFinish returns the
 * result and closes the screen.
 */
package com.bririrex.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.umeng.analytics.MobclickAgent;
import com.bririrex.data.JsonUtils;
import com.bririrex.data.QMConstants;
import com.bririrex.data.UserAccount;
import com.bririrex.data.extra.NotificationCenter;
import com.bririrex.data.extra.RichTextUtils;
import com.bririrex.qinmi.BaseActivity;
import com.bririrex.qinmi.GradeActivity;
import com.bririrex.qinmi.R;
import com.bririrex.qinmi.alipay.PayResult;
import com.bririrex.views.CustomToast;
import com.bririrex.views.LoadingDialog;
import com.bririrex.views.NavigationBar;
import com.bririrex.views.NavigationBar.OnNavigationBarClickListener;

import java.util.HashMap;
import java.util.Map;

import utils.network.ResponseListenerWrapper;
import utils.social.WeixinUtils;

public class ConfirmPayActivity extends BaseActivity implements View.OnClickListener, NotificationCenter.OnReceiveNotificationListener {
	/**
	 * These flags select the branch in onAlipayResult; the shown code only ever passes
	 * SDK_PAY_FLAG, from handelAliPay.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	
	/**
	 * Intent extra keys written by launch and read back in initView, pay and onPayFinish;
	 * EXTRA_MESSAGE_INDEX is also a key of the result intent.
	 */
	public static final String EXTRA_ATTR = "attr";
	public static final String EXTRA_REQUEST_ID="request_id";
	public static final String EXTRA_SERVICE_TYPE="service_type";
	public static final String EXTRA_MESSAGE_INDEX="message_index";
	
	 // 商户PID
    public static final String PARTNER = "";
    // 商户收款账号
    public static final String SELLER = "";
    // 商户私钥
    public static final String RSA_PRIVATE = "";
    // 支付宝公钥
    public static final String RSA_PUBLIC = "";

	
	/**
	 * The index order is fixed: 0 WeChat, 1 Alipay, 2 on delivery, 3 the QINMI credit option.
	 * Index 3 is hidden when the credit limit is zero, and handelAliPay and onPayFinish post their
	 * UI-thread work through entries 1 and 0.
	 */
	CheckedTextView[] textviews;
	/**
	 * Sent as "payType" with the order and used as an index into QMConstants.PAY_TYPE; toggle
	 * changes it, and fillAttrLayout forces on-delivery for a zero price.
	 */
	int payType = QMConstants.PAY_TYPE_WEIXIN;
	/**
	 * Stays 0 unless a nonzero "price" attribute exists; pay compares it with qinmiPayLimit.
	 */
	long orderPrice = 0;
	
	/**
	 * Set from the order/submit response; the WeChat status query, GradeActivity and the result
	 * intent all read it.
	 */
	String orderId;
	
	/**
	 * Holds the formatted value of the "suggestResultId" attribute, or null when the attribute is
	 * absent.
	 */
	String suggestId;
	
	/**
	 * Started for result with ChatActivity.REQUEST_CODE_PAY, so the caller receives the intent
	 * that onPayFinish sets.
	 */
	public static void launch(Activity context,String attrsJson,String requestId,int serviceType,int messageIndex){
		Intent intent = new Intent(context, ConfirmPayActivity.class);
		intent.putExtra(EXTRA_ATTR, attrsJson);
		intent.putExtra(EXTRA_REQUEST_ID, requestId);
		intent.putExtra(EXTRA_SERVICE_TYPE, serviceType);
		intent.putExtra(EXTRA_MESSAGE_INDEX, messageIndex);
		context.startActivityForResult(intent, ChatActivity.REQUEST_CODE_PAY);
	}
	
	RequestQueue requestQueue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy; onReceive acts only on the names
		// weixinPaySuccess and weixinPayFailure.
		NotificationCenter.getInstance().registerListener(null, "weixinPay", this);
		initView();
	}
	
	void initView(){
		setContentView(R.layout.activity_confirm_pay);
		// The queue must exist before pay, requestCompanyInfo or queryWeixinPayStatus add
		// requests, so initView has to run first.
		requestQueue = Volley.newRequestQueue(this);
		// Runs before the options are wired, because it may set payType and hide pay_layout.
		fillAttrLayout(JsonUtils.Parse(getIntent().getStringExtra(EXTRA_ATTR)));
		textviews = new CheckedTextView[4];
		textviews[0] = (CheckedTextView) findViewById(R.id.weixinpay_ctv);
    	// tag_index holds the QMConstants pay type that toggle copies into payType.
    	textviews[0].setTag(R.id.tag_index,QMConstants.PAY_TYPE_WEIXIN);
    	textviews[1] = (CheckedTextView) findViewById(R.id.alipay_ctv);
    	textviews[1].setTag(R.id.tag_index,QMConstants.PAY_TYPE_ALI_PAY);
    	textviews[2] = (CheckedTextView) findViewById(R.id.on_delivery_ctv);
    	textviews[2].setTag(R.id.tag_index,QMConstants.PAY_TYPE_ONDELIVER_PAY);
    	textviews[3] = (CheckedTextView) findViewById(R.id.otherpay_ctv);
    	textviews[3].setTag(R.id.tag_index,QMConstants.PAY_TYPE_QINMI_PAY);
		OnClickListener l = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an unchecked option reacts, so tapping the selected one again changes
				// nothing and the four behave like a radio group.
				if(!((CheckedTextView) v).isChecked()){
					toggle((CheckedTextView) v);
				}
			}
		};
		for (int i = 0; i < textviews.length; i++) {
			textviews[i].setOnClickListener(l);
		}
		
		// A zero credit limit hides the credit option; pay checks the limit again against
		// orderPrice.
		if(UserAccount.account.qinmiPayLimit==0){
			textviews[3].setVisibility(View.GONE);
		}
		
		NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navi_bar);
		navigationBar.setCenterText("订单总结");
		navigationBar.setLeftText(R.string.back);
		navigationBar.setOnNavigationBarClickListener(new OnNavigationBarClickListener() {
			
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
	
	void fillAttrLayout(Object attrs){
		LinearLayout ll = (LinearLayout) findViewById(R.id.attrs_layout);
		// Each attribute's value is formatted before its key and dataType decide whether the row
		// is added. Example: a "price" attribute with value 0 sets on-delivery, hides pay_layout
		// and adds no row, while value 1500 sets orderPrice to 1500 and shows the row. A date or
		// datetime with value 0 is skipped.
		for (int i = 0; i < JsonUtils.length(attrs); i++) {
			Object item = JsonUtils.getObject(attrs, i);
			TextView textView = new TextView(this);
			String name = JsonUtils.getString(item, "name", "");
			String value = DataTypeUtils.getFormattedText(item);
			String dataType = JsonUtils.getString(item, "dataType", "");
			textView.setText(name + "：" + value);
			textView.setTextColor(Color.DKGRAY);
			textView.setTextSize(16);
			// add suggestResultId
			if("suggestResultId".equals(JsonUtils.getString(item, "key", ""))){
				// suggestId takes the formatted text, not the raw JSON value.
				suggestId = value;
			}else if("imageUrl".equals(JsonUtils.getString(item, "key", ""))){
				// 图片Url不显示
			}else if("price".equals(JsonUtils.getString(item, "key", ""))){
				// 如果价格等于0，证明无需付款
				if(JsonUtils.getLong(item, "value", 0)==0){
					payType = QMConstants.PAY_TYPE_ONDELIVER_PAY;
					findViewById(R.id.pay_layout).setVisibility(View.GONE);
				}else{
					orderPrice = JsonUtils.getLong(item, "value", 0);
					ll.addView(textView);
				}
			}else if("date".equals(dataType)&&JsonUtils.getLong(item, "value", 0)==0){
				
			}else if("datetime".equals(dataType)&&JsonUtils.getLong(item, "value", 0)==0){
				
			}else{
				ll.addView(textView);
			}
		}
	}
	
	public void onConfirmClick(View v){
		pay();
	}
	
	/**
	 * Clears all four options and then checks ctv, so exactly one stays checked; the tag is
	 * unboxed from the Integer set in initView.
	 */
	void toggle(CheckedTextView ctv){
		for (int i = 0; i < textviews.length; i++) {
			textviews[i].setChecked(false);
		}
		ctv.setChecked(true);
		payType = (Integer) ctv.getTag(R.id.tag_index);
	}

	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Posts with no body to the company brief URL; both outcomes only dismiss the dialog, and the
	 * response content is not read.
	 */
	void requestCompanyInfo(){
		final LoadingDialog loadingDialog = LoadingDialog.createLoadingDialog(this);
		String url = UserAccount.MAIN_HOST + "company/brief/"+UserAccount.account.companyId;
		FastJsonRequest request = new FastJsonRequest(Method.POST,url,null,
				new Listener<Object>() {

					@Override
					public void onResponse(Object response) {
						loadingDialog.dismiss();
					}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				loadingDialog.dismiss();
				Log.d("qinmi", "error="+error.getMessage());
			}
		});
		loadingDialog.show();
		requestQueue.add(request);
	}
	
	void pay(){
		// The credit option is refused locally only when the price is above the limit. With a
		// limit of 1000, a price of 1000 is submitted and 1001 shows the toast.
		if(payType==QMConstants.PAY_TYPE_QINMI_PAY&&orderPrice>UserAccount.account.qinmiPayLimit){
			CustomToast.showToast("该订单金额已超过亲秘垫付额度：" + RichTextUtils.generatePriceString(UserAccount.account.qinmiPayLimit)+"\n请选择其他支付方式。", false, false);
		}else{
			final LoadingDialog loadingDialog = LoadingDialog.createLoadingDialog(this);
			Map<String, String> postBody = new HashMap<String, String>();
			postBody.put("uid", UserAccount.account.uid);
			postBody.put("companyId", UserAccount.account.companyId);
			// Sends -1 when the intent has no service type.
			postBody.put("serviceType", getIntent().getIntExtra(EXTRA_SERVICE_TYPE, -1)+"");
			postBody.put("serviceRequestId", getIntent().getStringExtra(EXTRA_REQUEST_ID));
			// When no suggestResultId attribute was seen, suggestId is null and the concatenation
			// sends the text "null".
			postBody.put("suggestResultId", suggestId+"");
			postBody.put("payType", payType+"");	
			String url = UserAccount.MAIN_HOST + "order/submit";   
			FastJsonRequest request = new FastJsonRequest(Method.POST,url,JSON.toJSONString(postBody),
					new Listener<Object>() {

						@Override
						public void onResponse(Object response) {
							loadingDialog.dismiss();
							// Code 0 means success, and a missing code reads as -1. orderId is
							// stored before handlePay because onPayFinish and the WeChat query
							// read it.
							if(JsonUtils.getInteger(response, "code", -1)==0){
								orderId = JsonUtils.getString(JsonUtils.getObject(response, "data"), "orderId", "");
								handlePay(JsonUtils.getObject(response, "data"));
							}else{
								// Any other code, or a missing one, is looked up as a message,
								// falling back to ORDER_SUBMIT_FAIL.
								CustomToast.showToast(QMConstants.RequestResultCode.getErrorMessage(JsonUtils.getInteger(response, "code", QMConstants.RequestResultCode.ORDER_SUBMIT_FAIL)), false, false);
							}
						}
			}, new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					loadingDialog.dismiss();
					CustomToast.showToast("服务器连接错误", false, false);
				}
			});
			loadingDialog.show();
			requestQueue.add(request);
		}
	}
	
	/**
	 * Any payType outside the four handled here does nothing after the order is submitted.
	 */
	void handlePay(Object json){
		if(payType==QMConstants.PAY_TYPE_WEIXIN){
			handleWeixinPay(json);
		}else if(payType==QMConstants.PAY_TYPE_ALI_PAY){
			handelAliPay(JsonUtils.getString(json, "orderInfo", ""));
		}else if(payType==QMConstants.PAY_TYPE_ONDELIVER_PAY||payType==QMConstants.PAY_TYPE_QINMI_PAY){
			// On-delivery and credit orders need no in-app payment, so the order finishes as soon
			// as it is submitted.
			onPayFinish();
		}
	}
	
	/**
	 * PayTask.pay blocks until the user finishes, so it runs on a new thread, and its result is
	 * posted back to the UI thread so onAlipayResult can show toasts.
	 */
	void handelAliPay(final String orderInfo){
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(ConfirmPayActivity.this);
				// 调用支付接口，获取支付结果
				final String result = alipay.pay(orderInfo);
				
				textviews[1].post(new Runnable() {
					
					@Override
					public void run() {
						onAlipayResult(SDK_PAY_FLAG, result);
					}
				});
			}
		};

		// 在后台线程中调用支付
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	void onAlipayResult(int what,String result){
		switch (what) {
		case SDK_PAY_FLAG: {
			PayResult payResult = new PayResult(result);
			String resultStatus = payResult.getResultStatus();
			// resultStatus 为"9000"代表支付成功
			if (TextUtils.equals(resultStatus, "9000")) {
				onPayFinish();
			} else {
				// "8000"代表支付结果还在等待确认
				if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(this, "支付结果确认中", Toast.LENGTH_SHORT).show();

				} else {
					// 其他值判断为支付失败
					Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();

				}
			}
			break;
		}
		case SDK_CHECK_FLAG: {
			Toast.makeText(this, "检查结果为：" + result, Toast.LENGTH_SHORT).show();
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Copies the signing fields from the submit response "data", with missing fields becoming
	 * empty strings. Nothing is returned here; the outcome comes back later through onReceive.
	 */
	void handleWeixinPay(Object json){
		WeixinUtils.register(this);
		PayReq req = new PayReq();
		req.appId			= JsonUtils.getString(json, "appid", "");
		req.partnerId		= JsonUtils.getString(json, "partnerId", "");
		req.nonceStr		= JsonUtils.getString(json, "nonceStr", "");
		req.prepayId       	= JsonUtils.getString(json, "prepayId", "");
		req.packageValue	= JsonUtils.getString(json, "packageValue", "");
		req.timeStamp		= JsonUtils.getString(json, "timeStamp", "");
		req.sign			= JsonUtils.getString(json, "sign", "");
		WeixinUtils.getWXAPI().sendReq(req);
	}

	@Override
	public void onReceive(Object sender, String name, Object param) {
		// A success notification only starts a server query of the order, and onPayFinish runs
		// only when that query returns code 0. A failure notification records an analytics event
		// with the pay type name.
		if("weixinPaySuccess".equals(name)){
			queryWeixinPayStatus();
		}else if("weixinPayFailure".equals(name)){
			CustomToast.showToast("微信支付失败", false, false);
			MobclickAgent.onEvent(this, "kEvtConfirmOrder", QMConstants.PAY_TYPE[payType]+"失败");
		}
	}
	
	/**
	 * 通过查询订单验证微信支付是否已成功
	 */
	void queryWeixinPayStatus(){
		final LoadingDialog loadingDialog = LoadingDialog.createLoadingDialog(this);
		// Uses the orderId stored by the submit response.
		FastJsonRequest request = new FastJsonRequest(Method.GET,"wxpay/payquery/"+orderId,null,new ResponseListenerWrapper() {
			
			@Override
			public void onReceiveResponse(Object response) {
				loadingDialog.dismiss();
				// A nonzero code shows its message, and the error listener only dismisses the
				// dialog, so in both cases the screen stays open.
				if(JsonUtils.getInteger(response, "code", -1)==0){
					MobclickAgent.onEvent(ConfirmPayActivity.this, "kEvtConfirmOrder", QMConstants.PAY_TYPE[payType]);
					onPayFinish();
				}else{
					CustomToast.showToast(QMConstants.RequestResultCode.getErrorMessage(JsonUtils.getInteger(response, "code", QMConstants.RequestResultCode.ORDER_SUBMIT_FAIL)), false, false);
				}
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				loadingDialog.dismiss();
			}
		});
		loadingDialog.show();
		requestQueue.add(request);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NotificationCenter.getInstance().unregisterListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// MobclickAgent session tracking is paired between onPause and onResume.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	void onPayFinish(){
		CustomToast.showToast("下单成功，您可以在聊天界面右上角用户信息->历史订单查看", true, false);
		// For 2000 ms the screen stays up showing the success toast, then the posted runnable
		// opens GradeActivity and finishes.
		textviews[0].postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// 进入评价页面
				GradeActivity.launch(ConfirmPayActivity.this, getIntent().getIntExtra(EXTRA_SERVICE_TYPE, -1), orderId);
				Intent intent = new Intent();
				// Returns the original message index (0 if missing), the pay type name and orderId
				// to the caller.
				intent.putExtra(EXTRA_MESSAGE_INDEX, getIntent().getIntExtra(EXTRA_MESSAGE_INDEX, 0));
				intent.putExtra("payType", QMConstants.PAY_TYPE[payType]);
				intent.putExtra("orderId", orderId);
				setResult(RESULT_OK,intent);
				finish();
			}
		}, 2000);
	}
}
