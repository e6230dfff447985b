/*
 * Shows a single page in a WebView under an optional navigation bar, with the URL, title and bar
 * visibility taken from intent extras. onCreate calls initView, which sets the layout and runs
 * initNaviBar to set up or hide the bar before the WebView is configured and loaded. The bar's
 * center text comes from the title extra, and when that extra is empty the page's own title fills
 * it once received. Link clicks stay inside the same WebView, and the progress bar is hidden after
 * a page finishes.
 */
package com.bririrex.qinmi;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.URLUtil;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bririrex.views.NavigationBar;
import com.bririrex.views.NavigationBar.OnNavigationBarClickListener;

public class WebActivity extends BaseActivity {
	
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_NEED_NAVI = "need_navi";
	public static final String EXTRA_NEED_SIGN = "need_sign";
	
	/**
	 * Set only when the bar is shown, so it stays null when EXTRA_NEED_NAVI is false;
	 * onReceivedTitle checks for that.
	 */
	NavigationBar navigationBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	void initView(){
		setContentView(R.layout.activity_web);
		initNaviBar();
		WebView web = (WebView) findViewById(R.id.webview);
		
		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		// 8 × 1024 × 1024 = 8388608 bytes of application cache.
		webSettings.setAppCacheMaxSize(1024*1024*8);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
		
        web.setWebChromeClient(new WebChromeClient() {
        	@Override
        	public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        		// Grants twice the size the page asked for, e.g. a 3 MB request raises the quota
        		// to 6 MB.
        		quotaUpdater.updateQuota(requiredStorage * 2);
        		super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        	}
        	@Override
        	public void onReceivedTitle(WebView view, String title) {
        		 //设置Title标题
        		if (TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_TITLE)) && navigationBar != null) {
        			navigationBar.setCenterText(title);
				}
        	}
		});
        web.setWebViewClient(new WebViewClient(){
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// Always returns true, so the WebView never handles a link on its own: http and
        		// https links are reloaded in this same view, and any other scheme is dropped.
        		if (URLUtil.isNetworkUrl(url)) {
        			view.loadUrl(url);
        		}
        		return true;
        	}
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		// Hides the progress bar after any page finishes; nothing shows it again for later
        		// loads.
        		findViewById(R.id.progressBar).setVisibility(View.GONE);
        	}
        });
        

        String url = getIntent().getStringExtra(EXTRA_URL);
        web.loadUrl(url);
        
	}
	
	void initNaviBar(){
		// A missing extra defaults to true, so the bar shows unless the caller passes false.
		if(!getIntent().getBooleanExtra(EXTRA_NEED_NAVI, true)){
			findViewById(R.id.navi_bar).setVisibility(View.GONE);
		}
		else{
			NavigationBar naviBar = (NavigationBar)findViewById(R.id.navi_bar);
			naviBar.setLeftText(R.string.back);
			naviBar.setCenterText(getIntent().getStringExtra(EXTRA_TITLE));
			naviBar.setOnNavigationBarClickListener(new OnNavigationBarClickListener() {
				@Override
				public void onRightClick(View v) {
				}
				@Override
				public void onLeftClick(View v) {
					finish();
				}
				@Override
				public void onCenterClick(View v) {
				}
			});
			this.navigationBar = naviBar;
		}
	}
}
