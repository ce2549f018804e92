package com.meltavan.ahjbt.form;

import java.util.Map;

/**
 * Contract for form controls. getFieldValue keys are field names, and there may be several per
 * control.
 */
public interface IField {


    /**
     * 验证
     */
    boolean isValid();

    /**
     * 验证不通过时，标记框
     */
    void markInvalid();

    /**
     * 取消框标记
     */
    void clearInvalid();


    /**
     * 获取字段值
     * @return string key= 字段名称
     */
    Map<String,Object> getFieldValue();

    /**
     * 设置值
     */
    void setFieldValue(Map<String,Object> kvs);


}
