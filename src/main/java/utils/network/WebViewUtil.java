package utils.network;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewUtil {

	/**
	 * Settings for the app's embedded pages: scripts and DOM storage on, page fitted to the view
	 * width, no zoom controls.
	 */
	public static void useDefaultSettings(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
	}
}
