/*
 * Shows toast messages with a custom vertical layout: a success or failure icon above white,
 * horizontally centered text on the loading_dialog_bg background, placed in the vertical middle of
 * the screen. Both methods build the view from the application instance rather than a caller's
 * context, so they can be called without an activity. They run identical steps, and isLong picks
 * the long or short duration.
 */
package com.bririrex.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririrex.qinmi.MyApplication;
import com.bririrex.qinmi.R;

public class  CustomToast {
	
	public static void showToastBlack(String msg,boolean isSucess,boolean isLong ){
		Context context= MyApplication.instance;
		Toast toast=null;
		ImageView myImageView = new ImageView(context);
		TextView myTextView = new TextView(context);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setBackgroundResource(R.drawable.loading_dialog_bg);
		// The minimum sizes keep short messages from shrinking the toast below the dimen values.
		linearLayout.setMinimumHeight(MyApplication.instance.getResources().getDimensionPixelSize(R.dimen.toast_min_height));
		linearLayout.setMinimumWidth(MyApplication.instance.getResources().getDimensionPixelSize(R.dimen.toast_min_width));
		myTextView.setPadding(MyApplication.instance.getResources().getDimensionPixelSize(R.dimen.toast_text_padding), 0, MyApplication.instance.getResources().getDimensionPixelSize(R.dimen.toast_text_padding), 0);
		myTextView.setText(msg);
		// Long messages wrap once they reach the toast_text_width dimen.
		myTextView.setMaxWidth(MyApplication.instance.getResources().getDimensionPixelSize(R.dimen.toast_text_width));
		myTextView.setTextColor(Color.WHITE);
		myTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		// makeText only supplies the duration and a default view; setView below replaces that
		// view, so the text actually shown comes from myTextView.
		if (isLong) {
			toast=Toast.makeText(context,myTextView.getText(), Toast.LENGTH_LONG);
		}else{
			toast=Toast.makeText(context,myTextView.getText(), Toast.LENGTH_SHORT);
		}

		if(isSucess){
			myImageView.setImageResource(R.drawable.toast_succeed);
		}else{
			myImageView.setImageResource(R.drawable.toast_fail);
		}
		// The icon is added first, so in the vertical layout it sits above the message.
		linearLayout.addView(myImageView);
		linearLayout.addView(myTextView);
		toast.setView(linearLayout);

		// CENTER_VERTICAL with zero offsets moves the toast from its default bottom position to
		// the vertical middle of the screen.
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	/**
	 * Same layout, icon, duration and position as showToastBlack.
	 */
	public static void showToast(String msg,boolean isSucess,boolean isLong ){
		Context context= MyApplication.instance;
		Toast toast=null;
		ImageView myImageView = new ImageView(context);
		TextView myTextView = new TextView(context);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setBackgroundResource(R.drawable.loading_dialog_bg);
		linearLayout.setMinimumHeight(MyApplication.instance.getResources().getDimensionPixelSize(R.dimen.toast_min_height));
		linearLayout.setMinimumWidth(MyApplication.instance.getResources().getDimensionPixelSize(R.dimen.toast_min_width));
		myTextView.setPadding(MyApplication.instance.getResources().getDimensionPixelSize(R.dimen.toast_text_padding), 0, MyApplication.instance.getResources().getDimensionPixelSize(R.dimen.toast_text_padding), 0);
		myTextView.setText(msg);
		myTextView.setMaxWidth(MyApplication.instance.getResources().getDimensionPixelSize(R.dimen.toast_text_width));
		myTextView.setTextColor(Color.WHITE);
		myTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		if (isLong) {
			toast=Toast.makeText(context,myTextView.getText(), Toast.LENGTH_LONG);
		}else{
			toast=Toast.makeText(context,myTextView.getText(), Toast.LENGTH_SHORT);
		}

		if(isSucess){
			myImageView.setImageResource(R.drawable.toast_succeed);
		}else{
			myImageView.setImageResource(R.drawable.toast_fail);
		}
		linearLayout.addView(myImageView);
		linearLayout.addView(myTextView);
		toast.setView(linearLayout);

		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}
	
}
