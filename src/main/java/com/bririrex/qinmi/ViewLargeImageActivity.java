/*
 * Full-screen image viewer. Callers start it through launch, which puts the URL in an extra.
 * onCreate reads that extra back and has Picasso load the URL into the image view, while a tap
 * anywhere on the image finishes the screen.
 */
package com.bririrex.qinmi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Shows one image full screen, with a progress bar until it has loaded. A tap closes it.
 */
public class ViewLargeImageActivity extends BaseActivity {
	static final String EXTRA_URL = "url";

	/**
	 * Callers pass the image URL here, and onCreate reads it back under EXTRA_URL, so the key
	 * stays inside this class.
	 */
	public static void launch(Context context, String url) {
		Intent intent = new Intent(context, ViewLargeImageActivity.class);
		intent.putExtra(EXTRA_URL, url);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_view_large_image);
		final View progressBar = findViewById(R.id.progressbar);
		ImageView imageView = (ImageView) findViewById(R.id.large_img);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The progress bar is hidden on error as well as on success, so a failed load does not
		// leave it spinning; the tap-to-close listener works either way.
		Picasso.with(this).load(getIntent().getStringExtra(EXTRA_URL)).into(imageView, new Callback() {
			@Override
			public void onSuccess() {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onError() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}
}
