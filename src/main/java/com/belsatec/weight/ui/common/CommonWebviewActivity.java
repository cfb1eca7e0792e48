/*
 * Shows a web page, passed in as the first extra, inside a WebView with a back button that
 * finishes the activity. When a user is signed in, the user id and stored cookie are appended to
 * the page's query before loading. A ViewSwitcher shows child 1 while a page loads and child 0
 * once it finishes. Links ending in .mp4 go to an outside video player instead of the WebView.
 */
package com.belsatec.weight.ui.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.R;
import com.belsatec.weight.ui.base.BaseActivity;

public class CommonWebviewActivity extends BaseActivity {
	
	private final String TAG = getClass().getSimpleName();
	private ImageView iv_back;
	private WebView webView;
	private ViewSwitcher switcher;

	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_webview);
		initView();
		initData();
	}

	private void initView() {
		
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		switcher = (ViewSwitcher) findViewById(R.id.switcher);

		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
	}

	private void initData() {
		url = getExtraObj1(String.class);

		if (AppConfig.getCurrentUser() == null)
		{
			// a page opened before sign-in (the disclaimer from sign-up) needs no user
		}
		else if (url.indexOf("?") == -1)
		{
			url  += "?userId=" + AppConfig.getCurrentUser().getUserId() + "&authenticationId=" + AppConfig.getCookie();
		}
		else
		{
			url  += "&userId=" + AppConfig.getCurrentUser().getUserId() + "&authenticationId=" + AppConfig.getCookie();
		}
		webView.loadUrl(url);
	}

	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Comparing in lower case lets '.MP4' match too. Returning true stops the WebView from
			// loading the video itself, while any other link returns false and loads here.
			if (url.toLowerCase().endsWith(".mp4")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), "video/mp4");
				startActivity(intent);
			}
			return url.toLowerCase().endsWith(".mp4");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Drop the query, which carries the authentication id
			String logged = url;
			if (url != null && url.indexOf('?') != -1) {
				logged = url.substring(0, url.indexOf('?'));
			}
			Log.e(TAG, "+++ ON PAGE STARTED +++" + logged);
            
			super.onPageStarted(view, url, favicon);
			
			switcher.setDisplayedChild(1);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			switcher.setDisplayedChild(0);
		}
	};


}
