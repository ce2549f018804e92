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
 * 职业等级报考：显示本人的报名信息
 */
public class ZydjbkActivity extends AppCompatActivity {
    private TextView tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setTitle("职业等级报考");
        tvInfo = (TextView) findViewById(R.id.tv_info);

        Map<String, Object> params = new HashMap<>();
        params.put("secper.idcard", SPUtil.get(this, "user.idcard", ""));
        Http.post("http://203.0.113.10:6060/AHPLSuper/app/getBmxx.action", params, new AbastractOnResponse() {
            @Override
            public void onResponse(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    if (!json.getBoolean("success")) {
                        tvInfo.setText(json.optString("msg"));
                        return;
                    }
                    JSONObject bm = json.getJSONObject("root");
                    tvInfo.setText("姓名：" + bm.optString("name")
                            + "\n身份证号：" + bm.optString("idcard")
                            + "\n性别：" + ("2".equals(bm.optString("gender")) ? "女" : "男")
                            + "\n出生日期：" + bm.optString("birth")
                            + "\n联系电话：" + bm.optString("tel")
                            + "\n报考单位：" + bm.optString("accorgname"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, this);
    }
}
