package com.bririrex.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.bririrex.qinmi.R;

/**
 * Modal progress dialog shown while a request runs. It can be cancelled (back key) only when a
 * cancel listener is given.
 */
public class LoadingDialog extends Dialog {

	TextView msgTextView;

	LoadingDialog(Context context) {
		super(context, R.style.DialogTheme);
		setContentView(R.layout.dialog_loading);
		msgTextView = (TextView) findViewById(R.id.msg_tv);
		setCanceledOnTouchOutside(false);
	}

	public static LoadingDialog createLoadingDialog(Context context) {
		return createLoadingDialog(context, null);
	}

	public static LoadingDialog createLoadingDialog(Context context, DialogInterface.OnCancelListener onCancelListener) {
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.setCancelable(onCancelListener != null);
		dialog.setOnCancelListener(onCancelListener);
		return dialog;
	}

	public void setLoadingText(String text) {
		msgTextView.setText(text);
	}
}
