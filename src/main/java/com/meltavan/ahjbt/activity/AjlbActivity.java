/*
 * Reuses the list screen of ZtrylbActivity, including its paging query, row text and map hand-off,
 * with its own title and endpoint, and opens PajbActivity on a pick.
 */
package com.meltavan.ahjbt.activity;

/**
 * 我要破案：未破案件列表，点击进入破案举报（extra "map"）
 */
public class AjlbActivity extends ZtrylbActivity {

    @Override
    protected String getTitleText() {
        return "我要破案";
    }

    @Override
    protected String getUrl() {
        return "http://203.0.113.10:6060/AHPLSuper/app/ajList.action";
    }

    @Override
    protected Class<?> getInfoActivity() {
        return PajbActivity.class;
    }
}
