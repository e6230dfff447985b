/*
 * Checks the in-app web screen. It loads the url extra and takes its title from the page unless a
 * title extra was given. It hides the progress bar once loading ends and closes from the back
 * label. Robolectric's WebView shadow loads nothing, so the tests call the registered chrome and
 * view clients themselves.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class WebActivityTest extends AppTestCase {

	WebActivity open(String url, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
		intent.putExtra("url", url);
		// A null title leaves the extra out, which lets the page's own title fill the header.
		if (title != null) intent.putExtra("title", title);
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}

	@Test
	public void pageLoadsShowsItsTitleAndBackCloses() {
		WebActivity web = open("http://www.vendor.example/app/useragreement.html", null);
		WebView view = (WebView) web.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(view);
		assertEquals("http://www.vendor.example/app/useragreement.html", shadow.getLastLoadedUrl());
		assertEquals("返回", ((TextView) web.findViewById(R.id.left_tv)).getText().toString());

		// The callbacks fire in the order a real load gives: title first, then page finished,
		// which must hide the progress bar.
		shadow.getWebChromeClient().onReceivedTitle(view, "用户协议");
		shadow.getWebViewClient().onPageFinished(view, shadow.getLastLoadedUrl());
		assertEquals("用户协议", ((TextView) web.findViewById(R.id.center_tv)).getText().toString());
		assertEquals(View.GONE, web.findViewById(R.id.progressBar).getVisibility());

		web.findViewById(R.id.left_tv).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void fixedTitleStaysWhenThePageNamesItself() {
		WebActivity web = open("http://events.example", "亲秘活动");
		WebView view = (WebView) web.findViewById(R.id.webview);
		// With a title extra present, the page title must not overwrite the header.
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, "events");
		assertEquals("亲秘活动", ((TextView) web.findViewById(R.id.center_tv)).getText().toString());
	}
}
