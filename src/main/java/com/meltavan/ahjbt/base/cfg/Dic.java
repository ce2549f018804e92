/*
 * Turns one section of dictAH.properties into a list of entries, each a map holding the key under
 * CODE and its value under NAME, and looks names up by code. getAll re-reads the file on every
 * call, so each getItem or getName costs one file read plus a linear scan. A failed read, an empty
 * section or an unmatched code gives null, and the default overload of getName substitutes only
 * then.
 */
package com.meltavan.ahjbt.base.cfg;

import com.meltavan.ahjbt.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 字典
 */
public final class Dic {
	public static final String CODE = "dic_code";		// 字典编码
	public static final String NAME = "dic_name";		// 字典名称
	
	public static List<Map<String, String>> getAll(String type) {
		Map<String, String> map = null;
		try {
			map = FileUtil.loadFileAssetsWithSection("dictAH.properties", type);
		} catch (IOException e) {
			return null;
		}
		
		if (map == null || map.isEmpty()) {
			return null;
		}
		
		List<Map<String, String>> list = new ArrayList<>();
		// List order follows the key iteration order of the map FileUtil returns.
		for (String key : map.keySet()) {
			Map<String, String> item = new HashMap<>();
			item.put(CODE, key);
			item.put(NAME, map.get(key));
			
			list.add(item);
		}
		
		return list;
	}
	
	public static Map<String, String> getItem(String type, String code) {
		List<Map<String, String>> all = getAll(type);
		
		if (all != null && all.size() > 0) {
			int size = all.size();
			for (int i = 0; i < size; i++) {
				Map<String, String> item = all.get(i);
				// A null code throws NullPointerException whenever the section has entries.
				if (code.equals(item.get(CODE))) {
					return item;
				}
			}
		}
		
		return null;
	}
	
	public static String getName(String type, String code) {
		Map<String, String> item = getItem(type, code);
		
		return item != null ? item.get(NAME) : null;
	}
	
	public static String getName(String type, String code, String defaultValue) {
		String value = getName(type, code);
		
		return value == null ? defaultValue : value;
	}
	
	private Dic() {}
}
