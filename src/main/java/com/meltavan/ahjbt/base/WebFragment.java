/*
 * Hosts a WebView set up from fragment arguments. newInstance stores the URL and flags in a
 * Bundle, and onCreateView reads them back. It optionally shows an exit button, installs a
 * UrlWebViewClient with the local-resource and intercept flags, and enables JavaScript.
 * onActivityCreated then loads the URL. The exit button sends a logout request on a background
 * thread, clears stored preferences and returns to WelcomeActivity.
 */
package com.meltavan.ahjbt.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.activity.WelcomeActivity;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.util.SPUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WebFragment extends Fragment {
    /**
     * Keys shared by newInstance when writing the Bundle and by onCreateView when reading it.
     */
    public static final String ARG_URL = "url";
    public static final String ARG_LOCAL_RES = "useLocalRes";
    public static final String ARG_INTERCEPT = "needIntercept";
    public static final String ARG_EXIT = "showExit";

    private WebView wvContent;
    private String url;

    /**
     * These initial values apply only when no arguments Bundle is set.
     */
    private boolean useLocalRes = true;
    private boolean needIntercept = false;
    private boolean showExit = false;

    /**
     * 新建实例
     *
     * @param url          请求地址
     * @param useLocalRes  启用本地资源标识
     * @param needIntercept 是否需要拦截请求标识
     * @return 实例
     */
    public static WebFragment newInstance(String url, boolean useLocalRes, boolean needIntercept) {
        // ARG_EXIT is left out, so showExit reads as false and no exit button appears.
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_LOCAL_RES, useLocalRes);
        args.putBoolean(ARG_INTERCEPT, needIntercept);
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 新建实例
     *
     * @param url          请求地址
     * @param useLocalRes  启用本地资源标识
     * @param needIntercept 是否需要拦截请求标识
     * @param showExit 是否显示退出按钮
     * @return 实例
     */
    public static WebFragment newInstance(String url, boolean useLocalRes, boolean needIntercept, boolean showExit) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_LOCAL_RES, useLocalRes);
        args.putBoolean(ARG_INTERCEPT, needIntercept);
        args.putBoolean(ARG_EXIT, showExit);
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview, container, false);

        Bundle args = getArguments();
        if (args != null) {
            url = args.getString(ARG_URL);
            // getBoolean returns false for an absent key, so whenever a Bundle exists a missing
            // flag becomes false rather than keeping its initial value.
            needIntercept = args.getBoolean(ARG_INTERCEPT);
            useLocalRes = args.getBoolean(ARG_LOCAL_RES);
            showExit = args.getBoolean(ARG_EXIT);
        }

        if (showExit) {
            Button btExit = (Button) rootView.findViewById(R.id.btn_exit);
            btExit.setVisibility(View.VISIBLE);
            btExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toWelcome();
                }
            });
        }

        wvContent = (WebView) rootView.findViewById(R.id.wv_content);
        // The client receives this fragment's context and uses it to start WebActivity for _title
        // links.
        wvContent.setWebViewClient(new UrlWebViewClient(super.getContext(), useLocalRes, needIntercept));

        WebSettings settings = wvContent.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // A wide viewport with overview mode fits pages to the screen width, and zoom is turned
        // off.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until the client and settings are in place; a null or empty URL leaves the
        // view blank.
        if (url != null && !"".equals(url)) {
            wvContent.loadUrl(url);
        }
    }

    /**
     * 登出到欢迎页
     */
    private void toWelcome() {
        // Logout parameters are read from SPUtil before SPUtil.clear is called below, since
        // clearing happens right after the thread starts.
        final Map<String, Object> params = new HashMap<>();
        Context cxt = super.getContext();
        params.put("loginType", "1");
        params.put("useraccount", SPUtil.get(cxt, "user.idcard", ""));
        params.put("username", SPUtil.get(cxt, "user.name", ""));
        // The logout post runs on its own thread without being awaited; a failure is only logged
        // and navigation goes ahead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Http.post("http://203.0.113.1:6060/AHPLSuper/orgsec/logoutMobile.action", params);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        Intent intent = new Intent();
        intent.setClass(super.getContext(), WelcomeActivity.class);
        SPUtil.clear(super.getContext());
        startActivity(intent);
        // Finishing the host activity keeps Back from returning to it after logout.
        super.getActivity().finish();
    }
}
