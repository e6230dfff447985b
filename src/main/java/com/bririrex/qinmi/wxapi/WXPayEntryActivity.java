/*
 * Screen the WeChat SDK opens with a response. onCreate registers with WeixinUtils, hands its own
 * intent to the API with this activity as event handler, then finishes. Pay responses become a
 * notification.
 */
package com.bririrex.qinmi.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.bririrex.data.extra.NotificationCenter;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import utils.social.WeixinUtils;

/**
 * Started by the WeChat SDK with a pay response. Posts "weixinPaySuccess" or "weixinPayFailure"
 * for ConfirmPayActivity and finishes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeixinUtils.register(this);
		WeixinUtils.getWXAPI().handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Responses of other types are ignored. Any error code other than ERR_OK counts as
		// failure, and the response object is sent along with either notification.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			NotificationCenter.getInstance().postNotification(this,
					resp.errCode == BaseResp.ErrCode.ERR_OK ? "weixinPaySuccess" : "weixinPayFailure", resp);
		}
	}
}
