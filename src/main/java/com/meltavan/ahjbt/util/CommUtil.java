/*
 * Static helpers: Base64 image decoding, dp conversion through the application instance, and
 * splitting of a query-style string into a map.
 */
package com.meltavan.ahjbt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.meltavan.ahjbt.MyApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * 常用工具
 */
public final class CommUtil {

    /**
     * Base64 编码的图片转为 Bitmap；空文本或无法解码时返回 null
     */
    public static Bitmap convert2Bitmap(String base64) {
        if (base64 == null || "".equals(base64)) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // Bad Base64 throws and is caught; bytes that decode but are not an image make
            // decodeByteArray return null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static int dp2px(float dp) {
        // Relies on MyApplication.getInstance, so it works only after the application's onCreate
        // has run.
        return DensityUtil.dp2px(MyApplication.getInstance(), dp);
    }

    /**
     * 解析 "k1=v1&k2=v2" 形式的参数
     */
    public static Map<String, Object> getParamsFrom(String text) {
        Map<String, Object> params = new HashMap<>();
        if (text == null || "".equals(text)) {
            return params;
        }
        for (String kv : text.split("&")) {
            int eq = kv.indexOf('=');
            // eq > 0 skips pairs with no = and pairs with an empty key; a=1&=2&b gives just {a=1}.
            if (eq > 0) {
                // Splits at the first =, so c=x=y gives c -> "x=y"; a repeated key keeps its last
                // value, and nothing is URL-decoded.
                params.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            }
        }
        return params;
    }

    private CommUtil() {}
}
