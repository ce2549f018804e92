/*
 * Base list screen. On create it fetches a JSON object from the subclass URL with the subclass
 * query, reads its root array and shows one text row per element. The raw element objects are kept
 * in a list parallel to the adapter, so the position of a tapped row selects the object handed to
 * onPick. Subclasses provide the title, URL, query and pick handling, and may override the row
 * text.
 */
package com.meltavan.ahjbt.activity;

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
import java.util.List;
import java.util.Map;

/**
 * 从后台加载 root 列表并显示名称，点击的项交给子类处理
 */
public abstract class ListLoadActivity extends AppCompatActivity {
    /**
     * Parallel to the adapter: entry i here is row i on screen, which is why both are appended
     * together in the response loop.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setTitle(getTitleText());

        // Rows use the item_list_search layout, and the text goes into its tv_result view.
        adapter = new ArrayAdapter<>(this, R.layout.item_list_search, R.id.tv_result);
        ListView lvResult = (ListView) findViewById(R.id.lv_result);
        lvResult.setAdapter(adapter);
        lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position indexes items directly; this holds only while items and adapter
                    // rows are added in step.
                    onPick(items.get(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        Http.post(getUrl(), getQuery(), new AbastractOnResponse() {
            @Override
            public void onResponse(String body) {
                try {
                    // A body that is not JSON, or that has no root array, is logged and leaves the
                    // list empty. If an element fails to parse, the rows added before it stay.
                    JSONArray root = new JSONObject(body).getJSONArray("root");
                    for (int i = 0; i < root.length(); i++) {
                        JSONObject item = root.getJSONObject(i);
                        items.add(item);
                        // Row text comes from getText, so subclasses can change the label without
                        // touching the stored object.
                        adapter.add(getText(item));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, this);
    }

    /**
     * Default row text is the name field; a missing name shows as an empty row.
     */
    protected String getText(JSONObject item) {
        return item.optString("name");
    }

    protected abstract String getTitleText();

    protected abstract String getUrl();

    protected abstract Map<String, Object> getQuery();

    protected abstract void onPick(JSONObject item) throws JSONException;
}
