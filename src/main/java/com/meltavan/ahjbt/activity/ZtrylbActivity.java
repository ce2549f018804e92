package com.meltavan.ahjbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.http.AbastractOnResponse;
import com.meltavan.ahjbt.http.Http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 我要追逃：在逃人员列表，点击进入详情（extra "map"）
 */
public class ZtrylbActivity extends AppCompatActivity {
    private static final int limit = 20;
    private final List<HashMap<String, Object>> result = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setTitle(getTitleText());

        adapter = new ArrayAdapter<>(this, R.layout.item_list_search, R.id.tv_result);
        ListView lvResult = (ListView) findViewById(R.id.lv_result);
        lvResult.setAdapter(adapter);
        lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("map", result.get(position));
                Intent intent = new Intent(ZtrylbActivity.this, getInfoActivity());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        Map<String, Object> params = new HashMap<>();
        params.put("start", 0);
        params.put("limit", limit);
        params.put("total", 0);
        Http.post(getUrl(), params, new AbastractOnResponse() {
            @Override
            public void onResponse(String body) {
                try {
                    JSONArray root = new JSONObject(body).getJSONArray("root");
                    for (int i = 0; i < root.length(); i++) {
                        JSONObject item = root.getJSONObject(i);
                        HashMap<String, Object> map = new HashMap<>();
                        for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            map.put(key, item.get(key).toString());
                        }
                        result.add(map);
                        adapter.add(item.getString("name") + "（" + item.optString("caseTypeStr") + "）");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, this);
    }

    protected String getTitleText() {
        return "我要追逃";
    }

    protected String getUrl() {
        return "http://203.0.113.10:6060/AHPLSuper/app/ztryList.action";
    }

    protected Class<?> getInfoActivity() {
        return ZtryActivity.class;
    }
}
