// Stand-in for the Alipay SDK's PayTask. No payment service is reachable here, so every order
// comes back unpaid (status 6001) in the SDK's result-string form.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	Activity activity;

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Runs on the caller's thread and answers the order unpaid.
	 */
	public String pay(String orderInfo) {
		return "resultStatus={6001};result={};memo={未支付}";
	}
}
