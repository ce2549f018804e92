/*
 * Loads config.properties into a static map of named sections, each a map of keys to values, and
 * answers lookups by section and key. load must run before any lookup or clear, because sections
 * stays null until then. getCfg reads the "cfg" section, and the default overloads return the
 * default only when the lookup yields null.
 */
package com.meltavan.ahjbt.base.cfg;

import com.meltavan.ahjbt.util.FileUtil;

import java.util.Map;

/**
 * 配置项
 */
public final class Cfg {
	
	private static Map<String, Map<String, String>> sections;
	
	public static void load() throws Exception {
		sections = FileUtil.loadFileAssetsWithSection("config.properties");
	}
	
	public static void reload() throws Exception {
		clear();
		load();
	}
	
	public static void clear() {
		sections.clear();
	}
	
	public static Map<String, String> getSection(String section) {
		return sections.get(section);
	}
	
	public static String getValue(String section, String name) {
		Map<String, String> sec = getSection(section);
		
		return sec != null ? sec.get(name) : null;
	}
	
	public static String getValue(String section, String name, String defaultValue) {
		String value = getValue(section, name);
		
		return value == null ? defaultValue : value;
	}
	
	public static String getCfg(final String key) {
		return getValue("cfg", key);
	}
	
	public static String getCfg(final String key, final String defaultValue) {
		return getValue("cfg", key, defaultValue);
	}
	
	private Cfg() {}
}
