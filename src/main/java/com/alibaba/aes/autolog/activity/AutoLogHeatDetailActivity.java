/*
 * Shows a single web page in a WebView inside this activity, using the URL passed in the launching
 * intent's "url" extra. onCreate sets the layout, calls the AES clear methods for this screen,
 * then runs the init steps in a fixed order. The URL is read first and the views are looked up
 * next, because the listener and the WebView setup both use those fields. Page titles reported by
 * the WebChromeClient replace the header text, and the back icon simply finishes the activity.
 */
package com.alibaba.aes.autolog.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.aes.AES;
import com.alibaba.aes.R;

public class AutoLogHeatDetailActivity extends Activity {

    private ImageView ivBack;
    private TextView tvTitle;
    private WebView wvWebView;

    /**
     * Stays null when there is no intent or no "url" extra.
     */
    private String mUrl;

    private void initBundleData() {
        Intent intent = getIntent();
        if (intent != null) {
            mUrl = intent.getStringExtra("url");
        }
    }

    private void initData() {
        wvWebView.getSettings().setUseWideViewPort(true);
        wvWebView.getSettings().setLoadWithOverviewMode(true);
        //不支持缩放
        wvWebView.getSettings().setBuiltInZoomControls(false);
        // 使支持JavaScript
        wvWebView.getSettings().setJavaScriptEnabled(true);
        // Setting any WebViewClient keeps link navigation inside this WebView. Both overrides
        // defer to the default client, which returns false, so the WebView loads the clicked URL
        // itself.
        wvWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        wvWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                // Null or empty titles are skipped, so the header keeps whatever text it already
                // shows.
                if (!TextUtils.isEmpty(title)) {
                    tvTitle.setText(title);
                }
                super.onReceivedTitle(webView, title);
            }
        });
        // Loading is the last step, so the settings and both clients are in place before the first
        // request.
        wvWebView.loadUrl(mUrl);
    }

    private void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        wvWebView = findViewById(R.id.web_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aes_activity_common_webview);
        // Runs before the init steps, so these AES clear calls for this activity are made before
        // any view is wired.
        AES.clearAutoLog(AutoLogHeatDetailActivity.class);
        AES.clearAutoPV(this);
        AES.clearAutoLeave(this);
        initBundleData();
        initView();
        initListener();
        initData();
    }
}
