/*
 * Screen that shows one fixed server page in a WebView with a fixed title; it sets no
 * WebViewClient or WebView settings of its own.
 */
package com.meltavan.ahjbt.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.meltavan.ahjbt.R;

/**
 * 保安业务知识
 */
public class BaywzsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        setTitle("保安业务知识");
        WebView wvContent = (WebView) findViewById(R.id.wv_content);
        wvContent.loadUrl("http://203.0.113.10:6060/AHPLSuper/app/baywzs.action");
    }
}
