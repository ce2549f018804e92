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
import java.util.List;
import java.util.Map;

/**
 * 选择本单位的服务对象（单位类型101、104），返回 result.fwdd = {id, name}
 */
public class FwdxActivity extends AppCompatActivity {
    public static final String EXTRA_RESULT_FWDD = "result.fwdd";
    private final List<String[]> result = new ArrayList<>();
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
                Intent intent = new Intent();
                intent.putExtra(EXTRA_RESULT_FWDD, result.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Map<String, Object> params = new HashMap<>();
        params.put("corpid", getIntent().getLongExtra("corp.id", -1L));
        Http.post(getUrl(), params, new AbastractOnResponse() {
            @Override
            public void onResponse(String body) {
                try {
                    JSONArray root = new JSONObject(body).getJSONArray("root");
                    for (int i = 0; i < root.length(); i++) {
                        JSONObject item = root.getJSONObject(i);
                        result.add(new String[]{item.getString("id"), item.getString("name")});
                        adapter.add(item.getString("name"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, this);
    }

    protected String getTitleText() {
        return "选择服务对象";
    }

    protected String getUrl() {
        return "http://203.0.113.10:6060/AHPLSuper/app/fwdxList.action";
    }
}
