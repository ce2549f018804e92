/*
 * Shows the user's exam registration. The stored ID card is posted under secper.idcard, and format
 * prints the returned object as labelled lines.
 */
package com.meltavan.ahjbt.activity;

import org.json.JSONObject;

/**
 * 职业等级报考：显示本人的报名信息
 */
public class ZydjbkActivity extends InfoLoadActivity {

    @Override
    protected String getTitleText() {
        return "职业等级报考";
    }

    @Override
    protected String getUrl() {
        return "http://203.0.113.10:6060/AHPLSuper/app/getBmxx.action";
    }

    @Override
    protected String getIdcardParam() {
        return "secper.idcard";
    }

    @Override
    protected String format(JSONObject bm) {
        // Gender code "2" shows as female; any other value, including a missing one, shows as
        // male.
        return "姓名：" + bm.optString("name")
                + "\n身份证号：" + bm.optString("idcard")
                + "\n性别：" + ("2".equals(bm.optString("gender")) ? "女" : "男")
                + "\n出生日期：" + bm.optString("birth")
                + "\n联系电话：" + bm.optString("tel")
                + "\n报考单位：" + bm.optString("accorgname");
    }
}
