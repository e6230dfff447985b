package com.bririrex.qinmi;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of the app's screens: a new screen slides in from the right, and a finished one slides
 * out to the right. A subclass that wants no animation overrides finish and calls
 * overridePendingTransition(0, 0) after super.finish().
 */
public class BaseActivity extends Activity {

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_left_to_right, R.anim.out_left_to_right);
	}
}
