/*
 * Pulls only the resultStatus value out of the raw result string; the result and memo fields are
 * not read.
 */
package com.bririrex.qinmi.alipay;

import android.text.TextUtils;

/**
 * The Alipay result string: resultStatus={...};result={...};memo={...}
 */
public class PayResult {
	private String resultStatus;

	public PayResult(String rawResult) {
		// Empty input or a missing prefix leaves resultStatus null.
		if (TextUtils.isEmpty(rawResult))
			return;
		String prefix = "resultStatus={";
		int start = rawResult.indexOf(prefix);
		if (start < 0)
			return;
		start += prefix.length();
		int end = rawResult.indexOf('}', start);
		// With no closing brace, the rest of the string is taken: "resultStatus={9000" gives
		// "9000".
		resultStatus = end < 0 ? rawResult.substring(start) : rawResult.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
