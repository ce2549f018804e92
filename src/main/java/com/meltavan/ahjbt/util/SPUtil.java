/*
 * Stores and reads simple values in one private SharedPreferences file named by FILE_NAME,
 * choosing the typed putter or getter from the runtime type of the value or default. Writes go
 * through Editor.apply, which updates memory at once and writes to disk in the background, so
 * callers do not block. Every method takes its Context per call; the class holds no state besides
 * the file name.
 */
package com.meltavan.ahjbt.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Map;

/**
 * SharePreference封装类
 * <p/>
 * <b>SharedPreferences支持<code>boolean, float, int, long, string和string集合</code>数据类型</b>
 */
public final class SPUtil {

    private static final String FILE_NAME = "share_data";

    /**
     * 将数据以“键/值”缓存在app所在目录下
     *
     * @param context 上下文
     * @param key     键
     * @param object  值
     */
    public static void put(Context context, String key, Object object) {

        Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();

        // Chosen by runtime type; any other type, such as Double, is stored as its toString text,
        // and a null object throws NullPointerException in that fallback.
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }

        editor.apply();

    }

    /**
     * 将数据以“键/值”缓存在app所在目录下
     *
     * @param context 上下文
     * @param map     键/值集合
     */
    public static void putAll(Context context, Map<String, Object> map) {

        if (null == map || map.isEmpty()) {
            return;
        }

        // One editor collects every entry, so all of them are applied together by the single apply
        // below.
        Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();

        for (String key : map.keySet()) {
            Object object = map.get(key);

            if (object instanceof String) {
                editor.putString(key, (String) object);
            } else if (object instanceof Integer) {
                editor.putInt(key, (Integer) object);
            } else if (object instanceof Boolean) {
                editor.putBoolean(key, (Boolean) object);
            } else if (object instanceof Float) {
                editor.putFloat(key, (Float) object);
            } else if (object instanceof Long) {
                editor.putLong(key, (Long) object);
            } else {
                // Same fallback as put: unmatched types become strings, and a null value throws.
                editor.putString(key, object.toString());
            }

        }

        editor.apply();

    }

    /**
     * 根据键获取app所在目录下的值
     * <p/>
     * <b>注：</b>根据默认值的类型读取相应类型的值，其他类型按{@link String}处理
     *
     * @param context      上下文
     * @param key          键
     * @param defaultValue 默认值
     * @return 如果存在键<i>key</i>，则返回相应的值<br>
     * 如果不存在键，则返回<b>defaultValue</b>
     */
    public static <T> T get(Context context, String key, T defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        // The default's type picks the getter and must match how the key was stored;
        // SharedPreferences throws ClassCastException otherwise, for example a key put as Integer
        // 5 and read with default 0L. A default that is not Integer, Boolean, Float or Long is
        // cast to String, so a Double default throws, while a null default reads a string with
        // null as fallback.
        if (defaultValue instanceof Integer) {
            return (T) (Integer) sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return (T) (Boolean) sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return (T) (Float) sp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return (T) (Long) sp.getLong(key, (Long) defaultValue);
        } else {
            return (T) sp.getString(key, (String) defaultValue);
        }

    }

    /**
     * 根据键删除相应的数据
     *
     * @param context 上下文
     * @param key     键
     */
    public static void remove(Context context, String key) {

        Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();

        // Removing a key that is not present leaves the file unchanged.
        editor.remove(key);

        editor.apply();

    }

    /**
     * 清空数据
     *
     * @param context 上下文
     */
    public static void clear(Context context) {

        Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        // Empties the whole share_data file, including keys written by other callers.
        editor.clear();

        editor.apply();

    }

    /**
     * 查询某个key是否存在
     *
     * @param context 上下文
     * @param key     键
     * @return <b>true</b>, 存在<p/> <b>false</b>, 不存在
     */
    public static boolean contains(Context context, String key) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).contains(key);
    }

    /**
     * 获取存储的所有数据
     *
     * @param context 上下文
     * @return 所有键值对
     */
    public static Map<String, ?> getAll(Context context) {
        // Values keep their stored types, so numbers written through put come back as Integer,
        // Float or Long, and fallback values as String.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getAll();
    }


    /**
     * 禁止实例化类
     */
    private SPUtil() {
    }

}
