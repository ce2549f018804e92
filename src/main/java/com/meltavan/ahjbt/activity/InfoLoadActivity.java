/*
 * Base screen for single-record views. On create it posts the stored user.idcard under a key the
 * subclass names. It then shows either the subclass's formatting of the root object or the
 * server's msg text in the one TextView. Subclasses supply the title, URL, parameter key and
 * formatter.
 */
package com.meltavan.ahjbt.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.http.AbastractOnResponse;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.util.SPUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 按本人身份证号从后台加载一条信息（root 对象）并显示，失败时显示后台消息
 */
public abstract class InfoLoadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setTitle(getTitleText());
        final TextView tvInfo = (TextView) findViewById(R.id.tv_info);

        Map<String, Object> params = new HashMap<>();
        // An empty string is sent when no ID card is stored.
        params.put(getIdcardParam(), SPUtil.get(this, "user.idcard", ""));
        Http.post(getUrl(), params, new AbastractOnResponse() {
            @Override
            public void onResponse(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    // When success is false, msg is shown, or empty text if it is absent. A body
                    // that is not JSON, or that lacks success, or lacks a root object when success
                    // is true, only logs and leaves the text unchanged.
                    tvInfo.setText(json.getBoolean("success") ? format(json.getJSONObject("root")) : json.optString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, this);
    }

    protected abstract String getTitleText();

    protected abstract String getUrl();

    protected abstract String getIdcardParam();

    protected abstract String format(JSONObject root);
}
