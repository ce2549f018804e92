/*
 * Adds link handling on top of asset interception. A URL carrying a _title query parameter is not
 * loaded in the current WebView. Instead, onUrlMatch opens WebActivity with the decoded title, the
 * URL and the needIntercept flag. useLocalRes switches ResWebViewClient's asset interception on or
 * off. Subclasses can override onUrlMatch to treat matched URLs differently. Both override pairs
 * funnel request objects into the string-URL versions.
 */
package com.meltavan.ahjbt.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.meltavan.ahjbt.activity.WebActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 自定义URL过滤器（用于跳转至APP内部WebView页面）
 */
public class UrlWebViewClient extends ResWebViewClient {
    // 匹配带_title参数的请求地址
    private static final Pattern PATTERN_TITLE = Pattern.compile(".+[?&]_title=([^&\\s]*)\\S*$");

    // 是否启用本地资源标识
    private boolean useLocalRes = true;
    // 是否需要拦截请求标识
    private boolean needIntercept = false;

    /**
     * 请求地址匹配触发事件（重写此方法实现特定url的拦截）
     * @param url   当前请求地址
     * @param title 跳转界面时携带title参数
     * @return 是否拦截本次加载
     */
    public boolean onUrlMatch(String url, @Nullable String title) {
        Intent i = new Intent();
        i.setClass(cxt, WebActivity.class);
        i.putExtra("title", title);
        i.putExtra("url", url);
        i.putExtra("intercept", needIntercept);
        // Returning true tells the current WebView not to load the URL itself.
        cxt.startActivity(i);
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // When disabled, returning null sends every resource request to the network.
        if (useLocalRes) {
            return super.shouldInterceptRequest(view, url);
        }
        return null;
    }

    @Override
    @TargetApi(21)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Group 1 is the _title value up to the next & or whitespace; for example,
        // "page.html?a=1&_title=Hi%20there" yields "Hi%20there", decoded to "Hi there". The whole
        // URL must contain no whitespace after the value for the match to succeed.
        Matcher matcher = PATTERN_TITLE.matcher(url);
        if (!matcher.matches()) {
            // URLs without _title load normally in this WebView.
            return false;
        }

        String title = null;
        try {
            title = URLDecoder.decode(matcher.group(1), "utf-8");
        } catch (UnsupportedEncodingException e) {
            // If decoding fails, title stays null and the match is still handled.
            e.printStackTrace();
        }
        return onUrlMatch(url, title);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    public UrlWebViewClient(Context cxt) {
        super(cxt);
    }

    /**
     * Flags given here replace the defaults (local assets on, intercept off) used by the
     * single-argument constructor.
     */
    public UrlWebViewClient(Context cxt, boolean useLocalRes, boolean needIntercept) {
        super(cxt);
        this.useLocalRes = useLocalRes;
        this.needIntercept = needIntercept;
    }
}
