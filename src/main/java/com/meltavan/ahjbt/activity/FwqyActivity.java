/*
 * Same picker, corp.id query and result format as FwdxActivity, with its own title and list
 * endpoint.
 */
package com.meltavan.ahjbt.activity;

/**
 * 选择本单位的服务区域（单位类型103、109），返回 result.fwdd = {id, name}
 */
public class FwqyActivity extends FwdxActivity {

    @Override
    protected String getTitleText() {
        return "选择服务区域";
    }

    @Override
    protected String getUrl() {
        return "http://203.0.113.10:6060/AHPLSuper/app/fwqyList.action";
    }
}
