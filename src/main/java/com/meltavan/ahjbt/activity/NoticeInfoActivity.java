/*
 * Loads one notice by the id passed in the notice_id extra and fills the date, title and body
 * views from the first row of the reply, with the body rendered from HTML. loadData() runs from
 * onCreate() right after setContentView(), and parseResult() turns the reply's root array into
 * {xfsjstr, anntitle, anncontent} rows.
 */
package com.meltavan.ahjbt.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.http.OnResponse;
import com.meltavan.ahjbt.util.SPUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeInfoActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_info);
        loadData();
    }

    private void loadData() {
        // getExtras() is read without a null check, so the screen expects to be started with the
        // notice_id extra, as NoticeActivity does.
        String annid = super.getIntent().getExtras().getString("notice_id");
        Map<String, Object> param = new HashMap<>();
        param.put("annid", annid);
        param.put("idcard", SPUtil.get(this,"user.idcard",""));//身份证号码
        Http.post("http://203.0.113.10:6060/AHPLSuper/announcementSec/loadAnnSecForMobile.action", param, new OnResponse() {
            // These lookups run when the callback object is created inside loadData(), after
            // setContentView(), so the views already exist.
            TextView xfsj = (TextView) findViewById(R.id.tvxfsj);
            TextView bt = (TextView) findViewById(R.id.tvbt1);
            TextView nr = (TextView) findViewById(R.id.tvxnr1);
            @Override
            public void onResponse(String response) {
                try {
                    List<String[]> rows = parseResult(response);
                    // 通知已删除时没有内容可显示
                    if (rows.isEmpty()) {
                        return;
                    }
                    xfsj.setText(rows.get(0)[0]);
                    bt.setText(rows.get(0)[1]);
                    // anncontent holds HTML, so it is converted to styled text rather than set as
                    // plain text.
                    nr.setText(Html.fromHtml(rows.get(0)[2]));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {

            }
        }, this);
    }

    private List<String[]> parseResult(String text) throws JSONException {
        JSONObject doc = new JSONObject(text);
        List<String[]> result = new ArrayList<>();
        if (doc.has("root")) {
            JSONArray array = doc.getJSONArray("root");
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject object = array.getJSONObject(i);
                result.add(new String[]{object.getString("xfsjstr"), object.getString("anntitle"), object.getString("anncontent")});
            }
        }
        return result;
    }

}
