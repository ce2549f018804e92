package com.meltavan.ahjbt.util;

import android.content.Context;

/**
 * dp与px换算
 */
public final class DensityUtil {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, 10 dp gives
        // 27.5 + 0.5 → 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private DensityUtil() {}
}
