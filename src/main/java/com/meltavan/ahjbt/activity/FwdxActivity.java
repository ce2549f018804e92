/*
 * Picker list. It asks the server for entries that belong to the unit id in the corp.id extra, and
 * on a tap returns that entry's id and name to the caller, then closes.
 */
package com.meltavan.ahjbt.activity;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 选择本单位的服务对象（单位类型101、104），返回 result.fwdd = {id, name}
 */
public class FwdxActivity extends ListLoadActivity {
    public static final String EXTRA_RESULT_FWDD = "result.fwdd";

    @Override
    protected String getTitleText() {
        return "选择服务对象";
    }

    @Override
    protected String getUrl() {
        return "http://203.0.113.10:6060/AHPLSuper/app/fwdxList.action";
    }

    @Override
    protected Map<String, Object> getQuery() {
        Map<String, Object> params = new HashMap<>();
        // With no corp.id extra the server receives -1.
        params.put("corpid", getIntent().getLongExtra("corp.id", -1L));
        return params;
    }

    @Override
    protected void onPick(JSONObject item) throws JSONException {
        Intent intent = new Intent();
        // Element 0 is the id and element 1 the name. If either key is missing, getString throws,
        // and ListLoadActivity only logs it, so no result is set and the screen stays open.
        intent.putExtra(EXTRA_RESULT_FWDD, new String[]{item.getString("id"), item.getString("name")});
        setResult(RESULT_OK, intent);
        finish();
    }
}
