/*
 * Reads one section of gb.properties and turns each property into an entry: the key becomes the
 * fact value, and the value is split at its last "&" into a display name and an optional append
 * value. getAll re-reads the file on every call. getItem, getName and getAppendValue scan that
 * fresh list in order and return null for a failed read, an empty section or an unmatched value,
 * and their default overloads substitute only then.
 */
package com.meltavan.ahjbt.base.cfg;

import com.meltavan.ahjbt.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 国标代码
 */
public final class Gb {
	public static final String NAME = "display_name";	// 显示名称
	public static final String VALUE = "fact_value";	// 实际值
	public static final String APPEND = "append_value";	// 追加值
	
	private static final String SEPARATOR_APPEND = "&";
	
	// 查询所有
	public static List<Map<String, String>> getAll(String type) {
		Map<String, String> map = null;
		try {
			map = FileUtil.loadFileAssetsWithSection("gb.properties", type);
		} catch (IOException e) {
			return null;
		}
		
		if (map == null || map.isEmpty()) {
			return null;
		}
		
		List<Map<String, String>> list = new ArrayList<>();
		for (String fv : map.keySet()) {
			String dv = map.get(fv);
			
			// For "Han&01", p is 3 and l is 5, giving name "Han" and append "01". For "Han&", p
			// equals l, giving name "Han" and append null. For "A&B&C" the split gives name "A&B"
			// and append "C".
			int p = dv == null ? -1 : dv.lastIndexOf(SEPARATOR_APPEND);	// 最后一个"&"字符的位置
			int l = dv == null ? -1 : dv.length() - 1;					// 最后一个字符的位置
			
			Map<String, String> item = new HashMap<>();
			item.put(VALUE, fv);
			// With no "&", or a null value, the whole value (or null) becomes the name and the
			// append value is null.
			item.put(NAME, p < 0 ? dv : dv.substring(0, p));
			item.put(APPEND, p < 0 || p >= l ? null : dv.substring(p + 1));
			
			list.add(item);
		}
		
		return list;
	}
	
	// 根据实际值查询对象
	public static Map<String, String> getItem(String type, String value) {
		List<Map<String, String>> all = getAll(type);
		
		if (all != null && all.size() > 0) {
			int size = all.size();
			for (int i = 0; i < size; i++) {
				Map<String, String> item = all.get(i);
				if (value.equals(item.get(VALUE))) {
					return item;
				}
			}
		}
		
		return null;
	}
	
	// 查询名称
	public static String getName(String type, String value) {
		Map<String, String> item = getItem(type, value);
		
		return item != null ? item.get(NAME) : null;
	}
	
	public static String getName(String type, String value, String defaultValue) {
		String name = getName(type, value);
		
		return name == null ? defaultValue : name;
	}
	
	// 查询追加值
	public static String getAppendValue(String type, String value) {
		Map<String, String> item = getItem(type, value);
		
		return item != null ? item.get(APPEND) : null;
	}
	
	public static String getAppendValue(String type, String value, String defaultValue) {
		String aValue = getAppendValue(type, value);
		
		return aValue == null ? defaultValue : aValue;
	}
	
	private Gb() {}
}
