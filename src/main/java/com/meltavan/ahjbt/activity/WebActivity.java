/*
 * Hosts a WebView configured from intent extras: a URL, an optional title and a flag that selects
 * how page navigation is handled. With no title extra, the app name is shown and the page's own
 * title replaces it once received. The intercept flag picks UrlWebViewClient or ResWebViewClient.
 * The home arrow steps back through the WebView history and closes the screen only when no history
 * remains.
 */
package com.meltavan.ahjbt.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.base.UrlWebViewClient;
import com.meltavan.ahjbt.base.ResWebViewClient;
import com.meltavan.ahjbt.util.AppUtil;

public class WebActivity extends AppCompatActivity {
    /**
     * Public extra keys that callers use when starting this activity.
     */
    public static final String EXTRA_NAME_URL = "url";
    public static final String EXTRA_NAME_INTERCEPT = "intercept";
    public static final String EXTRA_NAME_TITLE = "title";
    /**
     * Set in onCreate and read in onPostCreate, so the title must be resolved before the WebView
     * is set up.
     */
    private boolean autoTitle = false;
    private WebView wvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.webview);
        ActionBar actionBar = super.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        String title = super.getIntent().getStringExtra(EXTRA_NAME_TITLE);
        if(title == null || "".equals(title)) {
            title = AppUtil.getAppName(this);
            this.autoTitle = true;
        }
        super.setTitle(title);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        boolean intercept = super.getIntent().getBooleanExtra(EXTRA_NAME_INTERCEPT, false);
        wvContent = (WebView) super.findViewById(R.id.wv_content);
        // Without the intercept extra the flag defaults to false and ResWebViewClient is used.
        wvContent.setWebViewClient(intercept ? new UrlWebViewClient(this) : new ResWebViewClient(this));
        if(this.autoTitle) {
            wvContent.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    // Empty or null page titles are ignored, so the app name stays until a real
                    // title arrives.
                    if(title != null && !"".equals(title)) {
                        WebActivity.super.setTitle(title);
                    }
                }
            });
        }
        WebSettings webSettings = wvContent.getSettings();
        // Scripts may run and open windows on their own; wide viewport with overview mode fits the
        // page to the screen width, and zoom is turned off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);

        String url = super.getIntent().getStringExtra(EXTRA_NAME_URL);
        // With no URL extra the WebView stays blank.
        if(url != null && !"".equals(url)) {
            wvContent.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            if(wvContent.canGoBack()) {
                wvContent.goBack();
            } else {
                this.finish();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
