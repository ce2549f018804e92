package com.meltavan.ahjbt.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.base.cfg.Dic;
import com.meltavan.ahjbt.http.AbastractOnResponse;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.util.SPUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务单位信息
 */
public class FwdwActivity extends AppCompatActivity {
    private TextView tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setTitle("服务单位信息");
        tvInfo = (TextView) findViewById(R.id.tv_info);

        Map<String, Object> params = new HashMap<>();
        params.put("idcard", SPUtil.get(this, "user.idcard", ""));
        Http.post("http://203.0.113.10:6060/AHPLSuper/app/getFwdw.action", params, new AbastractOnResponse() {
            @Override
            public void onResponse(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    if (!json.getBoolean("success")) {
                        tvInfo.setText(json.optString("msg"));
                        return;
                    }
                    JSONObject corp = json.getJSONObject("root");
                    tvInfo.setText("单位名称：" + corp.optString("corpname")
                            + "\n单位类型：" + Dic.getName("PL_107", corp.optString("corptype"), corp.optString("corptype"))
                            + "\n法定代表人：" + corp.optString("legalname")
                            + "\n单位地址：" + corp.optString("address")
                            + "\n联系电话：" + corp.optString("phone"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, this);
    }
}
