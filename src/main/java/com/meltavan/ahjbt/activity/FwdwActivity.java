/*
 * Shows the user's service unit. InfoLoadActivity posts the stored ID card under the key idcard,
 * and format turns the returned object into labelled lines.
 */
package com.meltavan.ahjbt.activity;

import com.meltavan.ahjbt.base.cfg.Dic;

import org.json.JSONObject;

/**
 * 服务单位信息
 */
public class FwdwActivity extends InfoLoadActivity {

    @Override
    protected String getTitleText() {
        return "服务单位信息";
    }

    @Override
    protected String getUrl() {
        return "http://203.0.113.10:6060/AHPLSuper/app/getFwdw.action";
    }

    @Override
    protected String getIdcardParam() {
        return "idcard";
    }

    @Override
    protected String format(JSONObject corp) {
        // optString gives empty text for missing fields; the unit type code goes through Dic with
        // dictionary PL_107, and the raw code is also passed as the last argument.
        return "单位名称：" + corp.optString("corpname")
                + "\n单位类型：" + Dic.getName("PL_107", corp.optString("corptype"), corp.optString("corptype"))
                + "\n法定代表人：" + corp.optString("legalname")
                + "\n单位地址：" + corp.optString("address")
                + "\n联系电话：" + corp.optString("phone");
    }
}
