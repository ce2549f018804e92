/*
 * Receives the one entry map tapped in a single-select dialog.
 */
package com.meltavan.ahjbt.cmp.dialog.listener;

import java.util.Map;

/**
 * 选择单个字典或国标代码的事件处理接口
 */
public interface OnSingleSelectedListener {
	
	void onSelected(Map<String, String> item);
	
}
