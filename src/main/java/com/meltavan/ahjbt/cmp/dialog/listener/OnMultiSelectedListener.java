/*
 * Receives the entry maps chosen in a multi-select dialog.
 */
package com.meltavan.ahjbt.cmp.dialog.listener;

import java.util.List;
import java.util.Map;

/**
 * 选择多个字典或国标代码的事件处理接口
 */
public interface OnMultiSelectedListener {

	void onSelected(List<Map<String, String>> itemList);
	
}
