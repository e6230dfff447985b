// Stand-in for the WeChat SDK's WXAPIFactory. No WeChat app is present to pay, so each request is
// answered "user cancelled" (unpaid) by starting the app's <package>.wxapi.WXPayEntryActivity with
// the response in the intent extras, which handleIntent reads back.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	static final String EXTRA_TYPE = "wxapi_command_type";
	static final String EXTRA_ERR_CODE = "wxapi_errcode";
	static final String EXTRA_ERR_STR = "wxapi_errstr";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new Api(context.getApplicationContext());
	}

	static class Api implements IWXAPI {
		Context context;

		Api(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req.getType() != ConstantsAPI.COMMAND_PAY_BY_WX)
				return false;
			Intent intent = new Intent();
			intent.setClassName(context.getPackageName(),
					context.getPackageName() + ".wxapi.WXPayEntryActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_TYPE, req.getType());
			intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
			intent.putExtra(EXTRA_ERR_STR, "not paid");
			context.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != ConstantsAPI.COMMAND_PAY_BY_WX)
				return false;
			PayResp resp = new PayResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
			resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
			handler.onResp(resp);
			return true;
		}
	}
}
