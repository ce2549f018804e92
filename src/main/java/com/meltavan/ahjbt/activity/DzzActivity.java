/*
 * Shows the user's electronic certificate as a web page, built from the ID card number kept in
 * shared preferences. The WebView allows JavaScript, pop-up windows and zoom, and fits the page to
 * the screen width. A progress dialog opens when a page starts loading and closes when it
 * finishes.
 */
package com.meltavan.ahjbt.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.util.SPUtil;

/**
 * 电子证展示
 */
public class DzzActivity extends AppCompatActivity {

	private ProgressDialog waitingDialog;
	private WebView wvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.webview);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		waitingDialog = new ProgressDialog(this);
		waitingDialog.setMessage("正在查询，请耐心等待……");
		waitingDialog.setIndeterminate(true);
		// Cannot be cancelled, so only onPageFinished closes it and the user waits for the page.
		waitingDialog.setCancelable(false);

		wvContent = (WebView) super.findViewById(R.id.wv_content);

		final WebSettings webSettings = wvContent.getSettings();
		// 设置webView是否可以执行javascript
		webSettings.setJavaScriptEnabled(true);
		// 设置此属性是否能够由javascript执行
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// 设置适应缩放
		webSettings.setSupportZoom(true);

		String idcard = SPUtil.get(this, "user.idcard", "");
		// The stored ID card number is added to the query string as it is, without encoding.
		String zzurl = "http://203.0.113.10:6060/AHPLSuper/app/showCert.action?secper.idcard=" + idcard;

		// 加载电子证url
		if (zzurl != null && !"".equals(zzurl)) {
			wvContent.loadUrl(zzurl);
		}

		// Every page load, redirects included, shows the dialog on start and hides it on finish.
		wvContent.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				waitingDialog.cancel();
				waitingDialog.dismiss();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				waitingDialog.show();
			}
		});
	}
}
