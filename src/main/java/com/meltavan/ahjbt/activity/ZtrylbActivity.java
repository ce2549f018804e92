/*
 * List of wanted persons. It requests the first page with fixed paging values and shows each entry
 * as its name with the case type in brackets. On a tap it copies the entry into a string map and
 * opens the detail screen with it under the extra key map. AjlbActivity reuses this flow by
 * overriding the title, URL and detail screen.
 */
package com.meltavan.ahjbt.activity;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 我要追逃：在逃人员列表，点击进入详情（extra "map"）
 */
public class ZtrylbActivity extends ListLoadActivity {
    private static final int limit = 20;

    @Override
    protected String getTitleText() {
        return "我要追逃";
    }

    @Override
    protected String getUrl() {
        return "http://203.0.113.10:6060/AHPLSuper/app/ztryList.action";
    }

    /**
     * Detail screen opened on a pick; override it to reuse the rest of this flow.
     */
    protected Class<?> getInfoActivity() {
        return ZtryActivity.class;
    }

    @Override
    protected Map<String, Object> getQuery() {
        Map<String, Object> params = new HashMap<>();
        // Always the first page of at most 20 entries; nothing here requests further pages.
        params.put("start", 0);
        params.put("limit", limit);
        params.put("total", 0);
        return params;
    }

    @Override
    protected String getText(JSONObject item) {
        return item.optString("name") + "（" + item.optString("caseTypeStr") + "）";
    }

    @Override
    protected void onPick(JSONObject item) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each value is stored as its toString form, so numbers and nested objects arrive as
            // text and the HashMap of strings can go into the Bundle as Serializable.
            map.put(key, item.get(key).toString());
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("map", map);
        startActivity(new Intent(this, getInfoActivity()).putExtras(bundle));
    }
}
