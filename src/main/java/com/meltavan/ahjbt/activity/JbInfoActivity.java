/*
 * Shows one report and the feedback given on it. loadData reads "jbid" and "jblx" from the
 * launching intent and posts them with the stored identity card number. On reply it fills six text
 * views from the first row parsed from "root", rendering the content and feedback as HTML. An
 * empty result, a parse error or a network failure leaves the views as they were laid out.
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

public class JbInfoActivity extends AppCompatActivity{
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jb_info);

        loadData();
    }

    private void loadData(){

        // getExtras returns null when the activity is started without extras, which makes the next
        // line throw; the launcher must supply "jbid" and "jblx".
        Bundle extras = super.getIntent().getExtras();

        final String jbid = extras.getString("jbid");
        String jblx = extras.getString("jblx");
        Map<String, Object> params = new HashMap();

        params.put("jb.id", jbid);
        params.put("jb.jblx", jblx);
        params.put("idcard", SPUtil.get(this, "user.idcard", ""));

        String url = "http://203.0.113.1:6060/AHPLSuper/jhyj/loadJbfk.action";

        // The callback's field initializers look up the six views once, when this call creates the
        // callback.
        Http.post(url, params, new OnResponse() {
            TextView jbsj = (TextView) JbInfoActivity.this.findViewById(R.id.tvjbsj);
            TextView jbnr = (TextView) JbInfoActivity.this.findViewById(R.id.tvjbnr);
            TextView fksj = (TextView) JbInfoActivity.this.findViewById(R.id.tvfksj);
            TextView fkdw = (TextView) JbInfoActivity.this.findViewById(R.id.tvfkdw);
            TextView fknr = (TextView) JbInfoActivity.this.findViewById(R.id.tvfknr);
            TextView jbzt = (TextView) JbInfoActivity.this.findViewById(R.id.tvjbzt);

            @Override
            public void onResponse(String body) {
                try {
                    // 解析结果
                    List<String[]> result = parseResult(body);
                    // With no rows the screen keeps its layout defaults.
                    if (result.isEmpty()) {
                        return;
                    }
                    jbsj.setText(result.get(0)[0]);
                    // Content and feedback go through Html.fromHtml, so markup in them is rendered
                    // rather than shown as text; the other four values are set as plain strings.
                    jbnr.setText(Html.fromHtml(result.get(0)[1]));
                    jbzt.setText(result.get(0)[2]);
                    fksj.setText(result.get(0)[3]);
                    fkdw.setText(result.get(0)[4]);
                    fknr.setText(Html.fromHtml(result.get(0)[5]));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {

            }
        }, this);

    }

    /**
     * 解析查询结果
     */
    private List<String[]> parseResult(String body) throws JSONException {
        JSONObject result = new JSONObject(body);

        List<String[]> jbList = new ArrayList();
        if(result.has("root")) {
            JSONArray root = result.getJSONArray("root");
            int size = root.length();
            for(int i=0; i<size; i++) {
                JSONObject jb = root.getJSONObject(i);
                // Index order: 0 addtimestr, 1 content, 2 statestr, 3 feedbacktimestr, 4
                // feedbackorgname, 5 feedback. onResponse reads them by these positions, and
                // getString throws if any key is missing.
                jbList.add(new String[] {
                        jb.getString("addtimestr"),
                        jb.getString("content"),
                        jb.getString("statestr"),
                        jb.getString("feedbacktimestr"),
                        jb.getString("feedbackorgname"),
                        jb.getString("feedback")
                });
            }
        }
        return jbList;
    }


}
