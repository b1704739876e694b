/*
 * Shows a login page in a JavaScript-enabled WebView, and once that page reaches the configured
 * success URL it turns visual tracking on and closes itself. Links with the checked custom scheme
 * are handed to another app through an ACTION_VIEW intent instead of loading in the WebView.
 */
package com.alibaba.aes.autolog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alibaba.aes.AEMSystemConfig;
import com.alibaba.aes.AES;

/**
 * 登录页面：登录成功后开启可视化埋点
 */
public class AemAutoLogEnableActivity extends Activity {
	private final static String TAG = "AemLoginActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(mWebViewClient);
		webView.loadUrl(AEMSystemConfig.getADataLoginUrl());
	}

	private final WebViewClient mWebViewClient = new WebViewClient(){
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try{
				Uri uri = Uri.parse(url);
				// If no app handles the intent, startActivity throws; the catch shows a toast and
				// falls through to default loading.
				if(isAlilang(uri)){
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					view.getContext().startActivity(intent);
					return true;
				}
			}catch(Throwable t){
				t.printStackTrace();
				Toast.makeText(view.getContext(), "请安装阿里郎", Toast.LENGTH_SHORT).show();
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// 回跳到自己的页面
			if(AEMSystemConfig.getLoginSuccessUrl().equals(url)){
				AES.setVisualizedEnabled(true);
				// 如果是登陆成功初始化，则自己关闭自己
				AemAutoLogEnableActivity.this.finish();
			}
		}
	};

	private boolean isAlilang(Uri uri) {
		return "alilang".equals(uri.getScheme());
	}
}
